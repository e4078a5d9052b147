/*
 * Shows a list of JSON level items in a ListView; each row is built from the
 * level_up_info_item_view layout and filled by LevelUpInfoItemView.setInfo.
 */
package com.evvara.terramedicum.Main.Fragments.LevelUpInfo.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.evvara.terramedicum.Main.Fragments.LevelUpInfo.Components.LevelUpInfoItemView
import com.evvara.terramedicum.R

import org.json.JSONObject

class LevelUpInfoListAdapter(private val context:Activity, private var itemsList: ArrayList<JSONObject>): ArrayAdapter<JSONObject>(context, R.layout.diagnose_item, itemsList) {
    /**
     * Inflates a new row on every call instead of reusing view, so every row starts from the
     * layout's default visibilities and colors before setInfo changes them.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.level_up_info_item_view, null, true)
        val infoView = rowView.findViewById<LevelUpInfoItemView>(R.id.level_up_info_full_view_item)
        infoView.setInfo(itemsList[position], position)
        return rowView;
    }

    /**
     * Reads the same itemsList as getView and getCount, so all three stay consistent.
     */
    override fun getItem(position: Int): JSONObject {
        return itemsList[position]
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
