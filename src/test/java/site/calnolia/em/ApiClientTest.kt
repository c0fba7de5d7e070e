/*
 * Checks ApiClient against FakeApi: how error responses become exception messages, when the
 * Authorization header is sent, how blank filters leave the resources query, and that a failed
 * login keeps the stored token.
 */
package site.calnolia.em

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * Declared before client, so FakeApi has set api.base.url before ApiClient is constructed.
     */
    private val api = FakeApi()
    private val client = ApiClient(RuntimeEnvironment.getApplication())

    @After fun tearDown() = api.shutdown()

    /**
     * Runs the call, expects it to throw and returns the message; if nothing is thrown, the !!
     * fails the test.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()!!.message

    @Test fun aFailedAnswerThrowsTheServersErrorOrTheCode() {
        api.routes["GET /api/meta"] = ok("""{"error":"Not allowed"}""", 403)
        api.routes["GET /api/home"] = ok("<html>", 502)
        assertEquals("Not allowed", failure { client.meta() })
        // A body with an error field yields that text. A body that is not JSON yields the fallback
        // message, which carries the status code.
        assertEquals("请求失败 502", failure { client.home() })
    }

    @Test fun theTokenIsSentOnlyWhenOneIsStored() = runBlocking {
        api.routes["GET /api/home"] = ok("{}")
        client.token = null
        client.home()
        assertNull(api.last("/api/home").getHeader("Authorization"))
        client.token = "t9"
        client.home()
        assertEquals("Bearer t9", api.last("/api/home").getHeader("Authorization"))
    }

    @Test fun blankFiltersAreLeftOut() = runBlocking {
        api.routes["GET /api/resources"] = ok("{}")
        client.resources(q = "a b", grade = " ", subject = "数学")
        // After the fixed pageSize=50 and sort=newest, the space in q becomes %20, the blank grade
        // is dropped and the subject is percent-encoded as UTF-8.
        assertEquals("/api/resources?pageSize=50&sort=newest&q=a%20b&subject=%E6%95%B0%E5%AD%A6", api.last("/api/resources").path)
    }

    @Test fun aFailedLoginKeepsTheEarlierToken() {
        api.routes["POST /api/auth/login"] = ok("""{"error":"Wrong password"}""", 401)
        client.token = "old"
        assertEquals("Wrong password", failure { client.login("li", "x") })
        assertEquals("old", client.token)
    }
}
