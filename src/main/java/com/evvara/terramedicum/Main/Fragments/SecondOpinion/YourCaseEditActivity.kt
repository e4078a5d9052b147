/*
 * Collects the patient part of a second-opinion case (gender, age, a pregnancy value, complaint
 * text, a share flag and photos) and writes it into the shared AppManager.currCaseData before
 * opening YourCaseExaminationEditActivity. When that data already holds a patient, the fields are
 * filled and locked, and stored images are downloaded into AppManager.cameraPhotos, the list the
 * photo adapter shows. Complaint text comes from SuggestExaminationsActivity or from speech
 * recognition. It is kept in currExaminationTxt and shown with server-highlighted positions. Each
 * input change rechecks whether the next button is active. A warning popup blocks the other
 * controls when the user goes on without photos.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters.CasePhotosListAdapter
import com.evvara.terramedicum.Models.PhotoItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularRoundedButton
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Constants

import java.net.URL
import java.util.ArrayList

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * Serves as the click listener for every tappable view on the screen. Request code 1 is used both
 * for the camera permission and for the suggestion screen, 0 for the camera screen and 19 for the
 * microphone permission.
 */
class YourCaseEditActivity : BaseActivity(), View.OnClickListener {

    lateinit var uploadImgCnt: RelativeLayout
    lateinit var currGender: RadioGroup

    lateinit var currAge: EditText
    lateinit var currPreagnancy: EditText

    lateinit var nextBtn: MuliRegularTextView
    lateinit var backImg: ImageView
    lateinit var isShare: Switch
    lateinit var diagnoseDescritpion: MuliRegularTextView
    lateinit var diagnoseDescritpionCnt: LinearLayout
    lateinit var currListAdapter: CasePhotosListAdapter
    lateinit var currPhotosList: RecyclerView
    /**
     * Gate for the next button: true only when both the complaint text and the age are non-empty.
     * onInputChanged, onResults and onActivityResult each recompute it with the same rule.
     */
    var isNextAvilble = false
    var currPersonGender: String = "Female"
    /**
     * While true, onClick ignores every control except the popup's own yes and no buttons.
     */
    var photoWarningPopupVisible = false
    /**
     * The complaint text itself, kept apart from the displayed text, which may be highlighted HTML
     * or the placeholder hint. Only this value is sent onward and appended to by speech results.
     */
    var currExaminationTxt: String = ""
    private var openedExaminationSuggestion = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_your_case_edit)
        uploadImgCnt = findViewById(R.id.upload_image_cnt)
        nextBtn = findViewById(R.id.case_info_next_btn)
        isShare = findViewById(R.id.share_form_community)
        diagnoseDescritpion = findViewById(R.id.case_details_text)
        diagnoseDescritpionCnt = findViewById(R.id.case_details_text_cnt)
        backImg = findViewById(R.id.back_arrow_your_case_edit)

        uploadImgCnt.setOnClickListener(this)
        backImg.setOnClickListener(this)
        nextBtn.setOnClickListener(this)
        // The two popup buttons: yes opens the camera, no continues without photos.
        findViewById<LinearLayout>(R.id.empty_case_image_popup_no_cnt).setOnClickListener(this)
        findViewById<MuliRegularRoundedButton>(R.id.empty_case_image_popup_yes).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.case_add_text_from_speach).setOnClickListener(this)

        diagnoseDescritpionCnt.setOnClickListener(this)
        diagnoseDescritpion.setOnClickListener(this)

        // Focusing the complaint field opens the suggestion screen instead of letting the user
        // type in place.
        diagnoseDescritpion.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                openExaminationSuggestion()
            }
        }
        currPhotosList = findViewById(R.id.curr_taken_photos_list)
        val objectLayout = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        currPhotosList.layoutManager = objectLayout

        // The adapter gets the shared AppManager.cameraPhotos list, so photos added by showImages
        // or the camera screen appear after showPhotoItems refreshes it.
        currListAdapter = CasePhotosListAdapter(
            this,
            AppManager.cameraPhotos,
            "case"
        )
        currPhotosList.adapter = currListAdapter

        currGender = findViewById(R.id.gender_selection_group)
        // Gender changes rerun the pregnancy-visibility and next-button checks. Checking a button
        // in code, as loadPatientInfo does, also fires this listener.
        currGender.setOnCheckedChangeListener { group, checkedId ->
            onInputChanged()
        }

        currAge = findViewById(R.id.curr_case_age)
        currAge.filters = arrayOf<InputFilter>(
            InputFilterMinMax(
                "1",
                "120"
            )
        )
        currAge.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onInputChanged()
            }
        })
        currPreagnancy = findViewById(R.id.curr_case_pregnancy)
        currPreagnancy.filters = arrayOf<InputFilter>(
            InputFilterMinMax(
                "1",
                "42"
            )
        )
        changeMicrophoneColor()

        // A stored patient means an existing case is being edited, so its values replace the blank
        // defaults.
        if (AppManager.currCaseData.has("patient")) {
            loadPatientInfo()
        }

        changeMicrophoneColor()
        // Must be created here, before any speech session: displaySpeechRecognizer posts the
        // timeout through it, and a null handler would mean listening never stops on its own.
        currHandler = Handler()
    }

    /**
     * Fills the form from AppManager.currCaseData in edit mode. It enables the next button up
     * front, and makes gender, age and pregnancy read-only by disabling or unclicking their views,
     * so only the complaint text, share flag and photos stay editable.
     */
    fun loadPatientInfo() {
        var titleTxt = findViewById<MuliRegularTextView>(R.id.curr_your_case_edit_title)
        titleTxt.text = getString(R.string.edit_case)
        nextBtn.visibility = View.VISIBLE
        isNextAvilble = true
        nextBtn.setTextColor(Color.parseColor("#007BFF"))
        if (AppManager.currCaseData.has("images")) {

            // Checks the string form's length above two, which leaves out an empty bracket pair
            // such as [] before the images are loaded.
            if (AppManager.currCaseData.getString("images").length > 2) {

                var images = AppManager.currCaseData.get("images") as ArrayList<String>
                showImages(images)
            }
        }

        var currPatient = AppManager.currCaseData.getJSONObject("personal_data")
        var shareTxt = AppManager.currCaseData.getInt("share")
        var anamnesisTxt = AppManager.currCaseData.getString("anamnesis_text")

        if (currPatient.getString("gender").toLowerCase() == "female") {
            findViewById<RadioButton>(R.id.radiobutton_male).isChecked = false
            findViewById<RadioButton>(R.id.radiobutton_male).isClickable = false
            findViewById<RadioButton>(R.id.radiobutton_female).isChecked = true
            findViewById<RadioButton>(R.id.radiobutton_female).isClickable = false
        } else {
            findViewById<RadioButton>(R.id.radiobutton_female).isChecked = false
            findViewById<RadioButton>(R.id.radiobutton_female).isClickable = false
            findViewById<RadioButton>(R.id.radiobutton_male).setChecked(true)
            findViewById<RadioButton>(R.id.radiobutton_male).isClickable = false
        }

        var ageTxt = currPatient.getInt("age")
        // Zero or below means no value was stored, so the field is left empty rather than showing
        // 0.
        if (ageTxt > 0) {
            currAge.setText(ageTxt.toString())
        } else {
            currAge.setText("")
        }
        currAge.isEnabled = false


        var pregnancyTxt = currPatient.getInt("pregnancy")
        if (pregnancyTxt > 0) {
            currPreagnancy.setText(pregnancyTxt.toString())
        } else {
            currPreagnancy.setText("")
        }
        currPreagnancy.isEnabled = false

        currExaminationTxt = anamnesisTxt
        setDiagnoseDescritpionText(anamnesisTxt)
        if (shareTxt == 1) {
            isShare.setChecked(true)
        } else {
            isShare.setChecked(false)
        }
        // Runs the next-button and pregnancy checks against the values just filled in.
        onInputChanged()
    }

    /**
     * Shows currText in the complaint field and asks the server which positions in it to
     * highlight. It does nothing while AppManager.isShowenLoadingInfo is set. The loadingText of
     * "" goes to the request as its extra options object.
     */
    fun setDiagnoseDescritpionText(currText: String){
        if(AppManager.isShowenLoadingInfo){
            return
        }

        var newPost = JSONObject()
        var jsonData = JSONObject()
        jsonData.put("question", currText)
        newPost.put("loadingText", "")

        AppManager.apiController.post("suggest_question_positions", this, R.id.your_case_edit_root_cnt, jsonData, newPost, fun(response: JSONObject?){
            if (response!!.has("positions")) {
                var positions = response.getJSONArray("positions")
                val htmlText: String = AppManager.instance!!.generateFactorHtml(
                    positions, currText)
                // An empty HTML result falls back to the placeholder hint in the hint color, in
                // place of a blank field.
                if(htmlText.length > 0){
                    diagnoseDescritpion.text = HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    diagnoseDescritpion.setTextColor(Color.parseColor("#000000"))
                }else{
                    diagnoseDescritpion.text = getString(R.string.type_complaints)
                    diagnoseDescritpion.setTextColor(Color.parseColor("#A4B2BD"))
                }
            }
        })

        // These lines set the plain text or placeholder straight after the request is issued. If
        // the callback runs later, its highlighted HTML replaces this text.
        if(currExaminationTxt.length > 0){
            diagnoseDescritpion.text = currExaminationTxt
        }else{
            diagnoseDescritpion.text = getString(R.string.type_complaints)
        }
    }

    /**
     * Downloads each image off the main thread, reusing AppManager.imagesCache entries keyed by
     * Constants.IMAGE_URL plus the name. Each image is appended to AppManager.cameraPhotos as a
     * filled PhotoItem. An image that fails to load or decode is skipped, so fewer filled items
     * than names can result.
     */
    fun showImages(images: ArrayList<String>) {
        if (images.size > 0) {
            thread {
                for (img in 0 until images.size) {
                    if (!AppManager.imagesCache.containsKey(Constants.IMAGE_URL + images[img])) {
                        var imgBitmap = try {
                            var imgUrl = URL(Constants.IMAGE_URL + images[img])
                            imgUrl.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                        } catch (e: java.io.IOException) {
                            continue
                        }
                        if (imgBitmap == null) continue
                        AppManager.imagesCache.put(Constants.IMAGE_URL + images[img], imgBitmap)
                        var currItem = PhotoItem(imgBitmap, true)
                        AppManager.cameraPhotos.add(currItem)
                    } else {
                        var currItem = PhotoItem(AppManager.imagesCache.get(Constants.IMAGE_URL + images[img])!!, true)
                        AppManager.cameraPhotos.add(currItem)
                    }
                }
                // Pad the list with empty photo slots
                for (img in images.size-1..4) {
                    var currItem = PhotoItem()
                    AppManager.cameraPhotos.add(currItem)
                }

                // The list views may only be touched on the UI thread, so the adapter refresh is
                // posted back there after all downloads finish.
                runOnUiThread(java.lang.Runnable {
                    showPhotoItems()
                })
            }
        }
    }

    /**
     * Derives currPersonGender from the checked radio button's resource name, shows the pregnancy
     * field only for females aged 13 to 59, and recomputes the next-button state.
     */
    fun onInputChanged() {
        var selectedId: Int = currGender.checkedRadioButtonId
        var name = resources.getResourceEntryName(selectedId)

        if (name == "radiobutton_female") {
            currPersonGender = "Female"
        } else {
            currPersonGender = "Male"
        }
        var isShowPregnancy = false

        if (currAge.text!!.length > 0) {
            if (currAge.text.toString().toInt() >= 13) {
                // Example: a female aged 30 shows the field. Age 60, age 12 or a male hides it.
                if (currAge.text.toString().toInt() <= 59 && currPersonGender == "Female") {
                    isShowPregnancy = true
                }
            }
        }

        if (isShowPregnancy) {
            currPreagnancy.visibility = View.VISIBLE
        } else {
            // Hiding also clears the field, so a stale pregnancy value is never sent by
            // openNextStep.
            currPreagnancy.setText("")
            currPreagnancy.visibility = View.GONE
        }

        if (currExaminationTxt!!.length > 0 && currAge.text!!.length > 0) {
            nextBtn.visibility = View.VISIBLE
            nextBtn.setTextColor(Color.parseColor("#007BFF"))
            isNextAvilble = true
        } else {
            nextBtn.setTextColor(Color.parseColor("#A4B2BD"))
            isNextAvilble = false
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Camera permission granted, so this goes straight on to the photo screen, as openCamera
        // does when permission is already held.
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            var intent = Intent(this, CasePhotoActivity::class.java)
            startActivityForResult(intent, 0)
        }
        // The recognizer is created only here, after microphone permission is granted. Because
        // stopListning destroys it, each new microphone tap requests permission again and builds a
        // fresh one.
        if (requestCode == 19 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
            speechRecognizer?.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle) {
                }

                override fun onBeginningOfSpeech() {

                }

                override fun onRmsChanged(rmsdB: Float) {

                }

                override fun onBufferReceived(buffer: ByteArray) {

                }

                override fun onEndOfSpeech() {

                }

                override fun onError(error: Int) {

                }

                // Appends the best match to currExaminationTxt with a separating space, updates
                // the field and the next button, then restarts listening. The pending timeout is
                // removed first, so displaySpeechRecognizer's new post gives a full ten seconds
                // after each result.
                override fun onResults(results: Bundle) {
                    val matches: ArrayList<String>? =
                        results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)

                    if (matches != null) {
                        var text: String = currExaminationTxt!!;
                        // Only the best match is appended
                        for (result in 0..0) {
                            if (text.length > 0) {
                                text += " "
                            }
                            text += matches[result]
                        }
                        findViewById<TextView>(R.id.case_details_text).text = text;
                        currExaminationTxt = text;
                        if(currExaminationTxt!!.length > 0 && currAge.text!!.length > 0){
                            nextBtn.visibility = View.VISIBLE
                            nextBtn.setTextColor(Color.parseColor("#007BFF"))
                            isNextAvilble = true
                        }else{
                            nextBtn.setTextColor(Color.parseColor("#A4B2BD"))
                            isNextAvilble = false
                        }
                    }
                    currHandler?.removeCallbacks(cancelMicrophone)
                    displaySpeechRecognizer()
                }

                override fun onPartialResults(partialResults: Bundle) {
                    val matches =
                        partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    val text = matches?.get(matches.size - 1) as String
                }

                override fun onEvent(eventType: Int, params: Bundle) {

                }
            })
            displaySpeechRecognizer()
        }
    }

    /**
     * Tints the microphone drawable with colorLose for "on" and inactiveTab for any other mode,
     * then sets it as the icon's background.
     */
    fun changeMicrophoneColor(mode: String = "off") {
        var microphoneIcon =
            AppCompatResources.getDrawable(this, R.drawable.microphone)
        val microphoneIconWrapper = DrawableCompat.wrap(microphoneIcon!!)

        if (mode == "on") {
            DrawableCompat.setTint(
                microphoneIconWrapper,
                ResourcesCompat.getColor(resources, R.color.colorLose, null)
            )
        } else {
            DrawableCompat.setTint(
                microphoneIconWrapper,
                ResourcesCompat.getColor(resources, R.color.inactiveTab, null)
            )
        }
        findViewById<ImageView>(R.id.microphone_icon).background = microphoneIcon
    }

    private var speechRecognizer: SpeechRecognizer? = null
    var isListning = false
    var currHandler: Handler? = null

    /**
     * Posted with a delay by displaySpeechRecognizer, and removed in onResults and onDestroy so it
     * cannot fire for a finished session or a destroyed screen.
     */
    val cancelMicrophone = Runnable {
        stopListning()
    }

    /**
     * Only acts during a session. It releases the recognizer, resets the icon and reruns the
     * highlighting on the text collected so far.
     */
    fun stopListning() {
        if (isListning) {
            speechRecognizer?.stopListening()
            speechRecognizer?.cancel()
            speechRecognizer?.destroy()
            isListning = false
            changeMicrophoneColor()

            setDiagnoseDescritpionText(currExaminationTxt)
        }
    }

    /**
     * Cancels any running recognition and starts a new free-form session asking for one result
     * with partial results. Silence and minimum-length limits are both set to 2000 ms. It does
     * nothing audible if the recognizer has not been created.
     */
    private fun displaySpeechRecognizer() {
        speechRecognizer?.cancel()
        speechRecognizer?.stopListening()
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "com.evvara.terramedicum")
        }
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2000L)
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 2000L)
        intent.putExtra(
            RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS,
            2000L
        )
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)

        speechRecognizer?.startListening(intent)
        changeMicrophoneColor("on")
        isListning = true
        // Stop listening automatically after 10 seconds
        currHandler?.postDelayed(cancelMicrophone, 10000)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.empty_case_image_popup_yes -> {
                hideEmptyPhotoWarning()
                openCamera()
            }
            R.id.empty_case_image_popup_no_cnt -> {
                hideEmptyPhotoWarning()
                openNextStep()
            }
            R.id.upload_image_cnt -> {
                if (!photoWarningPopupVisible) {
                    openCamera()
                }
            }
            R.id.case_add_text_from_speach -> {
                if (!photoWarningPopupVisible) {
                    // The first tap starts a session through the permission request (code 19). A
                    // tap while listening ends it.
                    if (!isListning) {
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.RECORD_AUDIO), 19
                        )
                    } else {
                        stopListning()
                    }
                }
            }
            R.id.case_details_text_cnt -> {
                if (!photoWarningPopupVisible) {
                    openExaminationSuggestion()
                }

            }
            R.id.case_details_text -> {
                if (!photoWarningPopupVisible) {
                    openExaminationSuggestion()
                }
            }
            R.id.case_info_next_btn -> {
                if (!photoWarningPopupVisible) {
                    if (isNextAvilble) {
                        nextStep()
                    }
                }
            }
            R.id.back_arrow_your_case_edit -> {
                if (!photoWarningPopupVisible) {
                    // Calls the superclass back handling directly, skipping any override in this
                    // class.
                    super.onBackPressed()
                }
            }
        }
    }

    /**
     * Switches from the upload placeholder to the photo list and hands the adapter the current
     * shared list.
     */
    fun showPhotoItems() {
        currPhotosList.visibility = View.VISIBLE
        uploadImgCnt.visibility = View.GONE

        currListAdapter.setElements(AppManager.cameraPhotos)
    }

    fun hideEmptyPhotoWarning() {
        findViewById<RelativeLayout>(R.id.navigation_bar_backroud_disable).visibility = View.GONE
        findViewById<View>(R.id.empty_case_image_popup_cnt).visibility = View.GONE
        photoWarningPopupVisible = false
    }

    fun showEmptyPhotoWarning() {
        findViewById<RelativeLayout>(R.id.navigation_bar_backroud_disable).visibility =
            View.VISIBLE
        findViewById<View>(R.id.empty_case_image_popup_cnt).visibility = View.VISIBLE
        photoWarningPopupVisible = true
    }

    /**
     * Reached only when the next button is active, so the age text is non-empty here. Ages below 4
     * get an error message. Otherwise an empty photo list brings up the warning popup. The list
     * size includes empty padding slots added by showImages.
     */
    fun nextStep() {
        if (currAge.text.toString().toInt() >= 4) {
            if (AppManager.cameraPhotos.size > 0) {
                openNextStep()
            } else {
                showEmptyPhotoWarning()
            }
        } else {
            val instanse = AppManager.instance
            if (instanse != null) {
                instanse.showMessege(this, getString(R.string.age_error))
            }
        }
    }

    /**
     * Overwrites personal_data, anamnesis_text and share in the shared case object that
     * loadPatientInfo reads, then opens the examination step. Age and pregnancy are stored as the
     * fields' current text.
     */
    fun openNextStep() {
        var currPerson: JSONObject = JSONObject()
        currPerson.put("age", currAge.text)
        currPerson.put("gender", currPersonGender.toLowerCase())
        currPerson.put("pregnancy", currPreagnancy.text)
        AppManager.currCaseData.put("personal_data", currPerson)
        AppManager.currCaseData.put("anamnesis_text", currExaminationTxt)
        if (isShare.isChecked()) {
            AppManager.currCaseData.put("share", 1)
        } else {
            AppManager.currCaseData.put("share", 0)
        }
        val intent = Intent(this, YourCaseExaminationEditActivity::class.java)
        startActivity(intent)
    }

    /**
     * Passes the current text and gender so the suggestion screen can start from them. Its result
     * comes back through onActivityResult.
     */
    fun openExaminationSuggestion() {
        openedExaminationSuggestion = true
        var intent = Intent(this, SuggestExaminationsActivity::class.java)
        intent.putExtra("exam_txt", currExaminationTxt)
        intent.putExtra("gender", currPersonGender.toLowerCase())
        startActivityForResult(intent, 1)
    }

    /**
     * Hides the soft keyboard 500 ms after resuming. A null current focus throws inside the try
     * and is ignored, so the keyboard is simply left alone.
     */
    override fun onResume() {
        super.onResume()
        // Hide the soft keyboard shortly after the screen resumes
        Handler().postDelayed(fun() {
            Thread(Runnable {
                runOnUiThread {
                    try {
                        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                            .hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
                    } catch (e: Exception) {
                    }
                }
            }).start()
        }, 500)
    }

    /**
     * Removes the pending timeout and releases the recognizer before the screen goes away.
     */
    override fun onDestroy() {
        currHandler?.removeCallbacks(cancelMicrophone)
        speechRecognizer?.destroy()
        speechRecognizer = null
        isListning = false
        super.onDestroy()
    }

    /**
     * Without camera permission this requests it (code 1) and lets onRequestPermissionsResult open
     * the photo screen. Otherwise it opens the photo screen directly with request code 0.
     */
    fun openCamera() {
        var writePermission =
            ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA), 1
            )
        } else {
            var intent = Intent(this, CasePhotoActivity::class.java)
            startActivityForResult(intent, 0)
        }
    }


    /**
     * Tells results apart by their extras, not by request code. A camera_result extra refreshes
     * the photo list. Any other non-null result is read as suggestion text. A null result, for
     * example when the user leaves without choosing, changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null) {
            if (data.hasExtra("camera_result")) {
                showPhotoItems()
            } else {
                currExaminationTxt = data.getStringExtra("suggest_examination_txt") as String
                // The highlight request is delayed by 100 ms instead of being made inline with the
                // result.
                Handler().postDelayed(
                    {
                        setDiagnoseDescritpionText(currExaminationTxt)
                    }, 100)
                if(currExaminationTxt!!.length > 0 && currAge.text!!.length > 0){
                    nextBtn.visibility = View.VISIBLE
                    nextBtn.setTextColor(Color.parseColor("#007BFF"))
                    isNextAvilble = true
                }else{
                    nextBtn.setTextColor(Color.parseColor("#A4B2BD"))
                    isNextAvilble = false
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
