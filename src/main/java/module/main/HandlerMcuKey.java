/*
 * Receives a key code and an action through one static method, keyEvent.
 */
package module.main;

public class HandlerMcuKey {
	public static void keyEvent(int keyCode, int action) {
	}
}
