// Stand-in for Flutter's MethodCall, which no registry here serves: a method name and its arguments.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** The argument under [key] when the arguments are a map; null when there are none. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
