/*
 * Decodes frames from the vehicle bus, keyed on their first byte, into parameter updates, air and
 * radar display values, LED change broadcasts and key events, and sends short three-byte command
 * frames back through SerialDeviceSetup.sendMcuData. onInit fills the inherited settings and
 * registers three Runnables built in the constructor, plus the shared CommandPackets radar task,
 * on event sources; onRelease removes the same objects. Routing decisions read static shared state
 * in SourceState, CanBusState, CommandPackets and ModeState. For example, while the current app id
 * is 12 or 13, many steering keys go out as MCU frames instead of key events. Instance state ties
 * key presses to their releases through keyMap and selectedIndex, and ledStates suppresses repeat
 * LED broadcasts.
 */
package app.canbus;

import android.app.ActivityManager;
import android.os.SystemProperties;

import java.util.List;

import bus.BusBuffer;
import bus.CanResult;
import data.AirControl;
import data.EventBus;
import data.SourceState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import protocol.ControlKeys;
import protocol.SerialDeviceSetup;
import media.MediaState;
import phone.ModeState;
import app.radio2.RadioCommands;
import service.AppUtils;
import service.ModuleCallback;
import app.core.SystemServices;
import util.log.LogType;

/**
 * The overrides are the module hooks: onInit, onRelease, queryState, sendValues,
 * registerCallbackWithMask and parseFrame. toLevel, getTopActivityName, handleKey, syncFocusState
 * and sendFrame are helpers called from parseFrame and from the Runnables.
 */
public class CanbusControl7 extends BaseModule
{
    //--- Fields ---
    public int selectedIndex;
    public int sourceId = -1;
    public String[][] labels;
    public String[][] names;
    /**
     * Unsigned key code of the latest key frame that reached the key-map branch of parseFrame. It
     * is separate from CanBusState.lastCommand, which gates frame type 121.
     */
    public int lastCommand;
    /**
     * Each row is {code on the bus, key passed to CanbusKeys.sendKey}. parseFrame scans it from
     * the start and stops at the first match. Several codes share one key; for example 20, 107 and
     * 111 all send key 54.
     */
    public int[][] keyMap;
    public Runnable stateCheckTask;
    public Runnable focusSyncTask;
    public Runnable resumeTask;
    /**
     * Last seen value, 0 or 1, of each LED bit from frame type 42, indexed [row][bit]. A
     * difference from this cache is what triggers a broadcast. It starts all zero, so the first
     * frame reports only the bits that arrive set.
     */
    public int[][] ledStates = new int[16][8];

    public CanbusControl7()
    {
        this.labels = new String[5][3];
        this.names = new String[4][3];
        this.lastCommand = 0;
        // Worked example: a press frame with code 50 matches row 24 and sends key 1 down, and the
        // matching release sends key 1 up from that stored row.
        this.keyMap = new int[][] {
                { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 },
                { 7, 2 }, { 14, 34 }, { 15, 35 }, { 16, 32 }, { 17, 33 },
                { 18, 29 }, { 20, 54 }, { 32, 49 }, { 33, 40 }, { 34, 41 },
                { 35, 42 }, { 36, 43 }, { 37, 44 }, { 38, 45 }, { 39, 46 },
                { 40, 47 }, { 41, 48 }, { 42, 50 }, { 43, 51 }, { 49, 9 },
                { 50, 1 }, { 51, 13 }, { 52, 21 }, { 53, 22 }, { 54, 53 },
                { 55, 5 }, { 56, 38 }, { 57, 18 }, { 61, 56 }, { 63, 0 },
                { 72, 29 }, { 73, 32 }, { 74, 33 }, { 75, 34 }, { 76, 35 },
                { 82, 18 }, { 83, 26 }, { 84, 11 }, { 86, 78 }, { 87, 58 },
                { 89, 38 }, { 90, 12 }, { 91, 25 }, { 104, 6 }, { 105, 1 },
                { 106, 55 }, { 107, 54 }, { 111, 54 }, { 134, 16 }
        };
        // Runs when modeIndexChanged fires (registered in onInit). Mode index 0 sends last
        // argument 0 and index 1 sends 2; any other index sends nothing.
        this.stateCheckTask = new Runnable() {
            @Override
            public void run() {
                switch (SourceState.modeIndex) {
                    case 0:
                        // Same argument layout as sendFrame(198, 162, x), but passed without the
                        // byte casts that sendFrame applies.
                        SerialDeviceSetup.sendMcuData(227, 198, 2, 162, 0);
                        break;
                    case 1:
                        SerialDeviceSetup.sendMcuData(227, 198, 2, 162, 2);
                        break;
                }
            }
        };
        // Runs when the mode key fires (registered in onInit). It acts only while
        // SourceState.pendingFlag is 1, and clears the flag whatever its value.
        this.focusSyncTask = new Runnable() {
            @Override
            public void run() {
                if (SourceState.pendingFlag == 1) {
                    if (SourceState.currentAppId != 12) {
                        // The switch is skipped when app 12 is already current, so repeated
                        // requests do not re-enter it.
                        SourceState.appHandler.switchTo(12);
                    }
                    // getTopActivityName can return null, and then the sync activity is opened.
                    if (!"com.valdetra.carinfo.focus.FocusSyncBtActi".equals(getTopActivityName())) {
                        AppUtils.startActivityByIntent("com.valdetra.canbus.sync");
                    }
                }
                // Clearing sits outside the if, so any pending value is consumed on each mode key
                // event, not only the value 1.
                SourceState.pendingFlag = 0;
            }
        };
        // Runs on every appIdChanged event and reads the app id at run time. Any app other than 12
        // or 13 gets frame (198, 161, 130) and parameter 110 reset to 0; while 12 or 13 is current
        // nothing is sent.
        this.resumeTask = new Runnable() {
            @Override
            public void run() {
                int appId = SourceState.currentAppId;
                if (appId != 12 && appId != 13) {
                    sendFrameTo(CanbusControl7.this, 198, 161, 130);
                    CanbusFactory.sendParam(110, 0);
                }
            }
        };
    }

    /**
     * Forwards unchanged to self.sendFrame. resumeTask calls it with CanbusControl7.this.
     */
    public static void sendFrameTo(CanbusControl7 self, int a, int b, int c)
    {
        self.sendFrame(a, b, c);
    }

    //--- Lifecycle ---
    @Override
    public void onInit()
    {
        // settings comes from BaseModule; within this class it is only written, here, with one
        // package name and five enable flags set to 1.
        this.settings.packageNames = new String[] { "com.valdetra.canbus" };
        this.settings.airEnabled = 1;
        this.settings.doorEnabled = 1;
        this.settings.radarEnabled = 1;
        this.settings.infoEnabled = 1;
        this.settings.steerEnabled = 1;
        // Each registration has a matching removeObserver in onRelease that uses the same object.
        // When an observer is added here, onRelease must be updated to match.
        EventBus.appIdChanged.addObserver(this.resumeTask, 1);
        ControlKeys.modeKey.addObserver(this.focusSyncTask, 1);
        EventBus.modeIndexChanged.addObserver(this.stateCheckTask, 1);
        // The radar task belongs to CommandPackets, so it is shared static state rather than a
        // field of this module.
        EventBus.radarChanged.addObserver(CommandPackets.repeatStartTask, 1);
    }

    @Override
    public void onRelease()
    {
        // Removal passes the same Runnable instances that onInit registered. The constructor
        // creates them once, so they stay the same between init and release.
        EventBus.appIdChanged.removeObserver(this.resumeTask);
        ControlKeys.modeKey.removeObserver(this.focusSyncTask);
        EventBus.modeIndexChanged.removeObserver(this.stateCheckTask);
        EventBus.radarChanged.removeObserver(CommandPackets.repeatStartTask);
        // Besides undoing the four observers, release also removes CommandPackets.repeatTask from
        // CanbusKeys.
        CanbusKeys.removeTask(CommandPackets.repeatTask);
    }

    @Override
    public CanResult queryState(final int n, final int[] array, final float[] array2, final String[] array3)
    {
        // Every query returns null, whatever the arguments.
        return null;
    }

    @Override
    public void sendValues(final int n, final int[] array, final float[] array2, final String[] array3)
    {
        // Acts only when hasLength(array, 2) holds. n picks the first frame byte, 0 giving 144 and
        // 1 giving 198, and any other n is ignored. For example, n=1 with array {161, 9} calls
        // sendFrame(198, 161, 9).
        if (hasLength(array, 2)) {
            switch (n) {
                case 0:
                    this.sendFrame(144, array[0], array[1]);
                    break;
                case 1:
                    this.sendFrame(198, array[0], array[1]);
                    break;
            }
        }
    }

    @Override
    public void registerCallbackWithMask(final BusBuffer busBuffer, final int n, final int n2) {
        // The bounds check keeps n inside the indexes read from slotValues. Any n outside 0..111
        // is dropped without a callback.
        if (n >= 0 && n < 112) {
            ModuleCallback.update(busBuffer, n, CanBusState.slotValues[n]);
        }
    }

    //--- Frame Parsing ---
    @Override
    public void parseFrame(byte[] bytes, int offset, int length)
    {
        // Dispatches on the frame type in bytes[offset]. Payload reads start at offset + 2, and
        // bytes[offset + 1] is not read by any case. Types with no case fall out of the switch
        // with no effect.
        switch (bytes[offset]) {
            case 20:
                // Scales the unsigned byte 0..255 to 0..100 with integer division: 128 gives
                // 12800/255 = 50, and 255 gives 100.
                AirControl.setLevelPercent((bytes[offset + 2] & 0xFF) * 100 / 255);
                return;
            case 53:
                if (CanBusState.isEnabled()) {
                    // Forwarded only while CanBusState.isEnabled(). The two raw signed bytes at
                    // offset + 2 and + 3 and the constant 12600 go to CanbusFactory as given.
                    CanbusFactory.sendSteerAngleSigned16(bytes[offset + 2], bytes[offset + 3], true, 12600);
                    return;
                }
                return;
            case 36: {
                // These reads keep the byte's sign, but each use below shifts and then masks,
                // which still yields bits 0..7 correctly. For example, 0x80 reads as -128, and
                // -128 >> 7 & 1 is 1.
                int value = bytes[offset + 2];
                int value2 = bytes[offset + 4];
                int value3 = bytes[offset + 5];
                int value4 = bytes[offset + 7];
                // reverseFlag 1 swaps which of bits 7 and 6 drives parameters 1 and 2.
                if (CanBusState.reverseFlag == 1) {
                    CanbusFactory.sendParam(1, value >> 7 & 0x1);
                    CanbusFactory.sendParam(2, value >> 6 & 0x1);
                }
                else {
                    CanbusFactory.sendParam(1, value >> 6 & 0x1);
                    CanbusFactory.sendParam(2, value >> 7 & 0x1);
                }
                CanbusFactory.sendParam(4, value >> 5 & 0x1);
                CanbusFactory.sendParam(3, value >> 4 & 0x1);
                CanbusFactory.sendParam(5, value >> 3 & 0x1);
                // Parameter 125 is sent as a one-element array, while 126 uses the plain int form.
                // Each carries one bit of byte offset + 3.
                CanbusFactory.sendParam(125, new int[] { bytes[offset + 3] >> 6 & 0x1 });
                CanbusFactory.sendParam(126, bytes[offset + 3] >> 7 & 0x1);
                CanbusFactory.sendParam(119, value2 >> 7 & 0x1);
                // Three-bit field: bits 4..6 of value2 give 0..7. Bits 3..5 and 0..2 of value3
                // give 127 and 128 the same way.
                CanbusFactory.sendParam(120, value2 >> 4 & 0x7);
                CanbusFactory.sendParam(117, value2 >> 3 & 0x1);
                CanbusFactory.sendParam(116, value2 >> 2 & 0x1);
                CanbusFactory.sendParam(121, value2 >> 1 & 0x1);
                CanbusFactory.sendParam(115, value2 >> 0 & 0x1);
                CanbusFactory.sendParam(118, value3 >> 7 & 0x1);
                CanbusFactory.sendParam(127, value3 >> 3 & 0x7);
                CanbusFactory.sendParam(128, value3 >> 0 & 0x7);
                // Bit 6 of value3 goes straight to widget slot 123 by broadcast instead of through
                // sendParam.
                ModuleCallback.broadcast(CanBusState.widgetSlots, 123, new int[] { value3 >> 6 & 0x1 });
                CanbusFactory.sendParam(124, value4 >> 0 & 0x1);
                CanbusFactory.sendParam(122, value4 >> 1 & 0x1);
                CanbusFactory.sendParam(129, value4 >> 2 & 0x1);
                CanbusFactory.sendParam(130, value4 >> 3 & 0x1);
                CanbusFactory.sendParam(131, value4 >> 5 & 0x1);
                CanbusFactory.sendParam(132, value4 >> 6 & 0x1);
                return;
            }
            case 48:
                // Text runs from offset + 2 to the end of the frame, length - 2 bytes, and new
                // String decodes it with the platform default charset. Type 64 below is handled
                // the same way.
                CanbusFactory.setDisplayName(new String(bytes, offset + 2, length - 2));
                return;
            case 33: {
                // All five bytes are masked to 0..255 here, unlike the unmasked reads in type 36.
                final int value5 = bytes[offset + 2] & 0xFF;
                final int value6 = bytes[offset + 3] & 0xFF;
                final int value7 = bytes[offset + 4] & 0xFF;
                final int value8 = bytes[offset + 5] & 0xFF;
                final int value9 = bytes[offset + 6] & 0xFF;
                // Each flag becomes 0 or 1. Parameter 16 reads mask 0x10 even though it is sent
                // after 13 and 14.
                CanbusFactory.sendParam(10, (value5 & 0x80) != 0x0 ? 1 : 0);
                CanbusFactory.sendParam(11, (value5 & 0x40) != 0x0 ? 1 : 0);
                CanbusFactory.sendParam(12, (value5 & 0x20) != 0x0 ? 1 : 0);
                CanbusFactory.sendParam(13, (value5 & 0x8) != 0x0 ? 1 : 0);
                CanbusFactory.sendParam(14, (value5 & 0x4) != 0x0 ? 1 : 0);
                CanbusFactory.sendParam(16, (value5 & 0x10) != 0x0 ? 1 : 0);
                CanbusFactory.sendParam(65, (value5 & 0x2) != 0x0 ? 1 : 0);
                CanbusFactory.sendParam(18, (value6 & 0x80) != 0x0 ? 1 : 0);
                CanbusFactory.sendParam(19, (value6 & 0x40) != 0x0 ? 1 : 0);
                CanbusFactory.sendParam(20, (value6 & 0x20) != 0x0 ? 1 : 0);
                // Low nibble of value6, 0..15.
                CanbusFactory.sendParam(21, value6 & 0xF);
                int value10;
                int value11;
                // When the system property is true, the two temperature bytes swap, so parameter
                // 27 takes offset + 5 and parameter 28 takes offset + 4. The default false keeps
                // 27 on offset + 4.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    value10 = (bytes[offset + 5] & 0xFF);
                    value11 = (bytes[offset + 4] & 0xFF);
                }
                else {
                    value10 = value7;
                    value11 = value8;
                }
                // Bit 6 of value9 picks the conversion for both temperatures. The same bit is sent
                // as parameter 37 and selects the outside-temperature formula below.
                final int n = value9 >> 6 & 0x1;
                // Raw 0 maps to the fixed code 1048576, and raw 127 or 255 to 1048577. Any other
                // value outside 31..59 sends nothing for parameter 27.
                switch (value10) {
                    default: {
                        if (value10 >= 31 && value10 <= 59) {
                            if (n != 0) {
                                // With the bit set, integer division applies: raw 40 gives 40*9/10
                                // + 32 = 68, and raw 31 gives 27 + 32 = 59.
                                CanbusFactory.sendParam(27, value10 * 9 / 10 + 32);
                            }
                            else {
                                // With the bit clear, the raw value is multiplied by 5: raw 40
                                // gives 200 and raw 59 gives 295.
                                CanbusFactory.sendParam(27, value10 * 5);
                            }
                            break;
                        }
                        break;
                    }
                    case 0: {
                        CanbusFactory.sendParam(27, 1048576);
                        break;
                    }
                    case 255:
                    case 127: {
                        CanbusFactory.sendParam(27, 1048577);
                        break;
                    }
                }
                // Same rules as the first temperature, applied to the second byte and sent as
                // parameter 28.
                switch (value11) {
                    default: {
                        if (value11 >= 31 && value11 <= 59) {
                            if (n != 0) {
                                CanbusFactory.sendParam(28, value11 * 9 / 10 + 32);
                            }
                            else {
                                CanbusFactory.sendParam(28, value11 * 5);
                            }
                            break;
                        }
                        break;
                    }
                    case 0: {
                        CanbusFactory.sendParam(28, 1048576);
                        break;
                    }
                    case 255:
                    case 127: {
                        CanbusFactory.sendParam(28, 1048577);
                        break;
                    }
                }
                CanbusFactory.sendParam(53, (value9 & 0x4) != 0x0 ? 1 : 0);
                CanbusFactory.sendParam(37, new int[] { (value9 & 0x40) != 0x0 ? 1 : 0 });
                // Outside temperature comes from offset + 7 and is sent only while
                // CanBusState.isEnabled(). Bit 7 marks a two's-complement negative, so 256 -
                // value12 is its magnitude.
                if (CanBusState.isEnabled()) {
                    final int value12 = bytes[offset + 7] & 0xFF;
                    final boolean b = (value12 & 0x80) != 0x0;
                    if ((value9 & 0x40) != 0x0) {
                        // With bit 6 of value9 set, the base is 1320, the step is 18, and
                        // 0x10000000 is OR'd in. Raw 10 gives 1500, and raw 250 (that is, -6)
                        // gives 1320 - 108 = 1212. The return here and the break below both leave
                        // parseFrame.
                        AirControl.setOutsideTemp((b ? 1320 - (256 - value12) * 18 : (value12 & 0xFF) * 18 + 1320) | 0x10000000);
                        return;
                    }
                    // Otherwise the base is 1000 and the step 10, with no flag bit: raw 10 gives
                    // 1100, and raw 250 gives 940.
                    AirControl.setOutsideTemp(b ? (1000 - (256 - value12) * 10) : (1000 + (value12 & 0xFF) * 10));
                }
                break;
            }
            case 34:
                if (CanBusState.isEnabled()) {
                    // Front sensors are converted with toLevel on every enabled frame, with no
                    // change check and no lock, unlike type 35.
                    AirControl.setFrontRadar1(toLevel(bytes[offset + 2] & 0xFF));
                    AirControl.setFrontRadar2(toLevel(bytes[offset + 3] & 0xFF));
                    AirControl.setFrontRadar3(toLevel(bytes[offset + 4] & 0xFF));
                    AirControl.setFrontRadar4(toLevel(bytes[offset + 5] & 0xFF));
                }
                return;
            case 35:
                if (CanBusState.isEnabled()) {
                    final int radar1 = bytes[offset + 2] & 0xFF;
                    final int radar2 = bytes[offset + 3] & 0xFF;
                    final int radar3 = bytes[offset + 4] & 0xFF;
                    final int radar4 = bytes[offset + 5] & 0xFF;
                    // The show/hide step runs only when at least one of the four readings differs
                    // from the cached CommandPackets values and SourceState.radarLock is 0.
                    if ((CommandPackets.radar1 != radar1 || CommandPackets.radar2 != radar2
                            || CommandPackets.radar3 != radar3 || CommandPackets.radar4 != radar4)
                            && SourceState.radarLock == 0) {
                        // All four zero counts as cleared. It is logged, and when
                        // SourceState.radar is 1, radarState becomes 2 and radarTask is posted.
                        // Any nonzero reading calls showRadar(1) instead.
                        if (radar1 == 0 && radar2 == 0 && radar3 == 0 && radar4 == 0) {
                            SystemServices.logger().log(LogType.CANBUS, "DataMain.sRadar  = " + SourceState.radar);
                            if (SourceState.radar == 1) {
                                CommandPackets.radarState = 2;
                                CanbusKeys.post(CommandPackets.radarTask);
                            }
                        }
                        else {
                            AirControl.showRadar(1);
                        }
                    }
                    // The cache is updated even when the lock blocked the show/hide step. A change
                    // that arrives while locked is therefore not acted on later if the same
                    // readings repeat after unlocking.
                    CommandPackets.radar1 = radar1;
                    CommandPackets.radar2 = radar2;
                    CommandPackets.radar3 = radar3;
                    CommandPackets.radar4 = radar4;
                    // Rear levels are set from the same four bytes on every enabled frame, changed
                    // or not.
                    AirControl.setRearRadar1(toLevel(bytes[offset + 2] & 0xFF));
                    AirControl.setRearRadar2(toLevel(bytes[offset + 3] & 0xFF));
                    AirControl.setRearRadar3(toLevel(bytes[offset + 4] & 0xFF));
                    AirControl.setRearRadar4(toLevel(bytes[offset + 5] & 0xFF));
                }
                return;
            case 104:
                // Little-endian 16-bit value with the low byte at offset + 2 and the high byte at
                // + 3: 0x34, 0x12 gives 0x1234 = 4660. Masking the shifted high byte with 0xFF00
                // drops its sign extension.
                CanbusFactory.sendParam(114, (bytes[offset + 2] & 0xFF) + ((bytes[offset + 3] << 8 & 0xFF00)));
                return;
            case 106:
                // Same little-endian decoding as type 104, sent as parameter 113.
                CanbusFactory.sendParam(113, (0xFF & bytes[offset + 2]) + ((bytes[offset + 3] << 8 & 0xFF00)));
                return;
            case 80: {
                // Copies six payload bytes as signed ints, so a byte 0xFF arrives as -1 at widget
                // slot 105.
                final int[] array = new int[6];
                for (int i = 0; i < array.length; ++i) {
                    array[i] = bytes[offset + 2 + i];
                }
                ModuleCallback.broadcast(CanBusState.widgetSlots, 105, array);
                return;
            }
            case 82: {
                // Total seconds from three bytes: 1, 2, 3 gives (1*60 + 2)*60 + 3 = 3723.
                CanbusFactory.sendParam(101, ((((bytes[offset + 2] & 0xFF) * 60 + bytes[offset + 3]) * 60) + bytes[offset + 4]));
                return;
            }
            case 83: {
                // Minutes at offset + 3 and seconds at + 4 give seconds: 2 and 30 gives 150. Byte
                // offset + 2 is not read for this type.
                CanbusFactory.sendParam(106, bytes[offset + 3] * 60 + bytes[offset + 4]);
                return;
            }
            case 81: {
                // Widget slot 99 gets bytes + 2, + 4 and + 5, while parameter 100 below gets + 2,
                // + 3 and + 4 together with the text.
                ModuleCallback.broadcast(CanBusState.widgetSlots, 99, new int[] { bytes[offset + 2] & 0xFF, bytes[offset + 4] & 0xFF, bytes[offset + 5] & 0xFF });
                try {
                    final StringBuilder sb = new StringBuilder();
                    // Text from offset + 6 is read as UTF-16 big-endian, two bytes per char: 0x00
                    // 0x41 gives 'A'. The loop stops at offset + length - 1, so a trailing odd
                    // byte is left out.
                    for (int j = offset + 6; j < offset + length - 1; j += 2) {
                        sb.append((char)((bytes[j] << 8 & 0xFF00) | (bytes[j + 1] & 0xFF)));
                    }
                    CanbusFactory.sendIntArrayString(100, new int[] { bytes[offset + 2] & 0xFF, bytes[offset + 3] & 0xFF, bytes[offset + 4] & 0xFF }, sb.toString());
                    return;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }
            case 39:
                CanbusFactory.sendParam(133, bytes[offset + 2] & 0xFF);
                return;
            case 32: {
                // n2 is the key-state byte and stays signed. Single-press cases test n2 == 1,
                // while repeat cases use n2 & 0xFF as a count.
                final int n2 = bytes[offset + 3];
                // The switch uses the key code as a signed byte, so codes 0xF0..0xF3 appear as
                // -16..-13.
                switch (bytes[offset + 2]) {
                    case 82: {
                        // Acts on press only (n2 == 1) and only while CanBusState.isEnabled().
                        // Apps 12 and 13 get an MCU frame instead of a key event; any other app
                        // gets a key chosen by ModeState.state.
                        if (CanBusState.isEnabled() && n2 == 1) {
                            int appId = SourceState.currentAppId;
                            if (appId != 12 && appId != 13) {
                                // State 4 selects key 18 in place of key 3. Each key is sent down
                                // (0), then up (1).
                                if (ModeState.state != 4) {
                                    CanbusKeys.sendKey(3, 0);
                                    CanbusKeys.sendKey(3, 1);
                                }
                                else {
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                }
                            }
                            else {
                                // Codes 82 and 83 send identical arguments here, so while app 12
                                // or 13 is current both codes produce the same frame.
                                SerialDeviceSetup.sendMcuData(227, 198, 2, 161, 9);
                            }
                        }
                        return;
                    }
                    case 83: {
                        if (CanBusState.isEnabled() && n2 == 1) {
                            int appId = SourceState.currentAppId;
                            if (appId != 12 && appId != 13) {
                                int phoneState = ModeState.state;
                                // States 3, 4 and 5 select key 26 in place of key 4. The key-map
                                // path below checks only states 3 and 5 for its code-3 case.
                                if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                                    CanbusKeys.sendKey(4, 0);
                                    CanbusKeys.sendKey(4, 1);
                                }
                                else {
                                    CanbusKeys.sendKey(26, 0);
                                    CanbusKeys.sendKey(26, 1);
                                }
                            }
                            else {
                                SerialDeviceSetup.sendMcuData(227, 198, 2, 161, 9);
                            }
                        }
                        return;
                    }
                    case -16:
                    case 66: {
                        // Sends key 7 down n2 & 0xFF times, then up once. n2 = 3 gives three downs
                        // and one up, and n2 = 0 gives only the up. No isEnabled or app check
                        // applies to these repeat codes.
                        for (int k = 0; k < (n2 & 0xFF); ++k) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        return;
                    }
                    case -15:
                    case 65: {
                        // Same repeat pattern with key 8.
                        for (int l = 0; l < (n2 & 0xFF); ++l) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        return;
                    }
                    case -14:
                    case 68: {
                        // Same repeat pattern with key 31.
                        for (int n3 = 0; n3 < (n2 & 0xFF); ++n3) {
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        return;
                    }
                    case -13:
                    case 67: {
                        // Same repeat pattern with key 30.
                        for (int n4 = 0; n4 < (n2 & 0xFF); ++n4) {
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        return;
                    }
                    case 14:
                    case 75: {
                        // Press only and enabled only. Outside apps 12 and 13, key 34 goes out as
                        // down then up; inside them, frame byte 10 is sent.
                        if (CanBusState.isEnabled() && n2 == 1) {
                            int appId = SourceState.currentAppId;
                            if (appId != 12 && appId != 13) {
                                CanbusKeys.sendKey(34, 0);
                                CanbusKeys.sendKey(34, 1);
                            }
                            else {
                                SerialDeviceSetup.sendMcuData(227, 198, 2, 161, 10);
                            }
                        }
                        return;
                    }
                    case 15:
                    case 76: {
                        // As the case above, with key 35 or frame byte 11.
                        if (CanBusState.isEnabled() && n2 == 1) {
                            int appId = SourceState.currentAppId;
                            if (appId != 12 && appId != 13) {
                                CanbusKeys.sendKey(35, 0);
                                CanbusKeys.sendKey(35, 1);
                            }
                            else {
                                SerialDeviceSetup.sendMcuData(227, 198, 2, 161, 11);
                            }
                        }
                        return;
                    }
                    case 16:
                    case 73: {
                        // As the case above, with key 32 or frame byte 25.
                        if (CanBusState.isEnabled() && n2 == 1) {
                            int appId = SourceState.currentAppId;
                            if (appId != 12 && appId != 13) {
                                CanbusKeys.sendKey(32, 0);
                                CanbusKeys.sendKey(32, 1);
                            }
                            else {
                                SerialDeviceSetup.sendMcuData(227, 198, 2, 161, 25);
                            }
                        }
                        return;
                    }
                    case 17:
                    case 74: {
                        // As the case above, with key 33 or frame byte 26.
                        if (CanBusState.isEnabled() && n2 == 1) {
                            int appId = SourceState.currentAppId;
                            if (appId != 12 && appId != 13) {
                                CanbusKeys.sendKey(33, 0);
                                CanbusKeys.sendKey(33, 1);
                            }
                            else {
                                SerialDeviceSetup.sendMcuData(227, 198, 2, 161, 26);
                            }
                        }
                        return;
                    }
                    case 18:
                    case 72: {
                        if (CanBusState.isEnabled() && n2 == 1) {
                            // Unlike the cases above, only app 12 takes the MCU path; app 13 gets
                            // key 29 like any other app.
                            if (SourceState.currentAppId == 12) {
                                SerialDeviceSetup.sendMcuData(227, 198, 2, 161, 12);
                            }
                            else {
                                CanbusKeys.sendKey(29, 0);
                                CanbusKeys.sendKey(29, 1);
                            }
                        }
                        return;
                    }
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41: {
                        if (n2 == 1) {
                            // Codes 32..41 become digits 0..9 for handleKey, so code 35 gives 3.
                            // Only n2 == 1 acts, and there is no isEnabled check.
                            this.handleKey((bytes[offset + 2] & 0xFF) - 32);
                            return;
                        }
                        return;
                    }
                    case 92: {
                        // These four keys are forwarded only while the top package is
                        // "com.valdetra.canbus".
                        if (n2 == 1 && AppUtils.getTopPackage().equals("com.valdetra.canbus")) {
                            // Codes 92..95 send third bytes 28..31 in order.
                            this.sendFrame(198, 161, 28);
                            return;
                        }
                        return;
                    }
                    case 93: {
                        if (n2 == 1 && AppUtils.getTopPackage().equals("com.valdetra.canbus")) {
                            this.sendFrame(198, 161, 29);
                            return;
                        }
                        return;
                    }
                    case 94: {
                        if (n2 == 1 && AppUtils.getTopPackage().equals("com.valdetra.canbus")) {
                            this.sendFrame(198, 161, 30);
                            return;
                        }
                        return;
                    }
                    case 95: {
                        if (n2 == 1 && AppUtils.getTopPackage().equals("com.valdetra.canbus")) {
                            this.sendFrame(198, 161, 31);
                            return;
                        }
                        return;
                    }
                    case 42: {
                        if (n2 == 1) {
                            int appId = SourceState.currentAppId;
                            // App 2 gets controller key 13 (14 for code 43), and apps 12 and 13
                            // get frame byte 23 (24). Any other app ignores the key.
                            if (appId == 2) {
                                ModeState.controller.pressKey(13);
                            }
                            else if (appId == 12 || appId == 13) {
                                this.sendFrame(198, 161, 23);
                            }
                        }
                        return;
                    }
                    case 43: {
                        if (n2 == 1) {
                            int appId = SourceState.currentAppId;
                            if (appId == 2) {
                                ModeState.controller.pressKey(14);
                            }
                            else if (appId == 12 || appId == 13) {
                                this.sendFrame(198, 161, 24);
                            }
                        }
                        return;
                    }
                    default: {
                        // Codes not handled above go through keyMap, and only while
                        // CanBusState.isEnabled().
                        if (CanBusState.isEnabled()) {
                            this.lastCommand = (bytes[offset + 2] & 0xFF);
                            // Find the key map entry for the received key code
                            int m = 0;
                            // Linear scan. When nothing matches, m ends equal to keyMap.length,
                            // which the press branch treats as no key.
                            while (m < this.keyMap.length) {
                                if (this.lastCommand == this.keyMap[m][0]) {
                                    // No row has code 0, so a release frame carrying code 0
                                    // matches nothing, and selectedIndex keeps the row set by the
                                    // press.
                                    if (this.lastCommand != 0) {
                                        this.selectedIndex = m;
                                    }
                                    break;
                                }
                                ++m;
                            }
                            // While CanBusState.lastSource is 196630, codes 3 and 4 bypass keyMap
                            // and act on press only. Code 3 gives key 26 in ModeState states 3 and
                            // 5, and key 4 otherwise.
                            if (CanBusState.lastSource == 196630 && this.lastCommand == 3) {
                                if ((n2 & 0xFF) == 0x1) {
                                    int phoneState = ModeState.state;
                                    if (phoneState != 3 && phoneState != 5) {
                                        CanbusKeys.sendKey(4, 0);
                                        CanbusKeys.sendKey(4, 1);
                                    }
                                    else {
                                        CanbusKeys.sendKey(26, 0);
                                        CanbusKeys.sendKey(26, 1);
                                    }
                                }
                            }
                            else if (CanBusState.lastSource == 196630 && this.lastCommand == 4) {
                                // Code 4 gives key 18 in state 4, and key 3 otherwise.
                                if ((n2 & 0xFF) == 0x1) {
                                    if (ModeState.state != 4) {
                                        CanbusKeys.sendKey(3, 0);
                                        CanbusKeys.sendKey(3, 1);
                                    }
                                    else {
                                        CanbusKeys.sendKey(18, 0);
                                        CanbusKeys.sendKey(18, 1);
                                    }
                                }
                            }
                            else {
                                // A press (1) sends only the down event for the matched row. A
                                // release (0) sends the up event for selectedIndex and then sets
                                // it to 255, the no-key marker. Other state values do nothing.
                                int pressed = n2 & 0xFF;
                                if (pressed == 1) {
                                    if (m < this.keyMap.length) {
                                        CanbusKeys.sendKey(this.keyMap[m][1], 0);
                                    }
                                }
                                else if (pressed == 0) {
                                    // Example: a press with code 50 stores row 24 and sends key 1
                                    // down. A release then sends key 1 up from row 24 and sets
                                    // selectedIndex to 255, so a further release with an unmapped
                                    // code sends nothing.
                                    int index = this.selectedIndex;
                                    if (index < this.keyMap.length && index != 255) {
                                        CanbusKeys.sendKey(this.keyMap[index][1], 1);
                                    }
                                    this.selectedIndex = 255;
                                }
                            }
                        }
                        return;
                    }
                }
            }
            case 64: {
                CanbusFactory.setDisplayName(new String(bytes, offset + 2, length - 2));
                return;
            }
            case 42: {
                // Each payload byte from offset + 2 to offset + 17 is one row of ledStates, with
                // row = byte position minus 2. Only the bits tested below are tracked, and row 0
                // starts at bit 1.
                final byte b2 = bytes[offset + 2];
                final int n6 = b2 >> 1 & 0x1;
                // A broadcast to slot 111 goes out only when a bit changes. The payload is {row,
                // bit} when the bit turns on and {row, -1} when it turns off. Example: row 0 going
                // 0x00 to 0x06 sends {0,1} and {0,2}, and going 0x06 to 0x02 then sends {0,-1}.
                if (this.ledStates[0][1] != n6) {
                    this.ledStates[0][1] = n6;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 0, (n6 != 0) ? 1 : -1 });
                }
                final int n7 = b2 >> 2 & 0x1;
                if (this.ledStates[0][2] != n7) {
                    this.ledStates[0][2] = n7;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 0, (n7 != 0) ? 2 : -1 });
                }
                final int n8 = b2 >> 3 & 0x1;
                if (this.ledStates[0][3] != n8) {
                    this.ledStates[0][3] = n8;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 0, (n8 != 0) ? 3 : -1 });
                }
                final int n9 = b2 >> 4 & 0x1;
                if (this.ledStates[0][4] != n9) {
                    this.ledStates[0][4] = n9;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 0, (n9 != 0) ? 4 : -1 });
                }
                final int n10 = b2 >> 5 & 0x1;
                if (this.ledStates[0][5] != n10) {
                    this.ledStates[0][5] = n10;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 0, (n10 != 0) ? 5 : -1 });
                }
                final int n11 = b2 >> 6 & 0x1;
                if (this.ledStates[0][6] != n11) {
                    this.ledStates[0][6] = n11;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 0, (n11 != 0) ? 6 : -1 });
                }
                final int n12 = b2 >> 7 & 0x1;
                if (this.ledStates[0][7] != n12) {
                    this.ledStates[0][7] = n12;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 0, (n12 != 0) ? 7 : -1 });
                }
                // Row 1 tracks bits 0..6 of offset + 3.
                final byte b3 = bytes[offset + 3];
                final int n13 = b3 & 0x1;
                if (this.ledStates[1][0] != n13) {
                    this.ledStates[1][0] = n13;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 1, (n13 != 0) ? 0 : -1 });
                }
                final int n14 = b3 >> 1 & 0x1;
                if (this.ledStates[1][1] != n14) {
                    this.ledStates[1][1] = n14;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 1, (n14 != 0) ? 1 : -1 });
                }
                final int n15 = b3 >> 2 & 0x1;
                if (this.ledStates[1][2] != n15) {
                    this.ledStates[1][2] = n15;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 1, (n15 != 0) ? 2 : -1 });
                }
                final int n16 = b3 >> 3 & 0x1;
                if (this.ledStates[1][3] != n16) {
                    this.ledStates[1][3] = n16;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 1, (n16 != 0) ? 3 : -1 });
                }
                final int n17 = b3 >> 4 & 0x1;
                if (this.ledStates[1][4] != n17) {
                    this.ledStates[1][4] = n17;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 1, (n17 != 0) ? 4 : -1 });
                }
                final int n18 = b3 >> 5 & 0x1;
                if (this.ledStates[1][5] != n18) {
                    this.ledStates[1][5] = n18;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 1, (n18 != 0) ? 5 : -1 });
                }
                final int n19 = b3 >> 6 & 0x1;
                if (this.ledStates[1][6] != n19) {
                    this.ledStates[1][6] = n19;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 1, (n19 != 0) ? 6 : -1 });
                }
                // Row 2 tracks bits 0..5 and bit 7 of offset + 4.
                final byte b4 = bytes[offset + 4];
                final int n21 = b4 & 0x1;
                if (this.ledStates[2][0] != n21) {
                    this.ledStates[2][0] = n21;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 2, (n21 != 0) ? 0 : -1 });
                }
                final int n22 = b4 >> 1 & 0x1;
                if (this.ledStates[2][1] != n22) {
                    this.ledStates[2][1] = n22;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 2, (n22 != 0) ? 1 : -1 });
                }
                final int n23 = b4 >> 2 & 0x1;
                if (this.ledStates[2][2] != n23) {
                    this.ledStates[2][2] = n23;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 2, (n23 != 0) ? 2 : -1 });
                }
                final int n24 = b4 >> 3 & 0x1;
                if (this.ledStates[2][3] != n24) {
                    this.ledStates[2][3] = n24;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 2, (n24 != 0) ? 3 : -1 });
                }
                final int n25 = b4 >> 4 & 0x1;
                if (this.ledStates[2][4] != n25) {
                    this.ledStates[2][4] = n25;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 2, (n25 != 0) ? 4 : -1 });
                }
                final int n26 = b4 >> 5 & 0x1;
                if (this.ledStates[2][5] != n26) {
                    this.ledStates[2][5] = n26;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 2, (n26 != 0) ? 5 : -1 });
                }
                final int n27 = b4 >> 7 & 0x1;
                if (this.ledStates[2][7] != n27) {
                    this.ledStates[2][7] = n27;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 2, (n27 != 0) ? 7 : -1 });
                }
                // Rows 3 through 8, from offset + 5 to + 10, track all eight bits each.
                final byte b5 = bytes[offset + 5];
                final int n28 = b5 & 0x1;
                if (this.ledStates[3][0] != n28) {
                    this.ledStates[3][0] = n28;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 3, (n28 != 0) ? 0 : -1 });
                }
                final int n29 = b5 >> 1 & 0x1;
                if (this.ledStates[3][1] != n29) {
                    this.ledStates[3][1] = n29;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 3, (n29 != 0) ? 1 : -1 });
                }
                final int n30 = b5 >> 2 & 0x1;
                if (this.ledStates[3][2] != n30) {
                    this.ledStates[3][2] = n30;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 3, (n30 != 0) ? 2 : -1 });
                }
                final int n31 = b5 >> 3 & 0x1;
                if (this.ledStates[3][3] != n31) {
                    this.ledStates[3][3] = n31;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 3, (n31 != 0) ? 3 : -1 });
                }
                final int n32 = b5 >> 4 & 0x1;
                if (this.ledStates[3][4] != n32) {
                    this.ledStates[3][4] = n32;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 3, (n32 != 0) ? 4 : -1 });
                }
                final int n33 = b5 >> 5 & 0x1;
                if (this.ledStates[3][5] != n33) {
                    this.ledStates[3][5] = n33;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 3, (n33 != 0) ? 5 : -1 });
                }
                final int n34 = b5 >> 6 & 0x1;
                if (this.ledStates[3][6] != n34) {
                    this.ledStates[3][6] = n34;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 3, (n34 != 0) ? 6 : -1 });
                }
                final int n35 = b5 >> 7 & 0x1;
                if (this.ledStates[3][7] != n35) {
                    this.ledStates[3][7] = n35;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 3, (n35 != 0) ? 7 : -1 });
                }
                final byte b6 = bytes[offset + 6];
                final int n36 = b6 & 0x1;
                if (this.ledStates[4][0] != n36) {
                    this.ledStates[4][0] = n36;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 4, (n36 != 0) ? 0 : -1 });
                }
                final int n37 = b6 >> 1 & 0x1;
                if (this.ledStates[4][1] != n37) {
                    this.ledStates[4][1] = n37;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 4, (n37 != 0) ? 1 : -1 });
                }
                final int n38 = b6 >> 2 & 0x1;
                if (this.ledStates[4][2] != n38) {
                    this.ledStates[4][2] = n38;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 4, (n38 != 0) ? 2 : -1 });
                }
                final int n39 = b6 >> 3 & 0x1;
                if (this.ledStates[4][3] != n39) {
                    this.ledStates[4][3] = n39;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 4, (n39 != 0) ? 3 : -1 });
                }
                final int n40 = b6 >> 4 & 0x1;
                if (this.ledStates[4][4] != n40) {
                    this.ledStates[4][4] = n40;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 4, (n40 != 0) ? 4 : -1 });
                }
                final int n41 = b6 >> 5 & 0x1;
                if (this.ledStates[4][5] != n41) {
                    this.ledStates[4][5] = n41;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 4, (n41 != 0) ? 5 : -1 });
                }
                final int n42 = b6 >> 6 & 0x1;
                if (this.ledStates[4][6] != n42) {
                    this.ledStates[4][6] = n42;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 4, (n42 != 0) ? 6 : -1 });
                }
                final int n43 = b6 >> 7 & 0x1;
                if (this.ledStates[4][7] != n43) {
                    this.ledStates[4][7] = n43;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 4, (n43 != 0) ? 7 : -1 });
                }
                final byte b7 = bytes[offset + 7];
                final int n44 = b7 & 0x1;
                if (this.ledStates[5][0] != n44) {
                    this.ledStates[5][0] = n44;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 5, (n44 != 0) ? 0 : -1 });
                }
                final int n45 = b7 >> 1 & 0x1;
                if (this.ledStates[5][1] != n45) {
                    this.ledStates[5][1] = n45;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 5, (n45 != 0) ? 1 : -1 });
                }
                final int n46 = b7 >> 2 & 0x1;
                if (this.ledStates[5][2] != n46) {
                    this.ledStates[5][2] = n46;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 5, (n46 != 0) ? 2 : -1 });
                }
                final int n47 = b7 >> 3 & 0x1;
                if (this.ledStates[5][3] != n47) {
                    this.ledStates[5][3] = n47;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 5, (n47 != 0) ? 3 : -1 });
                }
                final int n48 = b7 >> 4 & 0x1;
                if (this.ledStates[5][4] != n48) {
                    this.ledStates[5][4] = n48;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 5, (n48 != 0) ? 4 : -1 });
                }
                final int n49 = b7 >> 5 & 0x1;
                if (this.ledStates[5][5] != n49) {
                    this.ledStates[5][5] = n49;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 5, (n49 != 0) ? 5 : -1 });
                }
                final int n50 = b7 >> 6 & 0x1;
                if (this.ledStates[5][6] != n50) {
                    this.ledStates[5][6] = n50;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 5, (n50 != 0) ? 6 : -1 });
                }
                final int n51 = b7 >> 7 & 0x1;
                if (this.ledStates[5][7] != n51) {
                    this.ledStates[5][7] = n51;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 5, (n51 != 0) ? 7 : -1 });
                }
                final byte b8 = bytes[offset + 8];
                final int n52 = b8 & 0x1;
                if (this.ledStates[6][0] != n52) {
                    this.ledStates[6][0] = n52;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 6, (n52 != 0) ? 0 : -1 });
                }
                final int n53 = b8 >> 1 & 0x1;
                if (this.ledStates[6][1] != n53) {
                    this.ledStates[6][1] = n53;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 6, (n53 != 0) ? 1 : -1 });
                }
                final int n54 = b8 >> 2 & 0x1;
                if (this.ledStates[6][2] != n54) {
                    this.ledStates[6][2] = n54;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 6, (n54 != 0) ? 2 : -1 });
                }
                final int n55 = b8 >> 3 & 0x1;
                if (this.ledStates[6][3] != n55) {
                    this.ledStates[6][3] = n55;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 6, (n55 != 0) ? 3 : -1 });
                }
                final int n56 = b8 >> 4 & 0x1;
                if (this.ledStates[6][4] != n56) {
                    this.ledStates[6][4] = n56;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 6, (n56 != 0) ? 4 : -1 });
                }
                final int n57 = b8 >> 5 & 0x1;
                if (this.ledStates[6][5] != n57) {
                    this.ledStates[6][5] = n57;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 6, (n57 != 0) ? 5 : -1 });
                }
                final int n58 = b8 >> 6 & 0x1;
                if (this.ledStates[6][6] != n58) {
                    this.ledStates[6][6] = n58;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 6, (n58 != 0) ? 6 : -1 });
                }
                final int n59 = b8 >> 7 & 0x1;
                if (this.ledStates[6][7] != n59) {
                    this.ledStates[6][7] = n59;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 6, (n59 != 0) ? 7 : -1 });
                }
                final byte b9 = bytes[offset + 9];
                final int n60 = b9 & 0x1;
                if (this.ledStates[7][0] != n60) {
                    this.ledStates[7][0] = n60;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 7, (n60 != 0) ? 0 : -1 });
                }
                final int n61 = b9 >> 1 & 0x1;
                if (this.ledStates[7][1] != n61) {
                    this.ledStates[7][1] = n61;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 7, (n61 != 0) ? 1 : -1 });
                }
                final int n62 = b9 >> 2 & 0x1;
                if (this.ledStates[7][2] != n62) {
                    this.ledStates[7][2] = n62;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 7, (n62 != 0) ? 2 : -1 });
                }
                final int n63 = b9 >> 3 & 0x1;
                if (this.ledStates[7][3] != n63) {
                    this.ledStates[7][3] = n63;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 7, (n63 != 0) ? 3 : -1 });
                }
                final int n64 = b9 >> 4 & 0x1;
                if (this.ledStates[7][4] != n64) {
                    this.ledStates[7][4] = n64;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 7, (n64 != 0) ? 4 : -1 });
                }
                final int n65 = b9 >> 5 & 0x1;
                if (this.ledStates[7][5] != n65) {
                    this.ledStates[7][5] = n65;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 7, (n65 != 0) ? 5 : -1 });
                }
                final int n66 = b9 >> 6 & 0x1;
                if (this.ledStates[7][6] != n66) {
                    this.ledStates[7][6] = n66;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 7, (n66 != 0) ? 6 : -1 });
                }
                final int n67 = b9 >> 7 & 0x1;
                if (this.ledStates[7][7] != n67) {
                    this.ledStates[7][7] = n67;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 7, (n67 != 0) ? 7 : -1 });
                }
                final byte b10 = bytes[offset + 10];
                final int n68 = b10 & 0x1;
                if (this.ledStates[8][0] != n68) {
                    this.ledStates[8][0] = n68;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 8, (n68 != 0) ? 0 : -1 });
                }
                final int n69 = b10 >> 1 & 0x1;
                if (this.ledStates[8][1] != n69) {
                    this.ledStates[8][1] = n69;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 8, (n69 != 0) ? 1 : -1 });
                }
                final int n70 = b10 >> 2 & 0x1;
                if (this.ledStates[8][2] != n70) {
                    this.ledStates[8][2] = n70;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 8, (n70 != 0) ? 2 : -1 });
                }
                final int n71 = b10 >> 3 & 0x1;
                if (this.ledStates[8][3] != n71) {
                    this.ledStates[8][3] = n71;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 8, (n71 != 0) ? 3 : -1 });
                }
                final int n72 = b10 >> 4 & 0x1;
                if (this.ledStates[8][4] != n72) {
                    this.ledStates[8][4] = n72;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 8, (n72 != 0) ? 4 : -1 });
                }
                final int n73 = b10 >> 5 & 0x1;
                if (this.ledStates[8][5] != n73) {
                    this.ledStates[8][5] = n73;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 8, (n73 != 0) ? 5 : -1 });
                }
                final int n74 = b10 >> 6 & 0x1;
                if (this.ledStates[8][6] != n74) {
                    this.ledStates[8][6] = n74;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 8, (n74 != 0) ? 6 : -1 });
                }
                final int n75 = b10 >> 7 & 0x1;
                if (this.ledStates[8][7] != n75) {
                    this.ledStates[8][7] = n75;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 8, (n75 != 0) ? 7 : -1 });
                }
                // Row 9 tracks only bits 0..3 of offset + 11.
                final byte b11 = bytes[offset + 11];
                final int n76 = b11 & 0x1;
                if (this.ledStates[9][0] != n76) {
                    this.ledStates[9][0] = n76;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 9, (n76 != 0) ? 0 : -1 });
                }
                final int n77 = b11 >> 1 & 0x1;
                if (this.ledStates[9][1] != n77) {
                    this.ledStates[9][1] = n77;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 9, (n77 != 0) ? 1 : -1 });
                }
                final int n78 = b11 >> 2 & 0x1;
                if (this.ledStates[9][2] != n78) {
                    this.ledStates[9][2] = n78;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 9, (n78 != 0) ? 2 : -1 });
                }
                final int n79 = b11 >> 3 & 0x1;
                if (this.ledStates[9][3] != n79) {
                    this.ledStates[9][3] = n79;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 9, (n79 != 0) ? 3 : -1 });
                }
                // Rows 10 and 14 read only bit 0 of their byte, and rows 11 and 12 read bits 0 and
                // 1.
                final int n80 = bytes[offset + 12] & 0x1;
                if (this.ledStates[10][0] != n80) {
                    this.ledStates[10][0] = n80;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 10, (n80 != 0) ? 0 : -1 });
                }
                final byte b12 = bytes[offset + 13];
                final int n81 = b12 & 0x1;
                if (this.ledStates[11][0] != n81) {
                    this.ledStates[11][0] = n81;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 11, (n81 != 0) ? 0 : -1 });
                }
                final int n82 = b12 >> 1 & 0x1;
                if (this.ledStates[11][1] != n82) {
                    this.ledStates[11][1] = n82;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 11, (n82 != 0) ? 1 : -1 });
                }
                final byte b13 = bytes[offset + 14];
                final int n83 = b13 & 0x1;
                if (this.ledStates[12][0] != n83) {
                    this.ledStates[12][0] = n83;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 12, (n83 != 0) ? 0 : -1 });
                }
                final int n84 = b13 >> 1 & 0x1;
                if (this.ledStates[12][1] != n84) {
                    this.ledStates[12][1] = n84;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 12, (n84 != 0) ? 1 : -1 });
                }
                // Row 13 tracks bits 3, 6 and 7 of offset + 15, and row 15 tracks bits 5 and 7 of
                // offset + 17.
                final byte b14 = bytes[offset + 15];
                final int n85 = b14 >> 3 & 0x1;
                if (this.ledStates[13][3] != n85) {
                    this.ledStates[13][3] = n85;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 13, (n85 != 0) ? 3 : -1 });
                }
                final int n86 = b14 >> 6 & 0x1;
                if (this.ledStates[13][6] != n86) {
                    this.ledStates[13][6] = n86;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 13, (n86 != 0) ? 6 : -1 });
                }
                final int n87 = b14 >> 7 & 0x1;
                if (this.ledStates[13][7] != n87) {
                    this.ledStates[13][7] = n87;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 13, (n87 != 0) ? 7 : -1 });
                }
                final int n88 = bytes[offset + 16] & 0x1;
                if (this.ledStates[14][0] != n88) {
                    this.ledStates[14][0] = n88;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 14, (n88 != 0) ? 0 : -1 });
                }
                final byte b15 = bytes[offset + 17];
                final int n89 = b15 >> 5 & 0x1;
                if (this.ledStates[15][5] != n89) {
                    this.ledStates[15][5] = n89;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 15, (n89 != 0) ? 5 : -1 });
                }
                final int n90 = b15 >> 7 & 0x1;
                if (this.ledStates[15][7] != n90) {
                    this.ledStates[15][7] = n90;
                    ModuleCallback.broadcast(CanBusState.widgetSlots, 111, new int[] { 15, (n90 != 0) ? 7 : -1 });
                    // The return here and the break below both leave parseFrame, so the result is
                    // the same whether or not the last bit changed.
                    return;
                }
                break;
            }
            case 120: {
                // Three signed bytes go unmasked to parameters 107, 108 and 109.
                CanbusFactory.sendParam(107, bytes[offset + 2]);
                CanbusFactory.sendParam(108, bytes[offset + 3]);
                CanbusFactory.sendParam(109, bytes[offset + 4]);
                return;
            }
            case 121: {
                // Gated on the shared CanBusState.lastCommand, not this class's lastCommand; when
                // it is 0 the frame is dropped. Otherwise parameter 110 gets the signed byte, and
                // syncFocusState may open the sync activity.
                if (CanBusState.lastCommand != 0) {
                    CanbusFactory.sendParam(110, new int[] { bytes[offset + 2] });
                    this.syncFocusState(bytes[offset + 2]);
                    return;
                }
                return;
            }
            case 40: {
                // Only sub-type 1 is handled; parameter 104 then gets offset + 3 as 0..255.
                if (bytes[offset + 2] == 0x1) {
                    CanbusFactory.sendParam(104, bytes[offset + 3] & 0xFF);
                    return;
                }
                return;
            }
        }
    }

    //--- Event Handling ---

    public final int toLevel(int i) {
        // Zero maps to 15. Other values are divided by 3 with truncation: 30 gives 10, 2 gives 0,
        // and 255 gives 85. The radar cases pass unsigned bytes, so the output is 0..85 or 15.
        if (i == 0) {
            return 15;
        }
        return i * 10 / 30;
    }

    public String getTopActivityName() {
        // Asks for at most two running tasks and reads the first. It returns null when the list is
        // null or empty, or when reading the top activity throws. Callers call equals on a
        // constant, so null counts as not on top.
        List<ActivityManager.RunningTaskInfo> list = SystemServices.getActivityManager().getRunningTasks(2);
        if (list == null || list.size() <= 0) {
            return null;
        }
        try {
            return list.get(0).topActivity.getClassName();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void handleKey(int key) {
        int state = SourceState.currentAppId;
        // Routing depends on the current app. Apps 8 and 9 pass the key to AirControl with
        // constants 37 and 8. App 4 selects track key - 1 when key > 0, so key 1 gives track 0.
        // App 1 selects preset key for 1..6. Any other app takes no action.
        if (state == 8 || state == 9) {
            AirControl.sendKeyEvent(37, state, 8, key);
        } else if (state == 4 && key > 0) {
            MediaState.player.selectTrack(key - 1);
        } else if (state == 1 && key > 0 && key < 7) {
            RadioCommands.selectPreset(key);
        } else if (state == 2) {
            // App 2 maps key k in 0..9 to controller key k + 2, so key 0 presses 2 and key 9
            // presses 11.
            switch (key) {
                case 0:
                    ModeState.controller.pressKey(2);
                    return;
                case 1:
                    ModeState.controller.pressKey(3);
                    return;
                case 2:
                    ModeState.controller.pressKey(4);
                    return;
                case 3:
                    ModeState.controller.pressKey(5);
                    return;
                case 4:
                    ModeState.controller.pressKey(6);
                    return;
                case 5:
                    ModeState.controller.pressKey(7);
                    return;
                case 6:
                    ModeState.controller.pressKey(8);
                    return;
                case 7:
                    ModeState.controller.pressKey(9);
                    return;
                case 8:
                    ModeState.controller.pressKey(10);
                    return;
                case 9:
                    ModeState.controller.pressKey(11);
                    return;
                default:
                    return;
            }
        } else if (state == 12 || state == 13) {
            // Apps 12 and 13 send frame byte k + 13, so key 0 sends 13 and key 9 sends 22. Keys
            // outside 0..9 send nothing.
            switch (key) {
                case 0:
                    sendFrame(198, 161, 13);
                    return;
                case 1:
                    sendFrame(198, 161, 14);
                    return;
                case 2:
                    sendFrame(198, 161, 15);
                    return;
                case 3:
                    sendFrame(198, 161, 16);
                    return;
                case 4:
                    sendFrame(198, 161, 17);
                    return;
                case 5:
                    sendFrame(198, 161, 18);
                    return;
                case 6:
                    sendFrame(198, 161, 19);
                    return;
                case 7:
                    sendFrame(198, 161, 20);
                    return;
                case 8:
                    sendFrame(198, 161, 21);
                    return;
                case 9:
                    sendFrame(198, 161, 22);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Values 1, 3 and 4 switch to app 12 if needed, then open the sync activity unless it is
     * already on top. Like focusSyncTask, this opens it if the top activity name is null.
     */
    public final void syncFocusState(byte b) {
        // Any other value, including the negative bytes that a frame can carry, does nothing.
        if (b == 1 || b == 3 || b == 4) {
            if (SourceState.currentAppId != 12) {
                SourceState.appHandler.switchTo(12);
            }
            if (!"com.valdetra.carinfo.focus.FocusSyncBtActi".equals(getTopActivityName())) {
                AppUtils.startActivityByIntent("com.valdetra.canbus.sync");
            }
        }
    }

    public final void sendFrame(int i, int i2, int i3) {
        // The first and third arguments are always 227 and 2. The three inputs are narrowed to
        // byte, so only their low 8 bits are kept; for example, 198 becomes (byte) -58, with bit
        // pattern 0xC6.
        SerialDeviceSetup.sendMcuData(227, (byte) i, 2, (byte) i2, (byte) i3);
    }
}
