/*
 * Parses one achievement's texts, status and progress counts from JSON, with missing keys leaving
 * empty strings or zero. It also parses its inactive_achievements recursively into nested items of
 * the same type, so the result can be a tree of any depth.
 */
package com.evvara.terramedicum.Models

import org.json.JSONObject

class AchievementsItem {
    /**
     * With no primary constructor, the property initializers declared below run before this body,
     * so they never overwrite the assignments made here.
     */
    constructor(obj: JSONObject) {
        imgCode = ""
        code = ""
        spec = ""
        title = ""
        body = ""

        inactiveAchievements = ArrayList()

        if (obj.has("img_code"))
            imgCode = obj.getString("img_code")
        if (obj.has("code"))
            code = obj.getString("code")
        if (obj.has("spec"))
            spec = obj.getString("spec")
        if (obj.has("title"))
            title = obj.getString("title")
        if (obj.has("body"))
            body = obj.getString("body")
        if (obj.has("is_active"))
            isActive = obj.getInt("is_active")
        if (obj.has("completed"))
            completed = obj.getInt("completed")
        if (obj.has("total"))
            total = obj.getInt("total")

        if (obj.has("inactive_achievements")) {
            var noActiveAchievements = obj.getJSONArray("inactive_achievements")

            // Each nested element goes through this same constructor, so its own
            // inactive_achievements are parsed as well.
            for (i in 0..noActiveAchievements.length() - 1) {
                inactiveAchievements.add(
                    AchievementsItem(noActiveAchievements.get(i) as JSONObject)
                )
            }
        }
    }

    var imgCode: String = ""
        private set
    var code: String = ""
        private set
    var spec: String = ""
        private set
    var title: String = ""
        private set
    var body: String = ""
        private set
    private var isActive: Int = 0
    var completed: Int = 0
        private set
    var total: Int = 0
        private set

    var inactiveAchievements: ArrayList<AchievementsItem> = ArrayList()
        private set

    fun getIsActive(): Int {
        return isActive
    }
}
