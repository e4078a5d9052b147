/*
 * Builds each row of the profile history list by inflating a HistoryItemView and giving it the
 * item, its position and the host. The host is passed as quizHistoryItemChange but must also be a
 * Fragment, since it is cast to one for every row. Drawing the last row asks the host for more
 * history.
 */
package com.evvara.terramedicum.Main.Fragments.StatsHistory.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import androidx.fragment.app.Fragment

import com.evvara.terramedicum.Main.Fragments.StatsHistory.Components.HistoryItemView
import com.evvara.terramedicum.Models.ProfileHistoryItem
import com.evvara.terramedicum.R

class ProfileHistoryListAdapter(
    private val context: Activity,
    private val fragmentContext: quizHistoryItemChange,
    private var itemsList: ArrayList<ProfileHistoryItem>,
) : ArrayAdapter<ProfileHistoryItem?>(
    context, R.layout.diagnose_item, itemsList
) {

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater

        // Fires every time the last row is drawn, so the host may get repeat calls before new
        // items arrive.
        if (position == count-1)
            fragmentContext.loadMoreHistory()

        val rowView = layoutInflater.inflate(R.layout.profile_history_item_vew, null, true)
        val view2 = rowView.findViewById<View>(R.id.profile_history_item) as HistoryItemView
        val o = itemsList[position]

        view2.setInfo(o, position, fragmentContext as Fragment)
        return rowView
    }

    override fun getItem(position: Int): ProfileHistoryItem {
        return itemsList[position]
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    fun addElements(newElements: ArrayList<ProfileHistoryItem>){
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
