package com.rallelio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Chat screen for a single room: polls its messages, shows a typing line,
// an input row with a send button and a profile dialog.

@Composable
fun RoomChatScreen(room: RoomItem, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    var messages by remember { mutableStateOf<List<RoomMessage>>(emptyList()) }
    var input by remember { mutableStateOf("") }
    var typingFrom by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var modalProfile by remember { mutableStateOf<UserProfile?>(null) }
    val roomId = room.id

    // Restarts whenever the room id changes and stops when the screen leaves composition. A failed
    // fetch is ignored, so the last list stays on screen. The next attempt comes 2.5 seconds
    // later.
    LaunchedEffect(roomId) {
        while (true) {
            try {
                messages = ApiClient.getRoomMessages(roomId)
            } catch (_: Exception) {}
            delay(2500)
        }
    }
    val roomChatGifLoader = rememberGifImageLoader()
    // Keyed on the message count, so it scrolls only when the number of messages changes. A
    // refresh that replaces messages but keeps the same count does not scroll. The empty check
    // avoids scrolling to index -1.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDark)
            .imePadding()
    ) {
        Surface(color = SurfaceDark) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                TextButton(onClick = onBack) { Text("← Salas") }
                Column(Modifier.weight(1f)) {
                    Text(room.name, color = TextPrimary, fontWeight = FontWeight.Bold)
                    Text("Menciona con @usuario · 1 crédito/mensaje", color = TextMuted, fontSize = 11.sp)
                }
            }
        }
        // Cleared on each new send attempt. It is not cleared by a successful poll.
        if (!error.isNullOrBlank()) {
            Text(error!!, modifier = Modifier.padding(10.dp), color = Color(0xFFFCA5A5), fontSize = 12.sp)
        }
        LazyColumn(
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            state = listState,
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(messages) { msg ->
                val isMention = msg.body.contains("@${ApiClient.currentUser?.username ?: ""}", ignoreCase = true)
                Card(
                    colors = CardDefaults.cardColors(containerColor = if (isMention) Color(0xFF2A1810) else SurfaceDark),
                    shape = RoundedCornerShape(6.dp)
                ) {
                    Column(Modifier.padding(10.dp)) {
                        Text(stripG3Markup(msg.displayName ?: msg.author), color = AccentPink, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                        Text(
                            formatRichText(msg.body, g3LocalEmotes, roomChatGifLoader, AccentPink),
                            color = TextPrimary,
                            fontSize = 13.sp
                        )
                    }
                }
            }
            if (!typingFrom.isNullOrBlank()) {
                item { TypingIndicator(typingFrom!!) }
            }
        }
        Surface(color = SurfaceDark) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    placeholder = { Text("Escribe (@ menciorna)") }
                )
                // Blank or whitespace-only input sends nothing. The field is cleared before the
                // request, so a failed send does not put the text back.
                Button(
                    onClick = {
                        val text = input.trim()
                        if (text.isEmpty()) return@Button
                        input = ""
                        error = null
                        scope.launch {
                            try {
                                ApiClient.postRoomMessage(roomId, text)
                                // Fetches again right after posting, so the new message shows
                                // without waiting up to 2.5 seconds for the poll. It may race with
                                // the polling loop. Whichever fetch finishes last sets the list.
                                messages = ApiClient.getRoomMessages(roomId)
                            } catch (e: Exception) {
                                // A null or blank message leaves the error line hidden, because
                                // the error is only shown when it is non-blank.
                                error = e.message
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = AccentPink)
                ) {
                    Text("Enviar")
                }
            }
        }
    }
    modalProfile?.let { p ->
        ProfileModalDialog(profile = p, onDismiss = { modalProfile = null })
    }
}
