/*
 * Maps each Flutter engine or plugin binding to a stable long key. A nonzero engine id is used
 * directly. Otherwise a synthetic key counting down from -1 is tied to the engine's messenger.
 * Binding keys are cached, and getEngineId on the binding is reached by reflection; when it is
 * absent, the messenger key is used. The maps are weak and every access is synchronized on the
 * singleton.
 */
package io.flutter.plugins.sharedpreferences;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

final class MessagesAsyncPigeonEngineKeys {
  public static final long NO_KEY = Long.MIN_VALUE;
  public static final MessagesAsyncPigeonEngineKeys INSTANCE = new MessagesAsyncPigeonEngineKeys();

  private MessagesAsyncPigeonEngineKeys() {}

  /**
   * Weak keys let a collected messenger or binding drop its entry.
   */
  private static final WeakHashMap<Object, Long> messengerKeys = new WeakHashMap<>();
  private static final WeakHashMap<FlutterPlugin.FlutterPluginBinding, Long> bindingKeys = new WeakHashMap<>();

  // Looks up the reflective getEngineId method lazily, on first use.
  private static final class EngineIdMethodHolder {
    /**
     * Holder-class idiom: the JVM runs the lookup once, thread-safely, on first access.
     */
    static final Method METHOD = lookupEngineIdMethod();
  }

  private static long nextSyntheticKey = -1L;

  /**
   * A Long result of, say, 7 returns 7. Zero, a non-Long result or an exception falls back to the
   * messenger key.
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
        // Fall through to the messenger identity key.
      }
    }
    BinaryMessenger messenger = binding.getBinaryMessenger();
    return keyOfMessenger(messenger);
  }

  private static Method lookupEngineIdMethod() {
    try {
      // getMethod throws when the binding class lacks the method; null then means "use the
      // messenger".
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
      // Post-decrement hands out -1, then -2, and so on, so each new messenger gets a distinct
      // key.
      key = nextSyntheticKey--;
      messengerKeys.put(messenger, key);
    }
    return key;
  }

  public synchronized long keyOf(FlutterEngine engine) {
    long engineId = engine.getEngineId();
    // Engine id 0 means none is set; key by the Dart executor instead.
    if (engineId == 0L) {
      return keyOfMessenger(engine.getDartExecutor());
    }
    // Records the engine id against its executor so later messenger lookups of it return the id,
    // not a synthetic key.
    messengerKeys.put(engine.getDartExecutor(), engineId);
    return engineId;
  }

  /**
   * computeKey runs once per binding. Its call into keyOfMessenger re-enters the same monitor,
   * which Java allows.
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
