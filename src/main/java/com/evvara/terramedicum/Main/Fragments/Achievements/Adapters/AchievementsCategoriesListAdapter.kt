/*
 * Feeds an expandable list with achievement categories as groups and each category's achievements
 * as children, both read by position from itemsList. Group headers are reused unless marked, while
 * child rows are inflated anew and filled through AchieventItemView.addInfo. A category with no
 * achievements gets a faded header with both arrow icons hidden and reports zero children, and the
 * tag set on that header keeps it from being reused for another group.
 */
package com.evvara.terramedicum.Main.Fragments.Achievements.Adapters

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import com.evvara.terramedicum.Main.Fragments.Achievements.Components.AchieventItemView
import com.evvara.terramedicum.Models.AchievementsCategoriesItem
import com.evvara.terramedicum.R

class AchievementsCategoriesListAdapter (private val context: Activity, private var itemsList: ArrayList<AchievementsCategoriesItem>) : BaseExpandableListAdapter(),
    View.OnClickListener {
    var tempItemsList:List<AchievementsCategoriesItem> = itemsList.toMutableList()
    override fun getGroup(p0: Int):String {
        return itemsList.get(p0).title
    }

    override fun getGroupView(groupPosition: Int, p1: Boolean, convertView: View?, p3: ViewGroup?): View? {
        var view = convertView
        val titleTextView: TextView?
        if (view == null || view.tag == true) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.achievement_category_header, null)
        }
        titleTextView = view?.findViewById(R.id.achievement_category_header_title)
        // The title comes from getGroup, which reads the same itemsList entry as the empty check
        // below.
        titleTextView?.setText(getGroup(groupPosition))
        // Categories without achievements are faded and cannot be expanded
        if (itemsList.get(groupPosition).achievements.size == 0) {
            view?.tag = true
            titleTextView?.setTextColor(Color.parseColor("#50007BFF"))
            view?.findViewById<ImageView>(R.id.achievement_category_header_full_show_down)?.visibility = View.GONE
            view?.findViewById<ImageView>(R.id.achievement_category_header_full_show_up)?.visibility = View.GONE
        }
        // Cannot be null here because a null convertView was replaced by an inflated view above.
        return view!!
    }

    override fun isChildSelectable(p0: Int, p1: Int): Boolean {
        return true
    }

    override fun getChildrenCount(p0: Int): Int {
        // An empty category returns 0, so its group has nothing to expand, which matches its faded
        // header.
        return itemsList.get(p0).achievements.size
    }

    override fun getChild(p0: Int, p1: Int): Any {
        return itemsList.get(p0).achievements.get(p1)
    }

    override fun getChildView(p0: Int, p1: Int, p2: Boolean, p3: View?, p4: ViewGroup?): View? {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A new row is inflated on every call and the offered convert view p3 is not used, so no
        // child row carries state from an earlier bind.
        val holder = inflater.inflate(R.layout.achievement_item, null, true)
        val itemView = holder.findViewById<AchieventItemView>(R.id.curr_achievement_item)
        try {
            var item = itemsList.get(p0).achievements.get(p1)
            itemView.addInfo(item)
        }
        catch (e:Exception) {
            // A row that cannot be filled is shown empty
        }
        return holder
    }

    override fun getChildId(p0: Int, p1: Int): Long {
        return p0.toLong() + ((1.toLong()) / ((p1 + 1).toLong()))
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getGroupCount(): Int {
        return itemsList.size
    }

    /**
     * Group ids are plain positions, and hasStableIds returns false, so the list does not treat
     * them as identities across data changes.
     */
    override fun getGroupId(p0: Int): Long {
        return p0.toLong()
    }

    override fun onClick(v: View?) {
        if (v != null) {
            when (v.getId()) {
            }
        }
    }
}
