/*
 * Shows a paged set of channel lists with a back arrow, a search icon and a filter panel that
 * switches between all channels and favourites. onAttach stores the context. onViewCreated wires
 * the click listeners and calls initData, which builds the pager adapter, labels each tab from the
 * adapter's page titles and shows page 0 once it exists. Page changes go through showListTab,
 * which records selectedPosition. The filter choice is kept in isFavoritesSelected, and reloadData
 * pushes it to the page at that position.
 */
package com.evvara.terramedicum.Main.Fragments.Channels

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.Channels.Adapters.ChannelsInfoPagerAdapter
import com.evvara.terramedicum.Main.Fragments.Channels.Fragments.ChannelSubscriptionViewFragment
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

class ChannelsNavigatorFragment : Fragment, View.OnClickListener {
    /**
     * Set in onAttach; being lateinit, any method that reads it before attach throws. It is cast
     * to NavigationBarActivity for navigation, so the host must be that activity.
     */
    private lateinit var currContex: Context
    /**
     * Null until initData runs; reloadData and showListTab do nothing while it, or the requested
     * page, is null.
     */
    private var adapter: ChannelsInfoPagerAdapter? = null
    private lateinit var mPager: ViewPager
    /**
     * Index of the page last passed to showListTab; it starts at 0, matching the page shown first.
     */
    var selectedPosition = 0
    /**
     * True after any filter choice other than "all"; reloadData passes it to the current page's
     * applayFilter.
     */
    var isFavoritesSelected = false
    /**
     * True while filter_body_cnt is visible and the tab layout is gone; only showHideFilter flips
     * it.
     */
    var isFitlerShown = false

    constructor() {
        // Required empty public constructor

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_channels_navigator, container, false)
    }

    /**
     * With an empty back stack the fragment stays in place and the activity is asked to open the
     * profile info instead. Otherwise the keyboard is hidden, the fragment is removed in its own
     * transaction and AppManager is told through setFrmPaused.
     */
    fun closeFragment() {
        val manager: FragmentManager = (context as FragmentActivity).getSupportFragmentManager()
        if (manager.backStackEntryCount == 0) {
            (currContex as NavigationBarActivity).openProfileInfo()
        } else {
            val imm =
                context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // view!! requires the view to exist, so calling this after the view is destroyed
            // throws.
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
            val ft: FragmentTransaction =
                (context as FragmentActivity).getSupportFragmentManager().beginTransaction()
            ft.remove(this)
            ft.commit()
            AppManager.getInstance()?.setFrmPaused()
        }
    }

    /**
     * Any value other than "all" takes the favourites branch; onClick passes "favorite". Both
     * branches swap the filter icon and the favourites image, and set the chosen item's title to
     * #000000 and the other to #768391. showHideFilter then toggles the panel, which closes it
     * when the call comes from one of its items, and reloadData applies the new choice.
     */
    fun onFilterItemClicked(type: String) {
        if (type.equals("all")) {
            isFavoritesSelected = false
            val imgDrawable: Drawable? = AppCompatResources.getDrawable(currContex, R.drawable.filter_empty)
            val tintedDrawable = DrawableCompat.wrap(imgDrawable!!)
            DrawableCompat.setTint(
                tintedDrawable, ResourcesCompat.getColor(
                    currContex.resources,
                    R.color.colorPrimary,
                    null
                )
            )
            // Clearing the image resource leaves the drawable set as background as the only icon
            // on this view.
            view?.findViewById<ImageView>(R.id.filter_img)?.setImageResource(0)
            view?.findViewById<ImageView>(R.id.filter_img)?.background = imgDrawable
            view?.findViewById<ImageView>(R.id.filter_favorite_img)
                ?.setImageResource(R.drawable.filter_favorites)
            view?.findViewById<MuliRegularTextView>(R.id.filter_favorite_title)
                ?.setTextColor(Color.parseColor("#768391"))
            view?.findViewById<MuliRegularTextView>(R.id.filter_all_title)
                ?.setTextColor(Color.parseColor("#000000"))
        } else {
            isFavoritesSelected = true
            val imgDrawable: Drawable =
                AppCompatResources.getDrawable(currContex, R.drawable.filter_filtered)!!
            val tintedDrawable = DrawableCompat.wrap(imgDrawable)
            DrawableCompat.setTint(
                tintedDrawable, ResourcesCompat.getColor(
                    currContex.resources,
                    R.color.colorPrimary,
                    null
                )
            )
            view?.findViewById<ImageView>(R.id.filter_img)?.setImageResource(0)
            view?.findViewById<ImageView>(R.id.filter_img)?.background = imgDrawable
            view?.findViewById<ImageView>(R.id.filter_favorite_img)
                ?.setImageResource(R.drawable.favorites_star_icon)
            view?.findViewById<MuliRegularTextView>(R.id.filter_favorite_title)
                ?.setTextColor(Color.parseColor("#000000"))
            view?.findViewById<MuliRegularTextView>(R.id.filter_all_title)
                ?.setTextColor(Color.parseColor("#768391"))
        }
        showHideFilter()
        reloadData()
    }

    /**
     * Only the page at selectedPosition is refiltered. The cast assumes every non-null page from
     * the adapter is a ChannelSubscriptionViewFragment, and throws ClassCastException otherwise.
     */
    fun reloadData() {
        if (adapter?.getFragmentAtIndex(selectedPosition) != null) {
            (adapter?.getFragmentAtIndex(selectedPosition) as ChannelSubscriptionViewFragment).applayFilter(
                isFavoritesSelected
            )
        }
    }

    /**
     * Toggles between two states: the panel shown with the tab strip gone, or the reverse. With no
     * view, the ?. calls change nothing on screen, but the flag still flips.
     */
    fun showHideFilter() {
        if (!isFitlerShown) {
            isFitlerShown = true
            view?.findViewById<ConstraintLayout>(R.id.filter_body_cnt)?.visibility = View.VISIBLE
            view?.findViewById<TabLayout>(R.id.channels_navigator_layout)?.visibility = View.GONE
        } else {
            isFitlerShown = false
            view?.findViewById<ConstraintLayout>(R.id.filter_body_cnt)?.visibility = View.GONE
            view?.findViewById<TabLayout>(R.id.channels_navigator_layout)?.visibility = View.VISIBLE
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
    }

    /**
     * Listeners are attached before initData runs, and filter_title is hidden. The search and
     * filter icons get their drawables as backgrounds with the image cleared. The filter starts in
     * its "all" look, which matches isFavoritesSelected being false.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mPager = view.findViewById(R.id.channels_navigator_pager) as ViewPager
        view.findViewById<ImageView>(R.id.channels_navigator_back_arrow).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.filter_img).setOnClickListener(this)
        view.findViewById<MuliRegularTextView>(R.id.filter_title).visibility = View.GONE
        view.findViewById<ConstraintLayout>(R.id.filer_all_item).setOnClickListener(this)
        view.findViewById<ConstraintLayout>(R.id.filer_all_favorites).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.channels_navigator_search_icon).setOnClickListener(this)

        val imgDrawable: Drawable =
            AppCompatResources.getDrawable(currContex, R.drawable.icon_search)!!
        val tintedDrawable = DrawableCompat.wrap(imgDrawable)
        DrawableCompat.setTint(
            tintedDrawable,
            ResourcesCompat.getColor(
                currContex.resources,
                R.color.colorPrimary,
                null
            )
        )
        view.findViewById<ImageView>(R.id.channels_navigator_search_icon)
            .setBackground(imgDrawable)

        val imgDrawable1: Drawable =
            AppCompatResources.getDrawable(currContex, R.drawable.filter_empty)!!
        val tintedDrawable1 = DrawableCompat.wrap(imgDrawable1)
        DrawableCompat.setTint(
            tintedDrawable1, ResourcesCompat.getColor(
                currContex.resources,
                R.color.colorPrimary,
                null
            )
        )
        view.findViewById<ImageView>(R.id.filter_img).setImageResource(0)
        view.findViewById<ImageView>(R.id.filter_img).background = imgDrawable1
        initData()
    }

    /**
     * Routes clicks by view id; ids not listed here are ignored.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.channels_navigator_back_arrow -> closeFragment()
            R.id.filter_img -> showHideFilter()
            R.id.filter_title -> showHideFilter()
            R.id.filer_all_item -> onFilterItemClicked("all")
            R.id.filer_all_favorites -> onFilterItemClicked("favorite")
            R.id.channels_navigator_search_icon -> {
                (currContex as NavigationBarActivity).openSubscriptionsSearchList()
            }
        }
    }


    /**
     * The adapter is built on the activity's support fragment manager, not the fragment's child
     * manager. Tab labels come from getPageTitle for each index from 0 until count. getTabAt
     * returns null when the TabLayout has fewer tabs, and ?. then skips that label.
     */
    fun initData() {
        adapter = ChannelsInfoPagerAdapter(
            (context as FragmentActivity).getSupportFragmentManager()
        )
        adapter!!.setCurrContext(currContex)
        mPager = view!!.findViewById(R.id.channels_navigator_pager) as ViewPager
        mPager.setAdapter(adapter)
        // Only onPageSelected does anything, so selectedPosition follows swipes and tab changes.
        val mListener: ViewPager.OnPageChangeListener =
            object : ViewPager.OnPageChangeListener {
                override fun onPageSelected(position: Int) {
                    showListTab(position)
                }

                override fun onPageScrolled(
                    arg0: Int,
                    arg1: Float,
                    arg2: Int
                ) {
                }

                override fun onPageScrollStateChanged(arg0: Int) {}
            }
        mPager.addOnPageChangeListener(mListener)
        val count = adapter!!.count
        for (i in 0 until count) {
            val tabView = LayoutInflater.from(currContex).inflate(
                R.layout.tab_title_layout, null
            )
            val tabLablel = tabView
                .findViewById(R.id.tab_text) as MuliRegularTextView
            tabLablel.text = adapter?.getPageTitle(i)
            view!!.findViewById<TabLayout>(R.id.channels_navigator_layout)
                .getTabAt(i)?.customView = tabView
        }
        mPager.setCurrentItem(0)

        // onPageSelected does not fire for the page that is current at start, so page 0 is shown
        // by hand, once the adapter has created the page, checking every 100 ms while the view
        // exists.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (view == null) return
                // Each retry posts the same Runnable again on a new Handler, so only one check is
                // pending at a time, and the chain ends once page 0 exists.
                if (adapter?.getFragmentAtIndex(0) != null) showListTab(0) else Handler().postDelayed(this, 100)
            }
        }, 100)

    }

    /**
     * The position is recorded even when the page has not been created yet, so a later reloadData
     * still targets it. Positions 0 and 1 both call startShowing with "private"; any other
     * position only updates selectedPosition. The cast relies on the same assumption as in
     * reloadData.
     */
    public fun showListTab(position: Int) {
        selectedPosition = position
        if (adapter?.getFragmentAtIndex(position) != null) {
            if (position == 0) {
                (adapter?.getFragmentAtIndex(position) as ChannelSubscriptionViewFragment).startShowing(
                    "private"
                )

            } else if (position == 1) {
                (adapter?.getFragmentAtIndex(position) as ChannelSubscriptionViewFragment).startShowing(
                    "private"
                )
            }
        }

    }

}
