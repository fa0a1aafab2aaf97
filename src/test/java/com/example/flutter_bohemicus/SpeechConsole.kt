/*
 * Reads commands from standard input, one per line, and plays both the Dart side and the speech
 * service. Each command's first word either fires a callback on the latest shadow recognizer or
 * becomes a channel call through DartSide. After each command the main looper advances 200 ms, and
 * only what is new is printed: events, tones, a vibration, and the language of a newly created
 * recognizer. Counters track how much has already been printed. The loop ends when input ends.
 */
package com.example.flutter_bohemicus

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowVibrator

import java.time.Duration

/**
 * The start (see the README): plays the Dart side and the speech service from lines on standard
 * input. Not named *Test, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class SpeechConsole {
    @Test
    fun run() {
        val dart = DartSide()
        val vibrator = dart.activity.getSystemService(Vibrator::class.java)
        var eventsShown = 0
        var tonesShown = 0
        var recognizer: SpeechRecognizer? = null
        generateSequence(::readLine).forEach { line ->
            val words = line.trim().split(" ", limit = 2)
            val rest = words.getOrNull(1)
            // Looked up before the command runs, so callbacks reach the newest session; before any
            // toggleSpeech this is null, and the ?. calls below do nothing.
            val session = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }
            when (words[0]) {
                "grant" -> shadowOf(dart.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
                "ready" -> session?.triggerOnReadyForSpeech(Bundle())
                "rms" -> session?.triggerOnRmsChanged(rest!!.toFloat())
                "partial" -> session?.triggerOnPartialResults(DartSide.matches(rest.orEmpty()))
                "end" -> session?.triggerOnEndOfSpeech()
                "say" -> session?.triggerOnResults(DartSide.matches(rest.orEmpty()))
                "error" -> session?.triggerOnError(rest!!.toInt())
                "setLanguage" -> println(dart.call(words[0], rest?.let { mapOf("language" to it) }))
                else -> println(dart.call(words[0]))
            }
            // 200 ms covers the whole chime: tone 38 starts at 40 ms and its generator is released
            // at 120 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

            val events = dart.events
            events.drop(eventsShown).forEach(::println)
            eventsShown = events.size
            val tones = ShadowToneGenerator.getPlayedTones()
            tones.drop(tonesShown).forEach { println("tone ${it.type()} ${it.duration().toMillis()}") }
            tonesShown = tones.size
            if (shadowOf(vibrator).milliseconds > 0) {
                println("vibrate ${shadowOf(vibrator).milliseconds}")
                // Clearing the vibrator state prints each vibration only once, instead of printing
                // it again after every later line.
                ShadowVibrator.reset()
            }
            val latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
            // The language is printed only when a new recognizer appears; "none" means the intent
            // carries no language extra.
            if (latest != null && latest != recognizer) {
                recognizer = latest
                val intent = shadowOf(latest).lastRecognizerIntent
                println("language: ${intent?.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE) ?: "none"}")
            }
        }
    }
}
