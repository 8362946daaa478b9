/*
 * Runs the same four checks on both key helpers, through their keyOf overloads for an engine and
 * for a plugin binding. A nonzero engine id is used as the key. Engine id 0 gives each Dart
 * executor its own negative key, and repeat calls return the same key. A binding is keyed by its
 * reported engine id, read once and cached. When the binding reports 0 or its lookup throws, the
 * key comes from its messenger, the engine's executor, so it matches the engine's key.
 */
package io.flutter.plugins.sharedpreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import java.util.Arrays;
import java.util.List;
import java.util.function.ToLongFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/** Jobs 4 and 5, for both key helpers. They keep static state, so keys are compared, not fixed. */
@RunWith(Parameterized.class)
public class EngineKeysTest {
  @Parameterized.Parameters(name = "{0}")
  public static List<Object[]> helpers() {
    // Each row holds a display name, the engine-key function and the binding-key function; the
    // casts choose the keyOf overload.
    return Arrays.asList(
        new Object[] {"MessagesPigeonEngineKeys",
            (ToLongFunction<FlutterEngine>) MessagesPigeonEngineKeys.INSTANCE::keyOf,
            (ToLongFunction<FlutterPluginBinding>) MessagesPigeonEngineKeys.INSTANCE::keyOf},
        new Object[] {"MessagesAsyncPigeonEngineKeys",
            (ToLongFunction<FlutterEngine>) MessagesAsyncPigeonEngineKeys.INSTANCE::keyOf,
            (ToLongFunction<FlutterPluginBinding>) MessagesAsyncPigeonEngineKeys.INSTANCE::keyOf});
  }

  /**
   * Filled by the Parameterized runner from the row, so the fields must be public.
   */
  @Parameterized.Parameter(0)
  public String name;

  @Parameterized.Parameter(1)
  public ToLongFunction<FlutterEngine> engineKey;

  @Parameterized.Parameter(2)
  public ToLongFunction<FlutterPluginBinding> bindingKey;

  @Test
  public void aNonzeroEngineIdIsTheKeyAndIsRecordedForItsExecutor() {
    FlutterEngine engine = new FlutterEngine(7);
    assertEquals(7, engineKey.applyAsLong(engine));
    // A binding that reports engine id 0 falls back to its messenger, this engine's executor.
    FlutterPluginBinding binding = new FlutterPluginBinding(engine) {
      @Override
      public long getEngineId() {
        return 0L;
      }
    };
    // The binding gets 7 only because the engine call above already recorded 7 for that executor.
    assertEquals(7, bindingKey.applyAsLong(binding));
  }

  @Test
  public void engineIdZeroGivesEachExecutorItsOwnNegativeKey() {
    // Two engines with id 0 have separate executors, so they must get separate keys.
    FlutterEngine first = new FlutterEngine(0);
    FlutterEngine second = new FlutterEngine(0);
    long firstKey = engineKey.applyAsLong(first);
    long secondKey = engineKey.applyAsLong(second);
    // Both keys are negative and differ, and the first key is unchanged on a repeat call.
    assertTrue(firstKey < 0 && secondKey < 0);
    assertNotEquals(firstKey, secondKey);
    assertEquals(firstKey, engineKey.applyAsLong(first));
  }

  @Test
  public void aBindingIsKeyedByItsEngineIdOnceAndCached() {
    // A one-element array lets the anonymous subclass return an id the test can change.
    long[] id = {5};
    FlutterPluginBinding changing = new FlutterPluginBinding(new FlutterEngine(0)) {
      @Override
      public long getEngineId() {
        return id[0];
      }
    };
    assertEquals(5, bindingKey.applyAsLong(changing));
    id[0] = 6;
    // Still 5 after the id changes to 6, because the first result is cached for this binding.
    assertEquals(5, bindingKey.applyAsLong(changing));
  }

  @Test
  public void aFailingEngineIdLookupFallsBackToTheMessenger() {
    FlutterEngine engine = new FlutterEngine(0);
    FlutterPluginBinding binding = new FlutterPluginBinding(engine) {
      @Override
      public long getEngineId() {
        throw new IllegalStateException("detached");
      }
    };
    // The engine key is evaluated first, as the left argument, so its executor already has a key
    // when the binding falls back to the same messenger.
    assertEquals(engineKey.applyAsLong(engine), bindingKey.applyAsLong(binding));
  }
}
