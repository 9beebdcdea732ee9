/*
 * Immutable value record for one reminder, linked to an AI user and a conversation.
 */
package com.rallelio.app

data class ReminderAlarmItem(
    val id: String,
    val aiUserId: String,
    val aiName: String,
    val aiAvatar: String?,
    val conversationId: String,
    val title: String,
    val remindAt: String,
)
