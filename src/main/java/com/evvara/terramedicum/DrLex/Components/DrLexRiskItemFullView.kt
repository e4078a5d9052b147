/*
 * Shows one risk item as a vertical LinearLayout. setInfo fills in the name, rounds the risk for
 * one of two progress bars chosen by isLifeThreatening while hiding the other, and registers this
 * view as the arrow's click listener. Clicking the arrow toggles a text body. When the body opens,
 * it shows the non-empty fullText of each of the item's questions, joined by newlines, and the
 * arrow image changes; closing it restores the image. showHideMoreInfo reads the lateinit
 * currItem, so setInfo must run before the body is opened.
 */
package com.evvara.terramedicum.DrLex.Components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.evvara.terramedicum.Models.RiskItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import kotlin.math.roundToInt

class DrLexRiskItemFullView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), View.OnClickListener {

    lateinit var currItem: RiskItem
    lateinit var currContext: Context

    init {
        currContext = context
        // Inflate
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.dr_lex_risk_full_item, this, true)

        // Set orientation
        orientation = LinearLayout.VERTICAL
    }

    constructor(context: Context): this(context, null)

    fun setInfo(pRiskItem: RiskItem){
        currItem = pRiskItem
        // Set the data
        val mainView: MuliRegularTextView = findViewById(R.id.curr_dr_lex_risk_item_text)
        mainView.text = pRiskItem.name
        // Set the progress
        val progress = pRiskItem.risk.roundToInt()
        // Progress bars
        if (pRiskItem.isLifeThreatening){
            // Set the high bar
            val highProgressBar: ProgressBar = findViewById(R.id.curr_dr_lex_risk_item_progress_bar_high)
            highProgressBar!!.progress = progress
            // Hide the low bar
            val lowProgressBar: ProgressBar = findViewById(R.id.curr_dr_lex_risk_item_progress_bar_low)
            lowProgressBar!!.visibility = View.GONE
        }
        else{
            // Set the low bar
            val lowProgressBar: ProgressBar = findViewById(R.id.curr_dr_lex_risk_item_progress_bar_low)
            lowProgressBar!!.progress = progress
            // Hide the high bar
            val highProgressBar: ProgressBar = findViewById(R.id.curr_dr_lex_risk_item_progress_bar_high)
            highProgressBar!!.visibility = View.GONE
        }

        // Listeners
        val clickableArrow: ImageView = findViewById(R.id.curr_dr_lex_risk_item_show_other_info)

        clickableArrow!!.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Only the arrow reacts, since setInfo registers this listener on that view alone.
        if (v?.id == R.id.curr_dr_lex_risk_item_show_other_info){
            showHideMoreInfo()
        }
    }

    fun showHideMoreInfo(){
        // Get the views
        val staticInfo: MuliRegularTextView = findViewById(R.id.curr_dr_lex_risk_full_info_body)
        // Now change view
        if (staticInfo.visibility == View.GONE){
            // Show the view
            staticInfo!!.visibility = View.VISIBLE
            // Get the info
            val list = currItem.questions
            // Questions with empty fullText are skipped and a newline goes only between pieces,
            // e.g. texts "A", "", "B" give "A\nB"; with no questions the body shows empty text.
            var completeText = ""
            for (i in 0..(list.size - 1)) {
                val questionInfo = list[i]
                if (questionInfo.fullText.length > 0) {
                    if (completeText.length > 0) {
                        completeText += "\n"
                    }
                    completeText += questionInfo.fullText
                }
            }
            //Assing the full text
            staticInfo!!.text = completeText
            // Change the arrow
            val clickableArrow: ImageView = findViewById(R.id.curr_dr_lex_risk_item_show_other_info)
            // The text is rebuilt from currItem each time the body opens, so it reflects the item
            // last passed to setInfo.
            clickableArrow!!.setImageResource(R.drawable.disclosure_rigth)
        }
        else{
            // Hide the view
            staticInfo!!.visibility = View.GONE
            // Change the arrow
            val clickableArrow: ImageView = findViewById(R.id.curr_dr_lex_risk_item_show_other_info)
            clickableArrow!!.setImageResource(R.drawable.disclosure_down)
        }
    }

}
