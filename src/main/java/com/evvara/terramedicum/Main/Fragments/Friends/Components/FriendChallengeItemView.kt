/*
 * Fills one challenge row from a FriendChallengeItem. The title and time go into text views. The
 * status icon is swapped only when status is not "win". The result label gets a color and a string
 * chosen by chellengeStatus. The layout is inflated into this view in init, which must run before
 * setInfo can find the children by id.
 */
package com.evvara.terramedicum.Main.Fragments.Friends.Components

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import com.evvara.terramedicum.Models.FriendChallengeItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

class FriendChallengeItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs){

    /**
     * Set in init and used for getString lookups in setInfo.
     */
    lateinit var currContext: Context

    init {
        currContext = context
        LayoutInflater.from(context).inflate(R.layout.friend_challenge_list_item, this, true)
        setOrientation(LinearLayout.VERTICAL)
    }

    fun setInfo(item:FriendChallengeItem, position:Int){
        findViewById<MuliRegularTextView>(R.id.curr_friend_challenge_item_title).text = item.title
        findViewById<MuliRegularTextView>(R.id.curr_friend_challenge_item_title_date).text = item.time
        // Any status other than "win", an empty one included, shows the wrong drawable. For "win"
        // the icon stays as the layout defines it.
        if(item.status!="win"){
            findViewById<ImageView>(R.id.curr_friend_challenge_status).setImageResource(R.drawable.wrong)
        }

        // The label depends on chellengeStatus, not on status, so the icon and the label can
        // disagree. A value other than "win" or "lose" leaves the label's text and color as the
        // layout has them.
        if(item.chellengeStatus == "win") {
            findViewById<StandartRegularTextView>(R.id.curr_friend_challenge_game_status).setTextColor(Color.parseColor("#5a7c49"))
            findViewById<StandartRegularTextView>(R.id.curr_friend_challenge_game_status).text = currContext.getString(R.string.won)
        } else if(item.chellengeStatus == "lose") {
            findViewById<StandartRegularTextView>(R.id.curr_friend_challenge_game_status).setTextColor(Color.parseColor("#ea0a0b"))
            findViewById<StandartRegularTextView>(R.id.curr_friend_challenge_game_status).text = currContext.getString(R.string.lost)
        }
    }
}
