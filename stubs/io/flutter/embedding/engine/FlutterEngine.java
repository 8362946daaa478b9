/*
 * Stand-in for the Flutter engine (stubs/): the engine is served by no registry. It holds the id
 * the engine was given (0 when none was) and its own Dart executor.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
  private final long engineId;
  private final DartExecutor dartExecutor = new DartExecutor();

  public FlutterEngine(long engineId) {
    this.engineId = engineId;
  }

  public long getEngineId() {
    return engineId;
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
