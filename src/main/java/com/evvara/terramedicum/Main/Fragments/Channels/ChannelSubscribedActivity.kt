/*
 * Shows the subscribed channel that AppManager currently holds, with a two-page ViewPager of
 * leaderboard and history fragments tied to a TabLayout that has custom tab views. onCreate builds
 * the pager, tabs, header and click handlers. Whenever a page is selected, showListTab recolours
 * the tab titles and calls startShowing on that page's fragment. The new-quiz button and the back
 * handling both read or clear the shared channel selection in AppManager, so that selection must
 * be set before this screen opens.
 */
package com.evvara.terramedicum.Main.Fragments.Channels

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.Main.Fragments.Channels.Fragments.ChannelSubscriptionHistoryViewFragment
import com.evvara.terramedicum.Main.Fragments.Channels.Fragments.ChannelSubscriptionLeaderboardViewFragment
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.SecondOponion.Adapters.ChannelPagerAdapter
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Quiz.GeneratingPatientActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularRoundedButton
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.ProfileImageView

class ChannelSubscribedActivity : BaseActivity(), View.OnClickListener {
    /**
     * Nullable but assigned at the start of onCreate; showListTab unwraps it with !!, so it must
     * not run before onCreate has set it.
     */
    private var adapter: ChannelPagerAdapter? = null
    private lateinit var mPager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscribed_channel)
        adapter = ChannelPagerAdapter(supportFragmentManager)
        adapter?.setCurrContext(this)
        mPager = findViewById(R.id.subscription_leaderbord_pager)
        mPager.adapter = adapter
        // Swipes and tab taps both land in onPageSelected, which routes every page change through
        // showListTab.
        mPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                showListTab(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        val channelInfoLayout = findViewById<TabLayout>(R.id.subscription_leaderbord_info_layout)
        // Creates one tab per adapter page, so it has to run before the loop below, which looks up
        // those tabs by index.
        channelInfoLayout.setupWithViewPager(mPager)
        // Each tab gets an inflated title view in the unselected colour; only indexes 0 and 1
        // receive a title, any further page would keep an empty label.
        for (i in 0 until adapter!!.count) {
            val tv = LayoutInflater.from(this).inflate(R.layout.tab_image_title_layout, null)
            tv.findViewById<MuliRegularTextView>(R.id.tab_text)?.setTextColor(Color.parseColor("#A4B2BD"))
            when (i) {
                0 -> tv.findViewById<MuliRegularTextView>(R.id.tab_text).text = getString(R.string.leaderboard)
                1 -> tv.findViewById<MuliRegularTextView>(R.id.tab_text).text = getString(R.string.history)
            }
            // showListTab later reads this customView with !!, so every tab must get one here.
            channelInfoLayout.getTabAt(i)?.customView = tv
        }
        channelInfoLayout.getTabAt(0)?.text = getString(R.string.leaderboard)
        mPager.currentItem = 0
        // Setting currentItem to 0 on a fresh pager does not fire onPageSelected, so the first tab
        // is highlighted and started here, once the adapter has created its first fragment,
        // checking every 100 ms until the activity finishes.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (isFinishing) return
                if (adapter?.getFragmentAtIndex(0) != null) showListTab(0) else Handler().postDelayed(this, 100)
            }
        }, 100)

        findViewById<ImageView>(R.id.back_arrow_subscribes_list).setOnClickListener(this)
        // A null current channel leaves the title empty and passes null id and account to setImg.
        findViewById<MuliRegularTextView>(R.id.curr_subscription_channel_item_title).text = AppManager.getCurrSelectedSubscribeChannel()?.fullName
        findViewById<ProfileImageView>(R.id.curr_subscription_channel_item_image).setImg(AppManager.getCurrSelectedSubscribeChannel()?.id, AppManager.getCurrSelectedSubscribeChannel()?.account, -1, false, false)
        findViewById<MuliRegularRoundedButton>(R.id.curr_new_quiz_start_submit_suggestions).setOnClickListener(this)

    }

    /**
     * Rebuilds every tab title, painting only the tab at position in the selected colour. For
     * example, position 1 gives tab 0 the unselected colour, gives tab 1 the selected colour, and
     * then starts the history fragment.
     */
    fun showListTab(position: Int) {
        for (i in 0 until adapter!!.count) {
            val tabLayout = findViewById<TabLayout>(R.id.subscription_leaderbord_info_layout)
            val tab = tabLayout.getTabAt(i)
            val customLayout: View = tab?.customView!!
            when (i) {
                0 -> {
                    customLayout.findViewById<MuliRegularTextView>(R.id.tab_text).text = getString(R.string.leaderboard)
                    if (i == position) {
                        customLayout.findViewById<MuliRegularTextView>(R.id.tab_text)?.setTextColor(Color.parseColor("#007BFF"))
                    } else {
                        customLayout.findViewById<MuliRegularTextView>(R.id.tab_text)?.setTextColor(Color.parseColor("#A4B2BD"))
                    }

                }
                1 -> {
                    customLayout.findViewById<MuliRegularTextView>(R.id.tab_text).text = getString(R.string.history)
                    if (i == position) {
                        customLayout.findViewById<MuliRegularTextView>(R.id.tab_text)?.setTextColor(Color.parseColor("#007BFF"))
                    } else {
                        customLayout.findViewById<MuliRegularTextView>(R.id.tab_text)?.setTextColor(Color.parseColor("#A4B2BD"))
                    }
                }
            }
            findViewById<TabLayout>(R.id.subscription_leaderbord_info_layout).getTabAt(i)?.customView = customLayout
        }

        // If the adapter has not created the fragment yet, only the tab colours change. The casts
        // assume page 0 holds the leaderboard fragment and page 1 the history fragment.
        if (adapter?.getFragmentAtIndex(position) != null) {
            if (position == 0) {
                (adapter?.getFragmentAtIndex(position) as ChannelSubscriptionLeaderboardViewFragment).startShowing(this)
            } else if (position == 1) {
                (adapter?.getFragmentAtIndex(position) as ChannelSubscriptionHistoryViewFragment).startShowing(this)
            }
        }

    }

    override fun onClick(v: View?) {
        // Both registered views route here by id; any other id is ignored.
        when (v?.id) {
            R.id.back_arrow_subscribes_list -> {
                onBackPressed()
            }
            R.id.curr_new_quiz_start_submit_suggestions -> {
                getNewQuiz()
            }
        }
    }

    /**
     * Needs a selected channel with both quiz counts set, since the !! unwraps throw otherwise.
     * For example, 3 played of 10 starts a new quiz, while 10 of 10 shows the completed message.
     */
    fun getNewQuiz() {
        if (AppManager.getCurrSelectedSubscribeChannel()?.playedQuiz!! != AppManager.getCurrSelectedSubscribeChannel()?.totalQuiz!!) {
            val intent2 = Intent(this, GeneratingPatientActivity::class.java)
            // CLEAR_TOP removes activities above an existing GeneratingPatientActivity instance in
            // the task.
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent2)
        } else {
            AppManager.instance?.showMessege(this, getString(R.string.you_completed_all_quizzes))
        }
    }

    // When this is the only activity in the task, open the subscriptions tab instead of leaving the app
    override fun onBackPressed() {
        // The selection is cleared on both branches, before navigating away.
        AppManager.setCurrSelectedSubscribeChannel(null)
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The first entry is taken as the current task. A single activity whose top is this class
        // means nothing lies beneath it to return to.
        val taskInfo = activityManager.getRunningTasks(10)
        if (taskInfo[0].numActivities == 1 && taskInfo[0].topActivity!!.className == this::class.java.name) {
            val intent = Intent(this, NavigationBarActivity::class.java)
            intent.putExtra("to_tab", "subscriptions")
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } else {
            super.onBackPressed()
        }
    }

}
