package com.evvara.terramedicum

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Quiz.GeneratingPatientActivity
import com.evvara.terramedicum.Quiz.QuizActivity
import com.evvara.terramedicum.Quiz.QuizResultsActivity
import com.evvara.terramedicum.stubs.server.QuizApi
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration

/** Steps of the quiz flow the quiz tests share. */
object Quiz {
    val state get() = AppRun.server.state

    /** Every text shown under a view, depth first (a list's rows through its adapter). */
    fun texts(v: View?): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is AdapterView<*> -> (0 until (v.adapter?.count ?: 0)).flatMap { texts(v.adapter.getView(it, null, v)) }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun shown(run: AppRun, id: Int) = texts(run.view(id)).joinToString(" | ")

    /** The texts of the first row of a list that shows this text. */
    fun row(run: AppRun, id: Int, text: String): List<String> {
        val list = run.view<AdapterView<*>>(id)
        return (0 until list.adapter.count).map { texts(list.adapter.getView(it, null, list)) }.first { r -> r.any { it.contains(text) } }
    }

    fun visible(run: AppRun, id: Int) = run.view<View>(id).isShown

    /** Drops the activities that finished themselves, once the top one has. */
    fun left(run: AppRun) {
        check(run.until { run.current.isFinishing })
        run.activities.removeAll { it.isFinishing }
    }

    /** Taps the first row of a list that shows this text. */
    fun tapRow(run: AppRun, list: AdapterView<*>, text: String) {
        check(run.until(3000) { texts(list).any { it.contains(text) } }) { "no row '$text' in ${texts(list)}" }
        val pos = (0 until list.adapter.count).first { texts(list.adapter.getView(it, null, list)).any { t -> t.contains(text) } }
        list.performItemClick(list.adapter.getView(pos, null, list), pos, pos.toLong())
    }

    /** Answers the open AlertDialog with its yes (positive) button. */
    fun yes(run: AppRun) {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run.until(500) { false }
    }

    /** Takes a hint and accepts its cost. */
    fun hint(run: AppRun) {
        run.click(R.id.quiz_hint_btn).until { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        yes(run)
    }

    /**
     * A quiz with a new patient of this diagnosis (from the Tops tab's button, or the button begin
     * names; none when GeneratingPatientActivity is already on its way), on the quiz screen past its tips.
     */
    fun start(diagnosis: String?, run: AppRun = AppRun().signedIn(), begin: Int? = R.id.curr_suspected_diagnosis_submit_suggestions): AppRun {
        if (diagnosis != null) state.nextDiagnosis = diagnosis
        if (begin != null) run.click(begin)
        run.settle { run.current is GeneratingPatientActivity && AppManager.prefs.currentQuiz != "" }
        // The first quiz explains Dr Lex quizzes.
        run.click(R.id.curr_genereated_patient_dr_lex_popup_ok_cnt).click(R.id.continue_patient_btn).settle { run.current is QuizActivity }
        run.click(R.id.next_tip_btn).click(R.id.next_tip_btn2).click(R.id.done_tip_btn3)
        check(run.until { AppManager.currPatientAnamnesisAnswers.isNotEmpty() }) { "no general examination" }
        return run
    }

    /** The play the server keeps for the quiz on screen. */
    fun play() = AppRun.locked { plays.last { it.comp.id == AppManager.quiz.competition } }

    /** Orders a test or asks about a finding by searching the local dictionary. */
    fun ask(run: AppRun, search: String, row: String) {
        val before = AppManager.currPatientAnamnesisAnswers.size
        run.click(R.id.additional_check_btn).until { run.current.findViewById<View>(R.id.factors_list_view) != null }
        run.view<SearchView>(R.id.search_view_bar).setQuery(search, false)
        tapRow(run, run.view(R.id.factors_list_view), row)
        run.click(R.id.confirm_diagnose_btn)
        check(run.until { AppManager.currPatientAnamnesisAnswers.size > before }) { "no answer to $row" }
    }

    /** Submits this diagnosis through the diagnoses list; the result popup opens. */
    fun diagnose(run: AppRun, search: String, row: String) {
        run.click(R.id.gaming_patient_add_diagnos_btn).until { run.current.findViewById<View>(R.id.diagnoses_list_view) != null }
        run.view<SearchView>(R.id.search_view_bar).setQuery(search, false)
        tapRow(run, run.view(R.id.diagnoses_list_view), row)
        run.click(R.id.confirm_diagnose_btn)
        check(run.until { visible(run, R.id.gaming_patient_final_popup) }) { "no result popup" }
    }
}

/** The quiz screen (jobs.md 2.5, GeneratingPatientActivity and QuizActivity). */
@RunWith(RobolectricTestRunner::class)
class QuizTest {
    private val state = Quiz.state

    @Test
    fun newPatientCard() {
        val run = AppRun().signedIn()
        state.nextDiagnosis = "K35.8"
        run.click(R.id.curr_suspected_diagnosis_submit_suggestions).settle { run.current is GeneratingPatientActivity && AppManager.prefs.currentQuiz != "" }
        val comp = state.comps.getValue(AppManager.prefs.currentQuiz!!)
        // The card tells the model's complaint; the final diagnosis stays for the results.
        val card = shadowOf(run.view<WebView>(R.id.gen_patient_body)).lastLoadDataWithBaseURL.data
        assertTrue(card, card.contains("A ${comp.age}-year-old") && card.contains("now in the right lower abdomen; nausea"))
        assertTrue(comp.age in 10..45)
        assertEquals(comp.score.toString(), run.view<TextView>(R.id.gen_patient_score_info).text.toString())
        // Copy the internal quiz id.
        run.view<View>(R.id.gen_patient_img).performLongClick()
        val clip = (run.current.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertEquals("${comp.id} K35.8", clip)
        // Read about Dr Lex quizzes: the first quiz opens it, and continue waits until it is closed.
        assertTrue(Quiz.visible(run, R.id.curr_genereated_patient_dr_lex_popup_root))
        run.click(R.id.continue_patient_btn).settle(300)
        assertTrue(run.current is GeneratingPatientActivity)
        run.click(R.id.curr_genereated_patient_dr_lex_popup_close).click(R.id.generating_patient_dr_lex_title)
        assertEquals(run.current.getString(R.string.quizzes_from_dr_lex), Quiz.shown(run, R.id.curr_genereated_patient_dr_lex_popup_title))
        run.click(R.id.curr_genereated_patient_dr_lex_popup_ok_cnt).click(R.id.continue_patient_btn).settle { run.current is QuizActivity }
        assertTrue(run.current is QuizActivity)
    }

    @Test
    fun examineOrderAndHint() {
        val run = Quiz.start("J18.9")
        // The tips were walked through; the general examination came by itself, with the patient's values.
        assertFalse(AppManager.prefs.showTooltips!!)
        val vitals = Quiz.shown(run, R.id.found_factors_list)
        assertTrue(vitals, vitals.contains("Vital signs") && vitals.contains("38.9 °C") && vitals.contains("92 %"))
        // A test found by search shows the patient's value; a complaint the diagnosis lacks answers no.
        Quiz.ask(run, "White blood", "White blood cell count")
        Quiz.ask(run, "Headache", "Headache")
        assertTrue(Quiz.row(run, R.id.found_factors_list, "White blood cell count").contains("15.8 10^3/uL"))
        assertTrue(Quiz.row(run, R.id.found_factors_list, "Headache").contains("No"))
        // The panel tree: Laboratory diagnostic methods > Hematology > Complete blood count.
        run.click(R.id.additional_check_btn).until { run.current.findViewById<View>(R.id.root_category_grid_view) != null }
        Quiz.tapRow(run, run.view<GridView>(R.id.root_category_grid_view), "Laboratory diagnostic methods")
        Quiz.tapRow(run, run.view(R.id.factors_list_view), "Hematology")
        Quiz.tapRow(run, run.view(R.id.factors_list_view), "Complete blood count")
        run.click(R.id.confirm_diagnose_btn).until { AppManager.currPatientAnamnesisAnswers.size == 4 }
        assertTrue(Quiz.row(run, R.id.found_factors_list, "Complete blood count").contains("Hemoglobin"))
        // Tapping the ordered test lists what it includes.
        val found = run.view<ListView>(R.id.found_factors_list)
        val pos = (0 until found.adapter.count).first { Quiz.texts(found.adapter.getView(it, null, found)).contains("Complete blood count") }
        found.adapter.getView(pos, null, found).findViewById<View>(R.id.container_id).performClick()
        assertTrue(Quiz.visible(run, R.id.order_factors_list))
        assertTrue(Quiz.shown(run, R.id.popup_factors_list).contains("Platelet count"))
        run.click(R.id.popup_cancel_factors_list)
        // A hint unlocks the cheapest test for a finding not found yet, at its points.
        val missing = Quiz.play().comp.hidden.map { it.code }
        Quiz.hint(run)
        assertEquals(5, AppManager.currPatientAnamnesisAnswers.size)
        val hinted = AppManager.currPatientAnamnesisAnswers.last().code
        assertTrue(hinted, missing.any { state.dict.reveals(hinted).contains(state.dict.testOf(state.dict.term(it)!!)) })
    }

    @Test
    fun wrongThenRightDiagnosisRatedToResults() {
        val run = Quiz.start("J18.9")
        // A hint taken before the wrong try is charged with the final result.
        Quiz.hint(run)
        // Closing the diagnoses list picks none: nothing is sent.
        run.click(R.id.gaming_patient_add_diagnos_btn).until { run.current.findViewById<View>(R.id.diagnosis_close_icon) != null }
        run.click(R.id.diagnosis_close_icon).until(300) { false }
        assertEquals(0, Quiz.play().failed)
        // A wrong diagnosis may be tried again: a test for a missed finding is added.
        val before = AppManager.currPatientAnamnesisAnswers.size
        Quiz.diagnose(run, "asthma", "Bronchial asthma")
        assertEquals(run.current.getString(R.string.try_again), Quiz.shown(run, R.id.quiz_popup_try_again_text))
        assertEquals(before + 1, AppManager.currPatientAnamnesisAnswers.size)
        // Help the AI: a missed finding gets a weight for the diagnosis given.
        val rows = run.view<ListView>(R.id.additional_info_findings_list)
        assertTrue(rows.adapter.count > 0)
        rows.adapter.getView(0, null, rows).findViewById<View>(R.id.curr_add_factor_user_info_btn_cnt).performClick()
        run.click(R.id.quiz_add_factor_data_25_50).click(R.id.quiz_add_factor_data_submit_btn)
        check(run.until { !Quiz.visible(run, R.id.gaming_patient_add_factor_insert_data_popup) && Quiz.visible(run, R.id.gaming_patient_final_popup) })
        val data = AppRun.locked { reports.last { it.optString("type") == "ai_info" } }.getJSONObject("data")
        assertEquals("J45.9", data.getString("diagnose_code"))
        assertEquals("25", data.getJSONArray("factors").getJSONObject(0).getJSONObject("weight").getString("from"))
        run.click(R.id.quiz_popup_final_continiue_btn)
        assertFalse(Quiz.visible(run, R.id.gaming_patient_final_popup))
        // The right one wins; a like is sent with continue, then the results show the success.
        Quiz.diagnose(run, "pneumonia", "Community-acquired pneumonia")
        assertEquals(run.current.getString(R.string.success), Quiz.shown(run, R.id.quiz_popup_try_again_text))
        run.click(R.id.quiz_popup_final_like_cnt).click(R.id.quiz_popup_final_continiue_btn).settle { run.current is QuizResultsActivity }
        assertEquals(1, Quiz.play().rating)
        val play = Quiz.play()
        assertEquals("win", play.status)
        assertEquals(play.comp.score * (50 + play.efficiency / 2) / 100 - QuizApi.HINT_POINTS, play.earned)
        assertEquals(run.current.getString(R.string.success), Quiz.shown(run, R.id.result_status))
    }

    @Test
    fun closeDiagnosisOnTheRightTrack() {
        val run = Quiz.start("J18.9")
        // Bronchopneumonia (J18.0) shares the patient's ICD-10 category J18.
        val before = AppManager.currPatientAnamnesisAnswers.size
        Quiz.diagnose(run, "Broncho", "Bronchopneumonia")
        // The right condition: on the right track, no attempt lost, a test for a missed finding added.
        assertEquals(run.current.getString(R.string.your_on_rigth_track), Quiz.shown(run, R.id.quiz_popup_try_again_text_2))
        assertEquals(run.current.getString(R.string.correct_condition), Quiz.shown(run, R.id.quiz_popup_tip_title_icon))
        assertEquals(before + 1, AppManager.currPatientAnamnesisAnswers.size)
        assertEquals(0, Quiz.play().failed)
    }

    @Test
    fun twoWrongDiagnosesLose() {
        val run = Quiz.start("E03.9")
        Quiz.diagnose(run, "asthma", "Bronchial asthma")
        run.click(R.id.quiz_popup_final_continiue_btn)
        Quiz.diagnose(run, "Graves", "Graves disease")
        assertEquals(run.current.getString(R.string.failure), Quiz.shown(run, R.id.quiz_popup_try_again_text))
        assertEquals("Hypothyroidism", Quiz.shown(run, R.id.quiz_popup_level_correct_answer_body_text))
        assertEquals("lose", Quiz.play().status)
    }

    @Test
    fun quitToResults() {
        val run = Quiz.start("I10")
        run.click(R.id.gaming_patient_cancel_diagnos_btn).until { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        Quiz.yes(run)
        run.settle { run.current is QuizResultsActivity && Quiz.shown(run, R.id.result_status).isNotEmpty() }
        // The results screen sends the empty answer itself and shows the loss; continue goes back to the tabs.
        assertEquals(run.current.getString(R.string.failure), Quiz.shown(run, R.id.result_status))
        assertEquals("lose", Quiz.play().status)
        run.click(R.id.continue_quiz).settle { run.current is NavigationBarActivity }
        assertTrue(run.current is NavigationBarActivity)
    }

    @Test
    fun reportProblemWithScreenshotAndBenchmark() {
        val run = Quiz.start("N10")
        // The benchmark cost: shown in full, then hidden again.
        run.click(R.id.generating_patient_benchmark_title)
        assertTrue(Quiz.visible(run, R.id.generating_patient_benchmark_body_cnt))
        assertTrue(Quiz.shown(run, R.id.generating_patient_benchmark_body_cost).endsWith("$" + AppManager.quiz.benchmarkCost))
        assertTrue(AppManager.quiz.benchmarkCost.toDouble() > 0)
        run.click(R.id.generating_patient_benchmark_body_hide)
        assertFalse(Quiz.visible(run, R.id.generating_patient_benchmark_body_cnt))
        // Report a problem with a screenshot picked from the gallery.
        run.click(R.id.generating_patient_help_us_support)
        run.type(R.id.help_us_improve_description, "The patient has no pulse")
        run.click(R.id.upload_image_cnt)
        val pick = shadowOf(run.current).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val shot = Uri.parse("content://media/external/images/media/7")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(run.current.contentResolver).registerInputStream(shot, ByteArrayInputStream(png.toByteArray()))
        shadowOf(run.current).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(shot))
        run.click(R.id.help_us_improve_btn_txt_cnt)
        check(run.until { state.reports.any { it.optString("type") == "problem" && it.optString("user") == AppManager.prefs.userId } })
        val report = AppRun.locked { reports.last { it.optString("type") == "problem" } }
        assertEquals("The patient has no pulse", report.getString("description"))
        assertEquals(AppManager.quiz.competition, report.getString("competition"))
        assertEquals(1, report.getJSONArray("images").length())
        assertFalse(Quiz.visible(run, R.id.gaming_patient_help_us_improve_popup))
    }

    @Test
    fun timerRunsOut() {
        val run = Quiz.start("D50.9")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        run.settle { run.current is QuizResultsActivity && Quiz.shown(run, R.id.result_status).isNotEmpty() }
        assertEquals(run.current.getString(R.string.failure), Quiz.shown(run, R.id.result_status))
        assertEquals("lose", Quiz.play().status)
    }
}
