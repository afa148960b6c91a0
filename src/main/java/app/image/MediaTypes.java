/*
 * Static helpers for media files. They classify a file as image, video, audio or GIF by extension
 * with a MIME fallback, create and delete marker files, copy, rename and delete documents, ask the
 * media scanner to rescan, and load thumbnails or icons with Glide. Thumbnail loading first swaps
 * a missing file for its "nomedia_" prefixed sibling through getNomediaFile. It then chooses a
 * placeholder or the file itself from the file's type state, where 0 is unknown, 1 image, 2 video
 * and 3 audio.
 */
package app.image;

import static android.widget.ImageView.ScaleType.CENTER_CROP;
import static android.widget.ImageView.ScaleType.CENTER_INSIDE;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import app.analytics.WrappedException;
import app.core.AppController;
import app.files.MediaFile;
import app.io.FileUtils;
import app.logging.DebugLog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.renvatec.nomedia.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Locale;

public abstract class MediaTypes {

    /**
     * Returns true when the file is already absent. It returns false only for an empty dir or name
     * or a failed delete.
     */
    public static boolean deleteFile(String dir, String name){
        boolean ok = false;
        if((dir != null) && !TextUtils.isEmpty(dir) && !TextUtils.isEmpty(name) ) {
            File nomedia = new File(dir, name);
            ok = true;
            if (nomedia.exists()) {
                ok = nomedia.delete();
            }
        }
        return ok;
    }

    /**
     * @return the MIME type (e.g. audio/mp3) or "" unknown.
     */
    public static String getMimeType(File f) {
        // Both steps fall back to "", so the result is never null and callers need only an
        // emptiness check.
        String mime = null;
        String val = getFileExtension(f);
        if (!TextUtils.isEmpty(val)) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(val);
        }

        if (mime == null) {
            mime = "";
        }
        return mime;
    }

    public static boolean isAudioFile(File f) {
        if (f == null) {
            return false;
        }
        String path = f.getName();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        path = path.toLowerCase(Locale.US);
        // Known extensions decide first; otherwise the MIME type from the extension must start
        // with "audio". Matching uses the lowercased name, so "SONG.MP3" counts.
        if (path.endsWith(".m4a") ||
                path.endsWith(".mid") ||
                path.endsWith(".mp3") ||
                path.endsWith(".ogg") ||
                path.endsWith(".wav") ||
                hasMimePrefix("audio", f)) {
            return true;
        }
        return false;
    }

    public static boolean isGifFile(File f) {
        if (f == null) {
            return false;
        }
        String path = f.getName();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        path = path.toLowerCase(Locale.US);
        // Only the extension counts here; no MIME lookup is made.
        if (path.endsWith(".gif")) {
            return true;
        }
        return false;
    }

    public static boolean isImageFile(File f) {
        if (f == null) {
            return false;
        }
        String path = f.getName();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        path = path.toLowerCase(Locale.US);
        // Same scheme as isAudioFile with an "image" MIME prefix; ".gif" names count as images
        // too.
        if (path.endsWith(".png") ||
                path.endsWith(".gif") ||
                path.endsWith(".bmp") ||
                path.endsWith(".webp") ||
                path.endsWith(".jpeg") ||
                path.endsWith(".jpg") ||
                hasMimePrefix("image", f)) {
            return true;
        }
        return false;
    }

    public static boolean isVideoOrAudioFile(File file) {
        // A MediaFile's stored state wins. 0 means unset, so the type is then derived by
        // MediaFile.typeOf; 2 and 3 are video and audio.
        int state = 0;
        if (file instanceof MediaFile) {
            state = ((MediaFile) file).getState();
        }
        if (state == 0) {
            state = MediaFile.typeOf(file);
        }
        return state == 2 || state == 3;
    }

    public static boolean isNomediaFile(File f) {
        // Exact, case-sensitive match on the name, so ".NOMEDIA" does not count.
        return ".nomedia".equals(f.getName());
    }

    public static boolean isVideoFile(File f) {
        if (f == null) {
            return false;
        }
        String path = f.getName();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        path = path.toLowerCase(Locale.US);
        // Same scheme as isAudioFile with a "video" MIME prefix.
        if (path.endsWith(".3gp") ||
                path.endsWith(".mkv") ||
                path.endsWith(".mp4") ||
                path.endsWith(".webm") ||
                hasMimePrefix("video", f)) {
            return true;
        }
        return false;
    }

    /**
     * Get the extension of the specified file.
     */
    private static String getFileExtension(File file) {
        String extension = "";
        if (file == null) {
            return extension;
        }
        try {
            // The file is turned into a file: URL so MimeTypeMap can parse it. Any failure is
            // logged and leaves the extension empty.
            extension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toURL().toString());
        } catch (MalformedURLException e) {
            DebugLog.logException(e);
        } catch (Exception e) {
            DebugLog.logException(e);
        } catch (Throwable e) {
            DebugLog.logException(e);
        }
        // Fallback: the text after the last dot of the whole path.
        if (TextUtils.isEmpty(extension)) {
            extension = getExtension(file.getPath());
        }
        return extension;
    }

    public static boolean containsInAncestors(File dir, String targetFileName) {
        // Checks dir itself first, then each parent in turn. Reaching the root, whose parent is
        // null, ends the walk with false. Example: with the target only in /a, a call on /a/b/c
        // checks /a/b/c, then /a/b, then finds it in /a and returns true.
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return false;
        }
        if (TextUtils.isEmpty(targetFileName)) {
            return false;
        }
        File targetFile = new File(dir, targetFileName);
        if (targetFile.exists()) {
            return true;
        }
        return containsInAncestors(dir.getParentFile(), targetFileName);
    }

    /**
     * 加载缩略图
     */
    public static void loadThumbnailOrIcon(final Fragment fragment, final File file, final ImageView mIvImage, final RequestOptions mOptions) {
        loadThumbnailFor(fragment, file, mIvImage, mOptions);
    }

    private static void loadThumbnailFor(Object context, File file, ImageView mIvImage, RequestOptions mOptions) {
        // A missing file may exist only as its "nomedia_" copy, so the thumbnail is loaded from
        // that copy.
        file = getNomediaFile(file);
        // Cropping fills the view for real thumbnails. The placeholders below switch to
        // CENTER_INSIDE so the icon is not cut.
        mIvImage.setScaleType(CENTER_CROP);
        if (file.isDirectory()) {
            mIvImage.setScaleType(CENTER_INSIDE);
            requestManager(context).load(Integer.valueOf(R.drawable.img_folder_preview)).apply(mOptions).into(mIvImage);
        } else {
            int state = 0;
            if (file instanceof MediaFile) {
                state = ((MediaFile) file).getState();
            }
            if (state == 0) {
                state = MediaFile.typeOf(file);
            }
            // Unknown type 0 shows the generic file icon and audio 3 shows the audio icon. Other
            // types, such as image and video, let Glide decode the file itself.
            if (state == 0) {
                mIvImage.setScaleType(CENTER_INSIDE);
                requestManager(context).load(Integer.valueOf(R.drawable.img_file_preview)).apply(mOptions).transition(DrawableTransitionOptions.withCrossFade()).into(mIvImage);
            } else if (state == 3) {
                mIvImage.setScaleType(CENTER_INSIDE);
                requestManager(context).load(Integer.valueOf(R.drawable.img_audio_preview)).apply(mOptions).transition(DrawableTransitionOptions.withCrossFade()).into(mIvImage);

            } else {
                requestManager(context).load(file).apply(mOptions).transition(DrawableTransitionOptions.withCrossFade()).into(mIvImage);
            }
        }
    }

    public static String emptyIfNull(String s) {
        // Returns "" for both null and "", and s unchanged otherwise.
        return TextUtils.isEmpty(s) ? "" : s;
    }

    public static void loadResIcon(final Activity activity, final int resId, final ImageView loadedImageView, final RequestOptions mOptions) {
        loadResIconFor(activity, resId, loadedImageView, mOptions);
    }

    public static void loadResIcon(final Activity activity, final int resId, final ImageView loadedImageView) {
        loadResIcon(activity, resId, loadedImageView, null);
    }

    public static void loadResIcon(final Fragment fragment, final int resId, final ImageView loadedImageView, final RequestOptions mOptions) {
        loadResIconFor(fragment, resId, loadedImageView, mOptions);
    }

    public static void loadResIcon(final Fragment fragment, final int resId, final ImageView loadedImageView) {
        loadResIcon(fragment, resId, loadedImageView, null);
    }

    private static void loadResIconFor(final Object context, final int resId, final ImageView loadedImageView, final RequestOptions mOptions) {
        // Options are applied only when given; the three-argument overloads pass null to get
        // Glide's defaults.
        if (mOptions != null) {
            requestManager(context).load(Integer.valueOf(resId)).apply(mOptions).into(loadedImageView);
        } else {
            requestManager(context).load(Integer.valueOf(resId)).into(loadedImageView);
        }
    }

    /**
     * 加载缩略图
     */
    public static void loadThumbnail(final Activity activity, final File file, final ImageView mIvImage, final RequestOptions mOptions) {
        loadThumbnailFor(activity, file, mIvImage, mOptions);
    }

    /**
     * 加载缩略图
     */
    public static void loadThumbnail(final Fragment fragment, final File file, final ImageView mIvImage, final RequestOptions mOptions) {
        // Unlike the Activity overload and loadThumbnailOrIcon, this loads the file directly. It has no
        // folder or audio placeholder and changes no scale type.
        loadFileFor(fragment, file, mIvImage, mOptions);
    }

    /**
     * 加载图片
     */
    public static void loadThumbnail(final Fragment fragment, final File file, final ImageView mIvImage) {
        loadFileFor(fragment, file, mIvImage, (RequestOptions) null);
    }

    private static void loadFileFor(Object context, File file, ImageView mIvImage, RequestOptions mOptions) {
        file = getNomediaFile(file);
        // With null options only the cross-fade is added, so the overload without options still
        // fades in.
        if (mOptions != null) {
            requestManager(context).load(file).apply(mOptions).transition(DrawableTransitionOptions.withCrossFade()).into(mIvImage);
        } else {
            requestManager(context).load(file).transition(DrawableTransitionOptions.withCrossFade()).into(mIvImage);
        }
    }

    private static RequestManager requestManager(Object context) {
        // Fragment is checked first, and Activity before Context because an Activity is also a
        // Context. The narrower type lets Glide tie the request to that screen's lifecycle, and
        // any other object throws.
        if (context instanceof Fragment) {
            return Glide.with((Fragment) context);
        } else if (context instanceof Activity) {
            return Glide.with((Activity) context);
        } else if (context instanceof Context) {
            return Glide.with((Context)context);
        } else {
            throw new IllegalArgumentException("bad context");
        }
    }

    /**
     * 通知媒体库更新
     *
     * @param file    - the file or directory to be scanned.
     */
    public static void scanFile(Context context, Uri file) {
        context = context.getApplicationContext();
        // ACTION_MEDIA_SCANNER_SCAN_FILE asks the media scanner to reindex the given URI, sent
        // from the application context.
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, file);
        context.sendBroadcast(scanFileIntent);
    }

    /**
     * 通知媒体库更新
     *
     * @param file    - the file or directory to be scanned.
     */
    public static void scanFile(Context context, File file) {
        // Null or missing files are skipped; the rest are passed on as file: URIs.
        if (file == null) {
            return;
        }
        if (!file.exists()) {
            return;
        }
        scanFile(context, Uri.fromFile(file));
    }

    private static boolean hasMimePrefix(String prefix, File f) {
        String mime = getMimeType(f);
        // Both sides are lowercased. Example: "image/png" with prefix "image" gives true, and an
        // empty MIME type always gives false.
        if (!TextUtils.isEmpty(mime)) {
            mime = mime.toLowerCase(Locale.US);
            prefix = prefix.toLowerCase(Locale.US);
            return mime.startsWith(prefix);
        }
        return false;
    }

    private static String getExtension(String uri) {
        String ext = null;
        try {
            // Example: "/a/photo.jpg" gives "jpg". With no dot, lastIndexOf returns -1, so the
            // substring starts at 0 and the whole path is returned.
            ext = uri.substring(uri.lastIndexOf(".") + 1);
        } catch (IndexOutOfBoundsException e) {
            DebugLog.logException(e);
        } catch (Exception e) {
            DebugLog.logException(e);
        } catch (Throwable e) {
            DebugLog.logException(e);
        }

        if (ext == null) {
            ext = "";
        }
        return ext;
    }

    public static boolean createFile(String dir, String name) {
        boolean ok = false;
        if((dir != null) && !TextUtils.isEmpty(dir) && !TextUtils.isEmpty(name) ) {
            try {
                File nomedia = new File(dir, name);
                // An existing file counts as success. An IOException is logged and reported with
                // the directory path, and the result stays false.
                if (!nomedia.exists()) {
                    ok = nomedia.createNewFile();
                } else {
                    ok = true;
                }
            }
            catch (IOException e) {
                DebugLog.logException(e);
                AppController.INSTANCE.errorReporter.recordException(new WrappedException(e.getMessage() + ", Path:" + dir, e));
            }
        }
        return ok;
    }

    public static boolean copyFile(ContentResolver contentResolver, DocumentFile in, DocumentFile out) {
        InputStream fis = null;
        OutputStream fos = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            fis = contentResolver.openInputStream(in.getUri());
            // If a stream cannot be opened, its buffered wrapper stays null. The
            // NullPointerException from the copy loop is then caught below, and the copy reports
            // false.
            if (fis != null) {
                bis = new BufferedInputStream(fis);
            }

            fos = contentResolver.openOutputStream(out.getUri());
            if (fos != null) {
                bos = new BufferedOutputStream(fos);
            }

            // Copies in 8192-byte chunks until read returns -1. flush pushes the last buffered
            // bytes to the output before true is returned.
            byte[] buf = new byte[8192];
            int i;
            while ((i = bis.read(buf)) != -1) {
                bos.write(buf, 0, i);
            }
            bos.flush();
            return true;
        } catch (IOException e) {
            DebugLog.logException(e);
            return false;
        } catch (Exception e) {
            DebugLog.logException(e);
            return false;
        } catch (Throwable e) {
            DebugLog.logException(e);
            return false;
        } finally {
            // The buffered wrappers are closed before the streams they wrap, both on success and
            // on each failure path.
            FileUtils.closeQuietly(bis);
            FileUtils.closeQuietly(bos);
            FileUtils.closeQuietly(fos);
            FileUtils.closeQuietly(fis);
        }
    }

    public static boolean renameDocument(DocumentFile df, String name) {
        try {
            // Provider failures are logged and reported as a failed rename.
            return df.renameTo(name);
        } catch (Exception e) {
            DebugLog.logException(e);
        } catch (Throwable e) {
            DebugLog.logException(e);
        }
        return false;
    }

    public static boolean deleteDocument(DocumentFile df) {
        try {
            // Exceptions from the provider are logged, and the delete is reported as failed.
            return df.delete();
        } catch (Exception e) {
            DebugLog.logException(e);
        } catch (Throwable e) {
            DebugLog.logException(e);
        }
        return false;
    }

    public static boolean documentExists(DocumentFile df) {
        try {
            // An exception while checking is logged and treated as the document not existing.
            return df.exists();
        } catch (Exception e) {
            DebugLog.logException(e);
        } catch (Throwable e) {
            DebugLog.logException(e);
        }
        return false;
    }

    /**
     * 查找以 nomedia_ 为前缀的同名文件
     */
    public static File getNomediaFile(final File file) {
        if (file == null) {
            return null;
        }

        // Directories and existing files are returned unchanged; only a missing file is swapped
        // for a sibling.
        if (file.isDirectory()) {
            return file;
        }

        if (!file.exists()) {
            File hiddenFile = null;
            if (file instanceof MediaFile) {
                // Example: for a missing /a/b.jpg this checks /a/nomedia_b.jpg. The MediaFile copy
                // keeps the caller's state, so type-based choices such as the thumbnail
                // placeholder stay the same.
                MediaFile mf = new MediaFile(file.getParentFile(), "nomedia_" + file.getName());
                hiddenFile = mf;
                mf.setState(((MediaFile) file).getState());
            } else {
                hiddenFile = new File(file.getParentFile(), "nomedia_" + file.getName());
            }
            if (hiddenFile.exists()) {
                return hiddenFile;
            }
        }
        // Also reached when neither name exists, so the caller still gets the missing original.
        return file;
    }

}
