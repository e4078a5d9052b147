/*
 * Draws one row of the level ladder from a JSON item. Its mode value picks the colors: green and
 * half mark levels already reached, gray_progress marks the level being worked on, and any other
 * value keeps the layout defaults. Title rows (is_title_active 1) hide the plain bar and show a
 * circle, a description and connector lines instead. Other rows show the bar, an optional progress
 * count and any color_down/color_up segments named by keys. The method only makes views visible or
 * recolors them, so it expects a freshly inflated layout.
 */
package com.evvara.terramedicum.Main.Fragments.LevelUpInfo.Components

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import org.json.JSONObject

class LevelUpInfoItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null): LinearLayout(context, attrs) {
    /**
     * Kept so setInfo can load the green drawable with ContextCompat.
     */
    lateinit
    var currContext: Context
    init {
        currContext = context
        // Attaching to this means the inflated layout's views become children of this
        // LinearLayout, which is what the later findViewById calls search.
        LayoutInflater.from(context).inflate(R.layout.level_up_info_list_item, this, true)
        orientation = VERTICAL
    }

    /**
     * Needs the keys mode, name, is_title_active and id. The JSONObject getters throw if any of
     * these is missing, and gray_progress rows also need both count keys.
     */
    fun setInfo(item: JSONObject, position: Int){
        var mode = item.getString("mode")

        findViewById<StandartRegularTextView>(R.id.curr_level_up_item_level_title).setText(item.getString("name"))

        // Reached levels, whether fully or half reached, get a bold green name.
        if (mode == "green" || mode == "half") {
            findViewById<StandartRegularTextView>(R.id.curr_level_up_item_level_title).setTextColor(Color.parseColor("#00b050"))
            findViewById<StandartRegularTextView>(R.id.curr_level_up_item_level_title).typeface = Typeface.DEFAULT_BOLD
        }

        if ((item.getInt("is_title_active") == 1)){
            findViewById<View>(R.id.curr_level_up_item_main_view).visibility = View.INVISIBLE
            findViewById<View>(R.id.level_info_view).visibility = View.INVISIBLE

            // The activity builds ids 1 to 50, so level 50 gets no connector above it and level 1
            // gets none below it.
            if (item.getInt("id") != 50) findViewById<View>(R.id.curr_level_up_item_circle_up).visibility = View.VISIBLE
            if (item.getInt("id") != 1) findViewById<View>(R.id.curr_level_up_item_circle_down).visibility = View.VISIBLE



            findViewById<View>(R.id.curr_level_up_item_circle).visibility = View.VISIBLE

            findViewById<StandartRegularTextView>(R.id.curr_level_up_item_level_description).visibility = View.VISIBLE
            // The plain title is set first so that non-progress title rows keep it; gray_progress
            // overwrites it just below.
            findViewById<StandartRegularTextView>(R.id.curr_level_up_item_level_description).text = item.getString("title")



            if (mode == "gray_progress"){
                // For example, won 3, total 10 and title T give "3 of 10 T".
                findViewById<StandartRegularTextView>(R.id.curr_level_up_item_level_description).setText( item.getString("level_up_won_count") + " of " + item.getString("level_up_total_count") + " " + item.getString("title") )

            }

            // A half row colors the circle and the lower connector. Only green also colors the
            // upper connector, so the line toward the next level stays default for a half row.
            if (mode == "green" || mode == "half"){
                findViewById<View>(R.id.curr_level_up_item_circle).setBackground(ContextCompat.getDrawable(currContext, R.drawable.level_up_green))
                findViewById<View>(R.id.curr_level_up_item_circle_down).setBackgroundColor(Color.parseColor("#00b050"))

                if (mode == "green") findViewById<View>(R.id.curr_level_up_item_circle_up).setBackgroundColor(Color.parseColor("#00b050"))
            }
        } else {

            if (mode == "gray_progress"){
                findViewById<StandartRegularTextView>(R.id.curr_level_up_item_level_description).visibility = View.VISIBLE
                findViewById<View>(R.id.level_up_info_view).visibility = View.VISIBLE

                // For example, won 3 and total 10 give "3", the of string, then "10".
                findViewById<StandartRegularTextView>(R.id.curr_level_up_item_level_description).setText( item.getString("level_up_won_count") + " " + context.getString(R.string.of) + " " + item.getString("level_up_total_count") )
            }

            // Half shows all four lower segments, while green fills the whole main bar.
            if (mode == "green" || mode == "half"){
                 findViewById<View>(R.id.level_info_view).setBackgroundColor(Color.parseColor("#00b050"))

                if (mode == "half") {
                    findViewById<View>(R.id.curr_level_up_item_color_down_1).visibility = View.VISIBLE
                    findViewById<View>(R.id.curr_level_up_item_color_down_2).visibility = View.VISIBLE
                    findViewById<View>(R.id.curr_level_up_item_color_down_3).visibility = View.VISIBLE
                    findViewById<View>(R.id.curr_level_up_item_color_down_4).visibility = View.VISIBLE
                } else findViewById<View>(R.id.curr_level_up_item_main_view).setBackgroundColor(Color.parseColor("#00b050"))
            }

            // Only the presence of a key matters here; its value is never read. These keys are
            // honored only on non-title rows, because title rows take the other branch.
            if (item.has("color_down_1")) findViewById<View>(R.id.curr_level_up_item_color_down_1).visibility = View.VISIBLE
            if (item.has("color_down_2")) findViewById<View>(R.id.curr_level_up_item_color_down_2).visibility = View.VISIBLE
            if (item.has("color_down_3")) findViewById<View>(R.id.curr_level_up_item_color_down_3).visibility = View.VISIBLE
            if (item.has("color_down_4")) findViewById<View>(R.id.curr_level_up_item_color_down_4).visibility = View.VISIBLE

            if (item.has("color_up_1")) findViewById<View>(R.id.curr_level_up_item_color_up_1).visibility = View.VISIBLE
            if (item.has("color_up_2")) findViewById<View>(R.id.curr_level_up_item_color_up_2).visibility = View.VISIBLE
            if (item.has("color_up_3")) findViewById<View>(R.id.curr_level_up_item_color_up_3).visibility = View.VISIBLE
            if (item.has("color_up_4")) findViewById<View>(R.id.curr_level_up_item_color_up_4).visibility = View.VISIBLE
        }
    }
}
