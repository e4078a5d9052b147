/*
 * Shows a list of UniversityItem as ListView rows. Each getView call builds a row whose
 * UniversityItemView is filled from the item and its zero-based position. getItem, getCount and
 * getItemId all read the list given to the constructor.
 */
package com.evvara.terramedicum.Main.Fragments.CountryUniversity.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.evvara.terramedicum.Main.Fragments.CountryUniversity.Components.UniversityItemView
import com.evvara.terramedicum.Models.UniversityItem
import com.evvara.terramedicum.R

class UniversityListAdapter(private val context: Activity, private var itemsList: ArrayList<UniversityItem>) :
    ArrayAdapter<UniversityItem>(context, R.layout.diagnose_item, itemsList)
{
    override fun getView(position: Int, view: View?, parent: ViewGroup): View
    {
        val inflater = context.layoutInflater
        // Each call inflates a new row; the view argument is not read.
        val rowView = inflater.inflate(R.layout.university_item_vew, null, true)

        val currItem = rowView.findViewById<UniversityItemView>(R.id.curr_university_item)

        val listItem = itemsList[position]

        currItem.setInfo(listItem,position)

        return rowView
    }

    override fun getItem(position: Int): UniversityItem?
    {
        return itemsList[position]
    }

    override fun getCount(): Int
    {
        return itemsList.size
    }

    override fun getItemId(position: Int): Long
    {
        // An item's id is its position, so ids change whenever the list is reordered.
        return position.toLong()
    }
}
