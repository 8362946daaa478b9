/*
 * Robolectric tests for an alert receiver that vibrates once and then either speaks the "text"
 * extra through TextToSpeech or loops the notification sound. Speech uses Simplified Chinese when
 * that language is available and the default locale otherwise. The receiver holds its broadcast
 * open until speech ends, fails or times out. Setup makes the notification sound playable and
 * records every MediaPlayer created. Each test sends the broadcast first, then delivers the
 * engine's init callback by hand through initTts.
 */
package com.ralvitec.apos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RiderAlertReceiverTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled in creation order by the create listener set in setup, so the last element is the
   * newest tone; tests clear it between alerts.
   */
  private final List<MediaPlayer> players = new ArrayList<>();

  @Before
  public void soundIsAvailable() {
    // Gives the default notification sound a 1000 ms duration and no preparation delay, so a
    // player built on it can prepare and play.
    ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
        new ShadowMediaPlayer.MediaInfo(1000, 0));
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
    // Runs for each MediaPlayer the code under test builds.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
  }

  private void send(String text) {
    Intent intent = new Intent(app, RiderAlertReceiver.class);
    // The extra is left out entirely for null, which covers the missing-text case apart from blank
    // text.
    if (text != null) intent.putExtra("text", text);
    app.sendBroadcast(intent);
    // Idling runs onReceive and everything it posted without delay before the test asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Whether the broadcast that the manifest's receiver took async has been finished. */
  private boolean finished() {
    // Finds the receiver registered from the manifest and checks the future behind its original
    // pending result, which completes once the receiver finishes the result it took; only the
    // first match is checked.
    for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
      BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
      if (receiver instanceof RiderAlertReceiver) {
        ShadowBroadcastPendingResult result =
            Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
        return result.getFuture().isDone();
      }
    }
    // A missing registration fails loudly instead of reading as "not finished".
    throw new AssertionError("the manifest registered no RiderAlertReceiver");
  }

  private void assertVibratedOnce() {
    Vibrator vibrator =
        ((VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
    // The pattern is a 0 ms delay, 250 ms on, 150 ms off and 250 ms on, which gives two pulses; a
    // repeat of -1 plays it once.
    assertArrayEquals(new long[] {0L, 250L, 150L, 250L}, shadowOf(vibrator).getPattern());
    assertEquals(-1, shadowOf(vibrator).getRepeat());
  }

  private boolean toneLooping() {
    // This throws if no player was created, so it is only called where a tone is expected.
    MediaPlayer player = players.get(players.size() - 1);
    return player.isPlaying() && player.isLooping();
  }

  private static ShadowTextToSpeech initTts(int status) {
    // The engine never reports init on its own here, so calling the listener with status stands in
    // for init completing.
    ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    tts.getOnInitListener().onInit(status);
    return tts;
  }

  @Test
  public void textIsSpokenTrimmedInChineseAfterVibratingAndFinishesWhenDone() {
    ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
    // Leading and trailing spaces must be trimmed before speaking.
    send(" 新订单 ");
    assertVibratedOnce();
    // Nothing has been spoken yet because init has not been delivered.
    assertFalse(finished());

    ShadowTextToSpeech tts = initTts(TextToSpeech.SUCCESS);
    assertEquals("新订单", tts.getLastSpokenText());
    assertEquals(Locale.SIMPLIFIED_CHINESE, tts.getCurrentLanguage());
    // The engine reports onStart, then onDone, on the main looper.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(finished());
    assertTrue(tts.isStopped());
    assertTrue(tts.isShutdown());
    // An empty list means no tone was started when speech succeeded.
    assertTrue(players.isEmpty());
    // The timeout was removed; a late error finishes nothing again.
    tts.getUtteranceProgressListener().onError("late");
    // Runs the clock to the eight-second deadline; with no assertion after it, the test only
    // checks that neither the late error nor the deadline throws.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
  }

  @Test
  public void withoutChineseTheDefaultLocaleSpeaksAndAnErrorFinishes() {
    send("order");
    ShadowTextToSpeech tts = initTts(TextToSpeech.SUCCESS);
    assertEquals(Locale.getDefault(), tts.getCurrentLanguage());
    // An utterance error finishes the broadcast without falling back to the tone.
    tts.getUtteranceProgressListener().onError("id");
    assertTrue(finished());
    assertTrue(tts.isShutdown());
    assertTrue(players.isEmpty());
  }

  @Test
  public void withoutAnInitCallbackTheBroadcastFinishesAfterEightSeconds() {
    send("order");
    // 7999 ms is not enough; the next millisecond reaches the 8000 ms deadline.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7999));
    assertFalse(finished());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertTrue(finished());
    ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    assertTrue(tts.isShutdown());
    // An init that arrives after the timeout does nothing.
    tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertNull(tts.getLastSpokenText());
  }

  @Test
  public void aFailedInitOrSpeakSoundsTheToneAndFinishes() {
    send("order");
    // A failed init plays the tone and finishes at once.
    initTts(TextToSpeech.ERROR);
    assertTrue(finished());
    assertTrue(toneLooping());

    // Clearing the list makes toneLooping read the second alert's player.
    players.clear();
    send("order");
    TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // Shutting the engine down first makes the speak call fail even though init then reports
    // success.
    engine.shutdown();
    initTts(TextToSpeech.SUCCESS);
    assertTrue(finished());
    assertTrue(toneLooping());
  }

  @Test
  public void blankOrMissingTextVibratesAndLoopsTheNotificationSound() {
    // A space, an ideographic space (U+3000) and a space still count as blank text, so no speech
    // engine is created.
    send(" \u3000 ");
    assertVibratedOnce();
    assertTrue(toneLooping());
    assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

    // The first tone is kept so the test can check that the next alert stopped it.
    MediaPlayer first = players.get(players.size() - 1);
    players.clear();
    send(null);
    assertTrue(toneLooping());
    // The next alert stops the earlier tone, so the two don't sound together.
    assertFalse(first.isPlaying());
    assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
  }
}
