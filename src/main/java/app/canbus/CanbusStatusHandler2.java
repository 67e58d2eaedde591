/*
 * Turns MCU frames into slot updates and UI actions: parseFrame switches on data[offset], where
 * type 19 yields bit fields, two set values and a signed reading, type 0 yields change-triggered
 * flags, a scaled value and four sensor levels, type 33 a key code and type 48 a name. The change
 * checks for type 0 depend on lastFlagA, lastFlagB, standbyMuteFlag and pending keeping their
 * values between frames. onInit and onRelease add and remove the same ACC-on notification.
 * register replays one stored slot value to a new callback, and cmd forwards one integer to the
 * MCU.
 */
package app.canbus;

import android.os.SystemProperties;

import app.DataApp;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import util.JumpPage;
import util.ModuleCallbackList;
import module.canbus.HandlerCanbus;

/**
 * Module that decodes incoming frames by the type byte at data[param2] and pushes the results out
 * through CanbusFactory and HandlerMain. Fields are per instance except standbyMuteFlag, which is
 * static and so shared by every instance.
 */
public class CanbusStatusHandler2 extends BaseModule {
    /**
     * Raw code from the last type 33 frame, kept until the next one arrives; 0 means no key is
     * held.
     */
    public int CanKey = 0;
    // Pairs of {incoming key code, key id}
    public int[][] KeyCanKeyTable = {
            {6, 4},
            {7, 3},
            {30, 1}
    };
    /**
     * Last seen bit 2 of a type 0 frame; setArmBackCar is called only when the bit differs from
     * it, and since it starts at 0 a first frame with the bit clear sends nothing.
     */
    public int lastFlagA = 0;
    /**
     * Same change filter, applied to bit 3 and setRadarState.
     */
    public int lastFlagB = 0;
    /**
     * Last seen bit 7 of a type 0 frame; because it is static, a change already seen by one
     * instance does not fire again in another.
     */
    public static int standbyMuteFlag;
    /**
     * Row of KeyCanKeyTable for the most recent nonzero code that is listed.
     */
    public int matchedIndex;
    /**
     * Set when bit 7 rose while the car video app was already on top; while it is true, the next
     * fall of the bit leaves that app where it is.
     */
    public boolean pending;

    @Override
    public void onInit() {
        // onRelease removes this callback from the same EventMain.NE_ACC_ON, so both places must
        // keep using that event.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        this.settings.autoStart = 0;
        this.settings.keepAlive = 1;
        this.settings.singleton = 1;
        this.settings.requireAcc = 0;
        this.settings.needsMcu = 1;
        this.settings.hidden = 0;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Payload bytes start at offset + 2, and each & 255 turns a signed byte into 0..255.
        byte p9 = data[offset];
        switch (p9) {
            case 19: {
                int v1 = (255 & data[offset + 2]);
                int v11 = (255 & data[offset + 3]);
                int v5 = (255 & data[offset + 4]);
                int v6 = (255 & data[offset + 5]);
                int v7 = (255 & data[offset + 6]);
                int v2 = (255 & data[offset + 7]);
                // Bits 0-1 of the first payload byte go to slot 12; bits 5 and 1 of the second
                // byte go to slots 16 and 11.
                CanbusFactory.sendParam(12, v1 >> 0 & 3);
                CanbusFactory.sendParam(16, v11 >> 5 & 1);
                CanbusFactory.sendParam(11, v11 >> 1 & 1);
                // Upper nibble of the third payload byte; the switch splits 0..7 into its three
                // binary digits (6 gives 1, 1, 0), while 8..15 give all zeros but still reach slot
                // 77 unchanged.
                int v3 = v5 >> 4 & 15;
                int bit2;
                int bit1;
                int bit0;
                switch (v3) {
                    case 1:
                        bit2 = 0;
                        bit1 = 0;
                        bit0 = 1;
                        break;
                    case 2:
                        bit2 = 0;
                        bit1 = 1;
                        bit0 = 0;
                        break;
                    case 3:
                        bit2 = 0;
                        bit1 = 1;
                        bit0 = 1;
                        break;
                    case 4:
                        bit2 = 1;
                        bit1 = 0;
                        bit0 = 0;
                        break;
                    case 5:
                        bit2 = 1;
                        bit1 = 0;
                        bit0 = 1;
                        break;
                    case 6:
                        bit2 = 1;
                        bit1 = 1;
                        bit0 = 0;
                        break;
                    case 7:
                        bit2 = 1;
                        bit1 = 1;
                        bit0 = 1;
                        break;
                    case 0:
                    default:
                        bit2 = 0;
                        bit1 = 0;
                        bit0 = 0;
                        break;
                }
                CanbusFactory.sendParam(18, bit2);
                CanbusFactory.sendParam(19, bit1);
                CanbusFactory.sendParam(20, bit0);
                CanbusFactory.sendParam(77, v3);
                // Lower nibble of the same byte.
                CanbusFactory.sendParam(21, v5 >> 0 & 15);
                boolean v0 = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                // With the property set, the two set values come from swapped positions: slot 27
                // takes offset + 6 and slot 28 takes offset + 5.
                if(v0) {
                    v6 = data[offset + 6] & 255;
                    v7 = data[offset + 5] & 255;
                }
                // 0 and 36 are sent as the markers -2 and -3; every other value passes through
                // unscaled.
                switch (v6) {
                    case 0:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 36:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(27, v6);
                        break;
                }
                switch (v7) {
                    case 0:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    case 36:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(28, v7);
                        break;
                }
                // Bits 0-5 give a magnitude and bit 7 a sign, with bit 6 ignored; the result is
                // centred on 1000 in steps of 10, so 0x85 gives 1000 - 50 = 950 and 0x05 gives
                // 1050.
                int v13 = v2 & 63;
                int v12 = (v2 & 128) == 128 ? 1000 - v13 * 10 : 1000 + v13 * 10;
                HandlerMain.tempOut(v12);
                break;
            }
            case 0: {
                int v81 = (255 & data[offset + 2]);
                byte v82 = data[offset + 3];
                int v91 = (255 & data[offset + 4]);
                int v3 = v81 >> 2 & 1;
                if (lastFlagA != v3) {
                    lastFlagA = v3;
                    if (v3 == 1) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                }
                int v4 = v81 >> 3 & 1;
                if (lastFlagB != v4) {
                    lastFlagB = v4;
                    if (v4 == 1) {
                        CanbusFactory.setRadarState(1);
                    } else {
                        CanbusFactory.setRadarState(0);
                    }
                }
                // On a rise of bit 7 the car video activity is started unless it is already on
                // top; on a fall it is sent to the back only if this module started it,
                // DataMain.sAppId is not 13 and it is still on top.
                int v10 = v81 >> 7 & 1;
                if (standbyMuteFlag != v10) {
                    standbyMuteFlag = v10;
                    if (v10 != 0) {
                        boolean front = JumpPage.isAppTop(DataApp.sAppCarVideoPrefix);
                        if (!front) {
                            pending = false;
                            JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                        } else {
                            pending = true;
                        }
                    } else {
                        if (!pending && DataMain.sAppId != 13) {
                            boolean front = JumpPage.isAppTop(DataApp.sAppCarVideoPrefix);
                            if (front) {
                                JumpPage.bringFrontToBack();
                            }
                        }
                    }
                }
                // When CanBusState.frameCount == 1, both arms give v91 + 8, so 27 maps to 35;
                // otherwise both give 20 + (v91 - 27) * 20 / 27 with truncating division, so 0
                // gives 0, 27 gives 20, 40 gives 29 and 54 gives 40.
                int v111 = v91 > 26 ? CanBusState.frameCount == 1 ? 35 - (27 - v91) : 20 - (27 - v91) * 20 / 27 : CanBusState.frameCount == 1 ? v91 - 27 + 35 : (v91 - 27) * 20 / 27 + 20;
                HandlerCanbus.handguij(v111);
                // Each sensor byte passes through CommandPackets.encodeSensor: offset + 5 feeds
                // radarRl, offset + 6 feeds both radarRml and radarRmr, and offset + 7 feeds
                // radarRr.
                HandlerMain.radarRl(CommandPackets.encodeSensor(data[offset + 5] & 255));
                HandlerMain.radarRml(CommandPackets.encodeSensor(data[offset + 6] & 255));
                HandlerMain.radarRmr(CommandPackets.encodeSensor(data[offset + 6] & 255));
                HandlerMain.radarRr(CommandPackets.encodeSensor(data[offset + 7] & 255));
                break;
            }
            case 33: {
                int v5 = (255 & data[offset + 2]);
                CanKey = v5;
                // After the loop, v6 is the matching row, or KeyCanKeyTable.length when the code is
                // not listed. matchedIndex keeps its old value on a miss or on code 0.
                int v6 = 0;
                while (v6 < KeyCanKeyTable.length) {
                    if (CanKey != KeyCanKeyTable[v6][0]) {
                        v6++;
                    } else {
                        if (CanKey != 0) {
                            matchedIndex = v6;
                        }
                        break;
                    }
                }
                // Press and release the mapped key
                if (v5 != 0) {
                    // On a miss v6 equals the table length, so an unlisted code sends no key
                    // event; code 7 hits row 1 and sets key id 3.
                    if (v6 < KeyCanKeyTable.length) {
                        CanbusKeys.setKeyState(KeyCanKeyTable[v6][1], 0);
                        CanbusKeys.setKeyState(KeyCanKeyTable[v6][1], 1);
                    }
                }
                break;
            }
            case 48:
                // Reads length - 2 bytes from offset + 2 in the platform default charset; a length
                // below 2 makes the String constructor throw.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
        }
    }
    @Override
    public void onRelease() {
        // This must name the same runnable that onInit registered, or the notification stays
        // attached after release.
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanbusKeys.scheduleTask(CommandPackets.repeatTask);
    }
    @Override
    public void register(IModuleCallback paramCallback, int dataIndex, int callbackFlags) {
        // Indices outside 0..96 are ignored, so the callback gets no initial value for them.
        if (dataIndex >= 0 && dataIndex < 97) {
            ModuleCallbackList.update(paramCallback, dataIndex, CanBusState.slotValues[dataIndex]);
        }
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        // Only what 0 with at least one int does anything; a null or empty array is skipped
        // instead of throwing.
        if (what == 0) {
            if (ints != null && ints.length > 0) {
                ToolkitDev.writeMcu(227, 95, 1, ints[0]);
            }
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        // Returns null for every request, so callers get no state from this module.
        return null;
    }


}
