package com.rallelio.app

import org.junit.Test

// The start: Robolectric does the host's part of Android. The backend stand-in runs in this JVM,
// unless -Drallelio.api=http://127.0.0.1:PORT points at one already running; MainActivity is
// launched, and the texts of its first screen are printed. Not part of the test run: the README
// gives its command.
class StartExample : AppTest() {
    @Test fun start() {
        System.getProperty("rallelio.api")?.let {
            ApiClient.baseUrl = it.trimEnd('/')
            ApiClient.wsBaseUrl = ApiClient.baseUrl.replaceFirst("http", "ws")
        }
        launch()
        compose.waitUntil(10_000) { shownTexts().isNotEmpty() }
        println("Rallelio against ${ApiClient.baseUrl}; the first screen shows:")
        shownTexts().forEach { println("  $it") }
    }
}
