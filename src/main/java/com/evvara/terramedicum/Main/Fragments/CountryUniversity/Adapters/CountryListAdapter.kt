/*
 * Shows a list of CountryItem as ListView rows. Each getView call builds a row holding a
 * CountryItemView and passes it the item and its position. getItem, getCount and getItemId all
 * read the list given to the constructor.
 */
package com.evvara.terramedicum.Main.Fragments.CountryUniversity.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.evvara.terramedicum.Main.Fragments.CountryUniversity.Components.CountryItemView
import com.evvara.terramedicum.Models.CountryItem
import com.evvara.terramedicum.R

class CountryListAdapter(private val context: Activity, private var itemsList: ArrayList<CountryItem>) :
    ArrayAdapter<CountryItem>(context, R.layout.diagnose_item, itemsList)
{
    override fun getView(position: Int, view: View?, parent: ViewGroup): View
    {
        val inflater = context.layoutInflater
        // Each call inflates a new row; the view argument is not read.
        val rowView = inflater.inflate(R.layout.country_item_vew, null, true)
        val currItem = rowView.findViewById<CountryItemView>(R.id.curr_country_item)
        val listItem = itemsList[position]
        currItem.setInfo(listItem,position)
        return rowView
    }

    override fun getItem(position: Int): CountryItem?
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
