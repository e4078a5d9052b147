/*
 * Holds one opponent's name, id, country, university and played count read from JSON, each left at
 * its default when the key is missing, plus a selected flag that callers can change. Explicit
 * getter functions mirror each property under separate JVM names so that they do not clash with
 * the generated property getters.
 */
package com.evvara.terramedicum.Models

import org.json.JSONObject

class OppenentItem(obj: JSONObject) {
    var fullName = ""
        private set
    var id = ""
        private set
    var country = ""
        private set
    var university = ""
        private set
    var played = 0
        private set
    /**
     * selected is never read from JSON: it starts false and has a public setter, so it carries
     * only local choice state.
     */
    var selected = false

    init {
        if (obj.has("fullName")) {
            this.fullName = obj.getString("fullName")
        }
        if (obj.has("id")) {
            this.id = obj.getString("id")
        }
        if (obj.has("country")) {
            this.country = obj.getString("country")
        }
        if (obj.has("university")) {
            this.university = obj.getString("university")
        }
        if (obj.has("played")) {
            // getInt throws if played is present but cannot be read as a number.
            this.played = obj.getInt("played")
        }
    }

    @JvmName("getFullNameAccessor")
    fun getFullName() = fullName

    @JvmName("getIdAccessor")
    fun getId() = id

    @JvmName("getCountryAccessor")
    fun getCountry() = country

    @JvmName("getUniversityAccessor")
    fun getUniversity() = university

    @JvmName("getPlayedAccessor")
    fun getPlayed() = played

    @JvmName("getSelectedAccessor")
    fun getSelected() = selected
}
