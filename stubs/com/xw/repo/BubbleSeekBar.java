/*
 * Stand-in for BubbleSeekBar 3.x (com.xw.repo.BubbleSeekBar), which the package registry does not
 * serve: a working seek bar (track, progress track, thumb; drag or tap to change) with the real
 * listener contract. setProgress fires onProgressChanged and getProgressOnFinally (fromUser false);
 * a drag fires onProgressChanged (fromUser true) on each change, and lifting the finger fires
 * getProgressOnActionUp and getProgressOnFinally (fromUser true). No bubble, sections, marks,
 * texts or animations; attrs: bsb_min, bsb_max.
 */
package com.xw.repo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import zenvafen.doing.R;

public class BubbleSeekBar extends View {

    public interface OnProgressChangedListener {

        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    private float min, max, progress;
    /**
     * Fixed colours: this stub ignores the bsb_track_color, bsb_second_track_color and
     * bsb_thumb_color attributes that the library reads.
     */
    private final int trackColor = Color.LTGRAY, secondTrackColor = Color.parseColor("#2196F3"), thumbColor = secondTrackColor;
    private final float density = getResources().getDisplayMetrics().density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnProgressChangedListener progressListener;

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleSeekBar, 0, 0);
        min = a.getFloat(R.styleable.BubbleSeekBar_bsb_min, 0f);
        max = a.getFloat(R.styleable.BubbleSeekBar_bsb_max, 100f);
        if (min > max) {
            float t = max;
            max = min;
            min = t;
        }
        progress = min;
        a.recycle();
    }

    public int getProgress() {
        return Math.round(progress);
    }

    public float getProgressFloat() {
        return Math.round(progress * 10f) / 10f;
    }

    public void setProgress(float progress) {
        this.progress = clamp(progress);
        if (progressListener != null) {
            progressListener.onProgressChanged(this, getProgress(), getProgressFloat(), false);
            progressListener.getProgressOnFinally(this, getProgress(), getProgressFloat(), false);
        }
        postInvalidate();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        progressListener = listener;
    }

    private float clamp(float value) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Fixed 8dp radius here; the library sizes the thumb from its bsb_thumb_radius attribute.
     */
    private float thumbRadius() {
        return 8 * density;
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius();
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius() + 8 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth() + (int) (180 * density), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float left = trackLeft(), right = trackRight();
        float x = max > min ? left + (right - left) * (progress - min) / (max - min) : left;
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Both tracks share a fixed 2dp width here; the library takes them from bsb_track_size and
        // bsb_second_track_size.
        paint.setStrokeWidth(2 * density);
        paint.setColor(trackColor);
        canvas.drawLine(x, y, right, y, paint);
        paint.setColor(secondTrackColor);
        canvas.drawLine(left, y, x, y, paint);
        paint.setColor(thumbColor);
        canvas.drawCircle(x, y, thumbRadius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                trackTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                trackTo(event.getX());
                getParent().requestDisallowInterceptTouchEvent(false);
                performClick();
                if (progressListener != null) {
                    progressListener.getProgressOnActionUp(this, getProgress(), getProgressFloat());
                    progressListener.getProgressOnFinally(this, getProgress(), getProgressFloat(), true);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void trackTo(float x) {
        float left = trackLeft(), right = trackRight();
        float fraction = right > left ? (x - left) / (right - left) : 0f;
        float value = clamp(min + (max - min) * fraction);
        if (value == progress) return;
        progress = value;
        invalidate();
        if (progressListener != null) progressListener.onProgressChanged(this, getProgress(), getProgressFloat(), true);
    }
}
