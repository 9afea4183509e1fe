/*
 * Turns a list index into a content type by applying contentType to items[index].
 */
package com.calrolia.desktop.purchased

private class ItemContentTypeLookup<T : Any>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
