/*
 * Decodes frames from the car bus into numbered value and text slots through CanbusUtil, turns
 * reported button channels into key presses and releases, and forwards setting commands to the
 * MCU. parseFrame picks a decoder by the byte after offset. register sends one stored slot to a
 * callback, and cmd writes command 0x3D to the MCU. onInit hooks resetTask to the ACC-on event;
 * resetTask posts tickTask, which sends a short run of MCU writes that depend on
 * DataCanbus.sCanbusId_H. onRelease undoes both. The fields channel, lastChannelIndex and
 * sourceMode carry state from one frame to the next, so a release can match its press and a source
 * change can be told from a repeat.
 */
package app.canbus;

import module.canbus.DataCanbus;
import dev.ToolkitDev;
import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import util.ModuleCallbackList;

public class TianlaiCanbusModule extends BaseModule {
    /**
     * Raw channel byte from the latest 0x11 frame, masked to 0..255; it starts at 0xFF, which no
     * channelMap row matches.
     */
    public int channel = 0xFF;
    // Pairs of {channel reported by the car, key code sent for it}
    public int[][] channelMap = {{1, 7}, {2, 8}, {8, 3}, {9, 4}, {0xB, 2}};
    /**
     * Last source mode decoded from an 0xA9 frame, bits 4 to 6, so 0..7. Starting at 0 means the
     * first frame with a nonzero mode counts as a change.
     */
    public int sourceMode = 0;
    /**
     * Counts the runs of tickTask. Because tickTask pre-decrements, a value of 5 allows four MCU
     * writes before the fifth run stops the cycle.
     */
    public byte countdown = 5;
    /**
     * Row of channelMap whose key is held down. The value 255 means no key is held, so a later
     * release has nothing to send.
     */
    public int lastChannelIndex = 255;

    /**
     * Runs on each ACC-on notification and starts a new tickTask cycle with a full countdown.
     */
    public Runnable resetTask = new Runnable() {

        @Override
        public void run() {
            // The countdown is reset after posting. If a cycle is still running when ACC comes on
            // again, it gets its full four writes back.
            CanbusKeys.post(tickTask);
            countdown = 5;
        }
    };

    /**
     * Runs once per post or callback from CanbusKeys, with the timing set there. Trace from 5:
     * runs bring countdown to 4, 3, 2 and 1 and each may write; the fifth run brings it to 0,
     * takes the task off and sets the counter back to 5.
     */
    public Runnable tickTask = new Runnable() {

        @Override
        public void run() {
            if(--countdown > 0){
                // The write is sent only while ACC is on, but the countdown still advances when it
                // is off. A cycle that starts with ACC off therefore ends without sending
                // anything.
                if(DataMain.sAccOn == 1){
                    // Ids 72, 85 and 18 send the same bytes and 75 sends a different fourth byte.
                    // Any other id only counts down.
                    switch(DataCanbus.sCanbusId_H){
                        case 72:
                        case 85:
                        ToolkitDev.writeMcu(227, 2, 0x24, 0x0A, 0x04);
                        break;

                        case 75:
                        ToolkitDev.writeMcu(227, 2, 0x24, 0x0C, 0x04);
                        break;

                        case 18:
                        ToolkitDev.writeMcu(227, 2, 0x24, 0x0A, 0x04);
                        break;
                    }
                }
            }else{
                CanbusKeys.remove(tickTask);
                countdown = 5;
            }
        }
    };

    /**
     * Holds no queryable objects; every request returns null.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void onInit() {
        // Registers resetTask so that each ACC-on event starts the MCU write burst. onRelease
        // removes the same Runnable instance.
        EventMain.NE_ACC_ON.addNotify(resetTask, 1);

        // Ids 75 and 72 get one package name in the inherited settings; every other id gets null.
        // All ids share packageMode 1 and the fields that follow.
        switch(DataCanbus.sCanbusId_H) {
            case 75:
            case 72:
            settings.packageNames = new String[]{"com.valdetra.canbus"};
            settings.packageMode = 1;
            break;

            default:
            settings.packageNames = null;
            settings.packageMode = 1;
            break;
        }

        settings.mode = 0;
        settings.enabled = 1;
        settings.priority = 0;
        settings.flags = 0;
    }

    @Override
    public void onRelease() {
        // Removes the notify first and then cancels any pending tick, so a released module can
        // neither start a new burst nor finish the current one.
        EventMain.NE_ACC_ON.removeNotify(resetTask);
        CanbusKeys.remove(tickTask);
    }

    @Override
    public void parseFrame(byte[] paramArrayOfByte, int offset, int length) {
        // The byte at offset + 1 selects the frame type, and the payload starts at offset + 2.
        // Single-bit fields are read with a shift and a mask. The byte is sign-extended to int, so
        // the mask is what keeps the result at 0 or 1 (or 0..15 for the 4-bit field).
        switch (paramArrayOfByte[offset + 1]) {
            case (byte) 0x86:
            CanbusUtil.updateValue(0x78, paramArrayOfByte[offset + 2] >> 4 & 0xf);
            CanbusUtil.updateValue(0x79, paramArrayOfByte[offset + 3] >> 7 & 0x1);
            CanbusUtil.updateValue(0x7A, paramArrayOfByte[offset + 3] >> 5 & 0x1);
            CanbusUtil.updateValue(0x7B, paramArrayOfByte[offset + 3] >> 4 & 0x1);
            CanbusUtil.updateValue(0x7C, paramArrayOfByte[offset + 3] >> 3 & 0x1);
            CanbusUtil.updateValue(0x7D, paramArrayOfByte[offset + 3] >> 2 & 0x1);
            CanbusUtil.updateValue(0x7E, paramArrayOfByte[offset + 3] >> 1 & 0x1);
            CanbusUtil.updateValue(0x7F, paramArrayOfByte[offset + 3] >> 0 & 0x1);
            CanbusUtil.updateValue(0x80, paramArrayOfByte[offset + 4] >> 5 & 0x1);
            CanbusUtil.updateValue(0x81, paramArrayOfByte[offset + 4] >> 4 & 0x1);
            CanbusUtil.updateValue(0x82, paramArrayOfByte[offset + 4] >> 3 & 0x1);
            CanbusUtil.updateValue(0x83, paramArrayOfByte[offset + 4] >> 2 & 0x1);
            CanbusUtil.updateValue(0x84, paramArrayOfByte[offset + 4] >> 1 & 0x1);
            CanbusUtil.updateValue(0x85, paramArrayOfByte[offset + 4] >> 0 & 0x1);
            CanbusUtil.updateValue(0x86, paramArrayOfByte[offset + 5] & 0xff);
            CanbusUtil.updateValue(0x87, paramArrayOfByte[offset + 6] & 0xff);
            CanbusUtil.updateValue(0x88, paramArrayOfByte[offset + 7] & 0xff);
            CanbusUtil.updateValue(0x89, paramArrayOfByte[offset + 8] >> 6 & 0x3);
            CanbusUtil.updateValue(0x8A, paramArrayOfByte[offset + 8] >> 4 & 0x3);
            CanbusUtil.updateValue(0x8B, paramArrayOfByte[offset + 8] >> 2 & 0x3);
            CanbusUtil.updateValue(0x8C, paramArrayOfByte[offset + 8] >> 0 & 0x3);
            CanbusUtil.updateValue(0x8D, paramArrayOfByte[offset + 9] & 0xff);
            break;

            case (byte) 0xA6:
            CanbusUtil.updateValue(144, paramArrayOfByte[offset + 2] & 0xff);
            CanbusUtil.updateValue(145, paramArrayOfByte[offset + 3] & 0xff);
            CanbusUtil.updateValue(146, paramArrayOfByte[offset + 4] & 0xff);
            CanbusUtil.updateValue(147, paramArrayOfByte[offset + 5] & 0xff);
            CanbusUtil.updateValue(148, paramArrayOfByte[offset + 7] & 0xff);
            CanbusUtil.updateValue(149, paramArrayOfByte[offset + 8] >> 7 & 0x1);
            CanbusUtil.updateValue(150, paramArrayOfByte[offset + 8] >> 4 & 0x7);
            break;

            case (byte) 0xA7:
            // Decodes length - 2 bytes after the two header bytes, using the platform default
            // charset. length therefore counts from offset, header included.
            CanbusUtil.updateString(118, new String(paramArrayOfByte, offset + 2, length - 2));
            break;

            case (byte) 0xA8:
            CanbusUtil.updateString(142, new String(paramArrayOfByte, offset + 2, length - 2));
            break;

            case 0x11:
            // Finds the channelMap row for this channel. If no row matches, the loop ends with i
            // equal to channelMap.length.
            channel = paramArrayOfByte[offset + 4] & 0xFF;
            
            int i = 0;
            for (; i < channelMap.length; i++) {
                if (channel != channelMap[i][0]) {
                    continue;
                }

                if (channel != 0) {
                    this.lastChannelIndex = i;
                }
                break;
            }
            
            // Press the mapped key while active, release the last one when it stops
            if (channel != 0 && (paramArrayOfByte[offset + 5] & 0xFF) != 0) {
                if (i < channelMap.length) {
                    CanbusKeys.sendKey(channelMap[i][1], 0);
                }
            } else {
                if (lastChannelIndex != 255) {
                    CanbusKeys.sendKey(channelMap[lastChannelIndex][1], 1);
                }
                lastChannelIndex = 255;
            }
            break;

            case (byte) 0xF0:
            // Uses the same text layout as 0xA7 and 0xA8, but the text goes to the single text
            // target of CanbusUtil instead of a numbered slot.
            CanbusUtil.updateText(new String(paramArrayOfByte, offset + 2, length - 2));
            break;

            case (byte) 0x84:
            CanbusUtil.updateValue(0x63, paramArrayOfByte[offset + 2] & 0xFF);
            // A 16-bit value, low byte at offset + 3 and high byte at offset + 4. For example 0x34
            // and 0x12 give 0x1234 = 4660. The value always goes to slot 0x64.
            CanbusUtil.updateValue(0x64, (paramArrayOfByte[offset + 4] << 8) & 0xFF00 | (paramArrayOfByte[offset + 3] & 0xFF));
            CanbusUtil.updateValue(0x98, paramArrayOfByte[offset + 5] & 0xFF);

            // Selector values 1 to 12 also store the same 16-bit value in slot 0x64 + selector, so
            // 0x05 lands in 0x69. Any other selector only updates 0x64 and 0x98.
            switch (paramArrayOfByte[offset + 5]) {
                case 0x01:
                CanbusUtil.updateValue(0x65, (paramArrayOfByte[offset + 4] << 8) & 0xFF00 | (paramArrayOfByte[offset + 3] & 0xFF));
                break;

                case 0x02:
                CanbusUtil.updateValue(0x66, (paramArrayOfByte[offset + 4] << 8) & 0xFF00 | (paramArrayOfByte[offset + 3] & 0xFF));
                break;

                case 0x03:
                CanbusUtil.updateValue(0x67, (paramArrayOfByte[offset + 4] << 8) & 0xFF00 | (paramArrayOfByte[offset + 3] & 0xFF));
                break;

                case 0x04:
                CanbusUtil.updateValue(0x68, (paramArrayOfByte[offset + 4] << 8) & 0xFF00 | (paramArrayOfByte[offset + 3] & 0xFF));
                break;

                case 0x05:
                CanbusUtil.updateValue(0x69, (paramArrayOfByte[offset + 4] << 8) & 0xFF00 | (paramArrayOfByte[offset + 3] & 0xFF));
                break;

                case 0x06:
                CanbusUtil.updateValue(0x6A, (paramArrayOfByte[offset + 4] << 8) & 0xFF00 | (paramArrayOfByte[offset + 3] & 0xFF));
                break;

                case 0x07:
                CanbusUtil.updateValue(0x6B, (paramArrayOfByte[offset + 4] << 8) & 0xFF00 | (paramArrayOfByte[offset + 3] & 0xFF));
                break;

                case 0x08:
                CanbusUtil.updateValue(0x6C, (paramArrayOfByte[offset + 4] << 8) & 0xFF00 | (paramArrayOfByte[offset + 3] & 0xFF));
                break;

                case 0x09:
                CanbusUtil.updateValue(0x6D, (paramArrayOfByte[offset + 4] << 8) & 0xFF00 | (paramArrayOfByte[offset + 3] & 0xFF));
                break;

                case 0x0A:
                CanbusUtil.updateValue(0x6E, (paramArrayOfByte[offset + 4] << 8) & 0xFF00 | (paramArrayOfByte[offset + 3] & 0xFF));
                break;

                case 0x0B:
                CanbusUtil.updateValue(0x6F, (paramArrayOfByte[offset + 4] << 8) & 0xFF00 | (paramArrayOfByte[offset + 3] & 0xFF));
                break;

                case 0x0C:
                CanbusUtil.updateValue(0x70, (paramArrayOfByte[offset + 4] << 8) & 0xFF00 | (paramArrayOfByte[offset + 3] & 0xFF));
                break;
            }

            // Bits 7 down to 3 of byte 7 go one by one to slots 0x71 to 0x75.
            CanbusUtil.updateValue(0x71, paramArrayOfByte[offset + 7] >> 7 & 0x1);
            CanbusUtil.updateValue(0x72, paramArrayOfByte[offset + 7] >> 6 & 0x1);
            CanbusUtil.updateValue(0x73, paramArrayOfByte[offset + 7] >> 5 & 0x1);
            CanbusUtil.updateValue(0x74, paramArrayOfByte[offset + 7] >> 4 & 0x1);
            CanbusUtil.updateValue(0x75, paramArrayOfByte[offset + 7] >> 3 & 0x1);
            break;

            case 0x31:
            // Byte 5 is skipped. The two temperature bytes are kept raw, 0..255, so they can be
            // compared with 0xFE and 0xFF below.
            int param1 = paramArrayOfByte[offset + 2] & 0xFF;
            int param2 = paramArrayOfByte[offset + 3] & 0xFF;
            int param3 = paramArrayOfByte[offset + 4] & 0xFF;
            int param4 = paramArrayOfByte[offset + 6] & 0xFF;
            int param5 = paramArrayOfByte[offset + 7] & 0xFF;
            int leftTemp = paramArrayOfByte[offset + 8] & 0xFF;
            int rightTemp = paramArrayOfByte[offset + 9] & 0xFF;

            CanbusUtil.updateValue(0x0A, param1 >> 6 & 0x1);
            CanbusUtil.updateValue(0x0D, param1 >> 3 & 0x1);
            CanbusUtil.updateValue(0x0B, param2 >> 6 & 0x1);
            CanbusUtil.updateValue(0x0C, param2 >> 4 & 0x1);
            CanbusUtil.updateValue(0x0E, param2 >> 2 & 0x1);
            CanbusUtil.updateValue(0x10, param3 >> 5 & 0x1);
            CanbusUtil.updateValue(0x0F, param3 >> 4 & 0x1);

            // Turns the code in byte 6 into three flags, slots 0x12, 0x13 and 0x14. Codes 0x0C,
            // 0x05, 0x03 and 0x06 each set a fixed pattern; any other code clears all three.
            switch (param4) {
                case 0x0C:
                CanbusUtil.updateValue(0x12, 1);
                CanbusUtil.updateValue(0x13, 0);
                CanbusUtil.updateValue(0x14, 1);
                break;

                case 0x05:
                CanbusUtil.updateValue(0x12, 0);
                CanbusUtil.updateValue(0x13, 1);
                CanbusUtil.updateValue(0x14, 1);
                break;

                case 0x03:
                CanbusUtil.updateValue(0x12, 0);
                CanbusUtil.updateValue(0x13, 0);
                CanbusUtil.updateValue(0x14, 1);
                break;

                case 0x06:
                CanbusUtil.updateValue(0x12, 0);
                CanbusUtil.updateValue(0x13, 1);
                CanbusUtil.updateValue(0x14, 0);
                break;

                default:
                CanbusUtil.updateValue(0x12, 0);
                CanbusUtil.updateValue(0x13, 0);
                CanbusUtil.updateValue(0x14, 0);
                break;
            }

            CanbusUtil.updateValue(0x15, param5);

            // Raw temperature 0xFE is reported as -2 and 0xFF as -3
            if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                if (leftTemp == 0xFE) {
                    CanbusUtil.updateValue(0x1B, -2);
                } else if (leftTemp == 0xFF) {
                    CanbusUtil.updateValue(0x1B, -3);
                } else {
                    CanbusUtil.updateValue(0x1B, leftTemp);
                }

                if (rightTemp == 0xFE) {
                    CanbusUtil.updateValue(0x1C, -2);
                } else if (rightTemp == 0xFF) {
                    CanbusUtil.updateValue(0x1C, -3);
                } else {
                    CanbusUtil.updateValue(0x1C, rightTemp);
                }
            } else {
                if (rightTemp == 0xFE) {
                    CanbusUtil.updateValue(0x1B, -2);
                } else if (rightTemp == 0xFF) {
                    CanbusUtil.updateValue(0x1B, -3);
                } else {
                    CanbusUtil.updateValue(0x1B, rightTemp);
                }

                if (leftTemp == 0xFE) {
                    CanbusUtil.updateValue(0x1C, -2);
                } else if (leftTemp == 0xFF) {
                    CanbusUtil.updateValue(0x1C, -3);
                } else {
                    CanbusUtil.updateValue(0x1C, leftTemp);
                }
            }
            break;

            case (byte) 0xA9:
            // Only ids 72 and 75 decode the source mode; every other id ignores this frame.
            switch (DataCanbus.sCanbusId_H) {
                case 72:
                case 75:
                // On a change of mode, 1 opens the radio screen and 2 opens the CD screen. Mode 3
                // does something only while app id 11 or 13 is current: it sends a press and a
                // release of key 5 and then sets the app id to 0. The new mode is stored before it
                // is acted on, so it runs once per change.
                if ((paramArrayOfByte[offset + 2] >> 4 & 0x7) != sourceMode) {
                    sourceMode = paramArrayOfByte[offset + 2] >> 4 & 0x7;
                    if (sourceMode == 0x01) {
                        launchRadioActivity();
                    } else if (sourceMode == 0x02) {
                        launchCd6Activity();
                    } else if (sourceMode == 0x03 && (DataMain.sAppId == 11 || DataMain.sAppId == 13)) {
                        CanbusKeys.sendKey(5, 0);
                        CanbusKeys.sendKey(5, 1);
                        DataMain.sCmd.appId(0);
                    }
                } else if ((paramArrayOfByte[offset + 2] >> 4 & 0x7) == 0x01 && DataMain.sAppId != 11) {
                    launchRadioActivity();
                } else if ((paramArrayOfByte[offset + 2] >> 4 & 0x7) == 0x02 && DataMain.sAppId != 13) {
                    launchCd6Activity();
                }
                break;
            }
            break;
        }
    }

    @Override
    public void register(IModuleCallback request, int paramInt, int paramInt2) {
        // Indices 0 to 152 send the current DataCanbus.DATA value to the callback. Negative or
        // larger indices are ignored without an error.
        if (paramInt >= 0) {
            if (paramInt < 153) {
                ModuleCallbackList.update(request, paramInt, DataCanbus.DATA[paramInt]);
                return;
            }
        }
    }

    @Override
    public void cmd(int type, int[] paramArrayOfint, float[] paramArrayOffloat,
			String[] paramArrayOfString) {
        // Only type 0 is handled. paramArrayOfint must hold at least two values: [0] is the
        // setting code and [1] its value.
        if (type == 0) {
            // For id 1, codes 13 to 16 are sent as 0x0F, 0x10, 0x0D and 0x0E. For example, code 15
            // with value 2 writes 0x3D, 0x0D, 2. Every other code, and every other id, passes the
            // code through unchanged.
            if (DataCanbus.sCanbusId_H == 1){
                if (paramArrayOfint[0] == 13){
                    ToolkitDev.writeMcu(227, 2, 0x3D, 0x0F, paramArrayOfint[1]);
                }else if (paramArrayOfint[0] == 14){
                    ToolkitDev.writeMcu(227, 2, 0x3D, 0x10, paramArrayOfint[1]);
                }else if (paramArrayOfint[0] == 15){
                    ToolkitDev.writeMcu(227, 2, 0x3D, 0x0D, paramArrayOfint[1]);
                }else if (paramArrayOfint[0] == 16){
                    ToolkitDev.writeMcu(227, 2, 0x3D, 0x0E, paramArrayOfint[1]);
                }else {
                    ToolkitDev.writeMcu(227, 2, 0x3D, paramArrayOfint[0], paramArrayOfint[1]);
                }
            }else{
                ToolkitDev.writeMcu(227, 2, 0x3D, paramArrayOfint[0], paramArrayOfint[1]);
            }
        }
    }

	/**
	 * Starts the CD screen by explicit class name unless that class is already the top activity.
	 * The top-activity check keeps repeated 0xA9 frames from launching it again.
	 */
	public final void launchCd6Activity() {
        if (!CanbusUtil.getTopActivityClassName().equals("com.valdetra.carinfo.wc.tianlaicd.WC08TianlaiCar6Cd")) {
            Intent localIntent = new Intent();
            localIntent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.wc.tianlaicd.WC08TianlaiCar6Cd");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which startActivity needs when it is
            // called from the application context instead of an Activity.
            localIntent.setFlags(268435456);
            App.getInstance().startActivity(localIntent);
        }
    }

    /**
     * Same pattern as launchCd6Activity, for the radio screen: it checks the top activity class
     * and starts the activity only if another one is in front.
     */
    public final void launchRadioActivity() {
        if (!CanbusUtil.getTopActivityClassName().equals("com.valdetra.carinfo.wc.tianlaicd.WC08TianlaiCarRadioAct")) {
            Intent localIntent = new Intent();
            localIntent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.wc.tianlaicd.WC08TianlaiCarRadioAct");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.setFlags(268435456);
            App.getInstance().startActivity(localIntent);
        }
    }
}
