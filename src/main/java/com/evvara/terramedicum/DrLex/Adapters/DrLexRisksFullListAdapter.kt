/*
 * Supplies list rows for risk items: each getView call inflates a new full-item row and hands the
 * RiskItem at that position to its DrLexRiskItemFullView, which renders it. The count and the
 * items come straight from the list given to the constructor.
 */
package com.evvara.terramedicum.DrLex.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.evvara.terramedicum.DrLex.Components.DrLexRiskItemFullView
import com.evvara.terramedicum.Models.RiskItem
import com.evvara.terramedicum.R

class DrLexRisksFullListAdapter (private val context: Activity, private var itemsList: ArrayList<RiskItem>):
    ArrayAdapter<RiskItem>(context, R.layout.diagnose_item, itemsList){
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.dr_lex_risk_full_item_view, null, true)
        val diagnoseItem = rowView.findViewById<DrLexRiskItemFullView>(R.id.dr_lex_item_full_view_item)
        diagnoseItem.setInfo(itemsList[position])
        return rowView
    }

    override fun getItem(position: Int): RiskItem {
        return  itemsList[position]
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    /**
     * The id is just the row index, so a row's id shifts when items before it are inserted or
     * removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
