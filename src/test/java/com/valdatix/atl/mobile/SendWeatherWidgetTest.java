/*
 * Checks that each of the nine buttons of the report widget starts SendWeatherActivity with
 * exactly its own weather box ticked. One widget is created through the shadow AppWidgetManager;
 * every click's started intent is read back and used to build the screen, whose boxes are then
 * checked. The buttons and boxes arrays are paired by index, so they must keep the same length and
 * order.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.valdatix.atl.mobile.widget.SendWeatherWidgetProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SendWeatherWidgetTest extends AppTestBase {

    @Test
    public void eachButtonOpensTheReportScreenWithItsWeatherTicked() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // One widget is asked for, so the single returned id is taken.
        int id = shadowOf(widgets).createWidgets(SendWeatherWidgetProvider.class, R.layout.widget_sendweather, 1)[0];
        View widget = shadowOf(widgets).getViewFor(id);
        int[] buttons = {R.id.widget_send_clear, R.id.widget_send_cloudy, R.id.widget_send_cloudy_full,
                R.id.widget_send_rain, R.id.widget_send_hail, R.id.widget_send_snow, R.id.widget_send_stormy,
                R.id.widget_send_thunderstorm, R.id.widget_send_ice};
        int[] boxes = {R.id.w_clear_check, R.id.w_cloudy_check, R.id.w_cloudyfull_check, R.id.w_rain_check,
                R.id.w_hail_check, R.id.w_snow_check, R.id.w_stormy_check, R.id.w_thunderstorm_check, R.id.w_ice_check};

        for (int i = 0; i < buttons.length; i++) {
            widget.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity started by its own click.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(SendWeatherActivity.class.getName(), started.getComponent().getClassName());
            SendWeatherActivity screen = Robolectric.buildActivity(SendWeatherActivity.class, started).setup().get();
            for (int j = 0; j < boxes.length; j++) {
                // Only the box at the button's own index (i == j) may be checked.
                assertEquals("button " + i + ", box " + j, i == j, ((CheckBox) screen.findViewById(boxes[j])).isChecked());
            }
        }
    }
}
