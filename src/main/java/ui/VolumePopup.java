/*
 * Builds and drives a configurable volume-bar overlay. Builder collects layout, image and listener
 * settings, and build hands that same instance to the popup. The first posted show picks a
 * LinearBarItem or a FrameBarItem from orientation and gravity. Show, refresh and dismiss each run
 * as Runnables posted to HandlerUI. resetTimeout enrols this object with Tick.$1S, whose callback
 * counts timeout down and calls hide. Callers push values in through setLevel, and reloadConfig
 * drops the popup and updates resDir and textSize so that the next show rebuilds it.
 */
package ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.App;
import app.HandlerApp;
import app.ObjApp;
import app.overlay.SharedHolder;
import module.main.DataMain;
import module.sound.HandlerSound;
import app.util.DrawableLoader;
import util.HandlerUI;
import util.Utils;
import util.Tick;
import util.ToolkitPlatform;

import com.valdetra.ms.R;

/**
 * Volume bar shown as a PopupWindow. The window and its content view are built on the first show
 * and reused until clearPopup drops them. A Tick countdown hides the window once no show or
 * refresh has restarted it for timeoutSeconds + 1 ticks.
 */
public class VolumePopup extends Popup.PopupBase implements Runnable {
    /**
     * Read by every content view while it is built. reloadConfig mutates it in place, so changes
     * reach only views built afterwards.
     */
    public Builder config;
    /**
     * Null until the first show runs, and null again after clearPopup. isShowing treats null as
     * not showing.
     */
    public PopupWindow popup;
    /**
     * Created together with the window in the show runnable. It keeps pointing at the old view
     * after clearPopup until the next show replaces it.
     */
    public View contentView;
    public final boolean popupDisabled = false;
    /**
     * Keeps this object from being added to Tick.$1S twice. resetTimeout sets it and run clears it
     * when the count ends.
     */
    public boolean scheduled = false;
    /**
     * Remaining ticks before hide. resetTimeout sets it to timeoutSeconds + 1, and the dismiss
     * listener sets it to 0.
     */
    public int timeout = 5;
    public VisibilityListener visibilityListener;
    /**
     * With the default of 3, resetTimeout sets timeout to 4, so the fourth tick after the last
     * show or refresh calls hide.
     */
    public int timeoutSeconds = 3;
    /**
     * Optional. When it is null, reloadConfig only drops the popup and leaves resDir and textSize
     * unchanged.
     */
    public ValueProvider resourceProvider = null;

    public Runnable showRunnable;
    public Runnable refreshRunnable;
    public Runnable dismissRunnable;

    /**
     * Only creates the three Runnables and stores the builder. No window or view exists until the
     * posted show runnable first runs.
     */
    public VolumePopup(Builder builder) {
        this.showRunnable = new Runnable() {
            @Override
            public void run() {
                if (VolumePopup.this.popup == null) {
                    // Width and height of -2 are WRAP_CONTENT, so the window sizes itself to the
                    // content view.
                    VolumePopup.this.popup = new PopupWindow(App.getInstance());
                    VolumePopup.this.popup.setWidth(-2);
                    VolumePopup.this.popup.setHeight(-2);
                    VolumePopup.this.popup.setBackgroundDrawable(new ColorDrawable(0));
                    VolumePopup.this.popup.setOutsideTouchable(true);
                    // Runs however the window closes, including through an outside touch. Setting
                    // timeout to 0 means the next tick drops it to -1, which ends the countdown
                    // and unregisters this object.
                    VolumePopup.this.popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            SharedHolder.instance.reset();
                            VolumePopup.this.timeout = 0;
                            HandlerApp.removeOverlay(VolumePopup.this.popup);
                            HandlerSound.isVolUiShow(0);
                        }
                    });

                    // An orientation of 0 selects the linear layout and any other value the frame
                    // layout. Gravity 48, 80 or 17 (TOP, BOTTOM, CENTER) gives a horizontal bar
                    // (0), and 3 or 5 (LEFT, RIGHT) gives a vertical one (1). Any other gravity
                    // leaves contentView as it was.
                    if (VolumePopup.this.config.orientation == 0) {
                        int gravity = VolumePopup.this.config.gravity;
                        if (gravity == 48 || gravity == 80 || gravity == 17) {
                            // config.showIcon is passed as the showLabel argument, so it decides
                            // whether the value text is added, not whether the icon is.
                            VolumePopup.this.contentView = VolumePopup.this.new LinearBarItem(App.getInstance(), 0,
                                    VolumePopup.this.config.resDir, VolumePopup.this.config.showIcon);
                        } else if (gravity == 3 || gravity == 5) {
                            VolumePopup.this.contentView = VolumePopup.this.new LinearBarItem(App.getInstance(), 1,
                                    VolumePopup.this.config.resDir, VolumePopup.this.config.showIcon);
                        }
                    } else {
                        int gravity = VolumePopup.this.config.gravity;
                        if (gravity == 48 || gravity == 80 || gravity == 17) {
                            VolumePopup.this.contentView = VolumePopup.this.new FrameBarItem(App.getInstance(), 0,
                                    VolumePopup.this.config.resDir);
                        } else if (gravity == 3 || gravity == 5) {
                            VolumePopup.this.contentView = VolumePopup.this.new FrameBarItem(App.getInstance(), 1,
                                    VolumePopup.this.config.resDir);
                        }
                    }

                    // The background path is resDir followed directly by the suffix. Only a suffix
                    // that Utils.isEmptyStr judges non-empty sets a background.
                    if (!Utils.isEmptyStr(VolumePopup.this.config.backgroundSuffix)) {
                        VolumePopup.this.contentView
                                .setBackground(DrawableLoader.loadBitmapDrawable(VolumePopup.this.config.resDir + VolumePopup.this.config.backgroundSuffix));
                    }

                    VolumePopup.this.popup.setContentView(VolumePopup.this.contentView);
                    VolumePopup.this.popup.setAnimationStyle(R.style.AnimScale);
                }

                // Runs on every show, including each retry below, before the window is placed.
                HandlerApp.addOverlay(VolumePopup.this.popup);

                // Retry until the anchor view is attached to a window.
                if (ObjApp.getView().getWindowToken() == null) {
                    // Reposts this same runnable. Because popup is already non-null, the retry
                    // skips the build step.
                    HandlerUI.getInstance().postDelayed(this, 1L);
                    return;
                }

                // Side bars are offset 30px horizontally; top bars sit below the status bar.
                int gravity = VolumePopup.this.config.gravity;
                int y = 0;
                int x = 0;
                if (gravity != 3 && gravity != 5) {
                    if (gravity == 48) {
                        // For top gravity, y is the status-bar height property plus 20. With the
                        // fallback of 60, that gives y = 80.
                        y = Utils.getPropForInt("sys.lsec.status_bar_height", 60);
                        y += 20;
                    }
                } else {
                    x = 30;
                }

                // Clears any padding the content view picked up, for example from its background
                // drawable, so that only x and y set the bar's position.
                VolumePopup.this.contentView.setPadding(0, 0, 0, 0);

                // In portrait the bar appears only while DataMain.showOnTop is set, and in
                // landscape it always appears. In both cases resetTimeout below still runs, so a
                // portrait show that was skipped still starts a countdown.
                if (ToolkitPlatform.isScreenPort()) {
                    if (DataMain.showOnTop) {
                        HandlerSound.isVolUiShow(1);
                        VolumePopup.this.popup.showAtLocation(ObjApp.getView(),
                                VolumePopup.this.config.gravity, x, y);
                        if (VolumePopup.this.visibilityListener != null) {
                            VolumePopup.this.visibilityListener.onShowChanged(true);
                        }
                    }
                } else {
                    HandlerSound.isVolUiShow(1);
                    VolumePopup.this.popup.showAtLocation(ObjApp.getView(),
                            VolumePopup.this.config.gravity, x, y);
                    if (VolumePopup.this.visibilityListener != null) {
                        VolumePopup.this.visibilityListener.onShowChanged(true);
                    }
                }

                VolumePopup.this.resetTimeout();
            }
        };

        // Posted only while the bar is showing. invalidate redraws the view, and resetTimeout
        // refills the countdown, so repeated volume changes keep the bar up.
        this.refreshRunnable = new Runnable() {
            @Override
            public void run() {
                VolumePopup.this.contentView.invalidate();
                VolumePopup.this.resetTimeout();
            }
        };

        this.dismissRunnable = new Runnable() {
            @Override
            public void run() {
                // dismiss runs the OnDismissListener set at build time, and only after that is the
                // visibility listener told the bar is hidden.
                VolumePopup.this.popup.dismiss();
                if (VolumePopup.this.visibilityListener != null) {
                    VolumePopup.this.visibilityListener.onShowChanged(false);
                }
            }
        };

        this.config = builder;
    }

    /**
     * Drops the popup first, so the next show builds a new window and content view from the
     * updated settings. idx and vol reach only getLabel, whose result becomes resDir, and
     * getLevel's result becomes textSize.
     */
    public void reloadConfig(int idx, int vol) {
        clearPopup();
        if (this.resourceProvider != null) {
            this.config.setResDir(this.resourceProvider.getLabel(idx, vol));
            this.config.setTextSize2(this.resourceProvider.getLevel());
        }
    }

    /**
     * Only drops the reference. isShowing then returns false, and the next show builds a fresh
     * window and content view.
     */
    public void clearPopup() {
        this.popup = null;
    }

    /**
     * Called after each show and each refresh. With timeoutSeconds at 3, timeout becomes 4, and
     * four run calls bring it to 0, at which point hide runs. Registration happens once per
     * countdown, and later calls only refill the count.
     */
    public void resetTimeout() {
        this.timeout = this.timeoutSeconds + 1;
        if (!this.scheduled) {
            this.scheduled = true;
            Tick.$1S.addTick(this);
        }
    }

    @Override
    public void refresh() {
        // Posts nothing while the bar is hidden, so a refresh never restarts the countdown of a
        // closed bar.
        if (this.isShowing() && this.contentView != null) {
            HandlerUI.getInstance().post(this.refreshRunnable);
        }
    }

    @Override
    public void scheduleHide() {
        // When there is no window, or it is not showing, no dismissRunnable is queued.
        if (this.isShowing()) {
            HandlerUI.getInstance().post(this.dismissRunnable);
        }
    }

    @Override
    public void scheduleShow() {
        // Posted even when the bar is already showing. In that case PopupWindow.showAtLocation has
        // no effect, but the UI state is reported again, the listener is told again and the
        // countdown is refilled.
        HandlerUI.getInstance().post(this.showRunnable);
    }

    @Override
    public boolean isShowing() {
        return this.popup != null && this.popup.isShowing();
    }

    public void setResourceProvider(ValueProvider provider) {
        this.resourceProvider = provider;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    /**
     * Takes effect at the next resetTimeout. A countdown already running keeps its current value.
     */
    public void setTimeoutSeconds(int seconds) {
        this.timeoutSeconds = seconds;
    }

    /**
     * Tick callback that counts down once per tick. At zero or below it hides the bar,
     * unregisters itself and clears scheduled, so the next resetTimeout registers it again.
     */
    @Override
    public void run() {
        --this.timeout;
        if (this.timeout <= 0) {
            // hide goes through PopupBase, so when the bar is disabled it only reports the hidden
            // state to HandlerSound.
            this.hide();
            Tick.$1S.removeTick(this);
            this.scheduled = false;
        }
    }

    /**
     * Forwards only once a content view exists. Values passed before the first show are dropped,
     * and the show does not replay them.
     */
    public void setLevel(int level, boolean muted) {
        if (this.contentView != null && this.contentView instanceof LevelView) {
            ((LevelView) this.contentView).setLevel(level, muted);
        }
    }

    @Override
    public void onVolumeChanged(int volume) {
    }

    /**
     * A mutable settings holder. build passes this same instance to the popup, so later setter
     * calls still affect views built after them.
     */
    public static class Builder {
        public int maxValue = 100;

        /**
         * width and height are used only by FrameBarItem, for the value text box. A negative value
         * falls back to WRAP_CONTENT (-2).
         */
        public int width;
        public int height;
        /**
         * FrameBarItem uses the first entry for levels above zero and the last entry for zero.
         * LinearBarItem ignores this array.
         */
        public int[] colors;
        /**
         * A value of -1 on any side leaves that margin unset. See createMarginParams.
         */
        public android.graphics.Rect textMargin;
        public int textSize;

        /**
         * Serves both as the showAtLocation gravity and as the choice between a horizontal and a
         * vertical bar.
         */
        public int gravity;
        public Bar.ProgressListener progressListener;
        public boolean showIcon;
        /**
         * When false, a zero level switches the value text to the zero color. When true, zero uses
         * the normal color like any other level.
         */
        public boolean highlightZero;
        public android.graphics.Rect iconMargin;
        /**
         * 0 chooses LinearBarItem and any other value chooses FrameBarItem. The bar's own
         * direction comes from gravity, not from this field.
         */
        public int orientation;
        /**
         * Joined by plain string concatenation to the front of every image name, override and
         * background suffix.
         */
        public String resDir;
        public String label;
        public String normalIconName;
        /**
         * Each override is the second path given to createStateDrawable. When an override is null,
         * its base name is used for both paths.
         */
        public String normalIconOverride;
        public String activeIconName;
        public String activeIconOverride;
        public String dimIconName;
        public String dimIconOverride;
        public String altIconName;
        public String altIconOverride;
        public String backgroundSuffix;
        public String barNormalName;
        public String barProgressName;
        public String barNodeName;
        public android.view.View.OnClickListener clickListener;

        public Builder() {
            label = "";
            showIcon = true;
            highlightZero = false;
            width = -2;
            height = -2;
            textSize = 32;
            // Index 0 is the normal text color and the last index is the zero color. The defaults
            // are -1 (white) and -65536 (red) as ARGB ints.
            colors = new int[] { -1, -65536 };
            // All four sides at -1 means no margin is applied to the value text unless a caller
            // sets one.
            textMargin = new android.graphics.Rect(-1, -1, -1, -1);
            iconMargin = new android.graphics.Rect(-1, -1, -1, -1);
        }

        public VolumePopup build() {
            return new VolumePopup(this);
        }

        public Builder setBackgroundSuffix(String suffix) {
            this.backgroundSuffix = suffix;
            return this;
        }

        public Builder setBarNormal(String name) {
            this.barNormalName = name;
            return this;
        }

        public Builder setBarProgress(String name) {
            this.barProgressName = name;
            return this;
        }

        public Builder setAltIconName(String name) {
            this.altIconName = name;
            return this;
        }

        public Builder setActiveIconName(String name) {
            this.activeIconName = name;
            return this;
        }

        public Builder setDimIconName(String name) {
            this.dimIconName = name;
            return this;
        }

        public Builder setGravity2(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setShowIcon(boolean showIcon) {
            this.showIcon = showIcon;
            return this;
        }

        public Builder setIconMargin(android.graphics.Rect margin) {
            this.iconMargin = margin;
            return this;
        }

        public Builder setBarNode(String name) {
            this.barNodeName = name;
            return this;
        }

        public Builder setNormalIconName(String name) {
            this.normalIconName = name;
            return this;
        }

        public Builder setClickListener(android.view.View.OnClickListener listener) {
            this.clickListener = listener;
            return this;
        }

        public Builder setProgressListener(Bar.ProgressListener listener) {
            this.progressListener = listener;
            return this;
        }

        public Builder setMaxValue(int maxValue) {
            this.maxValue = maxValue;
            return this;
        }

        public Builder setResDir(String dir) {
            Log.e("VOL", " setResDir : " + dir);
            this.resDir = dir;
            return this;
        }

        public Builder setColors(int[] colors) {
            this.colors = colors;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setTextMargin(android.graphics.Rect margin) {
            this.textMargin = margin;
            return this;
        }

        public Builder setTextSize2(int size) {
            this.textSize = size;
            return this;
        }

        public Builder setOrientation2(int orientation) {
            this.orientation = orientation;
            return this;
        }

    }

    /**
     * Lays out the icon, the bar and optional texts in a row or a column. It implements LevelView
     * by swapping icons, text and the bar target.
     */
    public class LinearBarItem extends LinearLayout implements LevelView {
        public Bar bar;
        public ImageView icon;
        public Drawable defaultIcon;
        public Drawable activeIcon;
        public Drawable zeroIcon;
        public Drawable zeroAltIcon;
        public TextView valueText;
        /**
         * Controls only whether valueText is added to the layout. When false, valueText still
         * exists and setLevel still updates it.
         */
        public boolean showLabel = true;

        public LinearBarItem(Context context, int orientation, String resDir, boolean showLabel) {
            super(context);
            this.showLabel = showLabel;
            this.buildViews(orientation, resDir);
        }

        @Override
        public void setLevel(int level, boolean muted) {
            int useDefaultIcons = 0;
            if (muted) {
                level = 0;
            }

            // The zeroIcon and zeroAltIcon pair applies only while DataMain.currentAppId is 2.
            // Otherwise the dimIconName image shows at 0 and the normalIconName image above 0.
            if (DataMain.sAppId != 2)
                useDefaultIcons = 1;

            // With sAppId at 2 and zeroIcon set, level 5 shows zeroIcon and level 0 shows
            // zeroAltIcon, if that is set. If zeroIcon is null, the second branch runs even for
            // app 2.
            if (this.icon != null) {
                if (useDefaultIcons == 0 && this.zeroIcon != null) {
                    Drawable drawable = this.zeroIcon;
                    if (level == 0 && this.zeroAltIcon != null) {
                        drawable = this.zeroAltIcon;
                    }

                    this.icon.setImageDrawable(drawable);
                } else {
                    if (level == 0 && this.activeIcon != null) {
                        this.icon.setImageDrawable(this.activeIcon);
                    } else {
                        this.icon.setImageDrawable(this.defaultIcon);
                    }
                }
            }

            if (this.valueText != null) {
                this.valueText.setText(level + "");
                // Level 0 turns the text red (-65536) unless highlightZero is set, and every other
                // case is white (-1). config.colors is not consulted here.
                if (!VolumePopup.this.config.highlightZero && level == 0) {
                    this.valueText.setTextColor(-65536);
                } else {
                    this.valueText.setTextColor(-1);
                }
            }

            if (this.bar != null) {
                // Bar was built with config.maxValue and receives the level unscaled.
                this.bar.setTarget(level);
            }

        }

        /**
         * Field names differ from config names here. activeIconName loads zeroIcon, and
         * dimIconName loads activeIcon. Icons are built under config.resDir, while bar images use
         * the resDir parameter.
         */
        public void buildViews(int orientation, String resDir) {
            this.setOrientation(orientation);
            if (!Utils.isEmptyStr(VolumePopup.this.config.normalIconName)) {
                this.defaultIcon = DrawableLoader.createStateDrawable(
                        VolumePopup.this.config.resDir + VolumePopup.this.config.normalIconName,
                        VolumePopup.this.config.resDir + (VolumePopup.this.config.normalIconOverride != null ?
                                VolumePopup.this.config.normalIconOverride :
                                VolumePopup.this.config.normalIconName));
            }

            if (!Utils.isEmptyStr(VolumePopup.this.config.activeIconName)) {
                this.zeroIcon = DrawableLoader.createStateDrawable(
                        VolumePopup.this.config.resDir + VolumePopup.this.config.activeIconName,
                        VolumePopup.this.config.resDir + (VolumePopup.this.config.activeIconOverride != null ?
                                VolumePopup.this.config.activeIconOverride :
                                VolumePopup.this.config.activeIconName));
            }

            if (!Utils.isEmptyStr(VolumePopup.this.config.dimIconName)) {
                this.activeIcon = DrawableLoader.createStateDrawable(
                        VolumePopup.this.config.resDir + VolumePopup.this.config.dimIconName,
                        VolumePopup.this.config.resDir + (VolumePopup.this.config.dimIconOverride != null ?
                                VolumePopup.this.config.dimIconOverride :
                                VolumePopup.this.config.dimIconName));
            }

            if (!Utils.isEmptyStr(VolumePopup.this.config.altIconName)) {
                this.zeroAltIcon = DrawableLoader.createStateDrawable(
                        VolumePopup.this.config.resDir + VolumePopup.this.config.altIconName,
                        VolumePopup.this.config.resDir + (VolumePopup.this.config.altIconOverride != null ?
                                VolumePopup.this.config.altIconOverride :
                                VolumePopup.this.config.altIconName));
            }

            boolean horizontal = orientation == 0;
            // A horizontal row centers its children vertically (16, CENTER_VERTICAL). A vertical
            // column centers them horizontally (1, CENTER_HORIZONTAL).
            this.setGravity(!horizontal ? 1 : 16);
            this.valueText = new TextView(this.getContext());
            // textSize is applied in raw pixels, not scaled units.
            this.valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, VolumePopup.this.config.textSize);
            this.valueText.setGravity(17);
            this.bar = new Bar(this.getContext(), resDir, VolumePopup.this.config.maxValue, orientation);
            if (!Utils.isEmptyStr(VolumePopup.this.config.barNormalName)) {
                this.bar.setNormalDrawable(DrawableLoader.loadBitmapDrawable(resDir + VolumePopup.this.config.barNormalName));
            }

            if (!Utils.isEmptyStr(VolumePopup.this.config.barProgressName)) {
                this.bar.setProgressDrawable(DrawableLoader.loadBitmapDrawable(resDir + VolumePopup.this.config.barProgressName));
            }

            if (!Utils.isEmptyStr(VolumePopup.this.config.barNodeName)) {
                this.bar.setNodeDrawable(DrawableLoader.loadBitmapDrawable(resDir + VolumePopup.this.config.barNodeName));
            }

            this.icon = new ImageView(this.getContext());
            LayoutParams params;
            // The horizontal order is icon, bar, optional label, value text. The vertical order is
            // value text, bar, icon, with no label.
            if (horizontal) {
                this.addView(this.icon, new LayoutParams(-2, -2));
                this.addView(this.bar, new LayoutParams(-2, -2));
                if (!Utils.isEmptyStr(VolumePopup.this.config.label)) {
                    TextView labelView = new TextView(this.getContext());
                    labelView.setGravity(17);
                    labelView.setTextColor(-1);
                    labelView.setText(VolumePopup.this.config.label);
                    params = new LayoutParams(-2, -2);
                    params.gravity = 16;
                    this.addView(labelView, params);
                }

                if (this.showLabel) {
                    params = new LayoutParams(-2, -2);
                    params.gravity = 16;
                    this.addView(this.valueText, params);
                }
            } else {
                if (this.showLabel) {
                    this.addView(this.valueText, new LayoutParams(-2, -2));
                }

                this.addView(this.bar, new LayoutParams(-2, -2));
                this.addView(this.icon, new LayoutParams(-2, -2));
            }

            // The click listener goes on the icon only, not on the whole item, and the progress
            // listener goes on the bar.
            this.icon.setOnClickListener(VolumePopup.this.config.clickListener);
            this.bar.setOnProgressListener(VolumePopup.this.config.progressListener);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int count = this.getChildCount();

            for (int index = 0; index < count; ++index) {
                View child = this.getChildAt(index);
            }

        }
    }

    /**
     * Stacks the bar, icon and value text in a FrameLayout. The icon and text are positioned by
     * gravity and by the configured margins.
     */
    public class FrameBarItem extends FrameLayout implements LevelView {
        public Bar bar;
        public ImageView icon;
        public Drawable zeroIcon;
        public Drawable activeIcon;
        public TextView valueText;

        public FrameBarItem(Context context, int orientation, String resDir) {
            super(context);
            this.buildViews(orientation, resDir);
        }

        @Override
        public void setLevel(int level, boolean muted) {
            if (muted) {
                level = 0;
            }

            if (this.icon != null) {
                this.icon.setImageDrawable(level == 0 ? this.zeroIcon : this.activeIcon);
            }

            if (this.valueText != null) {
                this.valueText.setText(level + "");
                // With colors {-1, -65536} and highlightZero false, level 0 uses -65536 and level
                // 7 uses -1. A one-element array gives the same color for both cases.
                if (VolumePopup.this.config.colors != null && VolumePopup.this.config.colors.length > 0) {
                    int normalColor = VolumePopup.this.config.colors[0];
                    int zeroColor = VolumePopup.this.config.colors[VolumePopup.this.config.colors.length - 1];
                    this.valueText.setTextColor(!VolumePopup.this.config.highlightZero && level == 0 ? zeroColor : normalColor);
                } else {
                    this.valueText.setTextColor(!VolumePopup.this.config.highlightZero && level == 0 ? -65536 : -1);
                }
            }

            if (this.bar != null) {
                this.bar.setTarget(level);
            }

        }

        /**
         * Passing -1 for every side leaves all four margins at the LayoutParams default.
         */
        public LayoutParams createLayoutParams(int width, int height, int gravity) {
            return this.createMarginParams(width, height, gravity, -1, -1, -1, -1);
        }

        /**
         * A negative margin means leave it unset, so 0 applies a real zero margin while -1 skips
         * that side. Gravity goes in through the FrameLayout.LayoutParams constructor.
         */
        public LayoutParams createMarginParams(int width, int height, int gravity, int leftMargin, int topMargin,
                int rightMargin, int bottomMargin) {
            LayoutParams params = new LayoutParams(width, height, gravity);
            if (leftMargin >= 0) {
                params.leftMargin = leftMargin;
            }

            if (topMargin >= 0) {
                params.topMargin = topMargin;
            }

            if (rightMargin >= 0) {
                params.rightMargin = rightMargin;
            }

            if (bottomMargin >= 0) {
                params.bottomMargin = bottomMargin;
            }

            return params;
        }

        /**
         * Only normalIconName and dimIconName are loaded here. This layout does not read the
         * active or alt icon names.
         */
        public void buildViews(int orientation, String resDir) {
            if (!Utils.isEmptyStr(VolumePopup.this.config.normalIconName)) {
                this.zeroIcon = DrawableLoader.createStateDrawable(
                        VolumePopup.this.config.resDir + VolumePopup.this.config.normalIconName,
                        VolumePopup.this.config.resDir + (VolumePopup.this.config.normalIconOverride != null ?
                                VolumePopup.this.config.normalIconOverride :
                                VolumePopup.this.config.normalIconName));
            }

            if (!Utils.isEmptyStr(VolumePopup.this.config.dimIconName)) {
                this.activeIcon = DrawableLoader.createStateDrawable(
                        VolumePopup.this.config.resDir + VolumePopup.this.config.dimIconName,
                        VolumePopup.this.config.resDir + (VolumePopup.this.config.dimIconOverride != null ?
                                VolumePopup.this.config.dimIconOverride :
                                VolumePopup.this.config.dimIconName));
            }

            boolean horizontal = orientation == 0;
            this.valueText = new TextView(this.getContext());
            this.valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, VolumePopup.this.config.textSize);
            this.valueText.setGravity(17);
            this.bar = new Bar(this.getContext(), resDir, VolumePopup.this.config.maxValue, orientation);
            if (!Utils.isEmptyStr(VolumePopup.this.config.barNormalName)) {
                this.bar.setNormalDrawable(DrawableLoader.loadBitmapDrawable(resDir + VolumePopup.this.config.barNormalName));
            }

            if (!Utils.isEmptyStr(VolumePopup.this.config.barProgressName)) {
                this.bar.setProgressDrawable(DrawableLoader.loadBitmapDrawable(resDir + VolumePopup.this.config.barProgressName));
            }

            if (!Utils.isEmptyStr(VolumePopup.this.config.barNodeName)) {
                this.bar.setNodeDrawable(DrawableLoader.loadBitmapDrawable(resDir + VolumePopup.this.config.barNodeName));
            }

            this.icon = new ImageView(this.getContext());
            // Horizontal: the bar is centered (17), and the icon and text sit at the left edge,
            // centered vertically (19). Vertical: the icon sits at the top, centered horizontally
            // (49), and the text sits at the top (48) with no horizontal centering.
            if (horizontal) {
                this.addView(this.bar, this.createLayoutParams(-2, -2, 17));
                this.addView(this.icon, this.createMarginParams(-2, -2, 19, VolumePopup.this.config.iconMargin.left,
                        VolumePopup.this.config.iconMargin.top, VolumePopup.this.config.iconMargin.right, VolumePopup.this.config.iconMargin.bottom));
                // width and height size the value text box. A negative config value falls back to
                // WRAP_CONTENT.
                this.addView(this.valueText, this.createMarginParams(
                        VolumePopup.this.config.width < 0 ? -2 : VolumePopup.this.config.width,
                        VolumePopup.this.config.height < 0 ? -2 : VolumePopup.this.config.height,
                        19, VolumePopup.this.config.textMargin.left,
                        VolumePopup.this.config.textMargin.top, VolumePopup.this.config.textMargin.right, VolumePopup.this.config.textMargin.bottom));
            } else {
                this.addView(this.bar, new LayoutParams(-2, -2, 17));
                this.addView(this.icon, this.createMarginParams(-2, -2, 49, VolumePopup.this.config.iconMargin.left,
                        VolumePopup.this.config.iconMargin.top, VolumePopup.this.config.iconMargin.right, VolumePopup.this.config.iconMargin.bottom));
                this.addView(this.valueText, this.createMarginParams(
                        VolumePopup.this.config.width < 0 ? -2 : VolumePopup.this.config.width,
                        VolumePopup.this.config.height < 0 ? -2 : VolumePopup.this.config.height,
                        48, VolumePopup.this.config.textMargin.left,
                        VolumePopup.this.config.textMargin.top, VolumePopup.this.config.textMargin.right, VolumePopup.this.config.textMargin.bottom));
            }

            this.icon.setOnClickListener(VolumePopup.this.config.clickListener);
            this.bar.setOnProgressListener(VolumePopup.this.config.progressListener);
        }
    }

    /**
     * Implemented by both content views, so that setLevel can update either one without knowing
     * its layout.
     */
    public interface LevelView {
        void setLevel(int level, boolean muted);
    }

    /**
     * Called with true after each showAtLocation call in the show runnable, and with false after
     * each dismissRunnable. A portrait show skipped because DataMain.showOnTop is off does not
     * call it.
     */
    public interface VisibilityListener {
        void onShowChanged(boolean showing);
    }

    /**
     * Consulted only by reloadConfig. getLabel's result becomes resDir, and getLevel's result
     * becomes textSize.
     */
    public interface ValueProvider {
        String getLabel(int idx, int vol);
        int getLevel();
    }
}
