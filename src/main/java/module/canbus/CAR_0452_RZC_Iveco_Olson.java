/*
 * Decodes incoming CAN frames for one vehicle and, on 500 ms ticks, reports host state back
 * through the MCU. onHandle switches on the frame type byte. Steering-wheel keys are mapped
 * through KeyCanKeyTable into press and release events, and single-bit flags are published to
 * HandlerCanbus codes 0–5, with codes 1 and 2 swapped by driver side. Subtype 0x7d frames carry
 * turn-view, speed and mirror data, and 0x7f carries a version string. in() adds an ACC notifier
 * and three ticks that out() removes again; TemCanKey and carBackState persist between calls.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.radio.DataRadio;
import module.sound.DataSound;

import util.ModuleCallbackList;
import util.log.LogType;

public class CAR_0452_RZC_Iveco_Olson extends CanbusBase {
    static public final int U_CNT_MAX = 7;
    /**
     * Table row of the last pressed key, or 255 when none is held, so a release frame reports the
     * key that was pressed even if its own code byte does not match any row.
     */
    int TemCanKey = 255;
    int CanKey = 0;
    // CAN key code -> host key code
    int[][] KeyCanKeyTable = { { 0x01, 7 }, { 0x02, 8 }, { 0x03, 4 },
            { 0x04, 3 }, { 0x05, 18 }, { 0x06, 12 },
            { 0x07, 2 }, { 0x08, 13 }, { 0x09, 18 },
            { 0x0a, 26 }, { 0x0b, 13 }
    };
    int carBackState = 0;
    @Override
    public void onHandle(byte[] data, int off, int len) {
        // data[off] selects the frame type; payload bytes begin at off+2.
        switch (data[off]) {
        case 0x20:
            byte B0=data[off+2];
            byte B1= data[off+3];
            CanKey = 0Xff & B0;
            int row = 0;
            // If no entry matches, row ends equal to the table length, which the press branch
            // checks before indexing.
            for (row = 0; row < KeyCanKeyTable.length; row++) {
                if (CanKey == KeyCanKeyTable[row][0]) {
                    if (CanKey != 0) {
                        TemCanKey = row;
                    }
                    break;
                }
            }
            // State 1 is a press, sent with action 0, and state 0 a release, sent with action 1.
            // For example, code 0x03 with state 1 finds row 2 and sends keyEvent(4, 0); a later
            // state 0 sends keyEvent(4, 1) and resets TemCanKey, so a repeated release sends
            // nothing.
            if ((0XFF & B1) == 1) {
                if (row < KeyCanKeyTable.length) {
                    HandlerAnalysis.keyEvent(KeyCanKeyTable[row][1], 0);
                }

            } else if ((0XFF & B1) == 0) {
                if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                    HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                }
                TemCanKey = 255;
            }
            break;
        case 0x24:
            // Only bits 3–7 are read, each masked with 0x01, so sign extension of the byte does
            // not change the results.
            int temp= data[off + 2];
            if(DataCanbus.sDriverOnRight==0){
            HandlerCanbus.update(1, new int[] { (temp >>6)&0x01 });
            HandlerCanbus.update(2, new int[] { (temp >>7)&0x01 });
        } else {
            HandlerCanbus.update(1, new int[] { (temp >>7)&0x01 });
            HandlerCanbus.update(2, new int[] { (temp >>6)&0x01 });
        }
            HandlerCanbus.update(3, new int[] { (temp >>4)&0x01 });
            HandlerCanbus.update(4, new int[] { (temp >>5)&0x01 });
            HandlerCanbus.update(5, new int[] { (temp >>3)&0x01 });
            break;
        case 0x7d:
            switch (data[off + 2]&0xff) {
            case 0x01:
                if( SystemProperties.getInt("persist.fyt.leftrightlighttype", 0)==0) {
                    // Bits 3 and 4 of the payload byte are passed as the two flags; the system
                    // property chooses which of the two Type1Xp1Data handlers receives them.
                    Type1Xp1Data.CanbusRightAndLeft360View(data[off + 3] >> 3 & 0X01, data[off + 3] >> 4& 0X01,0);
                } else {
                    Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[off + 3] >> 3 & 0X01, data[off + 3] >> 4& 0X01,0);
                }
                break;
                case 0x03:
                // Little-endian 16-bit value; the 0xFF00 mask removes the sign extension of the
                // high byte. Bytes 0x10, 0x27 give 10000, which becomes speed 100 after the
                // division.
                int speedorignal=((data[off + 3] & 0XFF)|(data[off + 4] << 8)&0XFF00);
                int speed=speedorignal/100;
                HandlerCanbus.update(1031, new int[]{ speed });
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{ 1, speed }, null, null);
                 break;
            case 0x08:
                byte leftandright=data[off + 3];
                byte mirror=data[off + 4];
                HandlerCanbus.HandguijNew(leftandright,mirror,true,540);
                 break;
            case 0x05:
                // Masked to 0–255. Bits 3–7 follow the same layout as frame 0x24, and bit 2
                // additionally feeds code 0.
                int temp1 =(data[off + 3]&0XFF);
                if(DataCanbus.sDriverOnRight==0){
                    HandlerCanbus.update(2, new int[] { (temp1 >>7)&0x01 });
                    HandlerCanbus.update(1, new int[] { (temp1 >>6)&0x01 });
                } else {
                    HandlerCanbus.update(2, new int[] { (temp1 >>6)&0x01 });
                    HandlerCanbus.update(1, new int[] { (temp1 >>7)&0x01 });
                }
                HandlerCanbus.update(4, new int[] { (temp1 >>5)&0x01 });
                HandlerCanbus.update(3, new int[] { (temp1 >>4)&0x01 });
                HandlerCanbus.update(5, new int[] { (temp1 >>3)&0x01 });
                HandlerCanbus.update(0, new int[] { (temp1 >>2)&0x01 });
                break;
                default:
                break;
            }
            break;
        case 0x7f:
            // The version text runs from off+2 to the end of the frame, len-2 bytes, decoded with
            // the platform default charset.
            HandlerCanbus.canbusVer(new String(data, off + 2, len - 2));
            break;
        default:
            break;
        }
    }


    @Override
    public void in() {
        // Capability flags for this vehicle, set before the ticks start.
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistParonama = 0;
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        // out() removes these same Runnable instances, so the fields must not be reassigned while
        // the module is active.
        HandlerCanbus.add500msTick(mSendTime);
        HandlerCanbus.add500msTick(mCarDisNormal);
        HandlerCanbus.add500msTick(mCarBack);
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
        HandlerCanbus.remove500msTick(mSendTime);
        HandlerCanbus.remove500msTick(mCarDisNormal);
        HandlerCanbus.remove500msTick(mCarBack);
    }

    @Override
    public void register(IModuleCallback cb, int updateCode, int updateCount) throws RemoteException {
        // Replays the cached DATA value for codes 0..U_CNT_MAX-1; any other code is ignored.
        if (updateCode >= 0 && updateCode < U_CNT_MAX)
            ModuleCallbackList.update(cb, updateCode, new int[] { DataCanbus.DATA[updateCode] });
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    private Runnable mCarBack = new Runnable() {

        @Override
        public void run() {
            // Acts only when the reverse state changes, so the audio source is switched once per
            // transition rather than on every tick; on leaving reverse, DataMain.sAppId is
            // restored.
            if (carBackState != DataMain.sHostBackcar) {
                carBackState = DataMain.sHostBackcar;
                if (DataMain.sHostBackcar == 1) {
                    ObjApp.getMsgView().msg(LogType.CANBUS, "DataSound.sCmd.appId = APP_ID_AUX");
                    DataSound.sCmd.appId(5);
                } else {
                    ObjApp.getMsgView().msg(LogType.CANBUS, "DataSound.sCmd.appId = " + DataMain.sAppId);
                    DataSound.sCmd.appId(DataMain.sAppId);
                }
            }
        }

    };
   
    private void CarDisNormal() {
        int i;
        // Payload bytes that a case does not set stay 0. Byte 2 carries the source, 3 the band, 4
        // the play flag, 5–6 the frequency, 7 the volume and 8 the reverse signal.
        int CarBuffer1[] = new int[10];
        CarBuffer1[0] = 0XC0;
        CarBuffer1[1] = 8;
        switch (DataMain.sAppId) {
        case 1:
            CarBuffer1[2] = 0x01;
            // Any band value not listed leaves byte 3 at 0.
            if (DataRadio.sBand == 65536) {
                CarBuffer1[3] = 0x00;
            } else if (DataRadio.sBand == 65537) {
                CarBuffer1[3] = 0x01;
            } else if (DataRadio.sBand == 65538) {
                CarBuffer1[3] = 0x02;
            } else if (DataRadio.sBand == 0) {
                CarBuffer1[3] = 0x10;
            } else if (DataRadio.sBand == 1) {
                CarBuffer1[3] = 0x11;
            }
            // Frequency is sent high byte first.
            CarBuffer1[5] = (DataRadio.sFreq >> 8) & 0XFF;
            CarBuffer1[6] = DataRadio.sFreq & 0XFF;
            break;
        case 2:
            CarBuffer1[2] = 0x05;
            break;
        case 4:
            break;
        case 5:
            CarBuffer1[2] = 0x0A;
            break;
        case 9:
        case 8:
            CarBuffer1[2] = 8;
            if (DataMain.sAudioPlayStatus == 2) {
                CarBuffer1[4] = 0x0;
            } else {
                // Evaluates to 0x80, the flag sent whenever play status is not 2.
                CarBuffer1[4] = 0XFF & 0X80;
            }
            ObjApp.getMsgView().msg(LogType.CANBUS, "DataMain.sAudioPlayStatus " + DataMain.sAudioPlayStatus);
            break;
        default:
            CarBuffer1[2] = 0x0B;
            break;
        }
        
        // Volume is scaled by 3 and kept to 7 bits, so 20 becomes 60 while 50 gives 150 & 0x7F =
        // 22; bit 7 is then used as the mute flag.
        CarBuffer1[7] = ((DataSound.sVolDst) * 3) & 0XFF & 0X7F;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            CarBuffer1[7] = (0XFF & CarBuffer1[7]) | 0X80;
        }
        // Runs after the switch so ACC off overrides any source byte with 0.
        if (DataMain.sAccOn == 0) {
            CarBuffer1[2] = 0;
        }
        if (DataMain.sHostBackcar == 1) {
            CarBuffer1[8] = DataMain.sSignalOn;
        } else {
            CarBuffer1[8] = 0;
        }
        // 0xE3 prefix followed by the 10 payload bytes, 11 values in total.
        int sendBuffer[] = new int[11];
        sendBuffer[0] = 0XE3;
        for (i = 0; i < CarBuffer1.length; i++) {
            sendBuffer[i + 1] = CarBuffer1[i];
        }
        ToolkitDev.writeMcu(sendBuffer);
    }

    private Runnable mCarDisNormal = new Runnable() {
        @Override
        public void run() {
            CarDisNormal();
        }
    };


    private Runnable mSendTime = new Runnable() {

        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // The year is sent as an offset from 1985, and the month gets 1 added because Time
            // months count from 0.
            int year = t.year - 1985;
            ToolkitDev.writeMcu(0xE3, (byte) 0xA6, 0x06, year, t.month + 1, t.monthDay,t.hour, t.minute, t.second);
        }

    };

}
