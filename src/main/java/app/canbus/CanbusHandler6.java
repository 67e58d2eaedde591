/*
 * Links a CAN bus adapter on a serial port with the head unit, in both directions. Incoming bytes
 * are rebuilt into frames that start with 0x2E and end in a one's-complement sum. Each payload is
 * dispatched on its command byte to key events, climate parameters, radar levels, steering angle,
 * outside temperature and version text. Outgoing data goes through sendFrame, which fills in the
 * checksum, or through ToolkitDev.writeMcu. onInit attaches the Runnable fields to radio, media,
 * ACC and Bluetooth events and sets up settings by CanBusState.lockState, and onRelease detaches
 * them. The buffer fields carry a partial frame from one onReceive call to the next, and idMap
 * with matchIndex carries a key from its press frame to its release frame.
 */
package app.canbus;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.bt.DataBt;
import module.bt.EventBt;
import dev.DataDev;
import app.canbus2.ControlHub;
import app.ToolkitApp;
import app.ObjApp;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.radio.EventRadio;
import module.canbus.DataCanbus;
import module.canbus.HandlerCanbus;
import util.JumpPage;
import util.IReceiver;
import util.Print;
import util.ModuleCallbackList;
import dev.ToolkitDev;

import util.log.LogType;

public class CanbusHandler6 extends BaseModule implements IReceiver {

    /**
     * Last key code read from a key frame (0x20, 0x24, 0x43), used to search idMap.
     */
    public int frameId = 0;
    /**
     * Rows pair an incoming key code at [0] with the key code given to sendKey at [1]. It starts
     * empty, so until it is filled no key frame finds a match and only the hard-coded keys in
     * parseFrame send anything.
     */
    public int[][] idMap = {};
    /**
     * Row of the last matched nonzero key code. Release frames use it to send the key-up. The 0x20
     * path sets it to 0xFF to mark that no key is pending.
     */
    public int matchIndex;
    /**
     * Receive buffer that holds unparsed bytes between onReceive calls. It is emptied when a new
     * chunk would not fit in its 1024 bytes.
     */
    public final byte[] buffer = new byte[1024];
    /**
     * bufferLength counts the valid bytes and scanPos is the next index to examine. A nonzero
     * frameEnd means a header was seen but its frame was incomplete. It then holds the checksum's
     * offset from the header, and because compaction moves the header to index 0, that offset is
     * also its index on the next call.
     */
    public int bufferLength = 0, scanPos = 0, frameEnd = 0;
    /**
     * Asks ControlHub for an extended status packet, except in lock state 12. It runs on radio
     * frequency, play time, track and app id events, and it is posted once at init.
     */
    public Runnable registerTask = new Runnable() {
        @Override
        public void run() {
            if (CanBusState.lockState != 12) {
                ControlHub.CommandPackets.sendExtendedStatus2();
            }
        }
    };
    /**
     * Registered on radio frequency changes only for lock states 7 to 11.
     */
    public Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            ControlHub.CommandPackets.sendBlankAndReset();
        }
    };
    /**
     * Writes the local time to the MCU only when the 10-second slot or the 12/24-hour setting has
     * changed since the last write. onInit queues it only in lock state 9.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time nowTime = new Time(Time.getCurrentTimezone());// 获取本地时区
            nowTime.setToNow();// 设置时间为当前系统的时间
            // Integer division puts every instant of the same ten seconds in one slot: 1,234,567
            // ms and 1,239,999 ms both give 123, so the second run writes nothing.
            long currentSlot = nowTime.toMillis(false) / 10000;
            byte is24h = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            if (lastTimeSlot != currentSlot || lastFormat24h != is24h) {
                lastTimeSlot = currentSlot;
                lastFormat24h = is24h;
                // Time.month is zero-based, hence the +1. The year is sent as an offset from 2000
                // so that it fits in one byte. The trailing 0 ends the argument list.
                ToolkitDev.writeMcu(
                        0xE3, -90, 0x07,
                        (byte) (nowTime.year - 2000),
                        (byte) (nowTime.month + 1),
                        (byte) nowTime.monthDay,
                        (byte) nowTime.hour,
                        (byte) nowTime.minute,
                        (byte) nowTime.second, 0);
            }
        }
    };
    /**
     * Starts at -1 so that the first run differs from any current slot and writes the time.
     */
    public long lastTimeSlot = -1;
    /**
     * -1 matches neither 0 nor 1, so the first run always writes.
     */
    public byte lastFormat24h = -1;
    /**
     * Set once a 0x7D subtype 8 steering frame arrives. From then on, 0x28 steering frames are
     * ignored. Nothing in this class clears it.
     */
    public boolean framesSuppressed = false;
    /**
     * Posted once at init. In lock state 10 or 11 it writes an MCU command whose last byte is 0 or
     * 1 respectively, and it does nothing in other states.
     */
    public Runnable ackTask = new Runnable() {
        @Override
        public void run() {
            switch (CanBusState.lockState) {
                case 10:
                    ToolkitDev.writeMcu(0xE3, -125, 0x02, 0x01, 0x00);
                    break;
                case 11:
                    ToolkitDev.writeMcu(0xE3, -125, 0x02, 0x01, 0x01);
                    break;
            }
        }
    };
    /**
     * Heartbeat runs left outside lock state 12. keepAliveTask sets it to 5, and heartbeatTask
     * counts it down.
     */
    public int retryCountdown = 0;
    /**
     * Set to 1 by cmd codes 4 and 5. While it is nonzero, the next heartbeat leaves out its 0x90
     * request and then counts it down, so a request cmd has just sent is not repeated at once.
     */
    public int pendingAck = 0;
    /**
     * Runs on ACC-on events. It posts the heartbeat and restores its countdown, so each ACC-on
     * gets a fresh set of retries.
     */
    public Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            ControlHub.CanbusKeys.post(heartbeatTask);
            retryCountdown = 0x5;
        }
    };
    /**
     * In lock state 12 it sends CAN frames straight to the adapter. In other states it writes the
     * ACC state to the MCU through a limited number of retries and then removes itself.
     */
    public Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            if (CanBusState.lockState == 12) {
                // The final 0x00 is only the checksum slot, which sendFrame overwrites.
                sendFrame(new byte[]{0x2E, (byte) 0x81, 0x01, 0x01, 0x00});
                if (pendingAck == 0) {
                    sendFrame(new byte[]{0x2E, (byte) 0x90, 0x01, 0x21, 0x00});
                }
                if (pendingAck > 0) {
                    pendingAck--;
                }
            } else {
                // The countdown is decremented before the check. Starting from 5, runs one to four
                // see 4, 3, 2 and 1 and write. The fifth run sees 0, removes the task and sets the
                // counter back to 5.
                retryCountdown--;
                if (retryCountdown > 0) {
                    ToolkitDev.writeMcu(0xE3, 0x81, 0x01, DataMain.sAccOn);
                    if (DataMain.sAccOn == 0x01) {
                        // Sent only while ACC is on (sAccOn == 1).
                        ToolkitDev.writeMcu(0xE3, 0x90, 0x01, 0x7F);
                    }
                } else {
                    ControlHub.CanbusKeys.remove(heartbeatTask);
                    retryCountdown = 0x5;
                }
            }
        }
    };
    /**
     * Turns the Bluetooth phone state into a mode byte for the MCU and sends it when it changes.
     * It also sends the phone number text whenever the number changes. It runs on phone number and
     * phone state events.
     */
    public Runnable sourceCheckTask = new Runnable() {
        @Override
        public void run() {
            // True for phone states 3, 4 and 5, the same states that get their own mode below.
            boolean btPlaying = DataBt.sPhoneState == 5 || DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4;
            int sourceType;
            switch (DataBt.sPhoneState) {
                case 3:
                    sourceType = 2;
                    break;
                case 4:
                    sourceType = 1;
                    break;
                case 5:
                    sourceType = 4;
                    break;
                default:
                    sourceType = 5;
                    break;
            }

            // The local sourceType shadows the field, so the field is named through
            // CanbusHandler6.this.
            boolean sourceChanged = CanbusHandler6.this.sourceType != sourceType;
            if (sourceChanged) {
                CanbusHandler6.this.sourceType = sourceType;
            }
            if (sourceChanged) {
                if (CanbusHandler6.this.sourceType != 0) {
                    sendMode(CanbusHandler6.this.sourceType);
                }
                // When the phone moves into or out of states 3 to 5, the stored mode is set to 0,
                // so the next run sees a change and sends the same mode again. For example, going
                // from idle to state 3 sends 2, stores 0, then sends 2 once more on the next run.
                if (CanbusHandler6.this.sourceChanged != btPlaying) {
                    CanbusHandler6.this.sourceChanged = btPlaying;
                    CanbusHandler6.this.sourceType = 0;
                }
            }

            // equals(null) is false, so a null number also enters here. setDisplayNameBytes then
            // ignores it.
            if (!currentSource.equals(DataBt.sPhoneNumber)) {
                currentSource = DataBt.sPhoneNumber;
                setDisplayNameBytes(currentSource);
                // A number that turns null is kept as empty, so the next run can compare it.
                if (currentSource == null)
                    currentSource = "";
            }
        }
    };
    /**
     * Last phone number sent to the MCU. It is never left null, so equals can be called on it.
     */
    public String currentSource = "";
    /**
     * -1 is not one of the modes 1, 2, 4 or 5, so the first run always sends.
     */
    public int sourceType = -1;
    /**
     * Last value of btPlaying. It is compared to tell when the phone enters or leaves states 3 to
     * 5.
     */
    public boolean sourceChanged = false;

    /**
     * Frames of fewer than three bytes are dropped. The checksum adds every byte from index 1 to
     * the last, including the last slot, so callers must leave that slot 0. The low byte of the
     * sum is then inverted into it. For {0x2E,0x81,0x01,0x01,0x00} the sum is 0x83 and the
     * checksum is 0x7C. onReceive checks incoming frames the same way.
     */
    public static void sendFrame(byte[] frame) {
        if (frame == null || frame.length <= 2)
            return;
        int sum = 0;
        for (int i = 1; i <= frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) (sum ^ 0xFF);
        ToolkitDev.writeCanbusDirect(frame);
        ObjApp.getMsgView().log(LogType.CANBUS, "" + Print.hex(frame, 0, frame.length));
    }

    @Override
    public void onInit() {
        // registerTask is attached to four events and also posted once, so one status packet goes
        // out at start.
        EventRadio.NE_RADIO_FREQ.addNotify(registerTask, 1);
        EventMain.NE_PLAY_TIME.addNotify(registerTask, 1);
        EventMain.NE_PLAY_TRACK.addNotify(registerTask, 1);
        EventMain.NE_APP_ID.addNotify(registerTask, 1);
        ControlHub.CanbusKeys.post(registerTask);
        EventMain.NE_ACC_ON.addNotify(keepAliveTask, 1);
        EventBt.NE_PHONE_NUMBER.addNotify(sourceCheckTask, 1);
        EventBt.NE_PHONE_STATE.addNotify(sourceCheckTask, 1);
        // Defaults for all lock states. The switch below overrides them per state.
        settings.titles = null;
        settings.enableFirst = 1;
        settings.enableSecond = 1;
        settings.enableThird = 1;
        settings.enableExtra = 0;
        ControlHub.CanbusKeys.post(ackTask);
        // States 7 and 8 report on radio changes, and 9 also starts the time sync. State 6 turns
        // off all three settings and landscape. States 10 and 11 get one empty title and
        // landscape. States 12 and 17 get landscape only.
        switch (CanBusState.lockState) {
            case 7:
            case 8:
                EventRadio.NE_RADIO_FREQ.addNotify(reportTask, 1);
                break;
            case 9:
                CanbusFactory.addToQueueJ(timeSyncTask);
                EventRadio.NE_RADIO_FREQ.addNotify(reportTask, 1);
                break;
            case 6:
                settings.titles = null;
                settings.enableFirst = 0;
                settings.enableSecond = 0;
                settings.enableThird = 0;
                settings.enableLandscape = 0;
                break;
            case 10:
            case 11:
                settings.titles = new String[]{""};
                settings.enableLandscape = 1;
                EventRadio.NE_RADIO_FREQ.addNotify(reportTask, 1);
                break;
            case 12:
                settings.titles = null;
                settings.enableLandscape = 1;
                break;
            case 17:
                settings.titles = null;
                settings.enableLandscape = 1;
                break;
            default:
                break;
        }
        // The value 1 is Configuration.ORIENTATION_PORTRAIT. In portrait, landscape stays off
        // whatever the lock state chose.
        if (App.getInstance().getResources().getConfiguration().orientation == 1)
            settings.enableLandscape = 0;
    }

    @Override
    public void onRelease() {
        // Undoes every registration and post that onInit or the ACC handler may have made,
        // including a heartbeat that is still running.
        EventRadio.NE_RADIO_FREQ.removeNotify(registerTask);
        EventMain.NE_PLAY_TIME.removeNotify(registerTask);
        EventMain.NE_PLAY_TRACK.removeNotify(registerTask);
        EventMain.NE_APP_ID.removeNotify(registerTask);
        ControlHub.CanbusKeys.remove(registerTask);
        ControlHub.CanbusKeys.remove(ackTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(reportTask);
        EventMain.NE_PLAY_TIME.removeNotify(reportTask);
        EventMain.NE_PLAY_TRACK.removeNotify(reportTask);
        EventMain.NE_APP_ID.removeNotify(reportTask);
        EventBt.NE_PHONE_NUMBER.removeNotify(sourceCheckTask);
        EventBt.NE_PHONE_STATE.removeNotify(sourceCheckTask);
        CanbusFactory.removeFromQueueJ(timeSyncTask);
        EventMain.NE_ACC_ON.removeNotify(keepAliveTask);
        ControlHub.CanbusKeys.remove(heartbeatTask);
    }

    @Override
    public ModuleObject get(int stateCode, int[] data, float[] params, String[] strings) {
        // No state codes are answered here. Every query returns null.
        return null;
    }

    @Override
    public void cmd(int stateCode, int[] data, float[] params, String[] values) {
        // Codes 0 and 1 read data[0] and data[1], and code 4 reads data[0] to data[5]. The caller
        // must supply that many entries. Unknown codes are ignored.
        switch (stateCode) {
            case 0:
                ToolkitDev.writeMcu(0xE3, -88, 2, data[0], data[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(0xE3, -32, 2, data[0], data[1]);
                break;
            case 4:
                // The length byte 0x06 covers the six data bytes. The trailing 0x00 is the
                // checksum slot.
                sendFrame(new byte[]{0x2E, (byte) 0xC7, 0x06, (byte) data[0], (byte) data[1], (byte) data[2],
                        (byte) data[3], (byte) data[4], (byte) data[5], 0x00});
                pendingAck = 1;
                break;
            case 5:
                sendFrame(new byte[]{0x2E, (byte) 0x90, 0x01, 0x21, 0x00});
                pendingAck = 1;
                break;
            case 1005:
                // Acts only in lock state 4 with at least one data value. Value 4 sends a separate
                // MCU command, and any other value is sent plus one.
                if (data != null && data.length > 0 && CanBusState.lockState == 4) {
                    if (data[0] == 4)
                        ToolkitDev.writeMcu(1, 0, 0x79);
                    else
                        ToolkitDev.writeMcu(0xE3, -89, 1, data[0] + 1);
                    return;
                }
                break;
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        switch (updateCode) {
            default:
                // For codes 0 to 97, the callback at once receives the current value of that slot.
                // Other codes are ignored.
                if (updateCode >= 0 && updateCode < 98)
                    ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
                break;
        }
    }

    @Override
    public void onReceive(byte[] bytes) {

        // Logged before the empty check, so an empty chunk is still logged.
        if (bytes != null)
            ObjApp.getMsgView().log(LogType.CANBUS, "" + Print.hex(bytes, 0, bytes.length));

        // A null or empty read pauses the calling thread for 100 ms before returning.
        if (bytes == null || bytes.length <= 0) {
            ToolkitApp.threadSleep(100);
            return;
        }

        // When the chunk would overflow the buffer, all buffered bytes are dropped, including a
        // partial frame, and parsing starts over with this chunk.
        if (bufferLength + bytes.length > 1024) {
            bufferLength = 0;
            scanPos = 0;
            frameEnd = 0;
        }

        System.arraycopy(bytes, 0, buffer, bufferLength, bytes.length);
        bufferLength += bytes.length;

        // Finishes the frame left incomplete by the last call. Its header is now at index 0 and
        // its checksum at frameEnd, so nothing happens until that byte has arrived. A good frame
        // is parsed from index 1, its command byte, and answered with a 0xFF byte. A bad frame
        // restarts the scan at index 1 to look for a header inside it.
        if (frameEnd != 0) {
            if (frameEnd >= bufferLength)
                return;
            int checksum = buffer[1];
            for (int i = 2; i < frameEnd; i++) {
                checksum += buffer[i];
            }
            if ((byte) (checksum ^ 0xFF) == buffer[frameEnd]) {
                parseFrame(buffer, 1, frameEnd - 1);
                DataDev.SERIAL_CANBUS.write(new byte[]{-1});
                scanPos = frameEnd + 1;
            } else {
                scanPos = 1;
            }
            frameEnd = 0;
        }

        // Stops two bytes before the end, so that the header, command and length bytes are all
        // present. A frame is 0x2E, command, length n, n data bytes and a checksum, so the
        // checksum sits at scanPos + 3 + n. A header at 4 with n = 2 puts the checksum at 9 and
        // needs at least 10 buffered bytes.
        for (scanPos = scanPos; scanPos < bufferLength - 2; scanPos++) {
            if (buffer[scanPos] == 0x2E) {
                frameEnd = (buffer[scanPos + 2] & 0xFF) + scanPos + 3;
                if (frameEnd >= bufferLength) {
                    // Keeps only the offset from the header and leaves scanPos on the header, so
                    // compaction moves the header to index 0 and the stored offset becomes its
                    // index.
                    frameEnd -= scanPos;
                    break;
                }
                int checksum = buffer[scanPos + 1];
                for (int i = scanPos + 2; i < frameEnd; i++) {
                    checksum += buffer[i];
                }
                // On a mismatch, scanPos is left alone and the loop tries the next byte, so a
                // stray 0x2E does not swallow real data.
                if ((byte) (checksum ^ 0xFF) == buffer[frameEnd]) {
                    parseFrame(buffer, scanPos + 1, frameEnd - scanPos - 1);
                    DataDev.SERIAL_CANBUS.write(new byte[]{-1});
                    // The loop's ++ then moves past the checksum byte.
                    scanPos = frameEnd;
                }
                frameEnd = 0;
            }
        }

        // Moves the unconsumed tail to the front. When no frame is pending, the last two bytes are
        // kept, because they may be the start of a header whose length byte has not arrived yet.
        if (scanPos != 0) {
            bufferLength -= scanPos;
            if (bufferLength != 0)
                System.arraycopy(buffer, scanPos, buffer, 0, bufferLength);
            scanPos = 0;
        }
    }

    /**
     * Payload: two command bytes, a length byte equal to the character count plus 2 (for the fixed
     * 0x04 0x02 bytes), then one byte per character. "123" gives eight values with length byte 5.
     * Each char is cut to its low 8 bits, so only single-byte characters come through unchanged.
     */
    public final void setDisplayNameBytes(String name) {
        if (name == null)
            return;
        int[] payload = new int[name.toCharArray().length + 5];
        payload[0] = -29;
        payload[1] = -54;
        payload[2] = (byte) (name.toCharArray().length + 2);
        payload[3] = 0x04;
        payload[4] = 0x02;
        for (int i = 0; i < name.length(); i++) {
            payload[5 + i] = (byte) name.charAt(i);
        }
        ToolkitDev.writeMcu(payload);
    }

    public final void sendMode(int mode) {
        // sourceCheckTask passes modes 1, 2, 4 or 5.
        ToolkitDev.writeMcu(-29, -59, 2, 0x00, (byte) mode);
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        byte value;
        switch (frame[offset]) {
            case 0x20:
                // Key frames: data byte 0 is the key code and data byte 1 is 1 for press or 0 for
                // release. When nothing matches, i ends at idMap.length, which the press branches
                // test.
                if (CanBusState.isEnabled()) {
                    boolean pressed = (frame[offset + 3] & 0xFF) == 0x01;
                    boolean released = (frame[offset + 3] & 0xFF) == 0x00;
                    frameId = frame[offset + 2] & 0xFF;
                    int i;
                    for (i = 0; i < idMap.length; i++) {
                        if (frameId == idMap[i][0]) {
                            if (frameId != 0)
                                matchIndex = i;
                            break;
                        }
                    }
                    switch (CanBusState.lockState) {
                        case 7:
                        case 8:
                            // In states 7 and 8, key 0x0A sends a full press and release of 0x1A
                            // in phone states 4 and 5, otherwise of 0x0C. It does not use idMap.
                            if (frameId == 0x0A) {
                                if (DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5) {
                                    ControlHub.CanbusKeys.sendKey(0x1A, 0);
                                    ControlHub.CanbusKeys.sendKey(0x1A, 1);
                                    return;
                                } else {
                                    ControlHub.CanbusKeys.sendKey(0x0C, 0);
                                    ControlHub.CanbusKeys.sendKey(0x0C, 1);
                                    return;
                                }
                            }
                            // A press sends key-down for the matched row. A release sends key-up
                            // for the row remembered from the press and then stores 0xFF, so a
                            // second release frame sends nothing.
                            if (pressed) {
                                if (i < idMap.length) {
                                    ControlHub.CanbusKeys.sendKey(idMap[i][1], 0);
                                    return;
                                }
                                return;
                            }
                            if (released) {
                                if (matchIndex < idMap.length && matchIndex != 0xFF)
                                    ControlHub.CanbusKeys.sendKey(idMap[matchIndex][1], 1);
                                matchIndex = 0xFF;
                            }
                            return;
                        case 9:
                            // In state 9, key 3 becomes 18 during phone state 3, and key 4 becomes
                            // 0x1A during phone states 3 to 5. Each is sent as an immediate press
                            // and release.
                            if (frameId == 3) {
                                if (DataBt.sPhoneState == 3) {
                                    ControlHub.CanbusKeys.sendKey(18, 0);
                                    ControlHub.CanbusKeys.sendKey(18, 1);
                                } else {
                                    ControlHub.CanbusKeys.sendKey(3, 0);
                                    ControlHub.CanbusKeys.sendKey(3, 1);
                                }
                                return;
                            }

                            if (frameId == 4) {
                                if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5) {
                                    ControlHub.CanbusKeys.sendKey(0x1A, 0);
                                    ControlHub.CanbusKeys.sendKey(0x1A, 1);
                                } else {
                                    ControlHub.CanbusKeys.sendKey(4, 0);
                                    ControlHub.CanbusKeys.sendKey(4, 1);
                                }
                                return;
                            }
                            if (pressed) {
                                if (i < idMap.length) {
                                    ControlHub.CanbusKeys.sendKey(idMap[i][1], 0);
                                    return;
                                }
                                return;
                            }
                            if (released) {
                                if (matchIndex < idMap.length && matchIndex != 0xFF)
                                    ControlHub.CanbusKeys.sendKey(idMap[matchIndex][1], 1);
                                matchIndex = 0xFF;
                            }
                            return;
                        default:
                            if (pressed) {
                                if (i < idMap.length) {
                                    ControlHub.CanbusKeys.sendKey(idMap[i][1], 0);
                                    return;
                                }
                                return;
                            }
                            if (released) {
                                if (matchIndex < idMap.length && matchIndex != 0xFF)
                                    ControlHub.CanbusKeys.sendKey(idMap[matchIndex][1], 1);
                                this.matchIndex = 255;
                            }
                            return;
                    }
                }
                return;
            case 0x21:
                // Climate frame. Two byte layouts are chosen by DataCanbus.sCanbusId.
                if (DataCanbus.sCanbusId == 0xC019D) {
                    ObjApp.getMsgView().log(LogType.CANBUS, "rec obd data---->" + Print.hex(frame, offset, frame[offset + 1] + 2));
                    value = (byte) (frame[offset + 2] & 0xFF);
                    // The top three bits select a pattern of three flags: 1 sets 0x13, 2 sets 0x13
                    // and 0x14, 3 sets 0x14, 4 sets 0x12 and 0x14, 5 sets 0x12, and other values
                    // set none. A byte 0x45 gives 2. The raw value goes to 0x4D.
                    int event = (value >> 5) & 7;
                    int event2 = 0;
                    int event3 = 0;
                    int event4 = 0;
                    switch (event) {
                        case 1:
                            event3 = 1;
                            break;
                        case 2:
                            event3 = 1;
                            event4 = 1;
                            break;
                        case 3:
                            event4 = 1;
                            break;
                        case 4:
                            event2 = 1;
                            event4 = 1;
                            break;
                        case 5:
                            event2 = 1;
                            break;
                    }
                    CanbusFactory.sendParam(0x12, event2);
                    CanbusFactory.sendParam(0x13, event3);
                    CanbusFactory.sendParam(0x14, event4);
                    CanbusFactory.sendParam(0x4D, event);
                    CanbusFactory.sendParam(0xD, 1 & (value >> 4));
                    // Bit 3 wins over bit 2. If neither bit is set, no 0xC parameter is sent.
                    if ((value >> 3 & 1) == 1) {
                        CanbusFactory.sendParam(0xC, 0);
                    } else if ((value >> 2 & 1) == 1) {
                        CanbusFactory.sendParam(0xC, 1);
                    }
                    CanbusFactory.sendParam(0xB, 1 & (value >> 1));
                    // Parameter 0xA is sent inverted: bit 0 set gives 0, clear gives 1.
                    if ((value >> 0 & 1) == 1) {
                        CanbusFactory.sendParam(0xA, 0);
                    } else {
                        CanbusFactory.sendParam(0xA, 1);
                    }
                    // Second byte: the high nibble goes to 0x15, and bits 3 to 0 go to 0x35, 0xF,
                    // 0x26 and 0xE.
                    event = (byte) (frame[offset + 3] & 0xFF);
                    CanbusFactory.sendParam(0x15, 15 & (event >> 4));
                    CanbusFactory.sendParam(0x35, 1 & (event >> 3));
                    CanbusFactory.sendParam(0xF, 1 & (event >> 2));
                    CanbusFactory.sendParam(0x26, 1 & (event >> 1));
                    CanbusFactory.sendParam(0xE, 1 & (event >> 0));
                    // Temperatures are bits 7 to 2 of data bytes 2 and 3. The system property
                    // swaps which byte goes to left (0x1B) and right (0x1C).
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        CanbusFactory.sendParam(0x1B, 0x3F & (frame[offset + 5] >> 2));
                        CanbusFactory.sendParam(0x1C, 0x3F & (frame[offset + 4] >> 2));
                        return;
                    } else {
                        CanbusFactory.sendParam(0x1B, 0x3F & (frame[offset + 4] >> 2));
                        CanbusFactory.sendParam(0x1C, 0x3F & (frame[offset + 5] >> 2));
                        return;
                    }
                } else {
                    // Other layout: five data bytes.
                    byte value1 = frame[offset + 2];
                    byte temperature = frame[offset + 3];
                    byte event3 = frame[offset + 4];
                    byte value2 = frame[offset + 5];
                    value = frame[offset + 6];
                    CanbusFactory.sendParam(0xA, 1 & (value1 >> 7));
                    CanbusFactory.sendParam(0xB, 1 & (value1 >> 6));
                    CanbusFactory.sendParam(0xC, 3 & (value1 >> 4));
                    CanbusFactory.sendParam(0xD, 1 & (value1 >> 3));
                    CanbusFactory.sendParam(0x10, 1 & (value1 >> 1));
                    int event = 0;
                    int event5 = 0;
                    int event7 = 0;
                    // The low nibble uses the same flag pattern as the other layout, sent to the
                    // same parameters 18, 19 and 20 (0x12 to 0x14). The whole byte goes to 0x4D.
                    switch (15 & temperature) {
                        case 1:
                            event = 1;
                            break;
                        case 2:
                            event = 1;
                            event7 = 1;
                            break;
                        case 3:
                            event7 = 1;
                            break;
                        case 4:
                            event5 = 1;
                            event7 = 1;
                            break;
                        case 5:
                            event5 = 1;
                            break;
                    }
                    CanbusFactory.sendParam(18, event5);
                    CanbusFactory.sendParam(19, event);
                    CanbusFactory.sendParam(20, event7);
                    CanbusFactory.sendParam(0x4D, 0xFF & temperature);
                    CanbusFactory.sendParam(0x15, 15 & event3);
                    // The property swaps which byte is decoded as the left temperature and which
                    // as the right.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        value2 = frame[offset + 6];
                        value = frame[offset + 5];
                    }
                    if (DataCanbus.sCanbusId == 0x9019D) {
                        // With n as the low five bits: if bit 7 is clear the result is (n + 16) *
                        // 2, if set n + 36, capped at 64. 0x05 gives 42, 0x85 gives 41 and 0x9F
                        // gives 67, which is cut to 64.
                        byte LHTemp = (byte) (value2 & 0x1F);
                        if ((1 & (value2 >> 7)) == 0)
                            LHTemp = (byte) ((LHTemp + 16) * 2);
                        else
                            LHTemp = (byte) (LHTemp + 36);
                        if (LHTemp > 64)
                            LHTemp = 64;

                        CanbusFactory.sendParam(27, LHTemp);

                        byte RHTemp = (byte) (value & 0x1F);
                        if ((1 & (value >> 7)) == 0)
                            RHTemp = (byte) ((RHTemp + 16) * 2);
                        else
                            RHTemp = (byte) (RHTemp + 36);
                        if (RHTemp > 64)
                            RHTemp = 64;
                        CanbusFactory.sendParam(28, RHTemp);
                        return;
                    }
                    temperature = value2;
                    // Raw 0xF1 and 0xF2 (signed -15 and -14) are sent as -2 and -3. Other values
                    // are decoded as in the branch above.
                    if (temperature == -15) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (temperature == -14) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        byte LHTemp;
                        if ((temperature >> 7 & 1) == 0)
                            LHTemp = (byte) (((temperature & 31) + 16) * 2);
                        else
                            LHTemp = (byte) ((temperature & 31) + 36);
                        if (LHTemp > 64)
                            LHTemp = 64;
                        CanbusFactory.sendParam(27, LHTemp);
                    }

                    event3 = value;
                    if (event3 == -15) {
                        CanbusFactory.sendParam(28, -2);
                        return;
                    } else if (event3 == -14) {
                        CanbusFactory.sendParam(28, -3);
                        return;
                    } else {
                        byte rhTemp;
                        if ((event3 >> 7 & 1) == 0)
                            rhTemp = (byte) (((event3 & 31) + 16) * 2);
                        else
                            rhTemp = (byte) ((event3 & 31) + 36);
                        if (rhTemp > 64)
                            rhTemp = 64;
                        CanbusFactory.sendParam(28, rhTemp);
                        return;
                    }
                }

            case 0x22:
                // Four rear radar levels, each converted through encodeVentMode before it reaches
                // HandlerMain.
                HandlerMain.radarRl(ControlHub.CommandPackets.encodeVentMode(frame[offset + 2] & 0xFF));
                HandlerMain.radarRml(ControlHub.CommandPackets.encodeVentMode(frame[offset + 3] & 0xFF));
                HandlerMain.radarRmr(ControlHub.CommandPackets.encodeVentMode(frame[offset + 4] & 0xFF));
                HandlerMain.radarRr(ControlHub.CommandPackets.encodeVentMode(frame[offset + 5] & 0xFF));
                return;

            case 0x23:
                int level1 = frame[offset + 2] & 0xFF;
                int level2 = frame[offset + 3] & 0xFF;
                int level3 = frame[offset + 4] & 0xFF;
                int level4 = frame[offset + 5] & 0xFF;

                // All four front levels at zero sends radar(0). Otherwise a change from the stored
                // levels shows the radar for a countdown of 4, but only while sHostBackcar is 0.
                if (level1 == 0 && level2 == 0 && level3 == 0 && level4 == 0) {
                    HandlerMain.radar(0);
                } else {
                    if (ControlHub.CommandPackets.RadarFl != level1 || ControlHub.CommandPackets.RadarFml != level2 ||
                            ControlHub.CommandPackets.RadarFmr != level3 || ControlHub.CommandPackets.RadarFr != level4) {
                        if (DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                            ControlHub.CommandPackets.radarnum = 4;
                            ControlHub.CanbusKeys.post(ControlHub.CommandPackets.countdownTask);
                        }
                    }
                }

                // The levels are stored only after the comparison, so the next frame is compared
                // with this one.
                ControlHub.CommandPackets.RadarFl = level1;
                ControlHub.CommandPackets.RadarFml = level2;
                ControlHub.CommandPackets.RadarFmr = level3;
                ControlHub.CommandPackets.RadarFr = level4;
                HandlerMain.radarFl(ControlHub.CommandPackets.encodeVentMode(frame[offset + 2] & 0xFF));
                HandlerMain.radarFml(ControlHub.CommandPackets.encodeVentMode(frame[offset + 3] & 0xFF));
                HandlerMain.radarFmr(ControlHub.CommandPackets.encodeVentMode(frame[offset + 4] & 0xFF));
                HandlerMain.radarFr(ControlHub.CommandPackets.encodeVentMode(frame[offset + 5] & 0xFF));
                return;

            case 0x24:
                if (CanBusState.isEnabled()) {
                    // Setting bit 7 puts these key codes in 0x80 to 0xFF, apart from the 0x20
                    // codes. A raw 0 becomes 0x80.
                    value = (byte) (frame[offset + 2] | 0x80);
                    boolean pressed2 = frame[offset + 3] != 0;
                    this.frameId = value & 0xFF;
                    int j;
                    for (j = 0; j < this.idMap.length; j++) {
                        if (this.frameId == this.idMap[j][0]) {
                            if (this.frameId != 0)
                                this.matchIndex = j;
                            break;
                        }
                    }
                    // For this sCanbusId, code 0x9C opens the Bluetooth dial page. Otherwise a
                    // nonzero raw byte is a press and zero a release of the remembered row.
                    if (DataCanbus.sCanbusId == 0x4019D) {
                        if (frameId == 0x9C) {
                            JumpPage.btPageDialByKey();
                            return;
                        } else if ((frame[offset + 2] & 0xFF) != 0) {
                            if (j < idMap.length) {
                                ControlHub.CanbusKeys.sendKey(idMap[j][1], 0);
                                return;
                            }
                        } else if (matchIndex < idMap.length)
                            ControlHub.CanbusKeys.sendKey(idMap[matchIndex][1], 1);
                        return;
                    } else if (frameId == 0x82) {
                        if (pressed2 && j < idMap.length) {
                            ControlHub.CanbusKeys.sendKey(idMap[j][1], 0);
                            ControlHub.CanbusKeys.sendKey(idMap[j][1], 1);
                        }
                        return;
                    } else if (frameId == 0x83) {
                        if (pressed2 && j < idMap.length) {
                            ControlHub.CanbusKeys.sendKey(idMap[j][1], 0);
                            ControlHub.CanbusKeys.sendKey(idMap[j][1], 1);
                        }
                        return;
                    } else if (frameId == 0x89) {
                        if (pressed2 && j < idMap.length) {
                            ControlHub.CanbusKeys.sendKey(idMap[j][1], 0);
                            ControlHub.CanbusKeys.sendKey(idMap[j][1], 1);
                        }
                        return;
                    } else if (frameId == 0x8A) {
                        if (pressed2 && j < idMap.length) {
                            ControlHub.CanbusKeys.sendKey(idMap[j][1], 0);
                            ControlHub.CanbusKeys.sendKey(idMap[j][1], 1);
                        }
                        return;
                    } else {
                        // Here matchIndex is not cleared after a release, unlike the 0x20 path.
                        if (pressed2) {
                            if (j < idMap.length) {
                                ControlHub.CanbusKeys.sendKey(idMap[j][1], 0);
                                return;
                            }
                        } else {
                            if (matchIndex < idMap.length)
                                ControlHub.CanbusKeys.sendKey(idMap[matchIndex][1], 1);
                        }
                        return;
                    }
                }
                return;
            case 0x7D:
                switch (frame[offset + 2] & 0xFF) {
                    case 1:
                        // Subtype 1: bits 3 and 4 of the next byte go to one of two ControlHub
                        // light handlers, chosen by a system property.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0)
                            ControlHub.CommandPackets.updateLightTimers((frame[offset + 3] >> 3) & 1,
                                    (frame[offset + 3] >> 4) & 1, 0);
                        else
                            ControlHub.CommandPackets.applyLightStates((frame[offset + 3] >> 3) & 1,
                                    (frame[offset + 3] >> 4) & 1, 0);
                        return;
                    case 3:
                        // A 16-bit little-endian value divided by 100. Bytes 0x10 0x27 give 10000,
                        // and 100 is sent to parameter 1031 and to the widget slot 1049.
                        int event3 = (frame[offset + 3] & 0xFF) | ((frame[offset + 4] << 8) & 0xFF00);
                        int value2 = event3 / 100;
                        CanbusFactory.sendParam(1031, value2);
                        ModuleCallbackList.update(CanBusState.widgetSlots,
                                1049, new int[]{1, value2}, null, null);
                        return;
                    case 8:
                        // After the first subtype 8 angle, framesSuppressed blocks the 0x28 angle
                        // frames, so only one source drives the steering angle.
                        CanbusFactory.sendSteerAngleSigned16(frame[offset + 3], frame[offset + 4], true, 0x21C);
                        framesSuppressed = true;
                        return;
                    case 10:
                        int[] data = new int[1];
                        // 16-bit little-endian value, sent as a one-element array.
                        data[0] = ((frame[offset + 4] << 8) & 0xFF00) | (frame[offset + 3] & 0xFF);
                        CanbusFactory.sendParam(1032, data);
                        return;
                }
                return;
            case 0x7F:
                // The version text is length - 2 bytes after the command and length bytes, decoded
                // with the platform default charset.
                HandlerCanbus.canbusVer(new String(frame, offset + 2, length - 2));
                return;
            case 0x28:
                if (!framesSuppressed)
                    CanbusFactory.sendSteerAngleMagnitude15(frame[offset + 3], frame[offset + 2], false, 5400);
                return;
            case 0x40:
                int mode = frame[offset + 2] & 0xFF;
                // Modes 2 to 5 are sent as 0 to 3. Other modes are ignored.
                if (mode >= 2 && mode < 6)
                    CanbusFactory.sendParam(0x3F5, mode - 2);
                return;
            case 0x43:
                if (CanBusState.isEnabled()) {
                    // Setting bits 7 and 6 maps these key codes to 0xC0 to 0xFF.
                    value = (byte) (frame[offset + 2] | 0xC0);
                    boolean pressed = frame[offset + 3] != 0;
                    this.frameId = value & 0xFF;
                    int i;
                    for (i = 0; i < this.idMap.length; i++) {
                        if (this.frameId == this.idMap[i][0]) {
                            if (this.frameId != 0)
                                this.matchIndex = i;
                            break;
                        }
                    }
                    if (pressed) {
                        if (i < this.idMap.length) {
                            ControlHub.CanbusKeys.sendKey(this.idMap[i][1], 0);
                            return;
                        }
                    } else {
                        if (this.matchIndex < this.idMap.length)
                            ControlHub.CanbusKeys.sendKey(this.idMap[this.matchIndex][1], 1);
                    }
                    return;
                }
                return;
            case 0x30:
                value = frame[offset + 2];
                // reverseFlag swaps which of bits 7 and 6 reports parameter 1 and which parameter
                // 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (value >> 7) & 1);
                    CanbusFactory.sendParam(1, (value >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (value >> 7) & 1);
                    CanbusFactory.sendParam(2, (value >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (value >> 5) & 1);
                CanbusFactory.sendParam(3, (value >> 4) & 1);
                CanbusFactory.sendParam(5, (value >> 3) & 1);
                CanbusFactory.sendParam(0, (value >> 2) & 1);
                if (CanBusState.isEnabled()) {
                    int event = frame[offset + 3] & 0xFF;
                    // 0xFE and 0xFF are skipped. Below 40 the result is 1000 - (40 - e) * 10, and
                    // from 40 to 200 it is 1000 + (e - 40) * 10. Bytes 25 and 65 give 850 and
                    // 1250. Bytes from 201 to 253 send 0.
                    if (event != 0xFE && event != 0xFF) {
                        int event4 = 0;
                        if (event < 40) {
                            event4 = 1000 - ((40 - event) * 10);
                        } else if (event >= 40 && event <= 200) {
                            event4 = 1000 + ((event - 40) * 10);
                        }
                        HandlerMain.tempOut(event4);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
