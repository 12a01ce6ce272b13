/*
 * Speaks one text per start. onCreate starts the text-to-speech engine, and onStartCommand waits
 * on a worker thread until onInit reports the engine status, then speaks the text in the device's
 * default language. When the engine reports the utterance done, the service stops itself, and
 * onDestroy shuts the engine down.
 */
package com.valdatix.atl.mobile.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

/**
 * Service that speaks the text passed in the start intent via text to speech.
 */
public class TTS extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {

	private TextToSpeech mTts;

	private String spokenText;

	private boolean soundOn = false;

	// 99 marks that the engine has not finished initialising yet
	private volatile int status = 99;

	@Override
	public void onCreate() {
		this.mTts = new TextToSpeech(this,this);
		this.mTts.setOnUtteranceCompletedListener(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Restarts under START_STICKY can deliver a null intent, which is ignored.
		if (intent != null) {

			spokenText = intent.getStringExtra("TXT");
			soundOn = intent.getBooleanExtra("SOUNDON", false);

			new Thread(new Runnable(){
				@Override
				public void run() {
					// Polls every 100 ms because onInit may arrive after onStartCommand; a failure
					// status ends the wait, and then nothing is spoken.
					while(status == 99) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {}
					}
					if (status == TextToSpeech.SUCCESS) {
						int result = mTts.setLanguage(Locale.getDefault());
						if (result != TextToSpeech.LANG_MISSING_DATA
								&& result != TextToSpeech.LANG_NOT_SUPPORTED) {
							HashMap<String, String> params = new HashMap<String, String>();
							// The id makes the engine report the end of the text to onUtteranceCompleted.
							params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TTS");
							if(soundOn) {
								AudioManager am = (AudioManager)TTS.this.getSystemService(Context.AUDIO_SERVICE);

								// Sets the alarm stream to half its maximum, rounded down by
								// integer division (7 gives 3), and plays the text on that stream;
								// otherwise the ring stream is used at its current volume.
								int halfMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)/2;
								am.setStreamVolume(AudioManager.STREAM_ALARM, halfMaxVolume, 0);
								params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, ""+AudioManager.STREAM_ALARM);
							} else {
								params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, ""+AudioManager.STREAM_RING);
							}
							// QUEUE_FLUSH drops any text still queued from an earlier start.
							mTts.speak(spokenText, TextToSpeech.QUEUE_FLUSH, params);
						}
					}
				}
			}).start();
		}
		
		return START_STICKY;
	}

	@Override
	public void onInit(int status) {
		this.status = status;
	}

	@Override
	public void onUtteranceCompleted(String uttId) {
		stopSelf();
	}

	@Override
	public void onDestroy() {
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
