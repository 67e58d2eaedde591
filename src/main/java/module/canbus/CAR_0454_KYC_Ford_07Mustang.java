/*
 * Decodes this car's CAN frames and pushes the results into shared state. onHandle dispatches on
 * the first byte of each frame to decoders for keys, doors, front and rear radar, air
 * conditioning, version text and two values tagged 1031/1032. These write to HandlerCanbus update
 * codes or HandlerMain. Steering-wheel keys are tracked across frames through CanKey and
 * TemCanKey, so a release can be matched to the earlier press. in() hooks the ACC-on event, which
 * starts a tick added with HandlerAnalysis.add1STick that reports ACC state to the MCU four times;
 * out() removes both. cmd() sends outgoing MCU commands and register() replays cached values to a
 * new callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;
import util.log.LogType;

public class CAR_0454_KYC_Ford_07Mustang extends CanbusBase {
	/**
	 * Exclusive upper bound on the update codes register() will replay; codes at or above it, such
	 * as 1031 and 1032 from frame 0x35, are not replayed there.
	 */
	public static final int U_CNT_MAX 				= 98;
    /**
     * CanKey holds the last raw key byte; TemCanKey holds the table row of the last pressed mapped
     * key, or 0xff while no press is waiting for its release.
     */
    int  CanKey = 0, TemCanKey = 0xff;
	/**
	 * Each row maps a raw key byte from frame 0x20 to the code passed to HandlerAnalysis.keyEvent;
	 * the lookup is a linear scan that stops at the first match, so only the first row for any raw
	 * code is ever used.
	 */
	int[][] KeyCanKeyTable = {
			// CAN key code --- key code
			{ 1,  7 },
			{ 2,  8 },
			{ 3,  4 },
			{ 4,  3 },
			{ 8,  13},
			{ 9,  18},
			{ 22, 29},
			{ 0x88, 2},
	};

	// second command byte alternates between these values on each send
	int[] cmdid = {0x22, 0xCC};
    /**
     * Index into cmdid; cmd() wraps it to 0 or 1 after each send, so consecutive code-0 commands
     * carry 0x22, 0xCC, 0x22 and so on.
     */
    int cmdindex = 0;
	/**
	 * Countdown for the ACC report tick; mAccOnOff sets it to 5 each time ACC turns on.
	 */
	int Recvflag = 0;
 @Override
public void onHandle(byte[] data, int start, int length) {
		// The first byte selects the decoder and payload bytes start at start+2; frame types not
		// listed are ignored.
		switch(data[start])
	    {
			case 0x35:

				// Byte 4 goes to update 1031 unchanged; bytes 2 and 3 form a big-endian 16-bit
				// value for 1032, e.g. 0x01, 0x2C gives 300.
				HandlerCanbus.update(1031, new int[]{data[start+4]&0xFF});
				HandlerCanbus.update(1032, new int[]{((data[start+2]<<8)&0xFF00)|(data[start+3]&0xFF)});

				break;
			case 0x20:
				// Byte 2 is the raw key and byte 3 its state: state 1 triggers the down event
				// (0x00) and state 0 the up event (0x01).
				byte Temp_onkey = data[start+2];
				byte Temp_kontrol = data[start+3];
				CanKey = Temp_onkey & 0xff;
				int i,j;
				// After the scan i is the matching row, or KeyCanKeyTable.length for an unknown
				// key; a match with a nonzero key also records the row in TemCanKey so the later
				// release can find it even if that frame carries another key byte.
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						j = i;
						if (CanKey != 0) {
							TemCanKey = j;
						}
						break;
					}
				}
				switch (CanKey) {
					// Raw key 9 bypasses the table: on state 1 it sends a complete down/up pair at
					// once, choosing key 26 when DataBt.sPhoneState is 3 or 5 and key 18
					// otherwise; any other state sends nothing.
					case 9:
						if((Temp_kontrol&0xff) == 0x01)
						{

							switch (DataBt.sPhoneState) {
								case 3:
								case 5:
									HandlerAnalysis.keyEvent(26,0x00);
			    			        HandlerAnalysis.keyEvent(26,0x01);
			    					break;
			    				default:
			    					HandlerAnalysis.keyEvent(18,0x00);
			    					HandlerAnalysis.keyEvent(18, 0x01);
			    					break;
							}
						}
						break;
					default:
						if((Temp_kontrol&0xff) == 0x01)
						{
							// An unknown key leaves i at the table length, so no down event is
							// sent.
							if (i < KeyCanKeyTable.length) {
								HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0x00);
							}

							break;
						}
						else if((Temp_kontrol&0xff) == 0x00)
						{
							// The release uses the row remembered at the press: raw 3 with state 1
							// stores row 2 and sends keyEvent(4, 0x00), then a state-0 frame sends
							// keyEvent(4, 0x01) and clears TemCanKey, so a second release sends
							// nothing.
							if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
								HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 0x01);
							}
							TemCanKey = 0xff;
							break;
						}
							break;
				}
		 	     break;

			case 0x24:
				byte Temp_Door = data[start+2];

				// When DataCanbus.sDriverOnRight is nonzero, bits 7 and 6 of byte 2 trade places
				// between updates 2 and 1.
				if(DataCanbus.sDriverOnRight == 0)
				{
					HandlerCanbus.update(2, new int[]{(Temp_Door>>7)&0x01});
					HandlerCanbus.update(1, new int[]{(Temp_Door>>6)&0x01});

				}else{
					HandlerCanbus.update(2, new int[]{(Temp_Door>>6)&0x01});
					HandlerCanbus.update(1, new int[]{(Temp_Door>>7)&0x01});

				}

				// Bits 5, 4, 3 and 0 map to updates 4, 3, 5 and 0 whatever the driver side; bits 2
				// and 1 are not read.
				HandlerCanbus.update(4, new int[]{(Temp_Door>>5)&0x01});
				HandlerCanbus.update(3, new int[]{(Temp_Door>>4)&0x01});
				HandlerCanbus.update(5, new int[]{(Temp_Door>>3)&0x01});
				HandlerCanbus.update(0, new int[]{(Temp_Door>>0)&0x01});
				break;
			case 0x1D:

				int k,l,m,n;
				k = data[start+2]&0xFF;
				l = data[start+3]&0xFF;
				m = data[start+4]&0xFF;
				n = data[start+5]&0xFF;

				// An all-zero front reading turns the radar display off; otherwise the radar is
				// switched on, radarnum set to 5 and CONTROL_CAR_RADAR added, but only when one of
				// the four bytes differs from the previous frame.
				if(k==0x00 && l==0x00 && m==0x00 && n==0x00)

				{

					HandlerMain.radar(0x00);
				}else
				{
					if( !(Type1Xp1Data.RadarFl==k && Type1Xp1Data.RadarFml==l && Type1Xp1Data.RadarFmr==m && Type1Xp1Data.RadarFr==n ))
					{

						HandlerMain.radar(0x01);
						Type1Xp1Data.radarnum = 5;
						HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
					}
				}
				// The readings are stored after the comparison, so the next frame is compared
				// against this one.
				Type1Xp1Data.RadarFl = k;
				Type1Xp1Data.RadarFml = l;
				Type1Xp1Data.RadarFmr = m;
				Type1Xp1Data.RadarFr = n;

				// Displayed distances come from bytes 2, 7, 8 and 3 for left, middle-left,
				// middle-right and right, while the change check above uses bytes 2 to 5.
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[start+2]&0xFF));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[start+7]&0xFF));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[start+8]&0xFF));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[start+3]&0xFF));
				break;

			case 0x1E:

				// Rear distances come straight from bytes 2 to 5, with no change tracking.
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[start+2]&0xFF));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[start+3]&0xFF));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[start+4]&0xFF));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[start+5]&0xFF));
				break;

			case 0x29:

				// Bytes 2 and 3 are passed unsigned to HandguijNew together with true and 360.
				HandlerCanbus.HandguijNew(data[start+2]&0xFF,data[start+3]&0xFF,true,360);
				break;

		case 0x30:
				// The version text is every byte after the two header bytes, decoded with the
				// platform default charset.
				HandlerCanbus.canbusVer(new String(data, start+2, length - 2));
				break;

		case 0x55:
				int leftTemprature = data[start + 2] & 0xff;
				int rightTemprature = data[start + 3] & 0xff;
				// When persist.fyt.reversetemp is true, the left and right temperature bytes trade
				// places before decoding.
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					leftTemprature = data[start + 3] & 0xff;
					rightTemprature = data[start + 2] & 0xff;
				}
				// Raw 0x10 and 0x50 become -2 and -3 for update 27; any other byte passes through,
				// e.g. 0x24 is sent as 36.
				switch (leftTemprature)
					{
					case 0x10:
						leftTemprature = -2;
						HandlerCanbus.update(27, new int[]{leftTemprature});
						break;

					case 0x50:
						leftTemprature = -3;
						HandlerCanbus.update(27, new int[]{leftTemprature});
						break;

					default:
						HandlerCanbus.update(27, new int[]{leftTemprature});
						break;

					}
				switch (rightTemprature)
				{
					case 0x10:
						rightTemprature = -2;
						HandlerCanbus.update(28, new int[]{rightTemprature});
					break;

					case 0x50:
						rightTemprature = -3;
						HandlerCanbus.update(28, new int[]{rightTemprature});
					break;

					default:
						HandlerCanbus.update(28, new int[]{rightTemprature});
					break;

				}

				int Temp_FengSu,Temp_FengXiang;
				// The high nibble of byte 4 selects the airflow flags and the low nibble goes to
				// update 21, e.g. 0x53 sets the windows and body flags and sends 3.
				Temp_FengSu = (data[start + 4]>>4) & 0x0F;
				Temp_FengXiang = data[start + 4] & 0x0F;
				int AIR_WINDDIRECT_FEET=0x00;
				int AIR_WINDDIRECT_BODY=0x00;
				int AIR_WINDDIRECT_WINDOWS=0x00;
				// Values 1 to 7 combine the body, feet and windows flags; 0 and 8 to 15 leave all
				// three off.
				switch (Temp_FengSu)
				{
					default:
						break;

					case 0x05:
						AIR_WINDDIRECT_WINDOWS = 0x01;
						AIR_WINDDIRECT_BODY = 0x01;
					break;

					case 0x07:
						AIR_WINDDIRECT_WINDOWS = 0x01;
						AIR_WINDDIRECT_BODY = 0x01;
						AIR_WINDDIRECT_FEET = 0x01;
					break;

					case 0x06:
						AIR_WINDDIRECT_WINDOWS = 0x01;
					break;

					case 0x01:
						AIR_WINDDIRECT_BODY = 0x01;
					break;

					case 0x02:
						AIR_WINDDIRECT_BODY = 0x01;
						AIR_WINDDIRECT_FEET = 0x01;
					break;

					case 0x03:
						AIR_WINDDIRECT_FEET = 0x01;
					break;

					case 0x04:
						AIR_WINDDIRECT_WINDOWS = 0x01;
						AIR_WINDDIRECT_FEET = 0x01;
					break;
				}

				HandlerCanbus.update(18, new int[]{AIR_WINDDIRECT_WINDOWS});
				HandlerCanbus.update(19, new int[]{AIR_WINDDIRECT_BODY});
				HandlerCanbus.update(20, new int[]{AIR_WINDDIRECT_FEET});

				HandlerCanbus.update(21, new int[]{Temp_FengXiang});

				// Bit 6 of byte 5 sends a down/up pair: key 6 when the top activity is the named
				// air screen, key 62 otherwise.
				if(((data[start+5]>>6)&0x01) ==1)
				{
				 if(!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.air.Air_Activity_All_NewAdd_HP")) {
					 HandlerAnalysis.keyEvent(62, 0x00);
					 HandlerAnalysis.keyEvent(62, 0x01);
				 }else if(HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.air.Air_Activity_All_NewAdd_HP")) {
					 HandlerAnalysis.keyEvent(6, 0x00);
					 HandlerAnalysis.keyEvent(6, 0x01);
				 }
				}

				// Bit 7 of byte 5 and bits 0 to 4, 6 and 7 of byte 6 each go to their own update
				// code; bit 5 of byte 6 is not read.
				HandlerCanbus.update(37, new int[]{(data[start+5]>>7)&0x01});
				HandlerCanbus.update(13, new int[]{(data[start+6]>>0)&0x01});
				HandlerCanbus.update(11, new int[]{(data[start+6]>>1)&0x01});
				HandlerCanbus.update(62, new int[]{(data[start+6]>>2)&0x01});
				HandlerCanbus.update(12, new int[]{(data[start+6]>>3)&0x01});
				HandlerCanbus.update(53, new int[]{(data[start+6]>>4)&0x01});
				HandlerCanbus.update(16, new int[]{(data[start+6]>>6)&0x01});
				HandlerCanbus.update(15, new int[]{(data[start+6]>>7)&0x01});

				// Outside temperature reuses byte 2 as received, before any reversetemp swap; 0
				// and 0xFF are sent as 0, other values as raw*10+600, e.g. 0x20 gives 920.
				int temp_tempOut = data[start + 2] & 0xff;
				if(temp_tempOut != 0 && temp_tempOut != 0xff) {
					HandlerMain.tempOut(temp_tempOut * 10 + 600);
				} else {
					HandlerMain.tempOut(0);
				}
			    break;
		 default:
	    		break;
	    }
	}
	
	@Override
	public void in() {
		// Each ACC-on event runs mAccOnOff, which starts the report tick.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        CANBUS_INFO.mAppShow=new String[]{     // 设置要显示的第三方应用列表
				"com.valdetra.canbus",
			};
		//车门开关显示
		CANBUS_INFO.mExistDoor = 1;
		//空调开关显示
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 1;

		//车辆的一些其他开关控制
		CANBUS_INFO.mExistCarUI = 0;
		CANBUS_INFO.mExistCarVol = 0;
		CANBUS_INFO.mExistCarField = 0;
		CANBUS_INFO.mExistCarEq = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistParonama = 0;

		//要隐藏的原车右键侧边栏按钮
		CANBUS_INFO.mHideRadio = 0;
		
	}

	@Override
	public void out() {
		// Removing the tick as well stops a countdown started by a recent ACC-on instead of
		// letting it finish.
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}
	@Override
	public void cmdAirToCanbus(int[] ints) {
		// Needs a code and a value; the command is only logged and nothing is sent to the MCU.
		if(ints==null || ints.length<2) return;
		int codeCmd = ints[0];
		ObjApp.getMsgView().msg(LogType.CANBUS, "Air codeCmd = "+ints[0]+"      value = "+ints[1]);
	}


	 @Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		switch (cmdCode) {

		case 0:
			// Code 0 sends ints[0] followed by 0x22 or 0xCC in turn, then two zeros; the count 4
			// matches those four values, and ints must hold at least one element.
			ToolkitDev.writeMcu(0xE3,0x33,4,ints[0], cmdid[cmdindex % 2], 0,0);
			cmdindex++;
			cmdindex %= 2;
			break;

		default:
			break;
		}
		
	}

	 @Override
	public ModuleObject get(int getCode, int[] ints, float[] flts,
			String[] strs) throws RemoteException {
		// No get codes are handled; every request returns null.
		return null;
	}

	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			// Each ACC-on resets the countdown to 5.
			Recvflag = 5;
		}
	};

   // reports the ACC state to the MCU on each tick until the counter runs out
   Runnable CONTROL_CAR_ACCON = new Runnable() {
		public void run() {
			// Decrementing first means a count of 5 gives four reports, at 4, 3, 2 and 1; the tick
			// that reaches 0 removes itself and resets the count to 5.
			Recvflag--;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
				// With ACC on, a second command is sent whose first payload byte depends on
				// DataCanbus.sCanbusId; other IDs get only the ACC report.
				if(DataMain.sAccOn == 1)
				{
			switch (DataCanbus.sCanbusId) {

			  case 0x00D001C6:
				ToolkitDev.writeMcu(0xE3,0xE2,2,0x01,0x00);
				break;
			  case 0x00D101C6:

				ToolkitDev.writeMcu(0xE3,0xE2,2,0x00,0x00);
				break;
				default:
				break;

			}
		}
			}
				else {
					HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
					Recvflag = 5;
				}
			}
		};

	 @Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		
			// Codes 0 to 97 receive their cached DataCanbus.DATA value at once; other codes get
			// nothing.
			if (updateCode >= 0 && updateCode < U_CNT_MAX) {
				ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
			}
	}

}
