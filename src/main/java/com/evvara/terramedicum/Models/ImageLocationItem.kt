/*
 * Pairs an id and text read from JSON with a list of image indices that callers add and remove one
 * at a time.
 */
package com.evvara.terramedicum.Models

import org.json.JSONException
import org.json.JSONObject

class ImageLocationItem {
    public var text: String = ""
        private set
    public var id: String = ""
        private set
    /**
     * Duplicates are allowed because setImageIndex adds without checking.
     */
    public val imageIndex: ArrayList<Int> = arrayListOf()

    //MARK: Initialization
    @Throws(JSONException::class)
    constructor(currInfo: JSONObject) {
        if (currInfo.has("id")) {
            id = currInfo.getString("id")
        }
        if (currInfo.has("text")) {
            text = currInfo.getString("text")
        }
    }

    //MARK: Public methods
    public fun setImageIndex(tmp: Int) {
        imageIndex.add(tmp)
    }

    public fun unsetImageIndex(tmp: Int) {
        // This removes only the first occurrence: [2, 5, 2] unset 2 gives [5, 2]. An absent value
        // leaves the list unchanged.
        if (imageIndex.indexOf(tmp) != -1) {
            imageIndex.removeAt(imageIndex.indexOf(tmp))
        }
    }

    @JvmName("getImageIndexAccessor")
    public fun getImageIndex() = imageIndex
}
