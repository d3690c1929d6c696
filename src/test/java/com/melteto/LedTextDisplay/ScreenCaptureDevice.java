/*
 * Groups three Robolectric shadows so screen capture can run in tests. The manager hands out an
 * intent and a projection, and the projection hands out a virtual display. The display's release
 * does nothing. The only shared state is the static surface, set whenever a virtual display is
 * created, through which a test reaches the recorder's surface.
 */
package com.melteto.LedTextDisplay;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for the phone's screen capture, for which Robolectric has no shadow: the capture
 * permission dialog, the projection and its virtual display.
 */
public final class ScreenCaptureDevice {
    static Surface surface;

    @Implements(MediaProjectionManager.class)
    public static class Manager {
        /**
         * Left empty, so constructing the manager runs none of its real setup.
         */
        @Implementation
        protected void __constructor__(Context context) {
        }

        @Implementation
        protected Intent createScreenCaptureIntent() {
            // An intent with only this action, which a test can match when the capture request is
            // started.
            return new Intent("android.media.projection.CAPTURE");
        }

        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // Returns a new projection whatever the result code and data are.
            return Shadow.newInstanceOf(MediaProjection.class);
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        }

        @Implementation
        protected void unregisterCallback(MediaProjection.Callback callback) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi,
                int flags, Surface recorderSurface, VirtualDisplay.Callback callback, Handler handler) {
            // Keeps the recorder's surface, replacing any one kept before.
            surface = recorderSurface;
            return Shadow.newInstanceOf(VirtualDisplay.class);
        }

        @Implementation
        protected void stop() {
        }
    }

    @Implements(VirtualDisplay.class)
    public static class Display {
        @Implementation
        protected void release() {
        }
    }
}
