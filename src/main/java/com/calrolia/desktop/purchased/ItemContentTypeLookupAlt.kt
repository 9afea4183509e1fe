/*
 * Index-to-content-type lookup where T may be nullable, so null elements reach contentType
 * unchanged.
 */
package com.calrolia.desktop.purchased

private class ItemContentTypeLookupAlt<T : Any?>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
