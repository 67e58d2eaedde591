/*
 * A custom View draws a horizontal or vertical bar from a track drawable, a fill drawable clipped
 * to the current progress and an optional node marker at the fill edge. Touches map a coordinate
 * to newProgress, which is reported through ProgressListener. A press away from the node also
 * starts a Runnable on the HandlerRemove handler that repeats every 35 ms, telling the listener
 * whether the drawn progress is below or above the touched value until the finger lifts. setTarget
 * sets a goal that onDraw steps toward, redrawing every 33 ms. normalDrawable must be set before
 * drawing or measuring do anything, and progressDrawable must be set along with it.
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import util.HandlerHelper;
import util.HandlerRemove;

public class Bar extends View implements Runnable {

    /**
     * Orientation value for horizontal; any other orientation value is drawn and handled as
     * vertical.
     */
    public static int horizontalMode = 0;
    public Drawable normalDrawable;
    public Drawable progressDrawable;
    public Drawable nodeDrawable;
    /**
     * Value currently drawn; onDraw moves it toward targetProgress, and touch handling never
     * writes it.
     */
    public int progress;
    public String label = "";
    public int targetProgress;
    public int orientation = horizontalMode;
    public int max = 100;
    /**
     * Drawing time of the last animation step; 0 means no animation is running.
     */
    public long lastFrameTime;
    public ProgressListener listener;
    /**
     * True when the press landed on the node; in that case no repeating Runnable is posted.
     */
    public boolean dragging = false;
    /**
     * Last value computed from a touch; run() compares it with progress.
     */
    public int newProgress = 0;

    public Bar(Context context, String text, int max, int orientation) {
        super(context);

        this.label = text;
        this.max = max;
        this.orientation = orientation;
    }

    public int getNodeWidth() {
        return nodeDrawable == null ? 0 : nodeDrawable.getIntrinsicWidth();
    }

    public int getNodeheight() {
        return nodeDrawable == null ? 0 : nodeDrawable.getIntrinsicHeight();
    }

    /**
     * Presses within the first node width snap to 0 and presses at or past the right edge snap to
     * max; otherwise the value is rounded. Example: max 100, width 400, x 123 gives 30.75 + 0.5,
     * truncated to 31.
     */
    public void setProgressFromX(float x) {
        int width = getWidth();
        if (x <= getNodeWidth()) {
            newProgress = 0;
        } else if (x >= width) {
            newProgress = max;
        } else {
            newProgress = (int) (max * x / width + 0.5f);
        }
        if (listener != null)
            listener.onProgressChanged(newProgress, true);
    }

    /**
     * Uses the track's intrinsic height, not the view height; the top edge is max. Example: max
     * 100, height 200, y 50 gives 100 - 25 + 0.5, truncated to 75.
     */
    public void setProgressFromY(float y) {

        int height = normalDrawable.getIntrinsicHeight();
        if (y <= 0) {
            newProgress = max;
        } else if (y >= height) {
            newProgress = 0;
        } else {
            newProgress = (int) ((max - max * y / height) + 0.5f);
        }
        if (listener != null)
            listener.onProgressChanged(newProgress, true);
    }

    public boolean isHorizontal() {
        return orientation == horizontalMode;
    }


    @Override
    public void onDraw(Canvas canvas) {

        if (normalDrawable == null)
            return;

        int drawableWidth = normalDrawable.getIntrinsicWidth();
        int drawableHeight = normalDrawable.getIntrinsicHeight();

        if (orientation == horizontalMode) {
        /* Calculate the total width of the normal drawable portion */
            int progressWidth = getWidth() - getNodeWidth();

            // Track is shifted right by half a node, so half a node fits at each end of
            // progressWidth.
            int xnode = getNodeWidth() >> 1;

            /* Draw the normal drawable by clipping the appropriate rect */
            canvas.save();
            canvas.translate(xnode, 0);
            normalDrawable.setBounds(0, (getHeight() - drawableHeight) >> 1, progressWidth,
                    (getHeight() + drawableHeight) >> 1);
            normalDrawable.draw(canvas);

            // Fill length in integer math, so max must not be zero. Example: progress 40,
            // progressWidth 300, max 100 gives 120.
            int clipLeft = (progress * progressWidth / max);
            canvas.clipRect(new Rect(0, 0, clipLeft, getWidth()));

            progressDrawable.setBounds(0, (getHeight() - drawableHeight) >> 1, progressWidth,
                    (getHeight() + drawableHeight) >> 1);
            progressDrawable.draw(canvas);

            // Restoring drops the clip so the node below is drawn in full.
            canvas.restore();

            if (nodeDrawable != null) {
                canvas.save();

                // Places the node's center on the fill edge at clipLeft.
                canvas.translate(xnode - (getNodeWidth() >> 1) + clipLeft, (getHeight() - getNodeheight()) >> 1);
                nodeDrawable.setBounds(0, (getHeight() - getNodeheight()) >> 1, getNodeWidth(), (getHeight() + getNodeheight()) >> 1);
                nodeDrawable.draw(canvas);
                canvas.restore();
            }
        } else {
            /* Calculate the total height of the normal drawable portion */
            int progressHeight = getHeight() - getNodeheight();
            int ynode = getNodeheight() >> 1;
            canvas.save();
            canvas.translate(0, ynode);
            normalDrawable.setBounds((getWidth() - drawableWidth) >> 1, 0, (getWidth() + drawableWidth) >> 1, progressHeight);
            normalDrawable.draw(canvas);

            // Vertical bars fill from the bottom, so clipTop is the unfilled length from the top.
            // Example: progress 75, max 100, progressHeight 200 gives 50.
            int progressValue = max - progress;
            int clipTop = (progressValue * progressHeight / max);

            canvas.clipRect(new Rect(0,clipTop + ynode, getWidth(), progressHeight));

            progressDrawable.setBounds((getWidth() - drawableWidth) >> 1, 0, (getWidth() + drawableWidth) >> 1, progressHeight);
            progressDrawable.draw(canvas);

            canvas.restore();

            if (nodeDrawable != null) {

                canvas.save();
                canvas.translate((getWidth() - getNodeWidth()) >> 1, ynode - (getNodeheight() >> 1) + clipTop);
                nodeDrawable.setBounds((getWidth() - getNodeWidth()) >> 1, 0, (getWidth() + getNodeWidth()) >> 1, getNodeheight());
                nodeDrawable.draw(canvas);
                canvas.restore();
            }
        }
        // Animation step toward targetProgress.
        if (progress != targetProgress) {
            long time = getDrawingTime();
            // The first frame pretends 33 ms have passed, so the first step happens at once.
            if (lastFrameTime == 0) lastFrameTime = time - 33;

            // A frame less than 33 ms after the last step moves nothing.
            if (time - lastFrameTime < 33) return;

            // Speed is max units per 200 ms. Example: max 100 over 33 ms gives 16.5. Because
            // progress is an int, progress 40 becomes 56.
            float maxToAdd = (time - lastFrameTime) * max / 200f;
            lastFrameTime = time;
            if (Math.abs(this.progress - targetProgress) < maxToAdd) {
                this.progress = targetProgress;
            } else if (this.progress > targetProgress) {
                progress -= maxToAdd;
            } else {
                progress += maxToAdd;
            }
            postInvalidateDelayed(33);
        } else {
            // Cleared so the next animation starts with a fresh first frame.
            lastFrameTime = 0;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Without a track drawable, the size from super.onMeasure stands.
        if (normalDrawable != null) {
            int dheight = normalDrawable.getIntrinsicHeight();
            int dwidth = normalDrawable.getIntrinsicWidth();
            int width = dwidth, height = dheight;
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            Log.e("VOL","111  ==========>> heightMode : "+heightMode + " widthMode: "+widthMode + "  "+this);

            if (isHorizontal()) {
                // With AT_MOST, the thickness is the larger of track and node, and the length is
                // the track plus one node. Other modes take the spec size through getDefaultSize.
                if (heightMode == MeasureSpec.AT_MOST) {
                    height = dheight < getNodeheight() ? getNodeheight() : dheight;
                } else {
                    height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
                }
                if (widthMode == MeasureSpec.AT_MOST) {
                    width = dwidth + getNodeWidth();
                } else {
                    width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
                }
            } else {
                if (widthMode == MeasureSpec.AT_MOST) {
                    width = dwidth < getNodeWidth() ? getNodeWidth() : dwidth;
                } else {
                    width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
                }
                if (heightMode == MeasureSpec.AT_MOST) {
                    height = dheight + getNodeheight();
                } else {
                    height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
                }
            }
            Log.e("VOL","222  ==========>> height : "+height + " width: "+width);
            setMeasuredDimension(width, height);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The listener hears every touch event, before it is handled.
        if (listener != null)
            listener.onTouched();

        int y = (int) event.getY();
        int x = (int) event.getX();
        if (isHorizontal()) {
            int nodeWidthC = getNodeWidth() >> 1;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Node center on screen. Example: width 400, progress 50, max 100, node 20
                    // gives 210, so a press within 10 px counts as a drag.
                    int progressX = (getWidth() * progress / max + nodeWidthC);

                    if (Math.abs(x - progressX) <= getNodeWidth() >> 1) {
                        dragging = true;
                        setProgressFromX(x);
                    } else {
                        dragging = false;
                        setProgressFromX(x);
                        // The Runnable is posted with no delay on the shared HandlerRemove
                        // handler; run() then reposts itself.
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), this, 0);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    setProgressFromX(x);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Only a non-drag press posted the Runnable, so only that case removes it.
                    if (!dragging)
                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), this);
                    break;
            }
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int height = getHeight();
                    // Node position measured from the top, matching the bottom-up fill.
                    int progressX = height * (max - progress) / max;

                    if (Math.abs(y - progressX) <= getNodeheight() >> 1) {
                        dragging = true;
                        setProgressFromY(y);
                    } else {
                        dragging = false;
                        setProgressFromY(y);
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), this, 0);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    setProgressFromY(y);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!dragging)
                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), this);
                    break;
            }
        }
        // Consuming every event keeps MOVE and UP events coming to this view.
        return true;
    }

    @Override
    public void run() {
        // During a drag nothing is reported, but the loop still reschedules.
        if (!dragging) {
            // Equal values fire neither callback.
            if (progress != newProgress) {
                if (progress < newProgress) {
                    if (listener != null)
                        listener.onProgressIncreased();
                } else if (progress > newProgress) {
                    if (listener != null)
                        listener.onProgressDecreased();
                }
            }
        }
        // Reposts itself every time, so only removeCallbacks on the same handler ends the loop.
        HandlerRemove.getInstance().postDelayed(this, 35);
    }

    public void setNodeDrawable(Drawable drawable) {
        Log.e("VOL"," setNodeDrawable : "+drawable);
        nodeDrawable = drawable;
    }

    public void setNormalDrawable(Drawable drawable) {
        Log.e("VOL"," setNormalDrawable : "+drawable);
        normalDrawable = drawable;
    }

    public void setProgressDrawable(Drawable drawable) {
        Log.e("VOL"," setProgressDrawable : "+drawable);
        progressDrawable = drawable;
    }


    /**
     * Stores the goal that onDraw animates toward.
     */
    public void setTarget(int target) {
        this.targetProgress = target;

        // Already at the target, so no redraw is needed; otherwise invalidate starts the step loop
        // in onDraw.
        if (progress == target) return; //we're already good

        invalidate();
    }


    public void setOnProgressListener(ProgressListener progressListener) {
        listener = progressListener;
    }

    /**
     * Callbacks from this view; every onProgressChanged call here passes fromUser as true.
     */
    public interface ProgressListener {
        void onProgressIncreased();

        void onProgressDecreased();

        void onTouched();

        void onProgressChanged(int progress, boolean fromUser);
    }
}
