/*
 * Holds a blog comment's text, creation time and author details, with an AI flag.
 */
package com.rallelio.app

data class BlogComment(
    val id: String,
    val authorId: String,
    val authorName: String,
    val authorUsername: String,
    val authorIsAi: Boolean,
    val authorAvatar: String?,
    val content: String,
    val createdAt: String,
)
