/*
 * Decodes frames with command 0x21 into DataCanbus slots and forwards raw commands to the MCU.
 * onHandle reads status bits and two temperature bytes, and a system property can swap the
 * temperature sides. in() sets CANBUS_INFO by screen orientation, and register() pushes current
 * slot values to a callback.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import util.ModuleCallbackList;

public class CAR_0439_DJ_Siyu extends CanbusBase {
	/**
	 * Number of DataCanbus.DATA slots register() will report.
	 */
	public static final int U_CNT_MAX = 98;

	@Override
	public void onHandle(byte[] data, int start, int length) {
		int value;
		// The command byte is read at data[start]; the payload starts at start + 2, so data[start
		// + 1] is not read.
		switch (data[start] & 0xff) {
		case 0x21:

			int i1 = data[start + 2] & 0xff;
			int i2 = data[start + 3] & 0xff;
			int tempLeft = data[start + 4] & 0xff;
			int tempRight = data[start + 5] & 0xff;

			// Bits 7, 6, 5 and 0 of the first payload byte go to slots 10, 11, 12 and 16.
			HandlerCanbus.update(10,new int[]{(i1 >> 7) & 0x01} );
			HandlerCanbus.update(11,new int[]{(i1 >> 6) & 0x01} );
			HandlerCanbus.update(12,new int[]{(i1 >> 5) & 0x01} );
			HandlerCanbus.update(16,new int[]{(i1 >> 0) & 0x01} );

			int v18 = (i2 >> 7) & 0x01;
			int v19 = (i2 >> 6) & 0x01;
			int v20 = (i2 >> 5) & 0x01;
			HandlerCanbus.update(18,new int[]{v18} );
			HandlerCanbus.update(19,new int[]{v19} );
			HandlerCanbus.update(20,new int[]{v20} );
			// Slot 65 is 1 only for the pattern 1, 0, 0 in slots 18, 19 and 20; any other
			// combination stores 0.
			if(v18==1&&v19==0&&v20==0){
				HandlerCanbus.update(65,new int[]{1} );
			} else {
				HandlerCanbus.update(65,new int[]{0} );
			}
			HandlerCanbus.update(21,new int[]{i2 & 0xf} );

			// Optionally swap the two temperature bytes
			boolean isReverse = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
			// The property is read on every frame, so a change takes effect on the next 0x21
			// frame.
			if (isReverse){
				tempLeft = data[start + 5] & 0xff;
				tempRight = data[start + 4] & 0xff;
			}
			value = tempLeft & 0xff;
			// Raw 1 and 15 become -2 and -3, and every other value, 0 included, is stored
			// unchanged; slot 28 uses the same mapping.
			switch (value) {
			case 1:
				HandlerCanbus.update(27, new int[]{-2});
				break;
			case 15:
				HandlerCanbus.update(27, new int[]{-3});
				break;
			default:
				HandlerCanbus.update(27, new int[]{value});
				break;
			}
			value = tempRight & 0xff;
			switch (value) {
			case 1:
				HandlerCanbus.update(28, new int[]{-2});
				break;
			case 15:
				HandlerCanbus.update(28, new int[]{-3});
				break;
			default:
				HandlerCanbus.update(28, new int[]{value});
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void in() {
		final Configuration mConfiguration = App.getInstance().getResources().getConfiguration();
		int ori = mConfiguration.orientation;
		// Portrait screens get a single mAppShow entry; any other orientation gets null.
		if (ori == Configuration.ORIENTATION_PORTRAIT) {
			CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
		} else {
			CANBUS_INFO.mAppShow = null;
		}

		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistAirControl = 0;
	}

	@Override
	public void out() {
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (cmdCode) {
			case 0:
				// Needs at least two ints and returns without sending otherwise; other cmdCodes
				// are ignored.
				if (ints == null || ints.length < 2) {
					return;
				}
				ToolkitDev.writeMcu(227, 133, 2, ints[0], ints[1]);
				break;
		}
	}

	@Override
	public ModuleObject get(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int objAction, int cmdAction) throws RemoteException {
		// Values for actions outside 0..97 are not pushed.
		if(objAction >= 0 && objAction < U_CNT_MAX) {
			ModuleCallbackList.update(cb, objAction, new int[]{DataCanbus.DATA[objAction]});
		}
	}

}
