package com.valdatix.atl.mobile.start;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

/**
 * Part of the Robolectric host, for the start and the tests: on a device, Android's HTTP client
 * sends a request and reads its status whatever setDoInput says, while the JDK's throws at
 * getResponseCode after setDoInput(false) and sends nothing. This gives the app Android's
 * behaviour for http URLs.
 */
public final class AndroidHttp {

    private AndroidHttp() {
    }

    public static synchronized void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new Handler() : null);
        } catch (Error alreadyInstalled) {
            // a factory can be set once a JVM: an earlier sandbox installed it
        }
    }

    private static final class Handler extends sun.net.www.protocol.http.Handler {
        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return new sun.net.www.protocol.http.HttpURLConnection(u, p, this) {
                @Override
                public void setDoInput(boolean doInput) {
                    // the answer stays readable, as on Android
                }
            };
        }
    }
}
