package com.rallelio.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
