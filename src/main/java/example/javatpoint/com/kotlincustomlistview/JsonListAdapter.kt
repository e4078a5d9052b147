/*
 * Shows JsonItem entries as tappable rows with a check icon and supports single or multiple
 * selection plus text filtering. Tapping a row calls changeSelectedItem. That method toggles
 * isSelected, copies the flag to the tempItemsList entry with the same text, reports "add" or
 * "delete" through JsonListChange, and redraws. tempItemsList keeps the full unfiltered set, and
 * filter rebuilds the visible itemsList from it.
 */
package example.javatpoint.com.kotlincustomlistview

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout

import com.evvara.terramedicum.Models.JsonItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

/**
 * When selectMode is "single", each tap clears every other selection first. Any other value lets
 * several items stay selected.
 */
class JsonListAdapter(private val context: Activity, private val parentContext: JsonListAdapter.JsonListChange, private var itemsList: ArrayList<JsonItem>, public var selectMode: String = "single") : ArrayAdapter<JsonItem>(context, R.layout.diagnose_item, itemsList), View.OnClickListener  {

    /**
     * The full list that filter searches. Filtered rows are these same objects, so flags set
     * through either list are shared.
     */
    public var tempItemsList: MutableList<JsonItem> = itemsList.toMutableList()

    /**
     * Implemented by the owner to hear about each toggle, with mode set to "add" or "delete".
     */
    interface JsonListChange {
        fun onJsonItemChange(item: JsonItem, mode: String)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.json_list_item, null, true)
        val currItem = itemsList[position]

        val diagnoseTitle = rowView.findViewById<MuliRegularTextView>(R.id.curritemtitle)
        diagnoseTitle.text = currItem.text

        // Rows are inflated new on each bind, so the icon is set explicitly in both states.
        if(currItem.isSelected){
            val icon = rowView.findViewById<ImageView>(R.id.ischeckedicon)
            icon.visibility = View.VISIBLE
        } else {
            val icon = rowView.findViewById<ImageView>(R.id.ischeckedicon)
            icon.visibility = View.GONE
        }
        val currItemRow = rowView.findViewById<RelativeLayout>(R.id.jsonitem_root)
        // The listener captures this row's item, so a tap toggles the item bound here rather than
        // looking it up by position.
        currItemRow.setOnClickListener {
            changeSelectedItem(currItem)
        }

        return rowView
    }

    fun changeSelectedItem(item: JsonItem) {
        // In single mode every other selection is cleared first
        if(selectMode == "single"){
            for(index in 0..itemsList.size-1){
                itemsList[index].isSelected = false
            }
            for(index in 0..tempItemsList.size-1){
                tempItemsList[index].isSelected = false
            }
        }

        if(item.isSelected){
            item.isSelected = false
            // Matching is by text, so only the first tempItemsList entry with equal text is
            // updated.
            for(index in 0..tempItemsList.size-1){
                if(tempItemsList[index].text == item.text){
                    tempItemsList[index].isSelected = false
                    break
                }
            }
            // The callback runs after the flags change and before the redraw.
            parentContext.onJsonItemChange(item, "delete")
        } else {
            item.isSelected = true

            for(index in 0..tempItemsList.size-1){
                if(tempItemsList[index].text == item.text){
                    tempItemsList[index].isSelected = true
                    break
                }
            }
            parentContext.onJsonItemChange(item, "add")
        }
        // Rebinds every row so each check icon matches its isSelected flag.
        notifyDataSetChanged()
    }

    override fun onClick(view: View?) {
        val getPosition = view?.id

    }
    override fun getItem(position: Int): JsonItem {
        return itemsList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    /**
     * text must not be null because of the !!. itemsList is cleared first, so an empty query shows
     * no rows rather than all of them.
     */
    fun filter(text: String?) {
        itemsList.clear()
        if(text!!.length > 0){
            itemsList = arrayListOf()
            for(index in 0..tempItemsList.size-1){
                // Matching ignores case, so "ab" keeps both "Abc" and "cab".
                if(tempItemsList[index].text.contains(text, true)){
                    itemsList.add(tempItemsList[index])
                }
            }
        }
        notifyDataSetChanged()
    }
}
