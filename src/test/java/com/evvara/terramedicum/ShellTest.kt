/*
 * Robolectric tests of the navigation shell. Each test signs in through AppRun, which leaves
 * NavigationBarActivity on screen, and then drives it either with bottom-bar clicks or by starting
 * the activity again with intent extras. It then checks which fragment sits on top of the
 * navigation container. The top extension reads that container from the current activity's
 * fragment manager, and each check polls through run.until because the fragment only appears once
 * its transaction has run. The badge count is set at the start of each test rather than reset
 * afterwards.
 */
package com.evvara.terramedicum

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient
import com.evvara.terramedicum.Main.Fragments.Achievements.AchievementsCategoriesFragment
import com.evvara.terramedicum.Main.Fragments.Channels.ChannelsNavigatorFragment
import com.evvara.terramedicum.Main.Fragments.Friends.FriendChalengeFragment
import com.evvara.terramedicum.Main.Fragments.Friends.FriendsListFragment
import com.evvara.terramedicum.Main.Fragments.HelpAndSupport.HelpAndSupportFragment
import com.evvara.terramedicum.Main.Fragments.Leaderboard.LeaderboardFragment
import com.evvara.terramedicum.Main.Fragments.Notification.NotificationsFragment
import com.evvara.terramedicum.Main.Fragments.Profile.ProfileInfoFragment
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.SecondOponion.SecondOpinion
import com.evvara.terramedicum.Main.NavigationBarActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.reflect.KClass

/** The main shell (job 2.2): NavigationBarActivity's tabs, deep links, billing check and badge. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Used only as the context for the explicit intents that restart NavigationBarActivity.
     */
    private val app = RuntimeEnvironment.getApplication()
    /** The section on show: the last fragment added to the navigation container. */
    private val AppRun.top: Fragment?
        get() = (current as FragmentActivity).supportFragmentManager.fragments.lastOrNull { it.id == R.id.navigation_fragment_cnt }

    @After
    fun reset() {
        // AppManager is static and outlives the activity, so whatever the starts in one test left
        // in the first-open mode is cleared before the next test.
        AppManager.navigationBarFirstOpenMode = ""
    }

    @Test
    fun theBarSwitchesSectionsShowsTheBadgeAndFindsNoSubscription() {
        // Set before sign-in so the activity finds 2 stored when it first builds the badge.
        AppManager.prefs.badgeCount = 2
        val run = AppRun().signedIn()
        val nav = run.current as NavigationBarActivity
        // A signed-in start opens on the leaderboard, before any click.
        assertTrue(run.top is LeaderboardFragment)
        // The list ends on action_tops, so the loop also shows that the first section comes back
        // after the bar has left it.
        for ((item, section) in listOf(R.id.action_discover to SecondOpinion::class, R.id.action_account to ProfileInfoFragment::class,
                R.id.action_tops to LeaderboardFragment::class)) {
            run.click(item)
            // A plain assert could run before the fragment transaction has committed, so the
            // switch is polled instead.
            assertTrue(run.until { section.isInstance(run.top) })
        }
        // The badge is polled for, because it is only shown once the activity has read the stored
        // count.
        assertTrue(run.until { run.view<View>(R.id.cart_badge).isShown })
        assertEquals("2", run.view<TextView>(R.id.cart_badge).text)
        // No Play service here: no subscription is found, the account stays unpaid.
        assertFalse(nav.billingClient.isReady)
        // isNullOrEmpty accepts both a null list and an empty one, so the check holds whichever
        // the unconnected client returns.
        assertTrue(nav.billingClient.queryPurchases(BillingClient.SkuType.SUBS).purchasesList.isNullOrEmpty())
    }

    @Test
    fun deepLinksOpenTheirSectionAndClearTheBadge() {
        val run = AppRun().signedIn()
        // Each to_tab value as the activity reads it, paired with the fragment it should show; the
        // keys are used exactly as they stand.
        val sections: List<Pair<String, KClass<out Fragment>>> = listOf("discover" to SecondOpinion::class,
            "notification" to NotificationsFragment::class, "challeneges" to FriendsListFragment::class,
            "faq" to HelpAndSupportFragment::class, "subscriptions" to ChannelsNavigatorFragment::class,
            "achievements" to AchievementsCategoriesFragment::class)
        for ((tab, section) in sections) {
            // The count is put back to 4 before each start, so each link is judged on its own:
            // after "discover" it stays 4, and after every other tab it must be 0.
            AppManager.prefs.badgeCount = 4
            run.start(Intent(app, NavigationBarActivity::class.java).putExtra("to_tab", tab))
            // The tab is passed as the failure message, so a failing case names its link.
            assertTrue(tab, run.until { section.isInstance(run.top) })
            assertEquals(tab, if (tab == "discover") 4 else 0, AppManager.prefs.badgeCount)
        }
        // A tap on a notification starts the app on the notifications.
        run.launch(Intent(Intent.ACTION_MAIN).putExtra("open_notification", "1"))
        // launch with ACTION_MAIN starts from the app's entry point rather than the activity, so
        // the extra has to carry through start-up to reach the notifications.
        assertTrue(run.current is NavigationBarActivity && run.until { run.top is NotificationsFragment })
        // A finished challenge opens its history with the opponent.
        val opponent = AppRun.api("get_session_id", "create" to "1").getJSONObject("user_data").getString("id")
        // The mode parameters travel as one JSON string in the modeParams extra, alongside mode
        // "challenge_history".
        val params = JSONObject().put("opponentID", opponent).put("opponentName", "Dee Fox").put("selfPoints", "20").put("opponentsPoints", "25")
        run.start(Intent(app, NavigationBarActivity::class.java).putExtra("mode", "challenge_history").putExtra("modeParams", params.toString()))
        assertTrue(run.until { run.top is FriendChalengeFragment })
    }
}
