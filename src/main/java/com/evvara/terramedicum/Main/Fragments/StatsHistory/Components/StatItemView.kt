/*
 * A vertical LinearLayout that inflates profile_stat_item into itself when it is built, then shows
 * one ProfileStatItem through setInfo: the item's place and times go into the two text views and
 * its progress into the bar.
 */
package com.evvara.terramedicum.Main.Fragments.StatsHistory.Components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.evvara.terramedicum.Models.ProfileStatItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

class StatItemView : LinearLayout {

    lateinit var currContext: Context //текущий контекст

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        currContext = context

        // Passing this with attachToRoot set to true makes the inflated views children of this
        // layout, so setInfo can find them by id.
        LayoutInflater.from(context).inflate(R.layout.profile_stat_item, this, true)
        orientation = VERTICAL;
    }

    //название лейаута - profile_stat_item

    //айтем вью

    fun setInfo(item: ProfileStatItem, position: Int){

        findViewById<MuliRegularTextView>(R.id.profile_stat_item_place_text).setText(item.place)
        findViewById<MuliRegularTextView>(R.id.profile_stat_item_times_text).setText(item.times)
        findViewById<ProgressBar>(R.id.profile_stat_item_progress).setProgress(item.progress)
    }

}
