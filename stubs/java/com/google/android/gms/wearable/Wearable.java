// Stand-in for Play services' Wearable entry point.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

/**
 * Lacks the DataApi and NodeApi of Play services.
 */
public final class Wearable {
    public static final Api API = new Api();
    public static final MessageApi MessageApi = new MessageApi();
    public static final CapabilityApi CapabilityApi = new CapabilityApi();

    private Wearable() {
    }
}
