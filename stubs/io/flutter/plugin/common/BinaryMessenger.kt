// Stand-in for Flutter's BinaryMessenger, which no registry here serves: it keeps the handler that
// each channel registers, and each call that a channel invokes on the Dart side, with its name.
package io.flutter.plugin.common

/**
 * A plain class here, whereas the real BinaryMessenger is an interface.
 */
class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val invoked = ArrayList<Pair<String, MethodCall>>()
}
