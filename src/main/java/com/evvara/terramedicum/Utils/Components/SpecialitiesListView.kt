/*
 * Compound view that inflates a layout holding a ListView and, when setList is called, fills it
 * with speciality entries read through AppManager under "key_specialties" and shown by a
 * SpecialitiesListAdapter. Selection events go to the listener passed into setList.
 */
package com.evvara.terramedicum.Utils.Components

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import androidx.constraintlayout.widget.ConstraintLayout
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.JsonItem
import com.evvara.terramedicum.R
import example.javatpoint.com.kotlincustomlistview.SpecialitiesListAdapter
import org.json.JSONObject

class SpecialitiesListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs) {

    private var listView: ListView? = null
    lateinit var currView: View
    private var currAdapters:SpecialitiesListAdapter? = null

    init {
        currView = LayoutInflater.from(context).inflate(R.layout.specialities_list_layout, this, true)

    }

    /**
     * With the default "show_all", an entry with the all_specialities text is placed first; any
     * other mode shows the loaded entries unchanged.
     */
    fun setList(parentContext:SpecialitiesListAdapter.SpecialitiesListChange,mode:String="show_all")
    {
        listView = currView.findViewById(R.id.quiz_specialities_list)

        var values = AppManager.getInstance()?.getJsonDataFromFile("key_specialties")
        if (mode == "show_all")
        {
            // Prepend an "all specialities" entry
            var valTemp = JSONObject()
            valTemp.put("text",getContext().getString(R.string.all_specialities))
            var temp = JsonItem(valTemp,"key_specialties")
            values?.add(0,temp)
        }

        // The view's context must be an Activity, and the loaded list must be non-null, or this
        // line throws.
        currAdapters = SpecialitiesListAdapter(context as Activity,parentContext, values!!)
        listView!!.adapter = currAdapters

    }
}
