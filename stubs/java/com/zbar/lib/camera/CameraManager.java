// Stand-in for the ZBar scan library's CameraManager: opens the platform's (android.hardware) Camera
// for the scan screen and hands preview frames to a Handler.
package com.zbar.lib.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

@SuppressWarnings("deprecation")
public final class CameraManager {

    private static CameraManager cameraManager;
    private Camera camera;
    private Point cameraResolution;
    private boolean previewing;

    /** The platform picks the back camera and its preview size, so the context is not kept. */
    public static void init(Context context) {
        cameraManager = new CameraManager();
    }

    public static CameraManager get() {
        return cameraManager;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("没有可用的相机");
            }
            camera.setPreviewDisplay(holder);
            // The scan screen is portrait, the sensor landscape.
            camera.setDisplayOrientation(90);
            Camera.Size size = camera.getParameters().getPreviewSize();
            cameraResolution = new Point(size.width, size.height);
        }
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    /** The preview size in sensor (landscape) pixels. */
    public Point getCameraResolution() {
        return cameraResolution;
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /** Sends the next preview frame to handler as Message(what, width, height, NV21 bytes). */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            final Point size = cameraResolution;
            camera.setOneShotPreviewCallback((data, c) ->
                    handler.obtainMessage(what, size.x, size.y, data).sendToTarget());
        }
    }
}
