package com.rallelio.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DiscoverChatTest : AppTest() {
    @Test fun discoverByModePassAndLikeOpensTheMatchChat() {
        launchSignedIn()
        click("Personas")
        waitForText("Camila Ríos")
        click("Pasar")
        waitForText("Andrés Gómez")
        // With exact = true, only a node whose whole text is "IA" is chosen, not any longer text
        // that merely contains those letters.
        click("IA", exact = true)
        waitForText("Valentina, ")
        click("Me gusta")
        waitForText("Escribe un mensaje")
        val tester = user()
        // A match may store the two users in either order, so they are compared as sets.
        assertTrue(backend.matches.any { setOf(it.a, it.b) == setOf(tester.id, user("valentina_ia").id) })
    }

    @Test fun matchesListShowsLastMessageAndOpensTheChat() {
        launchSignedIn()
        val conversation = matchWith("mateo_ia")
        apiAs("tester") { ApiClient.sendMessage(conversation, "¿Tocas guitarra?") }
        val tokens = synchronized(backend) { backend.tokens.toMap().also { backend.tokens.clear() } }
        click("Chats")
        waitForText("sesion expirada")
        assertTrue(compose.onAllNodesWithText("Aún no tienes matches", substring = true).fetchSemanticsNodes().isEmpty())
        synchronized(backend) { backend.tokens.putAll(tokens) }
        click("Descubrir")
        click("Chats")
        waitForText("¿Tocas guitarra?")
        click("Mateo")
        waitForText("Escribe un mensaje")
    }

    @Test fun chatSendsTextGiftAndPhotoShowsTypingAndLiveReply() {
        // The 4 s reply delay keeps the typing indicator on screen long enough for waitForText to
        // see it.
        backend.replyDelayMs = 4000
        launchSignedIn()
        val conversation = matchWith("valentina_ia")
        click("Chats")
        click("Valentina")
        type("Escribe un mensaje", "Hola Valentina")
        click("Enviar")
        waitForText("Valentina está escribiendo…")
        waitForText("Cuéntame más")
        click("🎁", exact = true)
        click("Rosa")
        waitForText("🎁 Rosa")
        click("📷")
        answerPicker()
        // Polls the API until one message in the conversation carries media, which shows the
        // picked photo was uploaded.
        compose.waitUntil(10_000) { runBlocking { ApiClient.getMessages(conversation) }.any { it.mediaUrl != null } }
        val tester = user()
        assertEquals(19, tester.credits)
        assertEquals(2, tester.giftTokens)
        // With no credits the send is refused with the server's message, and the typed text stays
        // on screen.
        tester.credits = 0
        type("Escribe un mensaje", "Sin saldo")
        click("Enviar")
        waitForText("No tienes créditos suficientes")
        waitForText("Sin saldo")
    }

    @Test fun profileDialogReportsAndBlocks() {
        launchSignedIn()
        // "Valentina, " is how her Discover card begins (name then comma), which tells it apart
        // from other texts with her name.
        click("Valentina, ")
        type("Motivo del reporte", "Spam")
        click("Reportar")
        waitForText("Reporte enviado")
        assertEquals("Spam", backend.reports.single().getString("reason"))
        click("Bloquear")
        waitForNoText("Valentina, ")
        waitForText("Mateo, ")
    }
}
