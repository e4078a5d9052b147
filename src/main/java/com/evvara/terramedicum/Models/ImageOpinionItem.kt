/*
 * Pairs an image name with a list of findings. The JSON constructor parses the "factors" array
 * into ImageOpinionFindingItem objects, and the second constructor takes a list directly.
 * getDataString turns the list back into a JSON array string through each finding's getJson.
 */
package com.evvara.terramedicum.Models

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ImageOpinionItem {
    public var image: String = ""
        private set
    public var data: ArrayList<ImageOpinionFindingItem> = arrayListOf()

    //MARK: Initialization
    @Throws(JSONException::class)
    constructor(currInfo: JSONObject) {
        if (currInfo.has("image")) {
            image = currInfo.getString("image")
        }
        // The length check skips an empty "factors" string. A non-empty value that is not an array
        // makes getJSONArray throw.
        if (currInfo.has("factors") && (currInfo.getString("factors") ?: "").length > 0) {
            val tmpData: JSONArray = currInfo.getJSONArray("factors")
            // For an empty array, 0..-1 is an empty range, so no findings are added.
            for (j in 0..(tmpData.length() - 1)) {
                // Each element must be a JSON object, or the cast throws.
                val currData: JSONObject = tmpData.get(j) as JSONObject
                val opinionFindingItem = ImageOpinionFindingItem(currData)
                data.add(opinionFindingItem)
            }
        }
    }

    constructor(currImage: String, currData: ArrayList<ImageOpinionFindingItem>? = null) {
        image = currImage
        if (currData != null) {
            // The caller's list is stored itself, not copied, so later changes to it show up here.
            data = currData
        }
    }

    //MARK: Public methods
    public fun getDataString(): String {
        var json: JSONArray = JSONArray()
        if (data.size > 0) {
            for (i in data.indices) {
                json.put(data[i].getJson())
            }
        }
        // An empty list gives "[]".
        return json.toString()
    }

    /**
     * JvmName avoids a JVM signature clash with the property getters.
     */
    @JvmName("getImageAccessor")
    public fun getImage() = image

    @JvmName("getDataAccessor")
    public fun getData() = data

    @JvmName("setDataAccessor")
    public fun setData(value: ArrayList<ImageOpinionFindingItem>) {
        data = value
    }
}
