/*
 * Feeds the your-cases list: each PatientItem becomes a dismissible disclaimer row, an
 * add-new-case row wired to YourCasesFragment, or a PatientItemView row. Binding the last row asks
 * the fragment for more patients. The disclaimer's close image removes index 0 of the shared
 * itemsList and stores false through AppManager.prefs. The same list is handed to ArrayAdapter,
 * and the count, item and id overrides read it directly.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components.AddNewCaseItemView
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components.DisclaimerItemView
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components.PatientItemView
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Fragmants.YourCasesFragment
import com.evvara.terramedicum.Models.PatientItem
import com.evvara.terramedicum.R

class YourCasesListAdapter(private val context: Activity, private val fragmentContext: YourCasesFragment, private var itemsList: ArrayList<PatientItem>) : ArrayAdapter<PatientItem>(context, R.layout.diagnose_item, itemsList), View.OnClickListener
{
    // Copy made once at construction; later removals from itemsList do not reach it.
    var tempItemsList: MutableList<PatientItem>  = itemsList.toMutableList()

    // Inflates a new row on every call instead of reusing the view argument. The item's flags pick
    // the row type, and the disclaimer check wins over the add-case check.
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val item = itemsList[position]

        // The last row is being shown, so ask the fragment for the next page
        if(position == count - 1) {
            // Runs every time the last position is bound, e.g. position 9 of 10 rows, so scrolling
            // back and forth can call it more than once.
            fragmentContext.loadMorePatients()
        }

            if(item.getisDisclaimer())
            {
                val rowView = layoutInflater.inflate(R.layout.disclaimer_view, null, true)
                val disclaimerItem = rowView.findViewById<DisclaimerItemView>(R.id.curr_disclaimer_item)
                disclaimerItem.addInfo("your_cases")
                val curr_close_disclaimer_image = disclaimerItem.findViewById<ImageView>(R.id.curr_disclaimer_close_image)
                // This is the only place the adapter registers itself as a listener, so onClick
                // only ever receives this close image.
                curr_close_disclaimer_image.setOnClickListener(this)

                return rowView
            }
            else if(item.getisAddCaseBtn())
            {
                val rowView = layoutInflater.inflate(R.layout.add_new_case_view, null, true)
                val addNewCaseItem = rowView.findViewById<AddNewCaseItemView>(R.id.addnewcaseitem)
                addNewCaseItem.addInfo(fragmentContext)

                return rowView
            }
            else
                {
                val rowView = layoutInflater.inflate(R.layout.patient_item, null, true)
                val patientItem = rowView.findViewById<PatientItemView>(R.id.curr_patient_item)
                patientItem.addPatientInfo(itemsList[position], "your_cases", position, fragmentContext as Fragment)

                return rowView
            }
    }

    override fun onClick(view: View?) {
        if(view?.id == R.id.curr_disclaimer_close_image) {
            // The disclaimer is always the first row
            itemsList.removeAt(0)

            notifyDataSetChanged()

            AppManager.prefs.setYourCasesDisclaimer(false)
        }
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    override fun getItem(position: Int): PatientItem {
        return itemsList[position]
    }

    // Ids equal positions, so after the disclaimer is removed the row that was at 1 reports id 0.
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun addElements(newElements: ArrayList<PatientItem>) {
        notifyDataSetChanged()
    }
}
