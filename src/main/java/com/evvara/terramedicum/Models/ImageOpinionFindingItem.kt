/*
 * Represents a finding with a code, name and factor code, built either from JSON or from a
 * database cursor row. Both constructors keep name as plain text. The cursor constructor can also
 * build showText, a copy of name with search-term matches wrapped in <b> tags for display. getJson
 * writes back only code, name and factorCode, so the highlighting never leaves the object.
 */
package com.evvara.terramedicum.Models

import android.database.Cursor

import org.json.JSONException
import org.json.JSONObject

class ImageOpinionFindingItem {

    //MARK: VARIABLES
    public var code: String = ""
        private set
    public var name: String = ""
        private set
    /**
     * This equals name unless the cursor constructor added highlight tags.
     */
    private var showText: String = ""
    public var factorCode = ""
        private set

    //MARK: Initialization
    @Throws(JSONException::class)
    constructor(currData: JSONObject) {
        if (currData.has("code")) {
            code = currData.getString("code")
        }
        if (currData.has("name")) {
            name = currData.getString("name")
            showText = name
        }
        if (currData.has("factorCode")) {
            factorCode = currData.getString("factorCode")
        }
    }

    //FOR SEARCH: wraps every match of the filter words in <b></b>
    constructor(cursor: Cursor, filter: String = "") {
        // getColumnIndexOrThrow throws if the row has no column with this name.
        code = cursor.getString(cursor.getColumnIndexOrThrow("code"))
        name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
        showText = name
        factorCode = cursor.getString(cursor.getColumnIndexOrThrow("factorCode"))

        if (filter.length > 0) {
            // The trimmed filter is split on single spaces, and each word is highlighted
            // separately.
            val filterString = filter.trim()
            val searchArray= filterString.split(" ")

            for (i in searchArray.indices) {
                // Matching ignores case.
                if (showText.indexOf(searchArray[i], 0, true) >= 0) {
                    val tmpSubSearchArray= searchArray[i].split(" ")
                    for (j in tmpSubSearchArray.indices) {
                        var startIndex = showText.indexOf(tmpSubSearchArray[j], 0, true)
                        while (startIndex >= 0) {
                            // The matched text is taken from showText itself, so the original case
                            // is kept inside the tags.
                            val tmpStringTarget = showText.substring(startIndex, startIndex + tmpSubSearchArray[j].length)
                            val tmpStringNew = "<b>$tmpStringTarget</b>"
                            showText = showText.replaceRange(startIndex, startIndex + tmpSubSearchArray[j].length, tmpStringNew)
                            // The search resumes after the tagged match, so the same occurrence is
                            // not found and wrapped again.
                            startIndex = showText.indexOf(tmpSubSearchArray[j], startIndex + tmpSubSearchArray[j].length + 8, true)
                        }
                    }
                }
            }
        }
    }

    //MARK: Public methods
    fun getText():String {
        return name
    }

    fun getShowText():String {
        return showText
    }

    fun getId(): String {
        return code
    }

    /**
     * Builds a fresh object on each call and leaves out showText.
     */
    fun getJson(): JSONObject {
        val json = JSONObject()
        json.put("code", code)
        json.put("name", name)
        json.put("factorCode", factorCode)
        return json
    }

    /**
     * JvmName renames the generated getters, which would otherwise clash on the JVM with getText()
     * and getId().
     */
    val text: String
        @JvmName("textProperty") get() = getText()

    val id: String
        @JvmName("idProperty") get() = getId()
}
