/*
 * Contract for G-sensor command implementations: cmdIn and cmdOut bracket the active period, and
 * the on/off setters in the shown implementations also accept 2 as a toggle.
 */
package module.gsensor;

public interface ICmdGSensor {
	public void cmdIn();
	public void cmdOut();
	
	public void on(int on);
	public void sensitivityWork(int sensitivityWork);
	public void sensitivityStandby(int sensitivityStandby);
	public void standbyRecordTime(int standbyRecordTime);
	public void standbyCollisionScreenOn(int standbyCollisionScreenOn);
	public void sleep30SCollisionRecord(int sleep30SCollisionRecord);

	/**
	 * No-op implementation used before a module is chosen and for unknown module ids.
	 */
	public static class Stub implements ICmdGSensor {
		@Override
		public void cmdIn() {}
		
		@Override
		public void cmdOut() {}
		
		@Override
		public void on(int on) {}
		
		@Override
		public void sensitivityWork(int sensitivityWork) {}
		
		@Override
		public void sensitivityStandby(int sensitivityStandby) {}
		
		@Override
		public void standbyRecordTime(int standbyRecordTime) {}
		
		@Override
		public void standbyCollisionScreenOn(int standbyCollisionScreenOn) {}
		
		@Override
		public void sleep30SCollisionRecord(int sleep30SCollisionRecord) {}
	}
}
