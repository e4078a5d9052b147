/*
 * Backs a list view of notifications by inflating a new row for each position and letting the
 * NotificationsItemView inside it fill itself from the item at that index. Count, item lookup and
 * ids all read the list given to the constructor, so its size and order decide what the list
 * shows, and an item's id is simply its position.
 */
package com.evvara.terramedicum.Main.Fragments.Notification.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.evvara.terramedicum.Main.Fragments.Notification.Components.NotificationsItemView
import com.evvara.terramedicum.Models.NotificationItem
import com.evvara.terramedicum.R

class NotificationsListAdapter(
    private val context: Activity,
    private var itemsList: ArrayList<NotificationItem>)
    : ArrayAdapter<NotificationItem>(context, R.layout.diagnose_item, itemsList) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        // convertView is not reused, so each call inflates a new row; with a null root the attach
        // flag has no effect and the row comes back unattached.
        val rowView = inflater.inflate(R.layout.notifications_item_view, null, true)

        val currView = rowView.findViewById(R.id.notifications_item_full_view_item) as NotificationsItemView

        // The position is passed so the row view can keep it next to its item.
        currView.setInfo(itemsList[position], position)

        return rowView
    }

    override fun getItem(p0: Int): NotificationItem {
        return itemsList[p0]
    }

    override fun getItemId(p0: Int): Long {
        return p0.toLong()
    }

    override fun getCount(): Int {
        return itemsList.size
    }
}
