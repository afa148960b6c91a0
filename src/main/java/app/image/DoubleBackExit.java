/*
 * Implements press-back-twice-to-exit. handleBackPress compares each press time with the last one
 * recorded and schedules a hint toast on the main handler through exitRunnable; a quick second
 * press cancels that toast.
 */
package app.image;

import android.content.Context;
import android.widget.Toast;

import app.core.AppController;

import com.renvatec.nomedia.R;

/**
 * 双击退出
 *
 */
public class DoubleBackExit {

    private final Context context;
    private long lastBackTime = 0;
    private final Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            showExitToast();
        }
    };

    public DoubleBackExit(Context context){
        this.context = context;
    }

    private void showExitToast() {
        Toast.makeText(context, R.string.fb_tips_double_click_to_exit, Toast.LENGTH_SHORT).show();
    }

    /**
     * 是否退出
     *
     * @return true: 显示提示不退出； false：退出
     */
    public boolean handleBackPress() {
        long now = System.currentTimeMillis();
        long duration = 500;
        // Example: presses at 0 ms and 300 ms give 300 < 500, so the second press cancels the
        // pending hint and reports exit.
        if (now - lastBackTime < duration) {
            AppController.INSTANCE.handlers.getMainHandler().removeCallbacks(this.exitRunnable);
            return false;
        }
        lastBackTime = now;
        AppController.INSTANCE.handlers.getMainHandler().postDelayed(this.exitRunnable, 1000);
        return true;
    }
}
