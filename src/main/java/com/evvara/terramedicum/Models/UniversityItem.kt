/*
 * Holds a country, university and point taken from a JSON object. Each key is optional: a value is
 * read only after has() finds its key, so a missing key leaves that field as an empty string.
 */
package com.evvara.terramedicum.Models

import org.json.JSONObject

class UniversityItem {

    var country: String = ""
        private set
    var university: String = ""
        private set
    var point: String = ""
        private set

    constructor(infoJson: JSONObject) {
        this.country = ""
        this.university = ""
        this.point = ""

        if (infoJson.has("country")) {
            this.country = infoJson.getString("country")
        }
        if (infoJson.has("university")) {
            this.university = infoJson.getString("university")
        }
        if (infoJson.has("point")) {
            this.point = infoJson.getString("point")
        }
    }

}
