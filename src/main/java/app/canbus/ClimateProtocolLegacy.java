/*
 * Decodes climate-bus frames for another panel layout and also runs a periodic exchange through
 * two Runnables. onInit registers pollTask with the event timer. Each poll either sends a fixed
 * command or, when AppContext.SourceState.state is 1, posts timeoutTask, which resends the source
 * state until retryCount runs out. parseFrame handles a display-name frame, the button frame
 * paired through modeTable and matchedIndex, and climate flags with a coded airflow byte. It also
 * handles front and rear levels, the steering angle, door bits and a 16-bit value. sendValues
 * forwards a two-value command for id 0 only.
 */
package app.canbus;

import app.App;
import bus.BusBuffer;
import bus.CanResult;

public class ClimateProtocolLegacy extends BaseModule {
    public int currentMode = 0;
    /**
     * Maps a button code to a key number and is searched linearly by the 0x20 frame. No row has
     * code 0.
     */
    public int[][] modeTable = {
        {0x01, 7},
        {0x02, 8},
        {0x03, 3},
        {0x04, 4},
        {0x05, 12},
        {0x06, 2},
        {0x07, 18},
        {0x08, 26},
        {0x09, 5},
        {0x0A, 6},
        {0x0B, 25}
    };
    /**
     * Row of the last matched code, or 255 after a release. It starts at 0.
     */
    public int matchedIndex;
    /**
     * A byte counter shared by both Runnables. pollTask resets it to 5, and so does timeoutTask
     * when the count reaches 0.
     */
    public byte retryCount = 5;
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // State 1 posts a retry and resets the counter; any other state sends the fixed
            // command starting 227, 192 instead.
            if (AppContext.SourceState.state == 1) {
                CanCommands.BusSender.post(getTimeoutTask(ClimateProtocolLegacy.this));
                retryCount = 5;
            } else {
                MessageSender.CommandSender.send(227, 192, 8, 0, 0, 0, 0, 0, 0, 0, 0);
            }
        }
    };
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // The counter is decremented before the test, so starting from 5 the runs see 4, 3, 2
            // and 1 and send the state each time. The run that reaches 0 sends nothing, removes
            // queued posts of itself and resets the counter to 5.
            if (--retryCount > 0) {
                MessageSender.CommandSender.send(227, 129, 1, AppContext.SourceState.state);
            } else {
                CanCommands.BusSender.removeCallbacks(getTimeoutTask(ClimateProtocolLegacy.this));
                retryCount = 5;
            }
        }
    };

    /**
     * Static accessor that gives both Runnables the same timeoutTask instance for post and
     * removeCallbacks.
     */
    public static Runnable getTimeoutTask(ClimateProtocolLegacy module) {
        return module.timeoutTask;
    }

    @Override
    public void onInit() {
        this.settings.startupMode = 0;
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT; a package name is set only in that
        // orientation.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        } else {
            this.settings.packageNames = null;
        }
        this.settings.airPanel = 1;
        this.settings.doorPanel = 0;
        this.settings.tirePanel = 0;
        this.settings.radarPanel = 0;
        this.settings.extraPanel = 1;
        AppContext.EventBus.timer.add(this.pollTask, 1);
    }

    @Override
    public void onRelease() {
        // Removing pollTask stops new timeoutTask posts, since pollTask is the only code here that
        // posts it.
        AppContext.EventBus.timer.remove(this.pollTask);
    }

    @Override
    public CanResult queryState(int stateId, int[] values, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int valueId, int[] values, float[] floats, String[] strings) {
        switch (valueId) {
            case 0:
                // Id 0 reads values[0] and values[1], so values needs at least two entries. Other
                // ids do nothing.
                MessageSender.CommandSender.send(227, 224, 2, values[0], values[1]);
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        switch (data[offset]) {
            // data[offset] is a signed byte, so frame type 0xFF arrives as -1. The name is the len
            // - 2 bytes from offset + 2, decoded in the default charset.
            case -1:
                CanbusFactory.setDisplayName(new String(data, offset + 2, len - 2));
                break;
            case 0x20:
                byte modeByte = data[offset + 2];
                byte actionByte = data[offset + 3];
                // Masking with 255 keeps codes above 0x7F positive for the table comparison.
                this.currentMode = modeByte & 255;
                int index = 0;
                while (true) {
                    if (index >= this.modeTable.length) {
                        break;
                    } else if (this.currentMode != this.modeTable[index][0]) {
                        index++;
                    } else {
                        if (this.currentMode != 0) {
                            this.matchedIndex = index;
                        }
                        break;
                    }
                }
                // Status 1 sends the found row's key with 0; status 0 sends the key at
                // matchedIndex with 1 and resets matchedIndex to 255. For example, code 0x0B with
                // status 1 matches row 10 and sends sendKey(25, 0).
                if ((actionByte & 255) == 1) {
                    if (index < this.modeTable.length) {
                        CanCommands.BusSender.sendKey(this.modeTable[index][1], 0);
                    }
                } else if ((actionByte & 255) == 0) {
                    if (this.matchedIndex < this.modeTable.length && this.matchedIndex != 255) {
                        CanCommands.BusSender.sendKey(this.modeTable[this.matchedIndex][1], 1);
                    }
                    this.matchedIndex = 255;
                }
                break;
            case 0x21:
                int flags1 = data[offset + 2] & 255;
                int flags2 = data[offset + 3] & 255;
                int byte4 = data[offset + 4] & 255;
                int byte5 = data[offset + 5] & 255;
                // Bits 6 to 0 of byte 2 each go out as a 0/1 parameter; bit 7 is not read.
                CanbusFactory.sendParam(52, (flags1 >> 6) & 1);
                CanbusFactory.sendParam(54, (flags1 >> 5) & 1);
                CanbusFactory.sendParam(13, (flags1 >> 4) & 1);
                CanbusFactory.sendParam(11, (flags1 >> 3) & 1);
                CanbusFactory.sendParam(12, (flags1 >> 2) & 1);
                CanbusFactory.sendParam(65, (flags1 >> 1) & 1);
                CanbusFactory.sendParam(16, (flags1 >> 0) & 1);
                // Byte 3 goes out whole as parameter 21, 0 to 255.
                CanbusFactory.sendParam(21, flags2 & 255);
                // byte4 selects which of the three flags (18, 19, 20) are set
                int blowUp = 0;
                int blowBody = 0;
                int blowFoot = 0;
                // Byte 4 values map as follows: 0 sets body, 1 body and foot, 2 foot, 3 up, and 4
                // up and foot. Any other value leaves all three at 0.
                if (byte4 == 0 || byte4 == 1) {
                    blowBody = 1;
                }
                if (byte4 == 1 || byte4 == 2 || byte4 == 4) {
                    blowFoot = 1;
                }
                if (byte4 == 3 || byte4 == 4) {
                    blowUp = 1;
                }
                CanbusFactory.sendParam(18, blowUp);
                CanbusFactory.sendParam(19, blowBody);
                CanbusFactory.sendParam(20, blowFoot);
                // Only byte 5 feeds a temperature parameter (27) here. 0 becomes -2, 0xFF becomes
                // -3, and other values pass unchanged.
                if (byte5 == 0) {
                    CanbusFactory.sendParam(27, -2);
                    break;
                } else if (byte5 == 0xFF) {
                    CanbusFactory.sendParam(27, -3);
                    break;
                } else {
                    CanbusFactory.sendParam(27, byte5);
                    break;
                }
            case 0x22:
                // Rear levels go through CanCommands.CanbusState.toLevel rather than a local
                // scaling method.
                AppContext.AirControl.setRearLeft(CanCommands.CanbusState.toLevel(data[offset + 2] & 255));
                AppContext.AirControl.setRearLeftMid(CanCommands.CanbusState.toLevel(data[offset + 3] & 255));
                AppContext.AirControl.setRearRightMid(CanCommands.CanbusState.toLevel(data[offset + 4] & 255));
                AppContext.AirControl.setRearRight(CanCommands.CanbusState.toLevel(data[offset + 5] & 255));
                break;
            case 0x23:
                int leftOld = data[offset + 2] & 255;
                int leftNew = data[offset + 3] & 255;
                int rightOld = data[offset + 4] & 255;
                int rightNew = data[offset + 5] & 255;

                // All four zero hides the air display. A change from the shared stored values
                // while displayLock is 0 shows it, sets showCountdown to 4 and posts hideTask.
                if (leftOld == 0 && leftNew == 0 && rightOld == 0 && rightNew == 0) {
                    AppContext.AirControl.setShow(0);
                } else if ((CanCommands.CanbusState.lastFrontLeft != leftOld || CanCommands.CanbusState.lastFrontLeftMid != leftNew
                        || CanCommands.CanbusState.lastFrontRightMid != rightOld || CanCommands.CanbusState.lastFrontRight != rightNew)
                        && AppContext.SourceState.displayLock == 0) {
                    AppContext.AirControl.setShow(1);
                    CanCommands.CanbusState.showCountdown = 4;
                    CanCommands.BusSender.post(CanCommands.CanbusState.hideTask);
                }

                // Stored only after the comparison, so the next frame is compared against this
                // one.
                CanCommands.CanbusState.lastFrontLeft = leftOld;
                CanCommands.CanbusState.lastFrontLeftMid = leftNew;
                CanCommands.CanbusState.lastFrontRightMid = rightOld;
                CanCommands.CanbusState.lastFrontRight = rightNew;
                AppContext.AirControl.setFrontLeft(CanCommands.CanbusState.toLevel(data[offset + 2] & 255));
                AppContext.AirControl.setFrontLeftMid(CanCommands.CanbusState.toLevel(data[offset + 3] & 255));
                AppContext.AirControl.setFrontRightMid(CanCommands.CanbusState.toLevel(data[offset + 4] & 255));
                AppContext.AirControl.setFrontRight(CanCommands.CanbusState.toLevel(data[offset + 5] & 255));
                break;
            case 0x29:
                // Little-endian 16 bits, byte 3 high and byte 2 low; the 0xff00 mask drops byte
                // 3's sign extension. Bytes 0x00, 0x80 give 0x8000, which is sent as (0, 0, true)
                // instead of the raw bytes.
                int rawAngle = ((data[offset + 3] << 8) & 0xff00) | (data[offset + 2] & 255);
                if (rawAngle == 0x8000) {
                    CanbusFactory.sendSteerAngleSigned16(0, 0, true, 6580);
                    break;
                } else {
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 6580);
                    break;
                }
            case 0x3A:
                byte doorBits = data[offset + 2];
                // Bits 5 and 4 feed parameters 1 and 2, swapped when reverseFlag is nonzero. Bits
                // 3 to 0 feed parameters 3, 4, 5 and 0.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (doorBits >> 5) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 4) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doorBits >> 4) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 5) & 1);
                }
                CanbusFactory.sendParam(3, (doorBits >> 3) & 1);
                CanbusFactory.sendParam(4, (doorBits >> 2) & 1);
                CanbusFactory.sendParam(5, (doorBits >> 1) & 1);
                CanbusFactory.sendParam(0, (doorBits >> 0) & 1);
                break;
            case 0x50:
                // Big-endian here, byte 2 high and byte 3 low: 0x01, 0x2C gives 300.
                CanbusFactory.sendParam(1032, (((data[offset + 2] << 8) & 0xFF00) | (data[offset + 3] & 255)) & 65535);
                break;
        }
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int stateId, int mask) {
        // Ids 0 to 96 are answered, and the check keeps the slotValues index in range. mask is
        // unused.
        if (stateId >= 0 && stateId < 97) {
            ServiceHub.CanProtocol.sendState(buffer, stateId, CanBusState.slotValues[stateId]);
        }
    }
}
