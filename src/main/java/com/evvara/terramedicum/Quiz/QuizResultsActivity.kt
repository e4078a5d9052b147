/*
 * Shows the outcome of a finished quiz. onCreate either sends the answers to the "finish_quiz" API
 * call (when a "diagnoses" extra is present) or parses a ready "result" extra. Both paths go
 * through setQuizResult, which stores a QuizResult in AppManager and passes it to showQuizResult.
 * That method fills in the status, score, findings and missed lists, and opens a challenge popup
 * for a challenge played outside a channel. While the popup is up, isPopUpShown blocks the two
 * main buttons. continueQuiz, compareResults and openHistory then leave the screen.
 */
package com.evvara.terramedicum.Quiz

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Main.Fragments.Account.CreateNewAccountActivity
import com.evvara.terramedicum.Main.Fragments.Channels.ChannelSubscribedActivity
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Models.FactorTerm
import com.evvara.terramedicum.Models.QuizResult
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.NonScrollListView
import com.evvara.terramedicum.Utils.Components.ProfileImageView
import com.evvara.terramedicum.Utils.Components.StandartRegularButton
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import example.javatpoint.com.kotlincustomlistview.FactorAnswersListAdapter
import example.javatpoint.com.kotlincustomlistview.SelectedDiagnosesResultListAdapter

import org.json.JSONArray
import org.json.JSONObject

/**
 * Results screen that handles its own clicks; the main buttons get their listeners in onCreate,
 * and the popup buttons only get theirs once showChallengePopup runs.
 */
class QuizResultsActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set only in showQuizResult, so reading it earlier throws
     * UninitializedPropertyAccessException; openHistory relies on it.
     */
    lateinit var currQuizResult: QuizResult
    /**
     * True from showChallengePopup until closeResultPopup; while true, onClick ignores the
     * continue and top-results buttons.
     */
    private var isPopUpShown = false
    private var quizFailure = false
    /**
     * Quiz id captured from prefs in setQuizResult and handed to CompareQuizResultsActivity; it
     * stays "" if no result was ever set.
     */
    private var competition = ""

    /**
     * The two main buttons are guarded by the popup flag so they cannot act behind the overlay,
     * while the popup's own buttons are always handled.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.see_top_results ->{
                if(!isPopUpShown){
                    compareResults()
                }
            }
            R.id.continue_quiz ->{
                if(!isPopUpShown){
                    continueQuiz()
                }
            }
            R.id.challenge_result_popup_history_view_btn ->{
                openHistory()
            }
            R.id.challenge_result_popup_close_icon ->{
                closeResultPopup()
            }
        }
    }

    /**
     * Opens NavigationBarActivity in "challenge_history" mode, passing the opponent of the current
     * challenge result as a JSON string extra; it is reachable only from the popup, after
     * currQuizResult is set.
     */
    fun openHistory(){

            val params = JSONObject()
            params.put("opponentID", currQuizResult.challengeResult.currOpponentId)
            params.put("opponentName", currQuizResult.challengeResult.currOpponentName)
            params.put("selfPoints", "20")
            params.put("opponentsPoints", "25")
            val intentNavigationBar = Intent(this, NavigationBarActivity::class.java)
            intentNavigationBar.putExtra("mode", "challenge_history")
            intentNavigationBar.putExtra("modeParams", params.toString())
            startActivityForResult(intentNavigationBar, 0)

    }

    /**
     * Picks the next screen: a registered user with a subscribed channel goes back to
     * ChannelSubscribedActivity, a registered user without one goes to NavigationBarActivity, and
     * an unregistered user goes to CreateNewAccountActivity. Each branch clears the top of the
     * stack and finishes this screen.
     */
    fun continueQuiz(){
        // The !! throws if the registration flag was never stored.
        if (AppManager.prefs.userRegistered!!) {
            if (AppManager.currSelectedSubscribeChannel != null) {
                val intentChannelSubsc = Intent(this, ChannelSubscribedActivity::class.java)
                intentChannelSubsc.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intentChannelSubsc)
                this.finish()
            } else {
                intent = Intent(this, NavigationBarActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                this.finish()
            }
        } else {
            intent = Intent(this, CreateNewAccountActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            this.finish()
        }
    }

    /**
     * Opens the comparison screen for the quiz captured in competition; this screen stays on the
     * stack.
     */
    fun compareResults(){
        intent = Intent(this, CompareQuizResultsActivity::class.java)
        intent.putExtra("competition", competition)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quiz_results)

        var data:JSONObject
        // Stops the quiz countdown so it cannot fire once the results are showing.
        AppManager.gamingTimer?.cancel()
        // The compare-and-challenge label is used only for a registered user whose channel id is
        // an empty string; a null channel id falls through to the plain top-results label.
        if(AppManager.prefs.userRegistered == true && AppManager.currSelectedChannelId?.isEmpty() == true){
            findViewById<MuliRegularTextView>(R.id.compare_results).text = getString(R.string.compare_and_challenge_page)
        } else {
            findViewById<MuliRegularTextView>(R.id.compare_results).text = getString(R.string.see_top_results)
        }
        // Passed with the request so the API controller can show this text while the result is
        // calculated.
        val options = JSONObject()
        options.put("loadingText", getString(R.string.calculating_results))
        val apiMethod = "finish_quiz"

        data = JSONObject()

        //Quiz cancelled outside of a challenge
        if(intent.hasExtra("cancel_quiz")){
            if(AppManager.challengeOpponentId.isEmpty() && AppManager.challengeCompetition.isEmpty()){
                quizFailure = true
            }
        }

        // A "diagnoses" extra means the quiz was just played and must be scored by the server;
        // otherwise a stored result may be replayed from the "result" extra.
        if(intent.hasExtra("diagnoses")){


            val diagnosesString = intent.getStringExtra("diagnoses")
            val list:JSONArray = JSONArray()
            // A null or empty extra is sent as an empty JSON array rather than failing in the
            // JSONArray parser.
            data.put("diagnoses", if (diagnosesString == null || "" == diagnosesString) list else JSONArray(diagnosesString))
            // Challenge fields are sent only when set, so a normal quiz request carries neither
            // key.
            if(AppManager.challengeOpponentId.isNotEmpty())
                data.put("opponent_id", AppManager.challengeOpponentId)
            if(AppManager.challengeCompetition.isNotEmpty())
                data.put("competition", AppManager.challengeCompetition)

            val qList = ArrayList<Any?>()
            // Each stored answer is cast to FactorTerm, so any other element type throws
            // ClassCastException here.
            for(i in 0..(AppManager.currPatientAnamnesisAnswers.size - 1)){
                qList.add((AppManager.currPatientAnamnesisAnswers[i] as FactorTerm).jsonFactor)}
            // Sent as the ArrayList's toString text, not as a nested JSON array.
            data.put("questions", qList.toString())

            // The callback asserts a non-null response, so a null result throws instead of showing
            // a screen.
            AppManager.apiController.post(apiMethod, this, R.id.quiz_result_root, data, options) { apiResult: JSONObject? ->
                if (apiResult!!.has("user_level")) {
                    AppManager.prefs.userLevel = apiResult.getInt("user_level")

                    // For example, a returned level of 2 marks the first level complete; level 1
                    // leaves the flag as it was.
                    if (AppManager.prefs.userLevel!! > 1) {
                        AppManager.prefs.setFirstLevelComplete(true)
                    }
                }

                setQuizResult(apiResult)
            }
        } else if(intent.hasExtra("result")){
            // An empty or null result string shows nothing, and the views keep their layout
            // defaults.
            val resultString = intent.getStringExtra("result")

            val result:JSONObject = JSONObject()
            if(resultString != null && "" != resultString){
                val resultData = JSONObject(resultString)
                setQuizResult(resultData)
            }
        }

        // Registered on every path, even when no result has been displayed yet.
        findViewById<StandartRegularButton>(R.id.continue_quiz).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.see_top_results).setOnClickListener(this)
    }

    /**
     * Captures the current quiz id before clearing it from prefs, so a second call would store ""
     * as competition; the !! throws if no quiz id was saved.
     */
    fun setQuizResult(apiResult: JSONObject?){
        competition = AppManager.prefs.currentQuiz!!
        AppManager.prefs.currentQuiz = ""

        // Complaints from the response are handed to the shared quiz object before the result is
        // built.
        if (apiResult!!.has("complains")) AppManager.quiz.setComplains(apiResult.getJSONArray("complains"))

        if (apiResult != null) {
            // The result becomes the app-wide current result, with its questions taken from the
            // shared answer list.
            val quizResult = QuizResult(apiResult, this)
            AppManager.quizResult = quizResult
            AppManager.quizResult.questions = AppManager.currPatientAnamnesisAnswers

            showQuizResult(quizResult)

        }
    }

    fun showQuizResult(quizResult: QuizResult){

        currQuizResult = quizResult

        val status = quizResult.status
        // The level line is hidden whenever the channel id is non-empty or null, and shown only
        // for an empty id.
        if(AppManager.currSelectedChannelId?.isEmpty() != true){
            findViewById<MuliRegularTextView>(R.id.result_level).visibility = View.GONE
        }else{
            findViewById<MuliRegularTextView>(R.id.result_level).visibility = View.VISIBLE
        }

        // This is only ever set to invisible here and is not made visible again for other
        // channels.
        if(AppManager.currSelectedChannelId == AppManager.prefs.userId){
            findViewById<MuliRegularTextView>(R.id.score_info_data).visibility = View.INVISIBLE
        }

        val scoreTextData = StringBuilder()
        // Any status other than "win" takes the failure branch.
        if(status == "win"){
            // For example, efficiency 80 with score 15 gives "Efficiency 80% | Earned +15", with
            // the score in green once the HTML is parsed.
            scoreTextData.append(getString(R.string.efficiency_uper) + " " + quizResult.efficiency + "%" + " &nbsp;&nbsp;|&nbsp;&nbsp; ")
            findViewById<ImageView>(R.id.result_icon).background = getDrawable(R.drawable.success)

            var levelText = ""
            if (quizResult.isLevelUp == 1) {
                levelText = getString(R.string.level) + " " + quizResult.level + " " + getString(R.string.completed)
            } else {
                // Fills the sublevel template; with 2 won of 5 at level 3 the three placeholders
                // become 2, 5 and 3.
                levelText = getString(R.string.completed_sublevel).replace("_level_up_won_count_", quizResult.levelUpWonCount.toString()).replace("_level_up_total_count_", quizResult.levelUpTotalCount.toString()).replace("_level_", quizResult.level.toString())
            }
            findViewById<MuliRegularTextView>(R.id.result_level).text = levelText
            findViewById<StandartRegularTextView>(R.id.result_status).text = getString(R.string.success)

            // A score of 0 is shown as a bare "0"; any other score gets a "+" prefix.
            val resultScoreTxt = (if (quizResult.score != 0) " <font color='#5a7c49'>" + ("+" + quizResult.score.toString()) else " <font color='#5a7c49'>0") + "</font>"

            scoreTextData.append(getString(R.string.earned_score_up))
            scoreTextData.append(resultScoreTxt)
            // The Tops tab tells the points earned once the user is back there.
            AppManager.earnedScore = quizResult.score.toString()

        }else{
            val levelText = getString(R.string.level) + " " + quizResult.level + " " + getString(R.string.not_completed)
            findViewById<ImageView>(R.id.result_icon).background = ContextCompat.getDrawable(this,
                R.drawable.failed)

            findViewById<MuliRegularTextView>(R.id.result_level).text = levelText
            findViewById<StandartRegularTextView>(R.id.result_status).text = getString(R.string.failure)

            // On failure the score gets a "-" prefix, so 10 shows as "-10" in red; a score of 0
            // shows as "0".
            val resultScoreTxt = (if (quizResult.score != 0) " <font color='#ea0a0b'>" + ("-" + quizResult.score.toString()) else " <font color='#ea0a0b'>0") + "</font>"

            scoreTextData.append(getString(R.string.score_lost))
            scoreTextData.append(resultScoreTxt)
        }
        findViewById<MuliRegularTextView>(R.id.score_info_data).text = HtmlCompat.fromHtml(scoreTextData.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)

        //setup factors list
        if(quizResult.factorsCount > 0)
            findViewById<StandartRegularTextView>(R.id.findings_not_found_title).visibility = View.GONE

        if(quizResult.missedAnswersLength > 0)
            findViewById<StandartRegularTextView>(R.id.missed_findings_not_found_title).visibility = View.GONE


        findViewById<StandartRegularTextView>(R.id.result_findings_title_text1).text = getString(R.string.findings) + " (" + quizResult.factorsCount.toString() + ")"
        findViewById<StandartRegularTextView>(R.id.result_missed_findings_title_text1).text = getString(R.string.missed) + " (" + quizResult.missedAnswersLength.toString() + ")"
        findViewById<MuliRegularTextView>(R.id.result_findings_title_cost).text = getString(R.string.total_cost) + AppManager.instance?.roundOffDecimal(quizResult.totalPrice)

        val diagnosesAdapter = SelectedDiagnosesResultListAdapter(this, quizResult.diagnoses)
        val diagnosesListView = findViewById<ListView>(R.id.selected_diagnoses_list)
        diagnosesListView.adapter = diagnosesAdapter

        // The found list shows the answers collected during play, while the missed list comes from
        // the server result.
        val questionsList = AppManager.currPatientAnamnesisAnswers
        val closeFactorsAdapter = FactorAnswersListAdapter(this, questionsList)
        val closeFactorsList = findViewById<NonScrollListView>(R.id.found_factors_list)
        closeFactorsList.adapter = closeFactorsAdapter

        val missedAnswersAdapter = FactorAnswersListAdapter(this, quizResult.missedAnswers)
        val missedAnswersList = findViewById<NonScrollListView>(R.id.missed_factors_list)
        missedAnswersList.adapter = missedAnswersAdapter

        // The popup appears only when both challenge values are set and the channel id is an empty
        // string; a null id skips it.
        if(AppManager.challengeCompetition.isNotEmpty() && AppManager.challengeOpponentId.isNotEmpty() && AppManager.currSelectedChannelId?.isEmpty() == true){
            showChallengePopup(quizResult)
        }

        // Cleared after display so a later quiz is not treated as part of this challenge.
        AppManager.challengeOpponentId = ""
        AppManager.challengeCompetition = ""

    }

    /**
     * Shows the overlay and the popup with both players' status, cost and answer correctness; the
     * overlay stays until closeResultPopup.
     */
    fun showChallengePopup(quizResult: QuizResult){
        isPopUpShown = true
        findViewById<ImageView>(R.id.challenge_result_popup_close_icon).setOnClickListener(this)
        findViewById<Button>(R.id.challenge_result_popup_history_view_btn).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.compare_result_full_backroud_disable).visibility = View.VISIBLE

        findViewById<View>(R.id.challenge_result_popup_cnt).visibility = View.VISIBLE

        val challengeResult = quizResult.challengeResult
        findViewById<ProfileImageView>(R.id.challenge_result_popup_your_image).setImg(AppManager.prefs.userId)

        //Statuses
        if(challengeResult.currYourResultStatus == "win"){
            findViewById<StandartRegularTextView>(R.id.challenge_result_popup_your_status_txt).text = getString(R.string.won)
        } else if(challengeResult.currYourResultStatus == "lose"){
            findViewById<StandartRegularTextView>(R.id.challenge_result_popup_your_status_txt).text = getString(R.string.lost)
        }else if(challengeResult.currYourResultStatus == "draw"){
            findViewById<StandartRegularTextView>(R.id.challenge_result_popup_your_status_txt).text = getString(R.string.draw)
        }

        // The text is parsed as HTML so the entity and the font tags take effect.
        var sText = getString(R.string.cost) + getString(R.string.separator) + "&nbsp$" + challengeResult.currYourCost;
        findViewById<StandartRegularTextView>(R.id.challenge_result_popup_your_cost_txt).text = HtmlCompat.fromHtml(sText, HtmlCompat.FROM_HTML_MODE_LEGACY)

        // Only the exact value "correct" counts as correct; anything else, including a missing
        // value, shows as incorrect in red.
        val isCorrect = challengeResult.currYourAnswer == "correct"
        val answerText = getString(R.string.answer)+getString(R.string.separator)+"&nbsp" + (if(isCorrect) "<font color='#5a7c49'>" else "<font color='#ea0a0b'>") + (if(isCorrect) getString(R.string.correct) else getString(R.string.incorrect)) + "</font>"
        findViewById<StandartRegularTextView>(R.id.challenge_result_popup_your_answer_txt).text = HtmlCompat.fromHtml(answerText, HtmlCompat.FROM_HTML_MODE_LEGACY)


        findViewById<ProfileImageView>(R.id.challenge_result_popup_opponent_image).setImg(challengeResult.currOpponentId)
        findViewById<StandartRegularTextView>(R.id.challenge_result_popup_opponent_title_txt).text = challengeResult.currOpponentName

        //Statuses
        if(challengeResult.currOpponentResultStatus == "win"){
            findViewById<StandartRegularTextView>(R.id.challenge_result_popup_opponent_status_txt).text = getString(R.string.won)
        } else if(challengeResult.currOpponentResultStatus == "lose"){
            findViewById<StandartRegularTextView>(R.id.challenge_result_popup_opponent_status_txt).text = getString(R.string.lost)
        }else if(challengeResult.currOpponentResultStatus == "draw"){
            findViewById<StandartRegularTextView>(R.id.challenge_result_popup_opponent_status_txt).text = getString(R.string.draw)
        }

        sText = getString(R.string.cost) + getString(R.string.separator) + "&nbsp$" + challengeResult.currOpponentCost;
        findViewById<StandartRegularTextView>(R.id.challenge_result_popup_opponent_cost_txt).text = HtmlCompat.fromHtml(sText, HtmlCompat.FROM_HTML_MODE_LEGACY)

        val opponentIsCorrect = challengeResult.currOpponentAnswer == "correct"
        val opponentAnswerText = getString(R.string.answer)+getString(R.string.separator)+"&nbsp" + (if(opponentIsCorrect) "<font color='#5a7c49'>" else "<font color='#ea0a0b'>") + (if(opponentIsCorrect) getString(R.string.correct) else getString(R.string.incorrect)) + "</font>"
        findViewById<StandartRegularTextView>(R.id.challenge_result_popup_opponent_answer_txt).text = HtmlCompat.fromHtml(opponentAnswerText, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // The history button is hidden only when the flag is exactly false; a null flag leaves it
        // visible.
        if(AppManager.prefs.userRegistered == false) findViewById<StandartRegularButton>(R.id.challenge_result_popup_history_view_btn).visibility = View.GONE


    }

    /**
     * Resetting the flag lets the main buttons respond again.
     */
    fun closeResultPopup(){
        isPopUpShown = false
        findViewById<RelativeLayout>(R.id.compare_result_full_backroud_disable).visibility = View.GONE
        findViewById<View>(R.id.challenge_result_popup_cnt).visibility = View.GONE
    }

    // Back navigation is disabled on this screen
    override fun onBackPressed() {
    }
}
