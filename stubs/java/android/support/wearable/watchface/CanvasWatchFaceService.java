// Stand-in for Wear OS's CanvasWatchFaceService: a plain Service; a host calls onCreateEngine and
// then drives the engine's hooks and onDraw itself.
package android.support.wearable.watchface;

import android.app.Service;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends Service {
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, while the library's watch face service hands the system a binder here.
        return null;
    }

    public Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine {
        private boolean visible;
        private boolean ambient;

        public void onCreate(SurfaceHolder holder) {
        }

        public void onDestroy() {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            ambient = inAmbientMode;
        }

        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        /** No-op: the host calls onDraw itself. */
        public void invalidate() {
        }

        public boolean isVisible() {
            return visible;
        }

        public final boolean isInAmbientMode() {
            return ambient;
        }

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
        }
    }
}
