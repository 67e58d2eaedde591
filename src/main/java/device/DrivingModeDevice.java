/*
 * Drives a serial module that reports a drive-mode byte and accepts 8-byte command frames.
 * Incoming bytes are checked by CommandFrameParser, which expects a two-byte header, seven data
 * bytes and a one's-complement sum checksum. handleFrame maps the low nibble of data[2] to a mode,
 * broadcasts it at most once per 3 s unless it changes, and publishes data[2..4] as state 1.
 * handleUpdate forwards commands 1 and 1030 to sendFrame. onValue brings a fixed driver activity
 * to the front and reports the chosen mode as state 7 one second later.
 */
package device;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import app.App;
import app.util.AppLauncher;
import app.util.KeepAliveHandler;
import app.util.SystemUtil;
import app.core.SystemServices;

import java.util.Arrays;

public class DrivingModeDevice extends SerialPlugin<DrivingModeDevice.CommandFrameParser>
        implements ValueListener {

    /** 最近一帧的 data[2..4] */
    public int[] modeData = new int[3];

    /**
     * 动力模式模块
     *
     * @param rxPro 接收标识
     * @param txPro 发送标识
     * @param head  接收帧头标识
     */
    public DrivingModeDevice(int rxPro, int txPro, int[] head) {
        super(rxPro, txPro);
        // The parser must exist before loadHeader, which caches getHeader() into the header array
        // that feed compares against.
        protocol = new CommandFrameParser(head);
        protocol.loadHeader();
    }

    /**
     * The start value of -1 never equals a mapped mode (0..4), so the first valid frame always
     * broadcasts.
     */
    public int lastMode = -1;
    public long lastModeTime = 0;
    /**
     * Indexed by the raw low nibble: raw 0→2, 1→0, 2→4, 3→1, 4→3. Raw values 5..15 fall outside
     * the table and are not broadcast.
     */
    public final int[] modeMap = new int[]{2, 0, 4, 1, 3};

    /**
     * 动力模式切换回调
     *
     * @param mode 模式值
     */
    @Override
    public void onValue(final int mode) {

        ((SystemServices) null).getSettingsStore().v(" 333    动力澎湃    setMode = " + mode);
        try {
            // The activity is started only when another package is on top. Any exception from the
            // lookup or the start is caught, so the delayed report below is still posted.
            if (!AppLauncher.getTopPackage().equals("com.valdetra.driver")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.driver", "com.valdetra.driver.DriverActivity");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The mode is reported as state 7 after 1000 ms, whether or not the activity was launched.
        KeepAliveHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendState(7, mode);
            }
        }, 1000);
    }

    @Override
    public boolean handleUpdate(int cmdCode, int[] params, float[] fParams, String[] sParams) {
        Log.e("Device", "handleCmd cmdCode : " + cmdCode + " params:" + Arrays.toString(params));
        boolean result = true;
        // Both codes forward params unchanged. Null params or an unknown code return false, so the
        // caller learns the command was not handled.
        switch (cmdCode) {
            case 1:
                if (params != null) {
                    sendFrame(params);
                } else {
                    result = false;
                }
                break;
            case 1030:
                if (params != null) {
                    sendFrame(params);
                } else {
                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void handleFrame(int[] data) {

        modeData = Arrays.copyOfRange(data, 2, 5);
        // Masking with 0xf keeps the mode in 0..15, so only the upper bound of the range test can
        // reject it.
        int mode = data[2] & 0xf;
        long curTime = SystemClock.elapsedRealtime();


        Log.e("Device", "Ac Mode:" + lastMode);
        if (mode >= 0 && mode < modeMap.length) {
            mode = modeMap[mode];

            // 驾驶模式广播
            if (lastMode != mode || (curTime - lastModeTime) > 3000) {
                lastMode = mode;
                AppLauncher.sendIntExtraBroadcast("syu.intent.action.gaoerfu", "driving_mode", mode);
                lastModeTime = curTime;
            }
        }

        // State 1 is sent for every frame, even when the mode is out of range or its broadcast was
        // suppressed.
        sendState(1, modeData);
    }

    /**
     * Builds an 8-byte frame: 0x3c 0xc3, two zero bytes, params from index 4, then a checksum over
     * indices 2..6 that is the complement of their sum. Example: params {1,2} gives frame[4]=1 and
     * frame[5]=2, a sum of 3, and frame[7]=0xFC.
     */
    public void sendFrame(int... params) {
        int[] frame = SystemUtil.newZeroArray(8);
        int pos = params.length;
        int cs = 0;
        System.arraycopy(params, 0, frame, 4, pos);
        frame[0] = 0x3c;// 头
        frame[1] = 0xc3;
        for (int i = 2; i < 7; i++) {
            cs += frame[i] & 0xff;
        }
        frame[7] = ((~cs) & 0xff);// 校验信息
        // With no host the frame is built and then dropped without notice.
        if (host != null) {
            host.write(frame);
        }
    }

    public static class CommandFrameParser extends FrameParser {

        public int[] header6;
        public static final int HEADER_ON[] = new int[]{0x3c, 0xc3};
        public static final int HEADER_OFF[] = new int[]{0x3b, 0xb3};

        public CommandFrameParser(int[] head) {
            // Uses the caller's header when hasIndex reports index 1. Otherwise it falls back to
            // HEADER_ON, the same two bytes that sendFrame writes.
            if(SystemUtil.hasIndex(head, 1)) {
                header6 = head;
            } else {
                header6 = HEADER_ON;
            }
        }

        @Override
        public int[] getHeader() {
            return header6;
        }

        @Override
        public boolean needsHeaderCheck() {
            // This serves as a hook. feed calls it once the header is matched, so frameLength is
            // fixed at 7 before any data arrives. Because super returns false, no marker byte is
            // read and the first byte after the header is stored as data.
            frameLength = 7;
            return super.needsHeaderCheck();
        }

        @Override
        public boolean readLength(int location) {
            // feed reaches this only while frameLength is null, and needsHeaderCheck has already
            // set it, so this only reports that the length is known.
            return frameLength != null;
        }

        @Override
        public boolean verifyChecksum(int checksum) {
            int sum = 0;
            // Sums the seven data bytes without the header; the expected checksum is the low byte
            // of the complement. Example: a data sum of 0x10 expects 0xEF.
            for (int i = 0; i < frameLength; i++) {
                sum += buffer[i] & 0xff;
            }
            int cs = ((~sum) & 0xff);
            return cs == checksum;
        }
    }
}
