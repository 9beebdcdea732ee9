package com.rallelio.app

import org.junit.Test

class StartAndAuthTest : AppTest() {
    @Test fun noTokenShowsSignInAtOnce() {
        launch()
        waitForText("Inicia sesión")
    }
}
