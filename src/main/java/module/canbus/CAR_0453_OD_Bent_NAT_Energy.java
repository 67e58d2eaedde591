/*
 * Decodes frames from a vehicle CAN adapter and forwards radar distances, steering keys, door and
 * air-conditioning state, version text, car settings and car information to HandlerMain,
 * HandlerAnalysis and HandlerCanbus. onHandle switches on the frame type byte at addr and reads
 * its payload from addr+2 onward. Most values go to HandlerCanbus.update under numeric ids, and
 * register later sends a new callback the current value for an id from DataCanbus.DATA. Two things
 * carry over between frames: the last front radar bytes, kept in Type1Xp1Data, decide when the
 * radar is shown, and the table row of the last pressed key lets a release frame report the same
 * key. in and out add and remove the ACC-on notification and declare this car's features, and cmd
 * sends a single command to the MCU.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0453_OD_Bent_NAT_Energy extends CanbusBase {
    /**
     * Update ids for the values decoded from frames 0x40 to 0x43, one id per byte or per group of
     * bytes.
     */
    public static final int U_CARSET_D40_D0_B70  			= 0x00000062;
    public static final int U_CARSET_D40_D1_B70  			= 0x00000063;
    public static final int U_CARSET_D40_D2_B70  			= 0x00000064;
    public static final int U_CARSET_D40_D3_B70  			= 0x00000065;
    public static final int U_CARSET_D40_D4_B70  			= 0x00000066;
    public static final int U_CARSET_D40_D5_B70  			= 0x00000067;
    public static final int U_CARSET_D40_D6_B70  			= 0x00000068;
    public static final int U_CARSET_D40_D7_B70  			= 0x00000069;
    public static final int U_CARSET_D40_D8_B70  			= 0x0000006A;
    public static final int U_CARINF_D41_D0_D1  			= 0x0000006B;
    public static final int U_CARINF_D41_D2_D3  			= 0x0000006C;
    public static final int U_CARINF_D41_D4_D6  			= 0x0000006D;
    public static final int U_CARINF_D41_D7_D8  			= 0x0000006E;
    public static final int U_CARINF_D41_D9_B70  			= 0x0000006F;
    public static final int U_CARINF_D42_D0_D1  			= 0x00000070;
    public static final int U_CARINF_D42_D2_D3  			= 0x00000071;
    public static final int U_CARINF_D42_D4_B70  			= 0x00000072;
    public static final int U_CARINF_D42_D5_B70  			= 0x00000073;
    public static final int U_CARINF_D42_D6_B70  			= 0x00000074;
    public static final int U_CARINF_D43_D0_D1  			= 0x00000075;
    public static final int U_CARINF_D43_D2_D3  			= 0x00000076;
    public static final int U_CARINF_D43_D4_B70  			= 0x00000077;
    public static final int U_CARINF_D43_D7_B70  			= 0x00000078;
    public static final int U_CARINF_D43_D8_B70  			= 0x00000079;
    /**
     * One past the last id, 0x7A = 122; register accepts only codes below it.
     */
    public static final int U_CNT_MAX  						= 0x0000007A;
    /**
     * Row index in KeyCanKeyTable of the key last pressed, or 0xff when no key is held; a press of
     * a listed code sets it and a release clears it.
     */
    int TemCanKey = 0xff;
    /**
     * Unsigned key code from the latest 0x20 frame.
     */
    int CanKey = 0;
    
    /**
     * Each row pairs a code sent in frame 0x20 with the key code passed to
     * HandlerAnalysis.keyEvent; for example 0x0c maps to 18. Unlisted codes produce no event.
     */
    int KeyCanKeyTable[][] = 
	{
    		{0x01,7},	{0x04,8},	{0x07,3},	{0x0a,4},		{0x0c,18},		
    		{0x0d,26},		{0x10,2},	{0x19,12},		{0x1b,0}
        	};

    @Override
    public void onHandle(byte[] data, int addr, int length_int) {
        // The byte at addr+1 is not read, so every payload offset below starts at addr+2.
        switch (data[addr]) {
            case 0x1D:
                int car_radar_fl = (data[addr + 2] & 0xff);
                int car_radar_fml = (data[addr + 3] & 0xff);
                int car_radar_fmr = (data[addr + 4] & 0xff);
                int car_radar_fr =   (data[addr + 5] & 0xff);

                // If all four front sensors read zero, the radar is reported absent whatever the
                // earlier readings were.
                if ((car_radar_fl == 0) && (car_radar_fml == 0) && (car_radar_fmr == 0) && (car_radar_fr == 0)) {
                    // 沒有雷达
                    HandlerMain.radar(0);
                } else {
                    // The radar is shown only when at least one front sensor differs from the
                    // previous frame and sHostBackcar is 0, so repeated identical frames do not
                    // restart the one-second tick.
                    if (((Type1Xp1Data.RadarFl != car_radar_fl) || (Type1Xp1Data.RadarFml != car_radar_fml) || (Type1Xp1Data.RadarFmr != car_radar_fmr) || (Type1Xp1Data.RadarFr != car_radar_fr)) && (DataMain.sHostBackcar == 0)) {
                        // 有雷达有數據
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                // These are stored after the comparison, so the next frame is compared with this
                // one.
                Type1Xp1Data.RadarFl = car_radar_fl;
                Type1Xp1Data.RadarFml = car_radar_fml;
                Type1Xp1Data.RadarFmr = car_radar_fmr;
                Type1Xp1Data.RadarFr = car_radar_fr;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance10(data[addr + 2] & 0xff));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance10(data[addr + 3] & 0xff));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance10(data[addr + 4] & 0xff));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance10(data[addr + 5] & 0xff));
                break;
            case 0x1E:
                // Rear sensors are forwarded only as distances and play no part in deciding
                // whether the radar is shown.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance10(data[addr + 2] & 0xff));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance10(data[addr + 3] & 0xff));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance10(data[addr + 4] & 0xff));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance10(data[addr + 5] & 0xff));
                break;
            case 0x20:    
            	
            	// Byte 2 is the key code and byte 3 its state: 1 is a press, 0 is a release, and
            	// any other value is ignored.
            	byte can_key = data[addr + 2];
            	byte key_down_up = data[addr + 3];
            	
            	CanKey = can_key&0xff;
            	// i ends at the matching table row, or at the table length if none matches
            	int i;
            	for(i = 0; i < KeyCanKeyTable.length; i++)
            	{
            		if(CanKey == KeyCanKeyTable[i][0])
            		{
            			if(CanKey != 0)
            				TemCanKey = i;
            			break;
            		}
            	}
            	// A press of 0x0c stops the loop at row 4 and sends keyEvent(18, 0).
            	if((key_down_up&0xff) == 1)
            	{
            		if(i < KeyCanKeyTable.length)
            			HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
            	}
            	else if((key_down_up&0xff) == 0)
            	{
            		// A release uses the remembered row and not the code in this frame. A release
            		// that carries 0 or an unlisted code therefore still releases the key pressed
            		// earlier, and the 0xff marker fails the length check.
            		if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff)
            			HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
            		// Clearing the row means a second release frame sends nothing.
            		TemCanKey = 0xff;
            	}
            	
                break;
            case 0x24:
                byte mask_data2 = data[addr + 2];
                // When sDriverOnRight is nonzero, bits 6 and 7 go to ids 2 and 1 instead of 1 and
                // 2, while the other four bits map the same way on either side. Sign extension of
                // the byte does not matter because only bit 0 survives the mask.
                if (DataCanbus.sDriverOnRight == 0)
                {
                	HandlerCanbus.update(1, new int[]{mask_data2 >> 6 & 1});
                	HandlerCanbus.update(2, new int[]{mask_data2 >> 7 & 1});
                }
                else 
                {
                	HandlerCanbus.update(1, new int[]{mask_data2 >> 7 & 1});
                	HandlerCanbus.update(2, new int[]{mask_data2 >> 6 & 1});
                }
                HandlerCanbus.update(3, new int[]{mask_data2 >> 4 & 1});
                HandlerCanbus.update(4, new int[]{mask_data2 >> 5 & 1});
                HandlerCanbus.update(5, new int[]{mask_data2 >> 3 & 1});
                HandlerCanbus.update(0, new int[]{mask_data2 >> 2 & 1});
                break;
            case 0x28:
                // Byte 2 bits 7, 6, 5, 3, 2, 1 and 0 go to ids 10 to 14, 65 and 16, and bit 4 is
                // not read. Byte 3 bits 7 to 5 go to ids 18 to 20, and its low four bits go to id
                // 21 as a value from 0 to 15.
                HandlerCanbus.update(10,new int[]{(data[addr+2] >> 7) & 0x01});
                HandlerCanbus.update(11,new int[]{(data[addr+2] >> 6) & 0x01});
                HandlerCanbus.update(12,new int[]{(data[addr+2] >> 5) & 0x01});
                HandlerCanbus.update(13,new int[]{(data[addr+2] >> 3) & 0x01});
                HandlerCanbus.update(14,new int[]{(data[addr+2] >> 2) & 0x01});
                HandlerCanbus.update(65,new int[]{(data[addr+2] >> 1) & 0x01});
                HandlerCanbus.update(16,new int[]{(data[addr+2] >> 0) & 0x01});
                HandlerCanbus.update(18,new int[]{(data[addr+3] >> 7) & 0x01});
                HandlerCanbus.update(19,new int[]{(data[addr+3] >> 6) & 0x01});
                HandlerCanbus.update(20,new int[]{(data[addr+3] >> 5) & 0x01});
                HandlerCanbus.update(21,new int[]{(data[addr+3] >> 0) & 0x0f});

                // Byte 4 feeds id 27 and byte 5 feeds id 28 unless the persist.fyt.reversetemp
                // property is true, which swaps them; the property is read on every frame.
                int tempCall=data[addr+4]& 0xff;
                if(SystemProperties.getBoolean("persist.fyt.reversetemp",false))
                    tempCall=data[addr+5]& 0xff;

                // 0x00 maps to -2, 0x1f to -3, and 0x01 to 0x1d pass through unchanged (0x10 gives
                // 16). Any other value, such as 0x1e or 0x20, gives -1.
                if (tempCall == 0x00){
                    HandlerCanbus.update(27,new int[]{-2});
                }else if(tempCall == 0x1f){
                    HandlerCanbus.update(27,new int[]{-3});
                }
                else if (tempCall >= 0x01 && tempCall <= 0x1d){
                    HandlerCanbus.update(27,new int[]{tempCall});
                }
                else{
                    HandlerCanbus.update(27,new int[]{-1});
                }


                tempCall=data[addr+5]& 0xff;
                if(SystemProperties.getBoolean("persist.fyt.reversetemp",false))
                    tempCall=data[addr+4]& 0xff;
                // Same mapping as for id 27, applied to the other byte.
                if (tempCall == 0x00){
                    HandlerCanbus.update(28,new int[]{-2});
                }else if(tempCall == 0x1f){
                    HandlerCanbus.update(28,new int[]{-3});
                }
                else if (tempCall >= 0x01 && tempCall <= 0x1d){
                    HandlerCanbus.update(28,new int[]{tempCall});
                }
                else{
                    HandlerCanbus.update(28,new int[]{-1});
                }
                break;
            case 0x29:
                // Bytes 2 and 3 are passed raw, as signed bytes, with the fixed arguments false
                // and 7799.
                HandlerCanbus.HandguijNew(data[addr + 2], data[addr + 3], false, 7799);
                break;

            case 0x30:
                // length_int includes the two leading bytes, so the text is length_int minus 2
                // bytes long, and a length_int below 2 makes the constructor throw. The bytes are
                // decoded with the platform default charset.
                String verInfo = new String(data, addr + 2, length_int - 2);
                HandlerCanbus.canbusVer(verInfo);
                break;
            case 0x40:// 车控设置
                // Each of the nine bytes is passed unsigned, from 0 to 255, under its own id.
                HandlerCanbus.update(U_CARSET_D40_D0_B70, new int[]{data[addr + 2] & 0xFF});
                HandlerCanbus.update(U_CARSET_D40_D1_B70, new int[]{data[addr + 3] & 0xFF});
                HandlerCanbus.update(U_CARSET_D40_D2_B70, new int[]{data[addr + 4] & 0xFF});
                HandlerCanbus.update(U_CARSET_D40_D3_B70, new int[]{data[addr + 5] & 0xFF});
                HandlerCanbus.update(U_CARSET_D40_D4_B70, new int[]{data[addr + 6] & 0xFF});
                HandlerCanbus.update(U_CARSET_D40_D5_B70, new int[]{data[addr + 7] & 0xFF});
                HandlerCanbus.update(U_CARSET_D40_D6_B70, new int[]{data[addr + 8] & 0xFF});
                HandlerCanbus.update(U_CARSET_D40_D7_B70, new int[]{data[addr + 9] & 0xFF});
                HandlerCanbus.update(U_CARSET_D40_D8_B70, new int[]{data[addr + 10] & 0xFF});
                break;
            case 0x41:
                // Pairs are read big-endian, and masking after the shift strips the sign bits, so
                // 0x01, 0x2C gives 300. The three-byte value is built the same way: 0x01, 0x00,
                // 0x00 gives 65536.
                HandlerCanbus.update(U_CARINF_D41_D0_D1, new int[]{(data[addr + 2] << 8 & 0xff00) | (data[addr + 3] & 0xFF)});
                HandlerCanbus.update(U_CARINF_D41_D2_D3, new int[]{(data[addr + 4] << 8 & 0xff00) | (data[addr + 5] & 0xFF)});
                HandlerCanbus.update(U_CARINF_D41_D4_D6, new int[]{(data[addr + 6] << 16 & 0xff0000) | (data[addr + 7] << 8 & 0xff00) | (data[addr + 8] & 0xFF)});
                HandlerCanbus.update(U_CARINF_D41_D7_D8, new int[]{(data[addr + 9] << 8 & 0xff00) | (data[addr + 10] & 0xFF)});
                HandlerCanbus.update(U_CARINF_D41_D9_B70, new int[]{data[addr + 11] & 0xFF});
                break;
            case 0x42:
                HandlerCanbus.update(U_CARINF_D42_D0_D1, new int[]{(data[addr + 2] << 8 & 0xff00) | (data[addr + 3] & 0xFF)});
                HandlerCanbus.update(U_CARINF_D42_D2_D3, new int[]{(data[addr + 4] << 8 & 0xff00) | (data[addr + 5] & 0xFF)});
                HandlerCanbus.update(U_CARINF_D42_D4_B70, new int[]{data[addr + 6] & 0xff});
                HandlerCanbus.update(U_CARINF_D42_D5_B70, new int[]{data[addr + 7] & 0xff});
                HandlerCanbus.update(U_CARINF_D42_D6_B70, new int[]{data[addr + 8] & 0xff});
                break;
            case 0x43:
                HandlerCanbus.update(U_CARINF_D43_D0_D1, new int[]{(data[addr + 2] << 8 & 0xff00) | (data[addr + 3] & 0xFF)});
                HandlerCanbus.update(U_CARINF_D43_D2_D3, new int[]{(data[addr + 4] << 8 & 0xff00) | (data[addr + 5] & 0xFF)});
                HandlerCanbus.update(U_CARINF_D43_D4_B70, new int[]{data[addr + 6] & 0xFF});
                // A zero duty is passed as 0; any other value is offset by 600, so bytes 0x00,
                // 0x64 give 100 and then 700.
                int duty = (data[addr + 7] << 8 & 0xff00) | (data[addr + 8] & 0xFF);
                if (duty == 0) {
                    HandlerMain.tempOut2(0);
                } else {
                    HandlerMain.tempOut2(duty + 600);

                }
                HandlerCanbus.update(U_CARINF_D43_D7_B70, new int[]{data[addr + 9] & 0xFF});
                HandlerCanbus.update(U_CARINF_D43_D8_B70, new int[]{data[addr + 10] & 0xFF});
                break;
            case 0x7D:
            	// Only subtype 1 is handled. Bits 3 and 4 of byte 3 go to the 360-view call, and
            	// the whole byte goes out under code 0x419 after a leading 11.
            	int mask_data1 = (data[addr+2] & 0xff);
                switch (mask_data1) {
                    case 1:
                        Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[addr+3] >> 3) & 0x01, (data[addr+3] >> 4) & 0x01, 0);
                        ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[]{11, (data[addr+3] & 0xff)}, null, null);
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void in() {
        // Paired with the removeNotify in out().
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        // These flags are the defaults, and of the canbus ids only 0xA01C8 turns the outside
        // temperature flag on.
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mExistCarRadio = 0;
        CANBUS_INFO.mExistRotating = 0;
        switch (DataCanbus.sCanbusId) {
            case 0xA01C8:
                CANBUS_INFO.mExistTempOut = 1;
                break;
        }
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        // Also drops the CONTROL_CAR_ACCON one-second tick when this car module is left.
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    @Override
    public void cmd(int id, int[] ivs, float[] fvs, String[] svs) throws RemoteException {
        switch (id) {
            case 0:
                // Id 0 needs at least two ints in ivs, which are passed on as the last two
                // arguments; other ids do nothing.
                ToolkitDev.writeMcu(0xE3, 0xC6, 2, ivs[0], ivs[1]);
                break;
            default:
                break;
        }
    }

    @Override
    public ModuleObject get(int id, int[] ivs, float[] fvs, String[] svs) throws RemoteException {
        // No id has a queryable value, so every request gets null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
        // Codes outside 0 to 121 are ignored. Otherwise the callback at once receives the value
        // currently held for that id.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }
}
