/*
 * Tests the TTS service, which is started with the text in "TXT" and speaks it once the speech
 * engine reports a successful init. With "SOUNDON" true it speaks on the alarm stream and sets
 * that stream to half its maximum volume; in each case it stops itself once the text has been
 * spoken. Before the service is started, each test registers the default locale with
 * ShadowTextToSpeech, so the shadow engine reports that language as available.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.valdatix.atl.mobile.service.TTS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

public class TTSTest extends AppTestBase {

    @Test
    public void speaksTheTextItIsStartedWithLoudOnTheAlarmStream() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        Intent start = new Intent(app, TTS.class).putExtra("TXT", "Starke Blitzaktivität in 3 km").putExtra("SOUNDON", true);

        // create runs onCreate, then startCommand(0, 1) delivers the intent with no flags and
        // start id 1.
        Robolectric.buildService(TTS.class, start).create().startCommand(0, 1);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine never finishes its init by itself, so the test calls onInit with
        // SUCCESS, and only then can the service speak.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idleUntil(() -> tts.getLastSpokenText() != null);

        assertEquals("Starke Blitzaktivität in 3 km", tts.getLastSpokenText());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Integer division: with a maximum of 7, for example, the alarm volume is expected to be
        // 3.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(AudioManager.STREAM_ALARM, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
    }

    @Test
    public void stopsItselfOnceTheTextIsSpoken() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        Intent start = new Intent(app, TTS.class).putExtra("TXT", "Regen gemeldet");

        TTS service = Robolectric.buildService(TTS.class, start).create().startCommand(0, 1).get();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // This intent has no "SOUNDON"; the test only waits for the service to stop itself after
        // speaking.
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
    }
}
