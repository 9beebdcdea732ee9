/*
 * Holds one question and its answer text.
 */
package com.rallelio.app

data class PromptItem(val question: String, val answer: String)
