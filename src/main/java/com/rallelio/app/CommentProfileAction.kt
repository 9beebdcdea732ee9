/*
 * Acts as a no-argument callback: for a comment with a non-blank author id, it fetches that
 * author's profile in a coroutine and writes it into the shared modal state.
 */
package com.rallelio.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CommentProfileAction(
    private val comment: BlogComment,
    private val scope: CoroutineScope,
    private val commentModalProfile: MutableState<UserProfile?>,
) : () -> Unit {
    override fun invoke() {
        if (comment.authorId.isNotBlank()) {
            scope.launch {
                // A failed profile lookup leaves the modal unchanged.
                try {
                    // A successful fetch overwrites any profile already held in the state.
                    commentModalProfile.value = ApiClient.getProfile(comment.authorId)
                } catch (e: Exception) {
                }
            }
        }
    }
}
