/*
 * Converts a Bitmap into two indexed-colour PNGs, one for the top half and one for the bottom
 * half, each sized to fit the watch type reported by Util. encodeToPng builds a fixed 64-colour
 * grid palette once, then retries at halving bit depths. On each try, optimizePalette picks the
 * most frequent grid colours into optimizedPalette, and writePng quantizes the pixels (with
 * optional Floyd–Steinberg dithering) and writes both halves through PNGJ. palette, mask and
 * optimizedPalette are static and shared across calls. optimizePalette must therefore run before
 * applyFloydSteinberg, getNearestColorIndex and writePng.
 */
package de.elteLio.allInOne.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.chunks.PngChunkPLTE;
import ar.com.hjg.pngj.chunks.PngChunkTRNS;

import de.elteLio.allInOne.R;

import java.io.ByteArrayOutputStream;
import java.util.TreeMap;

public class ImageUtils {

    /**
     * Holds 64 colours, each channel being 0, 85, 170 or 255; filled on the first encodeToPng
     * call.
     */
    private static int[] palette;
    /**
     * Loaded once from R.drawable.mask; its black pixels mark output positions that become
     * transparent.
     */
    private static Bitmap mask;

    /**
     * Colours chosen for the current try. When transparency is on, entry 0 is the
     * transparent-white marker.
     */
    private static int[] optimizedPalette;

    private static void optimizePalette(int[] img, int usedColors, boolean hasTransparency) {
        int[] colorCounts = new int[palette.length];
        for (int x : img) {
            // Maps each channel to 0–3 and packs them. For example, (200, 90, 10) gives 2<<4 |
            // 1<<2 | 0 = 36, which is palette entry (170, 85, 0).
            int paletteIndex = (Color.red(x) / 85 << 4 | Color.green(x) / 85 << 2 | Color.blue(x) / 85);
            colorCounts[paletteIndex]++;
        }

        // Keyed by count, so descendingMap walks the grid colours from most to least used.
        TreeMap<Integer, Integer> map = new TreeMap<>();
        for (int i = 0; i < colorCounts.length; i++) {
            map.put(colorCounts[i], palette[i]);
        }

        int allowedColors = usedColors;
        int[] newOPalette = new int[allowedColors];
        int used = 0;
        // Index 0 is reserved for transparent white, so the tRNS chunk in writePng can mark it.
        if (hasTransparency) {
            newOPalette[0] = Color.argb(0, 255, 255, 255);
            used++;
        }

        for (int color : map.descendingMap().values()) {
            if (Color.alpha(color) > 0) {
                newOPalette[used++] = color;
            }

            if (used >= allowedColors)
                break;
        }
        optimizedPalette = newOPalette;
    }


    private static double getColorDistance(int c1, int c2) {
        float red = Color.red(c2) - Color.red(c1);
        float green = Color.green(c2) - Color.green(c1);
        float blue = Color.blue(c2) - Color.blue(c1);

        // The squared channel differences are weighted by luminance coefficients. For example, a
        // green gap of 10 gives sqrt(71.52) ≈ 8.46, while a red gap of 10 gives only sqrt(21.26) ≈
        // 4.61.
        return Math.sqrt(0.2126 * red * red + 0.7152 * green * green + 0.0722 * blue * blue);
    }


    private static int getNearestColorIndex(int c) {
        int colorIndex = 0;
        double shortestDistance = Double.MAX_VALUE;

        // A fully transparent pixel goes straight to the transparent entry when one exists.
        if (Color.alpha(c) == 0 &&
                Color.alpha(optimizedPalette[0]) == 0) {
            return 0;
        }

        // Skips the transparent marker, so opaque pixels are never matched to it. An exact colour
        // match returns at once.
        for (int i = optimizedPalette[0] == Color.argb(0, 255, 255, 255) ? 1 : 0; i < optimizedPalette.length; i++) {
            int color = optimizedPalette[i];
            if (c == color)
                return i;
            double distance = getColorDistance(color, c);
            if (distance < shortestDistance) {
                shortestDistance = distance;
                colorIndex = i;
            }
        }

        return colorIndex;
    }

    private static int clamp(double v) {
        // Rounds and limits a value to the channel range; for example, 250 + 7/16 × 20 = 258.75
        // becomes 255.
        return v <= 0 ? 0 : v >= 255 ? 255 : (int) Math.round(v);
    }

    private static void applyFloydSteinberg(int[] img, int width, boolean dithering) {
        float[] factors = new float[]{
                7f / 16f,
                3f / 16f,
                5f / 16f,
                1f / 16f
        };

        // Neighbours to the right, below-left, below and below-right, paired in order with weights
        // 7, 3, 5 and 1 sixteenths.
        int[] offsets = new int[]{
                1,
                width - 1,
                width,
                width + 1
        };

        for (int i = 0; i < img.length; i++) {
            int oldPixel = img[i];
            // Each pixel is replaced in place by its palette colour. When dithering, its error is
            // pushed onto neighbours that have not been visited yet.
            int newPixel = optimizedPalette[getNearestColorIndex(oldPixel)];

            int redError = 0;
            int greenError = 0;
            int blurError = 0;

            if (dithering) {
                redError = Color.red(oldPixel) - Color.red(newPixel);
                greenError = Color.green(oldPixel) - Color.green(newPixel);
                blurError = Color.blue(oldPixel) - Color.blue(newPixel);
            }
            img[i] = newPixel;

            if (dithering) {

                for (int j = 0; j < factors.length; j++) {
                    int offset = offsets[j];
                    // The offsets grow in size, so once one falls past the end of the array the
                    // remaining ones do too.
                    if (i + offset >= img.length)
                        break;
                    // No error goes past the row's left or right edge.
                    if (i % width == 0 && j == 1 || i % width == width - 1 && (j == 0 || j == 3))
                        continue;
                    int px = img[i + offset];

                    int red = clamp(Color.red(px) + factors[j] * redError);
                    int green = clamp(Color.green(px) + factors[j] * greenError);
                    int blue = clamp(Color.blue(px) + factors[j] * blurError);
                    int alpha = Color.alpha(px);

                    img[i + offset] = Color.argb(alpha, red, green, blue);
                }
            }
        }
    }

    private static void initMask(Context c) {
        if (mask == null) {
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inScaled = false;
            mask = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.mask, op);
        }
    }

    public static byte[][] encodeToPng(Bitmap img, boolean round, boolean dithering, Context c) {
        // The mask is only needed when the output has transparent corners.
        if (round)
            initMask(c);

        if (palette == null) {
            //initialize palette
            palette = new int[64];
            for (int i = 0; i < 64; i++) {
                // Splits i into three 2-bit channel levels; for example, i = 36 gives levels 2, 1,
                // 0, which is (170, 85, 0).
                palette[i] = Color.rgb((i >> 4 & 3) * 85, (i >> 2 & 3) * 85, (i & 3) * 85);
            }
        }

        int[] arg = new int[img.getWidth() * img.getHeight()];
        img.getPixels(arg, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

        int upperImageSize = Integer.MAX_VALUE;
        int lowerImageSize = Integer.MAX_VALUE;

        int bitStart = 0;
        if (Util.getWatchType(c) == Util.WatchType.Basalt)
            bitStart = 16;
        else if (Util.getWatchType(c) == Util.WatchType.Chalk)
            bitStart = 8;
        int bits = bitStart;

        byte[][] b = new byte[2][0];
        int allowedSize = Util.getWatchType(c) == Util.WatchType.Chalk ? Util.SUPPORTED_IMAGE_SIZE_CHALK : Util.SUPPORTED_IMAGE_SIZE_BASALT;
        // Basalt tries 8, 4, 2, then 1 bits; Chalk tries 4, 2, then 1. Any other type skips the
        // loop, and the sizes stay at Integer.MAX_VALUE. Bit depth 8 is capped at 64 colours, the
        // palette size.
        while ((upperImageSize > allowedSize || lowerImageSize > allowedSize) && bits > 1) {
            bits /= 2;
            int colorCount = (int) Math.min(64, Math.pow(2, bits));
            Log.d(Util.LOG_TAG, "Trying conversion with bits: " + bits);
            optimizePalette(arg, colorCount, round);
            b = writePng(arg, img.getWidth(), img.getHeight(), bits, round, dithering);

            upperImageSize = b[0].length;
            lowerImageSize = b[1].length;
            Log.d(Util.LOG_TAG, "Resulted in size of: " + upperImageSize + " and " + lowerImageSize);
        }
        // Returns null when even the last try still exceeds the limit.
        if(upperImageSize > allowedSize || lowerImageSize > allowedSize){
            b = null;
        }
        return b;
    }

    private static byte[][] writePng(int[] img, int width, int height, int bits, boolean hasTransparentPixels, boolean doDithering) {
        byte[][] returnBytes = new byte[2][];

        applyFloydSteinberg(img, width, doDithering);

        //run every iteration for every screen half
        for (int i = 0; i <= 1; i++) {
            //create pngwriter
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // An indexed image without alpha, half the source height, with pixel depth equal to
            // the current bits value.
            ImageInfo imgInfo = new ImageInfo(width, height / 2, bits, false, false, true);
            PngWriter pngWriter = new PngWriter(bos, imgInfo);
            // The highest zlib compression level, chosen because output size decides whether a try
            // succeeds.
            pngWriter.setCompLevel(9);

            //setup palette
            PngChunkPLTE pLTE = pngWriter.getMetadata().createPLTEChunk();
            pLTE.setNentries(optimizedPalette.length);
            for (int j = 0; j < optimizedPalette.length; j++) {
                int color = optimizedPalette[j];
                pLTE.setEntry(j, Color.red(color), Color.green(color), Color.blue(color));

            }

            //setup transparency
            if (hasTransparentPixels) {
                PngChunkTRNS trns = pngWriter.getMetadata().createTRNSChunk();
                // Palette entry 0 is the transparent white that optimizePalette puts first when
                // round is set.
                trns.setIndexEntryAsTransparent(0);
            }

            //write pixels
            ImageLineInt imgLine = new ImageLineInt(imgInfo);
            int startY;
            int maxHeight;
            if (i == 0) {
                startY = 0;
                maxHeight = height / 2;
            } else {
                startY = height / 2;
                maxHeight = height;
            }


            for (int y = startY; y < maxHeight; y++) {
                int[] tRGBA = imgLine.getScanline();
                for (int x = 0; x < imgInfo.cols; x++) {
                    int c;
                    // Black mask pixels become fully transparent, which getNearestColorIndex maps
                    // to index 0.
                    if (hasTransparentPixels && mask.getPixel(x, y) == Color.BLACK) {
                        c = Color.argb(0, 255, 255, 255);
                    } else
                        c = img[y * imgInfo.cols + x];

                    tRGBA[x] = getNearestColorIndex(c);
                }
                pngWriter.writeRow(imgLine);
            }


            pngWriter.end();
            // Index 0 holds the top half and index 1 the bottom half.
            returnBytes[i] = bos.toByteArray();
        }
        return returnBytes;
    }
}
