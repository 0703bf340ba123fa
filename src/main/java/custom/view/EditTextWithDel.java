/*
 * Keeps a clear mark as the right compound drawable exactly while the field has text, and empties
 * the field when a touch is released over the mark. Every text change goes through onTextChanged
 * to updateDelMark, and so does the setText("") of a tap, which hides the mark again.
 */
package custom.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import quadato.bulbmesh20172017.R;

/**
 * An EditText that shows a clear mark at its right end while it holds text; tapping the mark
 * empties it.
 */
public class EditTextWithDel extends EditText {

    private Drawable mDelMark;

    public EditTextWithDel(Context context) {
        super(context);
        init();
    }

    public EditTextWithDel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mDelMark = getResources().getDrawable(R.drawable.del_mark);
        // Bounds must be set here, because setCompoundDrawables draws a drawable at its own
        // bounds, unlike the WithIntrinsicBounds variant.
        mDelMark.setBounds(0, 0, mDelMark.getIntrinsicWidth(), mDelMark.getIntrinsicHeight());
        updateDelMark();
    }

    /**
     * Shows the mark while there is text, keeping the other compound drawables.
     */
    private void updateDelMark() {
        Drawable[] drawables = getCompoundDrawables();
        Drawable right = length() > 0 ? mDelMark : null;
        // The reference comparison skips setCompoundDrawables when nothing changed, so typing more
        // characters does not reset the drawables on every keystroke.
        if (drawables[2] != right) {
            setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // called by the super constructor before init()
        if (mDelMark != null) {
            updateDelMark();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The mark sits just inside the right padding, so the hit area runs from the mark to the
        // right edge. With a width of 400, a right padding of 20 and a mark 48 wide, a release at
        // x 332 or more clears the text.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - mDelMark.getBounds().width()) {
            setText("");
        }
        return super.onTouchEvent(event);
    }
}
