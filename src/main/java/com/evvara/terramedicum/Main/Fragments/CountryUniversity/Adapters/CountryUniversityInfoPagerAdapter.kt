/*
 * Supplies the two pages of a tabbed pager: a CountryFragment at position 0 and a
 * UniversityFragment at position 1. Tab titles come from string resources read through
 * currContext. The pager resumes only the visible page. The fragments map tracks the live fragment
 * for each page as the pager attaches and removes them, so callers can reach a tab's fragment
 * through getFragmentAtIndex.
 */
package com.evvara.terramedicum.Main.Fragments.CountryUniversity.Adapters

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evvara.terramedicum.Main.Fragments.CountryUniversity.Fragments.CountryFragment
import com.evvara.terramedicum.Main.Fragments.CountryUniversity.Fragments.UniversityFragment
import com.evvara.terramedicum.R

class CountryUniversityInfoPagerAdapter (fm: FragmentManager) : FragmentStatePagerAdapter(fm,FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
{
    /**
     * Keyed by page position. instantiateItem records each page the pager attaches, new or restored,
     * and destroyItem removes it, so a lookup gives the live instance, or null when there is none.
     */
    var fragments: HashMap<Int, Fragment> = HashMap()

    fun getFragmentAtIndex(position: Int):Fragment?
    {
        return fragments[position]
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any
    {
        // The superclass either restores the page's saved fragment or calls getItem to make a new
        // one. Storing the result here also records restored pages.
        val fragment = super.instantiateItem(container, position) as Fragment
        fragments[position] = fragment
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any)
    {
        // The entry is removed before the superclass tears the page down, so the map never holds a
        // fragment the pager has dropped.
        fragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    override fun getItem(position: Int): Fragment
    {
        // With a count of 2, only position 1 reaches the else branch.
        if (position == 0)
        {
            val countriesFragment = CountryFragment()
            fragments[position] = countriesFragment
            return countriesFragment
        }else
        {
            val universityFragment = UniversityFragment()
            fragments[position] = universityFragment
            return universityFragment
        }
    }

    override fun getCount(): Int
    {
        return 2
    }

    /**
     * Must be set before getPageTitle runs for position 0 or 1. Otherwise the safe call yields
     * null, and casting null to CharSequence throws.
     */
    var currContext: Context?= null

    override fun getPageTitle(position: Int): CharSequence {

        when (position)
        {
            0 -> return  currContext?.getString(R.string.countries) as CharSequence
            1 -> return  currContext?.getString(R.string.universities) as CharSequence
            else ->
            {
            }
        }
        // Reached only for positions other than 0 and 1, which get an empty title.
        return ""
    }

}
