/*
 * Robolectric tests that drive the Dr Lex screens of a case the signed-in user posted, using
 * AppRun, and check the results against AppManager's risk list and the fake server's stored case.
 * The first test reads the risk caption, the collapsed and expanded risk lists and the full risk
 * view. It then edits the findings twice and leaves Dr Lex with a confirmed save. The second test
 * answers one non-order suggestion and follows it into the saved anamnesis. Each test signs in,
 * posts a case and opens it before touching Dr Lex, so the server state it asserts on belongs to
 * that case id.
 */
package com.evvara.terramedicum

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.TextView
import com.evvara.terramedicum.DrLex.DrLexActivity
import com.evvara.terramedicum.DrLex.DrLexFindingsEditActivity
import com.evvara.terramedicum.DrLex.DrLexRisksFullViewActivity
import com.evvara.terramedicum.Models.Factor
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.SuggestExaminationsActivity
import com.evvara.terramedicum.stubs.server.objects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Runs under Robolectric, so activities, views and dialogs are real Android objects in the JVM,
 * and the test reads AppRun.server.state directly to see what was saved.
 */
@RunWith(RobolectricTestRunner::class)
class DrLexRiskTest {
    @Test
    fun risksOfAnOwnCaseAllRisksAndEditedFindingsSavedOnLeaving() {
        val run = AppRun().signedIn()
        val id = run.postOwnCase("Chest pain and cough")
        // Opening Dr Lex is asynchronous; settle waits until DrLexActivity is current, so every
        // view lookup below is made on that activity.
        run.openOwnCase(id).click(R.id.curr_patient_full_info_continue_dr_lex).settle { run.current is DrLexActivity }
        val caption = run.view<TextView>(R.id.dr_lex_helper_back_risk_body)
        // The caption is filled from the loaded risks, so waiting for its total prefix keeps the
        // reads of AppManager.currPatientRisks below from racing the load.
        assertTrue(run.until { caption.text.startsWith(run.current.getString(R.string.total)) })
        val risks = AppManager.currPatientRisks
        // More than two risks are needed, so the collapsed list of two groups differs from the
        // expanded one.
        assertTrue(risks.size > 2)
        // With 5 risks of which 1 is life-threatening, the caption must read the localized total
        // string, ": 5, ", the localized life-threatening string and ": 1".
        assertEquals("${run.current.getString(R.string.total)}: ${risks.size}, ${run.current.getString(R.string.life_threatening)}: ${risks.count { it.isLifeThreatening }}", caption.text)
        val shown = run.view<ExpandableListView>(R.id.dr_lex_helper_risks_list)
        // The two highest first; "show more" lists the rest.
        val names = { n: Int -> (0 until n).map { shown.expandableListAdapter.getGroupView(it, false, null, shown).findViewById<TextView>(R.id.curr_dr_lex_risk_item_text).text.toString() } }
        assertEquals(2, shown.expandableListAdapter.groupCount)
        // Sorting by descending risk and taking two gives the expected order; sortedByDescending
        // is stable, so ties keep their list order.
        assertEquals(risks.sortedByDescending { it.risk }.take(2).map { it.name }, names(2))
        run.click(R.id.dr_lex_helper_risks_list_show_more_less)
        // The expanded list is capped: 15 risks show 11 groups, while 4 risks show all 4.
        assertEquals(minOf(risks.size, 11), shown.expandableListAdapter.groupCount)

        run.click(R.id.dr_lex_helper_see_all).settle { run.current is DrLexRisksFullViewActivity }
        // The full view fills its adapter later, hence the null-safe access; it must list every
        // risk, not only the capped 11.
        assertTrue(run.until { run.current.findViewById<ExpandableListView>(R.id.fragment_dr_lex_risks_list_view).expandableListAdapter?.groupCount == risks.size })
        // Back on DrLexActivity, whose findings button is used next.
        run.back()

        // On the findings screen the complaint is rewritten, which reads the findings anew, and applied; then
        // one is removed and applied; leaving Dr Lex then asks to save.
        run.click(R.id.dr_lex_helper_findings_edit).settle { run.current is DrLexFindingsEditActivity }
        val findings = run.view<ListView>(R.id.dr_lex_findings_suggestion_list)
        // The two-part complaint yields two findings before it is rewritten.
        assertEquals(2, findings.adapter.count)
        run.click(R.id.dr_lex_findings_details_text).settle { run.current is SuggestExaminationsActivity }
        // Adding a third symptom to the text must raise the findings count from 2 to 3 once the
        // editor is back in front.
        run.type(R.id.examination_text, "Chest pain, cough and fever").click(R.id.examination_suggestion_done_btn).finishToPrevious()
        assertTrue(run.until { findings.adapter.count == 3 })
        run.click(R.id.dr_lex_findings_caption_apply_btn).finishToPrevious()
        // Reopened so the removal acts on a fresh list that holds the three applied findings.
        run.click(R.id.dr_lex_helper_findings_edit).settle { run.current is DrLexFindingsEditActivity }
        // Removing row 0 marks that finding deleted instead of dropping it: the saved anamnesis
        // below still holds 3 entries, 1 of them with deleted = 1.
        run.view<ListView>(R.id.dr_lex_findings_suggestion_list).row(0).findViewById<android.view.View>(R.id.examination_item_cancel_image).performClick()
        run.click(R.id.dr_lex_findings_caption_apply_btn).finishToPrevious()
        run.click(R.id.dr_lex_helper_back_arrow)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val case = AppRun.server.state.cases[id]!!
        // The server copy changes asynchronously, so its length is polled before the deleted flag
        // and the text are checked.
        assertTrue(run.until { case.anamnesis.length() == 3 })
        assertEquals(1, case.anamnesis.objects().count { it.getInt("deleted") == 1 })
        assertEquals("Chest pain, cough and fever", case.text)
        // After the save, leaving Dr Lex finishes the activity.
        assertTrue(run.until(4000) { run.current.isFinishing })
    }

    @Test
    fun suggestedTestAnsweredAndSaved() {
        val run = AppRun().signedIn()
        val id = run.postOwnCase("Chest pain and cough")
        run.openOwnCase(id).click(R.id.curr_patient_full_info_continue_dr_lex).settle { run.current is DrLexActivity }
        val orders = run.view<ListView>(R.id.dr_lex_helper_suggestion_list)
        // Index of the first suggestion whose type is not "order", or null while the adapter is
        // missing or holds only orders; it is re-evaluated on each call because the list refills
        // asynchronously.
        val answerable = { (0 until (orders.adapter?.count ?: 0)).firstOrNull { (orders.adapter.getItem(it) as Factor).type != "order" } }
        assertTrue(run.until { answerable() != null })
        val at = answerable()!!
        // The Factor is kept so its code can still be matched after its row leaves the list.
        val test = orders.adapter.getItem(at) as Factor
        // Answered "present": Dr Lex asks anew without it, and "done" saves it with the case.
        orders.row(at).findViewById<View>(R.id.examination_item_text_plus).performClick()
        // The answered suggestion must be gone from the rebuilt list, matched by code rather than
        // by position because the rows shift.
        assertTrue(run.until { (0 until orders.adapter.count).none { (orders.adapter.getItem(it) as Factor).code == test.code } })
        run.click(R.id.dr_lex_helper_caption_done_btn)
        val case = AppRun.server.state.cases[id]!!
        assertTrue(run.until { case.anamnesis.objects().any { it.optString("code") == test.code } })
        // The plus control stores the answer as the string "1".
        assertEquals("1", case.anamnesis.objects().first { it.optString("code") == test.code }.optString("answer"))
    }
}
