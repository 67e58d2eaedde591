/*
 * Decodes CAN frames for one vehicle profile into HandlerCanbus slots, radar distances, key events
 * and volume, and keeps the car amplifier's fade and balance in step with the head unit's sound
 * settings. onHandle dispatches on the frame's first byte. Many branches act only when
 * DataCanbus.isAnalysisByServer() is true, and some only for three specific sCanbusId values. in()
 * must run first: for sCanbusId_H 2 under server analysis it fills REG_ARRAY and registers
 * CONTROL_CAR_AMP on the 100 ms tick, which out() removes. Each tick turns DataSound fade and
 * balance into targets via field2Ic and hands changed values to a CarAmpReg, which batches the MCU
 * writes.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.customer.DataCustomer;
import module.main.HandlerMain;
import module.sound.DataSound;
import module.sound.HandlerSound;

import util.ConcurrentSparseArray;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.Print;
import util.ToolkitMath;

public class CAR_0194_XBS_XP1_BenTengX80 extends CanbusBase {
    /**
     * Pairs of {CAN key code, local key code}; onHandle searches them in order by the first
     * element and sends the second through HandlerAnalysis.keyEvent.
     */
    int[][] KeyCanKeyTable;
    int CanKey = 0;
    /**
     * Index into KeyCanKeyTable of the last matched nonzero code, so a release frame (state 0)
     * reports the key that was pressed. It starts at 0, so a release before any match maps to the
     * first entry, key 7.
     */
    int TemCanKey;
    /**
     * Static and shared by all instances: one CarAmpReg per amplifier command id, filled by
     * init(). Until then controlCarAmp finds nothing and sends nothing.
     */
    private static final ConcurrentSparseArray<CarAmpReg> REG_ARRAY = new ConcurrentSparseArray<CarAmpReg>();
    /**
     * 17 entries indexed by a clamped position 0..16. The ends repeat (3, 3 and 17, 17), so
     * positions 0 and 1 give the same output, as do 15 and 16.
     */
    private static final int[] BALANCE_FADE_TABLE = new int[]{3, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 17};
    private static final int CAR_AMP_FAD = 17;
    private static final int CAR_AMP_BAL = 16;
    /**
     * Targets from field2Ic (mDst*) versus the last values handed to the amplifier (mCar*). The
     * tick sends only when they differ, and both start at 0, so any nonzero first target is sent
     * on the first tick.
     */
    private static int mDstFad = 0;
    private static int mDstBal = 0;
    private static int mCarFad = 0;
    private static int mCarBal = 0;
    /**
     * Slot numbers above the shared ones; register() accepts types below U_CNT_MAX (102), so these
     * four can be subscribed to.
     */
    public static final int U_CAR_VOL_SHOW = 98;
    public static final int U_CAR_VOL = 99;
    public static final int U_CAR_DTS = 100;
    public static final int U_CAR_SOC = 101;
    public static final int U_CNT_MAX = 102;

    public CAR_0194_XBS_XP1_BenTengX80(){
        int[][] iArr = new int[8][];
        iArr[0] = new int[]{1, 7};
        iArr[1] = new int[]{2, 8};
        iArr[2] = new int[]{3, 2};
        iArr[3] = new int[]{4, 12};
        iArr[4] = new int[]{5, 4};
        iArr[5] = new int[]{6, 3};
        iArr[6] = new int[]{7, 18};
        iArr[7] = new int[]{8, 26};
        this.KeyCanKeyTable = iArr;
    }
    private int reInitEqCnt;
    private int DATA_TO_CANBUS_DELAY_TIME = 100;
    // Runs every 100 ms: pushes changed fade/balance to the car amplifier and re-sends both every tenth tick
    private Runnable CONTROL_CAR_AMP = new Runnable() {
        public void run() {
            if (DataCanbus.isAnalysisByServer()) {
                reInitEqCnt += 1;
                // Every tenth tick, about once a second, both values are handed over again through
                // initAmp even when unchanged.
                if (reInitEqCnt == 10) {
                    reInitEqCnt = 0;
                    initAmp();
                }
                // At the value of 100 this branch is never taken. With 300, checkCnt reaches 3 on
                // every third tick, and that tick returns before syncing.
                if (DATA_TO_CANBUS_DELAY_TIME > 100) {
                    checkCnt += 1;
                    if (checkCnt == (DATA_TO_CANBUS_DELAY_TIME / 100)) {
                        checkCnt = 0;
                        return;
                    }
                }
                if (CANBUS_INFO.mExistCarField == 1) {
                    // Refreshes mDstFad and mDstBal from the current sound settings before the
                    // comparison below.
                    field2Ic(null);
                    if (mCarFad != mDstFad) {
                        // The cache is updated before sending, so each change is handed over once;
                        // later repeats come only from the every-tenth-tick re-send.
                        mCarFad = mDstFad;
                        setFad2Car();
                    }
                    if (mCarBal != mDstBal) {
                        mCarBal = mDstBal;
                        setBal2Car();
                    }
                }
            }
        }
    };
    private int checkCnt = 0;
    public void onHandle(byte[] data, int startIndex, int length) {
        switch (data[startIndex]) {
            case (byte)1:
                // Key frames are decoded only for these three canbus ids; any other id returns
                // without an event.
                if (DataCanbus.isAnalysisByServer() && (DataCanbus.sCanbusId == 196802 || DataCanbus.sCanbusId == 65730 || DataCanbus.sCanbusId == 262338)) {
                    byte rawKey = data[startIndex + 2];
                    byte keyState = data[startIndex + 3];
                    // Masking turns the signed byte into 0..255 so it can match the table codes.
                    this.CanKey = rawKey & 255;
                    int i = 0;
                    while (true) {
                        if (i >= this.KeyCanKeyTable.length) {
                            break;
                        } else if (this.CanKey == this.KeyCanKeyTable[i][0]) {
                            if (this.CanKey != 0) {
                                this.TemCanKey = i;
                            }
                            break;
                        } else {
                            i++;
                        }
                    }
                    // Nonzero keyState sends state 0 for the matched key, and an unmatched code sends
                    // nothing.
                    if ((keyState & 255) != 0) {
                        if (i < this.KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                            return;
                        }
                        return;
                    } else if (i <= this.KeyCanKeyTable.length) {
                        // Release reports the remembered key. Example: code 4 with state 1 matches
                        // index 3 and sends keyEvent(12, 0). A later frame with code 0 and state 0
                        // finds no entry, leaves TemCanKey at 3 and sends keyEvent(12, 1).
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case (byte)2: {
                // doorBits is sign-extended, but each shift is masked with & 1, so only the
                // chosen bit matters.
                int doorBits = data[startIndex + 2];
                // sDriverOnRight decides which of slots 1 and 2 receives bit 7: when it is
                // nonzero, bits 7 and 6 swap slots.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(doorBits >> 7) & 1});
                    HandlerCanbus.update(2, new int[]{(doorBits >> 6) & 1});
                } else {
                    HandlerCanbus.update(2, new int[]{(doorBits >> 7) & 1});
                    HandlerCanbus.update(1, new int[]{(doorBits >> 6) & 1});
                }
                HandlerCanbus.update(3, new int[]{(doorBits >> 5) & 1});
                HandlerCanbus.update(4, new int[]{(doorBits >> 4) & 1});
                HandlerCanbus.update(5, new int[]{(doorBits >> 3) & 1});
                HandlerCanbus.update(0, new int[]{(doorBits >> 2) & 1});
                // The same byte 2 is then also looked up as a key code under server analysis, for
                // every canbus id, unlike frame 1.
                if (DataCanbus.isAnalysisByServer()) {
                    byte keyState = data[startIndex + 3];
                    this.CanKey = data[startIndex + 2] & 255;
                    int i = 0;
                    while (true) {
                        if (i >= this.KeyCanKeyTable.length) {
                            break;
                        } else if (this.CanKey == this.KeyCanKeyTable[i][0]) {
                            if (this.CanKey != 0) {
                                this.TemCanKey = i;
                            }
                            break;
                        } else {
                            i++;
                        }
                    }
                    if ((keyState & 255) != 0) {
                        if (i < this.KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                            return;
                        }
                        return;
                    } else if (i <= this.KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
            case (byte)3: {
                byte data2 = data[startIndex + 2];
                byte data3 = data[startIndex + 3];
                byte data6 = data[startIndex + 6];
                HandlerCanbus.update(10, new int[]{(data2 >> 7) & 1});
                HandlerCanbus.update(11, new int[]{(data2 >> 6) & 1});
                HandlerCanbus.update(12, new int[]{(data2 >> 5) & 1});
                HandlerCanbus.update(13, new int[]{(data2 >> 3) & 1});
                HandlerCanbus.update(14, new int[]{(data2 >> 2) & 1});
                HandlerCanbus.update(16, new int[]{data2 & 1});
                HandlerCanbus.update(18, new int[]{(data3 >> 7) & 1});
                HandlerCanbus.update(19, new int[]{(data3 >> 6) & 1});
                HandlerCanbus.update(20, new int[]{(data3 >> 5) & 1});
                // Slot 77 takes bits 7..5 of data3 as a 3-bit value, while slots 18 to 20 take the
                // same bits one at a time.
                HandlerCanbus.update(77, new int[]{(data3 >> 5) & 7});
                HandlerCanbus.update(21, new int[]{data3 & 15});
                byte left = data[startIndex + 4];
                byte right = data[startIndex + 5];
                // The system property swaps which byte feeds slot 27 and which feeds slot 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    left = data[startIndex + 5];
                    right = data[startIndex + 4];
                }
                // Signed byte: -1 (0xFF) gives -3 and 0 gives -2. Values outside 30..64 give -1,
                // and anything in range is sent as is; for example 0x28 sends 40, and 0x80 (-128)
                // sends -1.
                switch ((int) left) {
                    case -1:
                        HandlerCanbus.update(27, new int[]{-3});
                        break;
                    case 0:
                        HandlerCanbus.update(27, new int[]{-2});
                        break;
                    default:
                        if (left < 30 || left > 64) {
                            HandlerCanbus.update(27, new int[]{-1});
                            break;
                        } else {
                            HandlerCanbus.update(27, new int[]{(int) left});
                            break;
                        }
                }
                // Same rules as the left side, written to slot 28.
                switch ((int) right) {
                    case -1:
                        HandlerCanbus.update(28, new int[]{-3});
                        break;
                    case 0:
                        HandlerCanbus.update(28, new int[]{-2});
                        break;
                    default:
                        if (right < 30 || right > 64) {
                            HandlerCanbus.update(28, new int[]{-1});
                            break;
                        } else {
                            HandlerCanbus.update(28, new int[]{(int) right});
                            break;
                        }
                }
                HandlerCanbus.update(65, new int[]{(data6 >> 7) & 1});
                return;
            }
            case (byte)4:
                if (DataCanbus.isAnalysisByServer()) {
                    // Rear radar from bytes 3 to 5, masked to unsigned and converted by
                    // CarGetRadarDistance3.
                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance3(data[startIndex + 3] & 255));
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance3(data[startIndex + 4] & 255));
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance3(data[startIndex + 4] & 255));
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance3(data[startIndex + 5] & 255));
                    return;
                }
                return;
            case (byte)5:
                if (DataCanbus.isAnalysisByServer()) {
                    if (DataCanbus.sCanbusId == 196802 || DataCanbus.sCanbusId == 65730 || DataCanbus.sCanbusId == 262338) {
                        // Only the last argument depends on the canbus id: 4860 for the three ids
                        // above, 1600 otherwise.
                        HandlerCanbus.HandguijNew(data[startIndex + 2], data[startIndex + 3], true, 4860);
                        return;
                    } else {
                        HandlerCanbus.HandguijNew(data[startIndex + 2], data[startIndex + 3], true, 1600);
                        return;
                    }
                } else {
                    return;
                }
            case (byte)6:
                if (DataCanbus.isAnalysisByServer() && (DataCanbus.sCanbusId == 196802 || DataCanbus.sCanbusId == 65730 || DataCanbus.sCanbusId == 262338)) {
                    // Eight sensors in bytes 3..10, front then rear, converted by
                    // CarGetRadarDistance42.
                    HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance42(data[startIndex + 3] & 255));
                    HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance42(data[startIndex + 4] & 255));
                    HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance42(data[startIndex + 5] & 255));
                    HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance42(data[startIndex + 6] & 255));
                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance42(data[startIndex + 7] & 255));
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance42(data[startIndex + 8] & 255));
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance42(data[startIndex + 9] & 255));
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance42(data[startIndex + 10] & 255));
                    return;
                }
                return;
            case (byte)10: {
                byte data2 = data[startIndex + 2];
                // The byte is widened without masking, so raw values 128..255 arrive as -128..-1.
                HandlerCanbus.update(U_CAR_SOC, new int[]{data2});
                return;
            }
            case (byte)11: {
                byte d4 = data[startIndex + 4];
                // Prints the whole frame in hex before decoding.
                Print.screenHex(data, startIndex, length);
                HandlerCanbus.update(U_CAR_DTS, new int[]{(d4 >> 7) & 1});
                break;
            }
            case (byte)7: {
                byte volume = data[startIndex + 2];
                // Only the low 7 bits carry the volume, 0..127, and bit 7 is dropped. Customer 58
                // also passes the value to HandlerSound.volSrc.
                HandlerCanbus.update(U_CAR_VOL, new int[]{volume & 127});
                if (DataCustomer.sCustomerId == 58) {
                    HandlerSound.volSrc(volume & 127);
                    return;
                }
                return;
            }
            case (byte)127:
                // Version text runs from byte 2 to the frame end (length - 2 bytes) and is decoded
                // with the platform default charset.
                HandlerCanbus.canbusVer(new String(data, startIndex + 2, length - 2));
                return;
        }
    }

    /**
     * Resets the capability flags, then acts on the high id. 2 enables the car amplifier path, 3
     * shows the app but leaves mExistCarField unchanged, and any other value turns the car field
     * off.
     */
    public void in() {
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistRotating = 0;
        switch (DataCanbus.sCanbusId_H) {
            case 2:
                CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
                CANBUS_INFO.mExistCarField = 1;
                if (DataCanbus.isAnalysisByServer()) {
                    // init must come before the tick so controlCarAmp finds its registers.
                    init();
                    HandlerAnalysis.add100msTick(this.CONTROL_CAR_AMP);
                    return;
                }
                return;
            case 3:
                CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
                return;
            default:
                CANBUS_INFO.mExistCarField = 0;
                return;
        }
    }

    public void out() {
        // Stops amplifier syncing; REG_ARRAY entries stay in place.
        HandlerAnalysis.remove100msTick(this.CONTROL_CAR_AMP);
    }

    public void cmd(int type, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (type) {
            case 1:
                // Forwards the first two ints to the MCU only when intsOk accepts the array;
                // otherwise nothing is sent.
                if (intsOk(ints, 2)) {
                    ToolkitDev.writeMcu(227, 130, 2, ints[0], ints[1]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    public void register(IModuleCallback binder, int type, int on) throws RemoteException {
        // Immediately sends the stored value of slots 0..101 to the new callback; other types are
        // ignored.
        if (type >= 0 && type < 102) {
            ModuleCallbackList.update(binder, type, new int[]{DataCanbus.DATA[type]});
        }
    }

    public void field2Ic(int[] data) {
        if (DataCanbus.isAnalysisByServer() && CANBUS_INFO.mExistCarField == 1) {
            // The clamp keeps the index in 0..16. For example, sFadeSrc 8 gives 10, 20 clamps to
            // 16 and gives 17, and -1 clamps to 0 and gives 3.
            mDstFad = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
            mDstBal = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
        }
    }

    /**
     * Skipped when the car field is off. Otherwise the value goes through the fade register's
     * delayed write.
     */
    private synchronized void setFad2Car() {
        if (CANBUS_INFO.mExistCarField != 0) {
            controlCarAmp(CAR_AMP_FAD, mDstFad);
        }
    }

    private synchronized void setBal2Car() {
        if (CANBUS_INFO.mExistCarField != 0) {
            controlCarAmp(CAR_AMP_BAL, mDstBal);
        }
    }

    private void init() {
        // Each call replaces both registers, each with a 100 ms write delay.
        REG_ARRAY.put(17, new CarAmpReg(17, 100));
        REG_ARRAY.put(16, new CarAmpReg(16, 100));
    }

    private void initAmp() {
        setFad2Car();
        setBal2Car();
    }

    public static void controlCarAmp(int cmdId, int value) {
        // Unknown command ids, and any id before init() has run, are ignored.
        CarAmpReg reg = REG_ARRAY.get(cmdId);
        if (reg != null) {
            reg.setValue(value);
        }
    }

    /**
     * Coalesces rapid changes per command: the first setValue schedules one write after mRunDelay
     * ms, later calls only replace the value, and run() writes whatever value is latest. For
     * example, setValue(5) then setValue(9) within 100 ms gives a single write carrying 9.
     */
    public static class CarAmpReg implements Runnable {
        private final int mCmdId;
        private final int mRunDelay;
        private int mValue;
        private boolean mWait4Run = false;

        public CarAmpReg(int cmdId, int delay) {
            this.mCmdId = cmdId;
            this.mRunDelay = delay;
        }

        public synchronized void setValue(int value) {
            this.mValue = value;
            if (!this.mWait4Run) {
                this.mWait4Run = true;
                // mWait4Run blocks re-posting until run() clears it. Both methods are
                // synchronized, so the handler thread writes the last stored value.
                HandlerNotRemove.getInstance().postDelayed(this, (long) this.mRunDelay);
            }
        }

        public synchronized void run() {
            ToolkitDev.writeMcu(227, 132, 2, this.mCmdId, this.mValue);
            // Cleared after the write, so a setValue waiting on the lock afterwards schedules a
            // fresh run.
            this.mWait4Run = false;
        }
    }
}
