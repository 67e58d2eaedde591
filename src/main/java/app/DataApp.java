/*
 * Holds the package names and intent actions of the companion apps, plus shared mutable state that
 * other classes read and write directly. That state is the per-package category flags in
 * APP_PROPERTY, the listener maps, the audio fix objects and a few int flags. ToolkitApp's package
 * tests mask APP_PROPERTY, so a package with flags 3 counts as both navi (bit 1) and player (bit
 * 2). A package never put there reads 0 and fails every test.
 */
package app;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import util.ComparableSparseIntArray;

import util.ITopListener;
import util.ObjectAudioFix;

/**
 * Package names and actions of the sibling apps, and per-app state read by the modules. The
 * package of each app is the com.valdetra package its activities are launched in elsewhere in the
 * tree.
 */
public class DataApp {
	/**
	 * These are static but not final, so they are not compile-time constants: any code may
	 * reassign one at run time, and every later reader sees the new value.
	 */
	public static String sAppMedia = "com.valdetra.media";
	public static String sAppRadioPrefix = "com.valdetra.radio";
	public static String sAppBtPrefix = "com.valdetra.bt";
	public static String sAppAudioPlayerPrefix = "com.valdetra.music";
	public static String sAppVideoPlayerPrefix = "com.valdetra.video";
	public static String sAppDvdPrefix = "com.valdetra.dvd";
	public static String sAppTvPrefix = "com.valdetra.tv";
	public static String sAppDvrPrefix = "com.valdetra.dvr";
	public static String sAppOutDvrPrefix = "com.valdetra.exdvr";
	public static String sAppCarVideoPrefix = "com.valdetra.carui";
	public static String sAppCarRadioPrefix = "com.valdetra.carradio";
	public static String sAppCarSettingsPrefix = "com.valdetra.canbus";
	public static String sAppRightCameraPrefix = "com.valdetra.rearcamera";
	public static String sAppFrontCameraPrefix = "com.valdetra.forwardcamera";
	public static String sAppLeftCameraPrefix = "com.valdetra.aftercamera";
	public static String sGallery = "com.android.gallery3d";

	/**
	 * Each action holds the same text as the matching package field but is a separate field, so
	 * reassigning one leaves the other as it was.
	 */
	public static String sActionRadio = "com.valdetra.radio";
	public static String sActionBt = "com.valdetra.bt";
	public static String sActionAudioPlayer = "com.valdetra.music";
	public static String sActionVideoPlayer = "com.valdetra.video";
	public static String sActionCarVideo = "com.valdetra.carui";
	public static String sActionFrontCamera = "com.valdetra.forwardcamera";
	public static String sActionLeftCamera = "com.valdetra.aftercamera";

	/**
	 * Category flags per package (1 navi, 2 player, 4 tip, 8 mutex, 16 no sound handling, 64 core,
	 * 128 player that keeps the sound IC unmuted, 256 updated system app); 0 for unknown packages.
	 */
	public static final ComparableSparseIntArray<String> APP_PROPERTY = new ComparableSparseIntArray<String>(0);
	/**
	 * Listeners told when their package comes to or leaves the top.
	 */
	public static final ConcurrentHashMap<String, ITopListener> TOP_LISTENERS_1 = new ConcurrentHashMap<String, ITopListener>();
	/**
	 * A separate map from TOP_LISTENERS_1 with the same types; as a ConcurrentHashMap it rejects
	 * null keys and null values.
	 */
	public static final ConcurrentHashMap<String, ITopListener> stateMap = new ConcurrentHashMap<String, ITopListener>();
	public static ITopListener primaryState, secondaryState;
	/**
	 * Unlike the two listener maps, this is a plain HashMap with no locking of its own.
	 */
	public static final HashMap<String, ObjectAudioFix> AUDIO_FIX_OBJS = new HashMap<String, ObjectAudioFix>();

	/**
	 * Written by HandlerApp.isNaviRunning, which stores its argument unchanged.
	 */
	public static int sIsNaviRunning = 0;
	/**
	 * 1 once the boot animation has ended and the boot has completed.
	 */
	public static int sBootAnimOver = 0;
	/**
	 * Set to 1 by the chip-code check one minute after start.
	 */
	public static int sourceId = 0;
	/**
	 * Nonzero makes HandlerStore.loadData run the SharedBus tasks even when the build is unchanged.
	 */
	public static int defaultMode = 0;
	public static String camera360Package = "com.valdetra.camera360";
	public static String avPackage = "com.valdetra.av";
	public static String avAction = "com.valdetra.av";
	public static String auxPackage = "com.valdetra.aux";
	public static String auxAction = "com.valdetra.aux";
	public static String eqPackage = "com.valdetra.eq";
	public static String eqAction = "com.valdetra.eq";
	public static String homePackage = "com.valdetra.home";
	public static String homeAction = "com.valdetra.home";
	/**
	 * These three have no initializer, so they are null until some code assigns them.
	 */
	public static String fileManagerPackage, launcherPackage, navAction;
}
