/*
 * Feeds an expandable list where each group is one risk item and its children are that item's
 * questions. A DrLexRiskItemView draws each group row from the item, its index and the parent's
 * expanded state. Child rows show the factor's answer, colored by whether it is normal, along with
 * the question text and an icon chosen from the specificity title. Counts and lookups all index
 * into itemsList, which setNewElements replaces before asking the list to redraw.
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

import androidx.core.content.ContextCompat

import com.evvara.terramedicum.DrLex.Components.DrLexRiskItemView
import com.evvara.terramedicum.Models.RiskItem
import com.evvara.terramedicum.Models.RiskQuestionItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

class DrLexRisksListExpandableAdapter(private val context: Activity, private var itemsList:ArrayList<RiskItem>): BaseExpandableListAdapter() {

    var tempItemsList = itemsList.toMutableList()
    var currSelectedPosition = -1//-1 for not selected

    /**
     * The JvmName keeps this function's JVM signature apart from the setter Kotlin generates for
     * the var property of the same name, which would otherwise clash.
     */
    @JvmName("setCurrSelectedPositionAccessor")
    fun setCurrSelectedPosition(value: Int) {
        currSelectedPosition = value
    }

    override fun getGroup(p0: Int): String {//Summary header
        // Reports the total number of risk items, whatever p0 is: with three items every group
        // returns "3 " followed by the risks string.
        return if(itemsList.size>1) itemsList.size.toString() + " "+context.getString(R.string.risks) else itemsList.size.toString() + " "+context.getString(R.string.risks)
    }

    override fun getGroupId(p0: Int): Long {
        return p0.toLong()
    }

    override fun getGroupView(p0: Int, p1: Boolean, p2: View?, p3: ViewGroup?): View {
        // Expansion state is read from the parent, so p3 must be an ExpandableListView or the cast
        // throws.
        val isExpanded = (p3 as ExpandableListView).isGroupExpanded(p0)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.dr_lex_risk_item_view, null)
        view.findViewById<DrLexRiskItemView>(R.id.dr_lex_item_view_item).setInfo(itemsList[p0], p0, false, isExpanded)

        return view
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getChild(parent: Int, child: Int): Any {
        // Children are the parent item's questions, and getChildView expects each one to be a
        // RiskQuestionItem.
        return itemsList[parent].questions.get(child)
    }

    override fun getChildrenCount(p0: Int): Int {
        return itemsList[p0].questions.size
    }

    /**
     * Child ids are positions within their group, which fits hasStableIds returning false.
     */
    override fun getChildId(parent: Int, child: Int): Long {

        return child.toLong()
    }

    override fun isChildSelectable(parent: Int, child: Int): Boolean {

        return true
    }

    override fun getChildView(parent: Int, child: Int, last: Boolean, view: View?, viewGroup: ViewGroup?): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.layout_dr_lex_risk_sub_item, null, true)
        val currItem = this.getChild(parent, child) as RiskQuestionItem
        val current_factor = currItem.factorData

        val value_tv = rowView.findViewById<MuliRegularTextView>(R.id.dr_lex_answer_value)
        val name_tv = rowView.findViewById<StandartRegularTextView>(R.id.dr_lex_factor_name)
        val specType = rowView.findViewById<ImageView>(R.id.dr_lex_icon_type)
        value_tv.visibility = View.VISIBLE



        // Only isNormal equal to 1 gets the gray style; any other value, or a null factorData,
        // falls to the red style.
        if (current_factor?.isNormal == 1){
            value_tv.background =  ContextCompat.getDrawable(context, R.drawable.rounded_corners_gray)
            value_tv.setTextColor(ContextCompat.getColor(context, R.color.negativeValueTextColor))
        } else {
            value_tv.background =  ContextCompat.getDrawable(context, R.drawable.rounded_corners_red)
            value_tv.setTextColor(ContextCompat.getColor(context, R.color.positiveValueTextColor))
        }

        value_tv.text = current_factor?.answer
        name_tv.text = currItem.show_text
        val s = current_factor?.specificityTitle
        if (!s.isNullOrEmpty()){
            // The match ignores case; a title other than medium, high or low leaves the icon as
            // the layout defines it.
            when(s.toLowerCase()){
                "medium"    ->  specType.setImageResource(R.drawable.dr_lex_2)
                "high"      ->  specType.setImageResource(R.drawable.dr_lex_1)
                "low"       ->  specType.setImageResource(R.drawable.dr_lex_3)
            }
        }
        return rowView
    }

    override fun getGroupCount(): Int {
        return itemsList.size
    }

    /**
     * Copies into a new list so later changes to the caller's list are not seen, then notifies so
     * group and child counts are read again.
     */
    fun setNewElements(list: ArrayList<RiskItem>) {
        itemsList = ArrayList<RiskItem>()
        itemsList.addAll(list)
        notifyDataSetChanged()
    }


}
