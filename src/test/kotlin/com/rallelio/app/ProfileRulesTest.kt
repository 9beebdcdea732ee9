package com.rallelio.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileRulesTest : AppTest() {
    @Test fun loadAndSaveApplyDefaultsClampsAndTheHeightRange() {
        launchSignedIn()
        val tester = user()
        synchronized(backend) {
            // Blank gender, looking_for, country and city and ages of 10 and 90 are out of range.
            // The form should show the defaults and clamp the ages to 18 - 75.
            tester.p.put("gender", "").put("looking_for", "").put("country", "").put("city", "")
                .put("pref_min_age", 10).put("pref_max_age", 90)
            tester.interests = listOf(backend.interests.getJSONObject(0).getString("id"))
        }
        openProfile()
        waitForText("Edad: 18 - 75")
        // With the display name left empty, the save should keep "Tester", the name given at
        // sign-up.
        node("Nombre visible").performTextClearance()
        // A height of 300 should leave height_cm out of the saved profile entirely, as checked
        // below, while 170 is kept.
        type("Altura (cm)", "300")
        // The tester was given a single interest above; clicking it deselects it, so the saved
        // interest list ends up empty.
        click("🎵 Música")
        click("Guardar cambios")
        waitForText("Cambios guardados correctamente")
        val p = tester.p
        assertEquals("Tester", p.getString("display_name"))
        assertEquals("male", p.getString("gender"))
        assertEquals("citas", p.getString("looking_for"))
        assertEquals("Colombia", p.getString("country"))
        assertEquals("Medellín", p.getString("city"))
        assertEquals(18, p.getInt("pref_min_age"))
        assertEquals(75, p.getInt("pref_max_age"))
        assertFalse(p.has("height_cm"))
        assertTrue(tester.interests.isEmpty())
        waitForText("Tester") // the reload after the save has refilled the form
        node("Altura (cm)").performTextClearance()
        type("Altura (cm)", "170")
        click("Guardar cambios")
        compose.waitUntil(10_000) { p.has("height_cm") }
        assertEquals(170, p.getInt("height_cm"))
    }

    @Test fun failedLoadShowsItsMessageAndRetries() {
        launchSignedIn()
        val url = ApiClient.baseUrl
        // Nothing listens on port 1, so the profile load fails. Restoring the URL lets Reintentar
        // succeed.
        ApiClient.baseUrl = "http://127.0.0.1:1"
        compose.onAllNodesWithText("Perfil").onLast().performClick()
        waitForText("No se pudo cargar perfil")
        ApiClient.baseUrl = url
        click("Reintentar", exact = true)
        waitForText("@tester")
    }

    @Test fun blankInputsSendNothing() {
        launchSignedIn()
        val conversation = matchWith("mateo_ia")
        apiAs("tester") {
            ApiClient.sendMessage(conversation, "Hola")
            ApiClient.createBlogPost("Post de prueba")
        }
        click("Chats")
        click("Mateo")
        type("Escribe un mensaje", "   ")
        click("Enviar")
        pressBack()
        click("Salas")
        click("Café Latino")
        type("Escribe (@ menciorna)", "  ")
        click("Enviar")
        click("Blog")
        click("Publicar")
        click("💬")
        click("Comentar", exact = true)
        compose.waitForIdle()
        // 19 is the balance after the one message sent through the API. The test expects the blank
        // chat and room sends to have charged nothing more.
        assertEquals(19, user().credits)
        val feed = runBlocking { ApiClient.getBlogFeed() }
        // The empty Publicar and Comentar clicks should add no post and no comment.
        assertEquals(1, feed.size)
        assertEquals(0, feed[0].commentsCount)
    }
}
