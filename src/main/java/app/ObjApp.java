/*
 * init runs once with the Application. It looks up the system services, builds the overlay views,
 * adds an empty full-screen View with pass-through layout params, and then registers a rotation
 * watcher. That watcher dismisses the shown popups and rewrites the shared size Point and
 * layoutParams in place, so every holder of those objects sees the current values without asking
 * again. The getters return the fields as they are, and several return the same object under two
 * names.
 */
package app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.IRotationWatcher;
import android.view.IWindowManager;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;


import app.overlay.FlashTestView;
import app.overlay.HiddenView;
import ui.DebugView;
import app.overlay.TextOverlay;

import module.main.DataMain;

import util.JumpPage;
import util.Utils;
import util.ToolkitPlatform;

import qin.reflex.ReflexMethod;

import ui.Popup;
import ui.VolumePopup;

import java.lang.reflect.Method;

/**
 * Holds process-wide system services, overlay views and shared overlay state as static fields;
 * every field except size stays null until init runs, and only getAudioManager fills itself in on
 * demand.
 */
public class ObjApp {
    public static ActivityManager activityManager;
    public static FlashTestView mainStore;
    public static HiddenView settingsStore;
    public static PackageManager packageManager;
    public static IWindowManager windowManagerService;
    public static DisplayManager displayManager;
    public static ContentResolver contentResolver;
    public static Resources resources;
    public static PowerManager powerManager;
    public static WindowManager windowManager;
    public static AssetManager assets;
    public static View view;
    public static Handler handler;
    public static TextOverlay appStateStore;
    public static WindowManager.LayoutParams layoutParams;
    /**
     * One Point shared by reference: init and the rotation callback write into it, and getWidth
     * and getHeight read it, so it reads 0 by 0 before init.
     */
    public static Point size = new Point();
    public static DebugView sharedStore;
    public static WifiManager wifiManager;
    public static AudioManager audioManager;
    public static LocationManager locationManager;
    public static InputManager inputManager;
    /**
     * The rotation callback reads primaryCallback through getUiVol at each rotation, so the popup
     * set at that moment is the one that gets resized.
     */
    public static Popup primaryCallback;
    public static Popup secondaryCallback;

    /**
     * Order matters here: size must be read from the display before getWidth and getHeight feed
     * layoutParams, and watchRotation comes last so the rotation callback always finds
     * layoutParams set.
     */
    public static void init(Application application) {
        // Services are looked up by their string names and cast to the matching manager type.
        inputManager = (InputManager) application.getSystemService("input");
        // The four overlay views are built from the application context before any window is
        // added.
        mainStore = new FlashTestView(application);
        settingsStore = new HiddenView(application);
        sharedStore = new DebugView(application);
        appStateStore = new TextOverlay(application);
        assets = application.getAssets();
        resources = application.getResources();
        packageManager = application.getPackageManager();
        // Comes from WindowManagerGlobal rather than from the application, and is the object that
        // watchRotation calls into.
        windowManagerService = WindowManagerGlobal.getWindowManagerService();
        displayManager = (DisplayManager) application.getSystemService("display");
        activityManager = (ActivityManager) application.getSystemService("activity");
        windowManager = (WindowManager) application.getSystemService("window");
        audioManager = (AudioManager) application.getSystemService("audio");
        contentResolver = application.getContentResolver();
        wifiManager = (WifiManager) application.getSystemService("wifi");
        powerManager = (PowerManager) application.getSystemService("power");
        // A bare View with no content; the layoutParams built below belong to its window.
        view = new View(application);
        locationManager = (LocationManager) application.getSystemService("location");
        // Bound to the main looper, whatever thread calls init.
        handler = new Handler(Looper.getMainLooper());
        // On a 1024 by 600 display this sets size to (1024, 600), and the width and height below
        // copy those values.
        windowManager.getDefaultDisplay().getSize(size);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = getWidth();
        params.height = getHeight();
        // Format 1 is RGBA_8888; flags 56 make the overlay not focusable, not touchable and not
        // touch-modal, so input passes through to the windows below.
        params.format = 1;
        // Window type 2006 is used in portrait or when the panoramic package is not enabled; type
        // 2016 is used only in landscape with that package enabled.
        params.type = (ToolkitPlatform.isScreenPort() || !JumpPage.isInstalled(application, "com.valdetra.panoramic")) ? 2006 : 2016;
        params.flags = 56;
        layoutParams = params;
        // The params object added here is the same one kept in layoutParams, so the callback below
        // edits this very object.
        windowManager.addView(view, params);
        // The system property is read only when no player package is already set; when the
        // property is absent, the value becomes "".
        if (DataMain.sLastTopThirdPlayer == null || DataMain.sLastTopThirdPlayer.isEmpty()) {
            DataMain.sLastTopThirdPlayer = SystemProperties.get("persist.sys.syu.thirdplayer", "");
        }

        // This is a Binder callback, so it runs on a binder thread rather than on handler's main
        // looper.
        watchRotation(new IRotationWatcher.Stub() {
            @Override
            public void onRotationChanged(int rotation) {
                Log.e("Rotation", "onRotationChanged ------------>>  rotation: " + rotation);
                // Popups are cleared first; HandlerApp posts the dismissing itself to the UI
                // thread.
                HandlerApp.clearOverlays();
                // getSize2 returns the shared size object, so this refreshes size in place for
                // every holder of that Point.
                getWindowManager().getDefaultDisplay().getSize(ObjApp.getSize2());
                // layoutParams is updated in place, so anyone who kept the object from
                // getOverlayParams sees the new width and height.
                layoutParams.width = size.x;
                // After turning to a 600 by 1024 display, width becomes 600 and height becomes
                // 1024.
                layoutParams.height = size.y;
                // This local shadows the static field of the same name.
                Popup primaryCallback = ObjApp.getUiVol();
                // Only a VolumePopup registered as the primary callback is resized here; the
                // secondary callback and other popup types are left alone.
                if (primaryCallback instanceof VolumePopup) {
                    ((VolumePopup) primaryCallback).reloadConfig(size.x, size.y);
                }
                // Logs the size after every field has been updated.
                Log.e("Rotation", "onRotationChanged ------------>>  rotation: " + rotation +" w: "+size.x + " y:"+ size.y);

            }
        });
    }

    public static String platformSysPath() {
        // SDK 31 and above give "/odm", older ones "/oem"; if the property cannot be read, the
        // fallback of 16 also gives "/oem".
        return Utils.getPropForInt("ro.build.version.sdk", 16) >= 31 ? "/odm" : "/oem";
    }

    /**
     * Replaces the popup outright; the previous one is not told.
     */
    public static void setSecondaryCallback(Popup popup) {
        secondaryCallback = popup;
    }

    public static void setPrimaryCallback(Popup popup) {
        primaryCallback = popup;
    }

    /**
     * Returns the watcher's result, or -1 if reflection or the call throws.
     */
    public static int watchRotation(IRotationWatcher iRotationWatcher) {
        // A null result from the call throws when it is unboxed to int, and that also ends in the
        // catch below.
        try {
            // The parameter types come from the live window manager object, so the call matches
            // that class's declared signature; a null result makes the call below fail and return
            // -1.
            Class<?>[] findMethodParams = findMethodParams(ObjApp.getWindowManagerService().getClass(), "watchRotation");
            // from API 26 on, watchRotation takes a second int argument
            if (Build.VERSION.SDK_INT >= 26) {
                // The extra 0 is the display id of the default display.
                return (Integer) new ReflexMethod("watchRotation")
                        .target(windowManagerService)
                        .paramClasses(findMethodParams)
                        .params(iRotationWatcher, 0)
                        .call();
            } else {
                // Before API 26 the watcher is the only argument.
                return (Integer) new ReflexMethod("watchRotation")
                        .target(windowManagerService)
                        .paramClasses(findMethodParams)
                        .params(iRotationWatcher)
                        .call();
            }
        } catch (Exception e) {
            // init ignores the return value, so if registration fails here, size and layoutParams
            // keep their boot values.
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns the live Point rather than a copy, so a caller that changes it also changes what
     * getWidth and getHeight return.
     */
    public static Point getSize2() {
        return size;
    }

    public static WindowManager getWindowManager() {
        return windowManager;
    }

    /**
     * Null until init. The rotation callback changes this object in place rather than replacing
     * it.
     */
    public static WindowManager.LayoutParams getOverlayParams() {
        return layoutParams;
    }

    public static ActivityManager getActivityManager() {
        return activityManager;
    }

    public static AssetManager getAssets() {
        return assets;
    }

    public static AudioManager getAudioManager() {
        // Created on demand, so media key sending still works if it is called before init.
        if (audioManager == null) {
            // Uses the same "audio" service name as init, so both paths give the same manager
            // type.
            audioManager = (AudioManager) App.getInstance().getSystemService("audio");
        }
        return audioManager;
    }

    public static ContentResolver getContentResolver() {
        return contentResolver;
    }

    public static DisplayManager getDisplayManager() {
        return displayManager;
    }

    /**
     * Read at call time, so after a rotation it returns the new height.
     */
    public static int getHeight() {
        return size.y;
    }

    public static IWindowManager getWindowManagerService() {
        return windowManagerService;
    }

    public static TextOverlay getInfoView() {
        return appStateStore;
    }

    public static InputManager getInputManager() {
        return inputManager;
    }

    public static LocationManager getLocationManager() {
        return locationManager;
    }

    /**
     * Null until init has run.
     */
    public static Handler getMainHandler() {
        return handler;
    }

    /**
     * Searches only methods declared on cls itself, not inherited ones; with overloads the first
     * match wins, and null is returned when nothing matches.
     */
    public static Class<?>[] findMethodParams(Class<?> cls, String methodName) {
        // getDeclaredMethods also lists private methods and returns them in no set order, so which
        // overload comes first is not fixed.
        for (Method method : cls.getDeclaredMethods()) {
            if (methodName.equals(method.getName())) {
                return method.getParameterTypes();
            }
        }
        return null;
    }


    /**
     * Returns sharedStore, the DebugView built in init, not the settingsStore field.
     */
    public static DebugView getMsgView() {
        return sharedStore;
    }

    public static PackageManager getPackageManager() {
        return packageManager;
    }

    public static PowerManager getPowerManager() {
        return powerManager;
    }

    public static View getView() {
        return view;
    }

    /**
     * Same object as getOverlayParams.
     */
    public static WindowManager.LayoutParams getOverlayLayoutParams() {
        return layoutParams;
    }

    public static Popup getSecondaryCallback() {
        return secondaryCallback;
    }

    /**
     * Returns primaryCallback, the popup set by setPrimaryCallback.
     */
    public static Popup getUiVol() {
        return primaryCallback;
    }

    /**
     * Read at call time from size, like getHeight.
     */
    public static int getWidth() {
        return size.x;
    }

    public static WifiManager getWifiManager() {
        return wifiManager;
    }

    /**
     * Same object as getWindowManager.
     */
    public static WindowManager getWindowManagerInstance() {
        return windowManager;
    }

    public static FlashTestView getMainStore() {
        return mainStore;
    }
}
