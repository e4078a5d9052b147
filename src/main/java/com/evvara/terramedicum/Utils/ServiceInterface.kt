/*
 * Declares a post call that takes a path, Context, rootID and JSON params and flags, and hands a
 * JSONObject to completionHandler.
 */
package com.evvara.terramedicum.Utils

import android.content.Context

import org.json.JSONObject

interface ServiceInterface {
    fun post(
        path: String,
        context: Context,
        rootID: Int,
        params: JSONObject = JSONObject(),
        flags: JSONObject = JSONObject(),
        completionHandler: (JSONObject) -> Unit
    ): Boolean
}
