/*
 * Animates a number from a start value to an end value over a set time and passes each frame to a
 * callback. A Builder collects the settings, build() copies them into a TextAnimator, and each
 * start() call runs a new ValueAnimator whose updates go to the listener.
 */
package com.lorsalin.wac.helper;

import android.animation.ValueAnimator;
import android.widget.TextView;

public class TextAnimator {
    private long startValue;

    private long endValue;

    private long duration;

    private TextView textView;

    private AnimatorCallback listener;

    /**
     * Any setting left unset on the Builder arrives here as 0 or null.
     */
    private TextAnimator(Builder builder) {
        textView = builder.textView;
        startValue = builder.startValue;
        endValue = builder.endValue;
        duration = builder.duration;
        listener = builder.listener;
    }

    public void start() {
        // The long bounds widen to float, so values above 2^24 may lose precision. With start 0,
        // end 100 and duration 1000, the animated value runs from 0f to 100f over one second.
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(startValue, endValue);
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(new UpdateListener());
        valueAnimator.start();
    }

    public static final class Builder {
        private long startValue;

        private long endValue;

        private long duration;

        private TextView textView;

        private AnimatorCallback listener;

        public Builder setStartValue(long startValue) {
            this.startValue = startValue;
            return this;
        }

        public Builder setTextView(TextView textView) {
            this.textView = textView;
            return this;
        }

        public Builder setListener(AnimatorCallback listener) {
            this.listener = listener;
            return this;
        }

        public TextAnimator build() {
            return new TextAnimator(this);
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setEndValue(long endValue) {
            this.endValue = endValue;
            return this;
        }
    }

    // Forwards each animation frame to the callback, if one was set.
    class UpdateListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (listener != null) {
                listener.onUpdate(animation);
            }
        }
    }

    /**
     * Called once per frame. animation.getAnimatedValue() returns a Float, because the animator is
     * built with ofFloat.
     */
    public interface AnimatorCallback {
        void onUpdate(ValueAnimator animation);
    }
}
