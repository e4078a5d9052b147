/*
 * Walks the user through a finished Dr. Lex game one page at a time inside a single frame. Page 0
 * holds a GeneratedPatientInfoFragment, page 1 a DrLexGameResultFragment, and every later page
 * asks that result fragment to show its entry at position activePage - 1. The previous and next
 * buttons move activePage by one and call onPageSelected, which swaps fragments and updates the "n
 * / total" label, the button styles and the progress bar. AppManager.drLexGameHistory must be
 * filled before onCreate, since its size sets the page count and the progress step. Back and the
 * close image both finish the activity, so the fragment back stack is never popped here.
 */
package com.evvara.terramedicum.DrLex

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.DrLex.Components.DrLexRiskPreviewInfoView
import com.evvara.terramedicum.DrLex.Fragments.DrLexGameResultFragment
import com.evvara.terramedicum.Quiz.Components.GeneratedPatientInfoView
import com.evvara.terramedicum.Quiz.Fragments.GeneratedPatientInfoFragment
import com.evvara.terramedicum.Quiz.Fragments.generatedPatientEvent
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

class DrLexResultActivity : BaseActivity(), generatedPatientEvent, View.OnClickListener {

    /**
     * Index of the page on screen. It runs from 0 up to drLexGameHistory.size, since next is
     * allowed while the size is still greater than it.
     */
    var activePage: Int = 0
    /**
     * Progress added per page, in percent, from integer division; with 3 history entries it is 33.
     */
    var step: Int = 0
    /**
     * Number of history entries, cached in onCreate and used as the total in the step label.
     */
    var sumcount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dr_lex_result)
        // Page 0 content is shown straight away, matching activePage's starting value of 0.
        openFriendChallengeHistory()
        findViewById<ImageView>(R.id.close_dr_lex_activity).setOnClickListener(this)
        findViewById<Button>(R.id.dr_lex_prev_step_btn).setOnClickListener(this)
        findViewById<Button>(R.id.dr_lex_next_step_btn).setOnClickListener(this)
        findViewById<Button>(R.id.dr_lex_stat_info_learn_more_btn).setOnClickListener(this)
        sumcount = AppManager.drLexGameHistory.size
        findViewById<MuliRegularTextView>(R.id.dr_lex_steps_text).text = "1 / " + sumcount.toString()
        // The history must not be empty, as this integer division throws ArithmeticException on
        // zero; with 4 entries each page adds 25.
        step = 100 / sumcount
        findViewById<ProgressBar>(R.id.curr_dr_lex_risk_item_progress_bar_low).progress = step
    }

    override fun onBackPressed() {
        finish()
    }

    fun openFriendChallengeHistory() {
        // Clearing the container's views leaves only the new fragment's view visible; the earlier
        // fragments stay added to the FragmentManager and its back stack.
        findViewById<FrameLayout>(R.id.dr_lex_frame_layout).removeAllViews()
        val fragmentManager: FragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val fragment = GeneratedPatientInfoFragment()

        fragmentTransaction.add(R.id.dr_lex_frame_layout, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * Same swap as openFriendChallengeHistory, but with the result fragment, which is returned.
     * onPageSelected ignores the return value and later finds this fragment as the last entry of
     * supportFragmentManager.fragments.
     */
    fun openDrLexGameResult(): DrLexGameResultFragment {
        findViewById<FrameLayout>(R.id.dr_lex_frame_layout).removeAllViews()
        val fragmentManager: FragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val fragment = DrLexGameResultFragment()

        fragmentTransaction.add(R.id.dr_lex_frame_layout, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
        val flFragment = findViewById<FrameLayout>(R.id.dr_lex_frame_layout)
        return fragment
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.close_dr_lex_activity -> finish()
            R.id.dr_lex_stat_info_learn_more_btn -> openStatInfo()
            R.id.dr_lex_prev_step_btn -> {
                // Page 0, the patient info page, is the lower bound.
                if (activePage > 0) {
                    activePage -= 1
                    onPageSelected()
                }
            }
            R.id.dr_lex_next_step_btn -> {
                // Allows one page past the last history index: with 3 entries activePage can reach
                // 3, where showInfoAtPos gets 2.
                if (AppManager.drLexGameHistory.size > activePage) {
                    activePage += 1
                    onPageSelected()
                }
            }
        }
    }

    fun openStatInfo() {
        val intent = Intent(this, DrLexStatInfoActivity::class.java)

        startActivity(intent)
    }

    fun onPageSelected() {
        // Reset page number
        if (activePage > 1) {
            // Pages 0 and 1 both read "1 / n"; from page 2 on the label shows activePage itself,
            // so page 3 of 4 reads "3 / 4".
            findViewById<MuliRegularTextView>(R.id.dr_lex_steps_text).text = activePage.toString() + " / " + sumcount.toString()
        } else {
            findViewById<MuliRegularTextView>(R.id.dr_lex_steps_text).text = "1 / " + sumcount.toString()
        }
        // Show the content of the active page
        if (activePage == 0) {                                                  // Patient info
            // A fresh patient info fragment is added each time page 0 is reached, and the previous
            // button is greyed out since nothing comes before it.
            openFriendChallengeHistory()
            findViewById<Button>(R.id.dr_lex_prev_step_btn).background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_inactive)
            findViewById<Button>(R.id.dr_lex_next_step_btn).text = this.getString(R.string.next)
            findViewById<DrLexRiskPreviewInfoView>(R.id.dr_lex_preview_info_view).visibility = View.GONE
        } else if (activePage == 1) {                                           // Dr. Lex Summary
            // A new result fragment is created each time page 1 is entered, whether from page 0 or
            // from page 2.
            openDrLexGameResult()
            findViewById<Button>(R.id.dr_lex_prev_step_btn).background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_blue)
        } else if (activePage == 2) {                                           // first step
            findViewById<DrLexRiskPreviewInfoView>(R.id.dr_lex_preview_info_view).visibility = View.GONE
            findViewById<Button>(R.id.dr_lex_next_step_btn).text = this.getString(R.string.next)
            // Page 2 is reached only from page 1 or 3, so the last fragment is the result fragment
            // added on page 1; if it is not, the cast throws. This branch also undoes the preview
            // visibility and next label that page 0 sets.
            val drlexfrag = supportFragmentManager.fragments[supportFragmentManager.fragments.size - 1] as DrLexGameResultFragment
            drlexfrag.showInfoAtPos(activePage - 1)
        } else {
            // Pages 3 and up map to history position activePage - 1, so page 3 shows entry 2.
            val drlexfrag = supportFragmentManager.fragments[supportFragmentManager.fragments.size - 1] as DrLexGameResultFragment
            drlexfrag.showInfoAtPos(activePage - 1)
        }
        // Manage next step button and progress bar
        if (AppManager.drLexGameHistory.size > activePage) {
            // While more pages remain, the next button stays blue and the bar grows by step per
            // page. With 3 entries (step 33), page 0 shows 33, page 1 shows 66 and page 2 shows
            // 99.
            findViewById<Button>(R.id.dr_lex_next_step_btn).background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_blue)
            if (activePage == 0) {
                findViewById<ProgressBar>(R.id.curr_dr_lex_risk_item_progress_bar_low).progress = step
            } else {
                findViewById<ProgressBar>(R.id.curr_dr_lex_risk_item_progress_bar_low).progress = step * (activePage + 1)
            }
        } else {
            // On the last page the bar is set to 100, covering the remainder lost to integer
            // division, and the next button is greyed out.
            findViewById<ProgressBar>(R.id.curr_dr_lex_risk_item_progress_bar_low).progress = 100
            findViewById<Button>(R.id.dr_lex_next_step_btn).background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_inactive)
        }
    }

    /**
     * Callback from generatedPatientEvent. The view must be a FrameLayout whose first child is a
     * GeneratedPatientInfoView, otherwise the casts throw ClassCastException.
     */
    override fun generatedPatientFinished(view: View) {
        val firstChild = (view as FrameLayout).getChildAt(0) as GeneratedPatientInfoView
        firstChild.setGeneratedPatientInfo("-1")
    }

}
