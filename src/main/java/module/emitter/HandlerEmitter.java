/*
 * Switches the emitter backend and applies state reported from outside. moduleId ignores a
 * repeated id, closes the old backend with cmdOut, builds the new one and opens it with cmdIn. on
 * and freq only store the value and notify listeners; they write nothing to the chip.
 */
package module.emitter;

import util.ModuleCallbackList;

public class HandlerEmitter {

	public static synchronized void moduleId(int moduleId) {
		if (DataEmitter.sModuleId == moduleId)
			return;
		DataEmitter.sModuleId = moduleId;

		DataEmitter.sCmd.cmdOut();
		switch (moduleId) {
		case FinalEmitter.MODULE_EMITTER_QN8027:
			DataEmitter.sCmd = new CmdEmitterQn8027();
			break;
		default:
			DataEmitter.sCmd = new ICmdEmitter.Stub();
			break;
		}
		DataEmitter.sCmd.cmdIn();
	}

	public static void on(int on) {
		if (DataEmitter.sOn != on) {
			DataEmitter.sOn = on;
			ModuleCallbackList.update(DataEmitter.MCLS, FinalEmitter.U_ON, on);
		}
	}

	public static void freq(int freq) {
		if (DataEmitter.sFreq != freq) {
			DataEmitter.sFreq = freq;
			ModuleCallbackList.update(DataEmitter.MCLS, FinalEmitter.U_FREQ, freq);
		}
	}

}
