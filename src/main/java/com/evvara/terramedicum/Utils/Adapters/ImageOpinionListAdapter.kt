/*
 * Shows ImageOpinionFindingItem rows with an HTML title and a check icon, and supports selecting
 * several rows by position. Callers change currSelectedPosition directly, and getView checks each
 * row's position against it, so a change appears only after the list is redrawn. setNewData swaps
 * in a new list and redraws. The selected positions are kept, so they then point at positions in
 * the new list.
 */
package com.evvara.terramedicum.Utils.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

import androidx.core.text.HtmlCompat

import com.evvara.terramedicum.Models.ImageOpinionFindingItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

class ImageOpinionListAdapter(private val context: Activity, private var itemsList: ArrayList<ImageOpinionFindingItem>)
    : ArrayAdapter<ImageOpinionFindingItem>(context,R.layout.diagnose_item, itemsList) {

    var tempItemsList = itemsList.toMutableList()
    /**
     * Holds row positions, not items; a repeated position has the same effect as a single one.
     */
    var currSelectedPosition: ArrayList<Int> = ArrayList();

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater

        // A new row is inflated on every call, so each row sets the check icon's visibility
        // explicitly in both branches.
        val rowView: View = inflater.inflate(R.layout.image_opinion_select_list_item, null, true)
        val item = itemsList.get(position) as ImageOpinionFindingItem

        var title = rowView.findViewById<MuliRegularTextView>(R.id.curritemtitle)
        title.text = HtmlCompat.fromHtml(item.getShowText(), HtmlCompat.FROM_HTML_MODE_LEGACY)

        var found = false

        // A linear scan over the selected positions. When the list is empty the range 0..-1 is
        // empty, so no row is checked.
        for(i in 0 .. currSelectedPosition.size - 1){
            if(position == currSelectedPosition.get(i)){
                found = true
                break;
            }
        }

        if(found){
            var check_item = rowView.findViewById<ImageView>(R.id.ischeckedicon)
            check_item.visibility = View.VISIBLE
        } else {
            var check_item = rowView.findViewById<ImageView>(R.id.ischeckedicon)
            check_item.visibility = View.GONE
        }

        return rowView
    }

    override fun getItem(position: Int): ImageOpinionFindingItem {
        return itemsList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    /**
     * Both lists end up referring to newList itself, so later changes the caller makes to that
     * list show up here after the next redraw.
     */
    fun setNewData(newList: ArrayList<ImageOpinionFindingItem>) {
        itemsList = ArrayList()
        tempItemsList = ArrayList()
        itemsList = newList
        tempItemsList = newList
        notifyDataSetChanged()
    }
}
