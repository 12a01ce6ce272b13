// Stand-in for Play services' wearable MessageEvent.
package com.google.android.gms.wearable;

/**
 * Lacks getSourceNodeId and getRequestId of Play services.
 */
public final class MessageEvent {
    private final String path;
    private final byte[] data;

    MessageEvent(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
