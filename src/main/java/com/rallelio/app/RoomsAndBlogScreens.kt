package com.rallelio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun RoomsScreen(
    onOpenRoom: (RoomItem) -> Unit
) {
    val scope = rememberCoroutineScope()
    // The list stays empty until the first successful fetch.
    var rooms by remember { mutableStateOf<List<RoomItem>>(emptyList()) }
    var showCreate by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var newTopic by remember { mutableStateOf("") }
    var errMsg by remember { mutableStateOf<String?>(null) }

    // Refresh the room list every 5 seconds; failures are ignored until the next poll
    LaunchedEffect(Unit) {
        // The loop only ends when the effect is cancelled as RoomsScreen leaves composition.
        while (true) {
            try {
                rooms = ApiClient.getRooms()
            } catch (_: Exception) {}
            delay(5000)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgDark)
            .padding(16.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Salas de Chat", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            // Opening the dialog clears the old error but keeps newName and newTopic, so earlier
            // input reappears after cancel or create.
            Button(
                onClick = { showCreate = true; errMsg = null },
                colors = ButtonDefaults.buttonColors(containerColor = accentPink)
            ) {
                Text("+ Crear Sala", fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.height(12.dp))

        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(rooms) { r ->
                RoomItemRow(r, onOpenRoom)
            }
        }
    }

    if (showCreate) {
        AlertDialog(
            onDismissRequest = { showCreate = false },
            title = { Text("Crear nueva sala") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = newName,
                        onValueChange = { newName = it },
                        label = { Text("Nombre") }
                    )
                    OutlinedTextField(
                        value = newTopic,
                        onValueChange = { newTopic = it },
                        label = { Text("Tema (opcional)") }
                    )
                    // Only a non-blank errMsg is shown, so an empty message hides the error line.
                    if (!errMsg.isNullOrBlank()) {
                        Text(errMsg!!, color = Color(0xFFFCA5A5), fontSize = 12.sp)
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            try {
                                // A blank name returns without setting errMsg, so the dialog stays
                                // open with no message shown.
                                if (newName.isBlank()) return@launch
                                // A blank topic is sent as "General"; the name is sent untrimmed.
                                val created = ApiClient.createRoom(newName, newTopic.ifBlank { "General" }, "")
                                // Appending here shows the new room right away; the next poll
                                // replaces the whole list with the server's copy.
                                rooms = rooms + created
                                showCreate = false
                            } catch (e: Exception) {
                                // The dialog stays open on failure; a null exception message falls
                                // back to "Error".
                                errMsg = e.message ?: "Error"
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = accentPink)
                ) { Text("Crear") }
            },
            dismissButton = {
                TextButton(onClick = { showCreate = false }) { Text("Cancelar") }
            },
            containerColor = surfaceDark
        )
    }
}
