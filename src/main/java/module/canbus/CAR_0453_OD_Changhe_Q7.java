/*
 * Decodes frames from a vehicle CAN adapter by their first byte and turns steering-wheel keys,
 * door bits, climate state, radar readings, speed and version text into updates on HandlerCanbus,
 * HandlerMain and HandlerAnalysis. in() registers an ACC-on notifier and a once-per-second time
 * sender, and out() removes both, so the two calls must be paired. Each ACC-on event starts a
 * one-second tick that writes the ACC state to the MCU for a few ticks and then removes itself.
 * cmd() forwards app commands as MCU writes, and register() sends a new callback the value already
 * cached in DataCanbus.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0453_OD_Changhe_Q7  extends CanbusBase {
	/**
	 * Upper bound for register(), which accepts indexes 0 to 97 into DataCanbus.DATA.
	 */
	public static final int U_CNT_MAX = 98;
	int CanKey = 0;
	/**
	 * Row in KeyCanKeyTable of the key currently held. 255 means no key is held; a press sets it
	 * and a release reads it.
	 */
	int TemCanKey = 255;
	/**
	 * Each row is {key code from the frame, key code passed to HandlerAnalysis.keyEvent}; for
	 * example, frame code 5 is sent as 18. Codes that are not in the table are ignored.
	 */
	int[][] KeyCanKeyTable = new int[][]{
			{1,7},
			{2,8},
			{3,3},
			{4,4},
			{5,18},
			{6,26},
			{7,2},
			{8,0},
			{9,12},
			{10,5},
			{11,1},
			{12,24},
			{13,54},
			{14,68},
			{15,67},
			{16,6},
			{22,13}


	};
	@Override
	public void onHandle(byte[] data, int offset, int size) {
		// The first byte is the frame type and the payload starts at offset+2; every type without
		// a handler is accepted and dropped.
		switch( data[offset] ) {
		case 0x20:
			break;
		case 0x21:
			CarDataInfo(data,offset);
			break;
		case 0x22:
			break;
		case 0x23:
			CarNewAir(data,offset);
			break;
		case 0x24:
			CarDoor(data, offset);
			break;
		case 0x25:
			break;
		case 0x26:
			break;
		case 0x27:
			Radar(data, offset);
			break;
		case 0x28:
			radar(data, offset);
			break;
		case 0x29:
			break;
		case 0x2a:
			break;
		case 0x2b:
			break;
		case 0x2c:
			break;
		case 0x2d:
			break;
		case 0x2e:
			break;
		case 0x2f:
			break;
		case 0x30:
			break;
		case 0x31:
			break;
		case 0x32:
			break;
		case 0x33:
			break;
		case 0x34:
			break;
		case 0x35:
			break;
		case 0x36:
			break;
		case 0x37:
			break;
		case 0x38:
			break;
		case 0x39:
			break;

		case 0x3a:
			break;
		case 0x3b:
			break;
		case 0x3c:
			break;
		case 0x3d:
			break;
		case 0x3e:
			break;
		case 0x3f:
			break;
		case 0x40:
			break;
		case 0x41:
			break;
		case 0x42:
			break;
		case 0x43:
			break;
		case 0x7D:
			CarRadar(data, offset);
			break;
		case 0x7F:
			canbusver(data, offset, size);
			break;
		case (byte) 0xC0:
			break;
		default:
			break;
		}
	}

	/**
	 * Byte offset+2 holds the key code and offset+3 the state (1 for press, 0 for release). Trace:
	 * a press with code 9 matches row 8, sets TemCanKey to 8 and sends keyEvent(12, 0). A later
	 * release sends keyEvent(12, 1) whatever code it carries, because it uses the remembered row.
	 */
	private void CarDataInfo(byte[] data, int offset) {
		byte dataSignal1 =  data[offset+2];
		byte dataSignal2 =  data[offset+3];
		CanKey = dataSignal1&0xff;
		int i;
		for(i=0;i<KeyCanKeyTable.length;i++){
			if(CanKey == KeyCanKeyTable[i][0]) {
				if(CanKey != 0)
					TemCanKey = i;
				break;
			}
		}
		if ((dataSignal2&0xff) == 1) {
			// When nothing matched, i equals the table length, so an unknown code sends no press.
			if (i < KeyCanKeyTable.length) {
				HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
			}
		}else if ((dataSignal2&0xff) == 0){
			if(TemCanKey < KeyCanKeyTable.length && TemCanKey !=255) {
				HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
			}
			// Resetting the row means a repeated release frame sends nothing.
			TemCanKey = 255;
		}

	}private void CarDoor(byte[] data, int offset) {
		// Bits 7 and 6 are the front doors; their ids 1 and 2 are swapped when
		// DataCanbus.sDriverOnRight is nonzero. Bits 5, 4 and 3 go to ids 4, 3 and 5.
		byte dataSignal =  data[offset+2];

		if(DataCanbus.sDriverOnRight == 0) {
			HandlerCanbus.update(0x02, (dataSignal>>7)&1);
			HandlerCanbus.update(0x01, (dataSignal>>6)&1);
		}else {
			HandlerCanbus.update(0x02, (dataSignal>>6)&1);
			HandlerCanbus.update(0x01, (dataSignal>>7)&1);
		}

		HandlerCanbus.update(0x04, (dataSignal>>5)&1);
		HandlerCanbus.update(0x03, (dataSignal>>4)&1);
		HandlerCanbus.update(0x05, (dataSignal>>3)&1);
	}
	private void canbusver(byte[] data, int offset, int size) {
		// Takes size minus 2 bytes starting at offset+2, so size must count the two leading bytes.
		// The text is decoded with the platform default charset.
		String Assembly = new String(data, offset + 2, size - 2);
		HandlerCanbus.canbusVer(Assembly);
	}
	private void CarNewAir(byte[] data, int offset) {
		       /*AC*///1000 0000
		HandlerCanbus.update(10, (data[offset + 2] >> 7)&1);
		       /*LOOP*///0100 0000
		HandlerCanbus.update(11, (data[offset + 2] >> 6)&1);
		       /*AUTO*///0010 0000
		HandlerCanbus.update(12, (data[offset + 2] >> 5)&1);
		       /*SYNC*///0001 0000
		HandlerCanbus.update(13, (data[offset + 2] >> 4)&1);
		       /*REAR*///0000 1000
		HandlerCanbus.update(16, (data[offset + 2] >> 3)&1);
			/*风向*/
		// 18: up, 19: front, 20: down
		int upCheck = 0;
		int centerCheck = 0;
		int downCheck = 0;
		// Maps the airflow mode to the up/centre/down flags: 1 gives centre, 2 centre and down, 3
		// down, 4 up and down, 5 up. Any other value clears all three.
		switch(data[offset+3]){
			case 1:
				centerCheck = 1;
				break;
			case 2:
				centerCheck = 1;
				downCheck = 1;
				break;
			case 3:
				downCheck = 1;
				break;
			case 4:
				upCheck = 1;
				downCheck = 1;
				break;
			case 5:
				upCheck = 1;
				//Head
				break;
			default:
				break;
		}
		HandlerCanbus.update(18, upCheck);
		HandlerCanbus.update(19, centerCheck);
		HandlerCanbus.update(20, downCheck);
		/*Fan*/
		HandlerCanbus.update(21, data[offset + 4]&0xFF);
		// Byte 0x00 sends -2 and 0xFF sends -3. Values 1 to 28 become value*5+175, so 1 gives 180
		// and 28 gives 315. Anything else sends -1.
		switch (data[offset + 5]&0xFF) {
			case 0x00:
				HandlerCanbus.update(27, -2);
				break;
			case 0xFF:
				HandlerCanbus.update(27, -3);
				break;
			default:
				if (((data[offset + 5]&0xFF) >= 1) && ((data[offset + 5]&0xFF) <= 28)) {
					HandlerCanbus.update(27, ((data[offset + 5]&0xFF) * 5) + 175);
				} else {
					HandlerCanbus.update(27, -1);
				}
				break;
		}
	}

	private void CarRadar(byte[] data, int offset) {

		// Byte offset+2 selects a subtype: 0x08 passes two bytes to HandguijNew, 0x03 carries
		// speed, and other subtypes are ignored.
		switch(data[offset+2]&0xFF){
			case 0x08:

				byte Mdata = data[offset + 3];
				byte Ddata = data[offset + 4];

				HandlerCanbus.HandguijNew(Mdata,Ddata,true,0x21C);
			break;
			case 0x03:
				// Little-endian 16-bit value, low byte at offset+3. For example, 0x10 then 0x27
				// gives 10000, and 10000/100 is 100; the integer division truncates.
				int value = (((data[offset + 4] << 8) & 0xff00)
						| (data[offset + 3] & 0xff));
				value /= 100;
				// Speed
				HandlerCanbus.update(0x407, value);
				// Also pushes the speed to the MCLS callbacks under id 1049 as {1, value}.
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, value},null,null);
				break;
		}
	}

	private void Radar(byte[] data, int offset) {
		   // Each raw rear-sensor byte is converted by CarGetRadarDistance before it reaches
		   // HandlerMain.
		   HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xFF));
		   HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xFF));
		   HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xFF));
		   HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xFF));

	}
/////0x28////////////
private void radar(byte[] data, int offset) {
	// If all four front readings are zero, radar(0) is sent.
	boolean b = ((data[offset + 2] & 0xff) != 0x00)
			|| ((data[offset + 3] & 0xff) != 0x00)
			|| ((data[offset + 4] & 0xff) != 0x00)
			|| ((data[offset + 5] & 0xff) != 0x00);
	int fl = data[offset + 2]&0xFF;
	int fml = data[offset + 3]&0xFF;
	int fmr = data[offset + 4]&0xFF;
	int fr = data[offset + 5]&0xFF;
	if(!b){
		HandlerMain.radar(0);
	}else{
		// radar(1) is sent, radarnum set to 4 and the radar tick added only when a reading differs
		// from the previous frame and DataMain.sHostBackcar is 0. The previous readings live in
		// static Type1Xp1Data fields that other code using that class can also see.
		if(Type1Xp1Data.RadarFl != fl || Type1Xp1Data.RadarFml != fml || Type1Xp1Data.RadarFmr != fmr || Type1Xp1Data.RadarFr != fr) {
			if (DataMain.sHostBackcar == 0) {
				HandlerMain.radar(1);
				Type1Xp1Data.radarnum = 4;
				HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
			}
		}
	}
	// Stored after the comparison, and also when all readings are zero, so the next frame is
	// compared against this one.
	Type1Xp1Data.RadarFl =fl;
	Type1Xp1Data.RadarFml =fml;
	Type1Xp1Data.RadarFmr =fmr;
	Type1Xp1Data.RadarFr =fr;

	HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xFF));
	HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xFF));
	HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xFF));
	HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xFF));

}

	/**
	 * Counts Recvflag down on each tick. From 5, the state is written on the four ticks that reach
	 * 4 to 1; the tick that reaches 0 removes this runnable and sets the counter back to 5.
	 */
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			Recvflag --;
			if(Recvflag > 0){
				ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
			}else{
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};
	int Recvflag = 0;
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			// Runs on each ACC-on event. It arms the countdown, and an event during a countdown
			// restarts it at 5.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};

	// 主动发送时间
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			// Builds a 6-byte time frame. The year is sent as year minus 2020, the month is
			// shifted from Time's 0-based month to 1-based, and the last byte is 0 for 24-hour and
			// 1 for 12-hour format.
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			byte timeFormat = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1);
			ToolkitDev.writeMcu(0xE3, 0x84, 6, time.year-2020, time.month+1, time.monthDay, time.hour, time.minute, timeFormat);
		}
	};
	
	@Override
	public void out() {
		// Removes exactly what in() added, and also stops any countdown that is still running.
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mSendTime);
	}
	
	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 0x01);
		HandlerCanbus.addSecondTick(mSendTime);
		
		// Capability flags read elsewhere to decide which features to show for this car.
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		// 门状态
		CANBUS_INFO.mExistDoor = 1;
		// 空调信息
		CANBUS_INFO.mExistAir = 1;
		// 外部温度
		CANBUS_INFO.mExistTempOut = 0;
		//空调控制
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistCarUI = 0;
	}
	
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		// what 0 needs at least 2 ints and what 1 at least 5, otherwise indexing throws. Other
		// values send nothing.
		switch( what ) {
		case 0:
			ToolkitDev.writeMcu(0xE3, 0x90, 2, ints[0], ints[1]);
			break;
		case 1:
			ToolkitDev.writeMcu(0xE3, 0xC7, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		return null;
	}
	
	@Override
	public void register(IModuleCallback callback, int what, int arg1)
			throws RemoteException {
		// Indexes outside 0 to U_CNT_MAX-1 are ignored, so no callback is sent for them.
		if( what >= 0 && what < U_CNT_MAX  ) {
			ModuleCallbackList.update( callback, what, new int[]{DataCanbus.DATA[what]});
		}
	}

}
