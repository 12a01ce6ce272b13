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
	
	private Map<String, Bitmap> cache;
	private Context ctx;
	
	public WeatherHelper(Context ctx){
		this.cache = new ConcurrentHashMap<String, Bitmap>();
		this.ctx = ctx;
	}
	
	/**
	 * Day means start <= hour < end, using the default time zone, where MONTH counts from 0
	 * (January). Every month sets its own hours, so the 7/20 start values are always replaced.
	 * Example: 21:30 in July (6) is day, because its end is 22.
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
		// Integer division drops partial minutes, so 10 min 59 s counts as 10 and gets C_1. A time
		// before the weather time gives negative minutes, which also gets C_1.
		long minutes = ((time - weather.getTime()) / 1000) / 60;
		Paint paint = new Paint();
		paint.setTextSize(20);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAlpha(200);
		paint.setStrokeWidth(3);
		// Each age limit is inclusive: 0-10, 11-20, 21-30, 31-45, 46-60 and over 60 minutes.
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
		canvas.drawCircle(p.x, p.y, 7, paint);
	}


	public Bitmap createWeather(Weatherbase weather, int alpha, long time, int imageSize, boolean overlay){
		// A danger code forces overlay. That selects the normal-size images and suppresses the
		// star for every layer.
		if (weather.isTypeInCode(2048)) {
			overlay = true;
		}
		Bitmap bitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
    	
		// parsing weather data
		int mainWeather = 0;
		int subWeather = 0;
		int subWeatherBase = 0;
		boolean show_fog = weather.isTypeInCode(4);
		boolean show_storm = weather.isTypeInCode(32);
		boolean show_star = false;				
		// Any info text or a temperature other than 999 adds a star to each drawn layer.
		if ((weather.getInfotext() != null && !"".equals(weather.getInfotext())) || weather.getTemperature() != 999 ){
			show_star = true;
		}
		// Only one main state is drawn, with 16 before 8 before 2.
		if (weather.isTypeInCode(16)){
			mainWeather = 16;
		} else if (weather.isTypeInCode(8)){
			mainWeather = 8;
		} else if (weather.isTypeInCode(2)){
			mainWeather = 2;
		}
		// 1024 excludes all other sub states. When 64 is combined with 512, 128 or 256, 64 becomes
		// the base layer under the other state. 512 with 256 puts 512 under 256.
		if (weather.isTypeInCode(1024)){
			subWeather = 1024;
			subWeatherBase = 0;
		} else if (weather.isTypeInCode(64)){
			subWeather = 64;	
			subWeatherBase = 0;
			if (weather.isTypeInCode(512)){
				subWeatherBase = 64;
				subWeather = 512;
			} else if (weather.isTypeInCode(128)){
				subWeatherBase = 64;
				subWeather = 128;
			} else if (weather.isTypeInCode(256)){
				subWeatherBase = 64;
				subWeather = 256;
			}
		} else if (weather.isTypeInCode(512)){
			subWeather = 512;	
			subWeatherBase = 0;
			if (weather.isTypeInCode(256)){
				subWeather = 256;
				subWeatherBase = 512;
			}
		} else if (weather.isTypeInCode(128)){
			subWeather = 128;
		} else if (weather.isTypeInCode(256)){
			subWeather = 256;
		}		
		// Draw first background
		if (subWeather == 0){
			if (mainWeather != 0){
				createWeatherBitmap(canvas, mainWeather, time, imageSize, alpha, show_star, false, overlay);
			}
			if (show_storm){
				createWeatherBitmap(canvas, 32, time, imageSize, alpha, show_star, false, overlay);
			} else if (show_fog){
				createWeatherBitmap(canvas, 4, time, imageSize, alpha, show_star, false, overlay);
			}
		} else {
			if (subWeather == 64 || subWeather == 1024){
				createWeatherBitmap(canvas, subWeather, time, imageSize, alpha, show_star, false, overlay);
			} else {
				// Of the main states, only 2 is drawn under precipitation. Otherwise the sub state
				// base, if any, takes its place.
				if (mainWeather == 2){
					createWeatherBitmap(canvas, mainWeather, time, imageSize, alpha, show_star, false, overlay);
				} else if (subWeatherBase != 0){
					createWeatherBitmap(canvas, subWeatherBase, time, imageSize, alpha, show_star, false, overlay);
				}
				createWeatherBitmap(canvas, subWeather, time, imageSize, alpha, show_star, false, overlay);		
				if (show_storm){
					// add storm
					createWeatherBitmap(canvas, 32, time, imageSize, alpha, show_star, false, overlay);
				}
			}
		}
		if (weather.isTypeInCode(4096)){
			createWeatherBitmap(canvas, 4096, time, imageSize, alpha, show_star, false, overlay);
		}
		// Draw danger
		if (weather.isTypeInCode(2048)){
			// Half size with full=true places the danger sign in the lower-right quadrant.
			// Example: imageSize 100 gives a 50-pixel sign at (50,50).
			createWeatherBitmap(canvas, 2048, time, imageSize/2, alpha, show_star, true, overlay);
		}
		return bitmap;
	}

	private void createWeatherBitmap(Canvas canvas, int type, long time, int imageSize, int alpha, boolean show_star, boolean full, boolean overlay) {
		Paint painter = new Paint();
		painter.setColor(Color.RED);
		painter.setStyle(Paint.Style.STROKE);
		painter.setTextSize(30);
		painter.setAlpha(alpha);
		Bitmap bitmap = getBitmap(!overlay, type, time);
		Matrix matrix = new Matrix();		
		if (full){
			// The scale fits the bitmap height to imageSize, and the width scales by the same
			// factor, keeping the aspect ratio.
			float scale = (float)((float)imageSize / (float)bitmap.getHeight()) * 1;
			matrix.setScale(scale, scale);
			matrix.postTranslate(imageSize, imageSize);
		} else {
			float scale = (float)((float)imageSize / (float)bitmap.getHeight()) * 1;
			matrix.setScale(scale, scale);
		}		
		canvas.drawBitmap(bitmap, matrix, painter);
		if (show_star && !overlay){
			// The star passes show_star=false, so this recursion stops after one level. It is
			// drawn at half size in the lower-right quadrant.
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
		if (canvas.getWidth() * canvas.getHeight() > 400000){
			if (imageSize < 70){
				imageSize = 70;
			}
		}
		if (weather.isTypeInCode(2048)) {
			overlay = true;
		}
		// parsing weather data
		int mainWeather = 0;
		int subWeather = 0;
		int subWeatherBase = 0;
		boolean show_fog = weather.isTypeInCode(4);
		boolean show_storm = weather.isTypeInCode(32);
		boolean show_star = false;				
		if ((weather.getInfotext() != null && !"".equals(weather.getInfotext())) || weather.getTemperature() != 999 ){
			show_star = true;
		}
		if (weather.isTypeInCode(16)){
			mainWeather = 16;
		} else if (weather.isTypeInCode(8)){
			mainWeather = 8;
		} else if (weather.isTypeInCode(2)){
			mainWeather = 2;
		}
		if (weather.isTypeInCode(1024)){
			subWeather = 1024;
			subWeatherBase = 0;
		} else if (weather.isTypeInCode(64)){
			subWeather = 64;	
			subWeatherBase = 0;
			if (weather.isTypeInCode(512)){
				subWeatherBase = 64;
				subWeather = 512;
			} else if (weather.isTypeInCode(128)){
				subWeatherBase = 64;
				subWeather = 128;
			} else if (weather.isTypeInCode(256)){
				subWeatherBase = 64;
				subWeather = 256;
			}
		} else if (weather.isTypeInCode(512)){
			subWeather = 512;	
			subWeatherBase = 0;
			if (weather.isTypeInCode(256)){
				subWeather = 256;
				subWeatherBase = 512;
			}
		} else if (weather.isTypeInCode(128)){
			subWeather = 128;
		} else if (weather.isTypeInCode(256)){
			subWeather = 256;
		}
		
		// Draw first background
		if (subWeather == 0){
			if (mainWeather != 0){
				drawWeatherBitmap(canvas, p, mainWeather, time, imageSize, alpha, show_star, false, overlay);
			}
			if (show_storm){
				drawWeatherBitmap(canvas, p, 32, time, imageSize, alpha, show_star, false, overlay);
			} else if (show_fog){
				drawWeatherBitmap(canvas, p, 4, time, imageSize, alpha, show_star, false, overlay);
			}
		} else {
			if (subWeather == 64 || subWeather == 1024){
				drawWeatherBitmap(canvas, p, subWeather, time, imageSize, alpha, show_star, false, overlay);
			} else {
				if (mainWeather == 2){
					drawWeatherBitmap(canvas, p, mainWeather, time, imageSize, alpha, show_star, false, overlay);
				} else if (subWeatherBase != 0){
					drawWeatherBitmap(canvas, p, subWeatherBase, time, imageSize, alpha, show_star, false, overlay);
				}
				drawWeatherBitmap(canvas, p, subWeather, time, imageSize, alpha, show_star, false, overlay);		
				if (show_storm){				
					drawWeatherBitmap(canvas, p, 32, time, imageSize, alpha, show_star, false, overlay);
				}
			}
		}
		if (weather.isTypeInCode(4096)){
			drawWeatherBitmap(canvas, p, 4096, time, imageSize, alpha, show_star, false, overlay);
		}
		// Draw danger
		if (weather.isTypeInCode(2048)){
			drawWeatherBitmap(canvas, p, 2048, time, imageSize/2, alpha, show_star, true, overlay);
		}
	}
	
	private void drawWeatherBitmap(Canvas canvas, Point p, int type, long time, int imageSize, int alpha, boolean show_star, boolean full, boolean overlay){
		Paint painter = new Paint();
		painter.setColor(Color.RED);
		painter.setStyle(Paint.Style.STROKE);
		painter.setTextSize(30);
		painter.setAlpha(alpha);
		Bitmap bitmap = getBitmap(!overlay, type, time);
		Matrix matrix = new Matrix();		
		if (full){
			// With full=true the top-left corner sits at p, so star and danger signs extend right
			// and down from the icon centre.
			float scale = (float)((float)imageSize / (float)bitmap.getHeight()) * 1;
			matrix.setScale(scale, scale);
			matrix.postTranslate(p.x, p.y);
		} else {
			float scale = (float)((float)imageSize / (float)bitmap.getHeight()) * 1;
			matrix.setScale(scale, scale);
			// The icon is centred on p. Example: imageSize 70 at (200,100) gives a top-left corner
			// at (165,65). imageSize/2 uses integer division.
			matrix.postTranslate(p.x-(imageSize/2), p.y-(imageSize/2));
		}		
		canvas.drawBitmap(bitmap, matrix, painter);
		if (show_star && !overlay){
			drawWeatherBitmap(canvas, p, R.drawable.star, time, imageSize/2, alpha, false, true, overlay);
		}		
	}	
	
	public Uri getSound(int type) {
		// Only types 1 and 1024 get the donner sound. Every other type, including unknown ones,
		// gets ding.
		if (type == 1 || type == 1024){
			return Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/donner");
		} else {
			return Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/ding");
		}
	}	

	/**
	 * The drawable suffix is not the type code: for example, type 4 uses wc_1024_* and type 8 uses
	 * wc_4_*. Types 2048, 4096 and the star have a single image, and unknown types fall back to
	 * wc_2_*.
	 */
	public int getImageNormalId(int type, long time) {
		int id = R.drawable.wc_2_d;
		boolean day = isDay(time);
		switch (type) {
			case 1:
				id = day ? R.drawable.wc_1_d : R.drawable.wc_1_n;
				break;
			case 4:
				id = day ? R.drawable.wc_1024_d : R.drawable.wc_1024_n;
				break;					
			case 8:
				id = day ? R.drawable.wc_4_d : R.drawable.wc_4_n;
				break;
			case 128:
				id = day ? R.drawable.wc_512_d : R.drawable.wc_512_n;
				break;
			case 256:
				id = day ? R.drawable.wc_128_d : R.drawable.wc_128_n;
				break;
			case 512:
				id = day ? R.drawable.wc_32_d : R.drawable.wc_32_n;
				break;
			case 1024:
				id = day ? R.drawable.wc_256_d : R.drawable.wc_256_n;
				break;
			case 32:
				id = day ? R.drawable.wc_8_d : R.drawable.wc_8_n;
				break;
			case 16:
				id = day ? R.drawable.wc_16_d : R.drawable.wc_16_n;
				break;
			case 2:
				id = day ? R.drawable.wc_2_d : R.drawable.wc_2_n;
				break;
			case 64:
				id = day ? R.drawable.wc_64_d : R.drawable.wc_64_n;
				break;
			case 2048:
				id = R.drawable.wc_2048;
				break;
			case 4096:
				id = R.drawable.wc_4096_d;
				break;
			// The star drawable id is passed in as the type, so it is mapped to itself.
			case R.drawable.star:
				id = R.drawable.star;
				break;
			default:
				id = day ? R.drawable.wc_2_d : R.drawable.wc_2_n;
		}
		return id;
	}	
	
	public Bitmap getBitmap(boolean small, int type, long time) {
		Bitmap bitmap;
		boolean day = isDay(time);
		// The key includes day/night even for types with one image, so such a bitmap may be
		// decoded and cached twice.
		String key = (day? "D-":"N-") + (small?"S-":"N-") + type;
		// Two threads missing the same key may both decode; the later put replaces the earlier
		// bitmap.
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
	 * Uses the same type-to-image mapping as getImageNormalId, with the s_ variants.
	 */
	public int getImageSmallId(int type, long time) {
		int id = R.drawable.s_wc_2_d;
		boolean day = isDay(time);
		switch (type) {
			case 1:
				id = day ? R.drawable.s_wc_1_d : R.drawable.s_wc_1_n;
				break;
			case 4:
				id = day ? R.drawable.s_wc_1024_d : R.drawable.s_wc_1024_n;
				break;					
			case 8:
				id = day ? R.drawable.s_wc_4_d : R.drawable.s_wc_4_n;
				break;
			case 128:
				id = day ? R.drawable.s_wc_512_d : R.drawable.s_wc_512_n;
				break;
			case 256:
				id = day ? R.drawable.s_wc_128_d : R.drawable.s_wc_128_n;
				break;
			case 512:
				id = day ? R.drawable.s_wc_32_d : R.drawable.s_wc_32_n;
				break;
			case 1024:
				id = day ? R.drawable.s_wc_256_d : R.drawable.s_wc_256_n;
				break;
			case 32:
				id = day ? R.drawable.s_wc_8_d : R.drawable.s_wc_8_n;
				break;
			case 16:
				id = day ? R.drawable.s_wc_16_d : R.drawable.s_wc_16_n;
				break;
			case 2:
				id = day ? R.drawable.s_wc_2_d : R.drawable.s_wc_2_n;
				break;
			case 64:
				id = day ? R.drawable.s_wc_64_d : R.drawable.s_wc_64_n;
				break;
			case 2048:
				id = R.drawable.s_wc_2048;
				break;
			case 4096:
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
	
	public String getText(int type) {
		// Types without a case, such as 4096, return this fixed text.
		String result = "Unkown";// NON-NLS
		switch (type) {
			case 1:
				result = ctx.getResources().getString(R.string.weather_flash);
				break;
			case 4:
				result = ctx.getResources().getString(R.string.weather_fog);
				break;
			case 256:
				result = ctx.getResources().getString(R.string.weather_rain);
				break;
			case 64:
				result = ctx.getResources().getString(R.string.weather_ice);
				break;
			case 512:
				result = ctx.getResources().getString(R.string.weather_snow);
				break;
			case 128:
				result = ctx.getResources().getString(R.string.weather_hail);
				break;
			case 1024:
				result = ctx.getResources().getString(R.string.weather_thunderstorm);
				break;
			case 32:
				result = ctx.getResources().getString(R.string.weather_stormy);
				break;
			case 8:
				result = ctx.getResources().getString(R.string.weather_cloudy);
				break;
			case 2:
				result = ctx.getResources().getString(R.string.weather_clear);
				break;
			case 16:
				result = ctx.getResources().getString(R.string.weather_cloudy_full);
				break;
			case 2048:
				result = ctx.getResources().getString(R.string.weather_danger);
				break;
		}
		return result;
	}


	/**
	 * The array follows this fixed order, not the order of the codes. Types 1 and 4096 are never
	 * listed, and with no matching code the result is empty.
	 */
	public Integer[] getWeatherCodes(Weatherbase weather) {
		List<Integer> codes = new ArrayList<Integer>();
		
		if (weather.isTypeInCode(2048)){
			codes.add(2048);
		}
		if (weather.isTypeInCode(2)){
			codes.add(2);
		}
		if (weather.isTypeInCode(8)){
			codes.add(8);
		} 
		if (weather.isTypeInCode(16)){
			codes.add(16);
		}
		if (weather.isTypeInCode(512)){
			codes.add(512);
		} 
		if (weather.isTypeInCode(64)){
			codes.add(64);
		} 
		if (weather.isTypeInCode(256)){
			codes.add(256);
		} 
		if (weather.isTypeInCode(1024)){
			codes.add(1024);
		} 
		if (weather.isTypeInCode(128)){
			codes.add(128);
		} 
		if (weather.isTypeInCode(32)){
			codes.add(32);
		} 
		if (weather.isTypeInCode(4)){
			codes.add(4);
		}
		
		return codes.toArray(new Integer[0]);
	}
}
