/*
 * Draws an animated loading spinner made of rounded bars set in two concentric rings, with each
 * bar colored along a gradient from a start color to an end color. init reads the XML attributes
 * into the fields, then builds the paint, the path and up to two infinite linear ValueAnimators.
 * Their update listeners store an angle and invalidate the view. onDraw reads those angles and
 * draws each ring through drawGearRing, which rebuilds one shared bar path and stamps it once per
 * tooth on a rotated canvas. The animators start on attach or when the view becomes visible, and
 * stop on detach or when it is hidden.
 */
package com.milato.hihz.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.milato.hihz.R;

public class GearLoadingView extends View {
    private static final int DEFAULT_COLOR = Color.parseColor("#888888");
    private static final int DEFAULT_GEAR_COUNT = 12;
    private static final float DEFAULT_GEAR_THICKNESS_RATIO = 0.15f;
    private static final int DEFAULT_ANIM_DURATION = 1500;
    private static final int DEFAULT_SIZE_DP = 48; // 默认尺寸 （单位：dp）

    private Paint mGearPaint;
    private Path mGearPath;
    private ValueAnimator mOuterAnimator;
    private ValueAnimator mInnerAnimator;
    /**
     * Size in pixels that the ring radii are derived from, and the desired size reported in
     * onMeasure; it defaults to 48dp and is replaced by a concrete layout_width from XML.
     */
    private int mViewSize;
    /**
     * Rotation angles written by the animator listeners and read in onDraw; the outer angle runs
     * from 0 to 360, the inner one from 0 to -360.
     */
    private float mOuterRotateDegree = 0f;
    private float mInnerRotateDegree = 0f;

    private int mStartColor = 0xFFFFFFFF; // 默认起始色（纯白）
    private int mEndColor = 0xFF000000;   // 默认结束色（纯黑）
    private int mGearCount = DEFAULT_GEAR_COUNT;
    private int mInnerGearCount = 6;      // 内环齿轮数
    private float mGearThicknessRatio = DEFAULT_GEAR_THICKNESS_RATIO;
    private int mAnimationDuration = DEFAULT_ANIM_DURATION;
    private float mOuterSizeRatio = 0.7f;  // 外环尺寸比例
    private float mInnerSizeRatio = 0.4f;  // 内环尺寸比例
    private float mGearLengthRatio = 1.2f; // 齿轮长度比例（相对厚度）


    /**
     * Bar length divided by this gives the bar height, so 4 makes each bar four times as long as
     * it is tall.
     */
    private float mGearAspectRatio = 4f; // 长宽比（确保为浮点类型）

    public GearLoadingView(Context context) {
        super(context);
        init(null);
    }

    public GearLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public GearLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        mViewSize = dpToPx(DEFAULT_SIZE_DP);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GearLoadingView);
            // getLayoutDimension returns the negative constants for match_parent and wrap_content,
            // so only a concrete dimension replaces the 48dp default.
            int layoutWidth = a.getLayoutDimension(R.styleable.GearLoadingView_android_layout_width, mViewSize);
            if (layoutWidth >= 0) mViewSize = layoutWidth;
            mGearCount = a.getInt(R.styleable.GearLoadingView_gearCount, DEFAULT_GEAR_COUNT);
            mInnerGearCount = a.getInt(R.styleable.GearLoadingView_innerGearCount, mInnerGearCount);
            mGearThicknessRatio = a.getFloat(R.styleable.GearLoadingView_gearThickness, DEFAULT_GEAR_THICKNESS_RATIO);
            mAnimationDuration = a.getInt(R.styleable.GearLoadingView_animDuration, DEFAULT_ANIM_DURATION);
            mOuterSizeRatio = a.getFloat(R.styleable.GearLoadingView_outerSizeRatio, 0.7f);
            mInnerSizeRatio = a.getFloat(R.styleable.GearLoadingView_innerSizeRatio, 0.4f);
            mGearLengthRatio = a.getFloat(R.styleable.GearLoadingView_gearLengthRatio, 1.2f);
            mGearAspectRatio = a.getFloat(R.styleable.GearLoadingView_gearAspectRatio, 4f);
            mStartColor = a.getColor(R.styleable.GearLoadingView_gearGradientStartColor, 0xFFFFFFFF);
            mEndColor = a.getColor(R.styleable.GearLoadingView_gearGradientEndColor, 0xFF000000);
            a.recycle();
        }

        // Order matters: setupAnimators reads mAnimationDuration and mInnerGearCount, so it must
        // run after the attributes are read.
        setupPaint();
        setupAnimators();
    }

    private void setupPaint() {
        mGearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGearPaint.setStyle(Paint.Style.FILL);
        mGearPath = new Path();
    }

    private void setupAnimators() {
        mOuterAnimator = ValueAnimator.ofFloat(0f, 360f);
        mOuterAnimator.setDuration(mAnimationDuration);
        mOuterAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mOuterAnimator.setInterpolator(new LinearInterpolator());
        // Each frame stores the angle and invalidates, which drives onDraw; the linear
        // interpolator keeps the spin speed constant across the turn.
        mOuterAnimator.addUpdateListener(animation -> {
            mOuterRotateDegree = (float) animation.getAnimatedValue();
            invalidate();
        });

        // With no inner teeth the inner animator stays null, and later code checks for null before
        // touching it.
        if (mInnerGearCount > 0) {
            mInnerAnimator = ValueAnimator.ofFloat(0f, -360f);
            // Twice the duration and a negative end angle make the inner ring turn the other way
            // at half the outer speed, e.g. 1500 ms per outer turn against 3000 ms per inner turn.
            mInnerAnimator.setDuration(mAnimationDuration * 2);
            mInnerAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mInnerAnimator.setInterpolator(new LinearInterpolator());
            mInnerAnimator.addUpdateListener(animation -> {
                mInnerRotateDegree = (float) animation.getAnimatedValue();
                invalidate();
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rings are centered on the actual view bounds, while their radii come from mViewSize, not
        // from getWidth.
        final int centerX = getWidth() / 2;
        final int centerY = getHeight() / 2;

        // 绘制外环齿轮
        drawGearRing(canvas, centerX, centerY, mOuterRotateDegree,
                mGearCount, mOuterSizeRatio);

        // 绘制内环齿轮
        if (mInnerGearCount > 0) {
            drawGearRing(canvas, centerX, centerY, mInnerRotateDegree,
                    mInnerGearCount, mInnerSizeRatio);
        }
    }

    private void drawGearRing(Canvas canvas, int centerX, int centerY,
                              float rotateDegree, int teethCount,
                              float radiusRatio) {
        // The outer save/restore undoes this translate and rotate, so the second ring starts from
        // an untouched canvas.
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.rotate(rotateDegree);

        // Worked example with defaults at density 2: mViewSize is 96 px; outer ratio 0.7 gives
        // radius 33.6, thickness 5.04, length 6.048 and bar height 6.048/4 = 1.512 px; inner ratio
        // 0.4 gives radius 19.2.
        final float radius = (mViewSize * radiusRatio) / 2;
        final float thickness = radius * mGearThicknessRatio;
        final float length = thickness * mGearLengthRatio;

        // 构建长条路径
        buildGearPath(radius, length, length * 0.6f);

        // 绘制多个齿轮
        for (int i = 0; i < teethCount; i++) {
            // A per-tooth save/restore keeps each rotation relative to the ring's base angle
            // instead of letting the rotations add up.
            canvas.save();
            // Spreads the teeth evenly, e.g. with 12 teeth each one sits 30 degrees after the
            // previous one.
            float angle = (360f / teethCount) * i;
            canvas.rotate(angle);

            // 颜色渐变基于总齿轮数计算
            float fraction = (i / (float)(teethCount - 1));
            // The fraction runs from 0 at the first tooth to 1 at the last, so with 12 teeth tooth
            // 0 gets exactly mStartColor, tooth 11 exactly mEndColor, and tooth 5 sits 5/11 of the
            // way.
            int blendedColor = blendColors(mStartColor, mEndColor, fraction);
            mGearPaint.setColor(blendedColor);

            canvas.drawPath(mGearPath, mGearPaint);
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * 绘制齿轮路径（长方体）
     * @param radius 齿轮中心到边缘的距离
     * @param length 齿轮的整体长度
     * @param height 未使用（高度由长宽比决定）
     */
    private void buildGearPath(float radius, float length, float height) {
        // One path is reused for every tooth and both rings, so it is reset and rebuilt on each
        // drawGearRing call; the bar spans outward from radius by length along the x axis, is
        // centered vertically, and corner radii of half its height round its ends fully.
        mGearPath.reset();

        // 调整高度控制（保持宽高比）
        float adjustedHeight = length / mGearAspectRatio;

        // 创建矩形区域（左侧贴齐中心）
        RectF bounds = new RectF(
                radius,               // left
                -adjustedHeight / 2,  // top
                radius + length,      // right
                adjustedHeight / 2    // bottom
        );

        // 添加圆角矩形
        mGearPath.addRoundRect(bounds, adjustedHeight/2, adjustedHeight/2, Path.Direction.CW);
    }


    /**
     * Interpolates each ARGB channel linearly and truncates to int; white to black at 0.5 gives
     * 127 for red, green and blue, while alpha stays 255.
     */
    private int blendColors(int startColor, int endColor, float fraction) {
        final float inverse = 1f - fraction;
        int alpha = (int)(Color.alpha(startColor) * inverse + Color.alpha(endColor) * fraction);
        int red = (int)(Color.red(startColor) * inverse + Color.red(endColor) * fraction);
        int green = (int)(Color.green(startColor) * inverse + Color.green(endColor) * fraction);
        int blue = (int)(Color.blue(startColor) * inverse + Color.blue(endColor) * fraction);
        return Color.argb(alpha, red, green, blue);
    }

    // 增强API方法
    public void setGearGradient(int startColor, int endColor) {
        // Colors are read in onDraw, so invalidating is enough to repaint with the new gradient.
        mStartColor = startColor;
        mEndColor = endColor;
        invalidate();
    }

    public void setOuterSizeRatio(float ratio) {
        // Clamped to 0.3..1.0, so an input of 1.5 becomes 1.0 and the ring radius is at most half
        // of mViewSize before the bar length is added.
        mOuterSizeRatio = Math.max(0.3f, Math.min(1.0f, ratio));
        invalidate();
    }

    public void setGearLengthRatio(float ratio) {
        // Clamped to between 0.5 and 2.0 times the bar thickness.
        mGearLengthRatio = Math.max(0.5f, Math.min(2.0f, ratio));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize honors an exact spec and caps the desired size at an at-most limit; the
        // smaller of the two results is used for both sides, so the view is always square.
        int size = Math.min(
                resolveSize(mViewSize, widthMeasureSpec),
                resolveSize(mViewSize, heightMeasureSpec)
        );
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Spinning resumes whenever the view is attached to a window.
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Any state other than VISIBLE stops the animators, so a hidden spinner stops
        // invalidating.
        if (visibility == View.VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    public void setGearCount(int count) {
        // At least 3 outer teeth are kept; the next onDraw picks up the new count.
        mGearCount = Math.max(3, count); // 至少3个齿轮
        invalidate();
    }

    public void startAnimation() {
        // The outer animator's state gates both animators, so the inner one is only started
        // together with the outer one.
        if (!mOuterAnimator.isRunning()) {
            mOuterAnimator.start();
            if (mInnerGearCount > 0 && mInnerAnimator != null) {
                mInnerAnimator.start();
            }
        }
    }
    
    public void stopAnimation() {
        // Same gate as startAnimation; a later start runs both animations again from 0.
        if (mOuterAnimator.isRunning()) {
            mOuterAnimator.cancel();
            if (mInnerAnimator != null) {
                mInnerAnimator.cancel();
            }
        }
    }

    public void setAnimationDuration(int durationMs) {
        mAnimationDuration = Math.max(500, durationMs); // 最小0.5秒
        // Keeps the inner ring at twice the outer duration; values below 500 ms are raised to 500.
        mOuterAnimator.setDuration(mAnimationDuration);
        if (mInnerAnimator != null) {
            mInnerAnimator.setDuration(mAnimationDuration * 2);
        }
    }
}
