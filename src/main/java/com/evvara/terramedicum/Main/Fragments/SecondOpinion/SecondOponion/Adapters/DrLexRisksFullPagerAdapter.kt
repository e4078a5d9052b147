package com.evvara.terramedicum.Main.Fragments.SecondOpinion.SecondOponion.Adapters

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evvara.terramedicum.DrLex.Fragments.DrLexRiskFullViewFragment
import com.evvara.terramedicum.R

/**
 * A [FragmentStatePagerAdapter] that returns a fragment corresponding to one of the sections/tabs/pages.
 */
class DrLexRisksFullPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    var fragments = HashMap<Int, Fragment>()
    var currContext: Context? = null

    /**
     * Every position gets the same fragment type. Nothing passes the position to the fragment.
     */
    override fun getItem(position: Int): Fragment {
        // getItem is called to instantiate the fragment for the given page.

        fragments[position] = DrLexRiskFullViewFragment()
        return fragments[position]!!
    }

    /**
     * Null until the pager has created or restored that page.
     */
    fun getFragmentAtIndex(index: Int): Fragment? {
        return fragments.get(index)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        when (position) {
            0 -> {
                // currContext must be set before titles are requested. If it is null, the cast to
                // CharSequence throws.
                return currContext?.getString(R.string.all) as CharSequence
            }
            1 -> {
                return currContext?.getString(R.string.life_threatening) as CharSequence
            }
        }
        // Positions other than 0 and 1 get an empty title.
        return ""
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
