/*
 * Shows suggested diagnoses as rows rendered by SuggestedDiagnosisItemView, which receives the
 * item and its position. Two lists are kept: itemsList, read by getCount, getItem and addInfo, and
 * tempItemsList, a copy made at construction. tempItemsList is the list that addNewItem and
 * removeNewItem change before notifying the view.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components.SuggestedDiagnosisItemView
import com.evvara.terramedicum.Models.SuggestDiagnosItem
import com.evvara.terramedicum.R

class SuggestedDiagnosisListAdapter(private val context: Activity, private var itemsList : ArrayList<SuggestDiagnosItem>) : ArrayAdapter<SuggestDiagnosItem>(context,
    R.layout.diagnose_item,
    itemsList), View.OnClickListener {
    var  tempItemsList: MutableList<SuggestDiagnosItem> = itemsList.toMutableList()

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {

        val inflater = context.layoutInflater
        // Reads tempItemsList at the same position that is used for itemsList below, so the
        // position has to be valid in both lists.
        val item = this.tempItemsList.get(position)
        val rowView = inflater.inflate(R.layout.suspect_diagnose_item, null,true)

        val curr_suspect_diagnose_item = rowView.findViewById(R.id.curr_suspect_diagnose_item) as SuggestedDiagnosisItemView
        curr_suspect_diagnose_item.addInfo(this.itemsList.get(position), position)

        item.getText()


        return rowView
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.suggest_examination_layout-> {


                addExaminationForSelectedDiagnose()



            }
        }
    }

    override fun getItem(position: Int): SuggestDiagnosItem? {
        return this.itemsList.get(position)
    }

    override fun getCount(): Int {
        return this.itemsList.size
    }

    /**
     * The item is appended to tempItemsList only, and then the view is asked to redraw.
     */
    fun addNewItem(currItem : SuggestDiagnosItem) {
        this.tempItemsList.add(currItem)

        notifyDataSetChanged()
    }

    /**
     * removeAt throws IndexOutOfBoundsException when index is outside tempItemsList.
     */
    fun removeNewItem(index: Int) {

        this.tempItemsList.removeAt(index)


        notifyDataSetChanged()
    }
    fun addExaminationForSelectedDiagnose()
    {

    }
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
