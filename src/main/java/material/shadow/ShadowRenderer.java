/*
 * Paints soft shadows as gradients: a linear one for straight edges and a radial one for rounded
 * corners. Each is drawn under a caller-supplied matrix inside save and restore, so the canvas
 * transform is left as it was. Both draw methods change the passed RectF in place.
 */
package material.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowRenderer {
    private static final float[] linearPositions = new float[]{0.0f, .5f, 1.0f};
    /**
     * These arrays are static, so every instance shares them and rewrites the colors and middle
     * stops on each draw.
     */
    private static final int[] linearColors = new int[3];
    private static final float[] radialPositions = new float[]{0.0f, 0.0f, 0.5f, 1.0f};
    private static final int[] radialColors = new int[4];
    private final Paint cornerPaint;
    private final Paint edgePaint;
    private final Paint shadowPaint;

    private final Path path = new Path();

    private int fillStartColor;
    private int fillMiddleColor;
    private int fillEndColor;

    public ShadowRenderer() {
        this(Color.BLACK);
    }

    /**
     * Alphas 68, 20 and 0 give the strong, middle and clear stops; edgePaint keeps the start color
     * copied in the constructor.
     */
    public void setShadowColor(int color) {
        fillStartColor = ColorUtils.setAlphaComponent(color, 68);
        fillMiddleColor = ColorUtils.setAlphaComponent(color, 20);
        fillEndColor = ColorUtils.setAlphaComponent(color, 0);
    }

    public ShadowRenderer(int color) {
        setShadowColor(color);

        cornerPaint = new Paint(Paint.DITHER_FLAG);
        cornerPaint.setStyle(Paint.Style.FILL);

        edgePaint = new Paint();
        edgePaint.setColor(fillStartColor);

        shadowPaint = new Paint(cornerPaint);
    }

    public void drawEdgeShadow(Canvas canvas,
                               Matrix m,
                               RectF bounds,
                               int opacity) {

        // Grows the rect upward by opacity: top 10, bottom 20 and opacity 4 become top 6, bottom
        // 20; the gradient then runs from clear at the top to the start color at the bottom.
        bounds.bottom += opacity;
        bounds.offset(0, -opacity);

        linearColors[0] = fillEndColor;
        linearColors[1] = fillMiddleColor;
        linearColors[2] = fillStartColor;

        shadowPaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, linearColors, linearPositions, Shader.TileMode.CLAMP));

        canvas.save();
        canvas.concat(m);
        canvas.drawRect(bounds, shadowPaint);
        canvas.restore();
    }

    public void drawCornerShadow(Canvas canvas, Matrix matrix, RectF bounds, int opacity,
                                 float startAngle, float sweepAngle) {
        final boolean isInverse = sweepAngle < 0;
        final Path path = this.path;

        // A negative sweep skips the wedge clip and the outward inset and reverses the colors, so
        // the shade runs from clear to strong toward the rim.
        if (isInverse) {
            radialColors[0] = 0;
            radialColors[1] = fillEndColor;
            radialColors[2] = fillMiddleColor;
            radialColors[3] = fillStartColor;
        } else {
            path.rewind();
            path.moveTo(bounds.centerX(), bounds.centerY());
            path.arcTo(bounds, startAngle, sweepAngle);
            path.close();

            bounds.inset(-opacity, -opacity);

            radialColors[0] = 0;
            radialColors[1] = fillStartColor;
            radialColors[2] = fillMiddleColor;
            radialColors[3] = fillEndColor;
        }

        // Gradient stops scaled to the shadow size relative to the radius
        final float offset = 1 - ((float) opacity / (bounds.width() / 2));
        // For a 20-wide corner and opacity 5, the inset widens bounds to 30 and the radius to 15;
        // the offset is then 1 - 5/15 ≈ 0.667 and the middle stop ≈ 0.833, so the fade covers the
        // 5 px band outside the original radius.
        radialPositions[1] = offset;
        radialPositions[2] = offset + ((1 - offset) / 2);

        cornerPaint.setShader(new RadialGradient(bounds.centerX(),
                bounds.centerY(),
                bounds.width() / 2,
                radialColors,
                radialPositions,
                Shader.TileMode.CLAMP));

        canvas.save();
        canvas.concat(matrix);

        if (!isInverse) {
            // Cutting out the wedge leaves the shape's own area unshaded, so only the ring added
            // by the inset is painted.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
        }
        canvas.drawArc(bounds, startAngle, sweepAngle, true, cornerPaint);

        canvas.restore();
    }

    public Paint getEdgePaint() {
        return edgePaint;
    }
}
