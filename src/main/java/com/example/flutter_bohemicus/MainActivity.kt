/*
 * Connects a Flutter UI to Android speech recognition through one method channel. Dart calls
 * toggleSpeech, playBeep or setLanguage, and the native side answers by invoking onSpeechEvent
 * with a map of type and message. toggleSpeech creates a recognizer on first use and streams
 * status, RMS, partial and final results from its listener. onResults and onError destroy the
 * recognizer through cleanupRecognizer, so the next toggle starts a fresh session. speechLanguage
 * is shared state: setLanguage writes it, and it is read only when a new recognizer starts, so a
 * change takes effect on the next session.
 */
package com.example.flutter_bohemicus

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.util.Locale

class MainActivity: FlutterActivity() {
    /**
     * The Dart side must use this same name, and both call directions share the channel.
     */
    private val CHANNEL = "com.example.bohemicus/speech"
    /**
     * Stays null until configureFlutterEngine runs, and the safe calls silently drop events sent
     * before then.
     */
    private var methodChannel: MethodChannel? = null
    /**
     * Non-null only while a session exists; toggleSpeech uses this nullness to choose between
     * starting and stopping.
     */
    private var speechRecognizer: SpeechRecognizer? = null

    // Dynamic language state holder, defaults to the current device locale tag
    private var speechLanguage: String = Locale.getDefault().toLanguageTag()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)

        // Dispatches on the method name, and each branch answers result exactly once; any unknown
        // name gets notImplemented.
        methodChannel?.setMethodCallHandler { call, result ->
            if (call.method == "toggleSpeech") {
                toggleSpeech()
                result.success(null)
            } else if (call.method == "playBeep") {
                // A failure to build the ToneGenerator is swallowed, and the call still reports
                // success.
                try {
                    // Play a double-tone chime on trigger tap
                    val toneGen = ToneGenerator(
                        AudioManager.STREAM_MUSIC,
                        70
                    )
                    // First tone
                    toneGen.startTone(ToneGenerator.TONE_CDMA_CONFIRM, 60)
                    // Secondary delayed tone
                    Handler(Looper.getMainLooper()).postDelayed({
                        // The second tone starts 40 ms after the first, and release follows 80 ms
                        // later, once its 80 ms tone ends: the confirm tone plays at 0 ms, the
                        // reorder tone at 40 ms and release at 120 ms.
                        try {
                            toneGen.startTone(ToneGenerator.TONE_CDMA_REORDER, 80)
                        } catch (e: Exception) {}
                        // Frees the generator once the second tone has played.
                        Handler(Looper.getMainLooper()).postDelayed({ toneGen.release() }, 80)
                    }, 40)
                } catch (e: Exception) {}
                // The reply goes out at once, before either tone has finished.
                result.success(null)
            } else if (call.method == "setLanguage") {
                // A missing or null "language" argument falls through to the INVALID_ARGUMENT
                // error below.
                val language = call.argument<String>("language")
                if (language != null) {
                    // Only stored here; a running session keeps its old language until a new
                    // recognizer is built in toggleSpeech.
                    speechLanguage = language

                    // Play a double-tone beep using the tone generator
                    try {
                        // Same chime timing as playBeep, played as feedback that the language was
                        // accepted.
                        val toneGen = ToneGenerator(
                            AudioManager.STREAM_MUSIC,
                            70
                        )
                        // First tone
                        toneGen.startTone(ToneGenerator.TONE_CDMA_CONFIRM, 60)
                        // Secondary delayed tone
                        Handler(Looper.getMainLooper()).postDelayed({
                            try {
                                toneGen.startTone(ToneGenerator.TONE_CDMA_REORDER, 80)
                            } catch (e: Exception) {}
                            Handler(Looper.getMainLooper()).postDelayed({ toneGen.release() }, 80)
                        }, 40)
                    } catch (e: Exception) {}

                    // A single short vibration pulse
                    try {
                        // Vibration failures are swallowed, so the language change still succeeds.
                        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        // API 26 and up use VibrationEffect, and older versions fall back to the
                        // millisecond overload; both vibrate for 140 ms.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createOneShot(140, VibrationEffect.DEFAULT_AMPLITUDE))
                        } else {
                            @Suppress("DEPRECATION")
                            vibrator.vibrate(140)
                        }
                    } catch (e: Exception) {}

                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "Language string was null", null)
                }
            } else {
                result.notImplemented()
            }
        }
    }

    override fun onDestroy() {
        // Releases the recognizer before the activity is torn down.
        cleanupRecognizer()
        super.onDestroy()
    }

    private fun toggleSpeech() {
        // Without the permission, this call only requests it (request code 101) and returns
        // without listening, so a later toggle is needed to start.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 101)
            sendToFlutter("status", "Microphone permission required! Please accept the dialog on your phone screen.")
            return
        }

        // Null means idle, so a session starts; non-null means one is active, so it is stopped.
        if (speechRecognizer == null) {
            // SpeechRecognizer is created and driven on the main thread, so all of this runs
            // there.
            runOnUiThread {
                try {
                    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
                    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        // Turning on partial results is what feeds onPartialResults below.
                        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    }

                    speechRecognizer?.setRecognitionListener(object : RecognitionListener {
                        override fun onReadyForSpeech(params: Bundle?) {
                            sendToFlutter("status", "Google Engine is LISTENING now... Start speaking!")
                        }

                        // Dispatch acoustic volume RMS level readings directly over the channel
                        override fun onRmsChanged(rmsdB: Float) {
                            // Sent directly rather than through sendToFlutter; the level goes out
                            // as a string such as "-2.0".
                            methodChannel?.invokeMethod("onSpeechEvent", mapOf(
                                "type" to "rmsChanged",
                                "message" to rmsdB.toString()
                            ))
                        }

                        override fun onBeginningOfSpeech() {}
                        override fun onBufferReceived(buffer: ByteArray?) {}
                        override fun onEndOfSpeech() {
                            sendToFlutter("status", "Processing speech...")
                        }
                        override fun onError(error: Int) {
                            // The code is one of the SpeechRecognizer error constants; the
                            // recognizer is then destroyed so the next toggle rebuilds it.
                            sendToFlutter("error", "Speech recognition error code: $error (Check if Google Speech Services are updated)")
                            cleanupRecognizer()
                        }
                        override fun onResults(results: Bundle?) {
                            // Only the first candidate in the list is forwarded.
                            val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                            if (!matches.isNullOrEmpty()) {
                                sendToFlutter("finalResult", matches[0])
                            }
                            // Runs even when no match came back, so speechRecognizer returns to
                            // null and the next toggle starts again.
                            cleanupRecognizer()
                        }
                        override fun onPartialResults(partialResults: Bundle?) {
                            val matches = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                            if (!matches.isNullOrEmpty()) {
                                sendToFlutter("partialResult", matches[0])
                            }
                        }
                        override fun onEvent(eventType: Int, params: Bundle?) {}
                    })

                    // An empty tag skips all three extras and leaves the recognizer on its default
                    // language; the initial value is the device tag, for example "en-US".
                    if (speechLanguage.isNotEmpty()) {
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechLanguage)
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, speechLanguage)
                        // Restrict results to the requested language
                        intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true)
                    }
                    // The listener and the intent are set before this call, so no early callback
                    // is missed.
                    speechRecognizer?.startListening(intent)
                } catch (e: Exception) {
                    sendToFlutter("error", "Initialization failed: ${e.message}")
                }
            }
        } else {
            runOnUiThread {
                // Stops capture but keeps the recognizer; its later onResults or onError call runs
                // cleanupRecognizer.
                speechRecognizer?.stopListening()
                sendToFlutter("status", "Listening stopped manually, forcing immediate translation...")
            }
        }
    }

    private fun sendToFlutter(type: String, message: String) {
        // Posted to the UI thread so that listener callbacks and other callers all reach the
        // channel from the main thread.
        runOnUiThread {
            methodChannel?.invokeMethod("onSpeechEvent", mapOf(
                "type" to type,
                "message" to message
            ))
        }
    }

    private fun cleanupRecognizer() {
        // Called from onDestroy, onError and onResults; once the field is null, the safe calls
        // make repeat cleanups do nothing.
        runOnUiThread {
            speechRecognizer?.stopListening()
            speechRecognizer?.destroy()
            speechRecognizer = null
        }
    }
}
