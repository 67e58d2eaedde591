/*
 * Holds a key code constant and a static, shared key-event handler.
 */
package module.main;

import util.IEventHandler;

public class DataMcuKey {
	public static final int KEYCODE_XXX = 0;
	public static IEventHandler sKeyEventHandler;
}
