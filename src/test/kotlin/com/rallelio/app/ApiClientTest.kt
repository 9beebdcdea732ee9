/*
 * Checks ApiClient's error mapping, media URL joining and null fallbacks against an OkHttp
 * MockWebServer. Each case queues its responses with answer, and ApiClient consumes them in order,
 * so every call must match the response queued before it.
 */
package com.rallelio.app

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

// ApiClient against a local server that answers what each case needs.
class ApiClientTest {
    private val server = MockWebServer()

    @Before fun start() {
        server.start()
        // MockWebServer's root URL ends in "/". Trimming it leaves a base without the trailing
        // slash, which is the form the expected media URLs below are built from.
        ApiClient.baseUrl = server.url("/").toString().trimEnd('/')
    }

    @After fun stop() = server.shutdown()

    private fun answer(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test fun failuresBecomeUnauthorizedOrTheServersMessage() {
        answer(401, """{"detail":"token"}""")
        // A 401 becomes UnauthorizedException whatever its body says.
        assertThrows(ApiClient.UnauthorizedException::class.java) { runBlocking { ApiClient.getMyProfile() } }
        answer(402, """{"detail":"No tienes créditos suficientes"}""")
        // For other failures the message is the JSON "detail" if there is one. An empty body gives
        // "Error <code>", and a body that is not JSON is used as the message itself.
        assertEquals("No tienes créditos suficientes", assertThrows(RuntimeException::class.java) { runBlocking { ApiClient.getRooms() } }.message)
        answer(500, "")
        assertEquals("Error 500", assertThrows(RuntimeException::class.java) { runBlocking { ApiClient.getWallet() } }.message)
        answer(502, "Bad gateway")
        assertEquals("Bad gateway", assertThrows(RuntimeException::class.java) { runBlocking { ApiClient.getMatches() } }.message)
    }

    @Test fun mediaPathsAreJoinedToTheBaseUrl() {
        val base = ApiClient.baseUrl
        assertEquals("https://cdn.test/a.jpg", ApiClient.fullMediaUrl("https://cdn.test/a.jpg"))
        assertEquals("$base/media/a.jpg", ApiClient.fullMediaUrl("/media/a.jpg"))
        assertEquals("$base/media/a.jpg", ApiClient.fullMediaUrl("media/a.jpg"))
        // A blank path gives null, not the bare base URL.
        assertNull(ApiClient.fullMediaUrl(" "))
    }

    @Test fun profileFieldsSentAsNullGetTheirFallbacks() {
        // The string "null" is treated like a missing value: city becomes "", statusLabel becomes
        // "Desconectado", and primaryPhoto becomes null.
        answer(200, """{"id":"u9","username":"ana","city":"null","status_label":"null","primary_photo":"null","height_cm":null}""")
        val p = runBlocking { ApiClient.getProfile("u9") }
        assertEquals("", p.city)
        assertEquals("Desconectado", p.statusLabel)
        assertNull(p.primaryPhoto)
        assertNull(p.heightCm)
    }
}
