/*
 * Shows a popup with a touchable volume track, a level number and a mute button for the source
 * volume held in DataSound. Show, refresh and hide requests are posted to the UI handler;
 * showRunnable builds the window once, waits for ObjApp's view to be attached, shows it and starts
 * a countdown that Tick.$1S drives through run. A touch that begins on the thumb sends each
 * touched level directly, while a touch elsewhere starts a repeating task on HandlerRemove that
 * steps the volume toward the touched point. The dismiss listener resets shared state and reports
 * the UI as hidden through HandlerSound.
 */
package ui;

import app.HandlerApp;
import app.ObjApp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import app.App;

import com.valdetra.ms.R;

import app.util.DrawableLoader;
import util.HandlerHelper;
import util.HandlerUI;
import util.HandlerRemove;
import util.Tick;
import util.ToolkitPlatform;
import app.overlay.SharedHolder;
import module.main.DataMain;
import module.sound.DataSound;
import module.sound.HandlerSound;

public class VolumeOverlay extends Popup.PopupBase implements Runnable
{
    public final String assetDir = "ui/vol/cnc/";
    public final int containerWidth = 456;
    public final int containerHeight = 67;
    public final int labelTextSize = 30;
    public final int trackLeft = 63;
    public final int trackWidth = 329;
    public final int trackHeight = 20;
    public final int countdownTicks = 6;
    public final int thumbWidth = 20;
    public final int thumbHeight = 20;
    public final int muteWidth = 44;
    public final int muteHeight = 41;
    public final int iconInset = 20;
    public boolean tickScheduled = false;
    public int ticksRemaining = 5;
    public View volumeBarView;
    public View muteButton;
    public int volumeLevel = 255;
    public PopupWindow popupWindow;
    /**
     * Each call restarts the count at 6, which replaces the initial 5. The flag keeps one
     * Tick registration.
     */
    public final void startCountdown()
    {
        ticksRemaining = countdownTicks;
        if (!tickScheduled)
        {
            tickScheduled = true;
            Tick.$1S.addTick(this);
        }
    }

    @Override
    public void onVolumeChanged(final int volumeLevel)
    {
        this.volumeLevel = volumeLevel;
    }

    @Override
    public void refresh()
    {
        // volumeBarView exists only once the popup content is built, so nothing is posted before
        // the first show; updateRunnable redraws and restarts the countdown.
        if (isShowing() && volumeBarView != null)
        {
            HandlerUI.getInstance().post(updateRunnable);
        }
    }

    @Override
    public void scheduleHide()
    {
        if (isShowing())
        {
            HandlerUI.getInstance().post(hideRunnable);
        }
    }

    @Override
    public void scheduleShow()
    {
        HandlerUI.getInstance().post(showRunnable);
    }

    @Override
    public boolean isShowing()
    {
        return (popupWindow != null) && popupWindow.isShowing();
    }

    /**
     * Draws the track, fill, thumb and level number, switches the mute button's background, and
     * turns touches on the track into volume commands.
     */
    public class VolumeBarView extends View implements Runnable
    {
        public Paint paint = new Paint();
        public Drawable barDrawable;
        public Drawable activeBarDrawable;
        public Drawable nodeDrawable;
        public Rect clipRect = new Rect();
        /**
         * Set when the touch began within 10 px of the thumb; then each move sends the exact
         * level, otherwise run steps toward targetLevel.
         */
        public boolean dragging;
        /**
         * Level under the latest touch, kept between 0 and DataSound.sVolSrcMax.
         */
        public int targetLevel;
        public Drawable unmuteIcon;
        public Drawable muteIcon;
        public long lastDrawTime;
        public float displayedVolume;

        // Maps a touch x position on the track to a volume level
        public final void setTargetFromX(float x)
        {
            // Touches left of the track give 0 and touches past its end give the maximum, so the
            // result stays in range.
            if (x <= trackLeft)
            {
                targetLevel = 0;
            }
            else if (x >= trackLeft + trackWidth)
            {
                targetLevel = DataSound.sVolSrcMax;
            }
            else
            {
                // The level is rounded to the nearest step: with a maximum of 40, x 227.5 gives
                // 164.5 * 40 / 329 + 0.5 = 20.5, truncated to 20.
                targetLevel = (int) ((x - trackLeft) * DataSound.sVolSrcMax / (float) trackWidth + 0.5F);
            }

            // Only a drag sends the exact level, and only when it differs from the current one, so
            // moving within one level sends nothing.
            if (dragging && DataSound.sVolSrc != targetLevel)
            {
                HandlerSound.volSrcCmd(targetLevel);
            }
        }

        public VolumeBarView(final Context context)
        {
            super(context);
            this.init();
        }

        public final void init()
        {
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setTextSize(labelTextSize);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(-1);
            barDrawable = DrawableLoader.loadBitmapDrawable(assetDir + "bar.png");
            activeBarDrawable = DrawableLoader.loadBitmapDrawable(assetDir + "bar_p.png");
            nodeDrawable = DrawableLoader.loadBitmapDrawable(assetDir + "node.png");
            barDrawable.setBounds(0, 0, trackWidth, trackHeight);
            activeBarDrawable.setBounds(0, 0, trackWidth, trackHeight);
            nodeDrawable.setBounds(0, 0, thumbWidth, thumbHeight);
        }

        @Override
        public void onDraw(Canvas canvas)
        {
            float rawVolume = DataSound.sVolSrc;
            float maxVolume = DataSound.sVolSrcMax;
            // Muted or zero volume shows the mute drawable and forces the drawn level to 0; each
            // state drawable is built once from its two images.
            if ((DataSound.sMuteSrc == 0) && (rawVolume != 0))
            {
                if (unmuteIcon == null)
                {
                    unmuteIcon = DrawableLoader.createStateDrawable(assetDir + "unmute.png", assetDir + "unmute_p.png");
                }

                muteButton.setBackground(unmuteIcon);
            }
            else
            {
                if (muteIcon == null)
                {
                    muteIcon = DrawableLoader.createStateDrawable(assetDir + "mute.png", assetDir + "mute_p.png");
                }

                muteButton.setBackground(muteIcon);
                rawVolume = 0;
            }

            if (rawVolume == 0)
            {
                paint.setColor(-65536);
            }
            else
            {
                paint.setColor(-1);
            }

            // With the 67 px height of the laid-out view, the number's baseline is at 33 + 10 =
            // 43, centred at x 421.
            canvas.drawText((int) rawVolume + "", 421.0F, (getHeight() >> 1) + 10, paint);
            canvas.save();
            // Subtraction binds tighter than the shift, so this centres the 20 px track
            // vertically: (67 - 20) >> 1 = 23.
            canvas.translate(trackLeft, getHeight() - trackHeight >> 1);
            barDrawable.draw(canvas);
            // The fill image is drawn over the full bar only up to the displayed level: displayed
            // 20 of a maximum of 40 gives 164 of 329 px.
            int fillWidth = (int) (displayedVolume * trackWidth / maxVolume);
            clipRect.set(0, 0, fillWidth, trackHeight);
            canvas.clipRect(clipRect);
            activeBarDrawable.draw(canvas);
            canvas.restore();
            canvas.save();
            // The thumb travels 317 px from x 59, so displayed 20 of a maximum of 40 puts its left
            // edge at 59 + 158 = 217.
            canvas.translate(59 + (int) (displayedVolume * 317.0F / maxVolume),
                getHeight() - thumbHeight >> 1);
            nodeDrawable.draw(canvas);
            canvas.restore();
            // Move the displayed level toward the current volume
            if (displayedVolume != rawVolume)
            {
                long now = getDrawingTime();
                if (lastDrawTime == 0L)
                {
                    lastDrawTime = (now - 33L);
                }

                // The step scales with elapsed time so a full sweep takes about 200 ms; 33 ms with
                // a maximum of 40 gives 6.6 per frame.
                float step = (float) (now - lastDrawTime) * maxVolume / 200.0F;
                lastDrawTime = now;
                if (Math.abs(displayedVolume - rawVolume) < step)
                {
                    displayedVolume = rawVolume;
                }
                else if (displayedVolume > rawVolume)
                {
                    displayedVolume -= step;
                }
                else
                {
                    displayedVolume += step;
                }

                invalidate();
            }
            else
            {
                lastDrawTime = 0L;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Every touch restarts the countdown, so the popup stays open while it is in use.
            startCountdown();
            float x = (int) event.getX();
            int maxVolume = DataSound.sVolSrcMax;
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // The thumb centre is computed from displayedVolume on the 329 px track
                    // starting at trackLeft, e.g. displayed 20 of 40 gives 63 + 164 = 227.
                    int thumbCenter = (int) (displayedVolume * trackWidth / maxVolume + trackLeft);
                    if (Math.abs(x - thumbCenter) <= 10.0F)
                    {
                        dragging = true;
                        setTargetFromX(x);
                    }
                    else
                    {
                        dragging = false;
                        setTargetFromX(x);
                        // A touch away from the thumb starts run at once; run then reposts itself
                        // every 35 ms until the touch ends.
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), this, 0L);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (!dragging)
                    {
                        // Only the non-drag path posted run, so only it needs removing.
                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), this);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Moves update targetLevel in both modes; when not dragging, run follows the
                    // new target on its next pass.
                    setTargetFromX(x);
                    break;
            }

            // Returning true keeps this view receiving the rest of the touch sequence.
            return true;
        }

        // Steps the volume toward the target level while the track is held
        @Override
        public void run()
        {
            // Sends -1 while the live volume is below the target and -2 while above, one command
            // per 35 ms, and nothing once they match, while it stays scheduled.
            if (!dragging && DataSound.sVolSrc != targetLevel)
            {
                if (DataSound.sVolSrc < targetLevel)
                {
                    HandlerSound.volSrcCmd(-1);
                }
                else
                {
                    HandlerSound.volSrcCmd(-2);
                }
            }

            HandlerRemove.getInstance().postDelayed(this, 35L);
        }
    }

    public class VolumeContainer extends ViewGroup
    {
        public VolumeContainer(final Context context)
        {
            super(context);
            buildViews(context);
        }

        @Override
        public void draw(Canvas canvas)
        {
            super.draw(canvas);
            canvas.drawColor(33619712);
        }

        public final void buildViews(final Context context)
        {

            // The bar view covers the whole 456 by 67 box; the mute button, added after it, is
            // drawn above it.
            setBackground(DrawableLoader.loadBitmapDrawable(assetDir + "bk.png"));
            volumeBarView = new VolumeBarView(context);
            volumeBarView.layout(0, 0, containerWidth, containerHeight);
            addView(volumeBarView);
            muteButton = new View(context);
            muteButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    HandlerSound.volSrcCmd(-5);
                }
            });
            // Bounds are set by direct layout calls, which the empty onLayout leaves untouched;
            // the mute button spans x 20 to 64 and y 13 to 54.
            muteButton.layout(20, 13, muteWidth + 20, iconInset + 34);
            addView(muteButton);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(containerWidth, containerHeight);
        }

        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b)
        {
        }
    }

    @Override
    public void run()
    {
        // Each Tick.$1S call lowers the count; at zero the inherited hide() runs and the
        // registration is removed, so startCountdown can add it again.
        ticksRemaining--;
        if (ticksRemaining <= 0)
        {
            hide();
            Tick.$1S.removeTick(this);
            tickScheduled = false;
        }
    }

    public Runnable showRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (popupWindow == null)
            {
                popupWindow = new PopupWindow(App.getInstance());
                popupWindow.setWidth(-2);
                popupWindow.setHeight(-2);
                popupWindow.setBackgroundDrawable(new ColorDrawable(0));
                // With a background drawable set, a touch outside closes the popup, and every
                // dismissal runs the listener below.
                popupWindow.setOutsideTouchable(true);
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
                {
                    @Override
                    public void onDismiss()
                    {
                        SharedHolder.instance.reset();
                        // Zeroing the count means a Tick still registered ends on its next call:
                        // run drops it to -1, calls hide() and unregisters.
                        ticksRemaining = 0;
                        HandlerApp.removeOverlay(popupWindow);
                        HandlerSound.isVolUiShow(0);
                    }
                });
                popupWindow.setContentView(new VolumeContainer(App.getInstance()));
                popupWindow.setAnimationStyle(R.style.AnimScale);
            }

            // Called again on every retry, before the window token check.
            HandlerApp.addOverlay(popupWindow);
            // Retry until the anchor view is attached to a window
            if (ObjApp.getView().getWindowToken() == null)
            {
                HandlerUI.getInstance().postDelayed(showRunnable, 1L);
            }
            else
            {
                // Portrait shows only with DataMain.showOnTop set; landscape always shows, offset
                // by containerHeight minus half the app height, e.g. 67 - 360 = -293 for a height
                // of 720.
                if (ToolkitPlatform.isScreenPort())
                {
                    if (DataMain.showOnTop)
                    {
                        HandlerSound.isVolUiShow(1);
                        popupWindow.showAtLocation(ObjApp.getView(), 48, 0, 0);
                    }
                }
                else
                {
                    HandlerSound.isVolUiShow(1);
                    popupWindow.showAtLocation(ObjApp.getView(), 17, 0,
                        containerHeight - (ObjApp.getHeight() >> 1));
                }
                // The countdown starts only on the attempt that finds a window token.
                startCountdown();
            }
        }
    };

    public Runnable updateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Redraws from the current DataSound values and restarts the countdown.
            volumeBarView.invalidate();
            startCountdown();
        }
    };

    public Runnable hideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Dismissing fires the listener set in showRunnable, which does the remaining cleanup.
            popupWindow.dismiss();
        }
    };
}
