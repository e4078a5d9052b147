/*
 * Shows suspected diagnosis strings in a plain list, one inflated suspected_diagnosis_item row per
 * string with the text set on its StandartRegularTextView. getView, getItem and getCount all read
 * the list object given to the constructor, and item ids are positions.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

class OpinionsSuspectedDiagnosisAdapter(private val context: Activity, private var itemsList : ArrayList<String>) : ArrayAdapter<String>(context,
        R.layout.suspected_diagnosis_item,
        itemsList), View.OnClickListener {
    var  tempItemsList: MutableList<String> = itemsList.toMutableList()

    /**
     * The recycled view argument is ignored, so a new row is inflated on every call.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {

        val inflater = context.layoutInflater
        val item = this.itemsList[position]
        val rowView = inflater.inflate(R.layout.suspected_diagnosis_item, null, true)

        val diagnoseText =
                rowView.findViewById(R.id.suspected_diagnoseis_item_text) as StandartRegularTextView

        diagnoseText.text = item

        return rowView
    }


    override fun onClick(v: View?) {

        when (v?.id) {

        }
    }

    override fun getItem(position: Int): String? {
        return this.itemsList[position]
    }

    override fun getCount(): Int {
        return this.itemsList.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
