/*
 * Parses one opinion JSON object into lists of diagnosis texts, image items and Factor entries, a
 * formatted time string, the author's name and university, and an AccountAddInfoItem built from
 * the nested user object. Each section is read only when its key exists, so missing keys leave
 * lists empty, strings empty and accountInfo null. Anamnesis entries come from "anamnesis" when
 * present and otherwise from "orders", each order becoming a Factor built with the "dr_lex"
 * argument. The opinion text is taken from "anamnesis_text".
 */
package com.evvara.terramedicum.Models

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Calendar

import org.json.JSONObject

class OpinionItem(opinionJson:JSONObject, currContext: Context) {
    var diagnoses = ArrayList<String>()
        private set
    var time = ""
        private set
    var anamnesis = ArrayList<Factor>()
        private set
    var images = ArrayList<ImageOpinionItem>()
        private set
    var fullName = ""
        private set
    var university = ""
        private set
    var opinionText = ""
        private set
    var accountInfo: AccountAddInfoItem? = null
        private set

    init {
        if (opinionJson.has("diagnoses")) {
            val diagnArr = opinionJson.getJSONArray("diagnoses")
            if (diagnArr.length() > 0) {
                for (i in 0..diagnArr.length() - 1) {
                    val diagnObj = diagnArr.getJSONObject(i)
                    this.diagnoses.add(diagnObj.getString("text"))
                }
            }
        }
        // The images key can hold JSON null, which getString reports as "null"; checking for it
        // first keeps getJSONArray from throwing on that value.
        if (opinionJson.has("images") && opinionJson.getString("images") != "null") {
            val imageArr = opinionJson.getJSONArray("images")
            for (i in 0..imageArr.length() - 1) {
                // The cast throws ClassCastException if an element is not a JSON object.
                val imageObj = imageArr.get(i) as JSONObject

                this.images.add(ImageOpinionItem(imageObj))
            }
        }
        if (opinionJson.has("anamnesis_text")) {
            this.opinionText = opinionJson.getString("anamnesis_text")
        }
        if (opinionJson.has("time")) {
            val currTime = opinionJson.getLong("time")
            val cal = Calendar.getInstance()
            // The stored time is in seconds, so it is multiplied by 1000 for milliseconds; the
            // default time zone applies.
            cal.setTimeInMillis(currTime*1000)
            // With an English default locale, a time formats as "5 Mar, 03:07PM", becomes "5 mar,
            // 03:07pm" after lowercasing, and then index 1 ("mar,") is capitalized back to "Mar,",
            // giving "5 Mar, 03:07pm"; any periods, such as those some locales put in short month
            // names, are then removed.
            val dateFormat = SimpleDateFormat("d MMM, hh:mmaa")
            var dateString = dateFormat.format(cal.getTime()).toString()
            dateString = dateString.toLowerCase()
            val dateArr = dateString.split(" ").toTypedArray()
            dateArr[1] = dateArr[1].capitalize()
            dateString = dateArr.joinToString(" ").replace(".","")
            this.time = dateString
        }
        if (opinionJson.has("anamnesis")) {
            val anamnesisArr = opinionJson.getJSONArray("anamnesis")
            if (anamnesisArr.length() > 0) {
                for (i in 0..anamnesisArr.length() - 1) {
                    val amimObj = anamnesisArr.getJSONObject(i)
                    this.anamnesis.add(Factor(amimObj))
                }
            }
        } else if (opinionJson.has("orders")) {
            val ordersArr = opinionJson.getJSONArray("orders")
            if (ordersArr.length() > 0) {
                for (i in 0..ordersArr.length() - 1) {
                    val orderObj = ordersArr.getJSONObject(i)
                    this.anamnesis.add(Factor(orderObj, "dr_lex"))
                }
            }
        }
        if (opinionJson.has("user")) {
            val uObj = opinionJson.getJSONObject("user")
            // accountInfo is built from the whole user object whether or not fullName or
            // university are present.
            this.accountInfo = AccountAddInfoItem(uObj, currContext)
            if (uObj.has("fullName")) {
                this.fullName = uObj.getString("fullName")
            }
            if (uObj.has("university")) {
                this.university = uObj.getString("university")
            }
        }
    }

    /**
     * The distinct JVM name keeps this explicit getter from clashing with the getter Kotlin
     * generates for the accountInfo property; both return the same value.
     */
    @JvmName("getAccountInfoAccessor")
    fun getAccountInfo() = accountInfo
}
