/*
 * Shows the second-opinion disclaimer card, whose title and body text are chosen by a mode string
 * passed to addInfo.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

class DisclaimerItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Kept so addInfo can resolve string resources.
     */
    var currContext: Context

    init {
        currContext = context
        // Inflates with attachToRoot true, so the layout's views become children of this view and
        // addInfo can find them by id.
        LayoutInflater.from(context).inflate(R.layout.second_opinion_disclaimer, this, true)

        orientation = LinearLayout.VERTICAL
    }

    /**
     * Accepts "discover", "your_cases" and "your_opinions"; the two list adapters pass the latter
     * two. Any other string matches no branch and leaves whatever text the inflated layout has.
     */
    fun addInfo(mode: String)
    {
        val curr_disclaimer_title_text = findViewById<MuliRegularTextView>(R.id.curr_disclaimer_title_text)
        val curr_disclaimer_body_text = findViewById<MuliRegularTextView>(R.id.curr_disclaimer_body_text)

        when(mode)
        {
            "discover" ->
            {
                curr_disclaimer_title_text.setText(currContext.getString(R.string.discover_disclaimer_title))
                curr_disclaimer_body_text.setText(currContext.getString(R.string.discover_disclaimer_body))
            }
            "your_cases" ->
            {
                curr_disclaimer_title_text.setText(currContext.getString(R.string.your_cases_disclaimer_title))
                curr_disclaimer_body_text.setText(currContext.getString(R.string.your_cases_disclaimer_body))
            }
            "your_opinions" ->
            {
                curr_disclaimer_title_text.setText(currContext.getString(R.string.your_opinions_disclaimer_title))
                curr_disclaimer_body_text.setText(currContext.getString(R.string.your_opinions_disclaimer_body))
            }
        }
    }
}
