/*
 * Gathers the program's notification events as public static final fields, so each is created once
 * when the class loads and is shared by all code that names it. Two kinds appear: NotifyEvent
 * fields and NotifyEventParam fields, whose onNotify takes an Object. Only NE_RADAR changes
 * behavior: it overrides onNotify to remember the last value for each radar index and passes an
 * update on only when that value differs.
 */
package module.main;

import android.util.SparseIntArray;

import util.NotifyEvent;
import util.NotifyEventParam;

public class EventMain {
	// APP模块ID切换
	public static final NotifyEvent NE_APP_ID = new NotifyEvent();
	public static final NotifyEventParam NE_CHANDE_APP_ID = new NotifyEventParam();

	public static final NotifyEvent NE_MCU_ON = new NotifyEvent();
	public static final NotifyEvent NE_ARM_RESAT_ON = new NotifyEvent();
	public static final NotifyEvent NE_SCREEN_ON = new NotifyEvent();
	public static final NotifyEvent NE_BACKCAR = new NotifyEvent();
	public static final NotifyEvent NE_LEFTRIGHT_LIGHT = new NotifyEvent();

	public static final NotifyEvent NE_SLEEP_WAKEUP = new NotifyEvent();
	public static final NotifyEvent NE_CAR_BACKCAR = new NotifyEvent();
	public static final NotifyEvent NE_VIDEO_PORT_REQUEST = new NotifyEvent();
	public static final NotifyEvent NE_MCU_STANDBY = new NotifyEvent();
	public static final NotifyEvent NE_ENGINE_START = new NotifyEvent();

	public static final NotifyEvent NE_ACC_ON = new NotifyEvent();
	public static final NotifyEvent NE_BLACK_SCREEN = new NotifyEvent();

	public static final NotifyEvent NE_ID3_TITLE = new NotifyEvent();
	public static final NotifyEvent NE_ID3_ARTIST = new NotifyEvent();
	public static final NotifyEvent NE_ID3_ALBUM = new NotifyEvent();

	public static final NotifyEvent NE_PLAY_STATUS = new NotifyEvent();
	public static final NotifyEvent NE_PLAY_TRACK = new NotifyEvent();
	public static final NotifyEvent NE_PLAY_TIME = new NotifyEvent();

	public static final NotifyEvent NE_REPEAT_MODE = new NotifyEvent();
	public static final NotifyEvent NE_RANDOM_MODE = new NotifyEvent();

	public static final NotifyEvent NE_FOLDER_NAME = new NotifyEvent();


	public static final NotifyEvent NE_LANGUAGE = new NotifyEvent();
	public static final NotifyEvent NE_BACKCAR_MIRROR = new NotifyEvent();
	public static final NotifyEvent NE_LAMPLET_ON = new NotifyEvent();
	public static final NotifyEvent NE_SYSTEM_CFGOK = new NotifyEvent();
	public static final NotifyEvent NE_HANDBRAKE_ON = new NotifyEvent();
	public static final NotifyEvent NE_HANDBRAKE_ENABLE = new NotifyEvent();
	public static final NotifyEvent NE_SIGNAL_NTSC_PAL = new NotifyEvent();
	public static final NotifyEvent NE_RESERVE_ACTION0 = new NotifyEvent();
	public static final NotifyEvent NE_RESERVE_ACTION1 = new NotifyEvent();
	public static final NotifyEvent NE_AUDIO_OCCUPEID = new NotifyEvent();
	public static final NotifyEvent NE_CAR_AUDIO_CHANNEL = new NotifyEvent();
	public static final NotifyEvent NE_STEER_ANGLE = new NotifyEvent();
	public static final NotifyEvent NE_BACKCAR_360CAMERA = new NotifyEvent();
	public static final NotifyEvent NE_RIGHT_CAMERA = new NotifyEvent();
	public static final NotifyEvent NE_BACKLIGHT = new NotifyEvent();
	public static final NotifyEvent NE_MCU_BOOT = new NotifyEvent();
	public static final NotifyEvent NE_MOBILE_LINK = new NotifyEvent();
	/**
	 * Events that the car handlers, modes and chips queue their tasks on under these names.
	 */
	public static final NotifyEvent busQueue = new NotifyEvent(), callbackHub = new NotifyEvent();
	/**
	 * Each declarator in these comma lists builds its own instance, so no two names here refer to
	 * the same event object.
	 */
	public static final NotifyEvent dispatcher = new NotifyEvent(), eventSource = new NotifyEvent();
	public static final NotifyEvent eventSourceAlt = new NotifyEvent(), genreRegistry = new NotifyEvent();
	public static final NotifyEvent modeListeners = new NotifyEvent(), runnableQueue = new NotifyEvent();
	public static final NotifyEvent airLevelQueue = new NotifyEvent(), idleNotifier = new NotifyEvent();
	public static final NotifyEvent keyEvent = new NotifyEvent(), powerEvents = new NotifyEvent();
	public static final NotifyEvent screenEvents = new NotifyEvent(), state = new NotifyEvent();
	public static final NotifyEvent stateBus = new NotifyEvent(), stateEvent = new NotifyEvent();
	public static final NotifyEvent stepQueue = new NotifyEvent(), timeChannel = new NotifyEvent();
	public static final NotifyEvent configChannel = new NotifyEvent(), sourceEvent = new NotifyEvent();
	public static final NotifyEvent channelTimer = new NotifyEvent(), otgChannel = new NotifyEvent();
	public static final NotifyEvent timerBus = new NotifyEvent(), modeChannel = new NotifyEvent();
	public static final NotifyEvent primaryChannel = new NotifyEvent(), secondaryChannel = new NotifyEvent();
	public static final NotifyEvent primaryQueue = new NotifyEvent(), secondaryQueue = new NotifyEvent();
	public static final NotifyEvent secondChannel = new NotifyEvent(), radioBus = new NotifyEvent();
	public static final NotifyEvent poster = new NotifyEvent(), startupChannel = new NotifyEvent();
	/** CarplayChipHandler waits on it for the end of the boot animation; no file of the tree fires it. */
	public static final NotifyEvent bootAnimNotifier = new NotifyEvent();
	
	/**
	 * These three, like NE_CHANDE_APP_ID, are NotifyEventParam instances, so their notifications
	 * carry an Object argument.
	 */
	public static final NotifyEventParam NE_VIEW_TOUCH = new NotifyEventParam();
	public static final NotifyEventParam NE_VIDEO_FORMAT = new NotifyEventParam();
	public static final NotifyEventParam NE_STEER_FORMAT = new NotifyEventParam();


	/**
	 * An anonymous NotifyEventParam subclass whose mValues cache lasts for the whole program,
	 * since the field is static.
	 */
	public static final NotifyEventParam NE_RADAR = new NotifyEventParam(){
		// Maps radar index to the last value forwarded. A missing index reads as 0, so a first
		// value of 0 for any index is never passed on.
		SparseIntArray mValues = new SparseIntArray();
		@Override
		public synchronized void onNotify(Object p) {
			try {
				// A payload that is not an int[] throws ClassCastException here, and the catch
				// below prints and drops it.
				int[] param = (int[]) p;
				// The payload must be exactly {code, value}; null or any other length is ignored
				// without a message.
				if (null == param || param.length != 2) {
					return;
				}
				// Only notify when the value at this radar index changes
				int index = param[0] - 13;
				// Example: {15, 3} gives index 2, and get returns 0, so 3 is stored and forwarded.
				// A repeated {15, 3} matches and is dropped; a later {15, 0} differs from 3 and is
				// forwarded.
				if (mValues.get(index, 0) != param[1]) {
					mValues.put(index, param[1]);
					// The original array is forwarded, not the shifted index, so listeners still
					// see the raw code.
					super.onNotify(p);
				}
			} catch (Exception e) {
				// Any exception raised inside, including from super.onNotify, is printed and
				// swallowed, so the caller of onNotify never sees it.
				e.printStackTrace();
			}
		}
	};

}
