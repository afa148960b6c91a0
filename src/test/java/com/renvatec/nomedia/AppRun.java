package com.renvatec.nomedia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import ads.nativead.RewardedVideoManager;
import app.image.MediaTypes;

import com.android.providers.media.MediaProvider;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.renvatec.nomedia.act.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app as a user opens it: sample media in the media store, the launcher activity, the permission granted. */
final class AppRun {
    /** Sample folders under external storage and the number of media files each holds. */
    static final String[][] SAMPLES = {{"DCIM/Camera", "3"}, {"Pictures/Holiday", "2"}, {"Movies", "1"}, {"Music", "2"}};

    private AppRun() {
    }

    /**
     * Writes the sample media files (or takes those under {@code given}) and scans them into the media store stand-in.
     * Robolectric decodes no video: each video gets one frame, a solid colour, that Glide's thumbnail reads.
     */
    static File makeSampleMedia(File given) throws IOException {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        File root = given != null ? given : Environment.getExternalStorageDirectory();
        if (given == null) {
            for (String[] sample : SAMPLES) {
                File dir = new File(root, sample[0]);
                dir.mkdirs();
                for (int i = 0; i < Integer.parseInt(sample[1]); i++) {
                    writeSample(new File(dir, name(sample[0], i)), i);
                }
            }
        }
        scanAll(root);
        return root;
    }

    private static String name(String folder, int i) {
        if (folder.equals("Movies")) {
            return "clip" + i + ".mp4";
        }
        return folder.equals("Music") ? "song" + i + ".mp3" : "photo" + i + ".png";
    }

    private static void writeSample(File file, int i) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (file.getName().endsWith(".png")) {
                Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(i % 2 == 0 ? Color.rgb(0x43, 0xA0, 0x47) : Color.rgb(0xE5, 0x39, 0x35));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                out.write(Arrays.copyOf(file.getName().getBytes(), 1024)); // each file its own content
            }
        }
    }

    private static void scanAll(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scanAll(file);
            } else {
                MediaStore.scanFile(RuntimeEnvironment.getApplication().getContentResolver(), file);
                if (MediaTypes.isVideoFile(file)) {
                    Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                    frame.eraseColor(Color.rgb(0x39, 0x49, 0xAB));
                    ShadowVideoFrames.addFrame(Files.readAllBytes(file.toPath()), frame);
                }
            }
        }
    }

    /** Starts the launcher activity and answers its storage permission request with a grant. */
    static MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.getLastRequestedPermission() != null, 10);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return activity;
    }

    /**
     * Pays the rewarded videos that {@code videos} shows from now on, as the ad network does for a video watched to its
     * end: the listener that the app registered on its video hears completed and rewarded once the video has started.
     */
    static void payRewards(RewardedVideoManager videos, String type, int amount) {
        RewardedVideoAd ad = ReflectionHelpers.getField(videos, "rewardedAd");
        RewardedVideoAdListener app = ReflectionHelpers.getField(ad, "listener");
        RewardItem reward = new RewardItem() {
            @Override
            public String getType() {
                return type;
            }

            @Override
            public int getAmount() {
                return amount;
            }
        };
        ad.setRewardedVideoAdListener((RewardedVideoAdListener) Proxy.newProxyInstance(AppRun.class.getClassLoader(),
                new Class<?>[]{RewardedVideoAdListener.class}, (proxy, method, args) -> {
                    Object result = method.invoke(app, args);
                    if (method.getName().equals("onRewardedVideoStarted")) {
                        app.onRewardedVideoCompleted();
                        app.onRewarded(reward);
                    }
                    return result;
                }));
    }

    /** Lets the main looper and background work run until {@code done} holds or {@code seconds} of app time pass. */
    static boolean waitFor(BooleanSupplier done, int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** The rows of the visible lists, each as the texts it shows joined by " | ". */
    static List<String> visibleRows(Activity activity) {
        List<String> rows = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof RecyclerView && view.isShown()) {
                RecyclerView list = (RecyclerView) view;
                for (int i = 0; i < list.getChildCount(); i++) {
                    StringBuilder row = new StringBuilder();
                    for (View child : views(list.getChildAt(i))) {
                        if (child instanceof TextView && child.isShown() && ((TextView) child).getText().length() > 0) {
                            row.append(row.length() > 0 ? " | " : "").append(((TextView) child).getText());
                        }
                    }
                    rows.add(row.toString());
                }
            }
        }
        return rows;
    }

    /** The title of the toolbar that is shown. */
    static String toolbarTitle(Activity activity) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof Toolbar && view.isShown()) {
                CharSequence title = ((Toolbar) view).getTitle();
                return title == null ? "" : title.toString();
            }
        }
        return "";
    }

    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                all.addAll(views(group.getChildAt(i)));
            }
        }
        return all;
    }

    /** Draws the window into a PNG file. */
    static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap)); // the first draw starts the cross-fades of the loaded images
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        bitmap.eraseColor(Color.TRANSPARENT);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
