/*
 * Groups the ad provider, daily limit, today's watched count and the list of campaigns.
 */
package com.rallelio.app

data class AdsConfigData(
    val provider: String,
    val dailyLimit: Int,
    val watchedToday: Int,
    val campaigns: List<AdCampaignItem>,
)
