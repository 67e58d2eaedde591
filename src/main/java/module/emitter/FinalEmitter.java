/*
 * Emitter constants: U_ indexes the callback slots and pushed updates, C_ selects
 * ModuleEmitter.cmd actions, and MODULE_ ids choose the backend.
 */
package module.emitter;

public class FinalEmitter {

	public static final int U_CNT_MAX = 10;
	public static final int U_ON = 0;
	public static final int U_FREQ = 1;

	public static final int C_ON = 0;
	public static final int C_FREQ = 1;

	public static final int MODULE_EMITTER_NULL = 0;
	public static final int MODULE_EMITTER_QN8027 = 1;

}
