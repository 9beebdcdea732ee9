package com.rallelio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Runs on every onCreate, including recreation, and always before setContent builds the UI.
    ApiClient.loadSession(this)
    setContent { RallelioApp() }
  }
}
