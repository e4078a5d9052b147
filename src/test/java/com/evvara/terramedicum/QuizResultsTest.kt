/*
 * Robolectric tests walk the screens that follow a quiz: QuizResultsActivity, the comparison with
 * its details and case copy, the pager's You, Top picks and Dr Lex pages, and a guest's path to
 * account creation. The won helper starts a quiz through Quiz.start, submits the right diagnosis
 * with Quiz.diagnose and continues from the result popup to QuizResultsActivity. Tests then check
 * what each screen shows against the play the server records, read through Quiz.play and
 * AppRun.locked.
 */
package com.evvara.terramedicum

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.evvara.terramedicum.DrLex.DrLexResultActivity
import com.evvara.terramedicum.DrLex.DrLexStatInfoActivity
import com.evvara.terramedicum.Main.Fragments.Account.CreateNewAccountActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.PatientFullViewActivity
import com.evvara.terramedicum.Quiz.CompareQuizResultsActivity
import com.evvara.terramedicum.Quiz.Fragments.DrLexShortViewFragment
import com.evvara.terramedicum.Quiz.Fragments.YourResultInfoFragment
import com.evvara.terramedicum.Quiz.QuizDetailsViewActivity
import com.evvara.terramedicum.Quiz.QuizResultsActivity
import com.evvara.terramedicum.TermsConditions.TermsConditionsActivity
import com.evvara.terramedicum.Utils.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** After the quiz: QuizResultsActivity, CompareQuizResultsActivity, QuizDetailsViewActivity, Dr Lex's solution. */
@RunWith(RobolectricTestRunner::class)
class QuizResultsTest {
    private val state = Quiz.state

    /** A quiz won with the given diagnosis, on the results screen. */
    private fun won(diagnosis: String, search: String, row: String, run: AppRun = AppRun().signedIn(),
                    begin: Int = R.id.curr_suspected_diagnosis_submit_suggestions): AppRun {
        Quiz.start(diagnosis, run, begin)
        Quiz.diagnose(run, search, row)
        // The result popup's continue leads to QuizResultsActivity, where the tests begin.
        run.click(R.id.quiz_popup_final_continiue_btn).settle { run.current is QuizResultsActivity }
        return run
    }

    @Test
    fun compareDetailsTopPicksAndDrLex() {
        val run = won("K81.0", "cholecystitis", "Acute cholecystitis")
        // Read now, while AppManager.quiz still names this quiz, so the play's patient can be
        // compared later.
        val comp = Quiz.play().comp
        assertEquals(run.current.getString(R.string.success), Quiz.shown(run, R.id.result_status))
        // The compare button opens the comparison of this quiz.
        run.click(R.id.see_top_results).settle { run.current is CompareQuizResultsActivity }
        assertTrue(run.current is CompareQuizResultsActivity)
        // Details: the case with its final diagnosis, its reference and every finding.
        check(run.until { Quiz.visible(run, R.id.detail_patient_btn) })
        assertEquals("Acute cholecystitis (K81.0)", Quiz.shown(run, R.id.gen_patient_final_diagnose))
        run.click(R.id.gen_patient_final_diagnose_hint_cnt).settle { run.current is WebViewActivity }
        // The reference link opens a web page whose url carries the diagnosis code as a query
        // value.
        assertTrue(run.current.intent.getStringExtra("url")!!.contains("mainSearchCriteria.v.c=K81.0&"))
        // The wait ends only once the details list has texts, so the findings are there to read.
        run.back().click(R.id.detail_patient_btn).settle { run.current is QuizDetailsViewActivity && Quiz.texts(run.view(R.id.quiz_full_factors_list)).isNotEmpty() }
        val all = Quiz.shown(run, R.id.quiz_full_factors_list)
        assertTrue(all, all.contains("Murphy sign") && all.contains("Abdominal ultrasound") && all.contains("Multiple gallstones"))
        // Turn the quiz into one of my cases.
        run.click(R.id.add_to_my_cases_btn).until { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        Quiz.yes(run)
        run.settle { run.current is PatientFullViewActivity }
        assertTrue(run.current is PatientFullViewActivity)
        // AppRun.locked reads the server state; the copied case belongs to the user and has the
        // patient's age.
        assertTrue(AppRun.locked { cases.values.any { it.owner == AppManager.prefs.userId && it.personal.optString("age") == comp.age.toString() } })
        // Two backs return from the case and the details to the results.
        run.back().back()
        // You: my result; Top picks: the best results of this quiz, mine among them.
        val pager = run.view<ViewPager>(R.id.tab_pager)
        // Pager pages: 1 is You, 2 is Top picks, 3 is Dr Lex.
        pager.currentItem = 1
        check(run.until { Quiz.texts(run.fragment<YourResultInfoFragment>()!!.view).any { it.contains("Acute cholecystitis") } })
        pager.currentItem = 2
        check(run.until { Quiz.visible(run, R.id.top_user_result1) })
        assertTrue(Quiz.shown(run, R.id.top_user_result1).contains("Acute cholecystitis"))
        // Dr Lex: his solution step by step, then what his statistics mean.
        pager.currentItem = 3
        // Views are looked up inside the fragment's view on each call, after the page has come in.
        val lex = { id: Int -> run.fragment<DrLexShortViewFragment>()!!.requireView().findViewById<View>(id) }
        // single() also makes sure the diagnosis field holds exactly one text.
        check(run.until { Quiz.texts(lex(R.id.dr_lex_diagnose_txt)).single().isNotEmpty() })
        assertEquals(comp.diag.label("en"), Quiz.texts(lex(R.id.dr_lex_diagnose_txt)).single())
        lex(R.id.dr_lex_hint_dismis_icon).performClick()
        // Dismissing the hint stores the disclaimer as dismissed in the prefs.
        assertTrue(AppManager.prefs.drLexDisclaimerDismissed!!)
        lex(R.id.watch_dr_lex_patient_btn).performClick()
        run.settle { run.current is DrLexResultActivity }
        val steps = Quiz.shown(run, R.id.dr_lex_steps_text)
        repeat(3) { run.click(R.id.dr_lex_next_step_btn).settle(300) }
        // replaceBefore swaps all before the first " /" for "3": a start text "1 / 5" becomes "3 /
        // 5" after three next taps.
        assertEquals(steps.replaceBefore(" /", "3"), Quiz.shown(run, R.id.dr_lex_steps_text))
        run.click(R.id.dr_lex_stat_info_learn_more_btn).settle { run.current is DrLexStatInfoActivity }
        assertTrue(run.current is DrLexStatInfoActivity)
        // Back on Dr Lex's steps closes them, on whatever page they are.
        assertTrue(run.back().current is DrLexResultActivity && run.back().current !is DrLexResultActivity)
    }

    @Test
    fun guestContinuesToAccountCreation() {
        // A guest runs the intro pages and begins without signing in.
        val guest = AppRun().launch().click(R.id.next_page_btn).click(R.id.next_page_btn).click(R.id.lets_begin_button)
        // Agreeing to the terms leads to CreateNewAccountActivity, where the guest starts a quiz
        // with not now.
        guest.settle { guest.current is TermsConditionsActivity }.click(R.id.agree_btn).settle { guest.current is CreateNewAccountActivity }
        won("N30.0", "cystitis", "Acute cystitis", guest, R.id.not_now_vtn)
        assertEquals(guest.current.getString(R.string.success), Quiz.shown(guest, R.id.result_status))
        // For a guest, continue leads back to account creation instead of the tabs.
        guest.click(R.id.continue_quiz).settle { guest.current is CreateNewAccountActivity }
        assertTrue(guest.current is CreateNewAccountActivity)
    }
}
