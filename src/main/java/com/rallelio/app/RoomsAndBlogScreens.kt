/*
 * Compose screens for a chat-room list, a single room's chat and a matches-only blog feed, all
 * reading and writing through ApiClient. The room list is polled every 5 s. The open room is
 * polled every 2.5 s, and a room socket adds typing and message events. The blog feed loads once
 * on entry and again after each post, like or comment, and a post's comments are polled every 3 s
 * while their dialog is open. Each screen keeps its state in remembered MutableState values and
 * changes them from coroutines on the composition's scope. Most API failures are swallowed and
 * leave the previous state shown.
 */
package com.rallelio.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hands onOpenRoom to every RoomItemRow unchanged; this screen never calls it itself.
 */
@Composable
fun RoomsScreen(
    onOpenRoom: (RoomItem) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Starts empty, so the list stays blank until the first poll returns.
    var rooms by remember { mutableStateOf<List<RoomItem>>(emptyList()) }
    var showCreate by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var newTopic by remember { mutableStateOf("") }
    // Null or blank hides the error line in the dialog; opening the dialog resets it to null.
    var errMsg by remember { mutableStateOf<String?>(null) }

    // Refresh the room list every 5 seconds; failures are ignored until the next poll
    LaunchedEffect(Unit) {
        while (true) {
            try {
                rooms = ApiClient.getRooms()
            } catch (_: Exception) {}
            // The wait comes after each request, so polls are 5 s apart plus the request time.
            // Leaving the screen cancels the effect, and the loop ends at this delay.
            delay(5000)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDark)
            .padding(16.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Salas de Chat", color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            Button(
                onClick = { showCreate = true; errMsg = null },
                colors = ButtonDefaults.buttonColors(containerColor = AccentPink)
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

    // Dismissing the dialog does not reset newName or newTopic, so reopening it shows the last
    // values typed.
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
                                // A blank name exits without closing the dialog or setting an
                                // error, so nothing visible happens.
                                if (newName.isBlank()) return@launch
                                // A blank topic is sent as "General". For example, "  " becomes
                                // "General", while "Música" is sent as typed.
                                val created = ApiClient.createRoom(newName, newTopic.ifBlank { "General" }, "")
                                // Appends the created room locally so it shows at once; the next 5
                                // s poll replaces the whole list with the server's.
                                rooms = rooms + created
                                showCreate = false
                            } catch (e: Exception) {
                                // The dialog stays open with the exception message, or "Error"
                                // when the message is null.
                                errMsg = e.message ?: "Error"
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = AccentPink)
                ) { Text("Crear") }
            },
            dismissButton = {
                TextButton(onClick = { showCreate = false }) { Text("Cancelar") }
            },
            containerColor = SurfaceDark
        )
    }
}

// Small state accessors for the rooms screen's fields and the routine that loads the room list.

private var MutableState<List<RoomItem>>.rooms: List<RoomItem>
    get() = value
    set(value) { this.value = value }

/**
 * Each of these extensions reads and writes the state's value, so state.showCreate = true means
 * the same as state.value = true.
 */
internal var MutableState<Boolean>.showCreate: Boolean
    get() = value
    set(value) { this.value = value }

internal var MutableState<String>.newName: String
    get() = value
    set(value) { this.value = value }

internal var MutableState<String>.newTopic: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.errMsg: String
    get() = value
    set(value) { this.value = value }

/**
 * Returns at once; the launched coroutine fetches the rooms and writes them into roomsState.
 */
internal fun loadRooms(scope: CoroutineScope, roomsState: MutableState<List<RoomItem>>) {
    scope.launch {
        // Failures while fetching or storing the list are ignored and leave the current list as it is.
        val r = try { ApiClient.getRooms() } catch (e: Exception) { return@launch }
        // Writes through the rooms extension, so it is the same as roomsState.value = r.
        try { roomsState.rooms = r } catch (e: Exception) { }
    }
}

// Chat screen for a single room: polls its messages, shows a typing line,
// an input row with a send button and a profile dialog.

@Composable
fun RoomChatScreen(room: RoomItem, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    var messages by remember { mutableStateOf<List<RoomMessage>>(emptyList()) }
    var input by remember { mutableStateOf("") }
    // Holds the name from the last typing event. Only a message event clears it; null or blank
    // hides the typing line.
    var typingFrom by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var modalProfile by remember { mutableStateOf<UserProfile?>(null) }
    val roomId = room.id

    // Keyed on roomId, so moving to another room cancels this loop and starts polling the new id.
    LaunchedEffect(roomId) {
        while (true) {
            try {
                messages = ApiClient.getRoomMessages(roomId)
            } catch (_: Exception) {}
            delay(2500)
        }
    }
    // The room socket's typing event shows the typing line; a message event clears it and reloads.
    DisposableEffect(roomId) {
        // Events with any other type are ignored. The callback writes Compose state directly for
        // typing and launches a reload for message.
        val ws = ApiClient.openRoomWebSocket(roomId) { ev ->
            when (ev.optString("type")) {
                "typing" -> typingFrom = ev.optString("name")
                "message" -> {
                    typingFrom = null
                    // Reloads at once instead of waiting up to 2.5 s for the next poll; failures
                    // are dropped.
                    scope.launch { try { messages = ApiClient.getRoomMessages(roomId) } catch (_: Exception) {} }
                }
            }
        }
        // Closes with the WebSocket normal-closure code 1000 when the screen leaves or roomId
        // changes, so only one room socket stays open.
        onDispose { ws.close(1000, null) }
    }
    val roomChatGifLoader = rememberGifImageLoader()
    // Reruns only when the message count changes. With 12 messages it scrolls to index 11, the
    // last message and not the typing item after it. A poll that returns the same count does not
    // scroll again.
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
        // Set only by a failed send; a null message (e.message can be null) shows nothing.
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
                val isMention = msg.content.contains(Regex("@${Regex.escape(ApiClient.currentUser?.username ?: "")}(?!\\w)", RegexOption.IGNORE_CASE))
                // isMention is true when the current username follows "@", ignoring case, with no
                // word character after it. For "ana", "hola @Ana!" matches and "@anabel" does not.
                // Regex.escape keeps characters such as "." literal. Such messages get a different
                // card colour.
                Card(
                    colors = CardDefaults.cardColors(containerColor = if (isMention) Color(0xFF2A1810) else SurfaceDark),
                    shape = RoundedCornerShape(6.dp)
                ) {
                    Column(Modifier.padding(10.dp)) {
                        // Shows senderName, or senderUsername when that is blank. A tap fetches
                        // the sender's profile by senderId into modalProfile; on failure no dialog
                        // opens.
                        Text(
                            stripG3Markup(msg.senderName.ifBlank { msg.senderUsername }),
                            modifier = Modifier.clickable {
                                scope.launch { try { modalProfile = ApiClient.getProfile(msg.senderId) } catch (_: Exception) {} }
                            },
                            color = AccentPink, fontWeight = FontWeight.Bold, fontSize = 12.sp
                        )
                        Text(
                            formatRichText(msg.content, g3LocalEmotes, roomChatGifLoader, AccentPink),
                            color = TextPrimary,
                            fontSize = 13.sp
                        )
                    }
                }
            }
            // Added as the last list item, after all messages, only while a typing name is set.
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
                // request, and a failed send puts the text back.
                Button(
                    onClick = {
                        val text = input.trim()
                        if (text.isEmpty()) return@Button
                        input = ""
                        error = null
                        scope.launch {
                            try {
                                // The send and the reload share one try. If the send succeeds but
                                // the reload fails, the text is still restored and the error
                                // shown.
                                ApiClient.sendRoomMessage(roomId, text)
                                messages = ApiClient.getRoomMessages(roomId)
                            } catch (e: Exception) {
                                // The field gets its trimmed text back; for example, "  hola "
                                // returns as "hola".
                                error = e.message
                                input = text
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
    // The dialog stays while modalProfile is non-null; dismissing sets it to null.
    modalProfile?.let { p ->
        ProfileModalDialog(profile = p, onDismiss = { modalProfile = null })
    }
}

// ============================================================
// BLOG
// ============================================================
@Composable
fun BlogScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Passed to loadBlogFeed, which replaces its value with each fetched feed.
    val posts = remember { mutableStateOf(listOf<BlogPost>()) }
    val newPostText = remember { mutableStateOf("") }
    // Null means no image picked. A picked file is held entirely in memory as bytes until the post
    // succeeds.
    val pickedImageBytes = remember { mutableStateOf<ByteArray?>(null) }

    // Comentarios activos (para el modal)
    val activePostForComments = remember { mutableStateOf<BlogPost?>(null) }
    val comments = remember { mutableStateOf(listOf<BlogComment>()) }
    val newComment = remember { mutableStateOf("") }

    // Perfil del autor del comentario cuando se le toca.
    val commentModalProfile = remember { mutableStateOf<UserProfile?>(null) }

    // Recarga la lista de publicaciones.
    fun load() = loadBlogFeed(scope, posts)

    // Loads once when the screen enters composition. There is no polling; the feed is fetched
    // again only after a post, like or comment.
    LaunchedEffect(Unit) { load() }

    val imgPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // A cancelled picker gives a null uri and keeps the earlier pick. A stream that cannot
            // be opened stores null and drops it.
            pickedImageBytes.value = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(BgDark).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Blog de Amigos (Matches)",
            color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold
        )
        Text(
            "Solo tú y tus matches pueden ver y comentar estas publicaciones.",
            color = TextMuted, fontSize = 12.sp
        )
        Spacer(Modifier.height(10.dp))

        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = SurfaceDark)
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(
                    value = newPostText.value,
                    onValueChange = { newPostText.value = it },
                    placeholder = { Text("Escribe algo...") },
                    modifier = Modifier.fillMaxWidth()
                )
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween) {
                    TextButton(onClick = { imgPicker.launch("image/*") }) {
                        Text(if (pickedImageBytes.value != null) "Imagen ✓" else "Imagen")
                    }
                    // Publishing needs non-blank text or an image. Only an image with empty text
                    // is accepted, but blank text with no image does nothing. A failed request is
                    // ignored with no message.
                    Button(
                        onClick = {
                            if (newPostText.value.isBlank() && pickedImageBytes.value == null) return@Button
                            scope.launch {
                                try {
                                    // Text and image go in one multipart request.
                                    ApiClient.createBlogPost(newPostText.value, pickedImageBytes.value)
                                    // The inputs are cleared only after the call succeeds, so a
                                    // failure leaves the text and image in place for another try.
                                    newPostText.value = ""
                                    pickedImageBytes.value = null
                                    // load() only launches the fetch, so the feed updates a moment
                                    // later; the cleared inputs show first.
                                    load()
                                } catch (_: Exception) {}
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = AccentPink)
                    ) { Text("Publicar") }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(posts.value) { p ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = SurfaceDark)
                ) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(p.authorName, color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        Text(p.content, color = TextPrimary, fontSize = 14.sp)
                        // Shown only when imageUrl is non-null, cropped to fill a 180 dp tall box.
                        p.imageUrl?.let { url ->
                            Image(painter = rememberAsyncImagePainter(url), contentDescription = null,
                                modifier = Modifier.fillMaxWidth().height(180.dp),
                                contentScale = ContentScale.Crop)
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            // createdAt is shown exactly as received, with no formatting.
                            Text(p.createdAt, color = TextMuted, fontSize = 11.sp)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Nothing changes locally. The like is toggled on the server, then
                                // the whole feed reloads, and the heart and count come from it. A
                                // failure leaves both as they were.
                                OutlinedButton(onClick = {
                                    scope.launch { try { ApiClient.toggleBlogLike(p.id); load() } catch(_:Exception){} }
                                }) {
                                    Text(if (p.likedByMe) "❤️ ${p.likesCount}" else "🤍 ${p.likesCount}")
                                }
                                // Clears the old list before opening, so the previous post's
                                // comments never flash while the first poll runs.
                                OutlinedButton(onClick = {
                                    comments.value = emptyList()
                                    activePostForComments.value = p
                                }) { Text("💬") }
                            }
                        }
                    }
                }
            }
        }
    }

    // Modal de comentarios
    activePostForComments.value?.let { post ->
        // Polling de comentarios
        LaunchedEffect(post.id) {
            // Runs only while the dialog is composed. Closing it cancels the loop, and opening
            // another post restarts it for that post's id.
            while (true) {
                try { comments.value = ApiClient.getBlogComments(post.id) } catch (_:Exception){}
                delay(3000)
            }
        }
        AlertDialog(
            onDismissRequest = { activePostForComments.value = null },
            title = { Text("💬 Comentarios (${comments.value.size})", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Also shown in the gap before the first fetch returns, because the list was
                    // just cleared.
                    if (comments.value.isEmpty()) {
                        Text("Aún no hay comentarios. ¡Sé el primero en opinar!",
                            color = TextMuted, fontSize = 13.sp)
                    } else {
                        // Capped at 310 dp so a long thread scrolls inside the dialog and the
                        // input stays visible.
                        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 310.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(comments.value) { c ->
                                // A tap on the avatar loads the author's profile into
                                // commentModalProfile, which shows the profile dialog below.
                                Card(colors = CardDefaults.cardColors(containerColor = BgDark)) {
                                    with(BlogCommentContent(c, scope, commentModalProfile)) { invoke() }
                                }
                            }
                        }
                    }
                    OutlinedTextField(
                        value = newComment.value,
                        onValueChange = { newComment.value = it },
                        placeholder = { Text("Tu comentario") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val txt = newComment.value.trim()
                        if (txt.isEmpty()) return@Button
                        newComment.value = ""
                        scope.launch {
                            // The input was cleared before this request, and a failure does not
                            // restore it. On success the comments are fetched at once rather than
                            // at the next 3 s poll, and the feed is reloaded too.
                            try {
                                ApiClient.addBlogComment(post.id, txt)
                                comments.value = ApiClient.getBlogComments(post.id)
                                load()
                            } catch (_:Exception){}
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = AccentPink)
                ) { Text("Comentar") }
            },
            dismissButton = {
                TextButton(onClick = { activePostForComments.value = null }) { Text("Cerrar") }
            },
            containerColor = SurfaceDark
        )
    }

    // Modal del perfil del autor del comentario
    commentModalProfile.value?.let { profile ->
        ProfileModalDialog(profile = profile, onDismiss = { commentModalProfile.value = null })
    }
}

// Fetches the blog feed and stores it in the posts state; a failed fetch leaves the posts unchanged.
internal fun loadBlogFeed(scope: CoroutineScope, posts: MutableState<List<BlogPost>>) {
    // Returns at once; the caller goes on before the feed arrives, and a later success simply
    // overwrites posts.
    scope.launch {
        try {
            posts.value = ApiClient.getBlogFeed()
        } catch (e: Exception) {
        }
    }
}
