/*
 * Splash screen that animates an image icon, a video icon and an audio icon dropping from the top
 * of the window into place. The folder front then bounces in and the slogan rises into view.
 * onViewCreated hides these pieces so each appears only when its animation starts.
 * onActivityCreated posts the animation, so it runs after layout has given the views sizes and
 * positions. After 2000 ms the fragment closes and dispatches an app event, with a 600 ms fade-out
 * on exit.
 */
package app.filebrowser;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.renvatec.nomedia.R;

import app.base.Event;
import app.core.AppController;

public class LogoFragment extends MainActivityFragment {
    private View folderBackground, folderForeground;
    private View imageIcon, audioIcon, videoIcon;
    private View sloganView;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Starting each icon at minus its window y places its top at the window top. For example, an
     * icon at window y 300 starts at translationY -300. The icons start at 0, 200 and 400 ms, and
     * the folder and slogan follow when the audio animation ends at about 800 ms.
     */
    private void playIntroAnimation(View contentView) {
        int screenWidth = contentView.getWidth();
        int location[] = new int[2];

        imageIcon.getLocationInWindow(location);
        imageIcon.setTranslationY(-location[1]);
        imageIcon.animate().translationY(0).setDuration(400)
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        imageIcon.setVisibility(View.VISIBLE);
                    }
                })
                .setInterpolator(new AccelerateInterpolator(.75f)).start();
        ObjectAnimator animate = ObjectAnimator
                .ofFloat(imageIcon, View.ROTATION,
                        30, 0, -30, 0)
                .setDuration(200);
        // The wobble through 30, 0, -30 and 0 degrees starts as the 400 ms drop lands.
        animate.setStartDelay(400);
        animate.start();

        videoIcon.getLocationInWindow(location);
        // Shifts the video icon fully past the left window edge, then slides it back while
        // spinning one full turn.
        videoIcon.setTranslationX(-location[0] - videoIcon.getWidth());
        videoIcon.setTranslationY(-location[1]);
        videoIcon.animate().translationX(0).setDuration(400).setStartDelay(200)
                .setInterpolator(new DecelerateInterpolator(.75f)).start();
        videoIcon.animate().translationY(0).setDuration(400).setStartDelay(200)
                .setInterpolator(new AccelerateInterpolator(.75f)).start();
        videoIcon.animate().rotationBy(360).setDuration(400).setStartDelay(200)
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        videoIcon.setVisibility(View.VISIBLE);
                    }
                })
                .start();

        audioIcon.getLocationInWindow(location);
        // Shifts the audio icon to the right window edge, then slides it back while spinning one
        // turn the other way.
        audioIcon.setTranslationX(screenWidth - location[0]);
        audioIcon.setTranslationY(-location[1]);
        audioIcon.animate().translationX(0).setDuration(400).setStartDelay(400)
                .setInterpolator(new DecelerateInterpolator(.75f)).start();
        audioIcon.animate().translationY(0).setDuration(400).setStartDelay(400)
                .setInterpolator(new AccelerateInterpolator(.75f)).start();
        audioIcon.animate().rotationBy(-360).setDuration(400).setStartDelay(400)
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        audioIcon.setVisibility(View.VISIBLE);
                    }
                })
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        folderForeground.setVisibility(View.VISIBLE);
                        // The folder front falls from one folder-background height above and fades
                        // in. The slogan rises from twice its own height below.
                        folderForeground.setTranslationY(-folderBackground.getHeight());
                        folderForeground.setAlpha(0);
                        folderForeground.animate().translationY(0).setDuration(400)
                                .setInterpolator(new BounceInterpolator()).start();
                        folderForeground.animate().setDuration(300).alpha(1).start();

                        sloganView.setVisibility(View.VISIBLE);
                        sloganView.setTranslationY(sloganView.getHeight() * 2);
                        sloganView.setAlpha(0);
                        sloganView.animate().translationY(0).setDuration(300).start();
                        sloganView.animate().alpha(1).setDuration(300).start();
                    }
                }).start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View view = getView();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    playIntroAnimation(view);
                }
            });
            view.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Skipped when the fragment is no longer added, so a fragment that has already
                    // left is not closed twice and does not send the event.
                    if (isAdded()) {
                        closeNow();
                        AppController.INSTANCE.dispatchEvent(new Event(2, null));
                    }
                }
            }, 2000);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_logo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        folderBackground = findView(R.id.part_folder_background);
        folderForeground = findView(R.id.part_folder_foreground);
        imageIcon = findView(R.id.part_image);
        videoIcon = findView(R.id.part_video);
        audioIcon = findView(R.id.part_audio);
        sloganView = findView(R.id.slogan_view);

        imageIcon.setVisibility(View.INVISIBLE);
        videoIcon.setVisibility(View.INVISIBLE);
        audioIcon.setVisibility(View.INVISIBLE);
        sloganView.setVisibility(View.INVISIBLE);
        folderForeground.setVisibility(View.INVISIBLE);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (!enter) {
            final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_fade_out);
            animation.setDuration(600);
            return animation;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }
}
