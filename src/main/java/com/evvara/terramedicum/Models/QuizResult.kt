/*
 * Builds a quiz result from a server JSON object in one constructor pass. Required fields (status,
 * price, result) are read directly and throw JSONException if missing, while optional ones keep
 * their defaults. Each "result" entry becomes a Diagnosis, each "questions" entry becomes a
 * FactorTerm answer, and each "misseds" entry with non-empty text becomes a missed answer. After
 * construction only name, questions, isLevelUp, userID and accountInfo stay publicly writable, and
 * setAccountInfo fills accountInfo later from a separate JSON object. getTotalPrice delegates to
 * AppManager, so AppManager must be initialised before it is called.
 */
package com.evvara.terramedicum.Models

import android.content.Context
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class QuizResult() {
    var status: String = ""
        private set
    var level: String = ""
        private set
    /**
     * Defaults to "You", but the JSON constructor replaces it with the localised R.string.you, so
     * only the no-arg constructor keeps this literal.
     */
    var name: String = "You"
    var price: String = ""
        private set
    val diagnoses: ArrayList<Diagnosis> = ArrayList()
    /**
     * Alias for the private answers list. Reading it returns the same list object, and assigning
     * it replaces that list, so getFactorsCount and getTotalPrice then see the new list.
     */
    var questions: ArrayList<FactorTerm>
        get() {
            return answers
        }
        set(value) {
            answers = value
        }
    private var answers: ArrayList<FactorTerm> = ArrayList()
    val missedAnswers: ArrayList<FactorTerm> = ArrayList()
    /**
     * Comma-separated texts of every diagnosis whose status is not "missed", in JSON order; e.g.
     * statuses correct, missed and wrong with texts A, B and C give "A, C".
     */
    var yourAnsweredDiagnos: String = ""
        private set
    /**
     * Placeholder built from two empty objects, replaced only when the constructor finds
     * "result_with_opponent".
     */
    var challengeResult: ChellengeResultItem = ChellengeResultItem(JSONObject(), JSONObject())
        private set
    private var findingsCost: Float = 0F
    var findingsCount: Int = 0
        private set
    var efficiency: Int = 0
        private set
    var score: Int = 0
        private set
    var isLevelUp: Int = 0
    /**
     * Stays 0 unless the JSON has "misseds"; otherwise it equals missedAnswers.size after
     * filtering.
     */
    private var misedFindingsCount: Int = 0

    private var context: Context? = null

    var id: String = ""
        private set

    var userID: String = ""

    var accountInfo: AccountAddInfoItem? = null

    var levelUpTotalCount = 0
        private set
    var levelUpWonCount = 0
        private set

    constructor(resultJson: JSONObject, currContext: Context) : this() {
        name = currContext.getString(R.string.you)
        // status, price and result are required: the JSONObject getters throw JSONException when
        // these keys are absent, which aborts construction.
        status = resultJson.getString("status")
        if (resultJson.has("level")) {
            level = resultJson.getString("level")
        } else {
            // A missing level falls back to the string "0" rather than an empty string.
            level = "0"
        }
        // Stored as the Double's string form, so a JSON price of 5 becomes "5.0".
        price = resultJson.getDouble("price").toString()
        val diagnos: JSONArray = resultJson.getJSONArray("result")
        for (i in 0..diagnos.length() - 1) {
            val curDiagnosisJSON: JSONObject = diagnos.getJSONObject(i)
            val curDiagnosis = Diagnosis(curDiagnosisJSON)

                // Every diagnosis is kept in diagnoses; only the summary text skips the missed
                // ones.
                if (curDiagnosis.status != "missed") {
                    if (yourAnsweredDiagnos.length > 0) {
                        yourAnsweredDiagnos += ", "
                    }
                    yourAnsweredDiagnos += curDiagnosis.text
                }

                diagnoses.add(curDiagnosis)

        }
        // Local list that shadows the questions property. It stays empty when the key is absent or
        // its value is not an array, which leaves zero findings.
        var questions = JSONArray()
        if (resultJson.has("result_with_opponent")) {
            // Passes both the opponent sub-object and the whole result JSON through.
            challengeResult = ChellengeResultItem(resultJson.getJSONObject("result_with_opponent"), resultJson)
        }
        if (resultJson.has("questions")) {
            try {
                questions = resultJson.getJSONArray("questions")
            } catch (e: JSONException) {
            }
        }
        for (i in 0..questions.length() - 1) {
            val curQuestion = questions.getJSONObject(i)
            val curFinding = FactorTerm(curQuestion)
            findingsCost += curFinding.price
            answers.add(curFinding)
        }
        // Counted after the loop, so it equals the number of parsed question entries.
        findingsCount = answers.size
        if (resultJson.has("efficiency")) {
            efficiency = resultJson.getInt("efficiency")
        }
        if (resultJson.has("score")) {
            score = resultJson.getInt("score")
        }
        if (resultJson.has("is_level_up")) {
            isLevelUp = resultJson.getInt("is_level_up")
        }
        if (resultJson.has("level_up_total_count")) {
            levelUpTotalCount = resultJson.getInt("level_up_total_count")
        }
        if (resultJson.has("level_up_won_count")) {
            levelUpWonCount = resultJson.getInt("level_up_won_count")
        }

        if (resultJson.has("misseds")) {
            val missedQuest = resultJson.getJSONArray("misseds")
            for (factorIndex in 0..missedQuest.length() - 1) {
                val curQuestion = missedQuest.getJSONObject(factorIndex)
                    // Entries without a "text" key, or with empty text, are dropped and never
                    // counted.
                    if (curQuestion.has("text") && curQuestion.getString("text").length > 0) {
                        val curFinding = FactorTerm(curQuestion)
                        missedAnswers.add(curFinding)
                    }
            }
            misedFindingsCount = missedAnswers.size
        }
        if (resultJson.has("info")) {
            val infoJson = resultJson.getJSONObject("info")
            // The id is taken only from info.id; if info is absent, id stays empty.
            if (infoJson.has("id")) {
                id = infoJson.getString("id")
            }
        }
    }

    fun getIsLevelUp() : Int {
        return isLevelUp
    }

    fun getFactorsCount(): Int {
        return answers.size
    }

    fun getMissedAnswersLength(): Int {
        return misedFindingsCount
    }

    fun getTotalPrice(): Float {
        // Requires AppManager.instance to be set; when it is null, the !! throws
        // NullPointerException.
        return AppManager.instance?.getTotalPrice(answers)!!
    }

    fun setAccountInfo(tmp: JSONObject, cntx: Context) {
        accountInfo = AccountAddInfoItem(tmp, cntx)
    }

    /**
     * Property views over the explicit getters. JvmName gives them distinct JVM method names so
     * they do not clash with getFactorsCount and the other getters.
     */
    val factorsCount: Int
        @JvmName("factorsCountProperty") get() = getFactorsCount()

    val missedAnswersLength: Int
        @JvmName("missedAnswersLengthProperty") get() = getMissedAnswersLength()

    val totalPrice: Float
        @JvmName("totalPriceProperty") get() = getTotalPrice()
}
