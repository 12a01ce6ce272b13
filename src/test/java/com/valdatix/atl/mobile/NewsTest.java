/*
 * Checks that the news dialog opens by itself on the first start only and can be reopened from the
 * menu. The identity of the latest dialog tells whether one opened: after the second start it is
 * still the first, dismissed dialog, while the menu entry yields a new one.
 */
package com.valdatix.atl.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.valdatix.atl.mobile.data.db.SettingsDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class NewsTest extends AppTestBase {

    private GMapActivity start() {
        GMapActivity a = Robolectric.buildActivity(GMapActivity.class).setup().get();
        idleUntil(() -> SettingsDatabase.getInstance(a).getLastLoadFromServer() > 0);
        return a;
    }

    @Test
    public void newsShownOnFirstStartOnlyAndFromMenu() {
        GMapActivity first = start();
        Dialog news = ShadowDialog.getLatestDialog();
        assertTrue(news.isShowing());
        assertEquals(first.getString(R.string.news_title), shadowOf(news).getTitle().toString());
        assertEquals(first.getString(R.string.news_content), ((TextView) news.findViewById(R.id.text)).getText().toString());
        // The first dialog is closed through OK before the second start, so a new one would be
        // seen.
        news.findViewById(R.id.bOk).performClick();
        assertFalse(news.isShowing());

        GMapActivity second = start();
        assertSame(news, ShadowDialog.getLatestDialog());

        shadowOf(second).clickMenuItem(R.id.menu_news);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(news, again);
        assertTrue(again.isShowing());
    }
}
