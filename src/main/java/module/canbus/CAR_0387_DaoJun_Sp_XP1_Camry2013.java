/*
 * Decodes frames from the car's CAN adapter into numbered HandlerCanbus updates and sends climate
 * commands back through ToolkitDev.writeMcu. onHandle picks the frame type from buf[size] and
 * reads the payload from size+2 on. cmd forwards two-int climate requests, and register replays
 * the current DataCanbus.DATA value for one update code to a new callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import util.ModuleCallbackList;

public class CAR_0387_DaoJun_Sp_XP1_Camry2013 extends CanbusBase{
    /**
     * Count of update codes; register rejects codes outside 0 to 97 using the same 98.
     */
    public static final int U_CNT_MAX = 98;
	@Override
	public void onHandle(byte[] buf, int size, int remain) {
		switch(buf[size]){
			case 0x28:
			{
				byte bt1=buf[size+2];
				byte bt2=buf[size+3];
				byte bt3=buf[size+4];
				byte bt4=buf[size+5];
				// Each of these updates sends one bit, 0 or 1, of the payload byte, and the shift
				// picks which bit.
				HandlerCanbus.update(10, new int[]{(bt1 >> 7) & 1});
				HandlerCanbus.update(11, new int[]{(bt1 >> 6) & 1});
				HandlerCanbus.update(12, new int[]{(bt1 >> 5) & 1});
				HandlerCanbus.update(13, new int[]{(bt1 >> 4) & 1});
				HandlerCanbus.update(14, new int[]{(bt1 >> 2) & 1});
				HandlerCanbus.update(65, new int[]{(bt1 >> 1) & 1});
				HandlerCanbus.update(16, new int[]{(bt1 >> 0) & 1});
				
				HandlerCanbus.update(18, new int[]{(bt2 >> 7) & 1});
				HandlerCanbus.update(19, new int[]{(bt2 >> 6) & 1});
				HandlerCanbus.update(20, new int[]{(bt2 >> 5) & 1});
				// Code 77 takes bits 5 to 7 as a value from 0 to 7, so it shares bit 5 with code
				// 20; code 21 takes the low four bits.
				HandlerCanbus.update(77, new int[]{(bt2 >> 5) & 0x7});
				HandlerCanbus.update(21, new int[]{(bt2 >> 0) & 0xF});
				// left and right temperature bytes may be swapped by a system property
				boolean reverse=SystemProperties.getBoolean("persist.fyt.reversetemp",false);
				int a=reverse?bt4:bt3;
				int b=reverse?bt3:bt4;
                // Bytes are signed in Java, so the mask turns 0xF0 into 240 rather than -16. A raw
                // 0 sends -2, 31 sends -3, and 1 to 30 add 36, so 10 becomes 46. Values above 31
                // send no update, and code 27 keeps its last value.
                a = a & 0xFF;
                if (a == 0) {
                    HandlerCanbus.update(27, new int[]{-2});
                } else if (a == 31) {
                    HandlerCanbus.update(27, new int[]{-3});
                } else if (a < 31) {
                    HandlerCanbus.update(27, new int[]{a + 36});
                }
                // Same mapping for the other side, sent as code 28.
                b = b & 0xFF;
                if (b == 0) {
                    HandlerCanbus.update(28, new int[]{-2});
                } else if (b == 31) {
                    HandlerCanbus.update(28, new int[]{-3});
                } else if (b < 31) {
                    HandlerCanbus.update(28, new int[]{b + 36});
				}
				break;
			}
			case 0x30:
				// The version text spans remain-2 bytes after the two header bytes and is decoded
				// with the platform default charset.
				HandlerCanbus.canbusVer(new String(buf, size+2, remain-2));
				break;
			
		}
	}

	@Override
	public void in() {
		// Climate display flags are cleared here, while door info is enabled.
		CANBUS_INFO.mAppShow=null;

        CANBUS_INFO.mExistDoor=1;
        CANBUS_INFO.mExistAir=0;
		CANBUS_INFO.mExistTempOut=0;
		CANBUS_INFO.mExistAirControl=0;
		CANBUS_INFO.mExistRotating=0;
		// Sent once on each in(); out() sends nothing.
		ToolkitDev.writeMcu(0xe3, 0x72, 4, 4, 1, 1, 2);
	}
	
	@Override
	public void out() {
	}
	
	@Override
	public void cmd(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
		switch(what){
			case 1:
				// Requests with null or fewer than two ints are dropped silently.
				if(int2Ok(ints, 2)){
					cmdAir(ints[0], ints[1]);
				}
				break;
		
		}
	}

	private void cmdAir(int what, int value) {
		// The casts keep only the low 8 bits of what and value.
		ToolkitDev.writeMcu(0xe3, (byte)0x71, (byte)2, (byte)what, (byte)value);
	}
	/**
	 * True only when ints is non-null and holds at least count entries.
	 */
	private boolean int2Ok(int[] ints, int count){
		return (ints != null && ints.length >= (count));
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
		return null;
	}
	
	@Override
	public void register(IModuleCallback cb, int updateCode, int update) throws RemoteException {
		// Codes outside 0 to 97 are ignored before DataCanbus.DATA is indexed; a valid code gets
		// its stored value at once.
		if (updateCode < 0 || updateCode >= 98) {
            return;
        }
		ModuleCallbackList.update(cb, updateCode, new int[]{DataCanbus.DATA[updateCode]});
	}
	
}
