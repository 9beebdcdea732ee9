/*
 * Turns an item-to-content-type function into a lookup by index over items.
 */
package com.rallelio.app

private class BlogItemsContentTypeLookup<CONTENT_TYPE>(
    private val contentType:(Any?) -> CONTENT_TYPE,
    private val items: List<Any?>
) : (Int) -> CONTENT_TYPE {
    override fun invoke(index: Int) : CONTENT_TYPE = contentType(items[index])
}
