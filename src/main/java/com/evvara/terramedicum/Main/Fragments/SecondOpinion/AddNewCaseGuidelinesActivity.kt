/*
 * Shows the new-case guidelines from an HTML asset picked by the selected language, and lets the
 * user continue only after scrolling to the bottom. On creation it replaces AppManager's camera
 * photo list and current case data with empty ones, so every new case starts blank. Agreeing sets
 * the caseAddConditions preference to false, opens YourCaseEditActivity and finishes this screen.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.Models.PhotoItem
import com.evvara.terramedicum.R

import org.json.JSONObject

class AddNewCaseGuidelinesActivity : BaseActivity() , View.OnClickListener{
    /**
     * Set to true only by the scroll listener; until then the agree button ignores taps.
     */
    private var btnEnabled = false;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_case_guidlines);
        AppManager.cameraPhotos = ArrayList<PhotoItem>();
        AppManager.currCaseData = JSONObject();
        // The asset name is "guidelines" followed by the language value and ".htm", so a value of
        // "en" reads "guidelinesen.htm". assets.open throws if no such asset exists.
        var html = assets.open("guidelines"+AppManager.prefs.selectedLanguages+".htm").bufferedReader().use{
            it.readText()
        }
        var htmlCont = findViewById<WebView>(R.id.case_add_guidline_html);
        htmlCont.loadData(html, "text/html; charset=utf-8", "UTF-8");
        findViewById<ImageView>(R.id.back_arrow_new_case_help).setOnClickListener(this);
        findViewById<Button>(R.id.new_case_add_agree_btn).setOnClickListener(this);
        (findViewById<View>(R.id.nestedScrollView) as NestedScrollView)?.setOnScrollChangeListener { view : NestedScrollView, scrollX : Int, scrollY : Int, oldScrollX : Int, oldScrollY : Int ->
            val child = view.getChildAt(0) as View
            // diff is the largest possible scroll offset, content height minus viewport height:
            // 2400 px of content in a 1600 px view gives 800, and only an exact match at the
            // bottom enables the button.
            val diff = child.measuredHeight - view.measuredHeight
            // The agree button is enabled once the guidelines are scrolled to the end
            if (scrollY == diff) {
                btnEnabled = true;
                // Nothing ever resets the flag or the background, so scrolling back up leaves the
                // button enabled.
                findViewById<Button>(R.id.new_case_add_agree_btn).setBackground(ContextCompat.getDrawable(this,R.drawable.rounded_corners_blue));
            }
        }

    }

    override fun onClick(view: View?) {

        when (view?.id) {
            R.id.back_arrow_new_case_help -> super.onBackPressed()
            R.id.new_case_add_agree_btn  ->
                if(btnEnabled){
                    AppManager.prefs.caseAddConditions = false;
                    var intent = Intent(this, YourCaseEditActivity::class.java)
                    // If YourCaseEditActivity is already in the task, the activities above it are
                    // cleared instead of stacking a second copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    finish()
                }
        }
    }
}
