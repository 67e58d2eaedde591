/*
 * Passes the camera view mode between the UI and the car box and keeps it across restarts.
 * Incoming 0x91 frames map the car codes 1, 4, 2, 5 and 6 to UI indexes 0 to 4 through update
 * 1013. cmd 1005 maps those indexes back and sends them. in() resends the saved mode and clears
 * the door, air, outside-temperature and rotation flags.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import util.SharedPreferencesHelper;

public class CAR_0193_DJ_ChuanQiGs5SuBo extends CanbusBase {
	/**
	 * Holds the car-side code (1, 4, 2, 5 or 6), not the UI index; it is static, so all instances
	 * share it.
	 */
	private static int mCameraMode = 0;
 /**
  * Stores the mode under key CAMERA_MODE; in() and out() add and remove its tick.
  */
 private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(),
            32);
	private final int CAMERA_MODE = 1;
	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch (data[start+1]) 
		{
			case (byte) 0x91:
				int value1 = data[start + 2] & 0xff;
				switch (value1) 
				{
					case 0x01:
						HandlerCanbus.update(1013, new int[]{0});
						break;
					case 0x4:
						HandlerCanbus.update(1013, new int[]{1});
						break;
						case 0x2:
							HandlerCanbus.update(1013, new int[]{2});
							break;

						case 0x5:
							HandlerCanbus.update(1013, new int[]{3});
							break;
						case 0x6:
							HandlerCanbus.update(1013, new int[]{4});
							break;
					default:
						break;
				}
			break;
		}

	}

	@Override
	public void in() {
		mSph.addTick();
		// With nothing saved, 0 is sent as the mode.
		setCameraMode(mSph.get(CAMERA_MODE, 0));
		CANBUS_INFO.mAppShow=null;
		
	     CANBUS_INFO.mExistDoor=0;
	    	CANBUS_INFO.mExistAir=0;
	    	CANBUS_INFO.mExistTempOut=0;
	    	CANBUS_INFO.mExistRotating=0;
	}

	@Override
	public void out() {
		mSph.removeTick();
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (what) {
			case 1005:
				if(ints!=null && ints.length>0)
				{
					switch (ints[0]) 
					{
						case 0:
							setCameraMode(0x01);
							break;
						case 1:
							setCameraMode(0x4);
							break;
						case 2:
							setCameraMode(0x2);
							break;
						case 3:
							setCameraMode(0x5);
							break;
						case 4:
							setCameraMode(0x6);
							break;
					}
					
				}
				break;
		}
	}

	 private void setCameraMode(int mode) {
			mCameraMode = mode;
			int value=(byte) mode;
			// Frame: 0xE3, 4, 0x90, mode byte, then three zeros.
			ToolkitDev.writeMcu(0xE3, 4, (byte) 0x90, value, 0,0,0);
			// Saves only when the stored mode differs, through the delayed put.
			if (mSph.get(CAMERA_MODE, 0) !=mCameraMode) {
				mSph.putDelay(CAMERA_MODE, mCameraMode);
			}
	    }

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
	}

}
