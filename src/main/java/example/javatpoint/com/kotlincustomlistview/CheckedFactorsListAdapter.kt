/*
 * Read-only adapter that lists FactorTerm entries. Each row shows only the term's text and no row
 * click handling is attached. Count, lookup and ids read itemsList directly.
 */
package example.javatpoint.com.kotlincustomlistview

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.evvara.terramedicum.Models.FactorTerm
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

class CheckedFactorsListAdapter(private val context: Activity, private var itemsList: ArrayList<FactorTerm>)
    : ArrayAdapter<FactorTerm>(context, R.layout.diagnose_item, itemsList), View.OnClickListener {

    /**
     * This is a copy taken at construction, and no method here reads it.
     */
    var tempItemsList = itemsList.toMutableList() as List<FactorTerm>

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {

        val inflater = context.layoutInflater
        // The recycled view argument is unused, so a new row is inflated on every call.
        val rowView = inflater.inflate(R.layout.checked_factor_item, null, true)

        rowView.findViewById<MuliRegularTextView>(R.id.curritemtitle).text = itemsList[position].text

        return rowView
    }

    override fun onClick(view: View?) {
        when (view?.id) {

        }
    }

    override fun getItem(position: Int): FactorTerm {
        return itemsList[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids come from the term's getId, so they survive reordering unlike position-based ids.
        return itemsList[position].getId().toLong()
    }

    override fun getCount(): Int {
        return itemsList.size
    }
}
