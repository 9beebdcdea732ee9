/*
 * Holds a blog post's text, author details, optional image, like and comment counts, a liked-by-me
 * flag and creation time.
 */
package com.rallelio.app

data class BlogPost(
    val id: String,
    val authorId: String,
    val authorName: String,
    val authorUsername: String,
    val authorIsAi: Boolean,
    val authorAvatar: String?,
    val content: String,
    val imageUrl: String?,
    val likesCount: Int,
    val commentsCount: Int,
    val likedByMe: Boolean,
    val createdAt: String,
)
