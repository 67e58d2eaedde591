/*
 * Decodes CAN frames into key events and into values stored through HandlerCanbus.update: 0xf0
 * carries a version string, 0x72 a key code, and 0x73 door, fault, set-temperature and
 * air-distribution bits. register() pushes the current stored value of a requested slot to a new
 * callback.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;

import util.ModuleCallbackList;

public class CAR_0443_WC2_Jili_GC7 extends CanbusBase {
	int CanKey = 0xff;
	int TemCanKey = 0xff;
	int[][] KeyCanKeyTable = {
			{ 0x01, 7 },
			{ 0x02, 8 },
			{ 0x03, 12},
			{ 0x04, -1},
			{ 0x07, -1},
			{ 0x08, 3 },
			{ 0x09, 4 },
	};

	/**
	 * One past the highest data slot register() will report.
	 */
	public static final int U_CNT_MAX = 97;
	
	@Override
	public void onHandle(byte[] bytes, int offset, int size) {
		switch (bytes[offset + 1]) {
		case (byte) 0xf0:
			// The version text is the size minus two bytes after the command byte, decoded with
			// the platform default charset.
			HandlerCanbus.canbusVer(new String(bytes, offset + 2, size - 2));
			break;
		case 0x72:
			CanKey = bytes[offset + 4] & 255;
			int i;
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0)
						TemCanKey = i;
					break;
				}
			}
			// With no press latch, each nonzero frame sends the press again; a zero code releases
			// the key remembered in TemCanKey, and an unknown nonzero code leaves it unchanged.
			if (CanKey != 0) {
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
			} else {
				if ((TemCanKey < KeyCanKeyTable.length) && TemCanKey != 0xff) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 0xff;
			}
			break;
		case 0x73:
			int door = bytes[offset + 2];
			int systems = bytes[offset + 3];
			int PreTemp = bytes[offset + 4];
			int MixingMode = bytes[offset + 6];
			HandlerCanbus.update(10, new int[]{(door>>6) & 0x01});					// 车左门
			HandlerCanbus.update(12, new int[]{(door>>4) & 0x03});					// 车后门
			HandlerCanbus.update(13, new int[]{(door>>3) & 0x01});					// 后左门
			HandlerCanbus.update(11, new int[]{(systems>>6) & 0x01});				// 气囊故障
			HandlerCanbus.update(16, new int[]{(systems>>5) & 0x01});				// CVT故障
			HandlerCanbus.update(65, new int[]{(systems>>4) & 0x01});				// E10

			// Byte 4 is read signed: 0, 1 and 0xff become the markers -1, -2 and -3, and any other
			// value passes on unsigned, e.g. 0x40 gives 64.
			if (PreTemp == 0) {
				HandlerCanbus.update(27, new int[]{-1});
			}else if (PreTemp == 1) {
				HandlerCanbus.update(27, new int[]{-2});
			}else if (PreTemp == -1) {
				HandlerCanbus.update(27, new int[]{-3});
			}else{
				HandlerCanbus.update(27, new int[]{PreTemp & 0xff});						// 设定温度
			}
			
			HandlerCanbus.update(18, new int[]{((MixingMode>>4) & 0x01)});        	//warm
			HandlerCanbus.update(19, new int[]{((MixingMode>>5) & 0x01)});        	//body
			HandlerCanbus.update(20, new int[]{((MixingMode>>6) & 0x01)});        	//foot
			// The low nibble of byte 6 gives a mode number from 0 to 15.
			HandlerCanbus.update(21, new int[]{(MixingMode>>0) & 0x0F});        	//分配模式 
			break;
		default:
			break;
		}

	}

	@Override
	public void in() {
		
	}

	@Override
	public void out() {
		
	}
	
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		
	}
	
	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}
	
	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Codes outside 0 to 96 are ignored; others get the current DataCanbus value at once.
		if(updateCode >=0 && updateCode < U_CNT_MAX){
			ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
		}
	}
}
