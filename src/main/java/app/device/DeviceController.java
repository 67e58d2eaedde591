/*
 * Turns device commands into MCU writes and keeps the level and indicator state in DeviceState in
 * step. Commands from DeviceCallback.cmd arrive in handlePoint, selectOption, sendValue and
 * setPowered, and most of them end in ToolkitDev.writeMcu calls picked from fixed tables. setLevel
 * is the path that changes DeviceState.level here. It pushes the new level to registered callbacks
 * and then calls notifyChanged, which lets an optional listener take over before updateIndicators
 * enables or disables two apps. setMode swaps the Mode handler, stopping the old one before
 * starting the new one.
 */
package app.device;

import store.HandlerStore;
import chip.HandlerChip;
import app.DataApp;
import app.ToolkitApp;
import base.event.KeyEventNotify;
import com.valdetra.ipc.IModuleCallback;
import module.customer.CustomerBase;
import module.customer.DataCustomer;
import util.ModuleCallbackList;
import dev.ToolkitDev;

public class DeviceController {

    public static void setLevel(int newLevel) {
        // Nothing happens when the level is unchanged, so callbacks, indicators and the store
        // delay fire only on a real change. In input mode 1 the new level also goes to
        // HandlerStore.armStoreDelay together with 173.
        if (DeviceState.level != newLevel) {
            DeviceState.level = newLevel;
            ModuleCallbackList.update(DeviceState.slots, 1, newLevel);
            notifyChanged(null);
            if (DeviceState.inputMode == 1) {
                HandlerStore.armStoreDelay(173, newLevel);
            }
        }
    }

    public static void selectOption(int option) {
        // In input mode 0, options 0 to 3 become bytes 160 to 163 and other options are dropped.
        // In input mode 1 the option is taken as a level, and any other input mode ignores the
        // call.
        if (DeviceState.inputMode == 0) {
            switch (option) {
                case 0: ToolkitDev.writeMcu(1, 4, 160); break;
                case 1: ToolkitDev.writeMcu(1, 4, 161); break;
                case 2: ToolkitDev.writeMcu(1, 4, 162); break;
                case 3: ToolkitDev.writeMcu(1, 4, 163); break;
            }
        } else if (DeviceState.inputMode == 1) {
            setLevel(option);
        }
    }

    public static void setPowered(int on) {
        // Zero sends 0x76 and any other value sends 0x77; the raw value is then also dispatched as
        // key event 14.
        ToolkitDev.writeMcu(1, 0, on == 0 ? 0x76 : 0x77);
        KeyEventNotify.getInstance().dispatchHandler(14, on);
    }

    public static void sendPreset(int param) {
        // Maps indexes 0 to 16 to fixed third arguments of writeMcu(1, 5, ...); any other index
        // sends nothing.
        switch (param) {
            case 0:  ToolkitDev.writeMcu(1, 5, 80);  break;
            case 1:  ToolkitDev.writeMcu(1, 5, 112); break;
            case 2:  ToolkitDev.writeMcu(1, 5, 114); break;
            case 3:  ToolkitDev.writeMcu(1, 5, 144); break;
            case 4:  ToolkitDev.writeMcu(1, 5, 176); break;
            case 5:  ToolkitDev.writeMcu(1, 5, 224); break;
            case 6:  ToolkitDev.writeMcu(1, 5, 56);  break;
            case 7:  ToolkitDev.writeMcu(1, 5, 57);  break;
            case 8:  ToolkitDev.writeMcu(1, 5, 64);  break;
            case 9:  ToolkitDev.writeMcu(1, 5, 65);  break;
            case 10: ToolkitDev.writeMcu(1, 5, 66);  break;
            case 11: ToolkitDev.writeMcu(1, 5, 67);  break;
            case 12: ToolkitDev.writeMcu(1, 5, 68);  break;
            case 13: ToolkitDev.writeMcu(1, 5, 69);  break;
            case 14: ToolkitDev.writeMcu(1, 5, 70);  break;
            case 15: ToolkitDev.writeMcu(1, 5, 71);  break;
            case 16: ToolkitDev.writeMcu(1, 5, 72);  break;
        }
    }

    public static void sendAltPreset(int param) {
        // Uses the same bytes as sendPreset indexes 0 to 6 in a different order; for example,
        // index 0 sends 176 where sendPreset sends 80. Indexes above 6 send nothing.
        switch (param) {
            case 0: ToolkitDev.writeMcu(1, 5, 176); break;
            case 1: ToolkitDev.writeMcu(1, 5, 114); break;
            case 2: ToolkitDev.writeMcu(1, 5, 80);  break;
            case 3: ToolkitDev.writeMcu(1, 5, 224); break;
            case 4: ToolkitDev.writeMcu(1, 5, 144); break;
            case 5: ToolkitDev.writeMcu(1, 5, 112); break;
            case 6: ToolkitDev.writeMcu(1, 5, 56);  break;
        }
    }

    public static void handlePoint(int index, int paramA) {
        CustomerBase bc = DataCustomer.sCustomer;
        // A customer hook gets the first chance, and when it returns true no MCU write happens.
        if (bc != null && bc.onHandleDvrKey(index, paramA)) {
            return;
        }
        // The cases cascade: state 0 sends an option, a preset and an alternate preset, state 2
        // sends the last two, state 3 sends only the alternate, and any other state sends nothing.
        switch (DeviceState.state) {
            case 0:
                sendOption(index);
                // falls through
            case 2:
                sendPreset(index);
                // falls through
            case 3:
                sendAltPreset(index);
                break;
        }
    }

    /**
     * Synchronized so that concurrent calls cannot mix one caller's stop with another caller's
     * start. Only mode 1 gets ActiveMode; every other value gets a fresh IdleMode.
     */
    public static synchronized void setMode(int newMode) {
        if (DeviceState.mode == newMode) {
            return;
        }
        DeviceState.mode = newMode;
        // The old handler is stopped before its replacement is created and started.
        DeviceState.handler.stop();
        DeviceState.handler = (newMode != 1) ? new Mode.IdleMode() : new ActiveMode();
        DeviceState.handler.start();
    }

    public static void sendOption(int param) {
        // Indexes 0 to 6 are written unchanged; any other index sends nothing.
        switch (param) {
            case 0: ToolkitDev.writeMcu(1, 9, 0);  break;
            case 1: ToolkitDev.writeMcu(1, 9, 1);  break;
            case 2: ToolkitDev.writeMcu(1, 9, 2);  break;
            case 3: ToolkitDev.writeMcu(1, 9, 3);  break;
            case 4: ToolkitDev.writeMcu(1, 9, 4);  break;
            case 5: ToolkitDev.writeMcu(1, 9, 5);  break;
            case 6: ToolkitDev.writeMcu(1, 9, 6);  break;
        }
    }

    public static void sendValue(int device, int vback, int arg) {
        if (device == 0 || device == 2) {
            // Each argument's low 16 bits are split into a high and a low byte; for example, vback
            // 0x1234 gives 0x12 and then 0x34, and higher bits are dropped. Device 1 sends four
            // fixed 170 bytes instead, and other devices send nothing.
            ToolkitDev.writeMcu(230, vback >> 8 & 255, vback & 255, arg >> 8 & 255, arg & 255);
        } else if (device == 1) {
            ToolkitDev.writeMcu(230, 170, 170, 170, 170);
        }
    }

    public static void notifyChanged(IModuleCallback request) {
        // A listener that returns true consumes the change, and the indicator update is skipped.
        if (DeviceState.listener == null || !DeviceState.listener.onHandle(0, null, null, null, request)) {
            updateIndicators(request);
        }
    }

    public static void updateIndicators(IModuleCallback request) {
        // Level starts at -1 in DeviceState, so nothing is enabled or disabled until setLevel has
        // run.
        if (DeviceState.level == -1) {
            return;
        }

        boolean dvrVisible    = false;
        boolean exdvrVisible  = false;
        boolean camera3Active = HandlerChip.isSixCamera();

        // Both stay hidden while camera3Active is set
        if (!camera3Active) {
            // Level 1 enables the sAppDvrPrefix app, level 2 enables the sAppOutDvrPrefix app, and
            // level 3 enables both; any other level disables both.
            switch (DeviceState.level) {
                case 1: dvrVisible = true;  break;
                case 2: exdvrVisible = true; break;
                case 3: dvrVisible = true; exdvrVisible = true; break;
            }
        }

        // Both apps are written on every call, so a level change also switches off the app that is
        // no longer selected.
        ToolkitApp.appEnable(DataApp.sAppDvrPrefix,   dvrVisible   ? 1 : 0);
        ToolkitApp.appEnable(DataApp.sAppOutDvrPrefix, exdvrVisible ? 1 : 0);
    }
}
