/*
 * Binds the rows of a Cursor into factor_item views. For each row it builds a FactorTerm from the
 * cursor and the current filter text, then shows its description, its price and an HTML title with
 * a findings count appended. One FactorTerm is kept as the selection; the row whose id matches it
 * gets a blue background and black price text, and the others get white with grey price text.
 * setSelectedId toggles that selection and triggers a redraw, while updateSelectedFactor and
 * setFilter only change state, so their effect shows at the next bind.
 */
package com.evvara.terramedicum.Utils.Adapters

import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter

import androidx.core.text.HtmlCompat

import com.evvara.terramedicum.Models.FactorTerm
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

class FactorsListAdapter(context: Context, cursor: Cursor) : CursorAdapter(context, cursor, 0){
    private var selected = FactorTerm()
    private var filterText: String = ""

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        var view = LayoutInflater.from(context).inflate(R.layout.factor_item, parent, false)
        return view
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        // The term is rebuilt from the cursor's current row on every bind, so a new filterText
        // only affects rows bound after setFilter.
        var term = FactorTerm(cursor, filterText)

        // The tag lets click handlers read back the row's FactorTerm without going through the
        // cursor.
        view.setTag(R.id.term_factor_tag, term)

        val description = view.findViewById<MuliRegularTextView>(R.id.curritemdesc)
        val desc = term.getShowDescription()
        if(desc.length > 0){
            description.visibility = View.VISIBLE
            description.text = desc
        } else {
            description.visibility = View.GONE
        }

        val price = term.getPrice()
        val priceView = view.findViewById<MuliRegularTextView>(R.id.curritemprice)
        // A price of zero or less hides the view; otherwise the number is concatenated
        // unformatted, e.g. 12.5 becomes "$12.5".
        if(price > 0){
            priceView.visibility = View.VISIBLE
            priceView.text = "$"+price
        } else {
            priceView.visibility = View.GONE
        }

        var title = term.getShowText()
        if(term.findingsCount > 0){
            // The title is parsed as HTML, so a term with findingsCount 3 gets " +3 " and the
            // findings string appended in blue.
            title += "<font color='#007BFF'> +"+term.findingsCount+" "+context.getString(R.string.findings)+"</font>"
        }
        view.findViewById<MuliRegularTextView>(R.id.curritemtitle).text = HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY)

        if(term.getId() == selected.getId()){
            priceView.setTextColor(Color.parseColor("#000000"))
            view.setBackgroundColor(Color.parseColor("#007BFF"))
        }
        else {
            priceView.setTextColor(Color.parseColor("#768391"))
            view.setBackgroundColor(Color.parseColor("#FFFFFF"))
        }
    }

    fun updateSelectedFactor(term: FactorTerm){
        selected = term
    }

    /**
     * Passing the already selected id resets to a blank FactorTerm, which deselects it;
     * notifyDataSetChanged rebinds the visible rows so the highlight moves.
     */
    fun setSelectedId(term: FactorTerm) {
        if(term.getId() == selected.getId()){
            selected = FactorTerm()
        } else {
            selected = term
        }
        notifyDataSetChanged()
    }

    fun getSelectedTerm(): FactorTerm {
        return selected
    }

    /**
     * Null becomes an empty string, so FactorTerm always receives a non-null filter.
     */
    fun setFilter(filter: String?) {
        if(filter == null) {
            filterText = ""
        } else {
            filterText = filter
        }
    }
}
