package com.evvara.terramedicum.Main.Fragments.SecondOpinion.SecondOponion.Adapters

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evvara.terramedicum.Main.Fragments.Leaderboard.Fragments.LeaderboardViewFragment

/**
 * A [FragmentStatePagerAdapter] that returns a fragment corresponding to one of the sections/tabs/pages.
 */
class LeaderboardPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    var fragments = HashMap<Int, Fragment>()
    var currContext: Context? = null

    @JvmName("setCurrContextAccessor")
    fun setCurrContext(value: Context?) {
        currContext = value
    }

    /**
     * All three positions use LeaderboardViewFragment. The map entry is replaced whenever a page
     * is re-created.
     */
    override fun getItem(position: Int): Fragment {
        // getItem is called to instantiate the fragment for the given page.

        fragments[position] = LeaderboardViewFragment()
        return fragments[position]!!
    }

    /**
     * Null until the pager has created or restored that page.
     */
    fun getFragmentAtIndex(index: Int): Fragment? {
        return fragments.get(index)
    }

    override fun getCount(): Int {
        // Show 3 total pages.
        return 3
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        fragments[position] = fragment
        return fragment
    }
}
