package site.calnolia.em

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient {
    internal val http = OkHttpClient()
    var token: String? = null

    // Auth
    suspend fun postJsonLogin(path: String, auth: Boolean, method: String, body: String?): AuthResponse = withContext(Dispatchers.IO) {
        val b = Request.Builder().url("https://api.app.example${path}")
        // With auth true but token still null, the request is sent without an Authorization
        // header.
        if (auth) token?.let { b.header("Authorization", "Bearer ${it}") }
        when (method) {
            "GET" -> b.get()
            "DELETE" -> b.delete()
            else -> b.method(method, (body ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
        }
        // execute() blocks the thread, which is why the whole call runs in Dispatchers.IO.
        val resp = http.newCall(b.build()).execute()
        val txt = resp.body?.string() ?: ""
        if (!resp.isSuccessful) {
            val err = try { json.decodeFromString(ErrorResponse.serializer(), txt).error } catch (_: Throwable) { null }
            // An empty or unparseable error body falls back to the status, e.g. "HTTP 503".
            throw IllegalStateException(err ?: "HTTP ${resp.code}")
        }
        json.decodeFromString(AuthResponse.serializer(), txt)
    }

}
