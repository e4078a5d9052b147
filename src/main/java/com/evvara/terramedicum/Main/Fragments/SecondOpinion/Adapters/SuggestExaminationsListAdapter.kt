/*
 * Lists examination suggestions held as JSON objects. Each row shows the object's showName with
 * every word of the current search text rendered in bold through HTML. setSearchedText only stores
 * the text and does not refresh rows, so callers need to trigger a redraw for it to show.
 * setElements swaps in a new list and notifies the view.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import androidx.core.text.HtmlCompat

import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

import org.json.JSONObject

class SuggestExaminationsListAdapter(private val context: Activity, private var itemsList : ArrayList<JSONObject>) : ArrayAdapter<JSONObject>(context,
    R.layout.diagnose_item,
    itemsList), View.OnClickListener {
    var  tempItemsList: MutableList<JSONObject> = itemsList.toMutableList()
    var  searchedText = ""

    /**
     * The explicit JVM name keeps this method from clashing with the setter Kotlin generates for
     * the searchedText property, which has the same signature.
     */
    @JvmName("setSearchedTextAccessor")
    fun setSearchedText(value: String) {
        searchedText = value
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {

        val inflater = context.layoutInflater
        val item = this.itemsList[position]
        val rowView = inflater.inflate(R.layout.suggest_examination_item, null, true)

        val examinationItemText =
                rowView.findViewById(R.id.suggest_examination_from_db_text) as MuliRegularTextView

        // org.json getString throws if showName is absent, so every element must carry that key.
        var string_wth_bolded = item.getString("showName")
        // Words are split on single spaces. For a search of "blood test", the name "Blood Test
        // Panel" becomes "<b>blood</b> <b>test</b> Panel": matching ignores case, but each match
        // is replaced by the searched word as typed.
        val search_words = searchedText.split(" ")
        // Each searched word is shown in bold in the displayed name
        for (coincidence in search_words) {
            string_wth_bolded = string_wth_bolded.replace(coincidence, "<b>"+coincidence+"</b>", true)

            var nameContainerText = this.itemsList[position].getString("name")
            nameContainerText = nameContainerText.replace(coincidence, coincidence, true)
            this.itemsList[position].put("name", nameContainerText)
            this.itemsList[position] = this.itemsList[position]
        }

        // Legacy HTML mode turns the inserted b tags into bold spans in the displayed text.
        examinationItemText.text = HtmlCompat.fromHtml(string_wth_bolded, HtmlCompat.FROM_HTML_MODE_LEGACY)

        return rowView
    }


    override fun onClick(v: View?) {

        when (v?.id) {

        }
    }

    override fun getItem(position: Int): JSONObject? {
        return this.itemsList[position]
    }

    override fun getCount(): Int {
        return this.itemsList.size
    }

    /**
     * Elements are copied into a fresh list, so the adapter no longer shares the caller's list.
     * getCount and getItem read this field, not the list held by the ArrayAdapter base.
     */
    fun setElements(newElements: ArrayList<JSONObject>) {
        this.itemsList = ArrayList<JSONObject>()
        for (indx in newElements.indices) {

            this.itemsList.add(newElements[indx])
        }
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
