/*
 * Drives a serial device that reports a driving mode and accepts command frames. The constructor
 * attaches a DrivingModePack, which expects the 0x55 0xAA header, fixed 7-byte frames and a sum
 * byte. Raw bytes go through the inherited onReceive. onHandle(int[]) maps the first value to a
 * mode, broadcasts it at most every 3 s, and publishes the frame as state 1. Commands from
 * handleCmd or keepAliveTask are framed by sendCommand and written to the SerialPlugin from
 * setSerial, or to the MCU when none was set. Command 63 arms timeoutTask, which publishes state 6
 * after about 10 s, and setMode publishes state 7.
 */
package plugins.devs;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import app.App;
import app.ObjApp;
import util.JumpPage;
import util.Print;
import util.HandlerNotRemove;
import util.HandlerRemove;

import dev.ToolkitDev;

import java.util.Arrays;

public class DZSJ_Dev extends PluginDevice<DZSJ_Dev.DrivingModePack> implements SerialPlugin.IPlugin, IAccelerator {
    /**
     * Sends command 63 every 5 s. Removing first keeps only one pending copy.
     */
    public final Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            DZSJ_Dev.this.sendCommand(63, 0, 0, 0, 0);
            HandlerRemove.getInstance().removeCallbacks(this);
            HandlerRemove.getInstance().postDelayed(this, 5000);
        }
    };
    /**
     * Maps the low nibble of the first received byte to a mode. For example, 0 becomes 2 and 2
     * becomes 4. Nibbles 5 to 15 are ignored.
     */
    public final int[] modeMap = {2, 0, 4, 1, 3};
    /**
     * -1 matches no mapped mode, so the first accepted value always counts as a change.
     */
    public int currentMode = -1;
    /**
     * Elapsed realtime of the last broadcast. The starting 0 lets the first frame pass the 3 s
     * test.
     */
    public long lastModeTime = 0;
    /**
     * Null until setSerial is called. It decides whether sendCommand writes to the serial host or
     * to the MCU.
     */
    public SerialPlugin host = null;
    /**
     * 0 means no timeout count is running. handleCmd sets it to 1 to start one.
     */
    public int timeoutCounter = 0;
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Counts seconds after a command 63. After about 10 s, state 6 is set to 1 and the
            // counter returns to 0, which stops the rescheduling.
            if (DZSJ_Dev.this.timeoutCounter != 0) {
                DZSJ_Dev.this.timeoutCounter++;
                HandlerRemove.getInstance().postDelayed(DZSJ_Dev.this.timeoutTask, 1000);
            }
            if (DZSJ_Dev.this.timeoutCounter > 10) {
                DZSJ_Dev.this.timeoutCounter = 0;
                DZSJ_Dev.this.update(6, 1);
            }
        }
    };

    public static class DrivingModePack extends DataPack {
        /**
         * The same two header bytes, 0x55 and 0xAA, that sendCommand writes.
         */
        public final int[] header3 = {85, 170};

        @Override
        public void clear() {
            super.clear();
            // Frames have a fixed length of 7. The length byte is not read, and getHeader resets
            // the length as well.
            this.len = 7;
        }

        @Override 
        public boolean checksum(int bytes) {
            int checkSum = 0;
            // The checksum is the low byte of the plain sum of the frame bytes.
            for (int i = 0; i < this.len.intValue(); i++) {
                // If the seven bytes add up to 300, the received byte must be 44, the low byte of
                // 300.
                checkSum += this.data[i] & 255;
            }
            return (bytes & 255) == (checkSum & 255);
        }

        @Override 
        public boolean dataCount(int ch) {
            // clear and header always preset the length to 7, so this returns true for every byte.
            return this.len != null;
        }

        @Override 
        public int[] header() {
            this.len = 7;
            return this.header3;
        }
    }

    public DZSJ_Dev(int receicerId, int cmdid) {
        super(receicerId, cmdid);
        // ready is called once here, after the pack is attached.
        this.pack = new DrivingModePack();
        this.pack.ready();
    }

    @Override 
    public void setSerial(SerialPlugin pluginHost) {
        this.host = pluginHost;
    }

    @Override 
    public void onHandle(byte[] bytes) {
        // Raw bytes go through the inherited onReceive, which works on pack.
        onReceive(bytes);
    }

    @Override // IAccelerator
    public void setMode(int i) {
        ObjApp.getMsgView().msg3(" 333    动力澎湃    setMode = " + i);
        try {
            // Brings the driver activity to the front unless it is already on top. 268435456 is
            // FLAG_ACTIVITY_NEW_TASK, which is required when starting from a non-Activity context.
            if (!JumpPage.topApp().equals("com.valdetra.driver")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.driver", "com.valdetra.driver.DriverActivity");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The mode is published as state 7 one second later.
        HandlerNotRemove.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The captured i keeps each call's own value even when calls overlap within the
                // second.
                DZSJ_Dev.this.update(7, i);
            }
        }, 1000);
    }

    @Override 
    public PluginDevice<DrivingModePack>.Status findOrCreateStatus(int i) {
        // Only states 0 to 7 exist. Other ids return null.
        if (i < 0 || i > 7) {
            return null;
        }
        return super.findOrCreateStatus(i);
    }

    @Override 
    public boolean handleCmd(int cmdCode, int[] ints, float[] floats, String[] strings) {
        Log.e("Device", "handleCmd cmdCode : " + cmdCode + " params:" + Arrays.toString(ints));
        switch (cmdCode) {
            // Codes 1 and 1030 behave the same. ints is sent as the payload, and null is rejected
            // before anything is sent.
            case 1:
                if (ints == null) {
                    return false;
                }
                sendCommand(ints);
                // Sending command 63 restarts the 10 s timeout count.
                if (ints[0] == 63) {
                    this.timeoutCounter = 1;
                    // Removing first keeps one pending timeoutTask, so repeated 63 commands
                    // restart the count instead of stacking it.
                    HandlerRemove.getInstance().removeCallbacks(this.timeoutTask);
                    HandlerRemove.getInstance().postDelayed(this.timeoutTask, 1000);
                }
                return true;
            case 1030:
                if (ints == null) {
                    return false;
                }
                sendCommand(ints);
                if (ints[0] == 63) {
                    this.timeoutCounter = 1;
                    HandlerRemove.getInstance().removeCallbacks(this.timeoutTask);
                    HandlerRemove.getInstance().postDelayed(this.timeoutTask, 1000);
                }
                return true;
            default:
                return false;
        }
    }

    @Override 
    public void onHandle(int[] data) {
        int mode;
        long now = SystemClock.elapsedRealtime();
        // A mode change is broadcast at most once every 3 s. The raw frame is still published as
        // state 1 every time.
        if (now - this.lastModeTime > 3000 && data != null && data.length > 0) {
            // Only the low nibble of the first value selects the mode. For example, 0x13 selects
            // index 3, which maps to mode 1.
            int value = 15 & data[0];
            if (value >= 0 && value < this.modeMap.length && (this.currentMode != (mode = this.modeMap[value]) || now - this.lastModeTime > 3000)) {
                this.currentMode = mode;
                JumpPage.broadcastExtra("syu.intent.action.gaoerfu", "driving_mode", this.currentMode);
                this.lastModeTime = now;
            }
        }
        // Published even when the frame is null or empty, or when the 3 s window blocks the
        // broadcast.
        update(1, data);
    }

    // Frame: txId, 0x55, 0xAA, payload, sum of payload bytes.
    public void sendCommand(int... values) {
        // Example: payload 63,0,0,0,0 gives txId, 85, 170, 63, 0, 0, 0, 0, 63. The sum excludes
        // txId and the header.
        int[] buf = new int[values.length + 3 + 1];
        buf[0] = this.cmdid;
        buf[1] = 85;
        buf[2] = 170;
        for (int i = 0; i < values.length; i++) {
            buf[3 + i] = values[i] & 255;
        }
        // The sum starts at 0 before each payload byte is added.
        buf[buf.length - 1] = 0;
        for (int i = 3; i < buf.length - 1; i++) {
            int[] out = buf;
            int sumIndex = buf.length - 1;
            out[sumIndex] = out[sumIndex] + (buf[i] & 255);
        }
        Log.e("Device", String.format("Device receicerId: %2X, cmdid: %2X", Integer.valueOf(this.receicerId), Integer.valueOf(this.cmdid)) + " SEND DATA:" + Print.hex(buf, 0, buf.length));
        if (this.host != null) {
            // With a host, the frame is written once and the method returns.
            this.host.write(buf);
            return;
        }
        // With no host, the frame goes to the MCU three times instead.
        for (int i = 0; i < 3; i++) {
            ToolkitDev.writeMcu(buf);
        }
    }
}
