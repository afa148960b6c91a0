/*
 * Shows one image page full screen. It first loads the file into a SubsamplingScaleImageView. If
 * that view reports an image load error, it switches to the PhotoView and loads the file through
 * MediaTypes.loadThumbnail, adding extra options for GIFs. The file always comes from
 * MediaTypes.getNomediaFile applied to the page callback's file. Taps on either view post
 * Event(14) through AppController, but only while a page callback is set. Views are bound in
 * onViewCreated and onActivityCreated starts the load without null checks, so the binding has
 * to happen first.
 */
package app.filebrowser;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.logging.DebugLog;
import app.base.Event;
import app.core.AppController;
import app.image.MediaTypes;

import com.bumptech.glide.request.RequestOptions;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.renvatec.nomedia.R;

import java.io.File;

public class PlayImageFullscreenFragment extends PageFragment {

    private PhotoView photoView;
    private SubsamplingScaleImageView subsamplingView;

    /**
     * Fallback path: shows the PhotoView and hides the subsampling view, but skips loading when
     * there is no callback or getContext() returns null.
     */
    private void loadPhotoView() {
        photoView.setVisibility(View.VISIBLE);
        subsamplingView.setVisibility(View.GONE);

        Context context = getContext();
        if (pageCallback != null && context != null) {

            File file = MediaTypes.getNomediaFile(pageCallback.getFile());

            // GIF files get the extra fitCenterTransform() options, and all other files use the
            // three-argument overload.
            if (MediaTypes.isGifFile(file)) {
                MediaTypes.loadThumbnail(this, file, photoView,
                        RequestOptions.fitCenterTransform());
            } else {
                MediaTypes.loadThumbnail(this, file, photoView);
            }
        }
    }

    private void loadSubsamplingView() {
        photoView.setVisibility(View.GONE);
        subsamplingView.setVisibility(View.VISIBLE);

        if (pageCallback != null) {
            File file = MediaTypes.getNomediaFile(pageCallback.getFile());
            // Loading is asynchronous, so failures come back through imageEventListener rather
            // than as exceptions here.
            subsamplingView.setImage(ImageSource.uri(file.getPath()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page_play_image_fs, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadSubsamplingView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        subsamplingView = findView(R.id.subsampling_preview_view);
        photoView = findView(R.id.preview_view);

        photoView.setOnPhotoTapListener(photoTapListener);
        subsamplingView.setOnClickListener(tapListener);
        subsamplingView.setOnImageEventListener(imageEventListener);
    }

    /**
     * Set only on subsamplingView even though it accepts either view; taps on photoView go through
     * photoTapListener instead.
     */
    private final View.OnClickListener tapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((v.equals(photoView) || v.equals(subsamplingView))
                    && pageCallback != null) {
                AppController.INSTANCE.dispatchEvent(new Event(14));
            }
        }
    };

    private final OnPhotoTapListener photoTapListener =
            new OnPhotoTapListener() {
        @Override
        public void onPhotoTap(ImageView view, float x, float y) {
            if (pageCallback != null) {
                AppController.INSTANCE.dispatchEvent(new Event(14));
            }
        }
    };

    private final SubsamplingScaleImageView.OnImageEventListener imageEventListener =
            new SubsamplingScaleImageView.DefaultOnImageEventListener() {
        // Only a full image load error triggers the PhotoView fallback; tile and preview errors
        // are only logged and leave the subsampling view shown.
        @Override
        public void onImageLoadError(Exception e) {
            DebugLog.debug("PlayImagePageFSFragment", "onImageLoadError");
            DebugLog.logException(e);
            loadPhotoView();
        }

        @Override
        public void onTileLoadError(Exception e) {
            DebugLog.debug("PlayImagePageFSFragment", "onTileLoadError");
            DebugLog.logException(e);
        }

        @Override
        public void onPreviewLoadError(Exception e) {
            DebugLog.debug("PlayImagePageFSFragment", "onPreviewLoadError");
            DebugLog.logException(e);
        }
    };
}
