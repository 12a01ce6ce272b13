package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.util.Constants;
import com.valdatix.atl.mobile.widget.RadarWidgetProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


/**
 * Native graphics mode gives the widget's bitmap real pixel values to check.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarWidgetTest extends AppTestBase {

    /**
     * Loads reports once, builds one radar widget and checks single pixels of its picture.
     */
    @Test
    public void radarShowsTheReportsAroundThePosition() {
        Application app = RuntimeEnvironment.getApplication();
        // An age limit of 180 keeps the 90-minute-old strike among the reports.
        SettingsDatabase.getInstance(app).setAge(180);
        loadFromServer();

        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // createWidgets runs the provider's update, which sets the radar image read below.
        int id = shadowOf(widgets).createWidgets(RadarWidgetProvider.class, R.layout.widget_weather_radar, 1)[0];
        ImageView radar = shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_radar_img);
        Bitmap picture = ((BitmapDrawable) radar.getDrawable()).getBitmap();

        assertEquals(Color.BLACK, picture.getPixel(256, 400));
        assertEquals(Color.WHITE, picture.getPixel(256, 481));
        // the strike 90 minutes old, 37 km north-east, in the colour for over an hour
        assertEquals(Constants.C_6, picture.getPixel(288, 230));
    }
}
