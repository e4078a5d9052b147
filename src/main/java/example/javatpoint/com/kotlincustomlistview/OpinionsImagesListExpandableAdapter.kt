/*
 * Shows a list of image opinion items inside an expandable list that has exactly one group. The
 * group header shows how many items there are, and an up or down arrow that matches whether the
 * group is open. Each child row hands its item to ImageOpinionInfoView. The group and child views
 * are inflated fresh on every call, and ids are plain positions.
 */
package example.javatpoint.com.kotlincustomlistview

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView

import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components.ImageOpinionInfoView
import com.evvara.terramedicum.Models.ImageOpinionItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import java.util.ArrayList

class OpinionsImagesListExpandableAdapter
    //constructor that takes array of items and context object
(private val context: Activity, private var itemsList:ArrayList<ImageOpinionItem>)
    : BaseExpandableListAdapter() {



    //temporary copy of the original list
    var tempItemsList: List<ImageOpinionItem> = itemsList.toMutableList()



    // groupPosition is ignored, and the label comes from the list size: four items give "4 "
    // followed by the images string.
    override fun getGroup(groupPosition: Int): String {
        return itemsList.size.toString() + " " + context.getString(R.string.images)
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        // The open state is read from the parent rather than from isExpanded. The cast throws if
        // the parent is null or is not an ExpandableListView.
        val isExpandable = (parent as ExpandableListView).isGroupExpanded(groupPosition)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // convertView is never reused, so the title starts from the layout text on each call and
        // the count is added only once.
        val rootView = inflater.inflate(R.layout.opinion_image_header_opinion, null)

        val showDownImgView = rootView.findViewById<ImageView>(R.id.curr_patient_full_info_opinion_image_full_show_down)
        val showUpImgView = rootView.findViewById<ImageView>(R.id.curr_patient_full_info_opinion_image_full_show_up)

        if (!isExpandable) {
            showUpImgView.visibility = View.GONE
            showDownImgView.visibility = View.VISIBLE
        } else {
            showDownImgView.visibility = View.GONE
            showUpImgView.visibility = View.VISIBLE
        }

        val titleView = rootView.findViewById<StandartRegularTextView>(R.id.curr_patient_full_info_opinion_image_title)
        // For example, with three items the layout's title text gets " (3)" added to its end.
        titleView.text = "${titleView.text.toString()} (${itemsList.size.toString()})"

        return rootView
    }

    // Every item sits under the single group, whatever groupPosition is passed.
    override fun getChildrenCount(groupPosition: Int): Int {
        return itemsList.size
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        // childPosition indexes the list directly, so a position outside the list throws
        // IndexOutOfBoundsException.
        val item = itemsList[childPosition]
        return item
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val layoutInflater = context.layoutInflater

        //get current item from the list
        val item = itemsList[childPosition]
        val rowView = layoutInflater.inflate(R.layout.image_opinion_item, null, true)

        rowView.findViewById<ImageOpinionInfoView>(R.id.image_opinion_item_data).addInfo(item, false)

        /*return completed view to render on screen*/return rowView
    }

    // The position serves as the id, so ids change when items move, which matches hasStableIds
    // returning false.
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    //all images are shown under a single group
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
