/*
 * Drives MainActivity end to end under Robolectric against FakeApi, a MockWebServer that answers
 * by method and path. Each test adds its routes, stores a token or none, and launches the
 * activity. It then clicks and types through the Compose semantics tree and checks both what
 * appears and the requests the server recorded. Tokens are read through a fresh ApiClient(app),
 * because the tests expect the stored token to be shared by every client built on the app.
 */
package site.calnolia.em

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * R1 has no counts, so lists show "Views 0". Its rejected status, its reject reason and its text
 * preview feed the detail, preview and mine tests.
 */
const val R1 = """{"id":"r1","title":"Fractions","summary":"Halves and quarters","resourceType":"课件","grade":"三年级","subject":"数学",
"status":"rejected","rejectReason":"Blurry scan","uploaderName":"Ms Li","canPreview":true,"previewKind":"text"}"""
/**
 * A signed-in teacher in the shape /api/auth/me returns. Tests derive a student, a register reply
 * and a profile reply from it by string edits.
 */
const val TEACHER = """{"user":{"id":"u1","username":"li","displayName":"Ms Li","role":"teacher"}}"""

fun ok(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

/** A MockWebServer set as the app's base URL, answering "METHOD /path" from routes (404 otherwise) and keeping each request. */
class FakeApi(vararg answers: Pair<String, MockResponse>) {
    // Keys are "METHOD encodedPath" without the query, so one GET /api/resources entry answers
    // every search.
    val routes = mutableMapOf(*answers)
    // Synchronized because the dispatcher appends on the server's thread while tests read the
    // list.
    val seen: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                seen += request
                return routes["${request.method} ${request.requestUrl!!.encodedPath}"] ?: ok("""{"error":"no route"}""", 404)
            }
        }
        // server.url("") ends in "/", which is trimmed so that paths can be appended directly.
        System.setProperty("api.base.url", server.url("").toString().trimEnd('/'))
    }

    fun shutdown() = server.shutdown()

    // Matches on the full path including its query, so "/api/resources?" picks the list call
    // rather than /api/resources/r1. The newest match wins, and no match throws.
    fun last(path: String) = seen.last { it.path!!.startsWith(path) }
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * An empty rule, because each test launches the activity itself through ActivityScenario after
     * setting routes and the token.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val api = FakeApi(
        "GET /api/home" to ok("""{"site":{"siteName":"Emin Edu","siteIntro":"Lessons for all"},"banners":[{"id":"b1","title":"Spring term"}],
            "announcements":[{"id":"a1","title":"Exams in June"}],"featured":[$R1],"categories":{"grades":["三年级"]}}"""),
        "GET /api/meta" to ok("""{"resourceTypes":["课件","微课"],"grades":["三年级"],"subjects":["数学"]}"""),
        "GET /api/resources/r1" to ok("""{"resource":$R1}"""),
    )
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun tearDown() = api.shutdown()

    /**
     * Routes are added before launch and override defaults with the same key. The token is stored
     * first so the app finds it at start.
     */
    private fun start(token: String? = null, vararg routes: Pair<String, MockResponse>) {
        api.routes += routes
        ApiClient(app).token = token
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }
    /**
     * Waits up to 5 seconds for any node containing the text.
     */
    private fun see(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNodeWithText needs exactly one match, so click suits only text that appears once.
     */
    private fun click(text: String) { see(text); rule.onNodeWithText(text, substring = true).performScrollTo().performClick() }
    /**
     * Matches the exact text on a Button, for labels that also appear elsewhere: "Download" sits
     * inside "Downloads", and "Upload" is also a tab.
     */
    private fun press(text: String, role: Role = Role.Button) =
        rule.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, role)).performScrollTo().performClick()
    /**
     * Bottom bar items carry Role.Tab, which keeps them apart from buttons with the same text.
     */
    private fun tab(text: String) = rule.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(value)
    /**
     * Counts nodes with exactly this text; 0 shows that a tab is absent.
     */
    private fun tabs(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun openDetail() { start(); click("Fractions"); see("Halves and quarters") }

    @Test fun startChecksTheStoredTokenWithMe() {
        // A stored token is checked with /api/auth/me at start, and a teacher reply makes the
        // Upload tab appear.
        start("t1", "GET /api/auth/me" to ok(TEACHER))
        see("Spring term")
        see("Upload")
        assertEquals("Bearer t1", api.last("/api/auth/me").getHeader("Authorization"))
    }

    @Test fun startDropsAStoredTokenThatMeRejects() {
        // me answers 401, so the stored token must be cleared and home requested without
        // Authorization.
        start("stale", "GET /api/auth/me" to ok("""{"error":"expired"}""", 401))
        see("Spring term")
        assertNull(ApiClient(app).token)
        assertNull(api.last("/api/home").getHeader("Authorization"))
    }

    @Test fun homeShowsTheSiteAndOpensAResource() {
        start()
        listOf("Emin Edu", "Lessons for all", "Spring term", "Exams in June", "课件 / 三年级 / 数学", "Grades: 三年级").forEach(::see)
        click("Fractions")
        see("Halves and quarters")
    }

    @Test fun homeShowsTheFailure() {
        start(null, "GET /api/home" to ok("""{"error":"Down for maintenance"}""", 503))
        see("Down for maintenance")
    }

    @Test fun bottomBarOpensBrowseAndMeAndHidesUploadFromStudents() {
        // The reply is TEACHER with its role changed to student.
        start("t1", "GET /api/auth/me" to ok(TEACHER.replace("teacher", "student")))
        see("Spring term")
        assertEquals(0, tabs("Upload"))
        tab("Browse"); see("Keywords")
        rule.onNode(hasText("Browse") and isSelected()).assertExists()
        rule.onNode(hasText("Home") and isSelected()).assertDoesNotExist()
        tab("Me"); see("Log out")
        tab("Home"); see("Spring term")
    }

    @Test fun browseSearchesWithTheChosenFiltersAndOpensAResult() {
        start(null, "GET /api/resources" to ok("""{"total":1,"items":[$R1]}"""))
        tab("Browse")
        // Opens the Type menu and picks the second type. Grade, subject and unit stay blank, which
        // is why they are missing from the expected query.
        click("Type: Any"); click("微课")
        type("Keywords", "frac")
        click("Sort: newest"); click("hot")
        press("Search")
        // "Views 0" is the result row's extra line, and clicking it opens the detail screen.
        click("Views 0")
        see("Halves and quarters")
        assertEquals("/api/resources?pageSize=50&sort=hot&q=frac&resourceType=%E5%BE%AE%E8%AF%BE", api.last("/api/resources?").path)
    }

    @Test fun detailShowsTheResourceWithItsStatus() {
        openDetail()
        listOf("Uploader: Ms Li", "Status: rejected", "Reject reason: Blurry scan").forEach(::see)
    }

    @Test fun previewShowsTheText() {
        api.routes["GET /api/resources/r1/text"] = ok("""{"content":"One half is 1/2."}""")
        openDetail()
        click("Preview")
        see("One half is 1/2.")
    }

    @Test fun downloadOpensTheTokenUrl() {
        api.routes["POST /api/resources/r1/download-token"] = ok("""{"url":"http://127.0.0.1/files/abc"}""")
        openDetail()
        see("Download"); press("Download")
        // The activity is started from a coroutine after the token call, so the test waits until
        // one is recorded.
        rule.waitUntil(5000) { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://127.0.0.1/files/abc", intent.dataString)
    }

    @Test fun shareSendsTheShareUrl() {
        api.routes["POST /api/resources/r1/share"] = ok("""{"token":"s1","url":"http://127.0.0.1/s/s1"}""")
        openDetail()
        click("Share")
        rule.waitUntil(5000) { shadowOf(app).peekNextStartedActivity() != null }
        // The started activity is the chooser, and the send intent sits in its EXTRA_INTENT.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("http://127.0.0.1/s/s1", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun registerStoresTheToken() {
        // drop(1) removes TEACHER's opening brace, so the token field joins it into one object
        // holding the token and the user.
        start(null, "POST /api/auth/register" to ok("""{"token":"new",""" + TEACHER.drop(1)))
        tab("Me")
        type("Username", "li"); type("Password", "pw"); type("Display name", "Ms Li")
        click("Role: student"); click("teacher")
        click("Register")
        see("Spring term")
        assertEquals("new", ApiClient(app).token)
        // Checks that role and displayName are sent side by side in this order.
        assertTrue(api.last("/api/auth/register").body.readUtf8().contains(""""role":"teacher","displayName":"Ms Li""""))
    }

    @Test fun loginWithAWrongPasswordShowsTheServersError() {
        start(null, "POST /api/auth/login" to ok("""{"error":"Wrong password"}""", 401))
        tab("Me")
        type("Username", "li"); type("Password", "bad")
        click("Log in")
        see("Wrong password")
        assertNull(ApiClient(app).token)
    }

    @Test fun logoutClearsTheTokenWhenTheServerFails() {
        // Logout answers 500, yet the token must still be cleared and the login form shown.
        start("t1", "GET /api/auth/me" to ok(TEACHER), "POST /api/auth/logout" to ok("{}", 500))
        tab("Me")
        click("Log out")
        see("Log in")
        assertNull(ApiClient(app).token)
    }

    @Test fun profileSavesNameAndPhone() {
        // The field starts empty, so typing gives exactly 555, as the body check shows. The reply
        // adds the phone, which the profile line then displays.
        start("t1", "GET /api/auth/me" to ok(TEACHER), "PUT /api/auth/profile" to ok(TEACHER.replace("}}", ""","phone":"555"}}""")))
        tab("Me")
        type("Phone", "555")
        click("Save")
        see("Phone: 555")
        assertEquals("""{"displayName":"Ms Li","phone":"555"}""", api.last("/api/auth/profile").body.readUtf8())
    }

    @Test fun changePasswordSendsBoth() {
        start("t1", "GET /api/auth/me" to ok(TEACHER), "PUT /api/auth/password" to ok("""{"ok":true}"""))
        tab("Me")
        type("Old password", "a"); type("New password", "b")
        click("Change password")
        see("Password changed")
        assertEquals("""{"oldPassword":"a","newPassword":"b"}""", api.last("/api/auth/password").body.readUtf8())
    }

    @Test fun uploadSendsTheFormAndOpensMine() {
        start("t1", "GET /api/auth/me" to ok(TEACHER), "POST /api/resources" to ok("""{"resource":$R1}"""),
            "GET /api/teacher/stats" to ok("""{"total":1}"""), "GET /api/resources" to ok("""{"items":[$R1]}"""))
        tab("Upload")
        type("Title", "Fractions")
        // "Type:" matches the Type button while it still reads "Type: Any".
        click("Type:"); click("微课")
        click("Choose file")
        val doc = File.createTempFile("notes", ".txt").apply { writeText("half") }
        // Delivers a file URI as the result of the pending picker request, so the launcher
        // callback sets file.
        scenario.onActivity {
            val shadow = shadowOf(it)
            shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(doc)))
        }
        see("File: ${doc.name}")
        press("Upload")
        // "Total 1" comes from the mine screen, which is reached through onDone once the upload
        // succeeds.
        see("Total 1")
        // single also proves that no other POST was made.
        val upload = api.seen.single { it.method == "POST" }
        assertEquals("Bearer t1", upload.getHeader("Authorization"))
        val body = upload.body.readUtf8()
        // The multipart body must hold the title, the chosen type and the file's contents.
        listOf("Fractions", "微课", "half").forEach { assertTrue(it, body.contains(it)) }
    }

    @Test fun mineShowsStatsAndStatusAndOpensAnItem() {
        start("t1", "GET /api/auth/me" to ok(TEACHER), "GET /api/teacher/stats" to ok("""{"total":3,"published":2,"views":9,"downloads":4}"""),
            "GET /api/resources" to ok("""{"items":[$R1]}"""))
        tab("Me")
        click("My uploads")
        see("Total 3 · Published 2 · Views 9 · Downloads 4")
        click("Status: rejected (Blurry scan)")
        see("Halves and quarters")
        assertEquals("/api/resources?pageSize=50&sort=newest&mine=1", api.last("/api/resources?").path)
    }
}
