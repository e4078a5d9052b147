/*
 * Renders one risk row of a list: a name, a risk bar with a percentage label placed just past the
 * bar's filled end, and a five-segment specificity meter. setInfo fills the row for a list
 * position. It picks one of two progress bars by the item's life-threatening flag and positions
 * the label after a short delay, once the bar has a width. The label's layout params are cached
 * per position in AppManager.drLexDiagnosisProgress, so a rebind of that position can place the
 * label at once. Tapping the row root toggles the full-info text and reports the new state and
 * position to the hosting context.
 */
package com.evvara.terramedicum.DrLex.Components

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.DrLex.Adapters.DrLexRisksListAdapter
import com.evvara.terramedicum.Models.RiskItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import kotlin.math.roundToInt

/**
 * The view's context must implement DrLexRisksListAdapter.drLexFullInfoChange, because
 * onStateChanged casts it to that interface and throws ClassCastException otherwise.
 */
class DrLexRiskItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) ,
        View.OnClickListener {
    /**
     * Used for the dp-to-pixel conversions in setInfo's delayed label placement.
     */
    lateinit var currContext: Context
    lateinit var drLexFullInfo: StandartRegularTextView
    lateinit var drLexFullInfoImg: ImageView
    lateinit var currItem: RiskItem
    /**
     * List position of the bound item, set by setInfo; it stays -1 until then, and onStateChanged
     * reports whatever value it holds.
     */
    var currPostion = -1
    init {
        this.currContext = context
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.dr_lex_risk_item,this,true)
        orientation = VERTICAL
    }

    /**
     * Switches the full-info text between GONE and VISIBLE and passes the host true when it was
     * just shown and false when hidden; any state other than GONE, including INVISIBLE, is treated
     * as shown.
     */
    fun onStateChanged() {
        if (findViewById<StandartRegularTextView>(R.id.curr_dr_lex_full_info_str).visibility == View.GONE) {
            findViewById<StandartRegularTextView>(R.id.curr_dr_lex_full_info_str).visibility = View.VISIBLE
            (context as DrLexRisksListAdapter.drLexFullInfoChange).drLexFullInfoSelectUpdated(true,currPostion)
        } else {
            findViewById<StandartRegularTextView>(R.id.curr_dr_lex_full_info_str).visibility = View.GONE
            (context as DrLexRisksListAdapter.drLexFullInfoChange).drLexFullInfoSelectUpdated(false,currPostion)
        }
    }

    override fun onClick(v: View?) {
        // Only clicks on the row root toggle the full info; other ids and a null view are ignored.
        if (v?.id == R.id.curr_dr_lex_risk_item_root) {
            onStateChanged()
        }
    }

    /**
     * Binds item to the row at postion; fulldataVisible shows the up arrow when true and the down
     * arrow when false. Call this before onStateChanged so currPostion holds the real position.
     */
    fun setInfo(item: RiskItem,postion : Int,showFullData : Boolean = false,fulldataVisible : Boolean = false) {
        currPostion = postion
        currItem = item
        if (fulldataVisible) {
            findViewById<ImageView>(R.id.curr_dr_lex_risk_show_up).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.curr_dr_lex_risk_show_down).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.curr_dr_lex_risk_show_up).visibility = View.GONE
            findViewById<ImageView>(R.id.curr_dr_lex_risk_show_down).visibility = View.VISIBLE
        }
        // Items with no questions show neither arrow, overriding the choice above.
        if (item.questions.size == 0) {
            findViewById<ImageView>(R.id.curr_dr_lex_risk_show_up).visibility = View.GONE
            findViewById<ImageView>(R.id.curr_dr_lex_risk_show_down).visibility = View.GONE
        }
        findViewById<MuliRegularTextView>(R.id.curr_dr_lex_risk_item_text).text = item.name
        val riskPercentage = item.risk
        val spesificPercentage = item.specificity.roundToInt()
        val riskProgress: StandartRegularTextView = findViewById(R.id.curr_dr_lex_risk_item_progress_bar_txt)
        // Life-threatening items use the high bar and others the low bar. The unused bar becomes
        // INVISIBLE, not GONE, so it keeps its space; the chosen bar is the one the delayed pass
        // measures.
        val riskProgressBar =
            if (item.isLifeThreatening) {
                // A rounded risk below 1 is drawn as progress 1, so a risk of 0.3 still shows a
                // sliver rather than an empty bar.
                if (riskPercentage.roundToInt() < 1) {
                    findViewById<ProgressBar>(R.id.curr_dr_lex_risk_item_progress_bar_high).progress = 1
                } else {
                    findViewById<ProgressBar>(R.id.curr_dr_lex_risk_item_progress_bar_high).progress = riskPercentage.roundToInt()
                }
                findViewById<ProgressBar>(R.id.curr_dr_lex_risk_item_progress_bar_low).visibility = View.INVISIBLE
                findViewById<ProgressBar>(R.id.curr_dr_lex_risk_item_progress_bar_high)
            } else {
                if (riskPercentage.roundToInt() < 1) {
                    findViewById<ProgressBar>(R.id.curr_dr_lex_risk_item_progress_bar_low).progress = 1
                } else {
                    findViewById<ProgressBar>(R.id.curr_dr_lex_risk_item_progress_bar_low).progress = riskPercentage.roundToInt()
                }
                findViewById<ProgressBar>(R.id.curr_dr_lex_risk_item_progress_bar_high).visibility = View.INVISIBLE
                findViewById<ProgressBar>(R.id.curr_dr_lex_risk_item_progress_bar_low)
            }
        // Reuses params saved for this position by an earlier delayed pass, so the label shows at
        // its last place without waiting.
        if (AppManager.drLexDiagnosisProgress.containsKey(postion)) {
            riskProgress.layoutParams = AppManager.drLexDiagnosisProgress[postion]
            riskProgress.requestLayout()
            riskProgress.visibility = View.VISIBLE
        }
        // Place the percentage label next to the bar once the bar has been measured
        Handler().postDelayed({
            // Runs 10 ms later through the Looper of the thread that called setInfo, when
            // measuredWidth has had a chance to leave 0.
            val width = riskProgressBar.measuredWidth
            val params = riskProgress.layoutParams as MarginLayoutParams
            // The margin is 5 dp past the filled end: below 0.1 at the bar's start, at 100 or more
            // past the whole bar, otherwise width × risk / 100. For example, a 400 px bar with
            // risk 25 gives 100 px plus 5 dp.
            if (riskPercentage < 0.1) {
                params.setMargins(AppManager.instance!!.convertDpToPixel(5f,currContext).toInt(), 0, 0, 0)
                riskProgress.text = "< 0.1%"
            } else if (riskPercentage >= 100) {
                params.setMargins(width + AppManager.instance!!.convertDpToPixel(5f,currContext).toInt(), 0, 0, 0)
            } else {
                val margin = (width * (item.risk / 100f)).toInt()
                params.setMargins(margin + AppManager.instance!!.convertDpToPixel(5f,currContext).toInt(), 0, 0, 0)
            }
            riskProgress.layoutParams = params
            riskProgress.requestLayout()
            // Caches the params so the next setInfo for this position can place the label before
            // this pass runs again.
            AppManager.drLexDiagnosisProgress[postion] = params
            riskProgress.visibility = View.VISIBLE
        }, 10)
        // Text is set at once, before the delayed placement: 0.1 or less reads "< 0.1%", 100 or
        // more reads "100%", and other values show as given, e.g. 37.5 gives "37.5%".
        if (riskPercentage > 0.1) {
            if (riskPercentage >= 100) {
                riskProgress.text = "100%"
            } else {
                riskProgress.text = "${riskPercentage}%"
            }
        } else {
            riskProgress.text = "< 0.1%"
        }

        // Rounded specificity lights one green segment per started 20 points above 5: 6–20 lights
        // one, 21–40 two, and 81–100 all five. A value of 5 or less, or above 100, leaves every
        // segment grey.
        if (spesificPercentage > 5 && spesificPercentage <= 20) {
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_1).setBackgroundColor(Color.parseColor("#50E69B")) // green
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_2).setBackgroundColor(Color.parseColor("#40768391")) // opacity grey
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_3).setBackgroundColor(Color.parseColor("#40768391"))
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_4).setBackgroundColor(Color.parseColor("#40768391"))
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_5).setBackgroundColor(Color.parseColor("#40768391"))
        } else if (spesificPercentage > 20 && spesificPercentage <= 40) {
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_1).setBackgroundColor(Color.parseColor("#50E69B")) // green
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_2).setBackgroundColor(Color.parseColor("#50E69B"))
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_3).setBackgroundColor(Color.parseColor("#40768391")) // opacity grey
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_4).setBackgroundColor(Color.parseColor("#40768391"))
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_5).setBackgroundColor(Color.parseColor("#40768391"))
        } else if (spesificPercentage > 40 && spesificPercentage <= 60) {
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_1).setBackgroundColor(Color.parseColor("#50E69B")) // green
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_2).setBackgroundColor(Color.parseColor("#50E69B"))
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_3).setBackgroundColor(Color.parseColor("#50E69B"))
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_4).setBackgroundColor(Color.parseColor("#40768391")) // opacity grey
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_5).setBackgroundColor(Color.parseColor("#40768391"))
        } else if (spesificPercentage > 60 && spesificPercentage <= 80) {
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_1).setBackgroundColor(Color.parseColor("#50E69B")) // green
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_2).setBackgroundColor(Color.parseColor("#50E69B"))
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_3).setBackgroundColor(Color.parseColor("#50E69B"))
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_4).setBackgroundColor(Color.parseColor("#50E69B"))
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_5).setBackgroundColor(Color.parseColor("#40768391"))
        } else if (spesificPercentage > 80 && spesificPercentage <= 100) {
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_1).setBackgroundColor(Color.parseColor("#50E69B")) // green
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_2).setBackgroundColor(Color.parseColor("#50E69B"))
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_3).setBackgroundColor(Color.parseColor("#50E69B"))
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_4).setBackgroundColor(Color.parseColor("#50E69B"))
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_5).setBackgroundColor(Color.parseColor("#50E69B"))
        } else {
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_1).setBackgroundColor(Color.parseColor("#40768391")) // opacity grey
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_2).setBackgroundColor(Color.parseColor("#40768391"))
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_3).setBackgroundColor(Color.parseColor("#40768391"))
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_4).setBackgroundColor(Color.parseColor("#40768391"))
            findViewById<LinearLayout>(R.id.curr_dr_lex_specificity_item_progress_5).setBackgroundColor(Color.parseColor("#40768391"))
        }
    }
}
