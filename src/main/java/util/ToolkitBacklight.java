/*
 * Screen brightness helpers. applyBrightnessLevel chooses a bound set from sLamplet, sends the
 * matching black-screen mode, and maps sBrightLevel as a percentage onto that set's range. It then
 * hands the result to setScreenBrightness, which clamps it to 1..255 and applies it by the route
 * for the API level. shouldAdjustBrightness is a separate gate that callers can test first.
 * index4Down is a standalone linear search.
 */
package util;

import android.content.ContentResolver;
import android.provider.Settings;

import app.App;
import module.bt.DataBt;
import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;
import module.main.DataMain;
import module.main.HandlerMain;

public class ToolkitBacklight {
    /**
     * False while a protected or listed media package is on top, a call is active, mcu or acc is
     * off, or the screen-off flag is set.
     */
    public static boolean shouldAdjustBrightness() {
        String topPackage = JumpPage.topApp();
        if (ToolkitApp.isNaviApp(topPackage) || topPackage.equals("com.valdetra.video") || topPackage.equals("com.valdetra.av") || topPackage.equals(DataApp.sAppDvdPrefix) || DataBt.sPhoneWork != 0 || DataMain.sMcuOn == 0 || DataMain.sAccOn == 0 || DataMain.sBlackScreen == 1) {
            return false;
        }
        return true;
    }
    public static void applyBrightnessLevel() {
        int brightness_level = -1;

        // An sLamplet of 0 selects dayBrightnessMode with the A bounds. Any other value selects
        // nightBrightnessMode with the B bounds.
        if (DataMain.sLamplet == 0) {
            HandlerMain.blackScreenCmd(DataMain.dayBrightnessMode);

            // Linear map from scale onto [DataMain.nightMinA, DataMain.nightMaxA], rounded to nearest. Example: min 10,
            // max 250, scale 37 gives 10 + (240*37+50)/100 = 99. A scale of 100 gives max.
            brightness_level = DataMain.nightMinA + ((DataMain.nightMaxA - DataMain.nightMinA) * DataMain.sBrightLevel + 50) / 100;
        } else {
            HandlerMain.blackScreenCmd(DataMain.nightBrightnessMode);

            // The same rounded map as the other branch, over the B bounds.
            brightness_level = DataMain.nightMinB + ((DataMain.nightMaxB - DataMain.nightMinB) * DataMain.sBrightLevel + 50) / 100;
        }

        // The mapped value can lie outside 1..255 if the bounds do; setScreenBrightness clamps it.
        setScreenBrightness(brightness_level);
    }

    /**
     * Returns the index of the first element not less than value, or arr.length when every element
     * is smaller.
     */
    public static int index4Down(int[] arr, int value) {
        // Example: for {10, 20, 30}, a value of 25 returns 2, a value of 5 returns 0, and a value
        // of 40 returns 3. The scan stops at the first element that is not smaller.
        int len = arr.length;

        int i;
        for (i = 0; i < len && value > arr[i]; ++i);

        return i;
    }

    public static void setScreenBrightness(int brightness) {
        try {
            // A missing property reads as 16, which takes the oldest path.
            int sdk_version = Utils.getPropForInt("ro.build.version.sdk", 16);
            // Clamped to 1..255, so 0 becomes 1.
            int brightness_temp = Math.max(1, Math.min(brightness, 255));
            int current_brightness = brightness_temp;
            // Below 29 the PowerManager method is called, on 29 and 30 the DisplayManager one, and
            // from 31 the system setting is written.
            if (sdk_version < 31) {
                if (sdk_version < 29) {
                    Reflection.invokeObj("android.os.PowerManager", ObjApp.getPowerManager(),
                            "setBacklightBrightness", new Class[]{int.class}, new Object[]{brightness});
                } else {
                    Reflection.invokeObj("android.hardware.display.DisplayManager", ObjApp.getDisplayManager(),
                            "setTemporaryBrightness", new Class[]{int.class}, new Object[]{current_brightness});
                }
            } else {
                // Writing system settings requires the WRITE_SETTINGS permission.
                ContentResolver contentResolver = App.getInstance().getContentResolver();
                try {
                    // If reading the mode fails, only the mode switch is skipped; the brightness
                    // write below still runs.
                    int current_mode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
                    // Automatic mode is switched to manual so the stored brightness value drives
                    // the display.
                    if (current_mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    }
                } catch (Settings.SettingNotFoundException settingNotFoundException) {
                    settingNotFoundException.printStackTrace();
                }
                try {
                    // Writes only when the stored value differs. A missing setting reads as the
                    // target, so nothing is written then.
                    int brightnessValue = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness_temp);
                    if (brightnessValue != brightness_temp) {
                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, current_brightness);
                        return;
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        } catch (Exception e) {
            // Errors from the property read or the reflective calls are printed and otherwise
            // ignored.
            e.printStackTrace();
        }
    }
}
