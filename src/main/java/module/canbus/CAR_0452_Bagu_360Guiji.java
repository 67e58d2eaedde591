/*
 * Decodes CAN frames from the car into key events, rear and front radar levels, door states and a
 * version string, and tracks whether a four-camera view is shown. onHandle picks the frame by its
 * first byte. in() registers an ACC-on hook and a broadcast receiver, and out() removes both along
 * with the query tick. The ACC hook starts a one-second tick that writes a query to the MCU a few
 * times. The receiver sets car360Open, which only the 0x40 key frame reads.
 */
package module.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

public class CAR_0452_Bagu_360Guiji extends CanbusBase {
	private ReceiverBroadCast mReceiverBroadCast;
	
	/**
	 * Number of update codes that register replays, so codes 0 to 6 are accepted.
	 */
	public static final int U_CNT_MAX = 7;
	int CanKey =0;
	/**
	 * Table index of the last pressed key, or 0xFF when no press is waiting for its release.
	 */
	int TemCanKey = 0xFF;
	// car key code -> local key code
	int[][] KeyCanKeyTable =
		{
			{0x04, 		5},		
			{0x05, 		6},
			{0x10, 		0},
			{0x11, 		34},
			{0x12, 		35},
			{0x13, 		32},
			{0x14, 		33},
			{0x15, 		34},
			{0x16, 		35},
			{0x17, 		32},
			{0x18, 		33},
			{0x19, 		30},
			{0x1a, 		31},
			{0x40, 		31},
		};

	/**
	 * Set by ReceiverBroadCast from the "Show" extra and read only when key 0x40 is pressed.
	 */
	boolean car360Open = false;
	@Override
	public void onHandle(byte[] data, int offset, int size) {
		// The first byte selects the frame type, and frame types not listed are ignored.
		switch (data[offset]) {
		case 0x71:
			String verstr = "Bagoo_";
			int year = ((data[offset+4]+ 2000) & 0xFF) ;
			int month = (data[offset+5] & 0xFF);
			int da = (data[offset+6] & 0xFF);
			verstr += year + "_" + month + "_" + da;
			verstr +=  (".V" + data[offset+8] + data[offset+9] +data[offset+10]);
			HandlerCanbus.canbusVer(verstr);
			break;
		case 0x02:
			byte B2_2 = data[offset+2];
			CanKey = B2_2 & 0xFF;
			int i = 0;
			// Linear search for the car key. If nothing matches, i ends equal to the table length,
			// which the default branch treats as no key.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0)
						TemCanKey = i;
					break;
				}
			}
			switch (CanKey) {
			case 0x19:
			{
				// Byte 3 is a step count. For f = 3, key 8 is pressed three times and then
				// released once. For f = 0, only the release is sent.
				int f = data[offset + 3] & 0xFF;
				for (int m = 0; m < f; m++) {
					HandlerAnalysis.keyEvent(8, 0);
				}
				HandlerAnalysis.keyEvent(8, 1);
				break;
			}
			case 0x1a:
			{
				int f = data[offset + 3] & 0xFF;
				for (int m = 0; m < f; m++) {
					HandlerAnalysis.keyEvent(7, 0);
				}
				HandlerAnalysis.keyEvent(7, 1);
				break;
			}
			case 0x40:
			{
				int f = data[offset + 3] & 0xFF;
				// Only a press (f = 1) acts. It picks the mode from car360Open, so a press while
				// the camera view is shown sends 1, and otherwise sends 0.
				if (f == 1) {
					if(car360Open == true){
						HandlerMain.control360mode(1);
					}else{
						HandlerMain.control360mode(0);
					}
				}
				break;
			}
			default: {
				int f = data[offset + 3] & 0xFF;
				if (f == 1) {
					if (i < KeyCanKeyTable.length)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				} else if (f == 0) {
					// A release uses TemCanKey, the index kept from the last press, and not the
					// current i. This way the release reports the same local key as the press
					// before it. Before any press TemCanKey is 0xFF, so nothing is released.
					if ((TemCanKey < KeyCanKeyTable.length)
							&& (TemCanKey != 0xFF))
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					TemCanKey = 0xFF;
				}
				break;
			}
			}
			break;

		case 0x03: {
			HandlerCanbus.HandguijNew5(data[offset+5], 0, 128,true,127);
			byte B9_1 = data[offset + 7];
			// Byte 7 packs four rear sensors, two bits each, starting from bit 0. For 0x1B the
			// levels are Rl 3, Rml 2, Rmr 1 and Rr 0. The & 3 masks off the sign-extension bits
			// that the shift brings in.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance50(B9_1>>0 & 3));	
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance50(B9_1>>2 & 3));	
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance50(B9_1>>4 & 3));	
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance50(B9_1>>6 & 3));			
			int radarFlValue = (data[offset + 6] >> 0) & 3;
			int radarFmlValue = (data[offset + 6] >> 2) & 3;
			int radarFmrValue = (data[offset + 6] >> 4) & 3;
			int radarFrValue = (data[offset + 6] >> 6) & 3;

			// Front levels come from byte 6 in the same way. If all four are 0, radar(0) is sent.
			// Otherwise radar(1) and the radar tick start only when some level differs from the
			// last frame and DataMain.sHostBackcar is 0.
			if( (radarFlValue==0)&&(radarFmlValue==0)&&(radarFmrValue==0)&&(radarFrValue==0) ){
				HandlerMain.radar(0);				
			}else if(  (Type1Xp1Data.RadarFl != radarFlValue)||(Type1Xp1Data.RadarFml != radarFmlValue)
					||(Type1Xp1Data.RadarFmr != radarFmrValue)||(Type1Xp1Data.RadarFr != radarFrValue)	   ){
				if(DataMain.sHostBackcar == 0 ){
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);				
				}
			}
			// Stored after the comparison so that the next frame is compared against this one.
			Type1Xp1Data.RadarFl = radarFlValue;
			Type1Xp1Data.RadarFml = radarFmlValue;
			Type1Xp1Data.RadarFmr = radarFmrValue;
			Type1Xp1Data.RadarFr = radarFrValue;

			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance50(radarFlValue));	
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance50(radarFmlValue));	
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance50(radarFmrValue));	
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance50(radarFrValue));	

			// Byte 8 bits 0 and 1 go to codes 1 and 2, unless the driver is on the right, where
			// they are swapped. Bit 2 goes to code 3, bit 3 to code 4, bit 4 to code 5 and bit 5
			// to code 0.
			byte carbase = (byte) (data[offset + 8]&0xFF);
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { (carbase>>0) & 1 });
				HandlerCanbus.update(2, new int[] { (carbase>>1) & 1 });
			} else {
				// driver on the right: swap the two front doors
				HandlerCanbus.update(1, new int[] { (carbase>>1) & 1 });
				HandlerCanbus.update(2, new int[] { (carbase>>0) & 1 });
			}
			HandlerCanbus.update(4, new int[] { (carbase>>3) & 1 });
			HandlerCanbus.update(3, new int[] { (carbase>>2) & 1 });
			HandlerCanbus.update(5, new int[] { (carbase>>4) & 1 });
			HandlerCanbus.update(0, new int[] { (carbase>>5) & 1 });
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarUI = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		// The ACC-on notify is paired with removeNotify in out(), and the receiver with
		// unregisterReceiver.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);	
		mReceiverBroadCast = new ReceiverBroadCast();
		IntentFilter it = new IntentFilter();
		it.addAction("FOURCAMERA2_BROADCAST_RECV");

        App.getInstance().registerReceiver(mReceiverBroadCast, it);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		// Stops the query tick in case out() runs before Recvflag has counted down.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		if(mReceiverBroadCast!=null)
			App.getInstance().unregisterReceiver(mReceiverBroadCast);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		switch (cmdCode) {
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int updateCode, int key)
			throws RemoteException {
		// Only codes below U_CNT_MAX get their current value, and other codes get no reply.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(cb, updateCode,
					DataCanbus.DATA[updateCode]);
		}
	}
	int Recvflag = 0;

    Runnable mAccOnOff = new Runnable() {
        
        @Override
        public void run() {
            // Recvflag is reset to 5 so that each ACC-on restarts a full round of queries.
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };

    // resends the query to the MCU once per second until Recvflag runs out
    Runnable CONTROL_CAR_ACCON = new Runnable() {
        
        @Override
        public void run() {
            // With Recvflag at 5, the ticks see 4, 3, 2 and 1 and send four queries. The fifth
            // tick reaches 0, removes itself and resets the counter for the next round.
            Recvflag--;
            if( Recvflag > 0 ){
                ToolkitDev.writeMcu(0xe3, 0xf1, 0x01, 0x71);
            }
            else{
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };
	
	private class ReceiverBroadCast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String broadCastAction = intent.getAction();
			Bundle bundle = intent.getExtras();
			if("FOURCAMERA2_BROADCAST_RECV".equals(broadCastAction)&&bundle!=null){
				try{
					// car360Open follows the boolean "Show" extra. Intents with another action or
					// with no extras leave it unchanged.
					if(bundle.getBoolean("Show")){
						car360Open = true;
					}else{
						car360Open = false;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}	
	}
}
