/*
 * Feeds a list view with quiz rows: each call inflates a row, binds it to its MyQuizzItem and
 * hands it the myQuizzeslItemEdit host, which is also asked for more items whenever the last row
 * is drawn. Count, item and view lookups all read the adapter's own itemsList, and setElements
 * swaps that list for a copy, then refreshes the view.
 */
package com.evvara.terramedicum.Main.Fragments.MyQuizzes.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.evvara.terramedicum.Main.Fragments.MyQuizzes.Components.MyQuizzeItemView
import com.evvara.terramedicum.Main.Fragments.MyQuizzes.Components.myQuizzeslItemEdit
import com.evvara.terramedicum.Models.MyQuizzItem
import com.evvara.terramedicum.R

class MyQuizzesListAdapter(
    private val context: Activity,

    private var fragmentContext: myQuizzeslItemEdit,
    private var itemsList: ArrayList<MyQuizzItem>) : ArrayAdapter<MyQuizzItem>(context,
    R.layout.diagnose_item, itemsList) {

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        // Reaching the last row asks the host for the next page of items
        if(position == this.count - 1)
        {
            fragmentContext.loadMoreItems()
        }
        val rowView = inflater.inflate(R.layout.my_quizzes_item_vew, null, true)
        var childView: MyQuizzeItemView = rowView.findViewById(R.id.my_quizzes_item)

        // Position indexes itemsList directly, so it must stay below getCount.
        var item: MyQuizzItem = itemsList.get(position)
        childView.setInfo(item, position, this@MyQuizzesListAdapter.fragmentContext)

        return rowView
    }

    override fun getItem(position: Int): MyQuizzItem {
        return itemsList.get(position)
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    fun setElements(newElements:ArrayList<MyQuizzItem>)
    {
        // A fresh list means later changes to the caller's list do not reach the adapter.
        itemsList = ArrayList()
        for(i in 0..newElements.size - 1)
        {
            itemsList.add(newElements[i])
        }
        notifyDataSetChanged()
    }

    fun addElements(newElements:ArrayList<MyQuizzItem>)
    {
        notifyDataSetChanged()
    }

    /**
     * Ids are plain positions, so a row's id changes when the list is replaced.
     */
    override fun getItemId(position: Int): Long {
        return  position.toLong()
    }
}
