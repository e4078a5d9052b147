/*
 * Lists image opinions by inflating image_opinion_item for each position and passing the
 * ImageOpinionItem to ImageOpinionInfoView.addInfo, which renders it. The count, items and ids
 * come straight from itemsList.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components.ImageOpinionInfoView
import com.evvara.terramedicum.Models.ImageOpinionItem
import com.evvara.terramedicum.R

class OpinionsImagesInfoAdapter(private val context: Activity, private var itemsList: ArrayList<ImageOpinionItem>):
    ArrayAdapter<ImageOpinionItem>(context, R.layout.suspected_diagnosis_item, itemsList),
    View.OnClickListener {

    /**
     * toMutableList creates an independent snapshot of the items at construction time.
     */
    var tempItemsList:List<ImageOpinionItem> = itemsList.toMutableList()


    /**
     * The recycled view is ignored, so every call inflates a fresh row with no parent attached.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater: LayoutInflater = context.getLayoutInflater()

        val item=itemsList[position]



        val rowView: View= inflater.inflate(R.layout.image_opinion_item, null, true)

        val itemData: ImageOpinionInfoView =rowView.findViewById(R.id.image_opinion_item_data)
        itemData.addInfo(item)


        return rowView


    }

    /**
     * The when has no branches, so clicks routed to this listener have no effect.
     */
    override fun onClick(v: View?) {
        when(v?.id){


        }

    }

    override fun getItem(position: Int): ImageOpinionItem {
        return itemsList[position]
    }

    /**
     * Ids equal positions, so they carry no identity of the opinion itself.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return itemsList.size
    }


}
