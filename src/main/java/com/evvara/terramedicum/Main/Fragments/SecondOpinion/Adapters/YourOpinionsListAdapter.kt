/*
 * Feeds the your-opinions list, turning each PatientItem into a PatientItemView row or, when
 * flagged, a disclaimer row. The disclaimer can only be closed while the your-opinions preference
 * reads true; otherwise it stays in the list but is hidden. Closing it removes index 0 from the
 * shared itemsList, refreshes the list and stores false in the preference. Binding the last row
 * asks YourOpinionsFragment for more patients.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components.DisclaimerItemView
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components.PatientItemView
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Fragmants.YourOpinionsFragment
import com.evvara.terramedicum.Models.PatientItem
import com.evvara.terramedicum.R

class YourOpinionsListAdapter(private val context: Activity, private val fragmentContext: YourOpinionsFragment, private var itemsList: ArrayList<PatientItem>) : ArrayAdapter<PatientItem>(context, R.layout.diagnose_item, itemsList), View.OnClickListener
{
    var tempItemsList: MutableList<PatientItem>  = itemsList.toMutableList()

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val item = itemsList[position]

        // The last row is being shown, so ask the fragment for the next page
        if(position == count - 1) {
            // Fires on each bind of the last position, not once per page.
            fragmentContext.loadMorePatients()
        }

            // There is no add-case row type here; anything not flagged as a disclaimer is shown as
            // a patient.
            if(!item.getisDisclaimer()) {
                val rowView = layoutInflater.inflate(R.layout.patient_item, null, true)

                val patientItem = rowView.findViewById<PatientItemView>(R.id.curr_patient_item)
                patientItem.addPatientInfo(itemsList[position], "your_opinions", position, fragmentContext as Fragment)

                return rowView
            }
            else
            {
                val rowView = layoutInflater.inflate(R.layout.disclaimer_view, null, true)
                val disclaimerItem = rowView.findViewById<DisclaimerItemView>(R.id.curr_disclaimer_item)

                disclaimerItem.addInfo("your_opinions")

                // Any value other than true leaves the close image without a listener and
                // collapses the row with GONE, so the item still takes a position in the list.
                if(AppManager.prefs.getYourOpinionsDisclaimer() == true) {
                    val curr_close_disclaimer_image = disclaimerItem.findViewById<ImageView>(R.id.curr_disclaimer_close_image)
                    curr_close_disclaimer_image.setOnClickListener(this)
                }
                else
                    rowView.visibility = View.GONE

                return rowView
            }
    }

    override fun onClick(view: View?) {
        if(view?.id == R.id.curr_disclaimer_close_image) {
            // The disclaimer is always the first row
            itemsList.removeAt(0)

            notifyDataSetChanged()

            AppManager.prefs.setYourOpinionsDisclaimer(false)
        }
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    override fun getItem(position: Int): PatientItem {
        return itemsList[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids equal positions, so they shift by one once the disclaimer is removed.
        return position.toLong()
    }

    fun addElements(newElements: ArrayList<PatientItem>) {
        notifyDataSetChanged()
    }
}
