/*
 * Supplies the pages of a ViewPager that shows channel subscription lists, and keeps a map from
 * position to fragment so callers can reach the live page. A fragment is recorded both when
 * getItem creates it and when instantiateItem returns one the FragmentManager already holds. Page
 * titles are read from string resources through a context that callers set beforehand.
 */
package com.evvara.terramedicum.Main.Fragments.Channels.Adapters

import android.content.Context

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.evvara.terramedicum.Main.Fragments.Channels.Fragments.ChannelSubscriptionViewFragment
import com.evvara.terramedicum.R

class ChannelsInfoPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Filled by both getItem and instantiateItem, because after a state restore the pager can
     * reuse a saved fragment without calling getItem.
     */
    var fragments : HashMap<Int,Fragment> = HashMap<Int,Fragment>()
    var currContext: Context? = null

    /**
     * The JvmName keeps this function's JVM signature from clashing with the setter Kotlin
     * generates for the currContext property.
     */
    @JvmName("setCurrContextAccessor")
    fun setCurrContext(value: Context?) {
        currContext = value
    }

    override fun getItem(i: Int): Fragment {
        if(i == 0) {
            val fragment = ChannelSubscriptionViewFragment()
            fragments[i] = fragment
            return fragment
        } else {
            val fragment = ChannelSubscriptionViewFragment()
            fragments[i] = fragment
            return fragment
        }
    }

    /**
     * Returns null for a position whose page has not been instantiated yet.
     */
    fun getFragmentAtIndex(position : Int) : Fragment ? {
        return fragments[position]
    }

    /**
     * Titles resolve through currContext, so setCurrContext must be called before the pager asks
     * for them.
     */
    override fun getPageTitle(position: Int): CharSequence {
        when (position) {
            0 -> {
                return (currContext?.getString(R.string.channels_all) ) as CharSequence
            }
            1 -> {
                return (currContext?.getString(R.string.channels_private) ) as CharSequence
            }
            //different page title
            else -> {
                return "";
            }
        }
    }

    /**
     * With a count of 1, the pager only ever instantiates position 0.
     */
    override fun getCount(): Int {
        return 1 //only a single page is shown
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The superclass returns either the restored fragment or a new one from getItem, and the
        // result is recorded in either case.
        val fragment = super.instantiateItem(container, position) as Fragment
        fragments[position] = fragment
        return fragment
    }
}
