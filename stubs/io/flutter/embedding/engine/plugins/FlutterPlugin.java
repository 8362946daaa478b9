/*
 * Stand-in for the Flutter engine's FlutterPlugin (stubs/): the engine is served by no registry.
 * A binding ties a plugin to one engine: its messenger is that engine's Dart executor, and
 * getEngineId, which the key helpers reach by reflection, is that engine's id.
 */
package io.flutter.embedding.engine.plugins;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
  class FlutterPluginBinding {
    private final FlutterEngine engine;

    public FlutterPluginBinding(FlutterEngine engine) {
      this.engine = engine;
    }

    public BinaryMessenger getBinaryMessenger() {
      return engine.getDartExecutor();
    }

    public long getEngineId() {
      return engine.getEngineId();
    }
  }
}
