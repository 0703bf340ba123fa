/*
 * Carries one swipe-menu button: an icon, loaded from a resource id through the given context, and
 * the width of its box.
 */
package custom.view.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a SwipeMenu: an icon shown in a box of the given width.
 */
public class SwipeMenuItem {

    private Context mContext;

    // Width in pixels
    private int mWidth;

    private Drawable mIcon;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    /**
     * This is 0 until setWidth is called, which leaves the icon no room.
     */
    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(int resId) {
        mIcon = mContext.getResources().getDrawable(resId);
    }
}
