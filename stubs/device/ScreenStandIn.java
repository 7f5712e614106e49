package device;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Stand-in for the device's screen: what it shows is the picture a run sets in {@link #picture}.
 * Under Robolectric it takes the place of the screen capture API's frames: the ImageReader that a
 * virtual display mirrors the screen into (ScreenRecorder.captureBitmap) gets the picture, scaled to
 * the reader's size, as its latest frame (RGBA_8888, one plane), or no frame while none is set.
 */
@Implements(ImageReader.class)
public class ScreenStandIn extends ShadowImageReader {
    /** What the screen shows, null for nothing. */
    public static volatile Bitmap picture;

    @RealObject
    private ImageReader reader;

    @Implementation
    protected Image acquireLatestImage() {
        Bitmap shown = picture;
        if (shown == null)
            return null;
        final Bitmap frame = Bitmap.createScaledBitmap(shown, reader.getWidth(), reader.getHeight(), false);
        final ByteBuffer pixels = ByteBuffer.allocate(frame.getByteCount());
        frame.copyPixelsToBuffer(pixels);
        pixels.rewind();
        final Image.Plane plane = new Image.Plane() {
            public int getRowStride() { return frame.getRowBytes(); }
            public int getPixelStride() { return 4; }
            public ByteBuffer getBuffer() { return pixels; }
        };
        return new Image() {
            public int getFormat() { return PixelFormat.RGBA_8888; }
            public int getWidth() { return frame.getWidth(); }
            public int getHeight() { return frame.getHeight(); }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return new Plane[] {plane}; }
            public void close() {}
        };
    }
}
