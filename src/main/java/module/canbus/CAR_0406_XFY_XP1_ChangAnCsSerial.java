/*
 * Decodes incoming CAN frames for this vehicle series into radar, key, door, steering-angle,
 * speed, air-conditioning and camera updates, and turns air-conditioning requests into MCU writes.
 * onHandle switches on the frame type byte at data[offset] and reads the payload from offset+2,
 * pushing results through HandlerMain, HandlerAnalysis and HandlerCanbus. Most branches act only
 * when DataCanbus.isAnalysisByServer() holds, and several also depend on DataCanbus.sCanbusId.
 * in() fills CANBUS_INFO and writes two MCU requests carrying the 0x55 and 0x30 frame types that
 * onHandle decodes. cmd and cmdAirToCanbus both end in ControlAir, and key frames 0x20 and 0x21
 * share TemCanKey to pair each press with its release.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;
import app.DataApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.HandlerMain;

import util.JumpPage;
import util.ModuleCallbackList;

/**
 * 长安CS系列
 */
public class CAR_0406_XFY_XP1_ChangAnCsSerial extends CanbusBase {

	/**
	 * Ids 98 to 101 sit after the generic ids; U_CNT_MAX is 102, so register only answers ids 0 to
	 * 101.
	 */
	public static final int U_CUR_SPEED = 98;
	public static final int U_ENGINE_SPEED = 99;
	public static final int U_TURN_RIGHT_LEFT = 100;
	public static final int U_TURN_RIGHT_RIGHT = 101;
	public static final int U_CARINFO_BEGIN = U_CUR_SPEED;
	public static final int U_CARINDO_END = U_TURN_RIGHT_RIGHT + 1;
	public static final int U_CNT_MAX = U_CARINDO_END;
	
	/**
	 * Holds the table row index of the last pressed key, not the CAN code; 0xFF means no key is
	 * pending a release.
	 */
	int TemCanKey = 0xFF;
	int CanKey = 0x00;
	// {CanKey值, SDK键值}
	int[][] KeyCanKeyTable =
		{
			{0x01, 7},
			{0x02, 8},
			{0x03, 3},
			{0x04, 4},
			{0x07, 2},
			{0x08, 13},
			{0x09, 18},
			{0x0a, 26},
			{0x13, 34},
			{0x14, 35},
			{0x15, 6},
			{0x16, 29},
			{0x17, 12},
			{0x88, 8},
			{0x81, 5},
			{0x82, 1},
			{0x83, 54},
			{0x84, 1},
			{0x85, 6},
			{0x86, 58},
			{0x87, 19},
			{0x88, 8},
			{0x89, 7},
		};
	/**
	 * Starts at -1 so the first ControlAir call moves it to 0 and sends 0x22 as the second data
	 * byte.
	 */
	int count = -1;
	@Override
	public void onHandle(byte[] data, int offset, int size) {
		// The byte at offset+1 is never read; every branch takes its payload from offset+2 onward.
		switch (data[offset + 0]) {
			case (byte) 0x1D:
				// Radar frames are skipped for canbus id 0x10196; 0x1D and 0x23 fill the front
				// sensors, 0x1E and 0x22 the rear, with different distance converters.
				if(DataCanbus.isAnalysisByServer() && DataCanbus.sCanbusId != 0x10196){
					HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance23(data[offset + 2]&0xff));
					HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance23(data[offset + 3]&0xff));
					HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance23(data[offset + 4]&0xff));
					HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance23(data[offset + 5]&0xff));
				}
				break;

			case (byte) 0x1E:
				if(DataCanbus.isAnalysisByServer() && DataCanbus.sCanbusId != 0x10196){
					HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance23(data[offset + 2]&0xff));
					HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance23(data[offset + 3]&0xff));
					HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance23(data[offset + 4]&0xff));
					HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance23(data[offset + 5]&0xff));
				}
				break;

			case (byte) 0x20:
				if(DataCanbus.isAnalysisByServer()){
					CanKey = (data[offset + 2]&0xff);
					int i;
					// Linear search where the first match wins, so the duplicate 0x88 row always
					// resolves to index 13; if nothing matches, i ends equal to the table length.
					for (i = 0; i < KeyCanKeyTable.length; i++) {
						if ((CanKey) != KeyCanKeyTable[i][0]) {
							continue;
						} else {
							if ((CanKey) != 0x00) {
								TemCanKey = i;
							}
							break;
						}
					}
					// A nonzero code is a press, sent with action 0 only if found; code 0 is a
					// release, sent with action 1 for the row remembered in TemCanKey.
					if ((data[offset + 2]&0xff) != 0x00) {
						if (i < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);
						}
					} else {
						// 按键松开，发送上次按下的键
						if ((TemCanKey < KeyCanKeyTable.length) && ((TemCanKey != 0xFF))) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);
						}
						// Resetting after a release keeps a second zero frame from sending a
						// repeated release.
						TemCanKey = 0xFF;
					}
				}
				break;
				
			case (byte) 0x21:
			{
				int data3 = data[offset + 2]&0xff;
				if(DataCanbus.isAnalysisByServer()){
					// Forcing bit 7 maps this frame onto the 0x81 to 0x89 rows; for example raw
					// 0x03 becomes 0x83 and sends key 54. Because the code is never 0, a match
					// always updates TemCanKey.
					data3 |= 0x80;
					int data4 = data[offset + 3]&0xff;
					CanKey = data3&0xff;
					int i;
					for (i = 0; i < KeyCanKeyTable.length; i++) {
						if ((CanKey) != KeyCanKeyTable[i][0]) {
							continue;
						} else {
							if ((CanKey) != 0x00) {
								TemCanKey = i;
							}
							break;
						}
					}
					// The byte at offset+3 decides the action: nonzero sends a press, zero sends a
					// release of the row just found.
					if ((data4&0xff) != 0x00) {
						// 长按
						if (i < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);
						}
					} else {
						if (i < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);
						}
					}
				}
			}
				break;

			case (byte) 0x22:
				if(DataCanbus.isAnalysisByServer() && DataCanbus.sCanbusId != 0x10196){
					HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance24(data[offset + 2]&0xff));
					HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance24(data[offset + 3]&0xff));
					HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance24(data[offset + 4]&0xff));
					HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance24(data[offset + 5]&0xff));
				}
				break;

			case (byte) 0x23:
				if(DataCanbus.isAnalysisByServer() && DataCanbus.sCanbusId != 0x10196){
					HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance24(data[offset + 2]&0xff));
					HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance24(data[offset + 3]&0xff));
					HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance24(data[offset + 4]&0xff));
					HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance24(data[offset + 5]&0xff));
				}
				break;

			case 0x24:
				// Reverse state from bit 1 of data[offset+3] is used only for canbus id 0x10196;
				// the door bits below are decoded for every id, even when analysis is not done by
				// the server.
				if (DataCanbus.isAnalysisByServer() && DataCanbus.sCanbusId == 0x10196){
					if ((data[offset + 3]&0x02) != 0){
						HandlerCanbus.ArmBackCar(1);
					}else{
						HandlerCanbus.ArmBackCar(0);
					}
				}

				// Bits 6 and 7 go to ids 1 and 2 for left-hand drive and are swapped when the
				// driver sits on the right, so the ids follow seat side, not bit position.
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(1, new int[]{(data[offset + 2]>>6)&0x1});
					HandlerCanbus.update(2, new int[]{(data[offset + 2]>>7)&0x1});
				} else {
					HandlerCanbus.update(1, new int[]{(data[offset + 2]>>7)&0x1});
					HandlerCanbus.update(2, new int[]{(data[offset + 2]>>6)&0x1});
				}

				HandlerCanbus.update(4, new int[]{(data[offset + 2]>>5)&0x1});
				HandlerCanbus.update(3, new int[]{(data[offset + 2]>>4)&0x1});
				HandlerCanbus.update(5, new int[]{(data[offset + 2]>>3)&0x1});
				break;

			case 0x29:
				{
					if(DataCanbus.isAnalysisByServer()){	
						// With bit 7 of data[offset+3] set, the low byte and low nibble are passed
						// straight on; otherwise they form a 12-bit value that is subtracted from
						// 0x1000.
						if ((DataCanbus.sCanbusId == 0x0196) || (DataCanbus.sCanbusId == 0x10196) || (DataCanbus.sCanbusId == 0x20196)){
							if((data[offset+3]&0x80)!=0){
								HandlerCanbus.HandguijNew2(data[offset + 2], data[offset + 3]&0x0f, 0, 360);
							}else{
								// Example: data[offset+3] = 0x01 and data[offset+2] = 0x00 give
								// 0x100; 0x1000 - 0x100 = 0xF00, so the low byte is 0x00 and the
								// high nibble 0xF.
								int dab2 = ((data[offset + 3]<< 8) & 0xf00) | (data[offset + 2] & 0xff);
								dab2 = 0x1000 - dab2;
								
								HandlerCanbus.HandguijNew(dab2&0xff, ((dab2>>8)&0xf), true, 360);
							}
						}else if(DataCanbus.sCanbusId == 0x146){
							HandlerCanbus.HandguijNew5(data[offset+3],data[offset+2],0x801B,false,5180);
						}else if(DataCanbus.sCanbusId == 0x149){
							HandlerCanbus.HandguijNew(data[offset+3],data[offset+2],false,540);
						}
							
					}
				}
				break;
				
			case (byte)0x30:
				// All bytes after the two header bytes are turned into the version text with the
				// platform default charset.
				HandlerCanbus.canbusVer(new String(data, offset + 2, size-2));
				break;

			case 0x35:
				// Engine speed is a big-endian 16-bit value sent to two ids; for example 0x0B 0xB8
				// gives 3000. Vehicle speed is the single unsigned byte at offset+4.
				HandlerCanbus.update(U_ENGINE_SPEED, new int[]{(data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff)});
				HandlerCanbus.update(1032, new int[]{(data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff)});
				HandlerCanbus.update(U_CUR_SPEED, new int[]{data[offset + 4] & 0xff});
				break;
				
			case 0x52:
				{
					// Bit 7 opens the right camera if its app is not on top and clears it when it
					// is; both are ignored while DataMain.sHostBackcar is nonzero.
					int reserve = (data[offset+2]>>7)&1;
					
					if (DataMain.sHostBackcar == 0) {
						if (reserve != 0) {
							if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
								HandlerCanbus.OpenRightCamera();
							}
						} else {
							if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
								HandlerCanbus.CloseRightCamera();
							}
						}
					}
				}
				break;

			case 0x55:
				{
					int data2 = data[offset+2]&0x0FF;
					int data3 = data[offset+3]&0x0FF;
					int data4 = data[offset+4]&0x0FF;
					int data5 = data[offset+5]&0x0FF;
					int data6 = data[offset+6]&0x0FF;
					int blowWindow=0,blowUp=0,blowFoot=0;

					// When the persist.fyt.reversetemp property is true, the two temperature bytes
					// swap between ids 27 and 28.
					if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
						HandlerCanbus.update(27, new int[]{data3});
						HandlerCanbus.update(28, new int[]{data2});
					}else{
						HandlerCanbus.update(27, new int[]{data2});
						HandlerCanbus.update(28, new int[]{data3});
					}

					// The low nibble of data4 is the fan level; the high nibble is the blow mode,
					// decoded into three flags below. Values 0 and 8 to 15 leave all flags at 0.
					HandlerCanbus.update(21, new int[]{data4&0xF});
					// 出风模式: blowWindow 前窗, blowUp 吹上, blowFoot 吹脚
					switch ((data4>>4)&0x0F) {
						case 0x01:
							blowUp = 1;
							break;
						case 0x02:
							blowUp = 1;blowFoot = 1;
							break;
						case 0x03:
							blowFoot = 1;
							break;
						case 0x04:
							blowWindow = 1;blowFoot = 1;
							break;
						case 0x05:
							blowWindow = 1;blowUp = 1;
							break;
						case 0x06:
							blowWindow = 1;
							break;
						case 0x07:
							blowWindow = 1;blowUp = 1;blowFoot = 1;
							break;
						default:
							break;
					}
					
					HandlerCanbus.update(18, new int[]{blowWindow});
					HandlerCanbus.update(19, new int[]{blowUp});
					HandlerCanbus.update(20, new int[]{blowFoot});

					// The raw mode nibble is also published, so its values 0 to 15 stay visible
					// even where the switch above sets no flag.
					HandlerCanbus.update(77, new int[]{((data4>>4)&0x0F)});
					
					// Two 2-bit fields come from bits 0-1 and 4-5 of data5; bit 5 of data6 is not
					// decoded.
					HandlerCanbus.update(29, new int[]{(data5>>0)&0x3});
					HandlerCanbus.update(30, new int[]{(data5>>4)&0x3});

					HandlerCanbus.update(13, new int[]{(data6>>0)&0x1});
					HandlerCanbus.update(11, new int[]{(data6>>1)&0x1});
					HandlerCanbus.update(62, new int[]{(data6>>2)&0x1});
					HandlerCanbus.update(12, new int[]{(data6>>3)&0x1});
					HandlerCanbus.update(53, new int[]{(data6>>4)&0x1});
					HandlerCanbus.update(16, new int[]{(data6>>6)&0x1});
					HandlerCanbus.update(15, new int[]{(data6>>7)&0x1});
				}
				break;
		}
	}

	@Override
	public void in() {
		// When the high canbus id is 1, the app list is shown only in portrait orientation; for
		// every other high id it is always set.
		if (DataCanbus.sCanbusId_H == 1) {
			if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
			}else{
				CANBUS_INFO.mAppShow = null;
			}
		}else{
			CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
		}
		
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mAirControlSupport = new int[]{
				33,
				34,
				35,
				36,
				37,
				38,
				39,
				41,
				42
		};
		// 空调
		ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x55, 0x00);
		// BUS
		ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x30, 0x00);
		
	}
	@Override
	public void out() {
		
	}
	@Override
	public void cmd(int what, int[] ints, float[] values, String[] strings)
			throws RemoteException {
		switch (what) {
		case 1003:
			// Works only while DataMain.sHostBackcar is 0: it opens the right camera when its app
			// is not on top and otherwise closes it.
			if (DataMain.sHostBackcar == 0) {
				if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
					HandlerCanbus.OpenRightCamera();
				} else {
					if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
						HandlerCanbus.CloseRightCamera();
					}
				}
			}
			break;

		case 0:
				if (ints == null)
					return;
				// An air code in ints[0] is sent only when ints[1] is 0; a null array returns, and
				// a shorter array does nothing.
				if (ints.length >= 2 && ints[1] == 0) {
					ControlAir(ints[0]);
				}
			break;	
		}
		}
	@Override
	public void cmdAirToCanbus(int[] value) {
		// The base class handles the request first; this override then sends only the codes this
		// vehicle needs.
		super.cmdAirToCanbus(value);
		if (value==null) {
			return ;
		}
		if (value.length>=2) {
			// Each on/off case compares the requested value[1] with the stored state and writes
			// only when they differ. For example, 0x23 with value[1] = 1 sends 0x02 only if
			// DATA[0xd] is 0. The indices 0x0b, 0x0c, 0x0d, 0x0f, 0x10 and 0x15 equal ids 11, 12,
			// 13, 15, 16 and 21 from the 0x55 frame.
			switch (value[0]) {
			case 0x21:
				if (value[1]!=0) {
					// Index 0x15 is id 21, the fan level: turning on sends 0x10 only while the
					// level is 0, and turning off sends 0x01 only at level 1 or above.
					if (DataCanbus.DATA[0x15]== 0)
					{
						ControlAir(0x10);
					}
				}else
				{
					if (DataCanbus.DATA[0x15]>= 1)
					{
						ControlAir(0x01);
					}
				}
				
				break;
			case 0x22:
				if (value[1]!=0) {
					if (DataCanbus.DATA[0xb]== 0x00) {
						ControlAir(0x10);
					}
				}else
				{
					if (DataCanbus.DATA[0xb]== 1)
					{
						ControlAir(0x10);
					}
				}
				break;
			case 0x23:
				if (value[1]!=0) {
					if (DataCanbus.DATA[0xd]== 0x00) {
						ControlAir(0x02);
					}
				}else
				{
					if (DataCanbus.DATA[0xd]== 1)
					{
						ControlAir(0x02);
					}
				}
				break;
			case 0x24:
				if (value[1]!=0) {
					if (DataCanbus.DATA[0x0f]== 0x00) {
						ControlAir(0x26);
					}
				}else
				{
					if (DataCanbus.DATA[0x0f]== 1)
					{
						ControlAir(0x26);
					}
				}
				break;
			case 0x25:
				if (value[1]!=0) {
					if (DataCanbus.DATA[0x10]== 0x00) {
						ControlAir(0x04);
					}
				}else
				{
					if (DataCanbus.DATA[0x10]== 1)
					{
						ControlAir(0x04);
					}
				}
				break;
			case 0x26:
				if (value[1]!=0) {
					if (DataCanbus.DATA[0x0c]== 0x00) {
						ControlAir(0x23);
					}
				}else
				{
					if (DataCanbus.DATA[0x0c]== 1)
					{
						ControlAir(0x23);
					}
				}
				break;
				
			case 0x27:
				
				// Only -2 and -1 send a code; any other value[1] is ignored, and cases 0x29 and
				// 0x2a likewise only act on 0 and 1.
				if (value[1]==-2) {
					ControlAir(0x15);
				}else
				if (value[1]==-1) {
					ControlAir(0x14);
				}
				break;
			case 0x29:
				if (value[1]==0) {	
					ControlAir(0x0a);
				}else
					if (value[1]==1) {
						
						ControlAir(0x09);
					}
				break;
				
			case 0x2a:
				if (value[1]==0) {	
					ControlAir(0x0c);
				}else
					if (value[1]==1) {
						
						ControlAir(0x0b);
					}
				break;
			}
		}
	}
	
	
	
	
	private void ControlAir(int dat){
		// The modulo keeps count at 0 or 1, so successive calls alternate the second byte: 0x22,
		// 0xcc, 0x22, and so on.
		count++;
		count%=2;
		int data2 = 0x22;
		if(count == 0)
			data2 = 0x22;
		else
			data2 = 0xcc;
		// The cast keeps only the low 8 bits of the air code; the last two data bytes are always
		// zero.
		ToolkitDev.writeMcu(0xe3, 0x33, 0x04, (byte)dat,data2,0x00,0x00);
		
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] values, String[] strings)
			throws RemoteException {
		// No values are offered through get; every query returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int what, int count) throws RemoteException {
		// Pushes the current stored value to the new callback right away for ids 0 to 101; a
		// larger or negative id gets no initial value.
		if(what >= 0 && what < U_CNT_MAX)
			ModuleCallbackList.update(cb, what,
					new int[]{DataCanbus.DATA[what]});
	}


}
