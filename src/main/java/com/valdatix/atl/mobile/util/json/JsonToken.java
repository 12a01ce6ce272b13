/*
 * Enumerates the kinds of JSON token, from structure markers to END_DOCUMENT.
 */
package com.valdatix.atl.mobile.util.json;

public enum JsonToken {

    BEGIN_ARRAY,

    END_ARRAY,

    BEGIN_OBJECT,

    END_OBJECT,

    NAME,

    STRING,

    NUMBER,

    BOOLEAN,

    NULL,

    END_DOCUMENT;
}
