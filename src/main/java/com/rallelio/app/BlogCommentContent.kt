/*
 * Renders one blog comment as a row inside a caller's Column, with a 38 dp circular avatar beside
 * a column that holds the author line and the comment text. The avatar's click runs a
 * CommentProfileAction built from the comment, the coroutine scope and the caller's
 * commentModalProfileState, so the action gets the same state holder the caller passed in. Drawing
 * requires a ColumnScope receiver.
 */
package com.rallelio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope

// Card content for one blog comment: clickable author avatar, author name with AI badge, and the comment text.
class BlogCommentContent(
    private val comment: BlogComment,
    private val scope: CoroutineScope,
    private val commentModalProfileState: MutableState<UserProfile?>
) {
    /**
     * The operator extension on ColumnScope lets code inside a Column emit this content by
     * invoking the instance directly.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier            = Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment   = Alignment.Top
        ) {
            // Keyed on comment and scope, so recomposition reuses one action and a new comment or
            // scope builds a fresh one; the state holder is not a key.
            val onClick = remember(comment, scope) {
                CommentProfileAction(comment, scope, commentModalProfileState)
            }
            AsyncImage(model = comment.authorAvatar,
                contentDescription = comment.authorName,
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(SurfaceDark)
                    .clickable(onClick = onClick),
                contentScale = ContentScale.Crop
            )
            // weight(1f) gives this column the width left after the 38 dp avatar and 10 dp gap, so
            // long names and text wrap within the row.
            Column(
                modifier            = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(comment.authorName,
                        color         = AccentPink,
                        fontSize      = 13.sp,
                        fontWeight    = FontWeight.Bold)
                    // The badge is shown only when authorIsAi is true.
                    if (comment.authorIsAi) Text("🤖", fontSize = 11.sp)
                }
                Spacer(Modifier.height(3.dp))
                Text(comment.content,
                    color      = TextPrimary,
                    fontSize   = 13.sp,
                    lineHeight = 18.sp)
            }
        }
    }
}
