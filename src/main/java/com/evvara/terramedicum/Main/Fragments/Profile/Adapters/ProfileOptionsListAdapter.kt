/*
 * Builds the rows of a list with one text label per string. The row at position 1 also hands its
 * badge TextView to AppManager.profileNotificationBadgeTextView so code elsewhere can update it.
 * That row shows the stored badge count when the count is above zero.
 */
package com.evvara.terramedicum.Main.Fragments.Profile.Adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

class ProfileOptionsListAdapter(private val context: Activity, private var itemsList: ArrayList<String>): ArrayAdapter<String>(context, R.layout.diagnose_item, itemsList){
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var layoutInflater: LayoutInflater = context.layoutInflater
        // A new row is inflated on every call instead of reusing the passed-in view, so each call
        // re-registers the badge view.
        var rowView: View = layoutInflater.inflate(R.layout.profile_option_item_view, null, true)

        rowView.findViewById<MuliRegularTextView>(R.id.profile_option_item_view).text = itemsList.get(position)
        if(position == 1) {
            AppManager.profileNotificationBadgeTextView = rowView.findViewById<TextView>(R.id.notification_cart_badge12)
            // With a count of zero the badge keeps its layout-defined visibility; a count of 3
            // shows the text "3" and makes the badge visible.
            if (AppManager.prefs.badgeCount!! > 0) {
                rowView.findViewById<TextView>(R.id.notification_cart_badge12).text =
                    AppManager.prefs.badgeCount.toString()
                rowView.findViewById<TextView>(R.id.notification_cart_badge12).visibility =
                    View.VISIBLE
            }
        }
        return rowView
    }
    override fun getItem(p0: Int): String {
        return itemsList[p0]
    }

    override fun getItemId(p0: Int): Long {
        return p0.toLong()
    }

    override fun getCount(): Int {
        return itemsList.size
    }

}
