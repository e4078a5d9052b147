/*
 * A compound view that inflates the quiz factor layout into itself and fills it from one
 * QuizResult through setQuizResult. That call fills either the diagnose panel from optional JSON
 * or the user's own result header. It then sets the win or lose icon and binds the found and
 * missed factor lists to FactorAnswersListAdapter instances on NonScrollListView widgets. Every
 * lookup goes through findViewById on the inflated children, so the layout must contain each
 * referenced id.
 */
package com.evvara.terramedicum.Quiz.Components

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.FactorTerm
import com.evvara.terramedicum.Models.QuizResult
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.NonScrollListView
import com.evvara.terramedicum.Utils.Components.ProfileImageView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import example.javatpoint.com.kotlincustomlistview.FactorAnswersListAdapter

import org.json.JSONObject

class FactorResultView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context,attrs){
    private var adapeter : FactorAnswersListAdapter? = null
    init {
        val inflater = LayoutInflater.from(context)
        // Passing this with attach true makes the layout's views children of this LinearLayout,
        // which every findViewById call below depends on.
        inflater.inflate(R.layout.layout_quiz_factor_full_view,this,true)
    }
    private var answers : ArrayList<FactorTerm> = ArrayList()

    /**
     * With showMissed false, the whole missed section is hidden. mode may carry Int values under
     * "extra_findings_scroll" and "extra_miised_findings_scroll", and each one is passed to its
     * list's adapter.
     */
    fun setQuizResult(result: QuizResult, showMissed: Boolean =  true, mode: HashMap<String, Int> = HashMap<String,Int>(), drLexData: JSONObject?=null){
        val icon = findViewById<ImageView>(R.id.quiz_result_icon)
        val s = result.status
        // JSONObject.getString throws JSONException if "diagnose" or "confidence" is absent, so
        // both keys are required whenever drLexData is given.
        drLexData?.apply {
            val drLexDiagnose = this.getString("diagnose")
            findViewById<StandartRegularTextView>(R.id.dr_lex_diagnose_txt).text = drLexDiagnose
            val confidence = this.getString("confidence")
            // The match is exact and case-sensitive. Any value other than "low" or "high" falls
            // through to the normal label with black text.
            if(confidence == "low"){
                findViewById<StandartRegularTextView>(R.id.dr_lex_confidence_level_body).setTextColor(Color.parseColor("#ea0a0b"))
                findViewById<StandartRegularTextView>(R.id.dr_lex_confidence_level_body).text = context.getString(R.string.low)
            }else if(confidence == "high"){
                findViewById<StandartRegularTextView>(R.id.dr_lex_confidence_level_body).setTextColor(Color.parseColor("#5a7c49"))
                findViewById<StandartRegularTextView>(R.id.dr_lex_confidence_level_body).text = context.getString(R.string.high)
            }else {
                findViewById<StandartRegularTextView>(R.id.dr_lex_confidence_level_body).setTextColor(Color.parseColor("#000000"))
                findViewById<StandartRegularTextView>(R.id.dr_lex_confidence_level_body).text = context.getString(R.string.normal)
            }
        } ?: kotlin.run {
            // Without diagnose data, show the user's own result header instead
            with(findViewById<ConstraintLayout>(R.id.dr_lex_diagnose_cnt)){
                this.visibility = View.GONE
            }
            with(findViewById<RelativeLayout>(R.id.your_result_header_cnt)){
                this.visibility = View.VISIBLE
            }
            // The efficiency panel is made visible only when the selected channel differs from the
            // signed-in user's id; otherwise it keeps the layout's own visibility.
            if(AppManager.currSelectedChannelId != AppManager.prefs.userId){
                with(findViewById<ConstraintLayout>(R.id.result_efficiency_cnt)) {
                    this.visibility = View.VISIBLE
                }
            }
            // An empty userID falls back to the signed-in user's id for the flag image, but
            // result.accountInfo is still used.
            if(result.userID.count() > 0) {
                with(findViewById<ProfileImageView>(R.id.user_flag)) {
                    setImg(result.userID, result.accountInfo)
                }
            }else {
                with(findViewById<ProfileImageView>(R.id.user_flag)) {
                    setImg(AppManager.prefs.userId, result.accountInfo)
                }
            }
            findViewById<MuliRegularTextView>(R.id.user_name).text = result.name
            // Only the exact status "win" gets the win colour. Any other status, including null,
            // is shown in the lose colour.
            if (s == "win") {
                findViewById<StandartRegularTextView>(R.id.curr_answerd_diagnose).setTextColor(ContextCompat.getColor(context, R.color.colorWin));
            } else {
                findViewById<StandartRegularTextView>(R.id.curr_answerd_diagnose).setTextColor(ContextCompat.getColor(context, R.color.colorLose));
            }
            findViewById<StandartRegularTextView>(R.id.curr_answerd_diagnose).text = result.yourAnsweredDiagnos
            findViewById<MuliRegularTextView>(R.id.result_findings_efficiency_text).text = context.getString(R.string.efficiency) + " " + result.efficiency.toString() + "%"
        }

        // Unlike the panel choice above, the icon is set whether or not drLexData was given.
        if (s == "win") {
            with(icon) {
                background = this@FactorResultView.context.getDrawable(R.drawable.correct)
            }
        }else {

            icon.background = ContextCompat.getDrawable(context, R.drawable.lose)
        }
        // The "not found" title is hidden only for a positive count. With zero it keeps the
        // layout's default visibility, and the title below reads as the findings string followed
        // by " (0)".
        if(result.factorsCount > 0)
            with(findViewById<StandartRegularTextView>(R.id.findings_not_found_title)){
                this.visibility = View.GONE
            }
        findViewById<StandartRegularTextView>(R.id.result_findings_title_text1).text = context.getString(R.string.findings)  +" (" +result.factorsCount.toString()+ ")"
        // If AppManager.instance is null, the safe call yields null and the concatenation shows
        // the text "null" after the label.
        findViewById<MuliRegularTextView>(R.id.result_findings_title_cost).text = context.getString(R.string.total_cost) + AppManager.instance?.roundOffDecimal(result.totalPrice)
        // The list is bound only when questions is non-empty. This is checked against
        // questions.size, while the title above uses factorsCount, so the two can disagree.
        if(result.questions.size > 0) {
            var adapeter = if(mode.containsKey("extra_findings_scroll")){
                // Each adapter call casts context to Activity, which throws ClassCastException if
                // the view was created with any other Context.
                FactorAnswersListAdapter(
                    context as Activity,
                    result.questions,
                    mode["extra_findings_scroll"] as Int
                )
            }else{
                FactorAnswersListAdapter(context as Activity, result.questions)
            }
            with(findViewById<NonScrollListView>(R.id.found_factors_list)){
                this.adapter = adapeter
            }

        }


        if(showMissed){
            // Here missedAnswersLength drives both hiding the placeholder and binding the list.
            if(result.missedAnswersLength > 0) {
                with(findViewById<StandartRegularTextView>(R.id.missed_findings_not_found_title)){
                    this.visibility = View.GONE
                }
                var adapeter = if(mode.containsKey("extra_miised_findings_scroll")){
                    FactorAnswersListAdapter(context as Activity, result.missedAnswers,
                        mode["extra_miised_findings_scroll"] as Int)
                }else{
                    FactorAnswersListAdapter(context as Activity, result.missedAnswers)
                }
                with(findViewById<NonScrollListView>(R.id.missed_factors_list)){
                    this.adapter = adapeter
                }
            }
            // The missed title is set even when no missed answers exist, for example showing "
            // (0)".
            findViewById<StandartRegularTextView>(R.id.result_missed_findings_title_text1).text = context.getString(
                R.string.missed) + " (" + result.missedAnswersLength.toString()+ ")";
        }else {
            // The title, delimiter, placeholder and list are all hidden, so no trace of the missed
            // section remains.
            with(findViewById<StandartRegularTextView>(R.id.result_missed_findings_title_text1)){
                this.visibility = View.GONE
            }
            with(findViewById<View>(R.id.delimeter2)){
                this.visibility = View.GONE
            }
            with(findViewById<StandartRegularTextView>(R.id.missed_findings_not_found_title)){
                this.visibility = View.GONE
            }
            with(findViewById<NonScrollListView>(R.id.missed_factors_list)){
                this.visibility = View.GONE
            }
        }

    }
}
