/*
 * Hosts the Compose UI and routes between the session check, sign-in, onboarding, welcome credits
 * and the tabbed main screen. While the user is signed in, a loop polls for due reminders every 12
 * seconds. It shows the first one in a modal and starts a looping alarm tone and vibration. The
 * Ringtone/Vibrator pair stays in state, so either dialog button, a logout or leaving composition
 * can stop it. An open chat or room covers the tabs, and the back button closes the chat first,
 * then the room, then returns to tab 0.
 */
package com.rallelio.app

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The saved session is loaded before setContent, so ApiClient.token is already set when
 * RallelioAppRoot reads it to decide whether to show the spinner.
 */
class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    ApiClient.loadSession(this)
    setContent { RallelioApp() }
  }
}

/**
 * Sound and vibration each have their own try, so if the ringtone fails the vibration still
 * starts. Each half of the returned pair is null when its device service is missing or its setup
 * threw.
 */
private fun startAlarmSoundAndVibration(ctx: Context): Pair<Ringtone?, Vibrator?> {
    var ringtone: Ringtone? = null
    var vib: Vibrator? = null
    try {
        // Falls back to the default notification sound when no default alarm sound is set.
        val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        ringtone = RingtoneManager.getRingtone(ctx, alarmUri)?.apply {
            audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // Looping needs API 28 or later; on older devices the tone plays once while the
            // vibration keeps repeating.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                isLooping = true
            }
            play()
        }
    } catch (e: Exception) { }
    try {
        val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            manager?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        // Timings in ms: wait 0, vibrate 450, pause 350, vibrate 450, pause 700. The repeat index
        // 0 loops the whole pattern until cancel() is called.
        val pattern = longArrayOf(0, 450, 350, 450, 700)
        v?.vibrate(VibrationEffect.createWaveform(pattern, 0))
        vib = v
    } catch (e: Exception) { }
    return Pair(ringtone, vib)
}

/**
 * Does nothing when the pair or either half is null. Each stop has its own try, so a failing
 * ringtone stop still cancels the vibration.
 */
private fun stopAlarmSoundAndVibration(pair: Pair<Ringtone?, Vibrator?>?) {
    try { pair?.first?.stop() } catch (e: Exception) { }
    try { pair?.second?.cancel() } catch (e: Exception) { }
}

@Composable
fun RallelioAppRoot() {
    val ctx = LocalContext.current
    val appScope = rememberCoroutineScope()
    // Starts as true when no token is saved, so the sign-in screen shows at once; with a token,
    // the spinner stays until the profile check finishes.
    var sessionCheckDone by remember { mutableStateOf(ApiClient.token.isBlank()) }
    var isLoggedIn by remember { mutableStateOf(false) }
    var showOnboarding by remember { mutableStateOf(false) }
    // Pantalla post-onboarding con los créditos de bienvenida.
    // Vive entre el wizard y la app principal.
    var showWelcomeCredits by remember { mutableStateOf(false) }
    var selectedTab by remember { mutableStateOf(0) }
    var activeChat by remember { mutableStateOf<Pair<String, UserProfile>?>(null) }
    var activeRoom by remember { mutableStateOf<RoomItem?>(null) }
    var activeAlarm by remember { mutableStateOf<ReminderAlarmItem?>(null) }
    // Audio/vibración de la alarma; se detienen al cerrar el modal.
    var alarmAudioRef by remember { mutableStateOf<Pair<Ringtone?, Vibrator?>?>(null) }

    // Only an UnauthorizedException clears the saved session and signs the user out. Any other
    // failure, such as a network error, lets the user in with the stored token. The finally block
    // always ends the spinner.
    LaunchedEffect(Unit) {
        try {
            if (ApiClient.token.isNotBlank()) {
                try {
                    ApiClient.getMyProfile()
                    isLoggedIn = true
                } catch (e: ApiClient.UnauthorizedException) {
                    ApiClient.clearSession(ctx)
                    isLoggedIn = false
                } catch (e: Exception) {
                    // Cualquier otro error mantiene la sesión
                    isLoggedIn = true
                }
            }
        } finally {
            sessionCheckDone = true
        }
    }

    // Sondeo periódico de recordatorios vencidos: abre el modal y hace sonar la alarma
    LaunchedEffect(isLoggedIn) {
        // The effect restarts whenever isLoggedIn changes. The old run is cancelled during its
        // delay, so the cleanup after the loop only runs in a fresh run that starts with
        // isLoggedIn false.
        while (isLoggedIn) {
            try {
                val alarms = ApiClient.getDueReminders()
                if (alarms.isNotEmpty()) {
                    val next = alarms.first()
                    // Polls that return the reminder already on screen leave its sound alone. The
                    // old pair is stopped before it is replaced, because once the reference is
                    // overwritten it could no longer be stopped.
                    if (activeAlarm?.id != next.id) {
                        stopAlarmSoundAndVibration(alarmAudioRef)
                        activeAlarm = next
                        alarmAudioRef = startAlarmSoundAndVibration(ctx)
                    }
                }
            } catch (e: Exception) { }
            // Poll errors are ignored, and the next poll still waits the full 12 seconds.
            delay(12000)
        }
        // After a logout, this stops any ringing alarm and closes its modal.
        stopAlarmSoundAndVibration(alarmAudioRef)
        alarmAudioRef = null
        activeAlarm = null
    }

    // onDispose reads alarmAudioRef when it runs, so it stops whatever pair is current when the
    // root leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            stopAlarmSoundAndVibration(alarmAudioRef)
        }
    }

    // The gates run in order: spinner, sign-in, onboarding, welcome credits. Each returns early,
    // so the main screen only composes after all of them pass.
    if (!sessionCheckDone) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = AccentPink)
        }
        return
    }
    if (!isLoggedIn) {
        // A new user goes through onboarding first; a returning user goes straight to the main
        // screen.
        AuthScreen(onAuth = { isNewUser ->
            isLoggedIn = true
            showOnboarding = isNewUser
        })
        return
    }
    if (showOnboarding) {
        OnboardingWizardScreen(onFinish = {
            showOnboarding = false
            // Al terminar el wizard, mostramos los créditos de
            // bienvenida antes de entrar a la app principal.
            showWelcomeCredits = true
        })
        return
    }
    if (showWelcomeCredits) {
        WelcomeCreditsScreen(onContinue = { showWelcomeCredits = false })
        return
    }

    // Modal de alarma de recordatorio con dos botones:
    // "Iniciar llamado" y "Programar llamado".
    activeAlarm?.let { alarm ->
        AlertDialog(
            onDismissRequest = { /* no dismiss por tap fuera */ },
            containerColor = SurfaceDark,
            title = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The avatar is shown only when it is not blank; the title text shows either
                    // way. The dialog has no handler for taps outside it, so only the two buttons
                    // can close it.
                    if (!alarm.aiAvatar.isNullOrBlank()) {
                        AsyncImage(
                            model = alarm.aiAvatar,
                            contentDescription = alarm.aiName,
                            modifier = Modifier.size(72.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(Modifier.height(10.dp))
                    }
                    Text(
                        "⏰ Recordatorio de ${alarm.aiName}",
                        color = AccentPink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            },
            text = {
                Text(
                    alarm.title,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.White,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        // "Iniciar llamado": detiene el tono e intenta abrir
                        // el chat de la sala asociada a este recordatorio.
                        stopAlarmSoundAndVibration(alarmAudioRef)
                        alarmAudioRef = null
                        activeAlarm = null
                        appScope.launch {
                            // The state is cleared before the launch, so the modal closes at once
                            // while the lookup runs. The callbacks set activeRoom or activeChat
                            // back in this composable.
                            openAlarmRoomChat(alarm, { activeRoom = it }, { activeChat = it })
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = AccentPink)
                ) {
                    Text("Iniciar llamado")
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = {
                        // "Programar llamado": detiene el tono y cierra el modal.
                        stopAlarmSoundAndVibration(alarmAudioRef)
                        alarmAudioRef = null
                        activeAlarm = null
                        appScope.launch { acknowledgeAlarm(alarm) }
                    }
                ) {
                    // This button only stops the alarm and acknowledges the reminder; nothing else
                    // is opened.
                    Text("Programar llamado")
                }
            }
        )
    }

    // When nothing is open and tab 0 is shown, the handler is off and the system handles the back
    // press.
    val canGoBack = activeChat != null || activeRoom != null || selectedTab != 0
    BackHandler(enabled = canGoBack) {
        when {
            // Closes the innermost layer first: the chat, then the room, then the tab returns to
            // 0. For example, with a chat open over the Rooms tab, the first press closes the chat
            // and the second returns to tab 0.
            activeChat != null -> activeChat = null
            activeRoom != null -> activeRoom = null
            selectedTab != 0 -> selectedTab = 0
        }
    }

    // Each entry's index is the selectedTab value that the when block below matches, so the order
    // of both lists must stay the same.
    val tabs = listOf(
        "🔥" to "Descubrir",
        "💬" to "Chats",
        "🌐" to "Salas",
        "📝" to "Blog",
        "🎬" to "Premios",
        "👤" to "Perfil"
    )

    Scaffold(
        containerColor = BgDark,
        bottomBar = {
            NavigationBar(containerColor = SurfaceDark) {
                // No tab is highlighted while a chat or room is open. Tapping any tab, even the
                // current one, closes the chat or room.
                tabs.forEachIndexed { idx, (icon, label) ->
                    NavigationBarItem(
                        selected = selectedTab == idx && activeChat == null && activeRoom == null,
                        onClick = {
                            selectedTab = idx
                            activeChat = null
                            activeRoom = null
                        },
                        icon = { Text(icon, fontSize = 20.sp) },
                        label = { Text(label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = AccentPink,
                            selectedTextColor = AccentPink,
                            indicatorColor = AccentPink.copy(alpha = 0.15f),
                            unselectedIconColor = Color.Gray,
                            unselectedTextColor = Color.Gray
                        )
                    )
                }
            }
        }
    ) { pad ->
        Box(modifier = Modifier.fillMaxSize().padding(pad)) {
            if (activeChat != null) {
                // Keyed by the conversation, so another chat starts with its own messages and an empty draft.
                key(activeChat!!.first) {
                    ChatDetailScreen(
                        conversationId = activeChat!!.first,
                        partner = activeChat!!.second,
                        onBack = { activeChat = null }
                    )
                }
            } else if (activeRoom != null) {
                // A room is shown only when no chat is open, so a chat opened from a room covers
                // it.
                RoomChatScreen(room = activeRoom!!, onBack = { activeRoom = null })
            } else {
                // Only one tab screen is composed at a time; switching tabs removes the previous
                // screen from composition.
                when (selectedTab) {
                    0 -> DiscoverScreen(onOpenChat = { m, u -> activeChat = Pair(m, u) })
                    1 -> MatchesListScreen(onOpenChat = { m, u -> activeChat = Pair(m, u) })
                    2 -> RoomsScreen(onOpenRoom = { activeRoom = it })
                    3 -> BlogScreen()
                    4 -> AdsRewardsScreen()
                    // Resets navigation and the onboarding flags, so the next sign-in starts on
                    // Discover. Setting isLoggedIn to false also restarts the polling effect,
                    // which stops any ringing alarm.
                    5 -> ProfileWalletScreen(onLogout = {
                        isLoggedIn = false
                        showOnboarding = false
                        showWelcomeCredits = false
                        selectedTab = 0
                    })
                }
            }
        }
    }
}

@Composable
fun RallelioApp() {
    // The theme wraps the root here; MainActivity.onCreate composes this function.
    RallelioTheme { RallelioAppRoot() }
}

// "Programar llamado": the reminder is acknowledged. Failures are ignored, like the polls.
suspend fun acknowledgeAlarm(alarm: ReminderAlarmItem) {
    try { ApiClient.ackReminder(alarm.id) } catch (e: Exception) { }
}

// "Iniciar llamado": acknowledges the reminder, then opens the chat of its conversation, or the
// room with that id.
suspend fun openAlarmRoomChat(
    alarm: ReminderAlarmItem,
    onRoom: (RoomItem) -> Unit,
    onChat: (Pair<String, UserProfile>) -> Unit
) {
    // The reminder is acknowledged before any lookup, whether or not a chat or room is found.
    // Because acknowledgeAlarm ignores failures, the lookup still runs if it fails.
    acknowledgeAlarm(alarm)
    try {
        // Matches are checked first. A match whose conversationId equals the reminder's opens that
        // chat with the match's partner, and the room list is not fetched.
        val match = ApiClient.getMatches().firstOrNull { it.conversationId == alarm.conversationId }
        if (match != null) {
            onChat(alarm.conversationId to match.partner)
            return
        }
        // When no match fits, a room whose id equals the reminder's conversationId is opened. If
        // neither exists, or a fetch throws, nothing opens, and the modal is already closed.
        ApiClient.getRooms().firstOrNull { it.id == alarm.conversationId }?.let(onRoom)
    } catch (e: Exception) { }
}
