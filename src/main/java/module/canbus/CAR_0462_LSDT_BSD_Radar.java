/*
 * Forwards radar frames to callbacks. The first two bytes form the command word, so 0x55, 0x55
 * gives 0x5555. Payload bytes 2..6 go out under callback id 1049, prefixed with 0x0017, and in
 * clears every capability flag.
 */
package module.canbus;

import app.ObjApp;

import util.ModuleCallbackList;
import util.Print;
import util.log.LogType;

public class CAR_0462_LSDT_BSD_Radar extends CanbusBase {
	@Override
	public void onHandle(byte[] data, int offset, int size) {
		int cmd = ((data[offset] << 8) & 0xFF00) | (data[offset + 1] & 0xFF);
		switch (cmd) {
		case 0x5555:
			// Only the 0x5555 command is forwarded; other frames are dropped silently.
			ObjApp.getMsgView().msg(LogType.CANBUS, "re---->:2222 ==   " + Print.hex(data, offset, size));
			ModuleCallbackList.update(DataCanbus.MCLS, 1049,
					new int[] { 0x0017, data[offset + 2], data[offset + 3], data[offset + 4], data[offset + 5],
							data[offset + 6] },
					null, null);
			break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistAirControl = 0;
	}

	@Override
	public void out() {

	}
}
