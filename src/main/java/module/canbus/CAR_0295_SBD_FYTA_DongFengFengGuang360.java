/*
 * Logs every frame as hex to the app message view, then, when server analysis is on, turns the
 * distance byte at offset+3 into a level from 0 to 10 for rear radar probes chosen by the byte at
 * offset+2. The other methods are empty and get returns null.
 */
package module.canbus;

import android.os.RemoteException;

import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.main.HandlerMain;

import util.Print;

public class CAR_0295_SBD_FYTA_DongFengFengGuang360 extends CanbusBase {
	@Override
	public void onHandle(byte[] data, int offset, int size) {
		ObjApp.getMsgView().msg(Print.hex(data, offset, size));
        // 0x00 gives all four rear probes the same level, 0x01 only Rmr and Rr, 0x02 only Rl and
        // Rml; other values change nothing.
        switch(data[offset+2]) {
            case 0x00:{
            	if (DataCanbus.isAnalysisByServer()) {
            		HandlerMain.radarRl(CarGetRadarDistance(data[offset+3] & 0xFF));
            		HandlerMain.radarRml(CarGetRadarDistance(data[offset+3] & 0xFF));
            		HandlerMain.radarRmr(CarGetRadarDistance(data[offset+3] & 0xFF));
            		HandlerMain.radarRr(CarGetRadarDistance(data[offset+3] & 0xFF));
            	}
                break;
            }
            case 0x01:{
            	if (DataCanbus.isAnalysisByServer()) {
            		HandlerMain.radarRmr(CarGetRadarDistance(data[offset+3] & 0xFF));
            		HandlerMain.radarRr(CarGetRadarDistance(data[offset+3] & 0xFF));
            	}
                break;
            }
            case 0x02:{
            	if (DataCanbus.isAnalysisByServer()) {
            		HandlerMain.radarRl(CarGetRadarDistance(data[offset+3] & 0xFF));
            		HandlerMain.radarRml(CarGetRadarDistance(data[offset+3] & 0xFF));
            	}
                break;
            }
        }
	}

	/**
	 * Below 40 steps every 10 (levels 0 to 3), 40 to 69 every 10 from 4, 70 to 119 every 16 from
	 * 7, and 120 up is 10. For example 55 gives 15/10+4 = 5.
	 */
	static int CarGetRadarDistance(int data) {
		int i;
		if (data < 0x28) {
			i = data / 10;
		} else if (data < 0x46) {
			i = (data - 40) / 10 + 4;
		} else if (data < 0x78) {
			i = (data - 70) / 16 + 7;
		} else {
			i = 10;
		}

		return i;
	}

	@Override
	public void in() {
	}
	@Override
	public void out() {
	}
	@Override
	public void cmd(int type, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
	}
	@Override
	public ModuleObject get(int type, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		return null;
	}
	@Override
	public void register(IModuleCallback callback, int type, int value)
			throws RemoteException {
	}
}
