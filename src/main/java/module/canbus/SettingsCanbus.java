/*
 * Decodes vehicle status frames from the CAN bus into parameters, key events, display values and
 * volume, and periodically sends two levels back to the MCU. The frame type is the first byte of
 * each frame, and several branches act only for three specific lastSource ids. When lockState is 2
 * and the bus is enabled, onInit creates delayed senders for channels 16 and 17 and registers
 * pollTask as a tick task. pollTask recomputes the levels through setRearLevel, sends them when
 * they change, and resends both every tenth tick. Levels and senders are static, so every instance
 * shares them.
 */
package module.canbus;

import android.os.SystemProperties;

import canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.settings.MainControl;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import mode.ModeState;
import protocol.SerialDeviceSetup;
import app.sound.EqState;
import app.sound.SoundManager;
import app.util.HexFormatter;
import app.util.IntClamp;
import app.util.KeepAliveHandler;
import app.util.ModuleCallbackList;
import app.util.SparseObjectArray;

public class SettingsCanbus extends BaseModule {
    /**
     * Levels computed by setRearLevel. The last* copies hold what pollTask last sent and start at
     * 0.
     */
    public static int fanLevel;
    public static int lastFanLevel;
    /**
     * Raw code of the most recent key frame; lastKeyIndex is the keyMap row of the last matched
     * non-zero code.
     */
    public int lastKey = 0;
    public int lastKeyIndex;
    public static int lastTempLevel;
    /**
     * pollTicks drives the tick skip in pollTask, and tickCounter drives the resend every tenth
     * tick.
     */
    public int pollTicks = 0;
    public static int tempLevel;
    public int tickCounter;

    @Override
    public void onInit() {
        // Defaults are applied before the lockState switch; case 3 leaves tempEnabled untouched.
        this.settings.packageNames = null;
        this.settings.stepMin = 1;
        this.settings.stepMax = 1;
        this.settings.singleZone = 0;
        this.settings.dualMode = 0;
        switch (CanBusState.lockState) {
            case 2:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.tempEnabled = 1;
                if (CanBusState.isEnabled()) {
                    // The senders must exist before pollTask can send anything.
                    init();
                    CanbusKeys.addTickTask(this.pollTask);
                    break;
                }
                break;
            case 3:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                break;
            default:
                this.settings.tempEnabled = 0;
                break;
        }
    }

    @Override
    public ModuleData queryState(int queryType, int[] args, float[] floatArgs, String[] strings) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request callback, int commandId, int accessMask) {
        // Ids 0 to 101 index CanBusState.slotValues; any other id is ignored.
        if (commandId >= 0 && commandId < 102) {
            ModuleCallbackList.sendInts(callback, commandId, CanBusState.slotValues[commandId]);
        }
    }

    @Override
    public void sendValues(int range, int[] ints, float[] floats, String[] strings) {
        // Needs range 1 and ints that pass hasLength(ints, 2); ints[0] and ints[1] become the last
        // two values of the MCU frame.
        if (range == 1 && hasLength(ints, 2)) {
            SerialDeviceSetup.sendMcuData(227, 130, 2, ints[0], ints[1]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int index, int length) {
        // Here the frame type is the first byte, whereas ClimateCanbus reads the second.
        switch (data[index]) {
            case 1:
                if (CanBusState.isEnabled()) {
                    int sourceId = CanBusState.lastSource;
                    // Key frames count only for these three source ids.
                    if (sourceId == 196802 || sourceId == 65730 || sourceId == 262338) {
                        byte keyByte = data[index + 2];
                        byte stateByte = data[index + 3];
                        // Example: key byte 3 matches keyMap[2] = {3, 2}. With a non-zero state
                        // byte, key 2 goes out with 0; the following zero-state frame sends
                        // keyMap[lastKeyIndex][1] = 2 with 1.
                        this.lastKey = keyByte & 255;
                        int keyIdx = 0;
                        int[][] keyTable = this.keyMap;
                        while (keyIdx < keyTable.length) {
                            if (this.lastKey == keyTable[keyIdx][0]) {
                                if (this.lastKey != 0) {
                                    this.lastKeyIndex = keyIdx;
                                }
                                break;
                            }
                            keyIdx++;
                        }
                        if ((stateByte & 255) != 0) {
                            if (keyIdx < keyTable.length) {
                                CanbusKeys.sendKey(keyTable[keyIdx][1], 0);
                                return;
                            }
                            return;
                        } else if (keyIdx <= keyTable.length) {
                            CanbusKeys.sendKey(keyTable[this.lastKeyIndex][1], 1);
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                }
                return;
            case 2: {
                int keyPos = index + 2;
                byte statusByte = data[keyPos];
                // doorOrder decides whether bit 7 feeds parameter 1 or 2, with bit 6 feeding the
                // other. Masking with & 1 keeps the shifts correct for negative bytes: 0xC0 reads
                // as -64, yet bits 7 and 6 both yield 1.
                if (CanBusState.doorOrder == 0) {
                    CanbusFactory.sendParam(1, (statusByte >> 7) & 1);
                    CanbusFactory.sendParam(2, (statusByte >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (statusByte >> 7) & 1);
                    CanbusFactory.sendParam(1, (statusByte >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (statusByte >> 5) & 1);
                CanbusFactory.sendParam(4, (statusByte >> 4) & 1);
                CanbusFactory.sendParam(5, (statusByte >> 3) & 1);
                CanbusFactory.sendParam(0, (statusByte >> 2) & 1);
                if (CanBusState.isEnabled()) {
                    // The same status byte is then read as a key code, with the state byte at
                    // index + 3, following the rules of case 1.
                    byte stateByte = data[index + 3];
                    this.lastKey = data[keyPos] & 255;
                    int keyIdx = 0;
                    int[][] keyTable = this.keyMap;
                    while (keyIdx < keyTable.length) {
                        if (this.lastKey == keyTable[keyIdx][0]) {
                            if (this.lastKey != 0) {
                                this.lastKeyIndex = keyIdx;
                            }
                            break;
                        }
                        keyIdx++;
                    }
                    if ((stateByte & 255) != 0) {
                        if (keyIdx < keyTable.length) {
                            CanbusKeys.sendKey(keyTable[keyIdx][1], 0);
                        }
                    } else if (keyIdx <= keyTable.length) {
                        CanbusKeys.sendKey(keyTable[this.lastKeyIndex][1], 1);
                    }
                }
                return;
            }
            case 3: {
                // Bits of byte index + 2 go to parameters 10 to 16, and bits of index + 3 go to
                // parameters 18 to 21 and 77. Bits 4 and 1 of index + 2 are not sent.
                byte carStateByte2 = data[index + 2];
                byte carStateByte3 = data[index + 3];
                byte reverseBeep = data[index + 6];
                CanbusFactory.sendParam(10, (carStateByte2 >> 7) & 1);
                CanbusFactory.sendParam(11, (carStateByte2 >> 6) & 1);
                CanbusFactory.sendParam(12, (carStateByte2 >> 5) & 1);
                CanbusFactory.sendParam(13, (carStateByte2 >> 3) & 1);
                CanbusFactory.sendParam(14, (carStateByte2 >> 2) & 1);
                CanbusFactory.sendParam(16, carStateByte2 & 1);
                CanbusFactory.sendParam(18, (carStateByte3 >> 7) & 1);
                CanbusFactory.sendParam(19, (carStateByte3 >> 6) & 1);
                // The shift keeps the sign, but only bits 5 to 7 survive the masks: parameter 20
                // gets bit 5 alone, and parameter 77 gets all three bits.
                int modeBits = carStateByte3 >> 5;
                CanbusFactory.sendParams(20, new int[]{modeBits & 1});
                CanbusFactory.sendParam(77, modeBits & 7);
                // Low four bits of byte index + 3.
                CanbusFactory.sendParam(21, carStateByte3 & 15);
                byte reserveParam25 = data[index + 4];
                byte reserveParam26b = data[index + 5];
                // A boolean system property, false by default, swaps which byte feeds parameter 27
                // and which feeds parameter 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    reserveParam25 = data[index + 5];
                    reserveParam26b = data[index + 4];
                }
                // Byte -1 (0xFF) sends -3 and 0 sends -2; values 30 to 64 go out as they are, and
                // anything else sends -1. Bytes from 128 up are negative here, so 0x2A gives 42
                // while 0x90 gives -1.
                if (reserveParam25 != -1) {
                    if (reserveParam25 != 0) {
                        if (reserveParam25 >= 30 && reserveParam25 <= 64) {
                            CanbusFactory.sendParam(27, reserveParam25);
                        } else {
                            CanbusFactory.sendParam(27, -1);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -2);
                    }
                } else {
                    CanbusFactory.sendParam(27, -3);
                }
                if (reserveParam26b != -1) {
                    if (reserveParam26b != 0) {
                        if (reserveParam26b >= 30 && reserveParam26b <= 64) {
                            CanbusFactory.sendParam(28, reserveParam26b);
                        } else {
                            CanbusFactory.sendParam(28, -1);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -2);
                    }
                } else {
                    CanbusFactory.sendParam(28, -3);
                }
                // Bit 7 of byte index + 6.
                CanbusFactory.sendParam(65, (reverseBeep >> 7) & 1);
                return;
            }
            case 4:
                if (CanBusState.isEnabled()) {
                    // Bytes from index + 3 to index + 5 pass through
                    // CommandPackets.encodeCountdown before reaching MainControl.
                    MainControl.setFrontLeftValue(CommandPackets.encodeCountdown(data[index + 3] & 255));
                    MainControl.setFrontRightValue(CommandPackets.encodeCountdown(data[index + 4] & 255));
                    MainControl.setRearLeftValue(CommandPackets.encodeCountdown(data[index + 4] & 255));
                    MainControl.setRearRightValue(CommandPackets.encodeCountdown(data[index + 5] & 255));
                    return;
                }
                return;
            case 5:
                if (CanBusState.isEnabled()) {
                    int sourceId = CanBusState.lastSource;
                    if (sourceId != 196802 && sourceId != 65730 && sourceId != 262338) {
                        // The last argument is 4860 for the three listed source ids and 1600 for
                        // all others.
                        CanbusFactory.sendSteerAngleSigned16(data[index + 2], data[index + 3], true, 1600);
                        return;
                    }
                    CanbusFactory.sendSteerAngleSigned16(data[index + 2], data[index + 3], true, 4860);
                    return;
                }
                return;
            case 6:
                if (CanBusState.isEnabled()) {
                    int sourceId = CanBusState.lastSource;
                    // Frames from any other source are ignored.
                    if (sourceId != 196802 && sourceId != 65730 && sourceId != 262338) {
                        return;
                    }
                    // Reads eight consecutive bytes from index + 3, each through
                    // encodeSpeedSetting: the first four set the statuses and the next four the
                    // values.
                    MainControl.setFrontLeftStatus(CommandPackets.encodeSpeedSetting(data[index + 3] & 255));
                    MainControl.setFrontRightStatus(CommandPackets.encodeSpeedSetting(data[index + 4] & 255));
                    MainControl.setRearLeftStatus(CommandPackets.encodeSpeedSetting(data[index + 5] & 255));
                    MainControl.setRearRightStatus(CommandPackets.encodeSpeedSetting(data[index + 6] & 255));
                    MainControl.setFrontLeftValue(CommandPackets.encodeSpeedSetting(data[index + 7] & 255));
                    MainControl.setFrontRightValue(CommandPackets.encodeSpeedSetting(data[index + 8] & 255));
                    MainControl.setRearLeftValue(CommandPackets.encodeSpeedSetting(data[index + 9] & 255));
                    MainControl.setRearRightValue(CommandPackets.encodeSpeedSetting(data[index + 10] & 255));
                    return;
                }
                return;
            case 7: {
                // Bit 7 is dropped, so byte 0x8A gives volume 10. The value reaches the audio path
                // only while ModeState.modeId is 58.
                int volume = data[index + 2] & 127;
                CanbusFactory.sendParam(99, volume);
                if (ModeState.modeId == 58) {
                    SoundManager.applyVolumeToAudio(data[index + 2] & 127);
                    return;
                }
                return;
            }
            case 10:
                // Sent as a signed byte, so raw values from 128 up arrive negative.
                CanbusFactory.sendParam(101, data[index + 2]);
                return;
            case 11: {
                byte flagByte = data[index + 4];
                // Logs the frame through HexFormatter before publishing bit 7 of byte index + 4 as
                // parameter 100.
                HexFormatter.log(data, index, length);
                CanbusFactory.sendParam(100, (flagByte >> 7) & 1);
                return;
            }
            case 127:
                // Builds the display name from bytes index + 2 onward, in the default charset.
                CanbusFactory.setDisplayName(new String(data, index + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Only pollTask is removed; the static senders and levels remain.
        CanbusKeys.removeTickTask(this.pollTask);
    }

    public final void init() {
        // Channel 17 carries fanLevel and channel 16 carries tempLevel, each collapsed over 100
        // ms.
        pendingSenders.put(17, new SettingsDelayedSender(17, 100));
        pendingSenders.put(16, new SettingsDelayedSender(16, 100));
    }

    @Override
    public void setRearLevel(int[] levelSet) {
        if (CanBusState.isEnabled() && this.settings.tempEnabled == 1) {
            // fanLevel follows EqState.lineWidth and tempLevel follows EqState.jitterLimit, both
            // clamped to 0 to 16: 0 gives 3, 5 gives 7, and 16 gives 17.
            int[] levelMap = levelTable;
            int value = IntClamp.clamp(EqState.lineWidth, 0, 16);
            fanLevel = levelMap[value];
            int value2 = IntClamp.clamp(EqState.jitterLimit, 0, 16);
            tempLevel = levelMap[value2];
        }
    }

    public final void sendAllLevels() {
        sendFanLevel();
        sendTempLevel();
    }

    public final synchronized void sendTempLevel() {
        if (this.settings.tempEnabled == 0) {
            return;
        }
        dispatchToSender(16, tempLevel);
    }

    public final synchronized void sendFanLevel() {
        // Gated on tempEnabled, like sendTempLevel, so both levels stop while it is 0.
        if (this.settings.tempEnabled == 0) {
            return;
        }
        dispatchToSender(17, fanLevel);
    }

    public static void dispatchToSender(int channel, int value) {
        // Does nothing when init has not run, as with any lockState other than 2.
        SettingsDelayedSender sender = pendingSenders.get(channel);
        if (sender != null) {
            sender.schedule(value);
        }
    }

    // Keeps only the latest value per channel and sends it once after the delay.
    public static class SettingsDelayedSender implements Runnable {
        public final int channel;
        public final int delayMs;
        public int pendingValue;
        public boolean scheduled = false;

        public SettingsDelayedSender(int channel, int delayMs) {
            this.channel = channel;
            this.delayMs = delayMs;
        }

        /**
         * Later calls within the delay replace pendingValue, so only the newest value is sent.
         */
        public synchronized void schedule(int value) {
            this.pendingValue = value;
            if (!this.scheduled) {
                this.scheduled = true;
                KeepAliveHandler.getInstance().postDelayed(this, this.delayMs);
            }
        }

        @Override
        public synchronized void run() {
            SerialDeviceSetup.sendMcuData(227, 132, 2, this.channel, this.pendingValue);
            // Clearing scheduled after the send lets the next schedule call post again.
            this.scheduled = false;
        }
    }

    public Runnable pollTask = new Runnable() {
        @Override
        public final void run() {
            if (!CanBusState.isEnabled()) {
                return;
            }
            // The resend every tenth tick happens before the skip check, so it runs even on a tick
            // that is then skipped.
            tickCounter++;
            if (tickCounter == 10) {
                tickCounter = 0;
                sendAllLevels();
            }
            // With pollLimit at 100 this skip never happens; at 300, every third tick would return
            // here.
            if (pollLimit > 100) {
                pollTicks++;
                if (pollTicks == (pollLimit / 100)) {
                    pollTicks = 0;
                    return;
                }
            }
            if (settings.tempEnabled == 1) {
                setRearLevel(null);
                // Levels are sent on change as well as in the periodic resend. Every value in
                // levelTable is at least 3, while the last* copies start at 0, so the first pass
                // sends both.
                if (lastFanLevel != fanLevel) {
                    lastFanLevel = fanLevel;
                    sendFanLevel();
                }
                if (lastTempLevel != tempLevel) {
                    lastTempLevel = tempLevel;
                    sendTempLevel();
                }
            }
        }
    };

    /**
     * Each pair maps a raw key code to the key passed to CanbusKeys.sendKey.
     */
    public int[][] keyMap = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 2}, new int[]{4, 12}, new int[]{5, 4}, new int[]{6, 3}, new int[]{7, 18}, new int[]{8, 26}};

    public int pollLimit = 100;

    /**
     * Holds 17 entries for indices 0 to 16, with values from 3 to 17.
     */
    public static final int[] levelTable = new int[]{3, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 17};

    /**
     * Keyed by channel, shared by all instances, and filled only by init.
     */
    public static final SparseObjectArray<SettingsDelayedSender> pendingSenders = new SparseObjectArray<>();
}
