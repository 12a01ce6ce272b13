package com.valdatix.atl.mobile.util.json;

import java.io.IOException;

/**
 * Thrown when a Json is malformed.
 */
public final class MalformedJsonException extends IOException {

    /**
     * Fixed because IOException makes this class Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     *
     * @param msg Message of the exception.
     */
    public MalformedJsonException(final String msg) {
        // Extends IOException, so callers that already handle read failures also catch malformed
        // input.
        super(msg);
    }
}
