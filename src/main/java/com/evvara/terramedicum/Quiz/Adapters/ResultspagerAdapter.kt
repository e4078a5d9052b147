package com.evvara.terramedicum.Quiz.Adapters

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Quiz.Fragments.DrLexShortViewFragment
import com.evvara.terramedicum.Quiz.Fragments.GeneratedPatientInfoFragment
import com.evvara.terramedicum.Quiz.Fragments.TopPicksFragment
import com.evvara.terramedicum.Quiz.Fragments.YourResultInfoFragment
import com.evvara.terramedicum.R

/**
 * Pager for the result screen. Positions 0 to 2 map to fixed pages, and every other position gets
 * a DrLexShortViewFragment.
 */
class ResultspagerAdapter(fm: FragmentManager, var currCnt: Context) :
    FragmentStatePagerAdapter(fm) {

    var currContext: Context? = null

    @JvmName("setCurrContextAccessor")
    fun setCurrContext(value: Context?) {
        currContext = value
    }

    /**
     * Keeps the last fragment that the pager created or restored for each position. getFragmentAtIndex reads
     * from here.
     */
    private val fragments: HashMap<Int, Fragment> =
        HashMap()

    /**
     * Return the Fragment associated with a specified position.
     */
    override fun getItem(position: Int): Fragment {
        var fragment: Fragment?

        if (position == 0) {
            fragment = GeneratedPatientInfoFragment()
            fragments[position] = fragment
        } else if (position == 1) {
            fragment = YourResultInfoFragment()
            fragments[position] = fragment
        }  else if (position == 2) {
            fragment = TopPicksFragment()
            fragments[position] = fragment
        }  else {
            fragment = DrLexShortViewFragment()
            fragments[position] = fragment
        }

        return fragments[position]!!
    }

    override fun getCount(): Int {
        // Gives 3 pages when a channel type is set, hiding the fourth, and 4 otherwise.
        // currSelectedChannelType must not be null.
        return  if (AppManager.currSelectedChannelType!!.isNotEmpty()) {
            3
        } else {
            4
        }
    }

    /**
     * Throws if the pager has not yet created or restored this position.
     */
    fun getFragmentAtIndex(position : Int) : Fragment {
        return fragments[position]!!
    }

    /**
     * Return the title that will be displayed in the tab layout specific to each page in the viewpager.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        // Position 3 and any position above 3 keep this empty title.
        var title = ""
        if (position == 0) {
            title = currCnt.getString(R.string.details)
        }else if (position == 1) {
            title = currCnt.getString(R.string.you)
        }  else if (position == 2) {
            // Page 2 is titled by whether an opponent is set, not by which fragment fills it.
            if (AppManager.opponentQuizUser == null) {
                title = currCnt.getString(R.string.top_picks)
            } else {
                title = currCnt.getString(R.string.friend)
            }
        } else if (position == 3) {
            // This page has no text title, but its icon must be available
            val drawable =  currContext?.getDrawable(R.drawable.dr_lex_small)
            if (drawable == null) {
                throw NullPointerException()
            }
        }
        return title
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        fragments[position] = fragment
        return fragment
    }
}
