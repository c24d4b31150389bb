/*
 * Stand-in for the camera's side of an ImageReader: a JPEG handed in by the capture session
 * stand-in waits in the reader's queue as an Image with one plane, and the reader's listener is
 * told as Android would. In legacy graphics mode Robolectric's own shadow serves. This is not part
 * of the app.
 */
package net.sourceforge.ralsario.standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(value = ImageReader.class, isInAndroidSdk = false, shadowPicker = StandInImageReader.Picker.class, callNativeMethodsByDefault = true)
public class StandInImageReader extends ShadowNativeImageReader {
    private static final Map<Surface, ImageReader> readers = new WeakHashMap<>();

    @RealObject
    private ImageReader reader;
    private final ArrayDeque<Image> queue = new ArrayDeque<>();

    @Implementation
    protected static void __staticInitializer__() {
        ShadowNativeImageReader.__staticInitializer__();
    }

    @Implementation
    @Override
    protected Surface getSurface() {
        Surface surface = super.getSurface();
        synchronized(readers) {
            readers.put(surface, reader);
        }
        return surface;
    }

    /** The stand-in camera's JPEGs first; other producers (the screenshot renderer) as Robolectric gives them. */
    @Implementation
    protected Image acquireNextImage() {
        // Queued JPEGs ignore the reader's maxImages limit in this stub, unlike Android, which
        // throws IllegalStateException once that many images are acquired and not yet closed.
        return queue.isEmpty() ? reflector(ImageReaderReflector.class, reader).acquireNextImage() : queue.poll();
    }

    @Implementation
    protected Image acquireLatestImage() {
        if( queue.isEmpty() )
            return reflector(ImageReaderReflector.class, reader).acquireLatestImage();
        Image latest = null;
        while( !queue.isEmpty() )
            latest = queue.poll();
        return latest;
    }

    @ForType(ImageReader.class)
    interface ImageReaderReflector {
        @Direct
        Image acquireNextImage();

        @Direct
        Image acquireLatestImage();
    }

    private static ImageReader reader(Surface surface) {
        synchronized(readers) {
            return readers.get(surface);
        }
    }

    /** Width and height of the reader behind the surface, or null when it is no reader. */
    static int[] size(Surface surface) {
        ImageReader target = reader(surface);
        return target == null ? null : new int[] { target.getWidth(), target.getHeight() };
    }

    static void deliver(Surface surface, byte[] jpeg, long timestamp) {
        ImageReader target = reader(surface);
        StandInImageReader shadow = Shadow.extract(target);
        shadow.queue.add(new JpegImage(jpeg, target.getWidth(), target.getHeight(), timestamp));
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(target)));
    }

    private static final class JpegImage extends Image {
        private final byte[] jpeg;
        private final int width;
        private final int height;
        private final long timestamp;

        JpegImage(byte[] jpeg, int width, int height, long timestamp) {
            this.jpeg = jpeg;
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[] { new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(jpeg);
                }
            } };
        }

        /**
         * Does nothing in this stub, so the image stays readable after close, unlike Android,
         * where a closed Image throws IllegalStateException when used again.
         */
        @Override
        public void close() {
        }
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowImageReader.class, StandInImageReader.class);
        }
    }
}
