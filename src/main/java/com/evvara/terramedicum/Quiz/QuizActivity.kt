/*
 * Runs one diagnostic quiz case: it shows the patient text and header, lets the player request
 * findings and gets each answer from the server, and submits the chosen diagnoses. It then lays
 * out a result popup and hands off to QuizResultsActivity or the navigation screen. Every answer
 * goes into the shared list AppManager.currPatientAnamnesisAnswers, which onCreate empties first
 * and which the visible findings list adapter reads directly. A copy of every asked factor is also
 * kept in selectedFactors, so checkForExistingFindings can nest a finding under a condition asked
 * earlier. The server reply to finish_quiz is stored in quizResultInfo, and its "hint" value (1, 2
 * or other) decides whether the player keeps playing or leaves. Most buttons do nothing while
 * tooltips are still showing or while a popup is open.
 */
package com.evvara.terramedicum.Quiz

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Models.AddInfoFromUserItemItem
import com.evvara.terramedicum.Models.Diagnosis
import com.evvara.terramedicum.Models.FactorTerm
import com.evvara.terramedicum.Quiz.Components.HelpUsImprovePopUpView
import com.evvara.terramedicum.Quiz.Components.helpUsImprovePop
import com.evvara.terramedicum.Utils.Components.AwesomeRegularTextView
import com.evvara.terramedicum.Utils.Components.CircleProgressBar
import com.evvara.terramedicum.Utils.Components.MuliRegularRoundedButton
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.MuliWhiteRoundedButton
import com.evvara.terramedicum.Utils.Components.NonScrollListView
import com.evvara.terramedicum.Utils.Components.OpenSansRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView
import com.evvara.terramedicum.Utils.fragments.DiagnosesListFragment
import com.evvara.terramedicum.Utils.fragments.FactorsListFragment
import com.thekhaeng.pushdownanim.PushDownAnim
import example.javatpoint.com.kotlincustomlistview.AdditionalFactorsForUserListAdapter
import example.javatpoint.com.kotlincustomlistview.FactorAnswersListAdapter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is also the click listener for every view it wires, and it acts as the callback
 * target for the diagnoses and factors picker fragments, the additional-findings list adapter and
 * the help popup.
 */
class QuizActivity : BaseActivity(), View.OnClickListener, DiagnosesListFragment.DiagnosesListFragmentListener, FactorsListFragment.FactorsListFragmentListener, AdditionalFactorsForUserListAdapter.AdditionalFactorListChange, helpUsImprovePop
{
    // Holds the last finish_quiz reply. showFinishDialog reads it, closeActivity reads its "hint"
    // value, and its full text is passed to QuizResultsActivity.
    private var quizResultInfo   : JSONObject                   = JSONObject()
    // Is bound to AppManager.currPatientAnamnesisAnswers itself, not to a copy. Any code that
    // changes that list must call notifyDataSetChanged on this adapter afterwards.
    private var adapeter         : FactorAnswersListAdapter?  = null
    // Holds the picker fragment that addNewDiagnose or addNewFactor opened last. onResume sets it
    // back to null.
    private var currFragment     : Fragment?                    = null
    // Is replaced with a new adapter every time showFinishDialog runs. It may be empty, or it may
    // wrap addFactorsList, depending on the result branch.
    private var currAddFindingsAdaptr: AdditionalFactorsForUserListAdapter? = null
    // Is true while the final popup or the help popup is on screen. While it is true, the
    // diagnose, cancel, add-factor, description and tip buttons are ignored.
    var isPopUpActive   : Boolean                  = false
    // Rating that the like and dislike buttons build up: 1 means like, -1 means dislike and 0
    // means no rating. A value of 0 skips the rating request when the popup is closed.
    private var quizRaiting: Int = 0
    private var selectedAddFactorItem: AddInfoFromUserItemItem? = null

    private var answers         = ArrayList<FactorTerm>()

    // Holds JSON copies of every factor passed through onFactorSelect, in the order they were
    // asked, including their parent "factors" arrays. Nothing in this class clears it.
    // checkForExistingFindings reads its last entry.
    var selectedFactors: ArrayList<JSONObject> = ArrayList()
    // Is rebuilt by each non-empty onDiagnosisSelect. submitAdditionalFactorInsertData reads the
    // "code" of entry 0, so a diagnosis must have been submitted before then.
    private var answerDiagnosesJson: JSONArray = JSONArray()
    private var selectedDiagnosesText: String = ""

    // Missed factors from the last finish_quiz reply, keeping only entries whose show text is not
    // empty and not "null". The list's position indexes match the adapter built over it.
    private  var addFactorsList : ArrayList<AddInfoFromUserItemItem> = ArrayList()
    // Either one of the six range keys ("0_5", "5_25", "25_50", "50_75", "75_95", "95_100") or ""
    // when no range is chosen yet.
    private var selectedAddFactorItemMode: String = ""
    // A value of -1 means no additional factor row has been picked, and
    // submitAdditionalFactorInsertData then does nothing.
    private var selectedAddFactorItemPosition: Int = -1

    // onCreate clears this flag when hints are not allowed, and it is also cleared when a get_hint
    // reply has no usable factor. While false, both hint buttons skip the get_hint request.
    var gameHintEnable: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // The player's answers from any earlier quiz are dropped right after the layout is set
        // (the reset just below), so the adapter created later starts from an empty shared list.
        setContentView(R.layout.activity_quiz_layout)

        // clear previous user answers
        AppManager.currPatientAnamnesisAnswers = ArrayList()

        val activity = this
        val context =  this

        findViewById<ImageView>(R.id.gaming_patient_img).setImageResource(AppManager.quiz.getQuizImage(true))
        findViewById<MuliRegularTextView>(R.id.gaming_patient_title_text).setText(AppManager.quiz.getTitleText(context))


        //set current level
        if (AppManager.currSelectedChannelId?.length == 0)
        {
            // For an empty channel id the header reads like "Level: 3 | Score: 120 | ". If
            // currSelectedChannelId is null, then `?.length == 0` is false and the score-only
            // header in the else branch is shown.
            findViewById<OpenSansRegularTextView>(R.id.gaming_patient_diagnosis).setText("${getString(R.string.level_low)}${getString(R.string.separator)} ${AppManager.quiz.level.toString()} | ${getString(R.string.score)}${getString(R.string.separator)} ${AppManager.quiz.score} | ")
        }
        else
        {
            findViewById<OpenSansRegularTextView>(R.id.gaming_patient_diagnosis).setText("${getString(R.string.score)}${getString(R.string.separator)} ${AppManager.quiz.score} | ")
        }

        //prepare Description
        var htmlText = ""

        // Makes each known section heading inside the complaints text bold and black by wrapping
        // every match in a font and b tag. The headings are matched against the localized string
        // resources.
        htmlText += AppManager.quiz.getComplains()
        htmlText = htmlText.replace(getString(R.string.complaints_and_symptoms), "<font color='#000000'><b>"+getString(R.string.complaints_and_symptoms)+"</b></font>")
        htmlText = htmlText.replace(getString(R.string.medical_signs_and_observations), "<font color='#000000'><b>"+getString(R.string.medical_signs_and_observations)+"</b></font>")
        htmlText = htmlText.replace(getString(R.string.previous_medical_history), "<font color='#000000'><b>"+getString(R.string.previous_medical_history)+"</b></font>")
        htmlText = htmlText.replace(getString(R.string.family_medical_history), "<font color='#000000'><b>"+getString(R.string.family_medical_history)+"</b></font>")
        htmlText = htmlText.replace(getString(R.string.social_history_and_other_findings), "<font color='#000000'><b>"+getString(R.string.social_history_and_other_findings)+"</b></font>")

        //format bullet points
        var formattedText = ""
        var cntTxt = ""
        // The text is cut at each "___ENTER___" marker. Piece 0 is kept as it is, and each later
        // piece becomes one bullet item.
        var arrayList = htmlText.split("___ENTER___")
        cntTxt = arrayList[0]

        // With no marker the split has one piece and this range is empty, so the text is shown
        // with no bullets.
        for (i in 1..arrayList.size - 1) {
            var htmlTxt = "<div style='display:flex'><span>&nbsp;&#8226;&nbsp;&nbsp;&nbsp;</span><span >"
            var new_ArrayListVals = arrayList[i]
            // The bullet's span and div are closed at the first "<br><br>" so that whatever
            // follows stays outside the item. For example, "cough<br><br>Next" becomes a bullet
            // "cough", then "<br><br>Next" after the closing div. With no "<br><br>", the whole
            // piece goes into the bullet.
            if (new_ArrayListVals.indexOf("<br><br>") != -1) {
                new_ArrayListVals = new_ArrayListVals.substring(0, new_ArrayListVals.indexOf("<br><br>")) + "</span>" + "</div>" + new_ArrayListVals.substring(new_ArrayListVals.indexOf("<br><br>"), new_ArrayListVals.length)
            } else {
                new_ArrayListVals += "</span>" + "</div>"
            }

            htmlTxt += new_ArrayListVals
            cntTxt += htmlTxt
        }

        formattedText += "<div style='font-size: 15px; font-family: opensans_regular;line-height:1.4'>"
        formattedText += cntTxt
        formattedText += "</div>"


        htmlText = "<html><style type='text/css'>@font-face { font-family: opensans_regular; src: url('fonts/opensans_regular.ttf'); } body div {font-family: opensans_regular;}</style><body ><p >"+
                formattedText + "</p> </body></html>"
        findViewById<WebView>(R.id.generating_patient_description).loadDataWithBaseURL("file:///android_asset/", htmlText, "text/html", "utf-8", null)
        findViewById<WebView>(R.id.generating_patient_description).setOnClickListener(this)



        // Hands the timer label and both progress bars to AppManager, which runs the game timer.
        // showFinishDialog and showAnswerSubmitted later cancel that timer through
        // AppManager.gamingTimer.
        AppManager.setGamingTimerContext(context)

        AppManager.setGamingTimerText(findViewById(R.id.gaming_patient_timer))
        AppManager.setGamingProgeressbar(findViewById(R.id.loadProgressBar))
        AppManager.setGamingProgeressbarRed(findViewById(R.id.loadProgressBarRed))

        findViewById<ImageView>(R.id.gaming_patient_add_diagnos_btn)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.add_symptom_box)?.setOnClickListener(this)
        findViewById<Button>(R.id.additional_check_btn)?.setOnClickListener(this)
        findViewById<Button>(R.id.quiz_popup_final_continiue_btn)?.setOnClickListener(this)
        findViewById<Button>(R.id.quiz_popup_final_use_hint_btn)?.setOnClickListener(this)
        //Button Animation
        PushDownAnim.setPushDownAnimTo(findViewById<Button>(R.id.quiz_popup_final_use_hint_btn))
        findViewById<ImageView>(R.id.gaming_patient_cancel_diagnos_btn)?.setOnClickListener(this)
        findViewById<StandartRegularTextView>(R.id.quiz_hint_btn)?.setOnClickListener(this)

        // The `!!` throws if showTooltips is null. The tip buttons go tip1, then next_tip_btn
        // (tip2), then next_tip_btn2 (tip3), then done_tip_btn3, which sets showTooltips to false.
        // That is the condition most other buttons in onClick wait for.
        if (AppManager.prefs.showTooltips!!)
        {
            findViewById<View>(R.id.tip1_box).visibility = View.VISIBLE

            findViewById<MuliRegularRoundedButton>(R.id.next_tip_btn)?.setOnClickListener(this)
            findViewById<MuliRegularRoundedButton>(R.id.next_tip_btn2)?.setOnClickListener(this)
            findViewById<MuliRegularRoundedButton>(R.id.done_tip_btn3)?.setOnClickListener(this)
        }

        findViewById<LinearLayout>(R.id.additional_info_from_user_more_info)?.setOnClickListener(this)

        AppManager.instance?.colorIconById(context, R.drawable.icon_info, R.id.additional_info_from_user_more_info_img)

        //FindViewById Additional Findings Insert Data
        findViewById<LinearLayout>(R.id.quiz_add_factor_data_0_5)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.quiz_add_factor_data_25_50)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.quiz_add_factor_data_75_95)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.quiz_add_factor_data_5_25)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.quiz_add_factor_data_50_75)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.quiz_add_factor_data_95_100)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.quiz_add_factor_data_submit_btn)?.setOnClickListener(this)

        findViewById<LinearLayout>(R.id.quiz_add_factor_data_description_ok_btn)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.quiz_add_factor_data_close_icon)?.setOnClickListener(this)

        // Rates!
        findViewById<LinearLayout>(R.id.quiz_popup_final_like_cnt)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.quiz_popup_final_dislike_cnt)?.setOnClickListener(this)

        // Help us support
        findViewById<OpenSansRegularTextView>(R.id.generating_patient_help_us_support)?.setOnClickListener(this)

        // Benchmark
        updateEfficiencyInfo()

        findViewById<OpenSansRegularTextView>(R.id.generating_patient_benchmark_title)?.setOnClickListener(this)
        findViewById<OpenSansRegularTextView>(R.id.generating_patient_benchmark_body_hide)?.setOnClickListener(this)

        // Only an explicit false expands the benchmark body. If the value is null, the layout's
        // default visibility is left unchanged.
        if (AppManager.prefs.hideBenchmarkFullInfo == false)
        {
            findViewById<OpenSansRegularTextView>(R.id.generating_patient_benchmark_title).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.generating_patient_benchmark_body_cnt).visibility = View.VISIBLE
        }

        //If hint not exist or disable
        if (AppManager.quiz.hintNotAvailable != "1")
        {
            // This is reached when hintNotAvailable is not "1". Hints are then turned off only for
            // a non-empty channel id. The `!!` throws if currSelectedChannelId is null.
            if (AppManager.currSelectedChannelId?.length!! > 0)
            {
                findViewById<StandartRegularTextView>(R.id.quiz_hint_btn).setTextColor(Color.parseColor("#A4B2BD"))
                gameHintEnable = false
            }
        }
        else
        {
            // hintNotAvailable equals "1", so the hint button is shown in the muted colour and
            // hint requests are blocked.
            findViewById<StandartRegularTextView>(R.id.quiz_hint_btn).setTextColor(Color.parseColor("#A4B2BD"))
            gameHintEnable = false
        }

        //If quiz contains images show them
        if (AppManager.quiz.images.size > 0)
        {

            // Extra case images are shown only when the quiz has at least one image.
            AppManager.instance?.showQuizImages(context)

        }

        var foundFactorsList = findViewById<NonScrollListView>(R.id.found_factors_list)
        // The adapter shows the shared answer list directly, which is why addFactorAnswer and
        // showFinishDialog call notifyDataSetChanged after adding to it.
        adapeter = FactorAnswersListAdapter(activity, AppManager.currPatientAnamnesisAnswers)
        foundFactorsList.setAdapter(adapeter)

        // The `!!` throws if the database has no factor with this code. The loaded factor is sent
        // at once through onFactorSelect, so it is the first request the quiz makes. checkHintInfo
        // then sends get_hint with whatever answers the shared list holds at that moment.
        var generalFactorTermID = AppManager.dbmanager.loadFactorByCodeTerm("8716-3")!!
        this.onFactorSelect(generalFactorTermID)

        // check hint info
        checkHintInfo()
    }

    // Is called from onCreate and after every answer. The efficiency percent becomes a bar
    // fraction, so 45 shows "45%" and a progress of 0.45. The two cost lines print a literal
    // dollar sign before the value, for example "Benchmark cost: $120 (show more)".
    fun updateEfficiencyInfo()
    {
        findViewById<StandartRegularTextView>(R.id.generating_patient_benchmark_efficiency_progress_text)?.text = "${AppManager.quiz.efficiency.toString()}%"
        findViewById<CircleProgressBar>(R.id.generating_patient_benchmark_efficiency_progress_bar)?.setProgress(AppManager.quiz.efficiency.toFloat() / 100)

        findViewById<OpenSansRegularTextView>(R.id.generating_patient_benchmark_title)?.text = "${getString(R.string.benchmark_cost)}${getString(R.string.separator)} $${AppManager.quiz.benchmarkCost} (${getString(R.string.show_more)})"

        findViewById<OpenSansRegularTextView>(R.id.generating_patient_benchmark_body_cost)?.text = "${getString(R.string.benchmark_cost)}${getString(R.string.separator)} $${AppManager.quiz.benchmarkCost}"
        findViewById<OpenSansRegularTextView>(R.id.generating_patient_benchmark_body_current_cost)?.text = "${getString(R.string.current_cost)}${getString(R.string.separator)} $${AppManager.quiz.currentCost}"

    }

    // Sends all answers collected so far to get_hint, with challenge fields only when they are
    // non-empty. The reply goes to showHintQuistion, which either offers the hinted finding or
    // turns hints off.
    fun getHintInfo()
    {
        var loadingJson = JSONObject()
        var activity = this



        // get findings list
        var questionJson = JSONObject()
        var questionsList = ArrayList<JSONObject>()



        // Each answer is turned into JSON. The list is then stored with toString, so "questions"
        // goes to the server as a JSON-looking string and not as a JSONArray.
        for (i in 0..AppManager.currPatientAnamnesisAnswers.size - 1)
        {
            questionsList.add(AppManager.currPatientAnamnesisAnswers[i].getJSONFactor())
        }

        questionJson.put("questions", questionsList.toString())

        //Challenge additional data
        if (AppManager.challengeOpponentId.length > 0)
        {
            questionJson.put("opponent_id", AppManager.challengeOpponentId)
        }

        if (AppManager.challengeCompetition.length > 0)
        {
            questionJson.put("competition", AppManager.challengeCompetition)

        }

        //you need send all questions list
        AppManager.apiController.post("get_hint", activity, R.id.gaming_patient_root, questionJson, loadingJson, { info ->
            this.showHintQuistion(info)
        })
    }

    // Asks get_hint as a dry check, sending the same fields as getHintInfo. It only greys out both
    // hint buttons and clears gameHintEnable when no usable hint comes back. It never shows the
    // hint.
    fun checkHintInfo()
    {
        var loadingJson = JSONObject()
        var activity = this

        var questionJson = JSONObject()
        // get findings list
        var questionsList = ArrayList<JSONObject>()

        //you need send all questions list
        for (i in 0..AppManager.currPatientAnamnesisAnswers.size - 1)
        {
            questionsList.add(AppManager.currPatientAnamnesisAnswers[i].getJSONFactor())
        }

        questionJson.put("questions", questionsList.toString())

        //Challenge additional data
        if (AppManager.challengeOpponentId.length > 0)
        {
            questionJson.put("opponent_id", AppManager.challengeOpponentId)
        }

        if (AppManager.challengeCompetition.length > 0)
        {
            questionJson.put("competition", AppManager.challengeCompetition)

        }

        // A reply with no "hint_info", or with a "factor" value whose text is 2 characters or
        // fewer (such as "{}" or "[]"), counts as no hint. `||` stops early, so "factor" is read
        // only when "hint_info" exists. A null reply throws at the `!!`.
        AppManager.apiController.post("get_hint", activity, R.id.gaming_patient_root, questionJson, loadingJson, { info ->
            if (info?.has("hint_info")!! == false || info?.getString("factor")!!.length <= 2)
            {
                findViewById<StandartRegularTextView>(R.id.quiz_hint_btn).setTextColor(Color.parseColor("#A4B2BD"))
                findViewById<MuliWhiteRoundedButton>(R.id.quiz_popup_final_use_hint_btn).background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_editbox_gray)
                findViewById<MuliWhiteRoundedButton>(R.id.quiz_popup_final_use_hint_btn).setTextColor(Color.parseColor("#C8D5E3"))
                gameHintEnable = false
            }
        })
    }

    // Applies the same no-hint test as checkHintInfo. If a hint exists, it asks the player to
    // spend points on it, and a Yes adds the hinted factor through addFactorAnswer without an
    // ask_question request.
    fun showHintQuistion(info : JSONObject?)
    {

        if (info?.has("hint_info")!! == false || info?.getString("factor")!!.length <= 2)
        {
            findViewById<StandartRegularTextView>(R.id.quiz_hint_btn).setTextColor(Color.parseColor("#A4B2BD"))
            findViewById<MuliWhiteRoundedButton>(R.id.quiz_popup_final_use_hint_btn).background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_editbox_gray)
            findViewById<MuliWhiteRoundedButton>(R.id.quiz_popup_final_use_hint_btn).setTextColor(Color.parseColor("#C8D5E3"))
            gameHintEnable = false
        }
        else
        {
            // `info!!` is safe here because the test above already threw on null. The factor JSON
            // is taken as it is and later becomes a FactorTerm in addFactorAnswer.
            var hintInfo = info!!.getJSONObject("hint_info")
            var factor = info.getJSONObject("factor")
            var points = ""
            if (hintInfo.has("points"))
            {
                points = hintInfo.getString("points")
            }

            // The listener refers to dialog before it is assigned. lateinit allows this because
            // the dialog is created before show() and so before any click can happen.
            lateinit var dialog :AlertDialog
            val dialogClickListener = DialogInterface.OnClickListener { _, which ->
                dialog.dismiss()
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    addFactorAnswer(factor)
                }
            }
            var dialogTitle = getString(R.string.unlock_findings)
            var message :String = this.getString(R.string.game_hint_text)
           // "__POINTS__" gets the plural word only for a whole number above 1. For example "3"
           // gives "3" plus the plural, while "1", "" or text that is not a number gives the
           // singular word.
           if (points.toIntOrNull()!=null && points.toInt()>1) {
                message = message.replace("__POINTS__", "${points} ${getString(R.string.scores_low)}")
            }
            else {
                message = message.replace("__POINTS__", "${points} ${getString(R.string.score_low)}")
            }
            var builder: AlertDialog.Builder =  AlertDialog.Builder(this).setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY)).setTitle(dialogTitle).setNegativeButton(getString(R.string.no_low), dialogClickListener).setPositiveButton(getString(R.string.yes_low), dialogClickListener);
            dialog = builder.create()
            dialog.show()
        }
    }

    // Always returns a new empty list, so the diagnoses picker starts with nothing pre-selected.
    override fun getDiagnosisSelectedList(): ArrayList<Diagnosis> {
        return ArrayList()
    }

    // An empty selection is ignored: nothing is sent and the earlier diagnosis data stays.
    // Otherwise the JSON and the display text are rebuilt from scratch.
    override fun onDiagnosisSelect(diagnoses : ArrayList<Diagnosis>)
    {

        if (diagnoses.size>0)
        {
            answerDiagnosesJson = JSONArray()
            selectedDiagnosesText = ""

            for (diagnos in diagnoses)
            {
                answerDiagnosesJson.put(diagnos.getJSON())

                // Joins the diagnosis texts with ", ", for example "Asthma, Bronchitis". The
                // result appears in the final popup and in the title of the additional-factor
                // form.
                if (selectedDiagnosesText.length > 0) selectedDiagnosesText += ", "

                selectedDiagnosesText += diagnos.getText()

            }

            // Unlike the hint requests, this one passes a loading text. The diagnoses go as a
            // JSONArray, while the questions go as a string, just as in the other requests.
            var loadingJson = JSONObject()
            loadingJson.put("loadingText", getString(R.string.calculating_results))
            var activity = this

            var questionJson = JSONObject()



            //you need send all questions list
            questionJson.put("diagnoses", answerDiagnosesJson)

            //Challenge additional data
            if (AppManager.challengeOpponentId.length > 0)
            {
                questionJson.put("opponent_id", AppManager.challengeOpponentId)
            }

            if (AppManager.challengeCompetition.length > 0)
            {
                questionJson.put("competition", AppManager.challengeCompetition)

            }


            // get findings list
            var questionsList = ArrayList<JSONObject>()

            //you need send all questions list
            for (i in 0..AppManager.currPatientAnamnesisAnswers.size - 1)
            {
                questionsList.add(AppManager.currPatientAnamnesisAnswers[i].getJSONFactor())
            }

            questionJson.put("questions", questionsList.toString())




            // finish_quiz returns the result that showFinishDialog lays out. A null reply throws
            // at the `!!` before quizResultInfo is set.
            AppManager.apiController.post("finish_quiz", activity, R.id.gaming_patient_root, questionJson, loadingJson, { info ->

                if (info?.has("user_level")!!)
                {
                    // The new user level is stored, and any level above 1 also marks the first
                    // level as complete.
                    AppManager.prefs.userLevel = info?.getInt("user_level")!!

                    if (AppManager.prefs.userLevel!! > 1)
                        AppManager.prefs.setFirstLevelComplete(true)
                }


                quizResultInfo = info!!

                showFinishDialog()


            })
        }


    }

    // Resets all six range choices to the unselected background and text colour.
    // setActiveAdditionalFactorInsertData calls it before highlighting one choice, and
    // additionalFactorSelected calls it to clear the form.
    fun unsetAdditionalFactorInsertData() {
        findViewById<LinearLayout>(R.id.quiz_add_factor_data_0_5)?.background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_editbox_blue_lite)
        findViewById<LinearLayout>(R.id.quiz_add_factor_data_25_50)?.background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_editbox_blue_lite)
        findViewById<LinearLayout>(R.id.quiz_add_factor_data_75_95)?.background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_editbox_blue_lite)
        findViewById<LinearLayout>(R.id.quiz_add_factor_data_5_25)?.background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_editbox_blue_lite)
        findViewById<LinearLayout>(R.id.quiz_add_factor_data_50_75)?.background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_editbox_blue_lite)
        findViewById<LinearLayout>(R.id.quiz_add_factor_data_95_100)?.background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_editbox_blue_lite)

        findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_0_5)?.setTextColor(Color.parseColor("#007BFF"))
        findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_25_50)?.setTextColor(Color.parseColor("#007BFF"))
        findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_75_95)?.setTextColor(Color.parseColor("#007BFF"))
        findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_5_25)?.setTextColor(Color.parseColor("#007BFF"))
        findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_50_75)?.setTextColor(Color.parseColor("#007BFF"))
        findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_95_100)?.setTextColor(Color.parseColor("#007BFF"))
    }

    // Stores the chosen range key and highlights only its box. A key outside the six known ones
    // still clears the highlights and is stored, but nothing gets highlighted.
    fun setActiveAdditionalFactorInsertData(mode: String) {
        unsetAdditionalFactorInsertData()
        selectedAddFactorItemMode = mode
        when(mode) {
            "0_5" -> {
                findViewById<LinearLayout>(R.id.quiz_add_factor_data_0_5)?.background =  ContextCompat.getDrawable(this, R.drawable.rounded_corners_blue_lite)
                findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_0_5)?.setTextColor(Color.parseColor("#FFFFFF"))
            }
            "25_50" -> {
                findViewById<LinearLayout>(R.id.quiz_add_factor_data_25_50)?.background =  ContextCompat.getDrawable(this, R.drawable.rounded_corners_blue_lite)
                findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_25_50)?.setTextColor(Color.parseColor("#FFFFFF"))
            }
            "75_95" -> {
                findViewById<LinearLayout>(R.id.quiz_add_factor_data_75_95)?.background =  ContextCompat.getDrawable(this, R.drawable.rounded_corners_blue_lite)
                findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_75_95)?.setTextColor(Color.parseColor("#FFFFFF"))
            }
            "5_25" -> {
                findViewById<LinearLayout>(R.id.quiz_add_factor_data_5_25)?.background =  ContextCompat.getDrawable(this, R.drawable.rounded_corners_blue_lite)
                findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_5_25)?.setTextColor(Color.parseColor("#FFFFFF"))
            }
            "50_75" -> {
                findViewById<LinearLayout>(R.id.quiz_add_factor_data_50_75)?.background =  ContextCompat.getDrawable(this, R.drawable.rounded_corners_blue_lite)
                findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_50_75)?.setTextColor(Color.parseColor("#FFFFFF"))
            }
            "95_100" -> {
                findViewById<LinearLayout>(R.id.quiz_add_factor_data_95_100)?.background =  ContextCompat.getDrawable(this, R.drawable.rounded_corners_blue_lite)
                findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_95_100)?.setTextColor(Color.parseColor("#FFFFFF"))
            }
        }
    }

    // Writes the chosen range and the code of the first submitted diagnosis into the picked
    // missed-factor item, then sends that item's JSON to save_ai_additional_info. The mode may
    // still be "" if no range was tapped.
    fun submitAdditionalFactorInsertData() {
        if (selectedAddFactorItemPosition != -1) {
            // Reading entry 0 needs a non-empty answerDiagnosesJson. In practice that is the case,
            // since this form is only reached from the popup opened after onDiagnosisSelect.
            addFactorsList[selectedAddFactorItemPosition].setFactorAddData(selectedAddFactorItemMode, (answerDiagnosesJson[0] as JSONObject).getString("code"))
            //save_ai_additional_info
            val dataJson = addFactorsList[selectedAddFactorItemPosition].getJson()
            val requestData = JSONObject()
            requestData.put("data", dataJson)
            // The position is copied because selectedAddFactorItemPosition can change if another
            // row is picked before the reply arrives. The callback must mark the item that was
            // actually sent.
            val savedPosition = selectedAddFactorItemPosition
            // On reply the item is marked as added, the form closes, the final popup returns, and
            // the list adapter redraws so it can show the new state.
            AppManager.apiController.post("save_ai_additional_info", this, R.id.gaming_patient_root, requestData) { info ->
                addFactorsList[savedPosition].setIsAdded(true)
                findViewById<View>(R.id.gaming_patient_final_popup).visibility = View.VISIBLE
                findViewById<View>(R.id.order_factors_list).visibility = View.GONE
                findViewById<View>(R.id.gaming_patient_add_factor_insert_data_popup).visibility = View.GONE
                currAddFindingsAdaptr?.notifyDataSetChanged()
            }
        }
    }

    // Called by the additional-findings adapter when a row is tapped. It remembers the row, clears
    // any earlier range choice, and swaps the final popup for the data-entry form.
    override fun additionalFactorSelected(currFactorItem: AddInfoFromUserItemItem, position: Int) {
        selectedAddFactorItem = currFactorItem
        selectedAddFactorItemPosition = position
        //Clear Inputs
        unsetAdditionalFactorInsertData()
        selectedAddFactorItemMode = ""

        findViewById<View>(R.id.gaming_patient_final_popup).visibility = View.GONE
        findViewById<View>(R.id.gaming_patient_add_factor_insert_data_popup).visibility = View.VISIBLE
        //set title text
        var text = getString(R.string.add_factor_data_insert_title)
        // The title template's "__DIAGNOSE_TEXT__" and "__FACTOR_TEXT__" placeholders are filled
        // in bold, and the result is shown as HTML.
        text = text.replace("__DIAGNOSE_TEXT__", "<b>${selectedDiagnosesText}</b>")
        text = text.replace("__FACTOR_TEXT__", "<b>${currFactorItem.getText()}</b>")
        findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_insert_title).text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    // Lays out the final popup from quizResultInfo. A "hint" of 2 shows the right-track view, 1
    // shows the try-again view with the missed factors, and any other value with status "lose"
    // shows failure. Everything else shows success. The popup is not closed here; onOkPopupPressed
    // and closeActivity handle that.
    @Throws(JSONException::class)
    fun showFinishDialog() {
        findViewById<View>(R.id.order_factors_list).visibility = View.GONE

        // "status" and "result" must exist in the reply, or getString and getJSONArray throw
        // JSONException. A missing "hint" counts as 0.
        val status = quizResultInfo.getString("status")
        val hint = if(quizResultInfo.has("hint")) quizResultInfo.getInt("hint") else 0
        // In blind-opponent mode a final result (hint not 1 or 2) shows only the submitted dialog,
        // and this method returns before any popup view is touched.
        if (AppManager.tmpBlindOpponent.length > 0 && hint != 1 && hint != 2) {
            this.showAnswerSubmitted()
            return
        }

        // A default level "0" is stored so that the later level texts, which call
        // getString("level"), cannot throw on a reply without it.
        if(quizResultInfo.has("level") == false)
        {
            quizResultInfo.put("level", "0")
        }

        val resultList = quizResultInfo.getJSONArray("result")



        addFactorsList = ArrayList<AddInfoFromUserItemItem>()
        // A JSON null comes back from getString as "null", so this check skips both a missing key
        // and a null value.
        if (quizResultInfo.has("missed_factors") && quizResultInfo.getString("missed_factors") != "null") {
            val missedFactors = quizResultInfo.getJSONArray("missed_factors")

            for (i in 0..missedFactors.length() - 1)
            {
                var new_AddInfoFromUserItemItem = AddInfoFromUserItemItem(missedFactors[i]  as JSONObject)
                // Entries whose show text is empty or "null" in any letter case are dropped.
                if (new_AddInfoFromUserItemItem.getShowText().length > 0 && new_AddInfoFromUserItemItem.getShowText().toLowerCase() != "null")
                    addFactorsList.add(new_AddInfoFromUserItemItem)
            }

        }

        findViewById<TextView>(R.id.quiz_popup_level_your_answer_body_text).text = selectedDiagnosesText

        // Marks the popup open before anything else, which blocks the main action buttons until
        // closeActivity or closeHelpUsImprovePop clears the flag.
        isPopUpActive = true

        //hide all - we will show necessary
        findViewById<LinearLayout>(R.id.quiz_popup_final_like_cnt).visibility = View.GONE
        findViewById<LinearLayout>(R.id.quiz_popup_final_dislike_cnt).visibility = View.GONE

        findViewById<ImageView>(R.id.quiz_popup_tip_icon).visibility = View.GONE
        findViewById<TextView>(R.id.quiz_popup_tip_title_icon).visibility = View.GONE
        findViewById<TextView>(R.id.quiz_popup_tip_body_icon).visibility = View.GONE

        // The hint button is shown by default. The final-result path below hides it again unless
        // hint is 2, and the failure and success branches hide it once more.
        findViewById<Button>(R.id.quiz_popup_final_use_hint_btn).visibility = View.VISIBLE

        if (hint == 1 || hint == 2)
        {
            if (Build.VERSION.SDK_INT >= 26) {
            }
        }
        else
        {

            // Only final results reach this block. They relabel the continue button, reset both
            // rating icons to the inactive tint, show the rating row and stop the game timer.
            findViewById<TextView>(R.id.quiz_popup_final_btn_txt).setText(getString(R.string.done))

            if(hint != 2)
            {
                findViewById<Button>(R.id.quiz_popup_final_use_hint_btn).visibility = View.GONE
            }

            changeImageColor(R.drawable.icon_like,R.id.quiz_popup_final_like,false)
            changeImageColor(R.drawable.icon_dislike,R.id.quiz_popup_final_dislike,false)

            findViewById<View>(R.id.quiz_popup_final_like_dislike_underline).visibility = View.VISIBLE
            findViewById<View>(R.id.quiz_popup_final_done_underline).visibility = View.VISIBLE

            findViewById<LinearLayout>(R.id.quiz_popup_final_like_cnt).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.quiz_popup_final_dislike_cnt).visibility = View.VISIBLE

            AppManager.gamingTimer?.cancel()
        }

        //show new question from the response
        if((hint == 1 || hint == 2))

        {
            // Right-track and try-again replies may carry a follow-up question. Only its first
            // entry is added to the player's findings, and a value of 2 characters or fewer (such
            // as "[]") is ignored.
            if (quizResultInfo.has("diagnose_questions") &&  quizResultInfo.getString("diagnose_questions").length > 2)
            {
                val questionJson = quizResultInfo.getJSONArray("diagnose_questions")

                     if(questionJson.length() > 0)
                    {

                        //Define new Factor and add to list
                        var question = questionJson.get(0)  as JSONObject
                        var new_factor = FactorTerm(question)

                        // Adds the question to the shared list directly, without ask_question or
                        // checkForExistingFindings, then redraws the findings list.
                        AppManager.currPatientAnamnesisAnswers.add(new_factor)

                        adapeter?.notifyDataSetChanged()


                    }

            }


        }
        // If hints were turned off earlier, the popup's hint button keeps its muted look even
        // where it stays visible.
        if (gameHintEnable==false)
        {
            findViewById<MuliWhiteRoundedButton>(R.id.quiz_popup_final_use_hint_btn).background=ContextCompat.getDrawable(this, R.drawable.rounded_corners_editbox_gray)
            findViewById<MuliWhiteRoundedButton>(R.id.quiz_popup_final_use_hint_btn).setTextColor(Color.parseColor("#C8D5E3"))
        }


        // Any counter missing from the reply counts as 0.
        var totalAttempts = if(quizResultInfo.has("total_attempts")) quizResultInfo.getInt("total_attempts") else 0
        var maxScore = if(quizResultInfo.has("max_score")) quizResultInfo.getInt("max_score") else 0
        var failedAttempts = if(quizResultInfo.has("failed_attempts")) quizResultInfo.getInt("failed_attempts") else 0


        //set correct / failed icons
        var existing_icons = ""
        var wrong_icons = ""
        var correct_answers = ""

        // Only a final result changes the counters. A win takes one from the total and shows the
        // check glyph, and a loss adds one failed attempt. For example, a total of 3 with 1 failed
        // becomes 2 and 1 on a win (one wrong and one available icon), or 3 and 2 on a loss (two
        // wrong and one available).
        if (hint != 1 && hint != 2) {
            if (status != "lose") {
                totalAttempts--
                findViewById<AwesomeRegularTextView>(R.id.quiz_popup_level_correct_index).visibility = View.VISIBLE
                findViewById<AwesomeRegularTextView>(R.id.quiz_popup_level_correct_index).text = " \uf058"
            }
            else
            {
                failedAttempts++
            }
        }

        // Repeats one glyph string per count. A zero or negative count gives an empty range and so
        // no icons.
        for (i in 0..failedAttempts - 1)
            wrong_icons += getString(R.string.wrong_font)

        // The available icons are total minus failed. For example, total 5 and failed 2 gives 3
        // icons.
        for (i in 0..totalAttempts - failedAttempts - 1)
            existing_icons += getString(R.string.availble_font)

        // Every result entry whose status is not "wrong" is added to the comma-joined correct
        // answer text shown by the failure and success branches.
        for (i in 0..resultList.length() - 1)
        {
            var correctAnswer = resultList[i] as JSONObject
            if (correctAnswer.getString("status") != "wrong")
            {
                if (correct_answers.length > 0)
                    correct_answers += ", "

                correct_answers += correctAnswer.getString("text")
            }
        }

        findViewById<TextView>(R.id.quiz_popup_level_max_score_text).text = getString(R.string.max_score) + " " + maxScore.toString() + "%"


        // The additional findings box starts hidden, and only the try-again and failure branches
        // show it again.
        findViewById<ConstraintLayout>(R.id.additional_info_from_user_cnt).visibility = View.GONE




        findViewById<TextView>(R.id.quiz_popup_level_correct_answer_text).visibility = View.VISIBLE
        findViewById<TextView>(R.id.quiz_popup_level_correct_answer_body_text).visibility = View.VISIBLE

        //show try again data for try again popup
        if (hint == 2) {
             // Right-track view (hint 2). It shows the correct-condition tip and the right-track
             // text, hides the correct answer rows, and gives the missed-factor list an empty
             // adapter.
             findViewById<TextView>(R.id.quiz_popup_level_max_score_text).visibility = View.INVISIBLE

            findViewById<ImageView>(R.id.quiz_popup_try_again_icon).setImageResource(R.drawable.try_again)

            //show level text if quiz is not quick start
            if (AppManager.currSelectedChannelId?.length == 0)
            {
                findViewById<TextView>(R.id.quiz_popup_level_description_text).setText("${getString(R.string.level)} ${quizResultInfo.getString("level")} ${getString(R.string.in_progress)}")
            }
            else
            {
                findViewById<TextView>(R.id.quiz_popup_level_description_text).visibility = View.INVISIBLE

            }

            findViewById<TextView>(R.id.quiz_popup_level_your_answer_body_text).setTextColor(Color.parseColor("#007BFF"))

            findViewById<TextView>(R.id.quiz_popup_tip_body_icon).setText(getString(R.string.you_have_correctly_identified_body))
            findViewById<TextView>(R.id.quiz_popup_tip_body_icon).visibility = View.VISIBLE

            findViewById<TextView>(R.id.quiz_popup_tip_title_icon).setText(getString(R.string.correct_condition))
            findViewById<TextView>(R.id.quiz_popup_tip_title_icon).visibility = View.VISIBLE

            findViewById<ImageView>(R.id.quiz_popup_tip_icon).visibility = View.VISIBLE


            //show next steps text
            findViewById<TextView>(R.id.quiz_popup_try_again_text_2).setText(getString(R.string.your_on_rigth_track))
            findViewById<TextView>(R.id.quiz_popup_try_again_text_2).visibility = View.VISIBLE
            findViewById<TextView>(R.id.quiz_popup_try_again_text).visibility = View.INVISIBLE

            findViewById<TextView>(R.id.quiz_popup_level_correct_answer_text).visibility = View.GONE
            findViewById<TextView>(R.id.quiz_popup_level_correct_answer_body_text).visibility = View.GONE

            var addInfoFromUser = ArrayList<AddInfoFromUserItemItem>()
            currAddFindingsAdaptr = AdditionalFactorsForUserListAdapter(this, addInfoFromUser)
            findViewById<NonScrollListView>(R.id.additional_info_findings_list).setAdapter(currAddFindingsAdaptr)
        }
        else if(hint == 1)
        {
            // Try-again view (hint 1). It shows the attempt icons and lists addFactorsList so the
            // player can add data for missed factors.
            findViewById<ConstraintLayout>(R.id.additional_info_from_user_cnt).visibility = View.VISIBLE

            findViewById<ImageView>(R.id.quiz_popup_try_again_icon).setImageResource(R.drawable.try_again)

            findViewById<TextView>(R.id.quiz_popup_try_again_text).setText(getString(R.string.try_again))

            findViewById<AwesomeRegularTextView>(R.id.quiz_popup_level_wrong_index).visibility = View.VISIBLE
            findViewById<AwesomeRegularTextView>(R.id.quiz_popup_level_existing_index).visibility = View.VISIBLE

            findViewById<AwesomeRegularTextView>(R.id.quiz_popup_level_wrong_index).setText(wrong_icons)
            findViewById<AwesomeRegularTextView>(R.id.quiz_popup_level_existing_index).setText(existing_icons)

            findViewById<TextView>(R.id.quiz_popup_try_again_text).visibility = View.VISIBLE
            findViewById<TextView>(R.id.quiz_popup_try_again_text_2).visibility = View.GONE

            //show level text if quiz is not quick start
            if (AppManager.currSelectedChannelId?.length == 0)
            {
                findViewById<TextView>(R.id.quiz_popup_level_description_text).setText("${getString(R.string.level)} ${quizResultInfo.getString("level")} ${getString(R.string.in_progress)}")
            }
            else
            {
                findViewById<TextView>(R.id.quiz_popup_level_description_text).visibility = View.INVISIBLE

                // show score popup text for challenge quiz
                if (AppManager.currSelectedChannelId == AppManager.prefs?.userId)
                {
                    // This is a channel quiz whose channel id matches the player's own user id, so
                    // the max score line is hidden.
                    findViewById<TextView>(R.id.quiz_popup_level_max_score_text).visibility = View.INVISIBLE
                }
                else
                {
                    // For any other channel the max score text moves into the description line,
                    // which is made visible while the max score line is hidden.
                    findViewById<TextView>(R.id.quiz_popup_level_description_text).text = findViewById<TextView>(R.id.quiz_popup_level_max_score_text).text
                    findViewById<TextView>(R.id.quiz_popup_level_max_score_text).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.quiz_popup_level_description_text).visibility = View.VISIBLE
                }

            }

            findViewById<TextView>(R.id.quiz_popup_level_correct_answer_text).visibility = View.GONE
            findViewById<TextView>(R.id.quiz_popup_level_correct_answer_body_text).visibility = View.GONE


            findViewById<TextView>(R.id.quiz_popup_level_your_answer_body_text).setTextColor(Color.parseColor("#ea0a0b"))

            findViewById<ConstraintLayout>(R.id.additional_info_from_user_cnt).visibility = View.VISIBLE
            var addInfoFromUser = addFactorsList
            currAddFindingsAdaptr = AdditionalFactorsForUserListAdapter(this, addInfoFromUser)
            findViewById<NonScrollListView>(R.id.additional_info_findings_list).setAdapter(currAddFindingsAdaptr)
        }
        else if(status == "lose")
        {

            //set try_again text
            findViewById<AwesomeRegularTextView>(R.id.quiz_popup_level_wrong_index).visibility = View.VISIBLE
            // Failure view: attempt icons, failure image and text, the correct answers, the
            // player's answer in red, and the missed factors list. The hint button is hidden.
            findViewById<AwesomeRegularTextView>(R.id.quiz_popup_level_existing_index).visibility = View.VISIBLE

            findViewById<AwesomeRegularTextView>(R.id.quiz_popup_level_wrong_index).setText(wrong_icons)
            findViewById<AwesomeRegularTextView>(R.id.quiz_popup_level_existing_index).setText(existing_icons)

            findViewById<Button>(R.id.quiz_popup_final_use_hint_btn).visibility = View.GONE
            findViewById<ImageView>(R.id.quiz_popup_try_again_icon).setImageResource(R.drawable.failed)
            findViewById<TextView>(R.id.quiz_popup_try_again_text).setText(getString(R.string.failure))

            findViewById<TextView>(R.id.standartRegularTextView2).setText(getString(R.string.help_us_improve3))

            findViewById<TextView>(R.id.quiz_popup_level_max_score_text).visibility = View.INVISIBLE

            //show level text if quiz is not quick start
            if (AppManager.currSelectedChannelId?.length == 0)
            {
                findViewById<TextView>(R.id.quiz_popup_level_description_text).setText("${getString(R.string.level)} ${quizResultInfo.getString("level")} ${getString(R.string.not_completed)}")
            }
            else
            {
                findViewById<TextView>(R.id.quiz_popup_level_description_text).visibility = View.INVISIBLE
            }

            //Enable correct answer
            findViewById<TextView>(R.id.quiz_popup_level_correct_answer_body_text).text = correct_answers

            findViewById<TextView>(R.id.quiz_popup_level_your_answer_body_text).setTextColor(Color.parseColor("#ea0a0b"))



            findViewById<ImageView>(R.id.quiz_popup_tip_icon).visibility = View.GONE
            findViewById<TextView>(R.id.quiz_popup_tip_title_icon).visibility = View.GONE
            findViewById<TextView>(R.id.quiz_popup_tip_body_icon).visibility = View.GONE


            findViewById<ConstraintLayout>(R.id.additional_info_from_user_cnt).visibility = View.VISIBLE
            var addInfoFromUser = addFactorsList
            currAddFindingsAdaptr = AdditionalFactorsForUserListAdapter(this, addInfoFromUser)
            findViewById<NonScrollListView>(R.id.additional_info_findings_list).setAdapter(currAddFindingsAdaptr)
        }
        else
        {


            findViewById<Button>(R.id.quiz_popup_final_use_hint_btn).visibility = View.GONE
            findViewById<AwesomeRegularTextView>(R.id.quiz_popup_level_wrong_index).visibility = View.VISIBLE
            findViewById<AwesomeRegularTextView>(R.id.quiz_popup_level_existing_index).visibility = View.VISIBLE

            findViewById<AwesomeRegularTextView>(R.id.quiz_popup_level_wrong_index).setText(wrong_icons)
            findViewById<AwesomeRegularTextView>(R.id.quiz_popup_level_existing_index).setText(existing_icons)
            findViewById<Button>(R.id.quiz_popup_final_use_hint_btn).visibility = View.GONE
            findViewById<ImageView>(R.id.quiz_popup_try_again_icon).setImageResource(R.drawable.success)
            findViewById<TextView>(R.id.quiz_popup_try_again_text).setText(getString(R.string.success))

            findViewById<TextView>(R.id.quiz_popup_level_max_score_text).visibility = View.INVISIBLE

            // Counts as a level-up only when "is_level_up" is present, not empty, and reads as the
            // integer 1. Otherwise the sub-level progress text is shown.
            if (quizResultInfo.has("is_level_up") && quizResultInfo.getString("is_level_up").length > 0 && quizResultInfo.getInt("is_level_up") == 1)
            {

                //show level text if quiz is not quick start
                if (AppManager.currSelectedChannelId?.length == 0)
                {
                    findViewById<TextView>(R.id.quiz_popup_level_description_text).setText("${getString(R.string.level)} ${quizResultInfo.getString("level")} ${getString(R.string.completed)}")
                }
                else
                {
                    findViewById<TextView>(R.id.quiz_popup_level_description_text).visibility = View.INVISIBLE
                }

            }
            else
            {

                //show level text if quiz is not quick start
                if (AppManager.currSelectedChannelId?.length == 0)
                {
                    // The longer placeholders must be replaced before "_level_", because both of
                    // them begin with "_level_" and would be broken by replacing it first. This
                    // branch needs the "level_up_won_count" and "level_up_total_count" keys, or
                    // getString throws.
                    findViewById<TextView>(R.id.quiz_popup_level_description_text).setText("${getString(R.string.completed_sublevel).replace("_level_up_won_count_", quizResultInfo.getString("level_up_won_count")).replace("_level_up_total_count_", quizResultInfo.getString("level_up_total_count")).replace("_level_", quizResultInfo.getString("level"))}")
                }
                else
                {
                    findViewById<TextView>(R.id.quiz_popup_level_description_text).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.quiz_popup_level_max_score_text).visibility = View.INVISIBLE
                }

            }

            //Enable correct answer
            findViewById<TextView>(R.id.quiz_popup_level_correct_answer_body_text).text = correct_answers

            findViewById<TextView>(R.id.quiz_popup_level_your_answer_body_text).setTextColor(Color.parseColor("#5a7c49"))

            findViewById<ImageView>(R.id.quiz_popup_tip_icon).visibility = View.GONE
            findViewById<TextView>(R.id.quiz_popup_tip_title_icon).visibility = View.GONE
            findViewById<TextView>(R.id.quiz_popup_tip_body_icon).visibility = View.GONE

            //RESULT LIST
            findViewById<TextView>(R.id.quiz_popup_level_your_answer_text).visibility = View.GONE
            // On success the "your answer" heading and body are hidden, and the correct answer
            // heading takes the "your answer" label and the green colour instead.
            findViewById<TextView>(R.id.quiz_popup_level_correct_answer_text).setText(getString(R.string.your_answer))
            findViewById<TextView>(R.id.quiz_popup_level_your_answer_body_text).visibility = View.GONE
            findViewById<TextView>(R.id.quiz_popup_level_correct_answer_body_text).setTextColor(Color.parseColor("#5a7c49"))


            var addInfoFromUser = ArrayList<AddInfoFromUserItemItem>()
            currAddFindingsAdaptr = AdditionalFactorsForUserListAdapter(this, addInfoFromUser)
            findViewById<NonScrollListView>(R.id.additional_info_findings_list).setAdapter(currAddFindingsAdaptr)
        }

        //Set info
        findViewById<RelativeLayout>(R.id.gaming_patient_backroud_disable).visibility = View.VISIBLE
        // Shows the dimmed backdrop and the popup, and hides the order factors list once more in
        // case a branch changed it.
        findViewById<View>(R.id.gaming_patient_final_popup).visibility = View.VISIBLE
        findViewById<View>(R.id.order_factors_list).visibility = View.GONE


    }

    // Handles the popup's continue button. A rating of 1 or -1 is sent to set_quiz_rating with the
    // quiz's competition before closing, and 0 closes at once.
    fun onOkPopupPressed()
    {
        if( this.quizRaiting != 0 ) {
            var activity = this

            val json = JSONObject()
            val setQuizRatingJson = JSONObject()

            setQuizRatingJson.put("rating", this.quizRaiting)
            setQuizRatingJson.put("competition", AppManager.quiz.competition)

            AppManager.apiController.post("set_quiz_rating", activity, R.id.gaming_patient_root, setQuizRatingJson, json) { _ ->
                closeActivity()
            }
        } else {
            closeActivity()
        }

    }

    // Hides the popup and clears isPopUpActive. For right-track and try-again results the player
    // keeps playing on this screen. Any other result opens QuizResultsActivity with the full
    // reply, and this activity is not finished here.
    fun closeActivity()
    {

        val hint = if(quizResultInfo.has("hint")) quizResultInfo.getInt("hint") else 0
        findViewById<RelativeLayout>(R.id.gaming_patient_backroud_disable).visibility = View.GONE
        findViewById<View>(R.id.gaming_patient_final_popup).visibility = View.GONE
        isPopUpActive = false
        if (hint!=1 && hint != 2)
        {

            //Navigate to results popup
            val intent = Intent(this, QuizResultsActivity::class.java)
            intent.putExtra("result", this.quizResultInfo.toString())
            startActivity(intent)
        }

    }

    // Routes every click by view id. Most main-screen actions first require showTooltips to be
    // exactly false, and most also require no popup to be open.
    override fun onClick(view : View?)
    {
        findViewById<MuliRegularRoundedButton>(R.id.next_tip_btn)?.setOnClickListener(this)
        findViewById<MuliRegularRoundedButton>(R.id.next_tip_btn2)?.setOnClickListener(this)
        findViewById<MuliRegularRoundedButton>(R.id.done_tip_btn3)?.setOnClickListener(this)

        when (view?.getId())
        {
            // Tapping like turns the like on, or turns it off if it was already on. Either way
            // dislike is reset, and the underline switches between the active and muted colour.
            R.id.quiz_popup_final_like_cnt -> {
                if (this.quizRaiting == 1) {
                    this.quizRaiting = 0
                    changeImageColor(R.drawable.icon_like, R.id.quiz_popup_final_like, false)
                    changeImageColor(R.drawable.icon_dislike, R.id.quiz_popup_final_dislike, false)
                    findViewById<View>(R.id.quiz_popup_final_like_dislike_underline).setBackgroundColor(Color.parseColor("#A4B2BD"))
                } else {
                    this.quizRaiting = 1
                    changeImageColor(R.drawable.icon_like, R.id.quiz_popup_final_like, true)
                    changeImageColor(R.drawable.icon_dislike, R.id.quiz_popup_final_dislike, false)
                    findViewById<View>(R.id.quiz_popup_final_like_dislike_underline).setBackgroundColor(Color.parseColor("#007BFF"))
                }
            }
            R.id.quiz_popup_final_dislike_cnt -> {
                if (this.quizRaiting == -1) {
                    this.quizRaiting = 0
                    changeImageColor(R.drawable.icon_like, R.id.quiz_popup_final_like, false)
                    changeImageColor(R.drawable.icon_dislike, R.id.quiz_popup_final_dislike, false)
                    findViewById<View>(R.id.quiz_popup_final_like_dislike_underline).setBackgroundColor(Color.parseColor("#A4B2BD"))
                } else {
                    this.quizRaiting = -1
                    changeImageColor(R.drawable.icon_like, R.id.quiz_popup_final_like, false)
                    changeImageColor(R.drawable.icon_dislike, R.id.quiz_popup_final_dislike, true)
                    findViewById<View>(R.id.quiz_popup_final_like_dislike_underline).setBackgroundColor(Color.parseColor("#007BFF"))
                }
            }
            // The top hint button hides the order list and asks for a hint only when tooltips are
            // done and hints are enabled. It does not check isPopUpActive.
            R.id.quiz_hint_btn ->
            {
                if (AppManager.prefs.showTooltips == false) {

                    findViewById<View>(R.id.order_factors_list).visibility = View.GONE


                    if (gameHintEnable)
                    {
                        //show general lay
                        getHintInfo()
                    }

                }
            }
            // Opens the diagnoses picker. Its selection comes back through onDiagnosisSelect.
            R.id.gaming_patient_add_diagnos_btn ->
            {
                if (AppManager.prefs.showTooltips == false) {

                    findViewById<View>(R.id.order_factors_list).visibility = View.GONE

                    if (!isPopUpActive) {
                        addNewDiagnose()
                    }
                }
            }
            R.id.gaming_patient_cancel_diagnos_btn -> {
                if (AppManager.prefs.showTooltips == false) {

                    findViewById<View>(R.id.order_factors_list).visibility = View.GONE

                    if (!isPopUpActive) {
                        // Both buttons dismiss the dialog. Only the Yes button leads to closeGame,
                        // because each listener acts only when which is BUTTON_POSITIVE, so No
                        // just closes. The message gets the quiz's lose score in place of
                        // "__SCORE__".
                        AlertDialog.Builder(this)
                                .setMessage(getString(R.string.quit_quiz).replace("__SCORE__", AppManager.quiz.loseScore)).setNegativeButton(getString(R.string.no_low), DialogInterface.OnClickListener { dialog, which ->
                                    dialog.dismiss()
                                    when (which) {
                                        DialogInterface.BUTTON_NEGATIVE -> {
                                        }
                                        DialogInterface.BUTTON_POSITIVE -> {

                                            closeGame()

                                        }
                                    }
                                }).setPositiveButton(getString(R.string.yes_low), DialogInterface.OnClickListener { dialog, which ->
                            dialog.dismiss()
                            when (which) {
                                DialogInterface.BUTTON_NEGATIVE -> {
                                }
                                DialogInterface.BUTTON_POSITIVE -> {

                                    closeGame()

                                }
                            }
                        }).create().show()

                    }
                }
            }
            // The tip buttons move the tutorial forward only while no popup is open.
            R.id.next_tip_btn2 ->
            {
                if (!isPopUpActive) {
                    showNextTip3()
                }
            }
            R.id.next_tip_btn ->
            {
                if (!isPopUpActive) {
                    showNextTip2()
                }
            }
            R.id.done_tip_btn3 -> {
                if (!isPopUpActive) {
                    hideTips()
                }
            }
            R.id.additional_check_btn ->
            {
                if (AppManager.prefs.showTooltips == false) {

                    findViewById<View>(R.id.order_factors_list).visibility = View.GONE

                    if (!isPopUpActive) {
                        addNewFactor()
                    }
                }
            }
            R.id.generating_patient_description ->
            {
                if (AppManager.prefs.showTooltips == false) {

                    findViewById<View>(R.id.order_factors_list).visibility = View.GONE

                    if (!isPopUpActive) {
                        showDescription()
                    }
                }
            }
            R.id.quiz_popup_final_continiue_btn -> {onOkPopupPressed()}
            // The popup's hint button is not gated by tooltips or the popup flag, only by
            // gameHintEnable.
            R.id.quiz_popup_final_use_hint_btn -> {
                findViewById<View>(R.id.order_factors_list).visibility = View.GONE

                if (gameHintEnable)
                {
                    //show general lay
                    getHintInfo()
                }

            }
            // The info link swaps the final popup for the explanation popup, and its OK button
            // swaps them back.
            R.id.additional_info_from_user_more_info -> {
                findViewById<View>(R.id.gaming_patient_final_popup).visibility = View.GONE
                findViewById<View>(R.id.gaming_patient_add_factor_insert_data_description_popup).visibility = View.VISIBLE
            }
            R.id.quiz_add_factor_data_description_ok_btn -> {
                findViewById<View>(R.id.gaming_patient_final_popup).visibility = View.VISIBLE
                findViewById<View>(R.id.order_factors_list).visibility = View.GONE
                findViewById<View>(R.id.gaming_patient_add_factor_insert_data_description_popup).visibility = View.GONE
            }
            // Each range box stores its key through setActiveAdditionalFactorInsertData, and the
            // submit button then sends it.
            R.id.quiz_add_factor_data_0_5 -> {
                setActiveAdditionalFactorInsertData("0_5")
            }
            R.id.quiz_add_factor_data_25_50 -> {
                setActiveAdditionalFactorInsertData("25_50")
            }
            R.id.quiz_add_factor_data_75_95 -> {
                setActiveAdditionalFactorInsertData("75_95")
            }
            R.id.quiz_add_factor_data_5_25 -> {
                setActiveAdditionalFactorInsertData("5_25")
            }
            R.id.quiz_add_factor_data_50_75 -> {
                setActiveAdditionalFactorInsertData("50_75")
            }
            R.id.quiz_add_factor_data_95_100 -> {
                setActiveAdditionalFactorInsertData("95_100")
            }
            R.id.quiz_add_factor_data_submit_btn -> {
                submitAdditionalFactorInsertData()
            }
            // Closing the form without submitting returns to the final popup and redraws the list
            // without saving anything.
            R.id.quiz_add_factor_data_close_icon -> {
                findViewById<View>(R.id.gaming_patient_final_popup).visibility = View.VISIBLE
                findViewById<View>(R.id.order_factors_list).visibility = View.GONE
                findViewById<View>(R.id.gaming_patient_add_factor_insert_data_popup).visibility = View.GONE
                currAddFindingsAdaptr?.notifyDataSetChanged()
            }
            // The expanded or collapsed state of the benchmark panel is saved in prefs, so
            // onCreate restores it on the next quiz.
            R.id.generating_patient_benchmark_title -> {
                AppManager.prefs.hideBenchmarkFullInfo = false
                findViewById<OpenSansRegularTextView>(R.id.generating_patient_benchmark_title).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.generating_patient_benchmark_body_cnt).visibility = View.VISIBLE
            }
            R.id.generating_patient_benchmark_body_hide -> {
                AppManager.prefs.hideBenchmarkFullInfo = true
                findViewById<OpenSansRegularTextView>(R.id.generating_patient_benchmark_title).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.generating_patient_benchmark_body_cnt).visibility = View.GONE
            }
            R.id.generating_patient_help_us_support -> {

                if (AppManager.prefs.showTooltips == false) {
                    // The help popup sets isPopUpActive itself, and closeHelpUsImprovePop clears
                    // it again.
                    isPopUpActive = true
                    findViewById<RelativeLayout>(R.id.gaming_patient_backroud_disable).visibility = View.VISIBLE
                    findViewById<HelpUsImprovePopUpView>(R.id.gaming_patient_help_us_improve_popup).visibility = View.VISIBLE
                    findViewById<HelpUsImprovePopUpView>(R.id.gaming_patient_help_us_improve_popup).initInfo(this)
                }
            }
        }
    }

    override fun  onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, resultData)
        if (resultCode == Activity.RESULT_OK) {
            // Request code 1111 matches the gallery picker started in
            // helpUsImprovePopUploadImageFromGalerey. A successful result with no uri throws at
            // the `!!`.
            if (requestCode == 1111) {
                var uri = resultData?.data!!

                val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, uri)

                if (bitmap != null)
                {
                    findViewById<HelpUsImprovePopUpView>(R.id.gaming_patient_help_us_improve_popup).newPhotoAdded(bitmap)
                }
            }
        }
    }

    override fun helpUsImprovePopUploadImageFromGalerey()
    {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"

        // The chosen image comes back through onActivityResult under this same request code.
        startActivityForResult(intent, 1111)
    }

    override fun closeHelpUsImprovePop()
    {
        findViewById<HelpUsImprovePopUpView>(R.id.gaming_patient_help_us_improve_popup).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.gaming_patient_backroud_disable).visibility = View.GONE
        isPopUpActive = false
    }

    // Loads the icon, tints it with the active or inactive tab colour, and sets it as the image
    // view's background rather than its source image.
    fun changeImageColor(icn:Int, img:Int, isActive:Boolean)
    {
        var drawable = AppCompatResources.getDrawable(this, icn)!!

        val drawableWrapCompat = DrawableCompat.wrap(drawable)

        if(isActive)
        {
            DrawableCompat.setTint(
                    drawableWrapCompat, ResourcesCompat.getColor(
                    resources,
                    R.color.activeTab,
                    null
            )
            )
        }
        else
        {
            DrawableCompat.setTint(
                    drawableWrapCompat, ResourcesCompat.getColor(
                    resources,
                    R.color.inactiveTab,
                    null
            )
            )
        }

        findViewById<ImageView>(img).background =  drawable
    }

    // Without a blind opponent, leaving goes straight to QuizResultsActivity, marked with
    // cancel_quiz 1 and an empty diagnoses list, and no request is sent here. With a blind
    // opponent, finish_quiz is sent with no diagnoses and then the submitted dialog is shown.
    fun closeGame()
    {

        if (AppManager.tmpBlindOpponent.length == 0)
        {

            //Navigate to results popup
            val intent = Intent(this, QuizResultsActivity::class.java)
            intent.putExtra("diagnoses", JSONArray().toString())
            intent.putExtra("cancel_quiz", 1)


            startActivity(intent)


        }
        else
        {
            var loadingJson = JSONObject()
            loadingJson.put("loadingText", getString(R.string.calculating_results))
            var activity = this

            var questionJson = JSONObject()


            //you need send all questions list
            questionJson.put("diagnoses", JSONArray())

            //Challenge additional data
            if (AppManager.challengeOpponentId.length > 0)
            {
                questionJson.put("opponent_id", AppManager.challengeOpponentId)
            }

            if (AppManager.challengeCompetition.length > 0)
            {
                questionJson.put("competition", AppManager.challengeCompetition)

            }


            // get findings list
            var questionsList = ArrayList<JSONObject>()

            //you need send all questions list
            for (i in 0..AppManager.currPatientAnamnesisAnswers.size - 1)
            {
                questionsList.add(AppManager.currPatientAnamnesisAnswers[i].getJSONFactor())
            }

            questionJson.put("questions", questionsList.toString())


            // The reply content is not used. Any reply leads to the submitted dialog.
            AppManager.apiController.post("finish_quiz", activity, R.id.gaming_patient_root, questionJson, loadingJson, { info ->

                this.showAnswerSubmitted()

            })

        }

    }

    // Ends the blind-opponent flow. It hides the main content, stops the timer, and the dialog's
    // only button opens NavigationBarActivity and finishes this screen.
    fun showAnswerSubmitted()
    {
        findViewById<ConstraintLayout>(R.id.constraintLayout3).visibility = View.GONE

        var activity = this

        AppManager.gamingTimer?.cancel()



        AlertDialog.Builder(activity)
                .setTitle(R.string.answer_submitted)
                .setMessage(R.string.answer_submitted_desc)
                .setPositiveButton(R.string.continue_, DialogInterface.OnClickListener { _, which ->
                    when (which)
                    {
                        DialogInterface.BUTTON_POSITIVE -> {
                            activity.intent = Intent(activity, NavigationBarActivity::class.java)

                            // NEW_TASK together with CLEAR_TOP starts the navigation screen and
                            // clears the activities above it, and finish() then removes the quiz
                            // itself.
                            activity.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

                            activity.startActivity(activity.intent)
                            activity.finish()
                        }
                    }
                }).create().show()
    }

    // Hides the last tip and stores showTooltips as false. From then on the gated buttons in
    // onClick respond, and onCreate no longer shows the tips.
    fun hideTips()
    {
        findViewById<View>(R.id.tip3_body).visibility = View.GONE
        findViewById<ImageView>(R.id.tip3_arrow).visibility = View.GONE

        AppManager.prefs.showTooltips = false
    }
    fun showNextTip2()
    {
        findViewById<View>(R.id.tip1_box).visibility = View.GONE
        findViewById<View>(R.id.tip2_box).visibility = View.VISIBLE
    }
    fun showNextTip3()
    {
        findViewById<View>(R.id.tip2_box).visibility = View.GONE

        findViewById<ImageView>(R.id.tip3_arrow).visibility = View.VISIBLE
        findViewById<View>(R.id.tip3_body).visibility = View.VISIBLE
    }
    // The picker fragment is placed in the fragment root. It calls back onDiagnosisSelect, or
    // onFactorSelect for addNewFactor.
    fun addNewDiagnose()
    {
        currFragment = AppManager.instance?.showDiagnosesList(this, R.id.gaming_patient_fragment_root)
    }
    fun addNewFactor()
    {
        currFragment = AppManager.instance?.showFactorsList(this, R.id.gaming_patient_fragment_root)
    }
    fun showDescription()
    {
    }

    // The fragment reference is dropped whenever the activity resumes.
    override fun onResume() {
        currFragment = null
        super.onResume()
    }

    // The back key does nothing, so the quiz is left only through the cancel dialog or the result
    // flow.
    override fun onBackPressed() { }

    // Sends one chosen factor to ask_question and passes the reply to addFactorAnswer. A JSON copy
    // of the factor is stored in selectedFactors first, so checkForExistingFindings can compare it
    // with earlier picks.
    override fun onFactorSelect(factorpriv: FactorTerm) {
        var factor = factorpriv

        var activity = this

        // A factor of type "2" or "3" that has a factor code is swapped for the factor found by
        // that code. The swap happens only if the lookup does not return the id 99999999.
        if ((factor.getType() == "2" || factor.getType() == "3") && factor.getFactorCode().length > 0) {
            var alterFactor = FactorTerm(factor.getFactorCode())

            if (alterFactor.getId() != 99999999) {
                factor = alterFactor
            }
        }

        // An id of 99999999 is treated as "not found": the error is logged and no request is sent.
        if (factor.getId() == 99999999) {
            Log.e("Factor", "Factor code not found");
            return
        }

        var toSendJSON = factor.getJSONFactor()

        // A separate copy is needed because toSendJSON has its "factors" emptied just below. The
        // stored copy keeps the parent factors that checkForExistingFindings relies on.
        selectedFactors.add(JSONObject(toSendJSON.toString()))



        var questionJson = JSONObject()



        toSendJSON.put("factors", "")

        questionJson.put("question", toSendJSON)

        //Challenge additional data
        if (AppManager.challengeOpponentId.length > 0) {
            questionJson.put("opponent_id", AppManager.challengeOpponentId)
        }

        if (AppManager.challengeCompetition.length > 0) {
            questionJson.put("competition", AppManager.challengeCompetition)

        }

        var loadMessageJson = JSONObject()

        // Every factor except the fixed start code gets a "loadingText" key with an empty value.
        // For the start code the loading options are left empty.
        if (factor.getCode() != "8716-3")
            loadMessageJson.put("loadingText", "")

        AppManager.apiController.post("ask_question", activity, R.id.gaming_patient_root, questionJson, loadMessageJson, { info ->
            this.addFactorAnswer(info)
        })
    }


    // Turns a reply into an answer. It removes " on <body part>" suffixes from child finding
    // names, builds the FactorTerm, updates efficiency and cost, appends the answer, nests related
    // findings, and scrolls the list. A null reply is ignored.
    fun addFactorAnswer(response: JSONObject?) {
        if (response == null) return

        // remove " on <body part>" from the findings names in the response
        if (response.has("question") && response.getJSONObject("question").has("factors") && response.getJSONObject("question").getString("factors").length > 0)
        {

            var names = ArrayList<String>()

            var factorsList = response.getJSONObject("question").getJSONArray("factors")






            // Collects each distinct body part name, meaning the text after the first " on ". For
            // example "Pain on left arm" gives "left arm". Only the part up to a second " on " is
            // taken.
            for (i in 0..factorsList.length() - 1)
            {
                var currFactor = factorsList[i] as JSONObject
                var currTmpTxt = currFactor.getString("text")
                var arrayList = currTmpTxt.split(" on ")
                if (arrayList.size > 1)
                {

                    var includedBodyPart = false
                    for (item in names)
                    {
                        if (item == arrayList[1])
                        {
                            includedBodyPart = true
                            break
                        }
                    }

                    if (includedBodyPart == false)
                        names.add(arrayList[1])

                }

            }

            if (names.size > 0)
            {
                // Only names returned by the database lookup are stripped. Each returned name
                // removes " on <name>" from every factor text, and the edited array is written
                // back into the reply.
                var orderTranslations = AppManager.dbmanager.getOrderByName(names)

                //localize order names

                if (orderTranslations.size > 0)
                {
                    for (j in 0..orderTranslations.size - 1)
                    {

                        for (i in 0..factorsList.length() - 1)
                        {
                            var currFactor = factorsList[i] as JSONObject
                            var currTmpTxt = currFactor.getString("text")
                            currTmpTxt = currTmpTxt.replace(" on " + orderTranslations[j], "")
                            (factorsList[i] as JSONObject ).put("text", currTmpTxt)
                        }

                    }

                    response.getJSONObject("question").put("factors", factorsList)
                }

            }
        }


        var factor: FactorTerm

        // A reply with a "question" object is parsed from that object, and any other reply is
        // parsed whole. That covers the ask_question replies and the hint factor passed in by
        // showHintQuistion.
        if (response.has("question"))
        {
            var question = response.getJSONObject("question")
             factor = FactorTerm(question)
        }
        else
        {
            factor = FactorTerm(response)
        }

        // Efficiency and cost are updated only when the reply includes them, and the benchmark
        // panel is then redrawn from the quiz values.
        if (response.has("efficiency"))
        {
            AppManager.quiz.setEfficiency(response.getDouble("efficiency"))
        }


        if (response.has("current_cost"))
        {
            AppManager.quiz.setCurrentCost(response.getDouble("current_cost"))
        }
        updateEfficiencyInfo()

        AppManager.currPatientAnamnesisAnswers.add(factor)

        // Must run after the new answer is appended, because it may remove that answer again or
        // attach it to an earlier condition.
        checkForExistingFindings()

        adapeter?.notifyDataSetChanged()

        var scrollView = findViewById<NestedScrollView>(R.id.nestedScrollView)

        if (factor.getCode() != "8716-3")
        {
            // scroll so that the end of the findings list stays in view
            scrollView.post {
                // Posting delays the scroll until the list has been laid out with the new row. The
                // view then scrolls to the list's bottom minus 200dp in pixels. The fixed start
                // code never scrolls.
                scrollView.scrollTo(0, findViewById<NonScrollListView>(R.id.found_factors_list).bottom - AppManager.instance?.convertDpToPixel(200F, this)?.toInt()!!)
            }
        }

        AppManager.currPatientAnamnesisAnswers.size

        // The quiz is passed this activity so it can rebuild its factor choices from the updated
        // answers.
        AppManager.quiz.setFactorsMCQList(this)
    }

    @Throws(JSONException::class)
    fun checkForExistingFindings()
    {
            // Throws if selectedFactors is empty. The last entry is the factor whose answer was
            // just added, provided it came through onFactorSelect.
            var lastAskedFactor = selectedFactors[selectedFactors.size - 1]
            //update last factor - remove factor and add last factor

            var aFactors = JSONArray()
            var aFactorsIsset = false

            var ids = ArrayList<String>()
            var infos = HashMap<String, JSONObject>()

            //get parrent factors of last asked factor
            if(lastAskedFactor.has("factors") && lastAskedFactor.getString("factors").length > 0)
            {
                aFactors = lastAskedFactor.getJSONArray("factors")
                if (aFactors.length() > 0)
                {
                    aFactorsIsset = true
                }
            }

            //find all Exisitng conditions
            for (i in 0..selectedFactors.size - 2)
            {
                // Each earlier factor is compared with the last one. A pair only counts when
                // exactly one of the two has a non-empty "factors" list.
                var question = selectedFactors[i]

                var bFactors = JSONArray()
                var bFactorsIsset = false

                if( question.has("factors") && question.getString("factors").length > 0)
                {
                    bFactors = question.getJSONArray("factors")
                    if (bFactors.length() > 0)
                    {
                        bFactorsIsset = true
                    }
                }

                if (aFactorsIsset == false && bFactorsIsset == false) continue

                if (aFactorsIsset == true && bFactorsIsset == true) continue

                // The last factor is a condition. If an earlier factor is among its children, that
                // earlier factor is stored under the last factor's id. Since the key is the same
                // each time, only the last matching child is kept.
                if (aFactorsIsset == true)
                {
                    //Parent Condition finded

                    //search in children
                    for (j in 0..aFactors.length() - 1)
                    {

                        var cAnswerFactor = aFactors.get(j) as JSONObject

                        if (cAnswerFactor.getString("id") ==  question.getString("id"))
                        {
                            infos[lastAskedFactor.getString("id")] = question
                        }
                    }
                }
                else
                {
                    //Own condition

                    //search in children
                    for (j in 0..bFactors.length() - 1)
                    {

                        var cAnswerFactor = bFactors.get(j) as JSONObject


                        // The earlier factor is a condition listing the new one as a child. The
                        // new answer is queued for removal from the top-level list, and the child
                        // entry is stored under the condition's id.
                        if (cAnswerFactor.getString("id") ==  lastAskedFactor.getString("id"))
                        {
                            ids.add(lastAskedFactor.getString("id"))
                            infos[question.getString("id")]= cAnswerFactor
                        }

                    }
                }



            }

            //searh exiting factors in user list and remove ids
            for (j in 0..ids.size - 1)
            {
                // Removes only the first answer whose id matches each queued id. For example,
                // asking condition C (child F) and then F removes the F just added.
                for (i in 0..AppManager.currPatientAnamnesisAnswers.size - 1)
                {
                    if (AppManager.currPatientAnamnesisAnswers[i].getId().toString() == ids[j])
                    {
                        AppManager.currPatientAnamnesisAnswers.removeAt(i)
                        break
                    }

                }

            }

            //searh exiting factors in user list and add factors if part of exiting condition
            for (j in 0..AppManager.currPatientAnamnesisAnswers.size - 1)
            {
                // Every answer whose id is a key in infos gets that entry attached through
                // addFactor, unless the answer already has a child with the same id. Running it
                // again therefore does not attach duplicates.
                var fId = AppManager.currPatientAnamnesisAnswers[j].getId().toString()

                if (infos.containsKey(fId))
                {

                    var currAns = infos[fId]

                    var parrentFactors = AppManager.currPatientAnamnesisAnswers[j].getFactors()

                    var exludeFactor = false
                    for (i in 0..parrentFactors.size - 1)
                    {
                        if (parrentFactors.get(i).getId().toString() == currAns?.getString("id"))
                        {
                            exludeFactor = true
                            break;
                        }

                    }

                    if (exludeFactor == false)
                    {
                        var addFactor = AppManager.currPatientAnamnesisAnswers[j]
                        addFactor.addFactor(currAns!!)
                    }


                }
            }

    }

}
