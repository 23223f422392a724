/*
 * Draws a short-lived square outline where focus was requested. drawFocusRect centres a square on
 * the given point, shows it, and posts a hide one second later through a Handler. A new call
 * cancels the pending hide, so the square stays a full second after the latest call. The view lays
 * out no children and only draws.
 */
package me.calrolix.camera.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.ViewGroup;

import me.calrolix.camera.R;

public class FocusView extends ViewGroup {

    private Paint mPaint;
    /**
     * Half the side length: the square reaches this far on each side of the point, so it is 200
     * pixels across.
     */
    private static Integer SQUARE_SIZE = 100; // in pixels
    private static Long FOCUS_DURATION = 1000L; // in millis
    private static Float SQUARE_STROKE_WIDTH = 2f;
    private boolean mDrawRect = false;
    private Rect mFocusRect;
    /**
     * Read from resources when the fields are set up, before any constructor body runs. The colour
     * constructor then overwrites it before init copies it into the paint.
     */
    @ColorInt private int mStrokeColor = ContextCompat.getColor(getContext(), R.color.camera_focus_square_stroke_color);

    private Handler mHandler;

    public FocusView(Context context) {
        super(context);
        init();
    }

    public FocusView(Context context, @ColorInt int strokeColor) {
        super(context);
        mStrokeColor = strokeColor;
        init();
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FocusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FocusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // A ViewGroup skips onDraw by default, and this flag makes onDraw run.
        setWillNotDraw(false);
        // The Handler binds to the looper of the constructing thread, which is where the hide
        // runnable later runs.
        mHandler = new Handler();

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(SQUARE_STROKE_WIDTH);
        mPaint.setColor(mStrokeColor);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    private void toggleRect(boolean draw) {
        mDrawRect = draw;
        invalidate();
    }

    public void drawFocusRect(int x, int y) {
        mFocusRect = new Rect(
                x - SQUARE_SIZE,
                y - SQUARE_SIZE,
                x + SQUARE_SIZE,
                y + SQUARE_SIZE
        );
        toggleRect(true);
        // Clears any pending hide, so an earlier call cannot remove the new square early.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleRect(false);
            }
        }, FOCUS_DURATION);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mFocusRect is set before mDrawRect becomes true, so it is not null here.
        if (mDrawRect) {
            canvas.drawRect(mFocusRect, mPaint);
        }
    }

}
