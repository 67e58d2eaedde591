/*
 * Decodes bus frames for a second profile and sends settings and the clock back out. parseFrame
 * picks the handling by the first byte. Key frames map through codeTable to command press and
 * release calls, and frames 0x22 and 0x23 update CarInfo and the zone fields shared in
 * ControlState. Other frames become numbered parameters. sendValues turns two-value settings into
 * outgoing packets, and timeSyncTask sends the device's date, time and 12/24-hour format.
 */
package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import bus.BusBuffer;
import bus.CanResult;
import comm.CanSender;
import control.Commands;
import control.ControlState;
import state.CarInfo;
import state.SystemState;
import state.Workers;
import util.Callbacks;

public class CanbusSettingsHandler5 extends BaseModule{
	// bus key code -> command sent for that key
	public int[][] codeTable = new int[][]{
		{1, 7},
		{2, 8},
		{3, 4},
		{4, 3},
		{5, 18},
		{6, 12},
		{7, 2},
		{8, 13},
		{9, 6},
		{10, 9},
		{11, 29}
	};
	/**
	 * Key code byte of the latest 0x20 frame.
	 */
	public int lastCode = 0;
	/**
	 * Matched row for the held key, or 255 after a release, as in the 0x20 case.
	 */
	public int lastIndex = 0;
	@Override
	public void onInit(){
		this.settings.packages = new String[] { "com.valdetra.canbus" };
		this.settings.type=0x01;
		this.settings.visible=0x01;
		this.settings.autoStart=0x01;
		this.settings.timeout=0;
		this.settings.extra=0;
		this.settings.flag=0;
		this.settings.delay=0;
		Workers.sender.register(ControlState.repeatStartTask, 1);
		// Queued after registration; onRelease removes it from the same queue.
		CanbusTools.addToQueueJ(timeSyncTask);
	}
	
	// sends the current date, time and 12/24h format to the bus
	public Runnable timeSyncTask = new Runnable(){
		@Override
		public void run() {
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			byte hourFormat = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
			// The year is sent as an offset from 2000, cast to a byte. Time.month counts from 0,
			// so 1 is added to get 1 to 12.
			byte year = (byte) (time.year - 2000);
			byte month = (byte) (time.month + 1);
			byte day = (byte) (time.monthDay);
			// The 0x07 equals the number of value bytes that follow.
			CanSender.sendPacket(0xE3, 0x98, 0x07, hourFormat, (byte) time.hour, (byte) time.minute, (byte) time.second, year, month, day);
		}
	};
	
	@Override
	public void sendValues(int type, int[] cmd, float[] unused, String[] unusedB){
		// Both types need cmd to hold at least two values; any other type sends nothing.
		switch(type) {
			case 0:
				CanSender.sendPacket(0xE3, 0xC6, 2, cmd[0],cmd[1]);
				break;
			case 1:
				CanSender.sendPacket(0xE3, 0x90, 2, cmd[0],cmd[1]);
				break;
		}
	}
	
	@Override
	public void parseFrame(byte[] buffer, int offsetStart, int length){
		switch(buffer[offsetStart]){
			case 0x35:
				int[] val = new int[1];
				val[0] = (buffer[offsetStart + 2]>>7)&0x01;
				CanbusTools.sendParam(98, val);
				CanbusTools.sendParam(99, (buffer[offsetStart + 2]>>6)&0x01);
			break;
			case 0x30:
				CanbusTools.setDisplayName(new String(buffer, offsetStart+2,length -2));
			break;
			case 0x26:
				// The two bytes are passed as signed values, without masking.
				CanbusTools.sendSteerAngleSigned16(buffer[offsetStart + 3], buffer[offsetStart + 4], false, 540);
			break;
			case 0x24:
				int positionL = buffer[offsetStart + 2]&0xFF;
				// reverseFlag swaps bits 0 and 1 between parameters 1 and 2; bits 2 to 5 go to
				// parameters 3, 4, 5 and 0.
				if (CanbusData.reverseFlag == 0) {
					CanbusTools.sendParam(2, (positionL>>1)&0x01);
					CanbusTools.sendParam(1, (positionL)&0x01);
				} else {
					CanbusTools.sendParam(2, (positionL)&0x01);
					CanbusTools.sendParam(1, (positionL>>1)&0x01);
				}
				CanbusTools.sendParam(4, (positionL>>3)&0x01);
				CanbusTools.sendParam(3, (positionL>>2)&0x01 );
				CanbusTools.sendParam(5, (positionL>>4)&0x01);
				CanbusTools.sendParam(0, (positionL>>5)&0x01);
			break;
			case 0x23:
				int zoneA = buffer[offsetStart + 2]&0xFF;
				int zoneB = buffer[offsetStart + 3]&0xFF;
				int zoneC = buffer[offsetStart + 4]&0xFF;
				int zoneD = buffer[offsetStart + 5]&0xFF;
				// All four zero turns the mode off. Otherwise any change from the stored values
				// turns it on and schedules the countdown task with mode 4, but only while
				// SystemState.busy is 0. A frame equal to the last one does nothing.
				if(zoneA==0&&zoneB==0&&zoneC==0&&zoneD==0){
					CarInfo.setAcMode(0);
				}else if(ControlState.lastZoneA != zoneA || ControlState.lastZoneB != zoneB || ControlState.lastZoneC != zoneC || ControlState.lastZoneD != zoneD){
					if(SystemState.busy==0){
						CarInfo.setAcMode(1);
						ControlState.countdownMode=0x04;
						Commands.scheduleTask(ControlState.countdownTask);
					}
				}
				// Stored on every frame, including the all-zero and busy cases, so one change
				// triggers the countdown only once.
				ControlState.lastZoneA=zoneA;
				ControlState.lastZoneB=zoneB;
				ControlState.lastZoneC=zoneC;
				ControlState.lastZoneD=zoneD;
				// Each raw byte goes through ControlState.encodeIndex before reaching CarInfo.
				CarInfo.setZoneA(ControlState.encodeIndex(zoneA));
				CarInfo.setZoneB(ControlState.encodeIndex(zoneB));
				CarInfo.setZoneC(ControlState.encodeIndex(zoneC));
				CarInfo.setZoneD(ControlState.encodeIndex(zoneD));
			break;
			case 0x22:
				CarInfo.setFanSpeed(ControlState.encodeIndex(buffer[offsetStart + 2] & 0xFF));
				CarInfo.setAirFlowMode(ControlState.encodeIndex(buffer[offsetStart + 3] & 0xFF));
				CarInfo.setRearFan(ControlState.encodeIndex(buffer[offsetStart + 4] & 0xFF));
				CarInfo.setFrontFan(ControlState.encodeIndex(buffer[offsetStart + 5] & 0xFF));
			break;
			case 0x20:
				lastCode = (buffer[offsetStart + 2] & 0xFF);
				int i;
				// Same lookup as the first profile: i ends at the matching row or at
				// codeTable.length. Example: a press of code 3 sends command 4 with 0, and a later
				// release with code 0 sends 4 with 1.
				for (i = 0; i < codeTable.length; i++) {
					if (lastCode == codeTable[i][0]) {
						if (lastCode != 0) {
							lastIndex = i;
						}
						break;
					}
				}
				int status = buffer[offsetStart + 3] & 0xFF;
				if (status == 0x01) {
					if (i < codeTable.length) {
						Commands.sendCommand(codeTable[i][1], 0);
					}
				} else if (status == 0x00) {
					// 255 marks that no key is held
					if (lastIndex < codeTable.length && lastIndex != 255) {
						Commands.sendCommand(codeTable[lastIndex][1], 1);
					}
					lastIndex = 255;
				}
				break;
			case 0x21:
				// Reuses the variable declared in the 0x35 case; a fresh array is assigned here.
				val = new int[1];
				val[0] = (buffer[offsetStart + 2]>>7)&0x01;
				CanbusTools.sendParam(10, val);
				CanbusTools.sendParam(11, (buffer[offsetStart + 2]>>6) & 0x01);
				CanbusTools.sendParam(12, (buffer[offsetStart + 2]>>5) & 0x01);
				CanbusTools.sendParam(13, (buffer[offsetStart + 2]>>4) & 0x01);
				CanbusTools.sendParam(16, (buffer[offsetStart + 2]>>3) & 0x01);
				CanbusTools.sendParam(15, (buffer[offsetStart + 2]>>1) & 0x01);
				int[] val2 = new int[1];
				val2[0] = (buffer[offsetStart + 3]>>7) & 0x01;
				CanbusTools.sendParam(18, val2);
				CanbusTools.sendParam(19, (buffer[offsetStart + 3]>>6) & 0x01);
				CanbusTools.sendParam(20, (buffer[offsetStart + 3]>>5) & 0x01);
				CanbusTools.sendParam(21, (buffer[offsetStart + 3]>>0) & 0x0F);
				// Byte 4 values 0 and 31 are sent as -2 and -3; any other value is sent as is.
				switch (buffer[offsetStart + 4] & 0xFF) {
					case 0:
						CanbusTools.sendParam(27, -2);
						break;
					case 31:
						CanbusTools.sendParam(27, -3);
						break;
					default:
						CanbusTools.sendParam(27, buffer[offsetStart + 4] & 0xFF);
				}
				if ((buffer[offsetStart + 5] & 0xFF) == 0 || (buffer[offsetStart + 5] & 0xFF) == 0xFF){
					CarInfo.setTempDefault(0);
				} else {
					// Example: byte 5 = 20 gives 600 + 200 = 800. When byte 6 is 0x0F, bit 28 is
					// also set, giving 800 | 0x10000000. Bytes 0 and 0xFF set the default instead.
					int temp = 600 + (buffer[offsetStart + 5] & 0xFF) * 10;
					if ((buffer[offsetStart + 6] & 0xFF) == 0xF) {
						temp = (temp | 0x10000000) & ~0x0;
					}
					CarInfo.setTempInt(temp);
				}
			break;
		}
	}

	@Override
	public void onRelease(){
		Workers.sender.unregister(ControlState.repeatStartTask);
		Commands.removeTask(ControlState.repeatTask);
		// Removes timeSyncTask as well as the repeat tasks set up in onInit.
		CanbusTools.removeFromQueueJ(timeSyncTask);
	}
	@Override
	public void registerCallbackWithMask(BusBuffer param, int index, int mask){
		// Only slots 0 to 99 are replayed; other indexes and the mask are ignored.
		if (index >= 0 && index < 100) {
			Callbacks.sendInts(param, index, CanbusData.slotValues[index]);
		}
	}
	@Override
	public CanResult queryState(int index, int[] function, float[] parameter, String[] unknown){
		// Returns null for every query.
		return null;
	}
}
