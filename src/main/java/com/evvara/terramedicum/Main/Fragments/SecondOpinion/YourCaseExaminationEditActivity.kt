/*
 * Lets the user review and answer the findings derived from a case's anamnesis text before the
 * case is submitted. On creation it posts that text to the server, turns the returned questions
 * into Factor items in detectedtList and shows them through the list adapter. The
 * ExaminationItemEdit callbacks then write answers, measure selection and removals back into that
 * list. Added terms and removals trigger further server calls, and each response's locations
 * replace detectedImageLocationList. Submitting either parks the payload in AppManager for the
 * image locations screen, when locations were found and a photo exists, or posts it directly and
 * returns to the navigation screen.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion

import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import androidx.core.content.ContextCompat
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters.SuggestedDiagnosisDetectedExaminationsListAdapter
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components.ExaminationItemEdit
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Models.Factor
import com.evvara.terramedicum.Models.FactorTerm
import com.evvara.terramedicum.Models.ImageLocationItem
import com.evvara.terramedicum.Models.PhotoItem
import com.evvara.terramedicum.Utils.Components.MuliDisableRoundedButton
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.fragments.AdditionalTermsListFragment
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as its own click listener, keyboard listener and add-terms listener, so all screen events
 * converge on the shared list and flags below.
 */
class YourCaseExaminationEditActivity : BaseActivity(),
    ExaminationItemEdit,
    View.OnClickListener,
    OnKeyboardVisibilityListener,
    AdditionalTermsListFragment.AddTermsListFragmentListener {

    /**
     * Mirrors the submit button's look, and onClick only submits while it is true, so change it
     * only through enableBtn and disableBtn to keep the two in step.
     */
    var isBtnActive = false
    /**
     * Set once in onCreate when any camera photo is non-empty and never reset; together with a
     * non-empty location list it routes submission to the image locations screen.
     */
    var photoExist = false
    /**
     * Items with deleted == 0 count as active; the loops below skip the others, but the list
     * itself can still hold them.
     */
    var detectedtList: ArrayList<Factor> = arrayListOf()
    /**
     * Replaced on every checkOnLocations call, so it holds only the locations from the most recent
     * server response.
     */
    var detectedImageLocationList: ArrayList<ImageLocationItem> = arrayListOf()
    /**
     * Position of the item under measure edit, or -1 when none.
     */
    var selectedMesureItemIndex = -1

    lateinit var currList: ListView
    /**
     * Created in onCreate with detectedtList and refreshed with setElements after each list
     * change; server callbacks use it, so it must exist before any request is sent.
     */
    lateinit var currExaminationDetectedListAdapter: SuggestedDiagnosisDetectedExaminationsListAdapter

    /**
     * Asks the server for full info on a chosen extra term, sending the uids of the active
     * findings as context, then appends the returned factor. Example: items with uids a, b
     * (deleted) and c send findings [a, c].
     */
    override fun onAddTermSelect(factor: FactorTerm) {
        val jsonData = JSONObject()
        jsonData.put("factor", factor.code)

        val ids = JSONArray()

        // Collects uids of items with deleted == 0 only, and skips empty uids so they are not
        // sent.
        var i = 0
        while (i < detectedtList.size) {
            var uid: String? = (detectedtList[i]).uid
            if ((detectedtList[i]).deleted == 0) {
                if (uid!!.isNotEmpty()) {
                    ids.put(uid)
                }
            }
            i++
        }

        jsonData.put("findings", ids)

        val params = JSONObject()
        AppManager.apiController.post("get_factor_info", this, R.id.curr_your_case_edit_examination_root, jsonData, params) { response: JSONObject? ->
            if (response!!.has("factor")) {
                val data: JSONObject = response.getJSONObject("factor")
                val factor = Factor(data)
                detectedtList.add(factor)
                currExaminationDetectedListAdapter.setElements(detectedtList)

                // Only enabling is considered, since an addition cannot lower the number of active
                // items.
                if (!isDetectedListEmpty()) {
                    enableBtn()
                }
                // Sets the confirmation text even when enableBtn is not reached.
                val confirmTxt:MuliRegularTextView = findViewById<MuliRegularTextView>(R.id.your_case_examination_edit_confirm_txt)
                confirmTxt.setText(getString(R.string.confirmation_txt))

            }
            // Runs for every response, so one without locations empties detectedImageLocationList
            // and sets the label back to submit.
            checkOnLocations(response)
            return@post
        }
    }


    /**
     * Only the background, the confirmation text and the flag change; the button stays clickable
     * either way, and onClick ignores taps while isBtnActive is false.
     */
    fun enableBtn() {
        val btn: Button = findViewById<Button>(R.id.curr_your_case_edit_examination_submit)
        btn.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_corners_blue));
        val confirmTxt:MuliRegularTextView = findViewById<MuliRegularTextView>(R.id.your_case_examination_edit_confirm_txt)
        confirmTxt.setText(getString(R.string.confirmation_txt))
        isBtnActive = true
    }

    /**
     * Counterpart of enableBtn; it shows the empty-list confirmation text alongside the disabled
     * background.
     */
    fun disableBtn() {
        val btn: Button = findViewById<Button>(R.id.curr_your_case_edit_examination_submit)
        btn.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_corners_disabled));
        val confirmTxt:MuliRegularTextView = findViewById<MuliRegularTextView>(R.id.your_case_examination_edit_confirm_txt)
        confirmTxt.setText(getString(R.string.confirmation_empty_txt))
        isBtnActive = false
    }

    /**
     * Stops at the first item with deleted == 0; a list holding only deleted items counts as
     * empty, just like one with no items.
     */
    fun isDetectedListEmpty():Boolean {
        var empty = true

        var i = 0
        while (i < detectedtList.size) {
            if (detectedtList[i].deleted == 0) {
                empty = false
                break;
            }
            i++
        }
        return empty
    }


    /**
     * The adapter is created before the button state is set and before loadInfoFromComment starts,
     * because that request's callback calls setElements on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_your_case_examination_edit)
        // Any non-empty camera photo sets photoExist; the scan runs only here.
        var i = 0
        while (i < AppManager.cameraPhotos.size) {
            if (!(AppManager.cameraPhotos[i] as PhotoItem).getIsEmpty()) {
                photoExist = true
                break;
            }
            i++
        }
        // Cleared here; onExaminationSubmit fills it only when it routes to the image locations
        // screen.
        AppManager.casePhotoLocations = arrayListOf()

        // The tip arrow and text stay hidden unless the preference is exactly true; the tip's OK
        // button turns it off.
        if (AppManager.prefs.showAddTermTip == true) {
            findViewById<ImageView>(R.id.tip_add_terms_arrow).visibility = View.VISIBLE
            findViewById<View>(R.id.tip_add_new_terms_text).visibility = View.VISIBLE
        }

        currList = findViewById<ListView>(R.id.your_case_examination_edit_list)
        currExaminationDetectedListAdapter = SuggestedDiagnosisDetectedExaminationsListAdapter(this, detectedtList, "your_case")

        // detectedtList is still empty at this point, so this disables the button until the
        // suggestion response fills the list.
        if (!isDetectedListEmpty()) {
            enableBtn()
        } else {
            disableBtn()
        }
        currList.setAdapter(currExaminationDetectedListAdapter)

        findViewById<Button>(R.id.curr_your_case_edit_examination_submit).setOnClickListener(this)
        findViewById<Button>(R.id.ok_add_term_tip_btn).setOnClickListener(this)
        findViewById<ImageView>(R.id.back_arrow_your_case_examination_edit).setOnClickListener(this)
        findViewById<ImageView>(R.id.add_additional_btn).setOnClickListener(this)

        // Starts the asynchronous fetch of suggested findings; the list stays empty until its
        // callback runs.
        loadInfoFromComment()

        setKeyboardVisibilityListener(this)
    }

    /**
     * Watches layout changes of the content view's first child and reports only transitions
     * between keyboard shown and hidden.
     */
    private fun setKeyboardVisibilityListener(onKeyboardVisibilityListener: OnKeyboardVisibilityListener) {
        val parentView = (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
         parentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
             private  var alreadyOpen = false
             private val defaultKeyboardHeightDP = 100
             // Threshold in dp: 100, plus 48 on API 21 and newer, giving 148 dp.
             private val EstimatedKeyboardDP = defaultKeyboardHeightDP + if (Build.VERSION.SDK_INT >= 21) 48 else 0
             private val rect: Rect = Rect()

            override fun onGlobalLayout() {
                // The keyboard counts as shown when the visible frame is smaller than the root view by at least the estimated keyboard height
                val estimatedKeyboardHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP.toFloat(), parentView.getResources().getDisplayMetrics()).toInt()
                parentView.getWindowVisibleDisplayFrame(rect)
                // Example: a 2000 px root with a 1200 px visible frame gives 800 px, above 148 dp
                // at density 3 (444 px), so the keyboard counts as shown.
                val heightDiff: Int = parentView.getRootView().getHeight() - (rect.bottom - rect.top)
                val isShown = heightDiff >= estimatedKeyboardHeight

                // Repeated layouts in the same state are skipped, so the listener hears each
                // change only once.
                if (isShown == alreadyOpen) {
                    return
                }

                alreadyOpen = isShown
                onKeyboardVisibilityListener.onVisibilityChanged(isShown)
            }
        })
    }

    override fun onVisibilityChanged(visible: Boolean) {

    }

    /**
     * Shares the current list through AppManager before the add-terms list is shown on the root
     * view.
     */
    fun openNewTermsWindow() {
        AppManager.currPatientAnamnesis = detectedtList
        AppManager.instance?.showNewTermsAddList(this, R.id.curr_your_case_edit_examination_root)
    }

    /**
     * The submit button is always clickable, so the isBtnActive check is what keeps an empty list
     * from being submitted.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.curr_your_case_edit_examination_submit -> {
                if (isBtnActive) {
                   onExaminationSubmit()
                }
            }
            R.id.add_additional_btn -> {
                openNewTermsWindow()
            }
            R.id.back_arrow_your_case_examination_edit -> {
                super.onBackPressed()
            }
            R.id.ok_add_term_tip_btn -> {
                // Stores that the tip was seen, so onCreate will not show it again, then hides it
                // at once.
                AppManager.prefs.showAddTermTip = false
                findViewById<ImageView>(R.id.tip_add_terms_arrow).visibility = View.GONE
                findViewById<View>(R.id.tip_add_new_terms_text).visibility = View.GONE
            }
        }
    }

    /**
     * A position of -1 is ignored. The unit is replaced only when the extra params carry one, so
     * an earlier unit survives an answer given without it.
     */
    override fun setExaminationAnswer(position: Int, answer: String, isNormal: Int, addAnswerParams: JSONObject?) {
        if (position != -1) {
            detectedtList[position].answer = answer
            detectedtList[position].setIsNormal(isNormal)
            detectedtList[position].setisAnswerSet(true)
            if (addAnswerParams != null && addAnswerParams.has("unit")) {
                detectedtList[position].unit = addAnswerParams!!.getString("unit")
            }

        }
    }

    /**
     * Stores the raw answer value apart from the answer text; -1 is ignored the same way.
     */
    override fun setExaminationAnswerVal(position: Int, answerVal: String) {
        if (position != -1) {
            detectedtList[position].answerVal = answerVal
        }
    }

    override fun onExaminationItemRemove(position: Int, currVal: Int) {
        // Hands position and currVal to AppManager and takes the list it returns as the new
        // detectedtList, then refreshes the adapter, the button state and the locations.
        detectedtList = AppManager.instance?.changeFactorItemDeleted(position, currVal, detectedtList)!!
        currExaminationDetectedListAdapter.setElements(detectedtList)

        if (!isDetectedListEmpty()) {
            enableBtn()
        } else {
            disableBtn()
        }
        checkForLoactionsDelete()
    }

    fun checkForLoactionsDelete() {
        // Re-queries only when locations are present and a photo exists; otherwise the current
        // locations are kept as they are.
        if (detectedImageLocationList.size > 0 && photoExist) {
            val jsonData = JSONObject()
            val params = JSONObject()
            val ids = JSONArray()

            var i = 0
            while (i < detectedtList.size) {
                var uid: String? = (detectedtList[i]).uid
                if ((detectedtList[i]).deleted == 0) {
                    if (uid!!.isNotEmpty()) {
                        ids.put(uid)
                    }
                }
                i++
            }

            jsonData.put("findings", ids)
            // The response replaces the locations and may switch the button label between next and
            // submit.
            AppManager.apiController.post("get_locations_from_findings", this, R.id.curr_your_case_edit_examination_root, jsonData, params) { response: JSONObject? ->
                checkOnLocations(response!!)
                return@post
            }
        }
    }

    override fun onExaminationItemMeasureEdit(position: Int, mode: Int) {
        // Mode 1 marks the position as under measure edit; any other mode clears the selection to
        // -1.
        if (mode == 1) {
            selectedMesureItemIndex = position
        } else {
            selectedMesureItemIndex = -1
        }
    }

    /**
     * Sends the case's anamnesis text, plus the patient when the case already has one, to get
     * suggested findings.
     */
    fun loadInfoFromComment() {
        val jsonData = JSONObject()

        // getString throws if anamnesis_text is missing, so the case data must hold it before this
        // screen opens.
        jsonData.put("anamnesis", AppManager.currCaseData.getString("anamnesis_text"))

        if (AppManager.currCaseData.has("patient")) {
            jsonData.put("patient", AppManager.currCaseData.getString("patient"))
        }

        val params = JSONObject().put("loadingText", "")
        AppManager.apiController.post("suggest_patient_anamnesis", this, R.id.curr_your_case_edit_examination_root, jsonData, params) { response: JSONObject? ->
            adaptCommentResult(response!!)
            return@post
        }
    }

    /**
     * Appends each returned question as a Factor instead of replacing the list, then recomputes
     * the button state; locations are read even when no questions came back.
     */
    fun adaptCommentResult(response: JSONObject) {
        if (response.has("questions")) {
            val questions = response.getJSONArray("questions")
            var j = 0
            while (j < questions.length()) {
                val data: JSONObject = questions[j] as JSONObject
                val factor = Factor(data)
                detectedtList.add(factor)
                j++
            }
            currExaminationDetectedListAdapter.setElements(detectedtList)

            if (!isDetectedListEmpty()) {
                enableBtn()
            } else {
                disableBtn()
            }
        }
        checkOnLocations(response)
    }

    /**
     * Rebuilds the locations from the response and sets the submit label: next when locations
     * exist and a photo exists, submit otherwise. Example: two locations and no photo still give
     * submit.
     */
    fun checkOnLocations(response: JSONObject) {
        detectedImageLocationList = arrayListOf()

        if (response.has("locations")) {
            val jsonLoactionArray: JSONArray = response.getJSONArray("locations")

            var i = 0
            while (i < jsonLoactionArray.length()) {
                val item: JSONObject = jsonLoactionArray[i] as JSONObject
                val locationItem = ImageLocationItem(item)
                detectedImageLocationList.add(locationItem)
                i++
            }
        }

        if (detectedImageLocationList.size > 0 && photoExist) {
            findViewById<MuliDisableRoundedButton>(R.id.curr_your_case_edit_examination_submit).setText(getString(R.string.next))
        } else {
            findViewById<MuliDisableRoundedButton>(R.id.curr_your_case_edit_examination_submit).setText(getString(R.string.submit))
        }
    }

    /**
     * Builds the case payload from AppManager.currCaseData, then either hands it to the image
     * locations screen or posts it.
     */
    fun onExaminationSubmit():Boolean {

            var isValid = true
            var i = 0
            while (i < detectedtList.size) {
               if (!detectedtList[i].getisAnswerSet()  && detectedtList[i].type != "order") {
                    isValid = false
                    break;
                }
                i++
            }

            val data = AppManager.currCaseData

            // Serializes each item in list order through its JSON property, whatever its deleted
            // value.
            val arList = JSONArray()
            var j = 0
            while (j < detectedtList.size) {
                val newItemData =  (detectedtList[j]).JSON
                arList.put(newItemData)
                j++
            }
            data.put("anamnesis", arList)

            if (AppManager.prefs.isAnonymous == true) {
                data.put("anonymous", 1)
            } else {
                data.put("anonymous", 0)
            }

            var method: String? = null

            // The presence of a patient key decides between updating an existing patient and
            // creating a new one.
            method = if (AppManager.currCaseData.has("patient")) "update_patient" else "create_patient"

            val jsonData = JSONObject()
                data.put("anamnesis_text", data.getString("anamnesis_text"))
                jsonData.put("data", data)

                // Photos go under _photos_upload whenever the camera list has entries, even if all
                // of them are empty.
                if (AppManager.cameraPhotos.size > 0) {
                    jsonData.put("_photos_upload", AppManager.cameraPhotos)
                }

            // Same condition that gives the next label in checkOnLocations; the payload is parked
            // in AppManager for the locations screen instead of being posted here.
            if (detectedImageLocationList.size > 0 && photoExist) {
                AppManager.casePhotoLocations = detectedImageLocationList
                AppManager.casePatientSubmitData = jsonData
                val intent = Intent(this, YourCaseImageLocationsEditActivity::class.java)
                this.startActivity(intent)

            } else {

                val params = JSONObject().put("loadingText", "")
                // Once the post returns, opens the navigation screen on the your_cases tab with
                // NEW_TASK and CLEAR_TOP, then finishes this screen.
                AppManager.apiController.post(method, this, R.id.curr_your_case_edit_examination_root, jsonData, params) { response ->
                    val intent = Intent(this, NavigationBarActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("from_activity", "your_case")
                    intent.putExtra("to_tab", "your_cases")
                    this.startActivityForResult(intent, 0)

                    this.finish()

                    return@post
                }

            }
        // The result does not depend on which route was taken.
        return true
    }

}
