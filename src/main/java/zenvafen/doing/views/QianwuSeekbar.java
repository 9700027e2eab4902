/*
 * A horizontal slider built from an inflated layout: a track card, a progress card whose width
 * follows the value, a thumb view, and two labels that show the value on either side of the fill.
 * Both constructors look up the same child views, apply colors and bounds, and put a touch handler
 * on the track that turns horizontal drag distance into a value clamped to min..max, scaling the
 * thumb up on press and back down on release. updateLayout maps the value to pixel widths from the
 * track width, picks which label is visible, then notifies the value-change listener.
 */
package zenvafen.doing.views;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import zenvafen.doing.R;

import listener.OnValueChangeListener;

public class QianwuSeekbar extends LinearLayout {

    /**
     * Defaults that each constructor overwrites; the attribute-based constructor also uses 18, 1
     * and 100 as fallbacks when the attributes are absent.
     */
    int value = 18;
    int min = 1;
    int max = 100;

    CardView track, progress;
    TextView startLabel, endLabel;
    View thumb;

    /**
     * No-op placeholder replaced through setOnTouchListener; only the attribute-based
     * constructor's track handler forwards events to it.
     */
    OnTouchListener touchListener = (view, motionEvent) -> {
        return false;
    };
    /**
     * No-op default so updateLayout can call the listener without a null check.
     */
    OnValueChangeListener valueChangeListener = () -> {
    };

    @SuppressLint("ClickableViewAccessibility")
    public QianwuSeekbar(Context context, int color, int trackColor, int defaultValue, int minValue, int maxValue) {
        super(context);
        View root = LayoutInflater.from(context).inflate(R.layout.view_qianwu_seekbar, this);
        track = root.findViewById(R.id.maddenSkillPerkCard);
        progress = root.findViewById(R.id.maddenSkillPerkWrapper);
        startLabel = root.findViewById(R.id.textView133);
        endLabel = root.findViewById(R.id.textView134);
        thumb = root.findViewById(R.id.maddenSkillPerk);

        track.setCardBackgroundColor(trackColor);
        progress.setCardBackgroundColor(color);
        endLabel.setTextColor(color);

        value = defaultValue;
        min = minValue;
        max = maxValue;

        // The press position and the value at press time are kept so each move is applied relative
        // to where the drag began, not to an absolute point on the track.
        track.setOnTouchListener(new OnTouchListener() {
            float startX = 0;
            int startValue;

            private void scaleUp(ValueAnimator valueAnimator) {
                thumb.setScaleX((Float) valueAnimator.getAnimatedValue());
                thumb.setScaleY((Float) valueAnimator.getAnimatedValue());
            }

            private void scaleDown(ValueAnimator valueAnimator) {
                thumb.setScaleX((Float) valueAnimator.getAnimatedValue());
                thumb.setScaleY((Float) valueAnimator.getAnimatedValue());
            }

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = motionEvent.getX();
                    startValue = value;

                    // Starting from the thumb's current scale lets a new press continue smoothly
                    // from a release animation that has not finished.
                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(thumb.getScaleX(), 1.5f);
                    valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    valueAnimator.setDuration(100);
                    valueAnimator.addUpdateListener(animation -> scaleUp(animation));
                    valueAnimator.start();
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    // Drag distance as a fraction of track width. For example, with a 500 px track
                    // and max 100, a 125 px drag right gives ratio 0.25 and delta 25, so 18
                    // becomes 43. A 200 px drag left gives delta -40, and 18 - 40 = -22 is raised
                    // to min 1. The delta is scaled by max, not by max - min.
                    float ratio = (float) Math.round(motionEvent.getX() - startX) / track.getWidth();

                    int valueDelta = (int) (ratio * max);
                    if (startValue + valueDelta > max) {
                        value = max;
                    } else {
                        value = Math.max(startValue + valueDelta, min);
                    }

                    updateLayout();
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(thumb.getScaleX(), 1f);
                    valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    valueAnimator.setDuration(100);
                    valueAnimator.addUpdateListener(animation -> scaleDown(animation));
                    valueAnimator.start();
                }

                return false;
            }
        });

        // Deferred so the track has been laid out, because getWidth() is 0 before layout and every
        // width would come out as 0.
        postDelayed(() -> this.refreshNow(), 100);
    }

    private void refreshNow() {
        updateLayout();
    }


    @SuppressLint("ClickableViewAccessibility")
    public QianwuSeekbar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The TypedArray stays open until every attribute has been read and is recycled at the end
        // of the constructor.
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.QianwuSeekbar);
        View root = LayoutInflater.from(context).inflate(R.layout.view_qianwu_seekbar, this);
        track = root.findViewById(R.id.maddenSkillPerkCard);
        progress = root.findViewById(R.id.maddenSkillPerkWrapper);
        startLabel = root.findViewById(R.id.textView133);
        endLabel = root.findViewById(R.id.textView134);
        thumb = root.findViewById(R.id.maddenSkillPerk);

        track.setCardBackgroundColor(a.getColor(R.styleable.QianwuSeekbar_qianwuTrackColor, Color.parseColor("#AAAAAA")));
        progress.setCardBackgroundColor(a.getColor(R.styleable.QianwuSeekbar_qianwuProgressColor, Color.parseColor("#000000")));
        endLabel.setTextColor(a.getColor(R.styleable.QianwuSeekbar_qianwuProgressColor, Color.parseColor("#000000")));

        value = a.getInt(R.styleable.QianwuSeekbar_qianwuValue, 18);
        min = a.getInt(R.styleable.QianwuSeekbar_qianwuMin, 1);
        max = a.getInt(R.styleable.QianwuSeekbar_qianwuMax, 100);

        track.setOnTouchListener(new OnTouchListener() {
            float startX = 0;
            int startValue;

            private void scaleUp(ValueAnimator valueAnimator) {
                thumb.setScaleX((Float) valueAnimator.getAnimatedValue());
                thumb.setScaleY((Float) valueAnimator.getAnimatedValue());
            }

            private void scaleDown(ValueAnimator valueAnimator) {
                thumb.setScaleX((Float) valueAnimator.getAnimatedValue());
                thumb.setScaleY((Float) valueAnimator.getAnimatedValue());
            }

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every track event goes to the externally set listener first; its return value is
                // ignored and handling continues.
                touchListener.onTouch(view, motionEvent);

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = motionEvent.getX();
                    startValue = value;

                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(thumb.getScaleX(), 1.5f);
                    valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    valueAnimator.setDuration(100);
                    valueAnimator.addUpdateListener(animation -> scaleUp(animation));
                    valueAnimator.start();
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    float ratio = (float) Math.round(motionEvent.getX() - startX) / track.getWidth();

                    int valueDelta = (int) (ratio * max);
                    if (startValue + valueDelta > max) {
                        value = max;
                    } else {
                        value = Math.max(startValue + valueDelta, min);
                    }

                    updateLayout();
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(thumb.getScaleX(), 1f);
                    valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    valueAnimator.setDuration(100);
                    valueAnimator.addUpdateListener(animation -> scaleDown(animation));
                    valueAnimator.start();
                }

                return false;
            }
        });

        // Same deferral as the other constructor, so the first layout uses a measured track width.
        postDelayed(() -> this.refreshDelayed(), 100);

        a.recycle();
    }

    private void refreshDelayed() {
        updateLayout();
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public int getValue() {
        return value;
    }

    public void updateLayout() {
        // Position is value / max of the track width, not offset from min. Value 50, max 100 and a
        // 400 px track give position 200: progress and start label get 200 px each, and the end
        // label gets the remaining 200 px.
        float valueRatio = (float) value / (float) max;
        int position = Math.round(valueRatio * (float) track.getWidth());

        LayoutParams progressParams = (LayoutParams) progress.getLayoutParams();
        LayoutParams startLabelParams = (LayoutParams) startLabel.getLayoutParams();
        LayoutParams endLabelParams = (LayoutParams) endLabel.getLayoutParams();

        //Set Bar Progress
        progressParams.width = Math.round(position);
        progress.setLayoutParams(progressParams);

        //Move Bar Label
        startLabelParams.width = Math.round(position);
        startLabel.setLayoutParams(startLabelParams);

        // The end label takes whatever track width the fill leaves, so the two labels together
        // always span the track.
        endLabelParams.width = track.getWidth() - position;
        endLabel.setLayoutParams(endLabelParams);

        startLabel.setText(String.valueOf(value));
        endLabel.setText(String.valueOf(value));

        // Threshold is half of max - min, rounded. With min 1 and max 100, 49.5 rounds to 50, so
        // 51 shows the start label over the fill and 50 shows the end label beyond it. The else-if
        // tests the exact complement, so one label is always visible and the other hidden.
        if (value > Math.round(((float) max - min) / 2f)) {
            startLabel.setAlpha(1);
            endLabel.setAlpha(0);
        } else if (value <= Math.round(((float) max - min) / 2f)) {
            endLabel.setAlpha(1);
            startLabel.setAlpha(0);
        }

        // Fires on every layout pass, including setter calls and the deferred initial layout, not
        // only on drags; it carries no argument, so listeners read getValue().
        valueChangeListener.onValueChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * The current value is not re-clamped to the new bounds; only the layout is refreshed.
     */
    public void setMax(int max) {
        this.max = max;
        updateLayout();
    }

    public void setMin(int min) {
        this.min = min;
        updateLayout();
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        this.touchListener = onTouchListener;
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.valueChangeListener = onValueChangeListener;
    }

    /**
     * The value is stored as given without clamping to min..max, so values outside the range size
     * the fill from value / max as is.
     */
    public void setValue(int value) {
        this.value = value;
        updateLayout();
    }
}
