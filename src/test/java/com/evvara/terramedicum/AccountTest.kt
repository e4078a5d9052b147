/*
 * Robolectric tests of the account screens that drive the app through AppRun against the shared
 * local test server. They launch, tap, type and back out, then wait with reach for an activity or
 * with until for server state. The account helper makes a second verified user straight through
 * the API, so there is an existing account for the taken-address and recovery cases. Mailed codes
 * are read from the server's state, and a wrong code is made by reversing the right one.
 */
package com.evvara.terramedicum

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.evvara.terramedicum.Intro.IntroActivity
import com.evvara.terramedicum.Main.Fragments.Account.AccountAllSetAndDoneActivity
import com.evvara.terramedicum.Main.Fragments.Account.AccountEditFragment
import com.evvara.terramedicum.Main.Fragments.Account.CreateNewAccountActivity
import com.evvara.terramedicum.Main.Fragments.Account.CreateNewAccountStep1Activity
import com.evvara.terramedicum.Main.Fragments.Account.CreateNewAccountStep2Activity
import com.evvara.terramedicum.Main.Fragments.Account.RecoverAccountActivity
import com.evvara.terramedicum.Main.Fragments.Account.VerifyEmailActivity
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Quiz.GeneratingPatientActivity
import com.evvara.terramedicum.TermsConditions.TermsConditionsActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.reflect.KClass

/** Account screens (job 2.1): intro, terms, account creation, recovery, e-mail verification. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * One server serves every test in the run, so users made by one test are still there in the
     * next; that is why each test builds a new address with email.
     */
    private val server = AppRun.server
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Appending System.nanoTime gives each call an address that no earlier call in the run has
     * used on the shared server.
     */
    private fun email(name: String) = "$name${System.nanoTime()}@mail.example"

    /** An account of another device whose e-mail is verified; gives its id. */
    private fun account(email: String, name: String): String {
        // Sending create set to 1 makes a fresh user, whose id and token are passed with each of
        // the three later calls.
        val user = AppRun.api("get_session_id", "create" to "1").getJSONObject("user_data")
        val auth = arrayOf("user_id" to user.getString("id"), "token" to user.getString("token"))
        AppRun.api("send_code_to_email", "email" to email, *auth)
        // The code is taken from the server's record of the last code sent to that address; the !!
        // fails the test when none was sent.
        AppRun.api("verify_email", "email" to email, "user_email_validation_token" to server.lastCode(email)!!, *auth)
        AppRun.api("update_user_data", "data" to JSONObject().put("fullName", name).toString(), *auth)
        return user.getString("id")
    }

    private fun AppRun.text(id: Int) = view<TextView>(id).text.toString()

    /** A new code once the two-minute wait is over. */
    private fun AppRun.resendCode(email: String) {
        // Dropping the recorded code first lets the final check tell a newly sent code from the
        // earlier one.
        server.state.codes.remove(email)
        // Advancing the main looper by 121 seconds moves Robolectric's clock past the two-minute
        // wait, so the tap on the send link is acted on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        click(R.id.verify_email_send_a_code_cnt)
        assertTrue(until { server.lastCode(email) != null })
    }

    /**
     * settle may stop because the app went quiet rather than because the screen arrived; the
     * assertion then names the activity that is on top instead.
     */
    private fun AppRun.reach(screen: KClass<out Activity>): AppRun {
        settle { screen.isInstance(current) }
        assertTrue("${current.javaClass.simpleName} instead of ${screen.simpleName}", screen.isInstance(current))
        return this
    }

    @After
    fun reset() {
        // AppRun's freshProcess does not reset this flag, so it is set back here after each test.
        AppManager.showEmailaddHint = true
    }

    @Test
    fun theIntroAndTheTermsLeadToAccountCreationRecoveryOrAGuestQuiz() {
        val run = AppRun().launch()
        val pager = run.view<ViewPager>(R.id.pager)
        // Two taps move the pager from page 0 to page 2, the last page, where the begin button
        // takes the place of next.
        run.click(R.id.next_page_btn).click(R.id.next_page_btn)
        assertEquals(2, pager.currentItem)
        assertTrue(run.view<View>(R.id.lets_begin_button).isShown && !run.view<View>(R.id.next_page_btn).isShown)
        // On the last page, back returns to the previous page instead of leaving the intro.
        run.back()
        assertEquals(1, pager.currentItem)
        run.click(R.id.existing_user_question_text1).reach(RecoverAccountActivity::class)
        assertTrue(run.back().current is IntroActivity)
        run.click(R.id.next_page_btn).click(R.id.lets_begin_button).reach(TermsConditionsActivity::class)
        // The terms and the privacy policy open in the browser.
        val body = run.view<TextView>(R.id.term_cnd_body)
        // The spans are looked up at character offsets 58 and 128 of the terms text. Each offset
        // must hold exactly one ClickableSpan, or single throws.
        for ((start, page) in listOf(58 to "/drlex/terms", 128 to "/drlex/policy")) {
            (body.text as Spanned).getSpans(start, start + 1, ClickableSpan::class.java).single().onClick(body)
            // Takes the intent that the span's onClick started, which carries the page address to
            // compare.
            val browser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to AppRun.url + page, browser.action to browser.dataString)
        }
        // Recovery is reached from the intro, the terms and account creation in turn, and each
        // visit is left with back.
        run.click(R.id.existing_user_question_text1).reach(RecoverAccountActivity::class)
        run.back().click(R.id.agree_btn).reach(CreateNewAccountActivity::class)
        assertFalse(AppManager.prefs.termsConditions!!)
        run.click(R.id.existing_user_question_text1).reach(RecoverAccountActivity::class)
        // Not now skips registration and starts a quiz as a guest. The test passes once the server
        // has a current entry for this user id.
        run.back().click(R.id.not_now_vtn).reach(GeneratingPatientActivity::class)
        assertTrue(run.until { server.state.current[AppManager.prefs.userId] != null })
    }

    @Test
    fun registrationConfirmsTheEmailAndSavesTheProfile() {
        val email = email("ann")
        // register goes through every screen with fixed profile values, and each of them is then
        // compared with the user the server stored.
        val run = AppRun().register("Ann Lee", email)
        val user = server.state.users.getValue(AppManager.prefs.userId!!)
        assertEquals(listOf("Ann Lee", email, "Canada", "University of Toronto", "Canada", "Cardiology", "Toronto", "English"),
            listOf(user.fullName, user.email, user.country, user.university, user.countryOfUniversity, user.speciality, user.city,
                user.languages.getJSONObject(0).getString("text")))
        assertTrue(AppManager.prefs.userRegistered!!)
        // activities keeps each activity that was started, so the all-set screen is still found
        // after navigation opened over it.
        assertTrue(run.activities.any { it is AccountAllSetAndDoneActivity })
    }

    @Test
    fun step1RefusesATakenEmailAndAWrongCodeResendsAndGoesOnWithoutEmail() {
        val taken = email("taken")
        // The address belongs to an account made for another device, so step 1 has to refuse it.
        account(taken, "Tia Ray")
        // Unregistered with the terms flag false, the launch opens the screen whose create-account
        // button is tapped next.
        AppManager.prefs.termsConditions = false
        val run = AppRun().launch().click(R.id.account_create_new_aone)
        run.reach(CreateNewAccountStep1Activity::class)
        run.type(R.id.profile_edit_full_name_body, "Bo Chan").type(R.id.profile_edit_email_body, taken).click(R.id.profile_edit_verify_email_btn)
        assertTrue(run.until { run.view<View>(R.id.account_wrong_emial_msg).isShown })
        assertEquals("An account with $taken already exists.", run.text(R.id.account_wrong_emial_msg))
        val email = email("bo")
        run.type(R.id.profile_edit_email_body, email).click(R.id.profile_edit_verify_email_btn)
        assertTrue(run.until { run.view<View>(R.id.verify_email_full_body).isShown })
        val code = server.lastCode(email)!!
        // The wrong code is the right one reversed, or 0000 when the code reads the same both
        // ways: 1234 gives 4321, and 1221 gives 0000.
        run.type(R.id.verify_input_number_view, code.reversed().takeIf { it != code } ?: "0000")
        assertTrue(run.until { run.view<View>(R.id.verify_email_wrong_text).isShown })
        assertEquals("Wrong code. Please try again.", run.text(R.id.verify_email_wrong_text))
        assertFalse(AppManager.prefs.profileMailVerified!!)
        run.resendCode(email)
        // Emptying the address lets continue go on with the name alone, so step 2 is reached with
        // only the name saved.
        run.type(R.id.profile_edit_email_body, "").click(R.id.profile_edit_continue_btn)
        run.reach(CreateNewAccountStep2Activity::class)
        assertEquals("Bo Chan", AppManager.prefs.profileFullName)
    }

    @Test
    fun aUsProfileGivesAZipCodeResolvedFromTheDictionary() {
        AppManager.prefs.termsConditions = false
        val run = AppRun().launch().click(R.id.account_create_new_aone)
        run.reach(CreateNewAccountStep1Activity::class)
        run.type(R.id.profile_edit_full_name_body, "Cal Diaz").click(R.id.profile_edit_continue_btn)
        run.reach(CreateNewAccountStep2Activity::class)
        run.click(R.id.profile_setup_country_body).pick("United States")
        // Picking the United States swaps the city field for the ZIP field.
        assertTrue(run.view<View>(R.id.profile_edit_zip_code_body).isShown && !run.view<View>(R.id.profile_edit_city_body).isShown)
        run.click(R.id.profile_setup_university_body).pick("Harvard University").click(R.id.profile_setup_speciality_body).pick("Pediatrics")
        run.click(R.id.profile_edit_language_body).pick("Spanish").click(R.id.json_item_list_done)
        // The ZIP code typed last is enough to go on, and one the dictionary lacks is sent as typed.
        run.type(R.id.profile_edit_zip_code_body, "10001")
        assertEquals("10001, New York, NY", run.text(R.id.profile_edit_zip_code_body))
        run.type(R.id.profile_edit_zip_code_body, "99999")
        run.click(R.id.profile_setup_final_continue_btn).reach(NavigationBarActivity::class)
        val user = server.state.users.getValue(AppManager.prefs.userId!!)
        // The unknown ZIP reaches the server as typed and leaves the city empty.
        assertEquals(listOf("Cal Diaz", "United States", "99999", ""), listOf(user.fullName, user.country, user.zipCode, user.city))
    }

    @Test
    fun recoveryRefusesAnUnknownEmailAndLogsInWithTheMailedCode() {
        val email = email("cy")
        val id = account(email, "Cy Moss")
        val run = AppRun().launch().click(R.id.existing_user_question_text1)
        run.reach(RecoverAccountActivity::class)
        run.type(R.id.account_recover_email_body, "nobody@mail.example").click(R.id.account_recover_continue_btn)
        assertTrue(run.until { run.view<View>(R.id.account_wrong_emial_msg).isShown })
        assertEquals("No account found for nobody@mail.example.", run.text(R.id.account_wrong_emial_msg))
        run.type(R.id.account_recover_email_body, email).click(R.id.account_recover_continue_btn)
        assertTrue(run.until { run.view<View>(R.id.verify_email_full_body).isShown })
        val code = server.lastCode(email)!!
        // In step 1 typing alone brought up the error; here the submit button is tapped as well.
        run.type(R.id.verify_input_number_view, code.reversed().takeIf { it != code } ?: "0000").click(R.id.verify_email_submit)
        assertTrue(run.until { run.view<View>(R.id.verify_email_wrong_text).isShown })
        // Again for the account being recovered.
        run.resendCode(email)
        run.type(R.id.verify_input_number_view, server.lastCode(email)!!).click(R.id.verify_email_submit)
        run.reach(NavigationBarActivity::class)
        // The recovered session takes the old account's id rather than the one this launch
        // created.
        assertEquals(id, AppManager.prefs.userId)
        // The welcome text is read from the all-set activity, which activities still holds under
        // navigation.
        val welcome = run.activities.first { it is AccountAllSetAndDoneActivity }.findViewById<TextView>(R.id.all_set_description_txt)
        assertEquals("Welcome back, Cy Moss! Thanks for coming back to Terra Medicum.", welcome.text.toString())
    }

    @Test
    fun aChangedEmailIsVerifiedWithTheCode() {
        val run = AppRun().signedIn().click(R.id.action_account)
        assertTrue(run.until { run.current.findViewById<View>(R.id.profileinfo_edit_btn) != null })
        if (run.view<View>(R.id.ok_emial_tip_btn).isShown) run.click(R.id.ok_emial_tip_btn)
        run.click(R.id.profileinfo_edit_btn)
        // Waits until the edit fragment's view exists before typing into its fields.
        assertTrue(run.until { run.fragment<AccountEditFragment>()?.view != null })
        val email = email("dee")
        run.type(R.id.profile_edit_email_body, email).click(R.id.profile_edit_verify_email_btn)
        run.reach(VerifyEmailActivity::class)
        run.type(R.id.verify_input_number_view, server.lastCode(email)!!).click(R.id.verify_email_submit)
        run.reach(NavigationBarActivity::class)
        // The server's user record holds the new address once the code has been submitted.
        assertEquals(email, server.state.users.getValue(AppManager.prefs.userId!!).email)
    }
}
