package com.example.smsreply

/**
 * Key function that ignores its argument and always yields null.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
