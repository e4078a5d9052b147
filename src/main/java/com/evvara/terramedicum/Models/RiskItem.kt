/*
 * Parses one risk entry from JSON, taking optional fields only when their keys exist. It flattens
 * the questions of every variant into one RiskQuestionItem list in JSON order. getQuestionsStr
 * then joins each question's full text line by line.
 */
package com.evvara.terramedicum.Models

import org.json.JSONObject

class RiskItem() {
    var name: String = ""
        private set
    var code: String = ""
        private set
    val questions = ArrayList<RiskQuestionItem>()
    var risk: Double = 0.0
        private set
    get() {
        return field
    }
    var specificity: Double = 0.0
        private set
        get() {
            // Divides by ten until the value is at most 100; e.g. 2500 becomes 250 and then 25,
            // while 100 and smaller values are returned unchanged.
            var result: Double = field
            while (result > 100) {
                result /= 10
            }
            return result
        }
    private var life_threatening: Int = 0

    fun isLifeThreatening() : Boolean{
        // A life_threatening value of 50 or more counts as life-threatening.
        return life_threatening >= 50
    }
    constructor(riskJSON: JSONObject) : this() {
        if (riskJSON.has("name")) {
            name = riskJSON.getString("name")
        }
        // When both "name" and "text" exist, "text" wins because it is read second.
        if (riskJSON.has("text")) {
            name = riskJSON.getString("text")
        }
        if (riskJSON.has("code")) {
            code = riskJSON.getString("code")
        }
        if (riskJSON.has("risk")) {
            risk = riskJSON.getDouble("risk")
        }
        if (riskJSON.has("specificity")) {
            specificity = riskJSON.getDouble("specificity")
        }
        if (riskJSON.has("life_threatening")) {
            life_threatening = riskJSON.getInt("life_threatening")
        }

        if (riskJSON.has("variants")) {
            val variantsJSON = riskJSON.getJSONArray("variants")
            for (variantInd in 0..variantsJSON.length()-1) {
                // Elements are cast to JSONObject, so a non-object entry throws
                // ClassCastException. Variants without "questions" add nothing.
                val currVariant = variantsJSON.get(variantInd) as JSONObject
                if (currVariant.has("questions")) {
                    val questionsJSON = currVariant.getJSONArray("questions")
                    for (questionInd in 0..questionsJSON.length()-1) {
                        questions.add(RiskQuestionItem(questionsJSON.get(questionInd) as JSONObject))
                    }
                }
            }
        }
    }

    fun getQuestionsStr(): String {
        var result = ""
        for (curIndex in 0..questions.size - 1) {
            if (result.length > 0) {
                result += "\n"
            }
            result += questions[curIndex].getFullText()
        }
        return result
    }

    val isLifeThreatening: Boolean
        @JvmName("isLifeThreateningProperty") get() = isLifeThreatening()
}
