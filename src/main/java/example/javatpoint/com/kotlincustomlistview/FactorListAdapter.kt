/*
 * Shows patient factors, with one FactorView per row filled from the matching entry of itemsList;
 * count and item lookups read that same list. setNewElements swaps in a fresh copy of the given
 * factors and redraws.
 */
package example.javatpoint.com.kotlincustomlistview

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.evvara.terramedicum.Models.Factor
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.FactorView

class FactorListAdapter(private val context: Activity, private var itemsList:ArrayList<Factor>): ArrayAdapter<Factor>(context, R.layout.diagnose_item, itemsList), View.OnClickListener {

    /**
     * A mutable copy of the items, which setNewElements rebuilds from the new list.
     */
    var tempItemsList = itemsList.toMutableList()



    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.patient_factor_item, null, true)
        val currItem = itemsList[position]


        val item = rowView.findViewById<FactorView>(R.id.curr_patient_factor_item)
        item.addFactor(itemsList[position])


        return rowView
    }

    override fun onClick(view: View?) {

        if (view!=null) {
            when(view.id){
                else ->{
                    //Do nothing
                }
            }
        }
    }

    override fun getItem(position: Int): Factor? {
        return itemsList.get(position)
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    /**
     * Builds new lists instead of changing the old ones, so the caller's list is not shared, and
     * tempItemsList ends up as a separate copy of itemsList.
     */
    fun setNewElements(list: ArrayList<Factor>) {
        itemsList = ArrayList<Factor>()
        tempItemsList = ArrayList<Factor>()
        itemsList.addAll(list)

        tempItemsList = itemsList.toMutableList()

        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        // Ids are just positions, so they shift when the list is replaced.
        return position.toLong()
    }
}
