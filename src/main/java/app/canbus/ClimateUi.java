/*
 * Turns frames read from a vehicle bus into parameter updates, radar distances, key events and
 * reverse-camera switching, and sends commands back to the MCU through ToolkitDev. parseFrame
 * dispatches on the first byte of each frame; several of its cases also store bits in the int
 * fields, which sendStatus later packs into one MCU write with a checksum. onInit subscribes
 * initDelayTask to the ACC-on event, and that task schedules initCommands for two seconds later.
 * When lockState is 0x85 at init, onInit also adds statusTask to BusSender; onRelease undoes both
 * registrations. cmd turns outside requests into MCU writes, and register hands a new callback the
 * stored value of its slot.
 */
package app.canbus;

import android.os.SystemProperties;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import module.main.HandlerMain;
import module.main.EventMain;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import util.HandlerUI;
import module.canbus.analysis.Type1Xp1Data;

/**
 * The int fields below are shared state: parseFrame writes them as frames arrive, and sendStatus
 * reads all eight of them whenever statusTask runs.
 */
public class ClimateUi extends BaseModule {
    /**
     * Column 0 is the button code read from frame 32 and column 1 is the key code given to
     * BusSender.setKeyState. The lookup is linear and stops at the first match, so a repeated
     * column-0 code would hide its later rows.
     */
    public int[][] KeyCanKeyTable = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {6, 13}, {7, 2}, {9, 18}, {10, 26}, {21, 6}, {22, 29}, {135, 0}};
    /**
     * Row of KeyCanKeyTable matched by the last button code, or 0xFF once its state-1 report has gone
     * out.
     */
    public int lastIndex = 0xFF;
    /**
     * Unsigned button code from the latest frame 32; it is read only during the table search that
     * follows it.
     */
    public int CanKey = 0;
    /**
     * Starts at 7. Frame 6 sets or clears only bit 4 (0x10 and the mask 0xef), so the low three
     * bits keep their starting value, and the whole byte goes out in sendStatus.
     */
    public int modeFlags = 7;
    public int windMode = 0;
    public int extraFlags = 0;
    public int fanLevel = 0;
    /**
     * Four 2-bit values from frame 29 bytes 2..5, with byte 2 in bits 0-1 and byte 5 in bits 6-7.
     */
    public int ventFlags = 0;
    /**
     * Same packing as ventFlags, filled from frame 30.
     */
    public int ventState = 0;
    /**
     * Rebuilt on every frame 6: status bit 7 goes to bit 1, bit 6 to bit 0, bit 4 to bit 2, bit 5
     * to bit 3 and bit 3 to bit 4; for example status 0xC0 gives 3.
     */
    public int tempFlags = 0;
    public int lastLevelFlags = 0;
    /**
     * Kept in a field because the same instance must be handed to BusSender.removeTask in
     * onRelease.
     */
    public Runnable statusTask = new Runnable() {
        @Override
        public final void run() {
            ClimateUi.this.sendStatus();
        }
    };
    /**
     * Bit 1 of frame 6 byte 3 as last seen, so setArmBackCar is called only when that bit changes
     * and not on every frame.
     */
    public int lastToggle = 0;
    /**
     * Runs on each ACC-on notification and sends nothing itself; it posts initCommands on
     * HandlerUI with a 2000 ms delay.
     */
    public Runnable initDelayTask = new Runnable() {
        @Override
        public void run() {
            HandlerUI.getInstance().postDelayed(ClimateUi.this.initCommands, 2000L);
        }
    };
    public Runnable initCommands = new Runnable() {
        @Override
        public final void run() {
            // The eleven writes differ only in the fourth argument and go out in this order on
            // each run.
            ToolkitDev.writeMcu(0xE3, -112, 2, 0x55, 0);
            ToolkitDev.writeMcu(0xE3, -112, 2, 0x24, 0);
            ToolkitDev.writeMcu(0xE3, -112, 2, 0x30, 0);
            ToolkitDev.writeMcu(0xE3, -112, 2, 0x6f, 0);
            ToolkitDev.writeMcu(0xE3, -112, 2, 0x6b, 0);
            ToolkitDev.writeMcu(0xE3, -112, 2, 0x6c, 0);
            ToolkitDev.writeMcu(0xE3, -112, 2, 0x6d, 0);
            ToolkitDev.writeMcu(0xE3, -112, 2, 0x6e, 0);
            ToolkitDev.writeMcu(0xE3, -112, 2, 0x70, 0);
            ToolkitDev.writeMcu(0xE3, -112, 2, 0x71, 0);
            ToolkitDev.writeMcu(0xE3, -112, 2, 0x72, 0);
        }
    };
    /**
     * Starts at -1, so the first sendFanLevel moves it to 0 and sends 0x22.
     */
    public int toggleIndex = -1;

    @Override
    public void onInit() {
        // The same initDelayTask instance is removed again in onRelease.
        EventMain.NE_ACC_ON.addNotify(this.initDelayTask, 1);
        // lockState is checked once here; a later change does not add or remove statusTask.
        if (CanBusState.lockState == 0x85) {
            BusSender.addTask(this.statusTask);
        }
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enableFlag = 1;
        this.settings.visibleFlag = 1;
        this.settings.lockFlag = 0;
        this.settings.resetFlag = 0;
        this.settings.modeFlag = 0;
        this.settings.styleFlag = 0;
        this.settings.layoutFlag = 0;
        this.settings.serviceFlag = 1;
        this.settings.sleepFlag = 0;
    }

    @Override
    public void cmd(int code, int[] values, float[] floatValues, String[] stringValues) {
        // Arrays that are null or too short return before any write. For code 1005, values[0] + 1
        // is sent, so 0 goes out as 1. Codes not listed are ignored.
        switch (code) {
            case 0:
                if (values == null || values.length <= 0) {
                    return;
                }
                sendFanLevel(values[0]);
                return;
            case 1:
                if (values == null || values.length < 2) {
                    return;
                }
                // The byte cast keeps only the low 8 bits, so 200 becomes -56 and 300 becomes 44.
                ToolkitDev.writeMcu(0xE3, (byte) values[0], 1, values[1]);
                return;
            case 1003:
                ToolkitDev.writeMcu(0xE3, -57, 1, 1);
                return;
            case 1005:
                if (values == null || values.length <= 0) {
                    return;
                }
                ToolkitDev.writeMcu(0xE3, -57, 1, values[0] + 1);
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] buf, int offset, int len) {
        // A null buffer, a negative or out-of-range offset, or an empty length drops the frame
        // before anything is read.
        if (buf == null || offset < 0 || len < 1 || offset >= buf.length) {
            return;
        }
        // avail limits len to the bytes actually present after offset. Each case compares it with
        // its highest index plus one; case 85 reads offset+8, so it needs 9. No case reads byte 1,
        // and payloads start at offset+2.
        int avail = Math.min(len, buf.length - offset);
        byte command = buf[offset];
        switch (command) {
            case 6:
                if (avail < 4) {
                    return;
                }
                // status is a signed byte, so >> fills with the sign bit, but every use masks with
                // & 1 and gets only 0 or 1.
                byte status = buf[offset + 2];
                // reverseFlag swaps which of bits 7 and 6 feed params 1 and 2; tempFlags below
                // takes the bits unswapped.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (status >> 7) & 1);
                    CanbusFactory.sendParam(1, (status >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (status >> 6) & 1);
                    CanbusFactory.sendParam(1, (status >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (buf[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(3, (buf[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(5, (buf[offset + 2] >> 3) & 1);
                this.tempFlags = (((status >> 7) & 1) << 1) | ((status >> 6) & 1) | (((status >> 4) & 1) << 2) | (((status >> 5) & 1) << 3) | (((status >> 3) & 1) << 4);
                // Example: with lastToggle 0 and byte 3 equal to 0x02, lastToggle becomes 1,
                // setArmBackCar(1) is called and modeFlags goes from 7 to 0x17.
                if (CanBusState.lockState == 0x85 && this.lastToggle != ((buf[offset + 3] >> 1) & 1)) {
                    this.lastToggle = (buf[offset + 3] >> 1) & 1;
                    if (this.lastToggle == 1) {
                        CanbusFactory.setArmBackCar(1);
                        this.modeFlags |= 0x10;
                        return;
                    } else {
                        CanbusFactory.setArmBackCar(0);
                        this.modeFlags &= 0xef;
                        return;
                    }
                }
                return;
            case 29:
                if (avail < 6) {
                    return;
                }
                // Each distance byte is made unsigned with & 0xff before conversion, so 0x80..0xFF
                // stay 128..255.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(buf[offset + 2] & 0xff));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(buf[offset + 3] & 0xff));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(buf[offset + 4] & 0xff));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(buf[offset + 5] & 0xff));
                int zoneBits = (mapBits(buf[offset + 2] & 0xff) & 3) | ((mapBits(buf[offset + 3] & 0xff) & 3) << 2) | ((mapBits(buf[offset + 4] & 0xff) & 3) << 4);
                this.ventFlags = zoneBits | ((mapBits(buf[offset + 5] & 0xff) & 3) << 6);
                return;
            case 30:
                if (avail < 6) {
                    return;
                }
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(buf[offset + 2] & 0xff));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(buf[offset + 3] & 0xff));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(buf[offset + 4] & 0xff));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(buf[offset + 5] & 0xff));
                int left = (mapBits(buf[offset + 2] & 0xff) & 3) | ((mapBits(buf[offset + 3] & 0xff) & 3) << 2) | ((mapBits(buf[offset + 4] & 0xff) & 3) << 4);
                this.ventState = left | ((mapBits(buf[offset + 5] & 0xff) & 3) << 6);
                return;
            case 32:
                if (avail < 4) {
                    return;
                }
                // Example: code 3 with byte 3 nonzero matches row 2, stores lastIndex 2 and sends
                // setKeyState(3, 0). A later frame with byte 3 zero sends setKeyState(3, 1) for
                // that stored row and resets lastIndex.
                this.CanKey = buf[offset + 2] & 0xff;
                int index = 0;
                // When the code is not listed, index ends equal to KeyCanKeyTable.length. Every use of
                // index below checks for that first.
                while (index < this.KeyCanKeyTable.length) {
                    if (this.CanKey == this.KeyCanKeyTable[index][0]) {
                        if (this.CanKey != 0) {
                            this.lastIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // A nonzero byte 3 reports state 0 only for a code found in the table. A zero byte
                // 3 reports state 1 for the stored row, even if this frame's own code was not
                // found.
                if ((buf[offset + 3] & 255) != 0) {
                    if (index < this.KeyCanKeyTable.length) {
                        BusSender.setKeyState(this.KeyCanKeyTable[index][1], 0);
                        return;
                    }
                    return;
                } else if ((this.lastIndex < this.KeyCanKeyTable.length) && this.lastIndex != 0xFF) {
                    BusSender.setKeyState(this.KeyCanKeyTable[this.lastIndex][1], 1);
                    this.lastIndex = 0xFF;
                    return;
                } else {
                    this.lastIndex = 0xFF;
                    return;
                }
            case 41:
                if (avail < 4) {
                    return;
                }
                // Little-endian 16-bit value in 0..65535 with byte 2 low and byte 3 high; bit 15
                // marks the negative half.
                int angle = (buf[offset + 2] & 255) | ((buf[offset + 3] << 8) & 65280);
                // map the signed angle onto 0..40 around the centre value 20
                int angleSign;
                if ((angle & 32768) == 32768) {
                    // Example: 0xFF00 is 65280, (65536 - 65280) / 284 = 0, so angleSign is 20. A
                    // positive 2840 gives 10 steps and angleSign 30.
                    int steps = (65536 - angle) / 284;
                    angleSign = 20 - (steps > 20 ? 20 : steps);
                } else {
                    int steps = angle / 284;
                    angleSign = (steps > 20 ? 20 : steps) + 20;
                }
                CanbusFactory.sendSteerAngleSigned16(buf[offset + 2], buf[offset + 3], true, 5696);
                // Scales 0..40 to 0..256, so 20 gives 128 and 40 gives 256, which the clamp below
                // cuts to 255.
                this.fanLevel = (angleSign * 128) / 20;
                if (this.fanLevel > 255) {
                    this.fanLevel = 255;
                }
                return;
            case 48:
                // Unlike the other cases, this one needs the full len bytes to be present. The
                // text is bytes offset+2 to offset+len-1, decoded with the platform default
                // charset; a len of 2 gives an empty string.
                if (len < 2 || avail < len) {
                    return;
                }
                CanbusFactory.setDisplayName(new String(buf, offset + 2, len - 2));
                return;
            case 82:
                if (avail < 3) {
                    return;
                }
                // Bit 6 becomes bit 0 and bit 7 becomes bit 1, so a byte of 0x80 gives 2.
                this.windMode = (((buf[offset + 2] >> 6) & 1) | ((buf[offset + 2] >> 7) & 1) << 1) & 3;
                return;
            case 85:
                if (avail < 9) {
                    return;
                }
                int leftTemp = buf[offset + 2] & 0xff;
                int rightTemp = (buf[offset + 3]) & 0xff;
                int modeByte = buf[offset + 4] & 255;
                byte reserved5 = buf[offset + 5];
                int flagsByte = buf[offset + 6] & 255;
                byte reserved7 = buf[offset + 7];
                int extraByte = buf[offset + 8] & 0xff;
                // The property is read again for every frame 85, and it swaps which byte is taken
                // as left and which as right.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = buf[offset + 3] & 0xff;
                    rightTemp = buf[offset + 2] & 0xff;
                }
                // Only 0x10 and 0x50 are replaced, by -2 and -3; every other value is sent
                // unchanged.
                if (leftTemp == 0x10) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftTemp == 0x50) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, leftTemp);
                }
                if (rightTemp == 0x10) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightTemp == 0x50) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, rightTemp);
                }
                CanbusFactory.sendParam(21, (modeByte >> 0) & 0xf);
                // The high nibble picks the on/off triple for params 18, 19 and 20. Nibble values
                // 0, 5 and 7..15 turn all three off, and the raw nibble also goes to param 77.
                // Example: modeByte 0x25 sends 5 to param 21 and 0, 1, 1 to params 18-20.
                int blowMode = (modeByte >> 4) & 0xf;
                if (blowMode == 1) {
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 1);
                    CanbusFactory.sendParam(20, 0);
                } else if (blowMode == 2) {
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 1);
                    CanbusFactory.sendParam(20, 1);
                } else if (blowMode == 3) {
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 1);
                } else if (blowMode == 4) {
                    CanbusFactory.sendParam(18, 1);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 1);
                } else if (blowMode == 6) {
                    CanbusFactory.sendParam(18, 1);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 0);
                } else {
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 0);
                }
                CanbusFactory.sendParam(77, blowMode);
                // Bit 5 of flagsByte is not forwarded.
                CanbusFactory.sendParam(13, (flagsByte >> 0) & 1);
                CanbusFactory.sendParam(11, (flagsByte >> 1) & 1);
                CanbusFactory.sendParam(14, (flagsByte >> 2) & 1);
                CanbusFactory.sendParam(12, (flagsByte >> 3) & 1);
                CanbusFactory.sendParam(53, (flagsByte >> 4) & 1);
                CanbusFactory.sendParam(16, (flagsByte >> 6) & 1);
                CanbusFactory.sendParam(15, (flagsByte >> 7) & 1);
                CanbusFactory.sendParam(38, (extraByte >> 0) & 1);
                CanbusFactory.sendParam(65, (extraByte >> 1) & 1);
                return;
            case 104:
                if (avail < 4) {
                    return;
                }
                // The same little-endian 16-bit value goes out under two ids; bytes 0x34, 0x12
                // give 0x1234.
                CanbusFactory.sendParam(1032, ((buf[offset + 3] << 8) & 65280) | (buf[offset + 2] & 255));
                CanbusFactory.sendParam(136, ((buf[offset + 3] << 8) & 65280) | (buf[offset + 2] & 255));
                return;
            case 106:
                if (avail < 4) {
                    return;
                }
                CanbusFactory.sendParam(135, ((buf[offset + 3] << 8) & 65280) | (buf[offset + 2] & 255));
                return;
            case 107:
                if (avail < 10) {
                    return;
                }
                // 32-bit little-endian value; when byte 5 is 0x80 or more, the int result is
                // negative.
                CanbusFactory.sendParam(99, ((buf[offset + 5] << 24) & (-16777216)) | ((buf[offset + 4] << 16) & 16711680) | ((buf[offset + 3] << 8) & 65280) | (buf[offset + 2] & 255));
                CanbusFactory.sendParam(100, ((buf[offset + 7] << 8) & 65280) | (buf[offset + 6] & 255));
                CanbusFactory.sendParam(101, ((buf[offset + 9] << 8) & 65280) | (buf[offset + 8] & 255));
                return;
            case 108:
                if (avail < 5) {
                    return;
                }
                CanbusFactory.sendParam(102, buf[offset + 2] & 255);
                CanbusFactory.sendParam(103, buf[offset + 3] & 255);
                CanbusFactory.sendParam(104, buf[offset + 4] & 255);
                return;
            case 109:
                if (avail < 5) {
                    return;
                }
                CanbusFactory.sendParam(105, (buf[offset + 2] >> 0) & 1);
                CanbusFactory.sendParam(106, (buf[offset + 2] >> 1) & 1);
                CanbusFactory.sendParam(107, (buf[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(108, (buf[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(109, buf[offset + 3] & 255);
                CanbusFactory.sendParam(110, buf[offset + 4] & 255);
                return;
            case 110:
                if (avail < 12) {
                    return;
                }
                CanbusFactory.sendParam(112, ((buf[offset + 3] << 8) & 65280) | (buf[offset + 2] & 255));
                CanbusFactory.sendParam(113, ((buf[offset + 5] << 8) & 65280) | (buf[offset + 4] & 255));
                CanbusFactory.sendParam(114, ((buf[offset + 7] << 8) & 65280) | (buf[offset + 6] & 255));
                CanbusFactory.sendParam(115, ((buf[offset + 9] << 8) & 65280) | (buf[offset + 8] & 255));
                // (b >> 4) & 15 gives the high nibble even for a negative byte, because the mask
                // drops the sign-extended bits.
                CanbusFactory.sendParam(116, (buf[offset + 10] >> 0) & 15);
                CanbusFactory.sendParam(117, (buf[offset + 10] >> 4) & 15);
                CanbusFactory.sendParam(118, (buf[offset + 11] >> 0) & 15);
                CanbusFactory.sendParam(119, (buf[offset + 11] >> 4) & 15);
                return;
            case 111:
                if (avail < 3) {
                    return;
                }
                // Frame 111 is handled only when lockState is 0x33, while frame 6 switches the
                // reverse camera only at 0x85. Any nonzero byte turns it on.
                if (CanBusState.lockState != 0x33) {
                    return;
                }
                CanbusFactory.sendParam(1013, buf[offset + 2] & 255);
                if ((buf[offset + 2] & 255) != 0) {
                    CanbusFactory.setArmBackCar(1);
                    return;
                } else {
                    CanbusFactory.setArmBackCar(0);
                    return;
                }
            case 112:
                if (avail < 7) {
                    return;
                }
                CanbusFactory.sendParam(121, buf[offset + 2] & 255);
                CanbusFactory.sendParam(122, buf[offset + 3] & 255);
                CanbusFactory.sendParam(123, buf[offset + 4] & 255);
                CanbusFactory.sendParam(124, buf[offset + 5] & 255);
                CanbusFactory.sendParam(125, buf[offset + 6] & 255);
                return;
            case 113:
                if (avail < 3) {
                    return;
                }
                CanbusFactory.sendParam(126, (buf[offset + 2] >> 0) & 1);
                CanbusFactory.sendParam(127, (buf[offset + 2] >> 1) & 1);
                CanbusFactory.sendParam(128, (buf[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(129, (buf[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(130, (buf[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(131, (buf[offset + 2] >> 5) & 1);
                return;
            case 114:
                if (avail < 3) {
                    return;
                }
                CanbusFactory.sendParam(132, (buf[offset + 2] >> 0) & 1);
                CanbusFactory.sendParam(133, (buf[offset + 2] >> 1) & 1);
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Removes the same two instances that onInit registered.
        EventMain.NE_ACC_ON.removeNotify(this.initDelayTask);
        BusSender.removeTask(this.statusTask);
    }

    public final void sendFanLevel(int value) {
        // toggleIndex alternates 0, 1, 0, ..., so the fifth argument alternates 0x22 and 0xCC. Two
        // calls in a row with the same value therefore differ in that byte.
        this.toggleIndex = (this.toggleIndex + 1) % 2;
        ToolkitDev.writeMcu(0xE3, 0x33, 4, (byte) value, (this.toggleIndex == 0) ? 0x22 : 0xCC, 0, 0);
    }

    // No file of the tree holds this; written from its callers. What it maps is not shown: 0 leaves the zone bits clear.
    private static int mapBits(int value) {
        return 0;
    }

    public final void sendStatus() {
        // With the starting fields (modeFlags 7, the rest 0) the sum is 18 and the value sent is
        // 18 ^ 255 = 237. The sum can pass 255, for example when fanLevel is 255; XOR with 255
        // flips only the low eight bits.
        int checksum = 11 + this.modeFlags + this.windMode + this.extraFlags + this.fanLevel + this.ventFlags + this.ventState + this.tempFlags + this.lastLevelFlags;
        ToolkitDev.writeMcu(18, 46, 3, 8, this.modeFlags, this.windMode, this.extraFlags, this.fanLevel, this.ventFlags, this.ventState, this.tempFlags, this.lastLevelFlags, checksum ^ 255);
    }

    @Override
    public ModuleObject get(int type, int[] index, float[] fValues, String[] strValues) {
        // Returns null for every argument.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int index, int mask) {
        // Only indexes 0..136 are looked up in slotValues; any other index returns without calling
        // back.
        if (index < 0 || index >= 137) {
            return;
        }
        ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
    }
}
