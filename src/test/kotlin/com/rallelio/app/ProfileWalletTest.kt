package com.rallelio.app

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileWalletTest : AppTest() {
    @Test fun adRewardIsClaimedAfterTheAdAndTheDailyLimitRefuses() {
        launchSignedIn()
        click("Premios")
        waitForText("Vistos hoy: 0 / 3")
        // Several "Ver anuncio" buttons may be shown; the first one is used.
        compose.onAllNodesWithText("Ver anuncio", substring = true).onFirst().performClick()
        waitForText("📺 Café Aroma")
        // Advancing the virtual clock 6 s runs the ad to its end, after which the reward is
        // claimed.
        compose.mainClock.advanceTimeBy(6_000)
        waitForText("¡Ganaste 1 token(s) de regalo!")
        waitForText("Vistos hoy: 1 / 3")
        // One token is added on top of the user's existing tokens, giving 4.
        assertEquals(4, user().giftTokens)
        // Setting the count to the daily limit of 3 makes the next claim be refused.
        user().adsWatched = 3
        compose.onAllNodesWithText("Ver anuncio", substring = true).onFirst().performClick()
        compose.mainClock.advanceTimeBy(6_000)
        waitForText("Alcanzaste el límite diario de anuncios")
    }

    @Test fun profileEditsAreSavedWithPreferencesAndInterests() {
        launchSignedIn()
        openProfile()
        node("Ciudad").performTextClearance()
        type("Ciudad", "Cali")
        click("Mujer", exact = true)
        click("Personas", exact = true)
        click("Amistad")
        click("Cine")
        click("Guardar cambios")
        waitForText("Cambios guardados correctamente")
        val p = user().p
        assertEquals("Cali", p.getString("city"))
        assertEquals("female", p.getString("gender"))
        assertEquals("human", p.getString("pref_profile_mode"))
        assertEquals("amistad", p.getString("looking_for"))
        // Cine is the only interest chosen; Amistad is the looking_for option, saved as "amistad".
        assertEquals(1, user().interests.size)
    }

    @Test fun photosAreAddedMadePrimaryAndDeleted() {
        launchSignedIn()
        openProfile()
        click("Añadir foto")
        answerPicker()
        waitForText("★ Principal")
        click("Añadir foto")
        answerPicker()
        compose.waitUntil(10_000) { user().photos.size == 2 }
        // The exact match picks the "Principal" button and not the "★ Principal" badge of the
        // first photo.
        click("Principal", exact = true)
        // photos[1], the second upload, becomes primary.
        compose.waitUntil(10_000) { user().photos[1].getBoolean("is_primary") }
        compose.onAllNodesWithText("Eliminar", substring = false).onLast().performClick()
        compose.waitUntil(10_000) { user().photos.size == 1 }
        // After a deletion exactly one photo is left, and it must still be marked primary.
        assertTrue(user().photos.single().getBoolean("is_primary"))
    }

    @Test fun walletShowsRulesCataloguesAndConvertsACredit() {
        launchSignedIn()
        openProfile()
        click("Billetera")
        // With 1 credit = 3 tokens, converting one of 20 credits shows 19 credits and 6 gift
        // tokens.
        waitForText("💰 20 créditos")
        waitForText("1 crédito = 3 tokens")
        waitForText("Paquete Plus")
        waitForText("Osito · 3 🎁")
        // Dropping credits to 0 brings up the refusal, and setting them back to 20 lets the same
        // button succeed.
        user().credits = 0
        click("Convertir 1 crédito")
        waitForText("No tienes créditos suficientes para convertir")
        user().credits = 20
        click("Convertir 1 crédito")
        waitForText("💰 19 créditos")
        waitForText("🎁 6 tokens de regalo")
        waitForNoText("No tienes créditos suficientes")
    }

    @Test fun logOutThenDeleteTheAccountAfterConfirmation() {
        launchSignedIn()
        openProfile()
        click("Cerrar sesión")
        waitForText("Inicia sesión")
        // Signing out clears the stored token and the cached wallet.
        assertEquals("", app.getSharedPreferences("rallelio_prefs", Context.MODE_PRIVATE).getString("token", ""))
        assertEquals(null, ApiClient.loadWalletCached())
        // Signing back in uses the "secreto1" password that register gave the tester.
        type("Usuario o correo", "tester")
        type("Contraseña", "secreto1")
        click("Entrar")
        openProfile()
        click("Eliminar cuenta")
        click("Eliminar", exact = true)
        waitForText("Inicia sesión")
        assertFalse(backend.users.values.any { it.username == "tester" })
    }
}
