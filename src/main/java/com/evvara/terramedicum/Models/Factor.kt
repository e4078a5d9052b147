/*
 * Holds one factor read from a JSON object and writes it back to JSON under the same snake_case
 * keys. loadDataFromObj only changes fields whose keys are present, so calling it on an existing
 * instance merges new data into it. Answer state (answer, answerVal, isAnswerSet) is changed
 * directly or through the extra setter functions. getJSON (also the JSON property) serialises the
 * current field values.
 */
package com.evvara.terramedicum.Models

import org.json.JSONArray
import org.json.JSONObject

class Factor {
  var uid = ""
    private set
  var type: String = ""
    private set
  var valuesType: String = ""
    private set
  var deleted:Int = 0
  @get:JvmName("getIsNormal")
  @set:JvmName("setIsNormal")
  var isNormal = 0
   var possibleValues = JSONArray()
    private set
   var units = JSONArray()
    private set
  var unit: String = ""
 var orderId: String = ""
    private set
 @get:JvmName("getIsOrder")
 var isOrder = 0
    private set
   var subFactors:ArrayList<Factor> = arrayListOf()
    private set
   public var answer:String = ""
   var showText:String = ""
    private set
  var code = ""
    private set
  var mode = ""
    private set
 var mandatory = 0
 var prob:Int = 0
   var answerVal:String = ""
  @get:JvmName("getisAnswerSet")
  @set:JvmName("setisAnswerSet")
  var isAnswerSet = false

  constructor()

  /**
   * Keys missing from factorJSON keep the field defaults. mode is taken only from currMode and is
   * never read from the JSON.
   */
  constructor(factorJSON: JSONObject, currMode: String = "standard"){
    mode = currMode
    loadDataFromObj(factorJSON)
  }

  fun loadDataFromObj(factorJSON:JSONObject){
      if (factorJSON.has("uid")) uid = factorJSON.getString("uid")
      if (factorJSON.has("answer_val")) answerVal = factorJSON.getString("answer_val")
      if (factorJSON.has("type")) type = factorJSON.getString("type")
      if (factorJSON.has("values_type")) valuesType = factorJSON.getString("values_type")
      // The uid fallback only runs when the "code" key exists with an empty value; with no key,
      // code keeps its old value. uid must be parsed first, above, for the fallback to see it.
      if (factorJSON.has("code")){
        code = factorJSON.getString("code")
        // Fall back to the uid when no code is given
        if (code.length == 0){
          code = uid
        }
      }
      if (factorJSON.has("prob")){
        // org.json's getInt also parses numeric strings, but it throws on an empty one, so the
        // length check guards it. For example "prob": "" leaves prob at 0 and "prob": "3" sets 3.
        if (factorJSON.getString("prob").length > 0) {
          prob = factorJSON.getInt("prob")
        }
      }
      if (factorJSON.has("mandatory")){
        if (factorJSON.getString("mandatory").length > 0) {
          mandatory = factorJSON.getInt("mandatory")
        }
      }
      if (factorJSON.has("order_id")){
        if (factorJSON.getString("order_id").length > 0) {
          orderId = factorJSON.getString("order_id")
          
          // An order_id of "0" is stored as an empty string, the same as having no order.
          if (orderId == "0") orderId = ""
        }
      }
      // An empty string is skipped, as for the other guarded numbers.
      if (factorJSON.has("deleted") && factorJSON.getString("deleted").length > 0) deleted = factorJSON.getInt("deleted")
      // Unlike prob and mandatory, an empty is_normal resets the field to 0 instead of keeping its
      // previous value.
      if (factorJSON.has("is_normal")){
        if (factorJSON.getString("is_normal").length > 0){
          isNormal = factorJSON.getInt("is_normal")
        }else{
          isNormal = 0
        }
      }
      if (factorJSON.has("possible_values")) possibleValues = factorJSON.getJSONArray("possible_values")
      if (factorJSON.has("unit")) unit = factorJSON.getString("unit")
      if (factorJSON.has("units")) units = factorJSON.getJSONArray("units")
      if (factorJSON.has("answer")) answer = factorJSON.getString("answer")
      if (factorJSON.has("show_text")) showText = factorJSON.getString("show_text")
  }

  /**
   * Passing the result back to loadDataFromObj restores every field written here. units, mode,
   * isOrder, subFactors and isAnswerSet are not included.
   */
  fun getJSON():JSONObject{
    var obj:JSONObject = JSONObject()
    obj.put("uid", uid)
    obj.put("type", type)
    obj.put("values_type", valuesType)
    obj.put("is_normal", isNormal)
    obj.put("possible_values", possibleValues)
    obj.put("unit", unit)
    obj.put("order_id", orderId)
    obj.put("deleted", deleted)
    obj.put("answer_val", answerVal)
    obj.put("mandatory", mandatory)
    obj.put("prob", prob)
    obj.put("code", code)
    obj.put("answer", answer)
    obj.put("show_text", showText)

    return obj
  }

  val JSON: JSONObject
    @JvmName("JSONProperty") get() = getJSON()

  /**
   * Each explicit accessor gets its own JvmName so its JVM signature does not clash with the
   * setter or getter that Kotlin generates for the property.
   */
  @JvmName("setAnswerAccessor")
  fun setAnswer(value: String) {
    answer = value
  }

  @JvmName("setIsNormalAccessor")
  fun setIsNormal(value: Int) {
    isNormal = value
  }

  @JvmName("getisAnswerSetAccessor")
  fun getisAnswerSet() = isAnswerSet

  @JvmName("setisAnswerSetAccessor")
  fun setisAnswerSet(value: Boolean) {
    isAnswerSet = value
  }

  @JvmName("setAnswerValAccessor")
  fun setAnswerVal(value: String) {
    answerVal = value
  }
}
