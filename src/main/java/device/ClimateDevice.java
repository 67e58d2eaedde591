/*
 * Controls a climate unit over a serial link and mirrors its settings to clients under message ids
 * 210 to 217. Incoming bytes go through the BaseDevice parser into handleFrame, which caches the
 * last type 1 and type 2 frames, keeps each decoded value in a field or map and broadcasts
 * changes. handleUpdate turns client requests into outgoing frames, mostly by copying a cached
 * frame with one value replaced, and then schedules a poll 100 ms later. pollTask first runs one
 * second after onAttach supplies the serial host and then repeats every 10 seconds.
 */
package device;

import android.util.SparseIntArray;

import java.util.Arrays;

import app.ipc.CanbusRequest;
import app.util.MainHandler;
import app.util.ModuleCallbackList;
import app.util.SystemUtil;

public class ClimateDevice extends BaseDevice<ClimateDevice.ClimateEntry> implements SerialReader.PluginListener {
    public SerialReader callback;
    /**
     * Values of the last type 1 frame after its type byte; buildFrame copies it as the template
     * for outgoing frames.
     */
    public int[] baseFrame;
    /**
     * Values of the last type 2 frame after its type byte: the wind level first, then value pairs;
     * buildExtra copies it as its template.
     */
    public int[] extraIds;
    public int mode;
    public int zoneA;
    public int zoneB;
    public int fanLevel;
    public int tempLeft;
    public int tempRight;
    public int windLevel;
    public final int codeMode = 210;
    public final int codeFan = 211;
    public final int codeZoneA = 212;
    public final int codeZoneB = 213;
    public final int codeTempLeft = 214;
    public final int codeTempRight = 215;
    public final int codeWind = 216;
    public final int codeExtra = 217;
    /**
     * First and second values of each pair index from type 2 frames, reported under 216 and 217.
     */
    public SparseIntArray valuesOne = new SparseIntArray();
    public SparseIntArray valuesTwo = new SparseIntArray();
    /**
     * Both commands send a type 3 frame holding 1 and then 0 or 1; pollTask sends the same two
     * frames one after the other.
     */
    public final Runnable offCommand = new Runnable() {
        @Override
        public void run() {
            sendFrame(3, 1, 0);
        }
    };
    public final Runnable onCommand = new Runnable() {
        @Override
        public void run() {
            sendFrame(3, 1, 1);
        }
    };
    /**
     * Removing pending copies before reposting keeps a single 10-second cycle, even after
     * handleUpdate or a repeated onAttach has posted it again.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (ClimateDevice.this.callback != null) {
                sendFrame(3, 1, 0);
                sendFrame(3, 1, 1);
            }
            MainHandler.getHandler().removeCallbacks(this);
            MainHandler.getHandler().postDelayed(this, 10000L);
        }

    };

    public ClimateDevice(int rxId, int txId) {
        super(rxId, txId);
        this.protocol = new ClimateEntry();
        this.protocol.loadHeader();
    }

    @Override
    public void onAttach(SerialReader host) {
        this.callback = host;
        MainHandler.getHandler().postDelayed(this.pollTask, 1000L);
    }

    @Override
    public void onData(byte[] data) {
        this.onBytes(data);
    }

    @Override
    public boolean handleUpdate(int messageId, int[] ints, float[] floats, String[] strings) {
        // For ids 210 to 214 a request is dropped when the value already matches, or before the
        // first type 1 frame while buildFrame returns null.
        boolean update = true;

        switch(messageId) {
            case 210:
                if (SystemUtil.hasIndex(ints, 0) && ints[0] != this.mode) {
                    int[] frame = this.buildFrame(ints[0], this.zoneA, this.zoneB, this.fanLevel, this.tempLeft, this.tempRight);
                    if (frame != null) {
                        this.sendFrame(frame);
                    }
                }
                break;
            case 211:
                if (SystemUtil.hasIndex(ints, 0) && ints[0] != this.zoneA) {
                    int[] frame = this.buildFrame(this.mode, ints[0], this.zoneB, this.fanLevel, this.tempLeft, this.tempRight);
                    if (frame != null) {
                        this.sendFrame(frame);
                    }
                }
                break;
            case 212:
                if (SystemUtil.hasIndex(ints, 0) && ints[0] != this.zoneB) {
                    int[] frame = this.buildFrame(this.mode, this.zoneA, ints[0], this.fanLevel, this.tempLeft, this.tempRight);
                    if (frame != null) {
                        this.sendFrame(frame);
                    }
                }
                break;
            case 213:
                if (SystemUtil.hasIndex(ints, 0) && ints[0] != this.fanLevel) {
                    int[] frame = this.buildFrame(this.mode, this.zoneA, this.zoneB, ints[0], this.tempLeft, this.tempRight);
                    if (frame != null) {
                        this.sendFrame(frame);
                    }
                }
                break;
            case 214:
                // Both temperatures are needed together; a change to either sends a frame with
                // both.
                if (SystemUtil.hasIndex(ints, 1) && (ints[0] != this.tempLeft || ints[1] != this.tempRight)) {
                    int[] frame = this.buildFrame(this.mode, this.zoneA, this.zoneB, this.fanLevel, ints[0], ints[1]);
                    if (frame != null) {
                        this.sendFrame(frame);
                    }
                }
                break;
            case 215:
                if (SystemUtil.hasIndex(ints, 0) && ints[0] != this.windLevel) {
                    // The wind level is sent with an offset of 2, so level 1 goes out as value 3.
                    this.sendFrame(3, 1, ints[0] + 2);
                }
                break;
            case 216:
                // 216 sets the first value of a pair and keeps the stored second one, and 217 does
                // the reverse; an index never reported reads as 0 from the other map.
                if (SystemUtil.hasIndex(ints, 1)) {
                    int[] extra = this.buildExtra(this.windLevel, ints[0], ints[1], this.valuesTwo.get(ints[0]));
                    if (extra != null) {
                        this.sendFrame(extra);
                    }
                }
                break;
            case 217:
                if (SystemUtil.hasIndex(ints, 1)) {
                    int[] extra = this.buildExtra(this.windLevel, ints[0], this.valuesOne.get(ints[0]), ints[1]);
                    if (extra != null) {
                        this.sendFrame(extra);
                    }
                }
                break;
            default:
                update = false;
        }

        // Any recognised id moves the poll to 100 ms from now, even when no frame was sent, so the
        // unit's reply refreshes the cached values soon after a change.
        if (update) {
            MainHandler.getHandler().removeCallbacks(this.pollTask);
            MainHandler.getHandler().postDelayed(this.pollTask, 100L);
        }

        return update;
    }

    @Override
    public boolean handleRead(CanbusRequest request, int messageId, int param) {
        // Reads are answered from fields decoded from incoming frames, not from BaseDevice states;
        // 216 and 217 send one reply per stored pair index and nothing before pairs have arrived.
        if (param != 1) {
            return false;
        } else {
            switch(messageId) {
                case 210:
                    ModuleCallbackList.sendInts(request, messageId, this.mode);
                    break;
                case 211:
                    ModuleCallbackList.sendInts(request, messageId, this.zoneA);
                    break;
                case 212:
                    ModuleCallbackList.sendInts(request, messageId, this.zoneB);
                    break;
                case 213:
                    ModuleCallbackList.sendInts(request, messageId, this.fanLevel);
                    break;
                case 214:
                    ModuleCallbackList.sendInts(request, messageId, this.tempLeft, this.tempRight);
                    break;
                case 215:
                    ModuleCallbackList.sendInts(request, messageId, this.windLevel);
                    break;
                case 216:
                    if (this.valuesOne.size() > 0) {
                        for(int i = 0; i < this.valuesOne.size(); ++i) {
                            ModuleCallbackList.sendInts(request, messageId, this.valuesOne.keyAt(i), this.valuesOne.valueAt(i));
                        }
                    }
                    break;
                case 217:
                    if (this.valuesTwo.size() > 0) {
                        for(int i = 0; i < this.valuesTwo.size(); ++i) {
                            ModuleCallbackList.sendInts(request, messageId, this.valuesTwo.keyAt(i), this.valuesTwo.valueAt(i));
                        }
                    }
                    break;
                default:
                    return false;
            }

            return true;
        }
    }

    @Override
    public void handleFrame(int[] data) {
        // A single 255 is written back for every frame, before any check, even for an empty one.
        this.sendPing();
        if (data.length == 0) {
            return;
        }
        switch(data[0]) {
            case 1:
                // For {1, m, a, b, f, x, l, r}, baseFrame becomes the 7 values after the type
                // byte, m, a, b and f are mode, zoneA, zoneB and fan, and l and r are the
                // temperatures.
                if (data.length < 5) {
                    break;
                }
                this.baseFrame = Arrays.copyOfRange(data, 1, data.length);
                int mode = data[1];
                if (mode != this.mode) {
                    this.mode = mode;
                    this.sendState(210, mode);
                }

                int zoneA = data[2];
                if (zoneA != this.zoneA) {
                    this.zoneA = zoneA;
                    this.sendState(211, zoneA);
                }

                int zoneB = data[3];
                if (zoneB != this.zoneB) {
                    this.zoneB = zoneB;
                    this.sendState(212, zoneB);
                }

                int fan = data[4];
                if (fan != this.fanLevel) {
                    this.fanLevel = fan;
                    this.sendState(213, fan);
                }

                // At the minimum length of 5, the temperature positions are the same as those of
                // zoneB and fan.
                int tempLeft = data[data.length - 2];
                int tempRight = data[data.length - 1];
                if (tempLeft != this.tempLeft || tempRight != this.tempRight) {
                    this.tempLeft = tempLeft;
                    this.tempRight = tempRight;
                    this.sendState(214, tempLeft, tempRight);
                }
                break;
            case 2:
                if (data.length < 2) {
                    break;
                }
                this.extraIds = Arrays.copyOfRange(data, 1, data.length);
                int wind = data[1];
                if (wind != this.windLevel) {
                    this.windLevel = wind;
                    this.sendState(215, wind);
                }

                int i = 0;

                int sideOne;
                int sideTwo;
                // value pairs follow from index 2
                for(int length = data.length; 2 + i * 2 + 1 < length; ++i) {
                    // A pair is read only when both of its values are present: with 7 values, the
                    // pairs sit at 2-3 and 4-5 and the value at 6 is ignored.
                    sideOne = data[2 + i * 2];
                    sideTwo = data[2 + i * 2 + 1];
                    this.updateSeatA(i, sideOne);
                    this.updateSeatB(i, sideTwo);
                }
            default:
        }
    }

    public void sendPing() {
        if (this.callback != null) {
            this.callback.write(255);
        }

    }

    public int[] buildExtra(int windLevel, int target, int sideOne, int sideTwo) {
        // An index missing from a map counts as unchanged for that side, because get falls back to
        // the value being compared.
        if (sideOne == this.valuesOne.get(target, sideOne) && sideTwo == this.valuesTwo.get(target, sideTwo)) {
            return null;
        } else if (this.extraIds == null || target < 0 || 2 + target * 2 + 1 + 1 >= 2 + this.extraIds.length) {
            return null;
        } else {
            int length = this.extraIds.length;
            int[] out = SystemUtil.newZeroArray(2 + length);
            // Pair i lands at 3 + 2i, one place after data[2 + 2i] in the received frame, because
            // the count is inserted after the type.
            out[0] = 2;
            out[1] = length;
            System.arraycopy(this.extraIds, 0, out, 2, length);
            out[2] = windLevel;
            out[2 + target * 2 + 1] = sideOne;
            out[2 + target * 2 + 1 + 1] = sideTwo;
            return out;
        }
    }

    /**
     * Returns null while baseFrame is null, which it stays until a type 1 frame arrives. Output is type 1, its
     * length, then baseFrame with positions 2 to 5 and the last two replaced. A 6-value baseFrame
     * gives 8 values, with the temperatures at 6 and 7.
     */
    public int[] buildFrame(int mode, int zoneA, int zoneB, int fanLevel, int tempLeft, int tempRight) {
        if (this.baseFrame == null) {
            return null;
        }
        int length = this.baseFrame.length;
        int[] out = SystemUtil.newZeroArray(length + 2);
        out[0] = 1;
        out[1] = length;
        System.arraycopy(this.baseFrame, 0, out, 2, length);
        out[2] = mode;
        out[3] = zoneA;
        out[4] = zoneB;
        out[5] = fanLevel;
        out[out.length - 2] = tempLeft;
        out[out.length - 1] = tempRight;
        return out;
    }

    /**
     * The frame is 46, the values, then the low byte of their summed low bytes inverted: (3, 1, 0)
     * sums to 4 and goes out as 46, 3, 1, 0, 251.
     */
    public void sendFrame(int... data) {
        int length = data.length;
        int[] buffer = new int[length + 2];
        buffer[0] = 46;
        int sum = 0;

        int i;
        for(i = 0; i < length; ++i) {
            buffer[1 + i] = data[i];
            sum += data[i] & 255;
        }

        i = 1 + length;
        buffer[i] = (sum ^ 255) & 255;
        if (this.callback != null) {
            this.callback.write(buffer);
        }
    }

    public void updateSeatA(int target, int side) {
        // The -1 default makes the first value for an index count as a change, so an initial 0 is
        // still broadcast.
        if (side != this.valuesOne.get(target, -1)) {
            this.valuesOne.put(target, side);
            this.sendState(216, target, side);
        }

    }

    public void updateSeatB(int target, int side) {
        if (side != this.valuesTwo.get(target, -1)) {
            this.valuesTwo.put(target, side);
            this.sendState(217, target, side);
        }

    }

    public static class ClimateEntry extends FrameParser {
        public final int[] header14 = new int[]{0X2E};

        public ClimateEntry() {
        }

        @Override
        public boolean verifyChecksum(int checksum) {
            // The trailer, the length and all buffered bytes are summed: trailer 1, length 1 and
            // byte 0 give 2, so the checksum must be 253.
            int sum = this.trailer & 255;
            sum += this.frameLength & 255;

            for(int i = 0; i < this.frameLength; ++i) {
                sum += this.buffer[i] & 255;
            }
            return (checksum &255) == (sum & 255 ^ 255);
        }

        @Override
        public boolean readLength(int b) {
            // The length is set only while frameLength is null; once it is set, later calls leave
            // it and return true.
            if (this.frameLength == null) {
                this.frameLength = b & 255;
            }

            return this.frameLength != null;
        }

        @Override
        public int[] getHeader() {
            return this.header14;
        }

        @Override
        public boolean needsHeaderCheck() {
            // Makes onBytes put the trailer value in front of each completed frame.
            return true;
        }
    }
}
