package com.renvatec.nomedia;

import android.content.Context;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * The storage of a phone without an SD card (robolectric.properties): the app's external files dir lies in the
 * primary external storage, as {@code <storage>/Android/data/<package>/files}. Robolectric puts it in a folder
 * beside that storage, which the app would list as a second storage root.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowPhoneStorage extends ShadowContextImpl {
    @RealObject
    private Context context;

    @Implementation
    @Override
    protected File getExternalFilesDir(String type) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/files");
        dir = type == null ? dir : new File(dir, type);
        dir.mkdirs();
        return dir;
    }
}
