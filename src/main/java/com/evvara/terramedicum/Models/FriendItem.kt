/*
 * Holds one contact's profile read from a JSON object. The init block copies each key it finds
 * into its field, and a missing key leaves the field as "" or false. Values are read with
 * getString, so numbers also arrive as text, and a JSONException from any read leaves the
 * constructor to the caller. Only the mute flag has its own parsing rule.
 */
package com.evvara.terramedicum.Models

import org.json.JSONException
import org.json.JSONObject

class FriendItem @Throws(JSONException::class) constructor(infoJson:JSONObject) {
    var level:String = ""
        private set
    var points:String = ""
        private set
    var email:String = ""
        private set
    /**
     * Unlike the other fields, this has a public setter, so callers can change the mute state
     * after parsing.
     */
    var isMuted:Boolean = false
    var fullName:String = ""
        private set
    var country:String = ""
        private set
    /**
     * This field is private and is read only through getCountryOfUniversity.
     */
    private var country_of_university:String = ""
    var speciality:String = ""
        private set
    var university:String = ""
        private set
    var id:String = ""
        private set
    var selfPoints:String = ""
        private set
    var opponentPoints:String = ""
        private set

    //MARK: Initialization
    init {
        if (infoJson.has("level")) {
            level = infoJson.getString("level")
        }
        if (infoJson.has("points")) {
            points = infoJson.getString("points")
        }
        if (infoJson.has("email")) {
            email = infoJson.getString("email")
        }
        // The checks short-circuit in order, so getInt runs only when the key exists and its text
        // is non-empty and not the literal "null". For example, 1 or "1" mutes the contact and "0"
        // leaves it unmuted, but "abc" makes getInt throw out of the constructor.
        if (infoJson.has("contact_muted") && (infoJson.getString("contact_muted") ?: "").length > 0 && infoJson.getString("contact_muted") != "null" && infoJson.getInt("contact_muted") == 1) {
            isMuted = true
        }
        if (infoJson.has("fullName")) {
            fullName = infoJson.getString("fullName")
        }
        if (infoJson.has("country")) {
            country = infoJson.getString("country")
        }
        if (infoJson.has("country_of_university")) {
            country_of_university = infoJson.getString("country_of_university")
        }
        if (infoJson.has("speciality")) {
            speciality = infoJson.getString("speciality")
        }
        if (infoJson.has("university")) {
            university = infoJson.getString("university")
        }
        if (infoJson.has("id")) {
            id = infoJson.getString("id")
        }
        if (infoJson.has("selfPoints")) {
            selfPoints = infoJson.getString("selfPoints")
        }
        if (infoJson.has("opponentPoints")) {
            opponentPoints = infoJson.getString("opponentPoints")
        }
    }

    //MARK: Public methods
    public fun getCountryOfUniversity(): String {
        return country_of_university
    }

    public fun getIsMuted(): Boolean {
        return isMuted
    }

}
