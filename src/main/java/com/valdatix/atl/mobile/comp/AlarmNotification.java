/*
 * Turns one triggered alarm and the weather record that matched it into a user alert.
 * fireNotification first derives a compass direction from the stored user location and the
 * record's coordinates, and an intensity word from the record's count. It fills both into the
 * title and text templates, then posts a notification with a radar picture drawn by the widget
 * helper. Vibration, sound, a camera-flash blink and spoken text are each added only when the
 * alarm enables them. Every call posts under the same notification id, so a new alarm replaces one
 * still shown.
 */
package com.valdatix.atl.mobile.comp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.valdatix.atl.mobile.GMapActivity;
import com.valdatix.atl.mobile.R;
import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.pojo.Alarm;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;
import com.valdatix.atl.mobile.service.TTS;
import com.valdatix.atl.mobile.util.Constants;
import com.valdatix.atl.mobile.util.WeatherHelper;
import com.valdatix.atl.mobile.widget.WidgetFunctionProvider;

import java.util.Locale;

/**
 * Builds and fires the alarm notification
 * 
 */
public class AlarmNotification implements Constants {

	private Context ctx;
	private Alarm alert;
	private Weatherbase wb;
	private SettingsDatabase settings;
	private WeatherHelper weatherIconHelper;
	private WidgetFunctionProvider functionProvider;

	// Bitmap attributes
	private static final int SIZE_W = 640;
	private static final int SIZE_H = 640;
	/**
	 * Text size and radar diameter passed to the widget helper together with the 640 by 640 bitmap
	 * size.
	 */
	static final int TEXT_SIZE = 28;
	static final float RADAR_SIZE = 312;

	/**
	 * create
	 * 
	 * @param ctx
	 * @param alarm
	 * @param wb
	 */
	public AlarmNotification(Context ctx, Alarm alarm, Weatherbase wb) {
		this.ctx = ctx;
		this.alert = alarm;
		this.wb = wb;

		weatherIconHelper = new WeatherHelper(ctx);
		settings = SettingsDatabase.getInstance(ctx);
		functionProvider = new WidgetFunctionProvider(ctx);
	}

	/**
	 * fires all notifications
	 */
	public void fireNotification() {
		// Direction and intensity are computed once and shared by the title, text, ticker,
		// big-picture summary and speech, so all of them agree.
		String direction = getDirection();
		String intensity = this.getIntensity();
		String title = getTitle(intensity, direction);
		String text = getText(intensity, direction);

		// create the notification builder
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				ctx);

		mBuilder.setContentTitle(title);
		mBuilder.setSmallIcon(this.getIcon());
		mBuilder.setContentText(Html.fromHtml(text));

		// setAutoCancel is called twice and the later call with true is the one that takes effect,
		// so tapping the notification both opens the map and removes it.
		mBuilder.setOnlyAlertOnce(false);
		mBuilder.setAutoCancel(false);
		// The LED blinks 250 ms on and 1000 ms off.
		mBuilder.setLights(Color.parseColor("#0000FF"), 250, 1000);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setTicker(text);
		mBuilder.setUsesChronometer(true);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(PendingIntent.getActivity(ctx, 0, new Intent(
				ctx, GMapActivity.class), 0));

		// vibration
		if (this.alert.isAlertVib()) {
			// The first entry is the wait before vibrating, then on and off times alternate:
			// pulses grow from 100 to 400 ms and shrink back to 100, each followed by a 200 ms
			// gap.
			long[] pattern = { 0, 100, 200, 200, 200, 300, 200, 400, 200, 300,
					200, 200, 200, 100 };
			mBuilder.setVibrate(pattern);
		}
		// sound
		if (alert.isAlertSound()) {
			// The always-on flag routes the sound to the alarm stream, whose volume is separate
			// from the ringer's. The same flag is also handed to the speech service.
			if (this.alert.isAlertSoundAllwaysOn()) {
				mBuilder.setSound(weatherIconHelper.getSound(alert
						.getWeatherType()), AudioManager.STREAM_ALARM);
			} else {
				mBuilder.setSound(weatherIconHelper.getSound(alert
						.getWeatherType()), AudioManager.STREAM_RING);
			}
		}

		// style
		NotificationCompat.BigPictureStyle pic = new NotificationCompat.BigPictureStyle();
		pic.bigPicture(this.createRadar());
		pic.setBigContentTitle(title);
		pic.setSummaryText(text);
		mBuilder.setStyle(pic);

		// fire the notification
		NotificationManager mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(1, mBuilder.build());

		// LED
		if (this.alert.isAlertLED()) {
			// Runs after notify and on its own thread, so the five-second blink does not delay the
			// notification.
			this.runLEDAlert();
		}

		// speech
		if (this.alert.isAlertSpeech()) {
			// Title and text are joined as two sentences. Speech and the ticker get the raw text;
			// only the content text is rendered through Html.fromHtml.
			String spokentext = title + ". " + text;
			Intent intent = new Intent(ctx, TTS.class);
			intent.putExtra("TXT", spokentext);
			intent.putExtra("SOUNDON", alert.isAlertSoundAllwaysOn());
			ctx.startService(intent);
		}
	}

	/**
	 * creates a radar
	 * 
	 * @return
	 */
	private Bitmap createRadar() {
		// Draws on a fresh ARGB bitmap in three steps: clear it, draw the radar frame, then draw
		// the content for the alarm's radius. Each step paints over the previous one, so the order
		// matters.
		Bitmap b = Bitmap.createBitmap(SIZE_W, SIZE_H, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		functionProvider.resetCanvas(canvas);
		functionProvider.drawRadar(canvas, TEXT_SIZE, SIZE_W, SIZE_H,
				RADAR_SIZE);
		functionProvider.drawRadarContent(canvas, alert.getRadius(), TEXT_SIZE,
				SIZE_W, SIZE_H, RADAR_SIZE);

		return b;
	}

	/**
	 * LED alarm show
	 */
	private void runLEDAlert() {
		// Blinks the camera torch five times, 500 ms on and 500 ms off, on a background thread
		// because of the sleeps. Camera errors arrive as RuntimeException; both catch blocks
		// release the camera if it was opened.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Camera mycam = null;
				try {
					mycam = Camera.open();
					Camera.Parameters p = mycam.getParameters();
					p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					mycam.setParameters(p);
					Thread.sleep(500);
					p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mycam.setParameters(p);
					Thread.sleep(500);
					p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					mycam.setParameters(p);
					Thread.sleep(500);
					p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mycam.setParameters(p);
					Thread.sleep(500);
					p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					mycam.setParameters(p);
					Thread.sleep(500);
					p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mycam.setParameters(p);
					Thread.sleep(500);
					p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					mycam.setParameters(p);
					Thread.sleep(500);
					p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mycam.setParameters(p);
					Thread.sleep(500);
					p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					mycam.setParameters(p);
					Thread.sleep(500);
					p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mycam.setParameters(p);
					mycam.release();
				} catch (InterruptedException e) {
					if (mycam != null) {
						mycam.release();
					}
				} catch (RuntimeException e) {
					if (mycam != null) {
						mycam.release();
					}
				}
			}
		});
		t.start();
	}

	/**
	 * creates the notification title
	 * 
	 * @param intensity
	 * @param direction
	 * @return
	 */
	private String getTitle(String intensity, String direction) {
		String name;
		// weather type 1 is a flash alarm
		if (this.alert.getWeatherType() != WEATHER_TYPE_FLASH) {
			name = this.alert.getName();
		} else {
			String title = ctx.getResources()
					.getString(R.string.flash_alarm_title);

			// The distance is rounded to a whole number. Then the first character is upper-cased
			// in the default locale, so a title beginning with a filled-in lowercase word starts
			// with a capital.
			title = title.replace("{distance}", "" + Math.round(wb.getDistance()))
					.replace("{intensity}", intensity).replace("{compass}", direction);
			String first = title.substring(0, 1);
			first = first.toUpperCase(Locale.getDefault());
			name = first + title.substring(1);
		}
		return name;
	}

	/**
	 * create the notification text
	 * 
	 * @param intensity
	 * @param direction
	 * @return
	 */
	private String getText(String intensity, String direction) {
		// Flash alarms keep the flash text; other types choose the plural or singular text by the
		// alarm's weather count.
		String text = ctx.getResources().getString(R.string.flash_alarm_text);
		// weather type 1 is a flash alarm
		if (this.alert.getWeatherType() != WEATHER_TYPE_FLASH) {
			if (this.alert.getWeatherCount() > 0) {
				text = ctx.getResources().getString(
						R.string.weather_alarm_text_plural);
			} else {
				text = ctx.getResources().getString(
						R.string.weather_alarm_text_singular);
			}
		}

		text = text.replace("{distance}", "" + Math.round(wb.getDistance()))
				.replace("{intensity}", intensity).replace("{compass}", direction);
		// {count} is replaced by weatherCount + 1. For example, a count of 2 selects the plural
		// text and shows 3, while a count of 0 selects the singular text and shows 1.
		text = text.replace("{count}", "" + (this.alert.getWeatherCount() + 1));
		text = text.replace("{weather}",
				weatherIconHelper.getText(this.alert.getWeatherType()));
		return text;
	}

	/**
	 * returns the icon for the current alarm: rain for types 256 and 32, snow
	 * for 512, flash for all others
	 * 
	 * @return
	 */
	private int getIcon() {
		int i = R.drawable.rain_32;
		if (this.alert.getWeatherType() != WEATHER_TYPE_RAIN) {
			if (this.alert.getWeatherType() == WEATHER_TYPE_SNOW) {
				i = R.drawable.snow_32;
			} else if (this.alert.getWeatherType() != WEATHER_TYPE_STORMY) {
				i = R.drawable.flash_32;
			}
		}
		return i;
	}

	/**
	 * returns the string that predicts the itensity of the weather flash or the
	 * whole storm system
	 * 
	 * @return
	 */
	private String getIntensity() {
		// Thresholds are checked from the heaviest down. A count at or above STORM_ITENSITY_HARD
		// is heavy, one from STORM_ITENSITY_MEDIUM up to below it is medium, and anything smaller
		// is light.
		int count = wb.getCount();
		String intensity = ctx.getResources().getString(
				R.string.intensity_light);
		if (count >= STORM_ITENSITY_HARD) {
			intensity = ctx.getResources().getString(R.string.intensity_heavy);
		} else if (count >= STORM_ITENSITY_MEDIUM) {
			intensity = ctx.getResources().getString(R.string.intensity_medium);
		}
		return intensity;
	}

	/**
	 * returns the direction
	 * 
	 * @return
	 */
	private String getDirection() {
		// The record's X is taken as longitude and its Y as latitude.
		double lon_alarm = this.wb.getX();
		double lat_alarm = this.wb.getY();

		double lon_loc = this.settings.getLocation().getLongitude();
		double lat_loc = this.settings.getLocation().getLatitude();

		// Differences are user minus record. A negative latitude difference means the record lies
		// further north; a positive longitude difference means it lies further west.
		double diffLong = (lon_loc - lon_alarm);
		double diffLat = (lat_loc - lat_alarm);

		// Ratio of east-west to north-south offset. The 0.01 added to the divisor keeps it finite
		// when both points share a latitude: for example, |dLon| 0.2 with dLat 0 gives 20, a pure
		// west or east case.
		double rate = Math.abs(diffLong) / (0.01 + Math.abs(diffLat));

		boolean nord = false;
		if (diffLat < 0) {
			nord = true;
		}
		boolean west = false;
		if (diffLong > 0) {
			west = true;
		}

		String direction = "unbekannter";
		// A ratio between 0.5 and 1.5 counts as diagonal. E.g. both differences at -0.1 give about
		// 0.91, north and not west, so compass_no.
		if (rate >= 0.5 && rate <= 1.5) {
			if (nord && west) {
				direction = ctx.getResources().getString(R.string.compass_nw);
			} else if (nord && !west) {
				direction = ctx.getResources().getString(R.string.compass_no);
			} else if (!nord && west) {
				direction = ctx.getResources().getString(R.string.compass_sw);
			} else if (!nord && !west) {
				direction = ctx.getResources().getString(R.string.compass_so);
			}
		} else if (Math.abs(diffLat) > Math.abs(diffLong)) {
			if (nord) {
				direction = ctx.getResources().getString(R.string.compass_n);
			} else {
				direction = ctx.getResources().getString(R.string.compass_s);
			}
		} else {
			if (west) {
				direction = ctx.getResources().getString(R.string.compass_w);
			} else {
				direction = ctx.getResources().getString(R.string.compass_o);
			}
		}
		return direction;
	}
}
