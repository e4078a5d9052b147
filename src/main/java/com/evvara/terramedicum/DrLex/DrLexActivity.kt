/*
 * Shows a patient's risks, findings and suggested examinations, and lets the user answer
 * examinations and save the result. Lists are filled by loadRisksInfo, which sends the shared
 * AppManager.currPatientAnamnesis to "check_risks" and rebuilds all three lists from the reply.
 * Answers from the examination adapter are copied into that anamnesis and trigger a fresh
 * check_risks call. isChanged tracks unsaved edits; doneDrLex writes the anamnesis into
 * AppManager.currCaseData and posts it to "update_patient". A back press with unsaved edits goes
 * through showDialog, and isBackPressed makes a later save leave the screen.
 */
package com.evvara.terramedicum.DrLex

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.ListView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.DrLex.Adapters.DrLexRisksListAdapter
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters.SuggestedDiagnosisDetectedExaminationsListAdapter
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components.ExaminationItemEdit
import com.evvara.terramedicum.Models.Factor
import com.evvara.terramedicum.Models.RiskItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.NonScrollExpandableListView

import example.javatpoint.com.kotlincustomlistview.DrLexRisksListExpandableAdapter
import example.javatpoint.com.kotlincustomlistview.FactorListAdapter

import org.json.JSONArray
import org.json.JSONObject

class DrLexActivity : BaseActivity(), ExaminationItemEdit, View.OnClickListener,
    DrLexRisksListAdapter.drLexFullInfoChange {

    /**
     * Bound in onCreate; because they are lateinit, reading them before setContentView has run
     * throws.
     */
    lateinit var risksListView:NonScrollExpandableListView
    lateinit var factorListView: ListView
    lateinit var examinationListView: ListView
    lateinit var doneBtn: MuliRegularTextView


    /**
     * Set by any examination answer or by a findings-editor result carrying "is_changed", and
     * cleared only in the update_patient callback; it gates the done button and the back-arrow
     * dialog.
     */
    var isChanged:Boolean = false
    /**
     * Set when the back arrow opens the unsaved-changes dialog, cleared on dialog cancel or
     * consumed by the save callback to close the screen.
     */
    var isBackPressed:Boolean = false

    /**
     * The risks and factors adapters are recreated on each check_risks reply, so showMoreLessList
     * needs that first reply; the risks adapter exists only once a reply had "models".
     */
    lateinit var risksListAdapter: DrLexRisksListExpandableAdapter
    lateinit var factorsListAdapter: FactorListAdapter
    lateinit var examinationListAdapter: SuggestedDiagnosisDetectedExaminationsListAdapter

    /**
     * risksList holds at most the top 2 risks and risksLargeList at most the top 11; the mode
     * string ("short" or "large") picks which one the adapter shows.
     */
    var risksList = ArrayList<RiskItem>()
    var risksLargeList = ArrayList<RiskItem>()
    var risksListShowMode = "short"

    /**
     * factorsList holds the first 2 non-deleted anamnesis entries and factorsLargeList all of
     * them.
     */
    var factorsList = ArrayList<Factor>()
    var factorsLargeList = ArrayList<Factor>()
    var factorsListShowMode = "short"

    /**
     * Built from the "orders" of the check_risks reply; positions in the examination callbacks
     * index into this list.
     */
    var examinationList = ArrayList<Factor>()

    var selectedMesureItemIndex = -1
    /**
     * Keeps one expanded risk at a time: a selection stores its position, a deselection stores -1,
     * then the adapter redraws.
     */
    override fun drLexFullInfoSelectUpdated(isSelected: Boolean, position: Int) {
        if (isSelected)
            risksListAdapter.setCurrSelectedPosition(position)
        else
            risksListAdapter.setCurrSelectedPosition(-1)

        risksListAdapter.notifyDataSetChanged()
    }

    /**
     * Binds the views, routes every button through onClick, then starts the first check_risks
     * request to fill the lists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dr_lex)
        risksListView = findViewById<NonScrollExpandableListView>(R.id.dr_lex_helper_risks_list)
        factorListView = findViewById<ListView>(R.id.dr_lex_helper_findings_list)
        examinationListView = findViewById<ListView>(R.id.dr_lex_helper_suggestion_list)
        doneBtn = findViewById<MuliRegularTextView>(R.id.dr_lex_helper_caption_done_btn)

        findViewById<ImageView>(R.id.dr_lex_helper_back_arrow).setOnClickListener(this)
        findViewById<MuliRegularTextView>(R.id.dr_lex_helper_see_all).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.dr_lex_helper_back_risk_cnt).setOnClickListener(this)
        findViewById<MuliRegularTextView>(R.id.dr_lex_helper_findings_edit).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.dr_lex_helper_findings_cnt).setOnClickListener(this)
        findViewById<MuliRegularTextView>(R.id.dr_lex_helper_risks_list_show_more_less).setOnClickListener(this)
        findViewById<MuliRegularTextView>(R.id.dr_lex_helper_findings_list_show_more_less).setOnClickListener(this)
        doneBtn.setOnClickListener(this)

        loadRisksInfo()
    }



    /**
     * Position -1 is ignored. The answer and normality are stored, prob and mandatory are copied
     * only when present in addAnswerParams, the item is moved into the anamnesis, and risks are
     * reloaded with the new answer.
     */
    override fun setExaminationAnswer(position: Int, answer: String, isNormal: Int, addAnswerParams:JSONObject?) {
        if(position != -1){
            doneBtn.setTextColor(Color.parseColor("#007BFF"))
            isChanged = true
            examinationList[position].answer = answer;
            examinationList[position].setIsNormal(isNormal);
            examinationList[position].setisAnswerSet(true);
            if(addAnswerParams != null) {
                if(addAnswerParams.has("prob")) examinationList[position].prob = addAnswerParams.getInt("prob");
                if(addAnswerParams.has("mandatory")) examinationList[position].mandatory = addAnswerParams.getInt("mandatory");
            }
            setAnswerInAnamnesis(position);
            loadRisksInfo()
        }
    }

    /**
     * Removes the first anamnesis entry with the same code, so a re-answered item is replaced
     * rather than duplicated, then reinserts it.
     */
    fun setAnswerInAnamnesis(position: Int){
        for(i in 0..(AppManager.currPatientAnamnesis.size - 1)){
            if(AppManager.currPatientAnamnesis[i].code == examinationList[position].code){
                AppManager.currPatientAnamnesis.removeAt(i);
                break;
            }
        }

        // An item with an orderId is placed directly after that order's entry when one exists;
        // otherwise the item goes to the front and the nearest "order" item found scanning down
        // from position is put in front of it. Example: examinations [A (order), B (orderId =
        // A.code)], anamnesis lacking A: B goes to index 0, then A to index 0, giving [A, B, ...].
        if(examinationList[position].orderId.length > 0){
            var orderIndex = -1;
            for(i in 0..(AppManager.currPatientAnamnesis.size - 1)){
                if(AppManager.currPatientAnamnesis[i].code == examinationList[position].orderId){
                    orderIndex = i;
                    break;
                }
            }

            if(orderIndex == -1){
                AppManager.currPatientAnamnesis.add(0, examinationList[position]);
                for(i in position downTo 0){
                    if(examinationList[i].type == "order"){
                        AppManager.currPatientAnamnesis.add(0, examinationList[i]);
                        break;
                    }
                }
            } else {
                AppManager.currPatientAnamnesis.add(orderIndex + 1, examinationList[position]);
            }
        } else {
            AppManager.currPatientAnamnesis.add(0, examinationList[position]);
        }


    }

    /**
     * Same flow as setExaminationAnswer, but only the answer value changes.
     */
    override fun setExaminationAnswerVal(position: Int, answerVal: String) {

        if(position != -1){
            doneBtn.setTextColor(Color.parseColor("#007BFF"))
            isChanged = true
            examinationList[position].answerVal = answerVal;
            setAnswerInAnamnesis(position);
            loadRisksInfo()
        }
    }

    override fun onExaminationItemRemove(position: Int, currVal: Int) {
    }

    /**
     * Mode 1 records the item being measured; any other mode clears it to -1.
     */
    override fun onExaminationItemMeasureEdit(position: Int, mode: Int) {
        if(mode == 1)
            selectedMesureItemIndex = position;
        else
            selectedMesureItemIndex = -1
    }

    /**
     * Save runs doneDrLex, which leaves the screen afterwards because isBackPressed is already
     * true; No leaves without saving; cancelling keeps the screen open and clears isBackPressed.
     */
    fun showDialog() {

        val dialogClickListener =
            DialogInterface.OnClickListener { _, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        doneDrLex()
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        super.onBackPressed()
                    }
                }
            }

        val builder =
            AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.unsaved_change))
            .setMessage(
                getString(R.string.unsaved_change_message)
            )
            .setPositiveButton(R.string.save_upper, dialogClickListener)
            .setNegativeButton(R.string.no, dialogClickListener)
            .setOnCancelListener { isBackPressed = false }.create().show()
    }

    /**
     * Toggles one list between short and large, swapping the label text and the adapter's
     * elements; any argument other than "risks" toggles the findings list.
     */
    fun showMoreLessList(list:String){
        val risksMore = findViewById<MuliRegularTextView>(R.id.dr_lex_helper_risks_list_show_more_less)
        val factorsMore = findViewById<MuliRegularTextView>(R.id.dr_lex_helper_findings_list_show_more_less)

        if(list == "risks"){
            if(risksListShowMode == "short"){
                risksListShowMode = "large"
                risksMore.text = HtmlCompat.fromHtml("<u>" + getString(R.string.show_less) + "</u>", HtmlCompat.FROM_HTML_MODE_LEGACY)
                risksListAdapter.setNewElements(risksLargeList)

            } else {
                risksListShowMode = "short"
                risksMore.text =  HtmlCompat.fromHtml("<u>" + getString(R.string.show_more) + "</u>", HtmlCompat.FROM_HTML_MODE_LEGACY)
                risksListAdapter.setNewElements(risksList)
            }
        } else {
            if(factorsListShowMode == "short"){
                factorsListShowMode = "large"
                factorsMore.text = HtmlCompat.fromHtml("<u>" + getString(R.string.show_less) + "</u>", HtmlCompat.FROM_HTML_MODE_LEGACY)
                factorsListAdapter.setNewElements(factorsLargeList)
            } else {
                factorsListShowMode = "short"
                factorsMore.text = HtmlCompat.fromHtml("<u>" + getString(R.string.show_more) + "</u>", HtmlCompat.FROM_HTML_MODE_LEGACY)
                factorsListAdapter.setNewElements(factorsList)

            }
        }
    }

    override fun onClick(view: View?) {

        when(view?.id){
            R.id.dr_lex_helper_risks_list_show_more_less -> {
                showMoreLessList("risks");
            }
            R.id.dr_lex_helper_findings_list_show_more_less -> {
                showMoreLessList("findings");
            }
            R.id.dr_lex_helper_back_arrow -> {

                // With unsaved changes, leaving is deferred to the dialog; otherwise the screen
                // closes at once.
                if(isChanged){
                    isBackPressed = true
                    showDialog();
                } else {
                    super.onBackPressed()
                }
            }
            R.id.dr_lex_helper_see_all, R.id.dr_lex_helper_back_risk_cnt -> {
                openDrLexRisksFullView();
            }
            R.id.dr_lex_helper_findings_edit, R.id.dr_lex_helper_findings_cnt ->{
                openDrLexFindingsFullView();
            }
            // Tapping done with nothing changed does nothing.
            R.id.dr_lex_helper_caption_done_btn -> {
                if(isChanged)
                doneDrLex();

            }
        }
    }

    /**
     * Serializes each anamnesis entry with getJSON and writes the array into the shared
     * AppManager.currCaseData, so the case data is changed before the request is sent.
     */
    fun doneDrLex(){

        var caseData = AppManager.currCaseData;
        var anamnesis = JSONArray()
        for(i in 0..(AppManager.currPatientAnamnesis.size - 1)){
            anamnesis.put(AppManager.currPatientAnamnesis[i].getJSON())
        }
        caseData.put("anamnesis", anamnesis)

        var loadingParams = JSONObject()
        var updateCaseData = JSONObject()
        updateCaseData.put("data", caseData)
        // The callback resets the unsaved state, restores the done button's idle colour and shows
        // a message; if a back press requested the save, the screen closes after two nested 1000
        // ms delays, about two seconds.
        AppManager.apiController.post("update_patient", this, R.id.dr_lex_helper_root, updateCaseData, loadingParams){

                isChanged = false;
                findViewById<MuliRegularTextView>(R.id.dr_lex_helper_caption_done_btn).setTextColor(Color.parseColor("#A4B2BD"))

                AppManager.instance?.showMessege(this, getString(R.string.dr_lex_save_done))

                if(isBackPressed){
                    isBackPressed = false
                    Handler().postDelayed({
                        Handler().postDelayed({
                            super.onBackPressed()
                        }, 1000)
                    }, 1000)
                }
        }
    }
    /**
     * Started for a result with request code 2; onActivityResult does not check the request code.
     */
    fun openDrLexFindingsFullView(){
        val facorsFullView = Intent(this, DrLexFindingsEditActivity::class.java);
        startActivityForResult(facorsFullView, 2)
    }

    /**
     * Started without a result, so returning from the risks view does not reload anything.
     */
    fun openDrLexRisksFullView(){
        val risksFullViewIntent = Intent(this, DrLexRisksFullViewActivity::class.java)
        startActivity(risksFullViewIntent)
    }

    /**
     * Any RESULT_OK whose Intent has "is_changed" marks the screen dirty and reloads risks; a
     * RESULT_OK must carry an Intent, as data is dereferenced with !!.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if(data!!.hasExtra("is_changed")){
                doneBtn.setTextColor(Color.parseColor("#007BFF"))
                isChanged = true
                loadRisksInfo()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sends the case's "patient" value and the current anamnesis as JSON; getString throws if
     * currCaseData has no "patient".
     */
    fun loadRisksInfo(){
        var loadingParams = JSONObject()
        loadingParams.put("loadingText", "")
        var checkRisksParams = JSONObject()
        checkRisksParams.put("patient", AppManager.currCaseData.getString("patient"))

        var anamnesisArr = ArrayList<JSONObject>()
        for(i in 0..(AppManager.currPatientAnamnesis.size - 1)){
            anamnesisArr.add(AppManager.currPatientAnamnesis[i].getJSON())
        }
        checkRisksParams.put("anamnesis", anamnesisArr)
        AppManager.apiController.post("check_risks", this, R.id.dr_lex_helper_root, checkRisksParams, loadingParams){

            // All risk lists, including AppManager.currPatientRisks, are replaced only when the
            // reply has "models"; otherwise the previous risks stay on screen.
            if(it!!.has("models")){
                risksList = ArrayList<RiskItem>()
                risksLargeList = ArrayList<RiskItem>()
                AppManager.currPatientRisks = ArrayList<RiskItem>()
                var riskArr = it.get("models") as JSONArray;

                var lifeTheatCount = 0;
                for(i in 0..(riskArr.length() - 1)){
                    val riskObject = riskArr.get(i) as JSONObject
                    val risk = RiskItem(riskObject)
                    AppManager.currPatientRisks.add(risk)

                    if(risk.isLifeThreatening) lifeTheatCount++;

                }

                // Example: 5 models, 1 life-threatening gives "<total>: 5, <life threatening>: 1".
                var riskCaptionTxt = getString(R.string.total)+": "+riskArr.length()+", "+getString(R.string.life_threatening)+": "+lifeTheatCount;




                findViewById<MuliRegularTextView>(R.id.dr_lex_helper_back_risk_body).text = riskCaptionTxt

                AppManager.currPatientRisks.let { curr ->
                    // highest risk first
                    if(curr.size > 1){
                        // Sorting on the negated risk gives descending order; risks 0.2 and 0.7
                        // get keys -0.2 and -0.7, so 0.7 comes first.
                        curr.sortBy { it.risk * -1 }
                    }

                    // 0..1 and 0..10 are inclusive, so up to 2 and up to 11 entries are taken;
                    // with 15 risks the lists get 2 and 11, with 1 risk both get 1.
                    for(i in 0..1){
                        if(curr.size > i) risksList.add(curr.get(i))
                    }

                    for(i in 0..10){
                        if(curr.size > i) risksLargeList.add(curr[i]);
                    }

                }
                // A fresh adapter starts on the list that risksListShowMode names.
                risksListAdapter = DrLexRisksListExpandableAdapter(this, if (risksListShowMode == "short") risksList else risksLargeList);
                // A tap on any risk opens the full risks view.
                risksListView.setAdapter(risksListAdapter)

                risksListView.setOnItemClickListener { adapterView, view, i, l ->
                    openDrLexRisksFullView()
                }
            }


            // Findings are rebuilt on every reply, with or without "models". The size check runs
            // before adding, so the short list stops at two entries; example: [a, b (deleted), c,
            // d] gives short [a, c] and large [a, c, d].
            val anamnesisArr = AppManager.currPatientAnamnesis
            factorsList = ArrayList<Factor>()
            factorsLargeList = ArrayList<Factor>()
            for(i in 0..(anamnesisArr.size - 1)){
                if(anamnesisArr.get(i).deleted == 1) continue;
                if(factorsList.size > 1) break;

                factorsList.add(anamnesisArr.get(i))

            }
            for(i in 0..(anamnesisArr.size - 1)){
                if(anamnesisArr.get(i).deleted == 1) continue;
                factorsLargeList.add(anamnesisArr.get(i))

            }




            // A fresh adapter shows the list that the current factorsListShowMode names, so a
            // reload keeps the user's choice.
            factorsListAdapter = FactorListAdapter(this, if (factorsListShowMode == "short") factorsList else factorsLargeList)
            factorListView.setAdapter(factorsListAdapter)
            factorListView.setOnItemClickListener { adapterView, view, i, l ->
                openDrLexFindingsFullView()
            }

            // Without "orders" in the reply, the previous examination list and adapter are kept.
            if(it.has("orders")){
                examinationList = ArrayList<Factor>()
                var orderArr = it.get("orders") as JSONArray;

                for(i in 0..(orderArr.length() - 1)){
                    val orderObject = orderArr.get(i) as JSONObject
                    val order = Factor(orderObject)
                    examinationList.add(order)
                }

                examinationListAdapter = SuggestedDiagnosisDetectedExaminationsListAdapter(this, examinationList, "dr_lex")
                examinationListView.setAdapter(examinationListAdapter)
            }

            // The show-more label is set only when the large list has more entries than the short
            // one; otherwise its text is left unchanged.
            if(risksLargeList.size > risksList.size){
                val risksMore = findViewById<MuliRegularTextView>(R.id.dr_lex_helper_risks_list_show_more_less)
                risksMore.text =  HtmlCompat.fromHtml("<u>" + getString(R.string.show_more) + "</u>", HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            if(factorsLargeList.size > factorsList.size){
                val factorsMore = findViewById<MuliRegularTextView>(R.id.dr_lex_helper_findings_list_show_more_less)
                factorsMore.text =  HtmlCompat.fromHtml("<u>" + getString(R.string.show_more) + "</u>", HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
        }
    }
}
