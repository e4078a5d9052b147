/*
 * Fills one friend row from a FriendItem. Name, university and country each fall back to a string
 * resource when empty. The score is shown as own points against opponent points, and the friend's
 * id goes to the profile image view. The row layout is inflated into this LinearLayout in init,
 * before setInfo looks up the children by id.
 */
package com.evvara.terramedicum.Main.Fragments.Friends.Components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.evvara.terramedicum.Models.FriendItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.ProfileImageView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

class FriendsItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs){

    /**
     * Set from the constructor's context; setInfo reads the inherited context property, which is
     * the same object.
     */
    lateinit var currContext: Context

    init {
        currContext = context
        LayoutInflater.from(context).inflate(R.layout.friend_list_item, this, true)
        setOrientation(LinearLayout.VERTICAL)
    }

    fun setInfo(item:FriendItem, position:Int){
        // Only a zero-length string triggers the fallback; a name made of spaces is shown as it
        // is.
        if(item.fullName.length > 0) {
            findViewById<MuliRegularTextView>(R.id.curr_friend_item_title).text = item.fullName
        } else {
            findViewById<MuliRegularTextView>(R.id.curr_friend_item_title).text = context.getString(R.string.unknown_friend)
        }

        if(item.university.length > 0) {
            findViewById<MuliRegularTextView>(R.id.curr_friend_item_title_description).text = item.university
        } else {
            findViewById<MuliRegularTextView>(R.id.curr_friend_item_title_description).text = context.getString(R.string.unknown_univerity)
        }

        if(item.country.length > 0) {
            findViewById<MuliRegularTextView>(R.id.curr_friend_item_title_country).text = item.country
        } else {
            findViewById<MuliRegularTextView>(R.id.curr_friend_item_title_country).text = context.getString(R.string.unknown_coutry)
        }

        // Plain string joining, for example selfPoints "7" and opponentPoints "4" give "7 - 4".
        // Nothing is parsed as a number, so any text passes through.
        findViewById<StandartRegularTextView>(R.id.curr_friend_item_your_score).text = item.selfPoints+" - "+item.opponentPoints

        // Only the id is passed; how the picture is found is left to setImg.
        findViewById<ProfileImageView>(R.id.curr_friend_item_image).setImg(item.id)
    }
}
