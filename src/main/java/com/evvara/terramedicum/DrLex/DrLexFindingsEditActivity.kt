/*
 * Edits a case's anamnesis text and its factor list, both held in AppManager. Tapping the text, or
 * giving it focus, opens SuggestExaminationsActivity. The text it returns is saved to
 * AppManager.currCaseData and posted to "suggest_patient_anamnesis", and the answer's "questions"
 * become the new factor list. The list adapter reports each answer, value, measure or removal edit
 * back through the ExaminationItemEdit callbacks, which change the shared factors in place and
 * turn the apply button blue.
 */
package com.evvara.terramedicum.DrLex

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters.SuggestedDiagnosisDetectedExaminationsListAdapter
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components.ExaminationItemEdit
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.SuggestExaminationsActivity
import com.evvara.terramedicum.Models.Factor
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import org.json.JSONObject

/**
 * Edits the anamnesis text and its factor list, both held in shared AppManager state. It returns
 * "is_changed" = "1" with RESULT_OK only after an answer, value, removal or new complaint has been made.
 */
class DrLexFindingsEditActivity : BaseActivity(), View.OnClickListener, ExaminationItemEdit {
    lateinit var examinationDescritpion: EditText
    lateinit var examinationDescritpionCnt: LinearLayout
    lateinit var examinationListView: ListView
    lateinit var examinationListAdapter: SuggestedDiagnosisDetectedExaminationsListAdapter
    lateinit var applyBtn: MuliRegularTextView

    /**
     * Set by adaptCommentResult and by the answer, value and removal callbacks, never cleared
     * here; applyChanges does nothing while it is false.
     */
    var isChanged = false
    /**
     * Holds -1 when no item is in measure editing, otherwise the position given with mode 1.
     */
    var selectedMesureItemIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dr_lex_findings_edit)

        examinationDescritpionCnt = findViewById(R.id.dr_lex_findings_text_cnt)
        examinationListView = findViewById(R.id.dr_lex_findings_suggestion_list)
        examinationDescritpion = findViewById(R.id.dr_lex_findings_details_text)

        examinationDescritpionCnt.setOnClickListener(this)
        examinationDescritpion.setOnClickListener(this)
        // Gaining focus opens the suggestion screen just as a click does, so the text is edited
        // there rather than inline.
        examinationDescritpion.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                openExaminationSuggestion()
            }
        }

        findViewById<ImageView>(R.id.dr_lex_findings_back_arrow).setOnClickListener(this)

        applyBtn = findViewById(R.id.dr_lex_findings_caption_apply_btn)
        applyBtn.setOnClickListener(this)

        // Runs after examinationListView is found, because showData attaches the adapter to it.
        showData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any returned Intent is handled, whatever the request or result code.
        if (data != null){

            val examinationText = data!!.getStringExtra("suggest_examination_txt") as String

            examinationDescritpion.clearFocus()
            examinationDescritpion.setText(examinationText)

            // The text must be stored first, because loadInfoFromComment reads "anamnesis_text"
            // back from currCaseData.
            AppManager.currCaseData.put("anamnesis_text", examinationText)

            loadInfoFromComment()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    fun adaptCommentResult(response: JSONObject) {
        // A response without "questions" leaves the list, the button colour and isChanged as they
        // were.
        if (response.has("questions")) {
            val questions = response.getJSONArray("questions")

            // A fresh list replaces the shared one, with one Factor per question in response
            // order: three questions give three factors at positions 0 to 2.
            AppManager.currPatientAnamnesis = ArrayList<Factor>()
            for (i in 0..questions.length() - 1) {
                val question = questions.get(i) as JSONObject
                val tmpExam = Factor(question)

                AppManager.currPatientAnamnesis!!.add(tmpExam)
            }

            examinationListAdapter!!.setElements(AppManager.currPatientAnamnesis)
            applyBtn.setTextColor(Color.parseColor("#007BFF"));
            isChanged = true
        }
    }

    fun loadInfoFromComment(){
        val params = JSONObject()
        val aditionalParams = JSONObject()

        // getString throws a JSONException if "anamnesis_text" is absent, so this call relies on
        // onActivityResult having stored it.
        params.put("anamnesis", AppManager.currCaseData.getString("anamnesis_text"))

        // "patient" is sent only when the case has one.
        if (AppManager.currCaseData.has("patient"))
            params.put("patient", AppManager.currCaseData.getString("patient"))

        // The reply is handled asynchronously by adaptCommentResult, which updates the list and
        // the apply button.
        AppManager.apiController.post("suggest_patient_anamnesis", this, R.id.suspected_diagnoseis_root, params, aditionalParams) {
                response -> adaptCommentResult(response!!)
        }
    }

    fun openExaminationSuggestion(){
        // Needs "personal_data" with a "gender" and also "anamnesis_text" in currCaseData, or
        // getJSONObject and getString throw.
        val personalData = AppManager.currCaseData.getJSONObject("personal_data")
        var userGender = personalData.getString("gender").toLowerCase()

        var i = Intent(this, SuggestExaminationsActivity::class.java)
        i.putExtra("exam_txt", AppManager.currCaseData.getString("anamnesis_text"))
        i.putExtra("gender", userGender)

        // onActivityResult does not check request code 1.
        this.startActivityForResult(i, 1)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.dr_lex_findings_back_arrow -> super.onBackPressed()
            R.id.dr_lex_findings_text_cnt -> openExaminationSuggestion()
            R.id.dr_lex_findings_details_text -> openExaminationSuggestion()
            R.id.dr_lex_findings_caption_apply_btn -> applyChanges()
        }
    }

    fun applyChanges() {
        // Without a change, pressing apply leaves the screen open and sets no result.
        if (isChanged) {
            val returnIntent = Intent()
            returnIntent.putExtra("is_changed", "1")

            // The result is set before leaving, so the caller receives "is_changed" with
            // RESULT_OK.
            setResult(Activity.RESULT_OK, returnIntent)
            super.onBackPressed()
        }
    }

    fun showData() {
        if (AppManager.currCaseData.has("anamnesis_text")) {
            findViewById<EditText>(R.id.dr_lex_findings_details_text).setText(AppManager.currCaseData.getString("anamnesis_text").toString())
        }

        // The adapter shares the AppManager list, so the callbacks below change the same Factor
        // objects it shows.
        examinationListAdapter = SuggestedDiagnosisDetectedExaminationsListAdapter(this, AppManager.currPatientAnamnesis)
        examinationListView.adapter = examinationListAdapter
    }

    override fun setExaminationAnswer(position: Int, answer: String, isNormal: Int, addAnswerParams: JSONObject?) {
        // A position of -1 is ignored, and nothing is marked as changed.
        if (position != -1) {
            applyBtn.setTextColor(Color.parseColor("#007BFF"));
            isChanged = true

            AppManager.currPatientAnamnesis!!.get(position).setAnswer(answer)
            AppManager.currPatientAnamnesis!!.get(position).setIsNormal(isNormal)
            AppManager.currPatientAnamnesis!!.get(position).setisAnswerSet(true);
        }
    }

    override fun setExaminationAnswerVal(position: Int, answerVal: String) {
        if (position != -1) {
            applyBtn.setTextColor(Color.parseColor("#007BFF"));
            isChanged = true

            AppManager.currPatientAnamnesis!!.get(position).answerVal = answerVal
        }
    }

    override fun onExaminationItemMeasureEdit(position: Int, mode: Int) {
        // Mode 1 starts measure editing; any other mode clears the selection. The unit picker
        // shows only when the item has more than one unit: two units make it visible, one unit
        // hides it.
        if (mode == 1) {
            selectedMesureItemIndex = position

            if (AppManager.currPatientAnamnesis!!.get(position).units.length() > 1)
                findViewById<StandartRegularTextView>(R.id.numeric_value_select_unit).setVisibility(View.VISIBLE)
            else
                findViewById<StandartRegularTextView>(R.id.numeric_value_select_unit).setVisibility(View.GONE)
        } else {
            selectedMesureItemIndex = -1
        }
    }

    override fun onExaminationItemRemove(position: Int, currVal: Int) {
        applyBtn.setTextColor(Color.parseColor("#007BFF"));
        // Marked as changed even when the position is -1, and the adapter is refreshed in both
        // cases.
        isChanged = true

        if (position != -1) {
            // changeFactorItemDeleted returns the list that replaces the shared one, using the
            // item's currVal; !! throws if getInstance() or the call yields null.
            AppManager.currPatientAnamnesis =
                AppManager.getInstance()?.changeFactorItemDeleted(position, currVal, AppManager.currPatientAnamnesis)!!
        }

        examinationListAdapter!!.setElements(AppManager.currPatientAnamnesis)
    }

}
