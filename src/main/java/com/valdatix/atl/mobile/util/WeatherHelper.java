/*
 * Turns a Weatherbase record into map graphics, colours, sounds and labels, using the type
 * constants inherited from Constants and the record's isTypeInCode test. drawWeather paints
 * layered icons centred on a point of a caller's canvas, and createWeather paints the same layers
 * into a new square bitmap. Both parse the record the same way, then call a per-layer painter that
 * fetches its image through getBitmap. getBitmap picks a day or night drawable through isDay and
 * the two id tables, and keeps each decoded image in a map shared by all callers of one helper
 * instance.
 */
package com.valdatix.atl.mobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;

import com.valdatix.atl.mobile.R;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * WeatherHelper is with utility functions about weather data 
 *
 */
public class WeatherHelper implements Constants {
	
	/**
	 * Decoded images keyed by day or night, image size and type; entries are added and never
	 * removed, so each image is decoded once for the life of this helper.
	 */
	private Map<String, Bitmap> cache;
	/**
	 * Supplies the package name and resources for decoding images, building sound URIs and loading
	 * strings.
	 */
	private Context ctx;
	
	public WeatherHelper(Context ctx){
		this.cache = new ConcurrentHashMap<String, Bitmap>();
		this.ctx = ctx;
	}
	
	/**
	 * Treats an hour as daytime when it lies in a month-dependent window [start, end) on a
	 * calendar in the device's default time zone; for example 15 July at 21:30 gives month 6,
	 * window 5 to 22, hour 21, so it counts as day, while 22:00 would count as night.
	 */
	private boolean isDay(long time){
		GregorianCalendar greg = new GregorianCalendar(Locale.GERMANY);
		greg.setTimeInMillis(time);
		int start = 7;
		int end = 20;
		switch (greg.get(Calendar.MONTH)) {
		case 0:
			start = 9;
			end = 17;
			break;
		case 1:
			start = 8;
			end = 18;
			break;
		case 2:
			start = 7;
			end = 19;
			break;
		case 3:
			start = 6;
			end = 20;
			break;
		case 4:
			start = 5;
			end = 21;
			break;
		case 5:
			start = 5;
			end = 22;
			break;
		case 6:
			start = 5;
			end = 22;
			break;
		case 7:
			start = 6;
			end = 21;
			break;
		case 8:
			start = 7;
			end = 20;
			break;
		case 9:
			start = 8;
			end = 19;
			break;
		case 10:
			start = 8;
			end = 17;
			break;
		case 11:
			start = 8;
			end = 17;
			break;
		default:
			break;
		}
		return (greg.get(Calendar.HOUR_OF_DAY) < end) && (greg.get(Calendar.HOUR_OF_DAY) >=start);
	}
	
	/**
	 * Draw flash on canvas
	 * @param weather
	 * @param canvas
	 * @param p
	 * @param distance
	 * @param time
	 * @param widget
	 */
	public void drawFlash(Weatherbase weather, Canvas canvas, Point p,
			float distance, long time, boolean widget) {
		// Elapsed whole minutes since the record's time, truncated by integer division; 25.9
		// minutes gives 25, which selects C_3, and a record time after the given time gives a
		// negative value that selects C_1.
		long minutes = ((time - weather.getTime()) / 1000) / 60;
		Paint paint = new Paint();
		paint.setTextSize(20);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAlpha(200);
		paint.setStrokeWidth(3);
		if (minutes <= 10) {
			paint.setColor(C_1);
		} else if (minutes <= 20) {
			paint.setColor(C_2);
		} else if (minutes <= 30) {
			paint.setColor(C_3);
		} else if (minutes <= 45) {
			paint.setColor(C_4);
		} else if (minutes <= 60) {
			paint.setColor(C_5);
		} else {
			paint.setColor(C_6);
		}
		// Draws a filled dot of radius 7 pixels at the point, with alpha 200 applied before the
		// colour is set.
		canvas.drawCircle(p.x, p.y, 7, paint);
	}


	/**
	 * Returns a new imageSize by imageSize bitmap with the record's layers drawn from the origin.
	 * The layers and their order match drawWeather.
	 */
	public Bitmap createWeather(Weatherbase weather, int alpha, long time, int imageSize, boolean overlay){
		// A danger record always draws the large images, and the star is never added.
		if (weather.isTypeInCode(WEATHER_TYPE_DANGER)) {
			overlay = true;
		}
		// ARGB_4444 keeps transparency, so layers drawn later blend over earlier ones.
		Bitmap bitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
    	
		// parsing weather data
		int mainWeather = 0;
		int subWeather = 0;
		int subWeatherBase = 0;
		boolean show_fog = weather.isTypeInCode(WEATHER_TYPE_FOG);
		boolean show_storm = weather.isTypeInCode(WEATHER_TYPE_STORMY);
		boolean show_star = false;				
		// A star marker is shown when the record carries non-empty info text or a temperature
		// other than WEATHER_NO_TEMP.
		if ((weather.getInfotext() != null && !"".equals(weather.getInfotext())) || weather.getTemperature() != WEATHER_NO_TEMP ){
			show_star = true;
		}
		// At most one main layer is chosen: full cloud beats cloudy, and cloudy beats clear.
		if (weather.isTypeInCode(WEATHER_TYPE_CLOUDY_FULL)){
			mainWeather = WEATHER_TYPE_CLOUDY_FULL;
		} else if (weather.isTypeInCode(WEATHER_TYPE_CLOUDY)){
			mainWeather = WEATHER_TYPE_CLOUDY;
		} else if (weather.isTypeInCode(WEATHER_TYPE_CLEAR)){
			mainWeather = WEATHER_TYPE_CLEAR;
		}
		// At most one precipitation layer is chosen, in the priority thunderstorm, ice, snow,
		// hail, rain. Ice combined with snow, hail or rain, and snow combined with rain, keep the
		// lesser type as a base drawn underneath; for example ice plus rain gives subWeatherBase
		// ICE and subWeather RAIN.
		if (weather.isTypeInCode(WEATHER_TYPE_THUNDERSTORM)){
			subWeather = WEATHER_TYPE_THUNDERSTORM;
			subWeatherBase = 0;
		} else if (weather.isTypeInCode(WEATHER_TYPE_ICE)){
			subWeather = WEATHER_TYPE_ICE;	
			subWeatherBase = 0;
			if (weather.isTypeInCode(WEATHER_TYPE_SNOW)){
				subWeatherBase = WEATHER_TYPE_ICE;
				subWeather = WEATHER_TYPE_SNOW;
			} else if (weather.isTypeInCode(WEATHER_TYPE_HAIL)){
				subWeatherBase = WEATHER_TYPE_ICE;
				subWeather = WEATHER_TYPE_HAIL;
			} else if (weather.isTypeInCode(WEATHER_TYPE_RAIN)){
				subWeatherBase = WEATHER_TYPE_ICE;
				subWeather = WEATHER_TYPE_RAIN;
			}
		} else if (weather.isTypeInCode(WEATHER_TYPE_SNOW)){
			subWeather = WEATHER_TYPE_SNOW;	
			subWeatherBase = 0;
			if (weather.isTypeInCode(WEATHER_TYPE_RAIN)){
				subWeather = WEATHER_TYPE_RAIN;
				subWeatherBase = WEATHER_TYPE_SNOW;
			}
		} else if (weather.isTypeInCode(WEATHER_TYPE_HAIL)){
			subWeather = WEATHER_TYPE_HAIL;
		} else if (weather.isTypeInCode(WEATHER_TYPE_RAIN)){
			subWeather = WEATHER_TYPE_RAIN;
		}		
		// Draw first background
		if (subWeather == 0){
			if (mainWeather != 0){
				createWeatherBitmap(canvas, mainWeather, time, imageSize, alpha, show_star, false, overlay);
			}
			if (show_storm){
				createWeatherBitmap(canvas, WEATHER_TYPE_STORMY, time, imageSize, alpha, show_star, false, overlay);
			} else if (show_fog){
				createWeatherBitmap(canvas, WEATHER_TYPE_FOG, time, imageSize, alpha, show_star, false, overlay);
			}
		} else {
			// Ice alone and thunderstorm are drawn as the only layer, so any main, storm or fog
			// layer is skipped.
			if (subWeather == WEATHER_TYPE_ICE || subWeather == WEATHER_TYPE_THUNDERSTORM){
				createWeatherBitmap(canvas, subWeather, time, imageSize, alpha, show_star, false, overlay);
			} else {
				// A clear main layer goes under the precipitation; otherwise the base layer, if
				// any, is used, so a clear sky hides the base layer.
				if (mainWeather == WEATHER_TYPE_CLEAR){
					createWeatherBitmap(canvas, mainWeather, time, imageSize, alpha, show_star, false, overlay);
				} else if (subWeatherBase != 0){
					createWeatherBitmap(canvas, subWeatherBase, time, imageSize, alpha, show_star, false, overlay);
				}
				createWeatherBitmap(canvas, subWeather, time, imageSize, alpha, show_star, false, overlay);		
				if (show_storm){
					// add storm
					createWeatherBitmap(canvas, WEATHER_TYPE_STORMY, time, imageSize, alpha, show_star, false, overlay);
				}
			}
		}
		if (weather.isTypeInCode(WEATHER_TYPE_IMAGE)){
			createWeatherBitmap(canvas, WEATHER_TYPE_IMAGE, time, imageSize, alpha, show_star, false, overlay);
		}
		// Draw danger
		if (weather.isTypeInCode(WEATHER_TYPE_DANGER)){
			// The danger badge is drawn at half size with full set, which moves it into the
			// lower-right quarter of the bitmap.
			createWeatherBitmap(canvas, WEATHER_TYPE_DANGER, time, imageSize/2, alpha, show_star, true, overlay);
		}
		return bitmap;
	}

	/**
	 * Draws one layer into the bitmap canvas, scaling the image uniformly so its height equals
	 * imageSize; for example a 100 pixel high image and an imageSize of 60 give a scale of 0.6.
	 * The paint only passes alpha to drawBitmap.
	 */
	private void createWeatherBitmap(Canvas canvas, int type, long time, int imageSize, int alpha, boolean show_star, boolean full, boolean overlay) {
		Paint painter = new Paint();
		painter.setColor(Color.RED);
		painter.setStyle(Paint.Style.STROKE);
		painter.setTextSize(30);
		painter.setAlpha(alpha);
		// Small images are used unless overlay is set, which a danger record forces.
		Bitmap bitmap = getBitmap(!overlay, type, time);
		Matrix matrix = new Matrix();		
		if (full){
			float scale = (float) imageSize / bitmap.getHeight();
			matrix.setScale(scale, scale);
			// With full set the scaled image is shifted right and down by its own size; the
			// callers pass half the bitmap size, so it lands in the lower-right quarter.
			matrix.postTranslate(imageSize, imageSize);
		} else {
			float scale = (float) imageSize / bitmap.getHeight();
			matrix.setScale(scale, scale);
		}		
		canvas.drawBitmap(bitmap, matrix, painter);
		// The star is drawn at half this layer's size in its lower-right quarter, and the
		// recursive call passes show_star false so it stops after one level. It is repeated for
		// every layer drawn.
		if (show_star && !overlay){
			createWeatherBitmap(canvas, R.drawable.star, time, imageSize/2, alpha, false, true, overlay);
		}		
	}
	
	/**
	 * Draw a weather 
	 * @param weather
	 * @param canvas
	 * @param alpha
	 * @param p
	 * @param time
	 * @param imageSize
	 * @param overlay
	 */
	public void drawWeather(Weatherbase weather, Canvas canvas, int alpha, Point p, long time, int imageSize, boolean overlay){	
		// use big images if big enough map
		if (canvas.getWidth() * canvas.getHeight() > PIXELCOUNT_BIG_DISPLAY){
			if (imageSize < 70){
				imageSize = 70;
			}
		}
		// A danger record always draws the large images, and the star is never added.
		if (weather.isTypeInCode(WEATHER_TYPE_DANGER)) {
			overlay = true;
		}
		// parsing weather data
		int mainWeather = 0;
		// The parsing below chooses layers by the same rules as in createWeather.
		int subWeather = 0;
		int subWeatherBase = 0;
		boolean show_fog = weather.isTypeInCode(WEATHER_TYPE_FOG);
		boolean show_storm = weather.isTypeInCode(WEATHER_TYPE_STORMY);
		boolean show_star = false;				
		if ((weather.getInfotext() != null && !"".equals(weather.getInfotext())) || weather.getTemperature() != WEATHER_NO_TEMP ){
			show_star = true;
		}
		if (weather.isTypeInCode(WEATHER_TYPE_CLOUDY_FULL)){
			mainWeather = WEATHER_TYPE_CLOUDY_FULL;
		} else if (weather.isTypeInCode(WEATHER_TYPE_CLOUDY)){
			mainWeather = WEATHER_TYPE_CLOUDY;
		} else if (weather.isTypeInCode(WEATHER_TYPE_CLEAR)){
			mainWeather = WEATHER_TYPE_CLEAR;
		}
		if (weather.isTypeInCode(WEATHER_TYPE_THUNDERSTORM)){
			subWeather = WEATHER_TYPE_THUNDERSTORM;
			subWeatherBase = 0;
		} else if (weather.isTypeInCode(WEATHER_TYPE_ICE)){
			subWeather = WEATHER_TYPE_ICE;	
			subWeatherBase = 0;
			if (weather.isTypeInCode(WEATHER_TYPE_SNOW)){
				subWeatherBase = WEATHER_TYPE_ICE;
				subWeather = WEATHER_TYPE_SNOW;
			} else if (weather.isTypeInCode(WEATHER_TYPE_HAIL)){
				subWeatherBase = WEATHER_TYPE_ICE;
				subWeather = WEATHER_TYPE_HAIL;
			} else if (weather.isTypeInCode(WEATHER_TYPE_RAIN)){
				subWeatherBase = WEATHER_TYPE_ICE;
				subWeather = WEATHER_TYPE_RAIN;
			}
		} else if (weather.isTypeInCode(WEATHER_TYPE_SNOW)){
			subWeather = WEATHER_TYPE_SNOW;	
			subWeatherBase = 0;
			if (weather.isTypeInCode(WEATHER_TYPE_RAIN)){
				subWeather = WEATHER_TYPE_RAIN;
				subWeatherBase = WEATHER_TYPE_SNOW;
			}
		} else if (weather.isTypeInCode(WEATHER_TYPE_HAIL)){
			subWeather = WEATHER_TYPE_HAIL;
		} else if (weather.isTypeInCode(WEATHER_TYPE_RAIN)){
			subWeather = WEATHER_TYPE_RAIN;
		}
		
		// Draw first background
		if (subWeather == 0){
			if (mainWeather != 0){
				drawWeatherBitmap(canvas, p, mainWeather, time, imageSize, alpha, show_star, false, overlay);
			}
			if (show_storm){
				drawWeatherBitmap(canvas, p, WEATHER_TYPE_STORMY, time, imageSize, alpha, show_star, false, overlay);
			} else if (show_fog){
				drawWeatherBitmap(canvas, p, WEATHER_TYPE_FOG, time, imageSize, alpha, show_star, false, overlay);
			}
		} else {
			if (subWeather == WEATHER_TYPE_ICE || subWeather == WEATHER_TYPE_THUNDERSTORM){
				drawWeatherBitmap(canvas, p, subWeather, time, imageSize, alpha, show_star, false, overlay);
			} else {
				if (mainWeather == WEATHER_TYPE_CLEAR){
					drawWeatherBitmap(canvas, p, mainWeather, time, imageSize, alpha, show_star, false, overlay);
				} else if (subWeatherBase != 0){
					drawWeatherBitmap(canvas, p, subWeatherBase, time, imageSize, alpha, show_star, false, overlay);
				}
				drawWeatherBitmap(canvas, p, subWeather, time, imageSize, alpha, show_star, false, overlay);		
				if (show_storm){				
					drawWeatherBitmap(canvas, p, WEATHER_TYPE_STORMY, time, imageSize, alpha, show_star, false, overlay);
				}
			}
		}
		if (weather.isTypeInCode(WEATHER_TYPE_IMAGE)){
			drawWeatherBitmap(canvas, p, WEATHER_TYPE_IMAGE, time, imageSize, alpha, show_star, false, overlay);
		}
		// Draw danger
		if (weather.isTypeInCode(WEATHER_TYPE_DANGER)){
			drawWeatherBitmap(canvas, p, WEATHER_TYPE_DANGER, time, imageSize/2, alpha, show_star, true, overlay);
		}
	}
	
	/**
	 * Draws one layer onto the caller's canvas with the same scaling and star rule as
	 * createWeatherBitmap, but positioned relative to the point p.
	 */
	private void drawWeatherBitmap(Canvas canvas, Point p, int type, long time, int imageSize, int alpha, boolean show_star, boolean full, boolean overlay){
		Paint painter = new Paint();
		painter.setColor(Color.RED);
		painter.setStyle(Paint.Style.STROKE);
		painter.setTextSize(30);
		painter.setAlpha(alpha);
		Bitmap bitmap = getBitmap(!overlay, type, time);
		Matrix matrix = new Matrix();		
		if (full){
			float scale = (float) imageSize / bitmap.getHeight();
			matrix.setScale(scale, scale);
			// With full set the image's top-left corner sits on p, so the half-size danger badge
			// and the star occupy the lower-right quarter of an icon centred on p.
			matrix.postTranslate(p.x, p.y);
		} else {
			float scale = (float) imageSize / bitmap.getHeight();
			matrix.setScale(scale, scale);
			// Centres the scaled image on p; integer halving means an imageSize of 71 shifts by
			// 35.
			matrix.postTranslate(p.x-(imageSize/2), p.y-(imageSize/2));
		}		
		canvas.drawBitmap(bitmap, matrix, painter);
		if (show_star && !overlay){
			drawWeatherBitmap(canvas, p, R.drawable.star, time, imageSize/2, alpha, false, true, overlay);
		}		
	}	
	
	/**
	 * Flash and thunderstorm map to the raw resource named donner and every other type to ding,
	 * addressed through android.resource URIs under this package.
	 */
	public Uri getSound(int type) {
		if (type == WEATHER_TYPE_FLASH || type == WEATHER_TYPE_THUNDERSTORM){
			return Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/donner");
		} else {
			return Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/ding");
		}
	}	

	/**
	 * Maps a type to its full-size drawable, picking the day or night version through isDay.
	 * Danger, image and the star have a single version, and unknown types fall back to the
	 * clear-sky image.
	 */
	public int getImageNormalId(int type, long time) {
		int id = R.drawable.wc_2_d;
		boolean day = isDay(time);
		switch (type) {
			case WEATHER_TYPE_FLASH:
				id = day ? R.drawable.wc_1_d : R.drawable.wc_1_n;
				break;
			case WEATHER_TYPE_FOG:
				id = day ? R.drawable.wc_1024_d : R.drawable.wc_1024_n;
				break;					
			case WEATHER_TYPE_CLOUDY:
				id = day ? R.drawable.wc_4_d : R.drawable.wc_4_n;
				break;
			case WEATHER_TYPE_HAIL:
				id = day ? R.drawable.wc_512_d : R.drawable.wc_512_n;
				break;
			case WEATHER_TYPE_RAIN:
				id = day ? R.drawable.wc_128_d : R.drawable.wc_128_n;
				break;
			case WEATHER_TYPE_SNOW:
				id = day ? R.drawable.wc_32_d : R.drawable.wc_32_n;
				break;
			case WEATHER_TYPE_THUNDERSTORM:
				id = day ? R.drawable.wc_256_d : R.drawable.wc_256_n;
				break;
			case WEATHER_TYPE_STORMY:
				id = day ? R.drawable.wc_8_d : R.drawable.wc_8_n;
				break;
			case WEATHER_TYPE_CLOUDY_FULL:
				id = day ? R.drawable.wc_16_d : R.drawable.wc_16_n;
				break;
			case WEATHER_TYPE_CLEAR:
				id = day ? R.drawable.wc_2_d : R.drawable.wc_2_n;
				break;
			case WEATHER_TYPE_ICE:
				id = day ? R.drawable.wc_64_d : R.drawable.wc_64_n;
				break;
			case WEATHER_TYPE_DANGER:
				id = R.drawable.wc_2048;
				break;
			case WEATHER_TYPE_IMAGE:
				id = R.drawable.wc_4096_d;
				break;
			// The star's drawable id is passed in as a type by the layer painters, so it maps to
			// itself here.
			case R.drawable.star:
				id = R.drawable.star;
				break;
			default:
				id = day ? R.drawable.wc_2_d : R.drawable.wc_2_n;
		}
		return id;
	}	
	
	/**
	 * The cache key joins day or night, small or normal, and the type, for example D-S-plus-type
	 * for a small daytime image. Night and normal both use N-, but the positions keep keys
	 * distinct.
	 */
	public Bitmap getBitmap(boolean small, int type, long time) {
		Bitmap bitmap;
		boolean day = isDay(time);
		String key = (day? "D-":"N-") + (small?"S-":"N-") + type;
		if (this.cache.containsKey(key)){
			bitmap = this.cache.get(key);
		} else {
			if (small){
				bitmap = BitmapFactory.decodeResource(ctx.getResources(), getImageSmallId(type, time));
			} else {
				bitmap = BitmapFactory.decodeResource(ctx.getResources(), getImageNormalId(type, time));
			}
			this.cache.put(key, bitmap);
		}
		return bitmap;
	}
	
	/**
	 * Small-size counterpart of getImageNormalId with the same cases and fallback.
	 */
	public int getImageSmallId(int type, long time) {
		int id = R.drawable.s_wc_2_d;
		boolean day = isDay(time);
		switch (type) {
			case WEATHER_TYPE_FLASH:
				id = day ? R.drawable.s_wc_1_d : R.drawable.s_wc_1_n;
				break;
			case WEATHER_TYPE_FOG:
				id = day ? R.drawable.s_wc_1024_d : R.drawable.s_wc_1024_n;
				break;					
			case WEATHER_TYPE_CLOUDY:
				id = day ? R.drawable.s_wc_4_d : R.drawable.s_wc_4_n;
				break;
			case WEATHER_TYPE_HAIL:
				id = day ? R.drawable.s_wc_512_d : R.drawable.s_wc_512_n;
				break;
			case WEATHER_TYPE_RAIN:
				id = day ? R.drawable.s_wc_128_d : R.drawable.s_wc_128_n;
				break;
			case WEATHER_TYPE_SNOW:
				id = day ? R.drawable.s_wc_32_d : R.drawable.s_wc_32_n;
				break;
			case WEATHER_TYPE_THUNDERSTORM:
				id = day ? R.drawable.s_wc_256_d : R.drawable.s_wc_256_n;
				break;
			case WEATHER_TYPE_STORMY:
				id = day ? R.drawable.s_wc_8_d : R.drawable.s_wc_8_n;
				break;
			case WEATHER_TYPE_CLOUDY_FULL:
				id = day ? R.drawable.s_wc_16_d : R.drawable.s_wc_16_n;
				break;
			case WEATHER_TYPE_CLEAR:
				id = day ? R.drawable.s_wc_2_d : R.drawable.s_wc_2_n;
				break;
			case WEATHER_TYPE_ICE:
				id = day ? R.drawable.s_wc_64_d : R.drawable.s_wc_64_n;
				break;
			case WEATHER_TYPE_DANGER:
				id = R.drawable.s_wc_2048;
				break;
			case WEATHER_TYPE_IMAGE:
				id = R.drawable.s_wc_4096_d;
				break;					
			case R.drawable.star:
				id = R.drawable.star;
				break;
			default:
				id = day ? R.drawable.s_wc_2_d : R.drawable.s_wc_2_n;
		}
		return id;
	}
	
	/**
	 * Returns the localised label for a type; types without a case, such as image or the star,
	 * return the literal fallback.
	 */
	public String getText(int type) {
		String result = "Unkown";// NON-NLS
		switch (type) {
			case WEATHER_TYPE_FLASH:
				result = ctx.getResources().getString(R.string.weather_flash);
				break;
			case WEATHER_TYPE_FOG:
				result = ctx.getResources().getString(R.string.weather_fog);
				break;
			case WEATHER_TYPE_RAIN:
				result = ctx.getResources().getString(R.string.weather_rain);
				break;
			case WEATHER_TYPE_ICE:
				result = ctx.getResources().getString(R.string.weather_ice);
				break;
			case WEATHER_TYPE_SNOW:
				result = ctx.getResources().getString(R.string.weather_snow);
				break;
			case WEATHER_TYPE_HAIL:
				result = ctx.getResources().getString(R.string.weather_hail);
				break;
			case WEATHER_TYPE_THUNDERSTORM:
				result = ctx.getResources().getString(R.string.weather_thunderstorm);
				break;
			case WEATHER_TYPE_STORMY:
				result = ctx.getResources().getString(R.string.weather_stormy);
				break;
			case WEATHER_TYPE_CLOUDY:
				result = ctx.getResources().getString(R.string.weather_cloudy);
				break;
			case WEATHER_TYPE_CLEAR:
				result = ctx.getResources().getString(R.string.weather_clear);
				break;
			case WEATHER_TYPE_CLOUDY_FULL:
				result = ctx.getResources().getString(R.string.weather_cloudy_full);
				break;
			case WEATHER_TYPE_DANGER:
				result = ctx.getResources().getString(R.string.weather_danger);
				break;
		}
		return result;
	}


	/**
	 * Every flag is tested on its own, so several codes can be returned, always in this fixed
	 * order with danger first. A record with none of them gives an empty array.
	 */
	public Integer[] getWeatherCodes(Weatherbase weather) {
		List<Integer> codes = new ArrayList<Integer>();
		
		if (weather.isTypeInCode(WEATHER_TYPE_DANGER)){
			codes.add(WEATHER_TYPE_DANGER);
		}
		if (weather.isTypeInCode(WEATHER_TYPE_CLEAR)){
			codes.add(WEATHER_TYPE_CLEAR);
		}
		if (weather.isTypeInCode(WEATHER_TYPE_CLOUDY)){
			codes.add(WEATHER_TYPE_CLOUDY);
		} 
		if (weather.isTypeInCode(WEATHER_TYPE_CLOUDY_FULL)){
			codes.add(WEATHER_TYPE_CLOUDY_FULL);
		}
		if (weather.isTypeInCode(WEATHER_TYPE_SNOW)){
			codes.add(WEATHER_TYPE_SNOW);
		} 
		if (weather.isTypeInCode(WEATHER_TYPE_ICE)){
			codes.add(WEATHER_TYPE_ICE);
		} 
		if (weather.isTypeInCode(WEATHER_TYPE_RAIN)){
			codes.add(WEATHER_TYPE_RAIN);
		} 
		if (weather.isTypeInCode(WEATHER_TYPE_THUNDERSTORM)){
			codes.add(WEATHER_TYPE_THUNDERSTORM);
		} 
		if (weather.isTypeInCode(WEATHER_TYPE_HAIL)){
			codes.add(WEATHER_TYPE_HAIL);
		} 
		if (weather.isTypeInCode(WEATHER_TYPE_STORMY)){
			codes.add(WEATHER_TYPE_STORMY);
		} 
		if (weather.isTypeInCode(WEATHER_TYPE_FOG)){
			codes.add(WEATHER_TYPE_FOG);
		}
		
		return codes.toArray(new Integer[0]);
	}
}
