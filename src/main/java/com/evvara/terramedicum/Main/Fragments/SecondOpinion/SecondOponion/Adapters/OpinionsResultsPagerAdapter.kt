/*
 * Supplies three tabs: position 0 gets a DiscoverFragment, 1 a YourOpinionsFragment, and any other
 * position a YourCasesFragment. Tab titles come from string resources through currContext, so it
 * must be set before titles are requested. Every fragment that the adapter creates or the pager
 * restores is stored by position in fragments, which lets callers reach a live page through
 * getFragmentAtIndex. Both getItem and instantiateItem write to that map because the base class
 * calls getItem only when no saved fragment exists for a position.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.SecondOponion.Adapters

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Fragmants.DiscoverFragment
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Fragmants.YourCasesFragment
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Fragmants.YourOpinionsFragment
import com.evvara.terramedicum.R

/**
 * A [FragmentStatePagerAdapter] that returns a fragment corresponding to one of the sections/tabs/pages.
 */
class OpinionsResultsPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Maps each page position to the last fragment seen there. This class replaces entries but
     * never removes them, so a page the pager has dropped keeps its old fragment here.
     */
    var fragments = HashMap<Int, Fragment>()
    var currContext: Context? = null

    /**
     * The JVM name is changed so this method does not clash with the setter Kotlin generates for
     * the public currContext property.
     */
    @JvmName("setCurrContextAccessor")
    fun setCurrContext(value: Context?) {
        currContext = value
    }

    override fun getItem(position: Int): Fragment {
        // getItem is called to instantiate the fragment for the given page.

        if(position == 0) {
            fragments[position] = DiscoverFragment()
            return fragments[position]!!
        } else if(position == 1) {
            fragments[position] = YourOpinionsFragment()
            return fragments[position]!!
        }

        fragments.isEmpty()
        // Every position above 1 ends here; with getCount at 3, only position 2 reaches this line.
        fragments[position] = YourCasesFragment()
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
                return currContext?.getString(R.string._discover) as CharSequence
            }
            1 -> {
                return currContext?.getString(R.string.your_opinions) as CharSequence
            }
            2 -> {
                return currContext?.getString(R.string.your_cases) as CharSequence
            }
        }
        // Positions outside 0 to 2 get an empty title.
        return ""
    }

    override fun getCount(): Int {
        // Show 3 total pages.
        return 3
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // super returns either a fragment restored from saved state or one made by getItem.
        // Storing it keeps the map pointing at the shown instance after a restore, when getItem is
        // skipped.
        val fragment = super.instantiateItem(container, position) as Fragment
        fragments[position] = fragment
        return fragment
    }
}
