/*
 * Adapts a list of RiskItem to compact rows built from DrLexRiskItemView. getView inflates a new
 * row per position and passes the item, its position and showFullData to the row view. For the row
 * equal to currSelectedPosition it adds an extra true flag, so that one row can render as
 * selected. setNewElements swaps in a copy of a new list and calls notifyDataSetChanged so the
 * list redraws.
 */
package com.evvara.terramedicum.DrLex.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.evvara.terramedicum.DrLex.Components.DrLexRiskItemView
import com.evvara.terramedicum.Models.RiskItem
import com.evvara.terramedicum.R

class DrLexRisksListAdapter(private val context: Activity, private var itemsList: ArrayList<RiskItem>, var showFullData: Boolean = false):
    ArrayAdapter<RiskItem>(context, R.layout.diagnose_item, itemsList) {

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        // Get inflater
        val layoutInflater = context.layoutInflater
        // Inflate
        val rowView = layoutInflater.inflate(R.layout.dr_lex_risk_item_view, null, true)

        // Declare elements
        val diagnoseItem = rowView.findViewById<DrLexRiskItemView>(R.id.dr_lex_item_view_item)

        // Assing values
        if (currSelectedPosition == position){
            // currSelectedPosition starts at -1, so no row takes this branch until a caller sets
            // it to a real index.
            diagnoseItem.setInfo(itemsList[position], position, showFullData, true)
        }
        else{
            diagnoseItem.setInfo(itemsList[position], position, showFullData)
        }


        return rowView
    }

    override fun getItem(position: Int): RiskItem {
        return itemsList[position]
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    /**
     * The copy is a new list, so later additions or removals in the caller's list do not reach the
     * adapter; an empty input gives the empty range 0..-1 and zero rows.
     */
    fun setNewElements(list: ArrayList<RiskItem>){
        itemsList = ArrayList()
        // Copy info
        for (i in 0..(list.size - 1)){
            itemsList.add(list[i])
        }
        // Notify
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * -1 means no row is selected.
     */
    var currSelectedPosition = -1

    interface drLexFullInfoChange {
        fun drLexFullInfoSelectUpdated(isSelected: Boolean, position: Int)
    }
}
