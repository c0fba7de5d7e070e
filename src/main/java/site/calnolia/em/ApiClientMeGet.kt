/*
 * Performs one request against the API host on the IO dispatcher and decodes a successful reply as
 * MeResponse, throwing IllegalStateException on a non-2xx status.
 */
package site.calnolia.em

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Me
suspend fun ApiClient.getMe(path: String, auth: Boolean, method: String, body: String?): MeResponse = withContext(Dispatchers.IO) {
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
        throw IllegalStateException(err ?: "HTTP ${resp.code}")
    }
    json.decodeFromString(MeResponse.serializer(), txt)
}
