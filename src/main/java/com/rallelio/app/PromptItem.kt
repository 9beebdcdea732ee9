package com.rallelio.app

/**
 * Both fields are non-null; equality compares the pair together.
 */
data class PromptItem(val q: String, val a: String)
