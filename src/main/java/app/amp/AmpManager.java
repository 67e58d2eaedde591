package app.amp;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import util.ToolkitMisc;
import util.ModuleCallbackList;

public class AmpManager extends AmpHandler {
	public static AmpManager instance;
	public AmpHandler current;

	public static synchronized AmpManager getInstance() {
		if (instance == null) {
			instance = new AmpManager();
		}
		return instance;
	}

	@Override
	public ModuleObject get(int func, int[] intArray, float[] floatArray,
								 String[] strArray) {
		return (func < 100 && current != null)
				? current.get(func, intArray, floatArray, strArray)
				: null;
	}

	@Override
	public void cmd(int func, int[] intArray, float[] floatArray,
						   String[] strArray) {
		if (func < 100) {
			dispatchToCurrent(func, intArray, floatArray, strArray);
		} else if (func != 100) {
			if (func == 101 && ToolkitMisc.intsOk(intArray, 1)) {
				AmpController.dispatchSoundKind(intArray[0]);
			}
		} else if (ToolkitMisc.strsOk(strArray, 1)) {
			FirmwareUpgrade.startUpgrade(strArray[0]);
		}
	}

	public final void dispatchToCurrent(int func, int[] intArray,
								   float[] floatArray, String[] strArray) {
		AmpHandler handler = current;
		if (handler != null) {
			handler.cmd(func, intArray, floatArray, strArray);
		}
	}

	@Override
	public void unregister(IModuleCallback request,
								 int func) {
		if (request == null) {
			return;
		}
		if (func < 0 || func >= 120
				|| AmpState.listeners[func] == null) {
			return;
		}

		ModuleCallbackList.unregister(AmpState.sharedListener, request, func);
	}

	public void setCurrent(AmpHandler ampHandler) {
		this.current = ampHandler;
	}

	@Override
	public void register(IModuleCallback registerRequest, int i, int i2) {
		if (registerRequest == null) {
			return;
		}
		if (i >= 0 && i < 120) {
			if (AmpState.listeners[i] == null) {
				synchronized (this) {
					if (AmpState.listeners[i] == null) {
						AmpState.listeners[i] = AmpState.sharedListener;
					}
				}
			}
			ModuleCallbackList.register(AmpState.sharedListener, registerRequest, i);
			if (i2 == 0) {
				return;
			}
			if (i < 100) {
				if (this.current != null) {
					this.current.register(registerRequest, i, i2);
					return;
				}
				return;
			}
			switch (i) {
				case 100:
					ModuleCallbackList.update(registerRequest, i, AmpState.ampMode);
					break;
				case 102:
					ModuleCallbackList.update(registerRequest, i, AmpState.ampActive);
					break;
				case 104:
					ModuleCallbackList.update(registerRequest, i, AmpState.soundKind);
					break;
				case 103:
					ModuleCallbackList.update(registerRequest, i, AmpState.ampVersion);
					break;
			}
		}
	}
}
