/*
 * Runs a three-page swipeable intro with one indicator dot per page. A "next" button advances the
 * pager, and on the last page a "let's begin" button takes its place. The pager adapter builds one
 * fragment per page. A page-change listener keeps the dots and buttons in step with the page
 * shown, whether the user swipes or taps. Back steps the pager back one page, an underlined link
 * opens account recovery, and "let's begin" opens the terms screen and closes this one.
 */
package com.evvara.terramedicum.Intro

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.Intro.fragments.Intro1Fragment
import com.evvara.terramedicum.Intro.fragments.Intro2Fragment
import com.evvara.terramedicum.Intro.fragments.Intro3Fragment
import com.evvara.terramedicum.Main.Fragments.Account.RecoverAccountActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.TermsConditions.TermsConditionsActivity
import com.evvara.terramedicum.Utils.Components.MuliRegularRoundedButton
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

/**
 * Must match the three fragments in getItem and the three dot views updated in onPageSelected.
 */
private const val NUM_PAGES = 3

class IntroActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mPager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        //setup pager
        mPager = findViewById(R.id.pager)

        //setup click listeners
        findViewById<MuliRegularTextView>(R.id.existing_user_question_text1).setOnClickListener(this)
        findViewById<MuliRegularRoundedButton>(R.id.next_page_btn).setOnClickListener(this)
        findViewById<MuliRegularRoundedButton>(R.id.lets_begin_button).setOnClickListener(this)

        // The string is wrapped in <u> tags and parsed as HTML so the link text shows underlined.
        this.findViewById<MuliRegularTextView>(R.id.existing_user_question_text1).text =
            HtmlCompat.fromHtml(
                "<u>" + getString(R.string.existing_user) + "</u>",
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )


        //pager adapter
        val pagerAdapter =
            ScreenSlidePagerAdapter(supportFragmentManager)
        mPager.adapter = pagerAdapter

        //on page listener - to change mark dots
        mPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            // Positions 0 and 1 only repaint the dots. Only position 2 also hides "next" and shows
            // "let's begin".
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    findViewById<ImageView>(R.id.intro_pager_dots0).setImageResource(R.drawable.active_dot)
                    findViewById<ImageView>(R.id.intro_pager_dots1).setImageResource(R.drawable.non_active_dot)
                    findViewById<ImageView>(R.id.intro_pager_dots2).setImageResource(R.drawable.non_active_dot)
                } else if (position == 1) {
                    findViewById<ImageView>(R.id.intro_pager_dots0).setImageResource(R.drawable.non_active_dot)
                    findViewById<ImageView>(R.id.intro_pager_dots1).setImageResource(R.drawable.active_dot)
                    findViewById<ImageView>(R.id.intro_pager_dots2).setImageResource(R.drawable.non_active_dot)
                } else if (position == 2) {
                    findViewById<ImageView>(R.id.intro_pager_dots0).setImageResource(R.drawable.non_active_dot)
                    findViewById<ImageView>(R.id.intro_pager_dots1).setImageResource(R.drawable.non_active_dot)
                    findViewById<ImageView>(R.id.intro_pager_dots2).setImageResource(R.drawable.active_dot)
                    findViewById<MuliRegularRoundedButton>(R.id.next_page_btn).visibility = View.GONE
                    findViewById<MuliRegularRoundedButton>(R.id.lets_begin_button).visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Back moves one page toward the start. Only on the first page does it fall through to the
     * default behaviour, which leaves the activity.
     */
    override fun onBackPressed() {
        if (mPager.currentItem == 0) {
            super.onBackPressed()
        } else {
            mPager.currentItem = mPager.currentItem - 1
        }
    }

    private inner class ScreenSlidePagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int = NUM_PAGES

        /**
         * Every position other than 0 or 1 gets Intro3Fragment, so page index 2 is the third
         * fragment.
         */
        override fun getItem(position: Int): Fragment {
            val fragment = if (position == 0) {
                Intro1Fragment()
            } else if(position == 1) Intro2Fragment() else{
                Intro3Fragment()
            }
            return fragment
        }
    }

    fun executeRecoverAcountActivity() {
        val intent = Intent(this, RecoverAccountActivity::class.java)
        startActivity(intent)
    }

    /**
     * A null view gives a null id, which matches no branch, so the click is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.existing_user_question_text1 -> executeRecoverAcountActivity()
            R.id.next_page_btn -> changePage()
            R.id.lets_begin_button -> letsBegin()
        }
    }

    /**
     * The check looks at the target index, not the current one. From index 1, 1 + 1 == 2, so the
     * buttons swap before the pager moves to the last page. Once on the last page, "next" is gone,
     * so this is not reached from there.
     */
    fun changePage() {
        //if to page changes to 3 page
        if (mPager.currentItem + 1 == 2) {
            findViewById<MuliRegularRoundedButton>(R.id.next_page_btn).visibility = View.GONE
            findViewById<MuliRegularRoundedButton>(R.id.lets_begin_button).visibility =
                View.VISIBLE
        }
        // Setting currentItem also fires onPageSelected, which repaints the dots for the new page.
        mPager.currentItem = mPager.currentItem + 1
    }

    fun letsBegin() {
        val intent = Intent(this, TermsConditionsActivity::class.java)
        startActivity(intent)
        // Finishing removes the intro from the back stack, so Back on the terms screen does not
        // return here.
        finish()
    }
}
