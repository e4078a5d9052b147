/*
 * Supplies the quiz pages for a view pager, with only the current page resumed, and keeps a
 * position-to-fragment map so getFragmentAtIndex can return a live page. Both getItem and
 * instantiateItem write into that map; instantiateItem matters because after state restore the
 * pager may return an existing fragment without calling getItem. Every position yields a
 * MyQuizzesViewFragment, and getCount reports one page.
 */
package com.evvara.terramedicum.Main.Fragments.MyQuizzes.Adapters

import android.content.Context

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.evvara.terramedicum.Main.Fragments.MyQuizzes.Fragments.MyQuizzesViewFragment
import com.evvara.terramedicum.R

class MyQuizzesPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    var fragments: HashMap<Int, Fragment> = HashMap()
    /**
     * Only used for page titles; set it before titles are requested, since a null context makes
     * the cast in getPageTitle fail.
     */
    var currContext: Context? = null

    /**
     * The renamed JVM name avoids a clash with the setter Kotlin generates for the public
     * currContext property.
     */
    @JvmName("setCurrContextAccessor")
    fun setCurrContext(value: Context?) {
        currContext = value
    }

    override fun getItem(i: Int): Fragment {
        when (i) {
            0 -> {
                var viewer = MyQuizzesViewFragment()
                this.fragments[i] = viewer
                return viewer
            }
        }
        var viewer = MyQuizzesViewFragment()
        this.fragments[i] = viewer
        return viewer as Fragment
    }

    /**
     * Null until the pager has built or restored that page.
     */
    fun getFragmentAtIndex(position: Int): Fragment? {
        return  this.fragments[position]
    }


    override fun getCount(): Int {
        return 1
    }

    override fun getPageTitle(position: Int): CharSequence {
        when (position) {
            0 -> return currContext?.getString(R.string.channels_all) as CharSequence
            1 -> return currContext?.getString(R.string.channels_private) as CharSequence
        }
        // Positions other than 0 and 1 get an empty title.
        return ""
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        fragments[position] = fragment
        return fragment
    }
}
