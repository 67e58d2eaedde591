/*
 * Declares cmdIn, cmdOut and appId callbacks; Stub supplies empty implementations.
 */
package module.main;

public interface ICmdMain {
	void cmdIn();
	
	void cmdOut();
	
	void appId(int appId);

	class Stub implements ICmdMain{
		@Override
		public void cmdIn() {
		}

		@Override
		public void cmdOut() {
		}
		
		@Override
		public void appId(int appId) {
		}
	}
}
