package app.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import util.IReceiver;
import util.HandlerHelper;
import util.Print;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.HandlerRemove;
import util.EventUtil;
import app.canbus2.CanbusKeys;
import app.ToolkitApp;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.bluetooth.BtNotifiers;
import dev.ToolkitDev;
import radio.EventBus;
import app.radio2.TimeState;
import module.main.EventMain;
import module.main.DataMain;
import sound.BrightnessState;
import app.sound.EqChannels;
import util.log.LogType;

// CAN bus module that relays OBD data, radio frequency text and navigation guidance to the MCU.
public class AirController4 extends BaseModule implements IReceiver {
    // MCU icon code for each navigation icon index
    public static int[] iconCodes = {1, 1, 4, 5, 2, 3, 8, 9, 8, 1, 65, 35, 33, 1, 1, 64, 1, 34, 33, 9, 1, 36, 37, 33, 40, 34,
            35, 33, 41};
    public int[] statusValues = new int[7];
    public int[] settingValues = new int[7];
    public int[][] rowTables = new int[5][];
    public int[][] frameBuffers = new int[15][];
    public int counter = 0;
    public final byte[] buffer = new byte[1024];
    public int bufferLength = 0;
    public int flushCount = 0;
    public int frameEnd = 0;
    public Runnable ackTask = new Runnable() {
        @Override
        public void run() {
            ToolkitDev.sendMcuData(227, 132, 2, 8, 1);
        }
    };
    public Runnable brightnessTask = new Runnable() {
        @Override
        public void run() {
            int level = BrightnessState.level;
            // Sends 0 when the mode is 1 or the level is 0, and otherwise sends the current level.
            ToolkitDev.sendMcuData(227, 132, 2, 7, BrightnessState.mode == 1 || BrightnessState.level == 0 ? 0 : level);
        }
    };
    public SharedPreferencesHelper canBus;
    public Runnable stateTask;
    public String currentText;
    public int brightness;
    public int contrast;
    public int carDirection;
    public int focusState;
    public int exposureState;
    public int flashState;
    public int lastVoice;
    public int colorState;
    public int gainState;
    public Runnable audioTask;
    public Runnable directionTask;
    public Runnable distanceRunnable;
    public Runnable rearRunnable;
    public Runnable directionRunnable;
    public Runnable routeRunnable;
    public Runnable btTask;
    public Runnable btNameTask;
    public Runnable btNumberTask;
    public Runnable batteryRunnable;
    public Runnable climateModeTask;
    public Runnable cancelTask;

    @Override
    public void onRelease() {
        // Removes every task from each queue it may have been posted on, so none of them runs
        // after release.
        this.canBus.release();
        EventMain.frameQueue.removeRunnable(this.cameraCheckTask);
        EventMain.messageQueue.removeRunnable(this.resetTask);
        CanbusKeys.removeCallback(this.countdownTask);
        CanbusKeys.removeCallback(this.ackTask);
        EventMain.wakeQueue.removeRunnable(this.btTask);
        EventMain.outputQueue.removeRunnable(this.btNameTask);
        EventMain.pendingQueue.removeRunnable(this.btNumberTask);
        EventMain.queryQueue.removeRunnable(this.batteryRunnable);
        EventMain.signalQueue.removeRunnable(this.btTask);
        EventMain.channelA.removeRunnable(this.rearRunnable);
        EventBus.settingsQueue.removeRunnable(this.cancelTask);
        EventBus.timeQueue.removeRunnable(this.cancelTask);
        EventMain.messageQueue.removeRunnable(this.cancelTask);
        BtNotifiers.phoneStateNotifier.removeRunnable(this.climateModeTask);
        EventUtil.readLock.removeRunnable(this.directionTask);
        EqChannels.timerD.removeRunnable(this.distanceRunnable);
        EventMain.gateQueue.removeRunnable(this.audioTask);
        EventMain.channelA.removeRunnable(this.directionRunnable);
        CanbusFactory.removeFromQueueJ(this.stateTask);
        CanbusFactory.removeFromQueueJ(this.keyMapTask);
        CanbusFactory.removeFromQueueJ(this.rearRunnable);
        EqChannels.timerD.removeRunnable(this.brightnessTask);
        EqChannels.timerE.removeRunnable(this.brightnessTask);
        EventMain.channelA.removeRunnable(this.routeRunnable);
        CanbusKeys.removeCallback(this.sourceTask);
        CanbusFactory.removeFromQueueH(this.fourCameraTask);
    }

    @Override
    public void onBytes(byte[] arr) {
        if (arr != null) {
            ObjApp.getLogger().log(LogType.CANBUS, "OBD Rcv--> " + Print.toHexString(arr, 0, arr.length));
            // For this source only, the raw bytes are also dispatched as unsigned ints (0..255)
            // under id 1052, separately from frame parsing.
            if (CanBusState.lastSource == 8781936) {
                int[] values = new int[arr.length];
                for (int i = 0; i < arr.length - 1; i++) {
                    values[i] = arr[i] & 255;
                }
                ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 1052, values);
            }
        }
        if (arr == null || arr.length <= 0) {
            return;
        }
        // A chunk that would not fit discards everything buffered, including any half-received
        // frame.
        if (this.bufferLength + arr.length > 1024) {
            this.bufferLength = 0;
            this.flushCount = 0;
            this.frameEnd = 0;
        }
        System.arraycopy(arr, 0, this.buffer, this.bufferLength, arr.length);
        this.bufferLength += arr.length;
        // finish a frame that was incomplete in the previous chunk
        int pendingEnd = this.frameEnd;
        if (pendingEnd != 0) {
            // The checksum byte has not arrived yet, so keep everything buffered and wait for the
            // next chunk.
            if (pendingEnd >= this.bufferLength) {
                return;
            }
            byte sum = this.buffer[2];
            for (int k = 3; k < this.frameEnd; k++) {
                sum = (byte) (sum + this.buffer[k]);
            }
            if (((byte) ((sum - 1) & 255)) == this.buffer[this.frameEnd]) {
                parseFrame(this.buffer, 2, this.buffer[2]);
                // Scanning resumes at the byte after the checksum.
                this.flushCount = this.frameEnd + 1;
            } else {
                // On a bad checksum, skip the 0x5A 0xA5 header and rescan from the length byte.
                this.flushCount = 2;
            }
            this.frameEnd = 0;
        }
        // frames start with 0x5A 0xA5, then a length byte; the last byte is the sum from the length byte on, minus one
        int scanLimit = this.bufferLength - 3;
        while (true) {
            int pos = this.flushCount;
            if (pos >= scanLimit) {
                break;
            }
            byte[] data = this.buffer;
            if (data[pos] == 90 && data[pos + 1] == -91) {
                if (this.frameEnd > 512) {
                    this.frameEnd = 0;
                } else {
                    // The frame ends at the start plus length byte plus 4, and the byte at that
                    // index is the checksum. For example, with the header at 0 and a length byte
                    // of 3, bytes 2..6 are summed and the checksum sits at index 7.
                    this.frameEnd = data[pos + 2] + pos + 4;
                    int end = this.frameEnd;
                    if (end >= this.bufferLength) {
                        // If the frame runs past the buffered data, keep its end relative to its
                        // start and stop here. The scan leaves flushCount at this header, so
                        // compaction moves the header to index 0 and the stored end stays valid
                        // for the next chunk.
                        this.frameEnd = end - pos;
                        break;
                    }
                    byte frameSum = data[pos + 2];
                    for (int k = pos + 3; k < this.frameEnd; k++) {
                        frameSum = (byte) (frameSum + this.buffer[k]);
                    }
                    if (((byte) ((frameSum - 1) & 255)) == this.buffer[this.frameEnd]) {
                        int start = this.flushCount;
                        parseFrame(this.buffer, start + 2, this.buffer[start + 2]);
                        // Together with the increment at the bottom of the loop, scanning resumes
                        // right after the checksum byte.
                        this.flushCount = this.frameEnd;
                    } else {
                        // A bad checksum plus the loop increment skips both header bytes.
                        this.flushCount++;
                    }
                    this.frameEnd = 0;
                }
            }
            this.flushCount++;
        }
        // drop the consumed bytes from the front of the buffer
        int consumed = this.flushCount;
        // Shift the unscanned tail to index 0, so the buffer always begins with data not yet
        // consumed.
        if (consumed != 0) {
            this.bufferLength -= consumed;
            int remaining = this.bufferLength;
            if (remaining != 0) {
                System.arraycopy(this.buffer, consumed, this.buffer, 0, remaining);
            }
            this.flushCount = 0;
        }
    }

    // sends the value in the given slot, then clears all slots after a short pause
    public final void sendFieldValue(int value, int slot) {
        switch (slot) {
            case 0:
                ToolkitDev.sendMcuData(227, -57, 7, value, 0, 0, 0, 0, 0, 0);
                break;
            case 1:
                ToolkitDev.sendMcuData(227, -57, 7, 0, value, 0, 0, 0, 0, 0);
                break;
            case 2:
                ToolkitDev.sendMcuData(227, -57, 7, 0, 0, value, 0, 0, 0, 0);
                break;
            case 3:
                ToolkitDev.sendMcuData(227, -57, 7, 0, 0, 0, value, 0, 0, 0);
                break;
            case 4:
                ToolkitDev.sendMcuData(227, -57, 7, 0, 0, 0, 0, value, 0, 0);
                break;
            case 5:
                ToolkitDev.sendMcuData(227, -57, 7, 0, 0, 0, 0, 0, value, 0);
                break;
            case 6:
                ToolkitDev.sendMcuData(227, -57, 7, 0, 0, 0, 0, 0, 0, value);
                break;
        }
        // Blocks the calling thread for 50 ms before sending the all-zero clear frame. A slot
        // outside 0..6 sends only the clear frame.
        ToolkitApp.sleepQuietly(50L);
        ToolkitDev.sendMcuData(227, -57, 7, 0, 0, 0, 0, 0, 0, 0);
    }

    // maps a heading in degrees to one of eight compass sectors; 15 if none matches
    public final int toCompassDirection(int radius) {
        // Normalizes the heading to 0..360, so 400 becomes 40 (sector 6) and -30 becomes 330
        // (sector 4). Both 0 and 360 map to 5.
        if (radius > 360) {
            radius %= 360;
        }
        if (radius < 0) {
            radius = 360 - Math.abs(radius % 360);
        }
        double angle = radius;
        return angle <= 22.5 && radius >= 0 || angle >= 337.5 && radius <= 360 ? 5
                : angle > 22.5 && angle < 67.5 ? 6
                : angle >= 67.5 && angle <= 112.5 ? 7
                : angle > 112.5 && angle < 157.5 ? 8
                : angle >= 157.5 && angle <= 202.5 ? 1
                : angle > 202.5 && angle < 247.5 ? 2
                : angle >= 247.5 && angle <= 292.5 ? 3
                : angle > 292.5 && angle < 337.5 ? 4 : 15;
    }

    public final void sendText(byte command, byte subCommand, String ident) {
        // A null text is sent as an empty string, so only the header fields are filled in.
        if (ident == null) {
            ident = "";
        }
        // Frame layout is 227, 153, length 34 (the 37 ints less the 3 header ints), command, then
        // payload. Characters take two bytes each, low byte first.
        int[] vals = new int[37];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = 0;
        }
        vals[0] = 227;
        vals[1] = 153;
        vals[2] = 34;
        vals[3] = command;
        int maxChars = ident.length() <= 15 ? ident.length() : 15;
        int maxNameChars = 14;
        switch (command) {
            case -127:
            case -126:
                vals[4] = subCommand;
                vals[5] = TimeState.displayFlags & 303;
                vals[6] = (TimeState.displayFlags >> 8) & 303;
                // Name commands carry at most 14 chars starting at index 7, so the last byte
                // written is index 35, inside the 37-int frame.
                if (ident.length() <= 14) {
                    maxNameChars = ident.length();
                }
                for (int i = 0; i < maxNameChars; i++) {
                    int codePointAt = ident.codePointAt(i);
                    vals[(i << 1) + 8] = (codePointAt >> 8) & 255;
                    vals[(i << 1) + 7] = codePointAt & 255;
                }
                break;
            case -125:
            case -123:
                if (subCommand == 1) {
                    vals[4] = subCommand;
                    vals[5] = DataMain.primaryValue & 303;
                    vals[6] = (DataMain.primaryValue >> 8) & 303;
                    vals[7] = DataMain.secondaryValue & 303;
                    vals[8] = (DataMain.secondaryValue >> 8) & 303;
                } else if (subCommand == 2 || subCommand == 3 || subCommand == 4) {
                    vals[4] = subCommand;
                    // Text subcommands carry at most 15 chars starting at index 5, with the last
                    // byte at index 34. Any other subcommand sends only the header and zeros.
                    for (int i = 0; i < maxChars; i++) {
                        int codePointAt = ident.codePointAt(i);
                        vals[(i << 1) + 6] = (codePointAt >> 8) & 255;
                        vals[(i << 1) + 5] = codePointAt & 255;
                    }
                }
                break;
            default:
                break;
        }
        ToolkitDev.sendMcuData(vals);
    }

    public final void sendFrequency() {
        int[] digits = new int[15];
        String str;
        int band = TimeState.bandMode;
        // Bands 65536..65538 are shown in MHz and any other band in kHz. The frequency counts
        // units of 10 kHz: 10110 becomes "101.10Mhz" and 8750 becomes " 87.50Mhz".
        if (band - 65536 != 0 && 1 != band - 65536 && 2 != band - 65536) {
            // In kHz the two leading zero digits become spaces, so 1530 becomes " 1530Khz" and 531
            // becomes "  531Khz".
            str = TimeState.frequency / 10000 == 0 ? " " : "" + TimeState.frequency / 10000;
            str += TimeState.frequency % 10000 / 1000 == 0 ? " " : "" + TimeState.frequency % 10000 / 1000;
            digits[2] = (byte) ((TimeState.frequency % 1000) / 100);
            str += digits[2];
            digits[3] = (byte) ((TimeState.frequency % 100) / 10);
            str += digits[3];
            digits[4] = (byte) (TimeState.frequency % 10);
            str += digits[4];
            sendText((byte) -126, (byte) 1, str + "Khz");
        } else {
            str = TimeState.frequency / 10000 == 0 ? " " : "" + TimeState.frequency / 10000;
            digits[1] = (byte) ((TimeState.frequency % 10000) / 1000);
            str += digits[1];
            digits[2] = (byte) ((TimeState.frequency % 1000) / 100);
            str += digits[2];
            str += ".";
            digits[4] = (byte) ((TimeState.frequency % 100) / 10);
            str += digits[4];
            digits[5] = (byte) (TimeState.frequency % 10);
            str += digits[5];
            sendText((byte) -127, (byte) 1, str + "Mhz");
        }
    }

    public final void sendRoadInfo(int mode) {
        // Nothing is sent while lockState is 79, 80 or 81.
        switch (CanBusState.lockState) {
            case 79:
            case 80:
            case 81:
                return;
            default:
                int icon = this.flashState;
                // The icon index must be in 1..iconCodes.length-1; any other index sends nothing
                // at all.
                if (icon > 0 && icon < iconCodes.length) {
                    // Any mode other than 1 sends an all-zero guidance frame.
                    if (mode != 1) {
                        ToolkitDev.sendMcuData(227, 156, 22, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                        return;
                    }
                    // At most 8 chars of the road name are sent, two bytes each with the low byte
                    // first, filling the 16 name bytes.
                    int min = this.currentText.length() <= 8 ? this.currentText.length() : 8;
                    byte[] nameBytes = new byte[16];
                    for (int i = 0; i < min; i++) {
                        int codePointAt = this.currentText.codePointAt(i);
                        nameBytes[(i << 1) + 1] = (byte) ((codePointAt >> 8) & 255);
                        nameBytes[i << 1] = (byte) (codePointAt & 255);
                    }
                    int iconCode = iconCodes[this.flashState];
                    // roundabout icon depends on the exit number
                    if (this.flashState == 11) {
                        if (this.lastVoice == 1) {
                            iconCode = 35;
                        } else if (this.lastVoice == 2) {
                            iconCode = 33;
                        } else if (this.lastVoice == 3) {
                            iconCode = 34;
                        } else if (this.lastVoice == 4) {
                            iconCode = 38;
                        }
                    }
                    // A distance over 1000 is sent divided by 100 with flag 1, so 2350 is sent as
                    // 23. A smaller distance is sent unchanged with flag 0, so 800 is sent as
                    // bytes 3, 32, high byte first.
                    if (this.contrast > 1000) {
                        int distance = this.contrast / 100;
                        ToolkitDev.sendMcuData(227, 156, 22, iconCode, toCompassDirection(this.carDirection), (distance >> 8) & 255, distance & 255, 1, nameBytes[0], nameBytes[1], nameBytes[2], nameBytes[3], nameBytes[4], nameBytes[5], nameBytes[6], nameBytes[7], nameBytes[8], nameBytes[9], nameBytes[10], nameBytes[11], nameBytes[12], nameBytes[13], nameBytes[14], nameBytes[15], 0);
                        return;
                    }
                    int distance = this.contrast;
                    ToolkitDev.sendMcuData(227, 156, 22, iconCode, toCompassDirection(this.carDirection), (distance >> 8) & 255, distance & 255, 0, nameBytes[0], nameBytes[1], nameBytes[2], nameBytes[3], nameBytes[4], nameBytes[5], nameBytes[6], nameBytes[7], nameBytes[8], nameBytes[9], nameBytes[10], nameBytes[11], nameBytes[12], nameBytes[13], nameBytes[14], nameBytes[15], 0);
                    return;
                }
                return;
        }
    }

    @Override
    public void registerCallbackWithMask(IModuleCallback request, int id, int mask) {
        // Ids outside 0..284 are ignored. Ids 105 and 134 send one reply per table row, and every
        // other id sends its slotValues entry.
        if (id >= 0 && id < 285) {
            switch (id) {
                case 105:
                    for (int i = 0; i < 5; i++) {
                        ModuleCallbackList.sendInts(request, id, this.rowTables[i]);
                    }
                    return;
                case 134:
                    for (int i = 0; i < 15; i++) {
                        ModuleCallbackList.sendInts(request, id, this.frameBuffers[i]);
                    }
                    return;
                default:
                    ModuleCallbackList.sendInts(request, id, CanBusState.slotValues[id]);
                    return;
            }
        }
    }

    @Override
    public ModuleObject queryState(int moduleId, int[] values, float[] floats, String[] strings) {
        return null;
    }

    public class AutonaviReceiver extends BroadcastReceiver {
        public AutonaviReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && extras != null) {
                try {
                    boolean changed = false;
                    if (extras.getInt("KEY_TYPE") == 10019) {
                        int state = extras.getInt("EXTRA_STATE");
                        // States 2, 39, 9, 11 and 12 clear both flags and states 8 and 10 set
                        // them. Any other state leaves them unchanged and marks nothing as
                        // changed.
                        if (!(state == 2 || state == 39)) {
                            switch (state) {
                                case 8:
                                case 10:
                                    AirController4.this.gainState = 1;
                                    AirController4.this.colorState = 1;
                                    changed = true;
                                    break;
                                case 9:
                                case 11:
                                case 12:
                                    AirController4.this.gainState = 0;
                                    AirController4.this.colorState = 0;
                                    changed = true;
                                    break;
                            }
                        } else {
                            AirController4.this.gainState = 0;
                            AirController4.this.colorState = 0;
                            changed = true;
                        }
                    }
                    if (extras.getInt("KEY_TYPE") == 10001) {
                        // The road name and segment distance are stored but do not set changed on
                        // their own. They are sent with the next change that does.
                        if (!AirController4.this.currentText.equals(extras.getString("NEXT_ROAD_NAME")) && extras.getString("NEXT_ROAD_NAME") != null) {
                            AirController4.this.currentText = extras.getString("NEXT_ROAD_NAME");
                        }
                        if (AirController4.this.contrast != extras.getInt("SEG_REMAIN_DIS")) {
                            AirController4.this.contrast = extras.getInt("SEG_REMAIN_DIS");
                        }
                        if (AirController4.this.brightness != extras.getInt("ROUTE_REMAIN_DIS")) {
                            AirController4.this.brightness = extras.getInt("ROUTE_REMAIN_DIS");
                            // Percentage of the route already driven: a total of 20000 with 5000
                            // remaining gives 75. A zero ROUTE_ALL_DIS throws ArithmeticException,
                            // which the catch below swallows, so the rest of this broadcast is
                            // skipped.
                            AirController4.this.exposureState = ((extras.getInt("ROUTE_ALL_DIS") - extras.getInt("ROUTE_REMAIN_DIS")) * 100) / extras.getInt("ROUTE_ALL_DIS");
                            changed = true;
                        }
                        if (AirController4.this.carDirection != extras.getInt("CAR_DIRECTION")) {
                            AirController4.this.carDirection = extras.getInt("CAR_DIRECTION");
                            changed = true;
                        }
                        if (AirController4.this.focusState != extras.getInt("ROUTE_ALL_TIME")) {
                            AirController4.this.focusState = extras.getInt("ROUTE_ALL_TIME");
                            changed = true;
                        }
                        if (AirController4.this.flashState != extras.getInt("ICON") && extras.getInt("KEY_TYPE") == 10001) {
                            ObjApp.getLogger().log(LogType.CANBUS, "bundle.getInt(ICON) ====33==  " + extras.getInt("ICON"));
                            AirController4.this.flashState = extras.getInt("ICON");
                            changed = true;
                        }
                        // The roundabout exit number is stored without setting changed. It only
                        // affects the icon chosen in sendRoadInfo.
                        if (AirController4.this.lastVoice != extras.getInt("ROUNG_ABOUT_NUM") && extras.getInt("KEY_TYPE") == 10001) {
                            ObjApp.getLogger().log(LogType.CANBUS, "bundle.getInt(ROUNG_ABOUT_NUM) ====22==  " + extras.getInt("ROUNG_ABOUT_NUM"));
                            AirController4.this.lastVoice = extras.getInt("ROUNG_ABOUT_NUM");
                        }
                    }
                    if (changed) {
                        AirController4.forwardMode(AirController4.this, 1);
                        // Cancels any pending reset and reposts it, so the reset task runs 10 s
                        // after the last change.
                        HandlerHelper.postCancelable(HandlerRemove.getInstance(), AirController4.getResetTask(AirController4.this));
                        HandlerHelper.post(HandlerRemove.getInstance(), AirController4.getResetTask(AirController4.this), 10000L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
