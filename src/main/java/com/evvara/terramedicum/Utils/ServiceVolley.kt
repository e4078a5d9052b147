/*
 * Sends the app's POST requests to the REST service through Volley and hands the parsed result
 * back to the caller. post adds session, user, token, version, language and channel fields to the
 * caller's params and records the request on AppManager's shared fields. It then builds an
 * anonymous StringRequest and queues it only when a connected Wi-Fi or mobile network is found.
 * The response listener unwraps the status/result envelope, sends known error codes to their
 * screens, and reports other errors to analytics and an add_log request. When params holds a
 * "_photos_upload" key, the body becomes multipart form data built from AppManager.cameraPhotos,
 * using this instance's boundary.
 */
package com.evvara.terramedicum.Utils

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.google.firebase.analytics.FirebaseAnalytics
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.PhotoItem
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class ServiceVolley : ServiceInterface{

    val TAG = ServiceVolley::class.java.simpleName
    private var headers: MutableMap<String, String>? = null
    internal val divider = "--"
    internal val ending = "\r\n"
    /**
     * The boundary is fixed when the instance is created, so every multipart request from this
     * instance uses the same value, and getBodyContentType and the part writers must use this same
     * field.
     */
    internal val boundary = "imageRequest" + System.currentTimeMillis()

    /**
     * Returns true when at least one network in allNetworks is of Wi-Fi or mobile type and
     * connected; the "or" accumulation lets one connected network of a type win over others of
     * that type. Networks of other types never count.
     */
    fun checkInternetConnection(context: Context): Boolean {
        val connectivityManager = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        var haveConnectedWifi = false
        var haveConnectedMobile = false

        // Below Lollipop no network is reported as connected
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val networks = connectivityManager.allNetworks

            for (i in networks) {
                val networkInfo = connectivityManager.getNetworkInfo(i)
                if (networkInfo.type == ConnectivityManager.TYPE_WIFI)
                    haveConnectedWifi = haveConnectedWifi or networkInfo.isConnected
                if (networkInfo.type == ConnectivityManager.TYPE_MOBILE)
                    haveConnectedMobile = haveConnectedMobile or networkInfo.isConnected
            }
        }

        return haveConnectedWifi || haveConnectedMobile
    }


    /**
     * Returns false when there is no connection and nothing is queued, and true once the request
     * is queued. The handler receives the "result" object itself, a wrapper {"array": [...]} when
     * result is an array, an empty JSONObject for an empty or unparsable response, or the error
     * object when flags has "return_error".
     */
    override fun post(path: String, context: Context, rootID: Int, params: JSONObject, flags: JSONObject, completionHandler: (JSONObject) -> Unit) : Boolean {

        val REST_SERVICE_URL = Constants.REST_SERVICE_URL

        // session_id is added only if the caller did not supply one, while user_id and token below
        // overwrite any caller values; "0" is treated as unset for both.
        if (AppManager.sessionId != "" && !params.has("session_id")) {
            params.put("session_id", AppManager.sessionId)
        }


        if (AppManager.prefs.userId != "0") {
            params.put("user_id", AppManager.prefs.userId)
        }

        if (AppManager.prefs.token != "0") {
            params.put("token", AppManager.prefs.token)
        }

        var version = context.packageManager.getPackageInfo(context.packageName, 0).versionName

        params.put("app_version", version)
        params.put("os", "Android")
        // Language defaults to "en" and becomes "ru" only when selectedLanguages is exactly "_RU";
        // the same value also picks the URL segment below.
        params.put("language", "en")
        if(AppManager.prefs.selectedLanguages == "_RU") {
            params.put("language", "ru")
        }

        // The !! throws NullPointerException if the channel id is null; an empty string just
        // leaves the field out.
        if(AppManager.currSelectedChannelId!!.length > 0)
            params.put("channel_id", AppManager.currSelectedChannelId)

        if (AppManager.currSelectedChannelType!!.length > 0)
            params.put("channel_type", AppManager.currSelectedChannelType)

        // These shared fields are overwritten on every call, so with overlapping requests they
        // hold the latest one; the listener reads lastRequestFlags rather than the local flags,
        // and the error report uses requestStr and responseStr.
        AppManager.lastRequestFlags = flags
        AppManager.lastRequestContainerId = rootID
        AppManager.currentContext = context
        AppManager.requestStr = params.toString()


        // Inserts the language after each "/srs/" and then appends path; for example "base/srs/"
        // with language "ru" and path "login" gives "base/srs/ru/login".
        var url = REST_SERVICE_URL.replace("/srs/", "/srs/"+params.getString("language")+"/")
        url += path
        var postRul = url


        val jsonObjReq = object : StringRequest(Request.Method.POST, url,
                Response.Listener<String>() { response ->

                    AppManager.responseStr = response

                    // An empty body gives the handler an empty JSONObject and returns before the
                    // loading fragment is removed.
                    if("" == response)
                        return@Listener completionHandler(JSONObject())

                    // request_id from the raw response is used to tag error reports
                    try {
                        // The offset 14 is the length of the quoted key with its colon and opening
                        // quote, so indStart lands on the first character of the value and indEnd
                        // on its closing quote; any exception from substring sets "not_found".
                        var indStart = response.indexOf("\"request_id\":\"") + 14
                        var indEnd = response.indexOf("\"", response.indexOf("\"request_id\":\"") + 14)
                        AppManager.eFid =  response.substring(indStart, indEnd)
                    }catch (e: Exception) {
                        AppManager.eFid = "not_found"
                    }

                    try {
                            // The loading fragment is removed before parsing, so it goes away even
                            // when the body is not valid JSON.
                            AppManager.instance?.removeFullScreenLoadingFragment(context)
                            var obj = JSONObject(response)

                            // Only status 1 counts as success; a missing or non-numeric status
                            // throws JSONException and ends in the catch below, which passes an
                            // empty object.
                            if(obj.getInt("status")==1){

                                // A non-object result is read with getJSONArray, so a result that
                                // is neither object nor array also ends in the JSONException
                                // catch.
                                if(obj.get("result") is JSONObject) {
                                    completionHandler.invoke(obj.getJSONObject("result"))
                                }else{
                                    var obj2 = JSONObject();
                                    obj2.put("array", obj.getJSONArray("result"));
                                    completionHandler.invoke(obj2)
                                }
                            }else{
                                var status_error = ""
                                var error = obj.get("error")

                                // Only the presence of the key matters; if "error" is not an
                                // object, getJSONObject throws and the handler gets an empty
                                // object from the catch below.
                                if(AppManager.lastRequestFlags.has("return_error")) {
                                    completionHandler.invoke(obj.getJSONObject("error"))
                                    return@Listener
                                }

                                // When both keys exist, "code" overrides "errorCode"; if error is
                                // not an object, status_error stays empty and the generic branch
                                // logs the item name "php_error_".
                                if(error is JSONObject) {

                                    var o = obj.getJSONObject("error")
                                    if(o.has("errorCode"))
                                        status_error = o.getString("errorCode")
                                    if(o.has("code"))
                                        status_error = o.getString("code")
                                }

                                try {
                                    // Each listed code shows its own screen and does not call
                                    // completionHandler.
                                    if(status_error == "1030") {
                                        AppManager.instance?.showQuizExpired(context, rootID)
                                    }else if(status_error == "1040") {
                                        AppManager.instance?.showQuizDeleted(context, rootID)
                                    }else if(status_error == "1050") {
                                        AppManager.instance?.showQuizNotFound(context, rootID)
                                    }else if(status_error == "9999") {
                                        AppManager.instance?.showSessionExpired(context, rootID)
                                    }else if(status_error == "1060") {
                                        AppManager.instance?.showScoreEndedFragment(context, rootID)
                                    }else if(status_error == "10") {
                                        AppManager.instance?.showNewVersionFragment(context, rootID)
                                    }else {
                                        // Codes not listed above show the generic REST error, log
                                        // an analytics event tagged with the request_id taken
                                        // earlier, and send the request and response text to the
                                        // server.
                                        AppManager.instance?.showRestError(context, rootID)
                                        val bundle = Bundle()
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, AppManager.eFid)
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "php_error_"+status_error)
                                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "server_error")
                                        AppManager.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)

                                        // Skipping add_log here stops a failing report from
                                        // posting another report about itself.
                                        if(path !="add_log") {
                                            var logObj = JSONObject()
                                            var string = "\n**********REQUEST INFO LOG************\n" + path + "\n************\n" + AppManager.requestStr + "\n************\n" + AppManager.responseStr
                                            logObj.put("text", string)
                                            // The report goes through AppManager.apiController
                                            // with an empty handler, so its outcome is ignored.
                                            AppManager.apiController.post("add_log", context, rootID, logObj, completionHandler = {json -> })
                                        }
                                    }
                                }catch (e: Exception){
                                }
                            }
                        }catch (e: JSONException){
                            // Passes an empty object to the handler when any JSON step above
                            // fails.
                            try {
                                Log.e("Rest Error!!", e.toString())
                                e.printStackTrace()
                                completionHandler.invoke(JSONObject())
                            }catch (e1: JSONException){
                                // Reached only when completionHandler itself throws JSONException
                                // while handling the empty object.
                                AppManager.instance?.showRestError(context, rootID)
                                val bundle = Bundle()
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, AppManager.eFid)
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "php_error_EXEPTION")
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "server_error")
                                AppManager.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)

                                if(path !="add_log") {
                                    var logObj = JSONObject()
                                    var string = "\n**********REQUEST INFO LOG************\n" + path + "\n************\n" + AppManager.requestStr + "\n************\n" + AppManager.responseStr
                                    logObj.put("text", string)
                                    AppManager.apiController.post("add_log", context, rootID, logObj, completionHandler = {json -> })
                                }
                            }
                        }
                },
                Response.ErrorListener() { error ->

                    AppManager.instance?.removeFullScreenLoadingFragment(context)

                    // Any Volley error, such as a timeout or a non-success HTTP status, logs the
                    // same fixed analytics event and shows the connection error screen;
                    // completionHandler is not called.
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "connection_error")
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "connection_error")
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "connection_error")
                    AppManager.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)

                    AppManager.instance?.showConnectionError(context, rootID)
                }
        ) {

            // Form fields for the url-encoded body built by super.getBody: every key except
            // "_photos_upload", with values turned to text by toString, so nested JSON objects are
            // sent as JSON text.
            override fun getParams(): Map<String, String> {
                var pars: MutableMap<String, String> = HashMap()
                if(params != null) {
                    var iterator = params.keys()

                    while (iterator!=null && iterator.hasNext()) {
                        var key = iterator.next()
                        if(key!="_photos_upload")
                            pars.put(key ,params.get(key).toString())
                    }
                }
                return pars
            }

            override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
                // Decodes with the header charset and re-encodes with it, then decodes as UTF-8;
                // with a single-byte charset such as ISO-8859-1 the round trip returns the
                // server's bytes unchanged, so the final text is read as UTF-8.
                val parsed = HttpHeaderParser.parseCharset(response?.headers!!)
                val currentCharset = Charset.forName(parsed)
                try {
                    val responseData = String(response?.data!!, currentCharset).toByteArray(currentCharset)

                    return Response.success(String(responseData, charset("UTF-8"))
                            , HttpHeaderParser.parseCacheHeaders(response))
                } catch (e: UnsupportedEncodingException) {
                    return Response.error(ParseError(e))
                }
            }

            // Multipart is chosen only by the presence of the "_photos_upload" key, not by its
            // contents; without it the body is super's url-encoded form of getParams.
            override fun getBody(): ByteArray {
                if(params != null) {
                    var iterator = params.keys()

                    while (iterator!=null && iterator.hasNext()) {
                        var key = iterator.next()
                        if(key=="_photos_upload") {
                            val bos = ByteArrayOutputStream()
                            val dos = DataOutputStream(bos)

                            try {
                                var pars = HashMap<String, String>()
                                if(params != null) {
                                    var iterator3 = params.keys()

                                    while (iterator3!=null && iterator3.hasNext()) {
                                        var key = iterator3.next()
                                        if(key!="_photos_upload")
                                            pars.put(key ,params.get(key).toString())
                                    }
                                }
                                // Text fields go first, then image parts, then the closing
                                // boundary.
                                if (!pars.isEmpty()) {
                                    processParams(dos, pars, paramsEncoding)
                                }
                                // producing bytes for data
                                val data = getByteData()
                                if (data != null && !data.isEmpty()) {
                                    processData(dos, data)
                                }

                                // closing multipart form data
                                dos.writeBytes(divider + boundary + divider + ending)
                                return bos.toByteArray()
                            } catch (e: IOException) {
                                e.printStackTrace()
                                return super.getBody()
                            }

                        }
                    }
                }
                return super.getBody()
            }



            override fun getBodyContentType(): String {
                // Uses the same boundary that getBody writes between the parts.
                return "multipart/form-data;boundary=" + boundary
            }

            @Throws(AuthFailureError::class)
            fun getByteData(): Map<String, FileDataPart> {
                // Images come from AppManager.cameraPhotos, not from the "_photos_upload" value;
                // empty or uneditble photos are skipped, and oversized ones are scaled with
                // scaleDown before JPEG compression at quality 100.
                var pars: MutableMap<String, FileDataPart> = HashMap()

                // With an empty list the range 0..-1 is empty and an empty map is returned, so
                // getBody writes no image parts.
                for(i in 0..AppManager.cameraPhotos.size-1) {
                    if(AppManager.cameraPhotos[i].isEmpty || AppManager.cameraPhotos[i].uneditble) {
                        continue
                    }

                    var imageData = AppManager.cameraPhotos[i].photo

                    if (imageData.height > 1024 || imageData.width > 400)
                        imageData = AppManager.instance?.scaleDown(imageData, 400f, false)!!

                    val bos = ByteArrayOutputStream()
                    imageData.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                    val imageBytes = bos.toByteArray()

                    // With the "profile_picture" flag every photo uses the same key, so only the
                    // last one kept stays in the map; otherwise keys follow the list index, so
                    // skipping index 1 gives imageFile0 and imageFile2.
                    if(flags.has("profile_picture")) {
                        pars.put("profile_picture", FileDataPart("image", imageBytes, "jpeg"))
                    }else {
                        pars.put("imageFile" + i.toString(), FileDataPart("image", imageBytes, "jpeg"))
                    }

                }

                return pars
            }

            // Each field becomes "--boundary", a Content-Disposition line, a blank line and the
            // value, all ended by CRLF; writeBytes keeps only the low eight bits of each char, and
            // encoding is used only in the exception message.
            private fun processParams(dos: DataOutputStream, params: Map<String, String>, encoding: String) {
                try {
                    var textParams = params
                    for (entry in textParams.entries) {
                        dos.writeBytes(divider + boundary + ending)
                        dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.key + "\"" + ending)
                        dos.writeBytes(ending)
                        dos.writeBytes(entry.value + ending)
                    }
                } catch (uee: UnsupportedEncodingException) {
                    throw RuntimeException("Unsupported encoding not supported: $encoding with error: ${uee.message}", uee)
                }

            }


            @Throws(IOException::class)
            private fun processData(dos: DataOutputStream, data: Map<String, FileDataPart>) {
                var dataParams = data
                for (entry in dataParams.entries) {
                    val dataFile = entry.value
                    dos.writeBytes(divider + boundary + ending)
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.key
                            + "\"; filename=\"" + dataFile.fileName + "\"" + ending)

                    var con_type = dataFile.type

                    // Content-Type is written only when the type is non-null and not blank.
                    if ( con_type != null && con_type.trim().length>0) {
                        dos.writeBytes("Content-Type: " + dataFile.type + ending)
                    }

                    dos.writeBytes(ending)

                    val fileInputStream = ByteArrayInputStream(dataFile.data)
                    // Copies in chunks of at most 1 MiB; a 2.5 MiB image is read as 1 MiB, 1 MiB
                    // and 0.5 MiB, and the loop stops when a zero-length read returns 0.
                    var bufferSize = Math.min(fileInputStream.available(), 1 * 1024 * 1024)
                    val buffer = ByteArray(bufferSize)

                    var bytesRead = fileInputStream.read(buffer, 0, bufferSize)

                    while (bytesRead > 0) {
                        dos.write(buffer, 0, bufferSize)
                        bufferSize = Math.min(fileInputStream.available(), 1 * 1024 * 1024)
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize)

                    }

                    dos.writeBytes(ending)
                }
            }


            // With photos to upload, Content-Type is left to getBodyContentType
            override fun getHeaders(): MutableMap<String, String> {
                // has_image turns true only if the "_photos_upload" value is an
                // ArrayList<PhotoItem> with at least one non-empty item; any other type makes the
                // cast throw ClassCastException.
                var has_image = false
                if(params != null) {
                    var iterator = params.keys()
                    while (iterator != null && iterator.hasNext()) {
                        var key = iterator.next()

                        if (key == "_photos_upload") {

                            var ph_array = params!!.get(key) as ArrayList<PhotoItem>

                            for (i in 0..ph_array.size-1) {
                                if (!ph_array[i].isEmpty) {
                                    has_image = true
                                    break
                                }
                            }
                        }
                    }
                }

                // Both branches send the same debug header; only the branch without images adds
                // the url-encoded Content-Type.
                if(has_image) {
                    var pars = HashMap<String, String>()
                    pars.put("X-Xdebug-Remote-Address", "192.168.19.54")
                    return pars
                }
                else {
                    var pars = HashMap<String, String>()
                    pars.put("Content-Type", "application/x-www-form-urlencoded")
                    pars.put("X-Xdebug-Remote-Address", "192.168.19.54")
                    return pars
                }
            }

            override fun getRetryPolicy(): RetryPolicy {
                // Initial timeout 0 ms is passed to the HTTP stack, with at most one retry and a
                // backoff multiplier of 1.0.
                return DefaultRetryPolicy(0, 1, 1.0f)
            }
        }

        // The error report is not kept as the request to retry: the retry repeats the failed call.
        if (path != "add_log") AppManager.lastRequest = (jsonObjReq as Request<String>)
        // With no connection, the error screen is shown and completionHandler is never called; its
        // retry sends this request.
        if (!checkInternetConnection(context)) {
            AppManager.instance?.showConnectionError(context, rootID)
            return false
        }
        // executeFlags runs only after the connection check passes, right before the request is
        // queued.
        AppManager.instance?.executeFlags()
        // The TAG lets the queue find or cancel this service's requests by tag.
        AppManager.instance?.addToRequestQueue(jsonObjReq as Request<String>, TAG)
        return true
    }

}
