/*
 * Draws an analog watch face for a wearable that doubles as a weather radar: each frame paints a
 * tick ring, second and millisecond sweepers, hour and minute hands, a growing radar ring, a north
 * mark, temperature text and weather markers. The outer service builds a Settings object through
 * the subclass hook init before it creates the Engine, whose onCreate turns those colors into
 * paints. The Engine feeds three inputs into onDraw: the calendar, kept in the current time zone
 * by a broadcast receiver; a compass heading from the geomagnetic rotation sensor; and WearData
 * decoded from JSON messages on the weather path. A weakly bound handler re-posts itself to redraw
 * at the interactive rate while the face is visible and not ambient.
 */
package com.valdatix.atl.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses only need to supply init; all drawing and data handling live in the inner Engine.
 */
public abstract class BasicRadar extends CanvasWatchFaceService {
    /**
     * Message path that onMessageReceived accepts as weather JSON; messages on any other path are
     * only logged.
     */
    private static final String CAPABILITY_WEATHERDATA_PATH = "/weather_data";
    /**
     * Only message code EngineHandler dispatches; updateTimer clears it before re-sending, which
     * keeps the redraw chain to a single pending message.
     */
    private static final int MSG_UPDATE_TIME = 0;
    /**
     * Replaced by init in onCreateEngine, so this default is only seen if read before an engine is
     * created.
     */
    private Settings settings = new Settings();
    public Settings getSettings() {
        return settings;
    }

    /**
     * Swapping settings after the engine exists changes only the values read on each frame or tick
     * (background, text size, compass flag, update rate); the paints keep the colors copied in
     * Engine.onCreate.
     */
    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    @Override
    public Engine onCreateEngine() {
        // init must run before the Engine is built because Engine.onCreate reads these colors into
        // its paints.
        settings = init();
        return new Engine();
    }

    public abstract Settings init();

    /**
     * Besides drawing, the engine listens for wearable messages and rotation-vector events; the
     * fields below are written by those callbacks and read by onDraw.
     */
    public class Engine extends CanvasWatchFaceService.Engine implements MessageApi.MessageListener, SensorEventListener {
        private Calendar cal;
        private boolean mAmbient;
        private GoogleApiClient mApiClient;
        boolean mLowBitAmbient;

        private Paint pRadar1;

        private Paint pRadar2;

        private Paint pInnerCircleAmbient;
        private Paint pInnerCircle;
        private Paint pInnerLines;
        private Paint pInnerLinesAmbient;

        private Paint pOuterCircle;
        private Paint pOuterCircleAmbient;
        private Paint pOuterLinesAmbient;
        private Paint pOuterLines;

        private Paint pOuterText;
        private Paint pOuterTextAmbient;

        private Paint pOuterSec;

        private SensorManager mSensorManager;
        private Sensor mSensor;

        /**
         * Stays null until the first weather message arrives; until then onDraw draws no
         * temperature and no weather items.
         */
        private WearData wearData = null;

        private int angle = 0;
        /**
         * -1 means no sensor reading yet; onDraw uses no rotation while it is negative.
         */
        private int compassAngle = -1;

        float[] orientation = new float[3];
        float[] rMat = new float[9];

        /**
         * Running averages of sin and cos of the azimuth; averaging the components instead of the
         * angle avoids a jump when the heading wraps between -180 and 180 degrees.
         */
        private double lastSin = 0;
        private double lastCos = 0;
        /**
         * Weight kept from the previous average. With 0.5, a heading that jumps from 0 to 90
         * degrees gives lastSin 0.5 and lastCos 0.5, so the face shows 45 degrees after one event.
         */
        private double smoothingFactor = 0.5;

        private Paint mPaint;
        private Paint mPaintAmbient;
        /**
         * Radius in pixels of the sweeping radar ring; it grows by 2 on each interactive frame and
         * resets to 0 in ambient.
         */
        private int radarRingRadius = 0;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) {
                // Calculate angle
                SensorManager.getRotationMatrixFromVector(rMat, event.values);
                float azimuth = SensorManager.getOrientation(rMat, orientation)[0]; // orientation contains: azimuth, pitch and roll

                // The azimuth is in radians, from -pi to pi, with 0 at magnetic north.
                lastSin = smoothingFactor * lastSin + (1 - smoothingFactor) * Math.sin(azimuth);
                lastCos = smoothingFactor * lastCos + (1 - smoothingFactor) * Math.cos(azimuth);
                // atan2 returns the heading in -180..180 degrees. The face turns against it so
                // north stays north: 360 minus the heading, % 360, so heading 90 turns it by 270.
                compassAngle = (int) ((360 - Math.toDegrees(Math.atan2(lastSin, lastCos))) % 360);
                // In ambient the face is not redrawn for compass changes; the sensor is also
                // unregistered there.
                if (!mAmbient) invalidate();
            }
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // The message listener is added only once the client connects, so no weather data
            // arrives before that.
            mApiClient = new GoogleApiClient.Builder(BasicRadar.this.getApplicationContext())
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            Wearable.MessageApi.addListener(mApiClient, Engine.this);
                        }

                        @Override
                        public void onConnectionSuspended(int cause) { }
                    })
                    .addApi(Wearable.API)
                    .build();
            mApiClient.connect();

            // Registered here at UI rate; onAmbientModeChanged re-registers it at normal rate when
            // leaving ambient.
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);

            setWatchFaceStyle(new WatchFaceStyle.Builder(BasicRadar.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setPeekOpacityMode(WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .build());
            BasicRadar.this.getResources();

            // Base paints for weather markers: drawFlash copies one and sets its color, and
            // drawWeather draws bitmaps through them, so their alpha fades the icons.
            mPaint = new Paint();
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setAlpha(200);
            mPaint.setStrokeWidth(2);
            mPaintAmbient = new Paint();
            mPaintAmbient.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaintAmbient.setAlpha(150);
            mPaintAmbient.setStrokeWidth(2);

            // Interactive paints come first, then their ambient variants below; onDraw picks one
            // of each pair by mAmbient.
            pOuterCircle = new Paint();
            pOuterCircle.setColor(settings.C_OUTER_CIRCLE);
            pOuterCircle.setAntiAlias(true);
            pOuterLines = new Paint();
            pOuterLines.setColor(settings.C_OUTER_LINES);
            pOuterLines.setAntiAlias(true);
            pOuterLines.setStrokeWidth(1);
            pOuterLines.setStrokeCap(Paint.Cap.SQUARE);
            pOuterSec = new Paint();
            pOuterSec.setColor(settings.C_OUTER_SEC);
            pOuterSec.setAntiAlias(true);
            pOuterSec.setStrokeWidth(5);
            pOuterSec.setStrokeCap(Paint.Cap.SQUARE);
            pOuterText = new Paint();
            pOuterText.setColor(settings.C_TEXT);
            pOuterText.setAntiAlias(true);
            pOuterText.setTextSize(settings.TEXT_SIZE);
            pOuterText.setStrokeWidth(1);
            pOuterText.setFakeBoldText(true);
            pOuterText.setTextAlign(Paint.Align.CENTER);

            pInnerCircle = new Paint();
            pInnerCircle.setColor(settings.C_INNER_CIRCLE);
            pInnerCircle.setAntiAlias(true);
            pInnerCircle.setStrokeWidth(1);
            pInnerLines = new Paint();
            pInnerLines.setColor(settings.C_INNER_LINES);
            pInnerLines.setAntiAlias(true);
            pInnerLines.setStrokeWidth(3);
            pInnerLines.setStrokeCap(Paint.Cap.ROUND);
            pInnerLines.setStyle(Paint.Style.STROKE);


            // Both radar paints use the inner line color: a thin, half-opaque ring and a wide,
            // faint one drawn 16 pixels inside it as a trail.
            pRadar1 = new Paint();
            pRadar1.setColor(settings.C_INNER_LINES);
            pRadar1.setAntiAlias(true);
            pRadar1.setStrokeWidth(2);
            pRadar1.setStrokeCap(Paint.Cap.ROUND);
            pRadar1.setStyle(Paint.Style.STROKE);
            pRadar1.setAlpha(128);

            pRadar2 = new Paint();
            pRadar2.setColor(settings.C_INNER_LINES);
            pRadar2.setAntiAlias(true);
            pRadar2.setStrokeWidth(32);
            pRadar2.setStrokeCap(Paint.Cap.ROUND);
            pRadar2.setStyle(Paint.Style.STROKE);
            pRadar2.setAlpha(32);

            pOuterCircleAmbient = new Paint();
            pOuterCircleAmbient.setColor(settings.C_OUTER_CIRCLE_AMBIENT);
            pOuterCircleAmbient.setAntiAlias(true);
            pOuterLinesAmbient = new Paint();
            pOuterLinesAmbient.setColor(settings.C_OUTER_LINES_AMBIENT);
            pOuterLinesAmbient.setAntiAlias(true);
            pOuterLinesAmbient.setStrokeWidth(1);
            pOuterLinesAmbient.setStrokeCap(Paint.Cap.SQUARE);

            pInnerCircleAmbient = new Paint();
            pInnerCircleAmbient.setColor(settings.C_INNER_CIRCLE_AMBIENT);
            pInnerCircleAmbient.setAntiAlias(true);
            pInnerLinesAmbient = new Paint();
            pInnerLinesAmbient.setColor(settings.C_INNER_LINES_AMBIENT);
            pInnerLinesAmbient.setStrokeWidth(3);
            pInnerLinesAmbient.setAntiAlias(true);

            pOuterTextAmbient = new Paint();
            pOuterTextAmbient.setColor(settings.C_TEXT_AMBIENT);
            pOuterTextAmbient.setAntiAlias(true);
            pOuterTextAmbient.setTextSize(settings.TEXT_SIZE);
            pOuterTextAmbient.setStrokeWidth(1);
            pOuterTextAmbient.setTextAlign(Paint.Align.CENTER);

            // The time zone is set later, in onVisibilityChanged and by the time-zone receiver.
            cal = new GregorianCalendar();
        }

        @Override
        public void onDestroy() {
            // Pending redraw messages are removed first so the handler does not invalidate a
            // destroyed engine.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            mApiClient.disconnect();
            mSensorManager.unregisterListener(this);
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // In ambient the timer is stopped, so this once-a-minute tick is what redraws the
            // face.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (inAmbientMode) {
                // Compass updates stop in ambient, where onDraw ignores the heading anyway.
                mSensorManager.unregisterListener(this);
            } else {
                mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            // Redraws only on an actual change of mode; the timer is re-evaluated either way.
            if (mAmbient != inAmbientMode) {
                mAmbient = inAmbientMode;
                if (mLowBitAmbient) {
                }
                invalidate();
            }

            // Check and trigger whether or not timer should be running (only
            // in active mode).
            updateTimer();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // Time is read fresh each frame; HOUR runs from 0 to 11, which matches the 12-hour
            // dial.
            cal.setTimeInMillis(System.currentTimeMillis());
            int hour = cal.get(GregorianCalendar.HOUR);
            int min = cal.get(GregorianCalendar.MINUTE);
            int sec = cal.get(GregorianCalendar.SECOND);
            int mill = cal.get(GregorianCalendar.MILLISECOND);

            int width = bounds.width();
            int height = bounds.height();
            float centerX = width / 2f;
            float centerY = height / 2f;
            float minRadius = Math.min(width, height) / 2f;

            // angle 0 means no rotation and is used when the compass is off, in ambient, or before
            // the first sensor event.
            if (!settings.useCompass) {
                angle = 0;
            } else {
                if (mAmbient || compassAngle <= -1) {
                    angle = 0;
                } else {
                    angle = compassAngle;
                }
            }

            if (mAmbient) {
                radarRingRadius = 0;
            } else {
                // Advances once per onDraw call, so its speed follows the frame rate: at 10 ms per
                // frame the ring grows about 200 pixels a second.
                radarRingRadius += 2;
            }
            // Angles are in radians, clockwise from 12. Millis make a full turn each second (250
            // ms gives pi/2), seconds make one each minute including the fraction of a second,
            // minutes step whole minutes, and hours mix in the minutes, so 3:30 gives 3.5 / 6 pi.
            float milRot = mill / 500f * (float) Math.PI;
            float secRot = (sec + mill / 1000f) / 30f * (float) Math.PI;
            float minRot = min / 30f * (float) Math.PI;
            float hrRot = (hour + (min / 60f)) / 6f * (float) Math.PI;

            // Lengths are offsets from centerX: a face 320 pixels wide gets a 154 pixel second
            // hand, a 110 pixel minute hand and an 80 pixel hour hand.
            float secLength = centerX - 6;
            float minLength = centerX - 50;
            float hrLength = centerX - 80;

            canvas.drawColor(settings.C_BACKGROUND);

            //**** Minutes and hours circle ******
            canvas.drawCircle(width / 2, height / 2, minRadius - 5f, mAmbient ? pOuterCircleAmbient : pOuterCircle);
            // Only the tick ring is turned by the heading; the inverse rotation after the seconds
            // circle puts the hands back in screen orientation.
            if (!mAmbient && angle > 0) canvas.rotate(angle, centerX, centerY);
            // Eleven ticks, one every fifth minute; position 0 gets none, and 30 is dropped when
            // the temperature is drawn at the bottom so the tick does not run through the text.
            for (int i = 5; i <= 55; i += 5) {
                if (i == 30 && wearData != null && wearData.temperature > -30) continue;
                // sin for x and -cos for y put 0 at the top and turn clockwise, since canvas y
                // grows downward; i = 15 ends at (secLength - 7, 0) from the center, the 3 o'clock
                // tick.
                float secX = (float) Math.sin(i / 30f * (float) Math.PI) * (secLength - 7);
                float secY = (float) -Math.cos(i / 30f * (float) Math.PI) * (secLength - 7);
                canvas.drawLine(centerX, centerY, centerX + secX, centerY + secY, mAmbient ? pOuterLinesAmbient : pOuterLines);
            }

            //**** Seconds circle ******
            canvas.drawCircle(width / 2, height / 2, minRadius - 19f, mAmbient ? pOuterCircleAmbient : pOuterCircle);
            if (!mAmbient && angle > 0) canvas.rotate(-angle, centerX, centerY);

            //Millisecs
            if (!mAmbient) {
                float millX = (float) Math.sin(milRot) * (secLength);
                float millY = (float) -Math.cos(milRot) * (secLength);
                canvas.drawLine(centerX, centerY, centerX + millX, centerY + millY, pOuterSec);
            }
            //Seconds
            if (!mAmbient) {
                float secX = (float) Math.sin(secRot) * (secLength);
                float secY = (float) -Math.cos(secRot) * (secLength);
                canvas.drawLine(centerX, centerY, centerX + secX, centerY + secY, pOuterSec);
            }

            //***** Inner watch face
            canvas.drawCircle(width / 2, height / 2, minRadius - 26f, mAmbient ? pInnerCircleAmbient : pInnerCircle);
            // Minutes
            float minX = (float) Math.sin(minRot) * minLength;
            float minY = (float) -Math.cos(minRot) * minLength;
            canvas.drawLine(centerX, centerY, centerX + minX, centerY + minY, mAmbient ? pInnerLinesAmbient : pInnerLines);

            // Hours
            float hrX = (float) Math.sin(hrRot) * hrLength;
            float hrY = (float) -Math.cos(hrRot) * hrLength;
            canvas.drawLine(centerX, centerY, centerX + hrX, centerY + hrY, mAmbient ? pInnerLinesAmbient : pInnerLines);

            canvas.drawCircle(width / 2, height / 2, 20f, mAmbient ? pInnerCircleAmbient : pInnerCircle);
            canvas.drawCircle(width / 2, height / 2, 2f, mAmbient ? pInnerLinesAmbient : pInnerLines);

            // Radar vibe
            if (!mAmbient) {
                // The ring is drawn until its radius passes the face edge by 32 pixels; only
                // ambient resets it, so it sweeps once after each return to interactive mode.
                if (radarRingRadius < minRadius + 32) {
                    canvas.drawCircle(width / 2, height / 2, radarRingRadius, pRadar1);
                    canvas.drawCircle(width / 2, height / 2, radarRingRadius - 16, pRadar2);
                }
            }

            // -30 or below counts as no temperature; the same test decides whether the tick at 30
            // is skipped.
            if (wearData != null && wearData.temperature > -30) {
                canvas.drawText(wearData.temperature + " °C", width / 2, height - (settings.TEXT_SIZE / 2) - 2, mAmbient ? pOuterTextAmbient : pOuterText);
            }
            // N mark
            if (!mAmbient) {
                // The canvas stays rotated after this, so the weather items drawn next are placed
                // in the compass frame too.
                if (angle > 0) canvas.rotate(angle, centerX, centerY);
                // Baseline sits TEXT_SIZE + 3 pixels from the top, just inside the outer ring.
                canvas.drawText("N", width / 2, settings.TEXT_SIZE - 6 + 9, mAmbient ? pOuterTextAmbient : pOuterText);
            } else {
                canvas.drawText("N", width / 2, settings.TEXT_SIZE - 6 + 9, mAmbient ? pOuterTextAmbient : pOuterText);
            }

            if (wearData != null && !wearData.items.isEmpty()) {
                for (WearData.Item item : wearData.items) {
                    // Items whose type equals the flash code exactly become dots; every other type
                    // goes to drawWeather, which tests bits and skips types it does not know.
                    if (item.type == Constants.WEATHER_TYPE_FLASH) drawFlash(canvas, width, height, item);
                    else drawWeather(canvas, width, height, item, angle);
                }
            }
        }

        /**
         * Colors a dot by age, newest first. In ambient only items up to 20 minutes old get a
         * color; older ones keep the color of the copied base paint.
         */
        private void drawFlash(Canvas canvas, float width, float height, WearData.Item item) {
            Paint p = new Paint(mAmbient ? mPaintAmbient : mPaint);
            int age = item.ageInMinutes;
            if (age <= 10)
                p.setColor(Constants.C_1);
            else if (age <= 20)
                p.setColor(Constants.C_2);
            else if (age <= 30 && !mAmbient)
                p.setColor(Constants.C_3);
            else if (age <= 45 && !mAmbient)
                p.setColor(Constants.C_4);
            else if (age <= 60 && !mAmbient)
                p.setColor(Constants.C_5);
            else if (!mAmbient)
                p.setColor(Constants.C_6);

            // x and y are scaled from 0 to 1000 across the face, so x 500 on a face 400 pixels
            // wide lands at 200.
            float x = item.x / 1000f * width;
            float y = item.y / 1000f * height;

            canvas.drawCircle(x, y, 7, p);
        }

        /**
         * Picks an icon by the first matching bit, in the order flash, snow, rain, storm; rain and
         * storm have grey versions for ambient. A type with none of these bits draws nothing.
         */
        private void drawWeather(Canvas canvas, float width, float height, WearData.Item item, int angle) {
            Bitmap b;
            if (isTypeInCode(item.type, Constants.WEATHER_TYPE_FLASH)) {
                b = BitmapFactory.decodeResource(BasicRadar.this.getResources(), R.drawable.flash_24);
            } else if (isTypeInCode(item.type, Constants.WEATHER_TYPE_SNOW)) {
                b = BitmapFactory.decodeResource(BasicRadar.this.getResources(), R.drawable.snow_24);
            } else if (isTypeInCode(item.type, Constants.WEATHER_TYPE_RAIN)) {
                if (mAmbient) {
                    b = BitmapFactory.decodeResource(BasicRadar.this.getResources(), R.drawable.rain_24_grey);
                } else {
                    b = BitmapFactory.decodeResource(BasicRadar.this.getResources(), R.drawable.rain_24);
                }
            } else if (isTypeInCode(item.type, Constants.WEATHER_TYPE_STORMY)) {
                if (mAmbient) {
                    b = BitmapFactory.decodeResource(BasicRadar.this.getResources(), R.drawable.storm_24_grey);
                } else {
                    b = BitmapFactory.decodeResource(BasicRadar.this.getResources(), R.drawable.storm_24);
                }
            } else {
                return;
            }

            // Subtracting half the bitmap size centers the icon on the item's point.
            float x = item.x / 1000f * width - b.getWidth() / 2;
            float y = item.y / 1000f * height - b.getHeight() / 2;

            Matrix rotator = new Matrix();
            // The bitmap is turned back by the heading around its own center, cancelling the
            // canvas rotation left by the N mark, so icons stay upright while their positions
            // follow the compass.
            if (angle > 0) rotator.postRotate(-angle, b.getWidth() / 2, b.getHeight() / 2);
            rotator.postTranslate(x, y);
            canvas.drawBitmap(b, rotator, mAmbient ? mPaintAmbient : mPaint);
        }

        /**
         * Bit test: true if code and type share any set bit, so a code with bits 2 and 4 set
         * matches both type 2 and type 4.
         */
        private boolean isTypeInCode(int code, int type) {
            return (code & type) != 0;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                registerReceiver();
                // The zone may have changed while the face was hidden and the receiver was off, so
                // it is refreshed on becoming visible.
                cal.setTimeZone(TimeZone.getDefault());
                cal.setTimeInMillis(System.currentTimeMillis());
            } else {
                unregisterReceiver();
            }

            // Whether the timer should be running depends on whether we're
            // visible (as well as whether we're in ambient mode),
            // so we may need to start or stop the timer.
            updateTimer();
        }

        /**
         * Sets the calendar to the zone named in the broadcast's time-zone extra.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cal.setTimeZone(TimeZone.getTimeZone(intent.getStringExtra("time-zone")));
                cal.setTimeInMillis(System.currentTimeMillis());
            }
        };


        /**
         * Tracks registration so that each register and each unregister runs once; Android throws
         * if a receiver that is not registered is unregistered.
         */
        boolean mRegisteredTimeZoneReceiver = false;

        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            BasicRadar.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            BasicRadar.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Clears any pending tick before deciding, so repeated calls never stack two redraw
         * chains.
         */
        private void updateTimer() {
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * The timer runs only while the face is visible and interactive; ambient relies on
         * onTimeTick.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        private void handleUpdateTimeMessage() {
            invalidate();
            if (shouldTimerBeRunning()) {
                long timeMs = System.currentTimeMillis();
                // The delay runs up to the next multiple of the rate, which keeps frames aligned:
                // with rate 10 and a time ending in 1234, the delay is 6 ms. The rate must be
                // above zero because it is the divisor.
                long delayMs = settings.INTERACTIVE_UPDATE_RATE_MS
                        - (timeMs % settings.INTERACTIVE_UPDATE_RATE_MS);
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }

        /**
         * Created with this engine, but the handler holds it only weakly.
         */
        final Handler mUpdateTimeHandler = new EngineHandler(this);

        @Override
        public void onMessageReceived(MessageEvent messageEvent) {
            // The bytes are decoded with the platform default charset before the path is checked.
            String json = new String(messageEvent.getData());
            if (messageEvent.getPath().equals(CAPABILITY_WEATHERDATA_PATH)) {
                Gson gson = new Gson();
                // Each message replaces the whole WearData object, and onDraw reads the new one on
                // its next frame.
                WearData data = gson.fromJson(json, WearData.class);
                wearData = data;
            } else {
                Log.i("atlwear", "Received unknown data: " + json);
            }
        }
    }

    /**
     * Plain mutable values: colors are ARGB ints from parseColor and TEXT_SIZE is in pixels.
     */
    public class Settings {
        public int TEXT_SIZE = 18;
        public int C_BACKGROUND = Color.parseColor("#000000");

        public int C_OUTER_CIRCLE_AMBIENT = Color.parseColor("#15181E");
        public int C_OUTER_LINES_AMBIENT = Color.parseColor("#404A60");
        public int C_INNER_CIRCLE_AMBIENT = Color.parseColor("#050609");
        public int C_INNER_LINES_AMBIENT = Color.parseColor("#404A60");
        public int C_TEXT_AMBIENT = Color.parseColor("#404A60");

        public int C_OUTER_CIRCLE = Color.parseColor("#00DCDC");
        public int C_OUTER_LINES = Color.parseColor("#02091B");
        public int C_OUTER_SEC = Color.parseColor("#02091B");

        public int C_INNER_CIRCLE = Color.parseColor("#02091B");
        public int C_INNER_LINES = Color.parseColor("#00DCDC");

        public int C_TEXT = Color.parseColor("#051231");

        /**
         * Interactive redraw period; 10 ms asks for about 100 frames a second.
         */
        public long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.MILLISECONDS.toMillis(10L);
        /**
         * When false, the tick ring, the N mark and the weather icons never rotate.
         */
        public boolean useCompass = true;
    }

    /**
     * Holds the engine weakly, so a queued message cannot keep a released engine alive; messages
     * that arrive after that are dropped.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<Engine> mWeakReference;

        public EngineHandler(Engine reference) {
            mWeakReference = new WeakReference<Engine>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            Engine engine = mWeakReference.get();
            if (engine != null) {
                switch (msg.what) {
                    // The only message code handled; any other is ignored.
                    case MSG_UPDATE_TIME:
                        engine.handleUpdateTimeMessage();
                        break;
                }
            }
        }
    }
}
