/*
 * Renders one row of a match list: a round avatar with an online-status dot, then the profile's
 * display name, a small badge and the last message. Profile data supplies the photo, name, online
 * state and AI flag, while the match item supplies only the message preview. Name and message are
 * each cut to one line so every row keeps the same height.
 */
package com.rallelio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun ColumnScope.MatchCard(profile: UserProfile, item: MatchItem) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The Box stacks children, so the status dot is drawn on top of the photo rather than
        // beside it.
        Box {
            AsyncImage(
                model = profile.primaryPhoto, contentDescription = null,
                modifier = Modifier.size(54.dp).clip(CircleShape).background(CardDark),
                contentScale = ContentScale.Crop
            )
            // The 13dp dot sits in the bottom-end corner of the 54dp avatar, green when the
            // profile is online and gray otherwise.
            Box(
                modifier = Modifier
                    .size(13.dp)
                    .align(Alignment.BottomEnd)
                    .clip(CircleShape)
                    .background(if (profile.isOnline) OnlineGreen else Color.Gray)
            )
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives this column all row width left after the avatar and spacer, so long text
        // ellipsizes instead of overflowing.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With fill set to false, the name shrinks and ellipsizes when long but does not
                // stretch when short, so the badge stays right after it.
                Text(
                    text = profile.displayName,
                    modifier = Modifier.weight(1f, fill = false),
                    color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // AI profiles get the robot label and all others get a check mark.
                Text(
                    text = if (profile.isAi) "🤖 IA" else "✓",
                    color = AccentPink, fontSize = 11.sp
                )
            }
            Text(
                text = item.lastMessage, color = TextMuted, fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
    }
}
