/*
 * Reads the "country" and "point" strings from a JSON object into fields that stay empty when a
 * key is missing.
 */
package com.evvara.terramedicum.Models

import org.json.JSONObject

class CountryItem(infoJson: JSONObject) {

    var country = ""
        /**
         * The JVM getter is renamed so it does not clash with getCountry() below; point is handled
         * the same way.
         */
        @JvmName("countryProperty") get
    var point = ""
        @JvmName("pointProperty") get

    init {
        if (infoJson.has("country")) {
            country = infoJson.getString("country")
        }
        if (infoJson.has("point")) {
            point = infoJson.getString("point")
        }
    }
    fun getCountry(): String {
        return country
    }

    fun getPoint(): String {
        return point
    }

}
