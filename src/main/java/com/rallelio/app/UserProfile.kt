/*
 * Holds one user's profile as an immutable value: identity, location, lifestyle and extra text
 * fields, online state, photos, interests and prompts, counters, and match preferences.
 */
package com.rallelio.app

/**
 * Callers may leave out neighborhood, the three counters and the four preference fields, which
 * then default to an empty string, zero, "all", and an age range of 18 to 60. Only heightCm and
 * primaryPhoto may be null. Being a data class, equality compares every field, the lists included,
 * and changes are made through copy().
 */
data class UserProfile(
    val id: String,
    val isAi: Boolean,
    val username: String,
    val displayName: String,
    val age: Int,
    val gender: String,
    val country: String,
    val city: String,
    val neighborhood: String = "",
    val lookingFor: String,
    val bio: String,
    // Personal details
    val occupation: String,
    val education: String,
    val heightCm: Int?,
    // Lifestyle
    val pets: String,
    val smoking: String,
    val drinking: String,
    val exercise: String,
    val children: String,
    // Extras
    val personalityType: String,
    val zodiacSign: String,
    val musicTaste: String,
    // State
    val isVerified: Boolean,
    val isOnline: Boolean,
    val statusLabel: String,
    // Photos / interests / prompts
    val primaryPhoto: String?,
    val photos: List<PhotoItem>,
    val interests: List<InterestItem>,
    val prompts: List<PromptItem>,
    // Meta
    val affinityScore: Int = 0,
    val credits: Int = 0,
    val giftTokens: Int = 0,
    // Match preferences
    val interestedIn: String    = "all",
    val prefMinAge: Int         = 18,
    val prefMaxAge: Int         = 60,
    val prefProfileMode: String = "all"
)
