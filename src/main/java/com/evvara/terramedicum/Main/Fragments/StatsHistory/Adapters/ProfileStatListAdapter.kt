/*
 * Builds each row of the profile stats list by inflating a StatItemView and passing it the
 * ProfileStatItem and its row position. Rows come straight from itemsList by index, and item ids
 * are simply the positions.
 */
package com.evvara.terramedicum.Main.Fragments.StatsHistory.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.evvara.terramedicum.Main.Fragments.StatsHistory.Components.StatItemView
import com.evvara.terramedicum.Models.ProfileStatItem
import com.evvara.terramedicum.R

class ProfileStatListAdapter(
    private val context: Activity,
    private var itemsList: ArrayList<ProfileStatItem>,
) : ArrayAdapter<ProfileStatItem?>(
    context, R.layout.diagnose_item, itemsList
) {

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        // The row layout is inflated here, so the layout id given to ArrayAdapter does not shape
        // these rows.
        val rowView = layoutInflater.inflate(R.layout.profile_stats_item_vew, null, true)
        val view2 = rowView.findViewById<View>(R.id.profile_state_item) as StatItemView
        val o = itemsList[position]

        view2.setInfo(o, position)
        return rowView
    }

    override fun getItem(position: Int): ProfileStatItem {
        return itemsList[position]
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
