/*
 * Resolves an index to a non-null key by calling key on items[index].
 */
package com.calrolia.desktop.purchased

private class ItemKeyLookup<T : Any>(
    private val key: (item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
