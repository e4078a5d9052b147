/*
 * Callback contract for editing examination entries by position: set an answer with a normal flag
 * and optional JSON, set a value, remove an item, or edit a measurement.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components

import org.json.JSONException
import org.json.JSONObject

interface ExaminationItemEdit {

    @Throws(JSONException::class)
    fun setExaminationAnswer(position: Int, answer: String, isNormal: Int, addAnswerParams: JSONObject? = null)
    fun setExaminationAnswerVal(position: Int, answerVal: String)
    @Throws(JSONException::class)
    fun onExaminationItemRemove(position: Int, currVal: Int)
    fun onExaminationItemMeasureEdit(position: Int, mode: Int)
}
