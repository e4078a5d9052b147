/*
 * Builds and reveals the patient case panel of a quiz. It fills a WebView with the patient's
 * complaints as bulleted HTML, sets the final diagnosis and provider line, and fades the panel in
 * after a delay. setGeneratedPatientInfo reads all content from the shared AppManager.quiz and
 * AppManager settings, so those must be set before it is called. Two nested delayed callbacks
 * later reveal the bottom button, the quiz images and the diagnosis block, and set isPatientShown.
 * The diagnosis hint link they build is opened through onClick, which casts the context to
 * CompareQuizResultsActivity for the help action.
 */
package com.evvara.terramedicum.Quiz.Components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Quiz.CompareQuizResultsActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.OpenSansRegularTextView
import com.evvara.terramedicum.Utils.Components.OpenSansRoundedButton
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView
import com.evvara.terramedicum.Utils.WebViewActivity

class GeneratedPatientInfoView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs), View.OnClickListener {

    /**
     * Becomes true only inside the inner delayed callback, about one second after
     * setGeneratedPatientInfo runs, while the panel may still be fading in.
     */
    var isPatientShown = false
    /**
     * Stays empty until the final diagnosis block gets a non-empty lookup result for the ICD code.
     * openHintLink passes it as it is, so an earlier call sends an empty url.
     */
    private var hintLink: String = ""

    init {
        // Attaches the layout directly under this view, so the later findViewById calls search its
        // children.
        LayoutInflater.from(context).inflate(R.layout.layout_generated_patient_info, this, true)
    }

    /**
     * Handles two views: the hint container, which is registered only when a hint link was built,
     * and the help-us-improve text.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.gen_patient_final_diagnose_hint_cnt -> openHintLink()
            // The cast throws ClassCastException if this view is hosted by any other activity.
            R.id.generating_patient_help_us_improve -> (context as CompareQuizResultsActivity).opneHelpUsPopup()
        }
    }

    fun openHintLink() {
        // The target WebViewActivity reads the address from the "url" extra.
        val mIntent = Intent(context, WebViewActivity::class.java)
        mIntent.putExtra("url", hintLink)
        context.startActivity(mIntent)
    }

    /**
     * btnString selects the mode. "-1" always loads the full complaints, skips the provider line
     * and leaves the bottom button as the layout defines it. An empty string hides the button row,
     * and any other value becomes the button text. showFinaldiagnose also reveals the diagnosis
     * block.
     */
    fun setGeneratedPatientInfo(btnString: String, showFinaldiagnose: Boolean = false) {


        val bottomBtn = findViewById<OpenSansRoundedButton>(R.id.continue_patient_btn)
        val bottomImage = findViewById<ImageView>(R.id.gen_patient_img)
        val bottomTopTitle = findViewById<MuliRegularTextView>(R.id.gen_patient_title)
        val bottomText = findViewById<WebView>(R.id.gen_patient_body)
        val finalDataTitle = findViewById<OpenSansRegularTextView>(R.id.gen_patient_final_diagnose_title)
        val finalData = findViewById<OpenSansRegularTextView>(R.id.gen_patient_final_diagnose)
        val finalDataHintCnt = findViewById<ConstraintLayout>(R.id.gen_patient_final_diagnose_hint_cnt)
        val detailBtnCnt = findViewById<LinearLayout>(R.id.detail_btn_cont)
        val finalDataDiagnoseHintCnt = findViewById<ConstraintLayout>(R.id.gen_patient_final_diagnose_cnt)
        val helpUsImprove = findViewById<OpenSansRegularTextView>(R.id.generating_patient_help_us_improve)

        helpUsImprove.setOnClickListener(this)




        // The image and title come from the current AppManager.quiz, read once per call.
        bottomImage.setImageResource(AppManager.quiz.getQuizImage(false))
        bottomTopTitle.text = AppManager.quiz.getTitleText(context)


        // With "-1", getComplains receives true whatever showFinaldiagnose is.
        var complaints = if (btnString == "-1")
            AppManager.quiz.getComplains(true)
        else
            AppManager.quiz.getComplains(showFinaldiagnose)


        // Wraps every occurrence of the five section headings in black bold font tags. A heading
        // absent from the text leaves it unchanged.
        complaints = complaints.replace(context.getString(R.string.complaints_and_symptoms), "<font color='#000000'><b>"+context.getString(R.string.complaints_and_symptoms)+"</b></font>")
                .replace(context.getString(R.string.medical_signs_and_observations), "<font color='#000000'><b>"+context.getString(R.string.medical_signs_and_observations)+"</b></font>")
                .replace(context.getString(R.string.previous_medical_history), "<font color='#000000'><b>"+context.getString(R.string.previous_medical_history)+"</b></font>")
                .replace(context.getString(R.string.family_medical_history), "<font color='#000000'><b>"+context.getString(R.string.family_medical_history)+"</b></font>")
                .replace(context.getString(R.string.social_history_and_other_findings), "<font color='#000000'><b>"+context.getString(R.string.social_history_and_other_findings)+"</b></font>")


        // every part after the first becomes a bulleted line
        val complaintsList = complaints.split("___ENTER___")

        // Text before the first separator gets no bullet. With no separator the list has one
        // element and the loop below does not run.
        var complainTxt = "${complaintsList[0]}"

        // Example: "A___ENTER___B<br><br>C" gives "A", then a flex div whose bullet span is
        // followed by a span holding "B". That span is closed before "<br><br>C", so the blank
        // line falls outside the bullet.
        for (i in 1..complaintsList.size - 1) {
            var nextStr = complaintsList.get(i)
            // Only the first <br><br> ends the bullet; any later ones stay in the trailing text.
            if (nextStr.indexOf("<br><br>") != -1) {
                nextStr = nextStr.substring(0, nextStr.indexOf("<br><br>")) + "</span></div>" + nextStr.substring(nextStr.indexOf("<br><br>"), nextStr.length)
            } else {
                // Without a blank line, the whole part becomes the bullet text.
                nextStr = nextStr + "</span></div>"
            }
            complainTxt += "<div style='display:flex'><span>&nbsp;" + "&#8226;" + "&nbsp;&nbsp;&nbsp;" + "</span>" + "<span >" + nextStr
        }


        // The asset base URL lets the @font-face rule load fonts/opensans_regular.ttf from the
        // app's assets.
        bottomText.loadDataWithBaseURL(
                "file:///android_asset/",
                "<html><style type='text/css'>@font-face { font-family: opensans_regular; src: url('fonts/opensans_regular.ttf'); } body div {font-family: opensans_regular;}</style>" +
                        "<body ><p >" + (
                        "<div style='font-size: 15px; font-family: opensans_regular;line-height:1.4'>" +
                                "$complainTxt" +
                                "</div>"
                        ) + "</p> " +
                        "</body></html>", "text/html", "utf-8", null);


        // The diagnosis text is set now but stays hidden until the delayed block shows it when
        // showFinaldiagnose is true.
        finalData.text = AppManager.quiz.getFinalDiagnosis()


        val textToCopy = AppManager.quiz.quizInternalInfo;


        // The long-press copy handler is attached only when quizInternalInfo has text. Otherwise
        // this code adds no long-click listener to the image.
        if (textToCopy.count() > 0) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            findViewById<ImageView>(R.id.gen_patient_img).setOnLongClickListener {

                val clip = ClipData.newPlainText("RANDOM UUID", textToCopy)
                clipboard.setPrimaryClip(clip)

                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                // VibrationEffect exists from API 26; older devices use the millisecond overload
                // with the same 200 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    //deprecated in API 26
                    vibrator.vibrate(200)
                }

                // Returning true consumes the long press, so no click follows it.
                return@setOnLongClickListener true

            }
        }

        // the ICD code is the text between the parentheses of the final diagnosis
        var icdCode = "";
        // Example: "Influenza (J11)" gives "J11". Only the first "(" and the first ")" are used.
        // With no "(", the code stays empty and neither the detail row nor the hint appears.
        if (AppManager.quiz.getFinalDiagnosis().indexOf("(") != -1) {
            icdCode = AppManager.quiz.getFinalDiagnosis()
                    .substring(AppManager.quiz.getFinalDiagnosis().indexOf("(") + 1, (AppManager.quiz.getFinalDiagnosis()
                            .indexOf(")")));
        }


        // Provider info is shown only in plain quiz mode, so not for "-1" and not when the final
        // diagnosis is requested.
        if (!showFinaldiagnose && btnString != "-1") {
            val levelScoreTimerCnt = findViewById<ConstraintLayout>(R.id.gen_patient_level_score_timer_info_cnt)
            levelScoreTimerCnt.visibility = View.VISIBLE
            val drLexIconText = findViewById<StandartRegularTextView>(R.id.generating_patient_dr_lex_title)
            drLexIconText.visibility = View.VISIBLE

            // An empty channel id shows the default icon and name. A null id makes this comparison
            // false and goes to the else branch.
            if (AppManager.currSelectedChannelId?.count() == 0) {
                val drLexIcon = findViewById<LinearLayout>(R.id.generating_patient_dr_lex_icon)
                drLexIcon.visibility = View.VISIBLE
                var text = context.getString(R.string.provided_by) + context.getString(R.string.separator) + " <font color='#007BFF'>" + context.getString(R.string.dr_lex) + "</font>";
                val drLexName = findViewById<StandartRegularTextView>(R.id.generating_patient_dr_lex_title)
                drLexName.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                val drLexIcon = findViewById<LinearLayout>(R.id.generating_patient_dr_lex_icon)
                drLexIcon.visibility = View.GONE

                // A channel title becomes the blue provider name. An empty title hides the label
                // but keeps its space, because INVISIBLE is used rather than GONE.
                if (AppManager.currSelectedChannelTitle?.count()!! > 0) {
                    var text = context.getString(R.string.provided_by) + context.getString(R.string.separator) + " <font color='#007BFF'>" + AppManager.currSelectedChannelTitle + "</font>";
                    val drLexName = findViewById<StandartRegularTextView>(R.id.generating_patient_dr_lex_title)
                    drLexName.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
                } else {
                    val drLexName = findViewById<StandartRegularTextView>(R.id.generating_patient_dr_lex_title)
                    drLexName.visibility = View.INVISIBLE;
                }
            }


        }


        // After a first delay of 500 ms, the container fades from transparent to opaque over 1500
        // ms. setListener(null) clears any listener left on this view's animator.
        Handler().postDelayed({
            val patientInfoCnt = findViewById<ConstraintLayout>(R.id.generated_patient_info_cnt)
            patientInfoCnt.visibility = View.VISIBLE

            findViewById<ConstraintLayout>(R.id.generated_patient_info_cnt).alpha = 0f
            findViewById<ConstraintLayout>(R.id.generated_patient_info_cnt).animate().alpha(1f).setDuration(1500).setListener(null)
            // The second delay is 1000 ms after the first, so the buttons and diagnosis appear
            // about 1.5 s after the call, partway through the fade.
            Handler().postDelayed({

                isPatientShown = true;

                if (btnString == "-1") {

                } else if (btnString != "") {

                    // The button row is hidden only when the final diagnosis is shown and the
                    // channel id is non-empty or null. Otherwise the button shows btnString.
                    if (!(showFinaldiagnose && (AppManager.currSelectedChannelId?.count() != 0))) {
                        bottomBtn.visibility = View.VISIBLE
                        bottomBtn.text = btnString
                    } else {
                        val btnCnt = findViewById<LinearLayout>(R.id.btn_cont)
                        btnCnt.visibility = View.GONE
                    }

                } else {
                    val btnCnt = findViewById<LinearLayout>(R.id.btn_cont)
                    btnCnt.visibility = View.GONE
                }

                // showQuizImages runs only when the quiz has at least one image, and only through
                // the instance returned by getInstance().
                if (AppManager.quiz.images.size > 0) {
                    AppManager.getInstance()?.showQuizImages(context)
                }


                if (showFinaldiagnose) {
                    finalDataDiagnoseHintCnt.visibility = View.VISIBLE



                    helpUsImprove.visibility = View.VISIBLE
                    finalData.visibility = View.VISIBLE
                    finalDataTitle.visibility = View.VISIBLE

                    // The detail row needs a parsed code. The hint container also needs
                    // findDiagnoseIcd10ByCode to return text, which is inserted into the search
                    // query URL, and only then becomes clickable.
                    if (icdCode.length > 0) {
                        detailBtnCnt.visibility = View.VISIBLE

                        val diagnoseCodeTitleString = AppManager.dbmanager.findDiagnoseIcd10ByCode(icdCode);
                        if (diagnoseCodeTitleString.isNotEmpty()) {
                            finalDataHintCnt.visibility = View.VISIBLE;
                            hintLink = "https://www.merckmanuals.com/custom/infobutton/search?taskContext.c.c=PROBLISTREV&mainSearchCriteria.v.c=" + diagnoseCodeTitleString.toString() + "&mainSearchCriteria.v.cs=2.16.840.1.113883.6.3&subTopic.v.cs=2.16.840.1.113883.6.177&subTopic.v.c=Q000628&holder.assignedEntity.n=YOUR_HOLDER_NAME&holder.assignedEntity.certificateText=YOUR_CERTIFICATE_TEXT&informationRecipient=PROV&knowledgeResponseType=text%2Fhtml";
                            finalDataHintCnt.setOnClickListener(this);
                        }
                    }

                }

            }, 400 + 600L)
        }, 400 + 100L)



        // This runs at once, before either delayed callback, storing the current quiz's
        // competition value in preferences.
        AppManager.prefs.setCurrentQuiz(AppManager.quiz.competition)

    }


}
