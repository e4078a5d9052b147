/*
 * Feeds a list of friend challenges to a list view. Each row is inflated fresh and handed to a
 * FriendChallengeItemView to fill. Showing the last row asks FriendChalengeFragment for more data.
 * setElements swaps in a new backing list, and getCount and getItem read the same field, so the
 * swapped list is what gets shown.
 */
package com.evvara.terramedicum.Main.Fragments.Friends.Adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.evvara.terramedicum.Main.Fragments.Friends.Components.FriendChallengeItemView
import com.evvara.terramedicum.Main.Fragments.Friends.FriendChalengeFragment
import com.evvara.terramedicum.Models.FriendChallengeItem
import com.evvara.terramedicum.R

class FriendChallengeListAdapter(private val context: Activity, private var fragmentContext: FriendChalengeFragment, private var itemsList:ArrayList<FriendChallengeItem>)
    : ArrayAdapter<FriendChallengeItem>(context, R.layout.diagnose_item, itemsList) {
    @SuppressLint("ViewHolder")
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        // With 20 items, binding position 19 starts the load below; it fires again each time that
        // last row is bound, for example when scrolling back down to it.
        val inflater = context.layoutInflater
        // Last row reached: ask the fragment for the next page
        if (position == count - 1) {fragmentContext.loadMoreFriendsChallenges()}

        val rowView = inflater.inflate(R.layout.friend_challenge_item_view, null, true)
        val settingsView = rowView.findViewById<FriendChallengeItemView>(R.id.friend_challenge_item_full_view_item)


        val item = itemsList[position]
        settingsView.setInfo(item,position)
        return rowView
    }

    override fun getItem(position: Int): FriendChallengeItem {
        return itemsList[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are plain positions, so an item gets a different id whenever setElements moves it.
        return position.toLong()
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    fun setElements(newElements:ArrayList<FriendChallengeItem>){
        // The elements are copied into a new list instead of keeping the caller's reference, so
        // later changes to the caller's list reach the adapter only through another setElements
        // call. An empty input gives the range 0..-1, which adds nothing.
        itemsList = ArrayList()
        for(j in 0..newElements.size-1){
            itemsList.add(newElements[j])
        }

        notifyDataSetChanged()
    }
}
