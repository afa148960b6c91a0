/*
 * Binds the views of one folder row and keeps a long folder name scrolled to its end. The
 * constructor looks up each view, then registers a layout listener on the name text. Whenever that
 * text is laid out wider than the visible part of its HorizontalScrollView, the listener
 * smooth-scrolls so the tail of the name shows.
 */
package app.folder.view;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.image.ViewUtils;
import app.ui.BaseViewHolder;

import com.renvatec.nomedia.R;

public class FolderViewHolder extends BaseViewHolder {

    public TextView nameView;
    public ImageView switchView;
    public ProgressBar processingView;
    public View backView;
    public ImageView menuView;

    private HorizontalScrollView scrollView;

    public FolderViewHolder(View root) {
        setRootView(root);

        backView = findView(R.id.back_view);
        // The cast requires back_view to be an ImageView, or this throws ClassCastException; the
        // tint is applied to its current drawable.
        ViewUtils.tintDrawable(root.getContext(), ((ImageView) backView).getDrawable());

        View nameLayout = findView(R.id.folder_name_layout);
        // The name layout is itself the scroll view, and the text view is found inside it.
        scrollView = (HorizontalScrollView) nameLayout;
        nameView = nameLayout.findViewById(R.id.text_tv);
        switchView = findView(R.id.switch_view);
        menuView = findView(R.id.menu_view);
        processingView = findView(R.id.processing_view);

        nameView.addOnLayoutChangeListener(layoutChangeListener);
    }

    private final View.OnLayoutChangeListener layoutChangeListener =
            new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (v.equals(nameView)) {
                        // Overflow in pixels, for example text 500 wide in a scroll view 300 wide
                        // with 10 padding on each side gives 500 - 300 + 20 = 220, which lines up
                        // the end of the text with the visible area.
                        int x = (nameView.getWidth() - scrollView.getWidth() +
                                scrollView.getPaddingLeft() + scrollView.getPaddingRight());
                        // Zero or less means the name fits, so no scroll starts.
                        if (x > 0) {
                            scrollView.smoothScrollTo(x, 0);
                        }
                    }
                }
            };
}
