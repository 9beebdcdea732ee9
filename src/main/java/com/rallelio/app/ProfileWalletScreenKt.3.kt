package com.rallelio.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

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
