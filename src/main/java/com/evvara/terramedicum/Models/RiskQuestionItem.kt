/*
 * Holds one risk question's display text and answer, plus a FactorTerm built from the same JSON,
 * and formats them as "show_text - answer".
 */
package com.evvara.terramedicum.Models

import org.json.JSONObject

class RiskQuestionItem() {
    var show_text: String = ""
    private var answer: String = ""
    var factorData: FactorTerm? = null

    constructor(riskQuestionJSON: JSONObject) : this() {
        if (riskQuestionJSON.has("show_text")) {
            show_text = riskQuestionJSON.getString("show_text")
        }
        if (riskQuestionJSON.has("answer")) {
            answer = riskQuestionJSON.getString("answer")
        }
        factorData = FactorTerm(riskQuestionJSON)
    }

    /**
     * The dash appears only when both parts are non-empty. Either part alone is returned bare, and
     * both empty give an empty string.
     */
    fun getFullText(): String {
        var result: String = ""
        if (show_text.length > 0) {
            result = show_text
        }
        if (answer.length > 0) {
            if (result.length > 0) {
                result += " - "
            }
            result += answer
        }
        return result
    }

    val fullText: String
        @JvmName("fullTextProperty") get() = getFullText()
}
