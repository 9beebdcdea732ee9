/*
 * Turns an item-to-key function into a lookup by index.
 */
package com.rallelio.app

private class BlogItemsKeyLookup<KEY:Any>(
    private val key:(Any?) -> KEY,
    private val items: List<Any?>
) : (Int) -> KEY {
    override fun invoke(index: Int) : KEY = key(items[index])
}
