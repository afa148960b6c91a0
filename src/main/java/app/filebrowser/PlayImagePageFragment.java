/*
 * One image page that a PlayImageFragment host can attach itself to through setHostFragment. The
 * page loads its file into a SubsamplingScaleImageView and fades it in once loaded. On a load
 * error it falls back to the PhotoView, using the host's image options when the host's isAdded()
 * returns true. Both load paths do nothing unless this fragment's isAdded() returns true. Taps on
 * either view post Event(6) while a page callback is set.
 */
package app.filebrowser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.base.Event;
import app.core.AppController;
import app.image.MediaTypes;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.renvatec.nomedia.R;

import java.io.File;

public class PlayImagePageFragment extends PageFragment {

    /**
     * May stay null; when it is null, or its isAdded() is false, the fallback uses the default
     * loadThumbnail overload.
     */
    private PlayImageFragment hostFragment;
    private PhotoView photoView;
    private SubsamplingScaleImageView subsamplingView;

    private void loadPhotoView() {

        // Same guard as in loadSubsamplingView, so no views are touched until isAdded() returns true.
        if (!isAdded()) {
            return;
        }
        photoView.setVisibility(View.VISIBLE);
        subsamplingView.setVisibility(View.GONE);

        if (pageCallback != null) {
            File file = MediaTypes.getNomediaFile(pageCallback.getFile());
            if (hostFragment != null && hostFragment.isAdded()) {
                MediaTypes.loadThumbnail(this, file, photoView, hostFragment.getImageOptions());
            } else {
                MediaTypes.loadThumbnail(this, file, photoView);
            }
        }
    }

    private void loadSubsamplingView() {
        if (!isAdded()) {
            return;
        }
        photoView.setVisibility(View.GONE);
        subsamplingView.setVisibility(View.VISIBLE);

        if (pageCallback != null) {
            File file = MediaTypes.getNomediaFile(pageCallback.getFile());
            subsamplingView.setImage(ImageSource.uri(file.getPath()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page_play_image, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadSubsamplingView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        photoView = findView(R.id.preview_view);
        subsamplingView = findView(R.id.subsampling_preview_view);

        photoView.setOnPhotoTapListener(photoTapListener);
        subsamplingView.setOnClickListener(clickListener);
        subsamplingView.setOnImageEventListener(imageEventListener);
    }

    private final View.OnClickListener clickListener =
            new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((v.equals(photoView) || v.equals(subsamplingView))
                    && pageCallback != null) {
                AppController.INSTANCE.dispatchEvent(new Event(6));
            }
        }
    };

    private final SubsamplingScaleImageView.OnImageEventListener imageEventListener =
            new SubsamplingScaleImageView.DefaultOnImageEventListener() {

        @Override
        public void onImageLoadError(Exception e) {
            // Unlike the full-screen page, the error is not logged; only the fallback runs.
            loadPhotoView();
        }

        @Override
        public void onImageLoaded() {
            super.onImageLoaded();
            // Alpha drops to 0 and animates back to 1 over 400 ms, so each successful load fades
            // in instead of appearing at once.
            subsamplingView.setAlpha(0f);
            subsamplingView.animate()
                    .alpha(1f)
                    .setDuration(400)
                    .start();

        }
    };

    private final OnPhotoTapListener photoTapListener =
            new OnPhotoTapListener() {
        @Override
        public void onPhotoTap(ImageView view, float x, float y) {
            if (pageCallback != null) {
                AppController.INSTANCE.dispatchEvent(new Event(6));
            }
        }
    };

    /**
     * Package-private, so only app.filebrowser classes can attach the host whose image options the
     * fallback load reuses.
     */
    void setHostFragment(PlayImageFragment fragment) {

        this.hostFragment = fragment;
    }
}
