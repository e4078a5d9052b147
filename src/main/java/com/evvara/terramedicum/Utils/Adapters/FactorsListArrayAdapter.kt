/*
 * Builds list rows for FactorTerm items held in an in-memory list. A row takes one of three forms:
 * an empty-state row, a simple panel row with panel text and a forward arrow, or a normal row with
 * description, price and an HTML title. The selection is a pair of a term and a position, and a
 * row is highlighted only when both its code and its position match. A highlighted row that has
 * findings shows a tinted icon container wired to this adapter's onClick, which opens the findings
 * popup on the parent fragment. setElements replaces the list and redraws, and setSelectedId also
 * redraws, while updateSelectedFactor and setFilter only change state.
 */
package com.evvara.terramedicum.Utils.Adapters

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.FactorTerm
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.fragments.FactorsListFragment

class FactorsListArrayAdapter(private val context: Activity, var itemsList: ArrayList<FactorTerm>, var currContext: Context, var parentFragment: FactorsListFragment? = null)
    : ArrayAdapter<FactorTerm>(context,R.layout.diagnose_item, itemsList), View.OnClickListener {

    /**
     * A copy of the list passed at construction; setElements does not update it.
     */
    var tempItemsList = itemsList.toMutableList()
    private var selected = FactorTerm()
    private var filterText: String = ""
    /**
     * -1 matches no row, so nothing is highlighted until setSelectedId is called.
     */
    private var selectedPosition: Int = -1

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        // A new row is inflated on every call and the recycled view is ignored, so no visibility
        // or colour carries over from an earlier row.
        val rowView: View = inflater.inflate(R.layout.factor_item, null, true)
        val term = itemsList.get(position) as FactorTerm

        // The marker row appended by setElements hides the title and shows the empty-state layout,
        // then still passes through the normal binding below.
        if(term.isEmpty()){
            val title = rowView.findViewById<MuliRegularTextView>(R.id.curritemtitle)
            title.visibility = View.GONE
            val emptyState = rowView.findViewById<LinearLayout>(R.id.curr_list_empty_fragment)
            emptyState.visibility = View.VISIBLE
        }

        // Simple panels return early, so they never get a description, a price or the selection
        // highlight.
        if(term.isSimplePanel()){
            val simplePanel = rowView.findViewById<MuliRegularTextView>(R.id.simple_panel_descritpin)
            simplePanel.text = term.getPanelInfo()?.text
            val currTitle = rowView.findViewById<MuliRegularTextView>(R.id.curritemtitle)
            currTitle.visibility = View.GONE
            simplePanel.visibility = View.VISIBLE
            val arrow = rowView.findViewById<ImageView>(R.id.simple_panel_forward_arrow)
            arrow.visibility = View.VISIBLE
            rowView.setTag(R.id.term_factor_tag, term)
            return rowView
        }

        rowView.setTag(R.id.term_factor_tag, term)

        val description = rowView.findViewById<MuliRegularTextView>(R.id.curritemdesc)
        // "|" separators are shown as commas, e.g. "a|b" becomes "a, b".
        val desc = term.getShowDescription().replace("|",", ")
        // The description shows only if it is non-empty, the term is not a found order, and its
        // plain text differs from the title's plain text once HTML is stripped, so the same text
        // is not shown twice.
        if(desc.length > 0 && !term.getIsFoundOrder()
            && HtmlCompat.fromHtml(term.getShowText(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString() != HtmlCompat.fromHtml(desc, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()) {
            description.visibility = View.VISIBLE

            description.text = desc
        } else {
            description.visibility = View.GONE
            // When the description is hidden, a type "4" term with a non-empty knownAs shows
            // knownAs in that slot instead.
            if(term.knownAs.length > 0 && term.getType() == "4"){ //knownAs
                description.visibility = View.VISIBLE
                description.text = term.knownAs
            }
        }

        val price = term.getPrice()
        val priceView = rowView.findViewById<MuliRegularTextView>(R.id.curritemprice)
        if(price > 0){
            priceView.visibility = View.VISIBLE
            // The displayed amount is formatted by AppManager's roundOffDecimal and is not the raw
            // float.
            priceView.text = "$"+AppManager.instance?.roundOffDecimal(term.getPrice())
        } else {
            priceView.visibility = View.GONE
        }

        var title = term.getShowText()
        if(term.findingsCount > 0){
            val

            // The findings suffix is white on the selected row, which has a blue background, and
            // blue on every other row.
            color = if(term.code == selected.code && selectedPosition == position) {
                "FFFFFF"} else {
                "007BFF"
            }

            title += "<font color='#${color}'> +"+term.findingsCount+" "+context.getString(R.string.findings)+"</font>"
        }

        rowView.findViewById<MuliRegularTextView>(R.id.curritemtitle).text = HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY)

        // Both code and position must match, so another row with the same code at a different
        // position stays unhighlighted.
        if(term.code == selected.code && selectedPosition == position){
            priceView.setTextColor(Color.parseColor("#FFFFFF"))
            rowView.setBackgroundColor(Color.parseColor("#007BFF"))

            rowView.findViewById<MuliRegularTextView>(R.id.curritemdesc).setTextColor(Color.parseColor("#FFFFFF"))
            rowView.findViewById<MuliRegularTextView>(R.id.curritemtitle).setTextColor(Color.parseColor("#FFFFFF"))

            if(term.findingsCount > 0){
                val res = currContext.resources;
                val ic: Drawable? = AppCompatResources.getDrawable(currContext, R.drawable.icon_list);
                // wrap and mutate give a separate drawable, so the white tint does not change
                // other users of icon_list.
                val tintedIcon = DrawableCompat.wrap(ic!!).mutate()
                DrawableCompat.setTint(tintedIcon, ResourcesCompat.getColor(res, R.color.white, null))
                rowView.findViewById<ImageView>(R.id.order_term_icon).background = tintedIcon

                rowView.findViewById<ImageView>(R.id.order_term_icon).visibility = View.VISIBLE
                rowView.findViewById<LinearLayout>(R.id.order_term_icon_cnt).visibility = View.VISIBLE
                // Only the highlighted row gets this listener, so onClick can use `selected` in
                // place of this row's term.
                rowView.findViewById<LinearLayout>(R.id.order_term_icon_cnt).setOnClickListener(this)
            }
        }
        else {
            priceView.setTextColor(Color.parseColor("#768391"))
            rowView.setBackgroundColor(Color.parseColor("#FFFFFF"))
        }

        // This runs after the selection colours, so a zero-price title is grey even on a
        // highlighted row.
        if(term.getPrice() == 0f){
            rowView.findViewById<MuliRegularTextView>(R.id.curritemtitle).setTextColor(Color.parseColor("#768391"))
        }

        return rowView
    }

    override fun onClick(p0: View?) {
        // A blank selection has an empty code, so clicks are ignored when nothing is selected.
        if (p0?.id == R.id.order_term_icon_cnt && selected.code.length > 0) {
            parentFragment?.openOrderFindingsPopup(selected);
        }
    }

    override fun getItem(position: Int): FactorTerm {
        return itemsList[position]
    }

    /**
     * Ids are just positions, so they change when setElements reorders or replaces items.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    fun updateSelectedFactor(term: FactorTerm){
        selected = term
    }

    /**
     * The same code at the same position toggles the selection off; the position is stored either
     * way.
     */
    fun setSelectedId(term: FactorTerm, selectedPos: Int) {
        // The old position is saved before the overwrite so the toggle test can compare against
        // it. For example, tapping position 2 twice selects the term and then clears it, with
        // selectedPosition left at 2.
        val prevPosition = selectedPosition
        selectedPosition = selectedPos

        if(term.code == selected.code && selectedPos == prevPosition){
            selected = FactorTerm()
        } else {
            selected = term
        }
        notifyDataSetChanged()
    }

    fun getSelectedTerm(): FactorTerm {
        return selected
    }

    fun setFilter(filter: String?) {
        if(filter == null) {
            filterText = ""
        } else {
            filterText = filter
        }
    }

    fun setElements(newElements: ArrayList<FactorTerm>){
        // getCount and getItem are overridden to read itemsList, so the rebuilt list is what the
        // view shows.
        itemsList = ArrayList()
        for(i in 0 .. (newElements.size - 1)){
            itemsList.add(newElements[i])
        }

        // With 11 items the view shows 12 rows, the last being the empty-state marker; with 10 or
        // fewer items no marker is added.
        if(itemsList.size > 10){
            var emptyPanel = FactorTerm()
            emptyPanel.setEmpty(true)
            itemsList.add(emptyPanel)
        }

        notifyDataSetChanged()
    }
}
