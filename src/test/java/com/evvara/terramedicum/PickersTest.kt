/*
 * Robolectric tests of the rules of three pickers: the findings and diagnosis pickers inside a
 * quiz, and the JSON list picker of the profile editor. The quiz test starts a quiz with a known
 * diagnosis. It checks search by another name and de-duplication, asks one finding and is refused
 * the same finding again. It then holds the single-diagnosis limit and finishes with a win, read
 * from the server's current play. The list test filters the languages, shows that done without a
 * pick keeps the picker open, and shows that cancel leaves the field empty.
 */
package com.evvara.terramedicum

import android.view.View
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import com.evvara.terramedicum.Utils.Adapters.FactorsListArrayAdapter
import com.evvara.terramedicum.Utils.fragments.DiagnosesListFragment
import com.evvara.terramedicum.Utils.fragments.FactorsListFragment
import com.evvara.terramedicum.Utils.fragments.JsonListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules of the picker overlays (job 2.7); their ordinary picks run in the account, quiz and case tests. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class PickersTest {
    private val server = AppRun.server

    @Test
    fun theQuizPickersRefuseAKnownFindingAndHoldToTheDiagnosisCount() {
        val run = AppRun().signedIn()
        server.state.nextDiagnosis = "I10"
        run.click(R.id.curr_suspected_diagnosis_submit_suggestions)
        Acct.toQuiz(run)
        // Read anew on each call, so the assertions see the latest state of the user's current
        // play.
        val play = { server.state.current.getValue(AppManager.prefs.userId!!) }
        val factors = { run.view<ListView>(R.id.factors_list_view) }
        // Opens the findings picker, waits for its view, searches and taps the matching row; check
        // throws at once if the row never appears.
        fun tapFinding(name: String) {
            run.click(R.id.additional_check_btn).until { run.fragment<FactorsListFragment>()?.view != null }
            run.view<SearchView>(R.id.search_view_bar).setQuery(name, false)
            check(run.until { Acct.rows(factors()).any { it.contains(name) } })
            Acct.tapRow(factors(), name)
        }
        // A term is found by its other name typed with a capital, and a panel that holds several
        // found tests is listed once.
        run.click(R.id.additional_check_btn).until { run.fragment<FactorsListFragment>()?.view != null }
        // Codes are taken from the adapter's items, not the rows, so a duplicate shows even when
        // rows look alike.
        val codes = { (factors().adapter as FactorsListArrayAdapter).itemsList.map { it.code } }
        run.view<SearchView>(R.id.search_view_bar).setQuery("Dysuria", false)
        // The whole result must equal that single code, so no other term matches the query.
        assertTrue(run.until { codes() == listOf("symptom___painful_urination") })
        run.view<SearchView>(R.id.search_view_bar).setQuery("count", false)
        assertTrue(run.until { codes().contains("58410-2") })
        // The list equals its distinct() only when no code appears twice.
        assertEquals(codes().distinct(), codes())
        run.click(R.id.search_view_bar_cancel_str).settle(300)
        tapFinding("White blood cell count")
        run.click(R.id.confirm_diagnose_btn)
        // The asked count reaches 2 after this confirm and must still be 2 after the refused
        // repeat below.
        assertTrue(run.until { play().asked.size == 2 })
        // A finding the patient already answered is not asked again.
        tapFinding("White blood cell count")
        // The refusal dialog's message names the finding, and no confirm button is offered for it.
        assertTrue(Acct.texts(Acct.dialog().findViewById(android.R.id.message)).single().contains("White blood cell count"))
        assertFalse(run.view<View>(R.id.confirm_diagnose_btn).isShown)
        Acct.dialog().dismiss()
        run.click(R.id.search_view_bar_cancel_str).settle(300)
        // Cancelling the search closes the findings picker entirely.
        assertNull(run.fragment<FactorsListFragment>())
        assertEquals(2, play().asked.size)

        // One diagnosis is asked for: confirm shows once one is picked, a second pick is not taken.
        run.click(R.id.gaming_patient_add_diagnos_btn).until { run.fragment<DiagnosesListFragment>()?.view != null }
        assertFalse(run.view<View>(R.id.confirm_diagnose_btn).isShown)
        Acct.pickDiagnosis(run, "Essential hypertension")
        assertTrue(run.view<View>(R.id.confirm_diagnose_btn).isShown)
        Acct.pickDiagnosis(run, "Acute cystitis")
        // Row texts are cut before " (" so only names are compared; after the second pick the list
        // still holds one diagnosis.
        assertEquals(listOf("Essential hypertension"), Acct.rows(run.view(R.id.selected_diagnoses_list_view)).map { it.substringBefore(" (") })
        // Closing sends nothing; the quiz goes on.
        run.click(R.id.diagnosis_close_icon).settle(300)
        assertNull(run.fragment<DiagnosesListFragment>())
        // done stays false, so closing the picker submitted nothing.
        assertFalse(play().done)
        run.click(R.id.gaming_patient_add_diagnos_btn).until { run.fragment<DiagnosesListFragment>()?.view != null }
        Acct.pickDiagnosis(run, "Essential hypertension")
        run.click(R.id.confirm_diagnose_btn)
        assertTrue(run.until { play().done })
        // Picking the diagnosis set through nextDiagnosis wins the quiz.
        assertEquals("win", play().status)
    }

    @Test
    fun theListPickerFiltersWaitsForAPickAndCancelsWithoutAChange() {
        val run = Acct.open(AppRun().signedIn())
        run.click(R.id.profileinfo_edit_btn).settle(500)
        run.click(R.id.profile_edit_language_body).settle(300)
        run.view<SearchView>(R.id.search_view_bar).setQuery("Ger", false)
        // "Ger" filters the languages down to one row.
        assertEquals(listOf("German"), Acct.rows(run.view(R.id.selected_json_list_view)).map { it.trim() })
        run.click(R.id.json_item_list_done).settle(300)
        // Done without a pick keeps the picker open.
        assertTrue(run.fragment<JsonListFragment>() != null)
        run.click(R.id.json_item_list_cancel).settle(300)
        assertNull(run.fragment<JsonListFragment>())
        // Cancel leaves the language field empty.
        assertEquals("", run.view<TextView>(R.id.profile_edit_language_body).text.toString())
    }
}
