/*
 * Shows four pages of result fragments in a ViewPager: generated patient info, the user's result,
 * top picks and Dr Lex. Over the pager it can show a help popup that takes a photo picked from the
 * gallery. onCreate builds the adapter and the page listener, and selecting a page calls that page
 * fragment's start method after a short delay. The show methods need the adapter to return the
 * matching fragment type at each index. While the popup is open, isPopUpActive hides the pager and
 * blocks the back arrow until closeHelpUsImprovePop restores both.
 */
package com.evvara.terramedicum.Quiz

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.Models.QuizResult
import com.evvara.terramedicum.Quiz.Adapters.ResultspagerAdapter
import com.evvara.terramedicum.Quiz.Components.HelpUsImprovePopUpView
import com.evvara.terramedicum.Quiz.Components.helpUsImprovePop
import com.evvara.terramedicum.Quiz.Fragments.DrLexShortViewFragment
import com.evvara.terramedicum.Quiz.Fragments.GeneratedPatientInfoFragment
import com.evvara.terramedicum.Quiz.Fragments.TopPicksFragment
import com.evvara.terramedicum.Quiz.Fragments.UserResultFragment
import com.evvara.terramedicum.Quiz.Fragments.YourResultInfoFragment
import com.evvara.terramedicum.Quiz.Fragments.generatedPatientEvent
import com.evvara.terramedicum.R

class CompareQuizResultsActivity : BaseActivity(), View.OnClickListener, UserResultFragment.OnUserResultFragmentInteractionListener,
        generatedPatientEvent, helpUsImprovePop {

    private var adapter: ResultspagerAdapter? = null
    private var competition = ""
    private var showDetailesResultTabActive = false
    private var showDrLexResultTabActive = false
    private var showUserResultTabActive = false
    private var showTopUsersResultTabActive = false
    /**
     * True between opneHelpUsPopup and closeHelpUsImprovePop. onClick checks it, so the back arrow
     * does nothing while the popup covers the screen.
     */
    private var isPopUpActive = false

    override fun generatedPatientFinished(view: View) {
    }

    override fun onClick(v: View?) {
        if (v != null) {
            if (v.id == R.id.back_arrow_diagnose) {
                if (!isPopUpActive) {
                    // Clears the opponent result and opponent user kept in AppManager before
                    // leaving this screen.
                    AppManager.opponentQuizResult = QuizResult()
                    AppManager.opponentQuizUser = null
                    super.onBackPressed()
                }
            }
        }
    }

    fun opneHelpUsPopup() {
        isPopUpActive = true
        val tabPaget_v = findViewById<ViewPager>(R.id.tab_pager)
        tabPaget_v.visibility = View.GONE

        findViewById<RelativeLayout>(R.id.gaming_patient_backroud_disable).visibility = View.VISIBLE
        findViewById<HelpUsImprovePopUpView>(R.id.gaming_patient_help_us_improve_popup).visibility = View.VISIBLE
        findViewById<HelpUsImprovePopUpView>(R.id.gaming_patient_help_us_improve_popup).initInfo(this)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // 1111 is the request code used by helpUsImprovePopUploadImageFromGalerey, so this
                // branch handles the picked gallery image and hands its bitmap to the popup.
                1111 -> {
                    val selectedImage = imageReturnedIntent?.data!!
                    val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, selectedImage)
                    if (bitmap != null) {
                        findViewById<HelpUsImprovePopUpView>(R.id.gaming_patient_help_us_improve_popup).newPhotoAdded(bitmap)
                    }
                }
            }
        }
    }

    override fun helpUsImprovePopUploadImageFromGalerey() {
        val getIntent = Intent(Intent.ACTION_PICK)
        getIntent.type = "image/*"

        // The picked image comes back through onActivityResult under this same request code.
        startActivityForResult(getIntent, 1111)

    }

    /**
     * Reverses opneHelpUsPopup step by step: it hides the popup and its backdrop, clears the flag
     * and shows the pager again.
     */
    override fun closeHelpUsImprovePop() {
        findViewById<HelpUsImprovePopUpView>(R.id.gaming_patient_help_us_improve_popup).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.gaming_patient_backroud_disable).visibility = View.GONE
        isPopUpActive = false
        val tabPaget_v = findViewById<ViewPager>(R.id.tab_pager)
        tabPaget_v.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compare_quiz_results)


        // Without a competition extra, onCreate returns here. The layout is set, but the back
        // arrow listener, adapter and page listener never exist, so the show methods would then
        // fail their casts.
        competition = intent.getStringExtra("competition") ?: return


        findViewById<ImageView>(R.id.back_arrow_diagnose).setOnClickListener(this)

        adapter = ResultspagerAdapter(supportFragmentManager, this)
        adapter!!.setCurrContext(this)

        val tabPager = findViewById<View>(R.id.tab_pager) as ViewPager
        tabPager.adapter = adapter


        val pagerView = findViewById<View>(R.id.tab_pager) as ViewPager
        pagerView?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            // Runs on every scroll frame. The Dr Lex icon uses the active image only at position
            // 3; if the icon view is not found, tab 3 gets its custom layout instead. Position 0
            // also calls showDetailesResultTab on each of these frames, not only once on
            // selection.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                val iv = findViewById<ImageView>(R.id.tab_dr_lex_img)
                if (position == 3) {
                    iv?.setImageResource(R.drawable.dr_lex_small)
                } else {
                    if (iv != null) {
                        iv.setImageResource(R.drawable.dr_lex_inactive)
                    } else {
                        val tabView = findViewById<View>(R.id.tab_layout) as TabLayout
                        val tab = tabView.getTabAt(3)
                        tab?.setCustomView(R.layout.tab_dr_lex_layout)
                    }
                }

                if (position == 0) {
                    showDetailesResultTab()
                }

            }

            override fun onPageSelected(position: Int) {
                // The outer 10 ms post and the inner 100 ms post delay the fragment call by about
                // 110 ms on this thread's looper. Each position maps to the same index the
                // matching show method reads from the adapter.
                Handler().postDelayed({
                    Handler().postDelayed({
                        when (position) {
                            0 //detailes info
                            -> {
                                showDetailesResultTab()
                            }
                            1 //UserResult
                            -> {
                                showUserResultTab()
                            }
                            2 //TopPicks
                            -> {
                                showTopUsersResultTab()
                            }
                            3 //Dr Lex
                            -> {
                                showDrLexResultTab()
                            }
                        }
                    }, 10 * 10)
                }, 1 * 10)
            }
        })

        // Starts the pager on the first page, the generated patient info.
        tabPager.currentItem = 0
    }

    /**
     * Page 0 must be a GeneratedPatientInfoFragment. If the adapter is null or returns another
     * type, the as cast throws.
     */
    fun showDetailesResultTab() {
        //Generated Patient Info
        val pat_info_frag = adapter?.getFragmentAtIndex(0) as GeneratedPatientInfoFragment
        pat_info_frag.startShowingPatientInfo()
    }

    /**
     * Same pattern as showDetailesResultTab for index 1, which must be a YourResultInfoFragment.
     */
    fun showUserResultTab() {
        val user_pick_frag = adapter?.getFragmentAtIndex(1) as YourResultInfoFragment
        user_pick_frag.startShowingYourInfo()
    }

    fun showTopUsersResultTab() {
        //Top Picks
        val toppicks_frag = adapter?.getFragmentAtIndex(2) as TopPicksFragment
        toppicks_frag.startShowingTopPicks()
    }

    fun showDrLexResultTab() {
        //Dr. Lex
        val drlex_frag = adapter?.getFragmentAtIndex(3) as DrLexShortViewFragment
        drlex_frag.showDrLexResult()
    }

    override fun onFragmentInteraction(uri: Uri) {

    }
}
