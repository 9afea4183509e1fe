/*
 * Index-to-key lookup where T may be nullable, so null list elements are passed to key.
 */
package com.calrolia.desktop.purchased

private class ItemKeyLookupAlt<T : Any?>(
    private val key: (item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
