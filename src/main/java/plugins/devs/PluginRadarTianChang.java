/*
 * Drives a serial parking radar and relays its state to the rest of the system. Outgoing commands
 * are framed by sendCommand, and incoming frames are parsed by Pack and dispatched by command byte
 * in onHandle, which feeds distances to HandlerMain and settings, pairing and version to
 * HandlerTpms. handleCmd takes requests for the three module ids, and register replays current
 * values to a new callback. A firmware upgrade sends a 0x78 request and, on the radar's 0xAA
 * reply, hands the serial link to Xmodem. While xmodem is non-null, sendCommand drops every frame
 * and raw bytes go to Xmodem instead.
 */
package plugins.devs;

import android.util.Log;

import com.valdetra.ipc.IModuleCallback;

import java.io.File;
import java.util.Arrays;

import module.canbus.HandlerCanbus;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.sound.HandlerSound;
import module.tpms.HandlerTpms;

import util.EventUtil;
import util.ModuleCallbackList;
import util.Print;
import util.Utils;
import util.Xmodem;

/**
 * Serial parking radar: settings, pairing and firmware upgrade over Xmodem.
 */
public class PluginRadarTianChang extends BaseDevice<PluginRadarTianChang.Pack> {
    
	/**
	 * These ids select the request type in handleCmd and register, and tag each HandlerTpms
	 * update.
	 */
	public static final int RADAR_TC_SETTING = 0;
	public static final int RADAR_TC_INFO = 1;
	public static final int RADAR_UPGRADE = 2;
	
	final boolean DEBUG = true;
	
	int deviceID =  0;   //雷达ID
	int volMode = 0;
	int voiceEnable = 0;
	int voicePlay = 0;
	int distanceBroadcast = 0;
	int distanceThreshold = 0;
	int speedThreshold = 20;        //车速阈值
	/**
	 * Stays -1 until any 0x82 reply arrives; handleCmd only sends a pairing request while it is
	 * negative.
	 */
	int pairedState =  -1;
	int version = 0;   //版本
	boolean  toSet = true;
	/**
	 * Last settings bitfield seen or sent, laid out as bits 0-1 volMode, bit 2 voiceEnable, bit 3
	 * voicePlay, bit 4 distanceBroadcast and bits 5-6 distanceThreshold.
	 */
	int settingParam = 0; //设置参数
	boolean isSounding = false;
	
	String upgradeFile = null;
	Xmodem xmodem = null;
	
	/**
	 * Xmodem writes through this pipe as int bytes on the serial port. read returns null because
	 * incoming bytes are pushed into xmodem by onRawData.
	 */
	final Xmodem.IPipe mPipe = new Xmodem.IPipe() {
		@Override
		public int write(byte... data) {
			if(serial != null){
				serial.write(Utils.bytes2Ints(data));
				return 1;
			}
			return -1;
		}
		@Override
		public byte[] read() { return null; }
	};
	
	/**
	 * Forwards upgrade progress, replacing it with -2 when error is set.
	 */
	final Xmodem.OnSendProgressListener listener = new Xmodem.OnSendProgressListener(){
		@Override
		public void onProgressChanged(int progress, boolean error) {
			Log.e("Device","onProgressChanged  progress: "+progress+" error: "+error);
			HandlerTpms.updates(RADAR_UPGRADE, new int[]{
				error ? -2 : progress
			});
		}
	};
	
	final Runnable updateSettings = new Runnable() {
		public void run() { updatSetting(); }
	};
	
	final Runnable accOn = new Runnable() {
		// Holds the last ACC value seen, so only a change to 1 acts; the initial -1 lets the first
		// notification with ACC on count. On that edge the next received frame triggers the init
		// burst, and a 0x82 query (130) goes out after 300 ms.
		int state = -1;
		public void run(){
			if(DataMain.sAccOn == 1 && state != DataMain.sAccOn){
				toSet = true;
				if(H != null){
					H.postDelayed(new Runnable() {
						@Override
						public void run() {
							sendCommand(130, 0x10);
						}
					}, 300);
				}
			}
			state = DataMain.sAccOn;
		}
	};
	
	final Runnable speedChanged = new Runnable() {
		// Forwards each GPS speed change to the radar as command 133 (0x85).
		public void run() {
			sendCommand(133, 0, DataMain.sGpsSpeed);
		}
	};
	
	final Runnable clearFrontStates = new Runnable() {
		// Raw 255 maps to level MAX, so these reset one side's four sensors to the farthest level.
		public void run() {
			handleRadar(16 , 255);
			handleRadar(15 , 255);
			handleRadar(17 , 255);
			handleRadar(14 , 255);
		}
	};
	
	final Runnable clearRearStates = new Runnable() {
		public void run() {
			handleRadar(19 , 255);
			handleRadar(20 , 255);
			handleRadar(18 , 255);
			handleRadar(21, 255);
		}
	};
	
	final Runnable ack = new Runnable() {
		// Reschedules in onHandle make this a heartbeat that answers each 0x11 half a second
		// later, and only while ACC is on.
		public void run() {
			if(DataMain.sAccOn == 1) {
				sendCommand(0x11);
			}
		}
	};
	
	public PluginRadarTianChang(int receicerId , int cmdid) {
		super(receicerId, cmdid);
		pack = new Pack();
		pack.ready();
		initHandler();
		Log.e("Device","============== DataMain.sAccOn: "+DataMain.sAccOn);
		EventMain.NE_ACC_ON.addNotify(accOn, 1);
		EventUtil.NE_GPS_SPEED.addNotify(speedChanged, 1);
	}
	
	@Override
	public void setSerial(SerialPlugin serial) {
		super.setSerial(serial);
	}
	
	@Override
	protected void onRawData(byte[] data) {
		// During an upgrade every raw byte is handed to Xmodem.
		if(xmodem != null) {
			xmodem.onReceive(data);
		}
	}
	
	@Override
	public void onHandle(int[] ds) {
		final int cmd = ds[0] & 0xFF;
		if(cmd != 0x81) {
			Log.e("Device" , "=====>  PluginRadarTianChang onHandle:" + Print.hex(ds, 0 , ds.length) + " toSet: " + toSet);
		}
		// On the first frame after construction or an ACC-on edge, and not during an upgrade, the
		// radar is queried for version, pairing, settings and speed threshold. The sleeps block
		// the caller for about 150 ms. toSet is cleared even when H is null.
		if(xmodem == null && toSet) {
			if(H != null){
				sendCommand(0x11);
				Utils.sleep(50);
				sendCommand(0x82, 0x10);
				Utils.sleep(50);
				sendCommand(0x83, 0x10);
				Utils.sleep(50);
				sendCommand(0x84, 0x10);
			}
			toSet = false;
		}
		// Frames with no payload stop here, after the init burst has had its chance to run.
		final boolean effect = pack.len > 0;
		if(!effect) { return; }
		switch (cmd) {
		case 0x11:
			if(H != null) {
				H.removeCallbacks(ack);
				H.postDelayed(ack, 500);
			}
			// The version byte is reported as setting item 6, only when it changes.
			if(Utils.checkIndex(ds, 1) && ds[1] != version) {
				version = ds[1];
				HandlerTpms.updates(RADAR_TC_SETTING, new int[]{6, version});
			}
			break;
		case 0x81:
			if(Utils.checkIndex(ds, 8)) {
				RadarState state = handleState(ds[8]); 
				// Bytes 1-3 form a 24-bit id. Bytes 4-7 are four sensor distances, mapped to ids
				// 16,15,17,14 for the front or 19,20,18,21 for the rear.
				deviceID = Utils.make24Int(ds[1], ds[2], ds[3]);
				boolean left2Right = Utils.getPropForBoolean("persist.tzy.radar.left2right", false);
				if(!left2Right) {
					handleRadar(state.isFornt ? 16 : 19, ds[4]);
					handleRadar(state.isFornt ? 15 : 20, ds[5]);
					handleRadar(state.isFornt ? 17 : 18, ds[6]);
					handleRadar(state.isFornt ? 14 : 21, ds[7]);
				}else{
					handleRadar(state.isFornt ? 16 : 19, ds[5]);
					handleRadar(state.isFornt ? 15 : 20, ds[4]);
					handleRadar(state.isFornt ? 17 : 18, ds[7]);
					handleRadar(state.isFornt ? 14 : 21, ds[6]);
				}
				// The smallest raw distance of the four, unmapped, is sent with a front flag (1
				// front, 0 rear).
				int min = Math.min(Math.min(ds[4], ds[5]) , Math.min(ds[6], ds[7]));
				HandlerTpms.updates(RADAR_TC_INFO, new int[] { 0 , min, state.isFornt ? 1 : 0 });
				// Each frame pushes that side's clear back by 3 s, so a side that stops reporting
				// falls back to MAX.
				if(H != null && DataMain.sAccOn == 1) {
					if(state.isFornt) {
						H.removeCallbacks(clearFrontStates);
						H.postDelayed(clearFrontStates, 3000);
					}else {
						H.removeCallbacks(clearRearStates);
						H.postDelayed(clearRearStates, 3000);
					}
				}
			}
			break;
		case 0x82:
			// Every pairing reply sets pairedState to 0. Result codes map as 0x00 to 0, 0xFF to
			// -2, 0xA0 to -1, and 0xA1 or 0xAA to 1.
			switch(ds[1]) {
			 case 0x00:
				 pairedState = 0;
				 HandlerTpms.updates(RADAR_TC_INFO, new int[] { 1, 0 });
				 break;
			 case 0xFF:
				 pairedState = 0;
				 HandlerTpms.updates(RADAR_TC_INFO, new int[] { 1, -2 });
				 break;
			 case 0xA0:
				 pairedState = 0;
				 HandlerTpms.updates(RADAR_TC_INFO, new int[] { 1, -1 });
				 break;
			 case 0xA1:
				 pairedState = 0;
				 HandlerTpms.updates(RADAR_TC_INFO, new int[] { 1, 1 });
				 break;
			 case 0xAA:
				 pairedState = 0;
				 HandlerTpms.updates(RADAR_TC_INFO, new int[] { 1, 1 });
				 break;
			 default:
				 break;
			}
			break;
		case 0x83:
			switch(ds[1]) {
			 // 0xAA makes the radar be asked again with 0x83 0x10. 0xA0 carries the settings
			 // bitfield in ds[2].
			 case 0xAA:
				 sendCommand(0x83, 0x10);
				 break;
			 case 0xA0:
				 int param = ds[2] & 0xFF;
				 if(param != settingParam) {
					 settingParam = param;
					 int value = settingParam & 0x03;
					 if(value != volMode) {
						 volMode = value;
						 HandlerTpms.updates(RADAR_TC_SETTING, new int[] { 0, value });
					 }
					 // The flag bits are reported inverted: the UI sees 1 when the bit is 0.
					 // Example: 0x25 gives volMode 1, voiceEnable 1 (UI 0), voicePlay 0 (UI 1),
					 // distanceBroadcast 0 (UI 1) and distanceThreshold (0x25>>5)&3 = 1.
					 value = ((settingParam >> 2) & 0x01);
					 if(value != voiceEnable) {
						 voiceEnable = value;
						 HandlerTpms.updates(RADAR_TC_SETTING, new int[] { 1, voiceEnable == 0 ? 1 : 0 });
					 }
					 value = (settingParam >> 3) & 0x01;
					 if(value != voicePlay) {
						 voicePlay = value;
						 HandlerTpms.updates(RADAR_TC_SETTING, new int[] { 2, voicePlay == 0 ? 1 : 0 });
					 }
					 value = (settingParam >> 4) & 0x01;
					 if(value != distanceBroadcast) {
						 distanceBroadcast = value;
						 HandlerTpms.updates(RADAR_TC_SETTING, new int[] { 3, distanceBroadcast == 0 ? 1 : 0 });
					 }
					 value = (settingParam >> 5) & 0x03;
					 if(value != distanceThreshold) {
						 distanceThreshold = value;
						 HandlerTpms.updates(RADAR_TC_SETTING, new int[] { 4, distanceThreshold});
					 }
				}
				 break;
			}
			break;
		case 0x84:
			switch(ds[1]) {
			// Handled the same way as 0x83, with ds[2] carrying the speed threshold reported as
			// item 5.
			case 0xAA:
				sendCommand(0x84, 0x10);
				break;
			case 0xA0:
				int value = ds[2] & 0xFF;
				if(value != speedThreshold) {
					speedThreshold = value;
					 HandlerTpms.updates(RADAR_TC_SETTING, new int[] { 5, speedThreshold});
				}
				break;
			}
			break;
		case 0x78:
			switch (ds[1]) {
			case 0xAA:
				// The radar has accepted the upgrade request. From this point sendCommand is muted
				// and the file goes out after 600 ms on the handler thread.
				if(xmodem == null && !Utils.isEmptyStr(upgradeFile)) {
					xmodem = new Xmodem();
					xmodem.setPipeAdapter(mPipe);
					if(H != null){
						H.postDelayed(new Runnable() {
							public void run() {
								if(xmodem != null) {
									xmodem.setOnSendProgressListener(listener);
									xmodem.sendFileSync(upgradeFile);
								}
							}
						}, 600);
					}
				}
				break;
			// 0x01 and 0xFF both end the upgrade. 0x01 re-arms the init burst and re-queries
			// pairing after 600 ms. 0xFF reports -2 through the progress listener.
			case 0x01: 
			case 0xFF:
				if(xmodem != null) {
					xmodem = null;
					upgradeFile = null;
				}
				if(ds[1] == 0x01) {
					toSet = true;
					if(H != null) {
						H.postDelayed(new Runnable() {
							@Override
							public void run() {
								sendCommand(0x82, 0x10);
							}
						}, 600);
					}
				}else {
					if(listener != null) {
						listener.onProgressChanged(-2, true);
					}
				}
				break;
			}
			break;
		}
	}			
	
	@Override
	public boolean handleCmd(int cmdCode, final int[] ints, float[] flts, String[] strs) {
	   Log.e("Device","==============  PluginRadarTianChang handleCmd cmdCode: " + cmdCode+ "  ints :  "+Arrays.toString(ints)+"  strs: "+Arrays.toString(strs));
	   // For RADAR_TC_SETTING, ints[0] selects the item and ints[1] holds the UI value. A changed
	   // value is echoed to HandlerTpms and written back through opSetting's debounce.
	   switch(cmdCode) {
		   case RADAR_TC_SETTING:
			   if(!Utils.checkIndex(ints, 1)) { break; }
			   switch (ints[0]) {
				   case 0: {
					    // Out-of-range levels fall back to 0, so the field stays within two bits.
					    int value = ints[1] >=0 && ints[1] <= 2 ? ints[1] : 0;
					    if(value != volMode) {
					    	volMode = value;
					    	HandlerTpms.updates(RADAR_TC_SETTING, new int[]{0 , value});
					    	opSetting();
					    }
				   	}
				   	break;
				   case 1: {
					   // A UI value of 1 is stored as 0, matching the inverted bit in the settings
					   // frame.
					   int value = ints[1] == 1 ? 0 : 1;
					   if(value != voiceEnable) {
					   	  voiceEnable = value;
					   	  HandlerTpms.updates(RADAR_TC_SETTING, new int[] { 1, voiceEnable == 0 ? 1 : 0 });
					   	  opSetting();
					   }
				   	}
				   	break;
				   case 2: {
					   int value = ints[1] == 1 ? 0 : 1;
					   if(value != voicePlay) {
					      voicePlay = value;
					      HandlerTpms.updates(RADAR_TC_SETTING, new int[] { 2, voicePlay == 0 ? 1 : 0 });
					      opSetting();
					   }
				 	}
				 	break;
				   case 3: {
					   int value = ints[1] == 1 ? 0 : 1;
					   if(value != distanceBroadcast) {
						   distanceBroadcast = value;
						   HandlerTpms.updates(RADAR_TC_SETTING, new int[] { 3, distanceBroadcast == 0 ? 1 : 0 });
						   opSetting();
					   }
				   	}
					 break;
				   case 4: {
					   int value = ints[1] >=0 && ints[1] <= 2 ? ints[1] : 0;
					   if(value != distanceThreshold) {
						   distanceThreshold = value;
						   HandlerTpms.updates(RADAR_TC_SETTING, new int[] { 4, distanceThreshold});
						   opSetting();
					   }
				 	}
					 break;
				   case 5: {
					   int value = ints[1] >=0 ? ints[1] : 0;
					   if(value != speedThreshold) {
						   speedThreshold = value;
						   HandlerTpms.updates(RADAR_TC_SETTING, new int[] { 5, speedThreshold});
						   // The threshold is also sent directly as 0x84, because it is not part
						   // of the bitfield that opSetting writes.
						   sendCommand(0x84, 0 , speedThreshold);
						   opSetting();
					   }
				   	}
					 break;
				   default:
					break;
			   }
			   // RADAR_TC_SETTING with a valid array returns here without calling super.
			   return true;
		   case RADAR_TC_INFO:
			   if(Utils.checkIndex(ints, 0) && ints[0] == 1) {
				   if(pairedState < 0) {
					   sendCommand(0x82, 0);
				   }
			   }
			  break;
		   case RADAR_UPGRADE:
			   if(!Utils.checkIndex(strs, 0)) { break; }
			   String path = strs[0];
			   File upgradeFl = new File(path);
			   // A missing or non-regular file is reported as -1 and nothing is sent.
			   if(!upgradeFl.exists() || !upgradeFl.isFile()) {
				   HandlerTpms.updates(RADAR_UPGRADE, new int[] { -1 });
				   break;
			   }
			   upgradeFile = path;
			   // Only records the path and asks the radar to enter upgrade mode. Xmodem starts
			   // when the 0x78 0xAA reply arrives.
			   sendCommand(0x78, 0 , 0xA5, 0x5A, 0x19, 0x88); 
			   break;
	   }
	   return super.handleCmd(cmdCode, ints, flts, strs);
	}
	
	@Override
	public boolean register(IModuleCallback cb, int module , int update) {
		boolean rst = false;
		switch (module) {
			case RADAR_TC_SETTING:
				// Replays all seven setting items, with flags inverted as in onHandle, and marks
				// the module handled.
				ModuleCallbackList.update(cb, module, new int[] { 0, volMode});
				ModuleCallbackList.update(cb, module, new int[] { 1, voiceEnable == 0 ? 1 : 0 } );
				ModuleCallbackList.update(cb, module, new int[] { 2, voicePlay == 0 ? 1 : 0  });
				ModuleCallbackList.update(cb, module, new int[] { 3, distanceBroadcast == 0 ? 1 : 0 });
				ModuleCallbackList.update(cb, module, new int[] { 4, distanceThreshold });
				ModuleCallbackList.update(cb, module, new int[] { 5, speedThreshold });
				ModuleCallbackList.update(cb, module, new int[] { 6, version });
				rst = true;
				break;
			case RADAR_TC_INFO:
				// rst stays false here, so super.register still runs after the pairing state is
				// replayed.
				ModuleCallbackList.update(cb, module, new int[] { 1, pairedState });
				break;
		}
		if(!rst) {
			rst = super.register(cb, module , update);
		}
		return rst;
	}
	
	private void handleRadar(int what , int value) {
		int raw = value & 0xFF;
		final int MAX = 10;
		int result = MAX;
		// Raw 0-249 is scaled to 0-10 and rounded: 125 gives 5.0+0.5, so 5, and 249 gives 10.46,
		// so 10. Every other raw value, including 250-252, stays MAX.
		if(raw >= 0 && raw <= 249){
			result = (int)(( (raw * MAX ) / 250f) + 0.5f);
		}else if(raw == 253) {
			result = MAX;
		}else if(raw == 254) {
			result = MAX;
		}else if(raw == 255) {
			result = MAX;    
		}
		if(result >= 0) {
			// With the reversing radar disabled and no 360 view, MAX is published whatever was
			// measured.
			if(DataMain.sBackcarRadarEnable == 0 && !HandlerCanbus.has360()) {
				HandlerMain.update(what, new int[] {MAX});
				EventMain.NE_RADAR.onNotify(new int[] {what, MAX});
			}else {
				HandlerMain.update(what, new int[] {result});
				EventMain.NE_RADAR.onNotify(new int[]{what, result});
			}
	  }
	}
	
	private RadarState handleState(int value) {
		// For a byte-sized value this is bit 7, the sounding flag. Bit 4 marks a front frame, and
		// the low three bits give MAX for 1, 2 and 5 and -1 otherwise.
		int high = ((value >> 7) & 0xFF);
		boolean isSound = high == 1;
		int result = -1;
		final int MAX = 10;
		boolean isFornt = (value & 0x10) != 0;
		int temp = value & 0x07;
		switch (temp) {
			case 0: {
				
			}
				break;
			case 1: {
				result = MAX;
			}
				break;
			case 2: {
				result = MAX;
			}
				break;
			case 3: {
				
			}
				break;
			case 4: {
				
			}
				break;
			case 5: {
				result = MAX;
			}
				break;
			case 6: {
				
			}
				break;
			case 7: {
				
			}
				break;
		}
		// Sound is lowered or restored only when the sounding flag changes.
		if(isSound != isSounding) {
			isSounding = isSound;
			HandlerSound.lowerTheSound(isSounding);
		}
		return new RadarState(isFornt, result);
	}
	
	@Override
	public void sendCommand(int... cmds) {
		// While an upgrade runs, the serial line belongs to Xmodem, so command frames are dropped.
		if(xmodem != null) { return; }
		final int len = cmds == null ? 0 : cmds.length;
		if(len == 0) { return; }
		// A frame is header AA 41 A1, a length byte equal to the whole frame size, the payload,
		// then the low byte of the sum of all earlier bytes. Example: sendCommand(0x11) gives AA
		// 41 A1 06 11 A3, since 396+6+17=419 and 419&0xFF=0xA3.
		int[] commands = new int[len + 5];
		commands[0] = 0xAA;
		commands[1] = 0x41;
		commands[2] = 0xA1;
		int total = commands[0] + commands[1] + commands[2];
		int index = 3;
		commands[index ++] = (len + 5) & 0xFF;
		total += commands[index -1];
		for(int i = 0; i < len; i++) {
			total += cmds[i];
			commands[index ++] = cmds[i];
		}
		commands[index] = total & 0xFF;
		Log.e("Device","==============  PluginRadarTianChang write serial:" + Print.hex(commands, 0	, commands.length));
		if(serial != null) {
			serial.write(commands);
		}
	}
	
	void updatSetting() {
		// Packs the fields into the same layout that the 0xA0 reply is parsed from. Example:
		// volMode 2, voiceEnable 1, distanceThreshold 1 gives 2|4|32 = 0x26.
		int setting = (volMode & 0x03) |
				  (voiceEnable & 0x01) << 2 |
				  (voicePlay & 0x01) << 3 |
				  (distanceBroadcast & 0x01) << 4 |
				  (distanceThreshold & 0x03) << 5;
		if(setting != settingParam) {
			settingParam = setting;
		}
		sendCommand(0x83, 0x00, settingParam);
	}
	
	/**
	 * Several changes within 50 ms collapse into one 0x83 write.
	 */
	void opSetting() {
		if(H != null) {
			H.removeCallbacks(updateSettings);
			H.postDelayed(updateSettings, 50);
		}
	}
	
	/**
	 * Incoming frames start AA A1 41, the reverse order of the outgoing header. The length byte
	 * counts the whole frame, so the payload length is that byte minus 5.
	 */
	class Pack extends DataPack {
		int[] mHeader = new int[] { 0xAA, 0xA1, 0x41 };
		
		@Override
		public boolean dataCount(int data) {
			if(len == null) {
				int value = data & 0xFF;
				len = value - 5;
			}
			return len != null;
		}
		
		@Override
		public int[] header() {
			return mHeader;
		}
		
		
		@Override
		public boolean checksum(int bite) {
			// header bytes 0xAA + 0xA1 + 0x41 = 396
			int value = len + 5 + 396;
			// The checksum is the low byte of the header sum (396), the length byte (len+5) and
			// every payload byte, mirroring sendCommand.
			for(int i = 0; i < len; i++) {
				value += (data[i] & 0xFF);
			}
			return (value & 0xFF) == (bite & 0xFF);
		}
	}
	
	/**
	 * Returned by handleState as the side (isFornt) and the level taken from the low three bits.
	 */
	class RadarState {
		boolean isFornt = true;
		int level = 10;
		public RadarState(boolean isFornt, int level) {
			this.isFornt = isFornt;
			this.level = level;
		}
		
		@Override
		public String toString() {
			return ("isFornt : " + isFornt +" level :" + level);
		}
	}
}
