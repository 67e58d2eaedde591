/*
 * Drives a parking-radar unit over a serial link. Incoming frames that open with 0x2E are checked
 * by Pack and passed to onHandle, which turns them into obstacle flags on ModuleMain and into
 * per-sensor distance levels for HandlerMain and NE_RADAR. While ACC is on, syncRunner polls the
 * unit every 100 ms with a mode command framed by sendCommand. The constructor readies the Pack
 * and calls initHandler before it registers the ACC listener, whose runnables post to H. Front
 * sensors use slots 14 to 17 and rear sensors 18 to 21, in both the parser and the clear
 * runnables.
 */
package plugins.devs;

import android.util.Log;

import app.ObjApp;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;

import util.Print;
import util.log.LogType;

public class PluginRadarXiaoFD extends BaseDevice<PluginRadarXiaoFD.Pack> {
    final String TAG = "XiaoFD";
    final boolean DEBUG = true;
    public static final int RADAR_TC_SETTING = 0;//雷达开关，灵敏度等设置
    public static final int RADAR_TC_INFO = 1;//雷达数据
    public static final int RADAR_UPGRADE = 2;//雷达升级

    public PluginRadarXiaoFD(int receicerId, int cmdid) {
        super(receicerId, cmdid);
        pack = new Pack();
        pack.ready();
        initHandler();

        // Each ACC notification starts or stops the polling loop through accOn.
        EventMain.NE_ACC_ON.addNotify(accOn, 1);
    }

    @Override
    protected void onRawData(byte[] data) {
        // Every 0xFF byte in the raw stream is written back as a single 0xFF on the serial port;
        // other bytes are ignored here.
        for (byte b : data) {
            if (b == (byte) 0xff && serial != null) {
                serial.write(0xff);
            }
        }
    }

    @Override
    public void onHandle(int[] data) {
        if (DEBUG) Log.e("Device", TAG + " onHandle DATA" + " : " + Print.hex(data, 0, data.length));
        // Frames are acted on only while the Pack holds a positive length.
        if (pack.len > 0) {
            switch (data[0] & 0xff) {
                case 0x09:
                    // For a 0x09 frame carrying 0xF1, data[2] picks the obstacle bits: 0 clears
                    // bits 12 and 13 together, 1 sets bit 12 and 2 sets bit 13; any other value
                    // changes nothing.
                    if (data[1] == 0xF1) {
                        switch (data[2]) {
                            case 0x00:
                                ModuleMain.getInstance().updateObstacleFlag((1 << 12) | (1 << 13), false);
                                break;
                            case 0x01:
                                ModuleMain.getInstance().updateObstacleFlag(1 << 12, true);
                                break;
                            case 0x02:
                                ModuleMain.getInstance().updateObstacleFlag(1 << 13, true);
                                break;
                        }
                    }
                    break;
                case 0x22:
                    // Type 0x22 carries rear readings and 0x23 front ones; data[5] equal to 0x1B
                    // marks the radar as on, otherwise all four sensors are reported as 0.
                    handleRadar(data[1], data[2], data[3], data[4], false, (data[5] & 0xff) == 0x1B);
                    break;
                case 0x23:
                    handleRadar(data[1], data[2], data[3], data[4], true, (data[5] & 0xff) == 0x1B);
                    break;
            }
        }

    }

    /**
     * Left, mid-left, mid-right and right go to slots 14, 15, 16 and 17 on the front, or 18, 19,
     * 20 and 21 on the rear.
     */
    private void handleRadar(int l, int ml, int mr, int r, boolean isFornt, boolean on) {
        handleRadar(isFornt ? 16 : 20, !on ? 0 : mr);
        handleRadar(isFornt ? 15 : 19, !on ? 0 : ml);
        handleRadar(isFornt ? 17 : 21, !on ? 0 : r);
        handleRadar(isFornt ? 14 : 18, !on ? 0 : l);
    }

    private void handleRadar(int index, int prex) {
        // Raw 1 to 10 becomes 0 to 9, while 0 or anything above 10 becomes 10; for example raw 3
        // gives 2, raw 0 gives 10 and raw 12 gives 10.
        int pre = (prex & 0xff) <= 0 || (prex & 0xff) > 10 ? 10 : (prex & 0xff) - 1;

        if (pre < 0) return;
        if (DEBUG)
            Log.e("Device", "==============  PluginRadarTianChang handleRadar : [ " + index + " -- " + pre + "]");
        ObjApp.getMsgView().msg(LogType.CANBUS, "DataMain.sBackcarRadarEnable--> " + DataMain.sBackcarRadarEnable + "==============  PluginRadarTianChang handleRadar : [ " + index + " -- " + pre + "]");
        // With back-car radar disabled, every sensor is published as 10 whatever the reading.
        if (DataMain.sBackcarRadarEnable == 0) {
            HandlerMain.update(index, new int[]{10});
            EventMain.NE_RADAR.onNotify(new int[]{index, 10});
        } else {
            HandlerMain.update(index, new int[]{pre});
            EventMain.NE_RADAR.onNotify(new int[]{index, pre});
        }
    }

    @Override
    public void sendCommand(final int... data) {
        final int count = data == null ? 0 : data.length;
        if (count == 0) return;
        // The frame is the 0x2E header, the payload, then the payload sum XORed with 0xFF; the
        // header is left out of the sum. Payload {0x01, 0x02} gives {0x2E, 0x01, 0x02, 0xFC}.
        int[] cmds = new int[count + 2];
        int sum = 0;
        cmds[0] = 0x2E;
        for (int i = 0; i < count; ++i) {
            sum += data[i];
            cmds[i + 1] = data[i];
        }
        cmds[count + 1] = sum ^ 0xff;
        if (DEBUG)
            Log.e("Device", "==============  PluginCommon360_817 write serial:" + Print.hex(data, 0, data.length));
        if (serial != null) serial.write(cmds);

    }


    final Runnable syncRunner = new Runnable() {
        public void run() {
            // The do-while(false) block lets each precondition leave with break, which also ends
            // the polling loop.
            do {
                if (DataMain.sAccOn != 1) break;
                if (serial == null) break;
                if (H != null) {
                    // Removing before reposting keeps only one pending copy, so repeated starts do
                    // not multiply the 100 ms loop.
                    H.removeCallbacks(this);
                    H.postDelayed(this, 100);
                }
                // The sixth byte is 0x02 when reversing, 0x00 above GPS speed 20 and 0x01
                // otherwise, and the last byte changes with it.
                if (DataMain.sHostBackcar == 1) {
                    sendCommand(0x58, 0x46, 0x00, 0x02, 0x00, 0x02, 0xA2);
                } else {
                    if (DataMain.sGpsSpeed > 20)
                        sendCommand(0x58, 0x46, 0x00, 0x02, 0x00, 0x00, 0xA0);
                    else
                        sendCommand(0x58, 0x46, 0x00, 0x02, 0x00, 0x01, 0xA1);
                }
            } while (false);
        }
    };

    final Runnable clearFrontStates = new Runnable() {
        public void run() {
            // Passing 0 publishes level 10 for each front sensor, the same as a radar-off frame.
            handleRadar(16, 0);
            handleRadar(15, 0);
            handleRadar(17, 0);
            handleRadar(14, 0);
        }
    };


    final Runnable clearRearStates = new Runnable() {
        public void run() {
            // Rear counterpart of clearFrontStates, again publishing 10 for each slot.
            handleRadar(19, 0);
            handleRadar(20, 0);
            handleRadar(18, 0);
            handleRadar(21, 0);
        }
    };
    final Runnable accOn = new Runnable() {
        public void run() {
            if (DataMain.sAccOn == 1) {
                // The first poll runs one second after ACC turns on.
                if (H != null) H.postDelayed(syncRunner, 1000);
            } else {
                if (H != null) H.removeCallbacks(syncRunner);
            }
        }
    };

    class Pack extends DataPack {
        final int[] headerData = new int[]{0x2E};

        @Override
        public boolean checksum(int check) {
            // The sum covers type, length and the len payload bytes, each masked to a byte. For
            // example, type 0x09, length 3 and payload F1 01 00 sum to 0xFE, so the check byte
            // must be 0x01.
            int checksum = (type & 0xff) + (len & 0xff);
            for (int i = 0; i < len; ++i)
                checksum += data[i] & 0xff;
            checksum = (checksum ^ 0xff) & 0xff;
            return checksum == (check & 0xff);
        }

        @Override
        public int[] header() {
            return headerData;
        }

        @Override
        public boolean dataCount(int bite) {
            // Length is taken from the first count byte and is not overwritten by later bytes.
            if (len == null) len = bite & 0xff;
            return len != null;
        }

        @Override
        public boolean typeBefore() {
            return true;
        }

    }
}
