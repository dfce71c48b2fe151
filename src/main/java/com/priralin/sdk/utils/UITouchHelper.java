/*
 * Turns Android touch events into calls on a MirageSimulation. Pointer down and up become
 * touch-began and touch-ended with every pointer's coordinates. One-finger drags drive the input
 * axes in rounded dp, two-finger drags add to a running pan offset, and pinches scale the
 * experience between 0.1 and 5. State kept across calls holds the last touch position, the
 * accumulated pan and scale, a moving flag and an ignore flag. reset clears pan, scale and
 * position but not the flags.
 */
package com.priralin.sdk.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.priralin.sdk.COAExperienceInfo;
import com.priralin.sdk.base.MirageSimulation;

public class UITouchHelper {
    /**
     * Dead zone in pixels per axis before a drag counts as moving. For example, a finger 6 px
     * right and 4 px down from its down point is still idle.
     */
    private static float MIN_DELTA_START_MOVING = 10;
    /**
     * Once moving, a step under 2 px on both axes clears moving, so the next small step falls back
     * under the dead zone.
     */
    private static float MIN_DELTA_MOVING = 2;
    private ScaleGestureDetector scaleGestureDetector;
    private float previousTouchX = 0;
    private float previousTouchY = 0;
    private float translationX = 0;
    private float translationY = 0;
    private float currentScale = 1;
    private boolean moving = false;
    /**
     * Set by every lift except the last, because the lifting pointer is still counted, and cleared
     * by the final ACTION_UP, whose count is 1. While set, down, pointer-down and move events are
     * dropped.
     */
    private boolean ignoreEvents = false;

    public void reset(){
        this.translationX = 0;
        this.translationY = 0;
        this.previousTouchX = 0;
        this.previousTouchY = 0;
        currentScale = 1;
    }
    
    public boolean onTouchEvent(MotionEvent event, Context context, MirageSimulation simulation) {
        if (scaleGestureDetector == null) {
            // Created on the first event, it keeps the simulation passed with that event for all
            // later pinches.
            scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener(simulation));
        }
        // Fed before the switch, so pinch scaling still works while ignoreEvents drops other
        // handling.
        scaleGestureDetector.onTouchEvent(event);

        float currentTouchX, currentTouchY;
        // Masking removes the pointer index bits, so pointer-down and pointer-up match for any
        // finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (ignoreEvents) {
                    return true;
                }
                //main camera experience control
                currentTouchX = event.getX();
                currentTouchY = event.getY();
                previousTouchX = currentTouchX;
                previousTouchY = currentTouchY;
            // Reached by fall-through from ACTION_DOWN too, so a first finger also reports
            // touch-began after recording its start position.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (ignoreEvents) {
                    return true;
                }
                if (simulation != null) {
                    //inject touch_began event to native
                    final float[][] touches = new float[event.getPointerCount()][2];
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        touches[i] = new float[]{event.getX(i), event.getY(i)};
                    }
                    simulation.onTouchBegan(touches);
                    simulation.updateInputAxes(0, 0, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                if (simulation != null) {
                    //inject touch_ended event to native
                    moving = false;
                    ignoreEvents = (event.getPointerCount() > 1);
                    final float[][] touches = new float[event.getPointerCount()][2];
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        touches[i] = new float[]{event.getX(i), event.getY(i)};
                    }
                    simulation.onTouchEnded(touches);
                    simulation.updateInputAxes(0, 0, 0);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (simulation != null) {
                    if (ignoreEvents) {
                        return true;
                    }
                    currentTouchX = event.getX();
                    currentTouchY = event.getY();

                    if (Math.abs(currentTouchX - previousTouchX) < MIN_DELTA_START_MOVING && Math.abs(currentTouchY - previousTouchY) < MIN_DELTA_START_MOVING && !moving) {
                        simulation.updateInputAxes(0, 0, 0);
                        break;
                    }

                    moving = true;
                    if (Math.abs(currentTouchX - previousTouchX) < MIN_DELTA_MOVING && Math.abs(currentTouchY - previousTouchY) < MIN_DELTA_MOVING && moving) {
                        simulation.updateInputAxes(0, 0, 0);
                        moving = false;
                    }
                    //main camera experience control
                    if (event.getPointerCount() == 2) {
                        if (simulation.getCurrentExperienceTargetType() == COAExperienceInfo.ExperienceType.POSITIONAL.ordinal()) {
                            simulation.updateInputAxes(event.getPointerCount(), currentTouchX - previousTouchX, currentTouchY - previousTouchY);
                        }

                        // The pan accumulates until reset and is passed to updateExperiencePan as
                        // Y first, then X.
                        translationX += currentTouchX - previousTouchX;
                        translationY += currentTouchY - previousTouchY;

                        simulation.updateExperiencePan(translationY, translationX);
                    } else {
                        simulation.updateInputAxes(event.getPointerCount(), pxToDp(context, currentTouchX - previousTouchX), pxToDp(context, currentTouchY - previousTouchY));
                    }

                    // Touch-moved is reported only for steps over 5 px on either axis.
                    if (Math.abs(currentTouchX - previousTouchX) > 5 || Math.abs(currentTouchY - previousTouchY) > 5) {
                        //inject touch_move event to native
                        final float[][] touches = new float[event.getPointerCount()][2];
                        for (int i = 0; i < event.getPointerCount(); i++) {
                            touches[i] = new float[]{event.getX(i), event.getY(i)};
                        }
                        simulation.onTouchMoved(touches);
                    }

                    // Skipped when the dead zone breaks out early, so until moving starts each
                    // delta is measured from the down position.
                    previousTouchX = currentTouchX;
                    previousTouchY = currentTouchY;
                }
                break;
            // Other actions such as cancel zero the axes and end moving without reporting a touch
            // end.
            default:
                if (simulation != null) {
                    // clear main camera experience movement
                    simulation.updateInputAxes(0, 0, 0);
                    moving = false;
                }
                break;
        }

        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private MirageSimulation simulation;

        public ScaleListener(MirageSimulation simulation) {
            this.simulation = simulation;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies in each pinch step and clamps the result; for example, 4.0 × 1.5 = 6.0
            // becomes 5.0.
            currentScale *= detector.getScaleFactor();
            currentScale = Math.max(0.1f, Math.min(currentScale, 5.0f));

            if (simulation != null) {
                simulation.updateExperienceScale(currentScale);
            }
            return true;
        }
    }

    /**
     * Scales by xdpi over the 160 dpi baseline and rounds to whole dp. For example, 30 px at 320
     * xdpi gives 15, and a 0.4 dp step sends 0.
     */
    private float  pxToDp(Context context, float val){
        float dp = val  / (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(dp);
    }
}
