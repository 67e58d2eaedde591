/*
 * Decodes frames from the car's CAN interface into key events, status bits, numbered slot values,
 * rear radar distances, an outside temperature and a version string. onHandle switches on the
 * first byte of each frame and reads the payload from two bytes later; most results go out through
 * HandlerCanbus.update under a slot number, and the rest through HandlerMain. ACC handling reuses
 * the shared Type1Xp1Data runnables: in() registers Type1Xp1Data.mAccOnOff on the ACC event, and
 * out() removes it along with the Type1Xp1Data.CONTROL_CAR_ACCON tick. CanKey and TemCanKey
 * persist between frames so that a release frame can be matched to its press.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0453_LZ_Changcheng_POER extends CanbusBase {
    public static final int U_CNT_MAX = 98;

    int CanKey = 0;
    // {CAN key code, key event code}
    int[][] KeyCanKeyTable = {{1, 2},
            {2, 3},
            {3, 4},
            {4, 18},
            {5, 26},
            {7, 7},
            {8, 8},
            {9, 32},
            {10, 33},
            {11, 34},
            {12, 35},
            {13, 29},
            {14, 12},
            {15, 7},
            {16, 8},
    };
    /**
     * Row index of the last pressed table key, or 0xff when no press is pending.
     */
    int TemCanKey = 0xff;

    @Override
    public void onHandle(byte[] buf, int off, int len) {
        switch (buf[off]) {
            case (byte) 0x02:
                int save201 = buf[off + 2];
                // Byte 3 is a state for ordinary keys (1 press, 0 release) but a repeat count for
                // keys 15 and 16.
                int save202 = buf[off + 3];

                CanKey = save201 & 0x000000FF;
                int i = 0;
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey != KeyCanKeyTable[i][0])
                        continue;
                    else {
                        // Keys 15 and 16 are table rows too, so they also overwrite TemCanKey
                        // here.
                        if (CanKey != 0)
                            TemCanKey = i;
                        break;
                    }
                }

                switch (CanKey) {
                    // Sends event 7 as many presses as the count, then one release, e.g. count 3
                    // gives three presses and one release; count 0 gives only the release.
                    case 15:
                        for (int j = 0; j < (save202 & 0x000000FF); j++) {
                            HandlerAnalysis.keyEvent(7, 0);
                        }
                        HandlerAnalysis.keyEvent(7, 1);
                        break;
                    case 16:
                        for (int j = 0; j < (save202 & 0x000000FF); j++) {
                            HandlerAnalysis.keyEvent(8, 0);
                        }
                        HandlerAnalysis.keyEvent(8, 1);
                        break;
                    default:
                        // A state of 1 with a code not in the table sends nothing and leaves
                        // TemCanKey as it was.
                        if ((save202 & 0x000000FF) == 1) {
                            if (i < KeyCanKeyTable.length)
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        } else {
                            // States other than 0 and 1 are ignored.
                            if ((save202 & 0x000000FF) == 0) {
                                // The release goes to the remembered row, not to the code in this
                                // frame, and then clears it so a second release sends nothing.
                                if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff)
                                    HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                                TemCanKey = 0xff;
                            }
                        }
                        break;
                }
                break;
            case (byte) 0x05:
                // Splits one byte into its upper seven bits and its lowest bit as the first and
                // third arguments; the arithmetic shift is masked to 7 bits, so the sign does not
                // leak in.
                HandlerCanbus.HandguijNew2((buf[off + 2] >> 1) & 0x7F, 0, buf[off + 2] & 0x1, 0x30);
                break;
            case (byte) 0x06:
                int save300 = buf[off + 2];
                // When sDriverOnRight is nonzero, bits 7 and 6 swap slots 1 and 2; bits 5 and 4 go
                // to slots 3 and 4 either way.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(save300 >> 7) & 0x00000001});
                    HandlerCanbus.update(2, new int[]{(save300 >> 6) & 0x00000001});
                } else {
                    HandlerCanbus.update(1, new int[]{(save300 >> 6) & 0x00000001});
                    HandlerCanbus.update(2, new int[]{(save300 >> 7) & 0x00000001});
                }
                HandlerCanbus.update(4, new int[]{(save300 >> 4) & 0x00000001});
                HandlerCanbus.update(3, new int[]{(save300 >> 5) & 0x00000001});
                break;
            case (byte) 0x08:
                HandlerCanbus.update(10, new int[]{(buf[off + 2] >> 7) & 0x00000001});
                HandlerCanbus.update(11, new int[]{(buf[off + 2] >> 6) & 0x00000001});
                HandlerCanbus.update(12, new int[]{(buf[off + 2] >> 5) & 0x00000001});
                // Bits 7, 6, 5 and 0 of byte 2 feed slots 10, 11, 12 and 65.
                HandlerCanbus.update(65, new int[]{(buf[off + 2] >> 0) & 0x00000001});

                int save700 = buf[off + 3] & 0x000000ff;
                // Maps one code into three flags for slots 18, 19 and 20: 0→000, 1→010, 2→011,
                // 3→001, 4→101, 5→100; any other value clears all three, like 0.
                switch (save700) {
                    case 0x00:
                    default:
                        HandlerCanbus.update(18, new int[]{0});
                        HandlerCanbus.update(19, new int[]{0});
                        HandlerCanbus.update(20, new int[]{0});
                        break;
                    case 0x01:
                        HandlerCanbus.update(18, new int[]{0});
                        HandlerCanbus.update(19, new int[]{1});
                        HandlerCanbus.update(20, new int[]{0});
                        break;
                    case 0x02:
                        HandlerCanbus.update(18, new int[]{0});
                        HandlerCanbus.update(19, new int[]{1});
                        HandlerCanbus.update(20, new int[]{1});
                        break;
                    case 0x03:
                        HandlerCanbus.update(18, new int[]{0});
                        HandlerCanbus.update(19, new int[]{0});
                        HandlerCanbus.update(20, new int[]{1});
                        break;

                    case 0x04:
                        HandlerCanbus.update(18, new int[]{1});
                        HandlerCanbus.update(19, new int[]{0});
                        HandlerCanbus.update(20, new int[]{1});
                        break;

                    case 0x05:
                        HandlerCanbus.update(18, new int[]{1});
                        HandlerCanbus.update(19, new int[]{0});
                        HandlerCanbus.update(20, new int[]{0});
                        break;
                }

                int save701 = buf[off + 4] & 0x000000ff;
                // Byte 4 is passed on unchanged.
                HandlerCanbus.update(21, new int[]{save701});

                int save702 = 0x00;
                int save703 = 0x00;
                // When this system property is true, bytes 5 and 6 swap between slots 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    save702 = buf[off + 6] & 0x000000ff;
                    save703 = buf[off + 5] & 0x000000ff;
                } else {
                    save702 = buf[off + 5] & 0x000000ff;
                    save703 = buf[off + 6] & 0x000000ff;
                }

                // Raw 0 and 0x10 become the markers -2 and -3; any other byte passes through as
                // is.
                if (save702 == 0x00) {
                    HandlerCanbus.update(27, new int[]{-2});
                } else if (save702 == 0x10) {
                    HandlerCanbus.update(27, new int[]{-3});
                } else
                    HandlerCanbus.update(27, new int[]{save702});

                if (save703 == 0x00) {
                    HandlerCanbus.update(28, new int[]{-2});
                } else if (save703 == 0x10) {
                    HandlerCanbus.update(28, new int[]{-3});
                } else
                    HandlerCanbus.update(28, new int[]{save703});

                int Temperature = buf[off + 7] & 0x000000ff;
                // Both 0 and 0xFF report 0; otherwise the value is raw*5+600, e.g. 40 gives 800.
                if ((Temperature == 0xff) || (Temperature == 0x00))
                    HandlerMain.tempOut(0);
                else
                    HandlerMain.tempOut(Temperature * 5 + 600);
                break;
            case (byte) 0x04:
                // Bytes 2 to 5 feed four rear radar positions in order, each converted through
                // Type1Xp1Data.CarGetRadarDistance53.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance53(buf[off + 2] & 0x000000ff));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance53(buf[off + 3] & 0x000000ff));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance53(buf[off + 4] & 0x000000ff));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance53(buf[off + 5] & 0x000000ff));
                break;
            case (byte) 0x7f:
                // Takes len-2 bytes from the start of the payload and decodes them with the
                // platform default charset.
                String canvers = new String(buf, off + 2, len - 2);
                HandlerCanbus.canbusVer(canvers);
                break;
        }
    }

    @Override
    public void in() {
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);

        // Null mAppShow and these flags describe which canbus features this model offers.
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mExistCarRadio =0;
        CANBUS_INFO.mExistRotating =0;
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings)
            throws RemoteException {
    }
    
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		return null;
	}

    @Override
    public void register(IModuleCallback cb, int what, int arg1) throws RemoteException {
        // Sends the stored value of slot what to the new callback at once; slots outside 0 to 97
        // are ignored.
        if (what >= 0 && what < U_CNT_MAX)
            ModuleCallbackList.update(cb, what, new int[]{DataCanbus.DATA[what]});

    }

}
