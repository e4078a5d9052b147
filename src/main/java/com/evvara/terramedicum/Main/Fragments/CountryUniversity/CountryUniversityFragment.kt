/*
 * Shows a screen with a tabbed pager of country and university lists, filled from one API request
 * made once the view exists. onViewCreated wires the back arrow and calls loadLists, whose
 * callback fills both lists and then calls initData to build the pager adapter, the custom tab
 * headers and a page listener. showListTab passes the matching list to the page fragment at a
 * position, and closeFragment hides the keyboard and removes this fragment. The context saved in
 * onAttach must be set before loadLists runs.
 */
package com.evvara.terramedicum.Main.Fragments.CountryUniversity

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.CountryUniversity.Adapters.CountryUniversityInfoPagerAdapter
import com.evvara.terramedicum.Main.Fragments.CountryUniversity.Fragments.CountryFragment
import com.evvara.terramedicum.Main.Fragments.CountryUniversity.Fragments.UniversityFragment
import com.evvara.terramedicum.Models.CountryItem
import com.evvara.terramedicum.Models.UniversityItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

import org.json.JSONObject

class CountryUniversityFragment : Fragment(), View.OnClickListener {

    private lateinit var currContex: Context
    private var adapter: CountryUniversityInfoPagerAdapter? = null
    private var countryListArr: ArrayList<CountryItem> = ArrayList()
    private var universityListArr: ArrayList<UniversityItem> = ArrayList()

    /**
     * When true, showListTab returns early for position 0 without handing the country list to its
     * page; universityShown does the same for position 1.
     */
    var countryShown = false
    var universityShown = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_country_university, container, false)
    }

    /**
     * Uses view's window token to hide the keyboard, so it needs the view to still exist; it then
     * removes this fragment and calls AppManager's setFrmPaused.
     */
    fun closeFragment() {
        val keyboard = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.hideSoftInputFromWindow(view!!.windowToken, 0)
        // Assumes the host is a FragmentActivity; any other context makes this cast throw.
        val fragManager = (context as FragmentActivity).supportFragmentManager
        val trans = fragManager.beginTransaction()
        trans.remove(this@CountryUniversityFragment)
        trans.commit()
        AppManager.getInstance()?.setFrmPaused()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.country_university_back_arrow ->
                closeFragment()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept for loadLists and initData; since it is lateinit, reading it before onAttach
        // throws.
        currContex = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mPager = view.findViewById(R.id.country_university_pager)
        view.findViewById<ImageView>(R.id.country_university_back_arrow).setOnClickListener(this)

        loadLists()
    }

    fun loadLists() {
        val params = JSONObject()
            .apply {
                put("loadingText", "")
            }
        // Posts an empty JSON body with params to "get_team_leaderboard"; the lambda runs with the
        // parsed response.
        AppManager.getApiController().post("get_team_leaderboard", currContex,
            R.id.navigation_bar_activity, JSONObject(), params) { response ->
            if (response?.has("countries")!!) {
                // The range covers every index; for a length of 3 it runs 0, 1, 2, and for an
                // empty array 0..-1 runs no iterations.
                for (index in 0..response.getJSONArray("countries").length() - 1) {
                    val obj = response.getJSONArray("countries").get(index) as JSONObject
                    countryListArr.add(CountryItem(obj))
                }
            }
            if (response?.has("universities")!!) {
                for (index in 0..response.getJSONArray("universities").length() - 1) {
                    val obj = response.getJSONArray("universities").get(index) as JSONObject
                    universityListArr.add(UniversityItem(obj))
                }
            }
            // Called only after both arrays are filled, so the first page gets data when initData
            // shows it.
            initData()
        }
    }

    private lateinit var mPager: ViewPager

    /**
     * Runs from the API callback, so it returns early once the fragment's context or view no
     * longer exists.
     */
    fun initData() {
        // Guards against the callback arriving after the fragment lost its context or view.
        if (context == null || view == null) return
        adapter = CountryUniversityInfoPagerAdapter(
            (context as FragmentActivity).supportFragmentManager
        )
        adapter?.currContext = currContex
        mPager = view!!.findViewById(R.id.country_university_pager)
        mPager.adapter = adapter
        mPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                showListTab(position)
            }
        })

        // One custom header per adapter page; if the TabLayout has no tab at an index, getTabAt
        // returns null and the safe call skips it.
        for (tabIndex in 0 until adapter!!.count) {
            val inflater = LayoutInflater.from(currContex)
            val tabHeaderView =
                inflater.inflate(R.layout.tab_title_layout, null)
            val tabHeaderText =
                tabHeaderView.findViewById<MuliRegularTextView>(R.id.tab_text)
            tabHeaderText.text = adapter?.getPageTitle(tabIndex)
            view!!.findViewById<TabLayout>(R.id.country_university_layout)
                .getTabAt(tabIndex)?.setCustomView(tabHeaderView)
        }


        // showListTab(0) is called directly so the first page is filled even without a page change
        // event from the listener.
        mPager.currentItem = 0
        showListTab(0)
    }

    fun showListTab(position: Int) {

        if (position == 0 && countryShown)
            return

        if (position == 1 && universityShown)
            return

        // When the adapter returns no fragment for the position, nothing is passed. The casts
        // below expect a CountryFragment at 0 and a UniversityFragment at 1, and any other
        // position is ignored.
        if (adapter?.getFragmentAtIndex(position) != null) {
            if (position == 0) {
                //country
                (adapter?.getFragmentAtIndex(position) as CountryFragment).startShowing(countryListArr)
            } else if (position == 1) {
                //university
                (adapter?.getFragmentAtIndex(position) as UniversityFragment).startShowing(universityListArr)
            }
        }

    }

}
