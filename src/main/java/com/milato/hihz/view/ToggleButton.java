/*
 * Draws a switch-style toggle: a rounded track and a circular knob at its right or left end. The
 * track is filled with the bg_blue color when checked and a fixed color otherwise. State lives in
 * checked; setChecked, which onClick also reaches, changes it, notifies CheckedChangedListener and
 * redraws.
 */
package com.milato.hihz.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.milato.hihz.R;

public class ToggleButton extends View implements View.OnClickListener {
    /**
     * Starts true, so a new toggle draws as on until it is set otherwise.
     */
    private boolean checked = true;
    private ToggleButton.CheckedChangedListener checkedChangedListener = null;
    private RectF rectF;
    private int colorChecked;
    private Paint paint = new Paint();

    public ToggleButton(Context context) {
        this(context, (AttributeSet) null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.paint.setAntiAlias(true);
        this.rectF = new RectF();
        this.colorChecked = this.getResources().getColor(R.color.bg_blue);
    }

    public void onClick(View v) {
        this.setChecked(!this.checked);
    }

    public boolean isChecked() {
        return this.checked;
    }

    /**
     * Only a real change notifies and redraws; setting the same value does nothing. The listener
     * runs before invalidate and sees the new value through isChecked.
     */
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            if (this.checkedChangedListener != null) {
                this.checkedChangedListener.onCheckedChanged(this, checked);
            }

            this.invalidate();
        }
    }

    public void setCheckedChangedListener(ToggleButton.CheckedChangedListener checkedChangedListener) {
        this.checkedChangedListener = checkedChangedListener;
    }

    /**
     * All sizes derive from the height. With height 40 and width 80, radius is 20, padding 2 and
     * the knob radius 18, so the knob center x is 60 when checked and 20 when not, always at y 20.
     * Integer division truncates, so heights under 20 give zero padding.
     */
    protected void onDraw(Canvas canvas) {
        int height = this.getHeight();
        int width = this.getWidth();
        int radius = height / 2;
        int padding = height / 20;
        int circleSize = radius - padding;
        int x;
        int color;
        if (this.checked) {
            x = width - circleSize - padding;
            color = this.colorChecked;
        } else {
            x = circleSize + padding;
            color = -7829368;
        }

        this.paint.setColor(color);
        this.paint.setStyle(Paint.Style.FILL);
        // The track covers the whole view, and a corner radius of half the height gives it round
        // ends.
        this.rectF.set(0.0F, 0.0F, (float) width, (float) height);
        canvas.drawRoundRect(this.rectF, (float) radius, (float) radius, this.paint);
        // The knob is drawn after the track with a second fixed color on the same paint.
        this.paint.setColor(-1);
        canvas.drawCircle((float) x, (float) radius, (float) circleSize, this.paint);
    }

    public interface CheckedChangedListener {
        void onCheckedChanged(ToggleButton toggleButton, boolean isChecked);
    }
}
