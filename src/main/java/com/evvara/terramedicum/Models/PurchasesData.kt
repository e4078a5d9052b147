/*
 * Reads purchase counts and the package list from JSON; absent keys leave counts at 0 and the list
 * empty.
 */
package com.evvara.terramedicum.Models

import org.json.JSONObject

class PurchasesData(obj : JSONObject) {
    var packages = arrayListOf<JSONObject>()
        private set
    var totalCount = 0
        private set
    var availableCount = 0
        private set
    init{
        packages = arrayListOf<JSONObject>()
        if(obj.has("total_count"))
            totalCount = obj.getInt("total_count")
        if(obj.has("available_count"))
            availableCount = obj.getInt("available_count")

        if(obj.has("packages")){
            val packagesJson = obj.getJSONArray("packages")
            // Each element is cast to JSONObject; an empty array gives the range 0..-1 and adds
            // nothing.
            for(i in 0..packagesJson.length()-1)
                packages.add(packagesJson.get(i) as JSONObject)
        }
    }
}
