/*
 * Scales a bitmap, blurs its RGB channels with a two-pass stack blur, and reads image dimensions
 * from a file without decoding its pixels. The blur's horizontal pass writes blurred values into
 * per-channel arrays. The vertical pass then reads those arrays and writes the final colors back
 * into the pixel buffer, so the passes must run in that order. Both passes share one ring buffer
 * of window entries, one division lookup table and one array of clamped neighbour indices.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import app.logging.DebugLog;

import java.io.File;
import java.lang.reflect.Array;

public class ImageUtils {
    /**
     * Stack blur applied to a copy of the bitmap scaled by {@code scaleRatio}.
     * Returns null when {@code radius} is less than 1.
     */
    public static Bitmap blur(Bitmap sentBitmap, float scaleRatio, int radius) {
        long startTime = System.currentTimeMillis();
        // The scaled size is rounded, so a 1000x600 source with scaleRatio 0.25 becomes 250x150.
        int scaledWidth = Math.round(((float) sentBitmap.getWidth()) * scaleRatio);
        int scaledHeight = Math.round(((float) sentBitmap.getHeight()) * scaleRatio);
        DebugLog.debug("fastblur", "image: " + sentBitmap.getWidth() + ", " + sentBitmap.getHeight());
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(sentBitmap, scaledWidth, scaledHeight, false);
        // The copy is made mutable because setPixels at the end requires a mutable bitmap.
        Bitmap bitmap = scaledBitmap.copy(scaledBitmap.getConfig(), true);
        if (radius < 1) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int widthMax = width - 1;
        int heightMax = height - 1;
        // div is the window width 2r+1, and divSum is r+1, the peak weight of the triangular
        // kernel. The weights r+1-|i| add up to (r+1)^2, so radius 2 gives weights 1,2,3,2,1
        // summing to 9, which is divSumSquared.
        int div = (radius << 1) + 1;
        int[] red = new int[pixelCount];
        int[] green = new int[pixelCount];
        int[] blue = new int[pixelCount];
        // vmin caches the clamped index of the pixel that enters the window, per column in the
        // horizontal pass and as a row offset per row in the vertical pass. It is therefore sized
        // to the larger dimension and reused by both passes.
        int[] vmin = new int[Math.max(width, height)];
        int divSum = (div + 1) >> 1;
        int divSumSquared = divSum * divSum;
        // A weighted channel sum is at most 255 times divSumSquared, so 256 times divSumSquared
        // entries cover every index; radius 2 gives 2304 entries.
        int divTableSize = divSumSquared * 256;
        // Lookup table replacing the division of a weighted sum by divSum^2
        int[] divTable = new int[divTableSize];
        for (int i = 0; i < divTableSize; i++) {
            divTable[i] = i / divSumSquared;
        }
        // Creates an int[div][3] ring buffer holding the red, green and blue of each pixel
        // currently inside the sliding window.
        int[][] stack = (int[][]) Array.newInstance(Integer.TYPE, new int[]{div, 3});
        int radiusPlusOne = radius + 1;
        int index = 0;
        int rowOffset = 0;

        // Horizontal pass: blur every row into the red/green/blue channel arrays
        for (int y = 0; y < height; y++) {
            // sum is the weighted window total; outSum holds the left half including the center,
            // and inSum holds the right half.
            int rSum = 0;
            int gSum = 0;
            int bSum = 0;
            int rOutSum = 0;
            int gOutSum = 0;
            int bOutSum = 0;
            int rInSum = 0;
            int gInSum = 0;
            int bInSum = 0;
            for (int i = -radius; i <= radius; i++) {
                // Indices below 0 or above widthMax are clamped, so the edge pixels are repeated
                // to fill the window at the borders.
                int pixel = pixels[index + Math.min(widthMax, Math.max(i, 0))];
                int[] entry = stack[i + radius];
                entry[0] = (pixel & 0xff0000) >> 16;
                entry[1] = (pixel & 0xff00) >> 8;
                entry[2] = pixel & 0xff;
                int weight = radiusPlusOne - Math.abs(i);
                rSum += entry[0] * weight;
                gSum += entry[1] * weight;
                bSum += entry[2] * weight;
                if (i > 0) {
                    rInSum += entry[0];
                    gInSum += entry[1];
                    bInSum += entry[2];
                } else {
                    rOutSum += entry[0];
                    gOutSum += entry[1];
                    bOutSum += entry[2];
                }
            }
            // stackPointer marks the ring buffer entry for the window's center pixel.
            int stackPointer = radius;
            for (int x = 0; x < width; x++) {
                red[index] = divTable[rSum];
                green[index] = divTable[gSum];
                blue[index] = divTable[bSum];
                // Subtracting outSum lowers every left-half weight by one, which shifts the
                // triangle right before the oldest entry is evicted.
                rSum -= rOutSum;
                gSum -= gOutSum;
                bSum -= bOutSum;
                // This slot is the leftmost, oldest entry in the window, and it is reused for the
                // pixel entering at x + radius + 1.
                int[] entry = stack[(stackPointer - radius + div) % div];
                rOutSum -= entry[0];
                gOutSum -= entry[1];
                bOutSum -= entry[2];
                // The entering column depends only on x, so it is computed on the first row and
                // reused for every later row.
                if (y == 0) {
                    vmin[x] = Math.min(x + radius + 1, widthMax);
                }
                int pixel = pixels[rowOffset + vmin[x]];
                entry[0] = (pixel & 0xff0000) >> 16;
                entry[1] = (pixel & 0xff00) >> 8;
                entry[2] = pixel & 0xff;
                rInSum += entry[0];
                gInSum += entry[1];
                bInSum += entry[2];
                rSum += rInSum;
                gSum += gInSum;
                bSum += bInSum;
                // After the pointer advances, the new center entry moves from the right half to
                // the left half, which keeps the two half sums consistent.
                stackPointer = (stackPointer + 1) % div;
                entry = stack[stackPointer % div];
                rOutSum += entry[0];
                gOutSum += entry[1];
                bOutSum += entry[2];
                rInSum -= entry[0];
                gInSum -= entry[1];
                bInSum -= entry[2];
                index++;
            }
            rowOffset += width;
        }

        // Vertical pass: blur every column and write the result back to the pixels
        for (int x = 0; x < width; x++) {
            // rowStart begins radius rows above the image, and Math.max clamps those rows to row
            // 0. The yp < heightMax check stops advancing at the last row, so edge rows repeat
            // just as edge pixels do in the horizontal pass.
            int yp = -radius;
            int rowStart = yp * width;
            int rSum = 0;
            int gSum = 0;
            int bSum = 0;
            int rOutSum = 0;
            int gOutSum = 0;
            int bOutSum = 0;
            int rInSum = 0;
            int gInSum = 0;
            int bInSum = 0;
            for (; yp <= radius; yp++) {
                int sourceIndex = Math.max(0, rowStart) + x;
                int[] entry = stack[yp + radius];
                entry[0] = red[sourceIndex];
                entry[1] = green[sourceIndex];
                entry[2] = blue[sourceIndex];
                int weight = radiusPlusOne - Math.abs(yp);
                rSum += red[sourceIndex] * weight;
                gSum += green[sourceIndex] * weight;
                bSum += blue[sourceIndex] * weight;
                if (yp > 0) {
                    rInSum += entry[0];
                    gInSum += entry[1];
                    bInSum += entry[2];
                } else {
                    rOutSum += entry[0];
                    gOutSum += entry[1];
                    bOutSum += entry[2];
                }
                if (yp < heightMax) {
                    rowStart += width;
                }
            }
            int pixelIndex = x;
            int stackPointer = radius;
            for (int y = 0; y < height; y++) {
                // Keep the original alpha, replace the color channels
                pixels[pixelIndex] = (pixels[pixelIndex] & ~0xffffff) | (divTable[rSum] << 16) | (divTable[gSum] << 8) | divTable[bSum];
                rSum -= rOutSum;
                gSum -= gOutSum;
                bSum -= bOutSum;
                int[] entry = stack[(stackPointer - radius + div) % div];
                rOutSum -= entry[0];
                gOutSum -= entry[1];
                bOutSum -= entry[2];
                if (x == 0) {
                    // Stored as a row offset, min(y + radius + 1, heightMax) times width, on the
                    // first column and reused for every other column.
                    vmin[y] = Math.min(y + radiusPlusOne, heightMax) * width;
                }
                int sourceIndex = vmin[y] + x;
                entry[0] = red[sourceIndex];
                entry[1] = green[sourceIndex];
                entry[2] = blue[sourceIndex];
                rInSum += entry[0];
                gInSum += entry[1];
                bInSum += entry[2];
                rSum += rInSum;
                gSum += gInSum;
                bSum += bInSum;
                stackPointer = (stackPointer + 1) % div;
                entry = stack[stackPointer];
                rOutSum += entry[0];
                gOutSum += entry[1];
                bOutSum += entry[2];
                rInSum -= entry[0];
                gInSum -= entry[1];
                bInSum -= entry[2];
                pixelIndex += width;
            }
        }
        DebugLog.debug("fastblur", "blur image: " + width + ", " + height);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        DebugLog.debug("fastblur", "blur image cost time: " + (System.currentTimeMillis() - startTime));
        return bitmap;
    }

    /**
     * With inJustDecodeBounds set, decodeFile reads only the image bounds into outWidth and
     * outHeight without allocating pixels. If anything throws, including getPath on a null file,
     * the exception is logged and the point stays at (0, 0).
     */
    public static Point getImageSize(File file) {
        Point point = new Point();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(file.getPath(), options);
            point.set(options.outWidth, options.outHeight);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return point;
    }
}
