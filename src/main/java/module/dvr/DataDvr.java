/*
 * Holds the shared static DVR state that HandlerDvr changes and ModuleDvr reads, along with the
 * callback lists used for change notifications.
 */
package module.dvr;

import util.IEventHandler;
import util.ModuleCallbackList;

public class DataDvr {

	public static final int DVR_TYPE_BY_MCU = 0;
	public static final int DVR_TYPE_BY_UI = 1;
	
	public static int sModuleId = 0;
	
	/**
	 * Starts as the stub; HandlerDvr.moduleId swaps in another implementation.
	 */
	public static ICmdDvr sCmd = new ICmdDvr.Stub();

	// Module call back
	public static final ModuleCallbackList[] MCLS = new ModuleCallbackList[50];
	/**
	 * Each MCLS slot that ModuleDvr.register fills points to this single list.
	 */
	public static final ModuleCallbackList CB_LIST = new ModuleCallbackList();

	/**
	 * -1 means no mode has been set yet; until then updateVisibilityDefault does nothing.
	 */
	public static int sDvrMode = -1;
	public static int sDvrPowerOn;

	public static IEventHandler sEventHandlerVisibility;

	public static int sDvrTypeDef = DVR_TYPE_BY_MCU;
	public static int sDvrRemType = DVR_TYPE_BY_MCU;
	public static int sExtDvrType;
}
