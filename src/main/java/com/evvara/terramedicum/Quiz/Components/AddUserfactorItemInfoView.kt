/*
 * Shows one additional-factor row from an AddInfoFromUserItemItem, either as a factor line with an
 * add button and answer value or as a diagnose line with the button and value hidden. setData
 * stores the item, its index and an optional fragment, and onClick later relies on all three.
 * Tapping the add button hands the item and index to an AdditionalFactorListChange listener. That
 * listener is the fragment if one was given and otherwise the hosting context.
 */
package com.evvara.terramedicum.Quiz.Components

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.AddInfoFromUserItemItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.AwesomeTextView
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView
import example.javatpoint.com.kotlincustomlistview.AdditionalFactorsForUserListAdapter

class AddUserfactorItemInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), View.OnClickListener {

    /**
     * Index sent back with the item on selection; it stays -1 until setData runs.
     */
    private var currSelectedIndex = -1
    private var currView : View? = null
    private var currData : AddInfoFromUserItemItem? = null
    init {
        LayoutInflater.from(context).inflate(R.layout.layout_add_factor_for_user_item, this, true)
    }

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        // Holds the most recently added child, and each new addition replaces it.
        currView = child
    }


    private var currExternalFragment : Fragment? = null

    fun setData(currOpponent : AddInfoFromUserItemItem, index : Int, currExternalFragment : Fragment? = null) {
        // A null argument keeps any fragment set earlier, so once a fragment is stored, clicks
        // never go back to the context.
        if (currExternalFragment != null) {
            this.currExternalFragment = currExternalFragment
        }
        currData = currOpponent
        currSelectedIndex = index
        val factorData = currOpponent.factorData

        val valueView = findViewById<MuliRegularTextView>(R.id.curr_add_factor_user_info_value_id)
        valueView.visibility = View.VISIBLE

        if (!currOpponent.isDiagnose) {
            val currTextView = findViewById<StandartRegularTextView>(R.id.curr_add_factor_user_info_text)
            currTextView.text = currData?.showText

            // The add button shows only while no channel is selected. An item already added gets a
            // different text color from one not yet added, but the click listener is attached in
            // both cases.
            if (AppManager.currSelectedChannelId!!.isEmpty()) {
                if (currData != null && currData!!.isAdded) {
                    findViewById<AwesomeTextView>(R.id.curr_add_factor_user_info_btn_cnt).setTextColor(Color.parseColor("#70000000"))
                } else {
                    findViewById<AwesomeTextView>(R.id.curr_add_factor_user_info_btn_cnt).setTextColor(Color.parseColor("#5a7c49"))
                }
                findViewById<AwesomeTextView>(R.id.curr_add_factor_user_info_btn_cnt).setOnClickListener(this)
            } else {
                findViewById<AwesomeTextView>(R.id.curr_add_factor_user_info_btn_cnt).visibility = View.GONE
            }
        } else {
            val diagnanoseTextView = findViewById<StandartRegularTextView>(R.id.curr_add_factor_user_info_diagnose_text)
            diagnanoseTextView.text = currData?.diagnoseText
            findViewById<StandartRegularTextView>(R.id.curr_add_factor_user_info_diagnose_text).visibility = View.VISIBLE
            findViewById<StandartRegularTextView>(R.id.curr_add_factor_user_info_text).visibility = View.GONE
            findViewById<AwesomeTextView>(R.id.curr_add_factor_user_info_btn_cnt).visibility = View.GONE
            valueView.visibility = View.GONE
        }
        // A missing factor, or an isNormal other than 1 such as 0, gets the red style, and only
        // isNormal == 1 gets gray. This runs in both branches, even when the value view was just
        // hidden.
        if (factorData == null || factorData.isNormal != 1) {
            valueView.background = ContextCompat.getDrawable(context, R.drawable.rounded_corners_red)
            valueView.setTextColor(ContextCompat.getColor(context, R.color.positiveValueTextColor))
        } else {
            valueView.background = ContextCompat.getDrawable(context, R.drawable.rounded_corners_gray)
            valueView.setTextColor(ContextCompat.getColor(context, R.color.negativeValueTextColor))
        }
        valueView.text = factorData?.answer
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.curr_add_factor_user_info_btn_cnt && currData != null) {
            // Taps on items already added are ignored. The cast throws if the chosen target does
            // not implement AdditionalFactorListChange.
            if (!currData!!.isAdded) {
                if (currExternalFragment == null) {
                    (context as AdditionalFactorsForUserListAdapter.AdditionalFactorListChange).additionalFactorSelected(currData!!, currSelectedIndex)
                } else {
                    (currExternalFragment as AdditionalFactorsForUserListAdapter.AdditionalFactorListChange).additionalFactorSelected(currData!!, currSelectedIndex)
                }
            }
        }
    }
}
