/*
 * Short ViewPropertyAnimator transitions that show or hide a view. The two fade-in variants make
 * the view VISIBLE before animating, and fadeOut only sets GONE once its animation ends. Each end
 * listener pins the final alpha, scale and visibility, so the view ends in a known state.
 */
package com.priralin.apps.milkaapp.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class UIHelper {

    public static void fadeInWithZoom(final View view){
        // Starts at 80% size and grows to full size over 200 ms; alpha is not reset first, so the
        // fade runs from the view's current alpha, for example 0 after fadeOut.
        view.setScaleX(0.8f);
        view.setScaleY(0.8f);
        view.setVisibility(View.VISIBLE);

        // setListener replaces any listener left on this view's animator, so the end action of the
        // latest call supersedes one from an earlier call.
        view.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(200)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setAlpha(1f);
                        view.setScaleX(1f);
                        view.setScaleY(1f);
                        view.setVisibility(View.VISIBLE);
                    }
                });
    }

    public static void fadeIn(final View view){
        view.setVisibility(View.VISIBLE);

        view.animate()
                .alpha(1f)
                .setDuration(400)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setAlpha(1f);
                        view.setVisibility(View.VISIBLE);
                    }
                });
    }

    public static void fadeOut(final View view){
        view.animate()
                .alpha(0f)
                .setDuration(400)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setAlpha(0f);
                        // GONE rather than INVISIBLE, so the hidden view stops taking layout
                        // space.
                        view.setVisibility(View.GONE);
                    }
                });
    }

}
