package com.rallelio.app

import android.os.VibratorManager
import java.time.Instant
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AlarmAndBackTest : AppTest() {
    // Asks the persona for a reminder, makes it due and lets the 12 s poll find it.
    private fun dueReminder(conversation: String, text: String) {
        val before = backend.reminders.size
        apiAs("tester") { ApiClient.sendMessage(conversation, text) }
        compose.waitUntil(10_000) { backend.reminders.size > before }
        synchronized(backend) { backend.reminders.last().put("remind_at", Instant.now().minusSeconds(1).toString()) }
        pollReminders()
    }

    private fun pollReminders() {
        // Moving the virtual compose clock fires the timed poll, but wall time does not move. The
        // real half-second sleep gives the poll's request time to return before waitForIdle.
        compose.mainClock.advanceTimeBy(12_000)
        Thread.sleep(500)
        compose.waitForIdle()
    }

    @Test fun dueReminderStartsTheCallOrIsScheduled() {
        backend.replyDelayMs = 100
        launchSignedIn()
        val conversation = matchWith("valentina_ia")
        matchWith("mateo_ia")
        click("Chats")
        click("Mateo")
        // The draft left in Mateo's chat lets waitForNoText below show that starting the call
        // leaves that chat.
        type("Escribe un mensaje", "Borrador para Mateo")
        dueReminder(conversation, "recuérdame llamar a mamá")
        waitForText("⏰ Recordatorio de Valentina")
        waitForText("Llamar a mamá")
        click("Iniciar llamado")
        waitForText("Te recordaré: Llamar a mamá")
        waitForNoText("Borrador para Mateo")
        compose.waitUntil(10_000) { backend.reminders[0].getBoolean("acked") }
        dueReminder(conversation, "recuérdame regar las plantas")
        click("Programar llamado")
        waitForNoText("Programar llamado")
        compose.waitUntil(10_000) { backend.reminders[1].getBoolean("acked") }
    }

    @Test fun sameDueReminderDoesNotRestartTheToneAndLogOutClosesTheAlarm() {
        backend.replyDelayMs = 100
        launchSignedIn()
        val conversation = matchWith("valentina_ia")
        openProfile()
        dueReminder(conversation, "recuérdame estudiar")
        waitForText("⏰ Recordatorio de Valentina")
        // Robolectric's shadow of the default vibrator reports whether the alarm tone's vibration
        // is running.
        val vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        assertTrue(shadowOf(vibrator).isVibrating)
        // After the vibration is cancelled, a second poll still finds the same due reminder, and
        // it must not start the vibration again.
        vibrator.cancel()
        pollReminders()
        assertFalse(shadowOf(vibrator).isVibrating)
        // Acking the first reminder by hand makes the next due reminder a new one, which should
        // vibrate again.
        synchronized(backend) { backend.reminders[0].put("acked", true) }
        dueReminder(conversation, "recuérdame cocinar")
        waitForText("Cocinar")
        assertTrue(shadowOf(vibrator).isVibrating)
        click("Cerrar sesión")
        waitForText("Inicia sesión")
        assertFalse(shadowOf(vibrator).isVibrating)
    }

    @Test fun backClosesTheChatThenTheRoomThenReturnsToTheFirstTab() {
        launchSignedIn()
        matchWith("mateo_ia")
        click("Salas")
        click("Café Latino")
        waitForText("← Salas")
        // The first back press leaves the room for the rooms list, and the second leaves the rooms
        // tab for the first tab, "Personas".
        pressBack()
        waitForText("+ Crear Sala")
        pressBack()
        waitForText("Personas")
        click("Chats")
        click("Mateo")
        waitForText("Escribe un mensaje")
        pressBack()
        waitForText("Tus chats")
    }
}
