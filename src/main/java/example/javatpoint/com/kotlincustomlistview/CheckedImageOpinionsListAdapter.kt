/*
 * Lists selected ImageOpinionFindingItem entries. Each row shows the finding's text and a cancel
 * icon that reports that item to the ChackedImageOpinionListChange passed in. The adapter does not
 * remove the item from itemsList itself, so the display only changes once the list is edited and
 * the adapter refreshed.
 */
package example.javatpoint.com.kotlincustomlistview

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import com.evvara.terramedicum.Models.ImageOpinionFindingItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

class CheckedImageOpinionsListAdapter(private val context: Activity, private val parentContext: ChackedImageOpinionListChange, private var itemsList: ArrayList<ImageOpinionFindingItem>)
    : ArrayAdapter<ImageOpinionFindingItem>(context, R.layout.checked_image_opinion_item, itemsList), View.OnClickListener {

    /**
     * This callback receives the finding whose cancel icon was tapped.
     */
    interface ChackedImageOpinionListChange {
        fun onImageOpitionUnselect(diagnosis: ImageOpinionFindingItem)
    }

    /**
     * This is a snapshot copy taken at construction, and none of this adapter's methods read it.
     */
    var tempItemsList = itemsList.toMutableList() as List<ImageOpinionFindingItem>

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {

        val inflater = context.layoutInflater
        // Every call inflates a new row, ignoring the recycled view.
        val rowView = inflater.inflate(R.layout.checked_image_opinion_item, null, true)

        val currItem = itemsList[position]
        rowView.findViewById<MuliRegularTextView>(R.id.curr_image_opinion_item_title).text = currItem.text
        (rowView.findViewById<View>(R.id.cancel_opinion_item_item) as ImageView)?.setOnClickListener {
            // The captured currItem ties each cancel tap to the finding shown in its own row.
            cancelSelectedItem(currItem)
        }

        return rowView
    }
    fun cancelSelectedItem(item:ImageOpinionFindingItem) {
        parentContext.onImageOpitionUnselect(item)
    }

    override fun onClick(view: View?) {
        when (view?.id) {

        }
    }

    override fun getItem(position: Int): ImageOpinionFindingItem {
        return itemsList[position]
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    override fun getItemId(position: Int): Long {
        // Ids are plain positions, so they shift after any removal from itemsList.
        return position.toLong()
    }
}
