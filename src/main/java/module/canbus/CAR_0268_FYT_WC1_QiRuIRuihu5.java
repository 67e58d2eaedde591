/*
 * Decodes incoming CAN frames by the type byte at offset+1 into HandlerCanbus update slots and
 * sends display, volume and clock frames to the MCU through ToolkitDev.writeMcu. Warning flags,
 * steering angle and climate state come in through onHandle; the layout decoded, and whether a
 * branch runs at all, depends on DataCanbus.sCanbusId (268, 65804 or 131340). in() registers the
 * clock sender as a second tick and, only when analysis is done by the server, also the display
 * and volume senders on ticks and on sound and radio events. out() removes every registration, and
 * register() replays the stored DataCanbus.DATA value for codes below U_CNT_MAX.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.dvd.DataDvd;
import module.main.DataMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;

import util.ModuleCallbackList;

public class CAR_0268_FYT_WC1_QiRuIRuihu5 extends CanbusBase {
    public static final int U_CARINFO_WARN_SWITCH = 98;
    public static final int U_CARINFO_WARN_TYPE = 99;
    /**
     * Exclusive upper bound on the update codes that register() will replay from DataCanbus.DATA.
     */
    public static final int U_CNT_MAX = 100;
    /**
     * Delegates to the static CarDisNormal; the same instance is added as a second tick and as the
     * radio frequency and band listener, so out() can remove it by reference.
     */
    private Runnable mCarDisNormal = new Runnable() {
        @Override
        public void run() {
            CAR_0268_FYT_WC1_QiRuIRuihu5.CarDisNormal();
        }
    };
    private Runnable mCarDisVolume = new Runnable() {
        @Override
        public void run() {
            CAR_0268_FYT_WC1_QiRuIRuihu5.this.CarDisVolume();
        }
    };
    private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            // Sends the current local time each second tick; the year goes as an offset from 2000
            // cast to a byte, and the month is raised by one because Time counts months from 0.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            ToolkitDev.writeMcu(227, 5, -47, time.hour, time.minute, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay);
        }
    };

    @Override
    public void onHandle(byte[] packet, int offset, int size) {
        // These default to 0, so an air-mode value with no matching case below reports window,
        // head and foot all off.
        int win = 0;
        int foot = 0;
        int head = 0;
        switch (packet[offset + 1]) {
            case 64:

                // Only bit 0 of byte 2 and the two low bits of byte 3 are kept, so the warning
                // type is always in 0–3.
                HandlerCanbus.update(U_CARINFO_WARN_SWITCH, new int[]{packet[offset + 2] & 1});
                HandlerCanbus.update(U_CARINFO_WARN_TYPE, new int[]{packet[offset + 3] & 3});
                return;
            case 115:
                // Handled only under server analysis and only for IDs 268 and 65804, which differ
                // only in the last argument; byte offset+3 is passed before offset+2.
                if (DataCanbus.isAnalysisByServer()) {
                    if (DataCanbus.sCanbusId == 268) {
                        HandlerCanbus.HandguijNew5(packet[offset + 3], packet[offset + 2], 32768, false, 8960);
                        return;
                    } else if (DataCanbus.sCanbusId == 65804) {
                        HandlerCanbus.HandguijNew5(packet[offset + 3], packet[offset + 2], 32768, false, 8180);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 116:
                // This layout is decoded only for ID 268; any other ID ignores type 116.
                if (DataCanbus.sCanbusId == 268) {
                    byte data_7 = packet[offset + 4];
                    HandlerCanbus.update(13, new int[]{(data_7 >> 4) & 1});
                    HandlerCanbus.update(11, new int[]{(data_7 >> 3) & 1});
                    HandlerCanbus.update(21, new int[]{data_7 & 7});
                    byte data_8 = packet[offset + 5];
                    int data8 = (data_8 >> 4) & 7;
                    // Air mode is bits 4–6 of byte 5; for example 1 sets head and foot, 3 sets
                    // foot and window, and 5–7 leave all three at 0.
                    switch (data8) {
                        case 0:
                            head = 1;
                            break;
                        case 1:
                            head = 1;
                            foot = 1;
                            break;
                        case 2:
                            foot = 1;
                            break;
                        case 3:
                            foot = 1;
                            win = 1;
                            break;
                        case 4:
                            win = 1;
                            break;
                    }
                    HandlerCanbus.update(19, new int[]{win});
                    HandlerCanbus.update(18, new int[]{head});
                    HandlerCanbus.update(20, new int[]{foot});
                    HandlerCanbus.update(10, new int[]{(data_8 >> 1) & 1});
                    // Temperature is the top five bits of its byte; the mask strips sign extension
                    // from the signed byte. For example 0x48 gives 9, reported as 9*5+175 = 220,
                    // while raw 0 and 30 are sent as the special values -2 and -3.
                    int tempLeft = (packet[offset + 6] >> 3) & 31;
                    int tempRight = (packet[offset + 7] >> 3) & 31;
                    // When this property is set, the two source bytes are swapped so left and
                    // right sides trade places.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        tempLeft = (packet[offset + 7] >> 3) & 31;
                        tempRight = (packet[offset + 6] >> 3) & 31;
                    }
                    switch (tempLeft) {
                        case 0:
                            HandlerCanbus.update(27, new int[]{-2});
                            break;
                        case 30:
                            HandlerCanbus.update(27, new int[]{-3});
                            break;
                        default:
                            HandlerCanbus.update(27, new int[]{(tempLeft * 5) + 175});
                            break;
                    }
                    switch (tempRight) {
                        case 0:
                            HandlerCanbus.update(28, new int[]{-2});
                            break;
                        case 30:
                            HandlerCanbus.update(28, new int[]{-3});
                            break;
                        default:
                            HandlerCanbus.update(28, new int[]{(tempRight * 5) + 175});
                            break;
                    }
                    // Flags share byte offset+7 with the right temperature and are read from it
                    // regardless of the swap; bit 2 is inverted before going to slot 12.
                    byte flags = packet[offset + 7];
                    HandlerCanbus.update(12, new int[]{((flags >> 2) & 1) == 0 ? 1 : 0});
                    HandlerCanbus.update(14, new int[]{(flags >> 1) & 1});
                    return;
                }
                return;
            case 122:
                // The 131340 layout uses type 122 and writes several of the same slots as type 116
                // with different bit positions.
                if (DataCanbus.sCanbusId == 131340) {
                    byte data_0 = packet[offset + 2];
                    byte data_2 = packet[offset + 4];
                    byte data_3 = packet[offset + 5];
                    byte data_4 = packet[offset + 6];
                    byte data_5 = packet[offset + 7];
                    int tempLeft = data_0 & 255;
                    // Only raw 1–14 are reported, shifted by 17 (for example 5 becomes 22); any
                    // other value leaves slot 27 unchanged.
                    if (tempLeft >= 1 && tempLeft <= 14) {
                        HandlerCanbus.update(27, new int[]{tempLeft + 17});
                    }
                    HandlerCanbus.update(10, new int[]{(data_2 >> 5) & 1});
                    HandlerCanbus.update(12, new int[]{(data_2 >> 3) & 1});
                    HandlerCanbus.update(21, new int[]{data_2 & 7});
                    HandlerCanbus.update(16, new int[]{(data_3 >> 6) & 1});
                    int data_4_v = data_4 & 255;
                    // Slot 11 is 1 only when the byte is exactly 20; any other value, including
                    // nearby ones, gives 0.
                    if (data_4_v == 20) {
                        HandlerCanbus.update(11, new int[]{1});
                    } else {
                        HandlerCanbus.update(11, new int[]{0});
                    }
                    HandlerCanbus.update(65, new int[]{(data_5 >> 2) & 1});
                    // Bit 2 of this byte is already sent to slot 65, and the mode also uses bits
                    // 0–2; there is no window-only case here, so 4–7 leave all three flags at 0.
                    int mode = data_5 & 7;
                    switch (mode) {
                        case 0:
                            head = 1;
                            break;
                        case 1:
                            head = 1;
                            foot = 1;
                            break;
                        case 2:
                            foot = 1;
                            break;
                        case 3:
                            foot = 1;
                            win = 1;
                            break;
                    }
                    HandlerCanbus.update(19, new int[]{win});
                    HandlerCanbus.update(18, new int[]{head});
                    HandlerCanbus.update(20, new int[]{foot});
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Picks a source code from the active app: for app 1, sBand minus 65536 in 0–2 gives 1, and
     * sBand of 0 or 1 gives 2; for app 4 the code follows the DVD device type. Unlisted apps and
     * unmatched bands or device types give 0.
     */
    static byte CarDisSourceIdGet() {
        byte sourceid = 0;
        switch (DataMain.sAppId) {
            case 0:
                sourceid = 0;
                break;
            case 1:
                if (DataRadio.sBand - 65536 == 0) {
                    sourceid = 1;
                } else if (1 == DataRadio.sBand - 65536) {
                    sourceid = 1;
                } else if (2 == DataRadio.sBand - 65536) {
                    sourceid = 1;
                } else if (DataRadio.sBand + 0 == 0) {
                    sourceid = 2;
                } else if (1 == DataRadio.sBand + 0) {
                    sourceid = 2;
                }
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    sourceid = 0;
                } else if (DataDvd.sDeviceType == 2) {
                    sourceid = 4;
                } else if (DataDvd.sDeviceType == 3) {
                    sourceid = 3;
                }
                break;
            case 5:
                sourceid = 5;
                break;
            case 8:
            case 10:
                sourceid = 4;
                break;
        }
        return sourceid;
    }

    static void CarDisNormal() {
        int len;
        byte sourceid = CarDisSourceIdGet();
        // ID 268 uses six command bytes and the others use seven; every position starts at 32, and
        // the radio fields below overwrite only some of them.
        int[] cmds = DataCanbus.sCanbusId == 268 ? new int[6] : new int[7];
        for (int a = 0; a < cmds.length; a++) {
            cmds[a] = 32;
        }
        if (DataCanbus.sCanbusId == 268) {
            cmds[0] = 4;
        } else {
            cmds[0] = 5;
        }
        cmds[1] = 208;
        cmds[2] = sourceid;
        // Only app 1 fills the frequency fields. For 268, a freq of 10110 gives cmds[3] = 1011-875
        // = 136, followed by the high and low bytes of freq. The other IDs send freq*2 (20220
        // gives 78, 252) followed by freq's high and low bytes.
        switch (DataMain.sAppId) {
            case 1:
                int freq = DataRadio.sFreq;
                if (DataCanbus.sCanbusId == 268) {
                    cmds[3] = (freq / 10) - 875;
                    cmds[4] = (freq >> 8) & 255;
                    cmds[5] = freq & 255;
                    break;
                } else {
                    cmds[3] = (freq * 2) >> 8;
                    cmds[4] = (freq * 2) & 255;
                    cmds[5] = (freq >> 8) & 255;
                    cmds[6] = freq & 255;
                    break;
                }
        }
        int[] data;
        if (DataCanbus.sCanbusId == 268) {
            data = new int[7];
            if (data.length <= 7) {
                len = data.length;
            } else {
                len = 7;
            }
        } else {
            data = new int[8];
            if (data.length <= 8) {
                len = data.length;
            } else {
                len = 8;
            }
        }
        // The frame is the lead value 227 followed by cmds cast to byte, so values above 127
        // become negative ints in the array.
        data[0] = 227;
        for (int t = 0; t < len - 1; t++) {
            data[t + 1] = (byte) cmds[t];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Sends nothing for ID 131340. Volume is clamped to 31 for 268 and to 28 for 65804, so 40 on
     * 268 becomes 31. Mute or zero volume forces 0. Any other ID keeps the filler 32 unless muted
     * or at zero.
     */
    void CarDisVolume() {
        int len;
        int[] cmds = new int[4];
        for (int a = 0; a < cmds.length; a++) {
            cmds[a] = 32;
        }
        cmds[0] = 2;
        cmds[1] = 210;
        if (DataCanbus.sCanbusId == 131340) {
            return;
        }
        if (DataCanbus.sCanbusId == 268) {
            if (DataSound.sVolDst >= 31) {
                cmds[2] = 31;
            } else {
                cmds[2] = DataSound.sVolDst;
            }
        } else if (DataCanbus.sCanbusId == 65804) {
            if (DataSound.sVolDst >= 28) {
                cmds[2] = 28;
            } else {
                cmds[2] = DataSound.sVolDst;
            }
        }
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            cmds[2] = 0;
        }
        int[] data = new int[5];
        data[0] = 227;
        if (data.length <= 5) {
            len = data.length;
        } else {
            len = 5;
        }
        for (int t = 0; t < len - 1; t++) {
            data[t + 1] = (byte) cmds[t];
        }
        ToolkitDev.writeMcu(data);
    }

    @Override
    public void in() {
        // The high 16 bits of the ID choose the app list; for example 65804 gives 1, 131340 gives
        // 2 and 268 gives 0.
        int carModeID = (DataCanbus.sCanbusId >> 16) & 65535;
        CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistRotating = 0;
        switch (carModeID) {
            case 0:
                CANBUS_INFO.mAppShow = null;
                break;
            case 1:
                CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
                break;
            case 2:
                CANBUS_INFO.mExistAir = 1;
                break;
        }
        // The clock frame is sent every tick regardless of analysis mode, but the display and
        // volume senders are added only under server analysis.
        HandlerCanbus.addSecondTick(this.mSendTime);
        if (DataCanbus.isAnalysisByServer()) {
            HandlerCanbus.addSecondTick(this.mCarDisNormal);
            EventSound.NE_VOL_SRC.addNotify(this.mCarDisVolume, 0);
            EventSound.NE_MUTE_SRC.addNotify(this.mCarDisVolume, 0);
            EventRadio.NE_RADIO_FREQ.addNotify(this.mCarDisNormal, 1);
            EventRadio.NE_RADIO_BAND.addNotify(this.mCarDisNormal, 1);
        }
    }

    @Override
    public void out() {
        // Removal runs unconditionally, even for listeners that in() never added.
        HandlerCanbus.removeSecondTick(this.mSendTime);
        HandlerCanbus.removeSecondTick(this.mCarDisNormal);
        EventSound.NE_VOL_SRC.removeNotify(this.mCarDisVolume);
        EventSound.NE_MUTE_SRC.removeNotify(this.mCarDisVolume);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(this.mCarDisNormal);
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (cmdCode) {
            case 0:
                // Command 0 needs at least two ints; with fewer, or null, nothing is sent.
                if (ints != null && ints.length >= 2) {
                    ToolkitDev.writeMcu(227, 2, -32, ints[0], ints[1]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int updateCode, int value) throws RemoteException {
        // Replays the current stored value for codes 0–99 only; any other code gets no callback.
        if (updateCode >= 0 && updateCode < 100) {
            ModuleCallbackList.update(cb, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }
}
