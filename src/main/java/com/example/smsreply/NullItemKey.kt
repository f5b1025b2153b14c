/*
 * A lambda that returns null for every item, whatever it is.
 */
package com.example.smsreply

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
