/*
 * Holds one chat message; the media and gift fields may be null, and createdAt is kept as a
 * string.
 */
package com.rallelio.app

data class ChatMessage(
    val id: String,
    val senderId: String,
    val messageType: String,
    val content: String,
    val mediaUrl: String?,
    val giftName: String?,
    val giftUrl: String?,
    val createdAt: String
)
