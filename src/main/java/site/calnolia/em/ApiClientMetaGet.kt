/*
 * Performs one request on the IO dispatcher and decodes a successful reply as MetaResponse, with
 * the same auth, method and error handling as getMe.
 */
package site.calnolia.em

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Meta
suspend fun ApiClient.getMeta(path: String, auth: Boolean, method: String, body: String?): MetaResponse = withContext(Dispatchers.IO) {
    // The path is appended as is to the fixed host, so it needs its own leading slash.
    val b = Request.Builder().url("https://api.app.example${path}")
    if (auth) token?.let { b.header("Authorization", "Bearer ${it}") }
    when (method) {
        "GET" -> b.get()
        "DELETE" -> b.delete()
        else -> b.method(method, (body ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
    }
    val resp = http.newCall(b.build()).execute()
    val txt = resp.body?.string() ?: ""
    if (!resp.isSuccessful) {
        val err = try { json.decodeFromString(ErrorResponse.serializer(), txt).error } catch (_: Throwable) { null }
        // The message is the server's error field when that parses, otherwise the bare status
        // code.
        throw IllegalStateException(err ?: "HTTP ${resp.code}")
    }
    json.decodeFromString(MetaResponse.serializer(), txt)
}
