package com.valdatix.atl.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.valdatix.atl.mobile.data.WeatherCallback;
import com.valdatix.atl.mobile.data.WeatherService;
import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.DatabaseHelper;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;
import com.valdatix.atl.mobile.start.AndroidHttp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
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
    // counted here: the pool's own task count misses a task while it is handed to a thread
    private final AtomicLong started = new AtomicLong();

    @Before
    public void freshApp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            started.incrementAndGet();
            tasks.execute(task);
        });
        AndroidHttp.install();
        clear(SettingsDatabase.class, "_myself");
        clear(DatabaseHelper.class, "_myself");
        clear(WeatherService.class, "_this");
    }

    @After
    public void finishTasks() {
        drainTasks();
        tasks.shutdown();
    }

    /** Runs the main looper until every AsyncTask started so far has run and posted its result. */
    public void drainTasks() {
        do {
            idleUntil(() -> tasks.getCompletedTaskCount() == started.get());
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Loads from the server as the app does and waits for the answer. */
    public static void loadFromServer() {
        boolean[] done = {false};
        WeatherService.getInstance(RuntimeEnvironment.getApplication()).loadFromServer(new WeatherCallback() {
            public void onWeatherReceived(List<Weatherbase> wbs, int diffInMin) {
                done[0] = true;
            }

            public void onProgress(int progress) {
            }

            public void onError() {
                done[0] = true;
            }
        });
        idleUntil(() -> done[0]);
    }

    public static void withBrokenServer(Runnable run) throws IOException {
        withBrokenServer(200, run);
    }

    /** Runs the app against a server that answers every request with a body that is no JSON. */
    public static void withBrokenServer(int status, Runnable run) throws IOException {
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes(); // the whole request arrives before the answer
            byte[] body = "no json".getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "" + broken.getAddress().getPort());
        try {
            run.run();
        } finally {
            System.setProperty("http.proxyPort", port);
            broken.stop(0);
        }
    }

    /** The page a WebView shows: loadData takes URL-encoded data, where a '#' ends the page. */
    public static String shownPage(WebView w) {
        ShadowWebView s = shadowOf(w);
        if (s.getLastLoadDataWithBaseURL() != null) {
            return s.getLastLoadDataWithBaseURL().data;
        }
        String data = s.getLastLoadData().data;
        return data.indexOf('#') < 0 ? data : data.substring(0, data.indexOf('#'));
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
