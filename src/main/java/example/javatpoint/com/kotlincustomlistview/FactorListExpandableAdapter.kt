/*
 * Presents a list of Factor objects as one collapsible group in an ExpandableListView. The header
 * row shows how many items there are, and each child row renders one Factor through a FactorView.
 * getGroupCount always reports a single group, so getChild, getChildView and getChildrenCount
 * index itemsList by child position alone and ignore groupPosition. The constructor's mode chooses
 * between two header layouts in getGroupView. Any value other than "regular" uses the opinion
 * header, whose up and down arrows follow the group's expanded state.
 */
package example.javatpoint.com.kotlincustomlistview

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView

import com.evvara.terramedicum.Models.Factor
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.FactorView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

class FactorListExpandableAdapter(private val context: Activity, private var itemsList: ArrayList<Factor>, private var mode: String = "regular") : BaseExpandableListAdapter() {

    /**
     * Copy of itemsList taken once at construction. It holds the same Factor objects, but later
     * additions to or removals from itemsList do not reach it.
     */
    public var tempItemsList: MutableList<Factor> = itemsList.toMutableList()

    /**
     * Builds the header label from the list size and uses the plural resource only above one. For
     * example, 3 items give "3 " followed by R.string.findings, while 0 or 1 item use
     * R.string.finding.
     */
    override fun getGroup(groupPosition: Int): String {
        val curCount = itemsList.size

        return if (curCount > 1)
            "$curCount ${context.getString(R.string.findings)}"
        else
            "$curCount ${context.getString(R.string.finding)}"
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        // The cast requires the parent to be the ExpandableListView. Its expanded state picks the
        // arrow shown in non-regular mode.
        val mExpandableListView = parent as ExpandableListView
        val isExpand = mExpandableListView.isGroupExpanded(groupPosition)
        var rowView = convertView


        if (mode == "regular") {

                // Regular mode reuses a recycled convertView when there is one and inflates
                // factor_header only when there is none.
                if (rowView == null) {
                    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    rowView = inflater.inflate(R.layout.factor_header, null)
                }

                val tvGroupName = rowView?.findViewById<TextView>(R.id.curr_patient_full_info_factors_title)
                tvGroupName?.setText(getGroup(0))

                // With an empty list the title is drawn in a translucent colour and both arrow
                // icons are hidden.
                if(itemsList.size == 0){
                    tvGroupName?.setTextColor(Color.parseColor("#50007BFF"))
                    val icon2 = rowView?.findViewById<ImageView>(R.id.curr_patient_full_info_factors_full_show_down)
                    icon2?.visibility = View.GONE
                    val icon = rowView?.findViewById<ImageView>(R.id.curr_patient_full_info_factors_full_show_up)
                    icon?.visibility = View.GONE
                }

            } else {
                // Non-regular mode inflates a new factor_header_opinion row on every call instead
                // of reusing convertView.
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                rowView = inflater.inflate(R.layout.factor_header_opinion, null)

                val icon2 = rowView.findViewById<ImageView>(R.id.curr_patient_full_info_factors_full_show_down)
                val icon = rowView.findViewById<ImageView>(R.id.curr_patient_full_info_factors_full_show_up)
                // Collapsed shows the down arrow and expanded shows the up arrow, so exactly one
                // is visible.
                if (!isExpand) {
                    icon.visibility = View.GONE
                    icon2.visibility = View.VISIBLE
                } else {
                    icon2.visibility = View.GONE
                    icon.visibility = View.VISIBLE
                }
                val text = rowView.findViewById<StandartRegularTextView>(R.id.curr_patient_full_info_factors_title)

                val text2 = rowView.findViewById<StandartRegularTextView>(R.id.curr_patient_full_info_factors_title)

                // text and text2 resolve the same view, so the layout's own title gets the count
                // appended. For example, a title "T" with 2 items becomes "T (2)".
                text.text = "${text2.text.toString()}"+" ("+"${itemsList.size}"+")"

            }

        // Both branches have assigned rowView by this point.
        return rowView!!
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {

        val result = itemsList.get(childPosition)
        return result
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    /**
     * Inflates a new row for each child without reusing convertView. The Factor is passed to
     * FactorView tagged "second_opinion" whatever the adapter's mode.
     */
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.patient_factor_second_opinion_item, null, true)
        val currFactor = itemsList[childPosition]

        val item = rowView.findViewById<FactorView>(R.id.curr_patient_factor_item)
        item.addFactor(itemsList[childPosition], "second_opinion")

        return rowView
    }

    override fun getGroupId(groupPosition: Int): Long {

        return groupPosition.toLong()
    }

    override fun getChildrenCount(groupPosition: Int): Int {

        return itemsList.size
    }

    override fun getGroupCount(): Int {
        return 1
    }

    /**
     * Ids are plain positions, so they are not stable when itemsList changes.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {

        return true
    }
}
