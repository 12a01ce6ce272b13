/*
 * Tests the forecast widget, which summarises the reports in the weather database into a title, a
 * text with temperature, a picture and a next-storm distance, and whose buttons open the map or
 * the report screen. Each call to update creates a new widget, so the provider renders again from
 * whatever the database holds at that moment. Reports are placed north of a fixed position and
 * dated by age in minutes.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdatix.atl.mobile.data.db.WeatherDatabase;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;
import com.valdatix.atl.mobile.widget.WeatherForecastWidgetProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class ForecastWidgetTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creating a widget makes the provider render it, and the view returned is that rendering.
     */
    private View update() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidgets(WeatherForecastWidgetProvider.class, R.layout.widget_forecast, 1)[0];
        return shadowOf(widgets).getViewFor(id);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** A report the given minutes old, north of the default position by the given degrees. */
    private static Weatherbase report(int type, int temp, String info, int minutes, double north) {
        Weatherbase wb = new Weatherbase();
        wb.setType(type);
        wb.setTemperature(temp);
        wb.setInfotext(info);
        wb.setTime(System.currentTimeMillis() - minutes * 60000L);
        wb.setY((float) (21.312405 + north));
        wb.setX(-157.859219f);
        wb.setDistance(5);
        return wb;
    }

    @Test
    public void showsTheWeatherAroundAndOpensMapAndReportScreen() {
        loadFromServer();

        View widget = update();
        assertEquals("Gefahr", text(widget, R.id.widget_forecast_weather_title));
        String detail = text(widget, R.id.widget_forecast_weather_text1);
        assertTrue(detail, detail.matches("-?\\d+°C - gewitter, .+"));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_forecast_next_storm).getVisibility());
        assertEquals("Nächstes Gewitter: 3 km", text(widget, R.id.widget_forecast_next_storm));
        ImageView picture = widget.findViewById(R.id.widget_forecast_weather_img);
        // The widget picture is a bitmap 200 px wide.
        assertEquals(200, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        widget.findViewById(R.id.widget_forecast_open).performClick();
        assertEquals(GMapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.widget_forecast_send).performClick();
        assertEquals(SendWeatherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void titleTextAndAverageTemperature() {
        WeatherDatabase db = new WeatherDatabase(app);
        // Four reports of mixed types. The flash report gives the title "Gewitter" even though it
        // is the oldest, and the info text "Kalt" comes from the report 10 minutes old.
        db.addWeather(Arrays.asList(report(1, 999, null, 30, 0.1), report(2 | 256, 20, "Nass", 20, 0),
                report(8 | 512, 23, null, 15, 0), report(16, 45, "Kalt", 10, 0)));
        View widget = update();
        assertEquals("Gewitter", text(widget, R.id.widget_forecast_weather_title));
        assertEquals("21°C - schnee, regen, bedeckt - Kalt", text(widget, R.id.widget_forecast_weather_text1));

        // Every report is older than -1 minutes, so this empties the table.
        db.removeDataOlderThenMinutes(-1);
        db.addWeather(Arrays.asList(report(256, 999, "Starkregen", 5, 0)));
        widget = update();
        assertEquals("Regen", text(widget, R.id.widget_forecast_weather_title));
        // With a single report, the text is just its info text, and no temperature is shown for
        // the value 999.
        assertEquals("Starkregen", text(widget, R.id.widget_forecast_weather_text1));
    }

    @Test
    public void nextStormDistanceWithAndWithoutFlashes() {
        WeatherDatabase db = new WeatherDatabase(app);
        // A rain report and a flash 40 minutes old leave the next-storm line invisible, so that
        // flash does not count.
        db.addWeather(Arrays.asList(report(256, 999, null, 5, 0), report(1, 999, null, 40, 0.02)));
        assertEquals(View.INVISIBLE, update().findViewById(R.id.widget_forecast_next_storm).getVisibility());

        // Two newer flashes about 22 km and 10 km north (0.2 and 0.09 degrees of latitude). The
        // nearer one gives "10 km".
        db.addWeather(Arrays.asList(report(1, 999, null, 20, 0.2), report(1, 999, null, 5, 0.09)));
        View widget = update();
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_forecast_next_storm_icon).getVisibility());
        assertEquals("Nächstes Gewitter: 10 km", text(widget, R.id.widget_forecast_next_storm));
    }
}
