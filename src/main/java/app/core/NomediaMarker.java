/*
 * Tests whether MediaStore changes reach the file system, using a demo PNG in a nomediadir folder
 * under the public Pictures directory. The icon is written from a drawable, a scan of it is posted
 * to the main handler, and the calling thread blocks until IconScanCallback reports. If MediaStore
 * then has a row for the icon, that row is renamed with a _nomedia suffix and deleted, optionally
 * with the icon or its folder hidden first. Whether the icon file survives picks the result code,
 * and the icon and folder are then removed.
 */
package app.core;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.renvatec.nomedia.R;

import app.analytics.EventLogger;
import app.files.NoMediaFiles;
import app.files.SuffixNoMediaFiles;
import app.io.FileUtils;
import app.logging.DebugLog;
import app.nomedia.scan.MediaRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class NomediaMarker implements NomediaStatusSource {
    private final Context context;

    NomediaMarker(Context context) {
        this.context = context;
    }

    @Override
    public int getStatus() {
        return probeNomedia(context);
    }


    /**
     * Runs the plain probe first; only a result of 3 leads to a second probe, with the icon file
     * hidden through NoMediaFiles.
     */
    private int probeNomedia(Context c) {
        int usable = probeNomediaWith(c, false, false);
        if (usable == 3) {
            EventLogger.logItemEvent("nomedia_usable", "#" + usable);
            usable = probeNomediaWith(c, false, true);
        }
        return usable;
    }

    private int probeNomediaWith(Context c, final boolean dot, final boolean media) {
        // dot & media can not be true at the same time
        if (DebugLog.isEnabled() && dot && media) {
            throw new IllegalArgumentException("not support both at the same.");
        }

        int usable = 0;
        try {
            File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            final File NOMEDIA_DIR = new File(picDir, "nomediadir");
            if (!NOMEDIA_DIR.exists()) {
                NOMEDIA_DIR.mkdirs();
            }
            final File DEMO_ICON_FILE = new File(NOMEDIA_DIR, "nomedia_gift.png");
            // An icon left by an earlier run is reused; a new one is decoded and saved only when
            // it is missing.
            if (!DEMO_ICON_FILE.exists()) {
                Bitmap bitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.ad_icon_gift);
                FileUtils.saveBitmap(DEMO_ICON_FILE, bitmap, Bitmap.CompressFormat.PNG);
            }

            // If saving failed, the probe returns 0, not the error code 1.
            if (!DEMO_ICON_FILE.exists()) {
                DebugLog.debug("NomediaManager", "iconFile is not exists");
                return 0;
            }

            final AtomicBoolean done = new AtomicBoolean(false);


            // The caller must not be the main thread, because the scan task runs there and this
            // thread blocks until it reports.
            AppController.INSTANCE.handlers.getMainHandler().post(new IconScanTask(this, c, DEMO_ICON_FILE, done));


            // wait until the scan reports back; an interrupt stops waiting
            synchronized (done) {
                // Each 4-second timeout only rechecks the flag, so waiting goes on until done is
                // set. The wait holds done's monitor, which IconScanCallback uses when it sets the
                // flag.
                while (!done.get()) {
                    try {
                        done.wait(4 * 1000L);
                        continue;
                    } catch (InterruptedException e) {
                        DebugLog.logException(e);
                    }
                    break;
                }
            }

            ContentResolver resolver = c.getContentResolver();
            boolean isRecordedInMediaStore = MediaRegistry.isInMediaStore(resolver, DEMO_ICON_FILE);
            if (isRecordedInMediaStore) {
                DebugLog.debug("NomediaManager", "iconFile is Record In MediaStore");
                NoMediaFiles nomediaFile = null;
                SuffixNoMediaFiles nomediaDir = null;
                // media hides the icon file itself and dot hides its folder; both are undone with
                // showMedia after the batch.
                if (media) {
                    nomediaFile = new NoMediaFiles(DEMO_ICON_FILE);
                    nomediaFile.hideNoMedia();
                }
                if (dot) {
                    nomediaDir = new SuffixNoMediaFiles(NOMEDIA_DIR);
                    nomediaDir.hideNoMedia();
                }

                ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
                String iconPath = DEMO_ICON_FILE.getAbsolutePath();
                String nomediaPath = iconPath + "_nomedia";
                Uri clauseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // The update rewrites the DATA column of rows matching the icon path to that path
                // plus _nomedia. The delete then removes rows with the new path, so the icon's row
                // is renamed and then deleted under the new name.
                operationList.add(ContentProviderOperation.newUpdate(clauseUri)
                        .withValue(MediaStore.MediaColumns.DATA, nomediaPath)
                        .withSelection(MediaStore.MediaColumns.DATA + "=?", new String[]{iconPath})
                        .build());

                operationList.add(ContentProviderOperation.newDelete(clauseUri)
                        .withSelection(MediaStore.MediaColumns.DATA + "=?", new String[]{nomediaPath})
                        .build());

                ContentProviderResult[] results = resolver.applyBatch(MediaStore.AUTHORITY, operationList);
                // result stays true only if every operation affected at least one row; an empty
                // result array also leaves it true.
                boolean result = true;
                if (results.length > 0) {
                    for (ContentProviderResult item : results) {
                        if (item.count == 0) {
                            result = false;
                            break;
                        }
                    }
                }
                if (nomediaDir != null) {
                    nomediaDir.showMedia();
                }
                if (nomediaFile != null) {
                    nomediaFile.showMedia();
                }
                // The icon is checked after a two-second pause, which is skipped only when a plain
                // probe had an operation that touched no rows.
                if (result || dot || media) {
                    try {
                        Thread.sleep(2 * 1000L);
                    } catch (InterruptedException e) {
                        DebugLog.logException(e);
                    }
                }
                // Each pair gives the even code when the icon survived and the odd one when it is
                // gone: 4/5 for the folder hide, 6/7 for the file hide, and 2/3 for neither.
                if (dot) {
                    usable = DEMO_ICON_FILE.exists() ? 4 : 5;
                } else if (media) {
                    usable = DEMO_ICON_FILE.exists() ? 6 : 7;
                } else {
                    usable = DEMO_ICON_FILE.exists() ? 2 : 3;
                }
            } else {
                DebugLog.debug("NomediaManager", "iconFile is not Record In MediaStore");
            }
            boolean deleted = DEMO_ICON_FILE.delete();
            // The probe may already have removed the icon (results 3, 5 and 7).
            if (deleted || !DEMO_ICON_FILE.exists()) {
                // File.delete removes only an empty directory, so the folder stays if anything
                // else is in it.
                NOMEDIA_DIR.delete();
            }
        } catch (Exception e) {
            DebugLog.logException(e);
            // failed before a result was known
            if (usable == 0) {
                return 1;
            }
        } catch (Error e) {
            DebugLog.logException(e);
            if (usable == 0) {
                return 1;
            }
        } catch (Throwable e) {
            DebugLog.logException(e);
            if (usable == 0) {
                return 1;
            }
        }
        return usable;
    }


}
