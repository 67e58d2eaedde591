/*
 * Decodes this car's CAN frames into key presses, radar levels, body, seat, climate,
 * outside-temperature and door states, choosing the branch by the frame type byte at dataOff+1.
 * Key and knob handling keep the last matched table index and the last knob positions in fields,
 * so a release or a turn is judged against the frame before it. in() must run before frames
 * arrive: it sets the CANBUS_INFO feature flags, starts a once-a-second tick and hooks ACC-on.
 * ACC-on then starts a short countdown that writes an MCU frame on each tick until Recvflag
 * reaches zero; out() removes the tick, the hook and the countdown.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.canbus.analysis.TypeWC1_Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0442_WC1_Audi_A3_Old extends CanbusBase {

	/**
	 * Upper bound on the callback codes register() accepts, so DataCanbus.DATA is never indexed
	 * past it.
	 */
	public static final int U_CNT_MAX = 98;
	/**
	 * Index into KeyCanKeyTable of the last nonzero key that matched; it keeps its value when a
	 * frame carries an unknown code.
	 */
	int TemCanKey;
	int TemCanKey2;
	/**
	 * Last position reported for knob 1 (turnvalue) and knob 2 (turnvalue2), compared against each
	 * 0x22 frame to count steps; both are reset to 0 on ACC-on.
	 */
	int turnvalue=0;
	int turnvalue2=0;
	/**
	 * Raw key code from byte 4 of the last 0x72 frame; the table below maps it to a key event
	 * code, and an entry of -1 is sent on unchanged as -1.
	 */
	int CanKey=0;
	// car key code -> key event
	int[][] KeyCanKeyTable={
			{0x01,7 },{0x02,8 },{0x03,12 },{0x04,13 },{0x05,18 },
			{0x06,26 },{0x07,-1 },{0x08,3 },{0x09,4 },{0x0A,2 },};
	/**
	 * Raw key code from byte 2 of the last 0x21 frame, looked up in KeyCanKeyTable2.
	 */
	int CanKey2=0;
	/**
	 * Second key table, used by 0x21 frames; several raw codes share one event code, and codes
	 * absent from it send no press.
	 */
	int[][] KeyCanKeyTable2={
			{0x01,0 },{0x02,3 },{0x03,4 },{0x04,29 },{0x05,38 },
			{0x06,6 },{0x07,21 },{0x08,53 },{0x09,12 },{0x0A,40 },
			{0x0B,41 },{0x0C,42 },{0x0D,43 },{0x0E,44 },{0x0F,45 },
			{0x10,16 },{0x11,11 },{0x12,58 },{0x13,56 },{0x14,2},
			{0x15,39 },{0x16,29 },{0x17,34 },{0x18,35 },
			{0x19,32 },{0x1A,33 },{0x1B,34 },{0x1C,33 },{0x1D,35 },
			{0x1E,32 },{0x1F,53 },{0x20,1 },{0x21,-1 },{0x22,-1 },
			{0x23,-1 },{0x24,54 },{0x25,65 },{0x26,54 },{0x27,1 },
			{0x28,18 },{0x29,-1 },{0x2A,29 },{0x2B,5 },{0x2C,2 },
			{0x2D,54 },{0x2E,10 },{0x2F,5 },{0x30,18 },{0x31,71 },
			{0x32,-1 },{0x33,24 },{0x34,18 },{0x35,26 },{0x36,-1 },
			{0x37,55 },{0x38,1 },{0x39,25 },{0x3C,66 },{0x3D,-1 },{0x3E,-1 },
			{0x3F,13 },{0x40,25 },{0x41,-1 },{0x42,38 },{0x43,64 },
			{0x45,7 },{0x46,8 },{0x47,74 },{0x48,75 },{0x49,-1 },
			{0x4A,-1 },{0x4b,21 },{0x4c,18 },{0x4d,27 },{0x4e,28 },
			{0x4f,56 },{0x50,56 },{0x51,63 },{0x52,-1 },{0x53,12 },
			{0x54,-1 },{0x55,-1 },{0x56,22 },{0x57,4 },{0x58,3 },
			{0x59,4 },{0x5A,3 },{0x5b,4 },{0x5c,3 },{0x5D,-1 },
			{0x5E,-1 },{0x5F,-1 },{0x60,-1 },{0x61,62 },{0x62,15 },
			{0x63,10 }};

	/**
	 * Countdown for the ACC-on MCU writes: set to 5 and decremented once per tick by
	 * CONTROL_CAR_ACCON.
	 */
	int Recvflag=0;

	@Override
	public void onHandle(byte[] carData, int dataOff, int length) {
		// Byte dataOff+1 is the frame type; any type not listed falls to default and is ignored.
		switch (carData[dataOff+1 ]) {
		case (byte) 0x72:
			// The two values come from bytes 6 and 7, read unsigned.
			HandlerCanbus.HandguijNew8(carData[dataOff+6]&0xFF, carData[dataOff+7]&0xFF, 140);

			CanKey=carData[dataOff+4]&0xFF;

			// A linear search; a match on a nonzero code stores its index, while a zero code or an
			// unknown code leaves TemCanKey as it was.
			for(int i=0;i<KeyCanKeyTable.length;i++){
				if(CanKey==KeyCanKeyTable[i][0]){
					if(CanKey!=0){
						TemCanKey=i;
					}
					break;
				}
			}

			// The match check keeps a stale TemCanKey from firing a key when the current code was
			// not found; a found code sends a press (0) then a release (1) at once.
			if(CanKey!=0&&TemCanKey<KeyCanKeyTable.length&&KeyCanKeyTable[TemCanKey][0]==CanKey){
				HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],0);
				HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);	
			}
			
			// Raw 0-255 rear distances are divided by 25, giving levels 0-10; for example 130
			// gives 5.
			HandlerMain.radarRl((carData[dataOff+8]&0xFF) / 25);
			HandlerMain.radarRml((carData[dataOff+9]&0xFF)/25);
			HandlerMain.radarRmr((carData[dataOff+10]&0xFF)/25);
			HandlerMain.radarRr((carData[dataOff+11]&0xFF)/25);
			
			// Front levels are read unsigned, for the change check and the display. 255 gives 10.
			int RadarFl = (carData[ dataOff+ 12 ]&0xFF)/25;
			int RadarFml = (carData[ dataOff+ 13 ]&0xFF)/25;
			int RadarFmr = (carData[ dataOff+ 14 ]&0xFF)/25;
			int RadarFr = (carData[ dataOff+ 15 ]&0xFF)/25;
			
			// Only when all four front bytes are 0xFF is the front radar reported off; otherwise
			// any level change shows the radar, but only while sHostBackcar is 0.
			if((carData[ dataOff+ 12 ]&0xFF)==0xFF&&(carData[ dataOff+ 13 ]&0xFF)==0xFF
			&&(carData[ dataOff+ 14 ]&0xFF)==0xFF&&(carData[ dataOff+ 15 ]&0xFF)==0xFF){
				//Radar Data NG
				HandlerMain.radar(0);
			}else {
				//Radar Data OK
				if(  Type1Xp1Data.RadarFl != RadarFl || Type1Xp1Data.RadarFml != RadarFml ||
					 Type1Xp1Data.RadarFmr != RadarFmr || Type1Xp1Data.RadarFr != RadarFr ){
					if(DataMain.sHostBackcar == 0){
						HandlerMain.radar(1);
						Type1Xp1Data.radarnum = 4;
						HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
					}
				}
			}
			// The stored levels are updated on every frame, valid or not, so the next comparison
			// is against this frame.
			Type1Xp1Data.RadarFl = RadarFl;
			Type1Xp1Data.RadarFml = RadarFml;
			Type1Xp1Data.RadarFmr = RadarFmr;
			Type1Xp1Data.RadarFr = RadarFr;
			
			HandlerMain.radarFl(RadarFl);
			HandlerMain.radarFml(RadarFml);
			HandlerMain.radarFmr(RadarFmr);
			HandlerMain.radarFr(RadarFr);
			break;

		case (byte) 0x21: {
			// Byte 3 says press (1) or release (0); a press uses the index from this search, a
			// release uses the index saved by the last matching press.
			CanKey2=(carData[ dataOff+ 2]&0xFF);
			int i;
			for(i=0;i<KeyCanKeyTable2.length;i++){
				if(CanKey2==KeyCanKeyTable2[i][0]){
					if(CanKey2!=0){
						TemCanKey2=i;
					}
					break;
				}
			}
			
			if(carData[ dataOff+ 3]==0x01){
				// i equals the table length when the code is unknown, so no press goes out.
				if(i<KeyCanKeyTable2.length)	HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1],0);
			}else if(carData[ dataOff+ 3]==0x00){
				if(TemCanKey2<KeyCanKeyTable2.length)	HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1],1);
				// 0xFF lies past the table's last index, so a second release with no new matching
				// press sends nothing.
				TemCanKey2=0xFF;
			}
			break;
		}
			
		case (byte) 0x22:
		{
			// knob rotation: send one key press per step of change
			switch (carData[dataOff+ 2]) {
			// Byte 2 picks the knob; 0 resets both baselines to 0, so the next reading counts from
			// zero.
			case 0:
				turnvalue=0x00;
				turnvalue2=0x00;
				break;
			case 1:
				// Byte 3 is read as a signed byte; each unit of change sends one press, then one
				// release closes the run. For example, going from 3 to 5 sends two presses of key
				// 7 and one release; going back to 3 sends two presses of key 8.
				if(carData[dataOff+ 3]!=turnvalue){
					if(carData[dataOff+ 3]>turnvalue){
						for(int i=0;i<carData[dataOff+ 3]-turnvalue;i++){
							HandlerAnalysis.keyEvent(7,0);								
						}
						HandlerAnalysis.keyEvent(7,1);
					}else if(carData[dataOff+ 3]<turnvalue){
						for(int i=0;i<turnvalue-carData[dataOff+ 3];i++){
							HandlerAnalysis.keyEvent(8,0);
						}
						HandlerAnalysis.keyEvent(8,1);
					}
					turnvalue=carData[dataOff+ 3];
				}
				break;
			case 2:
				// Same counting for knob 2, with key 31 for an increase and key 30 for a decrease.
				if(carData[dataOff+ 3]!=turnvalue2){
					if(carData[dataOff+ 3]>turnvalue2){
						for(int i=0;i<carData[dataOff+ 3]-turnvalue2;i++){
							HandlerAnalysis.keyEvent(31,0);								
						}
						HandlerAnalysis.keyEvent(31,1);
					}else if(carData[dataOff+ 3]<turnvalue2){
						for(int i=0;i<turnvalue2-carData[dataOff+ 3];i++){
							HandlerAnalysis.keyEvent(30,0);
						}
						HandlerAnalysis.keyEvent(30,1);
					}
					turnvalue2=carData[dataOff+ 3];
				}

				break;
			default:
				break;	
			}
		}
		break;

		case (byte) 0x73: {
			// Byte 2 and byte 3 pack one-bit and two-bit status fields, each shifted and masked
			// out here and sent under its own update code.
			int turnlight = (carData[dataOff+ 2 ] >> 6) & 1;
			int turnright = (carData[dataOff+ 2 ] >> 4) & 3;
			int distance = (carData[dataOff+ 2 ] >> 3) & 1;
			int fog_rear = (carData[dataOff+ 2 ] >> 2) & 1;
			int Lock = (carData[dataOff+ 3 ] >> 7) & 1;
			int UnLock = (carData[dataOff+ 3 ] >> 6) & 1;
			int boot = (carData[dataOff+ 3 ] >> 5) & 1;
			int ccd = (carData[dataOff+ 3 ] >> 4) & 1;
			int highbeam = (carData[dataOff+ 3 ] >> 2) & 3;
			int anticollision = (carData[dataOff+ 3 ] >> 0) & 3;

			HandlerCanbus.update(10, new int[] { turnlight });
			HandlerCanbus.update(12, new int[] { turnright });
			HandlerCanbus.update(13, new int[] { distance });
			HandlerCanbus.update(14, new int[] { fog_rear });
			HandlerCanbus.update(15, new int[] { Lock });
			HandlerCanbus.update(11, new int[] { UnLock });
			HandlerCanbus.update(16, new int[] { boot });
			HandlerCanbus.update(65, new int[] { ccd });
			HandlerCanbus.update(30, new int[] { highbeam });
			HandlerCanbus.update(29, new int[] { anticollision });
			
			// A nonzero persisted reversetemp property swaps which byte counts as the left and
			// which as the right seat.
			int LeftFrontSeat = carData[ dataOff+ 4 ] & 0xFF;
			int RightFrontSeat = carData[ dataOff+ 5 ] & 0xFF;
			if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
				LeftFrontSeat = carData[ dataOff+ 5 ] & 0xFF;
				RightFrontSeat = carData[ dataOff+ 4 ] & 0xFF;
			}
			// Raw 0, 0xFF and 1 are sent as the markers -1, -3 and -2; any other value is sent
			// unchanged.
			switch (LeftFrontSeat) {
				case 0x0:
					HandlerCanbus.update(27, new int[] { -1 });
					break;
				case 0xff:
					HandlerCanbus.update(27, new int[] { -3 });
					break;
				case 0x01:
					HandlerCanbus.update(27, new int[] { -2 });
					break;
				default:
					HandlerCanbus.update(27, new int[] { LeftFrontSeat });
					break;
			}
			switch (RightFrontSeat) {
				case 0x0:
					HandlerCanbus.update(28, new int[] {-1 });
					break;
				case 0xff:
					HandlerCanbus.update(28, new int[] { -3 });
					break;
				case 0x01:
					HandlerCanbus.update(28, new int[] { -2 });
					break;
				default:
					HandlerCanbus.update(28, new int[] { RightFrontSeat });
					break;
			}

			// Byte 6 holds three flags and a low nibble for mFront; byte 7 holds three flags and a
			// low nibble for mDual.
			int mFanSpeed = (carData[dataOff+ 6 ] >> 4) & 1;
			int mAuto = (carData[dataOff+ 6 ] >> 5) & 1;
			int mCycleInner = (carData[dataOff+ 6 ] >> 6) & 1;
			int mFront = carData[dataOff+ 6 ] & 0xF;
			int mForntWind = (carData[dataOff+ 7 ] >> 4) & 1;
			int mACMax = (carData[dataOff+ 7 ] >> 5) & 1;
			int mAC = (carData[dataOff+ 7 ] >> 6) & 1;
			int mDual = carData[dataOff+ 7 ] & 0xF;
			HandlerCanbus.update(18, new int[] { mFanSpeed });
			HandlerCanbus.update(19, new int[] { mAuto });
			HandlerCanbus.update(20, new int[] { mCycleInner });
			HandlerCanbus.update(21, new int[] { mFront });
			HandlerCanbus.update(22, new int[] { mForntWind });
			HandlerCanbus.update(23, new int[] { mACMax });
			HandlerCanbus.update(24, new int[] { mAC });
			HandlerCanbus.update(25, new int[] { mDual });
			
			// Bit 7 of byte 8 marks the temperature as valid; when it is clear, 0 is sent.
			// Otherwise the low 7 bits times 10 plus 600 are sent; for example 0x85 gives 5*10+600
			// = 650.
			if((carData[dataOff+8]&0x80)==0)
				HandlerMain.tempOut(0);
			else{
				int TempOut = (carData[dataOff+8]&0x7F); 
				TempOut = TempOut * 10 + 600;
				HandlerMain.tempOut(TempOut ); 
			}
			
			// Byte 9 bits 7 and 6 go to codes 1 and 2, swapped when sDriverOnRight is nonzero, so
			// the two codes follow the driver side.
			if(DataCanbus.sDriverOnRight==0){
				HandlerCanbus.update(1,new int[]{(carData[dataOff+9]>>7)&1});	
				HandlerCanbus.update(2,new int[]{(carData[dataOff+9]>>6)&1});
			}else{
				HandlerCanbus.update(1,new int[]{(carData[dataOff+9]>>6)&1});		
				HandlerCanbus.update(2,new int[]{(carData[dataOff+9]>>7)&1});
			}
			HandlerCanbus.update(3,new int[]{(carData[dataOff+9]>>5)&1});
			HandlerCanbus.update(4,new int[]{(carData[dataOff+9]>>4)&1});
			HandlerCanbus.update(5,new int[]{(carData[dataOff+9]>>3)&1});
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void in() {
		// Sets the feature flags that CANBUS_INFO exposes, then starts the per-second tick and the
		// ACC-on hook; out() undoes each of these.
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
		HandlerCanbus.addSecondTick(TypeWC1_Data.mCarDisNormal);
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(TypeWC1_Data.mCarDisNormal);
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		// Also stops the ACC-on countdown in case it is still running when this car is
		// deactivated.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int cmdCode, int moduleCode) throws RemoteException {
		// Out-of-range codes are ignored; otherwise the callback gets the current stored value at
		// once.
		if (cmdCode < 0 || cmdCode >= U_CNT_MAX) {
			return;
		}
		ModuleCallbackList.update(cb, cmdCode, new int[] { DataCanbus.DATA[cmdCode] });
	}
	
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			// Restarts the countdown at 5 and resets the knob baselines.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
			turnvalue=0;
			turnvalue2=0;
		}
	};
	// after ACC on, send the canbus id to the MCU on each tick until Recvflag counts down
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			// Starting from 5, the first four ticks decrement to 4, 3, 2 and 1 and write if ACC is
			// on. The fifth tick reaches 0, removes this tick and restores 5.
			Recvflag--;
			if(Recvflag>0	){
				if(DataMain.sAccOn == 1){
					// sCanbusId_H values 0x0E to 0x15 map to argument 1 to 8; any other value
					// writes nothing.
					switch(DataCanbus.sCanbusId_H){
					case 0x0E://0x0E
						ToolkitDev.writeMcu(227,2,0x24,1,21);
						break;
					case 0x0F://0x0F
						ToolkitDev.writeMcu(227,2,0x24,2,21);
						break;
					case 0x10://0x10
						ToolkitDev.writeMcu(227,2,0x24,3,21);
						break;
					case 0x11://0x11
						ToolkitDev.writeMcu(227,2,0x24,4,21);
						break;
					case 0x12://0x12
						ToolkitDev.writeMcu(227,2,0x24,5,21);
						break;
					case 0x13://0x13
						ToolkitDev.writeMcu(227,2,0x24,6,21);
						break;
					case 0x14://0x14
						ToolkitDev.writeMcu(227,2,0x24,7,21);
						break;
					case 0x15://0x15
						ToolkitDev.writeMcu(227,2,0x24,8,21);
						break;
					}
				}
			}else{
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};

}
