/*
 * Robolectric tests for a receiver that acquires a wake lock when "enable" is true and releases it
 * when "enable" is false or absent. The lock is not reference-counted, and after a release the
 * next enable builds a new lock. ShadowPowerManager.getLatestWakeLock shows which lock exists.
 * Intents with other actions are ignored, even when they name the receiver explicitly.
 */
package com.ralvitec.apos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class WakelockReceiverTest {
  /**
   * The first test's intents are implicit, so they reach the receiver through a filter for this
   * action.
   */
  private static final String ACTION = "com.ralvitec.rider.WAKELOCK";

  private void send(Intent intent) {
    Application app = RuntimeEnvironment.getApplication();
    app.sendBroadcast(intent);
    // Idling lets onReceive run before the lock is inspected.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void enableHoldsOneLockUntilReleasedAndTheNextEnableBuildsAFreshOne() {
    send(new Intent(ACTION).putExtra("enable", true));
    PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
    assertTrue(first.isHeld());

    send(new Intent(ACTION).putExtra("enable", true));
    // A second enable reuses the held lock instead of creating another.
    assertSame(first, ShadowPowerManager.getLatestWakeLock());
    send(new Intent(ACTION).putExtra("enable", false));
    // Not reference-counted: one release drops both enables.
    assertFalse(first.isHeld());

    send(new Intent(ACTION).putExtra("enable", true));
    PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
    // After a release, enabling yields a different lock object.
    assertNotSame(first, second);
    assertTrue(second.isHeld());
    // With no extra, the intent is treated as a disable.
    send(new Intent(ACTION));
    assertFalse(second.isHeld());
  }

  @Test
  public void otherActionsAreIgnored() {
    Application app = RuntimeEnvironment.getApplication();
    // The explicit class delivers the intent to the receiver directly, so only its action check
    // keeps it from acting; no lock is ever built.
    send(new Intent("com.ralvitec.rider.OTHER").setClass(app, WakelockReceiver.class)
        .putExtra("enable", true));
    assertNull(ShadowPowerManager.getLatestWakeLock());
  }
}
