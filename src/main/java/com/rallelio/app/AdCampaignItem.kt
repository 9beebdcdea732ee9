/*
 * Holds one ad campaign's text, call-to-action link, optional image, color, duration and token
 * reward.
 */
package com.rallelio.app

data class AdCampaignItem(
    val id: String,
    val brandName: String,
    val title: String,
    val description: String,
    val ctaText: String,
    val ctaUrl: String,
    val imageUrl: String?,
    val accentColor: String,
    val durationSec: Int,
    val rewardGiftTokens: Int,
)
