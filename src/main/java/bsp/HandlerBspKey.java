/*
 * Turns press and release actions from the BSP key sources into key events and commands, with one
 * static, stateless entry point per key. Most keys go through key(), which sends a key code to
 * KeyEventManager on press and drops every other action. Radio, DVD, panorama and black screen
 * first offer the action to their hook through hooked(). Mode and black screen call HandlerMain
 * directly, and hooks are read from DataBspKey at call time.
 */
package bsp;

import base.event.KeyEventManager;

import module.main.DataMain;
import module.main.HandlerMain;

import util.IEventHandler;

/**
 * Keys of the BSP key sources. action is 0 on press and 1 on release. A hook set in DataBspKey
 * gets the key first and consumes it by returning true; otherwise the press is dispatched as its
 * key code. Power and home run their DataBspKey handler queues: the press starts the chain and
 * the release stops it, so a handler with a longer delay acts on a long press.
 */
public class HandlerBspKey {

	/**
	 * A null hook never consumes the key. A set hook sees every action, release included, and its
	 * other four arguments are always null.
	 */
	private static boolean hooked(IEventHandler hook, int action) {
		return hook != null && hook.onHandle(action, null, null, null, null);
	}

	/**
	 * Any action other than 0 is dropped, so each press sends its code once and a release never
	 * reaches KeyEventManager.
	 */
	private static void key(int action, int keyCode) {
		if (action == 0) {
			KeyEventManager.getInstance().disphandleEvent(keyCode);
		}
	}

	public static void bspKeyPower(int action) {
		// The action is passed on unfiltered because the queue needs the release to stop its
		// chain; the first argument is always 0.
		DataBspKey.EHQ_KEY_POWER.onStateChanged(0, action);
	}

	public static void bspKeyHome(int action) {
		DataBspKey.EHQ_KEY_HOME.onStateChanged(0, action);
	}

	public static void bspKeyBack(int action) {
		key(action, 4);
	}

	public static void bspKeyVolUp(int action) {
		key(action, 24);
	}

	public static void bspKeyVolDown(int action) {
		key(action, 25);
	}

	public static void bspKeyMute(int action) {
		key(action, 91);
	}

	public static void bspKeyPlayPause(int action) {
		key(action, 85);
	}

	public static void bspKeyEject(int action) {
		key(action, 129);
	}

	public static void bspKeyRecentTask(int action) {
		key(action, 187);
	}

	public static void bspKeyNavi(int action) {
		key(action, 525);
	}

	public static void bspKeyVa2(int action) {
		key(action, 528);
	}

	public static void bspKeyAllApps(int action) {
		key(action, 529);
	}

	public static void bspKeyBand(int action) {
		key(action, 531);
	}

	public static void bspKeyCamera(int action) {
		key(action, 539);
	}

	public static void bspKeyDim(int action) {
		key(action, 541);
	}

	public static void bspKeyTonePlus(int action) {
		key(action, 561);
	}

	public static void bspKeyToneMinus(int action) {
		key(action, 562);
	}

	public static void bspKeyMode(int action) {
		// Press only, and straight to HandlerMain, so this key never shows up as a code in
		// KeyEventManager.
		if (action == 0) {
			HandlerMain.mcuKeyMode();
		}
	}

	public static void bspKeyRadio(int action) {
		// A hook that returns false falls through to key(), so a declined release is still dropped
		// there.
		if (!hooked(DataBspKey.sKeyRadioHandler, action)) {
			key(action, 513);
		}
	}

	public static void bspKeyDvd(int action) {
		if (!hooked(DataBspKey.sKeyDvdEventHandler, action)) {
			key(action, 512);
		}
	}

	public static void bspKeyPanorama(int action) {
		if (!hooked(DataBspKey.sKeyPanoramaEventHandler, action)) {
			key(action, 540);
		}
	}

	public static void bspKeyBlackScreen(int action) {
		// An unhooked press toggles: sBlackScreen 0 requests 1, while 1 or any other nonzero value
		// requests 0.
		if (!hooked(DataBspKey.sKeyBlackScreenHandler, action) && action == 0) {
			HandlerMain.blackScreenCmd(DataMain.sBlackScreen == 0 ? 1 : 0);
		}
	}
}
