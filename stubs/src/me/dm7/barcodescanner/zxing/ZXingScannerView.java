package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.zxing.Result;

/**
 * Stand-in for the barcodescanner library's ZXing camera view, which no registry serves: the
 * members the QR screens (QRCodeReaderActivity, PhotoIDActivity, PhotoDPActivity) call.
 *
 * It is a camera and reads nothing by itself: it only keeps the result handler and whether the
 * camera is on. A test hands a decoded code by calling the activity's own
 * handleResult(new com.google.zxing.Result(text, null, null, BarcodeFormat.QR_CODE)), since each of
 * those activities is the ResultHandler it sets here.
 */
public class ZXingScannerView extends FrameLayout {

    /** Receives each decoded code. */
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler result_handler;
    private boolean camera_on = false;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler handler) {
        result_handler = handler;
    }

    /** Opens the camera and starts its preview. */
    public void startCamera() {
        camera_on = true;
    }

    /** Closes the camera. */
    public void stopCamera() {
        camera_on = false;
    }

    /** Takes the handler for the next code and starts the preview again. */
    public void resumeCameraPreview(ResultHandler handler) {
        result_handler = handler;
    }
}
