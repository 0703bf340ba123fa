package custom.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class HSVCircle extends View {

	// Number of colors
    private final static int NUM_HUES = 13;
    
    // Maximum hue
    private final static int MAX_HUE = 360;
    
    // Hue increment per color
    private final static int HUE_INCREMENT = MAX_HUE / (NUM_HUES - 1);

    // Disabled alpha value
    private final static int DISABLED_ALPHA = 60;
    
    // Enabled alpha value
    private final static int ENABLED_ALPHA = 255;

    // Radius of cursor
    private final static float CURSOR_RADIUS = 10;
    
    // Paint with dithering
    private Paint mHsvPaint = new Paint();
    
    // Paint for cursor
    private Paint mCursorPaint = new Paint();
    
    // x value of cursor position
    private int mCursorX = 0;
    
    // y value of cursor position
    private int mCursorY = 0;
    
    // Whether-or-not to show the cursor
    private boolean mShowCursor = true;
    
    // Drawing bitmap
    private Bitmap mCanvasBitmap = null;
    
    // Radial shader for saturation
    private RadialGradient mRadialShader = null;
    
    // Sweep gradient for Hue
    private SweepGradient mSweepShader = null;
    
    // Shader for composition
    private ComposeShader mCombinedShader = null;
    
    // Bitmap canvas to wrap bitmap 
    private Canvas mBitmapCanvas = null;
    
    // Current Width of canvas
    private int mCanvasWidth = 0;
    
    // Current Height of canvas
    private int mCanvasHeight = 0;
    
    // Smaller of canvas width and height
    private int mCanvasMin = 0;
    
    // Colors of hues (12 Colors for 12 Hues 0-360 with Hue increment on 30)
    private int[] mColors = new int[NUM_HUES];

    // HSV color model
    private float[] mHsv = new float[3];
    private int temperature;
    
    public HSVCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mHsvPaint.setDither(true);

        // Initially a full saturated and valued hue at 0
        mHsv[0] = 0;
        mHsv[1] = 1;
        mHsv[2] = 1;
        
        // Create the set of hues
        for (int i = 0; i < NUM_HUES - 1; i++) {
            // Fills indices 0..11 with hues 0, 30, ..., 330 (HUE_INCREMENT = 360 / 12 = 30). Index
            // 12 repeats index 0, so the sweep meets itself at 360 without a seam.
            mColors[i] = Color.HSVToColor(mHsv);
            mHsv[0] += HUE_INCREMENT;
        }
        // Last color should map to first color
        mColors[NUM_HUES - 1] = mColors[0];
        
        // Set-up paint for cursor
        mCursorPaint.setAntiAlias(true);
        mCursorPaint.setFilterBitmap(true);
        mCursorPaint.setColor(Color.GRAY);
        mCursorPaint.setStrokeWidth(2);
        mCursorPaint.setStyle(Paint.Style.STROKE);
    }
    /**
     * Returns the canvas size last seen in onDraw, which is 0 before the first draw.
     */
    public int getCanvasWidth() {
		return mCanvasWidth;
	}
	public int getCanvasHeight() {
		return mCanvasHeight;
	}
    @Override
    public void onDraw(Canvas canvas) {
        // The bitmap and its canvas are reallocated only when the canvas size changes. The shaders
        // below are rebuilt on every draw.
        if (mCanvasWidth != canvas.getWidth() || mCanvasHeight != canvas.getHeight()) {
            // Recompute the layout dimensions
            mCanvasWidth = canvas.getWidth();
            mCanvasHeight = canvas.getHeight();
            mCanvasMin = Math.min(mCanvasWidth, mCanvasHeight);

            // Initialize the drawing bitmap
            if (mCanvasBitmap != null) {
                // Releases the old bitmap's pixels before replacing it.
                mCanvasBitmap.recycle();
            }
            mCanvasBitmap = Bitmap.createBitmap(mCanvasWidth, mCanvasHeight,
                                                Bitmap.Config.ARGB_8888);
            mBitmapCanvas = new Canvas(mCanvasBitmap);
        }
        // Compute the Radial gradient shader to compute the composite
        mRadialShader = new RadialGradient(mCanvasWidth / 2, mCanvasHeight / 2,
                                           mCanvasMin / 2,
                                           Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        
        // Horizontal overlay used instead of the radial one when setHsvCircle(false) is called.
        // Its stops sit at 0, 0.3, 0.5, 0.65 and 0.9 of the width.
        mLinearGradient = new LinearGradient(0, mCanvasHeight/2, mCanvasWidth, mCanvasHeight/2,
				new int[] {0xffb5edff,0xffe5f8ff,Color.WHITE,  0xfffffdb5,  0xffffff00},
				new float[] {0.0f,0.3f,0.5f,0.65f,0.9f},
				Shader.TileMode.MIRROR);
        
        // Compute sweep gradient shader based on colors
        mSweepShader = new SweepGradient(mCanvasWidth / 2, mCanvasHeight / 2,
                                         mColors, null);
        // Radial overlay by default; setHsvCircle(false) switches to the linear overlay.
        if(radialOverlay) {
            mCombinedShader = new ComposeShader(mSweepShader, mRadialShader, 
                                                PorterDuff.Mode.SRC_OVER);
        }
        else {
        	 mCombinedShader = new ComposeShader(mSweepShader, mLinearGradient, 
                     PorterDuff.Mode.SRC_OVER);
        }
 
        // Apply composite shade to a full drawing circle
        mHsvPaint.setShader(mCombinedShader);
        // The wheel is drawn into the offscreen bitmap so getPixelColorAt can read back the exact
        // drawn colors.
        mBitmapCanvas.drawCircle(mCanvasWidth / 2, mCanvasHeight / 2, 
                                 mCanvasMin / 2, mHsvPaint);
        
        // Color the bitmap to the actual button display state
        if (isEnabled()) {
            // Alpha is set after the wheel is drawn and applies to the bitmap copy. A disabled
            // view shows at 60/255, about 24% opacity.
            mHsvPaint.setAlpha(ENABLED_ALPHA);
        } else {
            mHsvPaint.setAlpha(DISABLED_ALPHA);
        }
        
        // Draw the bitmap onto the main canvas
        canvas.drawBitmap(mCanvasBitmap, 0, 0, mHsvPaint);

        // Draw a cursor if enabled
        if (mShowCursor) {
            // The cursor is drawn last so it sits on top of the wheel.
            canvas.drawCircle(mCursorX, mCursorY, CURSOR_RADIUS, mCursorPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        
        // Force square dimensions
        ViewGroup.LayoutParams params = this.getLayoutParams();
        // With a wrap_content height, the height is set to the width so the wheel stays round.
        if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(width, width);
        }
        else {
            setMeasuredDimension(width, height);
        }
        // Each measure pass moves the cursor back to the middle of the measured size,
        // discarding any earlier position.
        mCursorX = width / 2;
        mCursorY = getMeasuredHeight() / 2;
    }

    /**
     * This is not a View callback; the owner must call it to free the drawing bitmap.
     */
    public void onDestroyView() {
        if (mCanvasBitmap != null) {
            mCanvasBitmap.recycle();
        }
    }

    /**
     * Computes the color of a given pixel.
     * 
     * @param x - x coordinate of pixel in range [0, width)
     * @param y - y coordinate of pixel in range [0, height)
     * @return the pixel color
     * 
     * @throws IndexOutOfBoundsException if the x/y values are outside of the
     * bitmap boundaries
     */
    public int getPixelColorAt(int x, int y) {
        if (x >= 0 && y >= 0 && 
            x < mCanvasBitmap.getWidth() && y < mCanvasBitmap.getHeight()) {
            return mCanvasBitmap.getPixel(x, y);
        }
            
        throw new IndexOutOfBoundsException("Coordinates are outside bitmap bounds");
    }

    /**
     * Sets the cursor position and enables it. If the cursor is set to (0,0), 
     * the cursor is disabled.
     * 
     * @param x - x coordinate of cursor
     * @param y - y coordinate of cursor
     */
    public void setCursor(int x, int y) {
        // (0,0) hides the cursor, so this overload cannot show a cursor at the top-left pixel.
        if (x == 0 && y == 0) {
            mShowCursor = false;
        }
        else {
            mShowCursor = true;
            mCursorX = x;
            mCursorY = y;
        }
    }

    /**
     * Sets the cursor position & enables it. Uses polar coordinates rather 
     * than cartesian.
     * 
     * @param angle - angle of the cursor with the horizontal measured in 
     * degrees with the center of color wheel as the pole (in [0, 360])
     * @param normRadius - the radius of the cursor normalized so 1 is the edge
     * of the wheel and 0 is the center (in the range [0, 1])
     */
    public void setCursor(float angle, float normRadius) {
        mShowCursor = true;
        
        // Integer division happens before widening to double, e.g. width 301 gives cX 150.
        double cX = mCanvasWidth / 2;
        double cY = mCanvasHeight / 2;
        double radius = mCanvasMin / 2;
        
        // Make sure the pixel value is scaled by the radius
        radius *= normRadius;

        // Compute the x and y coordinates, truncated to integer values by the cast
        mCursorX = (int) (cX + (radius * Math.cos(angle * Math.PI / 180)));
        mCursorY = (int) (cY + (radius * Math.sin(angle * Math.PI / 180)));
    }

	public void setHsvCircle(boolean radial) {
		radialOverlay = radial;
		invalidate();
	}
	
	public int getCanvasMin() {
		return mCanvasMin;
	}
	public void setTemperature(double c) {
		// The cast drops the fraction, e.g. 2.9 becomes 2.
		temperature = (int)c;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	private LinearGradient mLinearGradient;
	private boolean radialOverlay = true;
	private int level;
}
