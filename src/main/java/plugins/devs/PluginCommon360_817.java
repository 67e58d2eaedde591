/*
 * Exchanges frames with an external unit over the inherited serial writer, streaming vehicle state
 * and sending key, touch, preview and clock commands. Main-module events update fields: status
 * bits, GPS speed, steering angle and radar distances. D2Changed polls two GPIO lines for turn
 * signals and, while ACC is on, reposts itself every 60 ms; each tick calls flush to send the
 * current fields. Every outgoing command goes through sendCommand, which prefixes 46 and appends
 * an inverted checksum that Pack also uses to check incoming frames. Incoming 0x92 frames re-arm a
 * delayed restart pulse and set the video module's booted flag.
 */
package plugins.devs;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseIntArray;

import app.App;

import bsp.EventBsp;

import com.valdetra.jni.ToolsJni;

import java.util.Arrays;
import java.util.Calendar;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import module.video.V6911C;

import util.EventUtil;
import util.INotify;
import util.Utils;

public class PluginCommon360_817 extends BaseDevice<PluginCommon360_817.Pack> implements ISimpleDvr, INotify {
    final boolean DEBUG = false;
    EventBsp.TouchEvent touchEvent = new EventBsp.TouchEvent(0, 0, 0);

    /**
     * Status byte sent on every flush. D1Changed keeps 0x02 (ACC), 0x04 (sLamplet) and 0x08
     * (handbrake) set while each input is 1, and 0x20 set while not reversing; the 0x01 and 0x10
     * bits of the initial 0x31 are never changed here.
     */
    int statusBits = 0x31;
    int turnBits = 0;
    int speed = 0;
    /**
     * 128 is the centre value produced by D4Changed's scaling, so the field starts as a straight
     * wheel.
     */
    int steerAngle = 128;
    int reserved5 = 0;
    int reserved6 = 0;
    /**
     * Eight radar slots filled by radarChanged; flush sends them as one block.
     */
    int[] radar = new int[] {10, 10, 10, 10, 10, 10, 10, 10};
    int reserved7 = 0;
    int reserved8 = 0;

    /**
     * Turn-signal debouncing, counted in 60 ms ticks. Four active readings set a turning flag and
     * lift the counter to 12, so twelve inactive readings are needed to clear it again. Double
     * flash needs both counters at 2 or more.
     */
    final int TURN_CHECK_CNT = 12;
    final int TURN_CHECKED_CNT = 4;
    final int DOUBLE_FLASH_CHECK = 2;
    int turnLeft = 0;
    int turnRight = 0;
    boolean turningLeft = false;
    boolean turningRight = false;
    boolean doubleFlash = false;

    /**
     * Maps a preview mode to the code sent by preview; modes not in the map send nothing.
     */
    SparseIntArray previewTypes = new SparseIntArray();
    /**
     * Time reverse was last entered, used to hold back the double-flash bit for one second.
     */
    long reversingTime = 0;

    final Runnable D1Changed;
    final Runnable D2Changed;
    final Runnable D3Changed;
    final Runnable D4Changed;
    final INotify radarChanged;
    final Runnable D7Changed;
    final Runnable accCheck;
    final Runnable fixVideo;

    Handler workHandler;

    public PluginCommon360_817(int receicerId, int cmdid) {
        super(receicerId, cmdid);
        // Delayed and repeating work runs on this thread: the turn poll, the restart pulse and the
        // wake commands.
        final HandlerThread work = new HandlerThread("817_360_Work");
        work.start();
        workHandler = new Handler(work.getLooper());


        previewTypes.put(0, 0);
        previewTypes.put(1, 1);
        previewTypes.put(2, 2);
        previewTypes.put(5, 3);
        previewTypes.put(6, 4);
        previewTypes.put(7, 17);
        previewTypes.put(8, 18);
        previewTypes.put(9, 19);
        previewTypes.put(10, 20);
        previewTypes.put(11, 22);
        previewTypes.put(12, 23);
        previewTypes.put(13, 24);
        previewTypes.put(14, 33);
        previewTypes.put(15, 34);
        previewTypes.put(16, 35);
        previewTypes.put(17, 36);
        previewTypes.put(18, 37);
        previewTypes.put(19, 38);
        previewTypes.put(3, 39);
        previewTypes.put(4, 40);

        previewTypes.put(20, 41);
        previewTypes.put(21, 42);


        previewTypes.put(22, 48);
        previewTypes.put(23, 49);

        pack = new Pack();
        pack.ready();

        EventMain.NE_VIEW_TOUCH.addNotify(this);

        // Rebuilds the status byte from DataMain and manages the restart watchdog on ACC changes.
        D1Changed = new Runnable() {
            int accOn = -1;
            @Override
            public void run() {
                int v = statusBits;
                if(DataMain.sAccOn == 1) {v|=2;}else{v&=~2;}
                if(DataMain.sLamplet == 1) {v|=4;}else{v&=~4;}
                if(DataMain.sHandbrake == 1) {v|=8;}else{v&=~8;}
                if(DataMain.sHostBackcar==1) {v&=~0x20;}else{v|=0x20;}

                boolean changed = statusBits != v;
                if(changed) {
                    statusBits = v;
                    // Set only when the byte changed and reverse is active, so it records the
                    // moment reverse began.
                    if(DataMain.sHostBackcar == 1) {
                        reversingTime = SystemClock.elapsedRealtime();
                    }
                }

                // accOn starts at -1, so the first run always counts as a change. Turning ACC on
                // arms restart for 240000 ms; 0x92 frames later re-arm it for 6000 ms. Restart
                // therefore fires only when those frames stop arriving.
                if(accOn != DataMain.sAccOn) {
                    accOn = DataMain.sAccOn;
                    workHandler.removeCallbacks(restart);

                    if(accOn == 1) {
                        workHandler.postDelayed(restart, 240000);
                    }
                }
            }
        };

        D2Changed = new Runnable() {
            @Override
            public void run() {
                if (DataMain.sAccOn == 1) {
                    int v = turnBits;

                    // Inputs are active low. While reversing both read as 1, so the counters decay
                    // and the turn flags drop.
                    int l = DataMain.sHostBackcar == 1 ? 1 : ToolsJni.cmd_252_Normal_Io_Get(5);
                    int r = DataMain.sHostBackcar == 1 ? 1 : ToolsJni.cmd_252_Normal_Io_Get(6);

                    boolean changed = false;

                    // Example: four zero readings in a row (about 240 ms) set turningLeft and the
                    // counter to 12. Twelve later non-zero readings (about 720 ms) bring it back
                    // to 0 and clear the flag.
                    if(l==0) {
                        ++turnLeft;
                        if(turnLeft >= TURN_CHECKED_CNT && !turningLeft) {
                            turningLeft = true;
                            changed = true;
                        }
                        if(turnLeft >= TURN_CHECKED_CNT) {
                            turnLeft = TURN_CHECK_CNT;
                        }
                    }else {
                        if(turnLeft > 0) {
                            --turnLeft;
                            if(turnLeft <= 0 && turningLeft) {
                                turningLeft = false;
                                changed = true;
                            }

                            if(turnLeft < 0) {
                                turnLeft = 0;
                            }
                        }

                    }


                    if(r==0) {
                        ++turnRight;
                        if(turnRight >= TURN_CHECKED_CNT && !turningRight) {
                            turningRight = true;
                            changed = true;
                        }

                        if(turnRight >= TURN_CHECKED_CNT) {
                            turnRight = TURN_CHECK_CNT;
                        }
                    }else {
                        if(turnRight > 0) {
                            --turnRight;
                            if(turnRight <=0 && turningRight) {
                                turningRight = false;
                                changed = true;
                            }

                            if(turnRight < 0) {
                                turnRight = 0;
                            }
                        }
                    }

                    // Both lamps active together is taken as double flash.
                    boolean db = turnLeft >= DOUBLE_FLASH_CHECK && turnRight >= DOUBLE_FLASH_CHECK;
                    if(db != doubleFlash) {
                        // Keeps double flash on while the counters decay unevenly. Example: left
                        // 12, right 1 gives db false, but the gap of 11 is under 12, so the state
                        // holds.
                        if(!db && doubleFlash && (turnRight > 0 || turnLeft>0) && Math.abs(turnLeft - turnRight)<TURN_CHECK_CNT){
                            db = true;
                        }
                        doubleFlash = db;
                        changed = true;
                    }


                    if(changed) {

                        // double flash is only reported once reversing started more than a second ago
                        boolean df = SystemClock.elapsedRealtime() - reversingTime > 1000;

                        boolean needDb = db && df;

                        // While db is true the single-side bits are cleared even if needDb is
                        // false. In the first second of reverse no turn bit is set at all.
                        if(turningLeft && !db) {
                            v |= 0x01;
                        }else {
                            v &=~ 0x01;
                        }

                        if(turningRight && !db) {
                            v |= 0x02;
                        }else {
                            v &=~0x02;
                        }

                        if(needDb) {
                            v |= 0x04;
                        }else {
                            v &=~0x04;
                        }

                        if(turnBits != v) {
                            turnBits = v;
                        }

                        // Passes the left and right flags to the main module under separate option
                        // values.
                        ModuleMain.getInstance().turnOptions(4096, turningLeft);
                        ModuleMain.getInstance().turnOptions(8192, turningRight);

                        // A turn signal wakes the system: 600 ms later it either powers the MCU on
                        // or clears the black screen.
                        if(turningLeft || turningRight) {
                            if(DataMain.sMcuOn != 1) {
                                if(workHandler != null) {
                                    workHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            HandlerMain.mcuOnCmd(1);
                                        }
                                    }, 600);
                                }

                            }else {
                                if (DataMain.sBlackScreen !=0 && workHandler != null) {
                                    workHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            HandlerMain.blackScreenCmd(0);
                                        }
                                    }, 600);
                                }

                            }
                        }
                    }



                    // Flushes on every tick, changed or not. removeCallbacks stops a second copy
                    // from running, because accCheck also posts this runnable.
                    if(workHandler != null) {
                        flush();

                        workHandler.removeCallbacks(this);
                        workHandler.postDelayed(this, 60);
                    }
                }
            }
        };

        // 车速
        D3Changed = new Runnable() {
            @Override
            public void run() {
                int v = DataMain.sGpsSpeed;
                if(v != speed) {
                    // Clamped to 0..255 to fit one frame byte.
                    speed = Math.max(0, Math.min(v, 0xFF));
                }
            }
        };
        // 方向盘
        D4Changed = new Runnable() {
            @Override
            public void run() {
                // Scales the raw angle from 0..AngleMax to about 28..228 around 128. With the
                // default AngleMax of 160 (mid 80), 80 gives 128, 160 gives 228 and 0 gives 28.
                // Negative input is treated as centre.
                int v = DataMain.sSteerAngle;
                int max = AngleMax;
                int mid = max / 2;
                v = v < 0 ? mid : v;
                v = (int) (((v - mid) * 100f)/mid+0.5f + 128);
                if(steerAngle != v) {
                    steerAngle = v;
                }
            }
        };

        // 倒车雷达
        radarChanged = new INotify() {
            @Override
            public void onNotify(Object obj) {
                try {
                    int[] datas = (int[])obj;

                    // Works on a copy and swaps the field only on a difference, so flush on the
                    // worker thread never sees a half-updated array. A bad cast or short array is
                    // caught and ignored.
                    int[] r = Arrays.copyOf(radar, radar.length);
                    switch (datas[0]) {
                        case 17:
                            r[2] = datas[1];
                            break;
                        case 16:
                            r[3] = datas[1];
                            break;
                        case 14:
                        case 15:
                        case 18:
                        case 19:
                            r[datas[0] - 14] = datas[1];
                            break;
                        case 21:
                            r[6] = datas[1];
                            break;
                        case 20:
                            r[7] = datas[1];
                            break;
                    }

                    if (!Arrays.equals(radar, r)) {
                        radar = Arrays.copyOf(r, r.length);
                    }
                }catch (Exception e) {}

            }
        };

        D7Changed = new Runnable() {
            @Override
            public void run() {

            }
        };

        // Starts the turn poll 2 s after ACC turns on and cancels it when ACC goes off. D2Changed
        // also stops reposting itself once sAccOn is not 1.
        accCheck = new Runnable() {

            int acc = -1;

            @Override
            public void run() {
                if(acc != DataMain.sAccOn) {
                    acc = DataMain.sAccOn;
                    if(acc == 1) {
                        workHandler.postDelayed(D2Changed, 2000);
                    }else {
                        workHandler.removeCallbacks(D2Changed);
                    }
                }
            }
        };

        // On a video port request with sVideoId 0, it sends the same frame as preview(0), because
        // mode 0 maps to code 0.
        fixVideo = new Runnable() {
            @Override
            public void run() {
                if(DataMain.sVideoId == 0){
                    sendCommand(9, 0x1, 0x00);
                }
            }
        };

        EventMain.NE_LAMPLET_ON.addNotify(D1Changed, 0);
        EventMain.NE_HANDBRAKE_ON.addNotify(D1Changed, 0);
        EventMain.NE_BACKCAR.addNotify(D1Changed, 0);
        EventMain.NE_ACC_ON.addNotify(D1Changed, 1);

        // GPIO 5 and 6 are the lines D2Changed reads as left and right turn inputs.
        ToolsJni.setInputForGpio(5, 1);
        ToolsJni.setInputForGpio(6, 1);

        EventMain.NE_STEER_ANGLE.addNotify(D4Changed, 1);

        EventUtil.NE_GPS_SPEED.addNotify(D3Changed, 1);

        EventMain.NE_RADAR.addNotify(radarChanged);

        EventMain.NE_VIDEO_PORT_REQUEST.addNotify(fixVideo, 0);

        EventMain.NE_ACC_ON.addNotify(accCheck, 1);

        // Property value times four; the default of 40 gives 160, so D4Changed uses a midpoint of
        // 80.
        AngleMax = SystemProperties.getInt("persist.fyt.track_angle_max", 40) << 2;
    }

    @Override
    public void onHandle(int[] datas) {
        switch (datas[0]) {
            case 0x92:
                workHandler.removeCallbacks(restart);
                if(DataMain.sAccOn == 1 && DataMain.sMcuOn == 1) {
                    workHandler.postDelayed(restart, 6000);
                }
                // Status 0 means booted. Otherwise booted requires bits 0 and 1 of datas[1] set
                // and bit 2 clear: 0x03 gives true, 0x07 gives false.
                if(Utils.checkIndex(datas, 2)){
                    int status = datas[2];
                    if(status == 0){
                        V6911C.me.setHaisiBooted(true);
                    }else {
                        boolean p0 = (datas[1]&0x01)>>0 == 1;
                        boolean p1 = (datas[1]&0x02)>>1 == 1;
                        boolean p2 = (datas[1]&0x04)>>2 == 0;

                        if(!p2) {
                            p0 = false;
                            p1 = false;
                        }

                        V6911C.me.setHaisiBooted(p0&&p1);
                    }
                }

                break;
            case 0x98:
                if(Utils.checkIndex(datas, 1)){
                    int cmd = datas[1];
                }
                break;

            default:
                break;
        }
    }



    /**
     * Frame layout is [46, data..., checksum]. The checksum is the sum of data XORed with 0xFF.
     * Example: (9, 1, 0) sums to 10, giving [46, 9, 1, 0, 245]. A null or empty call sends
     * nothing.
     */
    @Override
    public void sendCommand(int... datas) {
        int c = datas == null ? 0 : datas.length;
        if(c == 0) {
            return;
        }

        int[] sendDatas = new int[c+2];
        sendDatas[0] = 46;

        int checksum = 0;
        for(int i=0; i<c; i++) {
            checksum += datas[i];
            sendDatas[i+1] = datas[i];
        }
        sendDatas[sendDatas.length-1] = checksum^0xFF;

        if(serial != null) {
            serial.write(sendDatas);
        }
    }

    long flushCnt = 0;

    /**
     * Each call sends the status frame (type 3, length 8). Every 5th call (300 ms at the 60 ms
     * tick) adds the radar frame (type 104), and every 50th (3 s) the clock.
     */
    void flush() {
        sendCommand(3, 0x08, statusBits, turnBits, speed, steerAngle, reserved5, reserved6, reserved7, reserved8);
        if(flushCnt%5 == 0) {
            int[] datas = new int[radar.length + 2];
            datas[0] = 104;
            datas[1] = 0x08;
            for(int i=0; i<radar.length; i++) {
                datas[i+2] = radar[i];
            }
            sendCommand(datas);
        }

        if(flushCnt%50 == 0) {
            flushTime();

            // After the reset the increment below makes the count 1, so later clock sends stay 50
            // calls apart.
            if(flushCnt != 0) {
                flushCnt = 0;
            }
        }
        flushCnt++;
    }

    /**
     * Sends year minus 2000, a 1-based month and the time of day. The flag is 0 for 24-hour and 1
     * for 12-hour display. In 12-hour mode HOUR 0 (noon or midnight) is sent as 12, and no AM/PM
     * is included.
     */
    void flushTime() {
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR)-2000;
        int M = c.get(Calendar.MONTH)+1;
        int d = c.get(Calendar.DAY_OF_MONTH);

        boolean is24 = DateFormat.is24HourFormat(App.getInstance());
        int H = is24 ? c.get(Calendar.HOUR_OF_DAY) : (c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR));
        int m = c.get(Calendar.MINUTE);
        int s = c.get(Calendar.SECOND);

        Log.e("Device", String.format("%d-%d-%d %d:%d:%d", y,M,d,H,m,s) + " is24: "+is24);
        sendCommand(4, 0x7, is24 ? 0 : 0x1, y,M,d,H,m,s);
    }

    /**
     * Splits a byte into four 2-bit values, lowest pair first: 0xE4 gives [0, 1, 2, 3].
     */
    int[] radarValues(int v) {
        int[] values = new int[4];
        for(int i=0; i<values.length; i++) {
            values[i] = (v>>(i<<1))&0x3;
        }
        return values;
    }

    /**
     * Inverse of radarValues: [0, 1, 2, 3] gives 0xE4. Null or empty returns 0, and the result is
     * cut to 8 bits.
     */
    int radarVlaue(int[] values) {
        int v = 0;
        int count = values == null ? 0 : values.length;
        if(count > 0) {
            for(int i=0; i<count; i++) {
                v |= values[i]<<(i<<1);
            }
            return v&0xFF;
        }
        return 0;
    }

    /**
     * Unless sys.fyt.platform.dog is true, drives IO 7 high for 800 ms and then low. It runs on
     * the worker thread, so turn polling pauses during the pulse.
     */
    Runnable restart = new Runnable() {
        @Override
        public void run() {
            if(!Utils.getPropForBoolean("sys.fyt.platform.dog", false)) {
                ToolsJni.cmd_251_Normal_Io_Set(7, 1);
                Utils.sleep(800);
                ToolsJni.cmd_251_Normal_Io_Set(7, 0);
            }


        }
    };

    /**
     * Sends the key frame twice, 20 ms apart, blocking the caller. synchronized keeps two presses
     * from interleaving their frames.
     */
    synchronized void onkey(int key) {
        sendCommand(2, 0x2, key, 0x01);

        Utils.sleep(20);

        sendCommand(2, 0x2, key, 0x01);
    }

    @Override
    public void menu() {
        onkey(4);
    }

    @Override
    public void esc() {
        onkey(5);
    }

    @Override
    public void enter() {
        onkey(16);
    }

    @Override
    public void up() {
        onkey(17);
    }

    @Override
    public void down() {
        onkey(18);
    }

    @Override
    public void left() {
        onkey(19);
    }

    @Override
    public void right() {
        onkey(20);
    }

    @Override
    public void leftUp() {
        onkey(21);
    }

    @Override
    public void leftDown() {
        onkey(22);
    }

    @Override
    public void rightUp() {
        onkey(23);
    }

    @Override
    public void rightDown() {
        onkey(24);
    }

    /**
     * Roll keys send a single frame without the repeat or lock that onkey uses.
     */
    @Override
    public void leftRoll() {
        sendCommand(2, 0x2, 0x19, 0x01);
    }

    @Override
    public void rightRoll() {
        sendCommand(2, 0x2, 0x1A, 0x01);
    }

    @Override
    public void onNotify(Object obj) {
        if(obj != null) {
            touchEvent = (EventBsp.TouchEvent) obj;

            // Scales an 800x480 screen to 0..4096 and sends each axis as high byte then low byte.
            // Example: x 400 becomes 2048, sent as 0x08, 0x00.
            int x = touchEvent.x*4096/800;
            int y = touchEvent.y*4096/480;

            // the device expects 1 for touch down and 0 for touch up
            if(touchEvent.action == 0 || touchEvent.action == 1) {
                sendCommand(5, 0x5, touchEvent.action == 0 ? 1 : 0, (x>>8)&0xFF, (x>>0)& 0xFF, (y>>8)&0xFF, (y>>0)& 0xFF);
            }
        }

    }

    int AngleMax = 0;

    @Override
    public void preview(int mode) {
        // -1 marks an unmapped mode. Example: mode 5 maps to 3, sending [9, 1, 3].
        int v = previewTypes.get(mode, -1);
        if(v != -1) {
            sendCommand(9, 0x1, v);
        }
    }


    /**
     * Incoming frames start with 46, carry the type before the length, and end with a checksum.
     */
    class Pack extends DataPack {
        final int[] headerData = {46};

        @Override
        public boolean checksum(int b) {
            // Low bytes of type, length and data are summed and XORed with 0xFF. Example: type
            // 0x92, length 2, data 7 and 1 sum to 156, so the expected checksum is 99.
            int size = (type & 0xFF) + (len & 0xFF);
            for (int i=0; i<len; i++) {
                size += (data[i] & 0xFF);
            }

            return ((size ^ 0xFF) & 0xFF) == (b & 0xFF);
        }

        @Override
        public int[] header() {
            return headerData;
        }

        @Override
        public boolean dataCount(int b) {
            // The first length byte of a frame is stored; later calls keep it, so the method
            // reports true.
            if(len == null) {
                len = b&0xFF;
            }
            return len != null;
        }

        @Override
        public boolean typeBefore() {
            return true;
        }
    }
}
