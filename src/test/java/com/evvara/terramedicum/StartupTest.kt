/*
 * Robolectric tests of app start-up: AppRun().launch() begins at the launcher entry and passes
 * through MainActivity and LoadingActivity, against the test server in AppRun.server, whose state
 * a test edits before it launches. Assertions then read AppManager.prefs, the local dictionary
 * database, the server's users and plays, and Robolectric's records of broadcasts and started
 * activities. The default locale, AppManager's challenge and link fields and the server's version
 * limits are all global, so reset puts them back after each test.
 */
package com.evvara.terramedicum

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import com.evvara.terramedicum.Intro.IntroActivity
import com.evvara.terramedicum.Loading.LoadingActivity
import com.evvara.terramedicum.Main.Fragments.Account.CreateNewAccountActivity
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Quiz.GeneratingPatientActivity
import com.evvara.terramedicum.Utils.fragments.NewVersionFragment
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/** Start-up (jobs 2.1): MainActivity and LoadingActivity, from the launcher, a link or an outdated app. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    /**
     * One server is shared through AppRun, so a test's state changes persist until reset clears
     * them.
     */
    private val server = AppRun.server
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test instance is made, so reset can restore whatever the language test
     * sets.
     */
    private val locale = Locale.getDefault()

    @After
    fun reset() {
        Locale.setDefault(locale)
        AppManager.challengeOpponentId = ""
        AppManager.challengeCompetition = ""
        AppManager.linkUserFrom = ""
        AppManager.linkUserFromType = ""
        // The version limits set by the outdated-app test are cleared so later launches are not
        // stopped by them.
        server.state.latestAppVersion = ""
        server.state.minAppVersion = ""
    }

    @Test
    fun aNewUserGetsAnAccountAndTheDictionaryAndReachesTheIntro() {
        // With no stored user, the first launch has the server create an account.
        val run = AppRun().launch()
        // The exact order of the activities proves that loading ran before the intro and that
        // nothing else was opened.
        assertEquals(listOf("MainActivity", "LoadingActivity", "IntroActivity"), run.activities.map { it.javaClass.simpleName })
        // getValue throws if the stored id is unknown to the server, so this also fails when no
        // account was created there.
        val user = server.state.users.getValue(AppManager.prefs.userId!!)
        assertEquals(user.token, AppManager.prefs.token)
        assertEquals(FirebaseMessaging.localToken, user.pushId)
        assertEquals(server.state.dict.version, AppManager.prefs.dictionaryVersion)
        // The term's text is read from the local database, which proves the served dictionary was
        // written into it.
        assertEquals("Vital signs", AppManager.dbmanager.loadFactorByCodeTerm("8716-3")!!.text)
        val diagnosis = server.state.dict.diagnoses.first()
        // The first diagnosis of the served dictionary must resolve to the same ICD-10 code
        // locally.
        assertEquals(diagnosis.icd10, AppManager.dbmanager.findDiagnoseIcd10ByCode(diagnosis.code))
    }

    @Test
    fun loadingRoutesByAccountAndUpdatesAnOlderDictionary() {
        // The first launch only makes the account; the following launches reuse the prefs it
        // stored.
        val run = AppRun().launch()
        // With the terms not accepted, loading routes to account creation.
        AppManager.prefs.termsConditions = false
        assertTrue(run.launch().current is CreateNewAccountActivity)
        AppManager.prefs.userRegistered = true
        // A stored version other than the served one makes loading fetch the dictionary again, and
        // the check below shows it was updated to the served version.
        AppManager.prefs.dictionaryVersion = "0.9"
        // Changed on the server only, so profileCountry can come from nowhere else but loading.
        server.state.users.getValue(AppManager.prefs.userId!!).country = "Italy"
        assertTrue(run.launch().current is NavigationBarActivity)
        assertEquals(server.state.dict.version, AppManager.prefs.dictionaryVersion)
        assertEquals("Italy", AppManager.prefs.profileCountry)
    }

    @Test
    fun onlyTheDeviceLanguageRuSwitchesTheAppToRussian() {
        Locale.setDefault(Locale("en", "US"))
        AppRun().launch()
        // Compared by inequality: an English device must not switch to "_RU", whatever the stored
        // default is.
        assertFalse(AppManager.prefs.selectedLanguages == "_RU")
        Locale.setDefault(Locale("ru", "RU"))
        val run = AppRun().launch()
        assertEquals("_RU", AppManager.prefs.selectedLanguages)
        // The activity's own configuration is checked, not just the preference, so the resources
        // really use Russian.
        assertEquals("ru", run.current.resources.configuration.locales[0].language)
    }

    @Test
    fun theLauncherBadgeShowsTheStoredCount() {
        // A launcher that shows badges: ShortcutBadger's broadcast reaches it.
        val launcher = ComponentName("launcher.example", "launcher.example.BadgeReceiver")
        shadowOf(app.packageManager).addReceiverIfNotPresent(launcher)
        // The receiver only gets the broadcast if its filter names this action, so both the
        // receiver and the filter are registered.
        shadowOf(app.packageManager).addIntentFilterForReceiver(launcher, IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"))
        AppManager.prefs.badgeCount = 3
        AppRun().launch()
        // The second launch with 0 shows that a zero count is sent as well, not skipped.
        AppManager.prefs.badgeCount = 0
        AppRun().launch()
        val counts = shadowOf(app).broadcastIntents.filter { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
        // -1 stands out in the list if an intent lacks the extra; the expected [3, 0] follows the
        // two launches in order.
        assertEquals(listOf(3, 0), counts.map { it.getIntExtra("badge_count", -1) })
    }

    @Test
    fun anInvitationLinkStartsTheChallengeQuizOfTheInviter() {
        // The inviter is made straight on the server, with no app involved.
        val inviter = AppRun.api("get_session_id", "create" to "1").getJSONObject("user_data")
        val id = inviter.getString("id")
        // The competition id becomes the uid of the link, so the joined play can be matched to it.
        val quiz = AppRun.api("create_quiz", "user_id" to id, "token" to inviter.getString("token")).getString("competition")
        val run = AppRun().launch(invitation(id, quiz))
        assertTrue(run.activities.any { it is GeneratingPatientActivity })
        val me = AppManager.prefs.userId!!
        // locked runs the block on the server state; the last play of this user is the one the
        // link started.
        val play = AppRun.locked { plays.last { it.user == me } }
        // Pairs are compared so that both the competition and the opponent must match.
        assertEquals(quiz to id, play.comp.id to play.opponent)
        // Following the link also adds the inviter to this user's contacts.
        assertTrue(AppRun.locked { id in users.getValue(me).contacts })
        // A link that names the user's own id is no challenge.
        AppManager.challengeOpponentId = ""
        AppManager.challengeCompetition = ""
        // A link naming the user's own id leads to the intro, not the quiz.
        assertTrue(run.launch(invitation(me, quiz)).current is IntroActivity)
        // The opponent id stays empty, so no challenge was recorded.
        assertEquals("", AppManager.challengeOpponentId)
    }

    @Test
    fun anOutdatedAppShowsTheNewVersionOverlay() {
        // A newer latest version shows the overlay, but loading stays open under it.
        server.state.latestAppVersion = "1.1"
        var run = AppRun().launch()
        // isFinishing false: loading neither moved on nor closed behind the overlay.
        assertTrue(run.current is LoadingActivity && !run.current.isFinishing)
        assertNotNull(run.fragment<NewVersionFragment>())
        run.click(R.id.new_version_update_btn)
        // The update button opens the store entry for this package.
        assertEquals("market://details?id=${app.packageName}", shadowOf(app).nextStartedActivity.dataString)
        // No longer served: every request answers error 10.
        server.state.minAppVersion = "1.1"
        // A fresh launch after the minimum is raised still stops on loading with the overlay.
        run = AppRun().launch()
        assertTrue(run.current is LoadingActivity)
        assertNotNull(run.fragment<NewVersionFragment>())
    }

    /**
     * The invitation link carries the same id as the inviter (id) and as the sender (user_from),
     * and the quiz as uid.
     */
    private fun invitation(id: String, quiz: String) = Intent(Intent.ACTION_VIEW,
        Uri.parse("https://terramedicum.example/invite?id=$id&uid=$quiz&user_from_type=user&user_from=$id"))
}
