/*
 * Decodes incoming vehicle data frames by their first byte and routes the extracted fields to
 * CanbusFactory value slots, AirControl radar setters and CanbusKeys key events. onInit sets which
 * panels are shown and schedules CommandPackets.repeatStartTask, which onRelease cancels along
 * with removing CommandPackets.repeatTask. The level fields keep state between parseFrame calls,
 * so a press frame (flag 1) and a later release frame (flag 0) send the same mapped key. Radar
 * handling shares the lastRadar fields and the popup countdown with CommandPackets.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.core.AirControl;
import app.core.EventBus;
import app.core.SourceState;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.ModuleCallbackList;

public class CanDataHandler extends BaseModule {
    public int levelValue1 = 0;
    public int levelValue2 = 0;
    /**
     * Position in levelMap1 of the last nonzero matched value, or 0xFF once a release has been
     * handled; it starts at 0, so a release before any press sends the key in row 0.
     */
    public int levelIndex1;
    public int levelIndex2;
    /**
     * Each row maps a received value (column 0) to the key code passed to CanbusKeys.sendKey
     * (column 1); levelMap2 has no row for 6, so value 6 on opcode 2 matches nothing.
     */
    public int[][] levelMap1 = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 2}, {6, 13}, {7, 12}};
    public int[][] levelMap2 = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 2}, {7, 12}};

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.showAirPanel = 1;
        this.settings.showDoorPanel = 1;
        this.settings.showTirePanel = 0;
        this.settings.showOilPanel = 0;
        this.settings.showRadarPanel = 1;
        this.settings.showTripInfo = 0;
        // The scheduled start task stays active until onRelease cancels it.
        EventBus.instance.schedule(CommandPackets.repeatStartTask, 1);
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        // Byte 1 is never read and payload starts at offset+2; each branch reads fixed positions,
        // so the frame must hold those bytes past offset.
        int opcode = frame[offset] & 0xFF;
        if (opcode == 1) {
            int value = frame[offset + 2] & 0xFF;
            this.levelValue1 = value;
            int flag = frame[offset + 3] & 0xFF;
            int index;
            // Linear search that leaves index equal to levelMap1.length when nothing matches; for
            // value 5 it stops at index 4 and the key becomes 2.
            for (index = 0; index < this.levelMap1.length && this.levelValue1 != this.levelMap1[index][0]; index++) {
            }
            // A zero or unmatched value leaves the remembered index alone, so the following
            // release still uses the earlier press.
            if (index < this.levelMap1.length && this.levelValue1 != 0) {
                this.levelIndex1 = index;
            }
            if (flag == 1) {
                if (index < this.levelMap1.length) {
                    CanbusKeys.sendKey(this.levelMap1[index][1], 0);
                }
                return;
            } else if (flag == 0) {
                // Release sends the key remembered from the press rather than the current value,
                // then marks it with 0xFF so repeated release frames send nothing.
                if (this.levelIndex1 < this.levelMap1.length && this.levelIndex1 != 0xFF) {
                    CanbusKeys.sendKey(this.levelMap1[this.levelIndex1][1], 1);
                }
                this.levelIndex1 = 0xFF;
            }
            return;
        } else if (opcode == 2) {
            int value = frame[offset + 2] & 0xFF;
            this.levelValue2 = value;
            int flag = frame[offset + 3] & 0xFF;
            int index;
            for (index = 0; index < this.levelMap2.length && this.levelValue2 != this.levelMap2[index][0]; index++) {
            }
            if (index < this.levelMap2.length && this.levelValue2 != 0) {
                this.levelIndex2 = index;
            }
            if (flag == 1) {
                if (index < this.levelMap2.length) {
                    CanbusKeys.sendKey(this.levelMap2[index][1], 0);
                }
                return;
            } else if (flag == 0) {
                if (this.levelIndex2 < this.levelMap2.length && this.levelIndex2 != 0xFF) {
                    CanbusKeys.sendKey(this.levelMap2[this.levelIndex2][1], 1);
                }
                this.levelIndex2 = 0xFF;
            }
            return;
        } else if (opcode == 3) {
            // Several fields share one byte and are split by shift and mask; for byte 0xA5 bit 7
            // gives 1, bits 6-5 give 1 and the low nibble gives 5.
            int[] iArr = {(frame[offset + 2] >> 7) & 1};
            CanbusFactory.updateValues(10, iArr);
            CanbusFactory.updateValue(12, (frame[offset + 2] >> 5) & 3);
            CanbusFactory.updateValue(21, (frame[offset + 2] >> 0) & 15);
            int[] iArr2 = {(frame[offset + 3] >> 7) & 1};
            CanbusFactory.updateValues(65, iArr2);
            CanbusFactory.updateValue(18, (frame[offset + 3] >> 6) & 1);
            CanbusFactory.updateValue(19, (frame[offset + 3] >> 5) & 1);
            CanbusFactory.updateValue(20, (frame[offset + 3] >> 4) & 1);
            CanbusFactory.updateValue(16, (frame[offset + 3] >> 3) & 1);
            int[] iArr3 = {(frame[offset + 4] >> 7) & 1};
            CanbusFactory.updateValues(13, iArr3);
            CanbusFactory.updateValue(14, (frame[offset + 4] >> 6) & 1);
            CanbusFactory.updateValue(11, (frame[offset + 4] >> 4) & 3);
            int[] iArr4 = {(frame[offset + 5] >> 7) & 1};
            CanbusFactory.updateValues(56, iArr4);
            // Only the low 7 bits carry the temperatures, since bit 7 of byte 5 was already sent
            // as its own flag.
            int temp1 = frame[offset + 5] & 127;
            int temp2 = frame[offset + 6] & 127;
            // Swap the two temperature bytes when the system property asks for it
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                temp1 = frame[offset + 6] & 127;
                temp2 = frame[offset + 5] & 127;
            }
            // A raw 0 is reported as -2 and a raw 127 as -3; any other raw value is passed through
            // unchanged.
            if (temp1 != 0) {
                if (temp1 != 127) {
                    CanbusFactory.updateValue(27, temp1);
                } else {
                    CanbusFactory.updateValue(27, -3);
                }
            } else {
                CanbusFactory.updateValue(27, -2);
            }
            if (temp2 != 0) {
                if (temp2 != 127) {
                    CanbusFactory.updateValue(28, temp2);
                } else {
                    CanbusFactory.updateValue(28, -3);
                }
            } else {
                CanbusFactory.updateValue(28, -2);
            }
            int[] iArr5 = {(frame[offset + 7] >> 4) & 15};
            CanbusFactory.updateValues(29, iArr5);
            CanbusFactory.updateValue(30, (frame[offset + 7] >> 0) & 15);
            return;
        } else if (opcode == 5) {
            int subType = frame[offset + 2] & 255;
            // Sub-type 5 is handled before the switch and returns, so the switch only sees the
            // other sub-types.
            if (subType == 5) {
                // The car type decides which of bits 7 and 6 goes to slot 1 and which to slot 2;
                // the remaining bits are the same for all types.
                if (CarConfig.carType == 0) {
                    int[] iArr6 = {(frame[offset + 3] >> 7) & 1};
                    CanbusFactory.updateValues(1, iArr6);
                    CanbusFactory.updateValue(2, (frame[offset + 3] >> 6) & 1);
                } else {
                    int[] iArr7 = {(frame[offset + 3] >> 6) & 1};
                    CanbusFactory.updateValues(1, iArr7);
                    CanbusFactory.updateValue(2, (frame[offset + 3] >> 7) & 1);
                }
                int[] iArr8 = {(frame[offset + 3] >> 5) & 1};
                CanbusFactory.updateValues(3, iArr8);
                CanbusFactory.updateValue(4, (frame[offset + 3] >> 4) & 1);
                CanbusFactory.updateValue(5, (frame[offset + 3] >> 2) & 1);
                CanbusFactory.updateValue(0, (frame[offset + 3] >> 3) & 1);
                return;
            }
            switch (subType) {
                case 80:
                    // Builds a 24-bit big-endian number from bytes 3 to 5; the masks drop the sign
                    // extension of the promoted bytes, so 0x01, 0x02, 0x03 gives 0x010203, which
                    // is 66051.
                    int[] v = {((frame[offset + 5] & 255) | ((frame[offset + 4] << 8) & 65280)) | ((frame[offset + 3] << 16) & 16711680)};
                    CanbusFactory.updateValues(98, v);
                    return;
                case 81:
                    // 16-bit big-endian value from bytes 3 and 4, built the same way.
                    int[] v2 = {((frame[offset + 4] & 255) | ((frame[offset + 3] << 8) & 65280))};
                    CanbusFactory.updateValues(99, v2);
                    return;
                case 82:
                    CanbusFactory.updateValue(100, frame[offset + 3] & 255);
                    return;
                default:
                    return;
            }
        } else if (opcode == 6) {
            // Byte 7 is passed before byte 6.
            CanbusFactory.updateWheelAngle((byte) frame[offset + 7], (byte) frame[offset + 6], true, 540);
            return;
        } else if (opcode == 7) {
            int m1 = frame[offset + 2] & 255;
            int m2 = frame[offset + 3] & 255;
            int m3 = frame[offset + 4] & 255;
            int m4 = frame[offset + 5] & 255;
            // All four of the first radar bytes at zero hides the radar, whatever the source
            // state.
            if (m1 == 0 && m2 == 0 && m3 == 0 && m4 == 0) {
                AirControl.setRadarShown(0);
            } else if (!(CommandPackets.lastRadar1 == m1 && CommandPackets.lastRadar2 == m2 && CommandPackets.lastRadar3 == m3 && CommandPackets.lastRadar4 == m4) && SourceState.state == 0) {
                // Values changed: show the radar and restart its countdown
                AirControl.setRadarShown(1);
                // Reached only when one of the four bytes differs from the previous frame while
                // SourceState.state is 0; unchanged values leave a running countdown alone.
                CommandPackets.popupCountdown = 4;
                CanbusKeys.runTask(CommandPackets.countdownTask);
            }
            // Stored on every path, including all-zero frames, so the next frame is compared
            // against this one.
            CommandPackets.lastRadar1 = m1;
            CommandPackets.lastRadar2 = m2;
            CommandPackets.lastRadar3 = m3;
            CommandPackets.lastRadar4 = m4;
            // All eight radar bytes, offset+2 through offset+9, are converted and set on each
            // frame.
            AirControl.setRadar1(CommandPackets.convertRadar(frame[offset + 2] & 255));
            AirControl.setRadar2(CommandPackets.convertRadar(frame[offset + 3] & 255));
            AirControl.setRadar3(CommandPackets.convertRadar(frame[offset + 4] & 255));
            AirControl.setRadar4(CommandPackets.convertRadar(frame[offset + 5] & 255));
            AirControl.setRadar5(CommandPackets.convertRadar(frame[offset + 6] & 255));
            AirControl.setRadar6(CommandPackets.convertRadar(frame[offset + 7] & 255));
            AirControl.setRadar7(CommandPackets.convertRadar(frame[offset + 8] & 255));
            AirControl.setRadar8(CommandPackets.convertRadar(frame[offset + 9] & 255));
            return;
        } else if (opcode == 48) {
            // The version text is every byte after the opcode and byte 1, decoded with the
            // platform default charset.
            CanbusFactory.updateVersion(new String(frame, offset + 2, length - 2));
            return;
        }
    }

    @Override
    public ModuleData queryState(int type, int[] ints, float[] floats, String[] strings) {
        // No state is offered to queries; every call returns null.
        return null;
    }

    @Override
    public void sendValues(int type, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void registerCallbackWithMask(Request r, int index, int flag) {
        // Indices outside 0 to 100 are dropped without a reply; otherwise the requester gets the
        // current value stored in CarConfig.moduleValues for that index.
        if (index < 0 || index >= 101) {
            return;
        }
        ModuleCallbackList.sendInts(r, index, CarConfig.moduleValues[index]);
    }

    @Override
    public void onRelease() {
        // Stops the start task scheduled in onInit and removes the repeat task from CanbusKeys.
        EventBus.instance.cancel(CommandPackets.repeatStartTask);
        CanbusKeys.removeTask(CommandPackets.repeatTask);
    }
}
