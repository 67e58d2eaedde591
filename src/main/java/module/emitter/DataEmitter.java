/*
 * Holds emitter state shared across classes: the active backend (the Stub until HandlerEmitter
 * swaps it), the callback slots filled by ModuleEmitter.register, and the current on and freq
 * values.
 */
package module.emitter;

import util.ModuleCallbackList;

public class DataEmitter {

	public static int sModuleId = FinalEmitter.MODULE_EMITTER_NULL;

	public static ICmdEmitter sCmd = new ICmdEmitter.Stub();

	public static final ModuleCallbackList[] MCLS = new ModuleCallbackList[FinalEmitter.U_CNT_MAX];
	public static final ModuleCallbackList CB_LIST = new ModuleCallbackList();

	public static int sOn = 0;
	public static int sFreq = 875 * 10;

	public static int sOnDef = 0;
	public static int sFreqDef;
}
