/*
 * Draws a QR code into a synthetic 8-bit luma frame, then checks the normalised box that
 * ExCameraQrDecoder.decode returns and the frame sizes it rejects.
 */
package net.sourceforge.ralsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

public class QrDecoderTest {
    @Test
    public void decodesACodeWithANormalisedBoxAndChecksTheFrameSize() throws Exception {
        int width = 320, height = 240;
        BitMatrix matrix = new QRCodeWriter().encode("https://example.com/", BarcodeFormat.QR_CODE, 120, 120);
        // The 120-pixel code lands at x 40 to 159 and y 60 to 179 of a 320x240 frame filled with
        // 200, with dark modules at 0 and light ones at 255.
        byte[] luma = new byte[width * height];
        java.util.Arrays.fill(luma, (byte)200);
        for(int y = 0; y < matrix.getHeight(); y++)
            for(int x = 0; x < matrix.getWidth(); x++)
                luma[(y + 60) * width + x + 40] = (byte)(matrix.get(x, y) ? 0 : 255);
        ExCameraQrDecoder decoder = new ExCameraQrDecoder();
        ExCameraQrDecoder.Detection detection = decoder.decode(luma, width, height);
        assertEquals("example.com", detection.content.host);
        // The box edges are shares of the frame. Left must lie above 40/320 = 0.125 and below
        // 0.25, and right must lie below 160/320 = 0.5.
        assertTrue(detection.left > 40f / width && detection.left < 0.25f);
        assertTrue(detection.right < 160f / width && detection.bottom <= 1f && detection.top > 0.25f);
        // A frame of zeros holds no code and gives null. A width of 0, a 100-byte buffer for 20x10
        // = 200 pixels, and a 1281x720 frame each throw.
        assertNull(decoder.decode(new byte[width * height], width, height));
        assertThrows(IllegalArgumentException.class, () -> decoder.decode(new byte[10], 0, 10));
        assertThrows(IllegalArgumentException.class, () -> decoder.decode(new byte[100], 20, 10));
        assertThrows(IllegalArgumentException.class, () -> decoder.decode(new byte[1281 * 720], 1281, 720));
    }
}
