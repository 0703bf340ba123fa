/*
 * Holds the items a SwipeMenuCreator adds; SwipeMenuListView builds one icon per item, in list
 * order.
 */
package custom.view.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The items shown when a row of a SwipeMenuListView is swiped to the left.
 */
public class SwipeMenu {

    private Context mContext;

    private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    public SwipeMenu(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    /**
     * Returns the list itself, not a copy, so changes made to it change the menu.
     */
    public List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
