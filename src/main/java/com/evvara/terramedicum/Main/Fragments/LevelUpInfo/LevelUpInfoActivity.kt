/*
 * Builds the level ladder screen from three intent extras: the current level and the won and total
 * counts for the next level-up. It creates one JSON item for each level from 1 to 50, marks level
 * 1 and every fifth level as a title row, and picks each level's mode and color-segment keys by
 * comparing it with the current level. It then reverses the list, so level 50 is at the top,
 * before giving it to LevelUpInfoListAdapter. Clicks on the back arrow close the screen, and
 * clicks on the award image or text open the achievements tab.
 */
package com.evvara.terramedicum.Main.Fragments.LevelUpInfo

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ListView

import androidx.core.text.HtmlCompat

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.Main.Fragments.Achievements.Components.AchievementImageView
import com.evvara.terramedicum.Main.Fragments.LevelUpInfo.Adapters.LevelUpInfoListAdapter
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import org.json.JSONObject

class LevelUpInfoActivity : BaseActivity(), View.OnClickListener {
    private var level = 0
    private var levelUpWonCount: Int = 0
    private var levelUpTotalCount: Int = 0
    private val listInfo = arrayListOf<JSONObject>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_level_up_info)
        findViewById<AchievementImageView>(R.id.leaderbord_person_award_image).setOnClickListener(this)
        findViewById<StandartRegularTextView>(R.id.leaderbord_person_award_txt).setOnClickListener(this)
        // A missing extra gives 0.
        levelUpWonCount = intent.getIntExtra("level_up_won_count", 0)
        levelUpTotalCount = intent.getIntExtra("level_up_total_count", 0)
        findViewById<AchievementImageView>(R.id.leaderbord_person_award_image).setImg(AppManager.prefs.profileMainAchievementImgCode)
        level = intent.getIntExtra("level", 0)
        // The !! operators throw if AppManager.instance is null, if currentQuizSpecialization is
        // null, or if the translation returns null.
        findViewById<MuliRegularTextView>(R.id.curr_level_up_title).text = HtmlCompat.fromHtml(getString(R.string.progress_tracker) + " <font color='#007BFF'>"+
                AppManager.instance?.translateLocalLocale(AppManager.prefs.currentQuizSpecialization!!)!! + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        for (i in 1..50){
            val data = JSONObject()
            data.put("name", "${getString(R.string.level_low)} ${i}")
            data.put("id", i)
            // This gives title rows at levels 1, 5, 10 and so on up to 50, which is 11 rows.
            if (i == 1 || i % 5 == 0){
                data.put("is_title_active", 1)
                data.put("title", AppManager.instance?.getLevelDescription(i, this))
            } else {
                data.put("is_title_active", 0)
            }

            // With level 7, levels 1 to 6 are green, level 7 is half or green, level 8 is
            // gray_progress, and levels 9 to 50 are gray. With level 0, level 1 is gray_progress
            // and all other levels are gray.
            if (i < level){
                data.put("mode", "green")
            } else if (i == level + 1) {
                data.put("mode", "gray_progress")
                data.put("level_up_won_count", levelUpWonCount)
                data.put("level_up_total_count", levelUpTotalCount)

                // Plain rows use halved counts: total 10 and won 7 give 5 and 3. Title rows use
                // the full counts.
                var lvlHalfCount = levelUpTotalCount / 2
                var lvlHalfWon = levelUpWonCount / 2
                if (i == 1 || i % 5 == 0){
                    lvlHalfCount = levelUpTotalCount
                    lvlHalfWon = levelUpWonCount
                }

                // A plain row gets no segments until won is above half the total; for example, won
                // 3 of 10 gets none. Title rows always reach the else branch.
                if(levelUpWonCount <= lvlHalfCount && i != 1 && i % 5 != 0){ // below the threshold: no colors

                } else { //gradient color small cont
                    val grad_step = lvlHalfCount
                    // Since grad_step*0 is 0, the first three segments are set whenever lvlHalfWon
                    // is not negative. For example, won 7 of 10 gives lvlHalfWon 3, so segments 1
                    // to 3 are set but not 4, because 3 is less than 5.
                    if (lvlHalfWon >= grad_step*0) data.put("color_down_1", 1)
                    if (lvlHalfWon >= grad_step*0) data.put("color_down_2", 1)
                    if (lvlHalfWon >= grad_step*0) data.put("color_down_3", 1)
                    if (lvlHalfWon >= lvlHalfCount) data.put("color_down_4", 1)
                }
            } else if (i == level) { // if half colors
                data.put("mode", "half")
                // With total 10, won 6 makes the row fully green. Won 4 keeps it half with up
                // segments 1 to 3, and won exactly 5 adds segment 4.
                if (levelUpWonCount > levelUpTotalCount / 2){
                    data.put("mode", "green")
                } else {//gradient
                    val grad_step = levelUpTotalCount / 2
                    if (levelUpWonCount >= grad_step*0) data.put("color_up_1", 1)
                    if (levelUpWonCount >= grad_step*0) data.put("color_up_2", 1)
                    if (levelUpWonCount >= grad_step*0) data.put("color_up_3", 1)
                    if (levelUpWonCount >= (levelUpTotalCount / 2)) data.put("color_up_4", 1)
                }

            }
             else { // no color
                data.put("mode", "gray")
            }
            listInfo.add(data)
        }

        // Reversed so that the highest level is listed first.
        findViewById<ListView>(R.id.curr_level_up_info_list).adapter =
            LevelUpInfoListAdapter(
                this,
                listInfo.reversed() as ArrayList<JSONObject>
            )


        findViewById<ImageView>(R.id.back_arrow_level_up_list).setOnClickListener(this)
    }

    /**
     * The award image and its text share one action.
     */
    override fun onClick(v: View?) {
        when (v?.id){
            R.id.back_arrow_level_up_list -> {
                super.onBackPressed()
            }
            R.id.leaderbord_person_award_txt -> {
                openAchievments()
            }
            R.id.leaderbord_person_award_image -> {
                openAchievments()
            }
        }
    }

    /**
     * CLEAR_TOP brings an existing NavigationBarActivity in the task back to the front and removes
     * the activities above it. The to_tab extra tells it which tab to show.
     */
    fun openAchievments(){
        this.startActivity(Intent(this, NavigationBarActivity::class.java).apply {
            putExtra("to_tab", "achievements")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        })
    }
}
