/*
 * Robolectric tests that drive MainActivity's speech channel through DartSide and check its
 * effects through shadows. They cover the permission request, the recognizer that the activity
 * creates, with its intent extras and the events its listener sends back, and the tones and
 * vibration it plays. Recognizer callbacks are fired by hand on the latest shadow recognizer.
 * Delayed tones and releases are reached by advancing the paused main looper by exact amounts of
 * time.
 */
package com.example.flutter_bohemicus

import android.Manifest
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.speech.RecognizerIntent

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToneGenerator

import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The grant is made after launch but before any toggleSpeech call, and the tests show that the
     * activity checks the permission when the call arrives.
     */
    private fun granted() = DartSide().also {
        shadowOf(it.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Returns the most recently created recognizer; getLatestSpeechRecognizer is null before any
     * session starts, and shadowOf would then fail.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /**
     * Each played tone becomes a (type, duration in ms) pair, so the lists can be compared
     * directly.
     */
    private fun tones() = ShadowToneGenerator.getPlayedTones().map { it.type() to it.duration().toMillis() }

    /** The confirmation chime: tone 41 at once, tone 38 only 40 ms later. */
    private fun assertChime() {
        // Posted runnables run only when the main looper is idled: after 39 ms only tone 41 has
        // played, and one more millisecond reaches the 40 ms delay for tone 38.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(39))
        assertEquals(listOf(41 to 60L), tones())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf(41 to 60L, 38 to 80L), tones())
    }

    @Test
    fun launcherStartsMainActivityWhichRegistersTheSpeechChannel() {
        // The launch intent is resolved from the manifest, and starting DartSide with it proves
        // that the launcher activity registers exactly one channel.
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals(setOf(DartSide.CHANNEL), DartSide(launch).channels)
    }

    @Test
    fun toggleSpeechWithoutTheGrantAsksForTheMicrophoneOnly() {
        val dart = DartSide()
        assertEquals("success", dart.call("toggleSpeech"))
        val request = shadowOf(dart.activity).lastRequestedPermission
        assertEquals(101, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        // single() also asserts that exactly one event was sent; startsWith leaves the rest of the
        // message free.
        assertTrue(dart.events.single().startsWith("status: Microphone permission required!"))
        // Without the grant, no recognizer is ever created.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    @Test
    fun toggleSpeechRunsASessionUntilResultsOrAnError() {
        val dart = granted()
        assertEquals("success", dart.call("toggleSpeech"))
        val first = recognizer()
        val intent = first.lastRecognizerIntent
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL))
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false))
        // When no language has been set, the session uses the default locale's tag.
        assertEquals(Locale.getDefault().toLanguageTag(), intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))

        first.triggerOnReadyForSpeech(Bundle())
        first.triggerOnRmsChanged(4.5f)
        // Only the first partial match, "dob", becomes an event, just as only "dobry den" is
        // reported from the final results.
        first.triggerOnPartialResults(DartSide.matches("dob", "do"))
        first.triggerOnEndOfSpeech()
        first.triggerOnResults(DartSide.matches("dobry den", "dobry"))
        assertEquals(listOf(
            "status: Google Engine is LISTENING now... Start speaking!",
            "rmsChanged: 4.5",
            "partialResult: dob",
            "status: Processing speech...",
            "finalResult: dobry den"), dart.events)
        // A session that ends with results destroys its own recognizer, so the next toggle has to
        // build a new one.
        assertTrue(first.isDestroyed)

        // A toggle while a session runs only stops it; the session ends with its error.
        dart.call("toggleSpeech")
        val second = recognizer()
        assertNotSame(first, second)
        // A second toggle while a session runs creates no recognizer and leaves the current one
        // alive; it only reports the manual stop.
        dart.call("toggleSpeech")
        assertSame(second, recognizer())
        assertFalse(second.isDestroyed)
        assertTrue(dart.events.last().startsWith("status: Listening stopped manually"))
        // The error callback is what ends the session: the error is reported, the recognizer is
        // destroyed, and the toggle after it starts a new recognizer.
        second.triggerOnError(7)
        assertTrue(dart.events.last().startsWith("error: Speech recognition error code: 7"))
        assertTrue(second.isDestroyed)
        dart.call("toggleSpeech")
        assertNotSame(second, recognizer())
    }

    @Implements(ToneGenerator::class)
    class ReleasedTones : ShadowToneGenerator() {
        @Implementation fun release() { released++ }
        companion object { var released = 0 }
    }

    @Test
    @Config(shadows = [ReleasedTones::class])
    fun playBeepPlaysTheChimeThenReleasesItsGenerator() {
        assertEquals("success", DartSide().call("playBeep"))
        assertChime()
        // 40 ms plus 80 ms reaches 120 ms, the end of tone 38, and a count of 1 shows that one
        // generator played both tones and was released once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80))
        assertEquals(1, ReleasedTones.released)
    }

    @Test
    fun setLanguageConfirmsAndSetsTheNextSessionsLanguage() {
        val dart = granted()
        assertEquals("success", dart.call("setLanguage", mapOf("language" to "de-DE")))
        assertChime()
        assertEquals(140L, shadowOf(dart.activity.getSystemService(Vibrator::class.java)).milliseconds)
        dart.call("toggleSpeech")
        val intent = recognizer().lastRecognizerIntent
        assertEquals("de-DE", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // A set language goes into both the language and the preference extras.
        assertEquals("de-DE", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE))
        // Ends this session with results so that the next toggleSpeech starts a new session
        // instead of stopping this one.
        recognizer().triggerOnResults(DartSide.matches("hallo"))

        // With no arguments, argument("language") reads null, and the handler answers with
        // INVALID_ARGUMENT.
        assertEquals("error INVALID_ARGUMENT Language string was null", dart.call("setLanguage"))

        assertEquals("success", dart.call("setLanguage", mapOf("language" to "")))
        dart.call("toggleSpeech")
        // An empty language is accepted, and it leaves the language extra out entirely rather than
        // falling back to the default locale.
        assertFalse(recognizer().lastRecognizerIntent.hasExtra(RecognizerIntent.EXTRA_LANGUAGE))
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        // A method name the handler does not know is answered with notImplemented.
        assertEquals("notImplemented", DartSide().call("startRecording"))
    }
}
