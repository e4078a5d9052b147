package com.evvara.terramedicum.Main.Fragments.SecondOpinion.SecondOponion.Adapters

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evvara.terramedicum.Main.Fragments.Channels.Fragments.ChannelSubscriptionHistoryViewFragment
import com.evvara.terramedicum.Main.Fragments.Channels.Fragments.ChannelSubscriptionLeaderboardViewFragment

/**
 * A [FragmentStatePagerAdapter] that returns a fragment corresponding to one of the sections/tabs/pages.
 */
class ChannelPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Holds the fragment most recently created for each position. Entries are replaced on
     * re-creation and never removed here.
     */
    var fragments = HashMap<Int, Fragment>()
    var currContext: Context? = null

    @JvmName("setCurrContextAccessor")
    fun setCurrContext(value: Context?) {
        currContext = value
    }

    override fun getItem(position: Int): Fragment {
        // getItem is called to instantiate the fragment for the given page.
        if(position == 0) {
            var fragment =  ChannelSubscriptionLeaderboardViewFragment()
            fragments.put(position, fragment)
            return fragment
        }

        // Every position other than 0 gets a history fragment. With getCount of 2, that is only
        // position 1.
        var fragment =  ChannelSubscriptionHistoryViewFragment()
        fragments.put(position, fragment)
        return fragment
    }

    /**
     * Returns null for a page that the pager has not created or restored yet.
     */
    fun getFragmentAtIndex(index: Int): Fragment? {
        return fragments.get(index)
    }

    override fun getCount(): Int {
        // Show 2 total pages.
        return 2
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        fragments[position] = fragment
        return fragment
    }
}
