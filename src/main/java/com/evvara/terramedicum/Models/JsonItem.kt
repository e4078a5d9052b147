/*
 * Models one selectable list entry with display text, a raw label, an optional image key and a
 * country. The JSON constructor localises the display text only when the selectedLanguages
 * preference is "_RU". currLabel always holds the raw "text" value, so "text" must exist or
 * getString throws. The text-only constructor fills just currText and currMode.
 */
package com.evvara.terramedicum.Models

import com.evvara.terramedicum.AppManager

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class JsonItem {
    var selected: Boolean = false
    var currText: String = ""
    var currLabel: String = ""
    var currImage: String = ""
    var currMode: String = ""
    var currCountry: String = ""

    //MARK: Initialization
    @Throws(JSONException::class)
    constructor(obj: JSONObject, mode: String) {
        currMode = mode
        // Example: with "_RU" set and a "text_RU" key present, currText comes from that key. In
        // every other case it comes from "text".
        if (AppManager.prefs.selectedLanguages == "_RU") {
            if (obj.has("text" + AppManager.prefs.selectedLanguages)) {
                currText = obj.getString("text" + AppManager.prefs.selectedLanguages)
            } else {
                currText = obj.getString("text")
            }
        } else {
            currText = obj.getString("text")
        }
        currLabel = obj.getString("text")
        if (mode == "key_specialties") {
            // The image key comes from the label. Spaces become underscores, commas are dropped
            // and the result is lowercased, so "Heart, Lungs" becomes "heart_lungs".
            currImage = currLabel.replace(" ", "_").replace(",", "").lowercase(Locale.getDefault())
        }
        if (obj.has("country")) {
            currCountry = obj.getString("country")
        }
    }

    /**
     * The label, image and country stay "", and selected stays false.
     */
    constructor(txt: String, mode: String) {
        currMode = mode
        currText = txt
    }

    fun getText():String {
        return currText
    }

    fun getLabel():String {
        return currLabel
    }

    fun getImage():String {
        return currImage
    }

    fun getCountry():String {
        return currCountry
    }

    fun getIsSelected():Boolean {
        return selected
    }

    fun setIsSelected(currVal: Boolean) {
        selected = currVal
    }

    /**
     * These JvmName-renamed properties give property syntax without clashing with the explicit
     * getter methods.
     */
    val text: String
        @JvmName("textProperty") get() = getText()

    val label: String
        @JvmName("labelProperty") get() = getLabel()

    val image: String
        @JvmName("imageProperty") get() = getImage()

    val country: String
        @JvmName("countryProperty") get() = getCountry()

    /**
     * This reads and writes the same selected field as the getter and setter methods.
     */
    var isSelected: Boolean
        @JvmName("isSelectedProperty") get() = getIsSelected()
        @JvmName("isSelectedProperty") set(value) = setIsSelected(value)
}
