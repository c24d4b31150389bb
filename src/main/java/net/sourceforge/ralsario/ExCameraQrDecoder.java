/*
 * Finds one QR code in the luminance plane of a camera frame and returns its text with a
 * normalized bounding box. decode checks the frame size and runs ZXing's QRCodeReader over a
 * HybridBinarizer. It then takes the box around the result points, pads it, clamps it to the frame
 * and divides by the frame size, so each edge lies between 0 and 1. The reader is a shared field
 * that is reset after every attempt, so one instance must not decode two frames at the same time.
 */
package net.sourceforge.ralsario;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public final class ExCameraQrDecoder {
    private final QRCodeReader reader = new QRCodeReader();

    public Detection decode(byte[] yuv, int width, int height) {
        // The size is multiplied as a long so it cannot overflow. The cap is 921600 pixels, for
        // example 1280 × 720. yuv must hold at least width × height luminance bytes; any bytes
        // after that are ignored.
        if (width <= 0 || height <= 0 || ((long) width) * height > 921600L || yuv.length < ((long) width) * height) {
            throw new IllegalArgumentException("Invalid QR frame size");
        }
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // A blank text or fewer than three points counts as no detection, the same as when
            // nothing is found.
            if (result.getText() == null || result.getText().trim().isEmpty() || result.getResultPoints() == null || result.getResultPoints().length < 3) {
                return null;
            }
            // The minimums start at the far edges and the maximums at zero, so the first non-null
            // point sets all four.
            float minX = width;
            float minY = height;
            float maxX = 0;
            float maxY = 0;
            for (ResultPoint point : result.getResultPoints()) {
                if (point != null) {
                    minX = Math.min(minX, point.getX());
                    minY = Math.min(minY, point.getY());
                    maxX = Math.max(maxX, point.getX());
                    maxY = Math.max(maxY, point.getY());
                }
            }
            // The margin is 18% of the larger extent, but at least 8 px; for example, points
            // spanning 100 × 80 px give a margin of 18.
            float margin = Math.max(8, Math.max(maxX - minX, maxY - minY) * 0.18f);
            // For example, minX 50 with margin 18 in a 640-wide frame gives 32 / 640 = 0.05.
            float left = Math.max(0, minX - margin) / width;
            float top = Math.max(0, minY - margin) / height;
            float right = Math.min(width, maxX + margin) / width;
            float bottom = Math.min(height, maxY + margin) / height;
            return new Detection(result.getText(), left, top, right, bottom);
        } catch (ReaderException ignored) {
            return null;
        } finally {
            // Runs on success and on failure, so no state from one frame carries over to the next.
            reader.reset();
        }
    }

    public static final class Detection {
        public final ExCameraQrContent content;
        public final float left;
        public final float top;
        public final float right;
        public final float bottom;

        Detection(String text, float left, float top, float right, float bottom) {
            // The text is classified as a web link or plain content when the Detection is created.
            this.content = new ExCameraQrContent(text);
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }
}
