/*
 * Starts MainActivity under Robolectric and then acts as the Dart caller. It takes the handler
 * that the activity registered under CHANNEL from the messenger, calls it directly with a
 * MethodCall, and turns whichever Result callback fires into a short string. Events the activity
 * sends back are read from the messenger's list of recorded invocations. The activity is set up in
 * the initializer, so a DartSide is ready to call as soon as it is constructed.
 */
package com.example.flutter_bohemicus

import android.content.Intent
import android.os.Bundle
import android.speech.SpeechRecognizer

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.robolectric.Robolectric

/**
 * The Dart side of the speech channel, as the Flutter screens play it: launches MainActivity as
 * Android does, then calls the handler that it registered and reads the events that it sends back.
 */
class DartSide(intent: Intent? = null) {
    /**
     * setup() drives the activity through create, start and resume, so onCreate has already built
     * the engine and configureFlutterEngine has registered its channel before the next line reads
     * the engine with !!.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    /**
     * A live view of the messenger's map, so it shows every channel registered up to the moment it
     * is read.
     */
    val channels: Set<String> get() = messenger.handlers.keys

    /** Each onSpeechEvent sent back on the channel so far, as "type: message". */
    val events: List<String>
        get() = messenger.invoked.filter { (channel, call) -> channel == CHANNEL && call.method == "onSpeechEvent" }
            .map { (_, call) -> "${call.argument<String>("type")}: ${call.argument<String>("message")}" }

    /** Sends [method] with [arguments] and returns the reply: "success", "error CODE MESSAGE" or "notImplemented". */
    fun call(method: String, arguments: Any? = null): String {
        // Stays "no reply" if the handler returns without calling any Result method, because only
        // a synchronous answer is captured here.
        var reply = "no reply"
        // getValue throws NoSuchElementException if CHANNEL was never registered, instead of
        // silently returning a null handler.
        messenger.handlers.getValue(CHANNEL).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode $errorMessage" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        return reply
    }

    companion object {
        const val CHANNEL = "com.example.bohemicus/speech"

        /** What the speech service hands the recognizer's listener as results, best match first. */
        fun matches(vararg texts: String) = Bundle().apply {
            // matches("dobry den", "dobry") stores the list [dobry den, dobry] under
            // RESULTS_RECOGNITION, in that order.
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*texts))
        }
    }
}
