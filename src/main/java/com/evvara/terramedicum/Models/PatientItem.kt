/*
 * Builds one patient case from a server JSON object and turns raw fields into display strings:
 * localized gender, joined diagnoses, formatted time and highlighted anamnesis HTML. It also flags
 * whether the record is complete. The JSON constructor parses everything up front and keeps the
 * Context so that getTitleText can look up string resources later. toJson writes a subset of the
 * parsed fields back under the server's keys.
 */
package com.evvara.terramedicum.Models

import android.content.Context
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONObject

class PatientItem {
    var id = ""
        private set
    var name = ""
        private set
    var anamnesis = ""
        private set
    /**
     * Stays empty unless a non-empty anamnesis_text arrives together with anamnesis_positions;
     * anamnesisHtml then falls back to the plain text.
     */
    private var rawAnamnesisHtml = ""
    val anamnesisHtml : String
        get() {
            if(rawAnamnesisHtml.isNotEmpty()) return rawAnamnesisHtml
            return anamnesis
        }
    var age = ""
        private set
    var gender = ""
        private set
    /**
     * Raw gender value, kept unlocalized so that toJson can send it back; gender holds the
     * localized display form.
     */
    private var genderLabel = ""
    var finalDiagnoseStr = ""
        private set
    var images = arrayListOf<String>()
        private set
    var status = ""
    var time = ""
        private set
    /**
     * Saved by the JSON constructor for getTitleText's resource lookups; the flag-only constructor
     * leaves it null.
     */
    private var currCnt : Context? = null
    @get:JvmName("getIsFavourite") @set:JvmName("setIsFavourite")
    var isFavourite = false
    /**
     * True only when every required key is present: patient, anamnesis_text, personal_data with
     * age and gender, and time. Each missing key clears it, and nothing sets it back.
     */
    @get:JvmName("getIsNormal")
    var isNormal = false
        private set
    var pregnancy = 0
        private set
    var share = 0
        private set
    var opinionsCount = 0
        private set
    @get:JvmName("getisDisclaimer")
    var isDisclaimer = false
        private set
    @get:JvmName("getisAddCaseBtn")
    var isAddCaseBtn = false
        private set

    constructor(patientJson: JSONObject, currContext: Context, fullData : Boolean = false) {
        currCnt = currContext

        if(patientJson.has("is_favourite"))
            if(patientJson.getInt("is_favourite") == 1)
                isFavourite = true

        isNormal = true
        if(patientJson.has("patient"))
            id = patientJson.getString("patient")
        else
            isNormal = false

        if(patientJson.has("name"))
            name = patientJson.getString("name")

        if(patientJson.has("anamnesis_text")) {
            anamnesis = patientJson.getString("anamnesis_text")
            if(patientJson.has("anamnesis_positions") && anamnesis.isNotEmpty()) {
                rawAnamnesisHtml =
                    AppManager.getInstance()!!.generateFactorHtml(
                        patientJson.getJSONArray(
                            "anamnesis_positions"
                        ), anamnesis
                    )
            }
        }
        else
            isNormal = false

        if(patientJson.has("diagnoses")){
            val finalDiagnoseArr = patientJson.getJSONArray("diagnoses")
            // Index of the last entry, or -1 for an empty array, which skips the join and leaves
            // finalDiagnoseStr empty; e.g. texts "A" and "B" become "A, B".
            val finalDiagnoseLen = finalDiagnoseArr.length() - 1
            if(finalDiagnoseLen >= 0){
                var finalDiagnoseStrTmp = ""
                for(i in 0..finalDiagnoseLen){
                    val currFinalDiagnose = finalDiagnoseArr.getJSONObject(i).getString("text")
                    if(finalDiagnoseStrTmp.isNotEmpty())
                        finalDiagnoseStrTmp += ", "
                    finalDiagnoseStrTmp += currFinalDiagnose
                }
                finalDiagnoseStr = finalDiagnoseStrTmp
            }
        }

        if(patientJson.has("personal_data")){
            val personalData = patientJson.getJSONObject("personal_data")
            if(personalData.has("age"))
                age = personalData.getString("age")
            else
                isNormal = false

            // An empty pregnancy string is skipped so that getInt isn't called on it; pregnancy
            // then stays 0, which getTitleText treats as not pregnant.
            if(personalData.has("pregnancy")) {
                if (personalData.getString("pregnancy").isNotEmpty())
                    pregnancy = personalData.getInt("pregnancy")
            }

            if(personalData.has("gender")) {
                genderLabel = personalData.getString("gender")
                // Case-insensitive: only "male" maps to the male label, and any other value, even
                // an empty one, gets the female label.
                val genderTmp = genderLabel.toLowerCase()
                if(genderTmp == "male")
                    gender = currContext.getString(R.string.gender_prefix) + currContext.getString(R.string.male)
                else
                    gender = currContext.getString(R.string.gender_prefix) + currContext.getString(R.string.female)
            }
            else
                isNormal = false
        }
        else
            isNormal = false

        if(patientJson.has("images")){
            val imagesArr = patientJson.getJSONArray("images")
            val imagesArrLen = imagesArr.length()
            for(i in 0..(imagesArrLen-1))
                images.add(imagesArr.getString(i))
        }

        if(patientJson.has("share")) {
            if (patientJson.getString("share").isNotEmpty())
                share = patientJson.getInt("share")
        }

        if(patientJson.has("status")) {
            if (patientJson.getString("status").isNotEmpty())
                status = patientJson.getString("status")
        }

        // In list responses opinions is a count, while with fullData it is the array itself, so
        // its length is used.
        if(patientJson.has("opinions")){
            if(!fullData) {
                opinionsCount = patientJson.getInt("opinions")
            }
            else{
                opinionsCount = patientJson.getJSONArray("opinions").length()
            }
        }

        if(patientJson.has("time")) {
            // The timestamp arrives in seconds; Calendar expects milliseconds.
            val timeMs = patientJson.getLong("time") * 1000
            val c = Calendar.getInstance()
            c.timeInMillis = timeMs
            val df = SimpleDateFormat("d MMM, hh:mmaa")
            // Splitting gives day, month with its trailing comma, and time with am/pm. Index 1,
            // the month, is re-capitalized, and periods that some locales add to abbreviated
            // months are stripped.
            var timeTmp = df.format(c.time).toString().toLowerCase().split(" ").toMutableList()
            timeTmp[1] = timeTmp[1].capitalize()
            time = timeTmp.joinToString(" ").replace(".", "")
        }
        else
            isNormal = false
    }

    /**
     * Builds a row that only carries the disclaimer or add-case-button flag; all patient fields
     * keep their empty defaults.
     */
    constructor(isDisclaimer : Boolean, isAddCaseBtn : Boolean) {
        this.isDisclaimer = isDisclaimer
        this.isAddCaseBtn = isAddCaseBtn
    }

    /**
     * Writes back only age, the raw gender label, pregnancy, anamnesis, id, share and images;
     * name, diagnoses, status and time are left out.
     */
    fun toJson() : JSONObject{
        val currJson = JSONObject()

        val personalData = JSONObject()
        personalData.put("age", age)
        personalData.put("gender", genderLabel)
        personalData.put("pregnancy", pregnancy)
        currJson.put("personal_data", personalData)
        currJson.put("anamnesis_text", anamnesis)
        currJson.put("patient", id)
        currJson.put("share", share)
        currJson.put("images", images)

        return currJson
    }

    /**
     * Joins the localized gender, the age between the two years-old resources, and for a positive
     * pregnancy a week count; e.g. 12 appends ", <pregnancy> 12 <week>" before the period.
     */
    fun getTitleText() : String{
        var diagnoseStr = "" +
                gender + "," +
                currCnt?.getString(R.string.years_old_ru) +
                age +
                currCnt?.getString(R.string.years_old)
        if(pregnancy > 0)
            diagnoseStr += ", " +
                    currCnt?.getString(R.string.pregnancy) + " " + pregnancy.toString() + " " +
                    currCnt?.getString(R.string.week)

        diagnoseStr += "."

        return diagnoseStr
    }

    /**
     * These functions get their own JVM names so that they don't clash with the property accessors
     * named by the annotations above.
     */
    @JvmName("getIdAccessor")
    fun getId() = id

    @JvmName("getIsFavouriteAccessor")
    fun getIsFavourite() = isFavourite

    @JvmName("setIsFavouriteAccessor")
    fun setIsFavourite(value: Boolean) {
        isFavourite = value
    }

    @JvmName("getisDisclaimerAccessor")
    fun getisDisclaimer() = isDisclaimer

    @JvmName("getisAddCaseBtnAccessor")
    fun getisAddCaseBtn() = isAddCaseBtn
}
