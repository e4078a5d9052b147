/*
 * Parses one profile quiz-history entry from JSON into display fields. Depending on which keys are
 * present, it also builds a friend-challenge result, a Quiz from the nested patient object and a
 * QuizResult. All parsing runs in one try block whose catch ignores every exception. So when a key
 * fails, the fields parsed before it keep their values and every later one stays at its default.
 */
package com.evvara.terramedicum.Models

import android.content.Context
import com.evvara.terramedicum.R
import org.json.JSONObject

class ProfileHistoryItem(infoJson: JSONObject, currContext: Context) {
    var id = ""
        private set
    var diagnose = ""
        private set
    var source = ""
        private set
    var type = "dr_lex"
        private set
    var channelId = ""
        private set
    var channelType = ""
        private set
    var played = 0
        private set
    @get:JvmName("getIsFavourite") @set:JvmName("setIsFavourite")
    var isFavourite : Boolean = false
    var playing = 0
        private set
    var count = 0
        private set
    var challengeResult : FriendChallengeItem? = null
    var quiz : Quiz? = null
    var result : QuizResult? = null

    init{
        try {
            if(infoJson.has("played"))
                if(infoJson.getString("played").isNotEmpty())
                    played = infoJson.getInt("played")
            if(infoJson.has("is_favourite"))
                if(infoJson.getInt("is_favourite") == 1)
                    isFavourite = true
            if(infoJson.has("playing"))
                playing = infoJson.getInt("playing")
            if(infoJson.has("count"))
                count = infoJson.getInt("count")
            if(infoJson.has("channel_id"))
                channelId = infoJson.getString("channel_id")
            if(infoJson.has("channel_type"))
                channelType = infoJson.getString("channel_type")
            // Read before the opponent_data check because only the "challenge" type builds
            // challengeResult; without the key, type stays "dr_lex".
            if(infoJson.has("quiz_type"))
                type = infoJson.getString("quiz_type")
            if(infoJson.has("opponent_data")){
                if(type == "challenge")
                    challengeResult = FriendChallengeItem(infoJson, currContext)
            }

            if(infoJson.has("patient")) {
                val patientData = infoJson.getJSONObject("patient")
                // The outer time is copied into the patient object, when that object lacks its
                // own, before Quiz is built from it.
                if (infoJson.has("time") && !patientData.has("time"))
                    patientData.put("time", infoJson.getDouble("time"))
                quiz = Quiz(currContext, patientData)

                if(patientData.has("competition"))
                    id = patientData.getString("competition")
                if(patientData.has("complains")){
                    // Takes the text of the last complaint; an empty array makes get(-1) throw,
                    // which the catch absorbs, leaving source and result unset.
                    val complains = patientData.getJSONArray("complains")
                    diagnose = (complains.get(complains.length()-1) as JSONObject).getString("text")
                }
                if(patientData.has("source")) {
                    if (patientData.getString("source").isNotEmpty()) {
                        // Stored as an HTML fragment: the localized label and separator, then the
                        // source name inside a colored font tag.
                        source = currContext.getString(R.string.source) + currContext.getString(R.string.separator) +
                                "&nbsp<font color='#007BFF'>" +
                                infoJson.getJSONObject("patient").getString("source") +
                                "</font>"
                    }
                }
            }
            if(infoJson.has("result")) {
                // getString returns the text "null" for a JSON null, so this skips null results
                // before getJSONObject is called.
                if (infoJson.getString("result") != "null") {
                    val resultJson = infoJson.getJSONObject("result")
                    result = QuizResult(resultJson, currContext)
                }
            }
        }catch (e: Exception){}
    }
}
