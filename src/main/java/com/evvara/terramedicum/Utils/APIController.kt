/*
 * Passes every post call unchanged to the ServiceInterface given at construction and returns its
 * Boolean result, so callers depend only on the interface.
 */
package com.evvara.terramedicum.Utils

import android.content.Context
import org.json.JSONObject

class APIController(serviceInjection: ServiceInterface) : ServiceInterface {

    private val service: ServiceInterface = serviceInjection

    override fun post(path: String, context: Context, rootID: Int, params: JSONObject, flags: JSONObject, completionHandler: (JSONObject) -> Unit): Boolean {
        val returnValue = service.post(path, context, rootID, params, flags, completionHandler)
        return returnValue
    }
}
