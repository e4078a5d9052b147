/*
 * Holds one diagnosis suggestion built from a database cursor row, a JSON object or explicit
 * strings, and writes its code, ICD fields, text and status back out with getJSON. The ICD strings
 * and knownas are private, so other code can read only id, code, text and status. addExaminations
 * only appends Factor objects to examinationsList, so calling it twice keeps both sets.
 */
package com.evvara.terramedicum.Models

import android.database.Cursor

import org.json.JSONArray
import org.json.JSONObject

class SuggestDiagnosItem {

    var id: String = ""
        private set
    var code: String = ""
        private set
    private var ICD10: String = ""
    private var ICD10CM: String = ""
    private var ICD11: String = ""
    var text: String = ""
        private set
    private var knownas: String = ""
    var isUneditble: Boolean = false
    var status: String = ""
        private set

    val examinationsList = ArrayList<Factor>()
    var examinationsText: String = ""

    var isSelected: Boolean = false

    constructor() {

        this.id = ""
        this.code = ""
        this.ICD10 = ""
        this.ICD10CM = ""
        this.ICD11 = ""
        this.text = ""
        this.knownas = ""
        this.status = ""
        this.examinationsText = ""
    }

    /**
     * Reads columns by name, so _id, code, icd10, icd10cm, icd11, text and knownas must all exist
     * in the cursor's result or getColumnIndexOrThrow throws. Status is not read and stays empty.
     */
    constructor(cursor: Cursor) {

        this.id = ""
        this.code = ""
        this.ICD10 = ""
        this.ICD10CM = ""
        this.ICD11 = ""
        this.text = ""
        this.knownas = ""
        this.status = ""
        this.examinationsText = ""

        this.id = cursor.getString(cursor.getColumnIndexOrThrow("_id"))
        this.code = cursor.getString(cursor.getColumnIndexOrThrow("code"))
        this.ICD10 = cursor.getString(cursor.getColumnIndexOrThrow("icd10"))
        this.ICD10CM = cursor.getString(cursor.getColumnIndexOrThrow("icd10cm"))
        this.ICD11 = cursor.getString(cursor.getColumnIndexOrThrow("icd11"))
        this.text = cursor.getString(cursor.getColumnIndexOrThrow("text"))
        this.knownas = cursor.getString(cursor.getColumnIndexOrThrow("knownas"))
    }

    constructor(id: String, code: String, ICD10: String, ICD10CM: String, ICD11: String, text: String, knownas: String) : super() {
        this.id = ""
        this.code = ""
        this.ICD10 = ""
        this.ICD10CM = ""
        this.ICD11 = ""
        this.text = ""
        this.knownas = ""
        this.status = ""
        this.examinationsText = ""

        this.id = id
        this.code = code
        this.ICD10 = ICD10
        this.ICD10CM = ICD10CM
        this.ICD11 = ICD11
        this.text = text
        this.knownas = knownas
    }

    /**
     * Requires the code, ICD10, ICD10CM, ICD11 and text keys, because JSONObject.getString throws
     * JSONException when a key is absent. Only status is optional. id and knownas are not read and
     * stay empty.
     */
    constructor(diagnosisJson: JSONObject) {

        this.id = ""
        this.code = ""
        this.ICD10 = ""
        this.ICD10CM = ""
        this.ICD11 = ""
        this.text = ""
        this.knownas = ""
        this.status = ""
        this.examinationsText = ""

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
     * Writes the same keys the JSON constructor reads, so passing the result back in restores
     * code, the ICD fields, text and status. id and knownas are left out.
     */
    fun getJSON(): JSONObject {

        val jsonObj = JSONObject()
        jsonObj.put("code", this.code)
        jsonObj.put("ICD10", this.ICD10)
        jsonObj.put("ICD10CM", this.ICD10CM)
        jsonObj.put("ICD11", this.ICD11)
        jsonObj.put("text", this.text)
        jsonObj.put("status", this.status)

        return jsonObj
    }

    fun addExaminations(examinations: JSONArray) {
        // An empty array gives the range 0..-1, so the loop runs zero times. Each element must be
        // a JSONObject or the cast throws ClassCastException.
        for (i in 0..(examinations.length() - 1)) {
            val factorJSON = examinations.get(i) as JSONObject
            val factor = Factor(factorJSON)
            this.examinationsList.add(factor)
        }
    }

    @JvmName("getTextAccessor")
    fun getText() = text

    @JvmName("setUneditbleAccessor")
    fun setUneditble(value: Boolean) {
        isUneditble = value
    }


}
