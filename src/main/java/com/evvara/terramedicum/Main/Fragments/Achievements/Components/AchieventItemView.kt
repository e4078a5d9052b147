/*
 * Vertical compound view that draws one achievement card: title, body, a 75 dp image and a white
 * rounded background. addInfo is the only method that fills it, and it splits on getIsActive. An
 * active achievement hides the progress views and, when its code equals the profile's main
 * achievement code in AppManager.prefs, shows the selected mark with the default label. Any other
 * state greys the text, dims the image and shows completed/total progress. The item is kept in
 * itemInfo and the context in currContext.
 */
package com.evvara.terramedicum.Main.Fragments.Achievements.Components

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.AchievementsItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

class AchieventItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null ): LinearLayout(context, attrs),View.OnClickListener {
    lateinit var itemInfo: AchievementsItem
    lateinit var currContext:Context
    init {
        currContext = context
        // The layout is inflated into this view itself, so the findViewById calls in addInfo find
        // its children.
        LayoutInflater.from(context).inflate(R.layout.achievement_item_info, this as ViewGroup, true)
        orientation = LinearLayout.VERTICAL
    }

    override fun onClick(v: View?) {
        if (v != null) {
            when(v.id) {

            }
        }
    }

    fun addInfo(info:AchievementsItem) {
        itemInfo = info
        findViewById<StandartRegularTextView>(R.id.item_achievement_info_title).text = info.title
        findViewById<StandartRegularTextView>(R.id.item_achievement_info_body).text = info.body
        // Passing 75 takes setImg's resize branch, so every card image is forced to a 75 dp
        // square.
        findViewById<AchievementImageView>(R.id.item_achievement_info_img).setImg(info.imgCode,75)
        findViewById<ConstraintLayout>(R.id.achievementinfo_main_root).background = ContextCompat.getDrawable(currContext, R.drawable.rounded_corners_white)
        // Only the value 1 counts as active; any other value, including 0, takes the greyed
        // branch.
        if (info.getIsActive() == 1) {
            findViewById<ProgressBar>(R.id.item_achievement_info_progress_bar).visibility = View.GONE
            findViewById<StandartRegularTextView>(R.id.item_achievement_info_progress_bar_text).visibility = View.GONE
            // Marks the achievement chosen as the profile's main one
            if (AppManager.prefs.getProfileMainAchievementCode() == info.code) {
                findViewById<StandartRegularTextView>(R.id.item_achievement_info_selected_text).text = context.getString(R.string._default)
                findViewById<ImageView>(R.id.item_achievement_info_selected).visibility = View.VISIBLE
            }
        } else {
            findViewById<StandartRegularTextView>(R.id.item_achievement_info_title).setTextColor(Color.parseColor("#AAAAAA"))
            findViewById<StandartRegularTextView>(R.id.item_achievement_info_body).setTextColor(Color.parseColor("#AAAAAA"))
            findViewById<StandartRegularTextView>(R.id.item_achievement_info_progress_bar_text).setTextColor(Color.parseColor("#AAAAAA"))
            // The id belongs to the image inside the nested AchievementImageView; findViewById
            // searches all descendants, so it reaches that inner image.
            findViewById<ImageView>(R.id.achievement_image_item_holder_img).setAlpha(0.4f)
            findViewById<StandartRegularTextView>(R.id.item_achievement_info_selected_text).visibility = View.GONE
            findViewById<ProgressBar>(R.id.item_achievement_info_progress_bar).visibility = View.VISIBLE
            findViewById<StandartRegularTextView>(R.id.item_achievement_info_progress_bar_text).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.item_achievement_info_selected).visibility = View.GONE
            // For example, completed 3 and total 10 show "3/10".
            findViewById<StandartRegularTextView>(R.id.item_achievement_info_progress_bar_text).text = "${info.completed}/${info.total}"
            // The division is done in floating point, so 3 of 10 gives 0.3 × 100 = 30. A total of
            // 0 gives NaN (which becomes 0) when completed is 0, and infinity (which becomes
            // Int.MAX_VALUE) otherwise; ProgressBar then clamps that value to its max.
            findViewById<ProgressBar>(R.id.item_achievement_info_progress_bar).progress = (100 * (info.completed.toFloat()/info.total)).toInt()
        }
    }
}
