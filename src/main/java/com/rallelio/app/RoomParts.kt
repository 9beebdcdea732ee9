package com.rallelio.app

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder

// A room in the rooms list; a room whose messages mention me stands out with the mention.
@Composable
fun RoomItemRow(room: RoomItem, onOpenRoom: (RoomItem) -> Unit) {
    Card(
        onClick = { onOpenRoom(room) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = if (room.mentionedMe) Color(0xFF3A1830) else SurfaceDark)
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(room.name, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                if (room.isOfficial) Text("⭐ Oficial", color = AccentOrange, fontSize = 11.sp)
            }
            Text("${room.topic} · 👥 ${room.membersCount}", color = TextMuted, fontSize = 12.sp)
            if (room.mentionedMe) {
                Text("🔔 Te mencionaron: ${g3PlainText(room.mentionPreview.orEmpty(), g3LocalEmotes)}", color = AccentPink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            } else if (room.lastMessage.isNotBlank()) {
                Text(g3PlainText(room.lastMessage, g3LocalEmotes), color = TextMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

// Emotes bundled with the app: :code: to emoji.
val g3LocalEmotes: Map<String, String> = mapOf(
    ":corazon:" to "❤️",
    ":risa:" to "😂",
    ":fuego:" to "🔥",
    ":beso:" to "😘",
    ":guino:" to "😉",
    ":triste:" to "😢",
    ":fiesta:" to "🎉",
    ":rosa:" to "🌹",
)

private val g3Tag = Regex("""\[/?[A-Za-z]+(=[^\]]*)?]""")
private val mention = Regex("""@\w+""")

// The text without its G3 markup tags ([b], [/b], [color=#ff3b7f] ...).
fun stripG3Markup(s: String): String = s.replace(g3Tag, "")

// The text without markup and with its emote codes replaced.
fun g3PlainText(text: String, emotes: Map<String, String>): String =
    emotes.entries.fold(stripG3Markup(text)) { acc, (code, emoji) -> acc.replace(code, emoji) }

// The text without markup, its emote codes replaced and its @mentions bold in the accent colour.
// The image loader is for animated emotes; the bundled ones are all plain emoji.
@Suppress("UNUSED_PARAMETER")
fun formatRichText(text: String, emotes: Map<String, String>, imageLoader: ImageLoader, accent: Color): AnnotatedString {
    val plain = g3PlainText(text, emotes)
    return buildAnnotatedString {
        var last = 0
        mention.findAll(plain).forEach { m ->
            append(plain.substring(last, m.range.first))
            withStyle(SpanStyle(color = accent, fontWeight = FontWeight.Bold)) { append(m.value) }
            last = m.range.last + 1
        }
        append(plain.substring(last))
    }
}

// A coil ImageLoader that decodes GIFs, kept across recompositions.
@Composable
fun rememberGifImageLoader(): ImageLoader {
    val ctx = LocalContext.current
    return remember(ctx) {
        ImageLoader.Builder(ctx).components {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) add(ImageDecoderDecoder.Factory()) else add(GifDecoder.Factory())
        }.build()
    }
}
