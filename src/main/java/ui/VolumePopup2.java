/*
 * Shows a volume popup with a slider bar, a numeric level and a mute button, and hides it once a
 * countdown of Tick.$1S ticks runs out. scheduleShow, refresh and scheduleHide only post runnables
 * to HandlerUI, and showRunnable builds the PopupWindow and its panel the first time it runs. Each
 * show, refresh or touch refills the countdown through startCountdown, and run() hides the popup
 * when it reaches zero. VolumeBar reads the level from DataSound on every draw. It sends changes
 * through HandlerSound.volSrcCmd, either directly while the knob is dragged or in repeated steps
 * while a press is held elsewhere on the bar.
 */
package ui;

import app.HandlerApp;
import app.ObjApp;
import app.overlay.SharedHolder;
import module.main.DataMain;
import module.sound.DataSound;
import module.sound.HandlerSound;
import app.util.DrawableLoader;
import util.HandlerHelper;
import util.HandlerUI;
import util.HandlerRemove;
import util.Tick;
import util.ToolkitPlatform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import app.App;

import com.valdetra.ms.R;

public class VolumePopup2 extends Popup.PopupBase implements Runnable {

    public PopupWindow popupWindow;
    public View bar;
    public View muteButton;

    /**
     * Fixed pixel geometry: VolumePanel.onMeasure forces the window to width by height whatever
     * the measure spec, and VolumeBar places every image and the level text from these values.
     */
    public final int width = 499;
    public final int height = 100;
    public final String resourceDir = "ui/vol/hog_htop/";
    public final int textSize = 40;
    public final int barStartX = 80, barLength = 350;
    public final int barHeight = 12;
    public final int nodeWidth = 41, nodeHeight = 41;
    public final int muteWidth = 79, muteHeight = 63;
    /**
     * timerRunning keeps this object from being added to Tick.$1S twice; countdown holds the ticks
     * left before hiding.
     */
    public boolean timerRunning = false;
    public int countdown = 5;
    public int maxVolume = 255;

    public Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            // The window and panel are built once and reused; later runs only re-add the overlay
            // and show it again.
            if (popupWindow == null) {
                popupWindow = new PopupWindow(App.getInstance());

                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setBackgroundDrawable(new ColorDrawable(0));
                popupWindow.setOutsideTouchable(true);
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    
                    @Override
                    public void onDismiss() {
                        // Zeroing countdown makes a timer that is still registered stop on its
                        // next tick, since 0 decrements to -1.
                        SharedHolder.instance.reset();
                        countdown = 0;
                        HandlerApp.removeOverlay(popupWindow);
                        HandlerSound.isVolUiShow(0);
                    }
                });

                popupWindow.setContentView(new VolumePanel(App.getInstance()));
                popupWindow.setAnimationStyle(R.style.AnimScale);
            }

            HandlerApp.addOverlay(popupWindow);

            // Until the anchor view is attached it has no window token and the popup cannot be
            // shown, so the runnable reposts itself after 1 ms and retries.
            if (ObjApp.getView().getWindowToken() == null) {
                HandlerUI.getInstance().postDelayed(this, 1);
            } else {
                if (ToolkitPlatform.isScreenPort()) {
                    // In portrait the popup appears only when showOnTop is set, but the
                    // countdown starts either way.
                    if (DataMain.showOnTop) {
                        HandlerSound.isVolUiShow(1);
                        popupWindow.showAtLocation(ObjApp.getView(), Gravity.TOP, 0, 650);
                    }
                } else {
                    HandlerSound.isVolUiShow(1);
                    // With CENTER gravity the y offset moves the popup's centre; for a height of
                    // 720 the offset is -260, putting the centre 100 px from the top.
                    popupWindow.showAtLocation(ObjApp.getView(), Gravity.CENTER, 0, 100 - (ObjApp.getHeight() >> 1));
                }
                // The countdown starts even when nothing was shown in portrait, so the hide path
                // still runs when it expires.
                startCountdown();
            }
        }
    };
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            bar.invalidate();
            startCountdown();
        }
    };
    public Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            popupWindow.dismiss();
        }
    };

    @Override
    public void onVolumeChanged(int volume) {
        maxVolume = volume;
    }

    @Override
    public void refresh() {
        // Skips the post while hidden or before the panel exists, because refreshRunnable
        // dereferences bar.
        if (!isShowing() || bar == null) {
            return;
        }
        HandlerUI.getInstance().post(refreshRunnable);
    }

    @Override
    public void scheduleHide() {
        if (!isShowing()) {
            return;
        }
        HandlerUI.getInstance().post(dismissRunnable);
    }

    @Override
    public void scheduleShow() {
        HandlerUI.getInstance().post(showRunnable);
    }

    @Override
    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * Every call refills the countdown to 6, but the object is added to Tick.$1S only when not
     * already running, so repeated calls just extend the visible time.
     */
    public final void startCountdown() {
        countdown = 6;
        if (!timerRunning) {
            timerRunning = true;
            Tick.$1S.addTick(this);
        }
    }

    @Override
    public void run() {
        // Starting from 6, the sixth tick after the last refill reaches 0, hides the popup and
        // unregisters the timer so startCountdown can register it again.
        if (--countdown <= 0) {
            hide();
            Tick.$1S.removeTick(this);
            timerRunning = false;
        }
    }

    /**
     * onLayout is empty, so the children keep the fixed bounds given once in initViews.
     */
    public class VolumePanel extends ViewGroup {

        public VolumePanel(Context context) {
            super(context);
            initViews(context);
        }

        @Override public void onLayout(boolean changed, int l, int t, int r, int b) {
        }

        @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(width, height);
        }

        @Override public void draw(Canvas canvas) {
            super.draw(canvas);
            // Drawn after super.draw, this colour has alpha 0x02 and is nearly invisible over the
            // background and children.
            canvas.drawColor(0x0200FF00);
        }

        public final void initViews(Context context) {
            setBackground(DrawableLoader.loadBitmapDrawable(resourceDir + "bk.png"));
            // Volume bar
            bar = new VolumeBar(context);
            // The bar covers the whole panel, so its drawing and touch coordinates are panel
            // coordinates.
            bar.layout(0, 0, width, height);
            this.addView(bar);

            // Mute Button
            muteButton = new View(context);
            // Clicks send -5 instead of a level; negative arguments are used as command codes,
            // unlike the non-negative levels sent from setTargetFromX.
            muteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    HandlerSound.volSrcCmd(-5);
                }
            });
            // Centres the 63 px button vertically: with a height of 100 it spans y 18 to 82. Being
            // added after the bar, it is drawn over it and gets touches in that area first.
            muteButton.layout(0, (height - muteHeight) >> 1, muteWidth, (height + muteHeight + 1) >> 1);
            this.addView(muteButton);
        }
    }

    /**
     * Draws the level text, bar and knob, animates the knob toward the current level and turns
     * touches into volume commands; as a Runnable it is the repeating step used while a press is
     * held off the knob.
     */
    public class VolumeBar extends View implements Runnable {

        public Paint paint = new Paint();
        public Rect clipRect = new Rect();
        public Drawable barDrawable;
        public Drawable barPressedDrawable;
        public Drawable nodeDrawable;
        public Drawable muteDrawable;
        public Drawable unmuteDrawable;

        /**
         * position is the animated knob value in level units, trailing DataSound.sVolSrc;
         * lastFrameTime is 0 when no animation is under way.
         */
        public float position;
        public int targetValue;
        public long lastFrameTime;
        public boolean dragging;

        public VolumeBar(Context context) {
            super(context);
            init();
        }

        public final void init() {
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(0xFFFFFFFF);

            barDrawable = DrawableLoader.loadBitmapDrawable(resourceDir + "bar.png");
            barPressedDrawable = DrawableLoader.loadBitmapDrawable(resourceDir + "bar_p.png");
            nodeDrawable = DrawableLoader.loadBitmapDrawable(resourceDir + "node.png");

            barDrawable.setBounds(0, 0, barLength, barHeight);
            barPressedDrawable.setBounds(0, 0, barLength, barHeight);
            nodeDrawable.setBounds(0, 0, nodeWidth, nodeHeight);
        }

        @Override public void onDraw(Canvas canvas) {
            float volume = DataSound.sVolSrc;
            float maxVolume = DataSound.sVolSrcMax;

            // A muted state or a level of 0 shows the mute image and counts as level 0 for the
            // text and the knob.
            if (DataSound.sMuteSrc == 0 && volume != 0) {
                if (unmuteDrawable == null) {
                    unmuteDrawable = DrawableLoader.createStateDrawable(
                            resourceDir + "unmute.png",
                            resourceDir + "unmute.png");
                }
                muteButton.setBackground(unmuteDrawable);
            } else {
                if (muteDrawable == null) {
                    muteDrawable = DrawableLoader.createStateDrawable(
                            resourceDir + "mute.png",
                            resourceDir + "mute.png");
                }
                muteButton.setBackground(muteDrawable);
                volume = 0;
            }

            if (volume == 0) {
                paint.setColor(0xFFFF0000);
            } else {
                paint.setColor(0xFFFFFFFF);
            }

            // The text is centred at x 467, right of the bar's end at 430 (80 + 350).
            canvas.drawText("" + (int) volume,
                    467,
                    (getHeight() >> 1) + 13, paint);

            canvas.save();
            canvas.translate(barStartX,
                    ((getHeight() - barHeight) >> 1));
            barDrawable.draw(canvas);
            // Position 15 of a maximum 30 gives 175 px, so the pressed image is clipped to the
            // first 175 px; the knob is then centred at 80 + 175 - 20 = 235.
            int pos = (int) (position * barLength / maxVolume);
            clipRect.set(0, 0, pos, barHeight);
            canvas.clipRect(clipRect);
            barPressedDrawable.draw(canvas);
            canvas.restore();

            canvas.save();
            canvas.translate(barStartX + pos - (nodeWidth >> 1),
                    ((getHeight() - nodeHeight) >> 1));
            nodeDrawable.draw(canvas);
            canvas.restore();

            // Moves position toward the level at maxVolume/200 units per ms, so the full range
            // takes 200 ms. The first frame of a move assumes 33 ms, e.g. a maximum of 30 gives a
            // step of 4.95. A step larger than the gap snaps to the level, and invalidate keeps
            // frames coming until then.
            if (position != volume) {
                long t = getDrawingTime();
                if (lastFrameTime == 0) {
                    lastFrameTime = t - 33;
                }
                float d = (t - lastFrameTime) * maxVolume / 200;
                lastFrameTime = t;
                if (Math.abs(position - volume) < d) {
                    position = volume;
                } else {
                    if (position > volume) {
                        position -= d;
                    } else {
                        position += d;
                    }
                }

                invalidate();
            } else {
                // Reset so the next move starts from the 33 ms assumption, not a stale timestamp.
                lastFrameTime = 0;
            }
        }

        /**
         * Left of 80 gives 0 and beyond 430 the maximum; otherwise the proportion is rounded, e.g.
         * a maximum of 30 and x 255 give 30 * 175 / 350 + 0.5 = 15.5, so 15.
         */
        public final void setTargetFromX(float x) {
            if (x <= barStartX) {
                targetValue = 0;
            } else if (x >= barStartX + barLength) {
                targetValue = DataSound.sVolSrcMax;
            } else {
                targetValue = (int) (DataSound.sVolSrcMax * (x - barStartX) / barLength + 0.5f);
            }
            // While dragging, the volume is set directly
            if (dragging) {
                // Sends only on a change, so move events at one level do not resend it.
                if (DataSound.sVolSrc != targetValue) {
                    HandlerSound.volSrcCmd(targetValue);
                }
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            startCountdown();
            int x = (int) event.getX();
            int max = DataSound.sVolSrcMax;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // A press within 20 px of the knob's centre starts a drag; elsewhere the
                    // target is set and run() is posted at once to step toward it.
                    int pos = (int) (position * barLength / max + barStartX);
                    if (Math.abs(x - pos) <= nodeWidth / 2) {
                        dragging = true;
                        setTargetFromX(x);
                    } else {
                        dragging = false;
                        setTargetFromX(x);
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), this, 0);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // Only an off-knob press posted run(), so only that case must stop the
                    // stepping on release.
                    if (!dragging) {
                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), this);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // In both modes a move updates the target: a drag sends it, a held press
                    // redirects the stepping.
                    setTargetFromX(x);
                    break;
                }
            }
            return true;
        }

        /**
         * Each call sends one step, -1 when the level is below the target and -2 when above, then
         * reposts itself after 35 ms, continuing past the target until the touch ends.
         */
        @Override public void run() {
            if (!dragging) {
                if (DataSound.sVolSrc != targetValue) {
                    if (DataSound.sVolSrc < targetValue) {
                        HandlerSound.volSrcCmd(-1);
                    } else {
                        HandlerSound.volSrcCmd(-2);
                    }
                }
            }
            HandlerRemove.getInstance().postDelayed(this, 35);
        }
    }
}
