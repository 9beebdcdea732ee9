/*
 * Renders a two-tab Compose screen where one tab edits the signed-in user's profile and photos and
 * the other shows wallet balances, credit packages and gifts. Every form value lives in a
 * remembered MutableState owned by ProfileWalletScreen, and these holders are passed one by one to
 * loadProfile, saveAllChanges, onPhotoPicked and uploadPhoto. Those functions launch coroutines on
 * the composable's scope and write their results back into the same holders, which makes Compose
 * redraw. loadProfile fills the form from ApiClient on first composition and again after each
 * successful save, photo change or upload, then refreshes the wallet and the interest catalog.
 * Most failed network actions show their message in statusMsg, while wallet and catalog refresh
 * failures inside loadProfile are ignored.
 */
package com.rallelio.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Remembered state of the profile/wallet screen: the current sub-tab, the loaded profile,
// wallet and interest catalog, status flags and the editable profile fields.

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileWalletScreen(
    onLogout: () -> Unit,
    startOnWallet: Boolean = false,
    onBack: () -> Unit = {},
    onVip: (openStore: Boolean) -> Unit = {}
) {
    // Index 0 is the profile tab and 1 is the wallet tab, matching the order of the chip labels
    // below; startOnWallet only picks the tab on first composition.
    val subTab = remember { mutableStateOf(if (startOnWallet) 1 else 0) }
    // Null until getMyProfile succeeds. While it is null the username, photo row and add-photo
    // button are hidden, and saveAllChanges returns without sending anything.
    val profile = remember { mutableStateOf<UserProfile?>(null) }
    // Computed once on first composition and kept across recompositions, so the cached wallet is
    // not re-read on every redraw.
    val wallet = remember { mutableStateOf<WalletData?>(ApiClient.loadWalletCached()) }

    // ── Interest catalog state ──
    val allInterests = remember { mutableStateOf(allInterestsFallback) }
    // Starts true, so the screen counts as loading before any profile has arrived.
    val loadingProfile = remember { mutableStateOf(true) }
    // An empty or blank string means no message is shown. Any other text is drawn under the
    // spinner by every action on this screen, and it can be overwritten by a later action.
    val statusMsg = remember { mutableStateOf("") }

    // ── Account deletion confirmation ──
    val confirmDelete = remember { mutableStateOf(false) }

    // ── Editable staged profile fields ──
    val displayName = remember { mutableStateOf("") }
    // Holds the stored code such as "male", not the shown label. It stays empty until the first
    // load, so no chip is selected before then.
    val gender = remember { mutableStateOf("") }
    // Like gender, this holds the code "all", "male" or "female" that ChoiceChips compares
    // against.
    val interestedIn = remember { mutableStateOf("") }
    // Inclusive Float range with default bounds of 18 to 45.
    val ageRange = remember { mutableStateOf(18f..45f) }
    // loadProfile replaces this with the server value, or with "all" when the server value is
    // blank.
    val prefProfileMode = remember { mutableStateOf("Both") }
    val lookingFor = remember { mutableStateOf("Both") }
    // The free-text fields from here on are bound directly to ProfileTextField and are only
    // trimmed when saveAllChanges builds the request.
    val country = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    val neighborhood = remember { mutableStateOf("") }
    val occupation = remember { mutableStateOf("") }
    val education = remember { mutableStateOf("") }
    // Held as text, so it can be empty or partly typed; nothing here checks that it is a number.
    val heightCm = remember { mutableStateOf("") }
    val bio = remember { mutableStateOf("") }
    val pets = remember { mutableStateOf("") }
    val musicTaste = remember { mutableStateOf("") }
    val personalityType = remember { mutableStateOf("") }
    val zodiacSign = remember { mutableStateOf("") }
    val smoking = remember { mutableStateOf("") }
    val drinking = remember { mutableStateOf("") }
    val exercise = remember { mutableStateOf("") }
    val children = remember { mutableStateOf("") }
    // A Set, so picking the same interest twice keeps one entry.
    val selectedInterests = remember { mutableStateOf(setOf<String>()) }
    // Used to read the picked image through its content resolver and to clear the stored session.
    val ctx = LocalContext.current
    // The scope is tied to this composition, so coroutines launched from the handlers below are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // A local helper that captures every state holder, so buttons and the first-load effect can
    // refresh the whole screen without repeating the long argument list.
    fun reload() = loadProfile(
        scope, loadingProfile, profile, displayName, gender, interestedIn, ageRange,
        prefProfileMode, lookingFor, country, city, neighborhood, occupation, education, heightCm,
        bio, pets, musicTaste, personalityType, zodiacSign, smoking, drinking, exercise, children,
        selectedInterests, statusMsg, wallet, allInterests
    )
    // Keyed on Unit, so the load runs once each time the screen enters composition and not on
    // every recomposition.
    LaunchedEffect(Unit) { reload() }
    // GetContent hands back a null uri when the user cancels the picker; onPhotoPicked then does
    // nothing.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onPhotoPicked(
            scope, ctx, statusMsg, profile, loadingProfile, displayName, gender, interestedIn, ageRange,
            prefProfileMode, lookingFor, country, city, neighborhood, occupation, education, heightCm,
            bio, pets, musicTaste, personalityType, zodiacSign, smoking, drinking, exercise, children,
            selectedInterests, wallet, allInterests, uri
        )
    }
    // Passed only to the gift images in the wallet tab.
    val gifLoader = rememberGifImageLoader()

    // The whole screen scrolls vertically as one column. The photo LazyRow inside it scrolls
    // horizontally, so the two scroll directions do not conflict.
    Column(
        modifier = Modifier.fillMaxSize().background(BgDark).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Chip index doubles as the subTab value, so selecting "Billetera" stores 1.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("Perfil", "Billetera").forEachIndexed { idx, label ->
                FilterChip(
                    selected = subTab.value == idx,
                    onClick = { onSubTabSelected(idx, subTab) },
                    label = { Text(label) }
                )
            }
        }
        // Shown whenever a load is running, on either tab, because loadingProfile is shared.
        if (loadingProfile.value) CircularProgressIndicator(color = AccentPink)
        if (statusMsg.value.isNotBlank()) {
            Text(statusMsg.value, color = TextMuted, fontSize = 13.sp)
            // The retry button appears only when a message exists, no profile was ever loaded and
            // no load is running. Tapping it clears the message first so the old error disappears
            // while the new attempt runs.
            if (profile.value == null && !loadingProfile.value) {
                OutlinedButton(onClick = { statusMsg.value = ""; reload() }) { Text("Reintentar") }
            }
        }
        // Profile tab.
        if (subTab.value == 0) {
            // Only the header and photo controls wait for the profile. The editable fields below
            // are drawn even while it is null and show their empty starting values.
            profile.value?.let { p ->
                Text("@${p.username}", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // No key is given, so photo items are identified by their position in the
                    // list.
                    items(p.photos) { photo ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            AsyncImage(
                                model = photo.url, contentDescription = "Foto",
                                modifier = Modifier.size(96.dp).clip(RoundedCornerShape(10.dp)).background(CardDark),
                                contentScale = ContentScale.Crop
                            )
                            // The current primary photo gets a label, and each other photo gets a
                            // button that makes it primary.
                            if (photo.isPrimary) {
                                Text("★ Principal", color = AccentPink, fontSize = 11.sp)
                            } else {
                                TextButton(onClick = {
                                    scope.launch {
                                        // The reload after success refreshes the photo list, so
                                        // the star label moves to the new primary photo.
                                        try { ApiClient.setPrimaryPhoto(photo.id); reload() } catch (e: Exception) { statusMsg.value = e.message ?: "Error" }
                                    }
                                }) { Text("Principal", fontSize = 11.sp) }
                            }
                            TextButton(onClick = {
                                scope.launch {
                                    // On success the whole profile is reloaded rather than
                                    // removing the photo locally, so the list always matches the
                                    // server response.
                                    try { ApiClient.deleteMyPhoto(photo.id); reload() } catch (e: Exception) { statusMsg.value = e.message ?: "Error" }
                                }
                            }) { Text("Eliminar", fontSize = 11.sp) }
                        }
                    }
                }
                // The MIME filter limits the picker to images; the result arrives in the
                // photoPicker callback.
                OutlinedButton(onClick = { photoPicker.launch("image/*") }) { Text("Añadir foto") }
            }
            ProfileTextField("Nombre visible", displayName)
            // Each pair is (stored value, shown label), and only the first part is kept in the
            // state and sent on save.
            ChoiceChips("Género", listOf("male" to "Hombre", "female" to "Mujer", "other" to "Otro"), gender)
            ChoiceChips("Me interesan", listOf("all" to "Todos", "male" to "Hombres", "female" to "Mujeres"), interestedIn)
            ChoiceChips("Perfiles", listOf("all" to "Todos", "ai" to "IA", "human" to "Personas"), prefProfileMode)
            ChoiceChips("Busco", listOf("citas" to "Citas", "amistad" to "Amistad", "relacion" to "Relación"), lookingFor)
            // Both ends are rounded for display, so a slider range of 24.6..39.4 reads "Edad: 25 -
            // 39".
            Text(
                "Edad: ${ageRange.value.start.roundToInt()} - ${ageRange.value.endInclusive.roundToInt()}",
                color = TextPrimary, fontSize = 13.sp
            )
            // The slider's 18..75 bounds match the clamps in loadProfile and saveAllChanges, so a
            // loaded range always fits the slider.
            RangeSlider(value = ageRange.value, onValueChange = { ageRange.value = it }, valueRange = 18f..75f)
            ProfileTextField("País", country)
            ProfileTextField("Ciudad", city)
            ProfileTextField("Barrio", neighborhood)
            ProfileTextField("Ocupación", occupation)
            ProfileTextField("Educación", education)
            // Typed as free text. saveAllChanges sends it only when it parses to an Int in
            // 120..230.
            ProfileTextField("Altura (cm)", heightCm)
            ProfileTextField("Sobre mí", bio)
            ProfileTextField("Mascotas", pets)
            ProfileTextField("Música", musicTaste)
            ProfileTextField("Personalidad", personalityType)
            ProfileTextField("Signo", zodiacSign)
            ProfileTextField("Fumar", smoking)
            ProfileTextField("Beber", drinking)
            ProfileTextField("Ejercicio", exercise)
            ProfileTextField("Hijos", children)
            Text("Intereses", color = TextMuted, fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Chips come from the catalog. Selected ids that are missing from the catalog stay
                // in the set and are still sent on save, but they have no chip to unselect them,
                // for example while the catalog is still the empty fallback.
                allInterests.value.forEach { t ->
                    FilterChip(
                        selected = t.id in selectedInterests.value,
                        onClick = {
                            selectedInterests.value = if (t.id in selectedInterests.value) selectedInterests.value - t.id else selectedInterests.value + t.id
                        },
                        label = { Text("${t.emoji} ${t.name}") }
                    )
                }
            }
            // The current values of all staged fields are read when the button is tapped, not when
            // the screen is composed.
            Button(
                onClick = {
                    saveAllChanges(
                        scope, profile, ageRange, displayName, gender, interestedIn, prefProfileMode, lookingFor,
                        country, city, neighborhood, occupation, education, bio, pets, musicTaste, personalityType,
                        zodiacSign, smoking, drinking, exercise, children, heightCm, selectedInterests, statusMsg,
                        loadingProfile, wallet, allInterests
                    )
                },
                colors = ButtonDefaults.buttonColors(containerColor = AccentPink)
            ) { Text("Guardar cambios") }
            // Logging out only clears the locally stored session and then calls onLogout; no
            // server request is made here.
            OutlinedButton(onClick = { ApiClient.clearSession(ctx); onLogout() }) { Text("Cerrar sesión") }
            // Only opens the confirmation dialog; the account is deleted from the dialog's confirm
            // button.
            TextButton(onClick = { confirmDelete.value = true }) { Text("Eliminar cuenta", color = Color(0xFFFCA5A5)) }
        } else {
            // Wallet tab. Nothing is drawn here while wallet is null, which happens when there is
            // no cached wallet and the fetch has not yet succeeded.
            wallet.value?.let { w ->
                Text("💰 ${w.credits} créditos", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Text("🎁 ${w.giftTokens} tokens de regalo", color = TextPrimary, fontSize = 16.sp)
                Text(
                    "Mensaje: ${w.messageCost} crédito(s) · Crear sala: ${w.roomCost} créditos · " +
                        "1 crédito = ${w.giftsPerCredit} tokens · Anuncio: +${w.adRewardGifts} token(s)",
                    color = TextMuted, fontSize = 12.sp
                )
                // Converts one credit, then fetches the wallet again instead of adjusting balances
                // locally, so both credits and tokens show the server's values.
                Button(
                    onClick = {
                        scope.launch {
                            try {
                                ApiClient.convertCreditToGifts()
                                wallet.value = ApiClient.getWallet()
                                statusMsg.value = "✅ Crédito convertido"
                            } catch (e: Exception) {
                                statusMsg.value = e.message ?: "Error"
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = AccentPink)
                ) { Text("Convertir 1 crédito") }
                Text("Paquetes de créditos", color = TextMuted, fontSize = 12.sp)
                // Packages are only listed; the cards have no click action in this screen.
                w.packages.forEach { pk ->
                    Card(colors = CardDefaults.cardColors(containerColor = SurfaceDark), modifier = Modifier.fillMaxWidth()) {
                        Text(
                            "${pk.title} · ${pk.creditsAmount} créditos · US$ ${pk.priceUsd} ${pk.badge}",
                            modifier = Modifier.padding(10.dp), color = TextPrimary, fontSize = 13.sp
                        )
                    }
                }
                Text("Regalos", color = TextMuted, fontSize = 12.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each gift shows its image and token cost; gifts have no action here.
                    w.gifts.forEach { g ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            AsyncImage(model = g.gifUrl, contentDescription = g.name, imageLoader = gifLoader, modifier = Modifier.size(48.dp))
                            Text("${g.name} · ${g.tokenCost} 🎁", color = TextPrimary, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }

    // The dialog sits outside the scrolling column, so it overlays the screen whichever tab is
    // shown.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("¿Eliminar tu cuenta?") },
            text = { Text("Esta acción no se puede deshacer.") },
            confirmButton = {
                Button(onClick = {
                    confirmDelete.value = false
                    scope.launch {
                        // The session is cleared only after deleteMyAccount returns without
                        // throwing. If the deletion fails, the user stays signed in and the error
                        // is shown.
                        try {
                            ApiClient.deleteMyAccount()
                            ApiClient.clearSession(ctx)
                            onLogout()
                        } catch (e: Exception) {
                            statusMsg.value = e.message ?: "Error"
                        }
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = AccentPink)) { Text("Eliminar") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Cancelar") } },
            containerColor = SurfaceDark
        )
    }
}

/**
 * Editing writes straight into the shared state on every keystroke, with no trimming or validation
 * at this point.
 */
@Composable
internal fun ProfileTextField(label: String, state: MutableState<String>) {
    OutlinedTextField(
        value = state.value, onValueChange = { state.value = it },
        label = { Text(label) }, modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Tapping the chip that is already selected keeps it selected, so a choice can be changed but
 * never cleared. A state value that matches no option, such as "", leaves every chip unselected.
 */
@Composable
internal fun ChoiceChips(label: String, options: List<Pair<String, String>>, state: MutableState<String>) {
    Text(label, color = TextMuted, fontSize = 12.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, text) ->
            FilterChip(selected = state.value == value, onClick = { state.value = value }, label = { Text(text) })
        }
    }
}

// Shown until getInterests answers.
private val allInterestsFallback = emptyList<InterestItem>()

// Fetches the profile, wallet and interest data and writes the results into the screen's state.
// Wallet and interest failures are ignored; a profile failure is reported through statusMsg.
internal fun loadProfile(
    scope: CoroutineScope,
    loadingProfile: MutableState<Boolean>,
    profile: MutableState<UserProfile?>,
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
    wallet: MutableState<WalletData?>,
    allInterests: MutableState<List<InterestItem>>
) {
        // The work runs in a new coroutine, so loadProfile returns at once and callers such as
        // saveAllChanges do not wait for it to finish.
        scope.launch {
            loadingProfile.value = true
            try {
                // Every form field below is overwritten from this response, which discards any
                // unsaved edits in the form.
                val p = ApiClient.getMyProfile()
                profile.value = p
                displayName.value = p.displayName
                // Blank server values fall back to fixed defaults so each selector has a choice.
                gender.value = p.gender.ifBlank { "male" }
                interestedIn.value = p.interestedIn.ifBlank { "all" }
                // Example: a prefMinAge of 10 becomes 18, and 80 becomes 75.
                val minA = p.prefMinAge.coerceIn(18, 75).toFloat()
                // Upper bound is clamped from minA, so the range is never inverted; prefMinAge 10
                // and prefMaxAge 90 give 18..75, and 30 with 25 gives 30..30.
                val maxA = p.prefMaxAge.coerceIn(minA.toInt(), 75).toFloat()
                // The range is stored as Float because RangeSlider works with Float values.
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
                // The profile stays at its last value, null on a first load, so the retry button
                // shows only if nothing was loaded before.
                statusMsg.value = "No se pudo cargar perfil (${e.message}). Toca Reintentar."
            } finally {
                // Cleared in finally so the loading flag drops on both success and failure.
                loadingProfile.value = false
            }

            // Runs after the profile step even when it failed, so the wallet and interests still
            // load; a failure here keeps the previous value.
            try { wallet.value = ApiClient.getWallet() } catch (e: Exception) { }
            // The catalog only replaces the empty fallback when this call succeeds.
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
    // Nothing in this screen stops a second tap from starting another save while one is still
    // running.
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
            // Example: "175" sends height_cm 175, while "300", "" or "1,75" leave the key out of
            // the body.
            if (hCm != null && hCm in 120..230) {
                obj.put("height_cm", hCm)
            }
            val interestsArr = JSONArray()
            // Every selected ID is sent. An empty set sends an empty array rather than leaving out
            // interest_ids.
            selectedInterests.value.forEach { interestsArr.put(it) }
            obj.put("interest_ids", interestsArr)
            ApiClient.updateMyProfile(obj)
            // The success message is set before the reload, and a failed reload replaces it with
            // the load error.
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

/**
 * Receives the picker result and starts the photo upload in its own coroutine, forwarding every
 * state holder so uploadPhoto can reload the screen afterwards.
 */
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
        // Reading the image, uploading it and reloading all happen inside uploadPhoto, which
        // reports its own failures through statusMsg.
        uploadPhoto(
            ctx, u, statusMsg, profile, scope, loadingProfile, displayName, gender,
            interestedIn, ageRange, prefProfileMode, lookingFor, country, city, neighborhood,
            occupation, education, heightCm, bio, pets, musicTaste, personalityType,
            zodiacSign, smoking, drinking, exercise, children, selectedInterests, wallet, allInterests
        )
    } }
}

// The bytes of an image picked with GetContent.
internal suspend fun readPickedImage(ctx: Context, uri: Uri): ByteArray = withContext(Dispatchers.IO) {
    // openInputStream can return null; that null falls through withContext to the throw below.
    // When a stream opens, use closes it after the whole image has been read into memory.
    ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
} ?: throw IllegalStateException("No se pudo leer la imagen")

// Reads the picked image, uploads it (primary when the profile has no photo yet) and reloads.
private suspend fun uploadPhoto(
    ctx: Context,
    uri: Uri,
    statusMsg: MutableState<String>,
    profile: MutableState<UserProfile?>,
    scope: CoroutineScope,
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
    allInterests: MutableState<List<InterestItem>>
) {
    try {
        // Reading the image runs on the IO dispatcher inside readPickedImage, so this coroutine
        // can stay on its original dispatcher.
        val bytes = readPickedImage(ctx, uri)
        // isNullOrEmpty is true when the profile is null or has no photos, so the first upload
        // becomes primary. The file name is always "photo.jpg", whatever the picked image type.
        ApiClient.uploadMyPhoto(bytes, "photo.jpg", isPrimary = profile.value?.photos.isNullOrEmpty())
        statusMsg.value = "✅ Foto subida"
        loadProfile(
            scope, loadingProfile, profile, displayName, gender, interestedIn, ageRange,
            prefProfileMode, lookingFor, country, city, neighborhood, occupation, education, heightCm,
            bio, pets, musicTaste, personalityType, zodiacSign, smoking, drinking, exercise, children,
            selectedInterests, statusMsg, wallet, allInterests
        )
    } catch (e: Exception) {
        // Covers both a failed read and a failed upload. The screen is not reloaded, so the photo
        // list stays as it was.
        statusMsg.value = "Error subiendo foto: ${e.message}"
    }
}

/**
 * Only stores the index; the Column reads subTab to choose which tab to draw.
 */
private fun onSubTabSelected(idx: Int, subTabState: MutableState<Int>) {
    subTabState.value = idx
}

// Re-enters the screen composable when its scope is recomposed.
@Composable
private fun restartProfileWalletScreen(onLogout: () -> Unit) {
    // Only onLogout is passed, so the other parameters take their defaults: the profile tab opens
    // first and the back and VIP callbacks do nothing.
    ProfileWalletScreen(onLogout = onLogout)
}
