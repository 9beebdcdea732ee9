package com.rallelio.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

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

// Fetches the profile, wallet and interest data and writes the results into the screen's state.
// Wallet and interest failures are ignored; a profile failure is reported through statusMsg.
internal fun load(
    scope: CoroutineScope,
    loadingProfile: MutableState<Boolean>,
    profile: MutableState<UserProfile>,
    displayName: MutableState<String>,
    gender: MutableState<String>,
    interestedIn: MutableState<String>,
    ageRange: MutableState<ClosedFloatingPointRange<Float>>,
    prefProfileMode: MutableState<String>,
    lookingFor: MutableState<String>,
    country: MutableState<String>,
    city: MutableState<String>,
    neighborhood: MutableState<String>,
    occupation: MutableState<String>,
    education: MutableState<String>,
    heightCm: MutableState<String>,
    bio: MutableState<String>,
    pets: MutableState<String>,
    musicTaste: MutableState<String>,
    personalityType: MutableState<String>,
    zodiacSign: MutableState<String>,
    smoking: MutableState<String>,
    drinking: MutableState<String>,
    exercise: MutableState<String>,
    children: MutableState<String>,
    selectedInterests: MutableState<Set<String>>,
    statusMsg: MutableState<String>,
    wallet: MutableState<WalletData>,
    allInterests: MutableState<List<InterestItem>>
) {
        scope.launch {
            loadingProfile.value = true
            try {
                val p = ApiClient.getMyProfile()
                profile.value = p
                displayName.value = p.displayName
                // Blank server values fall back to fixed defaults so each selector has a choice.
                gender.value = p.gender.ifBlank { "male" }
                interestedIn.value = p.interestedIn.ifBlank { "all" }
                val minA = p.prefMinAge.coerceIn(18, 75).toFloat()
                // Upper bound is clamped from minA, so the range is never inverted; prefMinAge 10
                // and prefMaxAge 90 give 18..75, and 30 with 25 gives 30..30.
                val maxA = p.prefMaxAge.coerceIn(minA.toInt(), 75).toFloat()
                ageRange.value = minA..maxA
                prefProfileMode.value = p.prefProfileMode.ifBlank { "all" }
                lookingFor.value = p.lookingFor.ifBlank { "citas" }
                country.value = p.country
                city.value = p.city
                neighborhood.value = p.neighborhood
                occupation.value = p.occupation
                education.value = p.education
                // A missing height shows as an empty field.
                heightCm.value = p.heightCm?.toString() ?: ""
                bio.value = p.bio
                pets.value = p.pets
                musicTaste.value = p.musicTaste
                personalityType.value = p.personalityType
                zodiacSign.value = p.zodiacSign
                smoking.value = p.smoking
                drinking.value = p.drinking
                exercise.value = p.exercise
                children.value = p.children
                // Only interest ids are kept, and duplicate ids collapse into one entry.
                selectedInterests.value = p.interests.map { it.id }.toSet()
            } catch (e: Exception) {
                statusMsg.value = "No se pudo cargar perfil (${e.message}). Toca Reintentar."
            } finally {
                // Cleared in finally so the loading flag drops on both success and failure.
                loadingProfile.value = false
            }

            // Runs after the profile step even when it failed, so the wallet and interests still
            // load; a failure here keeps the previous value.
            try { wallet.value = ApiClient.getWallet() } catch (e: Exception) { }
            try { allInterests.value = ApiClient.getInterests() } catch (e: Exception) { }
        }
    }

// Sends the edited profile to the server and reloads the screen data on success.
private fun saveAllChanges(
    scope: CoroutineScope,
    profile: MutableState<UserProfile?>,
    ageRange: MutableState<ClosedFloatingPointRange<Float>>,
    displayName: MutableState<String>,
    gender: MutableState<String>,
    interestedIn: MutableState<String>,
    prefProfileMode: MutableState<String>,
    lookingFor: MutableState<String>,
    country: MutableState<String>,
    city: MutableState<String>,
    neighborhood: MutableState<String>,
    occupation: MutableState<String>,
    education: MutableState<String>,
    bio: MutableState<String>,
    pets: MutableState<String>,
    musicTaste: MutableState<String>,
    personalityType: MutableState<String>,
    zodiacSign: MutableState<String>,
    smoking: MutableState<String>,
    drinking: MutableState<String>,
    exercise: MutableState<String>,
    children: MutableState<String>,
    heightCm: MutableState<String>,
    selectedInterests: MutableState<Set<String>>,
    statusMsg: MutableState<String>,
    loadingProfile: MutableState<Boolean>,
    wallet: MutableState<WalletData?>,
    allInterests: MutableState<List<InterestItem>>
) {
    // With no profile loaded, nothing is sent and no coroutine starts.
    val p = profile.value ?: return
    scope.launch {
        try {
            val obj = JSONObject()
            // A blank name falls back to the loaded profile's name, so display_name is never sent
            // empty.
            obj.put("display_name", displayName.value.trim().ifBlank { p.displayName })
            obj.put("gender", gender.value)
            obj.put("interested_in", interestedIn.value)
            // The rounded start is clamped to 18..75 before it is used as the lower bound for
            // maxAge.
            val minAge = ageRange.value.start.roundToInt().coerceIn(18, 75)
            // maxAge is clamped to at least minAge, so the sent range is never inverted. For
            // example, a slider range of 17.6..16.2 becomes 18..18, and 30.4..80.0 becomes 30..75.
            val maxAge = ageRange.value.endInclusive.roundToInt().coerceIn(minAge, 75)
            obj.put("pref_min_age", minAge)
            obj.put("pref_max_age", maxAge)
            obj.put("pref_profile_mode", prefProfileMode.value)
            obj.put("looking_for", lookingFor.value)
            // A blank country or city is replaced with the fixed default, so these two fields are
            // never sent empty.
            obj.put("country", country.value.trim().ifBlank { "Colombia" })
            obj.put("city", city.value.trim().ifBlank { "Medellín" })
            obj.put("neighborhood", neighborhood.value.trim())
            obj.put("occupation", occupation.value.trim())
            obj.put("education", education.value.trim())
            obj.put("bio", bio.value.trim())
            obj.put("pets", pets.value.trim())
            obj.put("music_taste", musicTaste.value.trim())
            obj.put("personality_type", personalityType.value.trim())
            obj.put("zodiac_sign", zodiacSign.value.trim())
            obj.put("smoking", smoking.value.trim())
            obj.put("drinking", drinking.value.trim())
            obj.put("exercise", exercise.value.trim())
            obj.put("children", children.value.trim())
            // Height is only sent when it parses and lies in a plausible range
            val hCm = heightCm.value.toIntOrNull()
            if (hCm != null && hCm in 120..230) {
                obj.put("height_cm", hCm)
            }
            val interestsArr = JSONArray()
            // Every selected ID is sent. An empty set sends an empty array rather than leaving out
            // interest_ids.
            selectedInterests.value.forEach { interestsArr.put(it) }
            obj.put("interest_ids", interestsArr)
            ApiClient.updateMyProfile(obj)
            statusMsg.value = "✅ Cambios guardados correctamente"
            // The reload runs only after updateMyProfile returns without throwing. On failure the
            // form keeps the user's unsaved edits and only the error message changes.
            loadProfile(
                scope, loadingProfile, profile, displayName,
                gender, interestedIn, ageRange,
                prefProfileMode, lookingFor,
                country, city, neighborhood, occupation, education, heightCm,
                bio, pets, musicTaste, personalityType, zodiacSign,
                smoking, drinking, exercise, children,
                selectedInterests, statusMsg,
                wallet, allInterests
            )
        } catch (e: Exception) {
            // Any exception from building the JSON or from the update call ends up here. The
            // message may be null and then shows as "null".
            statusMsg.value = "Error guardando: ${e.message}"
        }
    }
}

private fun onPhotoPicked(
    scope: CoroutineScope,
    ctx: Context,
    statusMsg: MutableState<String>,
    profile: MutableState<UserProfile?>,
    loadingProfile: MutableState<Boolean>,
    displayName: MutableState<String>,
    gender: MutableState<String>,
    interestedIn: MutableState<String>,
    ageRange: MutableState<ClosedFloatingPointRange<Float>>,
    prefProfileMode: MutableState<String>,
    lookingFor: MutableState<String>,
    country: MutableState<String>,
    city: MutableState<String>,
    neighborhood: MutableState<String>,
    occupation: MutableState<String>,
    education: MutableState<String>,
    heightCm: MutableState<String>,
    bio: MutableState<String>,
    pets: MutableState<String>,
    musicTaste: MutableState<String>,
    personalityType: MutableState<String>,
    zodiacSign: MutableState<String>,
    smoking: MutableState<String>,
    drinking: MutableState<String>,
    exercise: MutableState<String>,
    children: MutableState<String>,
    selectedInterests: MutableState<Set<String>>,
    wallet: MutableState<WalletData?>,
    allInterests: MutableState<List<InterestItem>>,
    uri: Uri?
) {
    // A null uri returns without launching anything. Otherwise the upload runs in a new coroutine
    // on the given scope.
    uri?.let { u -> scope.launch {
        uploadPhoto(
            ctx, u, statusMsg, profile, scope, loadingProfile, displayName, gender,
            interestedIn, ageRange, prefProfileMode, lookingFor, country, city, neighborhood,
            occupation, education, heightCm, bio, pets, musicTaste, personalityType,
            zodiacSign, smoking, drinking, exercise, children, selectedInterests, wallet, allInterests
        )
    } }
}

private fun onSubTabSelected(idx: Int, subTabState: MutableState<Int>) {
    subTabState.value = idx
}

// Re-enters the screen composable when its scope is recomposed.
@Composable
private fun restartProfileWalletScreen(onLogout: () -> Unit) {
    ProfileWalletScreen(onLogout = onLogout)
}
