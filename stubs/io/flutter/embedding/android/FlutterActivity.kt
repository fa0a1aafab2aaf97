// Stand-in for the Flutter embedding's FlutterActivity, which no registry here serves: as the real
// host does, onCreate creates the engine and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity: Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    /**
     * Empty here; the real FlutterActivity registers generated plugins here.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
