// A stand-in for the site's API server, which can't be had here: an in-memory server on 127.0.0.1
// serving the calls that ApiClient makes, seeded from stubs/seed.json. Not part of the app or its tests.
// Run: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=site.calnolia.em.StubServerKt -Dexec.args=PORT
package site.calnolia.em

import java.io.File
import java.net.InetAddress
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

@Serializable
class SeedUser(val user: UserDto, val password: String)

@Serializable
class SeedResource(val resource: ResourceDto, val content: String = "", val featured: Boolean = false)

@Serializable
class Seed(
    val site: SiteBrief, val banners: List<BannerDto>, val announcements: List<AnnouncementDto>, val meta: MetaResponse,
    val users: List<SeedUser>, val resources: List<SeedResource>,
)

class Stored(var resource: ResourceDto, val owner: String, val bytes: ByteArray, val featured: Boolean, val cover: ByteArray? = null)

class Failure(val code: Int, message: String) : Exception(message)

class StubServer(private val seed: Seed) : Dispatcher() {
    private val users = seed.users.associateTo(mutableMapOf()) { it.user.id to it.user }
    private val passwords = seed.users.associateTo(mutableMapOf()) { it.user.id to it.password }
    private val tokens = mutableMapOf<String, String>()
    private val downloads = mutableMapOf<String, Stored>()
    private val store = seed.resources.mapTo(mutableListOf()) {
        val bytes = it.content.toByteArray()
        Stored(it.resource.copy(status = "published", fileName = "${it.resource.id}.txt", fileSize = bytes.size.toLong(),
            mimeType = "text/plain", canPreview = true, previewKind = "text"), seed.users.first().user.id, bytes, it.featured)
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse = try {
        route(request, request.requestUrl!!.encodedPath.trimEnd('/').split('/').drop(1))
    } catch (e: Failure) {
        MockResponse().setResponseCode(e.code).setBody(json.encodeToString(ErrorResponse.serializer(), ErrorResponse(e.message!!)))
    }

    private fun <T> ok(serializer: KSerializer<T>, value: T) = MockResponse().setBody(json.encodeToString(serializer, value))

    private fun route(req: RecordedRequest, path: List<String>): MockResponse = when ("${req.method} ${path.joinToString("/")}") {
        "POST api/auth/register" -> {
            val name = req.field("username")
            if (name.isEmpty() || req.field("password").isEmpty()) throw Failure(400, "Username and password are required")
            if (users.values.any { it.username == name }) throw Failure(409, "Username taken")
            val user = UserDto(UUID.randomUUID().toString(), name, req.field("displayName"), req.field("role").ifEmpty { "student" })
            users[user.id] = user
            passwords[user.id] = req.field("password")
            signIn(user)
        }
        "POST api/auth/login" -> {
            val user = users.values.firstOrNull { it.username == req.field("username") }
            if (user == null || passwords[user.id] != req.field("password")) throw Failure(401, "Wrong username or password")
            signIn(user)
        }
        "GET api/auth/me" -> ok(MeResponse.serializer(), MeResponse(caller(req)))
        "POST api/auth/logout" -> { tokens.remove(req.token()); MockResponse().setBody("""{"ok":true}""") }
        "PUT api/auth/profile" -> {
            val user = caller(req).copy(displayName = req.field("displayName"), phone = req.field("phone"))
            users[user.id] = user
            ok(MeResponse.serializer(), MeResponse(user))
        }
        "PUT api/auth/password" -> {
            val user = caller(req)
            if (passwords[user.id] != req.field("oldPassword")) throw Failure(400, "Old password is wrong")
            passwords[user.id] = req.field("newPassword")
            MockResponse().setBody("""{"ok":true}""")
        }
        "GET api/home" -> {
            val published = store.filter { it.resource.status == "published" }
            ok(HomeResponse.serializer(), HomeResponse(seed.site, seed.banners, seed.announcements,
                featured = published.filter { it.featured }.map { it.resource },
                micro = published.filter { it.resource.resourceType == "微课" }.map { it.resource },
                latest = published.sortedByDescending { it.resource.createdAt }.take(6).map { it.resource },
                hot = published.sortedByDescending { it.resource.viewCount }.take(6).map { it.resource },
                categories = HomeCategories(seed.meta.resourceTypes, seed.meta.grades, seed.meta.subjects)))
        }
        "GET api/meta" -> ok(MetaResponse.serializer(), seed.meta)
        "GET api/resources" -> list(req)
        "POST api/resources" -> upload(req)
        "GET api/teacher/stats" -> {
            val mine = store.filter { it.owner == caller(req).id }.map { it.resource }
            ok(TeacherStats.serializer(), TeacherStats(mine.size, mine.count { it.status == "published" },
                mine.sumOf { it.viewCount }, mine.sumOf { it.downloadCount }))
        }
        else -> when {
            path.size == 2 && path[0] == "files" && req.method == "GET" -> downloads[path[1]]?.let {
                MockResponse().setHeader("Content-Type", it.resource.mimeType).setBody(Buffer().write(it.bytes))
            } ?: throw Failure(404, "Unknown download")
            path.size in 3..4 && path[1] == "resources" -> resource(req, find(path[2]), path.getOrNull(3))
            else -> throw Failure(404, "Not found")
        }
    }

    private fun resource(req: RecordedRequest, stored: Stored, action: String?): MockResponse = when ("${req.method} $action") {
        "GET null" -> {
            stored.resource = stored.resource.copy(viewCount = stored.resource.viewCount + 1)
            ok(ResourceWrap.serializer(), ResourceWrap(stored.resource))
        }
        "GET text" -> {
            if (stored.resource.previewKind != "text") throw Failure(400, "No text preview")
            ok(TextPreviewResponse.serializer(), TextPreviewResponse(stored.bytes.decodeToString()))
        }
        "POST download-token" -> {
            stored.resource = stored.resource.copy(downloadCount = stored.resource.downloadCount + 1)
            val token = UUID.randomUUID().toString()
            downloads[token] = stored
            ok(DownloadTokenResponse.serializer(), DownloadTokenResponse(req.base() + "/files/$token", 600))
        }
        "POST share" -> {
            val token = UUID.randomUUID().toString()
            ok(ShareResponse.serializer(), ShareResponse(token, req.base() + "/api/resources/${stored.resource.id}?share=$token"))
        }
        else -> throw Failure(404, "Not found")
    }

    private fun list(req: RecordedRequest): MockResponse {
        val url = req.requestUrl!!
        fun param(name: String) = url.queryParameter(name).orEmpty()
        val owner = if (param("mine") == "1") caller(req).id else null
        val q = param("q")
        val items = store.filter { if (owner != null) it.owner == owner else it.resource.status == "published" }.map { it.resource }
            .filter { q.isEmpty() || it.title.contains(q, true) || it.summary.contains(q, true) }
            .filter { r -> listOf("resourceType" to r.resourceType, "grade" to r.grade, "subject" to r.subject, "unit" to r.unit)
                .all { (name, value) -> param(name).isEmpty() || param(name) == value } }
            .let { found -> if (param("sort") == "hot") found.sortedByDescending { it.viewCount } else found.sortedByDescending { it.createdAt } }
        return ok(ResourceListResponse.serializer(), ResourceListResponse(items.size, items.take(param("pageSize").toIntOrNull() ?: 20)))
    }

    private fun upload(req: RecordedRequest): MockResponse {
        val user = caller(req)
        if (user.role != "teacher" && user.role != "admin") throw Failure(403, "Only teachers can upload")
        val boundary = req.getHeader("Content-Type")!!.substringAfter("boundary=")
        val fields = mutableMapOf<String, String>()
        var file: Triple<String, String, ByteArray>? = null
        var cover: ByteArray? = null
        MultipartReader(req.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = disposition.substringAfter("name=\"").substringBefore('"')
                val bytes = part.body.readByteArray()
                if (name == "file") file = Triple(disposition.substringAfter("filename=\"").substringBefore('"'),
                    part.headers["Content-Type"].orEmpty(), bytes)
                if (name == "cover") cover = bytes else fields[name] = bytes.decodeToString()
            }
        }
        val (fileName, type, bytes) = file ?: throw Failure(400, "A file is required")
        val text = type.startsWith("text/") || fileName.endsWith(".txt")
        val resource = ResourceDto(UUID.randomUUID().toString(), fields["title"].orEmpty(), fields["summary"].orEmpty(),
            fields["resourceType"].orEmpty(), fields["grade"].orEmpty(), fields["subject"].orEmpty(), fields["unit"].orEmpty(),
            fileName = fileName, fileSize = bytes.size.toLong(), mimeType = type, status = "published", uploaderName = user.displayName,
            canPreview = text, previewKind = if (text) "text" else "none", createdAt = java.time.Instant.now().toString())
        store += Stored(resource, user.id, bytes, false, cover)
        return ok(ResourceWrap.serializer(), ResourceWrap(resource))
    }

    private fun find(id: String) = store.firstOrNull { it.resource.id == id } ?: throw Failure(404, "No such resource")

    private fun signIn(user: UserDto): MockResponse {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return ok(AuthResponse.serializer(), AuthResponse(token, user))
    }

    private fun caller(req: RecordedRequest) = tokens[req.token()]?.let { users[it] } ?: throw Failure(401, "Sign in first")

    private fun RecordedRequest.token() = getHeader("Authorization").orEmpty().removePrefix("Bearer ")

    private fun RecordedRequest.base() = "http://" + getHeader("Host")

    private fun RecordedRequest.field(name: String) =
        json.parseToJsonElement(body.clone().readUtf8().ifEmpty { "{}" }).jsonObject[name]?.jsonPrimitive?.content.orEmpty()
}

fun main(args: Array<String>) {
    val server = MockWebServer()
    server.dispatcher = StubServer(json.decodeFromString(Seed.serializer(), File("stubs/seed.json").readText()))
    server.start(InetAddress.getByName("127.0.0.1"), args.firstOrNull()?.toInt() ?: 8080)
    println("Stub API server on http://127.0.0.1:${server.port}")
}
