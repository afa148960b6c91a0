/*
 * Image view that, once it has a size and holds a bitmap drawable, blurs that bitmap on a
 * background task and shows the result as its background. onSizeChanged starts the load only while
 * no blurred background exists; after that, size changes just resize it. The task holds the view
 * weakly, computes the blur off the main thread through createBlurredBitmap, and passes the result
 * to applyBitmap on the main thread. Detaching from the window cancels any pending task.
 */
package com.renvatec.app.ad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.logging.DebugLog;
import app.image.ImageUtils;

import java.lang.ref.WeakReference;

public class MainImageView
    extends AppCompatImageView
{
    /**
     * Pending blur task, or null when idle; cleared by cancelLoad and by applyBitmap.
     */
    private BitmapLoadTask loadTask;
    /**
     * Set after the first successful blur; while non-null, no further loads start.
     */
    private Drawable backgroundDrawable;

    public MainImageView(Context context)
    {
        super(context);

        init();
    }

    public MainImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public MainImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    private void init()
    {

    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // A cancelled AsyncTask skips onPostExecute, so no bitmap is applied after detach.
        cancelLoad();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        if (backgroundDrawable != null)
        {
            backgroundDrawable.setBounds(0, 0, w, h);
        }
        else
        {
            startBitmapLoad();
        }
    }

    private void startBitmapLoad()
    {
        Drawable drawable = getDrawable();
        if (drawable == null)
        {
            return;
        }

        if (!BitmapDrawable.class.isInstance(drawable))
        {
            return;
        }

        // Cancel any earlier task so at most one blur per view is pending.
        cancelLoad();
        loadTask = new BitmapLoadTask(this);
        loadTask.execute();
    }

    private void cancelLoad()
    {
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private Bitmap createBlurredBitmap()
    {
        final float width = getWidth();
        final float height = getHeight();
        // Checks repeat here because the task runs later, when size or drawable may have changed.
        if (width <= 0 || height <= 0)
        {
            return null;
        }

        final Drawable drawable = getDrawable();
        if (drawable == null)
        {
            return null;
        }

        if (!BitmapDrawable.class.isInstance(drawable))
        {
            return null;
        }

        final int intrinsicWidth = drawable.getIntrinsicWidth();
        final int intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicWidth <= 0 || intrinsicHeight <= 0)
        {
            return null;
        }

        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null)
        {
            return null;
        }

        // View area over image area, then divided by 4. Example: a 400x300 view and an 800x600
        // image give 0.25, then 0.0625.
        float scale = (width * height) / (intrinsicWidth * intrinsicHeight);
        scale /= 4f;

        // Sixteen percent of the scaled width, at least 4. Width 400 with scale 0.0625 gives
        // 25*16/100 = 4.
        final int radius = Math.max(4, (int) ((width * scale) * 16f / 100f));

        Bitmap blurredBitmap = null;

        // Any throwable, including out-of-memory errors, is logged and yields null.
        try
        {
            blurredBitmap = ImageUtils.blur(bitmap, scale, radius);
        }
        catch (Throwable t)
        {
            DebugLog.logException(t);
        }

        return blurredBitmap;
    }

    private void applyBitmap(Bitmap bitmap)
    {
        if (bitmap != null)
        {
            // Bounds cover the view and grow to the bitmap size when the bitmap is larger.
            int backgroundWidth = Math.max(getWidth(), bitmap.getWidth());
            int backgroundHeight = Math.max(getHeight(), bitmap.getHeight());
            backgroundDrawable = new BitmapDrawable(getResources(), bitmap);
            backgroundDrawable.setBounds(0 , 0, backgroundWidth, backgroundHeight);
            // Clearing the foreground leaves only the blurred background visible.
            setImageDrawable(null);

            setBackground(backgroundDrawable);
        }

        // Cleared even on failure; backgroundDrawable then stays null, so a later size change
        // retries.
        loadTask = null;
    }

    private static class BitmapLoadTask
            extends AsyncTask<Void, Void, Bitmap>
    {
        /**
         * Weak, so a pending task does not keep a detached view alive; a collected view makes both
         * steps no-ops.
         */
        private final WeakReference<MainImageView> viewRef;

        private BitmapLoadTask(MainImageView mainImageView)
        {
            this.viewRef = new WeakReference<>(mainImageView);
        }

        @Override
        protected Bitmap doInBackground(Void... voids)
        {
            MainImageView mainImageView = viewRef.get();
            if (mainImageView != null)
            {
                return mainImageView.createBlurredBitmap();
            }
            else
            {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            MainImageView mainImageView = viewRef.get();
            if (mainImageView != null)
            {
                mainImageView.applyBitmap(bitmap);
            }
        }
    }
}
