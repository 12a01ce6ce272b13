// Stand-in for Google Maps' BitmapDescriptor: a bitmap, or a drawable id decoded when first drawn.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
    private Bitmap bitmap;
    private final int resId;

    BitmapDescriptor(Bitmap bitmap, int resId) {
        this.bitmap = bitmap;
        this.resId = resId;
    }

    /** Used by the map stand-in to draw the icon. */
    public Bitmap getBitmap(Resources res) {
        if (bitmap == null && res != null) bitmap = BitmapFactory.decodeResource(res, resId);
        return bitmap;
    }
}
