/*
 * Supplies rows for a ListView of PanelItem entries. Each row shows the item's level1 text and an
 * icon chosen from its level1Label. getCount, getItem and getItemId read only the adapter's own
 * itemsList field, not the list held by the ArrayAdapter superclass. setElements swaps in a new
 * list and then asks the view to redraw.
 */
package example.javatpoint.com.kotlincustomlistview

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

import com.evvara.terramedicum.Models.Diagnosis
import com.evvara.terramedicum.Models.PanelItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

class FactorPanelsRootListAdapter(private val context: Activity, private var itemsList: ArrayList<PanelItem>) : ArrayAdapter<PanelItem>(context, R.layout.diagnose_item, itemsList), View.OnClickListener  {

    /**
     * Snapshot of the initial items made at construction; setElements does not change it.
     */
    public var tempItemsList: MutableList<PanelItem> = itemsList.toMutableList()

    var currSelectedPosition: ArrayList<Diagnosis> = arrayListOf()

    /**
     * A new row is inflated on every call, so convertView is never reused.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.root_factor_panel_list_item, null, true)
        val currFactorPanelItem = itemsList[position]

        val diagnoseTitle = rowView.findViewById<StandartRegularTextView>(R.id.curr_factor_root_tem_txt)

        diagnoseTitle.text = currFactorPanelItem.level1

        // The icon comes from an exact, case-sensitive match on level1Label. Any other label, such
        // as "anamnesis" in lower case, keeps the layout's default image.
        if(currFactorPanelItem.level1Label ==  "Anamnesis"){
            rowView.findViewById<ImageView>(R.id.curr_factor_root_tem_img).setImageResource(R.drawable.icon_anamnesis)
        } else if(currFactorPanelItem.level1Label ==  "Investigations"){
            rowView.findViewById<ImageView>(R.id.curr_factor_root_tem_img).setImageResource(R.drawable.icon_investigations)
        } else if(currFactorPanelItem.level1Label ==  "Laboratory diagnostic methods"){
            rowView.findViewById<ImageView>(R.id.curr_factor_root_tem_img).setImageResource(R.drawable.icon_laboratory_diagnostic_methods)
        } else if(currFactorPanelItem.level1Label ==  "Physical examination"){
            rowView.findViewById<ImageView>(R.id.curr_factor_root_tem_img).setImageResource(R.drawable.icon_physical_examination)
        } else if(currFactorPanelItem.level1Label ==  "mcq"){
            rowView.findViewById<ImageView>(R.id.curr_factor_root_tem_img).setImageResource(R.drawable.icon_mcq)
        }

        return rowView
    }


    override fun onClick(view: View?) {
        val getPosition = view?.id

    }
    override fun getItem(position: Int): PanelItem {
        return itemsList[position]
    }

    /**
     * Ids are positions, so an item's id changes if setElements reorders the data.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    /**
     * Builds a new list rather than clearing the old one, so the superclass list and tempItemsList
     * keep the earlier contents. Passing 4 items makes getCount return 4.
     */
    fun setElements(newElements: ArrayList<PanelItem>){
        itemsList = ArrayList()
          for(index in 0..newElements.size-1){
              itemsList.add(newElements[index])
          }
        // Tells the ListView to rebind, and it calls getCount and getView again against the new
        // list.
        notifyDataSetChanged()
    }
}
