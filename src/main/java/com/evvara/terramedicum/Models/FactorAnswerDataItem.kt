/*
 * Turns a reference-range JSON object (norm min/max, the value and total min/max, plus titles)
 * into whole-number positions on a common scale that starts at zero. The constructor trims long
 * decimals and picks a power-of-ten multiplier from the longest fractional part. It scales every
 * number and subtracts the scaled minimum. When the value falls far outside the norm band, it
 * pulls the value back toward the band. The transformed numbers replace the parsed ones, so
 * getJSONData and the Int getters return positions, not the original readings.
 */
package com.evvara.terramedicum.Models

import org.json.JSONObject

class FactorAnswerDataItem {
    var type = ""
        private set
    private var normMaxValue = 0.0
     var normMaxTitle = ""
        private set
    private var normMinValue = 0.0
     var normMinTitle = ""
        private set
    private var valValue = 0.0
     var valTitle = ""
        private set
    private var totalMaxValue = 0.0
    private var totalMinValue = 0.0
     var multiplier = 1
    var minNum = -1.0


    /**
     * infoJson is modified in place: each numeric key is rewritten with its trimmed string form
     * before being read back with getDouble.
     */
    internal constructor(infoJson: JSONObject){
        type = ""
        normMaxTitle = ""
        normMinTitle = ""
        valTitle = ""
        multiplier = 1
        minNum = -1.0
        if (infoJson.has("type")) type = infoJson.getString("type")
        if (infoJson.has("norm_max_title")) normMaxTitle = infoJson.getString("norm_max_title")
        if (infoJson.has("norm_min_title")) normMinTitle = infoJson.getString("norm_min_title")
        if (infoJson.has("val_title")) valTitle = infoJson.getString("val_title")

        // maxPoints ends as the longest fractional part among the five numbers. For example, "3.5"
        // and "12.25" give 2.
        var maxPoints = 0
        if (infoJson.has("norm_max_num")){
            infoJson.put("norm_max_num", cutDoubleMaxPoints(infoJson.getString("norm_max_num")))
            val numStr = infoJson.getString("norm_max_num")
            val numStrArr = numStr.split(".")
            if (numStrArr.count() > 1){
                if (numStrArr[1].count() > 0 ){
                    maxPoints = numStrArr[1].count()
                }
            }
            normMaxValue = infoJson.getDouble("norm_max_num")
            // minNum starts at -1.0, meaning not set, so the first number present always becomes
            // minNum and each later one replaces it when smaller or equal.
            if (normMaxValue <= minNum || minNum == -1.0) minNum = normMaxValue
        }

        if (infoJson.has("norm_min_num")){
            infoJson.put("norm_min_num", cutDoubleMaxPoints(infoJson.getString("norm_min_num")))
            val numStr = infoJson.getString("norm_min_num")
            val numStrArr = numStr.split(".")
            if (numStrArr.count() > 1){
                if (numStrArr[1].count() > maxPoints ){
                    maxPoints = numStrArr[1].count()
                }
            }
            normMinValue = infoJson.getDouble("norm_min_num")
            if (normMinValue <= minNum || minNum == -1.0) minNum = normMinValue
        }

        if (infoJson.has("val_num")){
            infoJson.put("val_num", cutDoubleMaxPoints(infoJson.getString("val_num")))
            val numStr = infoJson.getString("val_num")
            val numStrArr = numStr.split(".")
            if (numStrArr.count() > 1){
                if (numStrArr[1].count() > maxPoints ){
                    maxPoints = numStrArr[1].count()
                }
            }
            valValue = infoJson.getDouble("val_num")
            if (valValue <= minNum || minNum == -1.0) minNum = valValue
        }

        if (infoJson.has("total_max")){
            infoJson.put("total_max", cutDoubleMaxPoints(infoJson.getString("total_max")))
            val numStr = infoJson.getString("total_max")
            val numStrArr = numStr.split(".")
            if (numStrArr.count() > 1){
                if (numStrArr[1].count() > maxPoints ){
                    maxPoints = numStrArr[1].count()
                }
            }
            totalMaxValue = infoJson.getDouble("total_max")
            if (totalMaxValue <= minNum || minNum == -1.0) minNum = totalMaxValue
        }

        if (infoJson.has("total_min")){
            infoJson.put("total_min", cutDoubleMaxPoints(infoJson.getString("total_min")))
            val numStr = infoJson.getString("total_min")
            val numStrArr = numStr.split(".")
            if (numStrArr.count() > 1){
                if (numStrArr[1].count() > maxPoints ){
                    maxPoints = numStrArr[1].count()
                }
            }
            totalMinValue = infoJson.getDouble("total_min")
            if (totalMinValue <= minNum || minNum == -1.0) minNum = totalMinValue
        }

        // Scale by 10 per decimal digit so the values become whole numbers
        if (maxPoints > 0){
            // Multiplies by 10 once per digit: maxPoints 2 gives multiplier 100.
            for(i in 0..(maxPoints - 1)){
                multiplier *= 10
            }
        }

        var showMin = normMinValue
        var showMax = normMaxValue
        var scaleNumVal = valValue
        var totalLeft = totalMinValue
        var totalRight = totalMaxValue
        // A norm band wider than 10 is left unscaled. For example, norm 3.5 to 20 (width 16.5)
        // resets the multiplier from 10 to 1 before anything is multiplied.
        if (normMaxValue - normMinValue > 10){
            multiplier = 1
        }

        // minNum still at -1.0 means no numeric key was present, so nothing is shifted.
        if (minNum != -1.0){
            minNum *= multiplier
        }else{
            minNum = 0.0
        }


        // Example: norm 3.5 to 5.5, value 2.0, total 1.0 to 10.0 gives multiplier 10 and minNum
        // 10. After scaling and shifting: value 10, showMin 25, showMax 45, totalLeft 0,
        // totalRight 90.
        scaleNumVal *= multiplier
        totalLeft *= multiplier
        totalRight *= multiplier
        showMin *= multiplier
        showMax *= multiplier

        // Shift all values so that the smallest one starts at zero
        scaleNumVal -= minNum
        showMin -= minNum
        showMax -= minNum
        totalLeft -= minNum
        totalRight -= minNum


        val greenPart = showMax - showMin
        val redPart = showMin - totalLeft
        val redPart2 = totalRight - showMax
        val all = totalRight - totalLeft
        val ratio = all / greenPart

        // When the value is below the band and the band is over three times wider than the part
        // below it, showMax is moved to showMin plus the gap, and totalRight to showMax plus the
        // gap. Example: showMin 5, showMax 25, totalLeft 0, value 2 gives a ratio of 4, so showMax
        // becomes 8 and totalRight 11.
        if (scaleNumVal < showMin){
            val offset = showMin - scaleNumVal
            // Double division by zero yields Infinity or NaN without throwing, so the zero checks
            // after the division still work.
            if (greenPart / redPart > 3 && greenPart != 0.0 && redPart != 0.0){
                showMax = showMin + showMin - scaleNumVal
                totalRight = showMax + offset
            }
        }

        // When the value is above the band and the part above is over three times the band width,
        // the value is placed one band width past showMax, and totalRight half a width further.
        // Example: band 0 to 10, totalRight 50, value 45 gives value 20 and totalRight 25.
        if (scaleNumVal > showMax){
            if (redPart2 / greenPart > 3 && redPart2 != 0.0 && greenPart != 0.0){
                var offset = showMax - showMin
                scaleNumVal = showMax + offset
                totalRight = scaleNumVal + offset / 2
            }
        }

        // From here on the private fields hold the shifted positions, not the input numbers.
        valValue = scaleNumVal
        totalMinValue = totalLeft
        totalMaxValue = totalRight
        normMinValue = showMin
        normMaxValue = showMax
    }

    // Shortens numbers with 10 or more decimal digits
    private fun cutDoubleMaxPoints(numStr: String):String{
        var num = numStr
        var numStrArr = num.toString().split(".")
        // Only a '.' split is checked, and long fractions are cut to two digits without rounding,
        // so "0.1234567890" becomes "0.12".
        if (numStrArr.count() > 1){
            if (numStrArr[1].count() >= 10){
                num = numStrArr[0] + "." + numStrArr[1].substring(0, 2)
            }
        }
        return num
    }

    fun getJSONData():JSONObject {
        val obj = JSONObject()
        obj.put("type", type)
        obj.put("norm_max_num", normMaxValue)
        obj.put("norm_max_title", normMaxTitle)
        obj.put("norm_min_title", normMinTitle)
        obj.put("norm_min_num", normMinValue)
        obj.put("val_num", valValue)
        obj.put("val_title", valTitle)
        obj.put("total_max", totalMaxValue)
        obj.put("total_min", totalMinValue)
        return obj
    }

    /**
     * toInt truncates toward zero, so 45.7 becomes 45.
     */
    val normMaxNum: Int
        get() = normMaxValue.toInt()

    val normMaxStr: String
        get() = normMaxTitle

    val valNum: Int
        get() = valValue.toInt()

    val valStr: String
        get() = valTitle.toString()

    val normMinNum: Int
        get() = normMinValue.toInt()

    val normMinStr: String
        get() = normMinTitle

    fun getTotalMin(): Int{
        return totalMinValue.toInt()
    }

    fun getTotalMax(): Int{
        return totalMaxValue.toInt()
    }

    /**
     * The JvmName keeps this getter from clashing on the JVM with the getTotalMin function above.
     */
    val totalMin: Int
        @JvmName("totalMinProperty") get() = getTotalMin()

    val totalMax: Int
        @JvmName("totalMaxProperty") get() = getTotalMax()
}
