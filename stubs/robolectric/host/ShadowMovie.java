// Stand-in for android.graphics.Movie's native half (Skia's GIF decoder), which Robolectric does not
// have: a Robolectric shadow. decodeByteArray reads the GIF's frames with javax.imageio and composes
// each on the logical screen; the duration is the sum of the stored delays (10 ms a unit, no
// minimum); setTime picks the frame shown at that time and draw draws it at the GIF's full size.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Keeps each frame as a fully composed ARGB pixel array with the time it ends, so setTime only
 * walks the end times and draw turns the chosen array into a Bitmap. decodeByteArray builds the
 * Movie with a zero native handle and fills the shadow's fields once.
 */
@Implements(Movie.class)
public class ShadowMovie {
    private int width;
    private int height;
    private final List<int[]> frames = new ArrayList<>();
    /** The time each frame ends, in ms from the start. */
    private final List<Integer> ends = new ArrayList<>();
    private int shown;

    @Implementation
    protected void __constructor__(long nativeMovie) {
    }

    @Implementation
    protected static Movie decodeByteArray(byte[] data, int offset, int length) {
        Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 0L));
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data, offset, length))) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            ShadowMovie shadow = Shadow.extract(movie);
            shadow.read(reader);
            return shadow.frames.isEmpty() ? null : movie;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private void read(ImageReader reader) throws IOException {
        IIOMetadataNode screen = node(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),
                "LogicalScreenDescriptor");
        width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
        height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
        int[] canvas = new int[width * height];
        int time = 0;
        for (int i = 0; i < reader.getNumImages(true); i++) {
            IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode box = node(meta, "ImageDescriptor");
            IIOMetadataNode control = node(meta, "GraphicControlExtension");
            int left = Integer.parseInt(box.getAttribute("imageLeftPosition"));
            int top = Integer.parseInt(box.getAttribute("imageTopPosition"));
            String disposal = control == null ? "none" : control.getAttribute("disposalMethod");
            int[] before = canvas.clone();
            BufferedImage image = reader.read(i);
            for (int y = 0; y < image.getHeight() && top + y < height; y++) {
                for (int x = 0; x < image.getWidth() && left + x < width; x++) {
                    int argb = image.getRGB(x, y);
                    if (argb >>> 24 != 0) {
                        canvas[(top + y) * width + left + x] = argb;
                    }
                }
            }
            frames.add(canvas.clone());
            time += control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10;
            ends.add(time);
            // The disposal readies the canvas for the next frame.
            if ("restoreToPrevious".equals(disposal)) {
                canvas = before;
            } else if ("restoreToBackgroundColor".equals(disposal)) {
                for (int y = top; y < Math.min(height, top + image.getHeight()); y++) {
                    for (int x = left; x < Math.min(width, left + image.getWidth()); x++) {
                        canvas[y * width + x] = 0;
                    }
                }
            }
        }
    }

    private static IIOMetadataNode node(Node root, String name) {
        return (IIOMetadataNode) ((IIOMetadataNode) root).getElementsByTagName(name).item(0);
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected int duration() {
        return ends.get(ends.size() - 1);
    }

    /** Shows the frame whose time span holds {@code time}, or the last one past the end. */
    @Implementation
    protected boolean setTime(int time) {
        int frame = 0;
        while (frame < ends.size() - 1 && time >= ends.get(frame)) {
            frame++;
        }
        boolean changed = frame != shown;
        shown = frame;
        return changed;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        Bitmap frame = Bitmap.createBitmap(frames.get(shown), width, height, Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(frame, x, y, null);
        frame.recycle();
    }
}
