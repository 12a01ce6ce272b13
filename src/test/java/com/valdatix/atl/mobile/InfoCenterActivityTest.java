/*
 * Drives the info-center screen and checks the HTML its web view loads. The helper page runs
 * queued main-thread work and then reads the web view's last loaded data, so each selection is
 * followed by a call to it. The tests walk the content spinner through its entries, feed a
 * connection error to the web view client, and install a package that hides the ad view.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;

import com.valdatix.atl.mobile.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InfoCenterActivityTest extends AppTestBase {

    /**
     * Idling the main looper first lets a pending load, such as one queued by a spinner selection,
     * reach the web view before its data is read.
     */
    private static String page(InfoCenterActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) a.findViewById(R.id.infocenter_webView)).getLastLoadData().data;
    }

    @Test
    public void spinnerPicksPictureWithTodaysDateAndAdsShow() {
        // The date is taken both before and after start-up, so the check still passes if the day
        // turns over while the activity builds.
        String before = new SimpleDateFormat("yyMMdd", Locale.GERMAN).format(new Date());
        InfoCenterActivity a = Robolectric.buildActivity(InfoCenterActivity.class).setup().get();
        String html = page(a);
        String after = new SimpleDateFormat("yyMMdd", Locale.GERMAN).format(new Date());
        assertTrue(html, html.contains("<img src='http://www.meteoalarm.eu/maps/EU-" + before + ".gif' />")
                || html.contains("<img src='http://www.meteoalarm.eu/maps/EU-" + after + ".gif' />"));
        assertTrue(html, html.contains("@meteoalarm - www.meteoalarm.eu"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());

        Spinner content = a.findViewById(R.id.infocenter_content);
        String[][] pictures = {Constants.INFOCENTER_WARN_DE, Constants.INFOCENTER_SAT_EU, Constants.INFOCENTER_MAP_US};
        for (int i = 0; i < 3; i++) {
            // Position 0 is the default picture checked above, so entry i of pictures belongs to
            // position i + 1; element 2 is the image address, and elements 0 and 1 form the
            // caption joined by " - ".
            content.setSelection(i + 1);
            html = page(a);
            assertTrue(html, html.contains("<img src='" + pictures[i][2] + "' />"));
            assertTrue(html, html.contains(pictures[i][0] + " - " + pictures[i][1]));
        }
    }

    @Test
    public void loadErrorShowsNoticePage() {
        InfoCenterActivity a = Robolectric.buildActivity(InfoCenterActivity.class).setup().get();
        WebView web = a.findViewById(R.id.infocenter_webView);
        // The client's error callback is called directly, as a failed connection would call it.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "connect", "http://www.meteoalarm.eu/");
        String html = shownPage(web);
        assertTrue(html, html.contains("Huch, das sollte nicht passieren") && html.contains("Vielen Dank"));
    }

    @Test
    public void adsHiddenWhenDonatePackageInstalled() {
        PackageInfo donate = new PackageInfo();
        donate.packageName = "com.valdatix.jumpfull";
        // The package must be installed before the activity is built, because visibility is
        // checked right after setup.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(donate);
        InfoCenterActivity a = Robolectric.buildActivity(InfoCenterActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
    }
}
