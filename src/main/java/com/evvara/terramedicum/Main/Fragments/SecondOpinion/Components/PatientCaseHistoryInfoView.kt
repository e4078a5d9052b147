/*
 * Shows a disclaimer title and body chosen by a mode key: init inflates the layout into this
 * vertical LinearLayout, then addInfo looks up the two text views and sets their strings from
 * resources.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

class PatientCaseHistoryInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs)
{
    /**
     * Kept from the constructor so addInfo can resolve string resources.
     */
    lateinit var currContext: Context

    init
    {
        currContext = context
        // attachToRoot true adds the inflated children to this view, which lets addInfo find them
        // with findViewById.
        LayoutInflater.from(context).inflate(R.layout.patient_case_history_info, this, true)
        orientation = VERTICAL
    }

    fun addInfo(mode: String)
    {
        val title = findViewById<MuliRegularTextView>(R.id.curr_disclaimer_title_text)
        val body = findViewById<MuliRegularTextView>(R.id.curr_disclaimer_body_text)

        // Any other mode matches no branch and leaves both texts as they were.
        when (mode)
        {
            "discover" ->
            {
                title.text = currContext.getString(R.string.discover_disclaimer_title)
                body.text = currContext.getString(R.string.discover_disclaimer_body)
            }
            "your_cases" ->
            {
                title.text = currContext.getString(R.string.your_cases_disclaimer_title)
                body.text = currContext.getString(R.string.your_cases_disclaimer_body)
            }
            "your_opinions" ->
            {
                title.text = currContext.getString(R.string.your_opinions_disclaimer_title)
                body.text = currContext.getString(R.string.your_opinions_disclaimer_body)
            }
        }
    }
}
