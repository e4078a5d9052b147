/*
 * Robolectric tests of the full-screen overlays the app shows for server errors, lost
 * connectivity, an expired session, unavailable invited quizzes and requests still pending. They
 * are driven by seeding the in-process server's state. failNext maps an API call name to the error
 * code the server answers with. After each test, reset clears that map and the challenge, link and
 * email-hint fields of AppManager, so no state carries into the next test. The session test blocks
 * the process exit with a temporary SecurityManager and reads the status the app asked to exit
 * with.
 */
package com.evvara.terramedicum

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.ListView
import com.evvara.terramedicum.Intro.IntroActivity
import com.evvara.terramedicum.Loading.LoadingActivity
import com.evvara.terramedicum.Main.Fragments.Account.CreateNewAccountActivity
import com.evvara.terramedicum.Main.Fragments.CountryUniversity.CountryUniversityFragment
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Quiz.GeneratingPatientActivity
import com.evvara.terramedicum.Utils.fragments.FullScreenLoadingFragment
import com.evvara.terramedicum.Utils.fragments.NoNetworkConnectionFragment
import com.evvara.terramedicum.Utils.fragments.QuizDeletedFragment
import com.evvara.terramedicum.Utils.fragments.QuizExpiredFragment
import com.evvara.terramedicum.Utils.fragments.QuizNotFoundFragment
import com.evvara.terramedicum.Utils.fragments.RestErrorFragment
import com.evvara.terramedicum.Utils.fragments.ScoreEndedFragment
import com.evvara.terramedicum.Utils.fragments.SessionExpiredFragment
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.Permission

/** The error and loading overlays (job 2.7) as ServiceVolley maps the server's answers to them. */
@RunWith(RobolectricTestRunner::class)
class OverlaysTest {
    private val server = AppRun.server
    /**
     * The Robolectric application, used for system services and for the queue of activities it
     * started.
     */
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun reset() {
        server.state.failNext.clear()
        AppManager.challengeOpponentId = ""
        AppManager.challengeCompetition = ""
        AppManager.linkUserFrom = ""
        AppManager.linkUserFromType = ""
        AppManager.showEmailaddHint = true
    }

    @Test
    fun aFailedRequestIsReportedAndItsRetryGoesOn() {
        // Error 1000 on the session request must show RestErrorFragment over LoadingActivity and
        // log the php_error_1000 analytics event.
        server.state.failNext["get_session_id"] = 1000
        val run = AppRun().launch()
        assertTrue(run.current is LoadingActivity)
        assertNotNull(run.fragment<RestErrorFragment>())
        assertTrue(FirebaseAnalytics.events.any { it.params[FirebaseAnalytics.Param.ITEM_NAME] == "php_error_1000" })
        // The server's log must end with the session request before try again is pressed.
        assertTrue(run.until { server.state.logs.lastOrNull()?.contains("get_session_id") == true })
        // Try again repeats the start, which now succeeds and goes on to the intro.
        run.click(R.id.no_connection_try_again_btn).settle { run.current is IntroActivity }
        assertTrue(run.current is IntroActivity)
    }

    @Test
    fun withoutAConnectionTheStartWaitsForTryAgain() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Each network is saved with its info before clearing, so the exact set can be restored
        // and try again can succeed.
        val networks = connectivity.allNetworks.associateWith { connectivity.getNetworkInfo(it) }
        shadowOf(connectivity).clearAllNetworks()
        val run = AppRun().launch()
        assertTrue(run.current is LoadingActivity)
        assertNotNull(run.fragment<NoNetworkConnectionFragment>())
        networks.forEach { (network, info) -> shadowOf(connectivity).addNetwork(network, info) }
        run.click(R.id.no_connection_try_again_btn).settle { run.current is IntroActivity }
        assertTrue(run.current is IntroActivity)
    }

    @Test
    fun aTokenTheServerNoLongerKnowsExpiresTheSession() {
        val run = AppRun().signedIn()
        // Changing the token on the server leaves the app holding one the server no longer accepts
        // at the next launch.
        server.state.users.getValue(AppManager.prefs.userId!!).token = "renewed elsewhere"
        run.launch()
        assertNotNull(run.fragment<SessionExpiredFragment>())
        // Log in again: MainActivity in a fresh task, then the process ends.
        assertEquals(0, exitStatus { run.click(R.id.session_expired_btn) })
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // A nonzero bitwise and means FLAG_ACTIVITY_CLEAR_TASK is set on the restart intent.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun aDeadQuizClearsTheChallengeAndLeadsOnByAccount() {
        // A link to a quiz the server does not know; a new user goes on to the intro.
        var run = AppRun().launch(invitation())
        // The invitation opens quiz generation first; the unknown quiz shows QuizNotFoundFragment
        // and clears the challenge opponent.
        assertTrue(run.current is GeneratingPatientActivity)
        assertNotNull(run.fragment<QuizNotFoundFragment>())
        assertEquals("", AppManager.challengeOpponentId)
        // For a fresh install, that overlay's button leads to the intro.
        assertTrue(run.click(R.id.quiz_deleted_btn).settle { run.current is IntroActivity }.current is IntroActivity)
        // The terms accepted, not registered: account creation.
        AppManager.prefs.termsConditions = false
        // Code 1030 on create_quiz selects the expired overlay.
        server.state.failNext["create_quiz"] = 1030
        run = AppRun().launch(invitation())
        assertNotNull(run.fragment<QuizExpiredFragment>())
        assertTrue(run.click(R.id.quiz_expired_btn).settle { run.current is CreateNewAccountActivity }.current is CreateNewAccountActivity)
        // Registered: the main screen.
        AppManager.prefs.userRegistered = true
        // Each pair is an error code and the button of the overlay it brings: 1040 shows
        // QuizDeletedFragment and 1060 shows ScoreEndedFragment, and both lead a registered user
        // to NavigationBarActivity.
        for ((code, button) in listOf(1040 to R.id.quiz_deleted_btn, 1060 to R.id.score_ended_btn)) {
            server.state.failNext["create_quiz"] = code
            run = AppRun().launch(invitation())
            assertNotNull(if (code == 1040) run.fragment<QuizDeletedFragment>() else run.fragment<ScoreEndedFragment>())
            assertTrue(run.click(button).settle { run.current is NavigationBarActivity }.current is NavigationBarActivity)
        }
    }

    @Test
    fun aLoaderCoversTheScreenWhileTheServerAnswers() {
        val run = AppRun().signedIn().click(R.id.action_account)
        // The menu needs more than two rows so that child 2, clicked below, exists.
        assertTrue(run.until { run.current.findViewById<ListView>(R.id.profile_list)?.let { it.childCount > 2 } == true })
        // The email tip may be covering the menu, so it is dismissed only when shown.
        if (run.view<View>(R.id.ok_emial_tip_btn).isShown) run.click(R.id.ok_emial_tip_btn)
        val menu = run.view<ListView>(R.id.profile_list)
        // The wait for the loader sits inside the block that holds server.state's lock, and the
        // wait for its removal sits outside, so the outcome depends on the request still pending
        // while the lock is held.
        synchronized(server.state) {
            // Top countries and universities, while the server is busy.
            menu.performItemClick(menu.getChildAt(2), 2, 2)
            assertTrue(run.until(2000) { run.fragment<FullScreenLoadingFragment>() != null })
        }
        assertTrue(run.until { run.fragment<FullScreenLoadingFragment>() == null })
        assertNotNull(run.fragment<CountryUniversityFragment>())
        // No error overlay, so the answer arrived normally once the lock was released.
        assertNull(run.fragment<RestErrorFragment>())
    }

    /**
     * A view intent for an invitation whose ids match no quiz the server knows, which the first
     * case relies on.
     */
    private fun invitation() = Intent(Intent.ACTION_VIEW,
        Uri.parse("https://terramedicum.example/invite?id=u404&uid=c404&user_from_type=user&user_from=u404"))

    /**
     * Thrown from checkExit to carry the requested status out of the action.
     */
    private class Exit(val status: Int) : SecurityException()

    /** Runs the action with the process exit blocked; gives the status it asked to exit with. */
    private fun exitStatus(action: () -> Unit): Int? {
        // The previous manager is kept and put back in finally, even when the action throws
        // something other than Exit.
        val before = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            // Both permission checks are overridden to allow everything, so only the exit is
            // intercepted.
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) = throw Exit(status)
        })
        try {
            action()
            // Null when the action finished without asking to exit.
            return null
        } catch (e: Exit) {
            return e.status
        } finally {
            System.setSecurityManager(before)
        }
    }
}
