/*
 * Runs the app's main screen: a bottom navigation bar whose three tabs (account, discover, tops)
 * swap fragments into the navigation_fragment_cnt container, plus open and show helpers that other
 * screens call to add more fragments or start activities. onCreate reads the launch extras and, on
 * a fresh start only, adds the first screen: the leaderboard at once, or the screen named by
 * to_tab after 50 ms. Tab switches go through onNavigationItemSelected, which clears the
 * container's views and fragments before adding the new tab's fragment. The activity shares state
 * with AppManager's static fields. It clears temporary quiz and channel selections on create and
 * resume, and it is registered as the current navigation context until destroyed. It also connects
 * a billing client and queries subscription purchases when setup succeeds or purchases change.
 */
package com.evvara.terramedicum.Main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout

import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.Main.Fragments.Account.AccountEditFragment
import com.evvara.terramedicum.Main.Fragments.Achievements.AchievementsCategoriesFragment
import com.evvara.terramedicum.Main.Fragments.Channels.ChannelsNavigatorFragment
import com.evvara.terramedicum.Main.Fragments.Channels.ChannelsSearchFragment
import com.evvara.terramedicum.Main.Fragments.CountryUniversity.CountryUniversityFragment
import com.evvara.terramedicum.Main.Fragments.Friends.ChallengeHistoryFragment
import com.evvara.terramedicum.Main.Fragments.Friends.FriendChalengeFragment
import com.evvara.terramedicum.Main.Fragments.Friends.FriendsListFragment
import com.evvara.terramedicum.Main.Fragments.Friends.friendchallengedata
import com.evvara.terramedicum.Main.Fragments.Friends.historychallengedata
import com.evvara.terramedicum.Main.Fragments.HelpAndSupport.HelpAndSupportFragment
import com.evvara.terramedicum.Main.Fragments.HostYourChannel.HostYourChannelActivity
import com.evvara.terramedicum.Main.Fragments.Leaderboard.LeaderboardFragment
import com.evvara.terramedicum.Main.Fragments.Leaderboard.SubscriptionsSpecialitiesFragment
import com.evvara.terramedicum.Main.Fragments.Leaderboard.leaderboardInfo
import com.evvara.terramedicum.Main.Fragments.MyQuizzes.MyQuizzesFragment
import com.evvara.terramedicum.Main.Fragments.Notification.NotificationsFragment
import com.evvara.terramedicum.Main.Fragments.Profile.ProfileInfoFragment
import com.evvara.terramedicum.Main.Fragments.Profile.profileinfodata
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.ScanActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.SecondOponion.SecondOpinion
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.SecondOponion.secondOpinionInfo
import com.evvara.terramedicum.Main.Fragments.Settings.SettingsFragment
import com.evvara.terramedicum.Main.Fragments.StatsHistory.StatsHistoryView
import com.evvara.terramedicum.Main.Fragments.SubscriptionsPackages.SubscriptionsPackagesFragment
import com.evvara.terramedicum.Quiz.SimpleInvitationActivity
import com.evvara.terramedicum.R

import org.json.JSONObject

class NavigationBarActivity : BaseActivity(), View.OnClickListener,
    BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Source tag taken from the "from_activity" extra, empty when absent. It is passed into the
     * data objects of the second-opinion, leaderboard and profile fragments.
     */
    var fromActivity = ""
    /**
     * Target screen from the "to_tab" extra. onCreate overrides it to "subscriptions" when
     * AppManager holds a selected subscribe channel, and the delayed routing block compares it
     * against fixed strings.
     */
    var toActivity = ""
    /**
     * Only the value "challenge_history" is acted on, together with modeParams. The JSONObject
     * constructor throws if the "modeParams" extra is not valid JSON.
     */
    var mode = ""
    var modeParams: JSONObject? = null
    var currSelectedTab = "discover"
    /**
     * Assigned near the end of onCreate; calling checkPurchases before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var billingClient: BillingClient
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation_bar)
        AppManager.tmpCurrentQuizSpecialization = ""
        AppManager.tmpBlindOpponent = ""
        if (intent.hasExtra("from_activity"))
            // The !! throws if the extra exists but getStringExtra returns null, for example when
            // the stored value is not a String.
            fromActivity = intent.getStringExtra("from_activity")!!
        else
            fromActivity = ""
        if (intent.hasExtra("to_tab"))
            toActivity = intent.getStringExtra("to_tab")!!
        else
            toActivity = ""
        if (intent.hasExtra("mode"))
            mode = intent.getStringExtra("mode")!!
        if (intent.hasExtra("modeParams"))
            modeParams = JSONObject(intent.getStringExtra("modeParams")!!)
        // The selected channel is consumed once: it is reset to null so that a later launch is not
        // redirected to subscriptions again.
        val updateSubscribeChannelItem = AppManager.currSelectedSubscribeChannel
        if (updateSubscribeChannelItem != null) {
            toActivity = "subscriptions"
            AppManager.currSelectedSubscribeChannel = null
        }
        findViewById<BottomNavigationView>(R.id.bottomNavigationView)
            .setOnNavigationItemSelectedListener(
                this
            )
        // On recreation the fragment manager restores its own fragments, so the initial screen is
        // added only when savedInstanceState is null, which keeps it from being added twice.
        if (toActivity == "" && savedInstanceState == null) {
            // Setting isChecked does not fire the selection listener, so the leaderboard is added
            // explicitly on the next line.
            findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                .menu.findItem(R.id.action_tops).isChecked = true
            showLeaderbord(this, R.id.navigation_fragment_cnt)
        } else if (savedInstanceState == null) {
            // The routing is posted to run 50 ms after onCreate. For example, to_tab "faq" checks
            // the account item, resets the badge count to 0 and adds HelpAndSupportFragment. A
            // to_tab value that matches no branch adds no fragment, leaving the container empty.
            android.os.Handler().postDelayed(
                {
                    // Three different to_tab values all lead to the discover tab and the
                    // second-opinion fragment.
                    if (toActivity == "your_opinions" || toActivity == "your_cases" || toActivity == "discover") {
                        findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.findItem(
                            R.id.action_discover
                        ).isChecked = true
                        showSecondOpinion(this, R.id.navigation_fragment_cnt)
                    }
                    else if (toActivity == "notification") {
                        // Every branch except discover resets the stored badge count to 0 and
                        // marks the account item, then opens its screen without a back stack
                        // entry.
                        AppManager.prefs.setBadgeCount(0)
                        findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.findItem(R.id.action_account).isChecked = true
                        openNotificationsList()
                    }
                    else if (toActivity == "challeneges") {
                        AppManager.prefs.setBadgeCount(0)
                        findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.findItem(R.id.action_account).isChecked = true
                        openFriendsList()
                    }
                    else if (toActivity == "faq") {
                        AppManager.prefs.setBadgeCount(0)
                        findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.findItem(R.id.action_account).isChecked = true
                        openHelpAndSupport()
                    }
                    else if (toActivity == "subscriptions") {
                        AppManager.prefs.setBadgeCount(0)
                        findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.findItem(R.id.action_account).isChecked = true
                        openChannelsList()
                    }
                    else if (toActivity == "achievements") {
                        AppManager.prefs.setBadgeCount(0)
                        findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.findItem(R.id.action_account).isChecked = true
                        openAchievementsCategories()
                    }
                }, 50
            )
        }
        // Adds the custom badge layout to the third navigation item
        val menuView = findViewById<BottomNavigationView>(R.id.bottomNavigationView).getChildAt(0) as BottomNavigationMenuView
        // Assumes the BottomNavigationView's first child is its menu view, and takes index 2, the
        // third item. If the view hierarchy differs, the casts throw ClassCastException.
        val greenView  = menuView.getChildAt(2) as BottomNavigationItemView
        // The badge is inflated with attachToRoot false, so menuView only supplies layout params,
        // and it is then added to the third item's view.
        LayoutInflater.from(this).inflate(R.layout.layout_custom_cart_item, menuView, false).also {
            greenView.addView(it) }
        // This runs right after the tab setup. When to_tab was empty, its commit is queued after
        // the leaderboard's, so the challenge fragment sits above it. getString throws
        // JSONException if any of the four keys is missing from modeParams.
        if (mode == "challenge_history" && savedInstanceState == null) {
            if (modeParams != null)
                openFriendChallengeHistory(modeParams!!.getString("opponentID"), modeParams!!.getString("opponentName"), modeParams!!.getString("selfPoints"), modeParams!!.getString("opponentsPoints"))
        }
        // The billing client calls this on purchase updates; it re-queries only when the response
        // is OK and the purchase list is non-null.
        val purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    && purchases != null
                ) {
                    checkPurchases()
                }
            }
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
        // The connection is set up asynchronously and purchases are queried only after setup
        // reports OK. A disconnection does nothing here, and there is no reconnect.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    checkPurchases()
                }
            }
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Reads the subscription purchases through the synchronous queryPurchases call; the !! throws
     * if the result carries no list. With an empty list the range 0..-1 is empty and the loop body
     * never runs; with 2 purchases it visits indices 0 and 1.
     */
    fun checkPurchases() {
        val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        for (i: Int in 0..purchasesResult.purchasesList!!.size-1) {
            purchasesResult.purchasesList!![i].isAutoRenewing
        }
    }

    override fun onResume() {
        // Badge and context work is posted 100 ms later, while the AppManager fields below are
        // cleared at once. The isDestroyed check skips the work if the activity was destroyed in
        // the meantime. The badge is set both before and after this activity becomes
        // currNavigationBarContext.
        android.os.Handler().postDelayed(
            {
                if (isDestroyed) return@postDelayed
                AppManager.getInstance()?.setBadgeOnNavigationBar(findViewById<View>(R.id.navigation_bar_activity))
                AppManager.currNavigationBarContext = this
                AppManager.getInstance()?.setBadgeOnNavigationBar(findViewById<View>(R.id.navigation_bar_activity))
            }, 100)
        // Clearing these each time the screen returns to the foreground keeps selections made on
        // screens launched from here from carrying over.
        AppManager.tmpBlindOpponent = ""
        AppManager.tmpCurrentQuizSpecialization = ""
        AppManager.currSelectedChannelId = ""
        AppManager.currSelectedChannelType = ""
        AppManager.currSelectedChannelTitle = ""
        AppManager.challengeCompetition = ""
        super.onResume()
    }

    override fun onDestroy() {
        // Drops the static reference so AppManager does not keep pointing at a destroyed activity.
        AppManager.currNavigationBarContext = null
        super.onDestroy()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // removeAllViews only detaches views, so fragments added earlier to the container are
        // also removed from the fragment manager before the new tab's fragment is added.
        findViewById<FrameLayout>(R.id.navigation_fragment_cnt).removeAllViews()
        // Both transactions are committed asynchronously but run in commit order, so the removal
        // completes before the new tab's fragment is added.
        removeNavigationFragments()
        // Only the selected item's icon is changed here. Returning true lets the bar show the item
        // as selected.
        when (item.itemId) {
            R.id.action_account -> {
                showProfileInfo(this, R.id.navigation_fragment_cnt)
                item.setIcon(R.drawable.user_icon_active)
            }
            R.id.action_discover -> {
                showSecondOpinion(this, R.id.navigation_fragment_cnt)
                item.setIcon(R.drawable.diagnoses_icon_active)
            }
            R.id.action_tops -> {
                showLeaderbord(this, R.id.navigation_fragment_cnt)
                item.setIcon(R.drawable.trophy_icon_active)
            }
        }
        return true
    }


    /**
     * Removes, in one transaction, every fragment whose container id is navigation_fragment_cnt.
     * Back stack entries are not popped, and fragments in other containers are left in place.
     */
    private fun removeNavigationFragments() {
        val transaction = supportFragmentManager.beginTransaction()
        for (fragment in supportFragmentManager.fragments) {
            if (fragment.id == R.id.navigation_fragment_cnt) transaction.remove(fragment)
        }
        transaction.commit()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
        }
    }

    /**
     * Only the container's views are cleared here; fragments already added to it stay in the
     * fragment manager until a tab switch removes them.
     */
    fun openStatsHistory() {
        findViewById<FrameLayout>(R.id.navigation_fragment_cnt).removeAllViews()
        showStatsHistory(this, R.id.navigation_fragment_cnt)
    }

    fun reload() {
        // Assigning intent replaces this activity's own intent property, so later reads of intent
        // return this outgoing one. The relaunched instance has no to_tab extra, so it opens the
        // leaderboard unless AppManager holds a selected subscribe channel.
        intent = Intent(this@NavigationBarActivity, NavigationBarActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    fun openHostYourChannelActivity() {
        // Like reload, this overwrites the activity's intent property, but this activity is not
        // finished.
        intent = Intent(this@NavigationBarActivity, HostYourChannelActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * Adds the challenge screen above the current fragment and records it on the back stack, so
     * Back or backAction pops it. onCreate calls this for mode "challenge_history".
     */
    fun openFriendChallengeHistory(opponentID: String, fullName:  String, selfPoints: String, opponentsPoints: String) {
        val fragmentTransaction: FragmentTransaction =supportFragmentManager.beginTransaction()
        val friendChallengeData = friendchallengedata(opponentID, fullName, selfPoints, opponentsPoints)
        fragmentTransaction.add(R.id.navigation_fragment_cnt, FriendChalengeFragment.newInstance(
            friendChallengeData))
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    fun openHistoryChallengeHistory(opponentID: String, fullName:  String) {
        val fragmentTransaction: FragmentTransaction =supportFragmentManager.beginTransaction()
        val fHistoryChallengeData = historychallengedata(opponentID, fullName)
        fragmentTransaction.add(R.id.navigation_fragment_cnt, ChallengeHistoryFragment.newInstance(
            fHistoryChallengeData))
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * Relaunches this activity with a to_tab extra and finishes the current one. For example,
     * "notification" makes the new instance mark the account item, reset the badge and open the
     * notifications list 50 ms after onCreate.
     */
    fun startNavigationWithOpenTab(toTab: String) {
        intent = Intent(this@NavigationBarActivity, NavigationBarActivity::class.java)
        intent.putExtra("to_tab", toTab)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    fun startSimpleInvitationActivity(){
        intent = Intent(this@NavigationBarActivity, SimpleInvitationActivity::class.java)
        startActivity(intent)
    }

    /**
     * Adds the profile fragment on top of the container's current content without clearing it
     * first.
     */
    fun openProfileInfo(){
        showProfileInfo(this, R.id.navigation_fragment_cnt)
    }

    /**
     * This helper and the others below it add their fragment without a back stack entry, so
     * popBackStack does not remove them. They stay until a tab switch removes the container's
     * fragments.
     */
    fun openAccountEdit() {
        val fragmentTransaction: FragmentTransaction =supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.navigation_fragment_cnt, AccountEditFragment())
        fragmentTransaction.commit()
    }

    fun openHelpAndSupport() {
        val fragmentTransaction: FragmentTransaction =supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.navigation_fragment_cnt, HelpAndSupportFragment())
        fragmentTransaction.commit()
    }

    fun openAchievementsCategories() {
        val fragmentTransaction: FragmentTransaction =supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.navigation_fragment_cnt, AchievementsCategoriesFragment())
        fragmentTransaction.commit()
    }

    fun openBuySpecialties() {
        val fragmentTransaction: FragmentTransaction =supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.navigation_fragment_cnt, SubscriptionsSpecialitiesFragment())
        fragmentTransaction.commit()
    }

    fun openSettings() {
        val fragmentTransaction: FragmentTransaction =supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.navigation_fragment_cnt, SettingsFragment())
        fragmentTransaction.commit()
    }

    fun openFriendsList() {
        val fragmentTransaction: FragmentTransaction =supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.navigation_fragment_cnt, FriendsListFragment())
        fragmentTransaction.commit()
    }

    fun openChannelsList() {
        val fragmentTransaction: FragmentTransaction =supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.navigation_fragment_cnt, ChannelsNavigatorFragment())
        fragmentTransaction.commit()
    }

    fun openSubscriptionsList() {
        val fragmentTransaction: FragmentTransaction =supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.navigation_fragment_cnt, SubscriptionsPackagesFragment())
        fragmentTransaction.commit()
    }

    fun openMyQuizzesList() {
        val fragmentTransaction: FragmentTransaction =supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.navigation_fragment_cnt, MyQuizzesFragment())
        fragmentTransaction.commit()
    }

    fun openSubscriptionsSearchList() {
        val fragmentTransaction: FragmentTransaction =supportFragmentManager.beginTransaction()
        // This screen goes into navigation_bar_activity_cnt rather than the tab container, so
        // removeNavigationFragments leaves it in place when tabs change.
        fragmentTransaction.add(R.id.navigation_bar_activity_cnt, ChannelsSearchFragment())
        fragmentTransaction.commit()
    }

    fun openCountryUniversityList() {
        val fragmentTransaction: FragmentTransaction =supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.navigation_fragment_cnt, CountryUniversityFragment())
        fragmentTransaction.commit()
    }

    fun openNotificationsList() {
        val fragmentTransaction: FragmentTransaction =supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.navigation_fragment_cnt, NotificationsFragment())
        fragmentTransaction.commit()
    }

    fun backAction(id: Int) {
        // Pops the top back stack entry synchronously; when the back stack is empty nothing
        // changes.
        supportFragmentManager.popBackStackImmediate()
    }

    fun showSecondOpinion(context: Context, containerId: Int) {
        // The context is cast to FragmentActivity, so passing any other Context throws
        // ClassCastException. Unlike the profile and stats screens, no back stack entry is
        // recorded.
        val supportFragmentManager = (context as FragmentActivity).supportFragmentManager
        val fragmentTransaction: FragmentTransaction =supportFragmentManager.beginTransaction()
        fragmentTransaction.add(
            containerId,
            SecondOpinion.newInstance(
                secondOpinionInfo(
                    fromActivity
                )
            )
        )
        fragmentTransaction.commit()
    }

    fun showLeaderbord(context: Context, containerId: Int) {
        // Clears the container's views itself, so callers such as onCreate do not need to clear it
        // first.
        findViewById<FrameLayout>(R.id.navigation_fragment_cnt).removeAllViews()
        val supportFragmentManager = (context as FragmentActivity).supportFragmentManager
        val fragmentTransaction: FragmentTransaction =supportFragmentManager.beginTransaction()
        fragmentTransaction.add(
            containerId,
            LeaderboardFragment.newInstance(
                leaderboardInfo(fromActivity)
            )
        )
        fragmentTransaction.commit()
    }

    fun showProfileInfo(context: Context, containerId: Int) {
        val supportFragmentManager = (context as FragmentActivity).supportFragmentManager
        val fragmentTransaction: FragmentTransaction =supportFragmentManager.beginTransaction()
        fragmentTransaction.add(
            containerId,
            ProfileInfoFragment.newInstance(
                profileinfodata(fromActivity)
            )
        )
        // Among the three tab screens, only profile is recorded on the back stack, so Back pops
        // it.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    fun showStatsHistory(context: Context, containerId: Int) {
        val supportFragmentManager = (context as FragmentActivity).supportFragmentManager
        val fragmentTransaction: FragmentTransaction =supportFragmentManager.beginTransaction()
        fragmentTransaction.add(
            containerId,
            StatsHistoryView()
        )
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    fun openQRScaner() {
        // Starts the scanner directly; checking the camera permission is left to the caller or to
        // onRequestPermissionsResult.
        val mIntent = Intent(this, ScanActivity::class.java)
        startActivity(mIntent)
    }
    override fun onRequestPermissionsResult(requestCode: Int,
                                            thePermissions: Array<String>,
                                            theGrantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, thePermissions, theGrantResults)
        // Whatever the request code or per-request results, the scanner opens whenever the camera
        // permission is granted at the moment any permission result arrives.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openQRScaner()

    }
}
