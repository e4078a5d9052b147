/*
 * Feeds a list of friends to a list view, one fresh FriendsItemView row per position. When the
 * last row is shown, FriendsListFragment is asked to load more friends. setElements replaces the
 * backing list, and getCount and getItem read that same field, so the new list is what gets shown.
 */
package com.evvara.terramedicum.Main.Fragments.Friends.Adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.evvara.terramedicum.Main.Fragments.Friends.Components.FriendsItemView
import com.evvara.terramedicum.Main.Fragments.Friends.FriendsListFragment
import com.evvara.terramedicum.Models.FriendItem
import com.evvara.terramedicum.R

class FriendsListAdapter(private val context: Activity, private var fragmentContext: FriendsListFragment, private var itemsList:ArrayList<FriendItem>)
    : ArrayAdapter<FriendItem>(context, R.layout.diagnose_item, itemsList) {
    @SuppressLint("ViewHolder")
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        // Last row reached: ask the fragment for the next page
        if (position == count - 1) {fragmentContext.loadMoreFriends()}

        val rowView = inflater.inflate(R.layout.friends_item_view, null, true)
        val settingsView = rowView.findViewById<FriendsItemView>(R.id.friends_item_full_view_item)


        val item = itemsList[position]
        settingsView.setInfo(item,position)
        return rowView
    }

    override fun getItem(position: Int): FriendItem {
        return itemsList[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is the position itself, so it is not tied to a particular friend across reloads.
        return position.toLong()
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    fun setElements(newElements:ArrayList<FriendItem>){
        // The new list is a copy of newElements, so later edits to the caller's list do not show
        // until the next call. An empty list leaves the adapter with no rows.
        itemsList = ArrayList()
        for(j in 0..newElements.size-1){
            itemsList.add(newElements[j])
        }

        notifyDataSetChanged()
    }
}
