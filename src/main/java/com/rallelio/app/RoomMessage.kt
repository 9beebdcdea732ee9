/*
 * Immutable record of one room message; the avatar and gift fields are nullable, and equality
 * compares every field.
 */
package com.rallelio.app

data class RoomMessage(
    val id: String,
    val senderId: String,
    val senderName: String,
    val senderUsername: String,
    val senderIsAi: Boolean,
    val senderAvatar: String?,
    val messageType: String,
    val content: String,
    val giftName: String?,
    val giftUrl: String?,
    val createdAt: String,
)
