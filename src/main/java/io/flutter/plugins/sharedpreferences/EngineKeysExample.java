/*
 * Example: plays the engine's part for the key helpers. For each engine id given, it makes a
 * (stand-in) engine and a plugin binding of it, and prints the keys both helpers give them.
 */
package io.flutter.plugins.sharedpreferences;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class EngineKeysExample {
  public static void main(String[] args) {
    for (String arg : args) {
      FlutterEngine engine = new FlutterEngine(Long.parseLong(arg));
      FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(engine);
      System.out.println("engine " + arg
          + ": MessagesPigeonEngineKeys engine=" + MessagesPigeonEngineKeys.INSTANCE.keyOf(engine)
          + " binding=" + MessagesPigeonEngineKeys.INSTANCE.keyOf(binding)
          + "; MessagesAsyncPigeonEngineKeys engine=" + MessagesAsyncPigeonEngineKeys.INSTANCE.keyOf(engine)
          + " binding=" + MessagesAsyncPigeonEngineKeys.INSTANCE.keyOf(binding));
    }
  }
}
