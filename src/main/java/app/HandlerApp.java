/*
 * Writes app-wide flags into DataApp, forwards one-second tasks to Tick.$1S, and keeps a locked
 * list of showing popups so that a rotation can dismiss them all at once.
 */
package app;

import android.widget.PopupWindow;

import java.util.ArrayList;

import util.HandlerUI;
import util.Tick;

/**
 * App-wide state changes: the navi-running flag, the shown popups, and the
 * one-second tasks of the app monitors.
 */
public class HandlerApp {

	/**
	 * Popups that are showing; dismissed together when the screen rotates.
	 */
	private static final ArrayList<PopupWindow> sOverlays = new ArrayList<PopupWindow>();

	public static void isNaviRunning(int running) {
		DataApp.sIsNaviRunning = running;
	}

	public static void add1STick(Runnable run) {
		Tick.$1S.addTick(run);
	}

	public static void remove1STick(Runnable run) {
		Tick.$1S.removeTick(run);
	}

	public static void addOverlay(PopupWindow popup) {
		synchronized (sOverlays) {
			// Null is ignored, and a popup already listed is not added twice.
			if (popup != null && !sOverlays.contains(popup)) {
				sOverlays.add(popup);
			}
		}
	}

	public static void removeOverlay(PopupWindow popup) {
		synchronized (sOverlays) {
			sOverlays.remove(popup);
		}
	}

	/**
	 * Dismisses every popup on the UI thread; each dismiss listener removes its popup again.
	 */
	public static void clearOverlays() {
		final PopupWindow[] popups;
		synchronized (sOverlays) {
			// Copying and clearing under the lock lets the posted task dismiss the popups without
			// holding it; popups added after this point are not in the copy.
			popups = sOverlays.toArray(new PopupWindow[0]);
			sOverlays.clear();
		}
		HandlerUI.getInstance().post(new Runnable() {
			@Override
			public void run() {
				for (PopupWindow popup : popups) {
					if (popup.isShowing()) {
						popup.dismiss();
					}
				}
			}
		});
	}
}
