/*
 * Immutable room summary; the mention fields default to false and null, so callers without mention
 * data can leave them out.
 */
package com.rallelio.app

data class RoomItem(
    val id: String,
    val name: String,
    val topic: String,
    val description: String,
    val isOfficial: Boolean,
    val maxAi: Int,
    val membersCount: Int,
    val lastMessage: String,
    val mentionedMe: Boolean = false,
    val mentionPreview: String? = null,
)
