/*
 * Checks menu actions of the map screen: the FAQ entry opens a screen showing the FAQ text, the
 * keep-screen-on entry toggles a window flag, and another entry opens a web page. start keeps the
 * controller, so a test can pause the same activity, and waits for the first server load.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.valdatix.atl.mobile.data.db.SettingsDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

public class MenuItemsTest extends AppTestBase {

    private ActivityController<GMapActivity> controller;

    private GMapActivity start() {
        controller = Robolectric.buildActivity(GMapActivity.class).setup();
        GMapActivity a = controller.get();
        idleUntil(() -> SettingsDatabase.getInstance(a).getLastLoadFromServer() > 0);
        return a;
    }

    @Test
    public void faqShowsQuestionsAndAnswers() {
        GMapActivity a = start();
        shadowOf(a).clickMenuItem(R.id.menu_faq);
        // The started intent is only recorded, so the FAQ activity is built from it by hand.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(FAQActivity.class.getName(), i.getComponent().getClassName());
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, i).setup().get();
        assertEquals(faq.getString(R.string.faq_content), ((TextView) faq.findViewById(R.id.faq_text)).getText().toString());
    }

    @Test
    public void keepScreenOnUntilUncheckedOrPaused() {
        GMapActivity a = start();
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        // The test relies on the keep-screen-on entry sitting at index 2 of the created menu.
        MenuItem item = menu.getItem(2);
        assertEquals(R.id.menu_screenon, item.getItemId());
        assertTrue(item.isCheckable());

        // Each selection flips both the check mark and the window flag; a third selection turns
        // them on again, so the pause can be seen to clear both.
        a.onOptionsItemSelected(item);
        assertTrue(item.isChecked());
        assertTrue(keptOn(a));
        a.onOptionsItemSelected(item);
        assertFalse(item.isChecked());
        assertFalse(keptOn(a));

        a.onOptionsItemSelected(item);
        controller.pause();
        assertFalse(item.isChecked());
        assertFalse(keptOn(a));
    }

    private static boolean keptOn(GMapActivity a) {
        // Tests the keep-screen-on bit in the window's current flags.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void facebookOpensPageInBrowser() {
        GMapActivity a = start();
        shadowOf(a).clickMenuItem(R.id.menu_facebook);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://social.example/app-page/", i.getDataString());
    }
}
