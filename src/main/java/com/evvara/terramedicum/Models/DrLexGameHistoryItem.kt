/*
 * From a game history JSON object, each "questions" entry becomes a FactorTerm and each
 * "diagnoses" entry with a non-empty "text" becomes a RiskItem. Both lists stay empty when their
 * key is absent.
 */
package com.evvara.terramedicum.Models

import org.json.JSONObject

class DrLexGameHistoryItem(obj: JSONObject) {

    val diagnosisList = ArrayList<RiskItem>()
    val factorsList = ArrayList<FactorTerm>()

    init {

        if (obj.has("questions")) {
            val questionsArray = obj.getJSONArray("questions")
            for (index in 0 until questionsArray.length()) {
                val item = questionsArray.getJSONObject(index)
                factorsList.add(FactorTerm(item))

            }
        }

        if (obj.has("diagnoses")) {
            val diagnosesArray = obj.getJSONArray("diagnoses")
            for (index in 0 until diagnosesArray.length()) {
                // Entries without a "text" key, or with empty text, are left out of diagnosisList.
                if (diagnosesArray.getJSONObject(index)?.has("text")!! && diagnosesArray.getJSONObject(index)?.getString("text")?.length!! > 0) {
                    val diagnosesObj = diagnosesArray.getJSONObject(index)
                    diagnosisList.add(RiskItem(diagnosesObj))
                }
            }
            if (diagnosisList.size > 0) {
                // Sorting by negated risk puts the highest first, so risks 2, 5, 3 become 5, 3, 2.
                // sortBy is stable, so equal risks keep their input order.
                if (diagnosisList.size > 1) {
                    // Highest risk first
                    diagnosisList.sortBy { -it.risk }
                }
            }
        }

    }

}
