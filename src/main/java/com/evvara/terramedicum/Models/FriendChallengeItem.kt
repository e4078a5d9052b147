/*
 * Builds a friend-challenge summary from JSON, using the Context for localized text and for
 * formatting the timestamp through AppManager. The top-level "status" goes to chellengeStatus,
 * while the nested result's "status" goes to status. The quiz, the competition id and both
 * QuizResult objects are read only when a "result" object exists. A JSONException in that part is
 * logged, and whatever was already set is kept.
 */
package com.evvara.terramedicum.Models

import android.content.Context
import android.util.Log

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R

import org.json.JSONException
import org.json.JSONObject

class FriendChallengeItem {
    var title = ""
        private set
    var time = ""
        private set
    var status = ""
        private set
    var chellengeStatus = ""
        private set
    var opponentData: AccountAddInfoItem? = null
    var id = ""
        private set
    var quiz: Quiz? = null
    var result: QuizResult? = null
    var opponentResult: QuizResult? = null


    internal constructor(infoJson: JSONObject, currContext: Context){
        // The time is skipped when it is missing, empty or the literal "null". Otherwise a null
        // from the formatter, or a missing AppManager instance, throws NullPointerException out of
        // the constructor.
        if (infoJson.has("time") && infoJson.getString("time").count() > 0 && infoJson.getString("time") != "null") {
            val time = AppManager.instance?.timestampToString(infoJson.getLong("time"), currContext)
            if (time != null) {
                this.time = time
            }else{
                throw NullPointerException()
            }
        }
        
        if (infoJson.has("status")) chellengeStatus = infoJson.getString("status")
        if (infoJson.has("opponent_data")){
            val opData = infoJson.getJSONObject("opponent_data")
            opponentData = AccountAddInfoItem(opData, currContext)
        }
        if (infoJson.has("result")){
            // Steps run in order inside one try block, so a JSON error, for example a bad patient
            // object, leaves the later fields quiz, id, result and opponentResult null or empty.
            try {
                val result = infoJson.getJSONObject("result")
                if (result.has("status")) status = result.getString("status")
                if (result.has("level")) title = currContext.getString(R.string.level_low) + " " + result.getString("level")
                // Both branches read "level". The second is skipped when level is absent.
                if (result.has("result") && result.has("level")) title = currContext.getString(R.string.level_low) + " " + result.getString("level")
                if (infoJson.has("patient")) {
                    val patient = infoJson.getJSONObject("patient")
                    quiz = Quiz(currContext, patient)
                    if (infoJson.getJSONObject("patient").has("competition")) id = infoJson.getJSONObject("patient").getString("competition")
                }
                // This check always passes inside this block. The full result object is parsed
                // again as a QuizResult, separately from the status and level read above.
                if (infoJson.has("result")) this.result = QuizResult(infoJson.getJSONObject("result"), currContext)
                if (infoJson.has("opponent_result")){
                    val opponentResObj = infoJson.getJSONObject("opponent_result")
                    opponentResult = QuizResult(opponentResObj, currContext)
                }
            }catch(e: JSONException) {
                Log.e("Rest Error!!", e.toString())
                e.printStackTrace()
            }
        }
    }
}
