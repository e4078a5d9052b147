/*
 * Models a channel as seen by the current user, built from a JSON object. Its optional "user" part
 * fills the profile fields and an AccountAddInfoItem, while top-level keys carry favorite, muted,
 * id and type. Subscription and mute state can be changed afterwards, and getSubscribeToUserJson
 * turns them back into a request object. Department, speciality and key specialties pass through
 * AppManager's translateLocalLocale, so AppManager.instance should exist during construction.
 */
package com.evvara.terramedicum.Models

import android.content.Context
import com.evvara.terramedicum.AppManager
import org.json.JSONObject

class SubscribeChannelItem(infoJson: JSONObject, currContext: Context) {
    var fullName: String = ""
        private set
    var country: String = ""
        private set
    var university: String = ""
        private set
    var department: String = ""
        private set
    var type: String = ""
        private set
    var speciality: String = ""
        private set
    var academicRank: String = ""
        private set
    var keySpeciality: String = ""
        private set

    var id: String = ""
        private set
    var account: AccountAddInfoItem? = null
        private set
    var playedQuiz: Int = 0
    var totalQuiz: Int = 0

    private var subscribed: Boolean = false

    /**
     * Goes through setIsSubscribed, so unsubscribing via the property also sets isMuted.
     */
    var isSubscribed: Boolean
        get() = getIsSubscribed()
        set(value) = setIsSubscribed(value)

    var isMuted: Boolean = false

    init {
        var keySpecial: String = ""
        var userData: JSONObject
        if (infoJson.has("user")) {
            userData = infoJson.getJSONObject("user")
            account = AccountAddInfoItem(userData, currContext)
            if (userData.has("id")) {
                id = userData.getString("id")
            }
            if (userData.has("fullName")) {
                fullName = userData.getString("fullName")
            }
            if (userData.has("played_quiz")) {
                playedQuiz = userData.getInt("played_quiz")
            }
            if (userData.has("total_quiz")) {
                totalQuiz = userData.getInt("total_quiz")
            }

            if (userData.has("academic_rank")) {
                academicRank = userData.getString("academic_rank")
            }
            if (userData.has("key_specialties")) {
                val keySpecialitiesJSON = userData.getJSONArray("key_specialties")
                for (i in 0..keySpecialitiesJSON.length()-1) {
                    val curSpecial = keySpecialitiesJSON.get(i) as JSONObject
                    // Each key specialty's "text" is translated and joined with ", ", so two
                    // entries give "A, B". A missing "text" key throws JSONException.
                    val currValue: String? = AppManager.instance?.translateLocalLocale(curSpecial.getString("text"))
                    if (keySpecial.length > 0) {
                        keySpecial += ", "
                    }
                    keySpecial += currValue
                }
                keySpeciality = keySpecial
            }


            if (userData.has("country")) {
                country = userData.getString("country")
            }
            if (userData.has("university")) {
                university = userData.getString("university")
            }
            if (userData.has("department")) {
                // Here a null translation, or no AppManager instance, throws NullPointerException
                // and aborts construction.
                department = AppManager.instance?.translateLocalLocale(userData.getString("department")) ?: throw (NullPointerException())
            }
            if (userData.has("speciality")) {
                speciality = AppManager.instance?.translateLocalLocale((userData.getString("speciality"))) ?: throw (NullPointerException())
            }
        }


        if (infoJson.has("favorite")) {
            // Only the exact string "1" counts as true; "0", "true" or any other value gives
            // false.
            subscribed = infoJson.getString("favorite") == "1"
        }
        if (infoJson.has("muted")) {
            isMuted = infoJson.getString("muted") == "1"
        }

        // A top-level id overrides the user id read above.
        if (infoJson.has("id")) {
            id = infoJson.getString("id")
        }
        if (infoJson.has("type")) {
            type = infoJson.getString("type")
        }
    }

    fun getIsSubscribed(): Boolean {
        return subscribed
    }

    fun setIsSubscribed(tmp: Boolean) {
        // Unsubscribing forces isMuted to true; subscribing leaves the mute flag as it was.
        if (!tmp) {
            isMuted = true
        }
        subscribed = tmp
    }

    fun getIsMuted(): Boolean {
        return isMuted
    }

    fun setIsMuted(tmp: Boolean) {
        isMuted = tmp
    }

    fun getSubscribeToUserJson(): JSONObject {
        val subscribeToUserJSON = JSONObject()
        subscribeToUserJSON.put("channel_id", id)
        // Muted maps to notifications "1" and unmuted to "0", but when not subscribed both
        // favorite and notifications are sent as "0" whatever isMuted is. For example, subscribed
        // and muted gives favorite "1" and notifications "1".
        if (isMuted) {
            subscribeToUserJSON.put("notifications", "1")
        } else {
            subscribeToUserJSON.put("notifications", "0")
        }
        if (isSubscribed) {
            subscribeToUserJSON.put("favorite", "1")
        } else {
            subscribeToUserJSON.put("favorite", "0")
            subscribeToUserJSON.put("notifications", "0")
        }
        return subscribeToUserJSON
    }

    val subscribeToUserJson: JSONObject
        @JvmName("subscribeToUserJsonProperty") get() = getSubscribeToUserJson()

    /**
     * Explicit accessors, renamed on the JVM so they do not clash with the generated property
     * getters of the same name.
     */
    @JvmName("getIdAccessor")
    fun getId() = id

    @JvmName("getTypeAccessor")
    fun getType() = type

    @JvmName("getFullNameAccessor")
    fun getFullName() = fullName
}
