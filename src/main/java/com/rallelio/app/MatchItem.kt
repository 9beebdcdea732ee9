/*
 * Links a match to its conversation id, last message text and partner profile.
 */
package com.rallelio.app

data class MatchItem(val matchId: String, val conversationId: String, val lastMessage: String, val partner: UserProfile)
