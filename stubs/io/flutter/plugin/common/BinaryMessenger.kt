// Stand-in for Flutter's BinaryMessenger, which no registry here serves. Nothing is encoded: it keeps
// the handler that each channel registers, for the Dart side to call, and each call that a channel
// invokes on the Dart side, with the channel's name, for the Dart side to read.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val invoked = ArrayList<Pair<String, MethodCall>>()
}
