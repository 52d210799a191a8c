/*
 * Plays one of four slide animations on a view and sets the view's visibility when the animation
 * ends. Each slide method first cancels and resets all loaded animations, then stores the target
 * view and visibility in fields that onAnimationEnd reads, loads its animation on first use and
 * registers this object as its listener. Because one pair of fields serves all four animations, a
 * new slide replaces the pending target.
 */
package com.bribeno.farmacopedialib.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bribeno.farmacopedialib.R;

public class SlideAnimation implements Animation.AnimationListener {
    /**
     * Target of the most recent slide call; these fields must be set before startAnimation,
     * because onAnimationEnd reads them.
     */
    View view;
    int visibility;
    Context context;
    Animation animSlideTop, animSlideBottom, animSlideLeft, animSlideRight;

    public SlideAnimation(Context context) {
        this.context = context;
    }

    public void slideToTop(View view, int visibility) {
        // Cancelling before the fields are overwritten means any end callback fired by the cancel
        // still applies the earlier view and visibility.
        cancelAnimation();

        this.view = view;
        this.visibility = visibility;

        // Each animation is loaded once and then reused, and the listener is attached only when it
        // is loaded.
        if (animSlideTop == null)
        {
            animSlideTop = AnimationUtils.loadAnimation(context, R.anim.slide_to_top);
            animSlideTop.setAnimationListener(this);
        }

        view.startAnimation(animSlideTop);
    }

    public void slideToBottom(View view, int visibility) {
        cancelAnimation();

        this.view = view;
        this.visibility = visibility;

        if (animSlideBottom == null)
        {
            animSlideBottom = AnimationUtils.loadAnimation(context, R.anim.slide_to_bottom);
            animSlideBottom.setAnimationListener(this);
        }

        view.startAnimation(animSlideBottom);
    }

    public void slideToLeft(View view, int visibility) {
        cancelAnimation();

        this.view = view;
        this.visibility = visibility;

        if (animSlideLeft == null)
        {
            animSlideLeft = AnimationUtils.loadAnimation(context, R.anim.slide_to_left);
            animSlideLeft.setAnimationListener(this);
        }

        view.startAnimation(animSlideLeft);
    }

    public void slideToRight(View view, int visibility) {
        cancelAnimation();

        this.view = view;
        this.visibility = visibility;

        if (animSlideRight == null)
        {
            animSlideRight = AnimationUtils.loadAnimation(context, R.anim.slide_to_right);
            animSlideRight.setAnimationListener(this);
        }

        view.startAnimation(animSlideRight);
    }

    /**
     * Cancels and resets every loaded animation, not only the one about to start, so switching
     * direction leaves no other slide running.
     */
    private void cancelAnimation() {
        if (animSlideTop != null) {
            animSlideTop.cancel();
            animSlideTop.reset();
        }
        if (animSlideBottom != null) {
            animSlideBottom.cancel();
            animSlideBottom.reset();
        }
        if (animSlideLeft != null) {
            animSlideLeft.cancel();
            animSlideLeft.reset();
        }
        if (animSlideRight != null) {
            animSlideRight.cancel();
            animSlideRight.reset();
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // view is not null here, since every slide method sets it before starting an animation
        // that has this listener.
        view.setVisibility(visibility);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
