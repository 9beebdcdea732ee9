package com.rallelio.app

// Default content type for list items: none.
private object BlogItemsNullResult : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?) = null
}
