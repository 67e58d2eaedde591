/*
 * Base for serial devices that turn incoming bytes into frames and keep per-message state for
 * clients. Each instance registers itself in a static registry under its rxId, and the static
 * dispatch helpers ask the devices at ids 19, 21 and 23 in that order. onBytes either hands the
 * bytes straight to handleFrame or feeds them one at a time to the protocol parser, collecting
 * them in a 512-slot buffer until the parser reports a result. Subclasses decode frames in
 * handleFrame and publish values through sendState or updateState, which broadcast only when the
 * stored arrays change.
 */
package device;

import android.util.Log;
import android.util.SparseArray;

import java.util.Arrays;

import app.core.SettingsStore;
import app.ipc.CanbusRequest;
import app.util.ByteArrayListener;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import app.util.SystemUtil;
import app.tire.GameState;

import util.log.LogType;

public abstract class BaseDevice<P extends FrameParser> implements ByteArrayListener {

    /**
     * Keyed by rxId, so a later device built with the same rxId replaces the earlier entry.
     */
    public static SparseArray<BaseDevice<? extends FrameParser>> registry = new SparseArray<>();

    public final Integer rxId, txId;
    public P protocol;
    /**
     * Bytes of the frame being assembled by the variable-length parser; bufferOffset is the next
     * free slot and goes back to 0 when a frame completes, is rejected or fills the buffer.
     */
    public final int[] buffer = new int[512];
    public volatile int bufferOffset = 0;
    /**
     * Filled lazily by getState; each UpdateState adds itself here when it is constructed.
     */
    public SparseArray<BaseDevice<P>.UpdateState> states = new SparseArray<>();

    /**
     * When a subclass returns true, onBytes passes every non-empty array to handleFrame as
     * unsigned ints and skips the parser and the buffer.
     */
    public boolean usesRawFrames() {
        return false;
    }

    public BaseDevice(int rxId, int txId) {
        this.rxId = rxId;
        this.txId = txId;
        // Registration runs before the subclass constructor sets its protocol, so findDevice can
        // return a device whose protocol is still null.
        registry.put(rxId, this);
    }


    public static synchronized BaseDevice<? extends FrameParser> findDevice(int rxId) {
        return registry.indexOfKey(rxId) < 0 ? null : registry.get(rxId);
    }

    /**
     * Checks the odd ids 19 to 29 and returns the first registered device that implements
     * StatusListener, or null.
     */
    public static StatusListener findSupportedDevice() {
        Object[] devices = new Object[]{
                findDevice(19),
                findDevice(21),
                findDevice(23),
                findDevice(25),
                findDevice(27),
                findDevice(29)
        };
        for (Object candidate : devices) {
            if (candidate instanceof StatusListener) {
                return (StatusListener) candidate;
            }
        }
        return null;
    }


    /**
     * The first device whose handleUpdate returns true ends the search, so a later device never
     * sees a message an earlier one accepted; absent devices are skipped.
     */
    public static synchronized boolean dispatchUpdate(int messageId, int[] ints, float[] floats, String[] strings) {
        boolean handled = false;
        BaseDevice device19 = findDevice(19);
        if (device19 != null && device19.handleUpdate(messageId, ints, floats, strings)) {
            handled = true;
        }
        if (!handled) {
            BaseDevice device21 = findDevice(21);
            if (device21 != null && device21.handleUpdate(messageId, ints, floats, strings)) {
                handled = true;
            }
        }
        if (!handled) {
            BaseDevice device23 = findDevice(23);
            if (device23 != null && device23.handleUpdate(messageId, ints, floats, strings)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Because the base handleRead accepts every read with param 1, a device at 19 that does not
     * override it answers all such reads and 21 and 23 are never asked.
     */
    public static synchronized boolean dispatchRead(CanbusRequest request, int messageId, int param) {
        boolean handled = false;
        BaseDevice device19 = findDevice(19);
        if (device19 != null && device19.handleRead(request, messageId, param)) {
            handled = true;
        }
        if (!handled) {
            BaseDevice device21 = findDevice(21);
            if (device21 != null && device21.handleRead(request, messageId, param)) {
                handled = true;
            }
        }
        if (!handled) {
            BaseDevice device23 = findDevice(23);
            if (device23 != null && device23.handleRead(request, messageId, param)) {
                handled = true;
            }
        }
        return handled;
    }


    @Override
    public void onBytes(byte[] bytes) {
        onRawData(bytes);

        boolean hasData = bytes != null && bytes.length > 0;
        if (hasData){
                String hex = HexFormatter.toHexString(bytes,0, bytes.length);
                Log.e("Device", String.format("22  " +
                        "Device receicerId: %2X", this.rxId)  + "  DATA : " + hex + "  bufferOffset: " + bufferOffset);
                SettingsStore.getInstance().log(LogType.CANBUS, "OBD recv111--> "+hex);
        }

        if (usesRawFrames() && hasData) {
            handleFrame(SystemUtil.bytesToUnsignedInts(bytes));
            return;
        }

        if (protocol == null) {
            return;
        }

        if(hasData){
            for (byte b : bytes) {
                // A fixed-length protocol turns the whole array into one frame of unsigned values;
                // the break ends the loop after one pass, so each call yields exactly one frame.
                if (!this.protocol.isVariableLength()) {
                    int readLength = bytes.length;
                    int[] temp = new int[readLength];
                    for(int i = 0; i < readLength; i++) {
                        temp[i] = bytes[i] & 255;
                    }

                    handleFrame(temp);
                    break;
                } else {
                    if (bufferOffset >= buffer.length) {
                        // no frame completed within the buffer: drop the buffered bytes
                        bufferOffset = 0;
                        this.protocol.reset();
                    }
                    // Stored before feeding so that a rejected frame can be replayed from this
                    // buffer.
                    buffer[bufferOffset++] = b;

                    int status = this.protocol.feed(b);
                    // The completed frame is read from the parser's own buffer, not this.buffer,
                    // and the parser is reset so the next byte starts a new frame.
                    if (status == 1) {
                        bufferOffset = 0;
                        if (this.protocol.needsHeaderCheck()) {
                            // prepend the header byte to the frame
                            int[] temp = new int[this.protocol.frameLength + 1];
                            // The frame is the parser's trailer value followed by frameLength
                            // values, so frameLength 3 gives 4 values.
                            temp[0] = this.protocol.trailer;
                            System.arraycopy(this.protocol.buffer, 0, temp, 1, this.protocol.frameLength);
                            handleFrame(temp);
                        } else {
                            handleFrame(Arrays.copyOfRange(this.protocol.buffer, 0, this.protocol.frameLength));
                        }
                        this.protocol.reset();
                    }else if (status == -1) {
                        // frame rejected: feed the buffered bytes again, skipping the first one
                        int recycles_len = bufferOffset;
                        bufferOffset = 0;
                        if (recycles_len > 1) {
                            // The replayed slice runs from position 1 to recycles_len - 2: with 5
                            // bytes buffered, positions 1 to 3 go through a recursive onBytes that
                            // shares this buffer, then the outer loop continues with the remaining
                            // input.
                            int[] data = Arrays.copyOfRange(buffer, 1, recycles_len - 1);
                            Log.e("Device", "  recycles : " + HexFormatter.intsToHexString(data, 0, data.length) + "  bufferOffset: " + bufferOffset);
                            byte[] recycles = SystemUtil.toBytes(data);
                            onBytes(recycles);
                        }
                    }else if(status == -2){
                        bufferOffset = 0;
                    }
                }
            }
        }
    }

    public abstract void handleFrame(int[] data);

    public void onRawData(byte[] bytes) {
    }

    /**
     * Never returns null: a missing state is created and stores itself in states, so later calls
     * get the same object, which starts with null ints, floats and strings.
     */
    public UpdateState getState(int code) {
        UpdateState state = this.states.get(code);
        if (state == null) {
            synchronized(this.states) {
                state = new UpdateState(code);
            }
        }
        return state;
    }

    /**
     * Since getState always yields a state, a read with param 1 is answered even for ids never
     * updated, with null arrays.
     */
    public boolean handleRead(CanbusRequest request, int messageId, int param) {
        if (param == 1) {
            UpdateState state = getState(messageId);
            if (state != null) {
                ModuleCallbackList.sendUpdate(request, messageId, state.ints, state.floats, state.strings);
                return true;
            }
        }

        return false;
    }

    /**
     * Only the ints are compared; calling sendState(210, 3) twice broadcasts to GameState.slots
     * once.
     */
    public void sendState(int messageId, int... ints) {
        UpdateState state = getState(messageId);
        if (state != null && state.updateInts(ints)) {
            ModuleCallbackList.dispatchAll(GameState.slots, messageId, state.ints, state.floats, state.strings);
        }

    }

    public void updateState(int messageId, int[] ints, float[] floats, String[] strings) {
        UpdateState state = this.getState(messageId);
        Log.e("Device", "updateCode: "+messageId+"  ints:"+ Arrays.toString(ints)+"  flts:"+Arrays.toString(floats)+"  strs:"+Arrays.toString(strings));
        // Separate statements make all three updates run; joined with || the later ones would be
        // skipped once one reported a change.
        boolean flag0 = state.updateInts(ints);
        boolean flag1 = state.updateFloats(floats);
        boolean flag2 = state.updateStrings(strings);
        Log.e("test", "updateCode: "+messageId+" status  ints:"+Arrays.toString(state.ints)
                +"  flts:"+Arrays.toString(state.floats)
                +"  strs:"+Arrays.toString(state.strings));

        if (flag0 || flag1 || flag2) {
            ModuleCallbackList.dispatchAll(GameState.slots, messageId, state.ints, state.floats, state.strings);
        }

    }

    /**
     * Returning true stops dispatchUpdate from offering the message to later devices.
     */
    public boolean handleUpdate(int messageId, int[] ints, float[] floats, String[] strings) {
        return false;
    }

    public class UpdateState {
        public int key;
        public int[] ints;
        public float[] floats;
        public String[] strings;

        public UpdateState(int key) {
            this.key = key;
            states.put(key, this);

        }

        public final boolean updateInts(int[] value) {
            // Arrays.equals counts two nulls as equal, so null over null is no change; the new
            // array is kept without a copy.
            boolean changed = !Arrays.equals(value, this.ints);
            if (changed) {
                this.ints = value;
            }

            return changed;
        }

        public final boolean updateFloats(float[] value) {
            boolean changed = !Arrays.equals(value, this.floats);
            if (changed) {
                this.floats = value;
            }
            return changed;
        }

        public final boolean updateStrings(String[] value) {
            boolean changed = !Arrays.equals(value, this.strings);
            if (changed) {
                // Only strings are cloned, so later changes to the caller's string array leave the
                // stored state as it was.
                this.strings = value != null ? (String[])value.clone() : null;
            }
            return changed;
        }
    }
}
