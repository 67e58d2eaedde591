/*
 * Drives a serial radar unit and relays its readings and settings to the scene and level buses.
 * RadarFrameParser checks frames that start AA A1 41. handleFrame dispatches them: 0x81 distances,
 * 0x82 unit state, 0x83/0x84 settings echoes, 0x78 firmware-transfer handshake and 0x11 poll
 * replies. Settings from handleUpdate are stored locally, shown through SceneManager and sent back
 * through a debounced scheduleSync → sendFlags. handleRead reports the stored values. While a
 * RadarProtocol transfer is active, transport is non-null: sendCommand sends nothing and onRawData
 * hands every raw chunk to the transfer. An ACC-on edge sets needSync, so the next frame triggers
 * a full settings request.
 */
package device;

import android.util.Log;

import app.canbus.CanbusFactory;
import app.data.DataBus;
import app.settings.DataState;
import app.settings.MainController;
import app.ipc.CanbusRequest;
import app.sound.SoundManager;
import app.tire.SceneManager;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import app.util.RadarProtocol;
import app.util.SyncLocks;
import app.util.SystemUtil;

import java.io.File;
import java.util.Arrays;

public class RadarTianChangPlugin extends
        SerialPlugin<RadarTianChangPlugin.RadarFrameParser> {
    public final boolean active = true;

    /**
     * toggle1–3 are stored inverted relative to the UI value: UI 1 is stored as 0. state stays -1
     * until a recognised 0x82 reply arrives. flags holds the last packed settings byte.
     */
    public int distance = 0, mode = 0, toggle1 = 0, toggle2 = 0, toggle3 = 0,
            gear = 0, sensitivity = 20, state = -1, speed = 0, flags = 0;
    /**
     * needSync starts true, so the very first frame triggers the request burst. front remembers
     * the last direction, so SoundManager is called only on change.
     */
    public boolean needSync = true, front = false;
    public String filePath;

    public RadarProtocol transport = null;

    /**
     * Writes transfer bytes to the host as unsigned ints. Returns 1 on success, or -1 when no host
     * is attached.
     */
    public final RadarProtocol.WriteListener dataCallback = new RadarProtocol.WriteListener() {
        @Override
        public int write(byte... buffer) {
            if (host != null) {
                host.write(SystemUtil.bytesToUnsignedInts(buffer));
                return 1;
            }
            return -1;
        }
    };

    public final RadarProtocol.ProgressListener progressCallback = new RadarProtocol.ProgressListener() {
        @Override
        public void onProgress(final int percent, boolean error) {
            Log.e("Device", "onProgressChanged  progress: " + percent + " error: " + error);
            // Sprite slot 2 gets the percentage, or -2 on error.
            SceneManager.setSpriteInts(2, error ? -2 : percent);
        }
    };

    public final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            sendFlags();
        }
    };

    /**
     * Reacts only to an ACC-on edge, including the first run where lastAcc is -1. It marks a
     * resync and, 300 ms later, sends 130, the code the unit answers with a 0x82 state frame.
     */
    public final Runnable accWatcher = new Runnable() {
        public int lastAcc = -1;

        @Override
        public void run() {
            if (DataState.accOn == 1 && lastAcc != DataState.accOn) {
                needSync = true;
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendCommand(130, 16);
                        }
                    }, 300);
                }
            }
            // Updated on every run, so repeated ACC-on events do not resend.
            lastAcc = DataState.accOn;
        }
    };

    /**
     * Registered on SyncLocks.writeLock and sends command 133 with the current radar value.
     */
    public final Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            sendCommand(133, 0, DataState.radarValue);
        }
    };

    /**
     * 255 lies outside setLevel's 0..249 range, so the front group falls to level 10. The runnable
     * is posted 3 s after each front-group 0x81 frame, so a group that gets no fresh data for 3 s
     * is cleared.
     */
    public final Runnable expandRunnable = new Runnable() {
        @Override
        public void run() {
            setLevelFor(RadarTianChangPlugin.this, 16, 255);
            setLevelFor(RadarTianChangPlugin.this, 15, 255);
            setLevelFor(RadarTianChangPlugin.this, 17, 255);
            setLevelFor(RadarTianChangPlugin.this, 14, 255);
        }
    };
    /**
     * Same as expandRunnable for the rear group 19, 20, 18, 21.
     */
    public final Runnable collapseRunnable = new Runnable() {
        @Override
        public void run() {
            setLevelFor(RadarTianChangPlugin.this, 19, 255);
            setLevelFor(RadarTianChangPlugin.this, 20, 255);
            setLevelFor(RadarTianChangPlugin.this, 18, 255);
            setLevelFor(RadarTianChangPlugin.this, 21, 255);
        }
    };
    /**
     * Sends 0x11 while ACC is on. Each 0x11 reply re-arms it after 500 ms, so polling lasts only
     * as long as the unit answers.
     */
    public final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (DataState.accOn == 1)
                sendCommand(17);
        }
    };

    public RadarTianChangPlugin(int id, int channel) {
        super(id, channel);
        protocol = new RadarFrameParser();
        protocol.loadHeader();
        startHandler();
        Log.e("Device", "============== DataMain.sAccOn: " + DataState.accOn);
        DataBus.eventBus.register(accWatcher, 1);
        SyncLocks.writeLock.register(initRunnable, 1);
    }

    public static void setLevelFor(RadarTianChangPlugin plugin, int function, int distance) {
        plugin.setLevel(function, distance);
    }

    @Override
    public void onAttach(PluginHost host) {
        super.onAttach(host);
    }

    /**
     * Command 0 needs at least two ints: ints[0] picks the setting and ints[1] gives its value.
     * Each setting changes only when the new value differs. A change updates sprite slot 0 and
     * schedules one debounced flags write.
     */
    @Override
    public boolean handleUpdate(int command, int[] ints, float[] floats,
                                String[] strings) {
        Log.e("Device", "==============  PluginRadarTianChang handleCmd cmdCode: " +
                command + "  ints :  " + Arrays.toString(ints) + "  strs: " + Arrays.toString(strings));
        switch (command) {
            case 0: {
                if (SystemUtil.hasIndex(ints, 1)) {
                    switch (ints[0]) {
                        case 0: { // mode
                            // Values outside 0..2 fall back to 0, for example {0, 5} sets mode 0.
                            int value = ints[1] >= 0 && ints[1] <= 2 ? ints[1] : 0;
                            if (value != mode) {
                                mode = value;
                                SceneManager.setSpriteInts(0, 0, value);
                                scheduleSync();
                            }
                        }
                        break;
                        case 1: {
                            // UI value 1 is stored as 0. The sprite gets toggle ^ 1, which is the
                            // UI value again.
                            int value = ints[1] == 1 ? 0 : 1;
                            if (value != toggle1) {
                                toggle1 = value;
                                SceneManager.setSpriteInts(0, 1, toggle1 ^ 1);
                                scheduleSync();
                            }
                        }
                        break;
                        case 2: {
                            int value = ints[1] == 1 ? 0 : 1;
                            if (value != toggle2) {
                                toggle2 = value;
                                SceneManager.setSpriteInts(0, 2, toggle2 ^ 1);
                                scheduleSync();
                            }
                        }
                        break;
                        case 3: {
                            int value = ints[1] == 1 ? 0 : 1;
                            if (value != toggle3) {
                                toggle3 = value;
                                SceneManager.setSpriteInts(0, 3, toggle3 ^ 1);
                                scheduleSync();
                            }
                        }
                        break;
                        case 4: { // gear
                            int value = ints[1] >= 0 && ints[1] <= 2 ? ints[1] : 0;
                            if (value != gear) {
                                gear = value;
                                SceneManager.setSpriteInts(0, 4, value);
                                scheduleSync();
                            }
                        }
                        break;
                        case 5: { // sensitivity
                            int value = ints[1] >= 0 ? ints[1] : 0;
                            if (value != sensitivity) {
                                sensitivity = value;
                                SceneManager.setSpriteInts(0, 5, sensitivity);
                                // Besides the flags sync, sensitivity is also sent on its own as
                                // 132, 0, value.
                                sendCommand(132, 0, sensitivity);
                                scheduleSync();
                            }
                        }
                        break;
                    }
                    // Returns true for every command 0 with two ints, even when ints[0] is not a
                    // known setting.
                    return true;
                }
            }
            break;
            case 1: {
                // request the radar state while it is still unknown
                if (SystemUtil.hasIndex(ints, 0) && ints[0] == 1 && state < 0) {
                    sendCommand(130, 0);
                }
            }
            break;
            case 2: {
                // start a firmware transfer from the given file
                if (SystemUtil.hasStringIndex(strings, 0)) {
                    String path = strings[0];
                    File file = new File(path);
                    // Only the file's existence is checked here. The transfer itself starts only
                    // when the unit answers 0x78 0xAA. A missing file puts -1 in sprite slot 2.
                    if (file.exists() && file.isFile()) {
                        filePath = path;
                        sendCommand(120, 0, 0xA5, 0x5A, 0x19, 0x88);
                    } else {
                        SceneManager.setSpriteInts(2, -1);
                    }
                }
            }
            break;
            default:
                break;
        }
        // Reached by every command except a command 0 that carried two ints.
        return super.handleUpdate(command, ints, floats, strings);
    }

    @Override
    public void handleFrame(int[] frame) {
        if ((frame[0] & 0xff) != 0x81) {
            Log.e("Device", "=====>  PluginRadarTianChang onHandle:"
                    + HexFormatter.formatRange(frame, 0, frame.length)
                    + " toSet: " + needSync);
        }
        // The burst sends 17, 130, 131 and 132, with 50 ms sleeps on the calling thread. It is
        // sent only when no transfer is active and a handler exists. needSync is cleared even if
        // nothing was sent.
        if (transport == null && needSync) {
            if (handler != null) {
                sendCommand(17);
                SystemUtil.sleep(50);
                sendCommand(130, 16);
                SystemUtil.sleep(50);
                sendCommand(131, 16);
                SystemUtil.sleep(50);
                sendCommand(132, 16);
            }
            needSync = false;
        }
        // RadarFrameParser subtracts 5 from the length byte, so frames with a length byte of 5 or
        // less are not dispatched.
        if (((RadarFrameParser) protocol).frameLength > 0) {
            int cmd = frame[0] & 0xff;
            switch (cmd) {
                case 0x81:
                    if (SystemUtil.hasIndex(frame, 8)) {
                        // As built by parseFlags, target.front holds bit 0x10 of frame[8], and
                        // that bit selects the 14–17 group or the 19–21 group.
                        RadarTarget target = parseFlags(frame[8]);
                        distance = SystemUtil.pack3(frame[1], frame[2],
                                frame[3]);
                        // The property swaps the pairs frame[4]/[5] and frame[6]/[7]. By default,
                        // frame[4] goes to 16/19, [5] to 15/20, [6] to 17/18 and [7] to 14/21.
                        if (!SystemUtil.getBooleanProperty(
                                "persist.tzy.radar.left2right", false)) {
                            setLevel(target.front ? 16 : 19, frame[4]);
                            setLevel(target.front ? 15 : 20, frame[5]);
                            setLevel(target.front ? 17 : 18, frame[6]);
                            setLevel(target.front ? 14 : 21, frame[7]);
                        } else {
                            setLevel(target.front ? 16 : 19, frame[5]);
                            setLevel(target.front ? 15 : 20, frame[4]);
                            setLevel(target.front ? 17 : 18, frame[7]);
                            setLevel(target.front ? 14 : 21, frame[6]);
                        }
                        SceneManager.setSpriteInts(1, 0, Math.min(Math.min(frame[4], frame[5]), Math.min(frame[6], frame[7])), target.front ? 1 : 0);//最小值
                        // The 3 s clear timer is re-armed only while ACC is on. Otherwise the last
                        // levels stay.
                        if (handler != null && DataState.accOn == 1) {
                            if (target.front) {
                                handler.removeCallbacks(expandRunnable);
                                handler.postDelayed(expandRunnable, 3000);
                            } else {
                                handler.removeCallbacks(collapseRunnable);
                                handler.postDelayed(collapseRunnable, 3000);
                            }
                        }
                    }
                    break;
                case 0x82:
                    // Any recognised code sets state to 0. The sprite gets 0 for 0x00, 1 for 0xAA
                    // or 0xA1, -2 for 0xFF and -1 for 0xA0. Unknown codes leave state at -1.
                    switch (frame[1]) {
                        case 0x00:
                            state = 0;
                            SceneManager.setSpriteInts(1, 1, 0);
                            break;
                        case 0xAA:
                            state = 0;
                            SceneManager.setSpriteInts(1, 1, 1);
                            break;
                        case 0xFF:
                            state = 0;
                            SceneManager.setSpriteInts(1, 1, -2);
                            break;
                        case 0xA1:
                            state = 0;
                            SceneManager.setSpriteInts(1, 1, 1);
                            break;
                        case 0xA0:
                            state = 0;
                            SceneManager.setSpriteInts(1, 1, -1);
                            break;
                        default:
                            break;
                    }
                    break;
                case 0x83:
                    switch (frame[1]) {
                        case 0xA0:
                            // The packed byte uses the same layout as sendFlags: bits 0–1 mode,
                            // bit 2 toggle1, bit 3 toggle2, bit 4 toggle3, bits 5–6 gear. For
                            // example, 0x45 gives mode 1, toggle1 1, toggle2 0, toggle3 0, gear 2.
                            int value = frame[2] & 0xff;
                            if (value != this.flags) {
                                this.flags = value;
                                value = flags & 0x03;
                                if (value != mode) {
                                    mode = value;
                                    SceneManager.setSpriteInts(0, 0, mode);
                                }
                                value = (flags >> 2) & 1;
                                if (value != this.toggle1) {
                                    this.toggle1 = value;
                                    SceneManager.setSpriteInts(0, 1, toggle1 == 0 ? 1 : 0);
                                }
                                value = (flags >> 3) & 1;
                                if (value != this.toggle2) {
                                    this.toggle2 = value;
                                    SceneManager.setSpriteInts(0, 2, toggle2 == 0 ? 1 : 0);
                                }
                                value = (flags >> 4) & 1;
                                if (value != this.toggle3) {
                                    this.toggle3 = value;
                                    SceneManager.setSpriteInts(0, 3, toggle3 == 0 ? 1 : 0);
                                }
                                value = (flags >> 5) & 3;
                                if (value != this.gear) {
                                    this.gear = value;
                                    SceneManager.setSpriteInts(0, 4, gear);
                                }
                            }
                            break;
                        case 0xAA:
                            // 0xAA asks for the settings again.
                            sendCommand(131, 16);
                            break;
                        default:
                            break;
                    }
                    break;
                case 0x84:
                    switch (frame[1]) {
                        case 0xA0:
                            int value = frame[2] & 0xff;
                            if (value != this.sensitivity) {
                                this.sensitivity = value;
                                SceneManager.setSpriteInts(0, 5, sensitivity);
                            }
                            break;
                        case 0xAA:
                            // 0xAA asks for sensitivity again.
                            sendCommand(132, 16);
                            break;
                    }
                    break;
                case 0x78:
                    switch (frame[1]) {
                        case 0x01:
                            // The transfer has ended: dropping transport re-enables sendCommand,
                            // and the state is requested again 600 ms later.
                            if (transport != null) {
                                transport = null;
                                filePath = null;
                            }
                            if (frame[1] == 1) {
                                needSync = true;
                                if (handler != null) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendCommand(130, 16);
                                        }
                                    }, 600);
                                }
                            } else {
                                if (progressCallback != null) {
                                    progressCallback.onProgress(-2, true);
                                }
                            }
                            break;
                        case 0xAA:
                            // The unit accepted command 120. A transfer is created only if a file
                            // path is stored and none is already running. It opens 600 ms later
                            // and sends its bytes through dataCallback.
                            if (transport == null) {
                                if (!SystemUtil.isNullOrEmpty(filePath)) {
                                    transport = new RadarProtocol();
                                    transport.setWriteListener(dataCallback);
                                    if (handler != null) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (transport != null) {
                                                    transport.setProgressListener(progressCallback);
                                                    transport.open(filePath);
                                                }
                                            }
                                        }, 600);
                                    }
                                }
                            }
                            break;
                        case 0xFF:
                            // Here frame[1] is 0xFF, so the check below fails. The transfer is
                            // dropped and progress reports -2 with the error flag.
                            if (transport != null) {
                                transport = null;
                                filePath = null;
                            }
                            if (frame[1] == 1) {
                                needSync = true;
                                if (handler != null) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendCommand(130, 16);
                                        }
                                    }, 600);
                                }
                            } else {
                                if (progressCallback != null)
                                    progressCallback.onProgress(-2, true);
                            }
                            break;
                    }
                    break;
                case 0x11: {
                    // Every 0x11 reply schedules the next poll 500 ms later. A changed frame[1] is
                    // stored as speed and shown in sprite slot 0, index 6.
                    if (handler != null) {
                        handler.removeCallbacks(pollRunnable);
                        handler.postDelayed(pollRunnable, 500);
                    }
                    if (SystemUtil.hasIndex(frame, 1)) {
                        if (frame[1] != speed) {
                            speed = frame[1];
                            SceneManager.setSpriteInts(0, 6, speed);
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onRawData(byte[] data) {
        // Raw bytes are used here only during a transfer. Otherwise this method ignores them.
        if (transport != null) {
            transport.feed(data);
        }
    }

    @Override
    public boolean handleRead(CanbusRequest request, int group, int index) {
        boolean handled = false;
        switch (group) {
            // Toggles are inverted back to their UI sense before reporting.
            case 0:
                ModuleCallbackList.sendInts(request, group, 0, mode);
                ModuleCallbackList.sendInts(request, group, 1, toggle1 == 0 ? 1 : 0);
                ModuleCallbackList.sendInts(request, group, 2, toggle2 == 0 ? 1 : 0);
                ModuleCallbackList.sendInts(request, group, 3, toggle3 == 0 ? 1 : 0);
                ModuleCallbackList.sendInts(request, group, 4, gear);
                ModuleCallbackList.sendInts(request, group, 5, sensitivity);
                ModuleCallbackList.sendInts(request, group, 6, speed);
                handled = true;
                break;
            case 1:
                // Group 1 does not set handled, so super.handleRead also runs after the state is
                // sent.
                ModuleCallbackList.sendInts(request, group, 1, state);
                break;
            default:
                break;
        }
        return !handled ? super.handleRead(request, group, index) : handled;
    }

    // scales the raw distance (0..249) to a level of 0..10
    public final void setLevel(int function, int distance) {
        // Rounds to nearest: 125 gives 5, 12 gives 0, 13 gives 1 and 249 gives 10. A low byte
        // above 249 gives 10.
        int level = (distance & 0xFF) >= 0 && (distance & 0xFF) <= 249 ? (int) ((distance & 0xFF) * 10 / 250f + 0.5f) : 10;
        if (level < 0) {
            return;
        }
        // With screen type 0 and the 360 camera disabled, every function is forced to level 10.
        if (DataState.screenType == 0 && !CanbusFactory.isCamera360Enabled()) {
            MainController.setLevelValue(function, 10);
            DataBus.levelBus.send(new int[]{function, 10});
        } else {
            MainController.setLevelValue(function, level);
            DataBus.levelBus.send(new int[]{function, level});
        }
    }

    public final RadarTarget parseFlags(int data) {
        // Bit 7 gives front and bit 4 gives mute. Level is 10 when the low three bits are 1, 2 or
        // 5, and -1 otherwise.
        boolean front = ((data >> 7) & 0xFF) == 1, mute = (data & 0x10) != 0;
        int level = (data & 0x07) == 1 || (data & 0x07) == 2
                || (data & 0x07) == 5 ? 10 : -1;
        // Only a change of bit 7 updates this.front and calls SoundManager.
        if (front != this.front) {
            this.front = front;
            SoundManager.setFlagAndRefresh(front);
        }
        // The RadarTarget is built from mute and level, so its front field holds the mute bit.
        return new RadarTarget(mute, level);
    }

    /**
     * Debounces settings writes: several changes within 50 ms send a single flags command.
     */
    public void scheduleSync() {
        if (handler != null) {
            handler.removeCallbacks(syncRunnable);
            handler.postDelayed(syncRunnable, 50);
        }
    }

    /**
     * Sends nothing while a transfer runs or when data is null or empty. The frame is AA 41 A1, a
     * size byte equal to payload length plus 5, the payload, and the low byte of the sum of all
     * previous bytes. For example, sendCommand(17) writes AA 41 A1 06 11 A3.
     */
    public void sendCommand(int... data) {
        if (transport != null) {
            return;
        }
        int length = data != null ? data.length : 0;
        if (length == 0) {
            return;
        }
        int index = 0, checksum = 0, size = length + 5;
        int[] buffer = new int[size];
        buffer[index++] = 0xAA;
        buffer[index++] = 0x41;
        buffer[index++] = 0xA1;
        buffer[index++] = size & 0xFF;
        for (int a = 0; a < index; a++) {
            checksum += buffer[a];
        }
        for (int a = 0; a < length; a++) {
            buffer[index++] = data[a];
            checksum += data[a];
        }
        buffer[index++] = checksum & 0xFF;
        Log.e("Device", "==============  PluginRadarTianChang write serial:" + HexFormatter.formatRange(buffer, 0, buffer.length));
        if (host != null) {
            host.write(buffer);
        }
    }

    public void sendFlags() {
        // Uses the same bit layout the 0x83 0xA0 echo is decoded with.
        int flags = (mode & 3) | (toggle1 & 1) << 2 | (toggle2 & 1) << 3
                | (toggle3 & 1) << 4 | (gear & 3) << 5;
        // Storing the packed byte means an identical 0x83 echo later does not repeat the sprite
        // updates.
        if (flags != this.flags)
            this.flags = flags;
        sendCommand(131, 0, flags);
    }

    /**
     * Holds a direction flag and level. parseFlags creates one for each 0x81 frame.
     */
    public class RadarTarget {
        public boolean front = true;
        public int level = 10;

        public RadarTarget(boolean front, int level) {
            this.front = front;
            this.level = level;
        }

        @Override
        public String toString() {
            return "isFornt : " + front + " level :" + level;
        }
    }

    /**
     * Frame parser for incoming frames, whose header order AA A1 41 differs from the AA 41 A1 that
     * sendCommand writes.
     */
    public class RadarFrameParser extends FrameParser {
        public int[] header15 = {0xAA, 0xA1, 0x41};

        @Override
        public int[] getHeader() {
            return header15;
        }

        @Override
        public boolean readLength(int value) {
            // The length byte counts 5 extra bytes: three header bytes, itself and the checksum.
            // For example, 6 means a 1-byte payload.
            if (frameLength == null)
                frameLength = (value & 0xFF) - 5;
            return frameLength != null;
        }

        @Override
        public boolean verifyChecksum(int checksum) {
            // Recomputes the sum the same way sendCommand builds it: the header, the original
            // length byte and the payload, with the low byte compared and no inversion.
            int _checksum = 0xAA + 0xA1 + 0x41 + ((frameLength + 5) & 0xFF);
            for (int a = 0; a < frameLength; a++)
                _checksum += buffer[a] & 0xFF;
            return (_checksum & 0xFF) == (checksum & 0xFF);
        }
    }
}
