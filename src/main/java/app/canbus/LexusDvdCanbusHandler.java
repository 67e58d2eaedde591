/*
 * Decodes MCU frames for another CAN bus profile into parameter updates, key events, outside
 * temperature, radar, door and steering data, and activity launches. It also turns UI commands
 * from cmd into MCU writes. parseFrame branches on the first frame byte, and several branches act
 * only when DataCanbus.sCanbusId is 58. onInit ties CommandPackets.repeatStartTask to ACC-on and
 * sourceRunnable to app-id changes, then applies settings and sends a setup frame for profile 19
 * or 58. onRelease removes both subscriptions and cancels the repeat task. Button frames share
 * receivedValue and matchedRow, status frames keep lastStatus so their one-off actions fire only
 * on change, and sourceRunnable tracks the previous app id in lastSource.
 */
package app.canbus;

import module.canbus.DataCanbus;
import android.content.Intent;
import android.os.SystemClock;
import android.os.SystemProperties;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.ModuleCallbackList;
import dev.ToolkitDev;

public class LexusDvdCanbusHandler extends BaseModule {
    public int receivedValue;
    /**
     * Row of indexTable remembered from the last matched button. A release frame in type 32 uses
     * it. It is 0 until the first match.
     */
    public int matchedRow;
    /**
     * Rows of {button code, key code}. Type 17 and type 32 frames both search these six rows.
     */
    public int[][] indexTable;
    /**
     * Status byte of the previous type 28 frame. The callbacks and the activity launch run only
     * when the status differs from this value.
     */
    public int lastStatus;
    public byte pendingMode;

    /**
     * Runs on each app-id notification. When the id changes and the previous id was 0x0D, a fixed
     * zero-payload 0xCA command is sent before the new id is stored. So 13 → 5 sends it, while 5 →
     * 13 does not.
     */
    class SourceRunnable implements Runnable {
        @Override  // java.lang.Runnable
        public void run() {
            if(DataMain.sAppId != lastSource) {
                if(lastSource == 0x0D) {
                    ToolkitDev.writeMcu(227, 0xCA, 8, 0, 0, 0, 0, 0, 0, 0, 0);
                }
                lastSource = DataMain.sAppId;
            }
        }
    }

    /**
     * Previous app id seen by sourceRunnable. It starts at 0.
     */
    public int lastSource;
    public Runnable sourceRunnable;
    public LexusDvdCanbusHandler() {
        super();
        this.receivedValue = 0;
        this.indexTable = new int[][]{{7, 2}, {8, 13}, {9, 18}, {10, 26}, {19, 3}, {20, 4}};
        this.lastStatus = 0;
        this.pendingMode = 5;
        this.lastSource = 0;
        this.sourceRunnable = new SourceRunnable();
    }

    /**
     * Ids 0, 1, 3 and 4 forward dataInt[0] and dataInt[1] under different MCU commands, so dataInt
     * needs at least two entries. Id 5 sends dataInt[0] in an 8-byte payload. Unknown ids do
     * nothing.
     */
    @Override
    public void cmd(int id, int[] dataInt, float[] dataFloat, String[] dataStr) {
        switch(id) {
            case 0:
                ToolkitDev.writeMcu(227, 0x71, 2, dataInt[0], dataInt[1]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 116, 2, dataInt[0], dataInt[1]);
                return;
            case 2:
                JumpPage.canbusUp();
                return;
            case 3:
                ToolkitDev.writeMcu(227, 138, 2,
                        dataInt[0], dataInt[1]);
                return;
            case 4:
                ToolkitDev.writeMcu(227, 0x84, 2,
                        dataInt[0], dataInt[1]);
                return;
            case 5:
                ToolkitDev.writeMcu(227, 0xCA, 8, dataInt[0], 0, 0, 0, 0,
                        0, 0, 0);
                return;
            case 6:
                startCarUiActivity("com.valdetra.carui.ActivityDJ_LexusDVD_ES_H");
            default:
                return;
        }
    }

    @Override
    public void onInit() {
        // The subscriptions are made first, so they are in place whatever profile is selected.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        EventMain.NE_APP_ID.addNotify(this.sourceRunnable, 1);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.initialState = 0;
        this.settings.enabled = 1;
        this.settings.visible = 1;
        this.settings.keyMode = 0;
        this.settings.timeSync = 0;
        // Profiles 19 and 58 differ only in extendedMode and in two bytes of the setup frame. Any
        // other id keeps the defaults set above and sends no setup frame.
        switch(DataCanbus.sCanbusId) {
            case 19:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.initialState = 0;
                this.settings.enabled = 1;
                this.settings.visible = 1;
                this.settings.autoLaunch = 1;
                this.settings.extendedMode = 0;
                this.settings.keyMode = 0;
                this.settings.timeSync = 0;
                ToolkitDev.writeMcu(227, 0x72,
                        9, 3, 7, 1, 1, 3, 243, 227, 251, 251);
                break;
            case 58:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.initialState = 0;
                this.settings.enabled = 1;
                this.settings.visible = 1;
                this.settings.autoLaunch = 1;
                this.settings.extendedMode = 1;
                this.settings.keyMode = 0;
                this.settings.timeSync = 0;
                ToolkitDev.writeMcu(227,
                        0x72, 9, 3, 7, 2, 1, 3, 243, 227, 247, 251);
                break;
        }
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        EventMain.NE_APP_ID.removeNotify(this.sourceRunnable);
        CanbusKeys.cancelTask(CommandPackets.repeatTask);
    }

    @Override
    public void register(IModuleCallback request, int mask, int extra) {
        // Masks 0 to 0x89 are answered with the current DataCanbus.DATA entry, and any other mask
        // is ignored.
        if(mask >= 0 && mask < 0x8A) {
            ModuleCallbackList.update(request, mask, DataCanbus.DATA[mask]);
            return;
        }
    }

    @Override
    public ModuleObject get(int id, int[] dataInt, float[] dataFloat, String[] dataStr) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        boolean isNegative = false;
        // Unlike the frame layout read by the other handler, the frame type here is the byte at
        // offset itself.
        switch(data[offset]) {
            case 16: {
                // Each byte pair is read as a big-endian unsigned 16-bit value: 0x12,0x34 gives
                // 4660. The last one is sent wrapped in an array.
                CanbusUtil.sendParam(0x64, ((data[offset + 3] << 8) & 65280 | data[offset + 4] & 255) & 65535);
                CanbusUtil.sendParam(0x65, (data[offset + 5] << 8 & 65280 | data[offset + 6] & 255) & 65535);
                CanbusUtil.sendParam(0x66, (data[offset + 7] << 8 & 65280 | data[offset + 8] & 255) & 65535);
                CanbusUtil.sendParam(0x67, (data[offset + 9] << 8 & 65280 | data[offset + 10] & 255) & 65535);
                CanbusUtil.sendParam(0x68, (data[offset + 11] << 8 & 65280 | data[offset + 12] & 255) & 65535);
                CanbusUtil.sendParam(0x69, new int[]{(data[offset + 13] << 8 & 65280 | data[offset + 14] & 255) & 65535});
                return;
            }
            case 17: {
                // Only a state byte of 1 acts here. A configuration orientation of 1 (portrait in
                // the Android Configuration constants) also stops processing.
                if(data[offset + 3] != 1) {
                    return;
                }

                if(App.getInstance().getResources().getConfiguration().orientation == 1) {
                    return;
                }

                // Codes 4, 5 and 7 open an activity and return before the key lookup.
                if(data[offset + 2] == 4) {
                    this.startCanbusActivity("com.valdetra.carinfo.daojun.lexus.djLexusRadio");
                    return;
                }

                if(data[offset + 2] == 5) {
                    this.startCanbusActivity("com.valdetra.carinfo.daojun.lexus.djLexusRadio");
                    return;
                }

                if(data[offset + 2] == 7) {
                    this.startCanbusActivity("com.valdetra.carinfo.daojun.lexus.djLexusCd");
                    return;
                }


                int appActivityState = data[offset + 2];
                int data4 = data[offset + 3];
                this.receivedValue = appActivityState & 255;
                int matchIndex = 0;
                while(matchIndex < this.indexTable.length) {
                    if(this.receivedValue != this.indexTable[matchIndex][0]) {
                        ++matchIndex;
                        continue;
                    }

                    if(this.receivedValue == 0) {
                        break;
                    }

                    this.matchedRow = matchIndex;
                    break;
                }

                // A matched code sends a press (0) and a release (1) at once, since this frame
                // type has no separate release.
                if(matchIndex < this.indexTable.length) {
                    CanbusKeys.sendKey(this.indexTable[matchIndex][1], 0);
                    CanbusKeys.sendKey(this.indexTable[matchIndex][1], 1);
                }

                // Codes above 3 also pulse the code itself to the MCU. For example, code 9 sends
                // key 18 down and up, then pulses 9. pulseCommand blocks for 100 ms.
                if(data[offset + 2] > 3) {
                    pulseCommand(data[offset + 2]);

                }
                return;
            }
            case 18: {
                if(DataCanbus.sCanbusId != 58) {
                    return;
                }

                CanbusUtil.sendParam(0x7e, data[offset + 2] & 255);
                CanbusUtil.sendParam(0x7f, data[offset + 3] & 255);
                CanbusUtil.sendParam(0x80, data[offset + 4] & 255);
                CanbusUtil.sendParam(0x81, data[offset + 5] & 255);
                CanbusUtil.sendParam(0x82, data[offset + 6] & 255);
                CanbusUtil.sendParam(0x83, data[offset + 7] & 255);
                return;
            }
            case 26: {
                // A byte with the high bit set is negated by hand as 256 minus the value. For
                // example, 0xF6 gives 10, which is negative, so tempOut receives 1000 - 100 = 900.
                // 0x14 gives 1000 + 200 = 1200.
                int airCondDriverTemp = data[offset + 3] & 0xFF;

                // The value is a signed byte: convert negative values to their magnitude
                if((data[offset + 3] & 0x80) != 0) {
                    airCondDriverTemp = 0xFF - airCondDriverTemp + 1;
                    isNegative = true;
                }
                HandlerMain.tempOut(isNegative ? 1000 - airCondDriverTemp * 10 : airCondDriverTemp * 10 + 1000);
                return;
            }
            case 28: {
                int status = data[offset + 2];
                int field3 = data[offset + 3];
                int field4 = data[offset + 4];
                int field5 = data[offset + 5];
                int field6 = data[offset + 6];
                int flags = data[offset + 7];
                int field8 = data[offset + 8];
                int field9 = data[offset + 9];
                // Callbacks 0x7D and 0x7C get {1}, or the activity opens, once per status change
                // and not on every frame.
                if(this.lastStatus != status) {
                    this.lastStatus = status;
                    if(status == 1) {
                        ModuleCallbackList.update(DataCanbus.MCLS, 0x7D, new int[]{1}, null, null);
                    }
                    else if(status == 2) {
                        ModuleCallbackList.update(DataCanbus.MCLS, 0x7C, new int[]{1}, null, null);
                    }
                    else if(status == 11) {
                        startCarUiActivity("com.valdetra.carui.ActivityDJ_LexusDVD_ES_H");
                    }

                }

                // Status 1 sends three extra parameters and then continues to the shared block.
                // Statuses 2 and 17 go straight to the shared block. Any other status stops after
                // the change handling.
                if(status == 1) {
                    CanbusUtil.sendParam(0x62, field4 & 0xFF);
                    CanbusUtil.sendParam(0x6a, field8 & 0xFF);
                    CanbusUtil.sendParam(0x63, (field5 << 8 & 0xFF00 | field6 & 0xFF) & 0xFFFF);
                }
                else if(status != 2 && status != 17) {
                    return;
                }

                CanbusUtil.sendParam(0x6b, field4 & 255);
                CanbusUtil.sendParam(0x6c, field5 & 255);
                CanbusUtil.sendParam(0x6d, field6 & 255);
                CanbusUtil.sendParam(110, flags >> 0 & 1);
                CanbusUtil.sendParam(0x6F, flags >> 1 & 1);
                CanbusUtil.sendParam(0x7B, flags >> 2 & 1);
                CanbusUtil.sendParam(0x70, flags >> 4 & 1);
                CanbusUtil.sendParam(0x71, flags >> 5 & 1);
                CanbusUtil.sendParam(0x72, field8 & 0xFF);
                CanbusUtil.sendParam(0x73, field9 & 0xFF);
                return;
            }
            case 29: {
                if(DataCanbus.sCanbusId != 58) {
                    return;
                }

                // Each raw byte goes through encodeTurboMode. Byte 2 feeds both left sensors and
                // byte 5 both right sensors. In the rear frame, byte 3 feeds both middle sensors.
                HandlerMain.radarFl(CommandPackets.encodeTurboMode(data[offset + 2]));
                HandlerMain.radarFml(CommandPackets.encodeTurboMode(data[offset + 2]));
                HandlerMain.radarFmr(CommandPackets.encodeTurboMode(data[offset + 5]));
                HandlerMain.radarFr(CommandPackets.encodeTurboMode(data[offset + 5]));
                return;
            }
            case 30: {
                if(DataCanbus.sCanbusId != 58) {
                    return;
                }

                HandlerMain.radarRl(CommandPackets.encodeTurboMode(data[offset + 2]));
                HandlerMain.radarRml(CommandPackets.encodeTurboMode(data[offset + 3]));
                HandlerMain.radarRmr(CommandPackets.encodeTurboMode(data[offset + 3]));
                HandlerMain.radarRr(CommandPackets.encodeTurboMode(data[offset + 5]));
                return;
            }
            case 36: {
                if(DataCanbus.sCanbusId != 58) {
                    return;
                }

                int doorBits = data[offset + 2] & 255;
                // When the driver sits on the right, bits 6 and 7 swap between parameters 1 and 2,
                // so each value follows the side as seen by the driver.
                if(DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.sendParam(1, doorBits >> 6 & 1);
                    CanbusUtil.sendParam(2, doorBits >> 7 & 1);
                }
                else {
                    CanbusUtil.sendParam(2, doorBits >> 6 & 1);
                    CanbusUtil.sendParam(1, doorBits >> 7 & 1);
                }

                CanbusUtil.sendParam(3, doorBits >> 4 & 1);
                CanbusUtil.sendParam(4, doorBits >> 5 & 1);
                CanbusUtil.sendParam(5, doorBits >> 3 & 1);
                return;
            }
            case (byte) 0x28: {
                int statusFlags = data[offset + 2];
                int modeFlags = data[offset + 3];
                int leftTemp = data[offset + 4];
                int rightTemp = data[offset + 5];
                byte extraFlags = data[offset + 6];
                // Each parameter receives a single bit as 0 or 1, and the low nibble of modeFlags
                // is sent as 0x15.
                CanbusUtil.sendParam(10, statusFlags >> 7 & 1);
                CanbusUtil.sendParam(11, statusFlags >> 6 & 1);
                CanbusUtil.sendParam(12, statusFlags >> 5 & 1);
                CanbusUtil.sendParam(13, statusFlags >> 4 & 1);
                CanbusUtil.sendParam(14, statusFlags >> 2 & 1);
                CanbusUtil.sendParam(0x41, statusFlags >> 1 & 1);
                CanbusUtil.sendParam(0x26, statusFlags >> 0 & 1);
                CanbusUtil.sendParam(18, modeFlags >> 7 & 1);
                CanbusUtil.sendParam(19, modeFlags >> 6 & 1);
                CanbusUtil.sendParam(20, modeFlags >> 5 & 1);
                CanbusUtil.sendParam(0x10, extraFlags >> 6 & 1);
                CanbusUtil.sendParam(0x43, extraFlags >> 2 & 1);
                CanbusUtil.sendParam(0x4b, extraFlags >> 1 & 1);
                CanbusUtil.sendParam(0x15, modeFlags & 15);
                // When the persisted reverse-temperature property is true, the left and right
                // bytes are swapped before the mapping.
                boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                if(reverseTemp) {
                    leftTemp = data[offset + 5] & 255;
                    rightTemp = data[offset + 4] & 255;
                }
                int leftValue = leftTemp & 255;
                int rightValue = rightTemp & 255;

                // A raw 0 maps to -2 and a raw 31 maps to -3. Any other value is sent as the
                // unsigned byte.
                if(leftTemp == 0) {
                    CanbusUtil.sendParam(0x1b, -2);
                }
                else if(leftTemp == 31) {
                    CanbusUtil.sendParam(0x1b, -3);
                }
                else {
                    CanbusUtil.sendParam(0x1b, leftValue);
                }

                if(rightTemp == 0) {
                    CanbusUtil.sendParam(0x1c, -2);
                }
                else if(rightTemp == 31) {
                    CanbusUtil.sendParam(0x1c, -3);
                }
                else {
                    CanbusUtil.sendParam(0x1c, rightValue);
                }

                return;
            }
            case (byte) 0x29: {
                if(DataCanbus.sCanbusId != 58) {
                    return;
                }
                // Passes byte 2, the low 3 bits of byte 3 and bit 3 of byte 3, along with the
                // fixed value 380.
                CanbusUtil.sendSteerAngleRaw(data[offset + 2], data[offset + 3]
                        & 0x7 , (data[offset + 3] >>3) & 1, 380);

                return;
            }
            // State 1 presses the matched key, and state 0 releases the key in matchedRow. For
            // example, 8,1 sends sendKey(13,0) and then 8,0 sends sendKey(13,1). A release
            // carrying an unknown code leaves matchIndex at 6 and still releases the remembered
            // row.
            case 32: {
                int keyCode = data[offset + 2];
                int keyState = data[offset + 3];
                this.receivedValue = keyCode & 255;
                int matchIndex = 0;
                while(matchIndex < this.indexTable.length) {
                    if(this.receivedValue != this.indexTable[matchIndex][0]) {
                        ++matchIndex;
                        continue;
                    }
                    else if(this.receivedValue == 0) {

                    }
                    else {
                        this.matchedRow = matchIndex;
                    }

                    break;
                }

                int keyAction = keyState & 255;
                if(keyAction == 1) {
                    if(matchIndex < this.indexTable.length) {
                        CanbusKeys.sendKey(this.indexTable[matchIndex][1], 0);
                        return;
                    }
                    return;
                }

                if(keyAction == 0) {
                    if(matchIndex <= this.indexTable.length) {
                        CanbusKeys.sendKey(this.indexTable[this.matchedRow][1], 1);
                        return;
                    }
                    return;
                }

                return;
            }
            case (byte) 0x31: {
                byte data2 = data[offset + 2];
                byte volume = data[offset + 3];
                byte bass = data[offset + 4];
                byte treble = data[offset + 5];
                // The high and low nibbles of each byte become separate parameters. Masking with
                // 15 after the shift keeps 0 to 15 even for negative bytes. Byte 5 is sent whole.
                CanbusUtil.sendParam(0x78, data2 >> 4 & 15);
                CanbusUtil.sendParam(0x79, data2 >> 0 & 15);
                CanbusUtil.sendParam(0x75, volume >> 4 & 15);
                CanbusUtil.sendParam(0x77, volume >> 0 & 15);
                CanbusUtil.sendParam(0x76, bass >> 4 & 15);
                CanbusUtil.sendParam(0x74, bass >> 0 & 15);
                CanbusUtil.sendParam(0x7a, treble >> 0 & 255);
                return;
            }
            case 48: {
                // Every byte after the first two is decoded with the platform default charset into
                // the display name.
                CanbusUtil.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            }
        }
    }

    /**
     * Sends the command with state 1 and then with state 0 after a 100 ms sleep, blocking the
     * calling thread in between.
     */
    public final void pulseCommand(byte command) {
        ToolkitDev.writeMcu(227, 116, 2, command, 1);
        SystemClock.sleep(100);
        ToolkitDev.writeMcu(227, 116, 2, command, 0);
    }

    /**
     * Builds an explicit intent for a class in the canbus package and starts it from the
     * application instance.
     */
    public final void startCanbusActivity(String className) {
        Intent intent = new Intent();
        intent.setClassName("com.valdetra.canbus", className);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setFlags(274857984);
        App.getInstance().startActivity(intent);
    }

    /**
     * Same as startCanbusActivity, except the target class lives in the carui package.
     */
    public final void startCarUiActivity(String className) {
        Intent intent = new Intent();
        intent.setClassName("com.valdetra.carui", className);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setFlags(274857984);
        App.getInstance().startActivity(intent);
    }
}
