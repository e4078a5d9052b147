/*
 * Adapts a list of opinion items for an expandable list with exactly one group. The group header
 * shows the item count followed by a singular or plural label. The group's children are the items
 * themselves, each drawn by an OpinionItemView. getGroupView builds its title by calling getGroup.
 * When the list is empty, it also recolours the title and hides both expand arrows.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components.OpinionItemView
import com.evvara.terramedicum.Models.OpinionItem
import com.evvara.terramedicum.R

class OpinionsListAdapter(private val context: Activity, private var itemsList : ArrayList<OpinionItem>) : BaseExpandableListAdapter(),
    View.OnClickListener{
    /**
     * Independent copy taken at construction, so later changes to itemsList are not reflected here
     * and changes here do not reach itemsList.
     */
    var tempItemsList: MutableList<OpinionItem> = itemsList.toMutableList()

    /**
     * groupPosition is ignored because there is only one group. The label depends only on the
     * count: 3 items give "3 " plus the opinions string, 1 gives "1 " plus the opinion string, and
     * 0 also takes the singular branch because 0 is not greater than 1.
     */
    override fun getGroup(groupPosition: Int): String {
        var str = this.itemsList.size.toString()
        if(this.itemsList.size > 1) {
            str+= " "+context.getString(R.string.opinions);
        }else {
            str+= " "+context.getString(R.string.opinion);
        }

        return str
    }
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View? {

        var header_view : View? = null
        // A recycled header passed in by the list is reused as is; a new one is inflated only when
        // none is supplied.
        header_view = convertView

        if (header_view == null) {
            val inflater = context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            header_view = inflater.inflate(R.layout.opinion_header, null)
        }


        val titleView = header_view?.findViewById(R.id.curr_patient_full_info_opinions_title) as TextView?
        titleView?.text = this.getGroup(0)

        // Only an empty list changes the header's look: the title gets its own colour and both
        // arrow icons are removed from layout, so the header offers nothing to expand.
        if(this.itemsList.size == 0) {

            titleView?.setTextColor(Color.parseColor("#50007BFF"))

            val show_down = header_view?.findViewById(R.id.curr_patient_full_info_opinions_full_show_down) as ImageView?
            show_down?.setVisibility(View.GONE)

            val show_up = header_view?.findViewById(R.id.curr_patient_full_info_opinions_full_show_up) as ImageView?
            show_up?.setVisibility(View.GONE)
        }


        return header_view!!
    }

    /**
     * The single group owns every item, so the child count is the full list size whatever
     * groupPosition is.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return itemsList.size
    }
    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return this.itemsList.get(childPosition)
    }

    /**
     * convertView is not used, so every call inflates a fresh opinion_item row and fills it with
     * the item at childPosition.
     */
    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = inflater.inflate(R.layout.opinion_item, null,true)

        val curr_item_view = rowView.findViewById(R.id.curr_opinion_item) as OpinionItemView
        curr_item_view.addInfo(
                this.itemsList.get(childPosition)
        )

        return rowView
    }


    override fun onClick(v: View?) {
        when(v?.id) {

        }
    }


    /**
     * Ids are just positions, which is consistent with hasStableIds returning false below, since
     * an id does not follow its item when the list changes.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }
    /**
     * The whole adapter is built around this single group, which is why the group methods ignore
     * groupPosition.
     */
    override fun getGroupCount(): Int {
        return 1
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
