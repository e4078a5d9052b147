/*
 * Lets a user assemble suggested diagnoses for a patient, along with examination factors and
 * per-image findings, and then post them in one request. onCreate seeds the diagnosis, factor and
 * image lists from intent extras (optionally from an existing own opinion) and binds each list to
 * an adapter. Fragment, adapter and child-activity callbacks then mutate those same lists by
 * position and refresh their adapters. onDiagnosisSubmit serialises the lists into one payload.
 * onCreate has to run first, because the lateinit adapters that the callbacks touch are created
 * there.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Switch

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters.OpinionsImagesInfoAdapter
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters.SuggestedDiagnosisDetectedExaminationsListAdapter
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters.SuggestedDiagnosisListAdapter
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components.ExaminationItemEdit
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Models.Diagnosis
import com.evvara.terramedicum.Models.Factor
import com.evvara.terramedicum.Models.ImageOpinionFindingItem
import com.evvara.terramedicum.Models.ImageOpinionItem
import com.evvara.terramedicum.Models.SuggestDiagnosItem
import com.evvara.terramedicum.Utils.Components.MuliDisableRoundedButton
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.NonScrollListView
import com.evvara.terramedicum.Utils.Components.OpenSansRegularTextView
import com.evvara.terramedicum.Utils.fragments.DiagnosesListFragment
import com.evvara.terramedicum.Utils.fragments.OpinionImageFindingsListFragment

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements the edit, click and fragment listener interfaces so that the list adapters, the
 * diagnoses fragment and the image findings fragment can all report back to this activity.
 */
class DiagnosisSuggestActivity: BaseActivity(), ExaminationItemEdit, View.OnClickListener, DiagnosesListFragment.DiagnosesListFragmentListener, OpinionImageFindingsListFragment.OpinionImageListFragmentListener {

    lateinit var patientID : String
    lateinit var patientGender : String
    /**
     * diagnosis and selectedDiagnosis are parallel lists. They are appended together in onCreate
     * and onDiagnosisSelect and removed together by index in onDiagnoseItemRemove, so the same
     * index must refer to the same diagnosis in both.
     */
    private val diagnosis = ArrayList<SuggestDiagnosItem>()
    private val selectedDiagnosis = ArrayList<Diagnosis>()
    lateinit var opinionsList: NonScrollListView
    lateinit var imageOpinionsList: NonScrollListView

    lateinit var currAdapter: SuggestedDiagnosisListAdapter
    /**
     * Holds the text returned by SuggestExaminationsActivity. It is sent back to that activity as
     * exam_txt and posted as anamnesis_text on submit; it stays empty until a result arrives.
     */
    private var  currSelectedExaminationTxt  = ""
    lateinit var currList : ListView
    lateinit var currExaminationDetectedListAdapter: SuggestedDiagnosisDetectedExaminationsListAdapter
    /**
     * Factors shown in the examination list. They come from the own opinion, are appended from
     * comment API results, are edited by index through the ExaminationItemEdit callbacks, and the
     * whole list is posted as anamnesis.
     */
    var detectedtList:  ArrayList<Factor> = ArrayList<Factor>()
    private var imagesList = ArrayList<ImageOpinionItem>()
    lateinit var currImageAdapter: OpinionsImagesInfoAdapter
    lateinit var fromActivity:String
    /**
     * Set only by the image row click listener; -1 means no row is waiting for findings, so a
     * findings result is ignored.
     */
    var selectedImageIndex = -1
    /**
     * Tracks which factor row has its measure editor open, with -1 when none is open; it changes
     * only through onExaminationItemMeasureEdit.
     */
    var selectedMesureItemIndex = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diagnosis_suggest)

        patientID = intent.getStringExtra("patient_id")
        patientGender = intent.getStringExtra("gender")

        // Stays null when own_opinion is an empty string, which later tells the image loop not to
        // look for saved findings.
        var ownOpinionJsn : JSONObject? = null
        val ownOpinion = intent.getStringExtra("own_opinion")
        if (ownOpinion.length > 0){
            ownOpinionJsn = JSONObject(ownOpinion)
            // An empty JSON array serialises as "[]", two characters, so this length check skips
            // empty diagnosis arrays. Diagnoses loaded here are marked uneditable, and each one is
            // built into both parallel lists from the same JSON object.
            if (ownOpinionJsn.has("diagnoses") && ownOpinionJsn.getString("diagnoses").length>2){
                val currDiagnosis = ownOpinionJsn.getJSONArray("diagnoses")
                for (i in 0..currDiagnosis.length() - 1) {
                    val diagnose =  SuggestDiagnosItem(currDiagnosis.get(i) as JSONObject)!!
                    diagnose.setUneditble(true)
                    diagnosis.add(diagnose)
                    selectedDiagnosis.add(Diagnosis(currDiagnosis.get(i) as JSONObject))
                }
            }
            // The switch is only turned on when the key exists, is non-empty and reads as 1;
            // otherwise it keeps its layout state.
            if (ownOpinionJsn.has("anonymous") && ownOpinionJsn.getString("anonymous").length>0  && ownOpinionJsn.getInt("anonymous") == 1 ) {
                val mSwitch = this.findViewById<Switch>(R.id.opinion_anonymous_switch_data)
                mSwitch.isChecked = true
            }
            // anamnesis takes precedence: orders are read only when the anamnesis key is absent
            // altogether. A present but empty anamnesis array therefore still blocks orders.
            if (ownOpinionJsn.has("anamnesis"))  {
                val anamnesis = ownOpinionJsn.getJSONArray("anamnesis")
                if (anamnesis.length() > 0){
                    for (i in 0..anamnesis.length() - 1) {
                        val currObj = anamnesis.getJSONObject(i)
                        val  factor = Factor(currObj)
                        detectedtList.add(factor)
                    }
                }
            }else if (ownOpinionJsn.has("orders") ){
                val orders = ownOpinionJsn.getJSONArray("orders")
                if (orders.length() > 0){
                    for (i in 0..orders.length() - 1) {
                        val currObj = orders.getJSONObject(i)
                        // Order entries are built with the extra "dr_lex" argument to Factor,
                        // unlike anamnesis entries.
                        val  factor = Factor(currObj, "dr_lex")
                        detectedtList.add(factor)
                    }
                }
            }
        }
        // The images extra is a JSON array of image identifiers, each wrapped as an
        // ImageOpinionItem; when an own opinion exists, it is expected to carry an images array of
        // entries keyed by "image".
        val imagesDataStr = intent.getStringExtra("images")
        val imagesData = JSONArray(imagesDataStr)
        for (i in 0..imagesData.length() - 1) {
            val imageTitle = imagesData.get(i).toString()
            val currImageOpinionObj = ImageOpinionItem(imageTitle)
            if (ownOpinionJsn != null){
                val ownOpinionImages = ownOpinionJsn.getJSONArray("images")
                for (j in 0..ownOpinionImages.length() - 1) {
                    val currOpinionImage = ownOpinionImages.get(j) as JSONObject
                    // An own-opinion entry matching this identifier has its factors converted into
                    // findings. If several entries match, each setData call replaces the previous
                    // one, so the last match wins.
                    if (currOpinionImage.getString("image") == imagesData.get(i).toString()){
                        val factors = currOpinionImage.getJSONArray("factors")
                        val findings = ArrayList<ImageOpinionFindingItem>()
                        for (z in 0..factors.length() - 1) {
                            findings.add(ImageOpinionFindingItem(factors.get(z) as JSONObject))
                        }
                        currImageOpinionObj.setData(findings)
                    }
                }
            }
            imagesList.add(currImageOpinionObj)
        }

        fromActivity = intent.getStringExtra("from_activity")
        val addIamge = this.findViewById<ImageView>(R.id.curr_suspected_diagnosis_edit_add)
        addIamge?.setOnClickListener(this)
        opinionsList = this.findViewById<NonScrollListView>(R.id.curr_patient_findings_list_info)
        // The adapter is given the activity's own diagnosis list, so it and the removal and add
        // paths below share that list.
        currAdapter = SuggestedDiagnosisListAdapter(this, diagnosis)
        opinionsList.adapter = currAdapter

        val suggestExaminationBtn = this.findViewById<RelativeLayout>(R.id.suggest_examination_layout)
        suggestExaminationBtn?.setOnClickListener(this)

        val backArrow = this.findViewById<ImageView>(R.id.back_arrow_suspected_diagnosis_edit)
        backArrow?.setOnClickListener(this)

        val submitBtn = this.findViewById<MuliDisableRoundedButton>(R.id.curr_suspected_diagnosis_submit_suggestions)
        submitBtn?.setOnClickListener(this)
        currList = findViewById<ListView>(R.id.suggest_detected_examininations_list)
        currExaminationDetectedListAdapter = SuggestedDiagnosisDetectedExaminationsListAdapter(this, detectedtList)
        currList.adapter = currExaminationDetectedListAdapter
        // The image list view and currImageAdapter are only set up when at least one image exists.
        // Without images no click listener is attached, selectedImageIndex stays -1, and
        // onOpinionImageFindingsSelect never reaches the uninitialised adapter.
        if (imagesList.size > 0){
            imageOpinionsList = this.findViewById<NonScrollListView>(R.id.curr_opinon_images_description_list)
            currImageAdapter = OpinionsImagesInfoAdapter(this, imagesList)
            imageOpinionsList.adapter = currImageAdapter

            imageOpinionsList.setOnItemClickListener(object : AdapterView.OnItemClickListener {

                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    selectedImageIndex = position
                    // Opens the findings selector over the root view, seeded with this row's
                    // current findings string and the patient gender; the chosen findings come
                    // back through onOpinionImageFindingsSelect.
                    AppManager.getInstance()?.showImageOpinionSelectList(this@DiagnosisSuggestActivity, R.id.suspected_diagnoseis_root, imagesList[position].getDataString(), patientGender)

                }
            })
        }
        // Reveals the sections at once when editing an existing opinion; for a new one they stay
        // as the layout defines until the first diagnosis is picked.
        if (ownOpinion.length > 0){
            showSuggetiondata()
        }

    }

    /**
     * Replaces the findings of the row recorded by the last image click, then redraws the image
     * list; a null result or no recorded row leaves everything unchanged.
     */
    override fun onOpinionImageFindingsSelect(currData: java.util.ArrayList<ImageOpinionFindingItem>?){
        if (currData != null){
            if (selectedImageIndex != -1){
                imagesList[selectedImageIndex].setData(currData)
                currImageAdapter.notifyDataSetChanged()
            }
        }
    }
    /**
     * The request code is not checked, so any RESULT_OK result is read as the examination text.
     * The reload is posted to run 100 ms later on the current thread's looper.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            currSelectedExaminationTxt = data!!.getStringExtra("suggest_examination_txt") as String
            Handler().postDelayed({
                loadInfoFromComment(currSelectedExaminationTxt)
            }, 100)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A non-empty comment becomes the left-aligned section title, and an empty one restores the
     * centred default label. Either way the comment is posted to suggest_opinion_comment, and the
     * response is handed to adaptCommentResult.
     */
    fun loadInfoFromComment(comment :String){
        val postData = JSONObject()
        val addictionalParams = JSONObject()

        if (comment.length > 0){
            val currTxt = this.findViewById<OpenSansRegularTextView>(R.id.suspected_diagnoseis_item_title_text)
            currTxt.gravity = Gravity.LEFT
            currTxt.text = comment
        }
        else{
            val currTxt = this.findViewById<OpenSansRegularTextView>(R.id.suspected_diagnoseis_item_title_text)
            currTxt.gravity = Gravity.CENTER
            currTxt.text = getString(R.string.suggested_examinations)
        }
        postData.put("comment", comment)
        addictionalParams.put("loadingText", "")
        AppManager.getApiController().post("suggest_opinion_comment", this, R.id.suspected_diagnoseis_root, postData, addictionalParams, { result ->
            adaptCommentResult(result!!)
        })
    }

    /**
     * Returned factors are appended, not replacing the existing ones. For example, two existing
     * factors plus three returned gives five rows, and a repeated comment adds its factors again.
     */
    fun adaptCommentResult(response: JSONObject) {
        if (response.has("array")){
            val currDetectedList = response.getJSONArray("array")

            for (i in 0..currDetectedList.length() - 1) {
                val  factor = Factor(currDetectedList.get(i) as JSONObject)
                detectedtList.add(factor)
            }
            currExaminationDetectedListAdapter.setElements(detectedtList)
        }
    }

    /**
     * Removes the same index from both parallel lists and from the adapter. When the last
     * diagnosis goes, this undoes showSuggetiondata: the submit button is restyled as inactive and
     * the sections are hidden.
     */
    fun onDiagnoseItemRemove(position: Int) {
        diagnosis.removeAt(position)
        selectedDiagnosis.removeAt(position)
        currAdapter.removeNewItem(position)
        if (diagnosis.size == 0){
            val disabledBtn = this.findViewById<Button>(R.id.curr_suspected_diagnosis_submit_suggestions)
            disabledBtn.background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_inactive)
            val desclaimer  = this.findViewById<MuliRegularTextView>(R.id.suspected_diagnose_disclaimer)
            desclaimer.visibility = View.VISIBLE
            val topTitle  = this.findViewById<OpenSansRegularTextView>(R.id.suspected_diagnoseis_item_title_text)
            topTitle.visibility = View.GONE
            val examinationsList  = this.findViewById<ListView>(R.id.suggest_detected_examininations_list)
            examinationsList.visibility = View.GONE
            val suggestExamDescription  = this.findViewById<RelativeLayout>(R.id.suggest_examination_layout)
            suggestExamDescription.visibility = View.GONE
            val currImageDesc = this.findViewById<NonScrollListView>(R.id.curr_opinon_images_description_list)
            currImageDesc.visibility = View.GONE
            val opinionSwich = this.findViewById<ConstraintLayout>(R.id.curr_opinion_swich_cnt)
            opinionSwich.visibility = View.GONE
        }
    }

    /**
     * -1 means no row is being edited. Setting the answer also flags it as answered, which the
     * factor objects then report through getisAnswerSet.
     */
    override fun setExaminationAnswer(editPosition: Int, answer: String, isNormal: Int, addAnswerParams: JSONObject?) {
        if(editPosition != -1) {
            detectedtList[editPosition].setAnswer(answer)
            detectedtList[editPosition].setIsNormal(isNormal)
            detectedtList[editPosition].setisAnswerSet(true)
        }
    }

    /**
     * Stores the raw answer value at the edited index; -1 is ignored, as in setExaminationAnswer.
     */
    override fun setExaminationAnswerVal(editPosition: Int, answerVal: String) {
        if(editPosition != -1) {
            detectedtList[editPosition].setAnswerVal(answerVal)
        }
    }

    /**
     * The list is replaced by whatever AppManager returns for this index and answer, and the
     * adapter is pointed at the new list.
     */
    override fun onExaminationItemRemove(editPostion: Int, currEditItemAnswer: Int) {
        detectedtList =  AppManager.getInstance()?.changeFactorItemDeleted(editPostion, currEditItemAnswer, detectedtList)!!
        currExaminationDetectedListAdapter.setElements(detectedtList)
    }

    /**
     * Only an isOpen of 1 records the position; any other value clears it to -1.
     */
    override fun onExaminationItemMeasureEdit(position: Int, isOpen: Int) {
        if (isOpen == 1){
            selectedMesureItemIndex = position
        }else{
            selectedMesureItemIndex = -1
        }
    }

    /**
     * Hands the live list to the diagnoses fragment, not a copy.
     */
    override  fun getDiagnosisSelectedList(): ArrayList<Diagnosis> {
        return selectedDiagnosis
    }

    /**
     * Only the first selected diagnosis is taken; any further entries are ignored, and an empty
     * list changes nothing. The sections are revealed before the new row is added to both parallel
     * lists and to the adapter.
     */
    override  fun onDiagnosisSelect(diagnoses: ArrayList<Diagnosis>) {
        if (diagnoses.size > 0){
            showSuggetiondata()
            val json = diagnoses[0].getJSON()
            val currDiagnosis =  SuggestDiagnosItem(json)!!
            diagnosis.add(currDiagnosis)
            selectedDiagnosis.add(diagnoses[0])
            currAdapter.addNewItem(currDiagnosis)
        }
    }

    /**
     * Styles the submit button as active and shows the title, examination list,
     * suggest-examination row, anonymity switch and image list.
     */
    fun showSuggetiondata() {
        val disabledBtn = this.findViewById<Button>(R.id.curr_suspected_diagnosis_submit_suggestions)
        disabledBtn.background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_blue)
        val desclaimer  = this.findViewById<MuliRegularTextView>(R.id.suspected_diagnose_disclaimer)
        desclaimer.visibility = View.GONE
        val topTitle  = this.findViewById<OpenSansRegularTextView>(R.id.suspected_diagnoseis_item_title_text)
        topTitle.visibility = View.VISIBLE
        val examinationsList  = this.findViewById<ListView>(R.id.suggest_detected_examininations_list)
        examinationsList.visibility = View.VISIBLE
        val suggestExamDescription  = this.findViewById<RelativeLayout>(R.id.suggest_examination_layout)
        suggestExamDescription.visibility = View.VISIBLE
        val opinionSwich = this.findViewById<ConstraintLayout>(R.id.curr_opinion_swich_cnt)
        opinionSwich.visibility = View.VISIBLE
        val currImageDesc = this.findViewById<NonScrollListView>(R.id.curr_opinon_images_description_list)
        currImageDesc.visibility = View.VISIBLE

    }

    /**
     * Routes clicks by view id; the back arrow goes straight to the base back handling.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.curr_suspected_diagnosis_edit_add -> {
                openDiagnosisActivity()
            }
            R.id.suggest_examination_layout -> {
                openDiagnoseItemExamination()
            }
            R.id.back_arrow_suspected_diagnosis_edit -> {
                super.onBackPressed()
            }
            R.id.curr_suspected_diagnosis_submit_suggestions -> {
                onDiagnosisSubmit()

            }
        }
    }

    /**
     * With no diagnoses the method returns without posting anything, so the submit button has no
     * effect while it shows the inactive style.
     */
    fun onDiagnosisSubmit(): Boolean {
        if (diagnosis.size ==  0){
            return true
        }
        var allSelected = true
        if (detectedtList.size - 1 >= 0){
            for (i in 0..detectedtList.size - 1) {
                if (detectedtList[i].getisAnswerSet() && i != detectedtList.size - 1 ){
                    continue
                }else{
                    allSelected = false
                    break
                }
            }
        }
        // The payload carries the patient id, the examination text and every diagnosis serialised
        // in list order.
        val postData = JSONObject()
        postData.put("patient", patientID)
        postData.put("anamnesis_text", currSelectedExaminationTxt)
        val diagnosisArr =  ArrayList<JSONObject>()
        for (i in 0..diagnosis.size - 1) {
            diagnosisArr.add(diagnosis[i].getJSON())
        }
        postData.put("diagnoses", diagnosisArr)

        // The images key is sent only when images exist, and images without findings are left out.
        // For example, three images with findings on one of them produce an array with one entry.
        if (imagesList.size > 0){
            val imagesArray = ArrayList<JSONObject>()
            for (i in 0..imagesList.size - 1) {
                val currFindingsList = imagesList[i].getData()
                if (currFindingsList.size > 0){
                    val currImageObj = JSONObject()
                    currImageObj.put("image",imagesList[i].getImage())
                    val factorsJsonArray = JSONArray()
                    for (j in 0..currFindingsList.size - 1) {
                        factorsJsonArray.put(currFindingsList.get(j).getJson())
                    }
                    currImageObj.put("factors",factorsJsonArray)
                    imagesArray.add(currImageObj)
                }
            }
            postData.put("images", imagesArray)
        }
        // The anonymity flag is sent as 1 or 0 taken from the switch state at submit time.
        val mSwitch = this.findViewById<Switch>(R.id.opinion_anonymous_switch_data)
        if (mSwitch.isChecked){
            postData.put("anonymous", 1)
        }else{
            postData.put("anonymous", 0)
        }
        // Every factor is sent as anamnesis, whether or not it has an answer set.
        val factorsArray = ArrayList<JSONObject>()
        for (z in 0..detectedtList.size - 1) {
            factorsArray.add(detectedtList.get(z).getJSON())
        }
        postData.put("anamnesis", factorsArray)
        val addictionalParams = JSONObject()
        addictionalParams.put("loadingText", "")
        // After the post responds, the app returns to NavigationBarActivity on the your_opinions
        // tab, clearing activities above it, and this one finishes. The method itself returns true
        // before the response arrives.
        AppManager.getApiController().post("suggest_second_opinion", this, R.id.suspected_diagnoseis_root, postData, addictionalParams, { result ->
            val intent = Intent(this, NavigationBarActivity::class.java)
            intent.putExtra("from_activity", fromActivity)
            intent.putExtra("to_tab", "your_opinions")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivityForResult(intent, 0)
            finish()
        })
        return true
    }

    /**
     * Opens the diagnoses list fragment over the root view for this patient; picks come back
     * through onDiagnosisSelect, and the fragment reads current picks via
     * getDiagnosisSelectedList.
     */
    fun openDiagnosisActivity() {
        AppManager.getInstance()?.showDiagnosesList(this, R.id.suspected_diagnoseis_root, 1, true, patientID)
    }

    /**
     * Sends the current examination text and the lower-cased gender; the text the user returns
     * lands in onActivityResult.
     */
    fun openDiagnoseItemExamination(){
        val intent = Intent(this, SuggestExaminationsActivity::class.java)
        intent.putExtra("exam_txt", currSelectedExaminationTxt)
        val gender = patientGender.toLowerCase()
        intent.putExtra("gender", gender)
        startActivityForResult(intent, 0)
    }

}
