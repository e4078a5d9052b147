/*
 * Wraps one factor from JSON as a selectable item that can be flagged as added and, when built as
 * a diagnosis, carries a diagnosis name. setFactorAddData stores a weight range and a diagnosis
 * code, which getJson then puts into a request object. It must be called first, otherwise from, to
 * and diagnose_code go out as empty strings.
 */
package com.evvara.terramedicum.Models

import org.json.JSONArray
import org.json.JSONObject

class AddInfoFromUserItemItem {
    var code: String = ""
        private set
    var text: String = ""
        private set
    var showText: String = ""
        private set
    var diagnoseText: String = ""
        private set
    private var from: String = ""
    private var to: String = ""
    private var diagnoseCode: String = ""

    var isAdded: Boolean = false
    var isDiagnose: Boolean = false

    var factorData: FactorTerm? = null

    constructor(infoJson: JSONObject, isCurrDiagnose: Boolean = false, diagnoseName: String = "") {
        code = ""
        text = ""
        showText = ""
        diagnoseText = ""
        from = ""
        to = ""
        diagnoseCode = ""
        // A passed name is used only when it is non-empty; for a diagnosis, a name key in the JSON
        // below replaces it.
        if (diagnoseName.length > 0) diagnoseText = diagnoseName
        if (infoJson.has("uid"))
            code = infoJson.getString("uid")
        if (infoJson.has("text")) {
            text = infoJson.getString("text")
            showText = text
        }
        if (isCurrDiagnose) {
            isDiagnose = true
            if (infoJson.has("name"))
                diagnoseText = infoJson.getString("name")
        }


        factorData = FactorTerm(infoJson)
    }

    fun getIsDiagnose(): Boolean {
        return isDiagnose
    }

    fun getJson(): JSONObject {
        // Output shape: {"diagnose_code": d, "factors": [{"uid": code, "weight": {"from": f, "to":
        // t}}]}, always with exactly one factor.
        val addFactorObj = JSONObject()
        addFactorObj.put("uid", code)
        val addFactorObjWeight = JSONObject()
        addFactorObjWeight.put("from", from)
        addFactorObjWeight.put("to", to)
        addFactorObj.put("weight", addFactorObjWeight)

        val responseObj = JSONObject()
        responseObj.put("diagnose_code", diagnoseCode)
        val responseObjArr = JSONArray()
        responseObjArr.put(addFactorObj)
        responseObj.put("factors", responseObjArr)

        return responseObj
    }

    fun setFactorAddData(mode: String, currDiagnoseCode: String) {
        val rangeNums = mode.split("_")

        // A mode outside the six listed ranges leaves from and to as they were, but the diagnosis
        // code is still replaced; e.g. "25_50" gives from "25" and to "50".
        when (mode) {
            "0_5" -> {
                from = "0"
                to = "5"
            }
            "5_25" -> {
                from = "5"
                to = "25"
            }
            "25_50" -> {
                from = "25"
                to = "50"
            }
            "50_75" -> {
                from = "50"
                to = "75"
            }
            "75_95" -> {
                from = "75"
                to = "95"
            }
            "95_100" -> {
                from = "95"
                to = "100"
            }
        }
        diagnoseCode = currDiagnoseCode
    }

    fun getIsAdded(): Boolean {
        return isAdded
    }

    fun setIsAdded(currAdded: Boolean) {
        isAdded = currAdded
    }

    val json: JSONObject
        /**
         * Builds a new object on every read; the JvmName keeps this getter from clashing with
         * getJson() on the JVM.
         */
        @JvmName("jsonProperty") get() = getJson()

    /**
     * This and getShowText are renamed on the JVM so they do not clash with the generated getters
     * of the text and showText properties.
     */
    @JvmName("getTextAccessor")
    fun getText() = text

    @JvmName("getShowTextAccessor")
    fun getShowText() = showText
}
