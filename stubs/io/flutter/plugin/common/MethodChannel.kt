// Stand-in for Flutter's MethodChannel, which no registry here serves: calls go through the
// messenger as they are, without the standard codec.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        // Records the call instead of encoding it and sending it to Dart as the real channel does.
        messenger.invoked.add(name to MethodCall(method, arguments))
    }
}
