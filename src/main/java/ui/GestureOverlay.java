/*
 * Shows a fixed-size popup that reports either the current source volume or one of four gesture
 * icons, chosen by the mode passed to onVolumeChanged. Callers post work to the UI handler through
 * scheduleShow, refresh and scheduleHide. showRunnable builds the PopupWindow once, waits for
 * ObjApp's view to get a window token, shows the popup and starts a countdown. Each Tick.$1S call
 * to run lowers the count, and at zero the inherited hide() runs and the Tick registration is
 * dropped. Icon drawables live in fields shared by the outer class and its drawing view, which
 * loads them lazily and clears them on hide.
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
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import app.App;

import com.valdetra.ms.R;

import app.util.DrawableLoader;
import util.HandlerUI;
import util.Tick;
import util.ToolkitPlatform;
import module.main.DataMain;
import module.sound.DataSound;
import module.sound.HandlerSound;

public class GestureOverlay extends Popup.PopupBase implements Runnable
{
    public final String assetDir = "ui/guesture/";
    public final int gestureWidth = 216;
    public final int gestureHeight = 214;
    public final int labelTextSize = 40;
    public final int labelMargin = 20;
    public Drawable volumeIcon;
    public Drawable muteIcon;
    public Drawable nextIcon;
    public Drawable upIcon;
    public Drawable prevIcon;
    public Drawable downIcon;
    public View iconView;
    public final int barWidth = 174;
    public final int barHeight = 4;
    public View barView;
    public boolean tickScheduled = false;
    /**
     * The count starts at ticksTotal and each startCountdown resets it there, so the popup stays
     * up until that many Tick calls pass without a show or refresh.
     */
    public int ticksRemaining = 2;
    public int ticksTotal = 2;
    public PopupWindow popupWindow;
    public final int popupWidth = 216;
    public final int popupHeight = 214;
    /**
     * Each call restarts the count at ticksTotal. The tickScheduled flag keeps this object
     * registered with Tick only once, however often it is called.
     */
    public final void startCountdown()
    {
        ticksRemaining = ticksTotal;
        if (!tickScheduled)
        {
            tickScheduled = true;
            Tick.$1S.addTick(this);
        }
    }
    /**
     * 255 matches none of the modes 0 to 4 that onDraw checks, so until onVolumeChanged sets a
     * mode the drawing view draws nothing and sets no background.
     */
    public int showMode = 255;

    @Override
    public void onVolumeChanged(final int mode)
    {
        Log.d("LG", "mShowMode = " + mode);
        // The mode is only stored here; the view reads it on its next onDraw, which refresh
        // triggers while the popup is showing.
        showMode = mode;
    }

    @Override
    public void refresh()
    {
        // barView is created together with the popup content, so nothing is posted before the
        // first show; updateRunnable both redraws and restarts the countdown.
        if (isShowing() && barView != null)
        {
            HandlerUI.getInstance().post(updateRunnable);
        }
    }

    @Override
    public void scheduleHide()
    {
        if (isShowing())
        {
            // The dismiss runs on the UI handler, and nothing is posted while the popup is not
            // showing.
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
     * Draws the volume number and bar in mode 0, or in modes 1 to 4 sets the matching gesture
     * image as iconView's background; it covers the same 216 by 214 box as iconView, drawing above
     * it.
     */
    public class GestureIconView extends View implements Runnable
    {
        public Paint paint = new Paint();
        public Drawable barDrawable;
        public Rect clipRect = new Rect();
        /**
         * Drawing time of the previous animation frame in milliseconds; 0 means no animation is
         * running, so the next frame assumes 33 ms have passed.
         */
        public long lastDrawTime;
        /**
         * Level the bar currently shows, which onDraw moves toward the live volume a step per
         * frame instead of jumping to it.
         */
        public float displayedVolume;

        public GestureIconView(Context context)
        {
            super(context);
            init();
        }

        public final void init()
        {
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setTextSize(labelTextSize);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(-1);
            // The bar image is sized once to barWidth by barHeight, and onDraw reveals only part
            // of it through a clip.
            barDrawable = DrawableLoader.loadBitmapDrawable(assetDir + "bar_p.png");
            barDrawable.setBounds(0, 0, barWidth, barHeight);
        }

        @Override
        public void onDraw(Canvas canvas)
        {
            float rawVolume = DataSound.sVolSrc;
            float maxVolume = DataSound.sVolSrcMax;
            if (showMode == 0)
            {
                // Both muted and zero volume show the mute icon and force the drawn number and the
                // bar target to 0.
                if ((DataSound.sMuteSrc != 0) || (rawVolume == 0))
                {
                    // setBackground runs only while the icon field is null, and the other field is
                    // cleared, so each switch between mute and volume loads its image again and
                    // resets iconView's background once.
                    if (muteIcon == null)
                    {
                        Log.d("LG", "setBackground");
                        muteIcon = DrawableLoader.loadBitmapDrawable(assetDir + "mute.png");
                        iconView.setBackground(muteIcon);
                        volumeIcon = null;
                    }
                    rawVolume = 0;
                }
                else
                {
                    if (volumeIcon == null)
                    {
                        Log.d("LG", "onDraw DataSound");
                        volumeIcon = DrawableLoader.loadBitmapDrawable(assetDir + "volume.png");
                        iconView.setBackground(volumeIcon);
                        muteIcon = null;
                    }
                }

                if (rawVolume == 0)
                {
                    paint.setColor(-65536);
                }
                else
                {
                    paint.setColor(-1);
                }

                // The number is centred at x 181; with the 214 px height the view is laid out
                // with, its baseline sits at 107 + 13 = 120.
                canvas.drawText((int) rawVolume + "", 181.0F, (getHeight() >> 1) + 13, paint);
                canvas.save();
                canvas.translate(20.0F, 186.0F);
                // The displayed level is scaled to the 174 px bar, so displayed 20 of a maximum of
                // 40 reveals 87 px.
                int fillWidth = (int) (displayedVolume * 174.0F / maxVolume);
                clipRect.set(0, 0, fillWidth, barHeight);
                canvas.clipRect(clipRect);
                barDrawable.draw(canvas);
                canvas.restore();
                // Move the displayed level toward the current volume
                if (displayedVolume != rawVolume)
                {
                    long now = getDrawingTime();
                    if (lastDrawTime == 0L)
                    {
                        lastDrawTime = (now - 33L);
                    }

                    // The step grows with elapsed time so a full sweep takes about 200 ms: 33 ms
                    // with a maximum of 40 gives 33 * 40 / 200 = 6.6 per frame.
                    float step = (float) (now - lastDrawTime) * maxVolume / 200.0F;
                    lastDrawTime = now;
                    // Snapping once the gap is under one step stops the level overshooting and
                    // swinging back and forth around the target.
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

                    // Each frame asks for another until displayedVolume equals rawVolume; that
                    // final frame then resets lastDrawTime.
                    invalidate();
                }
                else
                {
                    lastDrawTime = 0L;
                }
            }
            else
            {
                if (showMode == 1)
                {
                    // Down and next clear each other, as do up and prev, so switching within a
                    // pair loads the image again and resets iconView's background.
                    if (downIcon == null)
                    {
                        Log.d("LG", "onDraw mDown");
                        downIcon = DrawableLoader.loadBitmapDrawable(assetDir + "down.png");
                        downIcon.setBounds(0, 0, gestureWidth, gestureHeight);
                        iconView.setBackground(downIcon);
                        nextIcon = null;
                    }
                }
                else if (showMode == 2)
                {
                    if (nextIcon == null)
                    {
                        Log.d("LG", "onDraw  mNext");
                        nextIcon = DrawableLoader.loadBitmapDrawable(assetDir + "next.png");
                        nextIcon.setBounds(0, 0, gestureWidth, gestureHeight);
                        iconView.setBackground(nextIcon);
                        downIcon = null;
                    }
                }
                else if (showMode == 3)
                {
                    if (upIcon == null)
                    {
                        Log.d("LG", "onDraw  mUp");
                        upIcon = DrawableLoader.loadBitmapDrawable(assetDir + "up.png");
                        upIcon.setBounds(0, 0, gestureWidth, gestureHeight);
                        iconView.setBackground(upIcon);
                        prevIcon = null;
                    }
                }
                else if (showMode == 4 && prevIcon == null)
                {
                    Log.d("LG", "onDraw  mPrev");
                    prevIcon = DrawableLoader.loadBitmapDrawable(assetDir + "prev.png");
                    prevIcon.setBounds(0, 0, gestureWidth, gestureHeight);
                    iconView.setBackground(prevIcon);
                    upIcon = null;
                }

                // Gesture modes do not animate, so the frame clock is reset for the next volume
                // display.
                lastDrawTime = 0L;
            }
        }

        @Override
        public void run()
        {
        }
    }

    /**
     * Popup content that stacks iconView and the drawing view in one fixed rectangle.
     */
    public class GestureContainer extends ViewGroup
    {
        public GestureContainer(final Context context)
        {
            super(context);
            buildViews(context);
        }

        @Override
        public void draw(Canvas canvas)
        {
            super.draw(canvas);
            // The colour is filled over the whole canvas after super.draw has drawn the children.
            canvas.drawColor(33619712);
        }

        public final void buildViews(final Context context)
        {
            iconView = new View(context);
            iconView.layout(0, 0, gestureWidth, gestureHeight);
            addView(iconView);
            barView = new GestureIconView(context);
            // Both children get their bounds here, which is why onLayout can stay empty.
            barView.layout(0, 0, gestureWidth, gestureHeight);
            addView(barView);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // The size is fixed at 216 by 214 whatever specs arrive.
            setMeasuredDimension(gestureWidth, gestureHeight);
        }

        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b)
        {
        }
    }

    @Override
    public void run()
    {
        // Called by Tick. At zero it hides the popup and unregisters, so the next
        // startCountdown registers it again.
        ticksRemaining--;
        Log.d("LG", "mTickRemain = " + ticksRemaining);
        if (ticksRemaining <= 0)
        {
            hide();
            Tick.$1S.removeTick(this);
            tickScheduled = false;
        }
    }

    /**
     * Runs on the UI handler and may repost itself, so each attempt calls HandlerApp.addOverlay
     * again before checking the window token.
     */
    public Runnable showRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (popupWindow == null)
            {
                // The window and content are built on the first show only and reused, so later
                // shows draw with the same views and shared icon fields.
                popupWindow = new PopupWindow(App.getInstance());
                popupWindow.setWidth(-2);
                popupWindow.setHeight(-2);
                popupWindow.setBackgroundDrawable(new ColorDrawable(0));
                popupWindow.setContentView(new GestureContainer(App.getInstance()));
                popupWindow.setAnimationStyle(R.style.AnimScale);
            }

            HandlerApp.addOverlay(popupWindow);
            // Retry until the anchor view is attached to a window
            if (ObjApp.getView().getWindowToken() == null)
            {
                HandlerUI.getInstance().postDelayed(showRunnable, 1L);
            }
            else
            {
                // In portrait the popup appears only when DataMain.showOnTop is set; in landscape
                // it is always shown, offset vertically by gestureHeight minus half the app
                // height, e.g. 214 - 360 = -146 for a height of 720.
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
                        gestureHeight - (ObjApp.getHeight() >> 1));
                }
                // The countdown starts only on the attempt that finds a window token, not on the
                // retries.
                startCountdown();
            }
        }
    };

    /**
     * Redraws with the latest mode and volume and restarts the countdown, so each refresh keeps
     * the popup open longer.
     */
    public Runnable updateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            barView.invalidate();
            startCountdown();
        }
    };

    public Runnable hideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Clearing every icon makes the next show load each image again and set iconView's
            // background afresh.
            downIcon = null;
            volumeIcon = null;
            muteIcon = null;
            nextIcon = null;
            upIcon = null;
            prevIcon = null;
            downIcon = null;
            popupWindow.dismiss();
        }
    };
}
