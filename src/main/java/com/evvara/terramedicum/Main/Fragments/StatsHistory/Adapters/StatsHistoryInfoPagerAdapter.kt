/*
 * Supplies the two pages of the stats and history screen: position 0 is a StatsFragment and any
 * other position a ProfileHistoryFragment. A map from position to fragment lets callers reach a
 * page through getFragmentAtIndex. Page titles come from string resources, and currContext must be
 * set before the pager asks for them.
 */
package com.evvara.terramedicum.Main.Fragments.StatsHistory.Adapters

import android.content.Context

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.evvara.terramedicum.Main.Fragments.StatsHistory.Fragments.ProfileHistoryFragment
import com.evvara.terramedicum.Main.Fragments.StatsHistory.Fragments.StatsFragment
import com.evvara.terramedicum.R

/**
 * With this behavior only the page on screen is moved to the resumed state; the other pages stop
 * at started.
 */
class StatsHistoryInfoPagerAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {

    /**
     * Holds the last fragment created or restored per position.
     */
    var fragments: HashMap<Int, Fragment> = HashMap()

    var currContext: Context? = null
    override fun getItem(position: Int): Fragment {
        if (position == 0) {
            val myFragment: Fragment = StatsFragment()
            fragments[position] = myFragment
            return myFragment
        }
        val myFragment: Fragment = ProfileHistoryFragment()
        fragments[position] = myFragment
        return myFragment
    }


    fun getFragmentAtIndex(position: Int): Fragment? {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> currContext?.getString(R.string.stats) as CharSequence
            1 -> currContext?.getString(R.string.history) as CharSequence
            else -> ""
        }
    }

    override fun getCount(): Int {
        return 2
    }

    /**
     * The state adapter can restore a saved fragment without calling getItem, so the map is
     * updated here with the instance actually returned.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        fragments[position] = fragment
        return fragment
    }
}
