/*
 * Parses one per-profession rating into a numeric efficiency and success rate, plus a display name
 * made from the translated profession followed by the quiz count in brackets.
 */
package com.evvara.terramedicum.Models

import android.content.Context
import com.evvara.terramedicum.AppManager
import org.json.JSONObject

class AccountSpecialityAddInfoItem {
    var efficiency: Double = 0.0
        private set
    var successRate: Double = 0.0
        private set
    var name: String = ""
        private set

    constructor(infoJson: JSONObject, currContext: Context) {
        name = ""
        if (infoJson.has("efficiency"))
            efficiency = infoJson.getDouble("efficiency")
        if (infoJson.has("win_percent")) successRate = infoJson.getDouble("win_percent")
        if (infoJson.has("profession")) {
            var profName = AppManager.instance?.translateLocalLocale(infoJson.getString("profession"))!!
            name = profName
        }
        if (infoJson.has("quiz_count"))
            // This is appended even when no profession was given, so {"quiz_count": 12} alone
            // yields " (12)".
            name += " (" + infoJson.getString("quiz_count") + ")"
    }
}
