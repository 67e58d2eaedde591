package app.lorbetec;

import android.os.Handler;
import android.util.Log;

import com.valdetra.jni.ToolsJni;

import app.settings.DataState;
import app.settings.MainControl;
import app.util.SystemUtil;

/**
 * A single fixed table with format pinned to 2. readReverseSignal reports a signal without reading
 * the chip.
 */
public class Chip2854Decoder extends ImageDevice {
    public final boolean legacyMode = true;
    public final String chipName = "V2854";
    public final int regOutputAddr = 0x10;
    public final int regSyncAddr = 0x12;
    public final int regCtrlAddr = 0x11;
    public int[] params = new int[]{0x40, 0x04, 0x02, 0xC6, 0x07, 0x40, 0x0B, 0x40, 0x0C, 0x13, 0x0D, 0x71, 0x15, 0x13, 0x16, 0x15, 0x17, 0x00, 0x18, 0x19, 0x19, 0xD0, 0x1A, 0x25, 0x1C, 0x07, 0x1D, 0xBC, 0x21, 0x84, 0x22, 0x36, 0x23, 0x3C, 0x2A, 0x34, 0x2B, 0x60, 0x2C, 0x3A, 0x2D, 0x5A, 0x2E, 0x40, 0x30, 0x9E, 0x31, 0x20, 0x32, 0x10, 0x33, 0x90, 0x35, 0x25, 0x38, 0x00, 0x39, 0x08, 0x4E, 0x00, 0xF5, 0xF0, 0x40, 0x08, 0x01, 0xF8, 0x02, 0x01, 0x08, 0x0F, 0x13, 0x24, 0x14, 0x04, 0x15, 0x00, 0x20, 0x44, 0x34, 0x1B, 0x23, 0x02, 0xFF, 0xFF};
    // Loads the register table and retries every 500 ms until the chip accepts it.
    public final Runnable retryTask;

    public Chip2854Decoder(String text, int deviceId, Handler handler) {
        super(text, deviceId, handler);
        this.retryTask = new Runnable() {
            @Override
            public void run() {
                Chip2854Decoder.this.reversingFlag = true;
                Chip2854Decoder.this.prevFormat = 2;
                Chip2854Decoder.this.setInited(Chip2854Decoder.this.flushParams(params));
                if (Chip2854Decoder.this.handler != null) {
                    // Pending copies are cleared before a retry is queued, so at most one retry
                    // waits.
                    Chip2854Decoder.this.handler.removeCallbacks(Chip2854Decoder.this.retryTask);
                }
                if (!Chip2854Decoder.this.loaded) {
                    Log.e("V2854", " ========>>  flushParams  error " + Chip2854Decoder.this.prevFormat + " loaded:" + Chip2854Decoder.this.loaded);
                    // On failure the format becomes -1 and the task retries every 500 ms until a
                    // flush succeeds.
                    Chip2854Decoder.this.prevFormat = -1;
                    if (Chip2854Decoder.this.handler != null) {
                        Chip2854Decoder.this.handler.postDelayed(Chip2854Decoder.this.retryTask, 500L);
                    }
                    return;
                }
                if (Chip2854Decoder.this.lastChannel != 1 && Chip2854Decoder.this.lastChannel != 0) {
                    Chip2854Decoder.this.clearChannel();
                    Chip2854Decoder.this.selectChannel(Chip2854Decoder.this.lastChannel);
                }
                Chip2854Decoder.this.syncReversing();
            }
        };
        this.prevFormat = 2;
        DataState.cameraFormat = 2;
    }

    @Override
    public int readValueAt(final int n, final int n2, final int n3) {
        Log.e("V2854", String.format("[%02X - %02X,  %02X]", n, n2, n3));
        return super.readValueAt(n, n2, n3);
    }

    public boolean flushParams(int[] data) {
        if (data == null || data.length < 2) {
            throw new RuntimeException("flushParams  data is NULL  or  data  size < 2 !!!! ");
        }
        Log.e("V2854", "flushParams =============>> i2cInvalid : " + this.i2cInvalid);
        if (this.i2cInvalid) {
            return false;
        }
        // Same pair format and first-failure stop as the other decoder, but with every pair
        // logged.
        synchronized (this.i2c) {
            final int length = data.length / 2;
            Log.e("V2854", "flushParams  START  data  length = " + data.length);
            boolean b = true;
            for (int i = 0; i < length; ++i) {
                final int n = data[i * 2];
                final int n2 = data[i * 2 + 1];
                final int readValue = this.readValue(n, n2);

                b = (readValue >= 0);
                Log.e("V2854", String.format("[ %02X,  %02X]", n, n2) + "  result : " + b + " ret : " + readValue);

                if (!b) {
                    break;
                }
            }

            Log.e("V2854", "flushParams  END  data  length = " + data.length + " result:" + b + " imagFormat: " + this.prevFormat);
            return b;
        }
    }

    @Override
    public void setImageAdjust(final int n, final int value, final int value2, final int value3) {
        this.readValue(0x40, n & 0xFF);
        this.readValue(0x10, value & 0xFF);
        // Hue (fourth argument) goes to 0x11 and saturation (third) to 0x12. Unlike the other
        // decoder, there is no loaded or bus check.
        this.readValue(0x11, value3 & 0xFF);
        this.readValue(0x12, value2 & 0xFF);
        Log.e("V2854", "signalOn    =   " + String.format("    0x01 REG : %03X", this.readSignal(1)) + "  imagType  = " + this.lastChannel + "  imagFormat :  " + this.prevFormat + String.format("    0x03 REG : %03X", this.readSignal(3)));
    }

    @Override
    public int readReverseSignal() {
        // Always reports format 2 and a present signal.
        this.prevFormat = 2;
        Log.e("V2854", "Check Signal V2854 = " + this.prevFormat);
        return 1;
    }

    @Override
    public void initDevice() {
        // Only schedules while not loaded. Removing first avoids queuing a second retry chain.
        if (!this.loaded && this.handler != null) {
            this.handler.removeCallbacks(this.retryTask);
            this.handler.postDelayed(this.retryTask, 100);
        }
    }

    @Override
    public void reset() {
        super.reset();
        Log.e("V2854", "==============================>> 2854 RESET ");
        setInited(false);
        ToolsJni.cmd_33_reset_videoIc(1);
    }

    @Override
    public void setInited(boolean inited) {
        if (this.loaded == inited) {
            return;
        }
        this.loaded = inited;
        SystemUtil.setSystemProperty("syu.imageic.inited", this.loaded ? "1" : "0");
        if (this.loaded) {
            // This callback cannot be cancelled, so it checks loaded itself before sending.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e("V2854", " ========>>  flushParams  success!! ");
                    if (Chip2854Decoder.this.loaded) {
                        MainControl.sendCommand(137, 1);
                    }
                }
            }, 500L);
            return;
        }
        MainControl.sendCommand(137, this.loaded ? 1 : 0);
    }


    @Override
    public boolean isConnected() {
        if (!this.loaded) {
            this.reset();
        }
        return this.loaded;
    }
}
