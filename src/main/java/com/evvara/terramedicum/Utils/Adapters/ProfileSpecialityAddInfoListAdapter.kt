/*
 * Shows AccountSpecialityAddInfoItem entries in a list, one row per item. getView inflates
 * profile_info_list_item_view on each call and hands the item and its position to the
 * ProfileSpecialityAddInfoItemView inside it, which does the rendering.
 */
package com.evvara.terramedicum.Utils.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.evvara.terramedicum.Models.AccountSpecialityAddInfoItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.ProfileSpecialityAddInfoItemView

class ProfileSpecialityAddInfoListAdapter(private val context: Activity, private val itemsList : ArrayList<AccountSpecialityAddInfoItem>) : ArrayAdapter<AccountSpecialityAddInfoItem>(context,R.layout.diagnose_item, itemsList){

    var currSelectedPosition = -1
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val inflater = context.layoutInflater
        val rowView = inflater.inflate(R.layout.profile_info_list_item_view, null, true)

        val info_title = rowView.findViewById<ProfileSpecialityAddInfoItemView>(R.id.profile_add_info_by_spec_item_view_item)

        val item = itemsList[position]

        // The position is passed along with the item so the row view knows its index in itemsList.
        info_title.setInfo(item,position)

        return rowView
    }

    override fun getItem(position: Int): AccountSpecialityAddInfoItem {
        return itemsList[position]
    }
    /**
     * The row id is just the position, so ids shift when items are added or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    override fun getCount(): Int {
        return itemsList.size
    }

}
