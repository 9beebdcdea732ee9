/*
 * Tests startup, session checks, sign-up, sign-in and onboarding. The session is stored in the
 * shared preferences "rallelio_prefs", and tests set it up with ApiClient.saveSession before
 * launch. On start the app checks any stored token: a rejected token clears the session, while a
 * check that fails for another reason keeps the user signed in.
 */
package com.rallelio.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartAndAuthTest : AppTest() {
    private val prefs get() = app.getSharedPreferences("rallelio_prefs", Context.MODE_PRIVATE)

    @Test fun noTokenShowsSignInAtOnce() {
        launch()
        waitForText("Inicia sesión")
    }

    @Test fun storedTokenIsCheckedAndKeepsTheUserIn() {
        launchSignedIn()
        waitForText("Personas")
        assertEquals("tester", ApiClient.currentUser?.username)
    }

    @Test fun expiredTokenClearsTheSessionAndShowsSignIn() {
        ApiClient.saveSession(app, "caducado", "u0")
        launch()
        waitForText("Inicia sesión")
        assertEquals("", prefs.getString("token", ""))
    }

    @Test fun otherFailureOfTheCheckKeepsTheUserIn() {
        ApiClient.saveSession(app, "token-guardado", "u0")
        // With the backend down the check cannot reach the server, so the stored token is kept and
        // the tabs are shown.
        backend.shutdown()
        launch()
        waitForText("Descubrir")
        assertEquals("token-guardado", prefs.getString("token", ""))
    }

    @Test fun signUpWithSuggestedUsernameSavesTheSession() {
        launch()
        click("¿Nuevo aquí?")
        type("Nombre visible", "Sofía Pérez")
        // "sofiaperez" is the username suggested from the display name, and clicking it fills the
        // username field.
        click("sofiaperez", exact = true)
        type("Correo", "sofia@correo.test")
        type("Contraseña", "clave123")
        type("Fecha de nacimiento", "1996-07-01")
        click("Acepto los términos")
        click("Crear cuenta")
        // Onboarding starts right after sign-up, and the session is already saved by then.
        waitForText("Paso 1 de 3")
        assertEquals(user("sofiaperez").id, prefs.getString("user_id", ""))
    }

    @Test fun signInShowsTheServersMessageThenSignsIn() {
        launch()
        type("Usuario o correo", "camila@rallelio.test")
        type("Contraseña", "equivocada")
        click("Entrar")
        waitForText("Usuario o contraseña incorrectos")
        click("¿Nuevo aquí?")
        // Switching to sign-up and back keeps the typed username, so only the password is entered
        // again.
        click("¿Ya tienes cuenta?")
        type("Contraseña", "rallelio123")
        click("Entrar")
        waitForText("Personas")
        assertEquals(user("camila").id, prefs.getString("user_id", ""))
        assertEquals("camila", ApiClient.currentUser?.username)
    }

    @Test fun onboardingSavesAnswersThenWelcomeCreditsThenTabs() {
        launch()
        click("¿Nuevo aquí?")
        type("Nombre visible", "Nora")
        listOf("Usuario" to "nora", "Correo" to "nora@correo.test", "Contraseña" to "clave123").forEach { (l, v) -> type(l, v) }
        click("Acepto los términos")
        click("Crear cuenta")
        type("Sobre mí", "Me gusta el mar")
        click("Siguiente")
        click("Música")
        click("Siguiente")
        click("Elegir foto")
        answerPicker()
        waitForText("Foto subida ✓")
        click("Terminar")
        // Finishing onboarding shows the welcome gift of 20 credits before the tabs open.
        waitForText("Te regalamos 20 créditos")
        click("Empezar")
        waitForText("Personas")
        val nora = user("nora")
        assertEquals("Me gusta el mar", nora.p.getString("bio"))
        assertEquals(1, nora.interests.size)
        assertTrue(nora.photos.single().getBoolean("is_primary"))
    }
}
