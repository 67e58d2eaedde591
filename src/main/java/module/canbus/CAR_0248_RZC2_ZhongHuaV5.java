/*
 * Parses this car's CAN frames by the command byte at offset+1. The frames carry door and speed
 * data, a status frame with special values and eight flag bits, table-mapped steering keys, a pair
 * of bytes for HandguijNew5, and rear radar. in() sets capability flags in CANBUS_INFO, and in
 * server mode it registers tick and sound/radio listeners that delegate output frames to
 * TypeRzcData. register() replays the current DataCanbus.DATA value for any code below U_CNT_MAX.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeRzcData;
import module.canbus.analysis.TypeTemperture;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.sound.EventSound;

import util.ModuleCallbackList;

public class CAR_0248_RZC2_ZhongHuaV5 extends CanbusBase {
    /**
     * Exclusive upper bound on the codes register() will answer, used as the index into
     * DataCanbus.DATA.
     */
    public static final int U_CNT_MAX = 98;
    /**
     * TemCanKey holds the table index of the last matched press and starts at 0.
     */
    int CanKey = 0,TemCanKey;
    // {CAN key code, key event code}
    int[][] KeyCanKeyTable = new int[][]{
              {0x11, 0x02},
              {0x12, 0x04},
              {0x13, 0x03},
              {0x14, 0x07},
              {0x15, 0x08},
              {0x16, 0x0c},
              {0x30, 0x12},
              {0x31, 0x1a},
              };

	/**
	 * 处理CANBUS发上来的CAN消息
	 *
	 * @param buf
	 *            CAN消息的缓存
	 * @param offset
	 *            开始缓存数据
	 * @param size
	 *            数据大小
	 */

	@Override
	public void onHandle(byte[] buf, int offset, int size) {
		switch (buf[offset + 1]) {
		case 0x10:
			if (DataCanbus.isAnalysisByServer()) {
				// Byte 2 (door state) and bytes 4 and 5 are passed through unchanged.
				byte door_state =  buf[offset + 2];
				byte w_speed = buf[offset + 4];
				byte e_speed = buf[offset + 5];
				TypeTemperture.temperture(door_state, w_speed, e_speed);
			}
			break;
		case 0x13:
			// Parsed whether or not the server does analysis. Byte 2 values 0, 254 and 255 are
			// published under code 27 as -2, -1 and -3. Any other value is published as is, along
			// with the low nibble of byte 5 under code 55.
			int bit = (buf[offset + 2]) & 0xFF;
			int bit4 = (buf[offset + 5])&0xFF;
			int blodong = bit4&0x000F;
			
			if(bit==0){
				HandlerCanbus.update(27, new int[] { -2 });
			}else if(bit==254){
				HandlerCanbus.update(27, new int[] { -1 });
			}else if(bit==255){
				HandlerCanbus.update(27, new int[] { -3 });
			}else{
				HandlerCanbus.update(27, new int[] { bit });
				HandlerCanbus.update(55, new int[] { blodong });
			}    				
			
			int bit2 = (buf[offset + 3]) & 0xFF;
			// Byte 3 is split from the most significant bit down into eight 0/1 flags, each
			// published under its own code.
			int key1  = (bit2>>7)&0x1;
			int key2  = (bit2>>6)&0x1;
			int key3  = (bit2>>5)&0x1;
			int key4  = (bit2>>4)&0x1;
			int key5  = (bit2>>3)&0x1;
			int key6  = (bit2>>2)&0x1;
			int key7  = (bit2>>1)&0x1;
			int key8  = (bit2)&0x1;		
			
			HandlerCanbus.update(12, new int[] { key1 });
			HandlerCanbus.update(65, new int[] { key2 });
			HandlerCanbus.update(16, new int[] { key3 });
			HandlerCanbus.update(20, new int[] { key4 });
			HandlerCanbus.update(19, new int[] { key5 });
			HandlerCanbus.update(13, new int[] { key6 });
			HandlerCanbus.update(52, new int[] { key7 });
			HandlerCanbus.update(11, new int[] { key8 });
			
			int bit3 = (buf[offset + 4]) & 0xFF;	
			// Only the low nibble of byte 4 is published, under code 21.
			int blocktemp = bit3&0xF;
			HandlerCanbus.update(21, new int[] { blocktemp });
			if (DataCanbus.isAnalysisByServer()) {	       
				byte blocktemp1 = buf[offset + 7];    				
				TypeTemperture.temperture4(blocktemp1);
			}			
			break;
			
		case 0x12:
			if (DataCanbus.isAnalysisByServer()) {
				byte start_KeyCanKey = buf[offset + 2];

				// A single byte serves as both code and state: nonzero is a press, and zero is a
				// release reported for the key at TemCanKey.
				CanKey = start_KeyCanKey & 0xFF;
				int i = 0;
				for (; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0) {
							TemCanKey = i;
						}
						break;
					}
				}

				if ((start_KeyCanKey & 0xFF) != 0) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else {
					if (i <= KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					} 
				}
			}
			break;
			
		case 0x29:
			// Bytes 2 and 3 are forwarded unsigned with fixed arguments, without the server-mode
			// check.
			HandlerCanbus.HandguijNew5(buf[offset+2]&0xFF, buf[offset+3]&0xFF, 0x1E40, false, 0x1630);	
			break;
		case 0x32:
			if (DataCanbus.isAnalysisByServer()) {
				// b7 and b8 go with each rear sensor byte into CarGetRadarDistance.
				int b7 = buf[offset + 2] & 0xFF;
				int b8 = buf[offset + 3] & 0xFF;
				int radar_RL = buf[offset + 4];
				int radar_rml = buf[offset + 5];
				int radar_rmr = buf[offset + 6];
				int radar_RR = buf[offset + 7];

				HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance((byte) radar_RL,b7,b8));
				HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance((byte) radar_rml,b7,b8));
				HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance((byte) radar_rmr,b7,b8));
				HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance((byte) radar_RR,b7,b8));
			}

			break;			
		default:
			break;
		}
	}
	
	@Override
	public void in() {
		// These flags are set on every in() regardless of mode: air present, and door, outside
		// temperature and rotation absent.
		CANBUS_INFO.mAppShow = null;		
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		
    	if (DataCanbus.isAnalysisByServer()){
       		HandlerCanbus.addSecondTick(mCarDisNormal);
    		EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
    		EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
    		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
    	}
	}
	@Override
	public void out() {
	  	if (DataCanbus.isAnalysisByServer()) {
    		HandlerCanbus.removeSecondTick(mCarDisNormal);
    		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
    		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
    		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
    	}
	}
	
	@Override
	public void cmd(int type, int[] ints, float[] floats, String[] strings)
			throws RemoteException {

	}
	
	@Override
	public ModuleObject get(int flag, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int flag, int registerCode)
			throws RemoteException {

		// Codes outside 0..97 are ignored; otherwise the callback receives the current value at
		// once.
		if (flag >= 0 && flag < U_CNT_MAX) {
			ModuleCallbackList.update(callback, flag, new int[]{DataCanbus.DATA[flag]});
		} 
	}
	
	/**
	 * Runs each second and on radio frequency changes.
	 */
	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			TypeRzcData.CarDisNormal();
		}
	};
	
	/**
	 * Runs on volume or mute changes.
	 */
	private Runnable mCarDisVolume = new Runnable() {
		@Override
		public void run() {
			TypeRzcData.CarDisVolume2();
		}
	};	
	
	
}
