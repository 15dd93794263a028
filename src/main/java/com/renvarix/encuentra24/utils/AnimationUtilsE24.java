/*
 * Static helpers for animating views. They cache system interpolators, turn getter and setter
 * pairs into Property objects for property animation, and wrap an Animator so that it keeps its
 * own listener map. They also offer one-call show, hide, fade, scale and circular-reveal routines.
 * The show and hide routines load an XML view animation, attach the caller's listener and start
 * it, then set the final visibility at once rather than on the animation's end. The reveal
 * routines size a circular reveal to the view's larger side and change window or background
 * colours from listener callbacks.
 */
package com.renvarix.encuentra24.utils;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.ArrayMap;
import android.util.FloatProperty;
import android.util.IntProperty;
import android.util.Property;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.renvarix.encuentra24.R;

import java.util.ArrayList;

/**
 * Class with utlities to help load particular types of animations
 */
public class AnimationUtilsE24 {

    /**
     * Interpolators shared by all callers; each starts null and is filled by its getter on first
     * use.
     */
    private static Interpolator fastOutSlowIn;
    private static Interpolator linearOutSlowIn;
    private static Interpolator fastOutLinearIn;
    private static Interpolator linear;

    /**
     * Animation utils cannot be instantiated
     */
    private AnimationUtilsE24() {
    }

    /**
     * Load the {@link Interpolator} for slowing in.
     */
    public static Interpolator getFastOutSlowInInterpolator(Context context) {
        // Only the first call's context loads it; later calls return the cached object and ignore
        // their context.
        if (fastOutSlowIn == null) {
            fastOutSlowIn = AnimationUtils.loadInterpolator(context,
                android.R.interpolator.fast_out_slow_in
            );
        }
        return fastOutSlowIn;
    }

    /**
     * Load the {@link Interpolator} for accelerating out.
     */
    public static Interpolator getFastOutLinearInInterpolator(Context context) {
        if (fastOutLinearIn == null) {
            fastOutLinearIn = AnimationUtils.loadInterpolator(context,
                android.R.interpolator.fast_out_linear_in
            );
        }
        return fastOutLinearIn;
    }

    /**
     * Load the {@link Interpolator} for decelerating in.
     */
    public static Interpolator getLinearOutSlowInInterpolator(Context context) {
        if (linearOutSlowIn == null) {
            linearOutSlowIn = AnimationUtils.loadInterpolator(context,
                android.R.interpolator.linear_out_slow_in
            );
        }
        return linearOutSlowIn;
    }

    /**
     * Load the {@link Interpolator} for linear animations.
     */
    public static Interpolator getLinearInterpolator() {
        // Built directly, so no context is needed.
        if (linear == null) {
            linear = new LinearInterpolator();
        }
        return linear;
    }

    /**
     * Forwards listener callbacks, reporting the wrapping animator as their source.
     */
    private static class AnimatorListenerWrapper implements AnimatorListener {
        /**
         * The animator reported as the source to the listener, in place of the one that fired the
         * event.
         */
        private final Animator mAnimator;
        private final AnimatorListener mListener;

        AnimatorListenerWrapper(Animator animator, AnimatorListener listener) {
            mAnimator = animator;
            mListener = listener;
        }

        @Override
        public void onAnimationStart(Animator animator) {
            // The incoming animator is dropped so listeners always see the wrapper they registered
            // on.
            mListener.onAnimationStart(mAnimator);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            mListener.onAnimationEnd(mAnimator);
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            mListener.onAnimationCancel(mAnimator);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            mListener.onAnimationRepeat(mAnimator);
        }
    }

    /**
     * Forwards Animator calls to a wrapped animator; pause and resume are not forwarded.
     */
    static class NoPauseAnimator extends Animator {
        /**
         * The animator that every forwarded call goes to.
         */
        private final Animator mAnimator;
        /**
         * Maps each caller's listener to its wrapper, so removal can find the wrapper that was
         * registered on the inner animator.
         */
        private final ArrayMap<AnimatorListener, AnimatorListener> mListeners =
            new ArrayMap<>();

        public NoPauseAnimator(Animator animator) {
            mAnimator = animator;
        }

        @Override
        public void addListener(AnimatorListener listener) {
            // A wrapper is built on every call, but a listener already in the map is not added
            // again, so adding the same listener twice registers it once.
            AnimatorListener wrapper = new AnimatorListenerWrapper(this, listener);
            if (!mListeners.containsKey(listener)) {
                mListeners.put(listener, wrapper);
                mAnimator.addListener(wrapper);
            }
        }

        @Override
        public void cancel() {
            mAnimator.cancel();
        }

        @Override
        public void end() {
            mAnimator.end();
        }

        @Override
        public long getDuration() {
            return mAnimator.getDuration();
        }

        @Override
        public TimeInterpolator getInterpolator() {
            return mAnimator.getInterpolator();
        }

        @Override
        public void setInterpolator(TimeInterpolator interpolator) {
            mAnimator.setInterpolator(interpolator);
        }

        @Override
        public ArrayList<AnimatorListener> getListeners() {
            // Returns a fresh list of the caller's listeners, not the wrappers, so editing it
            // changes nothing here.
            return new ArrayList<>(mListeners.keySet());
        }

        @Override
        public long getStartDelay() {
            return mAnimator.getStartDelay();
        }

        @Override
        public void setStartDelay(long startDelay) {
            mAnimator.setStartDelay(startDelay);
        }

        @Override
        public boolean isPaused() {
            return mAnimator.isPaused();
        }

        @Override
        public boolean isRunning() {
            return mAnimator.isRunning();
        }

        @Override
        public boolean isStarted() {
            return mAnimator.isStarted();
        }

        @Override
        public void removeAllListeners() {
            mListeners.clear();
            // This clears every listener on the inner animator, including any added to it
            // directly.
            mAnimator.removeAllListeners();
        }

        @Override
        public void removeListener(AnimatorListener listener) {
            // A listener that was never added is ignored.
            AnimatorListener wrapper = mListeners.get(listener);
            if (wrapper != null) {
                mListeners.remove(listener);
                mAnimator.removeListener(wrapper);
            }
        }

        @Override
        public Animator setDuration(long duration) {
            mAnimator.setDuration(duration);
            // Returns the wrapper, not the inner animator, so chained calls keep going through it.
            return this;
        }

        @Override
        public void setTarget(Object target) {
            mAnimator.setTarget(target);
        }

        @Override
        public void setupEndValues() {
            mAnimator.setupEndValues();
        }

        @Override
        public void setupStartValues() {
            mAnimator.setupStartValues();
        }

        @Override
        public void start() {
            mAnimator.start();
        }
    }

    /**
     * Named getter/setter pair used to build an int {@link Property}.
     */
    public static abstract class IntProp<T> {
        /**
         * Used as the name of the Property built from this pair.
         */
        final String name;

        public IntProp(String name) {
            this.name = name;
        }

        public abstract int get(T object);

        public abstract void set(T object, int value);
    }

    /**
     * Named getter/setter pair used to build a float {@link Property}.
     */
    public static abstract class FloatProp<T> {
        final String name;

        FloatProp(String name) {
            this.name = name;
        }

        public abstract float get(T object);

        public abstract void set(T object, float value);
    }

    /**
     * Linear interpolation: lerp(10, 20, 0.25) gives 10 + 0.25 × 10 = 12.5; t outside 0..1
     * extrapolates, so t = 2 gives 30.
     */
    public static float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }

    /**
     * Creates an {@link IntProperty} on API 24+, otherwise a boxed {@link Property}.
     */
    public static <T> Property<T, Integer> createIntProperty(IntProp<T> intProp) {
        // On API 24 and later an IntProperty lets animators set the value through setValue with a
        // primitive int, although get still returns a boxed Integer.
        if (Build.VERSION.SDK_INT >= 24) {
            return new IntProperty<T>(intProp.name) {
                @Override
                public Integer get(T object) {
                    return intProp.get(object);
                }

                @Override
                public void setValue(T object, int value) {
                    intProp.set(object, value);
                }
            };
        }

        // Older releases get a plain Property whose set receives a boxed Integer and unboxes it
        // before passing it on.
        return new Property<T, Integer>(Integer.class, intProp.name) {
            @Override
            public Integer get(T object) {
                return intProp.get(object);
            }

            @Override
            public void set(T object, Integer value) {
                intProp.set(object, value);
            }
        };
    }

    /**
     * Creates a {@link FloatProperty} on API 24+, otherwise a boxed {@link Property}.
     */
    public static <T> Property<T, Float> createFloatProperty(FloatProp<T> floatProp) {
        // Same split as createIntProperty, with float values.
        if (Build.VERSION.SDK_INT >= 24) {
            return new FloatProperty<T>(floatProp.name) {
                @Override
                public Float get(T object) {
                    return floatProp.get(object);
                }

                @Override
                public void setValue(T object, float value) {
                    floatProp.set(object, value);
                }
            };
        }

        return new Property<T, Float>(Float.class, floatProp.name) {
            @Override
            public Float get(T object) {
                return floatProp.get(object);
            }

            @Override
            public void set(T object, Float value) {
                floatProp.set(object, value);
            }
        };
    }

    public static void hideBottom(
        Context context,
        View view,
        AnimationListener animationListener
    ) {
        // Skipped when the view is already invisible, so in that case the listener gets no
        // callbacks.
        if (view.getVisibility() != View.INVISIBLE) {
            Animation a = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
            a.setAnimationListener(animationListener);
            view.startAnimation(a);
            // Visibility changes as soon as the animation starts, not when it ends.
            view.setVisibility(View.INVISIBLE);
        }
    }

    public static void hideTopGone(
        Context context,
        View view,
        AnimationListener animationListener
    ) {
        // Unlike hideBottomGone, there is no visibility check, so a view that is already gone is
        // still animated.
        Animation a = AnimationUtils.loadAnimation(context, R.anim.top_up);
        a.setAnimationListener(animationListener);
        view.startAnimation(a);
        view.setVisibility(View.GONE);
    }

    /**
     * Plays the same animation as hideTopGone, but the view ends INVISIBLE and keeps its layout
     * space.
     */
    public static void hideTop(
        Context context,
        View view,
        AnimationListener animationListener
    ) {
        Animation a = AnimationUtils.loadAnimation(context, R.anim.top_up);
        a.setAnimationListener(animationListener);
        view.startAnimation(a);
        view.setVisibility(View.INVISIBLE);
    }

    public static void showTop(
        Context context,
        View view,
        AnimationListener animationListener
    ) {
        Animation a = AnimationUtils.loadAnimation(context, R.anim.top_down);
        a.setAnimationListener(animationListener);
        view.startAnimation(a);
        view.setVisibility(View.VISIBLE);
    }

    public static void hideBottomGone(
        Context context,
        View view,
        AnimationListener animationListener
    ) {
        // Skipped when the view is already gone.
        if (view.getVisibility() != View.GONE) {
            Animation a = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
            a.setAnimationListener(animationListener);
            view.startAnimation(a);
            view.setVisibility(View.GONE);
        }
    }

    public static void showBottom(
        Context context,
        View view,
        AnimationListener animationListener
    ) {
        Animation a = AnimationUtils.loadAnimation(context, R.anim.bottom_up_bottombar);
        a.setAnimationListener(animationListener);
        view.startAnimation(a);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Lets the caller choose the animation resource instead of the bottom bar one.
     */
    public static void showBottom(
        Context context,
        View view,
        AnimationListener animationListener,
        int res
    ) {
        Animation a = AnimationUtils.loadAnimation(context, res);
        a.setAnimationListener(animationListener);
        view.startAnimation(a);
        view.setVisibility(View.VISIBLE);
    }

    public static void fadeIn(
        Context context,
        View view,
        AnimationListener animationListener
    ) {
        Animation a = AnimationUtils.loadAnimation(context, R.anim.fade_in_fast);
        a.setAnimationListener(animationListener);
        view.startAnimation(a);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Lets the caller choose the animation resource instead of the fast fade.
     */
    public static void fadeIn(Context context, View view, AnimationListener animationListener, int res) {
        Animation a = AnimationUtils.loadAnimation(context, res);
        a.setAnimationListener(animationListener);
        view.startAnimation(a);
        view.setVisibility(View.VISIBLE);
    }

    public static void fadeOut(
        Context context,
        View view,
        AnimationListener animationListener
    ) {
        // The view ends GONE, so it gives up its layout space.
        Animation a = AnimationUtils.loadAnimation(context, R.anim.fragment_fade_out);
        a.setAnimationListener(animationListener);
        view.startAnimation(a);
        view.setVisibility(View.GONE);
    }

    public static void fadeOut(
        Context context,
        View view,
        AnimationListener animationListener,
        int res
    ) {
        Animation a = AnimationUtils.loadAnimation(context, res);
        a.setAnimationListener(animationListener);
        view.startAnimation(a);
        view.setVisibility(View.GONE);
    }

    public static void scaleDown(
        Context context,
        View view,
        AnimationListener animationListener
    ) {
        if (view.getVisibility() != View.GONE) {
            Animation a = AnimationUtils.loadAnimation(context, R.anim.scale_down);
            // A null listener is left unset here and in scaleUp; the other helpers pass theirs
            // straight through.
            if (animationListener != null) {
                a.setAnimationListener(animationListener);
            }
            view.startAnimation(a);
            view.setVisibility(View.GONE);
        }
    }

    public static void scaleUp(
        Context context,
        View view,
        AnimationListener animationListener
    ) {
        // Skipped when the view is already visible.
        if (view.getVisibility() != View.VISIBLE) {
            Animation a = AnimationUtils.loadAnimation(context, R.anim.scale_up);
            if (animationListener != null) {
                a.setAnimationListener(animationListener);
            }
            view.startAnimation(a);
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void animateReveal(
        final Context context,
        final View viewRoot
    ) {
        // Grows from radius 0 at the centre out to the larger side, which reaches every corner:
        // for a 400×300 view the centre is (200, 150), the corner distance is 250 and the end
        // radius is 400. A view that is not laid out yet has size 0 and reveals nothing.
        Animator anim =
            ViewAnimationUtils.createCircularReveal(
                viewRoot,
                viewRoot.getWidth() / 2,
                viewRoot.getHeight() / 2,
                0,
                Math.max(viewRoot.getWidth(), viewRoot.getHeight())
            );

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The context must be an Activity, or this cast throws when the animation ends.
                Window window = ((Activity) context).getWindow();
                // setStatusBarColor only takes effect while the window draws the system bar
                // backgrounds, which this flag turns on.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                Drawable background = viewRoot.getBackground();
                // The status bar follows the background only when it is a plain colour equal to
                // one of the two checked colours; any other background leaves the status bar
                // unchanged.
                if (background instanceof ColorDrawable) {
                    int i = ((ColorDrawable) background).getColor();
                    if (i == ContextCompat.getColor(context, R.color.accent_95)) {
                        window.setStatusBarColor(ContextCompat.getColor(context, R.color.accent_dark));
                    } else if (i == ContextCompat.getColor(context, R.color.warning_95)) {
                        window.setStatusBarColor(ContextCompat.getColor(context, R.color.warning_dark));
                    }
                }
            }
        });

        // Made visible before the start so that the reveal is drawn from its first frame.
        viewRoot.setVisibility(View.VISIBLE);
        anim.setDuration(500);

        anim.setInterpolator(new AccelerateInterpolator());
        anim.start();
    }

    public static void animateRevealButton(
        final Context context,
        final View viewRoot
    ) {
        // The centre sits one sixth of the width in from the right edge, for example 600 − 100 =
        // 500 on a 600-pixel-wide view, at half height; the radius is the larger side.
        Animator anim =
            ViewAnimationUtils.createCircularReveal(
                viewRoot,
                viewRoot.getWidth() - (viewRoot.getWidth() / 6),
                viewRoot.getHeight() / 2,
                0,
                Math.max(viewRoot.getWidth(), viewRoot.getHeight())
            );

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The background turns orange as the reveal begins, so the growing circle shows
                // that colour; this method never changes the view's visibility.
                viewRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.orange));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });

        anim.setDuration(900);
        anim.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
        anim.start();
    }

    /**
     * colorCode is a colour resource id, resolved through ContextCompat, not a packed colour
     * value.
     */
    public static void revealFromCenterColor(
        final Context context,
        final View viewRoot,
        final int colorCode
    ) {
        int cx = viewRoot.getWidth() / 2;
        int cy = viewRoot.getHeight() / 2;
        int radius = Math.max(viewRoot.getWidth(), viewRoot.getHeight());

        Animator animator = ViewAnimationUtils
            .createCircularReveal(viewRoot, cx, cy, 0, radius);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                viewRoot.setBackgroundColor(ContextCompat.getColor(context, colorCode));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });

        // Uses the same duration and curve as animateRevealButton; only the centre and the source
        // of the colour differ.
        animator.setDuration(900);
        animator.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
        animator.start();
    }
}
