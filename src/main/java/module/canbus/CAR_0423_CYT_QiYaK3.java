/*
 * Drives a climate module over the CAN bus. parseFrame decodes type-85 frames into numbered
 * parameters and an outside temperature, and type-87 frames into a display name. The byte layout
 * it uses depends on whether CanBusState.lastSource is 131495, the same test onInit uses to pick
 * the starting settings. In the other direction, onSwitchCommand turns a switch code and a
 * requested value into a command byte. For most codes it does so only when the status bits in
 * CanBusState.slotValues show the feature is not already in the requested state, and sendCommand
 * then hands the byte to cmd, which writes it to the MCU three times. toggleIndex is the only
 * state the module keeps itself, and it alternates the code byte between consecutive commands.
 */
package module.canbus;

import app.canbus.*;

import util.ModuleCallbackList;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;

import app.App;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

/**
 * Climate module for frames whose first byte is 85 or 87. Incoming frames are parsed in one of two
 * layouts, chosen by CanBusState.lastSource, and switch commands are sent back to the MCU.
 */
public class CAR_0423_CYT_QiYaK3 extends BaseModule {
    /**
     * The two values that sendValues alternates between in the fifth data byte of each outgoing
     * command.
     */
    public int[] codes = {34, 204};
    /**
     * Index into codes for the next command. cmd keeps it at 0 or 1 and flips it once per command,
     * so it is shared by every command the module sends, whatever triggered it.
     */
    public int toggleIndex = 0;

    @Override
    public void onInit() {
        // With lastSource 131495, power and state start at 1 and no package is registered.
        // Otherwise everything starts at 0.
        if (CanBusState.lastSource == 131495) {
            // In this branch packageNames is cleared whatever the screen orientation is.
            this.settings.packageNames = null;
            this.settings.power = 1;
            this.settings.state = 1;
        } else {
            this.settings.power = 0;
            // Orientation 1 is Configuration.ORIENTATION_PORTRAIT, so the package is registered
            // only in portrait.
            if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
            } else {
                this.settings.packageNames = null;
            }
            this.settings.state = 0;
            // option is reset only in this branch; with lastSource 131495 it keeps whatever value
            // settings already holds.
            this.settings.option = 0;
        }
        // These codes must match the cases in onSwitchCommand. A code listed here without a case
        // there is silently ignored.
        this.settings.commandCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
    }

    /**
     * Of the eight values passed to writeMcu, only the fourth (the command byte) and the fifth
     * (the alternating code) vary; 227, 51, 5, 37, 1 and 170 are fixed. A call with any other
     * code, or one that fails the length check, writes nothing and leaves toggleIndex unchanged.
     * For example, with toggleIndex 0, command 16 writes 227, 51, 5, 16, 34, 37, 1, 170 three
     * times and leaves toggleIndex at 1, so the next command carries 204.
     */
    @Override
    public void cmd(int code, int[] ints, float[] floats, String[] strings) {
        // Only code 0 is handled, and only when ints holds at least one value; ints[0] is the
        // command byte.
        if (code == 0 && CanbusFactory.hasMinLength(ints, 1)) {
            // Send control message
            ToolkitDev.writeMcu(227, 51, 5, ints[0], codes[toggleIndex % 2], 37, 1, 170);
            // The repeats go out back to back, with no delay and no check of any reply in between.
            ToolkitDev.writeMcu(227, 51, 5, ints[0], codes[toggleIndex % 2], 37, 1, 170);
            ToolkitDev.writeMcu(227, 51, 5, ints[0], codes[toggleIndex % 2], 37, 1, 170);
            // The toggle flips only after all three sends, so the three copies of one command
            // share the same code and the next command uses the other one. The modulo keeps
            // toggleIndex at 0 or 1.
            toggleIndex = ++toggleIndex % 2;
        }
    }

    /**
     * Every code and argument set gets null, so callers never receive an object from this module.
     */
    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
        // This module answers no state queries.
        return null;
    }

    /**
     * The status checks read slotValues 100, 102 and 103, the same numbers parseFrame uses as
     * param IDs for bytes 4, 6 and 7 of a type-85 frame. Codes that match no case send nothing.
     */
    @Override
    public void onSwitchCommand(int[] ints) {
        // ints[0] is the switch code and ints[1] the requested value. Shorter arrays are ignored.
        if (ints == null || ints.length < 2) return;

        switch (ints[0]) {
            case 33:
                // A nonzero low nibble of slot 100 means on. Turning on sends 20, turning off
                // sends 1, and nothing is sent if the state already matches.
                if (ints[1] != 0) {
                    // For example, a slot value of 0x30 has low nibble 0, so an on request sends
                    // 20. A value of 0x32 has nibble 2, so the same request sends nothing.
                    if ((CanBusState.slotValues[100] & 0xF) == 0) sendCommand(20);
                } else if ((CanBusState.slotValues[100] & 0xF) > 0) {
                    sendCommand(1);
                }
                break;
            case 34:
                if (ints[1] != 0) {
                    // For this case and the next two, the same command toggles the feature. It is
                    // sent only when the status bit differs from the requested value, so a
                    // repeated request does not toggle it back.
                    if (((CanBusState.slotValues[102] >> 1) & 1) == 0) sendCommand(16);
                } else if (((CanBusState.slotValues[102] >> 1) & 1) == 1) {
                    sendCommand(16);
                }
                break;
            case 35:
                if (ints[1] != 0) {
                    // Bit 0 of slot 102 gates command 2. For example, a slot value of 0x03 has bit
                    // 0 set, so an on request sends nothing and an off request sends 2.
                    if ((CanBusState.slotValues[102] & 1) == 0) sendCommand(2);
                } else if ((CanBusState.slotValues[102] & 1) == 1) {
                    sendCommand(2);
                }
                break;
            case 36:
                if (ints[1] != 0) {
                    // Bit 7 of slot 102 gates command 3, following the same pattern as the two
                    // cases above.
                    if (((CanBusState.slotValues[102] >> 7) & 1) == 0) sendCommand(3);
                } else if (((CanBusState.slotValues[102] >> 7) & 1) == 1) {
                    sendCommand(3);
                }
                break;
            case 37:
                if (ints[1] != 0) {
                    // Bit 6 of slot 102 gates command 4.
                    if (((CanBusState.slotValues[102] >> 6) & 1) == 0) sendCommand(4);
                } else if (((CanBusState.slotValues[102] >> 6) & 1) == 1) {
                    sendCommand(4);
                }
                break;
            case 38:
                // Here the status bit has the opposite sense: 0 is sent when the bit is 0, and 1
                // when the bit is 1. Values other than 0 and 1 send nothing.
                if (ints[1] == 0) {
                    if (((CanBusState.slotValues[103] >> 1) & 1) == 0) sendCommand(35);
                } else if (ints[1] == 1 && ((CanBusState.slotValues[103] >> 1) & 1) == 1) {
                    sendCommand(35);
                }
                break;
            case 39:
                // -1 sends 20; every other value, including 0, sends 21.
                if (ints[1] == -1) {
                    // This is the same command byte that case 33 sends to turn on.
                    sendCommand(20);
                } else {
                    sendCommand(21);
                }
                break;
            case 41:
                if (ints[1] != 0) {
                    // Unlike cases 33–38 there is no status check, so every request sends a
                    // command, and a repeated request sends it again.
                    sendCommand(9);
                } else {
                    sendCommand(10);
                }
                break;
            case 42:
                if (ints[1] != 0) {
                    // Same pattern as case 41, with commands 11 and 12.
                    sendCommand(11);
                } else {
                    sendCommand(12);
                }
                break;
        }
    }

    /**
     * length is used only for type 87. Type 85 reads fixed positions up to offset + 7 in the first
     * layout and offset + 9 in the second, so data must reach that far or the array access throws.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // data[offset] is a signed byte, so only frame types below 128 can match these cases.
        switch (data[offset]) {
            // Bytes 2–7 are forwarded as params 98–103 before either layout is chosen. They are
            // sent even when neither layout runs, that is when lastSource differs and isEnabled is
            // false.
            case 85:
                // These bytes are forwarded unmasked, so a byte of 128 or more arrives as a
                // negative value.
                CanbusFactory.sendParam(98, new int[]{data[offset + 2]});
                CanbusFactory.sendParam(99, new int[]{data[offset + 3]});
                CanbusFactory.sendParam(100, new int[]{data[offset + 4]});
                CanbusFactory.sendParam(101, new int[]{data[offset + 5]});
                CanbusFactory.sendParam(102, new int[]{data[offset + 6]});
                CanbusFactory.sendParam(103, new int[]{data[offset + 7]});

                // This test comes before isEnabled, so the first layout is parsed even when
                // isEnabled returns false.
                if (CanBusState.lastSource == 131495) {
                    // Parse special protocol
                    int left = data[offset + 1] & 0xFF;
                    int right = data[offset + 2] & 0xFF;
                    // climate1, climate2 and flags stay signed bytes. Every use masks them or ends
                    // in & 1, so sign extension does not change the result: flags of 0x80 is -128,
                    // >> 7 gives -1, and & 1 gives 1.
                    byte climate1 = data[offset + 3];
                    byte climate2 = data[offset + 4];
                    byte flags = data[offset + 5];
                    // This byte feeds only tempOut below, and it was also sent raw as param 102
                    // above.
                    int fan = data[offset + 6] & 0xFF;

                    // The property swaps which raw byte feeds the left and right zones. It is read
                    // on every frame, so a change applies without reinitialising.
                    boolean reverse = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                    if (reverse) {
                        left = data[offset + 2] & 0xFF;
                        right = data[offset + 1] & 0xFF;
                    }

                    // Only three temperatures are reported, as sentinels. Raw 34 gives 170 and
                    // sends -2, raw 66 gives 330 and sends -3, raw 0 sends -1, and every other raw
                    // value sends 0.
                    int leftTemp = left * 5;
                    int rightTemp = right * 5;
                    int leftTempVal = 0;
                    if (leftTemp == 170) leftTempVal = -2;
                    else if (leftTemp == 330) leftTempVal = -3;
                    else if (leftTemp == 0) leftTempVal = -1;
                    // Params 27 and 28 carry the left and right zones after any swap above.
                    CanbusFactory.sendParam(27, leftTempVal);
                    int rightTempVal = 0;
                    if (rightTemp == 170) rightTempVal = -2;
                    else if (rightTemp == 330) rightTempVal = -3;
                    else if (rightTemp == 0) rightTempVal = -1;
                    CanbusFactory.sendParam(28, rightTempVal);

                    // Only the low three bits carry the value, giving 0–7.
                    int windDir1 = climate1 & 0x07;
                    // Param 21 takes bits 0–2 of byte 3, while the mode below comes from byte 4.
                    CanbusFactory.sendParam(21, windDir1);
                    int windDirection = climate2 & 0x07;
                    int blow = 0, defrost = 0, recycle = 0;
                    // Modes 0 and 5–7 leave defrost, blow and recycle all at 0.
                    switch (windDirection) {
                        case 1:
                            blow = 1;
                            break;
                        case 2:
                            blow = 1;
                            recycle = 1;
                            break;
                        case 3:
                            recycle = 1;
                            break;
                        case 4:
                            defrost = 1;
                            recycle = 1;
                            break;
                    }
                    CanbusFactory.sendParam(18, defrost);
                    CanbusFactory.sendParam(19, blow);
                    CanbusFactory.sendParam(20, recycle);
                    // This takes four bits, one more than the mode switch above reads, so values
                    // 8–15 reach param 77 as they are.
                    CanbusFactory.sendParam(77, climate2 & 0x0F);
                    // Shift binds tighter than &, so each expression reads one bit. Bit 2 of this
                    // byte is not forwarded.
                    CanbusFactory.sendParam(13, flags & 1);
                    CanbusFactory.sendParam(11, flags >> 1 & 1);
                    CanbusFactory.sendParam(12, flags >> 3 & 1);
                    CanbusFactory.sendParam(14, flags >> 4 & 1);
                    CanbusFactory.sendParam(15, flags >> 5 & 1);
                    CanbusFactory.sendParam(16, flags >> 6 & 1);
                    CanbusFactory.sendParam(53, flags >> 7 & 1);

                    // The unsigned byte is offset by 128 and scaled. A byte of 100 gives (100 − 128)
                    // × 10 + 1000 = 720.
                    int tempVal = fan - 128;
                    // There is no range check here. Byte 0 gives −280 and byte 255 gives 2270, and
                    // both are passed on, unlike the second layout, which drops results of 600 or
                    // less.
                    HandlerMain.tempOut(tempVal * 10 + 1000);
                } else if (CanBusState.isEnabled()) {
                    // Parse standard protocol
                    int left = data[offset + 2] & 0xFF;
                    int right = data[offset + 3] & 0xFF;
                    int climate1 = data[offset + 4] & 0xFF;
                    int flags = data[offset + 6] & 0xFF;
                    int climate2 = data[offset + 7] & 0xFF;

                    boolean reverse = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                    if (reverse) {
                        left = data[offset + 3] & 0xFF;
                        right = data[offset + 2] & 0xFF;
                    }
                    // In this layout the raw unsigned bytes are forwarded without the sentinel
                    // mapping.
                    CanbusFactory.sendParam(27, left);
                    CanbusFactory.sendParam(28, right);

                    // The low nibble gives param 21 a range of 0–15, wider than the 0–7 of the
                    // first layout.
                    int windDir1 = climate1 & 0x0F;
                    CanbusFactory.sendParam(21, windDir1);
                    // The high nibble selects the mode and is also forwarded as param 77. Values 0
                    // and 8–15 set none of the three flags.
                    int windDirection = (climate1 >> 4) & 0x0F;
                    int blow = 0, defrost = 0, recycle = 0;
                    switch (windDirection) {
                        case 1:
                            blow = 1;
                            break;
                        case 2:
                            blow = 1;
                            recycle = 1;
                            break;
                        case 3:
                            recycle = 1;
                            break;
                        case 4:
                            defrost = 1;
                            recycle = 1;
                            break;
                        // Modes 5–7 are decoded only in this layout. For example, a byte 4 of 0x75
                        // gives mode 7 and sets all three flags, with param 21 at 5.
                        case 5:
                            defrost = 1;
                            blow = 1;
                            break;
                        case 6:
                            defrost = 1;
                            break;
                        case 7:
                            blow = 1;
                            defrost = 1;
                            recycle = 1;
                            break;
                    }
                    CanbusFactory.sendParam(18, defrost);
                    CanbusFactory.sendParam(19, blow);
                    CanbusFactory.sendParam(20, recycle);
                    CanbusFactory.sendParam(77, windDirection);
                    CanbusFactory.sendParam(13, flags & 1);
                    // Bits 3, 4 and 7 of flags are not forwarded in this layout, and param 53 is
                    // not sent at all.
                    CanbusFactory.sendParam(11, flags >> 1 & 1);
                    CanbusFactory.sendParam(14, flags >> 2 & 1);
                    CanbusFactory.sendParam(15, flags >> 5 & 1);
                    CanbusFactory.sendParam(16, flags >> 6 & 1);
                    // Two bits are forwarded here, so param 12 can be 0–3, not just 0 or 1.
                    CanbusFactory.sendParam(12, climate2 >> 0 & 3);

                    // Parse temperature
                    int byte9 = data[offset + 9] & 0xFF;
                    // Bytes 200–255 count as negative with magnitude 256 − b, so 246 means −10.
                    boolean positive = byte9 < 200;
                    if (!positive) {
                        // For example, 246 becomes 10 here, while positive keeps the sign.
                        byte9 = 0x100 - byte9;
                    }
                    int tempVal;
                    if (positive) {
                        if (byte9 < 0 || byte9 > 85) {
                            tempVal = -1;
                        } else {
                            // Accepted range is 0–85. For example, 25 gives 25 × 10 + 1000 = 1250,
                            // and anything above 85 becomes -1.
                            tempVal = byte9 * 10 + 1000;
                        }
                    } else {
                        // The magnitude here is 1–56, so 10 gives 1000 − 100 = 900.
                        tempVal = byte9 <= 85 ? 1000 - byte9 * 10 : -1;
                    }
                    // Only values above 600 are applied, which drops -1. On the negative side this
                    // keeps magnitudes below 40 (bytes 217–255) and drops bytes 200–216, whose
                    // results are 440–600.
                    if (tempVal > 600) {
                        HandlerMain.tempOut(tempVal);
                    }
                }
                break;
            // length counts from the type byte, so the name covers offset + 2 up to offset +
            // length − 1. For example, length 10 yields 8 bytes of text.
            case 87:
                // The text starts two bytes after the type byte and uses the platform default
                // charset. length must be at least 2, or the String constructor throws.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
        }
    }

    /**
     * For example, with toggleIndex 1, sendCommand(9) writes 227, 51, 5, 9, 204, 37, 1, 170 three
     * times and sets toggleIndex back to 0.
     */
    public final void sendCommand(int command) {
        // Goes through sendValues code 0, so it takes part in the three-fold send and the code
        // toggle.
        cmd(0, new int[]{command}, null, null);
    }

    /**
     * Does nothing, so toggleIndex and settings keep their values after release.
     */
    @Override
    public void onRelease() {
    }

    /**
     * payload is not read. The callback gets the current slot value once, at registration; for
     * example, updateCode 102 answers with the status byte that cases 34–37 test.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int payload) {
        // Only slots 0–103 are answered; other indexes send nothing.
        if (updateCode >= 0 && updateCode < 104) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }
}
