package com.valdatix.atl.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valdatix.atl.mobile.data.WeatherService;
import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.ZingeltonHelper;
import com.valdatix.atl.mobile.start.AndroidHttp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Each test gets a new application and data folder from Robolectric: the app's singletons, which
 * outlive a test in the sandbox, are dropped before it. Requests go to the weather server's
 * stand-in started by stubs/with-server.sh. AsyncTasks still running when a test ends are waited
 * for, so that none reaches the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private final ThreadPoolExecutor tasks = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    @Before
    public void freshApp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        AndroidHttp.install();
        clear(SettingsDatabase.class, "_myself");
        clear(ZingeltonHelper.class, "_myself");
        clear(WeatherService.class, "_this");
    }

    @After
    public void finishTasks() {
        do {
            idleUntil(() -> tasks.getCompletedTaskCount() == tasks.getTaskCount());
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
        tasks.shutdown();
    }

    private static void clear(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper, where AsyncTasks post their results, until done or 20 s passed. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
