/*
 * Customer base module that sets up a head unit's chip-specific devices and shared behaviour, with
 * subclasses chosen by numeric customer id through createCustomerById. The constructor restores
 * fan settings from SharedPreferencesUtils storage, or from the FAN_CFG property when nothing is
 * stored. in() and out() register and remove the event listeners. onCfg() selects the bluetooth,
 * DVD, audio, video and radio modules by chip id, reading the customer_config.properties file
 * through smartLaod(). Each canbus id change runs run(), which undoes the previous canbus's
 * adjustments through releaseCanbus() before applying the new one's through loadCanbus(). A
 * one-second tick switches the fan against the stored thresholds once the MCU is on and the unit
 * is awake.
 */
package module.customer;

import android.app.UiModeManager;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import app.App;
import app.DataApp;
import app.ObjApp;
import app.ToolkitApp;

import base.Configure;
import base.ModuleLicense;
import base.ServiceKeeper;
import base.event.KeyEvent;
import base.event.KeyEventManager;
import base.event.KeyEventNotify;
import base.event.ModeManager;

import bsp.HandlerBsp;

import chip.Chip;
import chip.DataChip;
import chip.HandlerChip;
import chip.S7731;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.jni.ToolsJni;
import com.valdetra.ms.R;

import dev.DataDev;
import dev.DevSerialInfo;
import dev.HandlerDev;
import dev.ReceiverBt;
import dev.ToolkitDev;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;

import module.bluetooth.CmdBtSG9832;
import module.bt.DataBt;
import module.bt.EventBt;
import module.bt.HandlerBt;
import module.canbus.DataCanbus;
import module.canbus.EventCanbus;
import module.canbus.HandlerCanbus;
import module.dvd.DataDvd;
import module.dvd.HandlerDvd;
import module.gesture.GestureModule;
import module.main.CmdMain;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import module.radio.DataRadio;
import module.radio.HandlerRadio;
import module.sound.AudioDevice;
import module.sound.C2313;
import module.sound.C32107;
import module.sound.C32107S;
import module.sound.C3702;
import module.sound.C7602;
import module.sound.C7604;
import module.sound.C7738;
import module.sound.C7738NOR7870;
import module.sound.C7738NOR7870TDM;
import module.sound.C7739;
import module.sound.C8288;
import module.sound.CmdSound3702;
import module.sound.CmdSound8288;
import module.sound.DataSound;
import module.sound.HandlerSound;
import module.sound.ModuleSound;
import module.tpms.DataTpms;
import module.tpms.HandlerTpms;
import module.tpms.ModuleTpmsProxy;
import module.tpms.TpmsBase;
import module.video.DataVideo;
import module.video.HandlerVideo;
import module.video.ImageDevice;
import module.video.V2850;
import module.video2.DeviceManager;
import module.video2.ImageDevice2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plugins.BusKtv;
import plugins.CarLink;
import plugins.devs.SerialPlugin;

import qin.reflex.ReflexMethod;

import store.DataStore;
import store.HandlerStore;

import util.HandlerHelper;
import util.HandlerNotRemove;
import util.HandlerRemove;
import util.IEventHandler;
import util.IReceiver;
import util.ITopListener;
import util.JumpPage;
import util.Reflection;
import util.SharedPreferencesUtils;
import util.ToolkitBacklight;
import util.ToolkitMath;
import util.Utils;
import util.log.FileUtils;

/**
 * Also serves as the IRemoteModule binder stub, as the Runnable run on canbus id changes, and as
 * the configuration callback for the second-generation image devices.
 */
public class CustomerBase extends IRemoteModule.Stub implements Runnable, DeviceManager.IImageChannelConfig {
	/**
	 * Integer keys for sharedUtils. A custom EQ slot is stored under its index plus BASE, so EQ
	 * slot 9 uses key 1009.
	 */
	public class SaveFlag {
		public static final int BASE = 1000;

		/**
		 * Slots 9 to 13 give keys 1009 to 1013, which are the five named custom EQ keys; cmd()
		 * accepts only slots above 8.
		 */
		public static final int CUSTOM_EQ_ONE = BASE + 9;
		public static final int CUSTOM_EQ_TWO = BASE + 10;
		public static final int CUSTOM_EQ_THREE = BASE + 11;
		public static final int CUSTOM_EQ_FOUR = BASE + 12;
		public static final int CUSTOM_EQ_FIVE = BASE + 13;


		/**
		 * Fan auto mode (1 or 0), the two-element {turn off, turn on} temperature pair, and the
		 * manual fan on/off state.
		 */
		public static final int FAN_AUTO_MODE = BASE + 14;
		public static final int FAN_AUTO_MODE_TEMPS = BASE + 15;
		public static final int FAN_SWITCH = BASE + 16;
	}

	/**
	 * Read by smartLaod() with Configure to get the DVD, audio, bluetooth, kept-service and
	 * disabled-package settings.
	 */
	public static final String CONFIGURE_FILE = ObjApp.platformSysPath() + "/app/customer_config.properties";
	/**
	 * Layout is {auto mode, fan enabled, turn-off temperature, turn-on temperature};
	 * loadFanController() uses it as the fallback when nothing is stored.
	 */
	private final int[] fanCfg;

	/**
	 * Ids 0 and 1 both map to C_001_FYT, and several ids between 100 and 141 have no entry.
	 */
	static SparseArray<Class<? extends CustomerBase>> mCustomerClzzes = new SparseArray<>();

	static {
		mCustomerClzzes.put(0, C_001_FYT.class);
		mCustomerClzzes.put(1, C_001_FYT.class);
		mCustomerClzzes.put(2, C_002_SYU.class);
		mCustomerClzzes.put(3, C_003_QLTC.class);
		mCustomerClzzes.put(4, C_004_YG.class);
		mCustomerClzzes.put(5, C_005_MTU.class);
		mCustomerClzzes.put(6, C_006_ZYC.class);
		mCustomerClzzes.put(7, C_007_RL.class);
		mCustomerClzzes.put(8, C_008_KYD.class);
		mCustomerClzzes.put(9, C_009_PCBA.class);
		mCustomerClzzes.put(10, C_010_CXJ.class);
		mCustomerClzzes.put(11, C_011_ZX.class);
		mCustomerClzzes.put(12, C_012_YL.class);
		mCustomerClzzes.put(13, C_013_SBD.class);
		mCustomerClzzes.put(14, C_014_DC.class);
		mCustomerClzzes.put(15, C_015_KQ.class);
		mCustomerClzzes.put(16, C_016_CML.class);
		mCustomerClzzes.put(17, C_017_FFD.class);
		mCustomerClzzes.put(18, C_018_ZAT.class);
		mCustomerClzzes.put(19, C_019_BYZH.class);
		mCustomerClzzes.put(20, C_020_GM.class);
		mCustomerClzzes.put(21, C_021_JYT.class);
		mCustomerClzzes.put(22, C_022_KBT.class);
		mCustomerClzzes.put(23, C_023_HY.class);
		mCustomerClzzes.put(24, C_024_RB.class);
		mCustomerClzzes.put(25, C_025_SYZH.class);
		mCustomerClzzes.put(26, C_026_BJ.class);
		mCustomerClzzes.put(27, C_027_XJL.class);
		mCustomerClzzes.put(28, C_028_OHA.class);
		mCustomerClzzes.put(29, C_029_KSH.class);
		mCustomerClzzes.put(30, C_030_FXT.class);
		mCustomerClzzes.put(31, C_031_AY.class);
		mCustomerClzzes.put(32, C_032_PSD.class);
		mCustomerClzzes.put(33, C_033_KZ.class);
		mCustomerClzzes.put(34, C_034_FYI.class);
		mCustomerClzzes.put(35, C_035_WEK.class);
		mCustomerClzzes.put(36, C_036_CHS.class);
		mCustomerClzzes.put(37, C_037_JLH.class);
		mCustomerClzzes.put(38, C_038_ANB.class);
		mCustomerClzzes.put(39, C_039_FAD.class);
		mCustomerClzzes.put(40, C_040_LMA.class);
		mCustomerClzzes.put(41, C_041_HOG.class);
		mCustomerClzzes.put(42, C_042_SP.class);
		mCustomerClzzes.put(43, C_043_JY.class);
		mCustomerClzzes.put(44, C_044_HCF.class);
		mCustomerClzzes.put(45, C_045_KDE.class);
		mCustomerClzzes.put(46, C_046_DFQC.class);
		mCustomerClzzes.put(47, C_047_JC.class);
		mCustomerClzzes.put(48, C_048_DDFG.class);
		mCustomerClzzes.put(49, C_049_SMS.class);
		mCustomerClzzes.put(50, C_050_ZRCN.class);
		mCustomerClzzes.put(51, C_051_HYI.class);
		mCustomerClzzes.put(52, C_052_LOM.class);
		mCustomerClzzes.put(53, C_053_ZHAN.class);
		mCustomerClzzes.put(54, C_054_YIC.class);
		mCustomerClzzes.put(55, C_055_LYU.class);
		mCustomerClzzes.put(56, C_056_DM.class);
		mCustomerClzzes.put(57, C_057_ZTFR.class);
		mCustomerClzzes.put(58, C_058_CT.class);
		mCustomerClzzes.put(59, C_059_XPH.class);
		mCustomerClzzes.put(60, C_060_XYT.class);
		mCustomerClzzes.put(61, C_061_XY.class);
		mCustomerClzzes.put(62, C_062_XHCN.class);
		mCustomerClzzes.put(63, C_063_DZSJ.class);
		mCustomerClzzes.put(64, C_064_FYZN.class);
		mCustomerClzzes.put(65, C_065_KYA.class);
		mCustomerClzzes.put(66, C_066_CNC.class);
		mCustomerClzzes.put(67, C_067_MCL.class);
		mCustomerClzzes.put(68, C_068_LUC.class);
		mCustomerClzzes.put(69, C_069_ACK.class);
		mCustomerClzzes.put(70, C_070_XSH.class);
		mCustomerClzzes.put(71, C_071_DAOH.class);
		mCustomerClzzes.put(72, C_072_MLT.class);
		mCustomerClzzes.put(73, C_073_ACX.class);
		mCustomerClzzes.put(74, C_074_YHAO.class);
		mCustomerClzzes.put(75, C_075_OTO.class);
		mCustomerClzzes.put(76, C_076_YCD.class);
		mCustomerClzzes.put(77, C_077_YIAD.class);
		mCustomerClzzes.put(78, C_078_TXB.class);
		mCustomerClzzes.put(79, C_079_GYOU.class);
		mCustomerClzzes.put(80, C_080_GSHI.class);
		mCustomerClzzes.put(81, C_081_XZC.class);
		mCustomerClzzes.put(82, C_082_LTU.class);
		mCustomerClzzes.put(83, C_083_MWS.class);
		mCustomerClzzes.put(84, C_084_JRJ.class);
		mCustomerClzzes.put(85, C_085_XWH.class);
		mCustomerClzzes.put(86, C_086_HBS.class);
		mCustomerClzzes.put(87, C_087_BDYH.class);
		mCustomerClzzes.put(88, C_088_HTT.class);
		mCustomerClzzes.put(89, C_089_BFD.class);
		mCustomerClzzes.put(90, C_090_KDA.class);
		mCustomerClzzes.put(91, C_091_KET.class);
		mCustomerClzzes.put(92, C_092_CLL.class);
		mCustomerClzzes.put(93, C_093_DH.class);
		mCustomerClzzes.put(94, C_094_DZSJ2.class);
		mCustomerClzzes.put(95, C_095_TZY.class);
		mCustomerClzzes.put(96, C_096_KH.class);
		mCustomerClzzes.put(97, C_097_HLTX.class);
		mCustomerClzzes.put(98, C_098_JKD.class);
		mCustomerClzzes.put(99, C_099_HYUN.class);
		mCustomerClzzes.put(100, C_100_XZHAN.class);
		mCustomerClzzes.put(102, Customer_102.class);
		mCustomerClzzes.put(103, Customer_103.class);
		mCustomerClzzes.put(104, Customer_104.class);
		mCustomerClzzes.put(105, Customer_105.class);
		mCustomerClzzes.put(107, Customer_107.class);
		mCustomerClzzes.put(108, Customer_108.class);
		mCustomerClzzes.put(110, C_110_KYUE.class);
		mCustomerClzzes.put(111, C_111_KEDA.class);
		mCustomerClzzes.put(112, C_112_YUF.class);
		mCustomerClzzes.put(113, C_113_HLYD.class);
		mCustomerClzzes.put(114, C_114_ZHIF.class);
		mCustomerClzzes.put(115, C_115_YDT.class);
		mCustomerClzzes.put(116, C_116_YIN.class);
		mCustomerClzzes.put(118, C_118_ZHTD.class);
		mCustomerClzzes.put(119, C_119_YOUH.class);
		mCustomerClzzes.put(121, C_121_HAOD.class);
		mCustomerClzzes.put(122, C_122_YUNZ.class);
		mCustomerClzzes.put(123, C_123_KAIQY.class);
		mCustomerClzzes.put(124, C_124_ZHAN2.class);
		mCustomerClzzes.put(125, C_125_KYD2.class);
		mCustomerClzzes.put(126, C_126_FXZL.class);
		mCustomerClzzes.put(127, C_127_YIN2.class);
		mCustomerClzzes.put(128, C_128_HIW.class);
		mCustomerClzzes.put(129, C_129_TUMU.class);
		mCustomerClzzes.put(130, C_130_YUEC.class);
		mCustomerClzzes.put(131, C_131_YIN3.class);
		mCustomerClzzes.put(132, C_132_YIN4.class);
		mCustomerClzzes.put(133, C_133_CMEI.class);
		mCustomerClzzes.put(134, C_134_YUNC.class);
		mCustomerClzzes.put(135, C_135_YXI.class);
		mCustomerClzzes.put(136, C_136_ANC.class);
		mCustomerClzzes.put(137, C_137_LZH.class);
		mCustomerClzzes.put(138, C_138_XYZ.class);
		mCustomerClzzes.put(139, C_139_MTA.class);
		mCustomerClzzes.put(140, C_140_YFEN.class);
		mCustomerClzzes.put(141, C_141_SHITU.class);
	}

	/**
	 * While true, smartLaod() takes the DVD, audio, image and bluetooth names from configMap
	 * instead of the configuration file.
	 */
	static boolean debugConfig = false;
	static HashMap<String, String> configMap = null;

	/**
	 * configMap is replaced only when debugging is enabled; disabling keeps the old map but
	 * smartLaod() then ignores it.
	 */
	public static void debug(HashMap<String, String> map, boolean dbgEnable) {
		debugConfig = dbgEnable;
		if (debugConfig) {
			configMap = map;
		}
	}

	/**
	 * Returns null if the chosen class cannot be instantiated, because the exception is swallowed;
	 * Class.newInstance needs an accessible no-argument constructor.
	 */
	public static CustomerBase createCustomerById(int id) {
		CustomerBase base = null;
		try {
			// Ids without an entry fall back to C_001_FYT, for example 101, 106, 109, 117 and 120.
			Class<? extends CustomerBase> clzz = mCustomerClzzes.get(id, C_001_FYT.class);
			base = clzz.newInstance();
		} catch (Exception e) {
		}
		return base;
	}


	/**
	 * Holds the 36 main-volume entries copied out of the sound table by loadCanbus(), so that
	 * releaseCanbus() can write them back.
	 */
	protected final int[] volMain = new int[36];
	/**
	 * mSerialOld holds the serial port that loadCanbus() took from another user, and mCanbusSerial
	 * holds the canbus serial it opened; run() releases both on the next canbus change.
	 */
	protected DevSerialInfo mSerialOld = null;
	protected DevSerialInfo mCanbusSerial = null;

	/**
	 * Last value passed to forceArmAnalogOutput(), which acts only when the requested value
	 * differs from this one.
	 */
	protected boolean isForceArmAnalog = false;
	/**
	 * Set in onCfg(); until then it is 0, so getExtraBlueMicGpio() returns -1 and
	 * setAudioChannel() skips its chip-8 branch.
	 */
	protected int mChipId = 0x0;

	/**
	 * Runs after this class's field initializers, so tempsOffanCtl is still null and the fan
	 * defaults are 1 unless preInit() changed them.
	 */
	public CustomerBase() {
		// Called first so that a subclass can set tempsOffanCtl, defAutoFanCtrl or defFanEnable
		// before they are read. The subclass's own field initializers have not run yet at this
		// point.
		preInit();
		sharedUtils = new SharedPreferencesUtils("customer_" + DataCustomer.sCustomerId);

		// A stored pair of exactly two temperatures means the user or a previous boot already
		// saved thresholds, and in that case the stored pair wins.
		int[] temps = sharedUtils.getIntArray(SaveFlag.FAN_AUTO_MODE_TEMPS);
		boolean loadStore = false;
		if (temps != null && temps.length == 2) {
			loadStore = true;
		}
		// Handlers that are no chip.Chip (chip codes 1-4, 6, others) have no pair of their own: chip.Chip's constant default.
		int[] temps_defs = tempsOffanCtl != null || DataChip.sChip instanceof Chip ? tempsOffanCtl : new int[]{85, 90};
		// When neither preInit() nor the stored value supplied a pair, a chip.Chip handler
		// provides its own pair.
		if (temps_defs == null && DataChip.sChip instanceof Chip) {
			temps_defs = ((Chip) DataChip.sChip).getTempsOffanCtl();
		}
		// With no stored pair, no preInit() pair and a non-Chip handler, temps_defs is {85, 90},
		// so the fan turns off below 85 and turns on at 90.
		tempsOffanCtl = loadStore || temps_defs == null ? temps : temps_defs;
		// These two packages are killed by disApp whenever they come to the top.
		DataApp.TOP_LISTENERS_1.put("com.dofun.dofunweather.main", disApp);
		DataApp.TOP_LISTENERS_1.put("com.dofun.variety", disApp);

		// fanCfg copies the two threshold values, so later in-place changes to tempsOffanCtl do
		// not alter these defaults.
		fanCfg = new int[]{defAutoFanCtrl, defFanEnable, tempsOffanCtl[0], tempsOffanCtl[1]};
		// The FAN_CFG property applies only on a first run. Once fanAutoMode() or
		// setupFanAutoModeTemp() persists a change, loadStore is true on later boots and the
		// property is no longer read.
		if (!loadStore) {
			String config = Configure.Property.FAN_CFG.strValue("");
			if (config != null && !config.isEmpty()) {
				int[] fans = Utils.stringToInts(config);
				Log.e("AA", "===========>>> CustomerBase fan config : " + config + " values : "
						+ Arrays.toString(fans) + " sCustomerId: " + DataCustomer.sCustomerId);
				if (fans != null) {
					// negative values keep the default
					for (int i = 0; i < fanCfg.length && i < fans.length; i++) {
						if (fans[i] >= 0) {
							fanCfg[i] = fans[i];
						}
					}
					// Both calls persist only on change. For example, FAN_CFG values {0, -1, 70,
					// 80} make fanCfg {0, defFanEnable, 70, 80}; auto mode then goes from true to
					// false and is saved, and the thresholds 70/80 are saved too.
					fanAutoMode(fanCfg[0] == 1);
					setupFanAutoModeTemp(fanCfg[2], fanCfg[3]);
				}
			}
		}

		// When persist.fyt.ui.txz is true, key codes 3 (logged as Home) and 532 are consumed here
		// and forwarded to HandlerMain as update 0x85 carrying the key code.
		boolean txzChoose = Utils.getPropForBoolean("persist.fyt.ui.txz", false);
		Log.e("TXZ", "========>>> isTxz: "+txzChoose);
		if(txzChoose){
			KeyEvent txzClickListener = new KeyEvent() {
				@Override
				public boolean onLongClick(int keyCode, int duration) {
					return false;
				}

				@Override
				public boolean onClick(int keyCode) {
					Log.e("TXZ", "========>>>Home keyCode : " + keyCode);
					HandlerMain.update(0x85, new int[]{keyCode});
					return true;
				}
			};
			KeyEventManager.getInstance().setKeyEvent(3, txzClickListener);
			KeyEventManager.getInstance().setKeyEvent(532, txzClickListener);
		}
	}

	/**
	 * Subclass hook run at the very start of the constructor; empty here.
	 */
	protected void preInit() {
	}

	/**
	 * Must be paired with out(), which removes the same listeners. Canbus id changes run this
	 * object's run(), and both MCU-on and sleep-wakeup events feed the running check.
	 */
	public void in() {
		setupCustomerInfo();
		// This object is itself the Runnable, so each canbus id change triggers run() and switches
		// the canbus-specific setup.
		EventCanbus.NE_CANBUS_ID.addNotify(this, 1);
		EventMain.NE_ACC_ON.addNotify(ACCONChanged, 1);
		EventMain.NE_MCU_ON.addNotify(running, 0);
		EventMain.NE_SLEEP_WAKEUP.addNotify(running, 1);
		EventMain.NE_LAMPLET_ON.addNotify(nightChanged, 1);
		EventMain.NE_LAMPLET_ON.addNotify(D1Changed, 1);
	}

	/**
	 * Removes exactly the six listeners that in() added.
	 */
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(ACCONChanged);
		EventCanbus.NE_CANBUS_ID.removeNotify(this);
		EventMain.NE_MCU_ON.removeNotify(running);
		EventMain.NE_SLEEP_WAKEUP.removeNotify(running);
		EventMain.NE_LAMPLET_ON.removeNotify(nightChanged);
		EventMain.NE_LAMPLET_ON.removeNotify(D1Changed);
	}

	/** Hooks C_095_TZY and C_112_YUF override; no file of the tree calls them or shows their body. */
	public void disablePopAudioFlag() {
	}

	public void onServicesReady() {
	}

	/** Set by C_086_HBS before in(); no file of the tree reads them. */
	public int throttleShort, throttleLong;

	/**
	 * Starts helper apps and services, excludes the listed packages and paths from ModuleSound
	 * handling, and starts the services and disables the packages that smartLaod() read. If
	 * smartLaod() has not run, those two lists are empty and nothing is started or disabled from
	 * them.
	 */
	public void bootReady() {
		Log.e("Qin", " ------->> bootReady");
		JumpPage.startApplicationByPkg("com.youzi.customer.service");
		JumpPage.startHaoGuObd();
		JumpPage.startCheXunWang();
		// Packages passed to setupIgnoreApp are excluded from ModuleSound handling; the DVR
		// package is added only if it is installed.
		ModuleSound sound = ModuleSound.getInstance();
		sound.setupIgnoreApp("com.android.bluetooth");
		BusKtv.getInstance().start(App.getInstance());
		if (JumpPage.isInstalled(App.getInstance(), "com.ankai.cardvr")) {
			sound.setupIgnoreApp("com.ankai.cardvr");
		}
		sound.setupIgnoreApp("com.williexing.android.apps.xcdvr1");
		sound.setupIgnoreApp("com.maitianiot.rl.carsetapp");
		sound.setupIgnoreApp("com.maitianiot.rl.carservice");
		sound.setupIgnoreApp("/system/bin/CarplayService");
		sound.setupIgnoreApp("com.valdetra.carlink");
		// Polls every 500 ms until syu.imageic.inited is "1". Only then is the camera service kept
		// alive and started, and only if its app is enabled.
		HandlerRemove.getInstance().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Removes any pending copy of this task before it may repost itself, so only one
				// poll is queued at a time.
				HandlerRemove.getInstance().removeCallbacks(this);
				if (Utils.getPropForString("syu.imageic.inited", "0").equals("1")) {
					if (ToolkitApp.isAppEnable("com.valdetra.fourcamera2")) {
						ServiceKeeper.keepService(true, "com.valdetra.fourcamera2", "com.valdetra.fourcamera");
						JumpPage.serviceByActionAndPkg("com.valdetra.fourcamera", "com.valdetra.fourcamera2");
					}
				} else {
					HandlerRemove.getInstance().postDelayed(this, 500);
				}
			}
		}, 500);

		JumpPage.broadcastByIntentName("com.example.clxycontrolservice.check", "com.example.clxycontrolservice");
		// Both lists come from the configuration file through smartLaod(); an empty string makes
		// each call do nothing.
		disableApps(disablePkgs);
		loadServices(services);
		JumpPage.startFytGesture();

		// Both voice options default to true when the properties are unset.
		CarLink.getInstance().setSharedVoiceKey(Configure.Property.MD_SHARE_VOICE_KEY.booleanValue(true));
		CarLink.getInstance().setVoiceActionWithLink(
				Configure.Property.MD_SHARE_VOICE_ACTION_KEY.booleanValue(true));

	}

	/**
	 * Configures the video chip and the 360 key, records the chip id, picks the bluetooth setup,
	 * then runs the chip-specific config method. The audio device is configured last so that it
	 * sees the module choices the config method made.
	 */
	public void onCfg() {
		if (DataChip.sChip instanceof Chip) {
			((Chip) DataChip.sChip).configVideoChip(this);
		}
		config360();
		mChipId = DataChip.getChipId();
		Log.e("module", "================>>> " + this + " chip : " + mChipId);

		// Chip 7 gets its bluetooth in config9853(). Chip 5 gets it through loadBluetooth(""),
		// which falls back to the sys.fyt.bluetooth_type property. Every other chip uses
		// ToolkitDev.setupDevBt().
		if (mChipId != 7) {
			if (mChipId == 5) {
				loadBluetooth("");
			} else {
				ToolkitDev.setupDevBt();
			}
		}
		// Chips 9, 10, 11, 12 and 13 all end up in config9853() through config7862(); chip ids 2
		// and 0 match no case.
		switch (mChipId) {
			case 1:
				config786();
				break;
			case 3:
				config3188();
				break;
			case 4:
				configSofia();
				break;
			case 5:
				configSg9832();
				break;
			case 6:
				configPX5();
				break;
			case 7:
				config9853();
				break;
			case 8:
				config7731();
				break;
			case 9:
				config7862();
				break;
			case 10:
				config9863();
				break;
			case 11:
				config7870();
				break;
			case 12:
				config2386();
				break;
			case 13:
				config7865();
				break;
			default:
				break;
		}

		// Runs after the chip's config method so that it sees the audio device the chip config
		// loaded.
		if(DataChip.sChip instanceof Chip && DataSound.sCmd instanceof AudioDevice){
			((Chip) DataChip.sChip).configAudioDevice((AudioDevice) DataSound.sCmd);
		}

		// With sys.syu.modle_ui_handle true, the key-9 event is consumed and sent to HandlerMain
		// as update 0x3C.
		if (SystemProperties.getBoolean("sys.syu.modle_ui_handle", false)) {
			KeyEventNotify.getInstance().setKeyEvent(9, new KeyEventNotify.IEvent() {

				@Override
				public boolean handle() {
					HandlerMain.update(0x3C, new int[] { 9 });
					return true;
				}
			});
		}
		// Installing the voice-assistant package switches voice handling to run with bluetooth.
		if (JumpPage.isInstalled(App.getInstance(), "com.tencent.wecarspeech")) {
			HandlerBsp.handleVoiceWithBt();
		}
	}

	/**
	 * Uses ttyS2 for the DVD and ttyS1 at 115200 baud for the amplifier.
	 */
	protected void config786() {
		ToolkitDev.setupDevDvd8288("/dev/ttyS2");
		ToolkitDev.setupDevAmp("/dev/ttyS1", 115200, 1);
	}

	/**
	 * Selects module 3 for both sound and DVD; the onCfg() switch does not include it.
	 */
	protected void config8700() {
		HandlerSound.moduleId(3);
		HandlerDvd.moduleId(3);
	}

	protected void config3188() {
	}

	protected void configSofia() {
		HandlerChip.initSofia();
	}

	/**
	 * Matches config9853() except that it adds no video-port listener and does not create the
	 * gesture module.
	 */
	protected void configSg9832() {
		setup9853Bluetooth();
		int dvd_ext = SystemProperties.getInt("sys.syu.dvd_external", 0);
		// With sys.syu.dvd_external set to 1, the MCU disc detection flag is 0; otherwise it is 1.
		DataDvd.sExistDiscDetectByMcu = dvd_ext == 1 ? 0 : 1;
		DataMain.sStandbyAndMute = true;
		DataMain.noAudioForcedMute = SystemProperties.getBoolean("sys.syu.no_audio_mute", false);
		CmdBtSG9832.mode = -1;
		CmdBtSG9832.enabled = false;

		smartLaod();
		if (DataRadio.sModuleId == 1) {
			loadRadio("AUTO");
		}
		addPlugin();

	}

	protected void configPX5() {
		HandlerChip.initPX5();
	}

	/**
	 * Base setup for chip 7, also reached from chips 9 to 13. On each video port request it writes
	 * one of two MCU codes, chosen by whether DataMain.sVideoId is 5 or 9, then sets up bluetooth
	 * mic switching, modules, radio and plugins.
	 */
	protected void config9853() {
		EventMain.NE_VIDEO_PORT_REQUEST.addNotify(new Runnable() {

			@Override
			public void run() {
				ToolkitDev.writeMcu(1, 0, DataMain.sVideoId == 5 || DataMain.sVideoId == 9 ? 0x77 : 0x76);
			}
		}, 1);
		setup9853Bluetooth();
		int dvd_ext = SystemProperties.getInt("sys.syu.dvd_external", 0);
		DataDvd.sExistDiscDetectByMcu = dvd_ext == 1 ? 0 : 1;
		DataMain.sStandbyAndMute = true;
		DataMain.noAudioForcedMute = SystemProperties.getBoolean("sys.syu.no_audio_mute", false);
		CmdBtSG9832.mode = -1;
		CmdBtSG9832.enabled = false;

		smartLaod();
		if (DataRadio.sModuleId == 1) {
			loadRadio("AUTO");
		}
		addPlugin();
		GestureModule.getInstance();
	}

	/**
	 * Bluetooth types 2, 4, 6 and 7 have their microphone line switched by GPIO on phone events;
	 * any other type registers nothing.
	 */
	void setup9853Bluetooth() {
		String bluetoothType = Utils.getPropForString("sys.fyt.bluetooth_type", "0");
		// The property is read only once, so a later change of sys.fyt.bluetooth_type does not
		// re-register these listeners.
		boolean need_bt_mic_ctrl = (bluetoothType.equals("2") || bluetoothType.equals("4")
				|| bluetoothType.equals("6") || bluetoothType.equals("7"));

		if (need_bt_mic_ctrl) {
			// Type 2 writes the GPIO on every event: 0 during a three-way call or when phone state
			// is 5, otherwise 1.
			Runnable bluMicCtrl = bluetoothType.equals("2") ? new Runnable() {

				@Override
				public void run() {
					int enableBts = (DataBt.isThreeWayCalling || DataBt.sPhoneState == 5) ? 1 : 0;
					int flag = enableBts == 0 ? 1 : 0;
					ToolsJni.cmd_251_Normal_Io_Set(getExtraBlueMicGpio(), flag);
				}
			} : new Runnable() {
				// Last GPIO value written; it starts at -1 so the first event always switches.
				int last = -1;

				@Override
				public void run() {
					// Phone voice adds a third condition for these types. The GPIO is 0 when
					// bluetooth should hold the mic and 1 otherwise.
					boolean open_bt = (DataBt.isThreeWayCalling || DataBt.sPhoneState == 5 || DataBt.phoneVoice == 1);
					int gpio = open_bt ? 0 : 1;
					// Acts only on a change. For example, when the phone state becomes 5, gpio
					// becomes 0 (differs from -1): channel 4 is muted, and 200 ms later GPIO 0 is
					// written and the mute is lifted.
					if (last != gpio) {
						// mute while the mic line switches
						if (open_bt) {
							HandlerBt.muteHandle(4, true);
						}
						// Closing the line writes at once, with no delay and no mute. The posted
						// task captures gpio and open_bt as they were at this event.
						HandlerRemove.getInstance().postDelayed(new Runnable() {

							@Override
							public void run() {
								int gpio1 = getExtraBlueMicGpio();
								Log.e("AA", "============  gpio : " + gpio1 + " flag : " + gpio);
								ToolsJni.cmd_251_Normal_Io_Set(gpio1, gpio);
								if (open_bt) {
									HandlerBt.muteHandle(4, false);
								}
							}
						}, open_bt ? 200 : 0);
						// Updated straight away, not when the delayed write happens, so a second
						// event inside the 200 ms does not queue a duplicate switch.
						last = gpio;
					}

				}
			};
			// All three phone events feed the same runnable, so its last value is shared across
			// them.
			EventBt.NE_PHONE_NUMBER.addNotify(bluMicCtrl, 0);
			EventBt.NE_PHONE_STATE.addNotify(bluMicCtrl, 0);
			EventBt.NE_PHONE_VOICE.addNotify(bluMicCtrl, 1);
		}
	}

	/**
	 * The S7731 handler gets USB action mode 1 on transformed platforms 42, 47 and 48. The fan is
	 * switched through the MCU except on platform 63.
	 */
	protected void config7731() {
		if ((DataChip.transformPlatformId() == 42) || (DataChip.transformPlatformId() == 47)
				|| (DataChip.transformPlatformId() == 48)) {
			if (DataChip.sChip instanceof S7731) {
				((S7731) DataChip.sChip).setUsbActionMode(1);
			}
		}
		// On platform 63 the fan is not switched through the MCU.
		if (DataChip.sChip instanceof Chip) {
			((Chip) DataChip.sChip).setMcuForFanSwitch(!DataChip.isPlatform(63));
		}
		int dvd_ext = SystemProperties.getInt("sys.syu.dvd_external", 0);
		DataDvd.sExistDiscDetectByMcu = dvd_ext == 1 ? 0 : 1;
		DataMain.sStandbyAndMute = true;
		DataMain.noAudioForcedMute = SystemProperties.getBoolean("sys.syu.no_audio_mute", false);
		CmdBtSG9832.mode = -1;
		CmdBtSG9832.enabled = false;

		smartLaod();
		// Disables the DVD source on a V2850 image chip; other image chips are left as they are.
		ImageDevice device = ImageDevice.getDevice();
		if (device instanceof V2850) {
			((V2850) device).setDvdDisabled(true);
		}
		int id = DataChip.getPlatformId();
		// The automatic radio choice happens only for radio module 1 on platform 48 (transformed)
		// or platforms 44, 46, 47 and 60.
		if (DataRadio.sModuleId == 1) {
			if (DataChip.transformPlatformId() == 48 || id == 44
					|| id == 60 || id == 46
					|| id == 47) {
				loadRadio("AUTO");
			}
		}
		addPlugin();
	}

	/**
	 * Lowers the static C32107 mix and boost defaults by 2 each, then does the 9853 setup. Because
	 * these fields are static, every call lowers them by another 2.
	 */
	protected void config7862() {
		C32107.defaultMixLevel -= 2;
		C32107.volumeBoostBase -= 2;
		config9853();
	}

	/**
	 * The fan is switched through the MCU except on platforms 66 and 71.
	 */
	protected void config9863() {
		config7862();
		if (DataChip.sChip instanceof Chip) {
			((Chip) DataChip.sChip).setMcuForFanSwitch(!(DataChip.isPlatform(66) || DataChip.isPlatform(71)));
		}
	}

	protected void config7870() {
		config7862();

	}

	/**
	 * The fan is never switched through the MCU on this chip, whatever config7862() set.
	 */
	protected void config2386() {
		config7870();
		if (DataChip.sChip instanceof Chip) {
			((Chip) DataChip.sChip).setMcuForFanSwitch(false);
		}
	}

	/**
	 * The default day and night brightness are set before the shared 7862 setup runs.
	 */
	protected void config7865() {
		DataMain.sBrightLevelDayDef = 60;
		DataMain.sBrightLevelNightDef = 50;
		this.config7862();
	}

	/**
	 * Stores under the SaveFlag key; the fan methods call flush separately to write the value out.
	 */
	void putIntArray(int flag, int[] array) {
		sharedUtils.putIntArray(flag, array);
	}

	/**
	 * A stored array wins and custom is returned only when nothing is stored. If both are missing,
	 * the result is null.
	 */
	int[] getIntArray(int flag, int[] custom) {
		int[] defs = sharedUtils.getIntArray(flag);
		return defs == null && custom != null ? custom : defs;
	}

	/**
	 * A null array fails; extra elements beyond len are allowed.
	 */
	public boolean intsOk(int[] ints, int len) {
		return ints != null && ints.length >= len;
	}

	/**
	 * Binder entry point; only what 1000 (custom EQ) is handled and every other code is ignored.
	 */
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (what) {
			case 1000: {
				// custom equalizer data
				AudioDevice device = AudioDevice.getInstance();
				if (device != null) {
					// The length of EQ slot 1 sets how many band values are expected for every
					// slot.
					int len = device.getCustomEq(1).length;
					// Needs the slot number plus one value per band, and the slot must be above 8.
					// With 10 bands, ints {9, v1..v10} store ten values in slot 9; any further
					// ints are ignored.
					if (intsOk(ints, len + 1) && ints[0] > 8) {
						int[] values = Arrays.copyOfRange(ints, 1, len + 1);
						device.putCustomEq(ints[0], values);
						// Slot 9 is persisted under key 1009 (CUSTOM_EQ_ONE), so the value
						// survives a restart.
						putIntArray(ints[0] + SaveFlag.BASE, values);
					}
				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * No queries are supported; it always returns null.
	 */
	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	/**
	 * register and unregister keep no callbacks.
	 */
	@Override
	public void register(IModuleCallback callback, int what, int id) throws RemoteException {

	}

	@Override
	public void unregister(IModuleCallback callback, int what) throws RemoteException {

	}

	/**
	 * Loads customer_config.properties and picks the DVD, audio, image and bluetooth modules in
	 * that order. It also stores the kept-service and disabled-package lists that bootReady() uses
	 * later.
	 */
	protected void smartLaod() {
		Configure cf = new Configure();
		cf.load(CONFIGURE_FILE);

		// Sets the minimum day and night brightness to 0 and the last-app delay to 3000 before any
		// module loads.
		DataMain.sBrightDayMin = 0;
		DataMain.sBrightNightMin = 0;
		DataMain.go2AppLastDelay = 3000;
		// In debug mode the map can leave keys out; a missing key passes null, and each loader
		// treats null as automatic or default.
		if (debugConfig && configMap != null) {
			loadDvd(configMap.get("dvd"));
			loadAudio(configMap.get("audio_ic"));
			// When the second-generation DeviceManager is enabled, images are configured through
			// onConfig() and not through loadImage().
			if (!DeviceManager.getManager().isEnable()) {
				loadImage(configMap.get("image_ic"));
			}
			loadBluetooth(configMap.get("bluetooth_type"));
		} else {
			loadDvd(cf.getString(Configure.Key.DVD_MODULE.name, "").trim());
			loadAudio(cf.getString(Configure.Key.AUDIO_MODULE.name, "").trim());
			if (!DeviceManager.getManager().isEnable()) {
				loadImage(((Chip) DataChip.sChip).getVideoIc());
			}
			loadBluetooth(cf.getString(Configure.Key.BLUETOOTH_MODULE.name, "").trim());
		}

		// A value ending in .json that names an existing file is replaced by that file's contents;
		// any other value is used as the JSON text itself.
		services = cf.getString(Configure.Key.KEEP_SERVICES.name, "");
		if (services.endsWith(".json")) {
			File file = new File(services);
			if (file.exists() && file.isFile()) {
				services = FileUtils.readValueFromFile(file.getPath(), "");
			}
		}

		// Expected to be a JSON array of package names, used by disableApps() at boot.
		disablePkgs = cf.getString(Configure.Key.DISABLE_PACKAGES.name, "");
		HandlerBt.loadSteerConfig();
	}

	String services = "";
	String disablePkgs = "";

	/**
	 * Disables each listed package that is installed; uninstalled ones are skipped.
	 */
	void disableApps(String json) {
		if (!Utils.isEmptyStr(json)) {
			int cnt = 0;
			try {
				// A parse error or a non-string element stops the loop at that point; packages
				// already disabled stay disabled.
				JSONArray array = new JSONArray(json);
				if (array != null) {
					cnt = array.length();
				}
				for (int i = 0; i < cnt; i++) {
					String pkg = array.getString(i);
					if (JumpPage.isInstalled(App.getInstance(), pkg)) {
						ToolkitApp.appEnable(pkg, 0);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The built-in raw services list always starts first, then the configured extras; both use the
	 * same JSON format.
	 */
	void loadServices(String extras) {
		String file = FileUtils.readValueFromRaw(App.getInstance().getResources()
				.openRawResource(R.raw.services), "");

		if (!Utils.isEmptyStr(file)) {
			startServices(file);
		}

		if (!Utils.isEmptyStr(extras)) {
			startServices(extras);
		}
	}

	/**
	 * Each element is an object with pkg and either action or class. keep_alive defaults to true.
	 * An object without pkg, or without both action and class, or whose service does not exist, is
	 * only logged.
	 */
	void startServices(String json) {
		if (!Utils.isEmptyStr(json)) {
			try {
				JSONArray array = new JSONArray(json);
				int cnt = array.length();
				for (int i = 0; i < cnt; i++) {
					JSONObject item = array.getJSONObject(i);
					String pkg = item.has("pkg") ? item.getString("pkg") : null;
					String action = item.has("action") ? item.getString("action") : null;
					String clz = item.has("class") ? item.getString("class") : null;
					// keep_alive true hands the package and action to ServiceKeeper, so the class
					// field is not used on that path; with no action it passes null.
					boolean isKeep = item.has("keep_alive") ? item.getBoolean("keep_alive") : true;
					// Example: {"pkg":"a.b","class":"a.b.S","keep_alive":false} starts the service
					// by component, and without class it is started by action and package.
					if (pkg != null && (action != null || clz != null)
							&& JumpPage.existService(pkg, clz, action)) {
						Log.e("Keeper", "01 startService pkg: " + pkg + " class: " + clz
								+ " action: " + action + " isKeep : " + isKeep);
						if (isKeep) {
							ServiceKeeper.keepService(true, pkg, action);
						} else {
							if (clz != null) {
								JumpPage.serviceByComponent(pkg, clz);
							} else {
								JumpPage.serviceByActionAndPkg(action, pkg);
							}
						}
					} else {
						Log.e("Keeper", "no exist service pkg: " + pkg + " class: " + clz
								+ " action: " + action + " isKeep : " + isKeep);
					}
				}
			} catch (Exception e) {
				// Any exception, such as a non-object element, stops the loop there; services
				// started earlier keep running.
				Log.e("Keeper", "loadServices error: " + e.getMessage());
			}
		}
	}

	/**
	 * INNER selects radio module 3 and OUTER selects 4. Any other explicit name leaves the module
	 * unchanged.
	 */
	void loadRadio(String type) {
		int extFm = SystemProperties.getInt("persist.fyt.externalfm", 0);
		Log.e("module", "===================loadRadio type :  " + type + " externalfm: " + extFm);
		// Null, empty and AUTO all fall through to the persist.fyt.externalfm property.
		if (type != null && !type.isEmpty() && !"AUTO".equalsIgnoreCase(type)) {
			if ("INNER".equalsIgnoreCase(type)) {
				HandlerRadio.moduleId(3);
			} else if ("OUTER".equalsIgnoreCase(type)) {
				HandlerRadio.moduleId(4);
			}
		} else {
			// The property is read again here; the value logged above was read separately.
			if (SystemProperties.getInt("persist.fyt.externalfm", 0) == 1) {
				HandlerRadio.moduleId(4);
			} else {
				HandlerRadio.moduleId(3);
			}
		}
	}

	/**
	 * Resolves a bluetooth type number to a device family, sets whether bluetooth audio for app
	 * ids 2 and 3 goes through the ARM, and loads that device.
	 */
	void loadBluetooth(String value) {
		try {
			// Non-empty, non-AUTO values are parsed as numbers; otherwise the
			// sys.fyt.bluetooth_type property is used, defaulting to "0".
			int BT_TYPE = Integer.valueOf(value != null && (!value.isEmpty() && !"AUTO".equalsIgnoreCase(value)) ? value
					: Utils.getPropForString("sys.fyt.bluetooth_type", "0"));
			Log.e("module", "===================loadBluetooth type :  " + BT_TYPE);

			// A negative type loads nothing.
			if (BT_TYPE >= 0) {
				String newType = "" + BT_TYPE;
				String moduleId = "INNER";
				boolean btArmAudio = true;
				// Without a license, every type loads INNER with ARM audio. Types 1 and 8 give RDA
				// with mute support; 2 gives IVT without ARM audio; 3 and 5 give RDA; 4, 6 and 7
				// give RDA with mute support and no ARM audio; any other number gives INNER.
				if (ModuleLicense.getLicense().bluetoothLicense(newType)) {
					if ("1".equalsIgnoreCase(newType) || "8".equalsIgnoreCase(newType)) {
						DataBt.supportMute = true;
						moduleId = "RDA";
					} else if ("2".equalsIgnoreCase(newType)) {
						moduleId = "IVT";
						btArmAudio = false;
					} else if ("3".equalsIgnoreCase(newType) || "4".equalsIgnoreCase(newType)
							|| "5".equalsIgnoreCase(newType) || "7".equalsIgnoreCase(newType)
							|| "6".equalsIgnoreCase(newType)) {
						if ("4".equalsIgnoreCase(newType) || "6".equalsIgnoreCase(newType)
								|| "7".equalsIgnoreCase(newType)) {
							DataBt.supportMute = true;
							btArmAudio = false;
						}
						moduleId = "RDA";
					}
				}

				// With ARM audio, app ids 2 and 3 both map to 6; without it, each maps to itself.
				// For example, type 0 with a license gives INNER and the entries {6, 6}.
				if (btArmAudio) {
					DataSound.APP_ID_MAP_SB[2] = 6;
					DataSound.APP_ID_MAP_SB[3] = 6;
				} else {
					DataSound.APP_ID_MAP_SB[2] = 2;
					DataSound.APP_ID_MAP_SB[3] = 3;
				}

				loadBluetoothDevice(moduleId);
			}
		} catch (Exception e) {
			// A name that is not a number, such as "WQBT" or "IVT", lands here and is loaded
			// directly as a device name.
			if (!Utils.isEmptyStr(value)) {
				loadBluetoothDevice(value);
			}
		}
	}

	/**
	 * Unknown names load nothing. RDA and IVT wait 3 s and then poll every 500 ms for their device
	 * node before setting up.
	 */
	void loadBluetoothDevice(String moduleId) {
		// INNER uses bluetooth module 4 and turns on the DSP fix of the loaded audio device.
		if ("INNER".equalsIgnoreCase(moduleId)) {
			HandlerBt.moduleId(4);
			if (DataSound.sCmd instanceof AudioDevice) {
				((AudioDevice)DataSound.sCmd).setBtDspFix(true);
			}
		} else if ("RDA".equalsIgnoreCase(moduleId)) {
			// Sets up RDA at 9600 baud once /dev/BT_serial exists. Removing its own pending
			// callback first keeps only one poll queued.
			Runnable task = new Runnable() {
				@Override
				public void run() {
					HandlerNotRemove.getInstance().removeCallbacks(this);
					File file = new File("/dev/BT_serial");
					if (file.exists()) {
						rdaSetup("/dev/BT_serial", 9600);
					} else {
						HandlerNotRemove.getInstance().postDelayed(this, 500);
					}
				}
			};
			// Type 8 also needs the DSP fix; it is checked against the property, not against the
			// resolved name.
			if ((Utils.getPropForString("sys.fyt.bluetooth_type", "0")).equals("8")) {
				if (DataSound.sCmd instanceof AudioDevice) {
					((AudioDevice)DataSound.sCmd).setBtDspFix(true);
				}
			}
			// The wait starts 3 s after this call and uses the handler that is not cleared on
			// removal.
			HandlerNotRemove.getInstance().postDelayed(task, 3000);
		} else if ("IVT".equalsIgnoreCase(moduleId)) {
			// The IVT device is set up on /dev/ttyS0, but readiness is judged by /dev/ttyS0.tmp
			// existing.
			Runnable task = new Runnable() {
				@Override
				public void run() {
					HandlerNotRemove.getInstance().removeCallbacks(this);
					File file = new File("/dev/ttyS0.tmp");
					if (file.exists()) {
						ToolkitDev.setupDevIvtBt("/dev/ttyS0");
					} else {
						HandlerNotRemove.getInstance().postDelayed(this, 500);
					}
				}
			};
			HandlerNotRemove.getInstance().postDelayed(task, 3000);
		} else if ("WQBT".equalsIgnoreCase(moduleId)) {
			// WQBT sets up the serial link straight away on ttyS0 at 115200 baud, with no wait.
			rdaSetup("/dev/ttyS0", 115200);
		}
	}

	/**
	 * Maps an audio chip name to a HandlerSound module id and applies the per-device channel
	 * routing. AUTO, empty and null resolve a name from properties and then call this method
	 * again.
	 */
	void loadAudio(String moduleId) {
		Log.e("module", "===================loadAudio type :  " + moduleId);
		if (moduleId != null && !moduleId.isEmpty() && !"AUTO".equalsIgnoreCase(moduleId)) {
			// Every named chip except default opens the I2C device at the path the Chip handler
			// gives for that name; this cast requires DataChip.sChip to be a Chip.
			if (!"default".equalsIgnoreCase(moduleId)) {
				// dependent chip
				String path = ((Chip) DataChip.sChip).getAudioDevPath(moduleId);
				DataDev.I2C_BD3702.open(path);
			}
			// The module id follows the name. du561n depends on chip 8 (18, otherwise 17) and 7738
			// depends on chip 11 (15, otherwise 13). An unlisted name keeps the previous module.
			if ("32107".equalsIgnoreCase(moduleId)) {
				HandlerSound.moduleId(6);
			} else if ("7602".equalsIgnoreCase(moduleId)) {
				HandlerSound.moduleId(7);
			} else if ("3702".equalsIgnoreCase(moduleId)) {
				HandlerSound.moduleId(1);
			} else if ("2313".equalsIgnoreCase(moduleId)) {
				HandlerSound.moduleId(8);
			} else if ("8288".equalsIgnoreCase(moduleId)) {
				HandlerSound.moduleId(2);
			} else if ("7729".equalsIgnoreCase(moduleId)) {
				HandlerSound.moduleId(9);
			} else if ("32107S".equalsIgnoreCase(moduleId)) {
				HandlerSound.moduleId(10);
			} else if ("7604".equalsIgnoreCase(moduleId)) {
				HandlerSound.moduleId(11);
			} else if ("du561".equalsIgnoreCase(moduleId)) {
				HandlerSound.moduleId(12);
			} else if ("du561n".equalsIgnoreCase(moduleId)) {
				if (HandlerChip.isChip(8)) {
					HandlerSound.moduleId(18);
				} else {
					HandlerSound.moduleId(17);
				}
			} else if ("7738".equalsIgnoreCase(moduleId)) {
				if (HandlerChip.isChip(11)) {
					HandlerSound.moduleId(15);
				} else {
					HandlerSound.moduleId(13);
				}
			} else if ("7738FC".equalsIgnoreCase(moduleId)) {
				HandlerSound.moduleId(14);
			} else if ("7739".equalsIgnoreCase(moduleId)) {
				HandlerSound.moduleId(16);
			} else if ("default".equalsIgnoreCase(moduleId)) {
				HandlerSound.moduleId(4);
				// The default ARM audio path forces analog output unless the chip is
				// reverse-carplay or motorcycle.
				forceArmAnalogOutput(!HandlerChip.isReverseCarplay() && !HandlerChip.isMotorcycle());
			}
			// Channel routing applies to whatever AudioDevice instance exists after the module
			// choice.
			AudioDevice device = AudioDevice.getInstance();
			if (device != null) {
				setAudioChannel(device);
			}
		} else {
			// ro.sys.audio_ic wins. Otherwise persist.sys.syu.audio is used, defaulting to
			// default, with NONE mapped to default.
			String force = SystemProperties.get("ro.sys.audio_ic", "");
			Log.e("module", "===================loadAudio force set type :  " + moduleId);
			if (force.isEmpty()) {
				force = SystemProperties.get("persist.sys.syu.audio", "default");
				if ("NONE".equals(force)) {
					force = "default";
				}
			}
			// A name the license does not allow falls back to default.
			if (!ModuleLicense.getLicense().audioLicense(force)) {
				force = "default";
			}
			// For example, with no ro property and persist set to 7739 with a license, the second
			// call selects module 16.
			loadAudio(force);
		}
	}

	/**
	 * Maps a video chip name to a HandlerVideo module and applies chip-specific channel routing;
	 * null or empty asks for automatic detection.
	 */
	void loadImage(String name) {
		Log.e("module", "===================loadImage type :  " + name);
		if (name != null && !name.isEmpty()) { // dependent configure
			if ("2850".equalsIgnoreCase(name)) {
				HandlerVideo.moduleId(8);
			} else if ("6911".equalsIgnoreCase(name)) {
				HandlerVideo.moduleId(9);
			} else if ("V2854".equalsIgnoreCase(name)) {
				HandlerVideo.moduleId(10);
			} else if ("2815".equalsIgnoreCase(name)) {
				HandlerVideo.moduleId(12);
			} else if ("PR2100".equalsIgnoreCase(name)) {
				HandlerVideo.moduleId(11);
			} else if ("2860".equalsIgnoreCase(name)) {
				HandlerVideo.moduleId(13);
			}
			// An unlisted name keeps the previous module but still gets its channels routed.
			ImageDevice device = ImageDevice.getDevice();
			if (device != null) {
				setImageChannel(device);
			}
		} else {
			HandlerVideo.moduleId(0);// auto detect
		}
	}

	/**
	 * AUTO, empty and null read sys.syu.dvd_type with NULL as default. That recursion ends in the
	 * else branch below, so the fallback is auto detection.
	 */
	void loadDvd(String name) {
		Log.e("module", "===================loadDvd type :  " + name);
		if (name != null && !name.isEmpty() && !"AUTO".equalsIgnoreCase(name)) {
			// On chip 7 descendants the DVD serial port counts as taken while sys.fyt.serialdebug
			// is on, and an unset value counts as on.
			boolean serial_throneuse = false;
			if (HandlerChip.fromChip(7)
					&& SystemProperties.get("sys.fyt.serialdebug", "on").equalsIgnoreCase("on")) {
				serial_throneuse = true;
			}

			// With the port taken, any name other than NULL only shows a load-error notice and
			// sets up no DVD.
			if (!name.isEmpty() && !name.equals("NULL") && serial_throneuse) {
				HandlerNotRemove.getInstance().post(new Runnable() {
					@Override
					public void run() {
						ObjApp.getInfoView().pushInfo(0, "DVD Load Error",
								"DVD serial port cannot be used ！！", Paint.Align.CENTER, 30, -65536, 60, 2147483392);
					}
				});
			} else if ("8202".equalsIgnoreCase(name)) {
				ToolkitDev.setupDevDvd8202("/dev/ttyS1");
			} else if ("8288".equalsIgnoreCase(name)) {
				ToolkitDev.setupDevDvd8288("/dev/ttyS1");
			} else {
				// NULL and unknown names reach auto detection (module 0).
				HandlerDvd.moduleId(0);// auto detect
			}
		} else {
			// For example, an unset property gives NULL, whose second call reaches module 0.
			String force = SystemProperties.get("sys.syu.dvd_type", "NULL");
			loadDvd(force);
		}
	}

	/**
	 * Opens the bluetooth serial link, marks bluetooth module 1 and registers the port with a new
	 * receiver.
	 */
	void rdaSetup(String bt_device, int baudrate) {
		DataDev.SERIAL_BT.open(bt_device);
		DataDev.SERIAL_BT.setup(baudrate);
		DataDev.SERIAL_BT.setDebug(false);
		DataDev.SERIAL_THREAD_BT.setName("RDA-Reader");
		HandlerBt.moduleId(1);
		// The new ReceiverBt is kept in DataDev.sReceiverBt until it is attached to the reader
		// thread.
		ToolkitDev.devSerialInfoHardcode(bt_device, DataDev.SERIAL_THREAD_BT, DataDev.SERIAL_BT,
				DataDev.sReceiverBt = new ReceiverBt(), baudrate);

		// Before the customer configuration is stored, attaching is queued on WAIT_FOR_SET_LIST.
		// The queued task reads DataDev.sReceiverBt when it runs, not now, and clears it after
		// attaching.
		if (DataStore.sCustomerCfgOk) {
			DataDev.SERIAL_THREAD_BT.set(DataDev.SERIAL_BT, DataDev.sReceiverBt);
			DataDev.sReceiverBt = null;
		} else {
			DataDev.WAIT_FOR_SET_LIST.add(new Runnable() {

				@Override
				public void run() {
					DataDev.SERIAL_THREAD_BT.set(DataDev.SERIAL_BT, DataDev.sReceiverBt);
					DataDev.sReceiverBt = null;
				}
			});
		}
	}

	/**
	 * Attaches a serial plugin described as type#baud to the port at path and tells ModuleMain;
	 * returns true only when the plugin was set. Does nothing for a handler that is not a Chip.
	 */
	public boolean commonBoardSerialCustomDev(final String path, String custom) {
		boolean update = false;
		if (DataChip.sChip instanceof Chip) {
			final Chip chip = (Chip) DataChip.sChip;
			Log.e("Device", "commonBoardSerialCustomDev path: " + path + " DataDvd.sModuleId : " + DataDvd.sModuleId);
			// The port is taken when it is the debug port and either sys.fyt.serialdebug is on
			// (unset counts as off here) or DVD module 1 or 2 is active.
			boolean serial_throneuse = (chip.getDebugPath().equals(path)) && (SystemProperties.get("sys.fyt.serialdebug", "off").equalsIgnoreCase("on") || DataDvd.sModuleId == 2 || DataDvd.sModuleId == 1);
			// An empty custom falls back to the ro.syu.customized_intent property.
			custom = Utils.isEmptyStr(custom) ? Utils.getPropForString("ro.syu.customized_intent", custom) : custom;
			Log.e("Device", "commonBoardSerialCustomDev tpye: " + custom);
			// NULL and BBApannel#38400 only notify ModuleMain, without creating a plugin and even
			// when the port is taken.
			if ("NULL".equals(custom) || "BBApannel#38400".equals(custom)) {
				ModuleMain.getInstance().updateSerialPlugin(custom);
			} else if (!custom.isEmpty()) {
				if (serial_throneuse) {
					HandlerNotRemove.getInstance().post(new Runnable() {
						@Override
						public void run() {
							ObjApp.getInfoView().pushInfo(0, "Plugin Device Load Error",
									"Plugin serial port " + path + " was used ！！", Paint.Align.CENTER, 30, -65536, 60, 2147483392);
						}
					});
					return update;
				}
				// For example, "Common360_817#19200" gives type Common360_817 and baud 19200.
				String[] typeband = custom.split("#");
				String type = typeband[0];
				int band = 0;
				// A missing #baud part or a non-numeric baud throws and is swallowed, leaving
				// update false so ModuleMain is not notified.
				try {
					band = Integer.valueOf(typeband[1]);
					SerialPlugin plugin = chip.findOrCreateSerialPlugin(path, band);
					plugin.setPlugin(type, band);
					update = true;
				} catch (Exception e) {
				}
				if (update) {
					ModuleMain.getInstance().updateSerialPlugin(custom);
				}
			}
		}
		return update;
	}

	/**
	 * Swaps the TPMS handler: the old one is taken out, the new one is put in, and the previous id
	 * is recorded. The same id does nothing, and an id with no handler leaves none installed.
	 */
	public void tpmsId(int id) {
		if (DataTpms.sTpmsId != id) {
			TpmsBase base = ModuleTpmsProxy.getInstance().getTpms();
			if (base != null) {
				base.out();
			}
			base = HandlerTpms.getTpmsById(id);
			ModuleTpmsProxy.getInstance().setTpms(base);
			if (base != null) {
				base.in();
			}
			DataTpms.sTpms = base;
			DataTpms.sTpmsIdPre = DataTpms.sTpmsId;
			DataTpms.sTpmsId = id;
		}
	}

	/**
	 * Software copy of the fan state; the running task clears it when the unit stops, so the next
	 * switch-on is treated as a change.
	 */
	public boolean isFanEnable = false;

	/**
	 * Notifies HandlerMain and persists only on a change, but always passes the request to the
	 * chip so the hardware is set again each time.
	 */
	public void fanSwitch(boolean isOpen) {
		if (DataChip.sChip instanceof Chip) {
			if (isFanEnable != isOpen) {
				Log.e("AA", "===========>>>  isAutoFanCtrl : " + isAutoFanCtrl + " last isFanEnable : " + isFanEnable + " TO " + isOpen);
				isFanEnable = isOpen;
				HandlerMain.fanCycle(isFanEnable ? 1 : 0);
				sharedUtils.putInt(SaveFlag.FAN_SWITCH, isFanEnable ? 1 : 0);
				sharedUtils.flush(SaveFlag.FAN_SWITCH);
			}
			((Chip) DataChip.sChip).fanSwitch(isOpen);


		}
	}

	/**
	 * Live auto-mode flag, the defaults that preInit() may change (1 on, 0 off), and the current
	 * {off, on} thresholds.
	 */
	public boolean isAutoFanCtrl = true;
	public int defAutoFanCtrl = 1;// 1 open 0 close
	/**
	 * Stays null unless preInit() sets it, and the constructor replaces it; setupFanAutoModeTemp()
	 * then changes it in place.
	 */
	public int[] tempsOffanCtl = null;
	public int defFanEnable = 1;// 1 open 0 close
	/**
	 * Kills the two packages the constructor registered whenever either comes to the top.
	 */
	ITopListener disApp = new ITopListener() {

		@Override
		public void topChanged(boolean on) {
			if (on) {
				ToolkitApp.killApp("com.dofun.dofunweather.main");
				ToolkitApp.killApp("com.dofun.variety");
			}
		}
	};

	/**
	 * Sends update 0x90 and persists only when the mode actually changes.
	 */
	public void fanAutoMode(boolean isAuto) {
		if (isAutoFanCtrl != isAuto) {
			isAutoFanCtrl = isAuto;
			HandlerMain.update(0x90, new int[]{isAutoFanCtrl ? 1 : 0});
			sharedUtils.putInt(SaveFlag.FAN_AUTO_MODE,
					isAutoFanCtrl ? 1 : 0);
			sharedUtils.flush(SaveFlag.FAN_AUTO_MODE);
		}
	}

	/**
	 * Index 0 is the turn-off temperature and index 1 is the turn-on temperature. The array is
	 * changed in place, so anything else holding it sees the new pair.
	 */
	public void setupFanAutoModeTemp(int turnOff, int turnOn) {
		if (tempsOffanCtl[0] != turnOff || tempsOffanCtl[1] != turnOn) {
			tempsOffanCtl[0] = turnOff;
			tempsOffanCtl[1] = turnOn;
			HandlerMain.update(0x91, new int[]{turnOff, turnOn});
			putIntArray(SaveFlag.FAN_AUTO_MODE_TEMPS, tempsOffanCtl);
			sharedUtils.flush(SaveFlag.FAN_AUTO_MODE_TEMPS);
		}
	}

	/**
	 * Restores fan state, mode and thresholds from storage, using fanCfg where nothing is stored.
	 * It pushes them to HandlerMain and starts the fan tick.
	 */
	protected void loadFanController() {
		int isOpen = sharedUtils.getInt(SaveFlag.FAN_SWITCH, fanCfg[1]);
		isAutoFanCtrl = sharedUtils.getInt(SaveFlag.FAN_AUTO_MODE, fanCfg[0]) == 1;
		tempsOffanCtl = getIntArray(SaveFlag.FAN_AUTO_MODE_TEMPS, tempsOffanCtl);
		Log.e("AA", "===========>>> loadFanController isAutoFanCtrl : " + isAutoFanCtrl + " last fanEnable : " + isOpen);
		fanSwitch(isOpen == 1);
		HandlerMain.update(0x90, new int[]{isAutoFanCtrl ? 1 : 0});
		HandlerMain.update(0x91, tempsOffanCtl);

		// The fan task is added each time the unit starts running.
		HandlerCustomer.add1STick(fanTimeTask);
	}

	/**
	 * MCU on with volume above 30 forces the fan on in auto mode, whatever the temperature.
	 */
	protected boolean testFan() {
		return DataMain.sMcuOn == 1 && DataSound.sVolDst > 30;
	}

	/**
	 * Created in the constructor with a per-customer-id name, so fan and EQ settings are kept
	 * separately for each customer.
	 */
	protected SharedPreferencesUtils sharedUtils = null;

	/**
	 * Run by the 1-second tick; it acts only on every second call.
	 */
	protected Runnable fanTimeTask = new Runnable() {
		int tickTest = 0;

		@Override
		public void run() {
			int preId = DataChip.getPlatformId();
			int id = DataChip.getPlatformId();
			if (id != preId) {
				HandlerCustomer.remove1STick(this);
				return;
			}
			// The counter goes 1 (return), 2 (reset and run), so the check happens on alternate
			// ticks.
			tickTest++;
			if (tickTest >= 2) {
				tickTest = 0;
			} else {
				return;
			}
			//cpu temp check
			int cpuTemp = 0;
			// A handler that is not a Chip reports 0, which is below any positive turn-off
			// threshold, so auto mode would switch the fan off.
			if (DataChip.sChip instanceof Chip) {
				cpuTemp = ((Chip) DataChip.sChip).cpuTemp();
			}
			HandlerMain.cpuTempCmd(cpuTemp);
			Log.e("AA", "===========>>>  isAutoFanCtrl : " + isAutoFanCtrl + " temp : " + cpuTemp);
			// Manual mode and MCU-off states skip the automatic switching but still report the
			// temperature.
			if (isAutoFanCtrl && DataMain.sMcuOn == 1) {
				boolean isOpen = testFan();
				// Between the thresholds the fan keeps its state. With {85, 90}: 92 turns it on,
				// 88 keeps it on, and 84 turns it off.
				if (isOpen || cpuTemp >= tempsOffanCtl[1]) {
					// open
					fanSwitch(true);
				} else if (isOpen || cpuTemp < tempsOffanCtl[0]) {
					// close
					fanSwitch(false);
				}
			}
		}
	};

	/**
	 * Routes audio inputs on the loaded chip according to chip id and the bluetooth type property.
	 * The checks run in this order, so a device matching an earlier type never reaches a later
	 * branch.
	 */
	void setAudioChannel(AudioDevice device) {

		// On chip 8 the real-platform property defaults to 818L, so navigation mixing is enabled
		// on a C2313 unless the property names something else.
		if (mChipId == 8) {

			boolean is818Low = Utils.equals(
					Utils.getPropForString("ro.fyt.realplatform", "818L"), "818L");
			if (is818Low && device instanceof C2313) {
				device.setSupportNaviMix(is818Low);
			}
		}
		String type = Utils.getPropForString("sys.fyt.bluetooth_type", "0");
		// For bluetooth types 0 and 1, sources 2 and 3 go to IN1; type 0 also turns on calling mix
		// and the DSP fix.
		if (device instanceof C7739) {
			if ("1".equals(type)) {
				device.setAudioChannel(2, C7739.CHANNEL.IN1.value);
				device.setAudioChannel(3, C7739.CHANNEL.IN1.value);
			} else if ("0".equals(type)) {
				device.setAudioChannel(2, C7739.CHANNEL.IN1.value);
				device.setAudioChannel(3, C7739.CHANNEL.IN1.value);
				device.setCallingMix(true);
				device.setBtDspFix(true);
			}
		} else if (device instanceof C7738NOR7870TDM) {
			if ("1".equals(type)) {
				device.setAudioChannel(2, C7738NOR7870TDM.CHANNEL.IN1.value);
				device.setAudioChannel(3, C7738NOR7870TDM.CHANNEL.IN1.value);
			} else if ("0".equals(type)) {
				device.setAudioChannel(2, C7738NOR7870TDM.CHANNEL.IN1.value);
				device.setAudioChannel(3, C7738NOR7870TDM.CHANNEL.IN1.value);
				device.setCallingMix(true);
				device.setBtDspFix(true);
			}
		} else if (device instanceof C7738NOR7870) {
			if ("1".equals(type)) {
				device.setAudioChannel(2, C7738NOR7870.CHANNEL.IN1.value);
				device.setAudioChannel(3, C7738NOR7870.CHANNEL.IN1.value);
			} else if ("0".equals(type)) {
				device.setAudioChannel(2, C7738NOR7870.CHANNEL.IN1.value);
				device.setAudioChannel(3, C7738NOR7870.CHANNEL.IN1.value);
				device.setCallingMix(true);
				device.setBtDspFix(true);
			}
		} else if (device instanceof C7738) {
			if ("1".equals(type)) {
				device.setAudioChannel(2, C7738.CHANNEL.IN1.value);
				device.setAudioChannel(3, C7738.CHANNEL.IN1.value);
			} else if ("0".equals(type)) {
				device.setAudioChannel(2, C7738.CHANNEL.IN1.value);
				device.setAudioChannel(3, C7738.CHANNEL.IN1.value);
				device.setCallingMix(true);
				device.setBtDspFix(true);
			}
		} else if (device instanceof C32107S) {
			// Bluetooth types 4, 6 and 7 feed sources 2 and 3 from the DVD input.
			if (Utils.equals(type, "4") || Utils.equals(type, "6") || Utils.equals(type, "7")) {
				device.setAudioChannel(2, C32107S.CHANNEL.DVD.value);
				device.setAudioChannel(3, C32107S.CHANNEL.DVD.value);
			}
		} else if (device instanceof C32107) {
			if (Utils.equals(type, "4") || Utils.equals(type, "6") || Utils.equals(type, "7")) {
				device.setAudioChannel(6, C32107.CHANNEL.DVD.value);
				device.setAudioChannel(2, C32107.CHANNEL.TV.value);
				device.setAudioChannel(3, C32107.CHANNEL.TV.value);
			}
			// The HDMI-RV platform also switches the C32107 to its IIS input.
			if (Configure.Property.CUSTOMER_PLATFORM.strValue("").equals("HDMI-RV")) {
				((C32107) device).setIisInput(true);
			}
		} else if (device instanceof C7602) {
			// Any bluetooth type other than 0 sends source 2 to input 5; type 0 on chip 9 sends it
			// to 12.
			if (!type.equals("0")) {
				device.setAudioChannel(2, 5);
			} else {
				if (DataChip.getChipId() == 9) {
					Log.e("soundMute1", "========>>>  setAudioChannel 7862");
					device.setAudioChannel(2, 12);
				}
			}
		} else if (device instanceof C8288) {
			// Only chip 8 changes the C8288 routing; other chips keep its defaults.
			if (DataChip.getChipId() == 8) {
				device.setAudioChannel(2, C8288.CHANNLE.PHONE.value);
				device.setAudioChannel(3, C8288.CHANNLE.GUSB.value);
			}
		} else if (device instanceof C2313) {
			// Chip 12 forces analog output without navigation mixing; chips derived from 9 force
			// it with mixing.
			if (HandlerChip.isChip(12)) {
				forceArmAnalogOutput(true);
				device.setSupportNaviMix(false);
			} else if (HandlerChip.fromChip(9)) {
				forceArmAnalogOutput(true);
				device.setSupportNaviMix(true);
			}
		} else if (device instanceof C7604) {
			if ("7".equals(type)) {
				device.setAudioChannel(2, C7604.CHANNEL.IN4.code);
				device.setAudioChannel(3, C7604.CHANNEL.IN4.code);
			}
		} else if (device instanceof C3702) {
			// The C3702 always forces analog output and sets mute to cover both ARM and amplifier;
			// chips from 9 also route source 5 to the differential input.
			forceArmAnalogOutput(true);
			DataMain.sArmMuteAndAmpMute = true;
			if (HandlerChip.fromChip(9)) {
				device.setAudioChannel(5, C3702.CHANNEL.D_DIFF.value);
			}
		}

	}

	/**
	 * Only a V2850 is rerouted: chip 5 gets a full ten-entry map, and platform 70 remaps source 5
	 * and optionally the rear AUX input.
	 */
	void setImageChannel(ImageDevice device) {
		int chipid = DataChip.getChipId();
		if (chipid == 5 && device instanceof V2850) {
			device.setImageChannel(0, 0);
			device.setImageChannel(1, 1);
			device.setImageChannel(2, 2);
			device.setImageChannel(3, 5);
			device.setImageChannel(4, 3);
			device.setImageChannel(5, 4);
			device.setImageChannel(6, 2);
			device.setImageChannel(7, 3);
			device.setImageChannel(8, 4);
			device.setImageChannel(9, 1);
		} else if (DataChip.isPlatform(70)
				&& device instanceof V2850) {
			device.setImageChannel(5, 3);
			if (Configure.Property.S869_AUX_IN_BACK.booleanValue(false)) {
				device.setImageChannel(2, 0x1);
			}
		}
	}

	/**
	 * Callback from DeviceManager for each second-generation image device; only type 8 is
	 * remapped, and null is ignored.
	 */
	@Override
	public void onConfig(ImageDevice2 device) {
		if (device == null) return;
		if (device.type == 8) {
			if (DataChip.isPlatform(70)) {
				device.setImageChannel(5, 3);
				if (Configure.Property.S869_AUX_IN_BACK.booleanValue(false)) {
					device.setImageChannel(2, 0x1);
				}
			}
			// Besides the platform-70 mapping, the device's own chip id selects one more entry: 2
			// maps 16 to 3 and 1 maps 15 to 1.
			if(device.chipId == 2){
				device.setImageChannel(16, 3);
			}else if(device.chipId == 1){
				device.setImageChannel(15, 1);
			}
		}
	}

	/**
	 * Starting restores and starts the fan control; stopping switches the fan off at the chip
	 * without storing that state.
	 */
	protected void onRunning(boolean isRunning) {
		Log.e("AA", "===========>>> onRunning running : " + isRunning);
		if (isRunning) {
			loadFanController();
		} else if (DataChip.sChip instanceof Chip) {
			((Chip) DataChip.sChip).fanSwitch(false);
		}
	}

	/**
	 * Chip 7 uses GPIO 2; chips 5, 9, 10 and 13 use GPIO 12; all others get -1.
	 */
	int getExtraBlueMicGpio() {
		int gpio = -1;
		if (this.mChipId == 7) {
			gpio = 2;
		} else if (this.mChipId == 9 || this.mChipId == 13 || this.mChipId == 10 || this.mChipId == 5) {
			gpio = 12;
		}
		return gpio;
	}

	void setupCustomerInfo() {
	}


	/**
	 * Feeds both MCU-on and sleep-wakeup events and reacts only when the combined state flips.
	 */
	private final Runnable running = new Runnable() {
		boolean isRunning = false;

		@Override
		public void run() {
			// The unit counts as running only when both the MCU is on and the device is awake.
			boolean running = DataMain.sMcuOn == 1 && DataMain.sSleepWakeup == 1;
			Log.e("AA", "===========>>>  DataMain.sMcuOn : " + DataMain.sMcuOn + " DataMain.sSleepWakeup : " + DataMain.sSleepWakeup);
			if (isRunning != running) {
				isRunning = running;
				// Start is delayed 200 ms and stop is immediate. The posted task reads isRunning
				// when it runs, so a flip within the delay applies the newer value.
				HandlerHelper.postDelayed(new Runnable() {

					@Override
					public void run() {
						onRunning(isRunning);
					}
				}, isRunning ? 200 : 0);
				// Clearing the flag makes the next fanSwitch(true) from loadFanController() count
				// as a change and re-notify.
				if (!isRunning) {
					if (isFanEnable) {
						isFanEnable = false;
					}
				}
			}
		}
	};

	/**
	 * On each lamp change, sends the lamp state (64 on, 0 off) to the canbus as update 1049 with
	 * item 11, except for the listed canbus ids.
	 */
	private Runnable D1Changed = new Runnable() {

		@Override
		public void run() {
			// Only the low 16 bits are matched first. For example, id 65648 has low bits 112 and
			// is skipped; 2949575 and 5702087 are matched in full.
			switch (DataCanbus.sCanbusId & 0xffff) {
				case 112:
				case 298:
				case 448:
					break;
				default:
					switch (DataCanbus.sCanbusId) {
						case 2949575:
						case 5702087:
							break;
						default:
							HandlerCanbus.update(1049, new int[]{11, DataMain.sLamplet == 1 ? 64 : 0}, null, null);
							break;
					}
					break;
			}
		}
	};

	/**
	 * On ACC on, chips 11 and 12 reset persist.fyt.right.check to 0.
	 */
	private Runnable ACCONChanged = new Runnable() {

		@Override
		public void run() {
			if (DataMain.sAccOn == 1 && (DataChip.getChipId() == 11 || DataChip.getChipId() == 12)) {
				SystemProperties.set("persist.fyt.right.check", "0");
			}
		}
	};

	/**
	 * Decides day or night for navigation and, when allowed, for the system UI mode.
	 */
	protected Runnable nightChanged = new Runnable() {

		@Override
		public void run() {
			int nightYes = DataMain.sLamplet;
			int uiMode = ModuleMain.getInstance().getUiMode();
			// UI mode 2 forces night, 1 forces day, and 0 follows the lamp.
			if (uiMode == 2) {
				nightYes = 1;
			} else if (uiMode == 1) {
				nightYes = 0;
			}
			final int night = nightYes;
			// The navigation app is told 600 ms later, and only when the unit is in a car.
			if (!DataChip.notInCar()) {
				HandlerHelper.postDelayed(new Runnable() {

					@Override
					public void run() {
						ToolkitApp.controlAutoNaviDayLight(night);
					}
				}, 600L);
			}
			// The system night mode follows the lamp only while the UI mode is 0 and the app
			// supports night control.
			if (App.getInstance().isSupportNightModeCtl() && uiMode == 0) {
				UiModeManager uiModeManager = (UiModeManager) App.getInstance().getSystemService("uimode");
				// Newer Android releases call setNightModeActivated through reflection. Releases
				// 22 to 29 use setNightMode with 2 (night) or 1 (day).
				if (Build.VERSION.SDK_INT > 29) {
					new ReflexMethod("setNightModeActivated").target(uiModeManager)
							.params(DataMain.sLamplet == 1).call();
				} else if (Build.VERSION.SDK_INT >= 22) {
					uiModeManager.setNightMode(DataMain.sLamplet == 1 ? 2 : 1);
				}
			}
		}
	};

	/**
	 * Loads the serial plugin for the chip's plugin port from the stored value 216 and the
	 * customized-intent property.
	 */
	void addPlugin() {
		if (DataChip.sChip instanceof Chip) {
			Chip chip = (Chip) DataChip.sChip;
			String custom = Utils.getPropForString("ro.syu.customized_intent", "");
			String local = HandlerStore.armLoad(216, custom);
			// The 817 platform of an S7731 always uses the 360-camera plugin at 19200 baud,
			// whatever is stored.
			if(chip instanceof S7731 && "817".equals(((S7731)chip).getPlatformName())){
				local = "Common360_817#19200";
			}
			commonBoardSerialCustomDev(chip.getPlusginDevPath(), local);
		}
	}

	/**
	 * Registers key 559 only when the panoramic app is installed or the chip has 360 support.
	 */
	void config360() {
		boolean registerKey = JumpPage.isInstalled(App.getInstance(), "com.valdetra.panoramic") || HandlerChip.has360();
		if (registerKey) {
			KeyEventManager.getInstance().setKeyEvent(559, new KeyEvent() {

				@Override
				public boolean onLongClick(int keyCode, int duration) {
					return false;
				}

				@Override
				public boolean onClick(int keyCode) {
					// The key is ignored while DataMain.sHostBackcar is 1 but still consumed,
					// because onClick returns true.
					if (DataMain.sHostBackcar != 1)
						HandlerMain.update(0x85, new int[]{keyCode});
					return true;
				}
			});
		}
	}

	/**
	 * Returns the previous state, so the first call returns false and every later call returns
	 * true.
	 */
	public boolean onStart() {
		boolean ret = isStarted;
		if (!isStarted) {
			isStarted = true;
		}
		return ret;
	}

	/**
	 * The first call only marks the start; later calls jump to the app for key.
	 */
	public void syncMcuState(int key) {
		if (onStart()) {
			JumpPage.AppByAppId(key);
		} else {
			if (DataMain.sJumpAppByPowerOn) {// only change state, not jump app
			}
		}
	}

	boolean isStarted = false;

	/**
	 * Installs a bright-down handler stepping through day or night level tables. Properties
	 * ro.syu.brightLevelOfDay and ro.syu.brightLevelOfNight replace the given tables when the
	 * parsed day property passes checkIndex.
	 */
	protected void setupKeyEvent(int[] dayLevels, int[] nightLevels) {
		if (Utils.checkIndex(dayLevels, 2) && Utils.checkIndex(dayLevels, 2)) {
			int[] tmpDay = Utils.stringToInts(Utils.getPropForString("ro.syu.brightLevelOfDay", ""));
			int[] tmpNight = Utils.stringToInts(Utils.getPropForString("ro.syu.brightLevelOfNight", ""));
			// The parsed day property decides both tables.
			DataMain.sBrightLevelDayTable = Utils.checkIndex(tmpDay, 2) ? tmpDay : dayLevels;
			DataMain.sBrightLevelNightTable = Utils.checkIndex(tmpDay, 2) ? tmpNight : nightLevels;
			// Only what -3 (bright down) acts, but every event is reported as handled.
			DataMain.sEHBrightLevel = new IEventHandler() {

				@Override
				public boolean onHandle(int what, int[] ints, float[] floats, String[] strings, Object object) {
					switch (what) {
						case -3:// bright down cmd
						{
							// The lamp state picks the table: 0 gives the day table, anything else
							// the night table.
							int[] levels = DataMain.sLamplet == 0 ? DataMain.sBrightLevelDayTable : DataMain.sBrightLevelNightTable;
							int cnt = levels == null ? 0 : levels.length;
							if (cnt != 0) {
								int offset = ToolkitBacklight.index4Down(levels, DataMain.sBrightLevel);
								// Steps one entry down and wraps around. With 5 levels, offset 3
								// gives 2 and offset 0 gives 4 (the last entry).
								offset = (cnt + offset - 1) % cnt;
								// black screen operate first
								if (DataMain.sBlackScreen == 1 && levels[0] == 0) {
									HandlerMain.blackScreenCmd(0);
								} else {
									// The level is clamped to 0..sBrightLevelMax; a result of 0
									// means black screen.
									int idx = ToolkitMath.clamp(levels[offset], 0, DataMain.sBrightLevelMax);
									if (idx == 0) {
										// black it!!!
										HandlerMain.blackScreenCmd(1);
										// After blacking the screen, the brightness is set to the
										// last table entry, so leaving black screen restores that
										// level.
										ToolkitApp.threadSleep(200);
										HandlerMain.brightLevelValueCmd(ToolkitMath.clamp(levels[cnt - 1], 0, DataMain.sBrightLevelMax));
									} else {
										// normal handle
										HandlerMain.brightLevelValueCmd(idx);
									}
								}
							}
						}
						break;
						default:
							break;
					}
					return true;
				}
			};
		}
	}

	/**
	 * Runs on each canbus id change. It first gives back the serial ports the previous canbus
	 * took, then undoes the previous id's setup and applies the new one.
	 */
	@Override
	public void run() {
		// Both fields are cleared here, so a second run without a new loadCanbus() releases
		// nothing twice.
		if (mCanbusSerial != null) {
			mCanbusSerial.lock();
			mCanbusSerial = null;
		}
		if (mSerialOld != null) {
			mSerialOld.recover();
			mSerialOld = null;
		}

		// The previous id is released before the new one loads, because both use the same tables
		// and fields.
		releaseCanbus(DataCanbus.sCanbusIdPre);
		loadCanbus(DataCanbus.sCanbusId);
	}

	/**
	 * Undoes what loadCanbus() did for the same id, unless onReleaseCanbus() claims the id.
	 */
	void releaseCanbus(int canbusId) {
		if (!onReleaseCanbus(canbusId)) {
			switch (canbusId) {
				case 24:
				case 47:
				case 67:
				case 76:
					// The channel state that loadCanbus() saved for 24, 47, 67 and 76 is restored.
					HandlerCustomer.restoreChannelState();
					break;
				case 175:
				case 65858:
				case 65860:
				case 131394:
				case 131396:
				case 131403:
				case 131405:
					switch (DataSound.sModuleId) {
						case 1: {
							// Writes back the 36 volume entries saved at load, at table offset 1;
							// sound module 2 also reapplies its table.
							System.arraycopy(volMain, 0, CmdSound3702.VOL_MAIN_TABLE, 1, 36);
						}
						break;
						case 2: {
							System.arraycopy(volMain, 0, CmdSound8288.VOL_MAIN_TABLE, 1, 36);
							CmdSound8288.applyVolTable();
						}
						break;
						default:
							break;
					}
					HandlerSound.fixVol();
					break;
				case 317:
				case 348:
				case 442:
				case 65853:
				case 65884:
				case 131389:
				case 131420:
				case 196925:
				case 196956:
				case 262461:
				case 262492:
				case 327997:
				case 328028:
				case 393533:
				case 459069:
				case 459100:
				case 524605:
				case 524636:
				case 590172:
				case 655708:
				case 721244:
				case 786780:
					// On platform type 1 these ids return the sound module to 1, undoing
					// loadCanbus()'s switch to 5.
					if (DataChip.getPlatformType() == 1) {
						HandlerSound.moduleId(1);
					}
					break;
				case 418: {
					AudioDevice device = AudioDevice.getInstance();
					if (device != null && device instanceof C32107) {
						// Puts back 17 and 5, which loadCanbus() had set to 13 and 1 for canbus
						// 418.
						C32107.defaultMixLevel = 17;
						C32107.volumeBoostBase = 5;
						device.loud(DataSound.sLoud);
					}
				}
				break;
				default:
					break;
			}
		}
	}

	/**
	 * Applies the per-canbus-id changes to sound, video, serial ports, app modes and keys, unless
	 * onLoadCanbus() claims the id.
	 */
	void loadCanbus(int canbusId) {
		if (!onLoadCanbus(canbusId)) {
			switch (canbusId) {
				case 24:
				case 67:
				case 76:
					// Saves the channel state so that releaseCanbus() can restore it.
					HandlerCustomer.saveChannelState();
					break;
				// App id 13 gets MCU state 0x18 and takes the sound routing: sound module 1 copies
				// app 7's channel, and module 2 sets state 1, video 0 and channel 3.
				case 47: {
					HandlerCustomer.saveChannelState();
					// special handle!
					int appId = 13;
					CmdMain.APP_ID_MAP_MCU_STATE[appId] = 0x18;
					switch (DataSound.sModuleId) {
						case 1: {
							CmdSound3702.APP_ID_MAP_CHANNEL[appId] = CmdSound3702.APP_ID_MAP_CHANNEL[7];
						}
						break;
						case 2: {
							CmdSound8288.APP_ID_MAP_STATE[appId] = 1;
							CmdSound8288.APP_ID_MAP_VIDEO[appId] = 0;
							CmdSound8288.APP_ID_MAP_CHANNEL[appId] = 3;
						}
						break;
						default:
							break;
					}
				}
				break;
				case 101:
				case 139:
				case 131173:
				case 131316:
				case 131372:
				case 196659:
				case 196852:
				case 196908:
				case 262195:
				case 262276:
				case 327924:
				case 458803:
				case 458912:
				case 458996:
				case 459164:
				case 524448:
				case 655734:
				case 786845:
				case 917748:
				case 2228678:
				case 2294214:
				case 2359750:
				case 2425286:
				case 2884030:
				case 2949566:
				case 3015102:
				case 3670067:
				case 3735603:
				case 3801139:
				case 3866675:
				case 3932614:
				case 3998150:
				case 4063606:
				case 4063687:
				case 4128819:
				case 4129142:
				case 4129223:
				case 4194756:
				case 4260292:
				case 4325828:
				case 4390963:
				case 4391364:
				case 4456900:
				case 4522436:
				case 4587972:
				case 4653508:
				case 4719047:
				case 5374407:
				case 6095245:
				case 6160781:
				case 6226317:
				case 6291853:
				case 6357389:
				case 6422925:
				case 6488461:
				case 6553997:
				case 6619533:
				case 6619589:
				case 6619590:
				case 6685069:
				case 6685125:
				case 6750605:
				case 6750661:
				case 6816141:
				case 6816197:
				case 6881732:
				case 7143758:
				case 7799236:
				case 7930308:
				case 8323366:
				case 8454438:
				case 8781936:
				case 8847654:
				case 9306564:
				case 9372100:
				case 9437636:
				case 10027069:
				case 10682823:
				case 10748359:
				case 11076036:
				case 11076038:
				case 11141572:
				case 11141574:
				case 11207108:
				case 11207110:
				case 11272646:
				case 11403716:
				case 12124614:
				case 12190150:
				case 12255686:
				case 12321222:
				case 12386758:
				case 12452294:
				case 12517830:
				case 12583366:
				case 12648902:
				case 12714438:
				case 12779974:
				case 12845510:
				case 12911046:
				case 12976582:
				case 14090692:
				case 14811588:
				case 14877124:
				case 14942660:
				case 15008196:
				case 15073732:
				case 15139268:
				case 15204804:
				case 15270340:
				case 16122311:
				case 16187847:
				case 16449989:
				case 16515525:
				case 16581061:
				case 16646583:
				case 16646597:
					// Canbus over the platform's third port at 38400 baud. It is skipped when the
					// canbus is not an IReceiver, when the 817 platform has 360, or when no port
					// exists.
					if (DataCanbus.sCanbus instanceof IReceiver && !HandlerCanbus.Plat817has360()) {
						String path = HandlerCustomer.getPlatformThirdPort();
						if (!TextUtils.isEmpty(path)) {
							int baudrate = 38400;
							// The port is locked from its previous user and remembered in
							// mSerialOld, so that run() can give it back on the next canbus
							// change.
							mSerialOld = HandlerDev.lockDevSerial(path);
							ToolkitDev.setupDevCanbus(path, baudrate, (IReceiver) DataCanbus.sCanbus);
							mCanbusSerial = new DevSerialInfo(DataDev.SERIAL_THREAD_OBD, DataDev.SERIAL_CANBUS, (IReceiver) DataCanbus.sCanbus, baudrate);
						}
					}
					break;
				case 175:
				case 65858:
				case 65860:
				case 131394:
				case 131396:
				case 131403:
				case 131405:
					switch (DataSound.sModuleId) {
						case 1: {
							// Saves the current 36 entries into volMain before replacing them with
							// this canbus's curve.
							System.arraycopy(CmdSound3702.VOL_MAIN_TABLE, 1, volMain, 0, 36);
							int[] arr = {194, 191, 188, 185, 182, 179, 176, 173, 170, 167, 166, 165, 164, 163, 162, 161, 160, 159, 158, 157, 156,
									155, 154, 153, 152, 151, 150, 149, 148, 147, 146, 145, 144, 143, 142, 141};
							System.arraycopy(arr, 0, CmdSound3702.VOL_MAIN_TABLE, 1, 36);
						}
						break;
						case 2: {
							System.arraycopy(CmdSound8288.VOL_MAIN_TABLE, 1, volMain, 0, 36);
							int[] arr = {13, 22, 48, 60, 68, 73, 78, 83, 88, 93, 98, 103, 108, 114, 119, 124, 129, 134, 139, 143, 148,
									152, 156, 160, 164, 170, 174, 178, 182, 185, 188, 191, 193, 195, 197, 198};
							System.arraycopy(arr, 0, CmdSound8288.VOL_MAIN_TABLE, 1, 36);
							CmdSound8288.applyVolTable();
						}
						break;
						default:
							break;
					}
					HandlerSound.fixVol();

					break;
				case 317:
				case 348:
				case 442:
				case 65884:
				case 196925:
				case 262461:
					// The video port for entry 8 depends on the video module: 2 gives 0x17, 5
					// gives 0x2 and 0 gives 0x3. Sound module 1 also switches to 5.
					if (DataVideo.sModuleId == 2) {
						DataMain.VIDEO_ID_MAP_PORT[8] = 0x17;
					} else if (DataVideo.sModuleId == 5) {
						DataMain.VIDEO_ID_MAP_PORT[8] = 0x2;
					} else if (DataVideo.sModuleId == 0) {
						DataMain.VIDEO_ID_MAP_PORT[8] = 0x3;
					}
					if (DataSound.sModuleId == 1) {
						HandlerSound.moduleId(5);
					}
					break;
				case 345:
				case 65826:
				case 65881:
				case 131417:
				case 196729:
				case 196953:
				case 262265:
				case 262465:
				case 262489:
				case 327801:
				case 328025:
				case 393337:
				case 458873:
				case 524409:
				case 524633:
				case 589945:
				case 655481:
					if (DataCanbus.sCanbus instanceof IReceiver && !HandlerCanbus.Plat817has360()) {
						String path = HandlerCustomer.getPlatformThirdPort();
						if (!TextUtils.isEmpty(path)) {
							int baudrate = 38400;
							mSerialOld = HandlerDev.lockDevSerial(path);
							ToolkitDev.setupDevCanbus(path, baudrate, (IReceiver) DataCanbus.sCanbus);
							mCanbusSerial = new DevSerialInfo(DataDev.SERIAL_THREAD_OBD, DataDev.SERIAL_CANBUS, (IReceiver) DataCanbus.sCanbus, baudrate);
						}
					}
					break;
				case 418: {
					AudioDevice device = AudioDevice.getInstance();
					if (device != null && device instanceof C32107) {
						C32107.defaultMixLevel = 13;
						C32107.volumeBoostBase = 1;
						device.loud(DataSound.sLoud);
					}
				}
				break;
				case 65853:
				case 131389:
				case 131420:
				case 131497:
				case 196956:
				case 262492:
				case 328028:
				case 393533:
				case 459069:
				case 459100:
				case 524605:
				case 524636:
				case 590172:
				case 655708:
				case 721244:
				case 786780:
					// Same kind of video mapping with other values (module 2 gives 0x19 and 0
					// gives 0x17), with the change-app mute tick disabled.
					DataMain.sMuteTickByChangeAppIdEnable = 0;
					if (DataVideo.sModuleId == 2) {
						DataMain.VIDEO_ID_MAP_PORT[8] = 0x19;
					} else if (DataVideo.sModuleId == 0) {
						DataMain.VIDEO_ID_MAP_PORT[8] = 0x17;
					} else if (DataVideo.sModuleId == 5) {
						DataMain.VIDEO_ID_MAP_PORT[8] = 0x2;
					}

					if (DataSound.sModuleId == 1) {
						HandlerSound.moduleId(5);
					}
					break;
				case 197052:
				case 262588:
				case 393662:
				case 721340:
				case 852412:
				case 917948:
				case 917950:
				case 983484:
				case 1049020:
				case 1114556:
				case 1180092:
				case 1245628:
				case 1311164:
				case 1704382:
				case 1900988:
				case 3080636:
				case 3277244: {
					// Drops app ids 2, 4 and 5 from the sequence and rebuilds the mode list from
					// scratch.
					DataMain.APP_ID_SEQUENCE[4] = -1;
					DataMain.APP_ID_SEQUENCE[5] = -1;
					DataMain.APP_ID_SEQUENCE[2] = -1;
					ModeManager manager = ModeManager.getManager(App.getInstance());
					manager.clear();
					String mediaPkg = DataApp.sAppMedia;
					boolean hasMedia = JumpPage.hasMediaApp();
					// Indexes run from 0 to 3. With a media app, the first three modes use its
					// package; otherwise each uses its own app prefix.
					int index = 0;
					if (hasMedia) {
						manager.addMode(new ModeManager.Mode(index++, 1, mediaPkg, DataApp.sActionRadio));
					} else {
						manager.addMode(new ModeManager.Mode(index++, 1, DataApp.sAppRadioPrefix, DataApp.sActionRadio));
					}
					if (hasMedia) {
						manager.addMode(new ModeManager.Mode(index++, 3, mediaPkg, "com.valdetra.btav"));
						manager.addMode(new ModeManager.Mode(index++, 8, mediaPkg, DataApp.sActionAudioPlayer));
					} else {
						manager.addMode(new ModeManager.Mode(index++, 3, DataApp.sAppBtPrefix,
								"com.valdetra.bt.act.ActBtAvStart", DataApp.sActionBt));
						manager.addMode(new ModeManager.Mode(index++, 8, DataApp.sAppAudioPlayerPrefix,
								DataApp.sActionAudioPlayer));
					}
					// The video player is always the last mode, whatever the media setting.
					manager.addMode(new ModeManager.Mode(index++, 9, DataApp.sAppVideoPlayerPrefix,
							DataApp.sActionVideoPlayer));
				}
				break;
				case 1180096:
				case 1245632:
				case 1245639:
				case 1311168:
				case 1311175:
				case 1376704:
				case 1376711:
				case 1442247:
				case 1704384:
				case 1769920:
				case 2687310:
				case 2752846:
				case 2818382:
				case 2883918:
				case 3801543:
				case 3867079:
				case 3932615:
				case 3998151:
				case 7471438:
				case 7536974:
				case 7602510:
				case 7668046:
				case 7864775:
				case 7930311:
				case 7995847:
				case 8061383:
				case 12779975:
				case 12845511:
				case 14352839:
					if (DataCanbus.sCanbus instanceof IReceiver && !HandlerCanbus.Plat817has360()) {
						String path = HandlerCustomer.getPlatformThirdPort();
						if (!TextUtils.isEmpty(path)) {
							// Same third-port canbus setup at 19200 baud.
							int baudrate = 19200;
							mSerialOld = HandlerDev.lockDevSerial(path);
							ToolkitDev.setupDevCanbus(path, baudrate, (IReceiver) DataCanbus.sCanbus);
							mCanbusSerial = new DevSerialInfo(DataDev.SERIAL_THREAD_OBD, DataDev.SERIAL_CANBUS, (IReceiver) DataCanbus.sCanbus, baudrate);
						}
					}
					break;
				case 1442231:
				case 3801527:
					if (DataVideo.sModuleId == 2) {
						DataMain.VIDEO_ID_MAP_PORT[8] = 2;
					}
					break;
				case 3014954:
				case 3080490:
				case 3932458:
				case 3997994:
				case 4194602:
				case 4784426:
				case 4849962:
				case 5112263:
				case 5177799:
				case 5243335:
				case 5308871:
				case 5505479:
					if (DataCanbus.sCanbus instanceof IReceiver && !HandlerCanbus.Plat817has360()) {
						String path = HandlerCustomer.getPlatformThirdPort();
						if (!TextUtils.isEmpty(path)) {
							int baudrate = 115200;
							mSerialOld = HandlerDev.lockDevSerial(path);
							ToolkitDev.setupDevCanbus(path, baudrate, (IReceiver) DataCanbus.sCanbus);
							mCanbusSerial = new DevSerialInfo(DataDev.SERIAL_THREAD_OBD, DataDev.SERIAL_CANBUS, (IReceiver) DataCanbus.sCanbus, baudrate);
						}
					}
					break;
				// Keys 616 and 617 send the same MCU command with a last byte of 1 or 0. Their
				// onClick returns false, so the key is not consumed.
				case 3146026:
					KeyEventManager.getInstance().setKeyEvent(616,
							new KeyEvent() {

								@Override
								public boolean onLongClick(int keyCode, int duration) {
									return false;
								}

								@Override
								public boolean onClick(int keyCode) {
									ToolkitDev.writeMcu(0xe3, -56, 0x02, 0x01, 0x01);
									Log.v("zed", "CAR_DJ_RZC_HONDA_15_18Aodesai_TaiE = KEYCODE_CUSTOME_1  111111111");
									return false;
								}
							});
					KeyEventManager.getInstance().setKeyEvent(617,
							new KeyEvent() {

								@Override
								public boolean onLongClick(int keyCode, int duration) {
									return false;
								}

								@Override
								public boolean onClick(int keyCode) {
									ToolkitDev.writeMcu(0xe3, -56, 0x02, 0x01, 0x00);
									Log.v("zed", "CAR_DJ_RZC_HONDA_15_18Aodesai_TaiE = KEYCODE_CUSTOME_2  222222222");
									return false;
								}
							});
					break;
				// Unlike the other serial cases, this id does not check for 360 on the 817
				// platform.
				case 8847799:
					if (DataCanbus.sCanbus instanceof IReceiver) {
						String path = HandlerCustomer.getPlatformThirdPort();
						if (!TextUtils.isEmpty(path)) {
							int baudrate = 19200;
							mSerialOld = HandlerDev.lockDevSerial(path);
							ToolkitDev.setupDevCanbus(path, baudrate, (IReceiver) DataCanbus.sCanbus);
							mCanbusSerial = new DevSerialInfo(DataDev.SERIAL_THREAD_OBD, DataDev.SERIAL_CANBUS, (IReceiver) DataCanbus.sCanbus, baudrate);
						}
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * release canbus
	 *
	 * @param canbusId
	 * @return true to stop & handle by customer !
	 */
	protected boolean onReleaseCanbus(int canbusId) {
		return false;
	}

	/**
	 * load canbus
	 *
	 * @param canbusId
	 * @return true to stop & handle by customer !
	 */
	protected boolean onLoadCanbus(int canbusId) {
		return false;
	}

	/**
	 * Default declines every DVR key; subclasses return true to consume one.
	 */
	public boolean onHandleDvrKey(int keycode, int param) {
		return false;
	}

	/**
	 * Switches between ARM analog and IIS output, then fixes the volume; it only acts on a change.
	 */
	public void forceArmAnalogOutput(boolean force) {
		if (isForceArmAnalog != force) {
			isForceArmAnalog = force;
			// Uses setAudioSwitch2iis when AudioManager has it, passing the opposite of force.
			// Otherwise it reports a wired-device connection state of 1 when forcing and 0 when
			// not.
			Method sm = Reflection.getMethod(AudioManager.class.getName(),
					"setAudioSwitch2iis", boolean.class);
			if (sm != null) {
				Reflection.invokeObj(AudioManager.class.getName(), ObjApp.getAudioManager(),
						"setAudioSwitch2iis", new Class[]{boolean.class},
						new Object[]{!force});
			} else {
				Reflection.invokeObj(AudioManager.class.getName(), ObjApp.getAudioManager(),
						"setWiredDeviceConnectionState", new Class[]{int.class, int.class, String.class, String.class},
						new Object[]{0x08, force ? 1 : 0, "", ""});
			}
			// Volume is fixed again after every switch of output path.
			HandlerSound.fixVol();
		}
	}

	public boolean isForceArmAnalog() {
		return isForceArmAnalog;
	}

	/**
	 * Returns {8, 8} when the whole-car sound field property is set or there is no canbus;
	 * otherwise the canbus's own values.
	 */
	public int[] balfadeOfCalling() {
		int[] out = new int[]{8, 8};
		if (!Utils.getPropForBoolean("ro.syu.sound_field.wholecar", false) && DataCanbus.sCanbus != null) {
			out = DataCanbus.sCanbus.balfadeOfCalling();
		}
		return out;
	}

	/**
	 * Common boards skip the MCU version match.
	 */
	protected boolean isMatchMcuVersion() {
		int id = DataChip.transformPlatformId();
		return !DataChip.isCommonBoad(id);
	}

	/**
	 * Reports a mismatch only when matching is required, the customer is neither NOR nor BUG, and
	 * uiName lacks the customer name. Otherwise it writes MCU command 0x34.
	 */
	public boolean uiNoMatchMcu(String uiName) {
		boolean no = isMatchMcuVersion() && !"NOR".equals(DataCustomer.sCustomerName)
				&& !"BUG".equals(DataCustomer.sCustomerName)
				&& !uiName.contains(DataCustomer.sCustomerName);
		if (!no) {
			ToolkitDev.writeMcu(1, 0, 0x34);
		}
		return no;
	}

	/**
	 * True only on a 360 platform whose uiName lacks "E60".
	 */
	public boolean platform360McuError(String uiName) {
		boolean isCamera360 = HandlerChip.is360Platform();
		return isCamera360 && !uiName.contains("E60") ? true : false;
	}

	/**
	 * Attaches the plugin to the chip's canbus serial port at the given baud, unless the port is
	 * empty or taken by debugging or DVD modules 1 or 2.
	 */
	public void setSerialCanbusPlugin(SerialPlugin.IPlugin plugin, int band) {
		if (DataChip.sChip != null && DataChip.isSerialCanbus()) {
			Chip chip = (Chip) DataChip.sChip;
			final String path = chip.getCanbusDevPath();
			if (Utils.isEmptyStr(path)) {
				return;
			}
			// Here an unset sys.fyt.serialdebug counts as on, so the port is taken whenever it is
			// the debug port.
			boolean serial_throneuse = (SystemProperties.get("sys.fyt.serialdebug", "on").equalsIgnoreCase("on") || DataDvd.sModuleId == 2 || DataDvd.sModuleId == 1) && chip.getDebugPath().equals(path);
			if (serial_throneuse) {
				HandlerNotRemove.getInstance().post(new Runnable() {
					@Override
					public void run() {
						ObjApp.getInfoView().pushInfo(0, "Canbus Device Load Error",
								"Canbus serial port:" + path + " was used ！！", Paint.Align.CENTER, 30, -65536, 60, 2147483392);
					}
				});
				return;
			}
			// The plugin is created for the port or reused if one exists, then set up with the
			// given plugin.
			chip.findOrCreateSerialPlugin(chip.getCanbusDevPath(), band).setPlugin(plugin);
		}
	}

	/**
	 * The CLEANUP_WHEN_SLEEP property defaults to true.
	 */
	public boolean isUnrelatedCleanup() {
		return Configure.Property.CLEANUP_WHEN_SLEEP.booleanValue(true);
	}

}
