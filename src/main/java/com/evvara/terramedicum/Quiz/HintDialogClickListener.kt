/*
 * Handles the buttons of the quiz hint confirmation dialog and, on confirmation, sends the chosen
 * factor to the server as a hinted question. The dialog closes whichever button is pressed, but
 * only the positive button does anything more. When the hint info marks the hint as finished or
 * last, further hints are turned off on the activity. The request adds the challenge opponent and
 * competition from AppManager when they are set. Its response goes back to the activity through
 * addFactorAnswer and then checkHintInfo.
 */
package com.evvara.terramedicum.Quiz

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView
import org.json.JSONObject

internal class HintDialogClickListener(
    private val activity: QuizActivity,
    private val dialog: AlertDialog, private val hintInfo: JSONObject, private val factor: JSONObject) : DialogInterface.OnClickListener {

    /**
     * Dismisses first, so the dialog closes even for the negative or neutral button, which do
     * nothing further.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        dialog.dismiss()
        if (i == DialogInterface.BUTTON_POSITIVE) {
            // Either flag equal to "1" is enough to recolor the hint button and set gameHintEnable
            // to false, and both checks use the same steps.
            if (hintInfo.has("finished") && hintInfo.getString("finished") == "1") {
                val txt = activity.findViewById<StandartRegularTextView>(R.id.quiz_hint_btn)
                txt.setTextColor(Color.parseColor("#A4B2BD"))
                activity.gameHintEnable = false
            }
            if (hintInfo.has("last") && hintInfo.getString("last") == "1") {
                val txt = activity.findViewById<StandartRegularTextView>(R.id.quiz_hint_btn)
                txt.setTextColor(Color.parseColor("#A4B2BD"))
                activity.gameHintEnable = false
            }
            activity.selectedFactors.add(factor)
            val getData = JSONObject()
            // Blanks the "factors" field on the factor object itself, which is then sent as the
            // "question" payload.
            factor.put("factors", "")
            getData.put("question", factor)
            getData.put("is_hint", 1)
            // Opponent and competition are added only when non-empty, so a plain quiz request
            // carries just the question and the is_hint value.
            if (AppManager.challengeOpponentId.isNotEmpty()) {
                getData.put("opponent_id", AppManager.challengeOpponentId)
            }
            if (AppManager.challengeCompetition.isNotEmpty()) {
                getData.put("competition", AppManager.challengeCompetition)
            }

            val parms = JSONObject()
            parms.put("loadingText", "")
            // The overlay and final popup are hidden, and isPopUpActive is cleared, before the
            // request starts rather than in its callback.
            activity.findViewById<RelativeLayout>(R.id.gaming_patient_backroud_disable).visibility = View.GONE
            activity.findViewById<View>(R.id.gaming_patient_final_popup).visibility = View.GONE
            activity.isPopUpActive = false
            // The answer is added before checkHintInfo runs, so the hint state is re-evaluated
            // after the new factor is shown.
            AppManager.apiController.post("ask_question", activity, R.id.gaming_patient_root, getData, parms) {
                activity.addFactorAnswer(it)
                activity.checkHintInfo()
            }

        }
    }

}
