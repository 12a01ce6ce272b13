// The map stand-in's view: plain background, polygons, circles and marker icons; tap and long press.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

/**
 * No pan, zoom or rotate gestures and no info windows are handled: only taps on marker icons and
 * long presses reach the map.
 */
class MapStandInView extends View {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector detector;

    MapStandInView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Marker m = markerAt(e.getX(), e.getY());
                // The listener's return value is ignored, whereas Google Maps, on false, centres
                // the camera on the marker and opens its info window.
                if (m != null && MapStandInView.this.map.markerClickListener != null) {
                    MapStandInView.this.map.markerClickListener.onMarkerClick(m);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                GoogleMap map = MapStandInView.this.map;
                if (map.mapLongClickListener != null) {
                    map.mapLongClickListener.onMapLongClick(map.getProjection().fromScreen(e.getX(), e.getY()));
                }
            }
        });
    }

    private float[] iconBox(Marker m, Projection p, Bitmap b) {
        float[] s = p.toScreen(m.getPosition(), true);
        float left = s[0] - m.getAnchorU() * b.getWidth();
        float top = s[1] - m.getAnchorV() * b.getHeight();
        return new float[] {left, top, left + b.getWidth(), top + b.getHeight()};
    }

    private Marker markerAt(float x, float y) {
        Projection p = map.getProjection();
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker m = map.markers.get(i);
            Bitmap b = m.getIcon() == null ? null : m.getIcon().getBitmap(getResources());
            if (b == null) continue;
            float[] r = iconBox(m, p, b);
            if (x >= r[0] && x < r[2] && y >= r[1] && y < r[3]) return m;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            @Override
            public void run() {
                map.cameraChanged();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xffe5e3df);
        Projection p = map.getProjection();
        for (Polygon pg : map.polygons) {
            Path path = new Path();
            for (LatLng pt : pg.getPoints()) {
                float[] s = p.toScreen(pt, false);
                if (path.isEmpty()) path.moveTo(s[0], s[1]);
                else path.lineTo(s[0], s[1]);
            }
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(pg.getFillColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(pg.getStrokeColor());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Circle c : map.circles) {
            float[] s = p.toScreen(c.getCenter(), true);
            paint.setStrokeWidth(c.getStrokeWidth());
            paint.setColor(c.getStrokeColor());
            canvas.drawCircle(s[0], s[1], (float) (c.getRadius() / p.metresPerPixel(c.getCenter().latitude)), paint);
        }
        for (Marker m : map.markers) {
            // A marker without an icon is neither drawn nor tappable, unlike Google Maps, which
            // shows its default pin.
            Bitmap b = m.getIcon() == null ? null : m.getIcon().getBitmap(getResources());
            if (b == null) continue;
            float[] r = iconBox(m, p, b);
            canvas.drawBitmap(b, r[0], r[1], null);
        }
    }
}
