/*
 * Bridges a vehicle bus adapter and the head unit in both directions. parseFrame switches on the
 * first byte of each incoming frame and turns its payload into key events, steering data, numbered
 * parameter slots, door and radar state, and display text. Outgoing traffic goes through
 * ToolkitDev.writeMcu: sendStatusPacket reports the active source, sourceSyncTask and sendLabel
 * report phone state and number, and stateTask reports ACC and the configured bus id. onInit
 * attaches these tasks to event notifiers and queues, and onRelease detaches the same ones. Key
 * press and release, the 0x91 status transitions and phone updates each keep their own state in
 * fields between calls.
 */
package app.canbus;
import module.sound.DataSound;
import module.radio.EventRadio;
import module.radio.DataRadio;
import module.bt.DataBt;
import module.canbus.DataCanbus;
import app.canbus2.CanbusKeys;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import module.bt.EventBt;
import app.canbus2.ControlHub;
import module.dvd.DataDvd;
import util.ModuleCallbackList;
import module.canbus.analysis.Type1Xp1Data;

public class CanbusModule11 extends BaseModule {
    /**
     * Index into codeMap of the key seen in the latest 0x20 frame, with 255 meaning none; it
     * carries the matched key from a press frame to the following release frame and is reset to
     * 255 after every release.
     */
    public int matchIndex = 255;

    /**
     * Raw key code from the most recent 0x20 frame, overwritten on every key frame.
     */
    public int sourceId = 0;
    /**
     * Pairs of incoming key code and outgoing key code, searched in order so the first match wins;
     * codes 7 and 22 both map to 2, and no entry uses code 0.
     */
    public int[][] codeMap = {
            {1, 7}, {2, 8}, {3, 3}, {4, 4}, {6, 12}, {7, 2},
            {9, 18}, {10, 26}, {11, 13}, {19, 34}, {20, 35},
            {21, 6}, {22, 2}
    };

    /**
     * Builds one status frame from DataMain.sAppId, prefixes it with 0xE3 and writes it; any app
     * id other than 1, 3, 4, 8 or 10 sends nothing.
     */
    public static void sendStatusPacket() {
        int[] packet;
        if (DataMain.sAppId == 1) {
            // Each known band value selects its own code in the fourth byte, and any other band
            // value sends 0 there.
            int band = DataRadio.sBand;
            if (band == 0x10000) {
                // The frequency goes out low byte first, so sFreq 0x2345 becomes 0x45 then 0x23,
                // followed by the channel.
                packet = new int[]{0xC0, 5, 1, 1, DataRadio.sFreq & 0xFF, (DataRadio.sFreq >> 8) & 0xFF, DataRadio.sChannel};
            } else if (band == 0x10001) {
                packet = new int[]{0xC0, 5, 1, 2, DataRadio.sFreq & 0xFF, (DataRadio.sFreq >> 8) & 0xFF, DataRadio.sChannel};
            } else if (band == 0x10002) {
                packet = new int[]{0xC0, 5, 1, 3, DataRadio.sFreq & 0xFF, (DataRadio.sFreq >> 8) & 0xFF, DataRadio.sChannel};
            } else if (band == 0) {
                packet = new int[]{0xC0, 5, 1, 0x11, DataRadio.sFreq & 0xFF, (DataRadio.sFreq >> 8) & 0xFF, DataRadio.sChannel};
            } else if (band == 1) {
                packet = new int[]{0xC0, 5, 1, 0x12, DataRadio.sFreq & 0xFF, (DataRadio.sFreq >> 8) & 0xFF, DataRadio.sChannel};
            } else {
                packet = new int[]{0xC0, 5, 1, 0, DataRadio.sFreq & 0xFF, (DataRadio.sFreq >> 8) & 0xFF, DataRadio.sChannel};
            }
        } else if (DataMain.sAppId == 8 || DataMain.sAppId == 10) {
            // Track and track count go out high byte first, and play time in seconds is split into
            // hours, minutes and seconds; sTrack 300 gives 0x01, 0x2C, and sPlayTime 3725 gives 1,
            // 2, 5.
            packet = new int[]{0xC0, 8, 8, (DataMain.sTrack >> 8) & 0xFF, DataMain.sTrack & 0xFF, (DataMain.sTrackCnt >> 8) & 0xFF, DataMain.sTrackCnt & 0xFF, DataMain.sPlayTime / 3600, (DataMain.sPlayTime % 3600) / 60, (DataMain.sPlayTime % 3600) % 60};
        } else if (DataMain.sAppId == 3) {
            packet = new int[]{0xC0, 8, 11, (DataBt.sBtAvPlayTrack >> 8) & 0xFF, DataBt.sBtAvPlayTrack & 0xFF, (DataBt.sBtAvTotalTrack >> 8) & 0xFF, DataBt.sBtAvTotalTrack & 0xFF, DataBt.sBtAvPlayTime / 3600, (DataBt.sBtAvPlayTime % 3600) / 60, (DataBt.sBtAvPlayTime % 3600) % 60};
        } else if (DataMain.sAppId == 4) {
            packet = new int[]{0xC0, 8, 16, (DataDvd.sPlayTrack >> 8) & 0xFF, DataDvd.sPlayTrack & 0xFF, (DataDvd.sTotalTrack >> 8) & 0xFF, DataDvd.sTotalTrack & 0xFF, DataDvd.sPlayTime / 3600, (DataDvd.sPlayTime % 3600) / 60, (DataDvd.sPlayTime % 3600) % 60};
        } else {
            packet = null;
        }
        if (packet != null) {
            // The copy shifts every byte up by one so that 0xE3 leads; the frame is one element
            // longer than the packet.
            int[] mcu = new int[packet.length + 1];
            mcu[0] = 0xE3;
            for (int i = 0; i < packet.length ; i++) {
                mcu[i + 1] = packet[i];
            }
            ToolkitDev.writeMcu(mcu);
        }
    }

    /**
     * Resends the status frame; onInit posts it once at start and reruns it on frequency, app,
     * play time and track events.
     */
    public Runnable settingsTask = new Runnable() {
        @Override
        public void run() {
            CanbusModule11.sendStatusPacket();
        }
    };

    /**
     * Last phone state and number sent, kept so that sourceSyncTask only sends a label when one of
     * them changes.
     */
    public int cachedMode = -1;
    public String cachedName = "";
    /**
     * Compares the current phone state and number with the cached pair, updates the cache, and
     * sends a label only if something changed while app 2 is active.
     */
    public Runnable sourceSyncTask = new Runnable() {
        @Override
        public void run() {
            boolean ret = false;
            int previousMode = cachedMode;
            if (previousMode != DataBt.sPhoneState) {
                   cachedMode = DataBt.sPhoneState;
                   ret = true;
            }
            // cachedName is never null here because a null number is stored as the empty string.
            boolean sameName = cachedName.equals(DataBt.sPhoneNumber);
            if (!sameName) {
                cachedName = DataBt.sPhoneNumber;
                // A number that turns null clears the cache without flagging a change, so a label
                // is then sent only if the state changed too.
                if (cachedName == null) {
                    cachedName = "";
                } else {
                    ret = true;
                }
            }
            // The cache is updated even when another app is active, so switching to app 2 later
            // does not resend until the next change.
            if (DataMain.sAppId == 2 ? ret : false) {
                sendLabel(cachedMode, cachedName);
            }
        }
    };

    /**
     * Last status byte from a 0x91 frame, so that frame acts only on transitions.
     */
    public int lastStatus = 0;
    /**
     * Writes the ACC flag (1 only when sAccOn is 1), then one frame chosen by sCanbusId_H: ids 42
     * to 47 send 2 to 7, ids 2 and 3 send 0 and 1, and any other id sends nothing more.
     */
    public Runnable stateTask = new Runnable() {
        @Override
        public void run() {
            ToolkitDev.writeMcu(227, 124, 2, DataMain.sAccOn == 1 ? 1 : 0, 0);
            switch (DataCanbus.sCanbusId_H) {
                case 42:
                    ToolkitDev.writeMcu(227, -119, 2, 2, 0);
                    return;
                case 43:
                    ToolkitDev.writeMcu(227, -119, 2, 3, 0);
                    return;
                case 44:
                    ToolkitDev.writeMcu(227, -119, 2, 4, 0);
                    return;
                case 45:
                    ToolkitDev.writeMcu(227, -119, 2, 5, 0);
                    return;
                case 46:
                    ToolkitDev.writeMcu(227, -119, 2, 6, 0);
                    return;
                case 47:
                    ToolkitDev.writeMcu(227, -119, 2, 7, 0);
                    return;
                default:
                    switch (DataCanbus.sCanbusId_H) {
                        case 2:
                            ToolkitDev.writeMcu(227, -119, 2, 0, 0);
                            return;
                        case 3:
                            ToolkitDev.writeMcu(227, -119, 2, 1, 0);
                            return;
                        default:
                            return;
                    }
            }
        }
    };

    @Override
    public void onInit() {
        this.settings.packageNames = new String[] {"com.valdetra.canbus"};
        this.settings.primaryFlag = 1;
        this.settings.secondaryFlag = 0;
        this.settings.extraFlag = 1;
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        CanbusFactory.addToQueueJ(stateTask);
        ControlHub.CanbusKeys.post(settingsTask);
        EventRadio.NE_RADIO_FREQ.addNotify(settingsTask, 1);
        EventMain.NE_APP_ID.addNotify(settingsTask, 1);
        EventMain.NE_PLAY_TIME.addNotify(settingsTask, 1);
        EventMain.NE_PLAY_TRACK.addNotify(settingsTask, 1);
        EventBt.NE_PHONE_NUMBER.addNotify(sourceSyncTask, 1);
        EventBt.NE_PHONE_STATE.addNotify(sourceSyncTask, 1);
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        ControlHub.CanbusKeys.removeCallbacks(Type1Xp1Data.CONTROL_CAR_ACCON);
        CanbusFactory.removeFromQueueJ(this.stateTask);
        ControlHub.CanbusKeys.removeCallbacks(settingsTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(settingsTask);
        EventMain.NE_APP_ID.removeNotify(settingsTask);
        EventMain.NE_PLAY_TIME.removeNotify(settingsTask);
        EventMain.NE_PLAY_TRACK.removeNotify(settingsTask);
        EventBt.NE_PHONE_NUMBER.removeNotify(sourceSyncTask);
        EventBt.NE_PHONE_STATE.removeNotify(sourceSyncTask);
    }

    @Override
    public void register(final IModuleCallback callback, final int id, int mask) {
        if (id >= 0 && id < 138) {
            ModuleCallbackList.update(callback, id, DataCanbus.DATA[id]);
        }
    }

    /**
     * Frame layout is 0xE3, 0xC0, payload length, 5, state code, 1, then one byte per character.
     * Phone states 3, 4 and 5 map to 3, 1 and 2, and any other state maps to 0. For "123" the
     * array has 9 entries and the length byte is 6. The length and each character are cast to
     * byte, so characters above 0xFF keep only their low byte.
     */
    public final void sendLabel(int type, final String name) {
        if (name == null) {
            return;
        }
        char[] chars = name.toCharArray();
        int length = chars.length;
        int[] mcu = new int[length + 6];
        mcu[0] = -29;
        mcu[1] = -64;
        mcu[2] = (byte) (length + 3);
        mcu[3] = 5;
        switch (type) {
            case 3:
                mcu[4] = 3;
                break;
            case 4:
                mcu[4] = 1;
                break;
            case 5:
                mcu[4] = 2;
                break;
            default:
                mcu[4] = 0;
                break;
        }
        mcu[5] = 1;
        if (length > 0) {
            for (int i = 0; i < name.length(); i++) {
                mcu[i + 6] = (byte) chars[i];
            }
        }
        ToolkitDev.writeMcu(mcu);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte frameType = data[offset + 0];
        switch (frameType) {
            case (byte) 0x20: {
                int keyCode = data[offset + 2] & 0xFF;
                int pressed = data[offset + 3] & 0xFF;
                this.sourceId = keyCode;
                int i;
                // When the code is found, the loop stops with i on that entry and records it in
                // matchIndex; otherwise i ends at codeMap.length and matchIndex keeps its earlier
                // value.
                for (i = 0; i < codeMap.length; i++) {
                    if (sourceId == codeMap[i][0]) {
                        if (sourceId != 0) {
                            matchIndex = i;
                        }
                        break;
                    }
                }
                // A release sends the mapped key with 1 and a press sends it with 0. For key 9,
                // the press sends (18, 0) and the release sends (18, 1). If the release code is
                // not in the table, the index saved by the earlier press is used instead.
                if (pressed == 0) {
                    if (matchIndex < codeMap.length && matchIndex != 255) {
                        ControlHub.CanbusKeys.sendKey(codeMap[matchIndex][1], 1);
                    }
                    matchIndex = 255;
                } else if (i < codeMap.length) {
                    ControlHub.CanbusKeys.sendKey(codeMap[i][1], 0);
                }
                break;
            }
            case (byte) 0x30: {
                // Byte 3 is passed before byte 2, together with the fixed arguments false and
                // 5400.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 2], false, 5400);
                break;
            }
            case (byte) 0x71: {
                // Unpacks bit fields of bytes 2 to 14 into slots 99 to 132 in order, using masks
                // of width 1, 2, 3, 4 or 8 bits. For example, data[offset + 2] = 0x35 gives slot
                // 99 = 3, 100 = 0, 101 = 1, 102 = 0 and 103 = 1. The masks also strip the sign
                // extension of negative bytes.
                int temp = (((data[offset + 2] >> 4) & 3));
                CanbusFactory.sendParam(99, new int[]{temp});
                temp = (((data[offset + 2] >> 3) & 1));
                CanbusFactory.sendParam(100, temp);
                temp = (((data[offset + 2] >> 2) & 1));
                CanbusFactory.sendParam(101, temp);
                temp = (((data[offset + 2] >> 1) & 1));
                CanbusFactory.sendParam(102, temp);
                temp = (((data[offset + 2] >> 0) & 1));
                CanbusFactory.sendParam(103, temp);
                temp = (((data[offset + 3] >> 3) & 1));
                CanbusFactory.sendParam(104, new int[]{temp});
                temp = (((data[offset + 3] >> 2) & 1));
                CanbusFactory.sendParam(105, temp);
                temp = (((data[offset + 3] >> 0) & 3));
                CanbusFactory.sendParam(106, temp);
                temp = (((data[offset + 4] >> 7) & 1));
                CanbusFactory.sendParam(107, new int[]{temp});
                temp = (((data[offset + 4] >> 6) & 1));
                CanbusFactory.sendParam(108, temp);
                temp = (((data[offset + 4] >> 5) & 1));
                CanbusFactory.sendParam(109, temp);
                temp = (((data[offset + 4] >> 4) & 1));
                CanbusFactory.sendParam(110, temp);
                temp = (((data[offset + 4] >> 3) & 1));
                CanbusFactory.sendParam(111, temp);
                temp = (((data[offset + 4] >> 2) & 1));
                CanbusFactory.sendParam(112, temp);
                temp = (((data[offset + 4] >> 0) & 3));
                CanbusFactory.sendParam(113, temp);
                temp = (((data[offset + 5] >> 0) & 255));
                CanbusFactory.sendParam(114, temp);
                temp = (((data[offset + 6] >> 0) & 255));
                CanbusFactory.sendParam(115, temp);
                temp = (((data[offset + 7] >> 0) & 255));
                CanbusFactory.sendParam(116, temp);
                temp = (((data[offset + 8] >> 0) & 255));
                CanbusFactory.sendParam(117, temp);
                temp = (((data[offset + 9] >> 7) & 1));
                CanbusFactory.sendParam(118, new int[]{temp});
                temp = (((data[offset + 9] >> 6) & 1));
                CanbusFactory.sendParam(119, temp);
                temp = (((data[offset + 10] >> 7) & 1));
                CanbusFactory.sendParam(120, new int[]{temp});
                temp = (((data[offset + 10] >> 6) & 1));
                CanbusFactory.sendParam(121, temp);
                temp = (((data[offset + 10] >> 5) & 1));
                CanbusFactory.sendParam(122, temp);
                temp = (((data[offset + 10] >> 0) & 7));
                CanbusFactory.sendParam(123, temp);
                temp = (((data[offset + 11] >> 0) & 255));
                CanbusFactory.sendParam(124, temp);
                temp = (((data[offset + 12] >> 7) & 1));
                CanbusFactory.sendParam(125, new int[]{temp});
                temp = (((data[offset + 12] >> 5) & 3));
                CanbusFactory.sendParam(126, temp);
                temp = (((data[offset + 12] >> 0) & 15));
                CanbusFactory.sendParam(127, temp);
                temp = (((data[offset + 13] >> 7) & 1));
                CanbusFactory.sendParam(128, new int[]{temp});
                temp = (((data[offset + 13] >> 6) & 1));
                CanbusFactory.sendParam(129, temp);
                temp = (((data[offset + 13] >> 5) & 1));
                CanbusFactory.sendParam(130, temp);
                temp = (((data[offset + 13] >> 4) & 1));
                CanbusFactory.sendParam(131, temp);
                temp = (((data[offset + 14] >> 0) & 1));
                CanbusFactory.sendParam(132, temp);
                break;
            }
            case (byte) 0x7F: {
                // Decodes everything after the two header bytes, so length must count those two
                // bytes; the default charset is used.
                String text = new String(data, offset + 2, length - 2);
                CanbusFactory.setDisplayName(text);
                break;
            }
            case (byte) 0x81: {
                // Big-endian 16-bit values: bytes 0x01, 0x2C give 300.
                int value = data[offset + 2] << 8 & 0xFF00 | data[offset + 3] & 0xFF;
                CanbusFactory.sendParam(133, value);
                value = data[offset + 4] << 8 & 0xFF00 | data[offset + 5] & 0xFF;
                CanbusFactory.sendParam(134, value);
                // Only bit 0 of byte 8 is used, as bit 16, so byte 8 = 1, byte 6 = 0 and byte 7 =
                // 5 give 65541.
                value = data[offset + 8] << 16 & 0x10000 | data[offset + 6] << 8 & 0xFF00 | data[offset + 7] & 0xFF;
                CanbusFactory.sendParam(135, new int[]{value});
                break;
            }
            case (byte) 0x28: {
                int doorBits = data[offset + 2];
                // The driver-side setting swaps which of bits 6 and 7 feeds slot 1 and which feeds
                // slot 2.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, doorBits >> 6 & 0x01);
                    CanbusFactory.sendParam(2, doorBits >> 7 & 0x01);
                } else {
                    CanbusFactory.sendParam(1, doorBits >> 7 & 0x01);
                    CanbusFactory.sendParam(2, doorBits >> 6 & 0x01);
                }
                CanbusFactory.sendParam(4, doorBits >> 5 & 0x01);
                CanbusFactory.sendParam(3, doorBits >> 4 & 0x01);
                CanbusFactory.sendParam(5, doorBits >> 3 & 0x01);
                CanbusFactory.sendParam(0, doorBits >> 2 & 0x01);
                int rawValue = data[offset + 3] & 0xFF;
                // Raw values 254 and 255 report 0; any other value becomes raw * 10 + 600, so 40
                // gives 1000.
                if (rawValue == 255 || rawValue == 254) {
                    HandlerMain.tempOut(0);
                } else {
                    HandlerMain.tempOut((rawValue * 10) + 600);
                }
                break;
            }
            case (byte) 0x21: {
                int rearVolume = data[offset + 2] & 0xFF;
                int reserve1 = data[offset + 3] & 0xFF;
                int reserve2 = data[offset + 4] & 0xFF;
                int frontDvdVolume = data[offset + 5] & 0xFF;
                int rearDvdVolume = data[offset + 6] & 0xFF;
                int frontUsbVolume = data[offset + 7] & 0xFF;
                int rearUsbVolume = data[offset + 8] & 0xFF;
                CanbusFactory.sendParam(11, rearVolume >> 6 & 0x01);
                CanbusFactory.sendParam(12, rearVolume >> 4 & 0x03);
                CanbusFactory.sendParam(13, rearVolume >> 3 & 0x01);
                CanbusFactory.sendParam(14, rearVolume >> 2 & 0x01);
                CanbusFactory.sendParam(16,  rearVolume >> 1 & 0x01);
                CanbusFactory.sendParam(65,  rearVolume >> 0 & 0x01);
                CanbusFactory.sendParam(18,  reserve1 >> 0 & 0x01);
                CanbusFactory.sendParam(19,  reserve1 >> 1 & 0x01);
                CanbusFactory.sendParam(20,  reserve1 >> 2 & 0x01);

                CanbusFactory.sendParam(21,  reserve2 & 0xFF);

                // The swap happens before the sentinel mapping below, so slots 27 and 28 both
                // reflect the swapped bytes.
                boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                if (reverseTemp) {
                    // 反转左右温度
                    int temp = frontDvdVolume;
                    frontDvdVolume = rearDvdVolume;
                    rearDvdVolume = temp;
                }
                frontDvdVolume = frontDvdVolume & 0xFF;

                // Values 0, 254 and 255 are sent as -1, -2 and -3, and every other value is sent
                // unchanged; the mask above has no effect because the byte was already masked.
                switch (frontDvdVolume) {
                    case 0:
                        CanbusFactory.sendParam(27,  -1);
                        break;
                    case 254:
                        CanbusFactory.sendParam(27,  -2);
                        break;
                    case 255:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(27,  frontDvdVolume);
                        break;
                }

                rearDvdVolume = rearDvdVolume & 0xFF;
                switch (rearDvdVolume) {
                    case 0:
                        CanbusFactory.sendParam(28,  -1);
                        break;
                    case 254:
                        CanbusFactory.sendParam(28,  -2);
                        break;
                    case 255:
                        CanbusFactory.sendParam(28,  -3);
                        break;
                    default:
                        CanbusFactory.sendParam(28,  rearDvdVolume);
                        break;
                }
                CanbusFactory.sendParam(75,  frontUsbVolume >> 6 & 0x03);
                CanbusFactory.sendParam(36,  frontUsbVolume >> 5 & 0x01);

                CanbusFactory.sendParam(29,  rearUsbVolume >> 6 & 0x03);
                CanbusFactory.sendParam(31,  rearUsbVolume >> 4 & 0x03);
                CanbusFactory.sendParam(30,  rearUsbVolume >> 2 & 0x03);
                CanbusFactory.sendParam(32,  rearUsbVolume >> 0 & 0x03);
                break;
            }
            case (byte) 0x23 : {
                // Radar on or off is set only when sHostBackcar is 0: all four bytes zero turn it
                // off and anything else turns it on. The four distances are forwarded in every
                // case.
                if (DataMain.sHostBackcar == 0) {
                    if(data[offset + 2] == 0 && data[offset + 3] == 0
                            && data[offset + 4] == 0 && data[offset + 5] == 0 ){
                        HandlerMain.radar(0);
                    } else {
                        HandlerMain.radar(1);
                    }
                }
                // The outer sensors go through encodeModeSetting and the middle ones through
                // decodeLevel.
                HandlerMain.radarFl(ControlHub.CommandPackets.encodeModeSetting(data[offset + 2] & 0xFF));
                HandlerMain.radarFml(ControlHub.CommandPackets.decodeLevel(data[offset + 3] & 0xFF));
                HandlerMain.radarFmr(ControlHub.CommandPackets.decodeLevel(data[offset + 4] & 0xFF));
                HandlerMain.radarFr(ControlHub.CommandPackets.encodeModeSetting(data[offset + 5] & 0xFF));
            } break;
            case (byte) 0x22 : {
                // The rear sensors use the same byte positions and converters as the front ones in
                // 0x23.
                HandlerMain.radarRl(ControlHub.CommandPackets.encodeModeSetting(data[offset + 2] & 0xFF));
                HandlerMain.radarRml(ControlHub.CommandPackets.decodeLevel(data[offset + 3] & 0xFF));
                HandlerMain.radarRmr(ControlHub.CommandPackets.decodeLevel(data[offset + 4] & 0xFF));
                HandlerMain.radarRr(ControlHub.CommandPackets.encodeModeSetting(data[offset + 5] & 0xFF));
            } break;
            case (byte) 0x91 : {
                // Acts only when the status byte changes. A change to a nonzero value sends key 12
                // down and up unless sMuteSrc is 1. A change from 1 to 0 sends the same pair only
                // when sMuteSrc is 1, while a change from any other value to 0 sends no key. Every
                // change updates slot 137 and lastStatus.
                int pingStatus = data[offset + 2] & 0xFF;
                if (lastStatus != pingStatus) {
                    if (pingStatus == 0) {
                        if (lastStatus == 1 && pingStatus == 0) {
                            int userSet = DataSound.sMuteSrc;
                            if (userSet == 1) {
                                ControlHub.CanbusKeys.sendKey(12, 0);
                                ControlHub.CanbusKeys.sendKey(12, 1);
                            }
                        }
                    } else {
                        int userSet = DataSound.sMuteSrc;
                        if (userSet != 1) {
                            ControlHub.CanbusKeys.sendKey(12, 0);
                            ControlHub.CanbusKeys.sendKey(12, 1);
                        }
                    }
                    CanbusFactory.sendParam(137, data[offset + 2] & 0xFF);
                    this.lastStatus = pingStatus;
                }
            } break;
            default: {

            } break;
        }
    }

    @Override
    public void cmd(int which, int[] ints, float[] unused, final String[] unused2) {
        switch (which) {
            case 0: {
                if (!CanbusFactory.hasMinLength(ints, 2)) return;
                ToolkitDev.writeMcu(227, -125, 2, ints[0], ints[1]);
            } break;
            case 1: {
                if (!CanbusFactory.hasMinLength(ints, 2)) return;
                ToolkitDev.writeMcu(227, -107, 2, ints[0], ints[1]);
            } break;
            default: {

            } break;
        }    
    }

    @Override
    public ModuleObject get(int which, int[] ints, float[] unused, final String[] unused2) {
        return null;
    }
}
