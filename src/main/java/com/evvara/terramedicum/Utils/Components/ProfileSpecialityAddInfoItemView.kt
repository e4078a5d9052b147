/*
 * Shows one speciality entry as a vertical row: its name plus a success-rate bar and an efficiency
 * bar, each with a percentage label. setInfo sets the name and bar progress, and writes the label
 * text right away. A callback posted 10 ms later reads each bar's measured width and moves its
 * label to a left margin matching the value plus 5 dp, then makes the label visible. The child
 * views come from the layout inflated in the constructor, so setInfo works only after
 * construction.
 */
package com.evvara.terramedicum.Utils.Components

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.AccountSpecialityAddInfoItem
import com.evvara.terramedicum.R
import kotlin.math.roundToInt

class ProfileSpecialityAddInfoItemView : LinearLayout, View.OnClickListener {

    lateinit var currContext: Context
    /**
     * Stays -1 until setInfo stores the row position.
     */
    var currPostion: Int = -1
    lateinit var drLexFullInfo : StandartRegularTextView
    lateinit var drLexFullInfoImg: ImageView
    lateinit var currItem: AccountSpecialityAddInfoItem



    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        currContext = context
        val layoutInflater = LayoutInflater.from(context)
        // Attaching to this row (attachToRoot true) is what lets setInfo find the child views with
        // findViewById.
        layoutInflater.inflate(R.layout.profile_info_list_item, this, true)
        orientation = LinearLayout.VERTICAL
    }
    override fun onClick(v: View?) {
        when (v?.id) {
        }
    }
    fun setInfo(item: AccountSpecialityAddInfoItem, postion : Int){
        currPostion = postion;
        currItem = item
        val proffInfoItemTxt = findViewById<MuliRegularTextView>(R.id.curr_proff_info_item_text)
        proffInfoItemTxt.text = item.name

        val successRate:Double = item.successRate;
        val efficiency:Double = item.efficiency;


        val progressBarSR = findViewById<ProgressBar>(R.id.curr_success_rate_item_progress_bar_low)
        val progressBarSF = findViewById<ProgressBar>(R.id.curr_efficiency_item_progress_bar_high)
        val progressBarSRTxt = findViewById<StandartRegularTextView>(R.id.curr_success_rate_item_progress_bar_txt)
        val progressBarSFTxt = findViewById<StandartRegularTextView>(R.id.curr_efficiency_item_progress_bar_txt)

        // Rounding can give 0, for example 0.4 becomes 0, so progress is floored at 1 to keep a
        // sliver of the bar visible.
        if(successRate.roundToInt() < 1)
            progressBarSR.progress = 1
        else
            progressBarSR.progress = successRate.roundToInt()
        if(efficiency.roundToInt() < 1)
            progressBarSF.progress = 1
        else
            progressBarSF.progress = efficiency.roundToInt()

        // Position the percentage labels next to the bars once they have been measured
        Handler().postDelayed({

            val width = progressBarSR.measuredWidth
            val layoutParams = progressBarSRTxt .layoutParams as ViewGroup.MarginLayoutParams
            // Values below 0.1 pin the label near the start; the "0%" set here replaces the "0.0%"
            // written below, which ran earlier.
            if(successRate<0.1){
                layoutParams.setMargins(AppManager.instance?.convertDpToPixel(5f, currContext)!!.toInt(),0,0,0)
                progressBarSRTxt.text ="0%"
            }else
            if (successRate  >= 100) {
                // At 100 or more, the label sits just past the full bar width.
                layoutParams.setMargins(width + AppManager.instance?.convertDpToPixel(5f, currContext)!!.toInt(),0,0,0)
            } else {
                // Example: a rate of 42.5 on a 400 px bar gives a margin of 170 px plus 5 dp.
                layoutParams.setMargins(((successRate /100f) * width).toInt() + AppManager.instance?.convertDpToPixel(5f, currContext)!!.toInt(),0,0,0)
            }



            // Assigning the params back and calling requestLayout makes the new margin take
            // effect.
            progressBarSRTxt.layoutParams = layoutParams

            progressBarSRTxt.requestLayout()
            progressBarSRTxt.visibility = View.VISIBLE

            val width2 = progressBarSF.measuredWidth
            val layoutParams2 = progressBarSFTxt .layoutParams as ViewGroup.MarginLayoutParams
            // Same placement as the success-rate label above, using the efficiency bar's own
            // width.
            if(efficiency<0.1){
                layoutParams2.setMargins(AppManager.instance?.convertDpToPixel(5f, currContext)!!.toInt(),0,0,0)
                progressBarSFTxt.text ="0%"
            }else
            if (item.efficiency >= 100) {
                layoutParams2.setMargins(width2 + AppManager.instance?.convertDpToPixel(5f, currContext)!!.toInt(),0,0,0)
            } else {
                layoutParams2.setMargins(((item.efficiency /100f) * width2).toInt() + AppManager.instance?.convertDpToPixel(5f, currContext)!!.toInt(),0,0,0)
            }



            progressBarSFTxt.layoutParams = layoutParams2

            progressBarSFTxt.requestLayout()
            progressBarSFTxt.visibility = View.VISIBLE
        }, 10)


        // This runs before the delayed block. Values at or above 100 read "100%", values above 0.1
        // use AppManager's one-decimal rounding, and the rest read "0.0%".
        if(successRate >0.1) {
            if (successRate >= 100) {
                progressBarSRTxt.text =  "100%"
            } else {
                progressBarSRTxt.text = AppManager.instance?.roundOffDecimal(successRate, 1) + "%"
            }
        } else{
            progressBarSRTxt.text = "0.0%"
        }

        if(efficiency > 0.1) {
            if (efficiency >= 100) {
                progressBarSFTxt.text =  "100%"
            } else {
                progressBarSFTxt.text = AppManager.instance?.roundOffDecimal(efficiency, 1) + "%"
            }
        } else{
            progressBarSFTxt.text = "0.0%"
        }
    }
}
