/*
 * Ignores its argument and always returns null as the key.
 */
package com.calrolia.desktop.purchased

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
