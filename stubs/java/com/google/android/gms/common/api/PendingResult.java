// Stand-in for Play services' PendingResult: the result is there at once.
package com.google.android.gms.common.api;

public interface PendingResult<R> {
    R await();
}
