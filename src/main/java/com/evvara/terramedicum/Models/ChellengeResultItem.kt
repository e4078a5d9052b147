/*
 * Turns a challenge result into display strings for the player and an opponent. The constructor
 * reads two JSON objects: obj carries the match outcome and the opponent's answer, cost, question
 * count and identity, while yourObj carries the player's own status, price and questions. Every
 * field starts at a default ("" or "0.00") and is overwritten only when its key is present. The
 * getCurr* methods, and the curr* properties that call them, return these fields unchanged.
 */
package com.evvara.terramedicum.Models

import com.evvara.terramedicum.AppManager

import org.json.JSONObject

class ChellengeResultItem(obj: JSONObject, yourObj: JSONObject) {

    var yourResultStatus = ""
    var yourAnswer = ""
    var yourCost = "0.00"
    var yourFindingsCount = ""

    var opponentResultStatus = ""
    var opponentAnswer = ""
    var opponentName = ""
    var opponentId = ""
    var opponentCost = "0.00"
    var opponentFindingsCount = ""

    init {
        if (obj.has("status")) {
            // The outcome is read from the player's side, and the opponent gets the mirror: "win"
            // gives win/lose, "lose" gives lose/win, and any other value, including an empty
            // string, is a draw for both. Without a "status" key, both fields stay empty.
            if (obj.getString("status") == "win") {
                yourResultStatus = "win"
                opponentResultStatus = "lose"
            } else if (obj.getString("status") == "lose"){
                yourResultStatus = "lose"
                opponentResultStatus = "win"
            }
            else {
                yourResultStatus = "draw"
                opponentResultStatus = "draw"
            }
        }

        if (yourObj.has("status")) {
            // Only a "lose" status marks the player's answer as wrong; any other status value
            // counts as correct.
            if (yourObj.getString("status") == "lose") {
                yourAnswer = "wrong"
            } else {
                yourAnswer = "correct"
            }
        }
        if (obj.has("answer")) {
            opponentAnswer = obj.getString("answer")
        }

        // An empty price string is skipped and keeps "0.00". If AppManager.instance is null, the
        // safe call yields null, and toString then stores the text "null".
        if (yourObj.has("price") && (yourObj).getString("price").isNotEmpty()) {
            yourCost = AppManager.instance?.roundOffDecimal(yourObj.getDouble("price")).toString()
        }
        if (obj.has("opponent_price") && obj.getString("opponent_price").isNotEmpty()) {
          try {
              opponentCost = AppManager.instance?.roundOffDecimal(obj.getDouble("opponent_price")).toString()
          } catch (e: Exception) {
              // Keep the raw value when it can't be read as a number
              opponentCost = obj.getString("opponent_price")
          }
        }

        if (yourObj.has("questions")) {
            // The player's count is the number of entries in the questions array, so three entries
            // give "3". The opponent's count is taken as a ready-made string.
            yourFindingsCount = yourObj.getJSONArray("questions").length().toString()
        }
        if (obj.has("opponent_questions_count")) {
            opponentFindingsCount = obj.getString("opponent_questions_count")
        }

        if (obj.has("opponent")) {
            // The opponent's id and fullName come from a nested object, and each is optional.
            val opponent = obj.getJSONObject("opponent")
            if (opponent.has("id")) {
                opponentId = opponent.getString("id")
            }
            if (opponent.has("fullName")) {
                opponentName = opponent.getString("fullName")
            }
        }
    }

    fun getCurrYourResultStatus(): String {
        return yourResultStatus
    }
    fun getCurrYourAnswer(): String {
        return yourAnswer
    }
    fun getCurrYourCost(): String {
        return yourCost
    }
    fun getCurrYourFindingsCount(): String {
        return yourFindingsCount
    }

    fun getCurrOpponentResultStatus(): String {
        return opponentResultStatus
    }
    fun getCurrOpponentAnswer(): String {
        return opponentAnswer
    }
    fun getCurrOpponentName(): String {
        return opponentName
    }
    fun getCurrOpponentId(): String {
        return opponentId
    }
    fun getCurrOpponentCost(): String {
        return opponentCost
    }
    fun getCurrOpponentFindingsCount(): String {
        return opponentFindingsCount
    }

    // Property access to the accessors above, as their callers use it.
    val currYourResultStatus: String
        @JvmName("currYourResultStatusProperty") get() = getCurrYourResultStatus()

    val currYourAnswer: String
        @JvmName("currYourAnswerProperty") get() = getCurrYourAnswer()

    val currYourCost: String
        @JvmName("currYourCostProperty") get() = getCurrYourCost()

    val currOpponentResultStatus: String
        @JvmName("currOpponentResultStatusProperty") get() = getCurrOpponentResultStatus()

    val currOpponentAnswer: String
        @JvmName("currOpponentAnswerProperty") get() = getCurrOpponentAnswer()

    val currOpponentName: String
        @JvmName("currOpponentNameProperty") get() = getCurrOpponentName()

    val currOpponentId: String
        @JvmName("currOpponentIdProperty") get() = getCurrOpponentId()

    val currOpponentCost: String
        @JvmName("currOpponentCostProperty") get() = getCurrOpponentCost()
}
