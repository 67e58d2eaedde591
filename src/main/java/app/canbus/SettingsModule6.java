/*
 * Decodes incoming frames into key events and climate parameters. When CanBusState.isEnabled() is
 * true, parseFrame reads keys and toggles from bytes 0 to 3 and climate state from bytes 6 to 8.
 * Otherwise it reads only frames whose second byte is 116, where the same climate layout sits two
 * bytes later, at bytes 8 to 10. dispatchPrimary and dispatchSecondary route single-bit key codes
 * to handlers in CanbusKeys and KeyEventRouter. The static toggle fields remember the last bit
 * seen, so only a change fires a handler, and registerCallbackWithMask replays stored slot values.
 */
package app.canbus;

import app.audio.KeyEventRouter;
import app.canbus2.CanbusKeys;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.ModuleCallbackList;

public class SettingsModule6 extends BaseModule {
    /**
     * Last seen level of each toggle bit. Because they start at 0, a first frame with a bit
     * already set counts as a change and fires its handler once.
     */
    public static int toggleState2 = 0;
    public static int toggleState1 = 0;
    public static int toggleState5 = 0;
    public static int toggleState6 = 0;
    /**
     * Records which source produced the latest key: 0 for byte 0, 1 for byte 1, and 2 and 3 for
     * bits 0 and 4 of byte 2. A toggle change does not update it.
     */
    public static int sourceKind = 0;

    @Override
    public void onInit() {
        // primaryFlag and auxiliaryFlag are left untouched here.
        settings.packageNames = null;
        settings.packageFlag = 0;
        settings.activeFlag = 1;
        settings.secondaryFlag = 0;
        settings.tertiaryFlag = 0;
    }

    /**
     * Outgoing commands are accepted and discarded.
     */
    @Override
    public void sendValues(int command, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The else-if chain below handles at most one key event per frame, in priority order: byte
        // 0, byte 1, byte 2 bit 0, byte 2 bit 4, then the four toggles. A toggle change hidden
        // behind a pressed key is not stored, so it is still detected on a later frame once the
        // earlier checks are clear.
        if (CanBusState.isEnabled()) {
            // A changed toggle bit fires its handler with 0 and then 1
            if ((data[offset] & 0xFF) != 0) {
                sourceKind = 0;
                // Byte 0 is passed whole, so it only reaches a handler when exactly one of bits
                // 0..6 is set; a value such as 3 is taken by this branch yet fires nothing.
                dispatchPrimary(data[offset] & 0xFF);
            } else if ((data[offset + 1] & 0xFF) != 0) {
                sourceKind = 1;
                // Byte 1 must likewise hold one recognised code. Since 9 and 10 are among them, a
                // raw byte of 9 acts the same as bit 4 of byte 2 below.
                dispatchSecondary(data[offset + 1] & 0xFF);
            } else if ((data[offset + 2] & 0xFF & 1) != 0) {
                sourceKind = 2;
                dispatchSecondary(10);
            } else if ((data[offset + 2] & 0xFF & 16) != 0) {
                sourceKind = 3;
                dispatchSecondary(9);
            } else if (toggleState1 != ((data[offset + 2] >> 1) & 1)) {
                // The new level is stored before the handlers run, and the shift-and-mask yields 0
                // or 1 even though the byte is signed.
                toggleState1 = (data[offset + 2] >> 1) & 1;
                CanbusKeys.handleToggleKey1(0);
                CanbusKeys.handleToggleKey1(1);
            } else if (toggleState2 != ((data[offset + 2] >> 2) & 1)) {
                toggleState2 = (data[offset + 2] >> 2) & 1;
                CanbusKeys.handleToggleKey2(0);
                CanbusKeys.handleToggleKey2(1);
            } else if (toggleState5 != ((data[offset + 3] >> 5) & 1)) {
                toggleState5 = (data[offset + 3] >> 5) & 1;
                CanbusKeys.handleToggleKey5(0);
                CanbusKeys.handleToggleKey5(1);
            } else if (toggleState6 != ((data[offset + 3] >> 6) & 1)) {
                toggleState6 = (data[offset + 3] >> 6) & 1;
                CanbusKeys.handleToggleKey6(0);
                CanbusKeys.handleToggleKey6(1);
            }

            // Bits 6, 4, 2 and 1 of byte 6 go out as flags 11, 12, 16 and 15; bits 7, 5, 3 and 0
            // are not read.
            int b6 = data[offset + 6] & 0xFF;
            CanbusFactory.sendParam(11, (b6 >> 6) & 1);
            CanbusFactory.sendParam(12, (b6 >> 4) & 1);
            CanbusFactory.sendParam(16, (b6 >> 2) & 1);
            CanbusFactory.sendParam(15, (b6 >> 1) & 1);

            int b7 = data[offset + 7] & 0xFF;
            // Dropping bit 7 and shifting by 3 leaves bits 3..6 as a value 0..15, which is capped
            // at 8. For b7 = 0x5A this is 11, reported as 8.
            int hvac = b7 & 0x7F;
            int leftTemp = hvac >> 3;
            if (leftTemp < 0) {
                leftTemp = 0;
            } else if (leftTemp > 8) {
                leftTemp = 8;
            }
            CanbusFactory.sendParam(21, leftTemp);

            // The low three bits choose which of params 19, 20, 65 and 13 are 1: mode 0 sets only
            // 19, 1 sets 19 and 20, 2 only 20, 3 sets 20 and 65, and 4 only 13. Modes 5 to 7 send
            // none of them. For b7 = 0x5A the mode is 2.
            int hvacMode = b7 & 7;
            if (hvacMode != 0) {
                if (hvacMode != 1) {
                    if (hvacMode != 2) {
                        if (hvacMode != 3) {
                            if (hvacMode == 4) {
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(20, 0);
                                CanbusFactory.sendParam(65, 0);
                                CanbusFactory.sendParam(13, 1);
                            }
                        } else {
                            CanbusFactory.sendParam(19, 0);
                            CanbusFactory.sendParam(20, 1);
                            CanbusFactory.sendParam(65, 1);
                            CanbusFactory.sendParam(13, 0);
                        }
                    } else {
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                        CanbusFactory.sendParam(65, 0);
                        CanbusFactory.sendParam(13, 0);
                    }
                } else {
                    CanbusFactory.sendParam(19, 1);
                    CanbusFactory.sendParam(20, 1);
                    CanbusFactory.sendParam(65, 0);
                    CanbusFactory.sendParam(13, 0);
                }
            } else {
                CanbusFactory.sendParam(19, 1);
                CanbusFactory.sendParam(20, 0);
                CanbusFactory.sendParam(65, 0);
                CanbusFactory.sendParam(13, 0);
            }
            // Only the low 5 bits of byte 8 are sent, giving 0..31.
            CanbusFactory.sendParam(27, data[offset + 8] & 0xFF & 31);
            // Returning here keeps the enabled path from also reading the type-116 layout below.
            return;
        }

        // Frame type 116 (0x74) carries the same climate layout as above, moved two bytes later:
        // flags in byte 8, vent level and mode in byte 9, and param 27 from byte 10.
        if (data[offset + 1] == 116) {
            int b8 = data[offset + 8] & 0xFF;
            CanbusFactory.sendParam(11, (b8 >> 6) & 1);
            CanbusFactory.sendParam(12, (b8 >> 4) & 1);
            CanbusFactory.sendParam(16, (b8 >> 2) & 1);
            CanbusFactory.sendParam(15, (b8 >> 1) & 1);

            int b9 = data[offset + 9] & 0xFF;
            int hvac2 = b9 & 0x7F;
            int leftTemp2 = hvac2 >> 3;
            if (leftTemp2 < 0) {
                leftTemp2 = 0;
            } else if (leftTemp2 > 8) {
                leftTemp2 = 8;
            }
            CanbusFactory.sendParam(21, leftTemp2);

            int hvacMode2 = b9 & 7;
            if (hvacMode2 != 0) {
                if (hvacMode2 != 1) {
                    if (hvacMode2 != 2) {
                        if (hvacMode2 != 3) {
                            if (hvacMode2 == 4) {
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(20, 0);
                                CanbusFactory.sendParam(65, 0);
                                CanbusFactory.sendParam(13, 1);
                            }
                        } else {
                            CanbusFactory.sendParam(19, 0);
                            CanbusFactory.sendParam(20, 1);
                            CanbusFactory.sendParam(65, 1);
                            CanbusFactory.sendParam(13, 0);
                        }
                    } else {
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                        CanbusFactory.sendParam(65, 0);
                        CanbusFactory.sendParam(13, 0);
                    }
                } else {
                    CanbusFactory.sendParam(19, 1);
                    CanbusFactory.sendParam(20, 1);
                    CanbusFactory.sendParam(65, 0);
                    CanbusFactory.sendParam(13, 0);
                }
            } else {
                CanbusFactory.sendParam(19, 1);
                CanbusFactory.sendParam(20, 0);
                CanbusFactory.sendParam(65, 0);
                CanbusFactory.sendParam(13, 0);
            }
            CanbusFactory.sendParam(27, data[offset + 10] & 0xFF & 31);
        }
    }

    /**
     * Matches only the single-bit codes 1 to 64, and each maps to its own handler called with 0.
     * Any other value, including combined bits or 0x80 and above, does nothing.
     */
    public static void dispatchPrimary(int code) {
        if (code != 1) {
            if (code != 2) {
                if (code != 4) {
                    if (code != 8) {
                        if (code != 16) {
                            if (code != 32) {
                                if (code == 64) {
                                    CanbusKeys.handlePrimaryKey64(0);
                                }
                            } else {
                                CanbusKeys.handlePrimaryKey32(0);
                            }
                        } else {
                            KeyEventRouter.handleKey2222(0);
                        }
                    } else {
                        CanbusKeys.handlePrimaryKey8(0);
                    }
                } else {
                    KeyEventRouter.handleKey251(0);
                }
            } else {
                CanbusKeys.handlePrimaryKey2(0);
            }
        } else {
            KeyEventRouter.handleKey242(0);
        }
    }

    /**
     * Checks the single-bit codes 1, 2, 4, 16, 32 and 64 first, then 8, 9 and 10 in the switch.
     * Every handler gets 0, and unlisted codes return without effect.
     */
    public static void dispatchSecondary(int code) {
        if (code != 1) {
            if (code != 2) {
                if (code != 4) {
                    if (code != 16) {
                        if (code != 32) {
                            if (code != 64) {
                                switch (code) {
                                    case 8:
                                        CanbusKeys.handleSecondaryKey8(0);
                                        return;
                                    case 9:
                                        CanbusKeys.handleSecondaryKey9(0);
                                        return;
                                    case 10:
                                        KeyEventRouter.handleKey252(0);
                                        return;
                                    default:
                                        return;
                                }
                            }
                            KeyEventRouter.handleKey231(0);
                            return;
                        }
                        KeyEventRouter.handleKey232(0);
                        return;
                    }
                    CanbusKeys.handleSecondaryKey16(0);
                    return;
                }
                CanbusKeys.handleSecondaryKey4(0);
                return;
            }
            CanbusKeys.handleSecondaryKey2(0);
            return;
        }
        CanbusKeys.handleSecondaryKey1(0);
    }

    /**
     * Holds no timers or loops, so release has nothing to stop.
     */
    @Override
    public void onRelease() {
    }

    /**
     * Replays the stored value of a slot to the requester, only for slots 0..97; other slot ids
     * are ignored.
     */
    @Override
    public void registerCallbackWithMask(Request request, int slotId, int mask) {
        if (slotId >= 0 && slotId < 98) {
            ModuleCallbackList.sendInts(request, slotId, CanBusState.slotValues[slotId]);
        }
    }

    /**
     * Always returns null.
     */
    @Override
    public ModuleData queryState(int command, int[] ints, float[] floats, String[] strings) {
        return null;
    }
}
