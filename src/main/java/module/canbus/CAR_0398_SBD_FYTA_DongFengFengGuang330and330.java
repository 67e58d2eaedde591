/*
 * Adapts a family of canbus adapters to radar, reverse and settings data; every id it handles
 * (398, 65934, 131470, 197006, 262542) has 398 in its low 16 bits and a variant number in bits
 * 16..23. When DataCanbus.isAnalysisByServer() is true, in() adds a 100 ms tick that pulls bytes
 * from the shared CanbusTypeFYTA ring buffer. A parser picked by variant frames and checks those
 * bytes and passes each good frame to onHandle. onHandle publishes radar levels through
 * HandlerMain and other values through HandlerCanbus.update. UI commands reach cmd and go to the
 * MCU as checksummed frames through sendCmd, while the trigger and animation choices are kept in a
 * SharedPreferencesHelper and republished by readConfig on in().
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

import util.HandlerUI;
import util.ModuleCallbackList;
import util.Print;
import util.SharedPreferencesHelper;

public class CAR_0398_SBD_FYTA_DongFengFengGuang330and330 extends module.canbus.CanbusBase {
    /**
     * Update codes passed to HandlerCanbus.update; the trigger flags 40..43 and power animation 44
     * lie below U_CNT_MAX, while U_CAR_BACKCAR 101 lies above it.
     */
    private static final int U_CAR_BACKCAR = 101;
    private static final int U_CNT_MAX = 45;
    private static final int U_SET_POWER_ANIMATE = 44;
    private static final int U_SET_TRIGGER_FORWARD = 43;
    private static final int U_SET_TRIGGER_LEFT = 40;
    private static final int U_SET_TRIGGER_RIGHT = 41;
    private static final int U_SET_TRIGGER_STEER = 42;

   private int carId;
    /**
     * Settings store keyed by this class's simple name, ticked between in() and out() and read
     * through the MODE_TRIGGER and MODE_ANIMATE keys.
     */
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(((java.lang.Object)this).getClass().getSimpleName(), 32);
    /**
     * Preference keys: key 1 holds the four trigger flags as a bitmask, key 2 holds the power
     * animation flag in bit 0.
     */
    private int MODE_TRIGGER = 1;
    private int MODE_ANIMATE = 2;
    /**
     * Runs on the 100 ms tick once in() adds it, so each tick makes one parse attempt on the
     * receive buffer.
     */
    private Runnable mDaraPross = new Runnable() {
        public void run() {
            CAR_0398_SBD_FYTA_DongFengFengGuang330and330.this.onHandleAnalysis();
        }
    };

   /**
    * Bits 16..23 of sCanbusId for the full-view variant, e.g. 262542 is 0x4018E, which gives 4.
    */
   private int ID_DongFeng_FULLVIEW = 4;
    int jj = 0;
    // Cycles the four trigger flags through every combination once per second
    Runnable mTest = new Runnable() {
        public void run() {
            CAR_0398_SBD_FYTA_DongFengFengGuang330and330.this.jj++;
            CAR_0398_SBD_FYTA_DongFengFengGuang330and330.this.jj %= 16;
            HandlerCanbus.update(U_SET_TRIGGER_LEFT, new int[]{CAR_0398_SBD_FYTA_DongFengFengGuang330and330.this.jj & 1});
            HandlerCanbus.update(U_SET_TRIGGER_RIGHT, new int[]{(CAR_0398_SBD_FYTA_DongFengFengGuang330and330.this.jj >> 1) & 1});
            HandlerCanbus.update(U_SET_TRIGGER_STEER, new int[]{(CAR_0398_SBD_FYTA_DongFengFengGuang330and330.this.jj >> 2) & 1});
            HandlerCanbus.update(U_SET_TRIGGER_FORWARD, new int[]{(CAR_0398_SBD_FYTA_DongFengFengGuang330and330.this.jj >> 3) & 1});
            HandlerUI.getInstance().postDelayed(CAR_0398_SBD_FYTA_DongFengFengGuang330and330.this.mTest, 1000L);
        }
    };

    public void onHandle(byte[] datas, int off, int len) {
        // Frames starting 0xFA 0xF0 carry raw rear distances in bytes 2..4: variant 398 pairs byte
        // 3 for both left sensors and byte 4 for both right ones, while 65934 uses byte 2 for
        // left, byte 3 for both middles and byte 4 for right. Such a frame still enters the switch
        // below, where 0xF0 reads as -16 and matches no case.
        if ((datas[off + 0] & 0xff) == 250 && (datas[off + 1] & 0xff) == 240 && DataCanbus.isAnalysisByServer()) {
            if (DataCanbus.sCanbusId == 398) {
                HandlerMain.radarRl(CarGetRadarDistance(datas[(off + 3)] & 0xff));
                HandlerMain.radarRml(CarGetRadarDistance(datas[(off + 3)] & 0xff));
                HandlerMain.radarRmr(CarGetRadarDistance(datas[(off + 4)] & 0xff));
                HandlerMain.radarRr(CarGetRadarDistance(datas[(off + 4)] & 0xff));
            } else if (DataCanbus.sCanbusId == 65934) {
                HandlerMain.radarRl(CarGetRadarDistance(datas[(off + 2)] & 0xff));
                HandlerMain.radarRml(CarGetRadarDistance(datas[(off + 3)] & 0xff));
                HandlerMain.radarRmr(CarGetRadarDistance(datas[(off + 3)] & 0xff));
                HandlerMain.radarRr(CarGetRadarDistance(datas[(off + 4)] & 0xff));
            }
        }
        // Switches on the type byte as a signed Java byte, so type 0xAA appears as case -86.
        switch (datas[off + 1]) {
            case 3:

               // Reverse state from byte 4, passed sign-extended.
               HandlerCanbus.update(U_CAR_BACKCAR, new int[]{datas[off + 4]});
                return;
            case 13:

               // Byte 11 wins when nonzero; otherwise byte 12 is published under the same code
               // 1013.
               int dares = datas[off + 11];
                int dars = datas[off + 12];
                if (dares !=0) HandlerCanbus.update(1013, new int[]{dares});
                else HandlerCanbus.update(1013, new int[]{dars});
                return;
            case 15:
                // Variants 131470 and 197006 spread the rear sensors over types 15, 31, 111 and
                // 127, each value in byte 2 and converted by GetRadarVal; type 15 sets the left
                // sensor.
                if (DataCanbus.isAnalysisByServer() && (DataCanbus.sCanbusId == 131470 || DataCanbus.sCanbusId == 197006)) {
                    module.main.HandlerMain.radarRl(GetRadarVal(datas[(off + 2)] & 0xff));
                    return;
                }
                return;
            case 31:
                if (DataCanbus.isAnalysisByServer() && DataCanbus.isAnalysisByServer()) {
                    // On 131470 type 31 fills both middle sensors, while on 197006 it fills only
                    // the middle-left and type 111 supplies the middle-right.
                    if (DataCanbus.sCanbusId == 131470) {
                        module.main.HandlerMain.radarRml(GetRadarVal(datas[(off + 2)] & 0xff));
                        module.main.HandlerMain.radarRmr(GetRadarVal(datas[(off + 2)] & 0xff));
                        return;
                    } else if (DataCanbus.sCanbusId == 197006) {
                        module.main.HandlerMain.radarRml(GetRadarVal(datas[(off + 2)] & 0xff));
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 111:
                if (DataCanbus.isAnalysisByServer() && DataCanbus.sCanbusId == 197006) {
                    module.main.HandlerMain.radarRmr(GetRadarVal(datas[(off + 2)] & 0xff));
                    return;
                }
                return;
            case 127:
                if (DataCanbus.isAnalysisByServer() && (DataCanbus.sCanbusId == 131470 || DataCanbus.sCanbusId == 197006)) {
                    module.main.HandlerMain.radarRr(GetRadarVal(datas[(off + 2)] & 0xff));
                    return;
                }
                return;
            case -86:
                // On variant 262542, reverse is on unless bytes 12 and 13 are both zero.
                if (DataCanbus.isAnalysisByServer() && DataCanbus.sCanbusId == 262542) {
                    if ((datas[(off + 12)] & 0xff) == 0 && (datas[(off + 13)] & 0xff) == 0) {
                        HandlerCanbus.ArmBackCar(0);
                        return;
                    } else {
                        HandlerCanbus.ArmBackCar(1);
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Maps a raw byte to a level 0..10 in bands of val*10: below 50 divides by 17 (val 3 gives 1),
     * below 80 steps by 10 from 3 (val 6 gives 4), below 250 steps by 43 from 6 (val 20 gives
     * (200-80)/43 = 2, so 8), and val 25 or more gives 10.
     */
    static int CarGetRadarDistance(int val) {
        int tmp = 0;
        int val2 = val * 10;
        if (val2 < 50) {
            tmp = val2 / 17;
        } else if (val2 < 80) {
            tmp = ((val2 - 50) / 10) + 3;
        } else if (val2 < 250) {
            tmp = ((val2 - 80) / 43) + 6;
        } else {
            tmp = 10;
        }
        return tmp;
    }

    /**
     * Only the codes 73, 74 and 77 give levels 3, 7 and 0; 69 and every other code give 10.
     */
    static int GetRadarVal(int val) {
        int tmp = 10;
        switch (val) {
            case 69:
                tmp = 10;
                break;
            case 73:
                tmp = 3;
                break;
            case 74:
                tmp = 7;
                break;
            case 77:
                tmp = 0;
                break;
            default:
                tmp = 10;
                break;
        }
        return tmp;
    }

    /**
     * Picks the framing by variant: 131470 and 197006 use the fixed 8-byte 0xFA frame, 262542 uses
     * the length-prefixed 0xAA frame, and other ids parse nothing.
     */
    public void onHandleAnalysis() {
        if (DataCanbus.sCanbusId == 131470 || DataCanbus.sCanbusId == 197006) {
            CarSBDFytAReceiveDataProc();
        } else if (DataCanbus.sCanbusId == 262542) {
            CarSbdQuanJingFytAReceivDataProc();
        }
    }

    // Frame: 0xFA, type, 5 data bytes, inverted additive checksum
    public void CarSBDFytAReceiveDataProc() {
        // Does nothing until 8 bytes are pending; a wrong start byte or bad checksum drops one
        // byte to resynchronise, and a good frame moves the read pointer past all 8 bytes.
        int lengT = (byte) CanbusTypeFYTA.UartRecNumRead();
        if (lengT >= 8) {
            if ((CanbusTypeFYTA.UartRecPosNRead(0) & 0xff) != 250) {
                CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                return;
            }
            byte lengtype = CanbusTypeFYTA.UartRecPosNRead(1);
            byte lengS = 5;
            if ((byte) 8 <= lengT) {
                // Rebuilds the frame for onHandle as [5, type, five data bytes], so onHandle finds
                // the type at offset 1 and the data from offset 2.
                CanbusTypeFYTA.UartTempBuffer[0] = 5;
                CanbusTypeFYTA.UartTempBuffer[1] = lengtype;
                int i = 0;
                int checksum = 0;
                while (i < lengS) {
                    CanbusTypeFYTA.UartTempBuffer[i + 2] = CanbusTypeFYTA.UartRecPosNRead(i + 2);
                    // The sum covers only the five data bytes, not 0xFA or the type; e.g. data
                    // 1,2,3,4,5 sum to 15, whose inverted low byte 0xF0 must match the eighth
                    // byte.
                    checksum += CanbusTypeFYTA.UartTempBuffer[i + 2];
                    i++;
                }
                if (((byte) (~checksum & 255)) == CanbusTypeFYTA.UartRecPosNRead(i + 2)) {
                    onHandle(CanbusTypeFYTA.UartTempBuffer, 0, 7);
                    CanbusTypeFYTA.UartReceivePointerStart = ((CanbusTypeFYTA.UartReceivePointerStart + (lengS & 255)) + 3) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                    return;
                }
                CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
            }
        } else {
            return;
        }
    }

    // Frame: 0xAA, byte 2 holds the length, XOR checksum over header and payload
    public void CarSbdQuanJingFytAReceivDataProc() {
        // Needs 6 pending bytes and a 0xAA start; byte 2 gives the payload length n, and the whole
        // n+3 byte frame must be buffered, otherwise the pointer stays put until a later tick.
        int lengT = (byte) CanbusTypeFYTA.UartRecNumRead();
        if (lengT >= 6) {
            if ((CanbusTypeFYTA.UartRecPosNRead(0) & 0xff) != 170) {
                CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                return;
            }
            byte lengtype = CanbusTypeFYTA.UartRecPosNRead(0);
            byte lengs = CanbusTypeFYTA.UartRecPosNRead(2);
            // lengS = n+1 counts bytes 1..n+1; e.g. n = 12 gives lengS 13, a 15-byte frame with
            // the checksum at byte 14.
            byte lengS = (byte) (lengs + 1);
            if (lengS + 2 <= lengT) {
                CanbusTypeFYTA.UartTempBuffer[0] = lengtype;
                int i = 0;
                // XOR starts from the 0xAA start byte and runs over bytes 1..n+1; only the low 8
                // bits are compared.
                int checksum = CanbusTypeFYTA.UartTempBuffer[0];
                while (i < lengS) {
                    CanbusTypeFYTA.UartTempBuffer[i + 1] = CanbusTypeFYTA.UartRecPosNRead(i + 1);
                    checksum ^= CanbusTypeFYTA.UartTempBuffer[i + 1];
                    i++;
                }
                if (((byte) (checksum & 255)) == CanbusTypeFYTA.UartRecPosNRead(i + 1)) {
                    // onHandle receives bytes 0..n+1 without the checksum, so the type it switches
                    // on is the second frame byte.
                    onHandle(CanbusTypeFYTA.UartTempBuffer, 0, lengS + 1);
                    CanbusTypeFYTA.UartReceivePointerStart = ((CanbusTypeFYTA.UartReceivePointerStart + lengS) + 2) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                    return;
                }
                CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
            }
        } else {
            return;
        }
    }

    public void CarKeYuanFytAReceivDataProc() {
        // Parses the same 8-byte 0xFA frame, with the same rebuild, checksum and pointer moves, as
        // CarSBDFytAReceiveDataProc.
        int lengT = (byte) CanbusTypeFYTA.UartRecNumRead();
        if (lengT >= 8) {
            if ((CanbusTypeFYTA.UartRecPosNRead(0) & 0xff) != 250) {
                CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                return;
            }
            byte lengtype = CanbusTypeFYTA.UartRecPosNRead(1);
            byte lengS = 5;
            if ((byte) 8 <= lengT) {
                CanbusTypeFYTA.UartTempBuffer[0] = 5;
                CanbusTypeFYTA.UartTempBuffer[1] = lengtype;
                int i = 0;
                int checksum = 0;
                while (i < lengS) {
                    CanbusTypeFYTA.UartTempBuffer[i + 2] = CanbusTypeFYTA.UartRecPosNRead(i + 2);
                    checksum += CanbusTypeFYTA.UartTempBuffer[i + 2];
                    i++;
                }
                if (((byte) (~checksum & 255)) == CanbusTypeFYTA.UartRecPosNRead(i + 2)) {
                    onHandle(CanbusTypeFYTA.UartTempBuffer, 0, 7);
                    CanbusTypeFYTA.UartReceivePointerStart = ((CanbusTypeFYTA.UartReceivePointerStart + (lengS & 255)) + 3) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                    return;
                }
                CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
            }
        } else {
            return;
        }
    }

    public void in() {

       // Only when isAnalysisByServer() is true does parsing get its 100 ms tick; otherwise
       // onHandleAnalysis is not scheduled from here.
       if (DataCanbus.isAnalysisByServer()) {
            CanbusTypeFYTA.init();
            HandlerAnalysis.add100msTick(this.mDaraPross);
        }
        // Variant from bits 16..23: 398 gives 0, 65934 gives 1, 131470 gives 2, 197006 gives 3 and
        // 262542 gives 4; only 4 sets an app to show.
        carId = (DataCanbus.sCanbusId >> 16) & 0xFF;
        if (carId == ID_DongFeng_FULLVIEW) {
            CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        } else {
            CANBUS_INFO.mAppShow = null;
        }

        mSph.addTick();
        // Publishes the stored trigger and animation flags, all zero when nothing was saved.
        readConfig();
    }

    public void out() {
        mSph.removeTick();
    }

    /**
     * Unpacks the trigger bitmask one bit per flag, e.g. a stored 5 gives left 1, right 0, steer
     * 1, forward 0.
     */
    private void readConfig() {
        int val = mSph.get(MODE_TRIGGER, 0);
        HandlerCanbus.update(U_SET_TRIGGER_LEFT, new int[]{((val >> 0) & 1)});
        HandlerCanbus.update(U_SET_TRIGGER_RIGHT, new int[]{((val >> 1) & 1)});
        HandlerCanbus.update(U_SET_TRIGGER_STEER, new int[]{((val >> 2) & 1)});
        HandlerCanbus.update(U_SET_TRIGGER_FORWARD, new int[]{((val >> 3) & 1)});

        val = mSph.get(MODE_ANIMATE, 0);
        HandlerCanbus.update(U_SET_POWER_ANIMATE, new int[]{((val >> 0) & 1)});
    }

    /**
     * Persists only command codes 39 (trigger bitmask) and 40 (animation flag), and only when the
     * value differs from the stored one, then shows it on screen and republishes the flags as
     * readConfig does.
     */
    private void saveConfig(int cmdCode, int val) {
        if (cmdCode == 39) {
            if (mSph.get(MODE_TRIGGER, 0) != val) {
                Print.screenMsg("mode1 : " + val);
                mSph.put(MODE_TRIGGER, val);
                HandlerCanbus.update(U_SET_TRIGGER_LEFT, new int[]{((val >> 0) & 1)});
                HandlerCanbus.update(U_SET_TRIGGER_RIGHT, new int[]{((val >> 1) & 1)});
                HandlerCanbus.update(U_SET_TRIGGER_STEER, new int[]{((val >> 2) & 1)});
                HandlerCanbus.update(U_SET_TRIGGER_FORWARD, new int[]{((val >> 3) & 1)});
            }
        } else if (cmdCode == 40 && mSph.get(MODE_ANIMATE, 0) != val) {
            Print.screenMsg("mode2 : " + val);
            mSph.put(MODE_ANIMATE, val);
            HandlerCanbus.update(U_SET_POWER_ANIMATE, new int[]{((val >> 0) & 1)});
        }
    }

    /**
     * what 1 forwards a raw code and value to the MCU, then lets saveConfig keep codes 39 and 40;
     * 1003 turns 0 into code 32 value 1 and 1 into code 33 value 0, ignoring other values; 1005
     * sends code 32 with the given value.
     */
    public void cmd(int what, int[] ints, float[] floats, String[] strs) throws RemoteException {
        switch (what) {
            case 1:
                if (intsOk(ints, 2)) {
                    sendCmd(ints[0], ints[1]);
                    saveConfig(ints[0], ints[1]);
                }
                return;
            case 1003:
                if (intsOk(ints, 1)) {
                    if (ints[0] == 0) {
                        sendCmd(32, 1);
                        return;
                    } else if (ints[0] == 1) {
                        sendCmd(33, 0);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 1005:
                if (intsOk(ints, 1)) {
                    sendCmd(32, ints[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    // Last byte is the XOR of bytes 1..5
    private void sendCmd(int iCmd, int iVal) {
        // Worked checksum for code 39, value 5: 170^85 = 255, ^3 = 252, ^39 = 219, ^5 = 222
        // (0xDE), stored as the signed byte -34.
        int[] cmd = new int[]{227, 170, 85, 3, iCmd, iVal, 0};
        byte checksum = (byte) 0;
        byte i = (byte) 1;
        while (i < cmd.length - 1) {
            checksum = (byte) (cmd[i] ^ checksum);
            i = (byte) (i + 1);
        }
        cmd[6] = checksum;
        ToolkitDev.writeMcu(cmd);
    }

    public com.valdetra.ipc.ModuleObject get(int what, int[] ints, float[] floats, String[] strs) throws RemoteException {
        return null;
    }

    public void register(IModuleCallback callback, int what, int pos) throws RemoteException {
        // Replays the current DataCanbus value only for codes 0..44, so codes such as
        // U_CAR_BACKCAR (101) get no initial value on register.
        if (what >= 0 && what < 45) {
            ModuleCallbackList.update(callback, what, new int[]{DataCanbus.DATA[what]});
        }
    }
}
