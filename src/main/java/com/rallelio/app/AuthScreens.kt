package com.rallelio.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Sign in (username or e-mail and password) and sign up; the session is saved before onAuth.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AuthScreen(onAuth: (isNewUser: Boolean) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var signUp by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val identifier = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val birthDate = remember { mutableStateOf("") }
    val gender = remember { mutableStateOf("male") }
    val interestedIn = remember { mutableStateOf("all") }
    val country = remember { mutableStateOf("Colombia") }
    val city = remember { mutableStateOf("Medellín") }
    val occupation = remember { mutableStateOf("") }
    var acceptTerms by remember { mutableStateOf(false) }
    var suggestions by remember { mutableStateOf<List<String>>(emptyList()) }

    // Username suggestions follow the display name, once typing pauses.
    LaunchedEffect(displayName.value, signUp) {
        if (!signUp || displayName.value.isBlank()) return@LaunchedEffect
        delay(400)
        suggestions = try { ApiClient.suggestUsernames(displayName.value.trim()) } catch (e: Exception) { emptyList() }
    }

    // Both forms ask for the password with this field.
    val passwordField = @Composable {
        OutlinedTextField(
            value = password.value, onValueChange = { password.value = it },
            label = { Text("Contraseña") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
        )
    }

    fun submit(action: suspend () -> Pair<String, String>) {
        error = null
        busy = true
        scope.launch {
            try {
                val (token, userId) = action()
                ApiClient.saveSession(ctx, token, userId)
                // As after the start's check: the signed-in user's profile, when it can be had.
                runCatching { ApiClient.getMyProfile() }
                onAuth(signUp)
            } catch (e: Exception) {
                error = e.message ?: "Error"
            } finally {
                busy = false
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(BgDark).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Rallelio", color = AccentPink, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
        Text(if (signUp) "Crea tu cuenta" else "Inicia sesión", color = TextPrimary, fontSize = 18.sp)
        if (!signUp) {
            ProfileTextField("Usuario o correo", identifier)
            passwordField()
            Button(
                onClick = { submit { ApiClient.login(identifier.value.trim(), password.value) } },
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = AccentPink)
            ) { Text("Entrar") }
        } else {
            ProfileTextField("Nombre visible", displayName)
            if (suggestions.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    suggestions.forEach { s ->
                        SuggestionChip(onClick = { username.value = s }, label = { Text(s) })
                    }
                }
            }
            ProfileTextField("Usuario", username)
            ProfileTextField("Correo", email)
            passwordField()
            ProfileTextField("Fecha de nacimiento (AAAA-MM-DD)", birthDate)
            ChoiceChips("Género", listOf("male" to "Hombre", "female" to "Mujer", "other" to "Otro"), gender)
            ChoiceChips("Me interesan", listOf("all" to "Todos", "male" to "Hombres", "female" to "Mujeres"), interestedIn)
            ProfileTextField("País", country)
            ProfileTextField("Ciudad", city)
            ProfileTextField("Ocupación", occupation)
            Row(Modifier.clickable { acceptTerms = !acceptTerms }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = acceptTerms, onCheckedChange = { acceptTerms = it })
                Text("Acepto los términos y condiciones", color = TextPrimary, fontSize = 13.sp)
            }
            Button(
                onClick = {
                    submit {
                        ApiClient.register(
                            username.value.trim(), email.value.trim(), password.value, displayName.value.trim(),
                            birthDate.value.trim(), gender.value, interestedIn.value, country.value.trim(),
                            city.value.trim(), occupation.value.trim(), acceptTerms
                        )
                    }
                },
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = AccentPink)
            ) { Text("Crear cuenta") }
        }
        if (!error.isNullOrBlank()) {
            Text(error!!, color = Color(0xFFFCA5A5), fontSize = 13.sp)
        }
        TextButton(onClick = { signUp = !signUp; error = null; password.value = "" }) {
            Text(if (signUp) "¿Ya tienes cuenta? Inicia sesión" else "¿Nuevo aquí? Crea una cuenta")
        }
    }
}

// A new user's first steps: about me, interests, a first photo; the answers are saved at the end.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OnboardingWizardScreen(onFinish: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var step by remember { mutableStateOf(0) }
    val bio = remember { mutableStateOf("") }
    val lookingFor = remember { mutableStateOf("citas") }
    var interests by remember { mutableStateOf<List<InterestItem>>(emptyList()) }
    var selected by remember { mutableStateOf(setOf<String>()) }
    var photoDone by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        try { interests = ApiClient.getInterests() } catch (e: Exception) { }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            try {
                val bytes = readPickedImage(ctx, uri)
                ApiClient.uploadMyPhoto(bytes, "photo.jpg", isPrimary = true)
                photoDone = true
            } catch (e: Exception) {
                error = e.message
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(BgDark).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Paso ${step + 1} de 3", color = TextMuted, fontSize = 12.sp)
        when (step) {
            0 -> {
                Text("Cuéntanos de ti", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                ProfileTextField("Sobre mí", bio)
                ChoiceChips("Busco", listOf("citas" to "Citas", "amistad" to "Amistad", "relacion" to "Relación"), lookingFor)
                Button(onClick = { step = 1 }, colors = ButtonDefaults.buttonColors(containerColor = AccentPink)) { Text("Siguiente") }
            }
            1 -> {
                Text("Tus intereses", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    interests.forEach { t ->
                        FilterChip(
                            selected = t.id in selected,
                            onClick = { selected = if (t.id in selected) selected - t.id else selected + t.id },
                            label = { Text("${t.emoji} ${t.name}") }
                        )
                    }
                }
                Button(onClick = { step = 2 }, colors = ButtonDefaults.buttonColors(containerColor = AccentPink)) { Text("Siguiente") }
            }
            else -> {
                Text("Tu primera foto", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                OutlinedButton(onClick = { picker.launch("image/*") }) { Text(if (photoDone) "Foto subida ✓" else "Elegir foto") }
                Button(
                    onClick = {
                        error = null
                        scope.launch {
                            try {
                                ApiClient.updateMyProfile(
                                    JSONObject().put("bio", bio.value.trim()).put("looking_for", lookingFor.value)
                                        .put("interest_ids", JSONArray(selected.toList()))
                                )
                                onFinish()
                            } catch (e: Exception) {
                                error = e.message
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = AccentPink)
                ) { Text(if (photoDone) "Terminar" else "Omitir y terminar") }
            }
        }
        if (!error.isNullOrBlank()) Text(error!!, color = Color(0xFFFCA5A5), fontSize = 13.sp)
    }
}

// The welcome credits and gift tokens of a new account.
@Composable
fun WelcomeCreditsScreen(onContinue: () -> Unit) {
    var wallet by remember { mutableStateOf<WalletData?>(null) }
    LaunchedEffect(Unit) {
        try { wallet = ApiClient.getWallet() } catch (e: Exception) { }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(BgDark).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("🎉 ¡Bienvenido a Rallelio!", color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        wallet?.let { w ->
            Text("Te regalamos ${w.credits} créditos", color = AccentPink, fontSize = 18.sp)
            Text("y ${w.giftTokens} tokens de regalo", color = TextPrimary, fontSize = 16.sp)
        }
        Button(onClick = onContinue, colors = ButtonDefaults.buttonColors(containerColor = AccentPink)) { Text("Empezar") }
    }
}
