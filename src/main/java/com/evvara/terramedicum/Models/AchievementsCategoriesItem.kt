/*
 * Parses an achievement category: its name becomes the title, and each element of its achievements
 * array becomes an AchievementsItem, kept in order.
 */
package com.evvara.terramedicum.Models

import org.json.JSONObject

class AchievementsCategoriesItem {

    var title: String = ""
        private set
    var achievements: ArrayList<AchievementsItem> = ArrayList()
        private set

    constructor(obj: JSONObject) {
        title = ""
        achievements = ArrayList()

        if (obj.has("name"))
            title = obj.getString("name")

        if (obj.has("achievements")) {
            val achJson = obj.getJSONArray("achievements")

            // An empty array gives an empty range, while a non-object element makes the cast
            // throw.
            for (i in 0..achJson.length() - 1) {
                achievements.add(
                        AchievementsItem(achJson.get(i) as JSONObject)
                )
            }
        }
    }
}
