package com.rallelio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

// Remembered state of the profile/wallet screen: the current sub-tab, the loaded profile,
// wallet and interest catalog, status flags and the editable profile fields.

@Composable
private fun ProfileWalletScreen(
    startOnWallet: Boolean = false,
    onBack: () -> Unit = {},
    onVip: (openStore: Boolean) -> Unit = {}
) {
    var subTab by remember { mutableStateOf(if (startOnWallet) 0 else 0) }
    var profile by remember { mutableStateOf(UserProfile()) }
    // Computed once on first composition and kept across recompositions, so the cached wallet is
    // not re-read on every redraw.
    var wallet by remember { mutableStateOf(repo.loadWalletCached()) }

    // ── Interest catalog state ──
    var allInterests by remember { mutableStateOf(allInterestsFallback) }
    // Starts true, so the screen counts as loading before any profile has arrived.
    var loadingProfile by remember { mutableStateOf(true) }
    var statusMsg by remember { mutableStateOf("") }

    // ── Account deletion confirmation ──
    var confirmDelete by remember { mutableStateOf(false) }

    // ── Editable staged profile fields ──
    var displayName by remember { mutableStateOf("") }
    var gender by remember { mutableStateOf("") }
    var interestedIn by remember { mutableStateOf("") }
    // Inclusive Float range with default bounds of 18 to 45.
    var ageRange by remember { mutableStateOf(18f..45f) }
    var prefProfileMode by remember { mutableStateOf("Both") }
    var lookingFor by remember { mutableStateOf("Both") }
    var country by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var neighborhood by remember { mutableStateOf("") }
    var occupation by remember { mutableStateOf("") }
    var education by remember { mutableStateOf("") }
    // Held as text, so it can be empty or partly typed; nothing here checks that it is a number.
    var heightCm by remember { mutableStateOf("") }
    var bio by remember { mutableStateOf("") }
    var pets by remember { mutableStateOf("") }
    var musicTaste by remember { mutableStateOf("") }
    var personalityType by remember { mutableStateOf("") }
    var zodiacSign by remember { mutableStateOf("") }
    var smoking by remember { mutableStateOf("") }
    var drinking by remember { mutableStateOf("") }
    var exercise by remember { mutableStateOf("") }
    var children by remember { mutableStateOf("") }
    // A Set, so picking the same interest twice keeps one entry.
    var selectedInterests by remember { mutableStateOf(setOf<String>()) }
}
