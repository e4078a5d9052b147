/*
 * Runs a second-opinion screen with three pages (discover, your opinions, your cases) in a
 * ViewPager and a filter panel that switches between all items and favourites. initData sets up
 * the adapter, a page listener and custom tab titles, then opens the page that the hosting
 * NavigationBarActivity names in toActivity. Every page change or reload goes through one of the
 * show*Tab methods. Each builds a JSONObject from the shared isFavoritesSelected and reloadPage
 * flags and passes it to that page's fragment through startShowing. The fragment must be created
 * through newInstance and attached before onViewCreated, because initData relies on the arguments
 * and the context that onAttach stores.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.SecondOponion

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Fragmants.DiscoverFragment
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Fragmants.YourCasesFragment
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Fragmants.YourOpinionsFragment
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.SecondOponion.Adapters.OpinionsResultsPagerAdapter
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Models.QuizResult
import com.evvara.terramedicum.Quiz.Fragments.UserResultFragment
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

import org.json.JSONObject

class SecondOpinion : Fragment(), View.OnClickListener {
    /**
     * True while the filter panel is visible and the tab strip is hidden; only showHideFilter
     * flips it.
     */
    var isFitlerShown = false
    private lateinit var currInitInfo: secondOpinionInfo
    /**
     * While true, every show*Tab call adds favourites=1 to the params it sends to the page
     * fragment.
     */
    var isFavoritesSelected = false
    /**
     * One-shot flag: reloadData sets it, and the next show*Tab call adds reload=1 and clears it.
     */
    var reloadPage = false
    private var competition = ""
    private var adapter: OpinionsResultsPagerAdapter? = null
    private lateinit var mPager: ViewPager
    private lateinit var currContex: Context
    /**
     * Written 100 ms after a show*Tab call, so a read made right after that call still returns the
     * previous tab.
     */
    var lastSelectedTab = ""

    companion object {
        private var ARG_PARAM = "currInfo"

        /**
         * Stores the info under ARG_PARAM so that onAttach can read it back; creating the fragment
         * any other way leaves no such argument.
         */
        fun newInstance(myObject: secondOpinionInfo): SecondOpinion {
            val opinion = SecondOpinion()
            val bundle = Bundle()
            bundle.putParcelable(ARG_PARAM, myObject)
            opinion.arguments = bundle
            return opinion
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_second_oponion, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The non-null cast fails when ARG_PARAM is missing, so this fragment cannot be attached
        // without the bundle from newInstance.
        currInitInfo = arguments?.get(ARG_PARAM) as secondOpinionInfo
        this.currContex = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.filter_img).setOnClickListener(this)
        view.findViewById<MuliRegularTextView>(R.id.filter_title).setOnClickListener(this)
        view.findViewById<ConstraintLayout>(R.id.filer_all_item).setOnClickListener(this)
        view.findViewById<ConstraintLayout>(R.id.filer_all_favorites).setOnClickListener(this)

        this.initData()
    }

    fun initData() {
        // The adapter is given the activity's supportFragmentManager, so the page fragments are
        // managed at activity level.
        val fm = (context as FragmentActivity).supportFragmentManager
        this.adapter = OpinionsResultsPagerAdapter(fm)
        this.adapter?.setCurrContext(this.currContex)

        // initData is called from onViewCreated, so view is set here; calling it at any other time
        // would fail on the non-null assertion.
        this.mPager = view!!.findViewById<View>(R.id.second_opinion_pager) as ViewPager
        this.mPager.adapter = this.adapter

        // Tab requested by the hosting activity, if any
        var fromActivityStr = ""
        // Runs on every scroll callback, not once per page. For page 0 it loads discover when the
        // host asked for nothing or for discover; pages 1 and 2 load here only when the host asked
        // for them. Example: toActivity "your_cases" leads to setCurrentItem(2); onPageSelected
        // skips page 2 and this method calls showYourCasesTab instead. It also recolours the tabs
        // every time.
        this.mPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                when (position) {
                    0 -> {
                        if (fromActivityStr == "" || fromActivityStr == "discover") {
                            this@SecondOpinion.showDiscoverTab()
                        }
                    }
                    1 -> {
                        if (fromActivityStr == "your_opinions") {
                            this@SecondOpinion.showYourOpinionsTab()
                        }
                    }
                    2 -> {
                        if (fromActivityStr == "your_cases") {
                            this@SecondOpinion.showYourCasesTab()
                        }
                    }
                }

                this@SecondOpinion.showActiveTab(position);
            }

            // Loads the selected page unless it is the page the host requested, because
            // onPageScrolled already loads that one.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        if (fromActivityStr != "discover") {
                            this@SecondOpinion.showDiscoverTab()
                        }
                    }
                    1 -> {
                        // Page 1 loads from here unless the host asked for that tab.
                        if (fromActivityStr != "your_opinions") {
                            this@SecondOpinion.showYourOpinionsTab()
                        }
                    }
                    2 -> {
                        if (fromActivityStr != "your_cases") {
                            this@SecondOpinion.showYourCasesTab()
                        }
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })

        // Builds one custom title view per adapter page. Where the TabLayout has no tab at index
        // i, getTabAt returns null and the view is dropped.
        for (i in 0 until this.adapter!!.count) {
            val inflater = LayoutInflater.from(this.currContex)
            val tv = inflater.inflate(R.layout.tab_title_layout, null)
            val txtTv = tv.findViewById<MuliRegularTextView>(R.id.tab_text)
            // Every tab starts in the inactive colour; showActiveTab later marks the current one.
            txtTv?.setTextColor(Color.parseColor("#A4B2BD"))

            when (i) {
                0 -> {
                    tv.findViewById<MuliRegularTextView>(R.id.tab_text).text =
                        this.currContex.getString(R.string._discover)
                }
                1 -> {
                    tv.findViewById<MuliRegularTextView>(R.id.tab_text).text =
                        this.currContex.getString(R.string.your_opinions)
                }
                2 -> {
                    tv.findViewById<MuliRegularTextView>(R.id.tab_text).text =
                        this.currContex.getString(R.string.your_cases)
                }
            }

            val tab = view!!.findViewById<TabLayout>(R.id.second_opinion_layout).getTabAt(i)
            tab?.setCustomView(tv)
        }

        // A non-empty toActivity on the host replaces the empty default; the activity cast
        // requires this fragment to live in a NavigationBarActivity.
        if ((this.currContex as NavigationBarActivity).toActivity.length > 0) {
            fromActivityStr = (this.currContex as NavigationBarActivity).toActivity
        }
        // A value matching none of these branches leaves the pager on whatever page it already
        // shows.
        when (fromActivityStr) {
            "" -> {
                this.mPager.setCurrentItem(0)
            }
            "discover" -> {
                this.mPager.setCurrentItem(0)
            }
            "your_opinions" -> {
                this.mPager.setCurrentItem(1)
            }
            "your_cases" -> {
                this.mPager.setCurrentItem(2)
            }
        }
    }

    /**
     * Resets each tab's title and gives the tab at position the active colour and all the others
     * the inactive one. Example: position 1 colours "your opinions" active and tabs 0 and 2
     * inactive.
     */
    fun showActiveTab(position: Int) {
        // Any failure, such as a tab without a custom view, retries after 1000 ms while the view
        // exists. It keeps retrying until a pass succeeds or the view is gone.
        try {
            for (i in 0 until this.adapter!!.count) {
                val tab = view!!.findViewById<TabLayout>(R.id.second_opinion_layout).getTabAt(i)
                // Throws when the tab or its custom view is missing; the catch below handles that
                // case by retrying.
                val customView: View = tab?.customView!!

                when (i) {
                    0 -> {
                        customView.findViewById<MuliRegularTextView>(R.id.tab_text).text =
                            this.currContex.getString(R.string._discover)
                        if (i == position) {
                            customView.findViewById<MuliRegularTextView>(R.id.tab_text)
                                ?.setTextColor(Color.parseColor("#007BFF"))
                        } else {
                            customView.findViewById<MuliRegularTextView>(R.id.tab_text)
                                ?.setTextColor(Color.parseColor("#A4B2BD"))
                        }
                    }
                    1 -> {
                        customView.findViewById<MuliRegularTextView>(R.id.tab_text).text =
                            this.currContex.getString(R.string.your_opinions)
                        if (i == position) {
                            customView.findViewById<MuliRegularTextView>(R.id.tab_text)
                                ?.setTextColor(Color.parseColor("#007BFF"))
                        } else {
                            customView.findViewById<MuliRegularTextView>(R.id.tab_text)
                                ?.setTextColor(Color.parseColor("#A4B2BD"))
                        }
                    }
                    2 -> {
                        customView.findViewById<MuliRegularTextView>(R.id.tab_text).text =
                            this.currContex.getString(R.string.your_cases)
                        if (i == position) {
                            customView.findViewById<MuliRegularTextView>(R.id.tab_text)
                                ?.setTextColor(Color.parseColor("#007BFF"))
                        } else {
                            customView.findViewById<MuliRegularTextView>(R.id.tab_text)
                                ?.setTextColor(Color.parseColor("#A4B2BD"))
                        }
                    }
                }

                // Sets the same custom view back on the tab at index i.
                val tabLayout = view!!.findViewById<TabLayout>(R.id.second_opinion_layout)
                val newTab = tabLayout.getTabAt(i)
                newTab?.setCustomView(customView)
            }
        } catch (e: Exception) {
            if (view == null) return
            // Handler() binds to the calling thread's looper, which is the main thread for the
            // page-listener callbacks.
            Handler().postDelayed({
                this.showActiveTab(position)
            }, 1000)
        }
    }

    fun showDiscoverTab() {
        // Example: with favourites selected and reloadPage set, the params are
        // {"favourites":"1","reload":"1"}; an immediate second call then sends only favourites.
        val params = JSONObject()
        if (this.isFavoritesSelected) {
            params.put("favourites", "1")
        }
        if (this.reloadPage) {
            this.reloadPage = false
            params.put("reload", "1")
        }

        Handler().postDelayed({
            this.lastSelectedTab = "discover"
        }, 100)

        // When the adapter has no fragment for page 0 yet, nothing is loaded, but reloadPage has
        // already been cleared above.
        val frag = this.adapter?.getFragmentAtIndex(0)
        if (frag != null) {
            (frag as DiscoverFragment).startShowing(params)
        }
    }

    fun showYourOpinionsTab() {
        val params = JSONObject()
        if (this.isFavoritesSelected) {
            params.put("favourites", "1")
        }
        if (this.reloadPage) {
            this.reloadPage = false
            params.put("reload", "1")
        }

        Handler().postDelayed({
            this.lastSelectedTab = "your_opinions"
        }, 100)

        // Same flow as showDiscoverTab, for page 1.
        val frag = this.adapter?.getFragmentAtIndex(1)
        if (frag != null) {
            (frag as YourOpinionsFragment).startShowing(params)
        }
    }

    fun showYourCasesTab() {
        val params = JSONObject()
        if (this.isFavoritesSelected) {
            params.put("favourites", "1")
        }
        if (this.reloadPage) {
            this.reloadPage = false
            params.put("reload", "1")
        }

        Handler().postDelayed({
            this.lastSelectedTab = "your_cases"
        }, 100)

        // Same flow as showDiscoverTab, for page 2.
        val frag = this.adapter?.getFragmentAtIndex(2)
        if (frag != null) {
            (frag as YourCasesFragment).startShowing(params)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // The filter icon and the filter title both toggle the panel; the two filter rows
            // choose a mode.
            R.id.filter_img,
            R.id.filter_title -> {
                this.showHideFilter()
            }
            R.id.filer_all_item -> {
                this.onFilterItemClicked("all")
            }
            R.id.filer_all_favorites -> {
                this.onFilterItemClicked("favorite")
            }
        }
    }

    /**
     * Any type other than "all" selects favourites. Afterwards the panel is toggled again and the
     * current page is reloaded with the new flag.
     */
    fun onFilterItemClicked(type: String) {
        if (type == "all") {
            this.isFavoritesSelected = false

            // In "all" mode the filter icon shows the empty state, and the "all" title is
            // emphasised over the favourites title.
            view?.findViewById<ImageView>(R.id.filter_img)
                ?.setImageResource(R.drawable.filter_empty)
            view?.findViewById<ImageView>(R.id.filter_favorite_img)
                ?.setImageResource(R.drawable.filter_favorites)
            view?.findViewById<MuliRegularTextView>(R.id.filter_favorite_title)
                ?.setTextColor(Color.parseColor("#768391"))
            view?.findViewById<MuliRegularTextView>(R.id.filter_all_title)
                ?.setTextColor(Color.parseColor("#000000"))
        } else {
            this.isFavoritesSelected = true

            // In favourites mode the filter icon shows the filtered state, and the favourites
            // title is emphasised instead.
            view?.findViewById<ImageView>(R.id.filter_img)
                ?.setImageResource(R.drawable.filter_filtered)
            view?.findViewById<ImageView>(R.id.filter_favorite_img)
                ?.setImageResource(R.drawable.favorites_star_icon)
            view?.findViewById<MuliRegularTextView>(R.id.filter_favorite_title)
                ?.setTextColor(Color.parseColor("#000000"))
            view?.findViewById<MuliRegularTextView>(R.id.filter_all_title)
                ?.setTextColor(Color.parseColor("#768391"))
        }

        this.showHideFilter()
        this.reloadData()
    }

    /**
     * Marks the next load as a reload, then shows the current page. If the current item is outside
     * 0..2, the flag stays set until the next show*Tab call.
     */
    public fun reloadData() {
        this.reloadPage = true

        if (mPager.currentItem == 0) {
            this@SecondOpinion.showDiscoverTab()
        } else if (mPager.currentItem == 1) {
            this@SecondOpinion.showYourOpinionsTab()
        } else if (mPager.currentItem == 2) {
            this@SecondOpinion.showYourCasesTab()
        }
    }

    /**
     * The filter panel and the tab strip are never visible together; each call swaps which of them
     * is shown.
     */
    fun showHideFilter() {
        if (!this.isFitlerShown) {
            this.isFitlerShown = true
            view?.findViewById<ConstraintLayout>(R.id.filter_body_cnt)?.visibility = View.VISIBLE
            view?.findViewById<TabLayout>(R.id.second_opinion_layout)?.visibility = View.GONE
        } else {
            this.isFitlerShown = false
            view?.findViewById<ConstraintLayout>(R.id.filter_body_cnt)?.visibility = View.GONE
            view?.findViewById<TabLayout>(R.id.second_opinion_layout)?.visibility = View.VISIBLE
        }
    }

    /**
     * A null response is ignored. A response without "user_result" throws a JSONException from
     * getJSONObject; otherwise a QuizResult built from that object is handed to the adapter's page
     * 0 fragment.
     */
    fun onTopUsersRecieved(response: JSONObject?) {
        if (response != null) {
            val user = response.getJSONObject("user_result")
            val res = QuizResult(user, this.currContex)
            (this.adapter?.getFragmentAtIndex(0) as UserResultFragment).setResult(res)
        }
    }
}
