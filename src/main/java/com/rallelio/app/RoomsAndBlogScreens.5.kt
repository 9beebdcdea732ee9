package com.rallelio.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fetches the blog feed and stores it in the posts state; a failed fetch leaves the posts unchanged.
internal fun loadBlogFeed(scope: CoroutineScope, posts: MutableState<List<BlogPost>>) {
    // Returns at once; the posts update later, unless the scope is cancelled first.
    scope.launch {
        try {
            posts.value = ApiClient.getBlogFeed()
        } catch (e: Exception) {
        }
    }
}
