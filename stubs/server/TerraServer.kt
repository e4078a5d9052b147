// Stand-in for the app's own REST server, in-memory, for runs and tests here. It answers
// POST {base}/srs/{en|ru}/cpgquiz/{path} (form-encoded or multipart) in the envelope the app reads,
// {"status":1,"result":...} or {"status":0,"error":{"code","errorCode","message"}}, and serves
// uploaded images by GET from /srs/imagestorage/. Everything is computed from the requests and
// its state; the patients come from the dictionary the app ships (src/main/assets/db_info.imy).
package com.evvara.terramedicum.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** An answer in the app's error envelope. 1030/1040/1050/9999/1060/10 open the app's own screens. */
class ApiError(val code: Int, message: String) : Exception(message)

/** One API request: its path, its text fields (form or multipart) and its uploaded files. */
class Req(val path: String, val lang: String, val params: Map<String, String>, val files: Map<String, ByteArray>) {
    fun str(k: String, def: String = "") = params[k] ?: def
    fun int(k: String, def: Int = 0) = params[k]?.trim()?.toDoubleOrNull()?.toInt() ?: def
    fun need(k: String): String = params[k]?.takeIf { it.isNotEmpty() } ?: throw ApiError(1000, "missing field '$k'")
    fun obj(k: String): JSONObject = toObj(params[k]) ?: throw ApiError(1000, "field '$k' is not a JSON object")
    fun arr(k: String): JSONArray = toArr(params[k])

    companion object {
        /** Lenient: "[a, b]" (an ArrayList's toString) reads as strings; a blank or odd value is empty. */
        fun toArr(v: Any?): JSONArray = when (v) {
            is JSONArray -> v
            is String -> if (v.trim().startsWith("[")) runCatching { JSONArray(v.trim()) }.getOrElse { JSONArray() } else JSONArray()
            else -> JSONArray()
        }
        fun toObj(v: Any?): JSONObject? = when (v) {
            is JSONObject -> v
            is String -> runCatching { JSONObject(v.trim()) }.getOrNull()
            else -> null
        }
    }
}

class TerraServer(
    /** The dictionary the patients are built from; the build runs from /work/main. */
    val dictionaryFile: File = File(System.getProperty("terra.dictionary") ?: "src/main/assets/db_info.imy"),
    seed: Long = 7L
) {
    /** Everything the server knows, public so tests can assert on it or seed it. */
    val state = State(seed)
    private val routes: Map<String, (Req) -> Any> = AccountApi(state, this).routes + QuizApi(state).routes + CaseApi(state).routes
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private var dictionaryStamp = -1L
    private var requests = 0

    /** Binds 127.0.0.1 on a free port and returns the base URL for the app's testing_url setting. */
    fun start(): String {
        check(http == null) { "already started" }
        reloadDictionary()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.createContext("/") { handle(it) }
        pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "terra-server").apply { isDaemon = true } }
        server.executor = pool
        server.start()
        http = server
        return "http://127.0.0.1:${server.address.port}".also { log("listening on $it") }
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
        http = null
        pool = null
    }

    /** The code last e-mailed to this address (send_code_to_email, also for restore). */
    fun lastCode(email: String): String? = synchronized(state) { state.codes[email.trim().lowercase()] }

    /** Re-reads the dictionary when its file changed since the last read. */
    fun reloadDictionary() = synchronized(state) {
        val stamp = if (dictionaryFile.isFile) dictionaryFile.lastModified() + dictionaryFile.length() else 0L
        if (stamp != dictionaryStamp) {
            state.dict = Dictionary.load(dictionaryFile)
            dictionaryStamp = stamp
        }
    }

    fun log(text: String) = println("[server] $text")

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val api = API.matchEntire(path)
            when {
                path.startsWith("/srs/imagestorage/") -> image(ex, path.substringAfterLast('/'), query(ex.requestURI.rawQuery)["id"].orEmpty())
                api != null -> api(ex, api.groupValues[1], api.groupValues[2])
                else -> send(ex, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Throwable) {
            System.err.println("[server] failed on ${ex.requestURI}: $e")
            runCatching { send(ex, 500, "text/plain", e.toString().toByteArray()) }
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange, lang: String, name: String) {
        val body = ex.requestBody.readBytes()
        val (fields, files) = parseBody(ex.requestHeaders.getFirst("Content-Type").orEmpty(), body)
        val req = Req(name, lang, query(ex.requestURI.rawQuery) + fields, files)
        val out = JSONObject()
        var outcome: String
        try {
            val route = routes[name] ?: throw ApiError(1001, "unknown path '$name'")
            synchronized(state) {
                state.failNext.remove(name)?.let { throw ApiError(it, "failed on request") }
                if (state.minAppVersion.isNotEmpty() && state.olderThan(req.str("app_version"), state.minAppVersion))
                    throw ApiError(10, "app version ${req.str("app_version")} is no longer served: update to ${state.minAppVersion}")
            }
            if (name == "create_quiz") reloadDictionary()
            val result = synchronized(state) { route(req) }
            out.put("status", 1).put("result", result)
            outcome = "ok"
        } catch (e: Exception) {
            val code = (e as? ApiError)?.code ?: 1000
            val message = if (e is ApiError) e.message.orEmpty() else "bad request: $e"
            out.put("status", 0).put("error", JSONObject().put("code", code).put("errorCode", code).put("message", message))
            outcome = "error $code: $message"
        }
        out.put("request_id", "r" + synchronized(this) { ++requests })
        log("$name (${req.str("user_id", "-")}) -> $outcome")
        send(ex, 200, "application/json; charset=utf-8", out.toString().toByteArray(Charsets.UTF_8))
    }

    private fun image(ex: HttpExchange, kind: String, id: String) {
        val bytes = synchronized(state) {
            if (kind == "profile_picture") state.users[id]?.picture else state.images[id]
        }
        if (bytes == null) send(ex, 404, "text/plain", "no image $id".toByteArray())
        else send(ex, 200, "image/jpeg", bytes)
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val API = Regex("^/srs/(en|ru)/cpgquiz/([A-Za-z0-9_]+)/?$")
        private val NAME = Regex("""(?:^|[;\s])name="([^"]*)"""")

        fun query(raw: String?): Map<String, String> =
            if (raw.isNullOrEmpty()) emptyMap() else raw.split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }

        /**
         * Form or multipart. The app sends a multipart body whenever a request holds _photos_upload,
         * even under a form Content-Type, so a body starting with "--" is read as multipart with the
         * boundary of its first line.
         */
        fun parseBody(contentType: String, body: ByteArray): Pair<Map<String, String>, Map<String, ByteArray>> {
            val text = String(body, Charsets.ISO_8859_1)
            val lead = text.trimStart()
            val boundary = when {
                lead.startsWith("--") -> lead.substring(2).substringBefore('\n').trimEnd('\r').trim()
                contentType.contains("multipart", true) -> Regex("boundary=\"?([^\";]+)").find(contentType)?.groupValues?.get(1)
                else -> null
            }
            if (boundary.isNullOrEmpty()) return query(String(body, Charsets.UTF_8).trim()) to emptyMap()
            val fields = LinkedHashMap<String, String>()
            val files = LinkedHashMap<String, ByteArray>()
            val delim = "--$boundary"
            var pos = text.indexOf(delim)
            while (pos >= 0) {
                var start = pos + delim.length
                if (text.startsWith("--", start)) break
                if (text.startsWith("\r\n", start)) start += 2 else if (text.startsWith("\n", start)) start += 1
                val next = text.indexOf(delim, start)
                if (next < 0) break
                val end = when {
                    text.startsWith("\r\n", next - 2) -> next - 2
                    text.startsWith("\n", next - 1) -> next - 1
                    else -> next
                }
                val crlf = text.indexOf("\r\n\r\n", start)
                val headEnd = if (crlf in start..end) crlf + 4 else text.indexOf("\n\n", start).let { if (it in start..end) it + 2 else start }
                val headers = text.substring(start, headEnd)
                val name = NAME.find(headers)?.groupValues?.get(1)
                if (name != null && end >= headEnd) {
                    val bytes = body.copyOfRange(headEnd, end)
                    if (headers.contains("filename=", true)) files[name] = bytes else fields[name] = decode(bytes)
                }
                pos = next
            }
            return fields to files
        }

        /** UTF-8 when it is valid, else one char per byte (the app writes text parts with writeBytes). */
        private fun decode(bytes: ByteArray): String = try {
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            String(bytes, Charsets.ISO_8859_1)
        }

        /** Runs the server alone: prints its base URL and keeps serving. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = if (args.isNotEmpty()) TerraServer(File(args[0])) else TerraServer()
            println(server.start())
            Thread.currentThread().join()
        }
    }
}
