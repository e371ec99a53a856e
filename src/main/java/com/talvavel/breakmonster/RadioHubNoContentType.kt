package com.talvavel.breakmonster

// Default content type: no item declares one.
internal object RadioHubNoContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so any slot can be reused for any item.
     */
    override fun invoke(item: Any?): Any? = null
}
