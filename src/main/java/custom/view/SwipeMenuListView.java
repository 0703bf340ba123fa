/*
 * Turns a ListView into one where a left swipe on a row reveals a row of icon buttons. setAdapter
 * wraps the user's adapter in MenuAdapter, which puts each row view inside a MenuRow that can
 * append the menu built by the SwipeMenuCreator. Touch handling decides from the down point and
 * later moves whether a gesture is a swipe, a tap that only closes the open menu, or ordinary list
 * input. mOpenPosition records the one open row, so rows rebound while scrolling show or hide
 * their menu to match.
 */
package custom.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import custom.view.lib.SwipeMenu;
import custom.view.lib.SwipeMenuCreator;
import custom.view.lib.SwipeMenuItem;

/**
 * A ListView whose rows show a menu of icons when swiped to the left. The menu of a row is made by
 * the SwipeMenuCreator the first time it is shown; a tap on an icon calls the
 * OnMenuItemClickListener and closes the menu. Plain taps still reach the OnItemClickListener.
 */
public class SwipeMenuListView extends ListView {

    private SwipeMenuCreator mMenuCreator;

    private OnMenuItemClickListener mOnMenuItemClickListener;

    /**
     * How far a finger may move, in pixels, before the move counts as a swipe; the value comes
     * from the platform's view configuration for this context.
     */
    private int mTouchSlop;

    // Where the current gesture began, and on which row
    private float mDownX;

    private float mDownY;

    /**
     * Adapter position from pointToPosition, or INVALID_POSITION when the down was not over a row;
     * such gestures never swipe.
     */
    private int mDownPosition = INVALID_POSITION;

    // The current gesture was taken as a swipe to the left
    private boolean mSwiping = false;

    // The current gesture only closed an open menu
    private boolean mClosing = false;

    // Row whose menu is shown
    private int mOpenPosition = INVALID_POSITION;

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public SwipeMenuListView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    /**
     * Wraps the adapter so that each row also holds its menu.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // Positions from the old adapter mean nothing for the new one, so no row stays open.
        // getAdapter() now returns the MenuAdapter, not the adapter passed in.
        mOpenPosition = INVALID_POSITION;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
                mSwiping = false;
                mClosing = false;
                // Returning true sends every later event of this gesture to onTouchEvent, where
                // mClosing swallows them, so the tap neither clicks a row nor scrolls. A touch on
                // the open menu is left alone so that its icons get the click.
                if (mOpenPosition != INVALID_POSITION && !isOnOpenMenu(ev)) {
                    // a touch beside the open menu only closes it
                    closeMenu();
                    mClosing = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // taken from a row's child, e.g. a switch, when it turns into a swipe
                if (isLeftSwipe(ev)) {
                    startSwipe(ev);
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // For the rest of a closing or swiping gesture, up event included, nothing reaches
        // ListView, so no item click or scroll follows.
        if (mClosing || mSwiping) {
            return true;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isLeftSwipe(ev)) {
            startSwipe(ev);
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Tells a parent that pages sideways (a ViewPager) that a swipe to the left on a row is ours.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        // ViewPager asks with a positive direction when the finger moves left. A left swipe that
        // began on a row therefore stays with the list, while swipes to the right still page.
        if (direction > 0 && mMenuCreator != null && mDownPosition != INVALID_POSITION) {
            return true;
        }
        return super.canScrollHorizontally(direction);
    }

    /**
     * True when the gesture went left by more than the touch slop, mostly horizontally, from a row.
     */
    private boolean isLeftSwipe(MotionEvent ev) {
        if (mMenuCreator == null || mDownPosition == INVALID_POSITION) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // With a slop of 16, a down at (300, 100) and a move to (270, 110) give dx -30 and dy 10,
        // which is a swipe. A move to (290, 140) stays within the slop, and a move to the right
        // never counts.
        return dx < -mTouchSlop && -dx > Math.abs(dy);
    }

    /**
     * Opens the menu of the row the gesture began on and makes the list forget the press, so the
     * gesture gives no item click.
     */
    private void startSwipe(MotionEvent ev) {
        mSwiping = true;
        // The copy keeps the coordinates. Sent as ACTION_CANCEL to ListView's own onTouchEvent, it
        // clears the pressed row and the pending click; going through this class's onTouchEvent
        // would be blocked by the mSwiping flag set just before.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        openMenu(mDownPosition);
    }

    private boolean isOnOpenMenu(MotionEvent ev) {
        // Adapter positions map to children by subtracting the first visible position. If the open
        // row has scrolled off screen this gives null, so any touch then closes the menu.
        View child = getChildAt(mOpenPosition - getFirstVisiblePosition());
        if (!(child instanceof MenuRow)) {
            return false;
        }
        View menu = ((MenuRow) child).mMenuView;
        if (menu == null || menu.getVisibility() != VISIBLE) {
            return false;
        }
        float x = ev.getX();
        float y = ev.getY();
        // The menu's left and right are relative to its row, so the row's left is added to compare
        // them with list coordinates. Vertically, the whole height of the row counts.
        return x >= child.getLeft() + menu.getLeft() && x < child.getLeft() + menu.getRight()
                && y >= child.getTop() && y < child.getBottom();
    }

    private void openMenu(int position) {
        // Only one row is open at a time. When the row has no menu to show, mOpenPosition stays
        // invalid, but the gesture is still swallowed because mSwiping is already set.
        closeMenu();
        View child = getChildAt(position - getFirstVisiblePosition());
        if (child instanceof MenuRow && ((MenuRow) child).showMenu()) {
            mOpenPosition = position;
        }
    }

    private void closeMenu() {
        if (mOpenPosition == INVALID_POSITION) {
            return;
        }
        // If the open row is off screen nothing is hidden here. Its recycled view is hidden by
        // bind later, because its position no longer matches mOpenPosition.
        View child = getChildAt(mOpenPosition - getFirstVisiblePosition());
        if (child instanceof MenuRow) {
            ((MenuRow) child).hideMenu();
        }
        mOpenPosition = INVALID_POSITION;
    }

    /**
     * A row: the user's row view, followed by the menu while it is shown.
     */
    private class MenuRow extends LinearLayout {

        private View mContent;

        private LinearLayout mMenuView;

        private SwipeMenu mMenu;

        private int mPosition;

        MenuRow(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
        }

        void bind(int position, View content) {
            mPosition = position;
            if (content != mContent) {
                if (mContent != null) {
                    removeView(mContent);
                }
                ViewGroup.LayoutParams lp = content.getLayoutParams();
                int height = lp != null ? lp.height : LayoutParams.WRAP_CONTENT;
                // Width 0 with weight 1 lets the content take whatever space the menu leaves, so
                // showing the menu narrows the content. The height of the user's layout is kept.
                addView(content, 0, new LayoutParams(0, height, 1));
                mContent = content;
            }
            // A recycled row may still show the menu of the row it held before, so every bind sets
            // its menu state again from mOpenPosition.
            if (position == mOpenPosition) {
                showMenu();
            } else {
                hideMenu();
            }
        }

        /**
         * Shows the menu, making it first; false when there is nothing to show.
         */
        boolean showMenu() {
            // The menu is built once per MenuRow and then kept. As rows are recycled, later
            // positions reuse the items created for an earlier one.
            if (mMenuView == null) {
                if (mMenuCreator == null) {
                    return false;
                }
                mMenu = new SwipeMenu(getContext());
                mMenuCreator.create(mMenu);
                mMenuView = new LinearLayout(getContext());
                List<SwipeMenuItem> items = mMenu.getMenuItems();
                for (int i = 0; i < items.size(); i++) {
                    final int index = i;
                    ImageView icon = new ImageView(getContext());
                    icon.setImageDrawable(items.get(i).getIcon());
                    icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    icon.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // mPosition is read when the icon is clicked, so it is the row's
                            // current position after any rebinding. The menu closes before the
                            // listener runs.
                            closeMenu();
                            if (mOnMenuItemClickListener != null) {
                                mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index);
                            }
                        }
                    });
                    mMenuView.addView(icon, new LayoutParams(items.get(i).getWidth(), LayoutParams.MATCH_PARENT));
                }
                addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
            if (mMenu.getMenuItems().isEmpty()) {
                return false;
            }
            mMenuView.setVisibility(VISIBLE);
            return true;
        }

        void hideMenu() {
            if (mMenuView != null) {
                mMenuView.setVisibility(GONE);
            }
        }
    }

    /**
     * Hands everything to the user's adapter, and puts each of its row views into a MenuRow,
     * giving the inner row view back to it for reuse.
     */
    private class MenuAdapter implements ListAdapter {

        private ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The recycled row's inner view goes to the user's adapter as its convertView, so that
            // adapter's recycling still works. Item view types are forwarded, so that inner view
            // is always of the type the user's adapter expects.
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : null;
            View content = mAdapter.getView(position, row == null ? null : row.mContent, parent);
            if (row == null) {
                row = new MenuRow(getContext());
            }
            row.bind(position, content);
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        // the list observes the user's adapter directly, so its notifyDataSetChanged() works
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
