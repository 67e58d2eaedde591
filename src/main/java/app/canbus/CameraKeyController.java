/*
 * Converts frames from a vehicle bus into head-unit actions and sends control messages back
 * through CommandSender.sendMcuData. parseFrame switches on the first byte of each frame: key
 * frames become key events through keyMap, climate frames update ClimateState, and status bytes
 * become numbered parameters. onInit attaches refreshTask, cameraCheckTask and pollTask to their
 * event sources and posts enableTask for certain lockState values. onRelease detaches and cancels
 * those same tasks, so the two methods must be changed together. pollTask and countdownTask share
 * the countdown field: pollTask resets it and starts the countdown, and countdownTask steps it
 * down on each run.
 */
package app.canbus;

import android.os.SystemProperties;

import bus.BusSender;
import bus.CanbusState;
import mcu.CommandSender;
import model.BusBuffer;
import model.CanResult;
import sensor.SensorEvents;
import state.ClimateState;
import state.EventBus;
import state.SourceState;
import util.AppUtils;
import util.ProtocolEncoder;

public class CameraKeyController extends BaseModule {
    /**
     * Shared step counter. pollTask sets it to 8, and each countdownTask run decrements it before
     * acting, so the runs see 7 down to 1 and then 0, which stops the sequence.
     */
    public byte countdown = 8;
    /**
     * Key code from byte start+2 of the latest frame with id 32, masked to the range 0..255.
     */
    public int lastCode = 0;
    /**
     * Row of keyMap found for the last matching key frame, so a later release frame (count 0) can
     * release the same target key. 255 marks that no release is pending; it is larger than the 49
     * rows, so the bounds check skips it.
     */
    public int matchedIndex;
    // Pairs of {incoming key code, key sent to BusSender}
    public int[][] keyMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 12}, new int[]{7, 2}, new int[]{8, 13}, new int[]{9, 18}, new int[]{10, 26}, new int[]{18, 16}, new int[]{19, 12}, new int[]{20, 25}, new int[]{21, 6}, new int[]{22, 16}, new int[]{27, 0}, new int[]{32, 49}, new int[]{33, 40}, new int[]{34, 41}, new int[]{35, 42}, new int[]{36, 43}, new int[]{37, 44}, new int[]{38, 45}, new int[]{39, 46}, new int[]{40, 47}, new int[]{41, 48}, new int[]{49, 5}, new int[]{50, 1}, new int[]{51, 5}, new int[]{52, 1}, new int[]{53, 58}, new int[]{54, 18}, new int[]{55, 62}, new int[]{56, 6}, new int[]{57, 24}, new int[]{58, 54}, new int[]{59, 0}, new int[]{60, 67}, new int[]{61, 68}, new int[]{62, 21}, new int[]{63, 25}, new int[]{64, 38}, new int[]{65, 8}, new int[]{66, 7}, new int[]{67, 30}, new int[]{68, 31}, new int[]{69, 6}, new int[]{70, 5}, new int[]{71, 2}, new int[]{72, 16}};

    @Override // app.canbus.BaseModule
    public int[] getTypes() {
        return new int[]{8, 8};
    }

    /**
     * Fires on each EventBus.pollChannel event. It restarts the countdown by posting countdownTask
     * and putting countdown back to 8. For lockState values in the three groups it also sends the
     * trailing-zero message at once.
     */
    public Runnable pollTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            BusSender.post(CameraKeyController.this.countdownTask);
            CameraKeyController.this.countdown = (byte) 8;
            // These are the same three lockState groups that countdownTask tests. The values 0, 2,
            // 4, 6, 8 and anything above 18 fall outside every group.
            boolean is501 = CanBusState.lockState == 1 || CanBusState.lockState == 3 || CanBusState.lockState == 5 || CanBusState.lockState == 7;
            boolean is502 = CanBusState.lockState == 14 || CanBusState.lockState == 15 || CanBusState.lockState == 16 || CanBusState.lockState == 17 || CanBusState.lockState == 18;
            boolean is503 = CanBusState.lockState == 9 || CanBusState.lockState == 10 || CanBusState.lockState == 11 || CanBusState.lockState == 12 || CanBusState.lockState == 13;
            if (is501 || is502 || is503) {
                CommandSender.sendMcuData(227, 132, 2, 2, 0);
            }
        }
    };
    /**
     * Trace after pollTask: runs at 7, 6, 5 and 4 send a trailing 0, and runs at 3, 2 and 1 send a
     * trailing 24, provided accOn is 1 and lockState is in a group. The run that reaches 0 stops
     * the sequence.
     */
    public Runnable countdownTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            byte b = (byte) (CameraKeyController.this.countdown - 1);
            CameraKeyController.this.countdown = b;
            if (b > 0) {
                // accOn is reported on every counting run, whatever the lockState.
                CommandSender.sendMcuData(227, 129, 1, SourceState.accOn);
                if (SourceState.accOn == 1) {
                    CommandSender.sendMcuData(227, 144, 4, 48, 0, 0, 0);
                    boolean is501 = CanBusState.lockState == 1 || CanBusState.lockState == 3 || CanBusState.lockState == 5 || CanBusState.lockState == 7;
                    boolean is502 = CanBusState.lockState == 14 || CanBusState.lockState == 15 || CanBusState.lockState == 16 || CanBusState.lockState == 17 || CanBusState.lockState == 18;
                    boolean is503 = CanBusState.lockState == 9 || CanBusState.lockState == 10 || CanBusState.lockState == 11 || CanBusState.lockState == 12 || CanBusState.lockState == 13;
                    if (is501 || is502 || is503) {
                        // This check reads countdown after the decrement, so only the last three
                        // counting steps (3, 2, 1) choose 24.
                        if (CameraKeyController.this.countdown <= 3) {
                            CommandSender.sendMcuData(227, 132, 2, 2, 24);
                        } else {
                            CommandSender.sendMcuData(227, 132, 2, 2, 0);
                        }
                    }
                } else {
                    // When ACC is not 1, the trailing-zero message goes out for every lockState,
                    // not only the grouped ones.
                    CommandSender.sendMcuData(227, 132, 2, 2, 0);
                }
            } else {
                // Once countdown is zero or below, any pending run is cancelled and countdown is
                // parked at 9. A run that arrives without pollTask's reset would decrement 9 to 8
                // and count down again.
                BusSender.cancel(CameraKeyController.this.countdownTask);
                CameraKeyController.this.countdown = (byte) 9;
            }
        }
    };

    @Override // app.canbus.BaseModule
    public void onInit() {
        // refreshTask listens on two sources and is also posted once, so CanbusState.refresh runs
        // right away instead of waiting for the first event.
        SensorEvents.listeners.register(this.refreshTask, 1);
        EventBus.channel.register(this.refreshTask, 1);
        BusSender.post(this.refreshTask);
        CanbusFactory.addToQueue(this.cameraCheckTask);
        EventBus.pollChannel.register(this.pollTask, 1);
        // Settings are reset before the lockState switches, because the switch below may overwrite
        // option.
        this.settings.mode = 1;
        this.settings.level = 0;
        this.settings.option = 0;
        this.settings.value = 0;
        this.settings.index = 0;
        this.settings.count = 0;
        this.settings.flags = 0;
        // lockState 0, 2, 4, 6, 8 and values above 18 post no enableTask.
        switch (CanBusState.lockState) {
            case 1:
            case 3:
            case 5:
            case 7:
                BusSender.post(this.enableTask);
                break;
            case 9:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                BusSender.post(this.enableTask);
                break;
            case 10:
            case 11:
            case 12:
                // Only lockState 10, 11 and 12 set option to 1; every other value keeps the 0 from
                // the reset above.
                this.settings.option = 1;
                BusSender.post(this.enableTask);
                break;
        }
        // Each lockState from 0 to 18 except 2 and 6 gets the single package name. The values 2, 6
        // and any others get null.
        switch (CanBusState.lockState) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                break;
            case 2:
            case 6:
            default:
                this.settings.packageNames = null;
                break;
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        // Reverses each registration made in onInit. It also cancels countdownTask and enableTask,
        // which onInit or pollTask may have left pending.
        SensorEvents.listeners.unregister(this.refreshTask);
        EventBus.channel.unregister(this.refreshTask);
        BusSender.cancel(this.refreshTask);
        CanbusFactory.removeFromQueue(this.cameraCheckTask);
        EventBus.pollChannel.unregister(this.pollTask);
        BusSender.cancel(this.countdownTask);
        BusSender.cancel(this.enableTask);
    }

    @Override // app.canbus.BaseModule
    public void sendValues(int type, int[] ints, float[] floats, String[] strings) {
        switch (type) {
            case 0:
                CommandSender.sendMcuData(227, -58, 2, ints[0], ints[1]);
                break;
            case 1:
                if (ints[0] == 8) {
                    // A request with ints[0] of 8 ignores ints[1] and always sends 170. For
                    // example, ints {8, 3} sends 8, 170, while ints {5, 3} sends 5, 3.
                    CommandSender.sendMcuData(227, -124, 2, 8, 170);
                } else {
                    CommandSender.sendMcuData(227, -124, 2, ints[0], ints[1]);
                }
                break;
            case 2:
                CommandSender.sendMcuData(227, -123, 1, ints[0]);
                break;
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int start, int length) {
        // data[start] is the frame id and the payload starts at start+2; data[start+1] is not
        // read. Each case reads fixed offsets, so the buffer must reach them, for example up to
        // start+8 for id 23. Ids with no case are ignored.
        switch (data[start]) {
            case 23:
                // Seven payload bytes go, in order, to parameters 99 through 105, each read as
                // unsigned.
                CanbusFactory.sendParam(99, data[start + 2] & 255);
                CanbusFactory.sendParam(100, data[start + 3] & 255);
                CanbusFactory.sendParam(101, data[start + 4] & 255);
                CanbusFactory.sendParam(102, data[start + 5] & 255);
                CanbusFactory.sendParam(103, data[start + 6] & 255);
                CanbusFactory.sendParam(104, data[start + 7] & 255);
                CanbusFactory.sendParam(105, data[start + 8] & 255);
                break;
            case 32:
                this.lastCode = data[start + 2] & 255;
                // The count byte decides the action: 1 presses, 0 releases, and for codes 65 to 68
                // it gives the repeat count.
                byte count = data[start + 3];
                int i = 0;
                // Linear search that leaves i at the first keyMap row whose code equals lastCode,
                // or at keyMap.length when there is none. A match records i in matchedIndex, and a
                // miss keeps the earlier value. The loop is left only through the returns below,
                // so this case never falls into case 34.
                while (true) {
                    if (i < this.keyMap.length) {
                        if (this.lastCode != this.keyMap[i][0]) {
                            i++;
                            continue;
                        }
                        if (this.lastCode != 0) {
                            this.matchedIndex = i;
                        }
                    }
                    // Codes 65 to 68 skip the keyMap lookup. Each sends count press events and
                    // then one release. For example, code 66 with count 3 sends sendKey(7, 0)
                    // three times and then sendKey(7, 1).
                    switch (this.lastCode) {
                        case 65:
                            int i2 = 0;
                            while (i2 < (count & 255)) {
                                BusSender.sendKey(8, 0);
                                i2++;
                            }
                            BusSender.sendKey(8, 1);
                            return;
                        case 66:
                            int i3 = 0;
                            while (i3 < (count & 255)) {
                                BusSender.sendKey(7, 0);
                                i3++;
                            }
                            BusSender.sendKey(7, 1);
                            return;
                        case 67:
                            int i4 = 0;
                            while (i4 < (count & 255)) {
                                BusSender.sendKey(30, 0);
                                i4++;
                            }
                            BusSender.sendKey(30, 1);
                            return;
                        case 68:
                            int i5 = 0;
                            while (i5 < (count & 255)) {
                                BusSender.sendKey(31, 0);
                                i5++;
                            }
                            BusSender.sendKey(31, 1);
                            return;
                        default:
                            // Example: code 5 with count 1 matches row 4 and sends sendKey(12, 0).
                            // A following release frame with code 0 matches no row, so
                            // matchedIndex still holds 4 and sendKey(12, 1) is sent. Resetting to
                            // 255 then stops a second release from sending again. Counts other
                            // than 0 and 1 send nothing.
                            if ((count & 255) == 1) {
                                if (i < this.keyMap.length) {
                                    BusSender.sendKey(this.keyMap[i][1], 0);
                                }
                            } else if ((count & 255) == 0) {
                                if (this.matchedIndex < this.keyMap.length && this.matchedIndex != 255) {
                                    BusSender.sendKey(this.keyMap[this.matchedIndex][1], 1);
                                }
                                this.matchedIndex = 255;
                            }
                            return;
                    }
                }
            case 34:
                // Bytes 2 and 5 go through encodeModeSetting, and bytes 3 and 4 go through
                // decodeLevel.
                ClimateState.setFrontLeft(CanbusState.encodeModeSetting(data[start + 2] & 255));
                ClimateState.setFrontCenter(CanbusState.decodeLevel(data[start + 3] & 255));
                ClimateState.setFrontRight(CanbusState.decodeLevel(data[start + 4] & 255));
                ClimateState.setFrontFan(CanbusState.encodeModeSetting(data[start + 5] & 255));
                break;
            case 35:
                int leftLevel = data[start + 2] & 255;
                int centerLevel = data[start + 3] & 255;
                int rightLevel = data[start + 4] & 255;
                int fanLevel = data[start + 5] & 255;
                // The four rear bytes are stored only when one of them differs from the stored
                // values. The changed flag and the four-step CanbusState countdown are started
                // only then, and only while fourCameraState is 0, so repeated identical frames do
                // not restart it.
                if (CanbusState.lastRearLeft != leftLevel || CanbusState.lastRearCenter != centerLevel || CanbusState.lastRearRight != rightLevel || CanbusState.lastRearFan != fanLevel) {
                    CanbusState.lastRearLeft = leftLevel;
                    CanbusState.lastRearCenter = centerLevel;
                    CanbusState.lastRearRight = rightLevel;
                    CanbusState.lastRearFan = fanLevel;
                    if (SourceState.fourCameraState == 0) {
                        ClimateState.setRearChanged(1);
                        CanbusState.countdown = (byte) 4;
                        BusSender.post(CanbusState.countdownTask);
                    }
                }
                // The ClimateState setters run for every frame of this id, whether or not the
                // values changed.
                ClimateState.setRearLeft(CanbusState.encodeModeSetting(data[start + 2] & 255));
                ClimateState.setRearCenter(CanbusState.decodeLevel(data[start + 3] & 255));
                ClimateState.setRearRight(CanbusState.decodeLevel(data[start + 4] & 255));
                ClimateState.setRearFan(CanbusState.encodeModeSetting(data[start + 5] & 255));
                break;
            case 36:
                byte status = data[start + 2];
                // Bit 0 gates the five parameters. reverseFlag swaps which of bits 6 and 7 feeds
                // parameters 1 and 2. For example, status 0x41 with reverseFlag 0 gives param 1 =
                // 1 and param 2 = 0; with any other reverseFlag it gives param 1 = 0 and param 2 =
                // 1. Masking with 1 after the shift keeps bit 7 correct even though the byte is
                // signed.
                if ((status & 1) != 0) {
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(1, (status >> 6) & 1);
                        CanbusFactory.sendParam(2, (status >> 7) & 1);
                    } else {
                        CanbusFactory.sendParam(1, (status >> 7) & 1);
                        CanbusFactory.sendParam(2, (status >> 6) & 1);
                    }
                    CanbusFactory.sendParam(3, (status >> 4) & 1);
                    CanbusFactory.sendParam(4, (status >> 5) & 1);
                    CanbusFactory.sendParam(5, (status >> 3) & 1);
                }
                // Light states are applied only when lastSource is one of these eleven values; any
                // other source leaves them unchanged.
                switch (CanBusState.lastSource) {
                    case 524575:
                    case 590111:
                    case 655647:
                    case 721183:
                    case 786719:
                    case 852255:
                    case 917791:
                    case 983327:
                    case 1048863:
                    case 1114399:
                    case 1179935:
                        int frontLeft = (data[start + 3] >> 6) & 1;
                        int frontRight = (data[start + 3] >> 7) & 1;
                        int rearLeft = 0;
                        CanbusState.applyLightStates(frontLeft, frontRight, rearLeft);
                        break;
                }
                break;
            case 40:
                int[] iArr = new int[1];
                // The signed shift still yields the right nibble after the mask. For example, byte
                // 2 = 0x35 gives parameter 29 = 3 and parameter 30 = 5, and 0xF5 gives 15 and 5.
                iArr[0] = (data[start + 2] >> 4) & 15;
                CanbusFactory.sendParam(29, iArr);
                CanbusFactory.sendParam(30, (data[start + 2] >> 0) & 15);
                int[] iArr2 = new int[1];
                iArr2[0] = (data[start + 3] >> 7) & 1;
                CanbusFactory.sendParam(66, iArr2);
                CanbusFactory.sendParam(106, (data[start + 3] >> 6) & 1);
                CanbusFactory.sendParam(107, (data[start + 3] >> 5) & 1);
                CanbusFactory.sendParam(108, (data[start + 3] >> 4) & 1);
                break;
            case 41:
                // Bytes 2 and 3 are passed as raw signed bytes; the call combines and scales them.
                CanbusFactory.sendSteerAngleSigned16(data[start + 2], data[start + 3], false, 1000);
                break;
            case 48:
                // length counts the whole frame from start, so length - 2 bytes after the two
                // header bytes are decoded with the platform default charset.
                String name = new String(data, start + 2, length - 2);
                CanbusFactory.setDisplayName(name);
                break;
            case 64:
                // Only sub-id 64 in byte 2 publishes bit 1 of byte 5; other sub-ids are dropped.
                if ((data[start + 2] & 255) == 64) {
                    CanbusFactory.sendParam(98, (data[start + 5] >> 1) & 1);
                }
                break;
            case 65:
                // Same light bits as in case 36, but taken from byte 2 and without the lastSource
                // filter.
                int frontLeft2 = (data[start + 2] >> 6) & 1;
                int frontRight2 = (data[start + 2] >> 7) & 1;
                int rearLeft2 = 0;
                CanbusState.applyLightStates(frontLeft2, frontRight2, rearLeft2);
                break;
        }
    }

    /**
     * Queued through CanbusFactory. It sends its message when any one of three conditions holds:
     * fourCameraState is 1, a particular camera package is in the foreground, or a persisted
     * system property is true. The property defaults to false when unset.
     */
    public Runnable cameraCheckTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            if (SourceState.fourCameraState == 1 || AppUtils.isTopPackage("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                CommandSender.sendMcuData(227, 144, 4, 41, 0, 0, 0);
            }
        }
    };

    public Runnable refreshTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            CanbusState.refresh();
        }
    };
    /**
     * Sends one fixed message. It is posted only from onInit and cancelled in onRelease.
     */
    public Runnable enableTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            CommandSender.sendMcuData(227, 132, 2, 1, 1);
        }
    };

    @Override // app.canbus.BaseModule
    public CanResult queryState(int w, int[] indices, float[] values, String[] strs) {
        // Returns null for every query, so callers must handle a null result.
        return null;
    }

    @Override // app.canbus.BaseModule
    public void registerCallbackWithMask(BusBuffer buffer, int offset, int extra) {
        // Only offsets 0 to 108 are forwarded, as indexes into slotValues; any other offset is
        // ignored without error.
        if (offset >= 0 && offset < 109) {
            ProtocolEncoder.sendInts(buffer, offset, CanBusState.slotValues[offset]);
        }
    }
}
