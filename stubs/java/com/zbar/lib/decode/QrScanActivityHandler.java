// Stand-in for the ZBar scan library's QrScanActivityHandler: asks the camera for preview frames and
// decodes each on a background thread with ZXing core (in place of the native ZBar decoder).
package com.zbar.lib.decode;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.elrotro.key.R;
import com.elrotro.key.activity.QrScanActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zbar.lib.camera.CameraManager;

import java.util.Collections;
import java.util.Map;

public final class QrScanActivityHandler extends Handler {

    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;
    private static final Map<DecodeHintType, Object> HINTS =
            Collections.singletonMap(DecodeHintType.CHARACTER_SET, "UTF-8");

    private final QrScanActivity activity;
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    private final QRCodeReader reader = new QRCodeReader();
    private boolean scanning;

    public QrScanActivityHandler(QrScanActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper(), msg -> {
            String text = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
            if (text != null) {
                obtainMessage(DECODE_SUCCEEDED, text).sendToTarget();
            } else {
                sendEmptyMessage(DECODE_FAILED);
            }
            return true;
        });
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (msg.what == DECODE_SUCCEEDED && scanning) {
            // One result per scan; resetQrScan (restart_preview) scans again.
            scanning = false;
            activity.handleDecode((String) msg.obj);
        } else if (msg.what == DECODE_FAILED && scanning) {
            CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    private void restartPreviewAndDecode() {
        scanning = true;
        CameraManager.get().startPreview();
        CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
    }

    /** Stops the preview, waits for the decode thread to end and drops pending messages. */
    public void quitSynchronously() {
        scanning = false;
        CameraManager.get().stopPreview();
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeCallbacksAndMessages(null);
    }

    // The NV21 frame is landscape (width x height); QrScanActivity's crop is in the portrait frame,
    // so the luminance plane is turned 90 degrees clockwise before cropping.
    private String decode(byte[] data, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - 1 - y] = data[y * width + x];
            }
        }
        int left = activity.getX(), top = activity.getY();
        int cropWidth = activity.getCropWidth(), cropHeight = activity.getCropHeight();
        // A crop that does not fit the frame falls back to the whole frame.
        if (left < 0 || top < 0 || cropWidth <= 0 || cropHeight <= 0
                || left + cropWidth > height || top + cropHeight > width) {
            left = 0;
            top = 0;
            cropWidth = height;
            cropHeight = width;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, height, width,
                left, top, cropWidth, cropHeight, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
