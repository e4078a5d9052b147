/*
 * Shows one patient case loaded from the server: anamnesis factors, the case owner's profile,
 * second opinions, images and, for closed cases, the final diagnoses. onResume posts
 * "load_patient", and its callback stores the response in patientData and calls drawInfo, which
 * rebuilds every list, adapter and image pager from that JSON. All taps go through onClick, and
 * most of them are ignored while isPopUpActive is true; removeOpinion sets that flag and
 * closeRemoveOpinionPopup clears it. When the case is opened from "your_cases" or by its owner,
 * extra controls appear. suggestDiagnosis then either opens a diagnoses list, whose selection
 * comes back through onDiagnosisSelect and closes the case, or starts DiagnosisSuggestActivity.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.viewpager.widget.ViewPager

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.DrLex.DrLexActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters.OpinionsListAdapter
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.SecondOponion.Adapters.PatientImagesPagerAdapter
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Models.AccountAddInfoItem
import com.evvara.terramedicum.Models.Diagnosis
import com.evvara.terramedicum.Models.Factor
import com.evvara.terramedicum.Models.OpinionItem
import com.evvara.terramedicum.Models.PatientItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularRoundedButton
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.NonScrollExpandableListView
import com.evvara.terramedicum.Utils.Components.OpenSansRegularTextView
import com.evvara.terramedicum.Utils.Components.ProfileImageView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView
import com.evvara.terramedicum.Utils.fragments.DiagnosesListFragment

import example.javatpoint.com.kotlincustomlistview.FactorListExpandableAdapter

import org.json.JSONObject

/**
 * The activity is its own click listener for every registered view, and the diagnoses list
 * callback target used by suggestDiagnosis.
 */
class PatientFullViewActivity : BaseActivity(), View.OnClickListener, DiagnosesListFragment.DiagnosesListFragmentListener {
    /**
     * Factor list adapter created in drawInfo; the QR dialog listeners only ask it to redraw.
     */
    private var adapeter: FactorListExpandableAdapter? =null
    /**
     * Anamnesis factors whose deleted value is 0 or less; drawInfo replaces this list on every
     * load.
     */
    private var answers=ArrayList<Factor>()
    /**
     * Opinions parsed from the latest response; the opinions group click handler checks its size.
     */
    private var opinions=ArrayList<OpinionItem>()
    /**
     * Image URLs from the latest response; drawInfo refills it, and suggestDiagnosis passes it on
     * as a string.
     */
    private var imagesList=ArrayList<String>()
    /**
     * Read from the "patient_id" intent extra and sent as "patient" to load_patient and
     * remove_second_opinion, and as an extra to DiagnosisSuggestActivity.
     */
    lateinit var patientID:String
    /**
     * True while the opinion removal popup is shown. onClick then skips every action except the
     * popup's own submit and close buttons.
     */
    var isPopUpActive = false
    /**
     * Set only by removeOpinion; submitRemoveOpinionPopup reads it, so the popup must have been
     * opened through removeOpinion first.
     */
    lateinit var removedOpinionItem:OpinionItem
    lateinit var opinionsList: ExpandableListView
    lateinit var quarScanerImg: ImageView
    lateinit var editExaminationBody: MuliRegularTextView
    lateinit var continueWithDrLexBtn: Button
    /**
     * Latest "load_patient" response; openImageFullView and suggestDiagnosis read it, so they rely
     * on at least one successful load.
     */
    lateinit var patientData:JSONObject
    lateinit var currPatientGeneralInfo: PatientItem
    private var currOpinionsAdapeter: OpinionsListAdapter? =null
    /**
     * Set by continueDrLex so the next onResume clears it and posts load_patient once more.
     */
    var reloadAfterResume=false
    lateinit var fromActivity:String
    /**
     * userObj and ownerId are assigned only when the response contains "user".
     */
    lateinit var userObj: AccountAddInfoItem
    lateinit var ownerId: String
    /**
     * Reads both intent extras before super.onCreate. Views are looked up and a few listeners set
     * here, but no data is loaded; onResume triggers the first load. The QR image and the DrLex
     * button get click listeners only later, in drawInfo.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        patientID = intent.getStringExtra("patient_id")
        fromActivity=intent.getStringExtra("from_activity")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patient_full_view)
        findViewById<ImageView>(R.id.back_arrow_patient_full_info).setOnClickListener(this)
        findViewById<ImageView>(R.id.curr_patient_full_info_close_images_full_view).setOnClickListener(this)
        findViewById<ImageView>(R.id.opinion_remove_close_btn).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.opinion_remove_btn_txt_cnt).setOnClickListener(this)
        quarScanerImg=findViewById(R.id.curr_patient_full_info_quar_scaner)
        editExaminationBody=findViewById(R.id.curr_patient_case_edit_body)
        continueWithDrLexBtn=findViewById(R.id.curr_patient_full_info_continue_dr_lex)
        ViewCompat.setNestedScrollingEnabled(findViewById<View>(R.id.patient_full_info_root),true)

    }

    /**
     * Posts "load_patient" for patientID. The response is used only when it has an "anamnesis"
     * key; otherwise the current display stays as it was. A null response fails on the !! check.
     */
    fun loadPatientFullData(){
        val params = JSONObject()
        params.put("patient", patientID)
        val extras=JSONObject()
        extras.put("loadingText", "")
        AppManager.apiController.post("load_patient",this , R.id.patient_full_info_scroll_root, params,extras) {
            if (it?.has("anamnesis")!!) {
                // Stored before drawInfo runs, because drawInfo and the later click handlers read
                // patientData instead of the callback argument.
                patientData = it as JSONObject
                    drawInfo()
            }
        }
    }

    /**
     * Hides the full-screen image overlay. Its visibility is the state that openImageFullView
     * checks before opening, and that onClick checks to block the QR and back actions.
     */
    fun closeImageFullView(){
        findViewById<ConstraintLayout>(R.id.curr_patient_full_info_images_full_cnt).visibility = View.GONE
    }

    /**
     * Makes the scroll root visible again, because suggestDiagnosis hides it before leaving the
     * screen. Then it loads. When reloadAfterResume is set, the flag is cleared and a second
     * load_patient request is posted.
     */
    override fun onResume() {
        findViewById<NestedScrollView>(R.id.patient_full_info_root).visibility = View.VISIBLE
        loadPatientFullData()
        if (reloadAfterResume){
            reloadAfterResume=false
            loadPatientFullData()
        }
        super.onResume()
    }

    /**
     * Opens the overlay only if it is currently GONE. It scrolls the root to the top, sizes the
     * overlay to the display's pixel width and height, and reads the images from patientData into
     * a local list. showPos must be below the image count, or dots[showPos] throws. Example: with
     * 3 images and showPos 2, dots 0 and 1 are inactive, dot 2 is active, and the pager scrolls to
     * page 2.
     */
    fun openImageFullView(showPos:Int){
        if (findViewById<ConstraintLayout>(R.id.curr_patient_full_info_images_full_cnt).visibility == View.GONE) {
            findViewById<NestedScrollView>(R.id.patient_full_info_root).scrollTo(0, 0)
            findViewById<ConstraintLayout>(R.id.curr_patient_full_info_images_full_cnt).visibility = View.VISIBLE
            val displaymetrics = resources.displayMetrics
            findViewById<ConstraintLayout>(R.id.curr_patient_full_info_images_full_cnt).layoutParams = ConstraintLayout.LayoutParams(displaymetrics.widthPixels, displaymetrics.heightPixels)
            val imgPager = findViewById<ViewPager>(R.id.curr_patient_full_info_image_full_size_pager)
            val sliderDotspanel = findViewById<LinearLayout>(R.id.curr_patient_full_info_full_size_dots)
            // This local list shadows the imagesList field, so the field is not changed here.
            val imagesList=ArrayList<String>()
            if (patientData.has("images")) {
                val images = patientData.getJSONArray("images")
                (0 until images.length()).mapTo(imagesList) { images.getString(it) }
            }
            // With no images, the else branch hides both the pager and the dots panel.
            if (imagesList.size > 0) {
                val imgAdapter = PatientImagesPagerAdapter(this, imagesList,"full")
                imgPager.adapter = imgAdapter
                val dotscount = imgAdapter.getCount()
                val dots = ArrayList<ImageView>()
                // Clearing the panel keeps earlier dots from piling up when the overlay is opened
                // more than once.
                sliderDotspanel.removeAllViews()

                for (i in 0 until dotscount) {
                    dots.add(ImageView(this))
                    dots[i].setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.image_nonactive_dot))
                    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // Margins are set in raw pixels, not dp.
                    params.setMargins(8, 0, 8, 0)
                    sliderDotspanel.addView(dots[i], params)
                }

                dots[showPos].setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.image_active_dot))
                // Removes listeners from earlier opens, which still refer to older dots lists.
                imgPager.clearOnPageChangeListeners()
                imgPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(arg0: Int) {
                    }

                    override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {
                    }

                    // Resets every dot to inactive, then marks the selected page. Example: moving
                    // from page 0 to page 1 leaves only dots[1] active.
                    override fun onPageSelected(position: Int) {
                        for (i in 0 until dotscount) {
                            dots[i].setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.image_nonactive_dot))
                        }
                        dots[position].setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.image_active_dot))
                    }
                })
                // With showPos 0 on a pager already at page 0, no page change fires, so the dot
                // set above is what marks the start.
                imgPager.setCurrentItem(showPos, true)
            } else {
                imgPager.visibility = View.GONE
                sliderDotspanel.visibility = View.GONE
            }
        }
    }

    /**
     * Rebuilds the whole screen from patientData and returns true; true is its only return value.
     * Anamnesis and "opinions" are read with getJSONArray, which throws JSONException if the key
     * is missing. The "user" and "images" keys are checked first.
     */
    fun drawInfo():Boolean{
        answers=ArrayList()
        opinions=ArrayList()
        imagesList=ArrayList()
        val anamnesis = patientData.getJSONArray("anamnesis")
        for (index in 0 until anamnesis.length()) {
            val curFactor = Factor(anamnesis.getJSONObject(index))
            // Example: a factor with deleted 1 is skipped, and one with deleted 0 is shown.
            if (curFactor.deleted<=0){
                answers.add(curFactor)
            }
        }
        if (patientData.has("user")){
            val userData=patientData.getJSONObject("user")
            userObj=AccountAddInfoItem(userData,this)
            ownerId=userObj.id
            val currUserId= AppManager.prefs.userId
            val isOwner= userObj.id==currUserId
            findViewById<ProfileImageView>(R.id.curr_patient_full_info_profile_picture).visibility=View.VISIBLE
            findViewById<StandartRegularTextView>(R.id.curr_patient_full_info_profile_person_name).visibility=View.VISIBLE
            // The specialization view is shown only for a non-empty speciality; otherwise it keeps
            // its layout visibility.
            if (userObj.speciality.length>0){
                findViewById<OpenSansRegularTextView>(R.id.curr_patient_full_info_profile_person_specialization).visibility=View.VISIBLE
                findViewById<OpenSansRegularTextView>(R.id.curr_patient_full_info_profile_person_specialization).text=userObj.speciality
            }
            findViewById<ProfileImageView>(R.id.curr_patient_full_info_profile_picture).setImg(userObj.id,userObj,25)
            findViewById<StandartRegularTextView>(R.id.curr_patient_full_info_profile_person_name).text = userObj.name
        }

        // The filtered factor list is handed to AppManager after filtering, so deleted factors are
        // not included.
        AppManager.setCurrPatientAnamnesis(answers)
        val opinionsArray = patientData.getJSONArray("opinions")
        for (index in 0 until opinionsArray.length()) {
            val curOpinionItem = OpinionItem(opinionsArray.getJSONObject(index),this)
            opinions.add(curOpinionItem)
        }
        // The field is reset and refilled here; suggestDiagnosis later sends it as the "images"
        // extra.
        imagesList=ArrayList()
        if (patientData.has("images")) {
            val images = patientData.getJSONArray("images")
            (0 until images.length()).mapTo(imagesList) { images.getString(it) }
        }
        val imgPager = findViewById<ViewPager>(R.id.curr_patient_full_info_image_pager)
        val sliderDotspanel = findViewById<LinearLayout>(R.id.curr_patient_full_info_dots)
        // Dots are cleared on each draw. The panel is made INVISIBLE, which keeps its space, when
        // there is at most one image. Example: with 1 image, the pager shows it with one hidden
        // dot; with 0 images, the else branch below sets both views to GONE.
        sliderDotspanel.removeAllViews()
        if (imagesList.size <= 1){
            findViewById<LinearLayout>(R.id.curr_patient_full_info_dots).visibility=View.INVISIBLE
        }
        if (imagesList.size > 0) {
            val imgAdapter = PatientImagesPagerAdapter(this, imagesList)
            imgPager.adapter = imgAdapter
            val dotscount = imgAdapter.getCount()
            val dots = ArrayList<ImageView>()

            for (i in 0 until dotscount) {
                dots.add(ImageView(this))
                dots[i].setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.image_nonactive_dot))
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.setMargins(8, 0, 8, 0)
                sliderDotspanel.addView(dots[i], params)
            }

            // The pager starts on page 0, so the first dot starts active.
            dots[0].setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.image_active_dot))
            // drawInfo runs on every load, so listeners from earlier loads are removed before the
            // new one is added.
            imgPager.clearOnPageChangeListeners()
            imgPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(arg0: Int) {
                }

                override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {
                }

                override fun onPageSelected(position: Int) {
                    for (i in 0 until dotscount) {
                        dots[i].setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.image_nonactive_dot))
                    }
                    dots[position].setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.image_active_dot))
                }
            })
        } else {
            imgPager.visibility = View.GONE
            sliderDotspanel.visibility = View.GONE
        }
        val myList=findViewById<NonScrollExpandableListView>(R.id.curr_patient_findings_list_info)
        adapeter= FactorListExpandableAdapter(this,answers)
        myList.setAdapter(adapeter);

        // isGroupExpanded gives the state before the tap toggles it. An expanded group shows the
        // down arrow because it is about to collapse. Returning false lets the list expand or
        // collapse as usual.
        myList.setOnGroupClickListener(object : ExpandableListView.OnGroupClickListener {
            override fun onGroupClick(parent: ExpandableListView, v: View,
                                      groupPosition: Int, id: Long): Boolean {
                var showBtn = parent.isGroupExpanded(groupPosition)
                val factorsFullShowDown = v.findViewById<ImageView>(R.id.curr_patient_full_info_factors_full_show_down)
                val factorsFullShowUp = v.findViewById<ImageView>(R.id.curr_patient_full_info_factors_full_show_up)
                if(answers.size>0){
                    if (showBtn) {
                        factorsFullShowUp.visibility = View.GONE
                        factorsFullShowDown.visibility = View.VISIBLE
                    } else {
                        factorsFullShowDown.visibility = View.GONE
                        factorsFullShowUp.visibility = View.VISIBLE
                    }
                }
                return false
            }
        });


        currPatientGeneralInfo= PatientItem(patientData,this,true)
        val patientGenderAge = findViewById<TextView>(R.id.curr_patient_full_info_title_text)
        // Builds gender, a comma, years_old_ru, the age and years_old. A pregnancy above 0 adds a
        // pregnancy part. Example: pregnancy 12 appends ", <pregnancy> 12 <week>".
        var patientGAStr = currPatientGeneralInfo.gender + "," + getString(R.string.years_old_ru) +currPatientGeneralInfo.age+ getString(R.string.years_old)
        if (currPatientGeneralInfo.pregnancy>0) {
            patientGAStr += ", " + getString(R.string.pregnancy)+" "+currPatientGeneralInfo.pregnancy.toString()+" "+getString(R.string.week)
        }
        patientGenderAge.text =""+patientGAStr
        val patientFullActivityPatientCaseHtml = findViewById<TextView>(R.id.curr_patient_case_history_body)
        // The anamnesis text is HTML and is rendered with legacy parsing.
        patientFullActivityPatientCaseHtml.text = HtmlCompat.fromHtml(currPatientGeneralInfo.anamnesisHtml,HtmlCompat.FROM_HTML_MODE_LEGACY)

        opinionsList=findViewById<ExpandableListView>(R.id.curr_patient_full_info_opinions_list_view)
        currOpinionsAdapeter=OpinionsListAdapter(this,opinions)
        opinionsList.setAdapter(currOpinionsAdapeter)

        // Same arrow logic as the factor list, using the opinion row's arrows. view44 is hidden
        // whether the group was expanded or collapsed.
        opinionsList.setOnGroupClickListener(object : ExpandableListView.OnGroupClickListener {
            override fun onGroupClick(parent: ExpandableListView, v: View,
                                      groupPosition: Int, id: Long): Boolean {
                var showBtn = parent.isGroupExpanded(groupPosition)
                val factorsFullShowDown = v.findViewById<ImageView>(R.id.curr_patient_full_info_opinions_full_show_down)
                val factorsFullShowUp = v.findViewById<ImageView>(R.id.curr_patient_full_info_opinions_full_show_up)
                if(opinions.size>0){
                    if (showBtn) {
                        factorsFullShowUp.visibility = View.GONE
                        factorsFullShowDown.visibility = View.VISIBLE
                        findViewById<View>(R.id.view44).visibility=View.GONE
                    } else {
                        findViewById<View>(R.id.view44).visibility=View.GONE
                        factorsFullShowDown.visibility = View.GONE
                        factorsFullShowUp.visibility = View.VISIBLE
                    }
                }
                return false
            }
        });

        // The listener is set on every draw. The button may be hidden just below for closed cases.
        findViewById<MuliRegularRoundedButton>(R.id.curr_patient_full_info_suggest_diagnose).setOnClickListener(this)
        // A "closed" status hides the suggest button and shows the closed block. The diagnoses
        // texts are joined with newlines. Example: diagnoses "A" and "B" give "A\nB" with the
        // plural title closed_cases; a single one uses closed_case.
        if(patientData.getString("status")=="closed"){
            findViewById<MuliRegularRoundedButton>(R.id.curr_patient_full_info_suggest_diagnose).visibility = View.GONE
            findViewById<StandartRegularTextView>(R.id.closed_case_body).visibility= View.VISIBLE
            findViewById<OpenSansRegularTextView>(R.id.closed_case_title).visibility= View.VISIBLE
            findViewById<ImageView>(R.id.closed_case_img).visibility= View.VISIBLE
            var closedBodyStr=""
            val diagnoses = patientData.getJSONArray("diagnoses")
            (0 until diagnoses.length()).forEach{
                val curDis=diagnoses.getJSONObject(it).getString("text")
                if(closedBodyStr.length>0){
                    closedBodyStr+="\n"
                }
                closedBodyStr+="$curDis"
            }
            if (diagnoses.length()>1) {
                findViewById<OpenSansRegularTextView>(R.id.closed_case_title).text = getString(R.string.closed_cases)
            }else{
                findViewById<OpenSansRegularTextView>(R.id.closed_case_title).text = getString(R.string.closed_case)
            }
            findViewById<StandartRegularTextView>(R.id.closed_case_body).text= closedBodyStr
        }else{
            // For an open case reached from "your_cases", or owned by the current user, the case
            // JSON is stored in AppManager. showQrDialogOptions and onDiagnosisSelect read the
            // "patient" value from that stored JSON. This branch also shows the QR and DrLex
            // controls and relabels the suggest button as add_final_diagnose.
            if ((fromActivity=="your_cases")||(ownerId== AppManager.prefs.userId)) {
                AppManager.setCurrCaseData(currPatientGeneralInfo.toJson())
                quarScanerImg.visibility=View.VISIBLE
                continueWithDrLexBtn.visibility=View.VISIBLE
                findViewById<MuliRegularRoundedButton>(R.id.curr_patient_full_info_suggest_diagnose).text = getString(R.string.add_final_diagnose)
                quarScanerImg.setOnClickListener(this)
                continueWithDrLexBtn.setOnClickListener(this)
            }
        }
        return true
    }


    /**
     * Routes clicks by view id. Every action except the popup's submit and close buttons is
     * skipped while isPopUpActive is true.
     */
    override fun onClick(v: View?) {
        when (v?.id){
            R.id.curr_patient_full_info_quar_scaner->{
                if(!isPopUpActive){
                    // The QR scanner does not open while the full-screen image overlay is visible.
                    if (findViewById<ConstraintLayout>(R.id.curr_patient_full_info_images_full_cnt).visibility != View.GONE)
                        return
                    AppManager.isWebLogedIn()
                    openQRScaner()
                }
            }
            R.id.curr_patient_case_edit_body->{
                if(!isPopUpActive){
                    editExaminationBody()
                }
            }
            R.id.curr_patient_full_info_continue_dr_lex->{
                if(!isPopUpActive){
                    continueDrLex()
                }
            }
            R.id.back_arrow_patient_full_info->{
                // While the image overlay is visible the back arrow does nothing; otherwise it
                // runs the normal back handling.
                if(!isPopUpActive){            if (findViewById<ConstraintLayout>(R.id.curr_patient_full_info_images_full_cnt).visibility != View.GONE)
                    return
                    super.onBackPressed()
                }
            }
            // The popup buttons are not gated by isPopUpActive, because that flag is true exactly
            // while they are on screen.
            R.id.opinion_remove_btn_txt_cnt->{
                submitRemoveOpinionPopup()
            }
            R.id.opinion_remove_close_btn->{
                closeRemoveOpinionPopup()
            }
            R.id.curr_patient_full_info_close_images_full_view->{
                if(!isPopUpActive){
                    closeImageFullView()
                }
            }
            R.id.curr_patient_full_info_suggest_diagnose -> {
                if (!isPopUpActive) {
                    suggestDiagnosis()
                }
            }
        }
    }

    /**
     * Builds a dialog with cancel, positive and negative buttons. Each listener checks the button
     * code it receives. The positive button's code opens the QR scanner, and the negative button's
     * code posts "show_case_web" and shows a success message. Both listeners first ask adapeter to
     * redraw.
     */
    fun showQrDialogOptions()
    {
        var dialog =AlertDialog.Builder(this)
            .setTitle(R.string.patient_qr_scan_messege)
            .setNeutralButton(R.string.cancel, null)
            .setPositiveButton(R.string.patient_qr_scan_yes, DialogInterface.OnClickListener { dialog, which ->
                run {
                    adapeter?.notifyDataSetChanged()
                    if (which == AlertDialog.BUTTON_NEGATIVE) {
                        val params = JSONObject()
                        // "patient" is added only when stored case data exists and has that key;
                        // otherwise the request is sent without it.
                        if (AppManager.getCurrCaseData()!=null&&AppManager.getCurrCaseData().has("patient"))
                            params.put("patient", AppManager.getCurrCaseData().getString("patient"))
                        AppManager.apiController.post("show_case_web",this , R.id.curr_your_case_edit_examination_root, params) {
                            var instance = AppManager.getInstance()
                            if (instance != null) {
                                instance.showMessege(this,getString(R.string.patient_qr_scan_success))
                            }
                        }
                    } else if (which == AlertDialog.BUTTON_POSITIVE) {
                        openQRScaner()
                    }
                }
            })
            .setNegativeButton(R.string.patient_qr_scan_no, DialogInterface.OnClickListener { dialog, which ->
                run {
                    adapeter?.notifyDataSetChanged()
                    if (which == AlertDialog.BUTTON_NEGATIVE) {
                        val params = JSONObject()
                        if (AppManager.getCurrCaseData()!=null&&AppManager.getCurrCaseData().has("patient"))
                            params.put("patient", AppManager.getCurrCaseData().getString("patient"))
                        AppManager.apiController.post("show_case_web",this , R.id.curr_your_case_edit_examination_root, params) {
                            var instance = AppManager.getInstance()
                            if (instance != null) {
                                instance.showMessege(this,getString(R.string.patient_qr_scan_success))
                            }
                        }
                    } else if (which == AlertDialog.BUTTON_POSITIVE) {
                        openQRScaner()
                    }
                }
            }).create()
        dialog.show()
    }


    /**
     * Sends the reason text, the removed opinion's account id and patientID to
     * remove_second_opinion. With org.json, putting a null id leaves the "opinion" key out. On
     * success it closes the popup, clears reloadAfterResume and reloads the case.
     */
    fun submitRemoveOpinionPopup(){
        val params = JSONObject()
        params.put("reason", findViewById<EditText>(R.id.opinion_remove_description).text)
        params.put("opinion", removedOpinionItem.getAccountInfo()?.id)
        params.put("patient", patientID)
        AppManager.apiController.post("remove_second_opinion",this , R.id.curr_your_case_edit_examination_root, params) {
            closeRemoveOpinionPopup()
            reloadAfterResume=false
            loadPatientFullData()
        }
    }

    /**
     * Clears the popup flag, so onClick handles actions again, and hides the dimmed background and
     * the popup.
     */
    fun closeRemoveOpinionPopup(){
        isPopUpActive=false
        findViewById<RelativeLayout>(R.id.navigation_bar_backroud_disable).visibility = View.GONE
        findViewById<View>(R.id.opionoin_remove_reason_popup).visibility = View.GONE
    }

    /**
     * Remembers which opinion to remove, blocks other actions through isPopUpActive, and shows the
     * reason popup over a dimmed background.
     */
    fun removeOpinion(opinion:OpinionItem){
        isPopUpActive=true
        removedOpinionItem=opinion
        findViewById<RelativeLayout>(R.id.navigation_bar_backroud_disable).visibility = View.VISIBLE
        findViewById<View>(R.id.opionoin_remove_reason_popup).visibility = View.VISIBLE
    }

    fun openQRScaner(){
        val intent = Intent(this, ScanActivity::class.java)
        startActivity(intent)
    }

    fun editExaminationBody(){
        val intent = Intent(this, YourCaseEditActivity::class.java)
        startActivity(intent)
    }

    /**
     * Sets reloadAfterResume before leaving, so returning to this screen triggers the extra reload
     * in onResume.
     */
    fun continueDrLex(){
        reloadAfterResume=true
        val intent = Intent(this, DrLexActivity::class.java)
        startActivity(intent)
    }

    /**
     * Owners, or cases opened from "your_cases", get the diagnoses list shown inside this screen,
     * with the scroll root hidden until onDiagnosisSelect shows it again. Other users need a
     * completed first level; otherwise only a warning dialog appears.
     */
    fun suggestDiagnosis(){
        if ((fromActivity=="your_cases")||(ownerId== AppManager.prefs.userId)) {
            findViewById<NestedScrollView>(R.id.patient_full_info_root).visibility = View.GONE
            val instance = AppManager.getInstance()
            if (instance != null)
                instance.showDiagnosesList(this, R.id.patient_full_info_scroll_root, 2, true, patientData.getString("patient"))
            return
        }

        if(AppManager.prefs.isFirstLevelComplete == false){
            val lowLevelDialog =AlertDialog.Builder(this)
                .setTitle(getString(R.string.sorry))
                .setMessage(getString(R.string.level_low_warning))
                .setNegativeButton("ok", null).create()
            lowLevelDialog.show()
        }else{
            findViewById<NestedScrollView>(R.id.patient_full_info_root).visibility = View.GONE
            var ownOpinionStr=""
            if (patientData.has("opinions")){
                val opinionsArray = patientData.getJSONArray("opinions")
                // Picks the current user's opinion JSON; if several match, the last one wins. With
                // no match an empty string is sent.
                for (idx in 0 until opinionsArray.length()){
                    val obj=(opinionsArray.get(idx) as JSONObject)
                    if(obj.has("user_id")){
                        if (obj.getString("user_id")== AppManager.prefs.userId){
                            ownOpinionStr=obj.toString()
                        }
                    }
                }
            }
            val intent = Intent(this, DiagnosisSuggestActivity::class.java)
            intent.putExtra("patient_id",patientID)
            intent.putExtra("gender",currPatientGeneralInfo.gender)
            // The list is sent as its toString form. Example: two URLs a and b become "[a, b]".
            intent.putExtra("images",imagesList.toString())
            intent.putExtra("from_activity",fromActivity)
            intent.putExtra("own_opinion", ownOpinionStr)
            startActivity(intent)
        }
    }

    /**
     * Always returns a new empty list.
     */
    override fun getDiagnosisSelectedList(): ArrayList<Diagnosis> {
        return ArrayList()
    }

    /**
     * Shows the scroll root again; an empty selection only does that. Otherwise it sends each
     * diagnosis's JSON, which org.json turns into an array, with the "patient" value stored in
     * AppManager by drawInfo, to close_patient. On success it opens the your_cases tab with
     * CLEAR_TOP and NEW_TASK and finishes this activity. An exception while building or sending
     * the request is caught, and the screen stays as it is.
     */
    override fun onDiagnosisSelect(diagnoses: ArrayList<Diagnosis>) {
        findViewById<NestedScrollView>(R.id.patient_full_info_root).visibility = View.VISIBLE
        if (diagnoses.size>0){
            val params = JSONObject()
            val diagnosesObjects=ArrayList<Any?>()
            (0..diagnoses.size-1).forEach{
                diagnosesObjects.add(diagnoses[it].getJSON())
            }
            try {
                params.put("diagnoses",diagnosesObjects)
                params.put("patient", AppManager.getCurrCaseData().getString("patient"))
                AppManager.apiController.post("close_patient",this , R.id.curr_your_case_edit_examination_root, params) {
                    var intent= Intent(this, NavigationBarActivity::class.java)
                    intent.putExtra("from_activity",fromActivity)
                    intent.putExtra("to_tab","your_cases")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivityForResult(intent, 0)
                    finish()
                }
            }
            catch (e: Exception) {
            }
        }
    }

}
