package app.canbus;

import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.platform.PlatformInfo;
import dev.ToolkitDev;
import module.main.HandlerMain;
import app.settings.RadarInfo;
import app.sound.EqState;
import util.ModuleCallbackList;

/**
 * Decodes incoming car-bus frames and republishes their fields through CanbusFactory parameters,
 * key events, radar and assist state. Several cases keep state between frames, so the order in
 * which frames arrive changes the output.
 */
public class CarInfoController2 extends BaseModule {
	public static String foreignClient;
	public static int mode;
	/**
	 * Row of the buffer table last matched by a nonzero key code. Frame 0x11 sets it to 255 after
	 * a release, meaning nothing is pending.
	 */
	public int matchIndex;
	public String displayLine2;
	public String displayLine;
	public int counter = 0;
	public int lineCursor = 0;
	public int fanRaw = 0;
	/**
	 * One slot per lane entry reported by frame 0x77. The size of 7 must match the cap that case
	 * applies. Slots stay null until their first entry is stored.
	 */
	public int[][] laneInfo = new int[7][];
	/**
	 * One slot per entry of frame 0x75. The size of 7 must match that case's cap.
	 */
	public int[][] mirrorLevels = new int[7][];
	/**
	 * One slot per entry of frame 0x74. The size of 16 must match that case's cap.
	 */
	public int[][] fieldBuffers = new int[16][];
	public final int capacity;
	public int brightnessLevel;
	public int[][] buffer;
	/**
	 * Set by frame -0x7A and read by frame 0x11 to choose the MCU byte it sends.
	 */
	public int counter2;
	public int phase;
	public boolean active;
	public int prevBitB;
	public int prevBitA;
	public int lastKey;
	public int prevBitC;
	public int prevBitD;
	public int prevBitF;
	public int lastState;
	/**
	 * Bit 5 of byte 3 of frame -0x3F. Frame 0x31 reads it to pick the air-info formula, so the
	 * result depends on which of the two frames arrived last.
	 */
	public int controlWord;
	public int powerState;
	public int activeMode;
	public Runnable deferredTask;
	public int modeCode;
	public int airFlag;
	public int levelCode;
	public int carDirection;
	public int lockCount;
	public Runnable dvdUpdater;
	public int lastAirState;

	/**
	 * The command byte is frame[index + 1] and the payload starts at index + 2. Bytes are signed,
	 * so negative case labels such as -0x18 match bytes 0x80 and above (-0x18 is 0xE8). Every case
	 * reads fixed offsets without checking len, so each frame must be long enough for its case.
	 * Unknown commands are ignored.
	 */
	@Override
	public void parseFrame(byte[] frame, int index, int len) {
        int msgType = frame[index + 1];
        switch (msgType) {
            case 0x31: {
                int airStatusByte0 = frame[index + 2];
                int acFlag = (airStatusByte0 >> 7) & 0x01;
                // Edge-triggered. The key pair is sent only when the A/C bit changes, not on every
                // repeat of the frame.
                if (lastAirState != acFlag) {
                    lastAirState = acFlag;
                    // When the bit turns on, key 62 is sent only if that activity is not already
                    // on top. When it turns off, key 6 is sent only if it is on top. Each key goes
                    // out as a 0 then a 1 call, always paired.
                    if (acFlag == 1){
                        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.golf7.AirControlMQB_WC_Front")){
                            CanbusKeys.sendKey(62, 0);
                            CanbusKeys.sendKey(62, 1);
                        }
                    }else {
                        if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.golf7.AirControlMQB_WC_Front")){
                            CanbusKeys.sendKey(6, 0);
                            CanbusKeys.sendKey(6, 1);
                        }
                    }
                }
                CanbusFactory.sendParam(10, (airStatusByte0 >> 6) & 0x01);
                CanbusFactory.sendParam(53, (airStatusByte0 >> 5) & 0x01);
                CanbusFactory.sendParam(38, (airStatusByte0 >> 4) & 0x01);
                CanbusFactory.sendParam(13, (airStatusByte0 >> 3) & 0x01);
                CanbusFactory.sendParam(62, (airStatusByte0 >> 2) & 0x01);
                CanbusFactory.sendParam(43, (airStatusByte0 >> 1) & 0x01);
                byte status1 = frame[index + 3];
                CanbusFactory.sendParam(67, (status1 >> 7) & 0x01);
                CanbusFactory.sendParam(11, (status1 >> 6) & 0x01);
                // This bit is inverted: a clear bit publishes 1.
                CanbusFactory.sendParam(37, ((status1 >> 5) & 0x01) == 0 ? 1 : 0);
                CanbusFactory.sendParam(12, (status1 >> 4) & 0x01);
                CanbusFactory.sendParam(89, (status1 >> 2) & 0x03);
                CanbusFactory.sendParam(88, status1 & 0x03);
                byte status2 = frame[index + 4];
                CanbusFactory.sendParam(29, status2  & 0x03);
                CanbusFactory.sendParam(30, (status2 >> 2)  & 0x03);
                CanbusFactory.sendParam(31, (status2 >> 4)  & 0x03);
                CanbusFactory.sendParam(32, (status2 >> 6)  & 0x03);
                byte status3 = frame[index + 5];
                CanbusFactory.sendParam(69, (status3 >> 6) & 0x03);
                CanbusFactory.sendParam(76, (status3 >> 5) & 0x01);
                CanbusFactory.sendParam(66, (status3 >> 4) & 0x01);
                CanbusFactory.sendParam(55, (status3 >> 3) & 0x01);
                CanbusFactory.sendParam(65, (status3 >> 2) & 0x01);
                CanbusFactory.sendParam(17, (status3 >> 1) & 0x01);
                int doorStatus = frame[index + 6];
                int topLightLeft = 0;
                int topLightRight = 0;
                int bottomLightLeft = 0;
                int bottomLightRight = 0;
                // Only the listed codes light any output. Every other value, including 0,
                // publishes all four as 0.
                switch (doorStatus) {
                    case 1:
                        topLightLeft = 1;
                        break;
                    case 3:
                        bottomLightRight = 1;
                        break;
                    case 5:
                        topLightRight = 1;
                        bottomLightRight = 1;
                        break;
                    case 6:
                        topLightRight = 1;
                        break;
                    case 11:
                        bottomLightLeft = 1;
                        break;
                    case 12:
                        bottomLightLeft = 1;
                        bottomLightRight = 1;
                        break;
                    case 13:
                        bottomLightLeft = 1;
                        topLightRight = 1;
                        break;
                    case 14:
                        bottomLightLeft = 1;
                        topLightRight = 1;
                        bottomLightRight = 1;
                        break;
                }
                CanbusFactory.sendParam(49, topLightLeft);
                CanbusFactory.sendParam(18, bottomLightLeft);
                CanbusFactory.sendParam(19, topLightRight);
                CanbusFactory.sendParam(20, bottomLightRight);
                // The raw fan byte is also kept in fanRaw for later use.
                CanbusFactory.sendParam(21, new int[]{frame[index + 7] & 0xFF});
                fanRaw = frame[index + 7] & 0xFF;
                int tempLeft = frame[index + 8] & 0xFF;
                int tempRight = frame[index + 9] & 0xFF;
                // When the property is set, left and right temperatures swap for parameters 27 and
                // 28 only. counter and lineCursor below always take bytes 8 and 9 unswapped.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp",
                        false)){
                    tempLeft = frame[index + 9] & 0xFF;
                    tempRight = frame[index + 8] & 0xFF;
                }
                CanbusFactory.sendParam(27, tempLeft);
                CanbusFactory.sendParam(28, tempRight);
                counter = frame[index + 8] & 0xFF;
                lineCursor = frame[index + 9] & 0xFF;
                CanbusFactory.sendParam(73, frame[index + 10] & 0x0F);
                CanbusFactory.sendParam(44, new int[]{frame[index + 11] >> 4 & 0x0F});
                // The four light variables are reused here. Their door-status values were already
                // published above, so overwriting them is safe. Codes other than 3, 5 and 6 clear
                // both.
                switch (frame[index + 11] & 0x0F) {
                    case 3:
                        topLightLeft = 1;
                        topLightRight = 0;
                        break;
                    case 5:
                        topLightLeft = 1;
                        topLightRight = 1;
                        break;
                    case 6:
                        topLightLeft = 0;
                        topLightRight = 1;
                        break;
                    default:
                        topLightLeft = 0;
                        topLightRight = 0;
                        break;
                }
                CanbusFactory.sendParam(47, topLightLeft);
                CanbusFactory.sendParam(46, topLightRight);
                CanbusFactory.sendParam(87, frame[index + 11] & 0x0F);
                CanbusFactory.sendParam(40, frame[index + 12] & 0xFF);
                if (CarConfig.isEnabled()){
                    int level = frame[index + 13] & 0xFF;
                    // Example with level 10: if controlWord is 0 the result is 0x8000 | (600 + 90)
                    // = 33458, with bit 15 set as a flag. Otherwise it is 600 + 50 = 650.
                    level = controlWord == 0 ? (32768 | (600 + (level * 9))) : (600 + (level * 5));
                    HandlerMain.tempOut(level);
                }
                break;
            }
            case -0x18: {
                // Modes 11 and 21 decode this frame as a packed mode/level/direction word. Every
                // other mode treats byte 3 as a plain index.
                if (mode != 11 && mode != 21) {
                    int raw = frame[index + 3] & 0xFF;
                    // Raw 0 maps to 255, so after the decrement it publishes 254. Raw 9 is forced
                    // to 4 and publishes 3. Any other raw value publishes raw - 1, for example 5
                    // becomes 4.
                    int value = raw == 0 ? 255 : raw;
                    if ((frame[index + 3] & 0xFF) == 9) {
                        value = 4;
                    }
                    value--;
                    CanbusFactory.sendParam(1013, value);
                } else {
                    modeCode = 0;
                    // airFlag keeps bit 1 of byte 2 across frames for the assist logic below.
                    int stateBit = airFlag = frame[index + 2] >> 1 & 0x01;
                    levelCode = 0;
                    carDirection = 0;
                    // Byte 8 codes with no entry leave carDirection at 0.
                    switch (frame[index + 8] & 0xFF) {
                        case 1:
                            carDirection = 0;
                            break;
                        case 2:
                            carDirection = 3;
                            break;
                        case 3:
                            carDirection = 2;
                            break;
                        case 4:
                            carDirection = 0;
                            break;
                        case 5:
                            carDirection = 1;
                            break;
                        case 6:
                            carDirection = 2;
                            break;
                        case 7:
                            carDirection = 3;
                            break;
                        case 8:
                            carDirection = 5;
                            break;
                        case 9:
                            carDirection = 4;
                            break;
                        case 10:
                            carDirection = 6;
                            break;
                        default:
                            break;
                    }
                    int levelRaw = frame[index + 7] & 0xFF;
                    // Byte 7 codes with no entry leave levelCode at 0, the same as code 33.
                    switch (levelRaw) {
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                            levelCode = 4;
                            break;
                        case 33:
                            levelCode = 0;
                            break;
                        case 34:
                            levelCode = 2;
                            break;
                        case 35:
                            levelCode = 1;
                            break;
                        case 36:
                            levelCode = 3;
                            break;
                        default:
                            break;
                    }
                    // Packs bit 7 = stateBit, bits 4-6 = levelCode, bits 0-3 = carDirection.
                    // Example: 1, 2, 3 gives 0x80 | 0x20 | 0x03 = 0xA3 (163). The result is also
                    // kept in modeCode.
                    CanbusFactory.sendParam(1013, modeCode = stateBit << 7 & 0x80 | levelCode << 4 & 0x70 | carDirection & 0x0F);
                    // Any nonzero byte 7 marks the mode active, including codes the level table
                    // does not map.
                    if ((frame[index + 7] & 0xFF) != 0) {
                        CanbusFactory.setModeActive(1);
                    } else {
                        CanbusFactory.setModeActive(0);
                    }
                    // Level code 4 always forces assist off. Otherwise assist follows airFlag.
                    // setAssistState is called only when the stored state differs, so repeated
                    // frames cause no extra calls.
                    if (levelCode == 4) {
                        if (RadarInfo.assistState == 1) {
                            HandlerMain.radar(0);
                        }
                    } else {
                        int flag = airFlag;
                        if (flag == 1) {
                            if (RadarInfo.assistState == 0) {
                                HandlerMain.radar(1);
                            }
                        } else if (flag == 0 && RadarInfo.assistState == 1) {
                            HandlerMain.radar(0);
                        }
                    }
                }
                // These run in every mode. The bytes widen with sign, so values of 0x80 and above
                // publish as negative numbers.
                byte headLightWorkMode = frame[index + 4];
                byte outsideMirror = frame[index + 5];
                byte insideMirror = frame[index + 6];
                CanbusFactory.sendParam(267, headLightWorkMode);
                CanbusFactory.sendParam(268, outsideMirror);
                CanbusFactory.sendParam(266, insideMirror);
                break;
            }
            case -0x10: {
                // The text spans len - 2 bytes starting after the two header bytes, so len counts
                // from index. It is decoded with the platform default charset.
                CanbusFactory.sendTextParam(new String(frame, index + 2, len - 2));
                break;
            }
            case 0x11: {
                CanbusFactory.sendParam(188, frame[index + 3] & 0xFF);
                // Where a parameter is sent as an int[] rather than an int, the other overload of
                // sendParam is used. The published value is the same.
                CanbusFactory.sendParam(288, new int[]{(frame[index + 2] >> 1) & 0x01});
                CanbusFactory.sendParam(289, ((frame[index + 2] >> 3) & 0x01));
                CanbusFactory.sendParam(486, frame[index + 11] & 0xFF);
                int parkBit = (frame[index + 2] >> 7) & 0x01;
                // Edge-triggered on bit 7 of byte 2, and lastState changes only on an edge. A
                // rising edge sends key 12 unless EqState.loopIndex is 1. A falling edge from 1
                // sends it only when loopIndex is 1.
                if (lastState != parkBit) {
                    if (parkBit == 1) {
                        if (EqState.loopIndex != 1){
                            CanbusKeys.sendKey(12, 0);
                            CanbusKeys.sendKey(12, 1);
                        }
                    }else {
                        if (lastState == 1){
                            if (EqState.loopIndex == 1){
                                CanbusKeys.sendKey(12, 0);
                                CanbusKeys.sendKey(12, 1);
                            }
                        }
                    }
                    lastState = parkBit;
                }
                int keyCode = frame[index + 4] & 0xFF;
                int keyState = frame[index + 5] & 0xFF;
                // Key code 0x0C in state 1 notifies callbacks with id 201. If phase is 9 it also
                // drops phase to 8 and sends one MCU command whose fourth byte comes from the mode
                // last set by frame -0x7A.
                if (keyCode == 0x0c && keyState == 1){
                    ModuleCallbackList.dispatchAll(CarConfig.callbacks, 201, new int[]{1}, null, null);
                    if (phase == 9){
                        phase = 8;
                        int p;
                        // counter2 values 5 and 7 both map to 4. Value 3 maps to 8 only once
                        // active has been set by frame -0x7A. Out-of-range values send 0.
                        switch (counter2) {
                            case 0:
                                p = 3;
                                break;
                            case 1:
                                p = 5;
                                break;
                            case 2:
                                p = 1;
                                break;
                            case 3:
                                p = active ? 8 : 4;
                                break;
                            case 4:
                                p = 2;
                                break;
                            case 5:
                            case 7:
                                p = 4;
                                break;
                            case 6:
                                p = 6;
                                break;
                            default:
                                p = 0;
                        }
                        ToolkitDev.writeMcu(227, 3, 139, p, 0, 0);
                    }
                }
                if (CarConfig.isEnabled()) {
                    // Only modes 6 and 7 take radar visibility from byte 6, where any nonzero
                    // value shows it.
                    if (mode == 6 || mode == 7){
                        if ((frame[index + 6] & 0xFF) != 0){
                            powerState = 1;
                            HandlerMain.radar(1);
                        }else {
                            powerState = 0;
                            HandlerMain.radar(0);
                        }
                    }
                    // Bytes 9 and 8 are passed in that order, with a limit argument of 540.
                    CanbusFactory.sendSteerAngleSigned16(
                            frame[index + 9] & 0xFF,
                            frame[index + 8] & 0xFF,
                            true, 500 + 40);
                    keyCode = frame[index + 4];
                    keyState = frame[index + 5];
                    brightnessLevel = keyCode & 0xFF;
                    int i = 0;
                    // The buffer must be set before a 0x11 frame arrives while CarConfig is
                    // enabled. Each row is {key code, key to send}. If no row matches, i ends
                    // equal to table.length.
                    int[][] table =
                        this.buffer;
                    for (i = 0; i < table.length; i++) {
                        if (brightnessLevel == table[i][0]) { // 按过的功能就存下来
                            if (brightnessLevel != 0){
                                matchIndex = i;
                            }
                            break;
                        }
                    }
                    // Codes 5, 8, 9 and 13 act only on state 1 and choose a key from the phone
                    // state. Every other code goes through the table.
                    switch (brightnessLevel){
                        case 5:
                            if ((keyState & 0xFF) == 1){
                                int ps = BtState.phoneState;
                                if (ps == 3 || ps == 5){
                                    CanbusKeys.sendKey(26, 0);
                                    CanbusKeys.sendKey(26, 1);
                                }else {
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                }
                            }
                            break;
                        case 9:
                            if ((keyState & 0xFF) == 1){
                                if (BtState.phoneState != 4) {
                                    CanbusKeys.sendKey(3, 0);
                                    CanbusKeys.sendKey(3, 1);
                                } else {
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                }
                            }
                            break;
                        case 13:
                            if ((keyState & 0xFF) == 1){
                                openHybridDrivingActivity();
                            }
                            break;
                        case 8:
                            if ((keyState & 0xFF) == 1){
                                int ps = BtState.phoneState;
                                if (ps == 3 || ps == 4 || ps == 5){
                                    CanbusKeys.sendKey(26, 0);
                                    CanbusKeys.sendKey(26, 1);
                                }else {
                                    CanbusKeys.sendKey(4, 0);
                                    CanbusKeys.sendKey(4, 1);
                                }
                            }
                            break;
                        default:
                            // State 1 sends the matched row's key with 0. State 0 sends key-up
                            // with 1 to the row remembered in matchIndex, even if the current code
                            // differs, then clears it to 255. Other states do nothing.
                            if ((keyState & 0xFF) == 1){
                                if (i < table.length) {
                                    CanbusKeys.sendKey(table[i][1], 0);
                                }
                            }else if ((keyState & 0xFF) == 0){
                                if (matchIndex < table.length && matchIndex != 255) {
                                    CanbusKeys.sendKey(table[matchIndex][1], 1);
                                }
                                matchIndex = 255;
                            }
                            break;
                    }
                }
                break;
            }
            case 0x12: {
                int keyByte3 = frame[index + 4];
                int param1Bit;
                int param2Bit;
                // Layout 0 reads params 1/2 from bits 7/6 and 3/4 from bits 5/4. Any other layout
                // swaps each pair. bit4 and bit5 below are always the raw bits, whatever the
                // layout.
                if (CarConfig.keyLayout == 0){
                    param1Bit = (keyByte3 >> 7) & 0x01;
                    CanbusFactory.sendParam(1, new int[]{param1Bit});
                    param2Bit = (keyByte3 >> 6) & 0x01;
                    CanbusFactory.sendParam(2, new int[]{param2Bit});
                    CanbusFactory.sendParam(3, (keyByte3 >> 5) & 0x01);
                    CanbusFactory.sendParam(4, (keyByte3 >> 4) & 0x01);
                }else {
                    param1Bit = (keyByte3 >> 6) & 0x01;
                    CanbusFactory.sendParam(1, new int[]{param1Bit});
                    param2Bit = (keyByte3 >> 7) & 0x01;
                    CanbusFactory.sendParam(2, new int[]{param2Bit});
                    CanbusFactory.sendParam(3, (keyByte3 >> 4) & 0x01);
                    CanbusFactory.sendParam(4, (keyByte3 >> 5) & 0x01);
                }
                int bit3 = (keyByte3 >> 3) & 0x01;
                CanbusFactory.sendParam(5, new int[]{bit3});
                int bit2 = (keyByte3 >> 2) & 0x01;
                CanbusFactory.sendParam(0, new int[]{bit2});
                
                int bit4 = (keyByte3 >> 4) & 0x01;
                int bit5 = (keyByte3 >> 5) & 0x01;
                // Bit 7 of byte 7 moves to bit 8 as a flag and the value sits in bit 0. Example:
                // byte 0xC0 gives 0x100 | 1 = 257. Many parameters below use this flag-in-bit-8
                // layout.
                CanbusFactory.sendParam(249, new int[]{((frame[index + 7] & 0x80) << 1) | ((frame[index + 7] >> 6) & 0x01)});
                CanbusFactory.sendParam(250, ((frame[index + 7] & 0x80) << 1) | ((frame[index + 7] >> 5) & 0x01));
                // Callback 294 gets 1 when any of the six bits rises from its previous value and 0
                // only when all six are clear. Held bits send nothing. Previous bits are tracked
                // only in modes 6, 7 and 8.
                if ((mode == 6 || mode == 7 || mode == 8)){
                    if (prevBitB != bit4 && bit4 == 1
                            || (prevBitA != bit5 && bit5 == 1)
                            || lastKey != param2Bit && param2Bit == 1
                            || (prevBitC != param1Bit && param1Bit == 1) 
                            || (prevBitD != bit3 && bit3 == 1) 
                            || (prevBitF != bit2 && bit2 == 1)){
                        ModuleCallbackList.dispatchAll(CarConfig.callbacks, 294, new int[]{1}, null, null);
                    }else if (bit4 == 0 && bit5 == 0 && param2Bit == 0 && param1Bit == 0 && bit3 == 0 && bit2 == 0){
                        ModuleCallbackList.dispatchAll(CarConfig.callbacks, 294, new int[]{0}, null, null);
                    }
                    prevBitB = bit4;
                    prevBitA = bit5;
                    lastKey = param2Bit;
                    prevBitC = param1Bit;
                    prevBitD = bit3;
                    prevBitF = bit2;
                }
                CanbusFactory.sendParam(290, (frame[index + 8] >> 5) & 0x01);
                CanbusFactory.sendParam(278, frame[index + 9] & 0xFF);
                break;
            }
            case 0x13: {
                // Big-endian 16-bit words. The 0xFF00 mask removes the sign extension of the high
                // byte. Example: bytes 0x12, 0x34 give 0x1234 = 4660.
                CanbusFactory.sendParam(97, (frame[index + 2] << 8) & 0xFF00 | frame[index + 3] & 0xFF);
                CanbusFactory.sendParam(98, (frame[index + 4] << 8) & 0xFF00 | frame[index + 5] & 0xFF);
                CanbusFactory.sendParam(99, (frame[index + 6] << 8) & 0xFF00 | frame[index + 7] & 0xFF);
                CanbusFactory.sendParam(100, (frame[index + 8] << 8) & 0xFF00 | frame[index + 9] & 0xFF);
                CanbusFactory.sendParam(101, frame[index + 10] & 0xFF);
                break;
            }
            case 0x14: {
                CanbusFactory.sendParam(102, (frame[index + 2] << 8) & 0xFF00 | frame[index + 3] & 0xFF);
                CanbusFactory.sendParam(103, (frame[index + 4] << 8) & 0xFF00 | frame[index + 5] & 0xFF);
                CanbusFactory.sendParam(104, (frame[index + 6] << 8) & 0xFF00 | frame[index + 7] & 0xFF);
                CanbusFactory.sendParam(105, (frame[index + 8] << 8) & 0xFF00 | frame[index + 9] & 0xFF);
                CanbusFactory.sendParam(106, frame[index + 10] & 0xFF);
                break;
            }
            case 0x15: {
                CanbusFactory.sendParam(107, (frame[index + 2] << 8) & 0xFF00 | frame[index + 3] & 0xFF);
                CanbusFactory.sendParam(108, (frame[index + 4] << 8) & 0xFF00 | frame[index + 5] & 0xFF);
                CanbusFactory.sendParam(109, (frame[index + 6] << 8) & 0xFF00 | frame[index + 7] & 0xFF);
                CanbusFactory.sendParam(110, (frame[index + 8] << 8) & 0xFF00 | frame[index + 9] & 0xFF);
                CanbusFactory.sendParam(111, frame[index + 10] & 0xFF);
                break;
            }
            case 0x16: {
                CanbusFactory.sendParam(113, frame[index + 2] & 0xFF);
                CanbusFactory.sendParam(114, frame[index + 3] & 0xFF);
                CanbusFactory.sendParam(115, frame[index + 11] & 0xFF);
                break;
            }
            case 0x17: {
                CanbusFactory.sendParam(305, (frame[index + 2] << 8) & 0xFF00 | frame[index + 3] & 0xFF);
                CanbusFactory.sendParam(306, (frame[index + 4] << 8) & 0xFF00 | frame[index + 5] & 0xFF);
                CanbusFactory.sendParam(307, (frame[index + 6] << 8) & 0xFF00 | frame[index + 7] & 0xFF);
                CanbusFactory.sendParam(308, (frame[index + 8] << 8) & 0xFF00 | frame[index + 9] & 0xFF);
                CanbusFactory.sendParam(309, (frame[index + 10] << 8) & 0xFF00 | frame[index + 11] & 0xFF);
                CanbusFactory.sendParam(310, new int[]{((frame[index + 12] << 8) & 0xFF00) | (frame[index + 13] & 0xFF)});
                break;
            }
            case 0x18: {
                CanbusFactory.sendParam(311, (frame[index + 2] << 8) & 0xFF00 | frame[index + 3] & 0xFF);
                CanbusFactory.sendParam(312, frame[index + 4] & 0xFF);
                CanbusFactory.sendParam(313, (frame[index + 5] << 8) & 0xFF00 | frame[index + 6] & 0xFF);
                CanbusFactory.sendParam(314, (frame[index + 7] << 8) & 0xFF00 | frame[index + 8] & 0xFF);
                CanbusFactory.sendParam(315, frame[index + 9] & 0xFF);
                CanbusFactory.sendParam(321, frame[index + 10] & 0xFF);
                break;
            }
            case 0x19: {
                byte plus = frame[index + 8];
                byte subtract = frame[index + 9];
                CanbusFactory.sendParam(264, plus & 0xFF);
                CanbusFactory.sendParam(265, subtract & 0xFF);
                // The same 16-bit value is published under two parameters, once as an array and
                // once as an int.
                int combined = ((frame[index + 10] << 8) & 0xFF00 | frame[index + 11] & 0xFF) & 0xFFFF;
                CanbusFactory.sendParam(189, new int[]{combined});
                CanbusFactory.sendParam(1032, combined);
                break;
            }
            case 0x1F: {
                // Exactly 20 bytes, payload offsets 2 to 21, are taken with no terminator check.
                // Each signed byte is cast to char, so bytes of 0x80 and above become chars U+FF80
                // to U+FFFF.
                StringBuffer sbTopOutsideFrame = new StringBuffer(20);
                int endIndex = index + 22;
                for (int i = index + 2; i < endIndex; i++) {
                    sbTopOutsideFrame.append((char) frame[i]);
                }
                // displayLine takes displayLine2's value before setText runs. Both are then passed
                // to parameter 179.
                displayLine = displayLine2;
                setText(sbTopOutsideFrame.toString());
                CanbusFactory.sendStringParamTrue(179, displayLine2, displayLine);
                break;
            }
            case 0x48: {
                byte head = frame[index + 2];
                CanbusFactory.sendParam(252, (head >> 6) & 0x03);

                byte orientationByte = frame[index + 3];
                // Sent as a signed byte, so values of 0x80 and above publish as negative numbers.
                CanbusFactory.sendParam(251, orientationByte);

                int word4 = ((frame[index + 4] << 8) & 0xFF00) | (frame[index + 5] & 0xFF);
                int word6 = ((frame[index + 6] << 8) & 0xFF00) | (frame[index + 7] & 0xFF);
                int word8 = ((frame[index + 8] << 8) & 0xFF00) | (frame[index + 9] & 0xFF);
                int word10 = ((frame[index + 10] << 8) & 0xFF00) | (frame[index + 11] & 0xFF);
                int word12 = ((frame[index + 12] << 8) & 0xFF00) | (frame[index + 13] & 0xFF);
                int word14 = ((frame[index + 14] << 8) & 0xFF00) | (frame[index + 15] & 0xFF);
                int word16 = ((frame[index + 16] << 8) & 0xFF00) | (frame[index + 17] & 0xFF);
                int word18 = ((frame[index + 18] << 8) & 0xFF00) | (frame[index + 19] & 0xFF);

                // Two 16-bit words share one int, the later word in the high half. Example: word12
                // = 1 and word4 = 2 give 0x00010002 = 65538. A high word of 0x8000 or more makes
                // the int negative.
                CanbusFactory.sendParam(184, (word12 << 16) | word4);
                CanbusFactory.sendParam(185, (word14 << 16) | word6);
                CanbusFactory.sendParam(186, (word16 << 16) | word8);
                CanbusFactory.sendParam(187, (word18 << 16) | word10);
                break;
            }
            case 0x46: {
                // Parameter 123 always publishes the flag with a zero value.
                CanbusFactory.sendParam(123, 0x100);
                CanbusFactory.sendParam(124, new int[]{0x100 | (((frame[index + 3] & 0x80)) >> 7)});
                CanbusFactory.sendParam(125, 0x100 | (frame[index + 4] & 0xFF));

                CanbusFactory.sendParam(253, new int[]{(((frame[index + 2] >> 5) & 0x01) << 8) | ((frame[index + 3] >> 5) & 0x03)});
                break;
            }
            case 0x45: {
                CanbusFactory.sendParam(116, new int[]{((frame[index + 2] & 0x80) << 1) | (((frame[index + 3] & 0x80)) >> 7)});
                // Each bit of byte 2 is shifted so it lands on bit 8 (0x40 << 2, 0x20 << 3 and so
                // on). The value byte is reduced by one before clampIndex.
                CanbusFactory.sendParam(117, ((frame[index + 2] & 0x40) << 2) | clampIndex((frame[index + 4] & 0xFF) - 1));
                CanbusFactory.sendParam(118, ((frame[index + 2] & 0x20) << 3) | clampIndex((frame[index + 5] & 0xFF) - 1));
                CanbusFactory.sendParam(119, ((frame[index + 2] & 0x10) << 4) | clampIndex((frame[index + 6] & 0xFF) - 1));
                CanbusFactory.sendParam(120, ((frame[index + 2] & 0x08) << 5) | clampIndex((frame[index + 7] & 0xFF) - 1));
                CanbusFactory.sendParam(244, ((frame[index + 2] & 0x04) << 6) | ((frame[index + 3] & 0x40) >> 6));
                CanbusFactory.sendParam(121, new int[]{((frame[index + 2] & 0x02) << 7) | ((frame[index + 8] & 0xC0) >> 6)});
                CanbusFactory.sendParam(122, ((frame[index + 2] & 0x01) << 8) | ((frame[index + 8] & 0x20) >> 5));

                // Three-way result: bit 3 clear gives 0, bit 3 set with bit 2 set gives 1, bit 3
                // set with bit 2 clear gives 2.
                if (((frame[index + 3] >> 3) & 0x01) == 1) {
                    if (((frame[index + 3] >> 2) & 0x01) == 1) {
                        CanbusFactory.sendParam(1039, 1);
                    } else if (((frame[index + 3] >> 2) & 0x01) == 0) {
                        CanbusFactory.sendParam(1039, 2);
                    }
                } else {
                    CanbusFactory.sendParam(1039, 0);
                }
                
                CanbusFactory.sendParam(276, new int[]{((frame[index + 3] & 0x20) << 3) | ((frame[index + 3] & 0x10) >> 4)});
                break;
            }
            case 0x47: {
                CanbusFactory.sendParam(126, new int[]{((frame[index + 2] & 0x80) << 1) | (((frame[index + 9] & 0xc0)) >> 6)});
                // Parameters 127 and 128 share the same flag bit 0x40 of byte 2.
                CanbusFactory.sendParam(127, ((frame[index + 2] & 0x40) << 2) | (((frame[index + 9] & 0x20)) >> 5));
                CanbusFactory.sendParam(128, ((frame[index + 2] & 0x40) << 2) | (frame[index + 9] & 0x1f));
                CanbusFactory.sendParam(129, new int[]{((frame[index + 3] & 0x80) << 1) | (((frame[index + 10] & 0x80)) >> 7)});
                CanbusFactory.sendParam(131, ((frame[index + 3] & 0x20) << 3) | ((frame[index + 10] >> 5) & 0x01));
                
                // Modes 3 and 9 read a two-bit value from bits 3-4 of byte 10. Other modes read
                // the single bit 6.
                if (mode == 3 || mode == 9){
                    CanbusFactory.sendParam(130, ((frame[index + 3] & 0x40) << 2) | (((frame[index + 10] & 0x18)) >> 3));
                }else {
                    CanbusFactory.sendParam(130, ((frame[index + 3] & 0x40) << 2) | (((frame[index + 10] & 0x40)) >> 6));
                }

                CanbusFactory.sendParam(132, (frame[index + 8] & 0x80) << 1 | (frame[index + 15] & 0x80) >> 7);
                CanbusFactory.sendParam(133, (frame[index + 5] & 0x80) << 1 | (frame[index + 12] & 0x80) >> 7);
                CanbusFactory.sendParam(134, new int[]{(frame[index + 6] & 0x80) << 1 | (frame[index + 13] & 0x80) >> 7});
                CanbusFactory.sendParam(245, (frame[index + 6] & 0x08) << 5 | (frame[index + 13] >> 3) & 0x01);
                CanbusFactory.sendParam(135, (frame[index + 7] & 0x80) << 1 | (frame[index + 14] & 0x80) >> 7);
                CanbusFactory.sendParam(272, new int[]{(frame[index + 4] & 0x80) << 1 | (frame[index + 11] & 0x80) >> 7});
                break;
            }
            case 0x49: {
                // Bytes 3, 4 and 6 are each published under more than one parameter id.
                CanbusFactory.sendParam(299, frame[index + 2] & 0x00FF);
                CanbusFactory.sendParam(300, new int[]{frame[index + 3] & 0x00FF});
                CanbusFactory.sendParam(443, frame[index + 3] & 0x00FF);
                CanbusFactory.sendParam(301, new int[]{frame[index + 4] & 0x00FF});
                CanbusFactory.sendParam(352, frame[index + 4] & 0x00FF);
                CanbusFactory.sendParam(302, frame[index + 5] & 0x00FF);
                CanbusFactory.sendParam(303, new int[]{frame[index + 6] & 0x00FF});
                CanbusFactory.sendParam(417, frame[index + 6] & 0x00FF);
                CanbusFactory.sendParam(436, frame[index + 6] & 0x00FF);
                CanbusFactory.sendParam(455, frame[index + 6] & 0x00FF);
                break;
            }
            case 0x67: {
                CanbusFactory.sendParam(202, new int[]{(frame[index + 2] & 0x80) << 1 | frame[index + 4]});
                CanbusFactory.sendParam(203, (frame[index + 2] & 0x40) << 2 | frame[index + 5]);
                CanbusFactory.sendParam(204, (frame[index + 2] & 0x20) << 3 | frame[index + 6]);
                CanbusFactory.sendParam(296, (frame[index + 2] & 0x10) << 4 | frame[index + 8]);
                CanbusFactory.sendParam(287, (frame[index + 2] & 0x04) << 6 | frame[index + 7]);
                CanbusFactory.sendParam(277, new int[]{frame[index + 3] | (frame[index + 2] & 0x08) << 5});
                break;
            }
            case 0x68: {
                CanbusFactory.sendParam(205, new int[]{(frame[index + 2] & 0x80) << 1 | (frame[index + 5] & 0x80) >> 7});
                CanbusFactory.sendParam(206, (frame[index + 2] & 0x40) << 2 | (frame[index + 5] & 0x40) >> 6);
                CanbusFactory.sendParam(139, (frame[index + 2] & 0x20) << 3 | (frame[index + 5] & 0x30) >> 4);
                CanbusFactory.sendParam(140, (frame[index + 2] & 0x10) << 4 | (frame[index + 5] & 0x08) >> 3);
                CanbusFactory.sendParam(141, (frame[index + 2] & 0x08) << 5 | (frame[index + 5] & 0x04) >> 2);
                CanbusFactory.sendParam(142, (frame[index + 2] & 0x04) << 6 | (frame[index + 5] & 0x02) >> 1);
                CanbusFactory.sendParam(175, (frame[index + 2] & 0x02) << 7 | frame[index + 5] & 0x01);
                CanbusFactory.sendParam(143, new int[]{(frame[index + 3] & 0x80) << 1 | frame[index + 6] & 0xFF});
                CanbusFactory.sendParam(144, (frame[index + 3] & 0x40) << 2 | frame[index + 7] & 0xFF);
                CanbusFactory.sendParam(145, (frame[index + 3] & 0x20) << 3 | frame[index + 8] & 0xFF);
                CanbusFactory.sendParam(146, new int[]{(frame[index + 4] & 0x80) << 1 | frame[index + 9] & 0xFF});
                CanbusFactory.sendParam(147, new int[]{frame[index + 10] & 0xFF | (frame[index + 4] & 0x40) << 2});
                break;
            }
            case 0x69: {
                CanbusFactory.sendParam(148, new int[]{(frame[index + 4] & 0x80) >> 7 | (frame[index + 2] & 0x80) << 1});
                CanbusFactory.sendParam(149, (frame[index + 2] & 0x40) << 2 | (frame[index + 4] & 0x40) >> 6);
                CanbusFactory.sendParam(150, new int[]{(frame[index + 4] & 0x20) >> 5 | (frame[index + 2] & 0x20) << 3});
                CanbusFactory.sendParam(151, new int[]{(frame[index + 3] & 0x80) << 1 | (frame[index + 5] & 0x80) >> 7});
                CanbusFactory.sendParam(152, new int[]{(frame[index + 5] & 0x40) >> 6 | (frame[index + 3] & 0x40) << 2});
                break;
            }
            case 0x74: {
                // Count is capped at 16, the size of fieldBuffers. A slot is updated only when
                // sendParamIfChanged reports a send, so unchanged entries are not republished.
                // Entries past the count are sent as {index, 0}. A count of 0 clears all 16.
                int count = frame[index + 2] & 0xFF;
                if (count > 16) {
                    count = 16;
                }
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        int[] entry = {i, frame[index + 3 + i] & 0xFF};
                        if (CanbusFactory.sendParamIfChanged(171, entry, fieldBuffers[i])) {
                            fieldBuffers[i] = entry;
                        }
                    }
                    // entries past the reported count are cleared
                    for (; count < 16; count++) {
                        int[] entry = {count, 0};
                        if (CanbusFactory.sendParamIfChanged(171, entry, fieldBuffers[count])) {
                            fieldBuffers[count] = entry;
                        }
                    }
                    break;
                }
                for (int i = 0; i < 16; i++) {
                    int[] entry = {i, 0};
                    if (CanbusFactory.sendParamIfChanged(171, entry, fieldBuffers[i])) {
                        fieldBuffers[i] = entry;
                    }
                }
                break;
            }
            case 0x75: {
                // Same scheme as 0x74 with a cap of 7 and mirrorLevels. Bytes 3 onward must hold
                // count values.
                int count = frame[index + 2] & 0xFF;
                if (count > 7) {
                    count = 7;
                }
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        int[] entry = {i, frame[index + 3 + i] & 0xFF};
                        if (CanbusFactory.sendParamIfChanged(172, entry, mirrorLevels[i])) {
                            mirrorLevels[i] = entry;
                        }
                    }
                    for (; count < 7; count++) {
                        int[] entry = {count, 0};
                        if (CanbusFactory.sendParamIfChanged(172, entry, mirrorLevels[count])) {
                            mirrorLevels[count] = entry;
                        }
                    }
                    break;
                }
                for (int i = 0; i < 7; i++) {
                    int[] entry = {i, 0};
                    if (CanbusFactory.sendParamIfChanged(172, entry, mirrorLevels[i])) {
                        mirrorLevels[i] = entry;
                    }
                }
                break;
            }
            case 0x76: {
                CanbusFactory.sendParam(153, new int[]{(frame[index + 4] & 0x80) >> 7 | (frame[index + 2] & 0x80) << 1});
                CanbusFactory.sendParam(154, (frame[index + 2] & 0x40) << 2 | (frame[index + 4] & 0x40) >> 6);
                CanbusFactory.sendParam(155, new int[]{(frame[index + 4] & 0x20) >> 5 | (frame[index + 2] & 0x20) << 3});
                CanbusFactory.sendParam(156, (frame[index + 2] & 0x10) << 4 | (frame[index + 4] & 0x10) >> 4);
                CanbusFactory.sendParam(157, (frame[index + 2] & 0x08) << 5 | (frame[index + 4] & 0x08) >> 3);
                CanbusFactory.sendParam(158, (frame[index + 2] & 0x04) << 6 | (frame[index + 4] & 0x04) >> 2);
                CanbusFactory.sendParam(159, (frame[index + 2] & 0x02) << 7 | (frame[index + 4] & 0x02) >> 1);
                CanbusFactory.sendParam(160, (frame[index + 2] & 0x01) << 8 | frame[index + 4] & 0x01);
                CanbusFactory.sendParam(161, new int[]{(frame[index + 3] & 0x80) << 1 | (frame[index + 5] & 0x80) >> 7});
                CanbusFactory.sendParam(182, new int[]{(frame[index + 5] & 0x40) >> 6 | (frame[index + 3] & 0x40) << 2});
                break;
            }
            case 0x77: {
                // Same scheme as 0x74 with a cap of 7 and laneInfo.
                int count = frame[index + 2] & 0xFF;
                if (count > 7) {
                    count = 7;
                }
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        int[] entry = {i, frame[index + 3 + i] & 0xFF};
                        if (CanbusFactory.sendParamIfChanged(173, entry, laneInfo[i])) {
                            laneInfo[i] = entry;
                        }
                    }
                    for (; count < 7; count++) {
                        int[] entry = {count, 0};
                        if (CanbusFactory.sendParamIfChanged(173, entry, laneInfo[count])) {
                            laneInfo[count] = entry;
                        }
                    }
                    break;
                }
                for (int i = 0; i < 7; i++) {
                    int[] entry = {i, 0};
                    if (CanbusFactory.sendParamIfChanged(173, entry, laneInfo[i])) {
                        laneInfo[i] = entry;
                    }
                }
                break;
            }
            case -0x7B: {
                CanbusFactory.sendParam(162, new int[]{(frame[index + 3] & 0x60) >> 5 | (frame[index + 2] & 0x20) << 3});
                break;
            }
            case -0x7A: {
                byte flags = frame[index + 2];
                byte bits = frame[index + 3];
                CanbusFactory.sendParam(190, new int[]{(flags & 0x80) << 1 | (bits & 0x80) >> 7});
                CanbusFactory.sendParam(191, (flags & 0x40) << 2 | (bits & 0x40) >> 6);
                CanbusFactory.sendParam(192, (flags & 0x20) << 3 | (bits & 0x20) >> 5);
                CanbusFactory.sendParam(193, (flags & 0x10) << 4 | (bits & 0x10) >> 4);
                CanbusFactory.sendParam(194, (flags & 0x08) << 5 | (bits & 0x08) >> 3);
                CanbusFactory.sendParam(246, (flags & 0x04) << 6 | bits >> 2 & 0x01);
                CanbusFactory.sendParam(247, (flags & 0x02) << 7 | bits >> 1 & 0x01);
                CanbusFactory.sendParam(248, (flags & 0x01) << 8 | bits & 0x01);
                // active is only ever set here, never cleared in this method.
                if ((flags >> 2 & 0x01) == 1) {
                    active = true;
                }
                // Highest set bit wins: bit 7 gives 4, bit 6 gives 0, down to bit 0 giving 7. If
                // no bit is set, counter2 keeps its previous value and that value is still
                // broadcast.
                if ((bits & 0x80) >> 7 == 1) {
                    counter2 = 4;
                } else if ((bits & 0x40) >> 6 == 1) {
                    counter2 = 0;
                } else if ((bits & 0x20) >> 5 == 1) {
                    counter2 = 1;
                } else if ((bits & 0x10) >> 4 == 1) {
                    counter2 = 2;
                } else if ((bits & 0x08) >> 3 == 1) {
                    counter2 = 3;
                } else if ((bits & 0x04) >> 2 == 1) {
                    counter2 = 5;
                } else if ((bits & 0x02) >> 1 == 1) {
                    counter2 = 6;
                } else if ((bits & 0x01) == 1) {
                    counter2 = 7;
                }
                // Platform type 7 gets no broadcast. Every other type gets the current counter2 as
                // the driving_mode extra.
                if (PlatformInfo.getType() != 7) {
                    Intent intent = new Intent();
                    intent.putExtra("driving_mode", counter2);
                    intent.setAction("syu.intent.action.gaoerfu");
                    App.getInstance().sendBroadcast(intent);
                }
                byte levels = frame[index + 4];
                CanbusFactory.sendParam(195, new int[]{levels >> 6 & 0x03});
                CanbusFactory.sendParam(196, levels >> 4 & 0x03);
                CanbusFactory.sendParam(197, levels >> 2 & 0x03);
                CanbusFactory.sendParam(198, levels >> 0 & 0x03);
                byte extra = frame[index + 5];
                CanbusFactory.sendParam(199, new int[]{extra >> 7 & 0x01});
                CanbusFactory.sendParam(200, extra >> 6 & 0x01);
                break;
            }
            case -0x79: {
                byte val3 = frame[index + 4];
                byte val4 = frame[index + 5];
                byte val5 = frame[index + 6];
                byte val6 = frame[index + 7];
                byte val7 = frame[index + 8];
                CanbusFactory.sendParam(269, val5);
                int topBit = frame[index + 2] >> 7 & 0x01;
                // Uses the same callback id 201 as the key path in frame 0x11, but here it carries
                // the live bit 7 of byte 2.
                ModuleCallbackList.dispatchAll(CarConfig.callbacks, 201, new int[]{topBit}, null, null);
                // The flag comes from byte 6 (val6) into bit 8. The value comes from byte 4 (val3)
                // or byte 5 (val4).
                CanbusFactory.sendParam(262, (val6 >> 7 & 0x01) << 8 | val3 >> 4 & 0x03);
                CanbusFactory.sendParam(255, (val6 >> 6 & 0x01) << 8 | val3 >> 2 & 0x03);
                CanbusFactory.sendParam(263, val3 & 0x03 | (val6 >> 5 & 0x01) << 8);
                CanbusFactory.sendParam(258, (val6 >> 4 & 0x01) << 8 | val4 >> 7 & 0x01);
                CanbusFactory.sendParam(256, (val6 >> 3 & 0x01) << 8 | val4 >> 6 & 0x01);
                CanbusFactory.sendParam(257, (val6 >> 2 & 0x01) << 8 | val4 >> 5 & 0x01);
                CanbusFactory.sendParam(259, (val6 >> 1 & 0x01) << 8 | val4 >> 4 & 0x01);
                CanbusFactory.sendParam(260, (val6 >> 0 & 0x01) << 8 | val4 >> 3 & 0x01);
                CanbusFactory.sendParam(261, val4 >> 2 & 0x01 | (val7 >> 7 & 0x01) << 8);
                break;
            }
            case -0x78: {
                CanbusFactory.sendParam(316, new int[]{(frame[index + 2] & 0x80) << 1 | (frame[index + 3] & 0x80) >> 7});
                CanbusFactory.sendParam(317, (frame[index + 2] & 0x40) << 2 | (frame[index + 3] & 0x40) >> 6);
                CanbusFactory.sendParam(318, new int[]{(frame[index + 3] & 0x20) >> 5 | (frame[index + 2] & 0x20) << 3});
                CanbusFactory.sendParam(319, (frame[index + 2] & 0x10) << 4 | (frame[index + 3] & 0x10) >> 4);
                CanbusFactory.sendParam(320, new int[]{(frame[index + 3] & 0x08) >> 3 | (frame[index + 2] & 0x08) << 5});
                break;
            }
            case 0x1E: {
                // Each two-bit field of byte 3 is shifted to bits 24-25 (0xC0 << 18, 0x30 << 20,
                // 0x0C << 22, 0x03 << 24). Byte 2 goes to bits 16-23 only in the two left values.
                // Example: byte 3 = 0x40, bytes 4/5 = 0x01, 0x02 gives 0x01000102.
                int valSCU_PDC_Right = (frame[index + 3] & 0xC0) << 18;
                valSCU_PDC_Right |= (frame[index + 4] & 0xFF) << 8;
                valSCU_PDC_Right |= frame[index + 5] & 0xFF;
                CanbusFactory.sendParam(167, new int[]{valSCU_PDC_Right});

                int valSCU_PDC_Left = (frame[index + 3] & 0x30) << 20;
                valSCU_PDC_Left |= (frame[index + 2] & 0xFF) << 16;
                valSCU_PDC_Left |= (frame[index + 6] & 0xFF) << 8;
                valSCU_PDC_Left |= frame[index + 7] & 0xFF;
                CanbusFactory.sendParam(168, new int[]{valSCU_PDC_Left});

                int valSCU_PDC_Right_ext = (frame[index + 3] & 0x0C) << 22;
                valSCU_PDC_Right_ext |= (frame[index + 8] & 0xFF) << 8;
                valSCU_PDC_Right_ext |= frame[index + 9] & 0xFF;
                CanbusFactory.sendParam(169, valSCU_PDC_Right_ext);

                int valSCU_PDC_Left_mixed = (frame[index + 3] & 0x03) << 24;
                valSCU_PDC_Left_mixed |= (frame[index + 2] & 0xFF) << 16;
                valSCU_PDC_Left_mixed |= (frame[index + 10] & 0xFF) << 8;
                valSCU_PDC_Left_mixed |= frame[index + 11] & 0xFF;
                CanbusFactory.sendParam(170, new int[]{valSCU_PDC_Left_mixed});
                break;
            }
            case 0x64: {
                CanbusFactory.sendParam(136, (frame[index + 2] & 0x80) << 1 | (frame[index + 4] & 0xC0) >> 6);
                CanbusFactory.sendParam(137, new int[]{(frame[index + 3] & 0x80) << 1 | (frame[index + 5] & 0xC0) >> 6});
                CanbusFactory.sendParam(138, (frame[index + 3] & 0x40) << 2 | (frame[index + 5] & 0x20) >> 5);
                CanbusFactory.sendParam(208, (frame[index + 3] & 0x20) << 3 | (frame[index + 5] & 0x10) >> 4);
                CanbusFactory.sendParam(209, (frame[index + 3] & 0x10) << 4 | (frame[index + 5] & 0x08) >> 3);
                CanbusFactory.sendParam(297, new int[]{(frame[index + 5] & 0x04) >> 2 | (frame[index + 3] & 0x08) << 5});
                break;
            }
            case 0x35: {
                // Parameter 69 is also published by frame 0x31 from bits 6-7 of its byte 5.
                // Whichever frame arrives last sets it.
                CanbusFactory.sendParam(69, new int[]{frame[index + 4] >> 6 & 0x03});
                CanbusFactory.sendParam(210, new int[]{frame[index + 4] >> 6 & 0x03 | (frame[index + 2] & 0x80) << 1});
                CanbusFactory.sendParam(211, new int[]{(frame[index + 3] & 0x40) << 2 | frame[index + 5] >> 1 & 0x01});
                CanbusFactory.sendParam(212, new int[]{frame[index + 6] >> 4 & 0x01 | (frame[index + 3] & 0x08) << 5});
                break;
            }
            case 0x36: {
                CanbusFactory.sendParam(291, new int[]{frame[index + 3] >> 1 & 0x01});
                CanbusFactory.sendParam(292, frame[index + 3] >> 0 & 0x01);
                // Bit 0 is passed first and bit 1 second, the reverse of the parameter order
                // above.
                CommandPackets.sendState(frame[index + 3] >> 0 & 0x01, frame[index + 3] >> 1 & 0x01, 0);
                break;
            }
            case 0x41: {
                if (CarConfig.isEnabled()) {
                    int rear1 = frame[index + 2] & 0xFF;
                    int rear2 = frame[index + 3] & 0xFF;
                    int rear3 = frame[index + 4] & 0xFF;
                    int rear4 = frame[index + 5] & 0xFF;
                    int front1 = frame[index + 6] & 0xFF;
                    int front2 = frame[index + 7] & 0xFF;
                    int front3 = frame[index + 8] & 0xFF;
                    int front4 = frame[index + 9] & 0xFF;
                    // Raw distances map to display steps, and at or beyond the range limit they
                    // show 15. The outer rear sensors use 60 with a scale of 6 (30 gives 3). The
                    // middle ones use 166 with a scale of 11 (83 gives 5). Integer division
                    // truncates.
                    if ((frame[index + 2] & 0xFF) >= 60) {
                        HandlerMain.radarRl(15);
                    } else {
                        HandlerMain.radarRl(rear1 * 6 / 60);
                    }
                    if ((frame[index + 3] & 0xFF) >= 166) {
                        HandlerMain.radarRml(15);
                    } else {
                        HandlerMain.radarRml(rear2 * 11 / 166);
                    }
                    if ((frame[index + 4] & 0xFF) >= 166) {
                        HandlerMain.radarRmr(15);
                    } else {
                        HandlerMain.radarRmr(rear3 * 11 / 166);
                    }
                    if ((frame[index + 5] & 0xFF) >= 60) {
                        HandlerMain.radarRr(15);
                    } else {
                        HandlerMain.radarRr(rear4 * 6 / 60);
                    }
                    // Modes other than 6 and 7 treat 166 on every front sensor as clear and scale
                    // to 0-9 (165 gives 9). Modes 6 and 7 use 60/120/120/60 limits.
                    if (mode != 6 && mode != 7) {
                        // When all front sensors are clear and auto display is on, activeMode
                        // becomes 2 and deferredTask is posted. Otherwise the radar view is shown
                        // if hidden.
                        if (front1 >= 166 && front2 >= 166 && front3 >= 166 && front4 >= 166) {
                            if (RadarInfo.autoShown == 1) {
                                activeMode = 2;
                                CanbusKeys.post(deferredTask);
                            }
                        } else if (RadarInfo.radarShown == 0) {
                            HandlerMain.radar(1);
                        }
                        if ((frame[index + 6] & 0xFF) >= 166) {
                            HandlerMain.radarFl(15);
                        } else {
                            HandlerMain.radarFl((frame[index + 6] & 0xFF) * 10 / 166);
                        }
                        if ((frame[index + 7] & 0xFF) >= 166) {
                            HandlerMain.radarFml(15);
                        } else {
                            HandlerMain.radarFml((frame[index + 7] & 0xFF) * 10 / 166);
                        }
                        if ((frame[index + 8] & 0xFF) >= 166) {
                            HandlerMain.radarFmr(15);
                        } else {
                            HandlerMain.radarFmr((frame[index + 8] & 0xFF) * 10 / 166);
                        }
                        if ((frame[index + 9] & 0xFF) >= 166) {
                            HandlerMain.radarFr(15);
                        } else {
                            HandlerMain.radarFr((frame[index + 9] & 0xFF) * 10 / 166);
                        }
                    } else {
                        if (front1 >= 60 && front2 >= 120 && front3 >= 120 && front4 >= 60) {
                            if (RadarInfo.autoShown == 1) {
                                activeMode = 2;
                                CanbusKeys.post(deferredTask);
                            }
                        } else if (RadarInfo.radarShown == 0) {
                            HandlerMain.radar(1);
                        }
                        if ((frame[index + 6] & 0xFF) >= 60) {
                            HandlerMain.radarFl(15);
                        } else {
                            HandlerMain.radarFl(front1 * 6 / 60);
                        }
                        if ((frame[index + 7] & 0xFF) >= 120) {
                            HandlerMain.radarFml(15);
                        } else {
                            HandlerMain.radarFml(front2 * 8 / 120);
                        }
                        if ((frame[index + 8] & 0xFF) >= 120) {
                            HandlerMain.radarFmr(15);
                        } else {
                            HandlerMain.radarFmr(front3 * 8 / 120);
                        }
                        if ((frame[index + 9] & 0xFF) >= 60) {
                            HandlerMain.radarFr(15);
                        } else {
                            HandlerMain.radarFr(front4 * 6 / 60);
                        }
                    }
                }
                break;
            }
            case 0x42: {
                // The side sensors scale by 6/166 with no upper clamp, so 255 gives 9.
                HandlerMain.radarRSB((frame[index + 9] & 0xFF) * 6 / 166);
                HandlerMain.radarRSF((frame[index + 6] & 0xFF) * 6 / 166);
                HandlerMain.radarRSMB((frame[index + 8] & 0xFF) * 6 / 166);
                HandlerMain.radarRSMF((frame[index + 7] & 0xFF) * 6 / 166);
                HandlerMain.radarLSB((frame[index + 5] & 0xFF) * 6 / 166);
                HandlerMain.radarLSF((frame[index + 2] & 0xFF) * 6 / 166);
                HandlerMain.radarLSMB((frame[index + 4] & 0xFF) * 6 / 166);
                HandlerMain.radarLSMF((frame[index + 3] & 0xFF) * 6 / 166);
                break;
            }
            case 0x50: {
                byte flags1 = frame[index + 2];
                CanbusFactory.sendParam(398, new int[]{flags1 >> 7 & 0x01});
                CanbusFactory.sendParam(397, flags1 >> 6 & 0x01);
                CanbusFactory.sendParam(396, flags1 >> 5 & 0x01);
                CanbusFactory.sendParam(399, frame[index + 3] & 0xFF);
                CanbusFactory.sendParam(400, frame[index + 4] & 0xFF);
                byte flags2 = frame[index + 5];
                CanbusFactory.sendParam(402, new int[]{flags2 >> 7 & 0x01});
                CanbusFactory.sendParam(403, flags2 >> 6 & 0x01);
                CanbusFactory.sendParam(404, flags2 >> 5 & 0x01);
                byte level1 = frame[index + 6];
                // Level bytes carry a seven-bit value in bits 1-7 and a separate flag in bit 0.
                CanbusFactory.sendParam(413, new int[]{level1 >> 1 & 0x7F});
                CanbusFactory.sendParam(414, level1 >> 0 & 0x01);
                byte level2 = frame[index + 7];
                CanbusFactory.sendParam(415, new int[]{level2 >> 1 & 0x7F});
                CanbusFactory.sendParam(416, level2 >> 0 & 0x01);
                byte bits1 = frame[index + 8];
                CanbusFactory.sendParam(401, new int[]{bits1 >> 7 & 0x01});
                CanbusFactory.sendParam(406, bits1 >> 6 & 0x01);
                CanbusFactory.sendParam(407, bits1 >> 5 & 0x01);
                CanbusFactory.sendParam(408, bits1 >> 4 & 0x01);
                CanbusFactory.sendParam(409, bits1 >> 3 & 0x01);
                CanbusFactory.sendParam(410, bits1 >> 2 & 0x01);
                CanbusFactory.sendParam(411, bits1 >> 1 & 0x01);
                CanbusFactory.sendParam(412, bits1 >> 0 & 0x01);
                CanbusFactory.sendParam(418, frame[index + 9] & 0xFF);
                CanbusFactory.sendParam(419, frame[index + 10] & 0xFF);
                byte flags3 = frame[index + 11];
                CanbusFactory.sendParam(421, new int[]{flags3 >> 7 & 0x01});
                CanbusFactory.sendParam(422, flags3 >> 6 & 0x01);
                CanbusFactory.sendParam(423, flags3 >> 5 & 0x01);
                byte level3 = frame[index + 12];
                CanbusFactory.sendParam(432, new int[]{level3 >> 1 & 0x7F});
                CanbusFactory.sendParam(433, level3 >> 0 & 0x01);
                byte level4 = frame[index + 13];
                CanbusFactory.sendParam(434, new int[]{level4 >> 1 & 0x7F});
                CanbusFactory.sendParam(435, level4 >> 0 & 0x01);
                byte bits2 = frame[index + 14];
                CanbusFactory.sendParam(420, new int[]{bits2 >> 7 & 0x01});
                CanbusFactory.sendParam(425, bits2 >> 6 & 0x01);
                CanbusFactory.sendParam(426, bits2 >> 5 & 0x01);
                CanbusFactory.sendParam(427, bits2 >> 4 & 0x01);
                CanbusFactory.sendParam(428, bits2 >> 3 & 0x01);
                CanbusFactory.sendParam(429, bits2 >> 2 & 0x01);
                CanbusFactory.sendParam(430, bits2 >> 1 & 0x01);
                CanbusFactory.sendParam(431, bits2 >> 0 & 0x01);
                CanbusFactory.sendParam(437, frame[index + 15] & 0xFF);
                CanbusFactory.sendParam(438, frame[index + 16] & 0xFF);
                byte flags4 = frame[index + 17];
                CanbusFactory.sendParam(440, new int[]{flags4 >> 7 & 0x01});
                CanbusFactory.sendParam(441, flags4 >> 6 & 0x01);
                CanbusFactory.sendParam(442, flags4 >> 5 & 0x01);
                byte level5 = frame[index + 18];
                CanbusFactory.sendParam(451, new int[]{level5 >> 1 & 0x7F});
                CanbusFactory.sendParam(452, level5 >> 0 & 0x01);
                byte level6 = frame[index + 19];
                CanbusFactory.sendParam(453, new int[]{level6 >> 1 & 0x7F});
                CanbusFactory.sendParam(454, level6 >> 0 & 0x01);
                byte bits3 = frame[index + 20];
                CanbusFactory.sendParam(439, new int[]{bits3 >> 7 & 0x01});
                CanbusFactory.sendParam(444, bits3 >> 6 & 0x01);
                CanbusFactory.sendParam(445, bits3 >> 5 & 0x01);
                CanbusFactory.sendParam(446, bits3 >> 4 & 0x01);
                CanbusFactory.sendParam(447, bits3 >> 3 & 0x01);
                CanbusFactory.sendParam(448, bits3 >> 2 & 0x01);
                CanbusFactory.sendParam(449, bits3 >> 1 & 0x01);
                CanbusFactory.sendParam(450, bits3 >> 0 & 0x01);
                break;
            }
            case 0x51: {
                byte flags = frame[index + 2];
                CanbusFactory.sendParam(468, new int[]{flags >> 7 & 0x01});
                // The mask keeps the low seven bits, so bit 7 goes only to parameter 468.
                CanbusFactory.sendParam(469, flags >> 0 & 0x7F);
                CanbusFactory.sendParam(470, frame[index + 3] & 0xFF);
                CanbusFactory.sendParam(471, frame[index + 4] & 0xFF);
                CanbusFactory.sendParam(472, frame[index + 5] & 0xFF);
                CanbusFactory.sendParam(473, frame[index + 6] & 0xFF);
                CanbusFactory.sendParam(474, frame[index + 7] & 0xFF);
                CanbusFactory.sendParam(475, frame[index + 8] & 0xFF);
                CanbusFactory.sendParam(476, frame[index + 9] & 0xFF);
                CanbusFactory.sendParam(477, frame[index + 10] & 0xFF);
                CanbusFactory.sendParam(478, frame[index + 11] & 0xFF);
                CanbusFactory.sendParam(479, frame[index + 12] & 0xFF);
                CanbusFactory.sendParam(480, frame[index + 13] & 0xFF);
                CanbusFactory.sendParam(481, frame[index + 14] & 0xFF);
                CanbusFactory.sendParam(482, frame[index + 15] & 0xFF);
                CanbusFactory.sendParam(483, frame[index + 16] & 0xFF);
                CanbusFactory.sendParam(484, frame[index + 17] & 0xFF);
                CanbusFactory.sendParam(485, frame[index + 18] & 0xFF);
                break;
            }
            case -0x3F: {
                CanbusFactory.sendParam(180, new int[]{(frame[index + 3] & 0x80) >> 7});
                // Parameter 180 publishes bit 7 of byte 3 alone, and 231 adds the bit-8 flag.
                // Parameters 178 and 181 carry identical values.
                CanbusFactory.sendParam(231, new int[]{(frame[index + 2] & 0x80) << 1 | frame[index + 3] >> 7 & 0x01});
                CanbusFactory.sendParam(178, (frame[index + 2] & 0x40) << 2 | (frame[index + 3] & 0x40) >> 6);
                CanbusFactory.sendParam(181, (frame[index + 2] & 0x40) << 2 | (frame[index + 3] & 0x40) >> 6);
                CanbusFactory.sendParam(163, (frame[index + 2] & 0x20) << 3 | (frame[index + 3] & 0x20) >> 5);
                // Stored for the air-info formula in frame 0x31. Parameter 174 publishes the
                // inverse of the same bit.
                controlWord = (frame[index + 3] & 0x20) >> 5;
                CanbusFactory.sendParam(164, (frame[index + 2] & 0x10) << 4 | (frame[index + 3] & 0x18) >> 3);
                CanbusFactory.sendParam(165, (frame[index + 2] & 0x08) << 5 | (frame[index + 3] & 0x06) >> 1);
                CanbusFactory.sendParam(166, (frame[index + 2] & 0x04) << 6 | (frame[index + 4] & 0xC0) >> 6);
                CanbusFactory.sendParam(304, (frame[index + 2] & 0x02) << 7 | (frame[index + 3] & 0x01) >> 0);
                CanbusFactory.sendParam(174, (frame[index + 3] & 0x20) != 0 ? 0 : 1);
                break;
            }
            default:
                break;
        }
    }
}
