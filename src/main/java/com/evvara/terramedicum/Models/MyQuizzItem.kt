/*
 * Summarises one of the user's quizzes from JSON: play counters, a favourite flag, an HTML source
 * line, a Quiz built from "patient" with its id and diagnosis, and an optional QuizResult. All
 * parsing sits in one try block that swallows every exception, so the constructor never throws.
 * Fields are filled in source order, and a failure leaves every later field at its default.
 */
package com.evvara.terramedicum.Models

import android.content.Context

import com.evvara.terramedicum.R

import org.json.JSONObject

class MyQuizzItem(infoJson:JSONObject, currContext: Context) {
    public var id:String = ""
        private set
    public var diagnose:String = ""
        private set
    public var source:String = ""
        private set
    public var played:Int = 0
        private set
    /**
     * This is true only when "is_favourite" reads as 1. It is exposed through getIsFavourite and
     * setIsFavourite.
     */
    private var isFavourite:Boolean = false
    public var playing:Int = 0
        private set
    public var count:Int = 0
        private set
    public var quiz:Quiz? = null
    public var result:QuizResult? = null

    //MARK: Initialization
    init {
        // Order matters here. For example, a bad "playing" value stops parsing there, so count,
        // quiz, id, diagnose and result keep their defaults.
        try {
            if (infoJson.has("played")) {
                played = infoJson.getInt("played")
            }
            if (infoJson.has("source")) {
                // The localized source label and separator come first, then the value wrapped in a
                // blue font tag for HTML display.
                source = currContext.getString(R.string.source) + currContext.getString(R.string.separator) + "<font color='#007BFF'>" + infoJson.getString("source") + "</font>"
            }
            if (infoJson.has("is_favourite")) {
                if (infoJson.getInt("is_favourite") == 1) {
                    isFavourite = true
                }
            }
            if (infoJson.has("playing")) {
                playing = infoJson.getInt("playing")
            }
            if (infoJson.has("count")) {
                count = infoJson.getInt("count")
            }
            if (infoJson.has("patient")) {
                quiz = Quiz(currContext, infoJson.getJSONObject("patient"))
                // The id is the patient's "competition" value, not a top-level id.
                if (infoJson.getJSONObject("patient").has("competition")) {
                    id = infoJson.getJSONObject("patient").getString("competition")
                }
                if (infoJson.getJSONObject("patient").has("complains")) {
                    var tmp = infoJson.getJSONObject("patient").getJSONArray("complains")
                    // The diagnosis is the "text" of the last complaint. An empty array makes
                    // get(-1) throw, which is caught and leaves result unset.
                    var curr = tmp.get(tmp.length() - 1) as JSONObject
                    diagnose = curr.getString("text")
                }
            }
            // This skips a result whose string form is the literal "null", so a JSON null does not
            // reach getJSONObject.
            if (infoJson.has("result") && infoJson.getString("result") != "null") {
                var currInfo:JSONObject = infoJson.getJSONObject("result")
                result = QuizResult(currInfo, currContext)
            }
        } catch (e: Exception) {

        }
    }

    //MARK: Public methods
    public fun getIsFavourite(): Boolean {
        return isFavourite
    }

    public fun setIsFavourite(tmp: Boolean) {
        isFavourite = tmp
    }
}
