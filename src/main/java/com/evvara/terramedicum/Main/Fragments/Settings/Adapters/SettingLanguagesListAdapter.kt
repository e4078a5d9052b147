/*
 * Shows a list of languages, each a JSON object whose "text" fills the row label and whose "code"
 * is compared with selectedCode to mark the matching row with a visible icon. The selection starts
 * from the saved preference and is read only while rows are drawn, so callers change it through
 * setSelectedCode and then refresh the list.
 */
package com.evvara.terramedicum.Main.Fragments.Settings.Adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import org.json.JSONObject

class SettingLanguagesListAdapter(
    private val context: Activity,
    private var itemsList: ArrayList<JSONObject>,
) : ArrayAdapter<JSONObject?>(
    context, R.layout.diagnose_item, itemsList
) {
    /**
     * Throws at construction if the stored preference is null, because of the !! assertion.
     */
    var selectedCode: String = AppManager.prefs.selectedLanguages!!

    /**
     * Renamed on the JVM so this function does not clash with the setter Kotlin generates for
     * selectedCode.
     */
    @JvmName("setSelectedCodeAccessor")
    fun setSelectedCode(value: String) {
        selectedCode = value
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.account_languages_item, null, true)
        val lngTxt = rowView.findViewById<View>(R.id.account_language_item_text) as StandartRegularTextView
        val item = itemsList[position]
        lngTxt.text = item.getString("text")
        if (selectedCode == item.getString("code")) {
            val selectedIcon = rowView.findViewById<View>(R.id.account_language_item_selected) as ImageView
            selectedIcon.visibility = View.VISIBLE
        }
        return rowView
    }

    override fun getItem(position: Int): JSONObject? {
        return itemsList[position]
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
