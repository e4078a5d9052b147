/*
 * Holds one diagnosis: its code, its ICD10, ICD10CM and ICD11 codes, its name text and its
 * alternative names. It can be built from explicit values, a database cursor row or a JSON object,
 * and it can be written back out as JSON.
 */
package com.evvara.terramedicum.Models

import android.database.Cursor

import org.json.JSONObject

class Diagnosis {

    var id = ""
        private set
    var code = ""
        private set
    private var ICD10 = ""
    private var ICD10CM = ""
    private var ICD11 = ""
    var text = ""
        private set
    var knownas = ""
        get() = field.replace(";", "; ")
        private set
    var isSelected:Boolean = false
    var status:String = ""
        private set

    constructor()

    constructor(id: String, code: String, ICD10: String,ICD10CM: String, ICD11: String, text: String, knownas: String) {
        this.id = id
        this.code = code
        this.ICD10 = ICD10
        this.ICD10CM = ICD10CM
        this.ICD11 = ICD11
        this.text = text
        this.knownas = knownas
    }

    constructor(cursor: Cursor) {
        // getColumnIndexOrThrow throws when a column is missing; the "name" column supplies text.
        id = cursor.getString(cursor.getColumnIndexOrThrow("_id"))
        code = cursor.getString(cursor.getColumnIndexOrThrow("code"))
        ICD10 = cursor.getString(cursor.getColumnIndexOrThrow("iCD10"))
        ICD10CM = cursor.getString(cursor.getColumnIndexOrThrow("iCD10CM"))
        ICD11 = cursor.getString(cursor.getColumnIndexOrThrow("iCD11"))
        text = cursor.getString(cursor.getColumnIndexOrThrow("name"))
        knownas = cursor.getString(cursor.getColumnIndexOrThrow("knownas"))
    }

    /**
     * All five keys are required, since getString throws on a missing key. id and knownas are not
     * read and stay empty, and status is optional.
     */
    constructor(diagnosisJson: JSONObject) {
        this.code = diagnosisJson.getString("code")
        this.ICD10 = diagnosisJson.getString("ICD10")
        this.ICD10CM = diagnosisJson.getString("ICD10CM")
        this.ICD11 = diagnosisJson.getString("ICD11")
        this.text = diagnosisJson.getString("text")
        if (diagnosisJson.has("status")) {
            this.status = diagnosisJson.getString("status")
        }
    }

    /**
     * Writes the keys that the JSON constructor reads, except status, so a round trip keeps the
     * codes and text but loses id, knownas and status.
     */
    fun getJSON(): JSONObject {
        val json = JSONObject()
        json.put("code",  code)
        json.put("ICD10",  ICD10)
        json.put("ICD10CM",  ICD10CM)
        json.put("ICD11",  ICD11)
        json.put("text",  text)
        return json
    }

    fun getJSONForCheck(): JSONObject {
        val json = JSONObject()
        json.put("code",  code)
        json.put("name",  text)
        return json
    }

    /**
     * Renamed on the JVM because the getter of the text property already has the signature
     * getText().
     */
    @JvmName("getTextAccessor")
    fun getText() = text
}
