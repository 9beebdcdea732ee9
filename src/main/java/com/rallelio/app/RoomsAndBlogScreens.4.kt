package com.rallelio.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ============================================================
// BLOG
// ============================================================
@Composable
fun BlogScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val posts = remember { mutableStateOf(listOf<BlogPost>()) }
    val newPostText = remember { mutableStateOf("") }
    val pickedImageBytes = remember { mutableStateOf<ByteArray?>(null) }

    // Comentarios activos (para el modal)
    val activePostForComments = remember { mutableStateOf<BlogPost?>(null) }
    val comments = remember { mutableStateOf(listOf<BlogComment>()) }
    val newComment = remember { mutableStateOf("") }

    // Perfil del autor del comentario cuando se le toca.
    val commentModalProfile = remember { mutableStateOf<UserProfile?>(null) }

    // Recarga la lista de publicaciones.
    fun load() {
        scope.launch {
            // On failure the current list stays as it was.
            try { posts.value = ApiClient.getBlogPosts() } catch (_: Exception) {}
        }
    }

    // The Unit key runs this once each time the screen enters composition.
    LaunchedEffect(Unit) { load() }

    val imgPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            val input = ctx.contentResolver.openInputStream(uri)
            // The whole file is read into memory and the stream is closed by use. If
            // openInputStream returns null, the earlier pick is cleared.
            pickedImageBytes.value = input?.use { it.readBytes() }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(bgDark).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Blog de Amigos (Matches)",
            color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold
        )
        Text(
            "Solo tú y tus matches pueden ver y comentar estas publicaciones.",
            color = textMuted, fontSize = 12.sp
        )
        Spacer(Modifier.height(10.dp))

        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = surfaceDark)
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
                    Button(
                        onClick = {
                            if (newPostText.value.isBlank() && pickedImageBytes.value == null) return@Button
                            scope.launch {
                                try {
                                    // The upload runs only when bytes were picked, and it finishes
                                    // before the post is created. If it throws, no post is made.
                                    val urlImg = pickedImageBytes.value?.let {
                                        ApiClient.uploadImage(it, "blog.jpg")
                                    }
                                    ApiClient.createBlogPost(
                                        BlogPostRequest(content = newPostText.value, imageBase64 = urlImg)
                                    )
                                    // The inputs are cleared only after both calls succeed, so a
                                    // failure leaves the text and image in place for another try.
                                    newPostText.value = ""
                                    pickedImageBytes.value = null
                                    load()
                                } catch (_: Exception) {}
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = accentPink)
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
                    colors = CardDefaults.cardColors(containerColor = surfaceDark)
                ) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(p.userName, color = textPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        Text(p.content, color = textPrimary, fontSize = 14.sp)
                        p.imageUrl?.let { url ->
                            Image(painter = base64ToImagePainter(url), contentDescription = null,
                                modifier = Modifier.fillMaxWidth().height(180.dp),
                                contentScale = ContentScale.Crop)
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(p.createdAt, color = textMuted, fontSize = 11.sp)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedButton(onClick = {
                                    scope.launch { try { ApiClient.togglePostLike(p.id); load() } catch(_:Exception){} }
                                }) {
                                    // With no user set, this looks for -1 in the likes list.
                                    val mine = p.likes.contains(AuthState.user?.id ?: -1)
                                    Text(if (mine) "❤️ ${p.likes.size}" else "🤍 ${p.likes.size}")
                                }
                                // Comments are cleared before opening so the previous post's
                                // comments are not shown until the first poll for this post
                                // returns.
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
            // This loop runs every 3000 ms while the dialog is shown. It is cancelled when
            // activePostForComments becomes null or a different post.id restarts the effect,
            // because leaving composition cancels the coroutine at delay. A failed fetch keeps the
            // last list and waits for the next tick.
            while (true) {
                try { comments.value = ApiClient.getBlogComments(post.id) } catch (_:Exception){}
                delay(3000)
            }
        }
        AlertDialog(
            onDismissRequest = { activePostForComments.value = null },
            title = { Text("💬 Comentarios (${comments.value.size})", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (comments.value.isEmpty()) {
                        Text("Aún no hay comentarios. ¡Sé el primero en opinar!",
                            color = textMuted, fontSize = 13.sp)
                    } else {
                        // The height cap keeps a long thread from pushing the comment field out of
                        // the dialog.
                        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 310.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(comments.value) { c ->
                                CommentItem(c, onAvatarTap = {
                                    scope.launch {
                                        // A non-null profile shows the profile dialog below, which
                                        // is drawn after the comments dialog. A failed fetch shows
                                        // nothing.
                                        try { commentModalProfile.value = ApiClient.getUserProfile(c.userId) } catch (_:Exception){}
                                    }
                                })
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
                            try {
                                ApiClient.addBlogComment(post.id, BlogCommentRequest(txt))
                                // This re-fetches at once instead of waiting up to 3 s for the
                                // next poll.
                                comments.value = ApiClient.getBlogComments(post.id)
                                load()
                            } catch (_:Exception){}
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = accentPink)
                ) { Text("Comentar") }
            },
            dismissButton = {
                TextButton(onClick = { activePostForComments.value = null }) { Text("Cerrar") }
            },
            containerColor = surfaceDark
        )
    }

    // Modal del perfil del autor del comentario
    commentModalProfile.value?.let { profile ->
        ProfileModalDialog(profile = profile, onClose = { commentModalProfile.value = null })
    }
}
