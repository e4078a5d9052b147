/*
 * Drives a RecyclerView of notification cards by binding each item's title, description and time
 * into a held row and styling the card and its action button from the item's status and type. Taps
 * go back to the owning NotificationsFragment: the card calls onItemClicked, and the button of an
 * unseen points item calls onPointsRetrive, both with the position known at bind time. removeItem,
 * getItemCount and onBindViewHolder all work on the same list, and removeItem does not notify the
 * RecyclerView itself.
 */
package com.evvara.terramedicum.Main.Fragments.Notification.Adapters

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.evvara.terramedicum.Main.Fragments.Notification.NotificationsFragment
import com.evvara.terramedicum.Models.NotificationItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

class NotificationsSwipeListAdapter(
    private val context: Activity,
    private val currFragment: NotificationsFragment,
    private var itemsList: ArrayList<NotificationItem>
    ) : RecyclerView.Adapter<NotificationsSwipeListAdapter.MyViewHolder>() {

    /**
     * This shares the list reference rather than copying it, so changes made through either name
     * show up in both.
     */
    var tempItemsList: ArrayList<NotificationItem> = itemsList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Inflating against the parent with attach set to false gives the row the RecyclerView's
        // layout params and leaves adding it to the RecyclerView.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.notifications_list_item, parent, false)
        return MyViewHolder(v)
    }

    override fun getItemCount(): Int {
        return itemsList.size
    }

    /**
     * Looks up the five child views once per inflated row so that later binds can reuse them
     * without searching the hierarchy.
     */
    class MyViewHolder(val imageView: View) : RecyclerView.ViewHolder(imageView) {
        var titleTxt: MuliRegularTextView = imageView.findViewById(R.id.curr_notification_item_title)
        var descriptionTxt: MuliRegularTextView = imageView.findViewById(R.id.curr_notification_item_description)
        var timeTxt: MuliRegularTextView = imageView.findViewById(R.id.curr_notification_item_time_txt)
        var rootCnt: CardView = imageView.findViewById(R.id.curr_notification_item_root)
        var actonBtn: MuliRegularTextView = imageView.findViewById(R.id.curr_notification_acton_btn)
    }

    fun removeItem(position: Int) {
        // Items after this index move down one place, but the click listeners already bound keep
        // their old positions until those rows are bound again.
        itemsList.removeAt(position)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val currItem = itemsList[position]
        holder.titleTxt.text = currItem.title
        holder.descriptionTxt.text = currItem.description
        holder.timeTxt.text = currItem.time

        // Rows are recycled, so each branch sets the background, time color and button visibility
        // again rather than relying on layout defaults.
        if (currItem.status == "not_seen") {
            holder.rootCnt.background = ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.rounded_corners_new_notification,
                null)
            holder.timeTxt.setTextColor(Color.parseColor("#FFFFFF"))

            // Unseen points notifications get an active collect button. Seen ones show the
            // collected label and style and have any earlier listener cleared.
            if (currItem.type == "add_points") {
                holder.actonBtn.text = context.getString(R.string.retrive)
                holder.actonBtn.background = ContextCompat.getDrawable(context, R.drawable.rounded_corners_collect)
                holder.actonBtn.visibility = View.VISIBLE

                holder.actonBtn.setOnClickListener {
                    // The status is read again when the click happens, so if the item's status no
                    // longer reads not_seen by then, the tap does nothing.
                    if (currItem.status == "not_seen") {
                        currFragment.onPointsRetrive(position)
                    }
                }
            } else {
                holder.actonBtn.visibility = View.GONE
            }
        } else {
            // Seen items use the fixed secondary time color and the plain card background.
            holder.timeTxt.setTextColor(Color.parseColor("#A4B2BD"))
            holder.rootCnt.background = ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.rounded_corners_white,
                null)

            if (currItem.type == "add_points") {
                holder.actonBtn.text = context.getString(R.string.retriveed)
                holder.actonBtn.background = ContextCompat.getDrawable(context, R.drawable.rounded_corners_collected)
                holder.actonBtn.setOnClickListener(null)
                holder.actonBtn.visibility = View.VISIBLE
            } else {
                holder.actonBtn.visibility = View.GONE
            }
        }

        // The listener is replaced on every bind, so it reports the position from the latest bind
        // of this holder.
        holder.rootCnt.setOnClickListener {
            currFragment.onItemClicked(position)
        }
    }

    /**
     * The id equals the position, so it changes for any item that moves after an earlier one is
     * removed.
     */
    override fun getItemId(p0: Int): Long {
        return p0.toLong()
    }
}
