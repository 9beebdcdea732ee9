/*
 * Describes a gift with its name, category, image URL and token cost.
 */
package com.rallelio.app

data class GiftItem(val id: String, val name: String, val category: String, val gifUrl: String, val tokenCost: Int)
