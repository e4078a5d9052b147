/*
 * Shows the bot's result for the current quiz, fetched with the "get_bot_actions" request, and
 * lets the user open the full result or leave. showDrLexResult posts the request once, stores
 * every history entry in AppManager.drLexGameHistory, builds drLexResult from the last entry and
 * sets loaded. It then calls showDrLex, which fills the layout's FactorResultView or shows an
 * empty hint. The layout's disclaimer panel and the action bar are swapped according to a stored
 * preference. showDrLex reads currView, so it only works after onViewCreated has run, and every
 * click is routed through onClick.
 */
package com.evvara.terramedicum.Quiz.Fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.DrLex.DrLexResultActivity
import com.evvara.terramedicum.Models.DrLexGameHistoryItem
import com.evvara.terramedicum.Models.QuizResult
import com.evvara.terramedicum.Quiz.Components.DrLexShortInfoView
import com.evvara.terramedicum.Quiz.Components.FactorResultView
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import org.json.JSONArray
import org.json.JSONObject

class DrLexShortViewFragment : Fragment(), View.OnClickListener {
    /**
     * Set in onAttach and used to start DrLexResultActivity; onClick casts it to Activity to
     * finish the host.
     */
    private lateinit var currContex: Context
    lateinit var currView: View
    /**
     * Assigned only on a successful load, and showDrLex reads it only while loaded is true, so the
     * lateinit is never read unset.
     */
    lateinit var drLexResult: QuizResult
    var drLex: QuizResult? = null
    /**
     * Becomes true once a reply with diseases and a non-empty history is parsed; after that,
     * showDrLexResult redraws without a new request.
     */
    var loaded = false;

    /**
     * Text of the last disease examined before the loop stops: for diseases [A win, B missed, C
     * win] the loop breaks at B, so this holds "B".
     */
    var drLexDiagnose = ""
    var drLexConfidenceLevel = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dr_lex_short_view, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        currView = view

        // Handle clicks on the watch button
        view!!.findViewById<Button>(R.id.watch_dr_lex_patient_btn).setOnClickListener(this)
    }

    /**
     * The watch button and the action button behave the same: they open the full result when
     * loaded, and otherwise finish the host activity, matching the "Back" label set for the
     * unloaded case.
     */
    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.watch_dr_lex_patient_btn -> {
                if(loaded) {
                    val intent = Intent(currContex, DrLexResultActivity::class.java)
                    startActivity(intent)
                } else {
                    (currContex as Activity).finish()
                }
            }
            R.id.dr_lex_action_btn -> {
                if(loaded) {
                    val intent = Intent(currContex, DrLexResultActivity::class.java)
                    startActivity(intent)
                } else {
                    (currContex as Activity).finish()
                }
            }
            // The dismissal is saved to preferences, so later calls to showDrLex go straight to
            // the action bar.
            R.id.dr_lex_hint_dismis_icon -> {
                AppManager.prefs.drLexDisclaimerDismissed = true
                showActionBarDrLex()
            }
        }
    }

    fun showDrLexResult() {
        if (!loaded) {
            val params = JSONObject()
            params.put("competition", AppManager.prefs.currentQuiz)
            val flags = JSONObject()
            flags.put("loadingText", "")

            // With no context attached, no request is sent and the view stays as inflated.
            context?.let {
                AppManager.apiController.post(
                    "get_bot_actions",
                    it,
                    R.id.compare_results_root,
                    params,
                    flags
                ){ response ->
                    // A reply that arrives after this fragment has left its activity is dropped.
                    if (!isAdded) return@post
                    // A reply without diseases or with an empty history leaves loaded false, so
                    // showDrLex shows the empty hint instead.
                    if (response!!.has("diseases") && response.has("history") && response.getJSONArray("history").length() > 0) {
                        loaded = true
                        val diseases = response.getJSONArray("diseases")
                        val history = response.getJSONArray("history")

                        if (response.has("confidence_level")) {
                            drLexConfidenceLevel = response.getString("confidence_level")
                        }

                        // Starts as "win" and becomes "missed" at the first disease whose status
                        // is anything else; diseases without a status are skipped.
                        var status = "win"
                        for (iter in 0 until diseases.length()) {
                            val disease = diseases.get(iter) as JSONObject
                            if (disease.has("text")) {
                                drLexDiagnose = disease.getString("text")
                            }
                            if (disease.has("status")) {
                                if (disease.getString("status") != "win") {
                                    status = "missed"
                                    break
                                }

                            }
                        }

                        // A fresh list replaces the previous history on each successful load, with
                        // one item per entry in reply order.
                        AppManager.drLexGameHistory = ArrayList()
                        for (iter in 0 until history.length()) {
                            val historyItems = history.get(iter) as JSONObject
                            val newDrLexHistoryItem = DrLexGameHistoryItem(historyItems)
                            AppManager.drLexGameHistory.add(newDrLexHistoryItem)
                        }

                        // The last history entry becomes the result: status from the disease loop,
                        // with level and price forced to 0 and an empty result array.
                        val quizResultJSON =
                            history.get(history.length() - 1) as JSONObject
                        quizResultJSON.put("status", status)
                        quizResultJSON.put("level", 0)
                        quizResultJSON.put("price", 0)
                        quizResultJSON.put("result", JSONArray())

                        drLexResult = QuizResult(quizResultJSON,currContex)

                        // Overrides whatever name QuizResult took from the history entry.
                        drLexResult.name = getString(R.string.dr_lex)

                        showDrLex()
                    } else {
                        showDrLex()
                    }
                }
            }
        } else {
            showDrLex()
        }
    }

    fun showDrLex () {
        // Depends on the layout's child order: index 0 is a NestedScrollView wrapping a
        // FactorResultView and index 1 is the DrLexShortInfoView; reordering them makes these
        // casts throw.
        var infoView = (currView as ConstraintLayout).getChildAt(1) as DrLexShortInfoView
        val closeBtn = infoView.findViewById<ImageView>(R.id.dr_lex_hint_dismis_icon)
        // These listeners are attached here rather than in onViewCreated, so the dismiss icon and
        // action button do nothing until showDrLex has run.
        closeBtn.setOnClickListener(this)
        (currView as ConstraintLayout).findViewById<MuliRegularTextView>(R.id.dr_lex_action_btn).setOnClickListener(
            this
        )
        if(loaded) {
            var resultBtn = (currView as ConstraintLayout).getChildAt(0) as NestedScrollView
            var resultRecycler = resultBtn.getChildAt(0) as FactorResultView
            resultRecycler.visibility = View.VISIBLE
            var hiddenItems = HashMap<String, Int>()
            // This map and the diagnose and confidence values are handed to setQuizResult
            // unchanged.
            hiddenItems["extra_findings_scroll"] = 3

            var dataToSend = JSONObject()
            dataToSend.put("diagnose",  drLexDiagnose)
            dataToSend.put("confidence",  drLexConfidenceLevel)

            val resultView = (currView as ConstraintLayout).getChildAt(0) as NestedScrollView
            (resultView.getChildAt(0) as FactorResultView).setQuizResult(drLexResult, false, hiddenItems, dataToSend)
            val bottomView = (currView as ConstraintLayout).getChildAt(1) as DrLexShortInfoView

            bottomView.visibility = View.VISIBLE
        } else {
            // Without a result, the factor view is hidden, the watch button is relabelled "Back"
            // and the empty hint is shown.
            val resultView = (currView as ConstraintLayout).getChildAt(0) as NestedScrollView
            (resultView.getChildAt(0) as FactorResultView).visibility = View.GONE
            val bottomView = (currView as ConstraintLayout).getChildAt(1) as DrLexShortInfoView

            val backBtn = bottomView.findViewById<Button>(R.id.watch_dr_lex_patient_btn)
            backBtn.setText(getString(R.string.back))

            val hint = (currView as ConstraintLayout).findViewById<MuliRegularTextView>(R.id.dr_lex_empty_hint)
            hint.visibility = View.VISIBLE
        }

        // A disclaimer dismissed earlier is skipped straight to the action bar; otherwise the info
        // panel is made visible.
        if(AppManager.prefs.drLexDisclaimerDismissed == true) {
            showActionBarDrLex()
        } else {
            ((currView as ConstraintLayout).getChildAt(1) as DrLexShortInfoView).visibility = View.VISIBLE
        }
    }
    /**
     * Replaces the info panel with view5 and the action button, labelled to match what onClick
     * will do for the current loaded state.
     */
    fun showActionBarDrLex() {
        ((currView as ConstraintLayout).getChildAt(1) as DrLexShortInfoView).visibility = View.GONE
        (currView as ConstraintLayout).findViewById<View>(R.id.view5).visibility = View.VISIBLE
        (currView as ConstraintLayout).findViewById<MuliRegularTextView>(R.id.dr_lex_action_btn).visibility = View.VISIBLE
        if(loaded) {
            (currView as ConstraintLayout).findViewById<MuliRegularTextView>(R.id.dr_lex_action_btn).text = getString(R.string.watch_now)
        } else {
            (currView as ConstraintLayout).findViewById<MuliRegularTextView>(R.id.dr_lex_action_btn).text = getString(R.string.back)
        }
    }
}
