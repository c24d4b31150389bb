/*
 * Stand-in for the display side of a TextureView, which never becomes available under
 * Robolectric: once the view has a size it gets a SurfaceTexture and tells its listener, and it
 * draws the stand-in camera's scene, so that screenshots and PixelCopy see the preview. This is
 * not part of the app.
 */
package net.sourceforge.ralsario.standin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.WindowManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;

@Implements(TextureView.class)
public class StandInTextureView extends ShadowTextureView {
    private static final java.util.Set<TextureView> views = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    @RealObject
    private TextureView view;
    private SurfaceTexture texture;
    private Bitmap frame;
    private String frameKey = "";

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if( width <= 0 || height <= 0 )
            return;
        boolean created = texture == null;
        if( created ) {
            texture = new SurfaceTexture(false);
            views.add(view);
        }
        view.post(() -> {
            TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
            if( listener != null && created )
                listener.onSurfaceTextureAvailable(texture, width, height);
            else if( listener != null )
                listener.onSurfaceTextureSizeChanged(texture, width, height);
        });
    }

    /** A new preview frame: the views show the scene as it is now. */
    static void frameAvailable() {
        for(TextureView view : views)
            view.invalidate();
    }

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        return texture;
    }

    @Implementation
    protected boolean isAvailable() {
        return texture != null;
    }

    /** The scene, drawn again only when the view's size or the scene changes. */
    private Bitmap frame(int width, int height) {
        String key = width + "x" + height + ":" + StandIn.light + ":" + StandIn.qrText;
        if( !key.equals(frameKey) || frame == null ) {
            frameKey = key;
            frame = StandIn.render(width, height, 0, 1.0);
        }
        return frame;
    }

    /**
     * The camera's frame comes upright for the phone held naturally and is stretched over the
     * view, so with the display turned it shows sideways unless the view's transform turns it back.
     */
    private void drawFrame(Canvas canvas) {
        int width = view.getWidth();
        int height = view.getHeight();
        int rotation = 90 * ((WindowManager)view.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        canvas.save();
        canvas.concat(view.getTransform(null));
        if( rotation % 180 != 0 )
            canvas.scale((float)width / height, (float)height / width, width / 2f, height / 2f);
        canvas.rotate(rotation, width / 2f, height / 2f);
        canvas.drawBitmap(frame(width, height), 0, 0, null);
        canvas.restore();
    }

    @Implementation
    protected void draw(Canvas canvas) {
        if( view.getWidth() > 0 && view.getHeight() > 0 && texture != null )
            drawFrame(canvas);
    }

    @Implementation
    protected Bitmap getBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale((float)width / view.getWidth(), (float)height / view.getHeight());
        drawFrame(canvas);
        return bitmap;
    }
}
