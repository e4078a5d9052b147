/*
 * Requests a quiz patient from the server when the screen opens, checks the patient data that
 * comes back, then fills the screen before the user continues to QuizActivity. onCreate builds the
 * "create_quiz" request from the device ID and from challenge, channel and specialization state
 * kept in AppManager. Its callback, onGetPatient, starts the gaming timer first. It then fills
 * missing age, gender and pregnant fields with defaults. If complaints are absent or too short it
 * stops on an error view; otherwise it wires the buttons. isPopupActive is shared by the popup
 * open/close methods and onClick, so the continue button is ignored while the popup is visible.
 */
package com.evvara.terramedicum.Quiz

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.firebase.analytics.FirebaseAnalytics
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Quiz.Components.GeneratedPatientInfoView
import com.evvara.terramedicum.Utils.Components.OpenSansRoundedButton
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import org.json.JSONArray
import org.json.JSONObject

class GeneratingPatientActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set to true only when openDrLexPopUp actually shows the popup, and back to false by
     * closeDrLexPopUp.
     */
    private var isPopupActive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generating_patient)

        val paramsPost = JSONObject()

        paramsPost.put("is_mobile", "1")
        // The user_id sent is the device's Settings.Secure.ANDROID_ID.
        paramsPost.put("user_id", Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID))
        paramsPost.put("opponent_id", AppManager.challengeOpponentId)
        paramsPost.put("competition", AppManager.challengeCompetition)
        // channel_id is added only when a subscribe channel is selected; otherwise the key is left
        // out.
        if (AppManager.currSelectedSubscribeChannel != null) paramsPost.put("channel_id", AppManager.currSelectedSubscribeChannel?.id)

        val loadingParams = JSONObject()
        // The loading text depends only on whether challengeCompetition is empty.
        if (AppManager.challengeCompetition.isNotEmpty()) {
            loadingParams.put("loadingText", getString(R.string.retrieving_quiz))
        } else {
            loadingParams.put("loadingText", getString(R.string.generating_patient))
        }

        // The saved specialization is sent unless it equals "All Specialties".
        if (AppManager.prefs.getCurrentQuizSpecialization() != "All Specialties"){
            paramsPost.put("specialization", AppManager.prefs.getCurrentQuizSpecialization())
        }

        // A non-empty temporary specialization replaces the saved one, because put overwrites the
        // same key. It is then cleared, so it affects this request only.
        if (AppManager.tmpCurrentQuizSpecialization.isNotEmpty()){
            paramsPost.put("specialization", AppManager.tmpCurrentQuizSpecialization)
            AppManager.tmpCurrentQuizSpecialization = ""
        }

        if (AppManager.tmpBlindOpponent.isNotEmpty()){
            paramsPost.put("blind_opponent", AppManager.tmpBlindOpponent)
        }

        // The response is force-unwrapped, so a null response throws here.
        AppManager.apiController.post("create_quiz", this, R.id.generating_patient_root, paramsPost, loadingParams){ response ->
            onGetPatient(response!!)
        }
    }

    /**
     * Edits the response JSONObject in place, so the defaults added below are what createQuiz
     * receives.
     */
    fun onGetPatient(response: JSONObject){
        // The timer starts before validation, so it is already running when the error path returns
        // early.
        AppManager.gamingTimerContext = this
        AppManager.gamingTimerText = findViewById(R.id.gen_patient_timer)
        AppManager.instance?.startGamingTimer(this)

        // Missing patient fields are filled with defaults but still reported to the server log
        var needSendLog = false

        if (!response.has("age")) {
            response.put("age", 0)
            needSendLog = true
        }

        if (!response.has("gender")) {
            response.put("gender", "male")
            needSendLog = true
        }

        if (!response.has("pregnant")) {
            response.put("pregnant", "0")
            needSendLog = true
        }

        // Without usable complaints the quiz cannot be shown
        var shouldSwitchToConfErr = false

        // The check uses the length of the value's string form. An empty array "[]" has length 2
        // and fails. ["a"] becomes `["a"]`, length 5, and passes.
        if (!response.has("complains")) {
            response.put("complains", JSONArray())
            shouldSwitchToConfErr = true
        } else {
            if (response.getString("complains").length < 3) shouldSwitchToConfErr = true
        }



        // The error path shows the REST error in the root view, logs a Firebase event and posts
        // the last request and response strings to "add_log". It then returns without building the
        // quiz or wiring any buttons.
        if (shouldSwitchToConfErr) {
            AppManager.instance?.showRestError(this, R.id.generating_patient_root)
            val eFBundle = Bundle()
            eFBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "quizErr___" + AppManager.eFid)
            eFBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "php_error_create_quiz")
            eFBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "server_error")
            AppManager.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eFBundle)
            val phpLogParams = JSONObject()
            phpLogParams.put("text", "\n**********REQUEST INFO LOG************\n" + "create_quiz" + "\n************\n" +AppManager.requestStr + "\n************\n" +  AppManager.responseStr)
            AppManager.apiController.post("add_log", this, R.id.generating_patient_root, phpLogParams){}
            return
        }

        // The level and score shown below are read from AppManager.quiz after this call.
        AppManager.instance?.createQuiz(response, this)

        // The level row is shown only when the selected channel ID is non-null and empty. A null
        // or non-empty ID hides both its title and its value.
        if (AppManager.currSelectedChannelId != null && AppManager.currSelectedChannelId!!.isEmpty()){
            val level_info: StandartRegularTextView = findViewById(R.id.gen_patient_level_info)
            level_info.text = AppManager.quiz.getLevel()
        } else {
            val level_info_title: StandartRegularTextView = findViewById(R.id.gen_patient_level_info_title)
            level_info_title.visibility = View.GONE

            val level_info: StandartRegularTextView = findViewById(R.id.gen_patient_level_info)
            level_info.visibility = View.GONE
        }

        val score_info: StandartRegularTextView = findViewById(R.id.gen_patient_score_info)
        score_info.text = AppManager.quiz.getScore()

        val generated_info: GeneratedPatientInfoView = findViewById(R.id.curr_genereated_patient_view)
        generated_info.setGeneratedPatientInfo(this.getString(R.string.continue_))


        val con_btn: OpenSansRoundedButton = findViewById(R.id.continue_patient_btn)
        con_btn.setOnClickListener(this)

        val dr_lex_title_opener: StandartRegularTextView = findViewById(R.id.generating_patient_dr_lex_title)
        dr_lex_title_opener.setOnClickListener(this)

        val dr_lex_icon_opener: LinearLayout = findViewById(R.id.generating_patient_dr_lex_icon)
        dr_lex_icon_opener.setOnClickListener(this)
        AppManager.instance?.colorIconById(this, R.drawable.icon_info, R.id.generating_patient_dr_lex_icon_img)

        val dr_lex_close: ImageView = findViewById(R.id.curr_genereated_patient_dr_lex_popup_close)
        dr_lex_close.setOnClickListener(this)

        val dr_lex_ok: LinearLayout = findViewById(R.id.curr_genereated_patient_dr_lex_popup_ok_cnt)
        dr_lex_ok.setOnClickListener(this)

        // When fields were defaulted, the quiz is still shown. The same analytics event and server
        // log as the error path are sent afterwards.
        if (needSendLog) {
            val eFBundle = Bundle()
            eFBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "quizErr___" + AppManager.eFid)
            eFBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "php_error_create_quiz")
            eFBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "server_error")
            AppManager.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eFBundle)
            val phpLogParams = JSONObject()
            phpLogParams.put("text", "\n**********REQUEST INFO LOG************\n" + "create_quiz" + "\n************\n" +AppManager.requestStr + "\n************\n" +  AppManager.responseStr)
            AppManager.apiController.post("add_log", this, R.id.generating_patient_root, phpLogParams){}
        }


        // On the first visit the popup opens with the first-time text. The preference is then set
        // to true, so later visits skip this step.
        if (AppManager.prefs.getDrLexFirstQuizDescription() == false){
            openDrLexPopUp(true)
            AppManager.prefs.setDrLexFirstQuizDescription(true)
        }
    }

    /**
     * Back does nothing on this screen.
     */
    override fun onBackPressed() { }

    override fun onClick(view: View?) {
        when(view?.id){
            R.id.continue_patient_btn -> {
                // Taps on continue are ignored while the popup is showing.
                if (!isPopupActive) executeGameActivity()
            }
            R.id.generating_patient_dr_lex_title, R.id.generating_patient_dr_lex_icon -> {
                openDrLexPopUp()
            }
            R.id.curr_genereated_patient_dr_lex_popup_close, R.id.curr_genereated_patient_dr_lex_popup_ok_cnt -> {
                closeDrLexPopUp()
            }
        }
    }

    fun closeDrLexPopUp(){
        var backrgoundDisable = findViewById<RelativeLayout>(R.id.curr_genereated_patient_backroud_disable)
        backrgoundDisable.visibility = View.GONE

        var drLexPopUp = findViewById<ConstraintLayout>(R.id.curr_genereated_patient_dr_lex_popup_root)
        drLexPopUp.visibility = View.GONE

        isPopupActive = false
    }

    /**
     * Uses the same channel condition as the level row. When it fails, nothing is shown and
     * isPopupActive is left unchanged. isFirstMessege chooses between the first-time title and
     * description and the regular ones.
     */
    fun openDrLexPopUp(isFirstMessege: Boolean = false){
        if (AppManager.currSelectedChannelId != null && AppManager.currSelectedChannelId!!.isEmpty()) {

            if (isFirstMessege){
                val title: StandartRegularTextView = findViewById(R.id.curr_genereated_patient_dr_lex_popup_title)
                title.text = getString(R.string.first_from_dr_lex)

                val description: StandartRegularTextView = findViewById(R.id.curr_genereated_patient_dr_lex_popup_description)
                description.text = getString(R.string.first_from_dr_lex_description)
            } else {
                val title: StandartRegularTextView = findViewById(R.id.curr_genereated_patient_dr_lex_popup_title)
                title.text = getString(R.string.quizzes_from_dr_lex)

                val description: StandartRegularTextView = findViewById(R.id.curr_genereated_patient_dr_lex_popup_description)
                description.text = getString(R.string.quizzes_from_dr_lex_description)
            }


            // The background-disable layer appears together with the popup and is hidden again in
            // closeDrLexPopUp.
            var backrgoundDisable = findViewById<RelativeLayout>(R.id.curr_genereated_patient_backroud_disable)
            backrgoundDisable.visibility = View.VISIBLE

            var drLexPopUp = findViewById<ConstraintLayout>(R.id.curr_genereated_patient_dr_lex_popup_root)
            drLexPopUp.visibility = View.VISIBLE

            isPopupActive = true
        }
    }

    /**
     * Starts QuizActivity without finishing this one, so this screen stays on the back stack.
     */
    fun executeGameActivity(){
        val intent = Intent(this, QuizActivity::class.java)
        startActivity(intent)
    }

}
