/*
 * A row view for one notification that inflates its own layout when it is built. setInfo then
 * binds an item into it and records the item and its position. A points-type item gets its action
 * button shown and wired to this view's onClick, which sends the item id to the notification_seen
 * endpoint through AppManager.apiController. setInfo has to run before the button can be clicked,
 * because the request reads the lateinit currItem.
 */
package com.evvara.terramedicum.Main.Fragments.Notification.Components

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.NotificationItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

import org.json.JSONObject

class NotificationsItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), View.OnClickListener {

    lateinit var currItem: NotificationItem
    /**
     * A value of -1 means no item has been bound yet.
     */
    var currPosition: Int = -1
    lateinit var currContext: Context

    init {
        currContext = context

        // With attach set to true the layout's views become children of this view, and the
        // findViewById calls in setInfo depend on that.
        LayoutInflater.from(context).inflate(R.layout.notifications_list_item, this, true)

        orientation = VERTICAL
    }

    override fun onClick(v: View?) {
        // Dispatch is by view id, and only the action button is handled; clicks on any other view
        // are ignored.
        when (v?.id) {
            R.id.curr_notification_acton_btn -> retrevePoints()
        }
    }

    /**
     * The notification field carries the bound item's id. The response callback is empty, so the
     * outcome is not reflected in the row.
     */
    fun retrevePoints() {
        val payload = JSONObject()
        payload.put("notification", currItem.id)

        // R.id.navigation_bar_activity is passed to the controller unchanged alongside the context
        // and payload.
        AppManager.apiController.post("notification_seen", getContext(), R.id.navigation_bar_activity, payload) {}
    }

    fun setInfo(item: NotificationItem, position: Int) {
        currItem = item
        currPosition = position

        // Only the points type shows the button and gets a listener; every other type hides it.
        if (item.type == "add_points") {
            (findViewById(R.id.curr_notification_acton_btn) as MuliRegularTextView).visibility = VISIBLE
            (findViewById(R.id.curr_notification_acton_btn) as MuliRegularTextView).setOnClickListener(this)
        } else {
            (findViewById(R.id.curr_notification_acton_btn) as MuliRegularTextView).visibility = GONE
        }

        (findViewById(R.id.curr_notification_item_title) as MuliRegularTextView).text = item.title
        (findViewById(R.id.curr_notification_item_description) as MuliRegularTextView).text = item.description
        (findViewById(R.id.curr_notification_item_time_txt) as MuliRegularTextView).text = item.time

        // Only unseen items are restyled here; seen items keep the background and time color the
        // freshly inflated layout already has.
        if (item.status == "not_seen") {
            (findViewById(R.id.curr_notification_item_root) as CardView).background = ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.rounded_corners_new_notification,
                null)
            (findViewById(R.id.curr_notification_item_time_txt) as MuliRegularTextView).setTextColor(Color.parseColor("#FFFFFF"))
        }
    }
}
