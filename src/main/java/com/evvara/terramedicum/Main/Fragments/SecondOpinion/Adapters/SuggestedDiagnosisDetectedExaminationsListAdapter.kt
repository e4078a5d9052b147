/*
 * Shows a list of Factor items, each in a freshly inflated row whose
 * SuggestedDiagnosisDetectedExaminationItemView receives the factor, its position, the display
 * mode and this adapter. Because the adapter implements View.OnClickListener, clicks on views it
 * is attached to as a listener come back to onClick. There, a click on suggest_examination_layout
 * is routed to addExaminationForSelectedDiagnose. setElements replaces the list and notifies the
 * view.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components.SuggestedDiagnosisDetectedExaminationItemView
import com.evvara.terramedicum.Models.Factor
import com.evvara.terramedicum.R

/**
 * mode defaults to "standart" and is passed unchanged to every item view. itemsList is public and
 * can be swapped from outside.
 */
class SuggestedDiagnosisDetectedExaminationsListAdapter(private val context: Activity, var itemsList : ArrayList<Factor>, private var mode: String = "standart") : ArrayAdapter<Factor>(context,
    R.layout.diagnose_item,
    itemsList), View.OnClickListener {
    var tempItemsList: MutableList<Factor> = itemsList.toMutableList()




    override fun getView(position: Int, view: View?, parent: ViewGroup): View {

        val inflater = context.layoutInflater
        val rowView = inflater.inflate(R.layout.suspect_diagnose_detected_examination_item,
                null,
                true)



        val item_info = rowView.findViewById(R.id.suspect_diagnose_detected_examination_item_info) as SuggestedDiagnosisDetectedExaminationItemView
        // The adapter itself is handed over as the fourth argument, so clicks wired up through it
        // come back to onClick.
        item_info.addInfo(this@SuggestedDiagnosisDetectedExaminationsListAdapter.itemsList[position], position, mode, this)


        return rowView
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            // This is the only view id that onClick acts on; any other id is ignored.
            R.id.suggest_examination_layout-> {


                addExaminationForSelectedDiagnose()



            }
        }
    }

    override fun getItem(position: Int): Factor? {
        return this@SuggestedDiagnosisDetectedExaminationsListAdapter.itemsList[position]
    }

    override fun getCount(): Int {
        return this@SuggestedDiagnosisDetectedExaminationsListAdapter.itemsList.size
    }



    /**
     * The adapter is given a new list copied element by element, so later changes to the caller's
     * list do not affect it.
     */
    fun setElements(newElements: ArrayList<Factor>) {
        this.itemsList = ArrayList<Factor>()
        for (indx in newElements.indices) {

            this.itemsList.add(newElements[indx])
        }
        notifyDataSetChanged()
    }
    fun addExaminationForSelectedDiagnose()
    {

    }
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
