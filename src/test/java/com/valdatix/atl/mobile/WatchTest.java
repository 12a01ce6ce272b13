/*
 * Tests the RadarBlue, RadarBlueCompass and RadarGreen watch faces through their
 * BasicRadar.Engine, which each test drives by hand as the watch host would, and tests how weather
 * data reaches them. Data arrives either from WeatherService.sendToWatch or from send, which posts
 * "/weather_data" JSON through the in-process Wearable API; after the main looper idles, the faces
 * hold it in their private wearData field. Faces are drawn into 400 by 400 bitmaps in NATIVE
 * graphics mode and checked pixel by pixel, with item coordinates from 0 to 1000 scaled by 0.4, so
 * a strike at (500, 200) lands on pixel (200, 80). Every engine is recorded so the @After method
 * destroys it.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.valdatix.atl.mobile.data.WeatherService;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by engine and emptied of meaning only by destroyEngines, which runs after each test.
     */
    private final List<BasicRadar.Engine> engines = new ArrayList<>();

    @After
    public void destroyEngines() {
        for (BasicRadar.Engine e : engines) {
            e.onDestroy();
        }
    }

    /** As the watch host does. */
    private BasicRadar.Engine engine(Class<? extends BasicRadar> face) {
        // setupService creates the face service; onCreate gets a null holder because these tests
        // never give the engine a surface.
        BasicRadar.Engine engine = Robolectric.setupService(face).onCreateEngine();
        engine.onCreate(null);
        engines.add(engine);
        return engine;
    }

    /** A phone sending "/weather_data" to every watch node. */
    private void send(String json) {
        // A client is built for each message: it is connected, asked for the nodes with the
        // "weather_data" capability, sends to each of them and is disconnected.
        GoogleApiClient phone = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        phone.connect();
        for (Node n : Wearable.CapabilityApi.getCapability(phone, "weather_data", 0).await().getCapability().getNodes()) {
            Wearable.MessageApi.sendMessage(phone, n.getId(), "/weather_data", json.getBytes());
        }
        phone.disconnect();
        // Idling the main looper delivers the messages to the faces before send returns, so the
        // next draw already uses the data.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds one item of type 1 at (x, y) of the given age in minutes, the shape the faces read as
     * a lightning strike.
     */
    private static String flash(int x, int y, int age) {
        return "{\"x\":" + x + ",\"y\":" + y + ",\"type\":1,\"ageInMinutes\":" + age + "}";
    }

    private static Bitmap draw(BasicRadar.Engine engine) {
        Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        engine.onDraw(new Canvas(b), new Rect(0, 0, 400, 400));
        return b;
    }

    /**
     * Counts the pixels matching the predicate in the half-open rectangle: columns left up to
     * right and rows top up to bottom, each excluded end left out.
     */
    private static int count(Bitmap b, int left, int top, int right, int bottom, IntPredicate match) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                n += match.test(b.getPixel(x, y)) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Reads the engine's private wearData field by reflection; it stays null until data has
     * arrived, and a renamed field fails the test with an AssertionError.
     */
    private static WearData held(BasicRadar.Engine engine) {
        try {
            Field f = BasicRadar.Engine.class.getDeclaredField("wearData");
            f.setAccessible(true);
            return (WearData) f.get(engine);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sendToWatchDeliversTheWeatherAroundToTheFace() {
        // loadFromServer fills the weather database first, so sendToWatch has reports around the
        // location to send.
        loadFromServer();
        BasicRadar.Engine watch = engine(RadarBlue.class);

        WeatherService.getInstance(app).sendToWatch();
        idleUntil(() -> held(watch) != null);

        WearData data = held(watch);
        assertEquals(3, data.distanceToNextStorm);
        assertTrue(data.temperature > -30);
        // the strike a minute old, 3 km north-east
        assertTrue(data.items.stream().anyMatch(item -> item.type == 1 && item.ageInMinutes <= 10
                && Math.abs(item.x - 506.6) < 1 && Math.abs(item.y - 493.5) < 1));
    }

    @Test
    public void facesDrawClockTemperatureFlashAndWeatherIcon() {
        BasicRadar.Engine[] faces = {engine(RadarBlue.class), engine(RadarBlueCompass.class), engine(RadarGreen.class)};
        // Each face has its own ring colour, paired with faces by index.
        int[] rings = {0xFF00DCDC, 0xFF00DCDC, 0xFF00ED00};
        // the second item carries rain and cloudy together
        send("{\"temperature\":21,\"items\":[" + flash(500, 200, 5) + ",{\"x\":88,\"y\":500,\"type\":256,\"ageInMinutes\":5}"
                + ",{\"x\":912,\"y\":500,\"type\":264,\"ageInMinutes\":5}]}");

        // Counts as dark any pixel whose red, green and blue add up to less than 150.
        IntPredicate dark = p -> Color.red(p) + Color.green(p) + Color.blue(p) < 150;
        for (int i = 0; i < faces.length; i++) {
            Bitmap face = draw(faces[i]);
            int ring = rings[i];
            assertTrue(count(face, 0, 0, 400, 400, p -> p == ring) > 5000);
            // The age-5 strike at (500, 200) must be drawn at (200, 80) in the newest flash colour
            // on every face.
            assertEquals(Constants.C_1, face.getPixel(200, 80));
            // the rain icon, out of reach of the hour and minute hands
            for (int rain : new int[] {face.getPixel(35, 200), face.getPixel(365, 200)}) {
                // Each icon pixel must be mostly blue: red under 60, and blue above both 150 and
                // green plus 30.
                assertTrue(Integer.toHexString(rain), Color.red(rain) < 60 && Color.blue(rain) > Math.max(150, Color.green(rain) + 30));
            }
            // "21 °C" on the ring at 6 o'clock, left and right of the hidden tick
            assertTrue(count(face, 172, 376, 197, 392, dark) + count(face, 204, 376, 228, 392, dark) > 20);
        }
    }

    @Test
    public void flashColoursFollowTheirAge() {
        BasicRadar.Engine face = engine(RadarBlue.class);
        int[] ages = {5, 15, 25, 40, 55, 90};
        int[] colours = {Constants.C_1, Constants.C_2, Constants.C_3, Constants.C_4, Constants.C_5, Constants.C_6};
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < ages.length; i++) {
            // Six strikes at x = 200, 320, …, 800 on y = 350 land on pixels 80, 128, …, 320 in row
            // 140, one for each age.
            items.append(i > 0 ? "," : "").append(flash(200 + 120 * i, 350, ages[i]));
        }
        send("{\"temperature\":-99,\"items\":[" + items + "]}");

        Bitmap active = draw(face);
        // The same face is redrawn after switching to ambient mode, so both bitmaps come from the
        // same data.
        face.onAmbientModeChanged(true);
        Bitmap ambient = draw(face);
        for (int i = 0; i < ages.length; i++) {
            assertEquals("age " + ages[i], colours[i], active.getPixel(80 + 48 * i, 140));
            // in ambient mode only strikes up to 20 minutes old keep their colour
            assertEquals("ambient, age " + ages[i], i < 2, colours[i] == ambient.getPixel(80 + 48 * i, 140));
        }
    }

    @Test
    public void compassFaceTurnsWithTheHeading() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(compass);
        BasicRadar.Engine turning = engine(RadarBlueCompass.class);
        BasicRadar.Engine fixed = engine(RadarBlue.class);
        send("{\"temperature\":-99,\"items\":[" + flash(500, 200, 5) + "]}");

        // 12 o'clock points east, so the strike to the north belongs at 9 o'clock
        float half = (float) Math.toRadians(-45);
        // A rotation vector with z = sin(-45°) and w = cos(-45°) is a turn of -90° about the
        // vertical axis.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass)
                .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());

        Bitmap turned = draw(turning);
        assertEquals(Constants.C_1, turned.getPixel(80, 200));
        assertNotEquals(Constants.C_1, turned.getPixel(200, 80));
        // The face without a compass ignores the sensor and keeps the strike at 12 o'clock.
        assertEquals(Constants.C_1, draw(fixed).getPixel(200, 80));
        turning.onAmbientModeChanged(true);
        // In ambient mode the compass face draws unturned, with the strike back at 12 o'clock.
        assertEquals(Constants.C_1, draw(turning).getPixel(200, 80));
    }
}
