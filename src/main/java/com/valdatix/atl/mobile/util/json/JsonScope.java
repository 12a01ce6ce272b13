/*
 * Names the nesting states a JSON position can be in, including closed.
 */
package com.valdatix.atl.mobile.util.json;

/**
 * A Json Scopes.
 */
enum JsonScope {
    EMPTY_ARRAY,
    NONEMPTY_ARRAY,
    EMPTY_OBJECT,
    DANGLING_NAME,
    NONEMPTY_OBJECT,
    EMPTY_DOCUMENT,
    NONEMPTY_DOCUMENT,
    CLOSED;

}
