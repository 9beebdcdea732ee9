package com.rallelio.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RoomsBlogTest : AppTest() {
    /**
     * Throws if no room has that name.
     */
    private fun room(name: String) = backend.rooms.values.first { it.o.getString("name") == name }

    @Test fun roomsListFlagsMentionsAndCreatesRooms() {
        launchSignedIn()
        click("Salas")
        waitForText("¡Hola a todos! 🎉 Bienvenidos a Noche de Música.")
        // "@tester2" contains "@tester" as text, but it names a different user, so no mention flag
        // may appear.
        apiAs("camila") { ApiClient.sendRoomMessage(room("Noche de Música").o.getString("id"), "@tester2 hola") }
        waitForText("@tester2 hola")
        assertTrue(compose.onAllNodesWithText("Te mencionaron", substring = true).fetchSemanticsNodes().isEmpty())
        apiAs("camila") { ApiClient.sendRoomMessage(room("Café Latino").o.getString("id"), "@tester ¿vienes al [b]café[/b]? :risa:") }
        // The preview shows the message with [b] tags removed and :risa: turned into 😂, as
        // g3PlainText does.
        waitForText("Te mencionaron: @tester ¿vienes al café? 😂")
        click("+ Crear Sala")
        click("Crear", exact = true)
        assertEquals(2, backend.rooms.size)
        type("Nombre", "Sala Nueva")
        click("Crear", exact = true)
        waitForText("General · 👥 1")
        assertEquals("General", room("Sala Nueva").o.getString("topic"))
        // Creating the room brought the tester's 20 credits down to 10.
        assertEquals(10, user().credits)
    }

    @Test fun roomChatRendersMarkupSendsMentionsAndShowsTypingAndAuthor() {
        backend.replyDelayMs = 3000
        launchSignedIn()
        click("Salas")
        click("Café Latino")
        waitForText("🎉 Bienvenidos a Café Latino.")
        type("Escribe (@ menciorna)", "@valentina_ia hola")
        click("Enviar")
        waitForText("Valentina está escribiendo…")
        waitForText("me encanta la idea ❤️")
        user().credits = 0
        type("Escribe (@ menciorna)", "Sin saldo")
        click("Enviar")
        waitForText("No tienes créditos suficientes")
        waitForText("Sin saldo")
        val mention = node("@tester ¡Hola!").fetchSemanticsNode().config[SemanticsProperties.Text].first()
        // formatRichText puts @mentions in the accent colour and bold, so a span over exactly
        // "@tester" must carry AccentPink.
        assertTrue(mention.spanStyles.any { mention.text.substring(it.start, it.end) == "@tester" && it.item.color == AccentPink })
        // Tapping an author's name opens their profile dialog, which offers Bloquear.
        compose.onAllNodesWithText("Valentina").onFirst().performClick()
        waitForText("Bloquear")
    }

    @Test fun blogPublishesLikesAndComments() {
        launchSignedIn()
        click("Blog")
        type("Escribe algo...", "Mi primer post")
        click("Publicar")
        waitForText("Mi primer post")
        // The like button reads "🤍 0" before the like and "❤️ 1" after it.
        click("🤍 0")
        waitForText("❤️ 1")
        click("Imagen")
        answerPicker()
        click("Publicar")
        // Polls the feed until a post has an image, which shows the picked image was published.
        compose.waitUntil(10_000) { runBlocking { ApiClient.getBlogFeed() }.any { it.imageUrl != null } }
        compose.onAllNodesWithText("💬").onFirst().performClick()
        waitForText("Aún no hay comentarios")
        type("Tu comentario", "Qué bien")
        click("Comentar", exact = true)
        waitForText("Qué bien")
        // The author's avatar is found by its content description, the display name "Tester".
        compose.onAllNodesWithContentDescription("Tester").onFirst().performClick()
        waitForText("Bloquear")
    }
}
