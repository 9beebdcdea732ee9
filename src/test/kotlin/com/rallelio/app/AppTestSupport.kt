package com.rallelio.app

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rallelio.stub.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Runs the app as its users do: MainActivity against the backend stand-in on 127.0.0.1.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var backend: BackendStandIn
    private var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun startBackend() {
        backend = BackendStandIn().start()
        ApiClient.baseUrl = backend.baseUrl
        ApiClient.wsBaseUrl = backend.wsUrl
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
        ApiClient.saveSession(app, token, id)
        ApiClient.token = ""
        launch()
        waitForText("Descubrir")
        return id
    }

    fun register(username: String) = runBlocking {
        ApiClient.register(username, "$username@correo.test", "secreto1", username.replaceFirstChar { it.uppercase() },
            "1995-03-10", "male", "all", "Colombia", "Medellín", "", true)
    }

    fun waitForText(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun waitForNoText(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    fun node(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text, substring = true)

    fun click(text: String) {
        waitForText(text)
        node(text).performScrollTo().performClick()
    }
}
