/*
 * Defines a start/stop contract, plus a nested implementation whose calls do nothing.
 */
package app.control2;

public interface ModeHandler {

	void stop();

	void start();

	public static class NoOpModeHandler implements ModeHandler {
		@Override
		public void stop() {
		}

		@Override
		public void start() {
		}
	}
}
