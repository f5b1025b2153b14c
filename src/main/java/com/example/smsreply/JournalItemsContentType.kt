/*
 * Turns a per-item contentType lambda into a per-index one; out-of-range indexes throw.
 */
package com.example.smsreply

class JournalItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
