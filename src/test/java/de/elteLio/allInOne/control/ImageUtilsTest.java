/*
 * Encodes bitmaps with ImageUtils.encodeToPng after storing the watch type, then inspects the two
 * returned PNG halves. Bit depth is read from the header through PNGJ, and pixels through
 * BitmapFactory. Native graphics mode makes Bitmap operations run for real under Robolectric. The
 * cases cover colour depth lowered until both halves fit in 5800 bytes, dithering, transparent
 * corners for watch type 2, and a null result for watch type 0.
 */
package de.elteLio.allInOne.control;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;

import de.elteLio.allInOne.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.util.Random;

import ar.com.hjg.pngj.PngReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());

    private static Bitmap noise(int width, int height) {
        // Fixed seed, so every run encodes the same hard-to-compress noise.
        Random random = new Random(7);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            }
        }
        return bitmap;
    }

    private static int bitDepth(byte[] png) {
        PngReader reader = new PngReader(new ByteArrayInputStream(png));
        try {
            // Only the header is needed; the reader is closed in finally even if reading fails.
            return reader.imgInfo.bitDepth;
        } finally {
            reader.close();
        }
    }

    private byte[][] encode(int watchType, Bitmap image, boolean dithering) {
        prefs.edit().putInt("watchTypeKey", watchType).apply();
        // The second argument is true only for watch type 2.
        return ImageUtils.encodeToPng(image, watchType == 2, dithering, Host.app());
    }

    @Test
    public void colourDepthDropsUntilBothHalvesFit() {
        Bitmap flat = Bitmap.createBitmap(144, 168, Bitmap.Config.ARGB_8888);
        flat.eraseColor(Color.rgb(0, 85, 170));
        byte[][] simple = encode(1, flat, false);
        // A single colour compresses well enough to keep full 8-bit depth.
        assertEquals(8, bitDepth(simple[0]));

        byte[][] busy = encode(1, noise(144, 168), false);
        assertTrue(bitDepth(busy[0]) < 8);
        // Noise forces a lower depth, after which both halves are within 5800 bytes.
        assertTrue(busy[0].length <= 5800 && busy[1].length <= 5800);
        Bitmap upper = BitmapFactory.decodeByteArray(busy[0], 0, busy[0].length);
        assertEquals(144, upper.getWidth());
        // Each half has 84 rows, half of 168.
        assertEquals(84, upper.getHeight());
    }

    @Test
    public void ditheringSpreadsTheErrorToTheNextPixels() {
        Bitmap ramp = Bitmap.createBitmap(144, 168, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 144; x++) {
            for (int y = 0; y < 168; y++) {
                // The grey level equals the column, 0 to 143.
                ramp.setPixel(x, y, Color.rgb(x, x, x));
            }
        }
        // The plain run gets its own copy, so the dithered run starts from the untouched ramp.
        byte[][] plain = encode(1, ramp.copy(Bitmap.Config.ARGB_8888, true), false);
        byte[][] dithered = encode(1, ramp, true);

        Bitmap a = BitmapFactory.decodeByteArray(plain[0], 0, plain[0].length);
        Bitmap b = BitmapFactory.decodeByteArray(dithered[0], 0, dithered[0].length);
        // Grey 40 lies between palette greys 0 and 85: without dithering a row is one grey.
        assertEquals(a.getPixel(40, 10), a.getPixel(41, 10));
        int changes = 0;
        // Counts colour changes between neighbours in row 10 across columns 30 to 50; dithering
        // mixes two greys there, so several changes appear.
        for (int x = 30; x < 50; x++) {
            changes += b.getPixel(x, 10) != b.getPixel(x + 1, 10) ? 1 : 0;
        }
        assertTrue(changes > 2);
    }

    @Test
    public void onChalkTheMaskMakesTheCornersTransparent() {
        Bitmap red = Bitmap.createBitmap(156, 180, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);

        byte[][] halves = encode(2, red, false);

        Bitmap upper = BitmapFactory.decodeByteArray(halves[0], 0, halves[0].length);
        // The corner pixel is fully transparent.
        assertEquals(0, Color.alpha(upper.getPixel(0, 0)));
        // 78 is half the 156-pixel width, so this pixel lies inside the mask and keeps its red.
        assertEquals(Color.RED, upper.getPixel(78, 80));
    }

    @Test
    public void aWatchWithoutImagesGetsNone() {
        assertNull(encode(0, noise(144, 168), false));
    }
}
