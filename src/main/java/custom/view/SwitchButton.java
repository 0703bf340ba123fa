/*
 * Draws an on/off switch whose state lives in mChecked. A tap reaches performClick, which toggles
 * through setChecked and so notifies the CheckStateListener. checked() changes the state and
 * redraws without notifying, so code that mirrors a known state can update the switch without the
 * listener firing.
 */
package custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn as a rounded bar with a knob. A tap toggles it while it is enabled.
 */
public class SwitchButton extends View {

    // Bar colour when checked
    private final static int COLOR_ON = 0xFF3DA9F5;

    // Bar colour when not checked
    private final static int COLOR_OFF = 0xFFCCCCCC;

    // Knob colour
    private final static int COLOR_KNOB = 0xFFFFFFFF;

    // Alpha of the whole switch while disabled
    private final static int DISABLED_ALPHA = 100;

    // Default size in dp
    private final static int WIDTH_DP = 60;

    private final static int HEIGHT_DP = 30;

    private boolean mChecked = false;

    private CheckStateListener mListener;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RectF mRect = new RectF();

    public interface CheckStateListener {
        void checkedStateChanged(SwitchButton button, boolean isCheck);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, View's touch handling would not call performClick on a tap.
        setClickable(true);
    }

    public void setCheckStateListener(CheckStateListener listener) {
        mListener = listener;
    }

    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Sets the state and tells the listener when it changed.
     */
    public void setChecked(boolean checked) {
        if (mChecked == checked) {
            return;
        }
        checked(checked);
        if (mListener != null) {
            mListener.checkedStateChanged(this, checked);
        }
    }

    /**
     * Sets the state without telling the listener.
     */
    public void checked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    @Override
    public boolean performClick() {
        if (isEnabled()) {
            // The state flips before super.performClick, so an OnClickListener already sees the
            // new value.
            setChecked(!mChecked);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps an exact size and caps the default at an at-most limit. At density 2
        // the default is 120 by 60 pixels, cut to 100 wide when the parent allows at most 100.
        setMeasuredDimension(resolveSize((int) (WIDTH_DP * density), widthMeasureSpec),
                resolveSize((int) (HEIGHT_DP * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float r = h / 2;
        int alpha = isEnabled() ? 255 : DISABLED_ALPHA;

        mPaint.setColor(mChecked ? COLOR_ON : COLOR_OFF);
        // setColor also sets the alpha from the colour, so the alpha has to be set after it each
        // time.
        mPaint.setAlpha(alpha);
        mRect.set(0, 0, w, h);
        canvas.drawRoundRect(mRect, r, r, mPaint);

        mPaint.setColor(COLOR_KNOB);
        mPaint.setAlpha(alpha);
        // With a height of 60, the ends of the bar are half circles of radius 30. The knob, of
        // radius 24, is centred at x 30 when off and at the width minus 30 when on.
        canvas.drawCircle(mChecked ? w - r : r, r, r * 0.8f, mPaint);
    }
}
