/*
 * Shows one detected image location as a text chip, highlighting it in dark green with white text
 * when the location belongs to the image currently shown.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.evvara.terramedicum.Models.ImageLocationItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.OpenSansRegularTextView

class DetectedIageLocationItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    lateinit var currItem: ImageLocationItem
    var currPosition: Int = -1
    var currContext: Context

    init {
        currContext = context
        LayoutInflater.from(context).inflate(R.layout.image_location_item, this, true)

        orientation = LinearLayout.VERTICAL
    }

    /**
     * Only the text and the optional highlight are applied. Without a match, the look comes from
     * the freshly inflated layout, because nothing resets the background or colour here.
     */
    fun initInfo(info: ImageLocationItem, position: Int, imageIndex: Int) {
        val imageLocationTxt = findViewById<OpenSansRegularTextView>(R.id.image_location_item_text)
        imageLocationTxt.setText(info.text)

        // Highlight the location when it belongs to the current image
        if(info.imageIndex.indexOf(imageIndex) != -1) {
            // For example, imageIndex 2 checked against a location listing images 0 and 2 finds
            // index 1, so the chip is highlighted.
            findViewById<ConstraintLayout>(R.id.image_location_item_root).setBackgroundResource(R.drawable.rounded_corners_dark_green_8dp)
            findViewById<OpenSansRegularTextView>(R.id.image_location_item_text).setTextColor(Color.parseColor("#FFFFFF"))
        }
    }
}
