/*
 * Shows the user's quizzes in a ViewPager with custom tab headers and a hint popup that appears
 * once. Attaching sets the activity's guideline6 to 1, and closing sets it back to 0.93 before
 * either opening profile info or removing the fragment. onViewCreated wires clicks to this
 * fragment, then initData builds the adapter, tab titles and page listener. Page selection and a
 * delayed first check both go through showListTab, which asks the page fragment to start showing
 * its content.
 */
package com.evvara.terramedicum.Main.Fragments.MyQuizzes

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.MyQuizzes.Adapters.MyQuizzesPagerAdapter
import com.evvara.terramedicum.Main.Fragments.MyQuizzes.Fragments.MyQuizzesViewFragment
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

class MyQuizzesFragment : Fragment(),View.OnClickListener {

    private lateinit var currContex: Context
    lateinit var currView: View
    /**
     * Index last passed to showListTab, kept even when no page fragment existed for it.
     */
    var selectedPosition = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_my_quizzes, container, false)
    }

    private lateinit var mPager: ViewPager

    private var adapter : MyQuizzesPagerAdapter? = null

    /**
     * With an empty back stack, control goes to the activity's profile info and this fragment is
     * not removed. Otherwise the keyboard is hidden, the fragment removed and AppManager told
     * through setFrmPaused. Both paths undo the guideline change made in onAttach.
     */
    fun closeFragment() {
        with(context as FragmentActivity) {
            if (supportFragmentManager.backStackEntryCount == 0) {
                (currContex as NavigationBarActivity).openProfileInfo()
            } else {
                val imm = context?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                // view!! throws if this runs after the view is destroyed.
                imm.hideSoftInputFromWindow(view!!.windowToken, 0)
                supportFragmentManager.beginTransaction().apply {
                    remove(this@MyQuizzesFragment)
                    commit()
                }
                AppManager.instance?.setFrmPaused()
            }
            (currContex as Activity).findViewById<Guideline>(R.id.guideline6).setGuidelinePercent(0.93f)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.my_quizzes_back_arrow -> {
                val popView = (currContex as Activity).findViewById<ConstraintLayout>(R.id.my_quizzes_popup_root)
                // The back arrow does nothing while the hint popup is visible, so the popup must
                // be dismissed first.
                if (popView.visibility == View.GONE) {
                        closeFragment()
                }
            }
            R.id.my_quizzes_popup_close -> hideHintPopUp()
            R.id.my_quizzes_popup_ok_cnt -> hideHintPopUp()
            R.id.my_quizzes_hint_lex_icon -> showHintPopUp()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Every later cast of currContex to Activity or NavigationBarActivity depends on onAttach
        // having run first.
        currContex = context
        (context as Activity).findViewById<Guideline>(R.id.guideline6).setGuidelinePercent(1f)
    }

    /**
     * The disabled background layer and the popup root are switched as a pair here and in
     * showHintPopUp.
     */
    fun  hideHintPopUp(){
        val popView = currView.findViewById<RelativeLayout>(R.id.my_quizzes_backroud_disable)
        popView.visibility = View.GONE
        val popCntView = currView.findViewById<ConstraintLayout>(R.id.my_quizzes_popup_root)
        popCntView.visibility = View.GONE
    }

    fun  showHintPopUp(){
        val popView = currView.findViewById<RelativeLayout>(R.id.my_quizzes_backroud_disable)
        popView.visibility = View.VISIBLE
        val popCntView = currView.findViewById<ConstraintLayout>(R.id.my_quizzes_popup_root)
        popCntView.visibility = View.VISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        currView = view
        mPager = view.findViewById(R.id.my_quizzes_pager)
        view.findViewById<ImageView>(R.id.my_quizzes_back_arrow).setOnClickListener(this)
        // The flag is cleared before the popup is shown, so the hint appears on the first view
        // creation only, even if the user leaves without dismissing it.
        if (AppManager.prefs.showMyQuizzesHint == true){
            AppManager.prefs.showMyQuizzesHint = false
            showHintPopUp()
        }
        view.findViewById<ImageView>(R.id.my_quizzes_popup_close).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.my_quizzes_popup_ok_cnt).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.my_quizzes_hint_lex_icon).setOnClickListener(this)
        AppManager.instance?.colorIconById(currContex,R.drawable.icon_info,R.id.my_quizzes_hint_lex_icon_img)
        initData()
    }

    fun initData() {

        // The adapter uses the activity's fragment manager and is rebuilt each time the view is
        // created.
        adapter = MyQuizzesPagerAdapter((context as FragmentActivity).supportFragmentManager)

        adapter?.setCurrContext(currContex)

        mPager = view!!.findViewById(R.id.my_quizzes_pager)
        mPager.adapter = adapter

        // Change tab level on swiping with finger
        mPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

            override fun onPageScrollStateChanged(state: Int) { }

            override fun onPageSelected(position: Int) {
                showListTab(position)
            }
        })

        with(adapter) {
            val length = adapter?.count;
            // One custom tab view is made per adapter page, and a count of 0 gives an empty range.
            // getTabAt returns null for indexes past the tabs the TabLayout holds, and the safe
            // call then skips that page.
            for (x in 0..length!! -1) {
                val inflater = LayoutInflater.from(currContex)
                val tabView = inflater.inflate(R.layout.tab_title_layout, null)
                val title = tabView.findViewById<MuliRegularTextView>(R.id.tab_text)
                title.text = adapter?.getPageTitle(x)
                (view!!.findViewById<TabLayout>(R.id.my_quizzes_layout).getTabAt(x))?.customView = tabView
            }
        }
        mPager.currentItem = 0
        // Setting currentItem to 0 when the pager is already at 0 does not fire onPageSelected, so
        // the first tab is shown by hand, once the pager has created its fragment at index 0,
        // checking every 100 ms while the view exists.
        Handler().postDelayed(object : Runnable {

            override fun run() {
                // Polling stops once the fragment's view is gone.
                if (view == null) return
                if (adapter?.getFragmentAtIndex(0) != null) showListTab(0) else Handler().postDelayed(this, 100)
            }
        }, 100)
    }

    /**
     * Pages 0 and 1 both start with "private", and any other index only updates selectedPosition.
     * A page whose fragment is not yet created is skipped, so it is filled only on a later
     * selection or by the delayed check in initData.
     */
    fun showListTab(index: Int) {
        selectedPosition = index
        if (adapter?.getFragmentAtIndex(index) != null) {
            if (index == 0) {
                (adapter?.getFragmentAtIndex(index) as (MyQuizzesViewFragment)).startShowing("private")
            } else if (index == 1) {
                (adapter?.getFragmentAtIndex(index) as (MyQuizzesViewFragment)).startShowing("private")
            }
        }
    }

}
