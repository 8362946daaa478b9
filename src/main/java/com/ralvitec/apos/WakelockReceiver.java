/*
 * Holds or releases one process-wide partial wake lock in response to the WAKELOCK action
 * broadcast. The "enable" extra chooses between them. A single static lock, created lazily and
 * guarded by LOCK, is shared across broadcasts.
 */
package com.ralvitec.apos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public final class WakelockReceiver extends BroadcastReceiver {
    private static final String TAG = "RiderWakelockReceiver";
    private static final String ACTION = "com.ralvitec.rider.WAKELOCK";
    private static final String EXTRA_ENABLE = "enable";

    private static volatile PowerManager.WakeLock wakeLock;
    private static final Object LOCK = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        if (!ACTION.equals(intent.getAction())) return;

        // A missing extra reads as false, so it releases.
        boolean enable = intent.getBooleanExtra(EXTRA_ENABLE, false);
        Object service = context.getSystemService(Context.POWER_SERVICE);
        PowerManager pm = service instanceof PowerManager ? (PowerManager) service : null;
        if (pm == null) return;

        // Serializes creating, acquiring and releasing across concurrent broadcasts.
        synchronized (LOCK) {
            try {
                if (enable) {
                    PowerManager.WakeLock lock = wakeLock;
                    if (lock == null) {
                        lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                        // Not reference-counted, so repeated enables do not stack and one release
                        // drops the lock. acquire() has no timeout and holds until a disable
                        // arrives.
                        lock.setReferenceCounted(false);
                        wakeLock = lock;
                    }
                    lock.acquire();
                    Log.i(TAG, "acquire ok");
                } else {
                    PowerManager.WakeLock lock = wakeLock;
                    if (lock != null) lock.release();
                    // Cleared so the next enable builds a fresh lock.
                    wakeLock = null;
                    Log.i(TAG, "release ok");
                }
            } catch (Exception e) {
                // Failures are logged and swallowed; the field keeps whatever state it reached.
                Log.w(TAG, "toggle failed enable=" + enable, e);
            }
        }
    }
}
