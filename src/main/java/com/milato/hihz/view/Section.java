/*
 * Custom view that draws a half-transparent white wedge in a 60 dp square at its top-left corner.
 * The wedge starts at twelve o'clock and sweeps clockwise by progress times 360 degrees.
 * setprogress stores the value and requests a redraw.
 */
package com.milato.hihz.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class Section extends View {
    float progress;
    Paint mPaint;
    Context context;

    public Section(Context context) {
        super(context, null);
        this.context = context;
    }

    public Section(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;
    }

    public Section(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setAlpha(255);
        RectF rect = new RectF(0, 0, Dp2Px(context, 60), Dp2Px(context, 60));
        mPaint.setColor(Color.argb(128, 255, 255, 255));
        // For example, progress 0.25 sweeps 90 degrees to draw a quarter wedge, and progress 1
        // fills the circle.
        canvas.drawArc(rect, -90, progress * 360, true, mPaint);
    }

    public static float Dp2Px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 for rounding, although the result stays a float. At density 2, 60 dp gives
        // 120.5.
        return dp * scale + 0.5f;
    }

    public void setprogress(float progress) {
        this.progress = progress;
        invalidate();
    }
}
