/*
 * Binds subscribed-channel items to list rows, handing each row's custom view the item, its
 * position, the edit callback and a mode flag. Drawing the last row asks the callback to load more
 * items, which lets the list page in data. Only a currMode of "private" is passed through as is.
 */
package com.evvara.terramedicum.Main.Fragments.Channels.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.evvara.terramedicum.Main.Fragments.Channels.Components.SubscriptionsChannelItemView
import com.evvara.terramedicum.Main.Fragments.Channels.Components.subscriptionsChannelItemEdit
import com.evvara.terramedicum.Models.SubscribeChannelItem
import com.evvara.terramedicum.R

class ChannelsListAdapter(private val context: Activity, private var fragmentContext: subscriptionsChannelItemEdit, private var itemsList: ArrayList<SubscribeChannelItem>, var currMode: String) : ArrayAdapter<SubscribeChannelItem>(context,R.layout.diagnose_item,itemsList)  {

    /**
     * A fresh row is inflated on every call and the recycled view argument is never used, so each
     * row is freshly bound.
     */
    override fun getView(position: Int, view: View ?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        var rowView : View ?

        if(position == count - 1)
            // This runs whenever the last position is drawn, so with 20 items it fires at position
            // 19, and it can fire again each time that row is redrawn.
            fragmentContext.loadMoreItems()

        rowView = inflater.inflate(R.layout.subscriptions_item_view,null,true)
        val customView = rowView.findViewById<SubscriptionsChannelItemView>(R.id.subscription_channell_item_full_view_item)
        // Any mode other than "private", such as "all", reaches the row as an empty string.
        var currChannelMode = ""
        if(currMode == "private")
            currChannelMode = "private"

        customView.setInfo(itemsList[position], position, fragmentContext, currChannelMode)
        return rowView as View
    }

    override fun getItem(position: Int): SubscribeChannelItem {
        return itemsList[position];
    }

    override fun getCount(): Int {
        return itemsList.size;
    }

    /**
     * Copies the new items into a fresh list, and getCount, getItem and getView all read that list
     * once notifyDataSetChanged redraws.
     */
    fun setElements(newElements: ArrayList<SubscribeChannelItem>){
        itemsList = ArrayList<SubscribeChannelItem>()
        for(i in 0..newElements.size - 1){
            itemsList.add(newElements[i]);
        }
        notifyDataSetChanged()
    }

    fun addElements(newElements: ArrayList<SubscribeChannelItem>){

        notifyDataSetChanged()
    }

    /**
     * Ids are plain positions, so they do not follow an item when the list changes.
     */
    override fun getItemId(position: Int) : Long {
        return position.toLong()
    }
}
