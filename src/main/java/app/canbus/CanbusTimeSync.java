/*
 * Sends the clock to the MCU, forwards command types as MCU writes, and decodes incoming frames
 * into numbered parameters. onInit queues timeTicker with CanbusFactory and registers a broadcast
 * receiver for six mirror in/out actions, and onRelease removes both. Frames reach parseFrame
 * directly or through onData as a ByteRangeListener. Frame types 16 to 19 share and overwrite the
 * level, mode and flags fields, so those fields hold only the latest frame's bytes.
 */
package app.canbus;

import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.util.ByteRangeListener;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.canbus.HJ_AutoTest;
import module.canbus.ReceiverAutoTest_Sever;

public class CanbusTimeSync extends BaseModule implements ByteRangeListener {
    public int[] orderTable = {2, 3, 4, 5, 1, 6, 7, 0};
    public int orderCount = 7;
    public ReceiverAutoTest_Sever receiver;
    public Runnable timeTicker = new Runnable() {
        public Time time = new Time();

        @Override // java.lang.Runnable
        public void run() {
            // Each run rebuilds the Time in the current zone and reduces it to whole minutes since
            // the epoch. The MCU write happens only when that minute or the 24-hour setting
            // differs from the last one sent, so further runs within the same minute send nothing.
            this.time = new Time(Time.getCurrentTimezone());
            this.time.setToNow();
            long deltaTime = this.time.toMillis(false) / 60000;
            int is24hour = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            if (CanbusTimeSync.this.lastMinute != deltaTime || CanbusTimeSync.this.is24hour != is24hour) {
                CanbusTimeSync.this.lastMinute = deltaTime;
                CanbusTimeSync.this.is24hour = is24hour;
                // Hour, minute and second are each narrowed to a byte. The 24-hour flag only
                // triggers a resend and is not part of the write.
                ToolkitDev.writeMcu(227, 35, (byte) this.time.hour, (byte) this.time.minute, (byte) this.time.second);
            }
        }
    };
    /**
     * The -1 start value matches no real minute count or 0/1 flag, so the first ticker run always
     * sends.
     */
    public long lastMinute = -1;
    public int is24hour = -1;
    public byte levelA;
    public byte levelB;
    public byte mode;
    public int modeA;
    public int modeB;
    public int modeC;
    public byte flagsA;
    public byte flagsB;
    public byte flagsC;
    public byte flagsD;
    public byte flagsE;
    public byte flagsF;
    public byte flagsG;
    public byte flagsH;
    public byte flagsI;

    /**
     * Null-safe length guard used by cmd, so short or missing arrays are ignored instead of
     * throwing.
     */
    public final boolean hasAtLeast(int[] ints, int count) {
        return ints != null && ints.length >= count;
    }

    @Override
    public void onData(byte[] buffer, int offset, int length) {
        // Frames arriving through the listener take the same path as direct parseFrame calls.
        parseFrame(buffer, offset, length);
    }

    @Override // app.canbus.BaseModule
    public void onInit() {
        CanbusFactory.addToQueueJ(this.timeTicker);
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.easyconn.android.mirror.in");
        filter.addAction("net.easyconn.android.mirror.out");
        filter.addAction("net.easyconn.iphone.inner.mirror.in");
        filter.addAction("net.easyconn.iphone.inner.mirror.out");
        filter.addAction("net.easyconn.iphone.mirror.in");
        filter.addAction("net.easyconn.iphone.mirror.out");
        this.receiver = new ReceiverAutoTest_Sever();
        // The receiver is held in a field so onRelease can unregister the same instance. The null
        // check there covers a release without a prior init.
        App.getInstance().registerReceiver(this.receiver, filter);
    }

    @Override // app.canbus.BaseModule
    public void cmd(int type, int[] ints, float[] floats, String[] strings) {
        // Types 0, 1, 2, 3 and 7 map to fixed MCU codes taking two, one, one, two and four ints.
        // Types 4 to 6 and any other type are ignored. Type 7 shares code 35 with the clock ticker
        // but sends four values.
        switch (type) {
            case 0:
                if (hasAtLeast(ints, 2)) {
                    ToolkitDev.writeMcu(227, 36, ints[0], ints[1]);
                    return;
                }
                return;
            case 1:
                if (hasAtLeast(ints, 1)) {
                    ToolkitDev.writeMcu(227, 37, ints[0]);
                    return;
                }
                return;
            case 2:
                if (hasAtLeast(ints, 1)) {
                    ToolkitDev.writeMcu(227, 38, ints[0]);
                    return;
                }
                return;
            case 3:
                if (hasAtLeast(ints, 2)) {
                    ToolkitDev.writeMcu(227, 39, ints[0], ints[1]);
                    return;
                }
                return;
            case 4:
            case 5:
            case 6:
            default:
                return;
            case 7:
                if (hasAtLeast(ints, 4)) {
                    ToolkitDev.writeMcu(227, 35, ints[0], ints[1], ints[2], ints[3]);
                    return;
                }
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] buffer, int offset, int length) {
        switch (buffer[offset]) {
            case -86:
                // The byte after the type is passed as the length, read as a signed byte, and the
                // handler starts at that same byte.
                HJ_AutoTest.onHandle(buffer, offset + 1, buffer[offset + 1]);
                return;
            case 16:
                this.mode = buffer[offset + 1];
                this.flagsA = buffer[offset + 2];
                this.flagsB = buffer[offset + 3];
                this.flagsC = buffer[offset + 4];
                CanbusFactory.sendParam(34, this.mode & 3);
                CanbusFactory.sendParam(35, this.flagsA & 1);
                CanbusFactory.sendParam(30, this.flagsB & 3);
                CanbusFactory.sendParam(31, this.flagsC & 1);
                return;
            case 17:
                this.mode = buffer[offset + 1];
                this.flagsA = buffer[offset + 2];
                // Builds a 16-bit value with flagsA as the high byte and mode as the low byte; the
                // 0xff00 mask strips sign extension. For example, mode 0x34 and flagsA 0x12 give
                // 0x1234, which is 4660.
                CanbusFactory.sendParam(32, (this.flagsA << 8) & 0xff00 | (this.mode & 255));
                return;
            case 18:
                this.mode = buffer[offset + 1];
                CanbusFactory.sendParam(33, this.mode & 7);
                return;
            case 19:
                // Type 19 reads offset + 1 to offset + 12, so the frame needs thirteen bytes.
                this.mode = buffer[offset + 1];
                this.flagsA = buffer[offset + 2];
                this.flagsB = buffer[offset + 3];
                this.flagsC = buffer[offset + 4];
                this.flagsD = buffer[offset + 5];
                this.flagsE = buffer[offset + 6];
                this.flagsF = buffer[offset + 7];
                this.levelA = buffer[offset + 8];
                this.flagsG = buffer[offset + 9];
                this.levelB = buffer[offset + 10];
                this.flagsH = buffer[offset + 11];
                this.flagsI = buffer[offset + 12];
                CanbusFactory.sendParam(17, this.mode & 7);
                CanbusFactory.sendParam(11, this.flagsA & 1);
                CanbusFactory.sendParam(19, this.flagsB & 1);
                CanbusFactory.sendParam(20, this.flagsD & 1);
                CanbusFactory.sendParam(21, this.flagsE & 1);
                CanbusFactory.sendParam(22, this.flagsF & 1);
                CanbusFactory.sendParam(18, this.levelA & 31);
                CanbusFactory.sendParam(12, this.flagsG & 1);
                CanbusFactory.sendParam(23, this.levelB & 31);
                CanbusFactory.sendParam(13, this.flagsH & 1);
                CanbusFactory.sendParam(25, this.flagsI & 1);
                CanbusFactory.sendParam(24, this.flagsC & 7);
                // These are cleared first so values from the previous frame cannot survive. The
                // low three bits of flagsC then select the outputs: 0 sets modeB, 1 sets modeB and
                // modeC, 2 sets modeC, 3 sets modeA and modeC, 4 sets modeA, and 5 to 7 leave all
                // three at 0.
                this.modeA = 0;
                this.modeB = 0;
                this.modeC = 0;
                switch (this.flagsC & 7) {
                    case 0:
                        this.modeB = 1;
                        break;
                    case 1:
                        this.modeB = 1;
                        this.modeC = 1;
                        break;
                    case 2:
                        this.modeC = 1;
                        break;
                    case 3:
                        this.modeA = 1;
                        this.modeC = 1;
                        break;
                    case 4:
                        this.modeA = 1;
                        break;
                }
                CanbusFactory.sendParam(14, this.modeA);
                CanbusFactory.sendParam(15, this.modeB);
                CanbusFactory.sendParam(16, this.modeC);
                return;
            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.timeTicker);
        if (this.receiver != null) {
            App.getInstance().unregisterReceiver(this.receiver);
        }
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback request, int index, int mask) {
        // Indexes outside 0 to 99 are ignored.
        if (index >= 0 && index < 100) {
            ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int mode, int[] params, float[] floats, String[] strings) {
        return null;
    }
}
