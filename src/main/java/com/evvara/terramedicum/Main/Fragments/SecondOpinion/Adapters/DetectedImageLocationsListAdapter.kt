/*
 * Fills a list of detected image locations by inflating a new detected_image_location_item row for
 * each position. It hands the item, its position and imageIndex to the row's
 * DetectedIageLocationItemView, which does the rendering. The count and items come from itemsList,
 * which setElements can replace.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components.DetectedIageLocationItemView
import com.evvara.terramedicum.Models.ImageLocationItem
import com.evvara.terramedicum.R

/**
 * imageIndex is passed unchanged to every row. The diagnose_item resource given to the superclass
 * is never inflated, because getView builds its own rows.
 */
class DetectedImageLocationsListAdapter(private val context: Activity, var itemsList: ArrayList<ImageLocationItem>, var imageIndex:Int):
    ArrayAdapter<ImageLocationItem>(context, R.layout.diagnose_item, itemsList),
    View.OnClickListener {

        /**
         * toMutableList makes a separate copy at construction, so later changes to itemsList are
         * not reflected here.
         */
        var tempItemsList:List<ImageLocationItem> = itemsList.toMutableList()

        /**
         * The recycled view argument is ignored, so each call inflates a new row.
         */
        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            val inflater: LayoutInflater = context.getLayoutInflater()

            val rowView: View = inflater.inflate(R.layout.detected_image_location_item, null, true)
            val itemData: DetectedIageLocationItemView=rowView.findViewById(R.id.curr_detected_image_location_item_info)
            val item:ImageLocationItem=itemsList[position]
            itemData.initInfo(item,position,imageIndex)


            return rowView
        }

        override fun onClick(v: View?) {
            if(v?.id==R.id.suggest_examination_layout)
                addExaminationForSelectedDiagnose()
        }

        override fun getItem(position: Int): ImageLocationItem{
            return itemsList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return itemsList.size
        }

        fun addExaminationForSelectedDiagnose(){

        }




        /**
         * getCount and getItem are overridden to read itemsList, so they follow this replacement
         * list rather than the list the superclass was built with.
         */
        fun setElements(newElements: ArrayList<ImageLocationItem>) {
            itemsList = ArrayList()
            for (index in 0..newElements.size - 1) {
                itemsList.add(newElements.get(index));
            }
            notifyDataSetChanged()
        }




}
