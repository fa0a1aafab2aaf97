// Stand-in for the Flutter engine, which no registry here serves: it runs no Dart, and only holds
// the executor through which the channels reach the Dart side.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Needs no Context, unlike the real constructors.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
