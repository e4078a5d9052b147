/*
 * Backs a list of AddInfoFromUserItemItem entries. Each row is inflated fresh and filled by the
 * AddUserfactorItemInfoView inside it, which receives the item, its position and the optional
 * fragment. Count, item lookup and ids all read itemsList directly.
 */
package example.javatpoint.com.kotlincustomlistview

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import com.evvara.terramedicum.Models.AddInfoFromUserItemItem
import com.evvara.terramedicum.Quiz.Components.AddUserfactorItemInfoView
import com.evvara.terramedicum.R

class AdditionalFactorsForUserListAdapter(private val context: Activity, private var itemsList: ArrayList<AddInfoFromUserItemItem>,
                                           private var externalFragment: Fragment? = null)
    : ArrayAdapter<AddInfoFromUserItemItem>(context, R.layout.diagnose_item, itemsList) {

    /**
     * Callback contract for a factor picked at a given position. This adapter never invokes it
     * itself.
     */
    interface AdditionalFactorListChange {
        fun additionalFactorSelected(diagnosis: AddInfoFromUserItemItem, position: Int)
    }

    /**
     * This is a copy taken at construction, and no method of this adapter reads it.
     */
    var tempItemsList = itemsList.toMutableList() as List<AddInfoFromUserItemItem>

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {

        val inflater = context.layoutInflater
        // The recycled view argument is ignored, so each call inflates a new row.
        val rowView = inflater.inflate(R.layout.add_factor_for_user_root_item, null, true)
        val addFactor = itemsList[position]
        val view = rowView.findViewById<AddUserfactorItemInfoView>(R.id.add_factor_for_user_root_item)
        view.setData(addFactor, position, externalFragment)

        return rowView
    }

    override fun getItem(position: Int): AddInfoFromUserItemItem {
        return itemsList[position]
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    /**
     * Ids are plain positions, so an item's id changes when earlier items are removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
