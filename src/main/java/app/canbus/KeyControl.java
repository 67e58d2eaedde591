/*
 * Turns a key-status frame into momentary key presses. Only frames whose byte 3 is 8 are acted on,
 * and bytes 4 and 5 are tested bit by bit from byte 4 bit 7 down to byte 5 bit 1. Only the first
 * set bit found is handled per frame, as a press (0) followed at once by a release (1) of its
 * mapped key. The exception is byte 5 bit 7, which switches MCU power. On each ACC-on notification
 * startTask posts idleTask and sets countdown to 5.
 */
package app.canbus;

import app.canbus2.BusSender;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import app.ObjApp;
import util.Print;
import util.log.LogType;

public class KeyControl extends BaseModule {
    public int countdown = 0;
    /**
     * Registered for EventMain.NE_ACC_ON in onInit and removed in onRelease.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            BusSender.post(KeyControl.this.idleTask);
            KeyControl.this.countdown = 5;
        }
    };
    public Runnable idleTask = new Runnable() {
        @Override
        public void run() {
        }
    };

    @Override
    public void onInit() {
        EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.packageNames = null;
        moduleConfig.typeFlag = 0;
        moduleConfig.levelFlag = 0;
        moduleConfig.stateFlag = 0;
        moduleConfig.orderFlag = 0;
        moduleConfig.spareFlag = 0;
        moduleConfig.reserveFlag = 0;
        moduleConfig.orderFlag = 0;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        LogType logType = LogType.CANBUS;
        // Every frame is logged in hex before the byte 3 check, including frames that are then
        // ignored.
        ObjApp.getMsgView().log(logType, "222 = " + Print.hex(data, offset, length));
        if (data[offset + 3] != 8) {
            return;
        }
        // Each set bit is a key; press and release the mapped key
        if (((data[offset + 4] >> 7) & 1) == 1) {
            // Example: byte 4 = 0x90 sets bits 7 and 4; only bit 7 is acted on, so key 7 is
            // pressed and released and bit 4 is ignored for this frame.
            BusSender.sendKey(7, 0);
            BusSender.sendKey(7, 1);
        } else if (((data[offset + 4] >> 6) & 1) == 1) {
            BusSender.sendKey(8, 0);
            BusSender.sendKey(8, 1);
        } else if (((data[offset + 4] >> 5) & 1) == 1) {
            BusSender.sendKey(3, 0);
            BusSender.sendKey(3, 1);
        } else if (((data[offset + 4] >> 4) & 1) == 1) {
            BusSender.sendKey(4, 0);
            BusSender.sendKey(4, 1);
        } else if (((data[offset + 4] >> 3) & 1) == 1) {
            BusSender.sendKey(2, 0);
            BusSender.sendKey(2, 1);
        } else if (((data[offset + 4] >> 2) & 1) == 1) {
            BusSender.sendKey(12, 0);
            BusSender.sendKey(12, 1);
        } else if (((data[offset + 4] >> 1) & 1) == 1) {
            BusSender.sendKey(32, 0);
            BusSender.sendKey(32, 1);
        } else if (((data[offset + 4] >> 0) & 1) == 1) {
            BusSender.sendKey(33, 0);
            BusSender.sendKey(33, 1);
        } else if (((data[offset + 5] >> 7) & 1) == 1) {
            // This bit toggles MCU power against DataMain.sMcuOn instead of sending a key.
            int powerState = DataMain.sMcuOn;
            if (powerState != 0) {
                HandlerMain.mcuOnCmd(0);
            } else if (powerState == 0) {
                HandlerMain.mcuOnCmd(1);
            }
        } else if (((data[offset + 5] >> 6) & 1) == 1) {
            BusSender.sendKey(21, 0);
            BusSender.sendKey(21, 1);
        } else if (((data[offset + 5] >> 5) & 1) == 1) {
            BusSender.sendKey(16, 0);
            BusSender.sendKey(16, 1);
        } else if (((data[offset + 5] >> 4) & 1) == 1) {
            BusSender.sendKey(18, 0);
            BusSender.sendKey(18, 1);
        } else if (((data[offset + 5] >> 3) & 1) == 1) {
            // Bits 4 and 3 of byte 5 both map to key 18; bit 0 of byte 5 is not tested.
            BusSender.sendKey(18, 0);
            BusSender.sendKey(18, 1);
        } else if (((data[offset + 5] >> 2) & 1) == 1) {
            BusSender.sendKey(26, 0);
            BusSender.sendKey(26, 1);
        } else if (((data[offset + 5] >> 1) & 1) == 1) {
            BusSender.sendKey(25, 0);
            BusSender.sendKey(25, 1);
        }
    }

    @Override
    public void onRelease() {
        // Removing the ACC-on notification keeps startTask from posting idleTask after release.
        EventMain.NE_ACC_ON.removeNotify(this.startTask);
        BusSender.remove(this.idleTask);
    }
}
