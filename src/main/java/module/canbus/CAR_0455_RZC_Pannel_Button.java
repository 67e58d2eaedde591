/*
 * Decodes the 0x7d frames of a panel-button decoder. The subcommands carry the light state for the
 * 360 view, vehicle speed, a two-byte value for HandguijNew, engine RPM, and panel keys. Keys go
 * through a translation table, but two keys trigger app or camera actions instead of key events.
 * in() clears the capability flags, cmd, register and out do nothing, and get returns null. The
 * ACC runnables share Recvflag as a resend countdown.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import base.event.KeyEventManager;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0455_RZC_Pannel_Button extends CanbusBase {
    int CanKey_Add = 0;
    /**
     * Each row maps a raw panel key to a key event code; 0x16 and 0x18 hold -1 because onHandle
     * handles them itself, and several raw keys share an output such as 0x12.
     */
    int[][] KeyCanKeyTable_Add = {{0x01, 0x00}, {0x02, 0x05}, {0x03, 0x15},
            {0x04, 0x02}, {0x05, 0x01}, {0x06, 0x19},
            {0x07, 0x03}, {0x08, 0x04}, {0x09, 0x07},
            {0x0a, 0x08}, {0x0b, 0x1D}, {0x0c, 0x0C},
            {0x0d, 0x12}, {0x0e, 0x35}, {0x0f, 0x12},
            {0x10, 0x1a}, {0x11, 0x0d}, {0x12, 0x36},
            {0x13, 0x06}, {0x14, 0x05}, {0x15, 0x3E},
            {0x16, -1}, {0x17, 0x3F}, {0x18, -1},
            {0x19, 0x37}, {0x1a, 0x10}, {0x1b, 0x36},
            {0x1c, 0x26},
            {0x33, 0x12},
    };

    /**
     * Row of the held key, or 0xff when none, kept from the press frame to the release frame.
     */
    int TemCanKey_Add = 0xff;
    int Recvflag = 0;

    @Override
    public void onHandle(byte[] data, int start, int size) {
        switch (data[start]) {
            case 0x7d:
                switch (data[start + 2] & 0xFF) {
                    case 0x01:
                        // A property value of 0 selects the plain 360-view helper and any other
                        // value selects the on/off variant; both get bits 3 and 4 of the next
                        // byte.
                        int value = SystemProperties.getInt("persist.fyt.leftrightlighttype", 0);
                        if (value == 0) {
                            Type1Xp1Data.CanbusRightAndLeft360View(data[start + 3] >> 3 & 0x01,
                                    data[start + 3] >> 4 & 0x01, 0);
                        } else {
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[start + 3] >> 3 & 0x01, data[start + 3] >> 4 & 0x01, 0);
                        }
                        break;
                    case 0x03:
                        // Little-endian with the low byte first, then integer-divided by 100, e.g.
                        // 0x10, 0x27 gives 10000, which becomes 100; the result goes to code 1031
                        // and to callback 1049 tagged 1.
                        int speedvalue = ((((data[start + 4] << 8) & 0xFF00) | ((data[start + 3]) & 0xFF)) / 100);
                        HandlerCanbus.update(1031, new int[]{speedvalue});
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049,
                                new int[]{1, speedvalue}, null, null);
                        break;
                    case 0x08:
                        byte back12 = data[start + 3];
                        byte back12_1 = data[start + 4];
                        // Bytes are passed in frame order with true and 0x21c.
                        HandlerCanbus.HandguijNew(back12, back12_1, true, 0x21c);
                        break;
                    case 0x0A:
                        // Also little-endian, sent unscaled to code 1032.
                        int RPMvalue = (((data[start + 4] << 8) & 0xFF00) | ((data[start + 3]) & 0xFF));
                        HandlerCanbus.update(1032, new int[]{RPMvalue});
                        break;
                    case 0x80:
                        int DirKeyCanKey = ((data[start + 3]) & 0xFF);
                        int KeyDownUp = ((data[start + 4]) & 0xFF);

                        CanKey_Add = DirKeyCanKey & 0xFF;
                        int i = 0;
                        // As in the key table lookup elsewhere, an unmatched key leaves i equal to
                        // the table length and TemCanKey_Add unchanged.
                        for (i = 0; i < KeyCanKeyTable_Add.length; i++) {
                            if (CanKey_Add == KeyCanKeyTable_Add[i][0]) {
                                if (CanKey_Add != 0) TemCanKey_Add = i;
                                break;
                            }
                        }
                        switch (CanKey_Add) {
                            case 0x16:
                                // Only a press acts; it brings the carlink app forward unless that
                                // app is already on top.
                                if ((KeyDownUp & 0xFF) == 0x01) {
                                    if (!JumpPage.isAppTop("com.valdetra.carlink")) {
                                        JumpPage.activityByPackageName("com.valdetra.carlink");
                                    }
                                }
                                break;

                            // 360 view, or toggles the back camera when there is no 360
                            case 0x18:
                                // With a 360 camera, event 591 is dispatched unless that viewer is
                                // on top or its show property is set; without one, the back camera
                                // turns on when not reversing and off otherwise.
                                if ((KeyDownUp & 0xFF) == 0x01) {
                                    if (HandlerCanbus.has360()) {
                                        if (!JumpPage.isAppTop("com.valdetra.fourcamera2") && !SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                                            KeyEventManager.getInstance().disphandleEvent(591);
                                        }
                                    } else  if (DataMain.sHostBackcar == 0) {
                                        HandlerCanbus.ArmBackCar(1);
                                    } else {
                                        HandlerCanbus.ArmBackCar(0);
                                    }
                                }
                                break;

                            default:
                                // Any nonzero state counts as a press; only 0x00 releases the
                                // stored key and clears it.
                                if ((KeyDownUp & 0xFF) != 0x00) {
                                    if (i < KeyCanKeyTable_Add.length) {
                                        HandlerAnalysis.keyEvent(KeyCanKeyTable_Add[i][1], 0);
                                    }
                                } else {
                                    if (TemCanKey_Add < KeyCanKeyTable_Add.length && TemCanKey_Add != 0xff) {
                                        HandlerAnalysis.keyEvent(KeyCanKeyTable_Add[TemCanKey_Add][1], 1);
                                    }
                                    TemCanKey_Add = 0xff;
                                }
                                break;
                        }
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void in() {
        // This decoder reports no door, air, outside-temperature, radio or rotation features.
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistCarRadio = 0;

        CANBUS_INFO.mExistRotating = 0;
    }

    @Override
    public void cmd(int updateCode, int[] ints, float[] floats, String[] strs) throws RemoteException {

    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] floats, String[] strs) throws RemoteException {
        return null;
    }

    @Override
    public void out() {
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
    }

    // *****************************************************************************************
    // *****************************************************************************************
    //                                 Runnables   Begin
    // *****************************************************************************************

    Runnable mAccOnOff = new Runnable() {
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };

    // Resends the ACC state on each tick until Recvflag runs out
    Runnable CONTROL_CAR_ACCON = new Runnable() {
        // Starting from 5, the ACC state is sent on four ticks; the fifth tick removes this
        // runnable and resets the counter.
        public void run() {
            --Recvflag;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(0xe3, 0x81, 1, DataMain.sAccOn);
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };

    // *****************************************************************************************
    //                                 Runnables   End
    // *****************************************************************************************
}
