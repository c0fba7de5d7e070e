/*
 * Runs one blocking request on the IO dispatcher against the API host and returns the reply as a
 * string-to-boolean map.
 */
package site.calnolia.em

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Auth
suspend fun ApiClient.postJsonLogout(path: String, auth: Boolean, method: String, body: String?): Map<String, Boolean> = withContext(Dispatchers.IO) {
    val b = Request.Builder().url("https://api.app.example${path}")
    // With auth true but no token, the request goes out without an Authorization header.
    if (auth) token?.let { b.header("Authorization", "Bearer ${it}") }
    when (method) {
        "GET" -> b.get()
        "DELETE" -> b.delete()
        else -> b.method(method, (body ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
    }
    val resp = http.newCall(b.build()).execute()
    val txt = resp.body?.string() ?: ""
    if (!resp.isSuccessful) {
        // Any failure to parse the error body, including an empty one, yields null, so the message
        // falls back to, for example, HTTP 401.
        val err = try { json.decodeFromString(ErrorResponse.serializer(), txt).error } catch (_: Throwable) { null }
        throw IllegalStateException(err ?: "HTTP ${resp.code}")
    }
    json.decodeFromString(MapSerializer(String.serializer(), Boolean.serializer()), txt)
}
