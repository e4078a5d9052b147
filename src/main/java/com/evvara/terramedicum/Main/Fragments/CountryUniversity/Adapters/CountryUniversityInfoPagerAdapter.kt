package com.evvara.terramedicum.Main.Fragments.CountryUniversity.Adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evvara.terramedicum.Main.Fragments.CountryUniversity.Fragments.CountryFragment
import com.evvara.terramedicum.Main.Fragments.CountryUniversity.Fragments.UniversityFragment
import com.evvara.terramedicum.R

/**
 * Only the visible page is resumed. The other page stays started.
 */
class CountryUniversityInfoPagerAdapter (fm: FragmentManager) : FragmentStatePagerAdapter(fm,FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
{
    /**
     * Keyed by page position. getItem overwrites the entry whenever the pager recreates a page, so
     * a lookup gives the latest instance, or null before creation.
     */
    var fragments: HashMap<Int, Fragment> = HashMap()

    fun getFragmentAtIndex(position: Int):Fragment?
    {
        return fragments[position]
    }

    override fun getItem(position: Int): Fragment
    {
        // 0 is countries. Any other position, which is only 1 since the count is 2, is
        // universities.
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
     * Must be set before the pager asks for titles.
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
        // Positions other than 0 and 1 get an empty title.
        return ""
    }

}
