/*
 * Base class for the end-to-end tests: each test gets a fresh BackendStandIn, ApiClient pointed at
 * it, and MainActivity started under Robolectric. The helpers find nodes by substring of their
 * text, wait up to 10 s, and go through the same text fields and buttons a user would. apiAs and
 * matchWith act as a given user straight through ApiClient, setting up server state without the
 * UI. The order is startBackend, then launch or launchSignedIn, then the helpers that need the
 * scenario (answerPicker, pressBack).
 */
package com.rallelio.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rallelio.stub.BackendStandIn
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Runs the app as its users do: MainActivity against the backend stand-in on 127.0.0.1.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp-xhdpi") // wider windows make a text field in a dialog loop (robolectric#8460)
abstract class AppTest {
    /**
     * The empty rule starts no activity; launch does that, so compose queries only work once
     * launch has run.
     */
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var backend: BackendStandIn
    /**
     * Null until launch; stopBackend closes it before the backend goes down.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun startBackend() {
        backend = BackendStandIn().start()
        ApiClient.baseUrl = backend.baseUrl
        ApiClient.wsBaseUrl = backend.wsUrl
        // ApiClient is a shared object, so the token and user id from a previous test are cleared
        // here.
        ApiClient.token = ""
        ApiClient.myUserId = ""
    }

    @After fun stopBackend() {
        scenario?.close()
        backend.shutdown()
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    // A registered user whose session is stored, as after a sign-up; then the app starts.
    fun launchSignedIn(username: String = "tester"): String {
        val (token, id) = register(username)
        // The session is written to storage, but the in-memory token is cleared, so the app must
        // restore the session itself on start.
        ApiClient.saveSession(app, token, id)
        ApiClient.token = ""
        launch()
        // "Descubrir" appears once the signed-in tabs are shown.
        waitForText("Descubrir")
        return id
    }

    /**
     * Every user made this way has the password "secreto1"; ProfileWalletTest signs back in with
     * it.
     */
    fun register(username: String) = runBlocking {
        ApiClient.register(username, "$username@correo.test", "secreto1", username.replaceFirstChar { it.uppercase() },
            "1995-03-10", "male", "all", "Colombia", "Medellín", "", true)
    }

    /**
     * Matches on substring. On a timeout the error lists every text on screen, to show where the
     * app actually was.
     */
    fun waitForText(text: String, timeout: Long = 10_000) = try {
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("'$text' not shown; on screen: ${shownTexts()}", e)
    }

    /**
     * generateSequence walks each root one depth at a time: it starts with the root, takes all
     * children of the current level, and stops at the first empty level. The flattened nodes then
     * give up their Text values.
     */
    fun shownTexts() = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
    }.flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }

    fun waitForNoText(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    fun node(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text, substring = true)

    fun type(label: String, text: String) {
        waitForText(label)
        // Scrolling fails on fields outside a scrollable container, so its failure is ignored and
        // the text is typed anyway.
        node(label).apply { runCatching { performScrollTo() } }.performTextInput(text)
    }

    // Answers the next GetContent picker with the given bytes.
    fun answerPicker(bytes: ByteArray = byteArrayOf(1, 2, 3, 4)) {
        // System.nanoTime makes a new URI for each call, so a second picker answer does not reuse
        // the first registration.
        val uri = Uri.parse("content://picker/${System.nanoTime()}")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        scenario!!.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.waitForIdle()
    }

    fun pressBack() {
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    fun user(username: String = "tester") = backend.users.values.first { it.username == username }

    fun apiAs(username: String, block: suspend () -> Unit) = runBlocking {
        val saved = ApiClient.token
        ApiClient.token = backend.tokens.entries.firstOrNull { it.value == user(username).id }?.key
            ?: ApiClient.login(username, "rallelio123").first
        // The finally block puts the previous token back even if block throws, so the app's own
        // session stays as it was.
        try { block() } finally { ApiClient.token = saved }
    }

    fun matchWith(username: String): String {
        var conversation = ""
        // A "like" swipe returns the id of the conversation it opens; the caller passes that id to
        // sendMessage and getMessages.
        apiAs("tester") { conversation = ApiClient.swipe(user(username).id, "like").getString("conversation_id") }
        return conversation
    }

    // The profile tab: the last "Perfil" is the bottom bar's.
    fun openProfile() {
        waitForText("Descubrir")
        compose.onAllNodesWithText("Perfil").onLast().performClick()
        waitForText("@tester")
    }

    fun click(text: String, exact: Boolean = false) {
        waitForText(text)
        // waitForText always matches on substring, so this second wait is what makes an exact
        // click wait for an exact match.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = !exact).fetchSemanticsNodes().isNotEmpty() }
        val target = compose.onNodeWithText(text, substring = !exact)
        runCatching { target.performScrollTo() } // not every screen scrolls
        target.performClick()
    }
}
