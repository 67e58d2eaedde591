/*
 * Decodes two frame kinds, chosen by the second byte. Type 1 sends temperatures, a capped level
 * and single-bit flags out as numbered parameters, and type 2 turns mode codes into key states
 * through codeTable. It also keeps one on/off value, set through cmd 0, persisted in mSph under
 * key 1 and mirrored as parameter 98. onInit queues refreshTask, restores that value and
 * subscribes pollTask to NE_BACKCAR; onRelease undoes all three.
 */
package app.canbus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;

import app.canbus2.CanbusKeys;
import module.canbus.analysis.TypeTemperture;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.main.EventMain;
import module.main.DataMain;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class TempSettingModule extends BaseModule {
    /**
     * Column 0 is a mode byte and column 1 the key code; mode 0 has no row and acts as the
     * release.
     */
    public int[][] codeTable = {new int[]{16, 12}, new int[]{17, 2}, new int[]{18, 4}, new int[]{19, 3}, new int[]{20, 7}, new int[]{21, 8}, new int[]{22, 18}, new int[]{23, 26}};
    /**
     * Queued on init only when CanBusState is enabled; removed again in onRelease.
     */
    public Runnable refreshTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            ToolkitDev.writeMcu(227, 3, 8);
        }
    };
    /**
     * Persists the on/off value under key 1; addTick and removeTick bracket its use between onInit
     * and onRelease.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public Runnable pollTask = new Runnable() {
        // Set while DataMain.sHostBackcar is 1, so the camera is refreshed once, when busy ends.
        public boolean wasActive = false;

        @Override // java.lang.Runnable
        public void run() {
            // Nothing happens while the value is 0, and wasActive is not updated then either.
            if (TempSettingModule.this.currentValue != 0) {
                if (DataMain.sHostBackcar == 1) {
                    this.wasActive = true;
                    TempSettingModule tempSettingModule = TempSettingModule.this;
                    // Drops any pending what-0 camera-refresh message.
                    tempSettingModule.clearMessages();
                } else {
                    if (this.wasActive) {
                        CanbusFactory.refreshRightCamera();
                    }
                    this.wasActive = false;
                }
            }
        }
    };
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                CanbusFactory.refreshRightCamera();
            }
        }
    };
    public int currentValue = 0;
    public int modeValue = 0;
    /**
     * Row of the pending key, or 255 when none is pending.
     */
    public int selectedIndex = 255;

    @Override // app.canbus.BaseModule
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.sortOrder = 0;
        this.settings.autoStart = 1;
        this.settings.repeatable = 1;
        this.settings.resetOnBoot = 0;
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(this.refreshTask);
        }
        this.mSph.addTick();
        // Restores the saved value; because it equals what is stored, setCurrentValue only resends
        // parameter 98 and writes nothing back.
        setCurrentValue(this.mSph.get(1, 0));
        EventMain.NE_BACKCAR.addNotify(this.pollTask, 1);
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback callback, int type, int mask) {
        // Types 0 to 98 get their current slot value pushed at once; other types are ignored, and
        // so is the mask.
        if (type >= 0 && type < 99) {
            ModuleCallbackList.update(callback, type, CanBusState.slotValues[type]);
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int command, int[] values, float[] floats, String[] strings) {
        return null;
    }

    @Override // app.canbus.BaseModule
    public void cmd(int command, int[] values, float[] floats, String[] strings) {
        switch (command) {
            case 0:
                if (values != null && values.length > 0) {
                    // Any non-zero value is stored as 1; a null or empty array is ignored.
                    if (values[0] != 0) {
                        setCurrentValue(1);
                        return;
                    } else {
                        setCurrentValue(0);
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset + 1]) {
            case 1:
                int temp1 = data[offset + 2] & 255;
                int temp2 = data[offset + 3] & 255;
                // When the property is true, bytes 2 and 3 swap, so parameters 27 and 28 trade
                // sources.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp1 = data[offset + 3] & 255;
                    temp2 = data[offset + 2] & 255;
                }
                // 0, 254 and 255 are sent as -2, -1 and -3; any other byte is sent unchanged, so
                // 40 is sent as 40.
                switch (temp1) {
                    case 0:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 254:
                        CanbusFactory.sendParam(27, -1);
                        break;
                    case 255:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(27, temp1);
                        break;
                }
                switch (temp2) {
                    case 0:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    case 254:
                        CanbusFactory.sendParam(28, -1);
                        break;
                    case 255:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(28, temp2);
                        break;
                }
                // The level is capped at 7.
                int level = data[offset + 4] & 255;
                // Example: a byte of 9 sends 7.
                CanbusFactory.sendParam(21, level > 7 ? 7 : level);
                byte flags = data[offset + 5];
                // Each flag parameter gets one bit of byte 5, as 0 or 1; bits 6 and 7 are not
                // used.
                CanbusFactory.sendParam(19, (flags >> 4) & 1);
                CanbusFactory.sendParam(20, (flags >> 5) & 1);
                CanbusFactory.sendParam(16, (flags >> 2) & 1);
                CanbusFactory.sendParam(65, (flags >> 3) & 1);
                CanbusFactory.sendParam(12, (flags >> 1) & 1);
                CanbusFactory.sendParam(11, (flags >> 0) & 1);
                byte moreFlags = data[offset + 6];
                // Bit 7 of the signed byte still reads correctly, because the shift sign-extends
                // and & 1 keeps only the lowest bit.
                CanbusFactory.sendParam(13, (moreFlags >> 7) & 1);
                CanbusFactory.sendParam(10, (moreFlags >> 4) & 1);
                CanbusFactory.sendParam(14, (moreFlags >> 6) & 1);
                CanbusFactory.sendParam(55, (moreFlags >> 5) & 1);
                if (CanBusState.isEnabled()) {
                    TypeTemperture.temperture4(data[offset + 7]);
                }
                return;
            case 2:
                if (!CanBusState.isEnabled()) {
                    return;
                }
                this.modeValue = data[offset + 2] & 255;
                int i = 0;
                // If no row matches, i ends equal to the table length, which the check below uses
                // to skip the key.
                while (true) {
                    if (i >= this.codeTable.length) {
                        break;
                    }
                    if (this.modeValue != this.codeTable[i][0]) {
                        i++;
                    } else {
                        if (this.modeValue != 0) {
                            this.selectedIndex = i;
                        }
                        break;
                    }
                }
                // A non-zero mode sets its own row's key to 0 at once; a zero mode sets the
                // remembered key to 1 and clears it. Example: mode 19 sets key 3 to 0 and stores
                // row 3, and a following mode 0 sets key 3 to 1.
                if (this.modeValue != 0) {
                    if (i < this.codeTable.length) {
                        CanbusKeys.setKeyState(this.codeTable[i][1], 0);
                    }
                    return;
                }
                if (this.selectedIndex < this.codeTable.length && this.selectedIndex != 255) {
                    CanbusKeys.setKeyState(this.codeTable[this.selectedIndex][1], 1);
                }
                this.selectedIndex = 255;
                return;
            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        // Undoes the three registrations made in onInit.
        CanbusFactory.removeFromQueueJ(this.refreshTask);
        this.mSph.removeTick();
        EventMain.NE_BACKCAR.removeNotify(this.pollTask);
    }

    /**
     * Sends parameter 98 on every call, but writes mSph, through a delayed put, only when the
     * stored value differs.
     */
    public final void setCurrentValue(int value) {
        this.currentValue = value;
        CanbusFactory.sendParam(98, value);
        if (this.mSph.get(1, 0) != this.currentValue) {
            this.mSph.putDelay(1, this.currentValue);
        }
    }

    public final void clearMessages() {
        this.uiHandler.removeMessages(0);
    }
}
