package site.calnolia.em

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient {

    val http = OkHttpClient()

    var token: String? = null

    // Runs the call on the IO dispatcher; a failed response throws with the server's error text, or "HTTP <code>" if there is none.
    suspend inline fun <reified T> request(path: String, auth: Boolean, method: String, body: String?): T = withContext(Dispatchers.IO) {
        val b = Request.Builder().url("https://api.example" + path)
        // With auth set but no token yet, the request goes out without an Authorization header
        // rather than failing.
        if (auth) token?.let { b.header("Authorization", "Bearer $it") }
        // Any method other than GET or DELETE always carries a body, and a null body is sent as
        // "{}", since OkHttp rejects POST and PUT without one.
        if (method == "GET") b.get() else if (method == "DELETE") b.delete() else b.method(method, (body ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
        val r = http.newCall(b.build()).execute()
        val txt = r.body?.string() ?: ""
        if (!r.isSuccessful) throw IllegalStateException(runCatching { json.decodeFromString<ErrorResponse>(txt) }.getOrNull()?.error ?: "HTTP ${r.code}")
        json.decodeFromString<T>(txt)
    }

    suspend inline fun <reified T> postJson(path: String, body: String?, auth: Boolean = true): T =
        request(path, auth, "POST", body)

    suspend inline fun <reified T> putJson(path: String, body: String?, auth: Boolean = true): T =
        request(path, auth, "PUT", body)

    /**
     * Registration is sent without the bearer token.
     */
    suspend fun register(body: String): AuthResponse =
        postJson("/auth/register", body, auth = false)
}
