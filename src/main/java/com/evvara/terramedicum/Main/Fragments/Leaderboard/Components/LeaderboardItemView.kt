/*
 * Shows one leaderboard entry as a vertical LinearLayout that inflates leaderboard_item into
 * itself. setInfo must run before taps do anything, because it registers this view as the click
 * listener of the row root. It then fills in the name, score and profile image, or hides them and
 * shows view2 when the item is empty. onClick passes a tap on the root on to the profile image's
 * clickOnImgActivate.
 */
package com.evvara.terramedicum.Main.Fragments.Leaderboard.Components

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.LeaderboardItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.ProfileImageView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

class LeaderboardItemView : LinearLayout, android.view.View.OnClickListener {

    lateinit var currContext: Context

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        currContext = context
        // Passing attachToRoot true makes the inflated layout a child of this view, so the later
        // findViewById calls search inside it.
        LayoutInflater.from(context).inflate(R.layout.leaderboard_item, this, true)
        orientation = LinearLayout.VERTICAL

    }

    /**
     * Only the root id is handled, and it is the only view that setInfo gives this listener.
     */
    override fun onClick(v: View?) {
        if (v != null)
            when (v.id) {
                R.id.curr_leaderboard_item_root -> {
                    findViewById<ProfileImageView>(R.id.curr_leaderboard_item_image).clickOnImgActivate(v)
                }
            }
    }

    fun setInfo(item: LeaderboardItem, position: Int) {
        findViewById<ConstraintLayout>(R.id.curr_leaderboard_item_root).setOnClickListener(this)


        if (!item.isEmpty) {
            var name = item.name

            // The signed-in user's own row shows the localized "you" string in bold, both through
            // the HTML tag and the typeface, in place of their name.
            if(item.id == AppManager.prefs.userId){
                findViewById<MuliRegularTextView>(R.id.curr_leaderboard_item_title).text = HtmlCompat.fromHtml("<b>${context.getString(R.string.you)}</b>", HtmlCompat.FROM_HTML_MODE_LEGACY)
                findViewById<MuliRegularTextView>(R.id.curr_leaderboard_item_title).typeface = Typeface.DEFAULT_BOLD
            }else {
                findViewById<MuliRegularTextView>(R.id.curr_leaderboard_item_title).text = name
            }

            findViewById<StandartRegularTextView>(R.id.curr_leaderboard_item_score).text = item.score
            findViewById<ProfileImageView>(R.id.curr_leaderboard_item_image).setImg(item.id, item.accountInfo, 27)
        } else {
            findViewById<MuliRegularTextView>(R.id.curr_leaderboard_item_title).visibility = View.GONE
            findViewById<StandartRegularTextView>(R.id.curr_leaderboard_item_score).visibility = View.GONE
            findViewById<ProfileImageView>(R.id.curr_leaderboard_item_image).visibility = View.GONE
            findViewById<View>(R.id.view2).visibility = View.VISIBLE
        }
    }
}
