/*
 * Lists chosen Diagnosis entries. Each row shows the text with its code and has a cancel icon that
 * reports its item to the DiagnosisListChange passed in. The adapter never removes items from
 * itemsList itself, so the list only changes if the receiver edits it and refreshes the adapter.
 */
package example.javatpoint.com.kotlincustomlistview

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import com.evvara.terramedicum.Models.Diagnosis
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

class CheckedDiagnosesListAdapter(private val context: Activity, private val parentContext: DiagnosisListChange, private var itemsList: ArrayList<Diagnosis>)
    : ArrayAdapter<Diagnosis>(context, R.layout.diagnose_item, itemsList), View.OnClickListener {

    interface DiagnosisListChange {
        fun onDiagnosisUnselect(diagnosis: Diagnosis)
    }

    /**
     * This is a snapshot copy taken at construction, and none of this adapter's methods read it.
     */
    var tempItemsList = itemsList.toMutableList() as List<Diagnosis>

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {

        val inflater = context.layoutInflater
        val rowView = inflater.inflate(R.layout.checked_diagnose_item, null, true)

        val currItem = itemsList[position]
        // For example, text "Flu" with code "J11" displays as "Flu (J11)".
        rowView.findViewById<StandartRegularTextView>(R.id.curritemtitle).text = "${currItem.text} (${currItem.code})"
        (rowView.findViewById<View>(R.id.cancel_diagnosis_item) as ImageView)?.setOnClickListener {
            // The lambda captures this row's item, so a tap reports exactly the diagnosis drawn in
            // that row.
            cancelSelectedItem(currItem)
        }

        return rowView
    }
    fun cancelSelectedItem(item:Diagnosis) {
        parentContext.onDiagnosisUnselect(item)
    }

    override fun onClick(view: View?) {
        when (view?.id) {

        }
    }

    override fun getItem(position: Int): Diagnosis {
        return itemsList[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids come from Diagnosis.id, so they stay stable when rows shift. Two diagnoses sharing
        // an id also share an item id.
        return itemsList[position].id.toLong()
    }

    override fun getCount(): Int {
        return itemsList.size
    }
}
