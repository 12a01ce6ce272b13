package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdatix.atl.mobile.util.UniqueIDGenerator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommunityActivityTest extends AppTestBase {

    private CommunityActivity start() {
        return Robolectric.buildActivity(CommunityActivity.class).setup().get();
    }

    private static WebView web(Activity a) {
        return (WebView) a.findViewById(R.id.community_webView);
    }

    private static String lastUrl(Activity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    /**
     * The buttons do not navigate. They load this javascript: URL, which submits the form with the
     * given element id in the current page.
     */
    private static String submit(String form) {
        return "javascript:window.document.getElementById(\"" + form + "\").submit()";
    }

    /**
     * Reads the whole response as UTF-8 from the same server the WebView was pointed at.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void communityButtonOpensPageWithDeviceId() throws Exception {
        // Opens the screen through the main screen's button, so the test also checks the intent
        // that button starts.
        GMapActivity main = Robolectric.buildActivity(GMapActivity.class).setup().get();
        View open = main.findViewById(R.id.sb_open_com);
        assertEquals(View.VISIBLE, open.getVisibility());
        open.performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        CommunityActivity a = Robolectric.buildActivity(CommunityActivity.class, i).setup().get();

        String id = UniqueIDGenerator.getUniqueId(a);
        // The URL carries the device id as serial and a fixed version parameter.
        assertEquals("http://community.example:8080/DWC/Community?&serial=" + id + "&version=20131216", lastUrl(a));
        // The served page puts the serial back into a form field, so the id reached the server.
        assertTrue(fetch(lastUrl(a)).contains("name=\"serial\" value=\"" + id + "\""));
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void emptyIdFileGetsNewDeviceId() throws Exception {
        // createNewFile returns true only if no id file existed. The empty file must then be
        // replaced by a new numeric id, not read as an empty id.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "myuniqueid").createNewFile());
        CommunityActivity a = start();
        String id = UniqueIDGenerator.getUniqueId(a);
        // "" + id turns a null id into a readable failure message.
        assertTrue("" + id, id != null && id.matches("\\d+"));
        assertEquals("http://community.example:8080/DWC/Community?&serial=" + id + "&version=20131216", lastUrl(a));
    }

    @Test
    public void errorPageOnSecondFailure() {
        CommunityActivity a = start();
        String url = lastUrl(a);
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        // The first failure reloads the same URL, and only the second one swaps in the error page.
        client.onReceivedError(web(a), WebViewClient.ERROR_HOST_LOOKUP, "host lookup", url);
        assertEquals(url, lastUrl(a));
        client.onReceivedError(web(a), WebViewClient.ERROR_HOST_LOOKUP, "host lookup", url);
        // shownPage cuts the data at '#', so these checks see only the page itself.
        String page = shownPage(web(a));
        assertTrue(page.contains("Huch, das sollte nicht passieren"));
        assertTrue(page.contains("<a href=" + url + ">erneut</a>"));
        assertTrue(page.contains("Vielen Dank"));
    }

    @Test
    public void backAndRefreshSubmitThePageForms() {
        CommunityActivity a = start();
        // Buttons are found by their label text, using the helper from SettingsActivityTest.
        SettingsActivityTest.button(a, R.string.refresh).performClick();
        assertEquals(submit("refresh"), lastUrl(a));
        SettingsActivityTest.button(a, R.string.back).performClick();
        assertEquals(submit("goBack"), lastUrl(a));
        // The button labelled community_app closes the screen.
        SettingsActivityTest.button(a, R.string.community_app).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void javascriptUploadPostsPictureAndToastsResult() throws Exception {
        CommunityActivity a = start();
        String url = lastUrl(a);
        // The profile number is taken from the served page, as page JavaScript would pass it.
        Matcher m = Pattern.compile("Profil (\\d+)").matcher(fetch(url));
        assertTrue(m.find());
        int profile = Integer.parseInt(m.group(1));

        // Called directly, as the page's JavaScript would call it. It starts a picker for a
        // result.
        a.uploadProfileImg(profile);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Registers a short picture stream under the picked URI so the upload has bytes to read.
        shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2}));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        // The upload runs in the background, and the toast is the only sign on the screen that it
        // has finished.
        idleUntil(() -> "Upload erfolgreich".equals(ShadowToast.getTextOfLatestToast()));
        // The server now lists the profile, and the page is refreshed by submitting its refresh
        // form.
        assertTrue(fetch(url).contains("<li>profile: 1</li>"));
        assertEquals(submit("refresh"), lastUrl(a));
    }

    @Test
    public void noAdsWhenDonated() {
        // Installing a package with this name is enough to hide the ad view.
        PackageInfo donate = new PackageInfo();
        donate.packageName = "com.valdatix.jumpfull";
        donate.applicationInfo = new ApplicationInfo();
        donate.applicationInfo.packageName = donate.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(donate);
        assertEquals(View.GONE, start().findViewById(R.id.adView).getVisibility());
    }
}
