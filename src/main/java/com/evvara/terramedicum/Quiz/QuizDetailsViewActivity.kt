/*
 * Shows every factor of the current quiz competition and lets the user copy the quiz into their
 * own cases. onCreate wires the back and add buttons, then requests the factor list using
 * AppManager.quiz.competition. Each response row becomes a FactorTerm, either a title row with a
 * count or a factor row, and the whole currItems list is handed to a FactorAnswersListAdapter. The
 * add button opens a yes/no dialog. Yes posts create_patient_from_quiz, and on success the screen
 * loads that patient and opens PatientFullViewActivity, after first writing
 * AppManager.currCaseData and cameraPhotos for that screen.
 */
package com.evvara.terramedicum.Quiz

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.PatientFullViewActivity
import com.evvara.terramedicum.Models.FactorTerm
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliWhiteRoundedButton
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView
import example.javatpoint.com.kotlincustomlistview.FactorAnswersListAdapter
import org.json.JSONObject

class QuizDetailsViewActivity : BaseActivity(), View.OnClickListener {

    /**
     * The back arrow goes back and the add button starts the confirmation dialog; any other view
     * id is ignored.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.back_arrow_quiz_details_view -> super.onBackPressed()
            R.id.add_to_my_cases_btn -> {
                addQuizToMyCases()
            }
        }
    }

    /**
     * Assigned only in initListView, so it stays uninitialized until a response with at least one
     * row arrives.
     */
    lateinit var quizDetailsList: ListView
    private var adapeter: FactorAnswersListAdapter? = null
    /**
     * Never cleared here, so each successful load appends its rows to those already held.
     */
    private var currItems: ArrayList<FactorTerm> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quiz_details)
        findViewById<ImageView>(R.id.back_arrow_quiz_details_view).setOnClickListener(this)
        findViewById<MuliWhiteRoundedButton>(R.id.add_to_my_cases_btn).setOnClickListener(this)
        loadQuizDetailsFactorsList()
    }

    fun loadQuizDetailsFactorsList() {

        val sendData = JSONObject()
        sendData.put("competition_id", AppManager.quiz.competition)
        val ps = JSONObject()

        AppManager.apiController.post(
            "get_competition_full_factors_list",
            this,
            R.id.quiz_details_view_root,
            sendData,
            ps
        ) { response ->
            val array = response?.getJSONArray("array")
            // A null response gives a null array and throws. An empty array shows the empty
            // message and hides the add button only while no items are loaded yet. Otherwise rows
            // are converted in order. For example,
            // [{is_title:1,title:"A",count:2},{is_title:0,factor_data:{...}}] gives a title item
            // "A" with count 2 followed by one factor item.
            when (array?.length()) {
                null -> throw NullPointerException()
                0 -> {
                    if (currItems.size == 0) {
                        val empty_layout = findViewById<StandartRegularTextView>(R.id.quiz_full_factors_empty_msg)
                        empty_layout?.visibility = View.VISIBLE
                        val add_cases_btn = findViewById<MuliWhiteRoundedButton>(R.id.add_to_my_cases_btn)
                        add_cases_btn?.visibility = View.GONE
                    }
                }
                else -> {
                    val cl = array.length()
                    for (i in 0 until cl) {
                        val item = array.getJSONObject(i)
                        // Only is_title equal to 1 makes a title row. Any other value reads the
                        // nested factor_data object, and getJSONObject throws if it is missing.
                        if (item.getInt("is_title") == 1) {
                            val title = item.getString("title")
                            val cnt = item.getInt("count")
                            val inputElement = FactorTerm(title, cnt)

                            currItems.add(inputElement)
                        } else {
                            val term = item.getJSONObject("factor_data")
                            val inputElement = FactorTerm(term)
                            currItems.add(inputElement)
                        }
                    }
                    // A new adapter is built over the whole currItems list after each non-empty
                    // response.
                    initListView()

                }
            }

        }
    }

    fun initListView() {
        quizDetailsList = findViewById(R.id.quiz_full_factors_list)
            ?: throw NullPointerException()
        adapeter = FactorAnswersListAdapter(this, currItems)
        quizDetailsList.adapter = adapeter
    }


    /**
     * Posts load_patient for the given id. Only a response containing "anamnesis" is stored as
     * currCaseData, with cameraPhotos reset, before the full view opens with from_activity set to
     * "your_cases". A null response throws, and any other response does nothing.
     */
    fun loadPatientFullData(patientID: String) {
        val sendData = JSONObject()
        sendData.put("patient", patientID)

        val ps = JSONObject()
        AppManager.apiController.post(
            "load_patient",
            this,
            R.id.patient_full_info_scroll_root,
            sendData,
            ps
        ) {
            when {
                it?.has("anamnesis") ?: throw NullPointerException() -> {
                    AppManager.currCaseData = JSONObject()
                    AppManager.currCaseData = it
                    AppManager.cameraPhotos = ArrayList()

                    val intent = Intent(this, PatientFullViewActivity::class.java)
                    intent.putExtra("patient_id", patientID)
                    intent.putExtra("from_activity", "your_cases")
                    startActivity(intent)
                }
            }

        }
    }

    /**
     * Only the Yes button has a listener; No passes null, so that button just closes the dialog.
     */
    fun addQuizToMyCases() {

        val dialogClickListener = DialogInterface.OnClickListener { _, i ->
            if (i == DialogInterface.BUTTON_POSITIVE) {
                val ps = JSONObject()
                val dt = JSONObject()
                dt.put("competition", AppManager.quiz.competition)
                AppManager.apiController.post(
                    "create_patient_from_quiz",
                    this,
                    R.id.opponent_items_full_list_root_view,
                    dt,
                    ps
                ) {
                    when {
                        // A response with "patient" shows the success message and then chains into
                        // loadPatientFullData with that id. A null response throws, and a response
                        // without the key is ignored.
                        it?.has("patient") ?: throw NullPointerException() -> {
                            AppManager.instance?.showMessege(
                                this,
                                getString(R.string.case_submitted_successfully)
                            )
                            val patientID = it.getString("patient")
                                ?: throw NullPointerException()
                            this.loadPatientFullData(patientID)
                        }
                    }

                }
            }
        }
        // Despite its name, builder holds the dialog already built by create(), which show() then
        // displays.
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.are_you_sure_you_whant_to_add_this_quiz_to_your_cases)
            .setPositiveButton(R.string.yes, dialogClickListener)
            .setNegativeButton(R.string.no, null)
            .create()
        builder.show()
    }

}
