/*
 * Drives a serial parking-sensor unit whose frames start with the single byte 0x2E. The
 * constructor installs Common360FrameParser, starts the handler and registers statusRunnable on
 * the event bus. statusRunnable starts pollRunnable while ACC is on and cancels it while ACC is
 * off. Once started, pollRunnable reposts itself every 100 ms and sends a status command. Incoming
 * 0x22/0x23 frames carry four distances for one sensor group, which applySensors routes through
 * setLevel into MainController and the level bus. 0x09 frames set or clear obstacle flags.
 */
package device;

import android.util.Log;

import app.canbus.CanbusFactory;
import app.data.DataBus;
import app.settings.DataState;
import app.settings.MainController;
import app.data.ObstacleState;
import app.util.HexFormatter;

public class Common360Plugin extends SerialPlugin<Common360Plugin.Common360FrameParser> {
    public final String deviceTag = "XiaoFD";

    public final boolean active = true;


    public Common360Plugin(int vendorId, int productId) {
        super(vendorId, productId);
        protocol = new Common360FrameParser();
        protocol.loadHeader();
        startHandler();
        DataBus.eventBus.register(statusRunnable, 1);
    }

    /**
     * Static forwarder to setLevel, used by the reset runnables.
     */
    public static void setLevelFor(Common360Plugin plugin, int function, int distance) {
        plugin.setLevel(function, distance);
    }

    /**
     * The last argument of each command is the low byte of the sum of the six before it, for
     * example 0x58+0x46+0x02+0x02 = 0xA2. sendCommand then appends its own checksum on top.
     */
    public final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning before the repost ends the 100 ms loop, so only statusRunnable can start
            // it again.
            if (DataState.accOn != 1) {
                return;
            }
            if (host == null) {
                return;
            }
            if (handler != null) {
                // Removing pending copies first keeps exactly one poll queued, even when
                // statusRunnable has also posted one.
                handler.removeCallbacks(this);
                handler.postDelayed(this, 100);
            }
            // Park state 1 sends 0x02. Otherwise a radar value above 20 sends 0x00, and 20 or
            // below sends 0x01.
            if (DataState.parkState == 1) {
                sendCommand(0x58, 0x46, 0x00, 0x02, 0x00, 0x02, 0xa2);
            } else {
                if (DataState.radarValue > 20) {
                    sendCommand(0x58, 0x46, 0x00, 0x02, 0x00, 0x00, 0xa0);
                } else {
                    sendCommand(0x58, 0x46, 0x00, 0x02, 0x00, 0x01, 0xa1);
                }
            }
        }
    };

    /**
     * Sends distance 0 to the group used for right-side data (14–17), which setLevel turns into
     * level 10.
     */
    public final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            setLevelFor(Common360Plugin.this, 16, 0);
            setLevelFor(Common360Plugin.this, 15, 0);
            setLevelFor(Common360Plugin.this, 17, 0);
            setLevelFor(Common360Plugin.this, 14, 0);
        }
    };
    /**
     * Same as resetRunnable for the other group (18–21).
     */
    public final Runnable resetSideRunnable = new Runnable() {
        @Override
        public void run() {
            setLevelFor(Common360Plugin.this, 19, 0);
            setLevelFor(Common360Plugin.this, 20, 0);
            setLevelFor(Common360Plugin.this, 18, 0);
            setLevelFor(Common360Plugin.this, 21, 0);
        }
    };

    /**
     * With ACC on, the first poll runs 1 s later. With ACC off, any queued poll is dropped, which
     * stops the loop.
     */
    public final Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            if (DataState.accOn == 1) {
                if (handler != null) {
                    handler.postDelayed(pollRunnable, 1000);
                }
            } else {
                if (handler != null) {
                    handler.removeCallbacks(pollRunnable);
                }
            }
        }
    };

    /**
     * Routes d3, d2, d4 and d1 to the left, middle, right and far functions of one group.
     * fromRight selects functions 14–17, otherwise 18–21 is used. Without data each function gets
     * 0, which setLevel shows as level 10.
     */
    public final void applySensors(int d1, int d2, int d3, int d4, boolean fromRight, boolean hasData) {
        int leftBase = fromRight ? 16 : 20;
        int middleBase = fromRight ? 15 : 19;
        int rightBase = fromRight ? 17 : 21;
        int farBase = fromRight ? 14 : 18;

        setLevel(leftBase, hasData ? d3 : 0);
        setLevel(middleBase, hasData ? d2 : 0);
        setLevel(rightBase, hasData ? d4 : 0);
        setLevel(farBase, hasData ? d1 : 0);
    }

    @Override
    public void handleFrame(int[] frame) {
        Log.e("Device", deviceTag + " onHandle DATA : " + HexFormatter.formatRange(frame, 0, frame.length));
        // Frames whose parsed length is 0 are not dispatched.
        if (((Common360FrameParser) protocol).frameLength > 0) {
            int cmd = frame[0] & 0xff;
            switch (cmd) {
                case 0x22:
                    // 0x22 fills group 18–21. The distances count as valid only when the low byte
                    // of frame[5] is 0x1B.
                    applySensors(frame[1], frame[2], frame[3], frame[4], false, (frame[5] & 0xff) == 0x1b);
                    break;
                case 0x09:
                    // frame[2] of 1 sets bit 12 and 2 sets bit 13, while 0 clears both. Any other
                    // value is ignored.
                    if (frame[1] == 0xf1) {
                        switch (frame[2]) {
                            case 1:
                                ObstacleState.getInstance().updateObstacleFlag(1 << 12, true);
                                break;
                            case 0:
                                ObstacleState.getInstance().updateObstacleFlag((1 << 12) | (1 << 13), false);
                                break;
                            case 2:
                                ObstacleState.getInstance().updateObstacleFlag(1 << 13, true);
                                break;
                        }
                    }
                    break;
                case 0x23:
                    // 0x23 fills group 14–17 under the same 0x1B rule.
                    applySensors(frame[1], frame[2], frame[3], frame[4], true, (frame[5] & 0xff) == 0x1b);
                    break;
            }
        }
    }

    @Override
    public void onRawData(byte[] data) {
        // Each 0xFF byte in the chunk produces one write of 255, so three 0xFF bytes give three
        // writes.
        for (byte datum : data) {
            if (datum == (byte) 0xFF) {
                if (host != null) {
                    host.write(255);
                }
            }
        }
    }

    // maps the raw value 1..10 to a level of 0..9, anything else to 10
    public final void setLevel(int function, int distance) {
        // Only the low byte counts. For example, 3 gives level 2, while 0, 11 or 255 give 10.
        int level = (distance & 0xFF) > 0 && (distance & 0xFF) <= 10 ? (distance & 0xFF) - 1 : 10;
        if (level < 0) {
            return;
        }
        // With screen type 0 and the 360 camera disabled, every function is forced to level 10
        // whatever the distance.
        if (DataState.screenType == 0 && !CanbusFactory.isCamera360Enabled()) {
            MainController.setLevelValue(function, 10);
            DataBus.levelBus.send(new int[]{function, 10});
        } else {
            MainController.setLevelValue(function, level);
            DataBus.levelBus.send(new int[]{function, level});
        }
    }


    /**
     * Sends 0x2E, the payload, then the payload sum XOR 0xFF. Null or empty data writes nothing.
     * The log shows only the payload.
     */
    public void sendCommand(int... data) {
        int length = data != null ? data.length : 0;
        if (length == 0) {
            return;
        }//58 46 00 02 00 00 a0
        // For the 7-byte command above, the buffer holds 9 values: the header, 7 payload bytes and
        // the checksum.
        int[] buffer = new int[length + 2];
        buffer[0] = 0x2e;
        int sum = 0;
        for (int a = 0; a < length; a++) {
            sum += data[a];
            buffer[a + 1] = data[a];
        }
        buffer[buffer.length - 1] = sum ^ 0xFF;
        Log.e("Device", "==============  PluginCommon360_817 write serial:" + HexFormatter.formatRange(data, 0, data.length));
        if (host != null) {
            host.write(buffer);
        }
    }

    /**
     * Frame parser for this device: a 0x2E header, one length byte, the payload and a checksum
     * byte.
     */
    public class Common360FrameParser extends FrameParser {
        public final int[] header16 = {0x2e};

        @Override
        public int[] getHeader() {
            return header16;
        }

        @Override
        public boolean readLength(int value) {
            // Only the first length offered while frameLength is unset is kept, so later bytes
            // cannot change the length mid-frame.
            if (frameLength == null)
                frameLength = (value & 0xFF);
            return frameLength != null;
        }

        @Override
        public boolean verifyChecksum(int checksum) {
            // Adds trailer, length and payload, XORs with 0xFF, and compares the low byte of the
            // result with the checksum's low byte.
            int _checksum = (trailer & 0xFF) + (frameLength & 0xFF);
            for (int a = 0; a < frameLength; a++)
                _checksum += buffer[a] & 0xFF;
            return ((_checksum ^ 0xFF) & 0xFF) == (checksum & 0xFF);
        }

        @Override
        public boolean needsHeaderCheck() {
            return true;
        }
    }
}
