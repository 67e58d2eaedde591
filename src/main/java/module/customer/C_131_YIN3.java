/*
 * Customer profile built on C_116_YIN that sets its own name and store flag, passes one package
 * name to ModuleSound.setupIgnoreApp after boot, and builds its own volume popup. The popup takes
 * its resource directory and text size from an anonymous value provider. It shows the source
 * volume and mute state held in DataSound and sends user input back through
 * HandlerSound.volSrcCmd. Each time the popup is shown it hooks a refresh onto the volume and mute
 * notifiers, and that refresh posts a level update to the UI handler. config9853 builds the popup
 * before handing over to the parent.
 */
package module.customer;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;

import app.ObjApp;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.ModuleSound;
import module.sound.HandlerSound;
import store.DataStore;
import util.HandlerUI;

import ui.Bar;
import ui.Popup;
import ui.VolumePopup;
import module.sound.DataSound;

/**
 * Profile "LSDD". It installs its own volume popup as the primary callback once the sound chip is
 * ready.
 */
public class C_131_YIN3 extends C_116_YIN {
    @Override
    void setupCustomerInfo() {
        super.setupCustomerInfo();
        DataCustomer.sCustomerName = "LSDD";
        DataStore.sCustomerStoreFlag = 305;
    }

    @Override
    public void bootReady() {
        // The parent's boot work runs to completion before the package is passed to the sound
        // module.
        super.bootReady();
        // Added after super's boot work. com.dudu.autoui is put on the ignored-app list.
        ModuleSound.getInstance().setupIgnoreApp("com.dudu.autoui");
    }

    /**
     * The old popup is detached from its provider before the new one is built. The new popup
     * becomes the primary callback only at the very end, after its provider, timeout and
     * visibility listener are in place.
     */
    public final void buildVolumeBar() {
        VolumePopup oldPopup;
        Popup sideBar = ((ObjApp)null).getUiVol();
        if (sideBar != null && sideBar instanceof VolumePopup) {
            oldPopup = (VolumePopup) sideBar;
            // The popup being replaced loses its resource provider before the new one takes its
            // place.
            oldPopup.setResourceProvider(null);
        }

        // level starts at 24, but getLabel sets it to 42. The builder calls getLabel before
        // getLevel, so the text size becomes 42. Swapping those builder calls would give 24.
        VolumePopup.ValueProvider valueProvider = new VolumePopup.ValueProvider() {
            public int level = 24;
            @Override
            public int getLevel() {
                return level;
            }

            @Override
            public String getLabel(int width, int height) {
                // The resource directory is always "ui/vol/dudu/2000/". Width and height are not
                // used.
                String path = "ui/vol/dudu/" + 2000 + "/";
                level = 42;
                return path;
            }
        };

        // Screens narrower than 1920 get text and icon left margins of 70 and 28. Wider ones get
        // 106 and 40. A -1 side is left unset.
        final VolumePopup volumePopup = new VolumePopup.Builder()
                .setResDir(valueProvider.getLabel(((ObjApp)null).getWidth(), ((ObjApp)null).getHeight()))
                .setGravity2(Gravity.TOP)
                .setOrientation2(1)
                .setBackgroundSuffix("bk.png")
                .setNormalIconName("mute.png")
                .setDimIconName("unmute.png")
                .setBarNormal("bar.png")
                .setBarProgress("bar_p.png")
                .setMaxValue(DataSound.sVolSrcMax)
                .setColors(new int[] {
                        Color.WHITE,
                        Color.RED
                })
                .setTextMargin(new Rect(((ObjApp)null).getWidth() < 1920 ? 70 : 106,-1,-1,-1))
                .setIconMargin(new Rect(((ObjApp)null).getWidth() < 1920 ? 28 : 40,-1,-1,-1))
                .setTextSize2(valueProvider.getLevel())
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A click sends key command -5.
                        HandlerSound.volSrcCmd(-5);
                    }
                })
                .setProgressListener(new Bar.ProgressListener() {
                    // Step increments and decrements are ignored; only onProgressChanged sends
                    // commands.
                    @Override
                    public void onProgressIncreased() {}

                    @Override
                    public void onProgressDecreased() {}

                    @Override
                    public void onProgressChanged(int progress, boolean fromUser) {
                        // Only user drags are forwarded. Levels pushed in by setLevel are not
                        // echoed back as key commands.
                        if (fromUser)
                            HandlerSound.volSrcCmd(progress);
                    }

                    @Override
                    public void onTouched() {
                        // A touch restarts the timeout of whichever popup is primary at that
                        // moment.
                        Popup sideBar2 = ((ObjApp)null).getUiVol();
                        if (sideBar2 != null && sideBar2 instanceof VolumePopup)
                            ((VolumePopup)sideBar2).resetTimeout();

                    }
                })
                .build();

        // The provider that supplied the builder's directory and text size is also attached to the
        // popup itself.
        volumePopup.setResourceProvider(valueProvider);
        // The popup times out after 3 seconds unless a touch resets it.
        volumePopup.setTimeoutSeconds(3);
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // DataSound is read when the task runs, so each refresh shows the latest volume.
                // Any mute value other than 1 is shown as unmuted.
                VolumePopup popup = volumePopup;
                if (popup != null)
                    popup.setLevel(DataSound.sVolSrc, (DataSound.sMuteSrc == 1));
            }
        };
        // The timers run this off the main thread, so the level update is posted to the main
        // handler.
        Runnable postRunnable = new Runnable() {
            @Override
            public void run() {
                HandlerUI.getInstance().post(task);
            }
        };

        // Hiding the popup does nothing here; only showing it registers the refresh.
        volumePopup.setVisibilityListener(new VolumePopup.VisibilityListener() {
            @Override
            public void onShowChanged(boolean isShow) {
                if (isShow) {
                    // Both timers run the same refresh 1 unit after the popup shows. The level is
                    // taken from channelCount, and loopIndex 1 is passed as true.
                    EventSound.NE_VOL_SRC.addNotify(postRunnable, 1);
                    EventSound.NE_MUTE_SRC.addNotify(postRunnable, 1);
                }
            }
        });

        ((ObjApp)null).setPrimaryCallback(volumePopup);
    }

    @Override
    protected void config9853() {
        // The bar is installed before super's sound-chip setup runs.
        buildVolumeBar();
        super.config9853();
    }

}
