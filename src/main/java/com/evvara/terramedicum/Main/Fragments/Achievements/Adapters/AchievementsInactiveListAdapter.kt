/*
 * Shows achievements as a flat list, one row per position, each holding an AchieventItemView
 * filled from itemsList plus a text line with the item's spec. The same list is given to
 * ArrayAdapter, but getCount and getItem read itemsList directly, so the row count always equals
 * its size.
 */
package com.evvara.terramedicum.Main.Fragments.Achievements.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.evvara.terramedicum.Main.Fragments.Achievements.Components.AchieventItemView
import com.evvara.terramedicum.Models.AchievementsItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

class AchievementsInactiveListAdapter (private val context: Activity, private var itemsList:ArrayList<AchievementsItem>) : ArrayAdapter<AchievementsItem>(context, R.layout.diagnose_item, itemsList) {
    var currSelectedPosition = -1
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        // A new row is inflated on every call and the view parameter is not reused, so addInfo
        // always starts from the layout's default state.
        val holder = inflater.inflate(R.layout.achievement_inactive_list_item_view, null, true)
        val itemView = holder.findViewById<AchieventItemView>(R.id.achievement_inactive_list_item_item_view_item)
        itemView.addInfo(itemsList[position])
        val specTitle = holder.findViewById<StandartRegularTextView>(R.id.achievement_inactive_list_item_item_spec_title)
        // The spec text sits outside the AchieventItemView, next to the card.
        specTitle.text = itemsList[position].spec
        return holder
    }

    override fun getItem(position: Int): AchievementsItem? {
        return itemsList[position]
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    override fun getItemId(p0: Int): Long {
        // The id is just the position.
        return p0.toLong()
    }
}
