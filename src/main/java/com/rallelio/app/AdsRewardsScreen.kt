package com.rallelio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.UUID
import kotlinx.coroutines.delay

// The campaign's accent colour where it is a valid #RRGGBB hex.
private fun accentOf(hex: String): Color? =
    hex.removePrefix("#").takeIf { it.length == 6 }?.toLongOrNull(16)?.let { Color(0xFF000000 or it) }

// Ad campaigns that reward gift tokens: watch one for its duration, then the reward is claimed.
@Composable
fun AdsRewardsScreen() {
    val uriHandler = LocalUriHandler.current
    var config by remember { mutableStateOf<AdsConfigData?>(null) }
    var watching by remember { mutableStateOf<AdCampaignItem?>(null) }
    var remaining by remember { mutableStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }
    var reloads by remember { mutableStateOf(0) }

    LaunchedEffect(reloads) {
        try { config = ApiClient.getAdsConfig() } catch (e: Exception) { message = e.message }
    }
    LaunchedEffect(watching) {
        val ad = watching ?: return@LaunchedEffect
        remaining = ad.durationSec
        while (remaining > 0) {
            delay(1000)
            remaining--
        }
        message = try {
            val res = ApiClient.claimAdReward(UUID.randomUUID().toString(), ad.id, config?.provider ?: "house")
            "🎁 ¡Ganaste ${res.optInt("reward_gift_tokens", ad.rewardGiftTokens)} token(s) de regalo!"
        } catch (e: Exception) {
            e.message
        }
        watching = null
        reloads++
    }

    Column(
        modifier = Modifier.fillMaxSize().background(BgDark).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Premios por anuncios", color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        config?.let { Text("Vistos hoy: ${it.watchedToday} / ${it.dailyLimit}", color = TextMuted, fontSize = 13.sp) }
        message?.let { Text(it, color = AccentPink, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        watching?.let { ad ->
            Card(colors = CardDefaults.cardColors(containerColor = CardDark), modifier = Modifier.fillMaxWidth()) {
                Text(
                    "📺 ${ad.brandName}: ${ad.title} · $remaining s",
                    modifier = Modifier.padding(16.dp), color = TextPrimary, fontSize = 16.sp
                )
            }
        }
        config?.campaigns?.forEach { ad ->
            val accent = accentOf(ad.accentColor) ?: AccentPink
            Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = SurfaceDark),
                modifier = Modifier.fillMaxWidth()
            ) {
                AsyncImage(
                    model = ad.imageUrl, contentDescription = ad.title,
                    modifier = Modifier.fillMaxWidth().height(120.dp).background(accent.copy(alpha = 0.3f)),
                    contentScale = ContentScale.Crop
                )
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(ad.brandName, color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(ad.title, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(ad.description, color = TextMuted, fontSize = 13.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = { message = null; watching = ad },
                            enabled = watching == null,
                            colors = ButtonDefaults.buttonColors(containerColor = accent)
                        ) { Text("Ver anuncio (+${ad.rewardGiftTokens} 🎁)") }
                        if (ad.ctaText.isNotBlank() && ad.ctaUrl.isNotBlank()) {
                            OutlinedButton(onClick = { uriHandler.openUri(ad.ctaUrl) }) { Text(ad.ctaText) }
                        }
                    }
                }
            }
        }
    }
}
