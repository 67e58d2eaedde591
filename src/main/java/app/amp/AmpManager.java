/*
 * Acts as the single remote module facing clients and routes calls by function code. Codes below
 * 100 go to the handler that AmpController.switchAmp installs through setCurrent. Code 100 starts
 * a firmware upgrade and code 101 sets the sound kind. Callback slots 0 to 119 share one callback
 * list, which is created on first registration.
 */
package app.amp;

import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.FileUtil;
import app.util.ModuleCallbackList;

public class AmpManager extends AmpHandler {
	public static AmpManager instance;
	public AmpHandler current;

	public static synchronized AmpManager getInstance() {
		if (instance == null) {
			instance = new AmpManager();
		}
		return instance;
	}

	/**
	 * Returns null for codes 100 and above, and whenever no handler is installed yet.
	 */
	@Override
	public ModuleData queryState(int func, int[] intArray, float[] floatArray,
								 String[] strArray) {
		return (func < 100 && current != null)
				? current.queryState(func, intArray, floatArray, strArray)
				: null;
	}

	@Override
	public void sendValues(int func, int[] intArray, float[] floatArray,
						   String[] strArray) {
		if (func < 100) {
			dispatchToCurrent(func, intArray, floatArray, strArray);
		} else if (func != 100) {
			// Other codes from 102 up are ignored. Code 101 needs at least one int, and code 100
			// needs at least one string holding the file path.
			if (func == 101 && FileUtil.hasLength(intArray, 1)) {
				AmpController.dispatchSoundKind(intArray[0]);
			}
		} else if (FileUtil.hasStrings(strArray, 1)) {
			FirmwareUpgrade.startUpgrade(strArray[0]);
		}
	}

	public final void dispatchToCurrent(int func, int[] intArray,
								   float[] floatArray, String[] strArray) {
		AmpHandler handler = current;
		if (handler != null) {
			handler.sendValues(func, intArray, floatArray, strArray);
		}
	}

	/**
	 * Removes the request from the shared list, and only when the code is in range and its slot
	 * was filled earlier.
	 */
	@Override
	public void registerCallback(Request request,
								 int func) {
		if (request == null) {
			return;
		}
		if (func < 0 || func >= 120
				|| AmpState.listeners[func] == null) {
			return;
		}

		ModuleCallbackList.unregisterUid(AmpState.sharedListener, request, func);
	}

	public void setCurrent(AmpHandler ampHandler) {
		this.current = ampHandler;
	}

	@Override
	public void registerCallbackWithMask(Request registerRequest, int i, int i2) {
		if (registerRequest == null) {
			return;
		}
		// The slot is filled with double-checked locking, so concurrent registrations never see a
		// slot half set. Every slot points to the same sharedListener.
		if (i >= 0 && i < 120) {
			if (AmpState.listeners[i] == null) {
				synchronized (this) {
					if (AmpState.listeners[i] == null) {
						AmpState.listeners[i] = AmpState.sharedListener;
					}
				}
			}
			ModuleCallbackList.registerUid(AmpState.sharedListener, registerRequest, i);
			// A nonzero i2 asks for the current value at once. Codes below 100 are answered by the
			// current handler, and code 101 sends nothing.
			if (i2 == 0) {
				return;
			}
			if (i < 100) {
				if (this.current != null) {
					this.current.registerCallbackWithMask(registerRequest, i, i2);
					return;
				}
				return;
			}
			switch (i) {
				case 100:
					ModuleCallbackList.sendInts(registerRequest, i, AmpState.ampMode);
					break;
				case 102:
					ModuleCallbackList.sendInts(registerRequest, i, AmpState.ampActive);
					break;
				case 104:
					ModuleCallbackList.sendInts(registerRequest, i, AmpState.soundKind);
					break;
				case 103:
					ModuleCallbackList.sendString(registerRequest, i, AmpState.ampVersion);
					break;
			}
		}
	}
}
