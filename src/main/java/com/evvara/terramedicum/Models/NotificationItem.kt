/*
 * Builds a flat notification record from one JSON object, copying each key it finds into a string
 * property that otherwise stays empty. Top-level id, status and badge are copied as they are, time
 * is formatted through AppManager, and the nested data object supplies title and body text plus
 * extra parameters. The extra-parameter id is split to fill opponentId, competition or patient,
 * and that choice reads type, so type has to be parsed before id. Only status has a public setter;
 * the other properties are set just in the constructor.
 */
package com.evvara.terramedicum.Models

import android.content.Context

import com.evvara.terramedicum.AppManager

import org.json.JSONObject

class NotificationItem(infoJson:JSONObject, currContext: Context) {
    var id = ""
        private set
    var status = ""
        set
    var time = ""
        private set
    var badge = ""
        private set
    var title = ""
        private set
    var blindOpponent = ""
        private set
    var description = ""
        private set
    var type = ""
        private set
    var patient = ""
        private set
    var channelId = ""
        private set
    var channelTitle = ""
        private set
    var channelType = ""
        private set
    var competition = ""
        private set
    var opponentId = ""
        private set

    init {
        if (infoJson.has("id")) {
            this.id = infoJson.getString("id")
        }
        if (infoJson.has("status")) {
            this.status = infoJson.getString("status")
        }
        if (infoJson.has("badge")) {
            this.badge = infoJson.getString("badge")
        }
        if (infoJson.has("time")) {
            // The !! throws when AppManager.instance is still null, so the AppManager singleton
            // must exist before any notification carrying a time key is parsed; the value must be
            // a number, since getLong throws otherwise.
            this.time = AppManager.instance!!.timestampToString(infoJson.getLong("time"), currContext, true)
        }
        // Without a data object, title, description and every extra-parameter property stay empty;
        // getJSONObject throws if data is present but is not an object.
        if (infoJson.has("data")) {
            val dataObj = infoJson.getJSONObject("data")
            if (dataObj.has("text")) {
                val textObj = dataObj.getJSONObject("text")
                if (textObj.has("title")) {
                    this.title = textObj.getString("title")
                }
                if (textObj.has("body")) {
                    this.description = textObj.getString("body")
                }
            }
            if (dataObj.has("extraparams")) {
                val extObj = dataObj.getJSONObject("extraparams")
                if (extObj.has("type")) {
                    this.type = extObj.getString("type")
                }
                if (extObj.has("blind_opponent")) {
                    this.blindOpponent = extObj.getString("blind_opponent")
                }
                if (extObj.has("patient")) {
                    this.patient = extObj.getString("patient")
                }
                if (extObj.has("channel_id")) {
                    this.channelId = extObj.getString("channel_id")
                }
                if (extObj.has("professor_name")) {
                    this.channelTitle = extObj.getString("professor_name")
                }
                if (extObj.has("channel_type")) {
                    this.channelType = extObj.getString("channel_type")
                }
                if (extObj.has("id")) {
                    // id is either "<opponent>___<competition>" or a single patient/opponent id
                    val currStr = extObj.getString("id")
                    // Splitting "abc___xyz" gives ["abc", "xyz"], so opponentId becomes "abc" and
                    // competition "xyz"; any parts after the second are ignored, and a string
                    // without the separator gives one element.
                    val currArr = currStr.split("___")
                    if (currArr.size > 1) {
                        this.competition = currArr[1]
                        this.opponentId = currArr[0]
                    }
                    else{
                        // This compares the type read from extraparams just above; if extraparams
                        // has no type, it stays empty and the id goes to opponentId. In the
                        // patient case this overwrites any value taken from the patient key.
                        if (this.type == "patient"){
                            this.patient = currArr[0]
                        }
                        else{
                            this.opponentId = currArr[0]
                        }
                    }
                }
            }
        }
    }
}
