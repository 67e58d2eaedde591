/*
 * Decodes frames from the vehicle bus and pushes the decoded values into shared canbus,
 * main-screen and key-event handlers, and sends vehicle-type and climate commands back to the MCU.
 * onHandle dispatches on the first byte of each frame to a decoder for climate, version text,
 * front and rear radar, doors, steering angle, brightness and keys. in() sets the capability flags
 * and registers two periodic runnables, and out() must later remove those same registrations.
 * cmd() turns climate requests into MCU writes, and register() replays a cached DATA slot to a new
 * callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;

import util.ModuleCallbackList;

public class CAR_0439_XFY_Keleiao  extends CanbusBase{

    /**
     * Exclusive upper bound on the slot indexes that register() accepts.
     */
    public static final int U_CNT_MAX = 98;
    /**
     * Row index in KeyCanKeyTable of the last mapped key pressed, so the release frame can send
     * the matching code; 0xFF means no key is held.
     */
    int TemCanKey = 0xFF;
    int CanKey = 0;
    /**
     * Each row maps a bus key code to the code given to HandlerAnalysis.keyEvent. The leading-zero
     * literals such as 02 are octal, but they equal their decimal values here.
     */
    int[][] KeyCanKeyTable = new int[][]{ {1,7},{ 02,8 }, { 03,3 }, { 04,4 }, { 06,13 }, { 0x09,26 }, { 0x0B,18 }, { 0x16,29 }, { 0x17,12 },
            { 0x88,2 }
    };

    @Override
    public void onHandle(byte[] data, int off, int len)
    {
        switch(data[off])
        {
            case (byte)0x55:   //	空调
                // Reads the bytes sign-extended, so each is masked to 0..255 below before it is
                // compared.
                int tempMain = data[off + 2];
                int tempSeat = data[off + 3];
                int wind = data[off + 4];
                int blow = data[off + 5];
                int AcOnOff = data[off + 6];
                // When this property is true, the main and seat temperatures are swapped.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    tempMain = (data[off + 3] & 0xFF);
                    tempSeat = (data[off + 2] & 0xFF);
                }

                tempMain = (tempMain & 0xFF);
                // 0x10 and 0x50 are sent as the markers -2 and -3, and 0x20..0x40 goes through
                // raw, so a byte of 0x2A is sent as 42. Any other value is sent as -1.
                if(tempMain == 0x10)
                {
                    HandlerCanbus.update(27, new int[]{-2});
                }
                else if(tempMain == 0x50)
                {
                    HandlerCanbus.update(27, new int[]{-3});
                }
                else if(tempMain >= 0x20 && tempMain <= 0x40)
                {
                    HandlerCanbus.update(27, new int[]{tempMain});
                }
                else
                {
                    HandlerCanbus.update(27, new int[]{-1});
                }

                tempSeat = (tempSeat & 0xFF);
                if(tempSeat == 0x10)
                {
                    HandlerCanbus.update(28, new int[]{-2});
                }
                else if(tempSeat == 0x50)
                {
                    HandlerCanbus.update(28, new int[]{-3});
                }
                else if(tempSeat >= 0x20 && tempSeat <= 0x40)
                {
                    HandlerCanbus.update(28, new int[]{tempSeat});
                }
                else
                {
                    HandlerCanbus.update(28, new int[]{-1});
                }
                // The low nibble of the wind byte goes to slot 21 and the high nibble to slot 77.
                // The high nibble also selects the three mode flags below.
                HandlerCanbus.update(21, new int[]{wind >> 0 & 0x0F});
                HandlerCanbus.update(77, new int[]{wind >> 4 & 0x0F});

                int bit_blow = 0;
                int face = 0, foot = 0;
                // Nibble 0 and values 8..15 match no case, so all three flags stay 0.
                switch(wind >> 4 & 0x0F)
                {
                    case 0x01:	face = 1; bit_blow = 0;  foot = 0;		break;
                    case 0x02:	face = 1; bit_blow = 0; 	foot = 1;		break;
                    case 0x03:	face = 0; bit_blow = 0;  foot = 1;		break;
                    case 0x04:	face = 0; bit_blow = 1; 	foot = 1;		break;
                    case 0x05:	face = 1; bit_blow = 1;  foot = 0;		break;
                    case 0x06:	face = 0; bit_blow = 1; 	foot = 0;		break;
                    case 0x07:	face = 1; bit_blow = 1; 	foot = 1;		break;
                }

                HandlerCanbus.update(18, new int[]{bit_blow});
                HandlerCanbus.update(19, new int[]{face});
                HandlerCanbus.update(20, new int[]{foot});

                HandlerCanbus.update(71, new int[]{blow >> 6 & 0x01});
                HandlerCanbus.update(70, new int[]{blow >> 7 & 0x01});
                HandlerCanbus.update(13, new int[]{AcOnOff >> 0 & 0x01});

                HandlerCanbus.update(11, new int[]{AcOnOff >> 1 & 0x01});
                HandlerCanbus.update(14, new int[]{AcOnOff >> 2 & 0x01});
                HandlerCanbus.update(12, new int[]{AcOnOff >> 3 & 0x01});
                HandlerCanbus.update(36, new int[]{AcOnOff >> 5 & 0x01});
                HandlerCanbus.update(16, new int[]{AcOnOff >> 6 & 0x01});
                HandlerCanbus.update(15, new int[]{AcOnOff >> 7 & 0x01});

                // 0xFF is sent as 0. Any other raw byte r is sent as 600 + r*10, so 0x19 (25)
                // gives 850.
                if((data[off + 7] & 0xFF) == 0xFF) {
                    HandlerMain.tempOut(0);
                }
                else {
                    HandlerMain.tempOut(600+((data[off + 7]) & 0xFF)*10);
                }
                break;
            case (byte) 0x30:
                 // Builds the text from the len-2 bytes after the two-byte header, using the
                 // platform default charset.
                 HandlerCanbus.canbusVer(new String(data, off+2,len-2));
                break;
            case (byte) 0x1D:
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[off + 2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[off + 3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[off + 4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[off + 5] & 0xFF));
                break;
            case (byte) 0x1E:
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[off + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[off + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[off + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[off + 5] & 0xFF));
                break;
            case (byte) 0x24:   //	车门
                int door = (data[off + 2]) & 0xFF;

                // The side setting decides which of bits 7 and 6 goes to slot 2 and which to slot
                // 1. Bits 5, 4, 3 and 0 map to fixed slots either way.
                if (DataCanbus.sDriverOnRight==0)
                {
                    HandlerCanbus.update(2, new int[]{(door >> 7) & 0x01});
                    HandlerCanbus.update(1, new int[]{(door >> 6) & 0x01});
                } else
                {
                    HandlerCanbus.update(2, new int[]{(door >> 6) & 0x01});
                    HandlerCanbus.update(1, new int[]{(door >> 7) & 0x01});
                }
                HandlerCanbus.update(4, new int[]{(door >> 5) & 0x01});
                HandlerCanbus.update(3, new int[]{(door >> 4) & 0x01});
                HandlerCanbus.update(5, new int[]{(door >> 3) & 0x01});
                HandlerCanbus.update(0, new int[]{(door >> 0) & 0x01});
                break;
            case (byte) 0x29:
                // When bit 7 of the high byte is set, the raw low byte and low nibble go to
                // HandguijNew2 unchanged. Otherwise a 12-bit angle is built and mirrored.
                if ((data[off + 3] & 0x80) != 0) {
                    HandlerCanbus.HandguijNew2(data[off + 2], data[off + 3] & 0x0F, 0, 360);
                } else {
                    // The 0xF00 mask also removes the sign extension of the shifted byte. Bytes
                    // 0x10 and 0x01 give 0x110, which is 272.
                    int angle = ((data[off + 3] << 8) & 0xF00 | data[off + 2] & 0xFF);

                    // 4096 - 272 = 3824 = 0xEF0, so 0xF0 and 0x0E are passed on. An angle of 0
                    // gives 4096, whose low byte and low nibble are both 0.
                    angle = 4096 - angle;
                    HandlerCanbus.HandguijNew((angle & 0xFF), (angle >> 8) & 0x0F, true, 360);
                }
                break;
            case (byte) 0x35:
                int brightness = ((data[off + 2]) & 0xFF);
                int light = ((data[off + 3]) & 0xFF);
                // Packs both bytes into one value, so 0x03 and 0x80 become 0x0380.
                HandlerCanbus.update(1032, new int[]{brightness<<8 | light});
                break;
            case (byte) 0x20:   //	按键
                int key = data[off + 2] & 0xFF;
                int value = data[off + 3] & 0xFF;
                CanKey = key;
                int i;
                // After the loop, i is the matching row, or KeyCanKeyTable.length when the code is
                // not mapped.
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if(CanKey == KeyCanKeyTable[i][0])
                    {
                        int yy = i;
                        // Only nonzero codes are remembered, and the table has no row for code 0.
                        if(CanKey != 0)
                        {
                            TemCanKey = yy;
                        }
                        break;
                    }
                }

                switch (CanKey) {
                    // Code 9 is handled here instead of through its table row. On press it sends a
                    // 26 pair in phone states 3 and 5, and an 18 pair otherwise. Each pair is code
                    // 0 followed by code 1 in one frame.
                    case 9:
                        if (value == 0x01) {
                            switch (DataBt.sPhoneState) {
                                case 3:
                                case 5:
                                    HandlerAnalysis.keyEvent(26, 0);
                                    HandlerAnalysis.keyEvent(26, 1);
                                    break;
                                default:
                                    HandlerAnalysis.keyEvent(18, 0);
                                    HandlerAnalysis.keyEvent(18, 1);
                                    break;
                            }
                        }
                        break;
                    default:
                        if (value == 0x01)
                        {
                            // A press of an unmapped key sends nothing.
                            if (i < KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                            }
                        }
                        else if (value == 0x00)
                        {
                            // A release uses the remembered row, not the key in this frame. An
                            // unmapped key's release therefore ends the last mapped key, and the
                            // marker is cleared so a second release does nothing.
                            if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF)
                            {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                            }
                            TemCanKey = 0xFF;
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

    private Runnable mSendCartype = new Runnable() {
        @Override
        public void run() {
            // Runs on each second tick and sends 0..3 for high IDs 0xD0..0xD3. Other IDs send
            // nothing.
            switch (DataCanbus.sCanbusId_H) {
                case 0xD0:
                    ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0);
                    break;
                case 0xD1:
                    ToolkitDev.writeMcu(0xE3, 0xE2, 1, 1);
                    break;
                case 0xD2:
                    ToolkitDev.writeMcu(0xE3, 0xE2, 1, 2);
                    break;
                case 0xD3:
                    ToolkitDev.writeMcu(0xE3, 0xE2, 1, 3);
                    break;
                default:
                    break;
            }
        }
    };

    private Runnable mCarDisNormal = new Runnable() {
        @Override
        public void run() {
            // Runs both on the one-second tick and on each media or radio notification registered
            // in in().
            Type1Xp1Data.CarDisNormal19();
        }
    };

    @Override
    public void in()
    {
        // Capability flags for this vehicle: door, outside temperature and rotation are on, and
        // air and car radio are off.
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor=1;
        CANBUS_INFO.mExistAir=0;
        CANBUS_INFO.mExistTempOut=1;
        CANBUS_INFO.mExistCarRadio =0;
        CANBUS_INFO.mExistRotating =1;

        HandlerAnalysis.add1STick(mCarDisNormal);

        EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
        EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
        EventMain.NE_PLAY_TIME.addNotify(mCarDisNormal, 1);
        EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);

        // Every registration here must be matched in out(), or the runnables keep firing after
        // this vehicle handler is switched out.
        HandlerCanbus.addSecondTick(mSendCartype);
    }

    @Override
    public void out() {
        HandlerAnalysis.remove1STick(mCarDisNormal);

        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
        HandlerCanbus.removeSecondTick(mSendCartype);
    }

    /**
     * Starts at -1, so the first ControlAir call makes it 0 and the value alternates 0, 1, 0 after
     * that.
     */
    int count = -1;

    private void ControlAir(int cmdNO) {
        count = (count + 1) % 2;
        // The fourth byte alternates between 0x22 and 0xCC on successive calls. The cast keeps
        // only the low 8 bits of cmdNO.
        ToolkitDev.writeMcu(0xE3, 0x33, 4, (byte) cmdNO, count == 0 ? 0x22 : 0xCC, 0, 0);
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (what) {
            case 0:
                // Only command 0 with at least one int is acted on. Null, empty arrays and other
                // command numbers are ignored.
                if(ints != null) {
                    if(ints.length > 0)
                        ControlAir(ints[0]);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // Queries always return null.
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int what, int flag) throws RemoteException {
        // Slots outside 0..97 are ignored. A valid slot sends the current cached value at once, so
        // the new callback does not wait for the next frame.
        if(what >= 0 && what < U_CNT_MAX) {
           ModuleCallbackList.update(cb, what, new int[] {
                   DataCanbus.DATA[what]});
        }
    }
}
