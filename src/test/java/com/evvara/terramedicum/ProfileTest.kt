/*
 * Robolectric tests drive the Account tab through AppRun and check both what the screens show and
 * what the server behind AppRun.server holds afterwards. The Acct object gathers the shared steps:
 * opening the tab past its e-mail hint, reading list rows as joined texts, tapping rows by text,
 * moving the app's clock, and reading the latest dialog or started intent. Peer is a second user
 * made only through server requests, so tests can set up other accounts and played quizzes without
 * the UI. Each test starts its own AppRun and reads the signed-in user's server record through
 * me().
 */
package com.evvara.terramedicum

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import com.evvara.terramedicum.Main.Fragments.Account.AccountEditFragment
import com.evvara.terramedicum.Main.Fragments.Achievements.AchievementsCategoriesFragment
import com.evvara.terramedicum.Main.Fragments.HelpAndSupport.HelpAndSupportFragment
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.ScanActivity
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Quiz.GeneratingPatientActivity
import com.evvara.terramedicum.Quiz.QuizActivity
import com.evvara.terramedicum.Quiz.QuizResultsActivity
import com.evvara.terramedicum.Quiz.SimpleInvitationActivity
import com.evvara.terramedicum.Utils.Constants
import com.evvara.terramedicum.Utils.WebViewActivity
import com.evvara.terramedicum.Utils.fragments.DiagnosesListFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayInputStream
import java.time.Duration

/** Steps of the Account tab (jobs 2.6, 2.7) the account tests share. */
object Acct {
    /**
     * A getter, so each read returns whatever AppRun.server is at the moment of the call.
     */
    val server get() = AppRun.server

    /** The Account tab, its e-mail hint dismissed as a user does. */
    fun open(run: AppRun): AppRun {
        run.click(R.id.action_account)
        // check fails the test at once if the profile list never appears within run.until's wait,
        // instead of letting later steps fail on a missing view.
        check(run.until { run.current.findViewById<View>(R.id.profile_list) != null })
        // The hint shows only while the account has no e-mail and holds the profile's taps while
        // it is up, so it is dismissed only when it is shown.
        if (run.view<View>(R.id.ok_emial_tip_btn).isShown) run.click(R.id.ok_emial_tip_btn)
        return run
    }

    /**
     * Each row is built fresh through the adapter's getView with no recycled view, and its visible
     * texts are joined with spaces; a list with no adapter gives an empty list. A row showing
     * "Ruritania" and "120" reads "Ruritania 120", which is why the ranking test matches with
     * endsWith(" $points").
     */
    fun rows(list: AdapterView<*>) = (0 until (list.adapter?.count ?: 0)).map { texts(list.adapter.getView(it, null, list)).joinToString(" ") }

    /** Taps the row of a list whose texts hold this text. */
    fun tapRow(list: AdapterView<*>, text: String) {
        // Substring match on the first row that holds the text, so a short text can also hit a
        // longer label further up.
        val pos = rows(list).indexOfFirst { it.contains(text) }
        check(pos >= 0) { "no row '$text' in ${rows(list)}" }
        // The click gets the on-screen child for the row when there is one (its child index is the
        // position minus firstVisiblePosition), otherwise a newly built row view; the position is
        // also passed as the item id.
        list.performItemClick(list.getChildAt(pos - list.firstVisiblePosition) ?: list.adapter.getView(pos, null, list), pos, pos.toLong())
    }

    /** Does what reloads a list, then waits for the new list to come in. */
    fun reload(run: AppRun, list: () -> AdapterView<*>, action: () -> Unit) {
        // The adapter object seen before the action is kept so the wait can tell a new list from
        // the old one.
        val old = list().adapter
        action()
        // The comparison is by identity (!==), so a reload that refills the same adapter object
        // never ends the wait and check fails.
        check(run.until { list().adapter !== old })
    }

    /** Taps the profile menu row with this label. */
    fun menu(run: AppRun, label: Int): AppRun {
        // The label is read from the current activity's resources, so the match holds in whatever
        // language the app is showing.
        tapRow(run.view(R.id.profile_list), run.current.getString(label))
        return run.settle(800)
    }

    /**
     * Depth first; a view that is not VISIBLE gives nothing, and neither does anything under it.
     * An adapter view gives one joined string per row through rows, not one per text.
     */
    fun texts(v: View?): List<String> = when {
        v == null || v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is AdapterView<*> -> rows(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Lets time pass on the app's clock (the profile takes taps again 3 s after a screen closes). */
    fun wait(run: AppRun, seconds: Long) {
        // idleFor moves the main looper's clock forward and runs every post that falls due, so
        // delayed work such as the profile's 3 s tap lock ends without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        run.settle(300)
    }

    /**
     * The AlertDialog Robolectric recorded as shown last, or null if none was; it may already be
     * closed.
     */
    fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Takes an intent off Robolectric's record of started activities, so a second call does not
     * return the same one; null once none is left.
     */
    fun intent(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** From the patient card to the quiz screen, the card and the tips passed. */
    fun toQuiz(run: AppRun) {
        // Waits until the patient screen is up and a quiz id is stored in the prefs.
        run.settle { run.current is GeneratingPatientActivity && AppManager.prefs.currentQuiz != "" }
        // The Dr Lex popup does not always show, so it is confirmed only when it is up.
        if (run.view<View>(R.id.curr_genereated_patient_dr_lex_popup_ok_cnt).isShown) run.click(R.id.curr_genereated_patient_dr_lex_popup_ok_cnt)
        run.click(R.id.continue_patient_btn).settle { run.current is QuizActivity }
        // The three tips are walked in order, and only when the first tip box shows.
        if (run.view<View>(R.id.tip1_box).isShown) run.click(R.id.next_tip_btn).click(R.id.next_tip_btn2).click(R.id.done_tip_btn3)
    }

    /** Picks a diagnosis in the open DiagnosesListFragment. */
    fun pickDiagnosis(run: AppRun, diagnosis: String) {
        // Passing false filters the list without submitting the query.
        run.view<SearchView>(R.id.search_view_bar).setQuery(diagnosis, false)
        tapRow(run.view(R.id.diagnoses_list_view), diagnosis)
    }

    /**
     * From the patient card to the end of the quiz: the diagnosis picked in DiagnosesListFragment
     * and sent, the result popup and the results screen continued.
     */
    fun diagnose(run: AppRun, diagnosis: String) {
        toQuiz(run)
        // Waits until the diagnoses fragment has a view, since its list and search bar live in
        // that view.
        run.click(R.id.gaming_patient_add_diagnos_btn).until { run.fragment<DiagnosesListFragment>()?.view != null }
        pickDiagnosis(run, diagnosis)
        run.click(R.id.confirm_diagnose_btn)
        // The final popup shows once the server has answered the diagnosis.
        check(run.until { run.view<View>(R.id.gaming_patient_final_popup).isShown })
        run.click(R.id.quiz_popup_final_continiue_btn).settle { run.current is QuizResultsActivity }
        // A missing close icon gives null, and null?.isShown == true is false, so the challenge
        // popup is closed only when it exists and shows.
        if (run.view<View>(R.id.challenge_result_popup_close_icon)?.isShown == true) run.click(R.id.challenge_result_popup_close_icon)
        // Continue leads back to the tabs, the end state callers build on.
        run.click(R.id.continue_quiz).settle { run.current is NavigationBarActivity }
    }

    /** Another user on another device, made through the server's own requests. */
    class Peer(val name: String, vararg profile: Pair<String, String>) {
        /**
         * Filled from the new user's session data; sent with every call.
         */
        val id: String
        val token: String

        init {
            // "create" to "1" asks get_session_id for a new user; the user_data it returns gives
            // the id and token that authorize the later calls.
            val user = AppRun.api("get_session_id", "create" to "1").getJSONObject("user_data")
            id = user.getString("id")
            token = user.getString("token")
            // fullName is always set first; a profile pair with the same key overwrites it.
            val data = JSONObject().put("fullName", name)
            profile.forEach { data.put(it.first, it.second) }
            call("update_user_data", "data" to data.toString())
        }

        /**
         * user_id and token go before the caller's params in every request.
         */
        fun call(path: String, vararg params: Pair<String, String>) = AppRun.api(path, "user_id" to id, "token" to token, *params)

        /** Generates a patient (create_quiz with these fields) and, unless told not to, diagnoses it, right or wrong till the end. */
        fun play(vararg fields: Pair<String, String>, finish: Boolean = true, right: Boolean = true): String {
            // quiz_internal_info holds the competition id and the right diagnosis code separated
            // by a space; destructuring takes the first two words.
            val (comp, diag) = call("create_quiz", *fields).getString("quiz_internal_info").split(" ")
            // The wrong pick is "I10", or "J18.9" when the right answer is itself "I10", so a
            // wrong pick never equals the right one.
            val pick = if (right) diag else if (diag == "I10") "J18.9" else "I10"
            // finish_quiz is sent again as long as the reply's hint is 1; any other value, or a
            // missing field (optInt gives 0), ends the loop. With finish false nothing is sent.
            while (finish && call("finish_quiz", "competition" to comp, "diagnoses" to "[{\"code\":\"$pick\"}]").optInt("hint") == 1) continue
            return comp
        }

        /**
         * The contact list is a JSON array holding this one user id.
         */
        fun challenge(userId: String, competition: String) =
            call("chalange_contacts", "contacts" to "[\"$userId\"]", "competition" to competition)
    }
}

/**
 * The qualifiers fix the screen to 360 by 1280 dp at xhdpi density for every test here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class ProfileTest {
    private val server = AppRun.server
    /**
     * The signed-in user's record in the server state; getValue throws if the server has no such
     * user, and !! fails when no user id is stored.
     */
    private fun me() = server.state.users.getValue(AppManager.prefs.userId!!)

    @Test
    fun theEmailHintHoldsTapsThenTheLinksOpenTheirScreens() {
        AppManager.showEmailaddHint = true // as in a new process
        val run = AppRun().signedIn().click(R.id.action_account)
        run.until { run.current.findViewById<View>(R.id.profile_list) != null }
        // No e-mail yet: the hint shows and holds the taps until it is dismissed.
        assertTrue(run.view<View>(R.id.tip_email_box).isShown)
        run.click(R.id.profileinfo_edit_btn).settle(300)
        assertNull(run.fragment<AccountEditFragment>())
        run.click(R.id.ok_emial_tip_btn)
        assertFalse(run.view<View>(R.id.tip_email_box).isShown)
        // A student's menu: channels, no quizzes of one's own.
        val labels = Acct.rows(run.view(R.id.profile_list))
        // A student's menu has eight rows, channels being the eighth.
        assertEquals(8, labels.size)
        assertEquals(run.current.getString(R.string.channels), labels[7])

        run.click(R.id.visit_site_info)
        // The visit link starts an activity whose intent data is the VISIT_URL Uri.
        assertEquals(Uri.parse(Constants.VISIT_URL), Acct.intent()!!.data)
        run.click(R.id.profileinfo_person_award_image).settle(500)
        assertTrue(run.fragment<AchievementsCategoriesFragment>() != null)

        Acct.open(run)
        Acct.menu(run, R.string.help_support)
        assertTrue(run.fragment<HelpAndSupportFragment>() != null)
        run.click(R.id.help_and_support_contact_via_email)
        // The e-mail contact starts a chooser; the mail intent itself sits in its EXTRA_INTENT.
        val mail = Acct.intent()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        run.click(R.id.help_and_support_visit_faq).settle(500)
        assertTrue(run.current is WebViewActivity)
        assertEquals(Constants.SUPPORT_URL, shadowOf(run.view<WebView>(R.id.curr_web_view)).lastLoadedUrl)
        // The web view's back arrow, then back to leave the help screen.
        run.click(R.id.back_arrow_web_view).back()
        run.click(R.id.help_and_support_back_arrow)
        // Three seconds pass so the profile takes the next menu tap.
        Acct.wait(run, 3)

        Acct.menu(run, R.string.invite_friends)
        assertTrue(run.current is SimpleInvitationActivity)
    }

    @Test
    fun editingTheProfileSavesItAndItsRulesHold() {
        val run = Acct.open(AppRun().register("Ann Lee"))
        run.click(R.id.profileinfo_edit_btn).settle(500)
        assertEquals("Ann Lee", run.view<TextView>(R.id.profile_edit_full_name_body).text.toString())
        // City and zip code empty: the fields turn red and nothing is sent.
        run.type(R.id.profile_edit_full_name_body, "Ann Grey").type(R.id.profile_edit_city_body, "").click(R.id.profile_edit_save_btn).settle(500)
        // The server still has the old name, which shows the save sent nothing.
        assertEquals("Ann Lee", me().fullName)
        // Speciality (single pick) and languages (several, then done) come from the pickers.
        run.type(R.id.profile_edit_city_body, "Ottawa").click(R.id.profile_edit_speciality_body).pick("Neurology")
        run.click(R.id.profile_edit_language_body).pick("French").click(R.id.json_item_list_done)
        // English was already picked, so adding French gives both, joined with ", ".
        assertEquals("English, French", run.view<TextView>(R.id.profile_edit_language_body).text.toString())
        run.click(R.id.profile_edit_save_btn)
        // Waits for both the server's new name and the edit screen to close.
        run.until { me().fullName == "Ann Grey" && run.fragment<AccountEditFragment>() == null }
        assertEquals("Ottawa", me().city)
        assertEquals("Neurology", me().speciality)
        // The server keeps languages as a JSON array of objects whose "text" holds the name.
        assertEquals(listOf("English", "French"), (0 until me().languages.length()).map { me().languages.getJSONObject(it).getString("text") })
        assertNull(run.fragment<AccountEditFragment>())
        // A new country asks for confirmation first.
        Acct.wait(run, 3)
        run.click(R.id.profileinfo_edit_btn).settle(500)
        run.click(R.id.profile_edit_country_body).pick("France").click(R.id.profile_edit_save_btn).settle(300)
        // Before the dialog is confirmed the server's country is still the old one.
        assertEquals("Canada", me().country)
        Acct.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming stores the country in the prefs as well as on the server.
        assertTrue(run.until { AppManager.prefs.profileCountry == "France" })
        assertEquals("France", me().country)
    }

    @Test
    fun anEmailOfAnotherAccountIsRefusedAtVerification() {
        // nanoTime makes the address new on each run, so only Bo's verification below claims it.
        val email = "bo${System.nanoTime()}@mail.example"
        val bo = Acct.Peer("Bo Brant")
        bo.call("send_code_to_email", "email" to email)
        // lastCode reads the code the server sent to this address, which Bo then verifies.
        bo.call("verify_email", "email" to email, "user_email_validation_token" to server.lastCode(email)!!)
        val run = Acct.open(AppRun().signedIn())
        run.click(R.id.profileinfo_edit_btn).settle(500)
        run.type(R.id.profile_edit_email_body, email).click(R.id.profile_edit_verify_email_btn)
        val error = run.view<TextView>(R.id.account_emial_exist_msg)
        // The error shows on the edit screen, and the activity stays NavigationBarActivity.
        assertTrue(run.until { error.isShown })
        assertTrue(error.text.contains(email))
        assertTrue(run.current is NavigationBarActivity)
    }

    @Test
    fun aPickedPictureBecomesTheProfilePicture() {
        val run = Acct.open(AppRun().signedIn())
        // One second passes on the app's clock before the avatar tap.
        Acct.wait(run, 1)
        run.click(R.id.profileinfo_person_avatar)
        // The avatar starts a pick request for a result, whose intent is used below to reply.
        val pick = shadowOf(run.current).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The gallery hands back a content Uri the content resolver serves.
        val png = java.io.ByteArrayOutputStream().also {
            // An 8 by 8 PNG, just enough bytes for a readable image.
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://media/external/images/media/7")
        // The content resolver serves the PNG bytes for this Uri, as a gallery would.
        shadowOf(run.current.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        shadowOf(run.current).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Waits until the server record has a picture.
        assertTrue(run.until { me().picture != null })
    }

    @Test
    fun aScannedCodeLogsInOnTheWeb() {
        val run = Acct.open(AppRun().signedIn())
        run.click(R.id.profile_scan_qr_box)
        // The camera is asked for first; once granted, the scanner opens.
        assertEquals(Manifest.permission.CAMERA, shadowOf(run.current).lastRequestedPermission.requestedPermissions[0])
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The grant reply is delivered by hand through onRequestPermissionsResult, as Robolectric
        // does not answer permission requests by itself.
        run.current.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        run.settle(500)
        assertTrue(run.current is ScanActivity)
        // Walks the container's view tree level by level, ending when a level is empty, and takes
        // the first ZXingScannerView met.
        val scanner = run.current.findViewById<ViewGroup>(R.id.scaner_zx_container_root).let { root ->
            generateSequence(listOf<View>(root)) { l -> l.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }.ifEmpty { null } }
                .flatten().first { it is ZXingScannerView } as ZXingScannerView
        }
        // The scanner's private mResultHandler is read by reflection, so scan feeds a QR result
        // straight to the app's handler without a camera.
        val handler = ZXingScannerView::class.java.getDeclaredField("mResultHandler").apply { isAccessible = true }
        fun scan(text: String) = (handler.get(scanner) as ZXingScannerView.ResultHandler).handleResult(Result(text, null, null, BarcodeFormat.QR_CODE))
        // A code that is not the site's is passed over.
        scan("https://elsewhere.example/x")
        run.settle(500)
        // A code from another site leaves the scanner open.
        assertTrue(run.current is ScanActivity)
        // nanoTime makes each scanned code unique.
        scan("terramedicum____web${System.nanoTime()}")
        assertTrue(run.until { run.current.isFinishing })
        // A matching code closes the scanner and sets webLogin on the user's server record.
        assertTrue(me().webLogin)
    }

    @Test
    fun settingsChangeTheSharedProfileAndTheLanguage() {
        val run = Acct.open(AppRun().signedIn())
        Acct.menu(run, R.string.settings)
        run.click(R.id.anonymous_switch_data)
        assertTrue(AppManager.prefs.isAnonymous!!)
        // Toggled twice: the first tap sets the flag to true, the second back to false.
        run.click(R.id.hide_my_profile_from_recruiters_data)
        run.until { AppManager.prefs.isHideMyProfileFromRecruiters == true }
        run.click(R.id.hide_my_profile_from_recruiters_data)
        assertTrue(run.until { AppManager.prefs.isHideMyProfileFromRecruiters == false })
        // After the two taps the server's shareProfile is 0.
        assertEquals(0, me().shareProfile)
        // The language change alters the process-wide default locales, so they are kept here and
        // restored in finally for later tests.
        val locales = android.os.LocaleList.getDefault()
        try {
            Acct.tapRow(run.view(R.id.account_languages_list), "Russian")
            run.settle(800)
            assertEquals("_RU", AppManager.prefs.selectedLanguages)
            // The app starts again, and its lists come in the chosen language.
            assertTrue(run.current is NavigationBarActivity && run.activities.count { it is NavigationBarActivity } == 2)
            Acct.open(run).click(R.id.profileinfo_edit_btn).settle(500).click(R.id.profile_edit_speciality_body).settle(300)
            // Speciality names now come in Russian.
            assertTrue(Acct.rows(run.view(R.id.selected_json_list_view)).contains("Кардиология"))
        } finally {
            android.os.LocaleList.setDefault(locales)
            java.util.Locale.setDefault(locales[0])
        }
    }

    @Test
    fun theServerSwitchWipesTheSettingsAndStartsOnTheChosenServer() {
        // The server switch rewrites these Constants URLs, so they are saved here and written back
        // in finally.
        val saved = listOf(Constants.MAIN_URL, Constants.REST_SERVICE_URL, Constants.PRIVACY_POLICY_URL, Constants.SUPPORT_URL, Constants.VISIT_URL,
            Constants.TERMS_CONDITIONS_URL, Constants.IMAGE_URL, Constants.PROFILE_IMAGE_URL, Constants.PREVIEW_IMAGE_URL)
        // With enableSwitchServer at 1 the server lets the profile show the switch label.
        server.state.enableSwitchServer = 1
        try {
            val run = Acct.open(AppRun().signedIn())
            val label = run.view<TextView>(R.id.change_testing_main_url_text)
            assertTrue(label.isShown)
            label.performClick()
            val choices = Acct.dialog().listView
            // Picks the second choice, at index 1.
            choices.performItemClick(choices.adapter.getView(1, null, choices), 1, 1)
            assertEquals("https://dev.medquiz.example", AppManager.prefs.testingUrl)
            // The REST URL is built from the chosen server.
            assertEquals("https://dev.medquiz.example/srs/cpgquiz/", Constants.REST_SERVICE_URL)
            // The user id goes back to "0" as part of the wiped settings, while enableSwitchServer
            // stays 1.
            assertEquals("0", AppManager.prefs.userId)
            assertEquals(1, AppManager.prefs.enableSwitchServer)
            // The app starts again from MainActivity and the profile's activity finishes.
            assertEquals(MainActivity::class.java.name, Acct.intent()!!.component!!.className)
            assertTrue(run.current.isFinishing)
        } finally {
            server.state.enableSwitchServer = 0
            Constants.MAIN_URL = saved[0]; Constants.REST_SERVICE_URL = saved[1]!!; Constants.PRIVACY_POLICY_URL = saved[2]!!
            Constants.SUPPORT_URL = saved[3]!!; Constants.VISIT_URL = saved[4]!!; Constants.TERMS_CONDITIONS_URL = saved[5]!!
            Constants.IMAGE_URL = saved[6]!!; Constants.PROFILE_IMAGE_URL = saved[7]!!; Constants.PREVIEW_IMAGE_URL = saved[8]!!
        }
    }

    @Test
    fun countryAndUniversityRankingsSumTheirPlayersPoints() {
        // Both peers share one country and one university, so each ranking row sums both.
        val a = Acct.Peer("Ara One", "country" to "Ruritania", "university" to "Strelsau Medical School")
        val b = Acct.Peer("Ara Two", "country" to "Ruritania", "university" to "Strelsau Medical School")
        // Three won quizzes: one by a, two by b.
        a.play(); b.play(); b.play()
        // The expected row total, read from the server after the plays.
        val points = listOf(a, b).sumOf { server.state.users.getValue(it.id).points }
        val run = Acct.open(AppRun().signedIn())
        Acct.menu(run, R.string.top_country_university)
        run.until { Acct.texts(run.view(R.id.fragment_country_list_view)).any { it.contains("Ruritania") } }
        // A row's joined texts end with the points, e.g. "... Ruritania 120" when the two peers
        // hold 120.
        assertTrue(Acct.rows(run.view(R.id.fragment_country_list_view)).any { it.contains("Ruritania") && it.endsWith(" $points") })
        // The second tab lists universities.
        run.view<com.google.android.material.tabs.TabLayout>(R.id.country_university_layout).getTabAt(1)!!.select()
        run.until { Acct.texts(run.view(R.id.fragment_university_list_view)).any { it.contains("Strelsau") } }
        assertTrue(Acct.rows(run.view(R.id.fragment_university_list_view)).any { it.contains("Strelsau Medical School") && it.endsWith(" $points") })
    }
}
