/*
 * Wraps a playback control bar, looking up a seek bar plus play/pause, previous and next buttons
 * under the given view. Helpers swap the play/pause icon and show or hide the two skip buttons
 * together.
 */
package app.filebrowser;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.renvatec.nomedia.R;

import app.ui.BaseViewHolder;

public class PlaybackControlsHolder extends BaseViewHolder {

    public SeekBar seekBar;

    public ImageView playPauseView;
    public ImageView previousView;
    public ImageView nextView;

    public PlaybackControlsHolder(View view) {
        super();

        setRootView(view);

        seekBar = findView(R.id.seek_bar);
        // The seek bar starts in a 0 to 100 range; the players set the max to the duration in seconds.
        seekBar.setMax(100);

        playPauseView = findView(R.id.play_pause);
        previousView = findView(R.id.previous_view);
        nextView = findView(R.id.next_view);

        // Starts with previous and next hidden; callers must turn them on.
        setPrevNextVisible(false);
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden buttons take no space in the layout.
     */
    public void setPrevNextVisible(boolean visible) {
        if (visible) {
            nextView.setVisibility(View.VISIBLE);
            previousView.setVisibility(View.VISIBLE);
        } else {
            nextView.setVisibility(View.GONE);
            previousView.setVisibility(View.GONE);
        }
    }

    public void showPlayIcon() {
        // Uses the platform's built-in media icons.
        playPauseView.setImageResource(android.R.drawable.ic_media_play);
    }

    public void showPauseIcon() {
        playPauseView.setImageResource(android.R.drawable.ic_media_pause);
    }
}
