/*
 * Alerts the user when a broadcast arrives, and always vibrates first. If the intent's "text"
 * extra is missing or blank, it plays the default notification sound, or the ringtone if there is
 * none. Otherwise it speaks the text with TextToSpeech and falls back to that sound if TTS fails.
 * For speech the broadcast is kept open with goAsync. It is closed exactly once through
 * finishSpeech, whichever comes first: the utterance finishing, an error, a failed init, or an
 * 8-second timeout on the main looper.
 */
package com.ralvitec.apos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class RiderAlertReceiver extends BroadcastReceiver {
    private static final String TAG = "RiderAlertReceiver";
    private static final String EXTRA_TEXT = "text";
    /**
     * Upper bound on how long the async broadcast stays open. After 8000 ms finishSpeech runs even
     * if speech never started or is still playing.
     */
    private static final long TTS_TIMEOUT_MS = 8000L;

    private static volatile Ringtone currentRingtone;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive action=" + intent.getAction());
        String raw = intent.getStringExtra(EXTRA_TEXT);
        // A null extra counts as empty. Whitespace-only text such as "   " trims to "" and takes
        // the ringtone path.
        String text = raw == null ? "" : trimBlank(raw);

        vibrate(context);

        if (text.isEmpty()) {
            playRingtone(context);
            return;
        }

        // The PendingResult keeps the broadcast alive after onReceive returns, so the TTS
        // callbacks can still run. It must be finished exactly once, which finishSpeech
        // guarantees.
        final PendingResult result = goAsync();
        speak(context, text, result);
    }

    // Strips leading and trailing whitespace, including Unicode space characters.
    private static String trimBlank(String s) {
        int start = 0;
        int end = s.length();
        while (start < end
            && (Character.isWhitespace(s.charAt(start)) || Character.isSpaceChar(s.charAt(start)))) {
            start++;
        }
        // The end > start bound means an all-blank string leaves start == end, so the method
        // returns "".
        while (end > start
            && (Character.isWhitespace(s.charAt(end - 1)) || Character.isSpaceChar(s.charAt(end - 1)))) {
            end--;
        }
        return s.substring(start, end);
    }

    private void vibrate(Context context) {
        try {
            Vibrator vibrator;
            // From API 31 the vibrator comes from VibratorManager. Older versions use
            // VIBRATOR_SERVICE. Any missing service yields null, and the method then returns
            // silently.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Object service = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                VibratorManager manager = service instanceof VibratorManager
                    ? (VibratorManager) service
                    : null;
                vibrator = manager == null ? null : manager.getDefaultVibrator();
            } else {
                Object service = context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator = service instanceof Vibrator ? (Vibrator) service : null;
            }
            if (vibrator == null || !vibrator.hasVibrator()) return;

            // Wait 0 ms, buzz 250 ms, pause 150 ms, buzz 250 ms: 650 ms in all. A repeat index of
            // -1 plays the pattern once.
            long[] pattern = new long[]{0L, 250L, 150L, 250L};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                vibrator.vibrate(pattern, -1);
            }
        } catch (Exception e) {
            Log.w(TAG, "vibrate failed", e);
        }
    }

    private void playRingtone(Context context) {
        try {
            // Falls back from the notification sound to the ringtone. If neither is set, nothing
            // plays.
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (uri == null) {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
            if (uri == null) return;

            Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
            if (ringtone == null) return;
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            // setLooping exists only from API 28. There the sound repeats until stopped; on
            // earlier versions it plays once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.setLooping(true);
            }

            // Kept in a static volatile field so the reference outlives this receiver instance and
            // the next alert stops this sound before its own plays.
            Ringtone previous = currentRingtone;
            if (previous != null) previous.stop();
            currentRingtone = ringtone;
            ringtone.play();
        } catch (Exception e) {
            Log.w(TAG, "play ringtone failed", e);
        }
    }

    private void speak(Context context, String text, PendingResult result) {
        // finished is shared by every completion path so the broadcast ends only once. holder lets
        // the init callback, which runs after construction, reach the TextToSpeech instance.
        AtomicBoolean finished = new AtomicBoolean(false);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        AtomicReference<TextToSpeech> holder = new AtomicReference<>();

        // The timeout is posted before TTS is created, so the broadcast is finished even if init
        // never calls back. finishSpeech removes it on the normal paths.
        mainHandler.postDelayed(() -> finishSpeech(finished, mainHandler, holder, result), TTS_TIMEOUT_MS);

        try {
            Context appContext = context.getApplicationContext();
            holder.set(new TextToSpeech(appContext, status -> {
                // Init arriving after the timeout already finished everything is ignored.
                if (finished.get()) return;
                if (status != TextToSpeech.SUCCESS) {
                    Log.w(TAG, "TTS init failed status=" + status);
                    playRingtone(context);
                    finishSpeech(finished, mainHandler, holder, result);
                    return;
                }

                TextToSpeech tts = holder.get();
                // Guards against the callback running before the constructor's result was stored
                // in holder.
                if (tts == null) {
                    finishSpeech(finished, mainHandler, holder, result);
                    return;
                }

                // Prefers Simplified Chinese. If it is unsupported or its data is missing, the
                // device locale is used instead, and that second result is not checked.
                int langResult = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                if (langResult == TextToSpeech.LANG_NOT_SUPPORTED
                    || langResult == TextToSpeech.LANG_MISSING_DATA) {
                    Log.w(TAG, "TTS zh-CN unavailable, fallback to default locale");
                    tts.setLanguage(Locale.getDefault());
                }

                // onDone and onError both close the broadcast. Whichever fires first wins, through
                // the compareAndSet in finishSpeech.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        finishSpeech(finished, mainHandler, holder, result);
                    }

                    @Override
                    public void onError(String utteranceId) {
                        finishSpeech(finished, mainHandler, holder, result);
                    }
                });

                // QUEUE_ADD appends to any queued speech. The time-based utterance id gives the
                // progress listener a non-null id to report.
                int speakResult = tts.speak(
                    text,
                    TextToSpeech.QUEUE_ADD,
                    null,
                    "rider-alert-" + System.currentTimeMillis()
                );
                // A failed speak call means no onDone or onError will come, so the code sounds the
                // ringtone and finishes at once.
                if (speakResult != TextToSpeech.SUCCESS) {
                    Log.w(TAG, "TTS speak failed result=" + speakResult);
                    playRingtone(context);
                    finishSpeech(finished, mainHandler, holder, result);
                }
            }));
        } catch (Exception e) {
            Log.w(TAG, "TTS failed", e);
            playRingtone(context);
            finishSpeech(finished, mainHandler, holder, result);
        }
    }

    private static void finishSpeech(
        AtomicBoolean finished,
        Handler mainHandler,
        AtomicReference<TextToSpeech> holder,
        PendingResult result
    ) {
        // Only the first caller passes. Later calls from the timeout, the listener or a failure
        // path return here, so result.finish() runs once.
        if (!finished.compareAndSet(false, true)) return;

        // A null token clears every pending callback. The handler is created fresh per speak call,
        // so only this call's timeout is removed.
        mainHandler.removeCallbacksAndMessages(null);
        // stop and shutdown sit in separate try blocks so a failing stop still allows shutdown,
        // and neither can block result.finish().
        try {
            TextToSpeech tts = holder.get();
            if (tts != null) tts.stop();
        } catch (Exception ignored) {
        }
        try {
            TextToSpeech tts = holder.get();
            if (tts != null) tts.shutdown();
        } catch (Exception ignored) {
        }
        result.finish();
    }
}
