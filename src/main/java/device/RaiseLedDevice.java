/*
 * Drives an LED controller over a serial link. Outgoing requests are framed by writeSerial.
 * Replies are parsed by RaiseFrameFormat, passed to handleFrame and decoded by dispatchData into
 * cached fields, which are republished through SceneManager only when a value changes. A listener
 * registered on ChannelTable.EventBus watches DataState.accOn: when it becomes 1, it schedules a
 * poll that switches the controller on and queries each record, and any other change sends the off
 * command. handleUpdate turns module commands into frames built from the cached state, and
 * handleRead reports that cache back to a requester.
 */
package device;

import android.graphics.Color;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Arrays;

import app.ipc.Request;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.tire.SceneManager;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import app.util.SystemUtil;

public class RaiseLedDevice extends SerialPlugin<RaiseLedDevice.RaiseFrameFormat>
{
    public final boolean enabled;
    /**
     * Starts at -1 so that the first decoded mode always counts as a change. handleUpdate also
     * shifts it into bits 6 and up of outgoing mode bytes.
     */
    public int mode;
    /**
     * Left and right position bytes at index 0 and 1. handleUpdate resends the cached side when
     * only one side changes.
     */
    public int[] positions;
    /**
     * Opaque colour ints built by Color.rgb, left then right.
     */
    public int[] colors;
    /**
     * levels[0] is a 0-7 value carried in the low bits of the effect byte, and levels[1] is a full
     * byte.
     */
    public int[] levels;
    public int count;
    public int phase;
    /**
     * Four segment values, replaced as a whole by setSegments.
     */
    public int[] segments;
    public int[] offsets;
    public int delay;
    public int intensity;
    public int effect;
    public int speed;
    public String version;
    public Runnable pollRunnable;
    public final Runnable stateRunnable;

    public RaiseLedDevice(int sourceId, int targetId) {
        super(sourceId, targetId);
        enabled = true;
        mode = -1;
        positions = new int[2];
        colors = new int[2];
        levels = new int[2];
        count = -1;
        phase = 0;
        segments = new int[4];
        offsets = new int[2];
        delay = 0;
        version = "";
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // Polling stops when accOn is not 1, and only stateRunnable posts it again.
                if (DataState.accOn != 1) {
                    return;
                }
                // While the host is busy, the poll retries every 500 ms instead of interleaving
                // its frames.
                if (host.isBusy()) {
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 500L);
                }
                else {
                    // Sends the on command, then queries record kinds 0 to 6, 15, 32, 141, 142 and
                    // 143 with 20 ms gaps. Replies carrying kinds 0-6 and 141-143 are decoded by
                    // dispatchData. The sleeps block the handler thread for about 240 ms.
                    writeSerial(129, 1, 1);
                    for (int index = 0; index <= 6; index++) {
                        SystemUtil.sleep(20L);
                        writeSerial(144, 2, 124, index);
                    }
                    SystemUtil.sleep(20L);
                    writeSerial(144, 2, 124, 15);
                    SystemUtil.sleep(20L);
                    writeSerial(144, 2, 124, 32);
                    SystemUtil.sleep(20L);
                    writeSerial(144, 2, 124, 141);
                    SystemUtil.sleep(20L);
                    writeSerial(144, 2, 124, 142);
                    SystemUtil.sleep(20L);
                    writeSerial(144, 2, 124, 143);
                }
            }
        };
        stateRunnable = new Runnable() {
            // Starts at 0, so a first call with accOn 0 sends nothing.
            public int lastState = 0;
            @Override
            public void run() {
                // Any poll still waiting is dropped on each call. A new one is posted only when
                // accOn changes to 1.
                handler.removeCallbacks(pollRunnable);
                int state = DataState.accOn;
                if (lastState != state) {
                    lastState = state;
                    if (state == 1) {
                        if (handler != null) {
                            // The first poll runs 5 s after accOn becomes 1.
                            handler.postDelayed(pollRunnable, 5000L);
                        }
                    }
                    else {
                        writeSerial(129, 1, 0);
                    }
                }
            }
        };
        // The handler is started before stateRunnable is registered, since stateRunnable posts the
        // poll to it.
        startHandler();
        protocol = new RaiseFrameFormat();
        protocol.loadHeader();
        ChannelTable.EventBus.register(stateRunnable, 1);
    }

    /**
     * Republishes the pair under sprite key 9 only when either value differs from the cache.
     */
    public void setOffsets(int offsetX, int offsetY) {
        if (offsetX != offsets[0] || offsetY != offsets[1]) {
            offsets[0] = offsetX;
            offsets[1] = offsetY;
            SceneManager.setSpriteInts(0, 9, new int[] { offsets[0], offsets[1] });
        }
    }

    public void setCount(int count) {
        if (this.count != count) {
            this.count = count;
            SceneManager.setSpriteInts(0, 7, new int[] { count });
        }
    }

    public void handleVersion(byte[] data) {
        // Decodes the bytes as ASCII and republishes the text under key 11 only when it differs
        // from the cached version.
        String version = new String(data, Charset.forName("ascii"));
        Log.e("Device", "==============  handleVersion version:" + version);
        if (!SystemUtil.stringEquals(version, this.version)) {
            this.version = version;
            SceneManager.setSpriteStrings(0, version, 11);
        }
    }

    public void setPhase(int phase) {
        if (this.phase != phase) {
            this.phase = phase;
            SceneManager.setSpriteInts(0, 8, new int[] { phase });
        }
    }

    // Frame: 0x2E, command, payload length, payload..., inverted checksum
    public void writeSerial(int... data) {
        // Does nothing when host is null or no values are given. Holding the host lock keeps each
        // frame whole against other writers that lock host, such as handleFrame.
        if (host != null) {
            synchronized(host) {
                int length = 0;
                if (data != null) {
                    length = data.length;
                }
                if (length == 0) {
                    return;
                }
                // data[0] is the command. data[1] is never sent: the length byte is recomputed as
                // the count of values after it, and data[2] onward becomes the payload. For
                // example, writeSerial(144, 2, 124, 5) sends 46, 144, 2, 124, 5, 236. The sum
                // 144+2+124+5 = 275 has low byte 19, and 19 inverted is 236.
                int[] sendData = new int[length + 2];
                int checksum = 0;
                sendData[0] = 46;
                sendData[1] = data[0];
                sendData[2] = length - 2;
                checksum += (sendData[1] + sendData[2]) & 255;
                for (int index = 2; index < length; index++) {
                    checksum += data[index] & 255;
                    sendData[index + 1] = data[index];
                }
                sendData[length + 1] = (0xff ^ checksum) & 255;
                Log.e("Device", "==============  PluginWLLeds write serial:" + HexFormatter.toHex(sendData, 0, sendData.length));
                host.write(sendData);
            }
        }
    }

    /**
     * Only event 0 with an ints[0] is handled here. ints[0] selects the setting and the later
     * entries hold its arguments. Recognised selectors report handled even when arguments are
     * missing, so only unknown selectors and other events reach super. Frames use command 141 with
     * a record kind as the first payload value. This method never changes the cached fields, which
     * follow only when a reply is decoded.
     */
    @Override
    public boolean handleUpdate(int event, int[] ints, float[] floats, String[] strings) {
        boolean handled = false;
        Log.e("Device", "==============  RaiseLeds handleCmd cmdCode: " + event + " ints: " + HexFormatter.toHex(ints, 0, ints.length));
        if (event == 0 && SystemUtil.hasIndex(ints, 0)) {
            switch (ints[0]) {
                case 0:
                    if (SystemUtil.hasIndex(ints, 1) && mode != ints[1]) {
                        // Only the lowest bit of the requested mode is sent, placed at bit 6,
                        // together with the cached positions. A request equal to the cached mode
                        // sends nothing.
                        int modeParam = (ints[1] & 1) << 6;
                        writeSerial(new int[] { 141, 0, 0, modeParam, positions[0], positions[1] });
                        handled = true;
                    } else {
                        handled = true;
                    }
                    break;
                case 1:
                    if (SystemUtil.hasIndex(ints, 2)) {
                        // ints[1] picks both sides (0), left (1) or right (2), and the untouched
                        // side comes from positions. The low bits 15 or 7 are ORed under the mode
                        // bits.
                        int modeBase = mode << 6;
                        if (ints[1] == 0) {
                            writeSerial(new int[] { 141, 0, 0, modeBase | 15, ints[2], ints[2] });
                            handled = true;
                        } else if (ints[1] == 1) {
                            writeSerial(new int[] { 141, 0, 0, modeBase | 7, ints[2], positions[1] });
                            handled = true;
                        } else if (ints[1] == 2) {
                            writeSerial(new int[] { 141, 0, 0, modeBase | 7, positions[0], ints[2] });
                            handled = true;
                        } else {
                            handled = true;
                        }
                    } else {
                        handled = true;
                    }
                    break;
                case 2:
                    if (SystemUtil.hasIndex(ints, 2)) {
                        if (ints[1] == 0) {
                            // Red, green and blue are taken from the colour int in ints[2]. A
                            // one-side change resends the other side's cached colour.
                            int red = Color.red(ints[2]);
                            int green = Color.green(ints[2]);
                            int blue = Color.blue(ints[2]);
                            writeSerial(new int[] { 141, 0, 1, 15, red, green, blue, red, green, blue });
                            handled = true;
                        } else if (ints[1] == 1) {
                            writeSerial(new int[] { 141, 0, 1, 7, Color.red(ints[2]), Color.green(ints[2]), Color.blue(ints[2]), Color.red(colors[1]), Color.green(colors[1]), Color.blue(colors[1]) });
                            handled = true;
                        } else if (ints[1] == 2) {
                            int red = Color.red(ints[2]);
                            int green = Color.green(ints[2]);
                            int blue = Color.blue(ints[2]);
                            writeSerial(new int[] { 141, 0, 1, 7, Color.red(colors[0]), Color.green(colors[0]), Color.blue(colors[0]), red, green, blue });
                            handled = true;
                        } else {
                            handled = true;
                        }
                    } else {
                        handled = true;
                    }
                    break;
                case 3:
                    if (SystemUtil.hasIndex(ints, 2)) {
                        if (ints[1] == 1) {
                            // ints[1] of 1 sets levels[0], clamped to 0-7 and packed under the
                            // effect nibble. ints[1] of 2 sets levels[1], clamped to 0-255.
                            // Intensity and speed are resent from the cache.
                            writeSerial(new int[] { 141, 0, 2, (effect << 4) | Math.max(0, Math.min(ints[2], 7)), levels[1], intensity, speed });
                            handled = true;
                        } else if (ints[1] == 2) {
                            writeSerial(new int[] { 141, 0, 2, (effect << 4) | levels[0], Math.max(0, Math.min(ints[2], 255)), intensity, speed });
                            handled = true;
                        } else {
                            handled = true;
                        }
                    } else {
                        handled = true;
                    }
                    break;
                case 4:
                    if (SystemUtil.hasIndex(ints, 1)) {
                        // The effect is clamped to 0-7 and shifted into the high nibble. For
                        // example, 9 becomes 7, giving 0x70 | levels[0].
                        writeSerial(new int[] { 141, 0, 2, (Math.max(0, Math.min(ints[1], 7)) << 4) | levels[0], levels[1], intensity, speed });
                        handled = true;
                    } else {
                        handled = true;
                    }
                    break;
                case 5:
                    if (SystemUtil.hasIndex(ints, 1)) {
                        // Intensity is clamped to 0-7, and the other fields are resent from the
                        // cache.
                        writeSerial(new int[] { 141, 0, 2, (effect << 4) | levels[0], levels[1], Math.max(0, Math.min(ints[1], 7)), speed });
                        handled = true;
                    } else {
                        handled = true;
                    }
                    break;
                case 6:
                    if (SystemUtil.hasIndex(ints, 1)) {
                        // Speed is clamped to 1-10, so a request of 0 sends 1.
                        writeSerial(new int[] { 141, 0, 2, (effect << 4) | levels[0], levels[1], intensity, Math.max(1, Math.min(ints[1], 10)) });
                        handled = true;
                    } else {
                        handled = true;
                    }
                    break;
                case 7:
                    if (SystemUtil.hasIndex(ints, 2)) {
                        // Packs the low nibbles of ints[0] and ints[1] into one byte, high nibble
                        // first, and sends it as record kind 4.
                        writeSerial(new int[] { 141, 0, 4, ((ints[0] & 15) << 4) | (ints[1] & 15) });
                        handled = true;
                    } else {
                        handled = true;
                    }
                    break;
                case 8:
                    if (SystemUtil.hasIndex(ints, 1)) {
                        // Record kind 5 carries ints[1] unchanged.
                        writeSerial(new int[] { 141, 0, 5, ints[1] });
                        handled = true;
                    } else {
                        handled = true;
                    }
                    break;
                case 9:
                    // Selectors 9 and 10 are consumed without sending anything.
                    handled = true;
                    break;
                case 10:
                    handled = true;
                    break;
                case 12:
                    if (SystemUtil.hasIndex(ints, 2)) {
                        if (ints[1] == 0) {
                            // ints[1] names which of the four segment values ints[2] replaces, and
                            // the rest come from the cache.
                            writeSerial(new int[] { 141, 0, 6, ints[2], segments[1], segments[2], segments[3] });
                            handled = true;
                        } else if (ints[1] == 1) {
                            writeSerial(new int[] { 141, 0, 6, segments[0], ints[2], segments[2], segments[3] });
                            handled = true;
                        } else if (ints[1] == 2) {
                            writeSerial(new int[] { 141, 0, 6, segments[0], segments[1], ints[2], segments[3] });
                            handled = true;
                        } else if (ints[1] == 3) {
                            writeSerial(new int[] { 141, 0, 6, segments[0], segments[1], segments[2], ints[2] });
                            handled = true;
                        } else {
                            handled = true;
                        }
                    } else {
                        handled = true;
                    }
                    break;
                case 13:
                    if (SystemUtil.hasIndex(ints, 1)) {
                        // ints[1] of 0 sends 0, 1 sends (1 << 6 | 8) = 72, and 3 sends (3 << 6 |
                        // 8) & 255 = 200. Any other value leaves runMode at -1.
                        int runMode = -1;
                        if (ints[1] == 0) {
                            runMode = ints[1];
                        } else if (ints[1] == 1 || ints[1] == 3) {
                            runMode = ((ints[1] << 6) | 8) & 255;
                        }
                        writeSerial(new int[] { 141, 0, 3, runMode });
                        handled = true;
                    } else {
                        handled = true;
                    }
                    break;
            }
        }

        // Falls back to the superclass only when no case above claimed the event.
        return !handled ? super.handleUpdate(event, ints, floats, strings) : handled;
    }

    @Override
    public void handleFrame(int[] data) {
        Log.e("Device", "==============  RaiseLeds onHandle data: " + HexFormatter.toHex(data, 0, data.length));
        // Frames whose first value is 124 carry a record and go to dispatchData. Every frame, of
        // any type, is followed by writing the single value 255 to the host under its lock.
        if ((data[0] & 255) == 124) {
            dispatchData(data);
        }
        synchronized (host)
        {
            host.write(255);
        }
    }

    @Override
    public boolean handleRead(Request request, int event, int index) {
        boolean handled = true;
        // Event 0 replays the cached values to the requester, each tagged with the same key number
        // used for SceneManager. Other events go to super.
        if (event == 0) {
            ModuleCallbackList.sendInts(request, event, 0, mode);
            ModuleCallbackList.sendInts(request, event, new int[] { 1, positions[0], positions[1] });
            ModuleCallbackList.sendInts(request, event, new int[] { 2, colors[0], colors[1] });
            ModuleCallbackList.sendInts(request, event, new int[] { 3, levels[0], levels[1] });
            ModuleCallbackList.sendInts(request, event, 5, intensity);
            ModuleCallbackList.sendInts(request, event, 4, effect);
            ModuleCallbackList.sendInts(request, event, new int[] { 12, segments[0], segments[1], segments[2], segments[3] });
            ModuleCallbackList.sendInts(request, event, 10, delay);
            ModuleCallbackList.sendInts(request, event, new int[] { 9, offsets[0], offsets[1] });
            ModuleCallbackList.sendInts(request, event, 7, count);
            ModuleCallbackList.sendInts(request, event, 8, phase);
            ModuleCallbackList.sendString(request, event, 11, version);
        } else {
            handled = false;
        }

        return !handled ? super.handleRead(request, event, index) : handled;
    }

    public void applyModeAndPositions(int param, int positionLeft, int positionRight) {
        // Mode comes from bits 6 and up of param, so param 0x4F (79) gives mode 1. Positions are
        // masked to a byte. Each group is republished only when it changes.
        int modeValue = (param >> 6) & 255;
        if (modeValue != mode) {
            mode = modeValue;
            SceneManager.setSpriteInts(0, 0, new int[] { mode });
        }

        int newPosLeft = positionLeft & 0xff;
        int newPosRight = positionRight & 0xff;
        if (newPosLeft != positions[0] || newPosRight != positions[1]) {
            positions[0] = newPosLeft;
            positions[1] = newPosRight;
            SceneManager.setSpriteInts(0, 1, new int[] { positions[0], positions[1] });
        }
    }

    public void setColors(int zone, int leftR, int leftG, int leftB, int rightR, int rightG, int rightB) {
        // Each side is packed into an opaque colour with Color.rgb, and both are republished under
        // key 2 when either differs.
        int colorLeft = Color.rgb(leftR, leftG, leftB);
        int colorRight = Color.rgb(rightR, rightG, rightB);
        if (colorLeft != colors[0] || colorRight != colors[1]) {
            colors[0] = colorLeft;
            colors[1] = colorRight;
            SceneManager.setSpriteInts(0, 2, new int[] { colors[0], colors[1] });
        }
    }

    public void dispatchData(final int[] data) {
        // data[1] names the record kind. Each case first checks with hasIndex that the last field
        // it reads exists, so short frames are skipped. Kinds 0-6 match those written by
        // handleUpdate, and kinds 141-143 answer the poll queries.
        switch (data[1] & 255) {
            case 0:
                if (SystemUtil.hasIndex(data, 4)) {
                    applyModeAndPositions(data[2], data[3], data[4]);
                }
                break;
            case 1:
                if (SystemUtil.hasIndex(data, 8)) {
                    setColors(data[2], data[3], data[4], data[5], data[6], data[7], data[8]);
                }
                break;
            case 2:
                if (SystemUtil.hasIndex(data, 5)) {
                    setEffect(data[2], data[3], data[4], data[5]);
                }
                break;
            case 3:
                if (SystemUtil.hasIndex(data, 2)) {
                    setRunMode(data[2]);
                }
                break;
            case 4:
                if (SystemUtil.hasIndex(data, 2)) {
                    setCount(data[2]);
                }
                break;
            case 5:
                if (SystemUtil.hasIndex(data, 2)) {
                    setPhase(data[2]);
                }
                break;
            case 6:
                if (SystemUtil.hasIndex(data, 5)) {
                    setSegments(data[2], data[3], data[4], data[5]);
                }
                break;
            case 141:
                if (SystemUtil.hasIndex(data, 3)) {
                    setOffsets(data[2], data[3]);
                }
                break;
            case 142:
                if (SystemUtil.hasIndex(data, 2)) {
                    setDelay(data[2]);
                }
                break;
            case 143:
                if (SystemUtil.hasIndex(data, 2)) {
                    // The version text runs from data[2] up to the frame length the parser read,
                    // converted to bytes.
                    byte[] versionBytes = SystemUtil.toBytes(Arrays.copyOfRange(data, 2, protocol.frameLength.intValue()));
                    handleVersion(versionBytes);
                }
                break;
        }
    }

    public void setSegments(int index, int a, int b, int c) {
        // Arrays.equals compares element by element. The cached array is replaced rather than
        // written into.
        int[] newSegments = { index, a, b, c };
        if (!Arrays.equals(newSegments, segments)) {
            segments = newSegments;
            SceneManager.setSpriteInts(0, 12, new int[] { segments[0], segments[1], segments[2], segments[3] });
        }
    }

    public void setEffect(int select, int left, int right, int rate) {
        // select carries the effect in bits 4-6 and levels[0] in bits 0-2, so 0x35 gives effect 3
        // and level 5. The left parameter becomes levels[1], right becomes the intensity and rate
        // the speed, each masked to a byte. Each value is republished under keys 4, 3, 5 and 6
        // only when it changes.
        int newEffect = (select >> 4) & 7;
        if (newEffect != effect) {
            effect = newEffect;
            SceneManager.setSpriteInts(0, 4, new int[] { newEffect });
        }

        int newLeft = select & 7;
        int newRight = left & 0xff;
        if (newLeft != levels[0] || newRight != levels[1]) {
            levels[0] = newLeft;
            levels[1] = newRight;
            SceneManager.setSpriteInts(0, 3, new int[] { levels[0], levels[1] });
        }

        int newIntensity = right & 0xff;
        if (newIntensity != intensity) {
            intensity = newIntensity;
            SceneManager.setSpriteInts(0, 5, new int[] { newIntensity });
        }

        int newSpeed = rate & 0xff;
        if (newSpeed != speed) {
            speed = newSpeed;
            SceneManager.setSpriteInts(0, 6, new int[] { newSpeed });
        }
    }

    public void setRunMode(int mode) {
        // Unlike the other setters, this republishes under key 13 on every call and keeps no
        // cached copy.
        SceneManager.setSpriteInts(0, 13, new int[] { mode });
    }

    public void setDelay(int delay) {
        if (this.delay != delay) {
            this.delay = delay;
            SceneManager.setSpriteInts(0, 10, new int[] { delay });
        }
    }

    /**
     * Parses frames that start with 0x2E, the same start value writeSerial uses.
     */
    public class RaiseFrameFormat extends FrameParser {
        public int[] header19 = { 0x2e };

        @Override
        public boolean verifyChecksum(int checksum) {
            boolean difft = false;
            // The sum starts from the low byte of length plus frameLength and adds the frameLength
            // buffer entries. The frame is accepted when the sum's inverted low byte equals the
            // checksum's low byte, the same inversion writeSerial applies.
            int sum = (length.intValue() + frameLength.intValue()) & 255;
            for (int index = 0; index < frameLength.intValue(); index++)
                sum += buffer[index];

            if (((sum ^ 255) & 255) == (checksum & 255))
                difft = true;

            return difft;
        }

        @Override
        public boolean readLength(int length) {
            // Stores the length announced by the frame. dispatchData later uses it as the end of
            // the version text.
            frameLength = length;
            return frameLength != null;
        }

        @Override public int[] getHeader() {
            return header19;
        }

        @Override public boolean needsHeaderCheck() {
            // Every frame goes through the header check, and the frame length comes from
            // readLength.
            return true;
        }
    }
}
