/*
 * Feeds a list of LeaderboardItem records to a ListView, one row per item, and fills each row's
 * LeaderboardItemView from the item at that position. The count, items and ids all come straight
 * from the list passed in, so new data means building a new adapter.
 */
package com.evvara.terramedicum.Main.Fragments.Leaderboard.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.evvara.terramedicum.Main.Fragments.Leaderboard.Components.LeaderboardItemView
import com.evvara.terramedicum.Models.LeaderboardItem
import com.evvara.terramedicum.R

class LeaderboardListAdapter (private val context: Activity, private var itemsList: ArrayList<LeaderboardItem>): ArrayAdapter<LeaderboardItem>(context , R.layout.diagnose_item, itemsList){

    /**
     * A new row is inflated on every call and the recycled view argument is ignored, so each row
     * is built from scratch.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.leaderboard_item_view, null, true)
        val listItem = rowView.findViewById<LeaderboardItemView>(R.id.leaderboard_item_full_view_item)
        listItem.setInfo(itemsList[position], position)
        return rowView
    }

    override fun getItem(position: Int): LeaderboardItem {
        return itemsList[position]
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    /**
     * The position doubles as the id, so an id stays tied to an item only while the list order is
     * unchanged.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
