/*
 * Feeds a list view with FactorTerm rows and keeps track of one selected row. getView builds each
 * row from itemsList and highlights it only when both the term code and the row position match the
 * stored selection. setSelectedId updates that selection and calls notifyDataSetChanged so the
 * rows are rebuilt. getItem, getCount and getItemId all read itemsList, so setElements, which
 * swaps in a new list and notifies, changes what the view shows.
 */
package com.evvara.terramedicum.Utils.Adapters

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat

import com.evvara.terramedicum.Models.FactorTerm
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

class NewTermsListAdapter (
    private val context: Activity,
    var itemsList: ArrayList<FactorTerm>,
    var currContext: Context)
    : ArrayAdapter<FactorTerm>(context, R.layout.diagnose_item, itemsList), View.OnClickListener {



    var tempItemsList = itemsList.toMutableList()
    private var selected = FactorTerm()
    private var filterText:String = ""

    /**
     * -1 matches no position, so no row is highlighted until setSelectedId stores one.
     */
    private var selectedPosition = -1

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {

        val inflater = context.layoutInflater
        // A new row is inflated on every call, and it keeps the selection colours of the moment it
        // was built, so a selection change needs notifyDataSetChanged to repaint.
        val rowView = inflater.inflate(R.layout.factor_item, null, true)
        val item = itemsList[position]

        // The term is attached to the row under term_factor_tag, so code holding only the view can
        // get back its FactorTerm.
        rowView.setTag(R.id.term_factor_tag, item)

        val f_name = rowView.findViewById(R.id.curritemdesc) as MuliRegularTextView
        val shortDesc = item.showDescription
        val f_price = item.price

        val price = rowView.findViewById(R.id.curritemprice) as MuliRegularTextView
        // The price is hidden on every row, though its colour is still set below.
        price.visibility = View.GONE
        var f_name_seo = item.showText

        val seo_name = rowView.findViewById(R.id.purchase) as MuliRegularTextView
        // showText is parsed as HTML in legacy mode, so tags in it are rendered rather than shown
        // as text.
        seo_name.text = HtmlCompat.fromHtml (f_name_seo, HtmlCompat.FROM_HTML_MODE_LEGACY)

        // Both checks are needed because the same code can appear at several positions: with code
        // X selected at position 2, only row 2 is highlighted, not a later row that also has code
        // X.
        if(item.code == selected?.code && selectedPosition == position) {
            price.setTextColor(Color.parseColor("#FFFFFF"))
            rowView.setBackgroundColor(Color.parseColor("#007BFF"))
            rowView.findViewById<MuliRegularTextView>(R.id.curritemdesc).setTextColor(Color.parseColor("#FFFFFF"))
            rowView.findViewById<MuliRegularTextView>(R.id.purchase).setTextColor(Color.parseColor("#FFFFFF"))

            // The icon is shown only on the selected row when the term has findings; the drawable
            // is mutated before tinting so the white tint does not alter other uses of icon_list.
            if(item.findingsCount > 0){
                val orderIcon = DrawableCompat.wrap(AppCompatResources.getDrawable(currContext, R.drawable.icon_list)!!).mutate()
                DrawableCompat.setTint(orderIcon, ResourcesCompat.getColor(currContext.resources, R.color.white, null))
                val icon = rowView.findViewById<ImageView>(R.id.order_term_icon)
                icon.background = orderIcon
                rowView.findViewById<ImageView>(R.id.order_term_icon).visibility = View.VISIBLE
                rowView.findViewById<LinearLayout>(R.id.order_term_icon_cnt).visibility = View.VISIBLE
                var orderTerm = rowView.findViewById<LinearLayout>(R.id.order_term_icon_cnt)
                // Taps on the icon container are passed to this adapter's onClick.
                orderTerm.setOnClickListener(this)
            }
        }else
        {
            price.setTextColor(Color.parseColor("#768391"))
            rowView.setBackgroundColor(Color.parseColor("#FFFFFF"))
        }

        return rowView
    }

    override fun onClick(p0: View?) {
        when(p0?.id){

        }
    }

    override fun getItem(position: Int): FactorTerm {
        return itemsList[position]
    }
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    override fun getCount(): Int {
        return itemsList.size
    }

    fun updateSelectedFactor(term: FactorTerm) {
        // Replaces the selected term without touching selectedPosition or refreshing the rows, so
        // a highlight appears only if the stored position already holds a term with this code and
        // the rows are later rebuilt.
        selected = term

    }

    /**
     * Choosing the term that is already selected (same code at the same position) clears the
     * selection to an empty FactorTerm. Any other term becomes selected. The position is stored
     * either way.
     */
    fun setSelectedId(term:FactorTerm, selectedPos:Int)
    {
        val prevPosition = selectedPosition
        selectedPosition = selectedPos

        if(term.code == selected.code && selectedPos == prevPosition)
            selected = FactorTerm()
        else
            selected = term

        // Rebuilds the visible rows so the old highlight is removed and the new one is drawn.
        notifyDataSetChanged()
    }
    fun getSelectedTerm() :FactorTerm {
        return selected
    }

    val selectedTerm: FactorTerm
        /**
         * JvmName keeps this getter from clashing on the JVM with getSelectedTerm, which has the
         * same signature.
         */
        @JvmName("selectedTermProperty") get() = getSelectedTerm()
    fun setFilter(filter:String?) {
        // A null filter is stored as an empty string, so filterText is never null.
        if(filter == null)
            filterText = ""
        else
            filterText = filter
    }

    /**
     * Copies newElements into a fresh list, so later changes to the caller's list do not reach the
     * adapter; an empty input leaves itemsList empty because 0..-1 has no steps.
     */
    fun setElements(newElements:ArrayList<FactorTerm>) {
        itemsList = ArrayList()
        for (i in 0..newElements.size-1) {
            itemsList.add(newElements[i])
        }
        notifyDataSetChanged()
    }


}
