/*
 * Describes one interest with its slug, display name, emoji and category.
 */
package com.rallelio.app

data class InterestItem(val id: String, val slug: String, val name: String, val emoji: String, val category: String)
