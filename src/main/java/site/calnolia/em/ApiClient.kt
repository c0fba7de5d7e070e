/*
 * Wraps the app's HTTP API for an Android client. Each public suspend method builds a JSON body or
 * query string, switches to Dispatchers.IO, and sends the call through the shared OkHttp client.
 * Most calls go through the private request helper, which adds a bearer token when asked and
 * decodes the reply with the shared Json. The token lives in private SharedPreferences: login and
 * the first register overload store it, logout clears it, and later calls read it on every
 * request. Failed responses become exceptions carrying the server's error text, or the HTTP status
 * when that text cannot be parsed.
 */
package site.calnolia.em

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** The shared Json of the app's requests; keys the DTOs don't name are ignored. */
val json = Json { ignoreUnknownKeys = true }

class ApiClient(private val context: Context) {
    /**
     * Holds the session token, so it survives process restarts until logout overwrites it with
     * null.
     */
    private val prefs = context.getSharedPreferences("emin_edu", Context.MODE_PRIVATE)
    /**
     * The long read and write timeouts leave room for multipart file uploads, and internal
     * visibility lets other code in the module reuse this client.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Reads and writes go straight to preferences with no cached copy; apply() writes to disk in
     * the background, but a read right after a set already sees the new value.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(v) { prefs.edit().putString("token", v).apply() }

    suspend fun login(username: String, password: String): AuthResponse {
        // Each value goes through jsonStr so quotes in a password cannot break the hand-built
        // JSON; for example ab"c is sent as "ab\"c".
        val body = """{"username":${jsonStr(username)},"password":${jsonStr(password)}}"""
        // No token is sent because none exists yet; a non-2xx reply throws inside request before
        // the token is assigned, so a failed login keeps any old token.
        val resp = withContext(Dispatchers.IO) { postJson<AuthResponse>("/api/auth/login", body, false) }
        token = resp.token
        return resp
    }

    suspend fun register(username: String, password: String, role: String, displayName: String): AuthResponse {
        val body = """{"username":${jsonStr(username)},"password":${jsonStr(password)},"role":${jsonStr(role)},"displayName":${jsonStr(displayName)}}"""
        val resp = withContext(Dispatchers.IO) { postJson<AuthResponse>("/api/auth/register", body, false) }
        token = resp.token
        return resp
    }

    /**
     * Sends a caller-built body and, unlike the overload above, does not store the returned token.
     */
    suspend fun register(body: String): AuthResponse =
        withContext(Dispatchers.IO) { postJson("/auth/register", body, auth = false) }

    suspend fun me(): UserDto = withContext(Dispatchers.IO) { get<MeResponse>("/api/auth/me") }.user

    suspend fun logout() {
        // The local token is cleared even if the server call fails.
        runCatching { withContext(Dispatchers.IO) { postJson<Map<String, Boolean>>("/api/auth/logout", "{}", true) } }
        token = null
    }

    /**
     * Sends the token only when one is stored, so this call also works for signed-out users.
     */
    suspend fun home(): HomeResponse = withContext(Dispatchers.IO) { get("/api/home", auth = token != null) }

    suspend fun meta(): MetaResponse = withContext(Dispatchers.IO) { get("/api/meta", false) }

    suspend fun resources(
        q: String = "",
        resourceType: String = "",
        grade: String = "",
        subject: String = "",
        unit: String = "",
        sort: String = "newest",
        mine: Boolean = false,
    ): ResourceListResponse {
        // The query is built by hand: pageSize and sort are always present, and each filter is
        // added, URI-encoded, only when non-blank; for example q="math 7" with mine=true gives
        // ?pageSize=50&sort=newest&q=math%207&mine=1.
        val params = buildString {
            append("?pageSize=50&sort=$sort")
            if (q.isNotBlank()) append("&q=${Uri.encode(q)}")
            if (resourceType.isNotBlank()) append("&resourceType=${Uri.encode(resourceType)}")
            if (grade.isNotBlank()) append("&grade=${Uri.encode(grade)}")
            if (subject.isNotBlank()) append("&subject=${Uri.encode(subject)}")
            if (unit.isNotBlank()) append("&unit=${Uri.encode(unit)}")
            if (mine) append("&mine=1")
        }
        return withContext(Dispatchers.IO) { get("/api/resources$params") }
    }

    suspend fun resource(id: String): ResourceDto =
        withContext(Dispatchers.IO) { get<ResourceWrap>("/api/resources/$id") }.resource

    suspend fun downloadToken(id: String): DownloadTokenResponse =
        withContext(Dispatchers.IO) { postJson("/api/resources/$id/download-token", "{}") }

    suspend fun share(id: String): ShareResponse =
        withContext(Dispatchers.IO) { postJson("/api/resources/$id/share", "{}") }

    suspend fun textPreview(id: String): TextPreviewResponse =
        withContext(Dispatchers.IO) { get("/api/resources/$id/text") }

    suspend fun teacherStats(): TeacherStats =
        withContext(Dispatchers.IO) { get("/api/teacher/stats") }

    suspend fun updateProfile(displayName: String, phone: String): MeResponse {
        val body = """{"displayName":${jsonStr(displayName)},"phone":${jsonStr(phone)}}"""
        return withContext(Dispatchers.IO) { putJson("/api/auth/profile", body) }
    }

    suspend fun changePassword(old: String, newPassword: String): Map<String, Boolean> {
        val body = """{"oldPassword":${jsonStr(old)},"newPassword":${jsonStr(newPassword)}}"""
        return withContext(Dispatchers.IO) { putJson("/api/auth/password", body) }
    }

    suspend fun uploadResource(
        title: String,
        summary: String,
        resourceType: String,
        grade: String,
        subject: String,
        unit: String,
        fileUri: Uri,
        coverUri: Uri?,
    ): ResourceDto = withContext(Dispatchers.IO) {
        // The document is copied into the cache because asRequestBody needs a File; the copy is
        // named after the URI's last segment, or upload.bin when there is none.
        val doc = copyUriToCache(fileUri, "upload.bin")
        // Tracks every cache copy, including the cover when one is given, so the finally block
        // below can delete them all.
        val copies = mutableListOf(doc)
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("title", title)
            .addFormDataPart("summary", summary)
            .addFormDataPart("resourceType", resourceType)
            .addFormDataPart("grade", grade)
            .addFormDataPart("subject", subject)
            .addFormDataPart("unit", unit)
            .addFormDataPart("file", doc.name, doc.asRequestBody("application/octet-stream".toMediaType()))
        if (coverUri != null) {
            val cover = copyUriToCache(coverUri, "cover.jpg").also { copies += it }
            multipart.addFormDataPart("cover", cover.name, cover.asRequestBody("image/*".toMediaType()))
        }
        // Built here rather than through request because the body is multipart; the header is
        // always sent, with an empty bearer value when no token is stored.
        val request = Request.Builder()
            .url("${ApiConfig.BASE_URL}/api/resources")
            .header("Authorization", "Bearer ${token.orEmpty()}")
            .post(multipart.build())
            .build()
        // The cache copies are only needed while the request is sent.
        val response = try { http.newCall(request).execute() } finally { copies.forEach { it.delete() } }
        val raw = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // When the body is empty or is not an ErrorResponse, the message falls back to the
            // upload-failed text with the status code; error() throws IllegalStateException.
            val message = runCatching { json.decodeFromString<ErrorResponse>(raw) }.getOrNull()?.error
                ?: "上传失败 ${response.code}"
            error(message)
        }
        json.decodeFromString<ResourceWrap>(raw).resource
    }

    // Auth
    suspend fun postJsonLogin(path: String, auth: Boolean, method: String, body: String?): AuthResponse = withContext(Dispatchers.IO) {
        val b = Request.Builder().url("https://api.app.example${path}")
        if (auth) token?.let { b.header("Authorization", "Bearer ${it}") }
        // GET and DELETE go without a body; any other method sends body, or {} when it is null, as
        // UTF-8 JSON.
        when (method) {
            "GET" -> b.get()
            "DELETE" -> b.delete()
            else -> b.method(method, (body ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
        }
        val resp = http.newCall(b.build()).execute()
        val txt = resp.body?.string() ?: ""
        if (!resp.isSuccessful) {
            // Any failure to decode the error body, such as an HTML page, yields null, so the
            // exception text falls back to the HTTP status.
            val err = try { json.decodeFromString(ErrorResponse.serializer(), txt).error } catch (_: Throwable) { null }
            throw IllegalStateException(err ?: "HTTP ${resp.code}")
        }
        json.decodeFromString(AuthResponse.serializer(), txt)
    }

    /**
     * get, postJson and putJson only fix the method; being inline and reified, they carry T
     * through to request, so the decoder is chosen at each call site.
     */
    private inline fun <reified T> get(path: String, auth: Boolean = true): T =
        request(path, "GET", null, auth)

    private inline fun <reified T> postJson(path: String, body: String, auth: Boolean = true): T =
        request(path, "POST", body, auth)

    private inline fun <reified T> putJson(path: String, body: String, auth: Boolean = true): T =
        request(path, "PUT", body, auth)

    /**
     * GET passes a null body, which OkHttp requires, while POST and PUT send the JSON as
     * application/json; the token header is added only when auth is true and a token is stored.
     */
    private inline fun <reified T> request(path: String, method: String, body: String?, auth: Boolean): T {
        val req = Request.Builder().url(ApiConfig.BASE_URL + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .apply { if (auth) token?.let { header("Authorization", "Bearer $it") } }
            .build()
        // use closes the response on both the success and the throwing path; the body is read as
        // text before the status check so the server's error message can be reported.
        return http.newCall(req).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val message = runCatching { json.decodeFromString<ErrorResponse>(raw) }.getOrNull()?.error
                    ?: "请求失败 ${response.code}"
                error(message)
            }
            json.decodeFromString(raw)
        }
    }

    // Copies the content behind the URI into a timestamped file in the cache directory.
    private fun copyUriToCache(uri: Uri, fallbackName: String): File {
        // lastPathSegment is already decoded, so a segment such as primary:Docs/a.pdf is cut to
        // a.pdf.
        val rawName = uri.lastPathSegment?.substringAfterLast('/') ?: fallbackName
        // The millisecond prefix keeps copies of the same name made at different times from
        // overwriting each other.
        val target = File(context.cacheDir, "${System.currentTimeMillis()}-$rawName")
        // openInputStream may return null, which checkNotNull turns into an IllegalStateException;
        // use closes both streams.
        checkNotNull(context.contentResolver.openInputStream(uri)) { "无法读取文件" }.use { input ->
            FileOutputStream(target).use { output -> input.copyTo(output) }
        }
        return target
    }

    // Quotes a string as a JSON literal, escaping backslashes, quotes and common whitespace.
    private fun jsonStr(s: String): String {
        // Backslashes must be escaped first, otherwise the backslashes added for quotes and
        // whitespace would be doubled; other control characters pass through unchanged.
        val escaped = s
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
        return "\"$escaped\""
    }
}
