/*
 * Builds a request from ApiConfig.BASE_URL plus the path, runs it blocking on the IO dispatcher
 * and decodes the reply body as MeResponse. A non-success status becomes an exception carrying the
 * server's error text.
 */
package site.calnolia.em

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// helper for JSON requests that return MeResponse
suspend fun ApiClient.putJsonMe(path: String, auth: Boolean, method: String, body: String?): MeResponse = withContext(Dispatchers.IO) {
    val req = Request.Builder().url(ApiConfig.BASE_URL + path).apply {
        // With auth set but no token, the request goes out without an Authorization header.
        if (auth) token?.let { header("Authorization", "Bearer $it") }
        when (method) {
            "GET" -> get()
            "DELETE" -> delete()
            else -> method(method, (body ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
        }
    }.build()
    val resp = http.newCall(req).execute()
    val text = resp.body?.string().orEmpty()
    if (!resp.isSuccessful) {
        // If the body is not a decodable ErrorResponse, the message falls back to text like "HTTP
        // 500".
        val err = runCatching { json.decodeFromString<ErrorResponse>(text).error }.getOrNull() ?: "HTTP ${resp.code}"
        error(err)
    }
    json.decodeFromString<MeResponse>(text)
}
