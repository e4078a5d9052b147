/*
 * Row view for one opponent, showing the profile image, name, country and university, with an
 * optional selection checkbox. setData fills the text at once, using fallback strings for empty
 * values, and stores the index, the checkbox flag and the item. showData applies the checkbox
 * state to currView, the child recorded by onViewAdded, so whichever of setData or the child's
 * addition comes second triggers showData. Checkbox changes are passed to
 * ChallengeOpponentActivity with the stored index.
 */
package com.evvara.terramedicum.Quiz.Components

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout

import com.evvara.terramedicum.Models.OppenentItem
import com.evvara.terramedicum.Quiz.ChallengeOpponentActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.ProfileImageView

@SuppressLint("ViewConstructor")
class OpponentItemInfoView : LinearLayout {
    
    /**
     * Last child added to this view, normally the root inflated in the constructor; the checkbox
     * is looked up inside it.
     */
    private var currView: View? = null
    private var currShowCheckBox: Boolean = false
    /**
     * Stays -1 until setData runs and is the index sent to the activity when the checkbox changes.
     */
    private var currSelectedIndex: Int = -1
    private var opponentData: OppenentItem? = null
    
    constructor(context: Context) : this(context, null)
    
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_opponent_item, this, true);
    }
    
    
    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        // If setData already ran, the deferred checkbox setup is applied now.
        currView = child
        if(opponentData != null){
            showData()
        }
    }
    
    fun setData(currOpponent: OppenentItem, index: Int, showCheckBox: Boolean) {
        findViewById<ProfileImageView>(R.id.opponent_item_profile_image).setImg(currOpponent.getId())
        if(currOpponent.getFullName().length > 0)
            findViewById<MuliRegularTextView>(R.id.opponent_item_person_full_name_text).setText(currOpponent.getFullName())
        else {
            findViewById<MuliRegularTextView>(R.id.opponent_item_person_full_name_text).setText(context.getString(R.string.unknown_friend))
        }
        if(currOpponent.getCountry().length > 0)
            findViewById<MuliRegularTextView>(R.id.opponent_item_person_country_text).setText(currOpponent.getCountry())
        else
            findViewById<MuliRegularTextView>(R.id.opponent_item_person_country_text).setText(context.getString(R.string.unknown_coutry))
        if(currOpponent.getUniversity().length > 0)
            findViewById<MuliRegularTextView>(R.id.opponent_item_person_university_text).setText(currOpponent.getUniversity())
        else
            findViewById<MuliRegularTextView>(R.id.opponent_item_person_university_text).setText(context.getString(R.string.unknown_univerity))
    
        // Only shows the overlay; a played count of 0 leaves its visibility as it was.
        if(currOpponent.getPlayed() > 0){
            findViewById<LinearLayout>(R.id.opponent_item_person_disable).visibility = View.VISIBLE
        }
    
        currSelectedIndex = index;
        currShowCheckBox = showCheckBox;
        opponentData = currOpponent
        // If no child has been added yet, onViewAdded calls showData later.
        if(currView != null)
            showData()
    }
    
    fun showData(){
        val currContext = context
        if(currShowCheckBox) {
    
            if(currView != null)
                (currView as View).findViewById<CheckBox>(R.id.oppnent_item_checkbox)?.visibility = View.VISIBLE;
    
            // The box mirrors the item's selected flag; with no data it is unchecked.
            if(opponentData != null && (opponentData as OppenentItem).getSelected()) {
                if(currView != null)
                    (currView as View).findViewById<CheckBox>(R.id.oppnent_item_checkbox)?.isChecked = true;
            } else {
                if(currView != null)
                    (currView as View).findViewById<CheckBox>(R.id.oppnent_item_checkbox)?.isChecked = false;
            }
            
            // The listener reports the stored index and new state; the context must be a
            // ChallengeOpponentActivity or the cast throws when the box changes.
            if(currView != null)
                (currView as View).findViewById<CheckBox>(R.id.oppnent_item_checkbox)?.setOnCheckedChangeListener { compoundButton, isChecked ->
                    (currContext as ChallengeOpponentActivity).setItemInfo(currSelectedIndex, isChecked)
                }
            
        } else {
            // Without the flag the box is hidden and no listener is attached.
            if(currView != null)
                (currView as View).findViewById<CheckBox>(R.id.oppnent_item_checkbox)?.visibility = View.GONE;
        }
    }
    
    
}
