/*
 * Pager page that shows the audio preview image, loaded with Glide, and spins it while
 * PlayAudioFragment plays. startSpin and stopSpin do nothing until the fragment is attached, and
 * the rotation settings are applied in onViewCreated.
 */
package app.filebrowser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import app.ui.BaseFragment;

import com.bumptech.glide.Glide;
import com.renvatec.nomedia.R;

public class PlayAudioRecordFragment extends BaseFragment {

    private ImageView recordImage;
    /**
     * Rotates around the image centre (0.5 of its own width and height). Once onViewCreated
     * applies its settings, it turns once every 6000 ms at constant speed, repeating without end.
     */
    private final Animation spinAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    public void stopSpin() {
        if (isAttached()) {
            // clearAnimation stops the rotation; a later startSpin begins again at 0 degrees.
            recordImage.clearAnimation();
        }
    }

    public void startSpin() {
        if (isAttached()) {
            recordImage.startAnimation(spinAnimation);
        }
    }

    // --------------------------------------------------
    // life cycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_audio_page_record, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recordImage = findView(R.id.record_view);

        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setRepeatMode(Animation.RESTART);
        spinAnimation.setDuration(6000);
        spinAnimation.setInterpolator(new LinearInterpolator());

        Glide.with(this)
                .load(Integer.valueOf(R.drawable.img_audio_preview))
                .into(recordImage);
    }
}
