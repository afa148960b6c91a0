package com.renvatec.nomedia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * A list-row root that carries the item it shows, so a context menu opened on the row can
 * read that item back from {@code MenuItem.getMenuInfo()}.
 */
public class MenuInfoConstraintLayout extends ConstraintLayout {

    private final MenuInfoHolder menuInfo = new MenuInfoHolder();

    public MenuInfoConstraintLayout(Context context) {
        super(context);
    }

    public MenuInfoConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuInfoConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMenuInfo(Object data) {
        menuInfo.data = data;
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return menuInfo;
    }

    /** The menu info handed to the context menu: the item bound to the row. */
    public static class MenuInfoHolder implements ContextMenu.ContextMenuInfo {
        private Object data;

        public Object getData() {
            return data;
        }
    }
}
