/*
 * Assigns a stable long key to a Flutter engine or plugin binding. A nonzero engine id serves as
 * the key. Otherwise the engine's Dart executor or the binding's messenger gets a synthetic
 * negative key. Keys live in weak maps under the instance monitor, and the binding's getEngineId
 * is looked up reflectively once, with null meaning it is unavailable.
 */
package io.flutter.plugins.sharedpreferences;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

final class MessagesPigeonEngineKeys {

  public static final long NO_KEY = Long.MIN_VALUE;
  public static final MessagesPigeonEngineKeys INSTANCE = new MessagesPigeonEngineKeys();

  private MessagesPigeonEngineKeys() {}

  /**
   * Entries vanish once their messenger or binding is garbage-collected.
   */
  private static final WeakHashMap<Object, Long> messengerKeys = new WeakHashMap<>();
  private static final WeakHashMap<FlutterPlugin.FlutterPluginBinding, Long> bindingKeys = new WeakHashMap<>();

  // Looks up the reflective getEngineId method lazily, on first use.
  private static final class EngineIdMethodHolder {
    /**
     * Initialized on first access to the holder, so the reflective lookup happens once.
     */
    static final Method METHOD = lookupEngineIdMethod();
  }

  private static long nextSyntheticKey = -1L;

  /**
   * Uses the reflective engine id when it is a nonzero Long. A zero, another type, or any
   * exception takes the messenger path, for example -1 for the first messenger seen.
   */
  private long computeKey(FlutterPlugin.FlutterPluginBinding binding) {
    Method engineIdMethod = getEngineIdMethod();
    if (engineIdMethod != null) {
      try {
        Object value = engineIdMethod.invoke(binding);
        if (value instanceof Long) {
          long engineId = (Long) value;
          if (engineId != 0L) {
            return engineId;
          }
        }
      } catch (Exception ignored) {
      }
    }
    BinaryMessenger messenger = binding.getBinaryMessenger();
    return keyOfMessenger(messenger);
  }

  private static Method lookupEngineIdMethod() {
    try {
      return FlutterPlugin.FlutterPluginBinding.class.getMethod("getEngineId");
    } catch (Exception ignored) {
      return null;
    }
  }

  private Method getEngineIdMethod() {
    return EngineIdMethodHolder.METHOD;
  }

  private synchronized long keyOfMessenger(Object messenger) {
    Long key = messengerKeys.get(messenger);
    if (key == null) {
      // Takes the current value, then decrements: -1, -2, -3 for successive new messengers.
      key = nextSyntheticKey--;
      messengerKeys.put(messenger, key);
    }
    return key;
  }

  public synchronized long keyOf(FlutterEngine engine) {
    long engineId = engine.getEngineId();
    if (engineId == 0L) {
      return keyOfMessenger(engine.getDartExecutor());
    }
    // Binds the executor to the real engine id, so a later keyOfMessenger call on it returns that
    // id.
    messengerKeys.put(engine.getDartExecutor(), engineId);
    return engineId;
  }

  /**
   * Cached, so a binding keeps its first key even if the lookup would later differ.
   */
  public synchronized long keyOf(FlutterPlugin.FlutterPluginBinding binding) {
    Long key = bindingKeys.get(binding);
    if (key == null) {
      key = computeKey(binding);
      bindingKeys.put(binding, key);
    }
    return key;
  }
}
