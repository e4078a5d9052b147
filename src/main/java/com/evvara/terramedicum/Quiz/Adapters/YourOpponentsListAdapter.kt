/*
 * Feeds a list view with opponent rows from itemsList, drawing each one through an
 * OpponentItemInfoView and asking the owning ChallengeOpponentActivity to load more once the last
 * row is drawn. Count, item and id all read itemsList directly, so edits to it appear after
 * notifyDataSetChanged, and a row's id is simply its position.
 */
package com.evvara.terramedicum.Quiz.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.evvara.terramedicum.Models.OppenentItem
import com.evvara.terramedicum.Quiz.ChallengeOpponentActivity
import com.evvara.terramedicum.Quiz.Components.OpponentItemInfoView
import com.evvara.terramedicum.R

class YourOpponentsListAdapter(private val context: ChallengeOpponentActivity,
                               var itemsList: ArrayList<OppenentItem>):
    ArrayAdapter<OppenentItem?>(context, R.layout.diagnose_item, itemsList as List<OppenentItem?>), View.OnClickListener {

    /**
     * Copy taken once at construction, so later edits to itemsList do not reach it.
     */
    var tempItemsList: MutableList<OppenentItem> = itemsList.toMutableList()

    var showCheckBox : Boolean = false

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val currOpponent = itemsList[position]

        // Drawing the last row, for example position 9 of 10, calls loadMore, and it does so again
        // each time that row is redrawn.
        if (position == count - 1){
            context.loadMore()
        }
        val rowView = layoutInflater.inflate(R.layout.opponent_item, null, true)
        val opponentItemView = rowView.findViewById<OpponentItemInfoView>(R.id.curr_opponent_item_view_cmp)
        opponentItemView.setData(currOpponent, position, showCheckBox)
        return rowView
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.curr_disclaimer_close_image) {
                // A click from the close image drops the first item, whichever row was on screen.
                itemsList.removeAt(0)
                notifyDataSetChanged()
        }
    }

    override fun getItem(position: Int): OppenentItem?{
        return itemsList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    fun addElements(newElements: ArrayList<OppenentItem>) {
        this.notifyDataSetChanged()
    }

}
