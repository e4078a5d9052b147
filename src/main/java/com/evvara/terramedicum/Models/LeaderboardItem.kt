/*
 * Represents one leaderboard row, with its name, points as score, rank and id read from JSON. A
 * row whose "empty" value is 1 is a placeholder with no account info. Every other row also passes
 * the same JSON and context to AccountAddInfoItem. getName shows "Guest User" when no name was
 * given.
 */
package com.evvara.terramedicum.Models

import android.content.Context

import org.json.JSONException
import org.json.JSONObject

class LeaderboardItem @Throws(JSONException::class) constructor(infoJson:JSONObject, currContext: Context) {
    private var currName:String = ""
    var score:String = ""
        private set
    var rank:String = ""
        private set
    var id:String = ""
        private set
    /**
     * This has a public setter, unlike the parsed fields.
     */
    var isEmpty:Boolean = false
    /**
     * This stays null only for placeholder rows.
     */
    private var account:AccountAddInfoItem? = null

    //MARK: Initialization
    init {
        if (infoJson.has("fullName")) {
            currName = infoJson.getString("fullName")
        }
        if (infoJson.has("points")) {
            score = infoJson.getString("points")
        }
        if (infoJson.has("rank")) {
            rank = infoJson.getString("rank")
        }
        if (infoJson.has("id")) {
            id = infoJson.getString("id")
        }
        // "empty" is read with getInt, so a non-numeric value throws. Any number other than 1
        // counts as a real row.
        if (infoJson.has("empty")) {
            if (infoJson.getInt("empty") == 1) {
                isEmpty = true
            } else {
                account = AccountAddInfoItem(infoJson, currContext)
            }
        } else {
            account = AccountAddInfoItem(infoJson, currContext)
        }
    }

    //MARK: Public methods
    public fun getName(): String {
        // A missing or blank "fullName" gives "Guest User".
        if (currName.isNotEmpty()) {
            return currName
        } else {
            return "Guest User"
        }
    }

    public fun getIsEmpty(): Boolean {
        return isEmpty
    }

    public fun getAccountInfo(): AccountAddInfoItem? {
        return account
    }

    val name: String
        @JvmName("nameProperty") get() = getName()

    val accountInfo: AccountAddInfoItem?
        @JvmName("accountInfoProperty") get() = getAccountInfo()
}
