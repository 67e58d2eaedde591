/*
 * Declares only the enter and leave pair; Stub gives both empty bodies, so CmdDvr, which extends
 * it unchanged, behaves exactly like Stub.
 */
package module.dvr;

/**
 * The DVR command set HandlerDvr.moduleId selects (DataDvr.sCmd): cmdOut on the old set before it
 * is replaced, cmdIn on the new one after. app.device.Mode is the same interface in the other
 * generation (start/stop).
 */
public interface ICmdDvr {
	void cmdIn();

	void cmdOut();

	/**
	 * The set for every module id but 1: cmdIn and cmdOut do nothing (app.device.Mode.IdleMode).
	 */
	public static class Stub implements ICmdDvr {
		@Override
		public void cmdIn() {
		}

		@Override
		public void cmdOut() {
		}
	}
}
