/*
 * Describes one photo by id and URL, with a flag for whether it is primary.
 */
package com.rallelio.app

data class PhotoItem(val id: String, val url: String, val isPrimary: Boolean)
