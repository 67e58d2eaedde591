/*
 * Reads persisted settings from an int-keyed preferences store and pushes them into the sound,
 * display, bus, camera and Bluetooth handlers at boot. initStorage must run before any armLoad or
 * armStore call, since both go through DataStore.storage. loadData is the boot entry point. It
 * records the build flag and replays every table and property group with write-back disabled. It
 * then starts a thread that consumes key 1 and, once DataStore.sCustomerCfgOk turns true, notifies
 * SharedBus and saves the build flag under key 0. Each apply method follows one pattern: load with
 * a default, optionally store back, then call the handler that applies the value.
 */
package store;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.util.Log;
import android.util.SparseIntArray;

import app.App;
import store.DataStore;
import app.cache.store.SharedBus;

import module.amp.HandlerAmp;

import bsp.DataGuesture;

import module.bt.DataBt;
import module.bt.HandlerBt;
import module.bt.ModuleBt;

import module.canbus.DataCanbus;
import module.canbus.HandlerCanbus;

import chip.DataChip;

import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;

import module.dvr.DataDvr;
import module.dvr.HandlerDvr;

import module.dvd.DataDvd;
import module.dvd.HandlerDvd;

import module.radio.DataRadio;
import module.radio.HandlerRadio;

import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;

import module.sound.DataSound;
import module.sound.HandlerSound;
import module.sound.ModuleSound;

import module.steer.HandlerSteer;

import util.SharedPreferencesHelper;
import util.ToolkitMath;
import util.Utils;

import dev.ToolkitDev;

/**
 * Loads settings from DataStore.storage into the sound, display and bus controllers at boot. A
 * stored value under an int key wins over the default.
 */
public class HandlerStore
{
	/**
	 * Keys marked by setFlag, each mapped to 1. A key that was never marked reads 0 in
	 * fromAndroid, so its setting is skipped at boot.
	 */
	public static SparseIntArray pendingFlags = new SparseIntArray();
	/**
	 * Build flag taken from the app metadata. null means nothing is left to persist, and both the
	 * boot thread and the equality check in loadData rely on that.
	 */
	public static String compileFlag;

	public static String getCompileFlag()
	{
		return compileFlag;
	}

	/**
	 * Returns the new value, as the assignment expression does.
	 */
	public static String setCompileFlag(String flag)
	{
		return compileFlag = flag;
	}

	/**
	 * Needs initStorage first, because DataStore.storage starts null.
	 */
	public static int armLoad(int key, int defaultValue)
	{
		return DataStore.storage.get(key, defaultValue);
	}

	/**
	 * String form of the load. loadData and applyBootProps pass null or a property value as the
	 * default.
	 */
	public static String armLoad(int key, String defaultValue)
	{
		return DataStore.storage.get(key, defaultValue);
	}

	/**
	 * Returns the value so callers can store and use it in one expression.
	 */
	public static int armStore(int key, int value)
	{
		DataStore.storage.put(key, value);
		return value;
	}

	/**
	 * The boot thread passes null here to clear key 1.
	 */
	public static void armStore(int key, String value)
	{
		DataStore.storage.put(key, value);
	}

	/**
	 * Uses the same key space as armStore, but goes through the helper's putDelay instead of put.
	 */
	public static void armStoreDelay(int key, int value)
	{
		DataStore.storage.putDelay(key, value);
	}

	public static void armStoreDelay(int key, String value)
	{
		DataStore.storage.putDelay(key, value);
	}

	/**
	 * applyBootProps applies keys 197, 198, 199 and 210 only after setFlag has marked them.
	 */
	public static void setFlag(int key)
	{
		// fromAndroid compares against this stored 1. Marking the same key again has no further
		// effect.
		pendingFlags.put(key, 1);
	}

	/**
	 * Uses keys 10–45, 46–81 and 230–265. With loadOnly false each value is written back, which
	 * stores defaults for keys never saved; the volume update is sent in both modes.
	 */
	public static void applyAudioTables(boolean loadOnly)
	{
		int i;
		// Each table has 36 entries. Entry i is loaded from its key base plus i, with the matching
		// DEF entry as the fallback; e.g. i = 3 of the gain table reads key 13.
		for(i = 0; i < 36; ++i)
		{
			DataSound.EQ_GAIN_SRC_CUSTOM[i] = armLoad(i + 10, DataSound.EQ_GAIN_SRC_DEF[i]);
		}

		for(i = 0; i < 36; ++i)
		{
			DataSound.EQ_CF_SRC_CUSTOM[i] = armLoad(i + 46, DataSound.EQ_CF_SRC_DEF[i]);
		}

		for(i = 0; i < 36; ++i)
		{
			DataSound.EQ_Q_SRC_CUSTOM[i] = armLoad(i + 230, DataSound.EQ_Q_SRC_DEF[i]);
		}

		// loadData always passes true, so at boot nothing is written here. Only a caller passing
		// false persists the loaded values.
		if (!loadOnly)
		{
			for(i = 0; i < 36; ++i)
			{
				armStore(i + 10, DataSound.EQ_GAIN_SRC_CUSTOM[i]);
			}

			for(i = 0; i < 36; ++i)
			{
				armStore(i + 46, DataSound.EQ_CF_SRC_CUSTOM[i]);
			}

			for(i = 0; i < 36; ++i)
			{
				armStore(i + 230, DataSound.EQ_Q_SRC_CUSTOM[i]);
			}
		}

		// Runs in both modes, after all three custom tables are filled.
		HandlerSound.fixEqSrcByEqMode();
	}

	public static boolean fromAndroid(int key)
	{
		// Unmarked keys fall back to 0, so this returns true only for keys setFlag has marked.
		return pendingFlags.get(key, 0) == 1;
	}

	public static void applyDefaultDsp(boolean loadOnly)
	{
		int i;
		// Uses keys 339–372. Each code is sent to the device even when loadOnly is true, which
		// only skips the write-back.
		for(i = 0; i < 34; ++i)
		{
			DataGuesture.GUESTURE_CUSTOM[i] = armLoad(i + 339, DataGuesture.keyTable[i]);
			// Command 64 carries the slot index and its code, one update per slot.
			HandlerMain.update(64, i, DataGuesture.GUESTURE_CUSTOM[i]);
		}

		if (!loadOnly)
		{
			for(i = 0; i < 34; ++i)
			{
				armStore(i + 339, DataGuesture.GUESTURE_CUSTOM[i]);
			}
		}

	}

	public static void initStorage()
	{
		// Must run before loadData or any armLoad call. addTick is called once on the newly
		// created helper.
		DataStore.storage = new SharedPreferencesHelper("app_store", 1500);
		DataStore.storage.addTick();
	}

	public static void loadData()
	{
		Log.e("bootA", "============================>>> 000000");
		// A negative result means the property is unset. The value also seeds the key 2 fallback
		// further down.
		int appId = ToolkitApp.getSystemProperty("sys.app_id", -1);
		if (appId >= 0)
		{
			DataMain.sAppId = appId;
		}

		try
		{
			// The "compile" metadata defaults to "1". If the package lookup fails, compileFlag
			// keeps its old value, and null becomes "0" below.
			ApplicationInfo appInfo = ObjApp.getPackageManager().getApplicationInfo(App.getInstance().getPackageName(), 128);
			// Flag 128 is PackageManager.GET_META_DATA, which is needed for appInfo.metaData to be
			// filled.
			compileFlag = appInfo.metaData.getString("compile", "1");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		if (compileFlag == null)
		{
			compileFlag = "0";
		}

		// An unchanged build needs no stored flag update
		if (compileFlag.equals(armLoad(0, "0")))
		{
			// null tells the boot thread there is nothing to write.
			compileFlag = null;
		}

		// Tables are only read here, with no write-back; applyBootProps(true) also sets the menu
		// language.
		applyAudioTables(true);
		applyVolumeTables(true);
		applySbTable(true);
		applyDefaultDsp(true);
		applyBootProps(true);
		// A stored key 2 overrides the property. E.g. a property of -1 with nothing stored gives
		// 0, so a negative id never reaches sAppId.
		DataMain.sAppId = armLoad(2, appId >= 0 ? appId : 0);
		(new Thread()
		{
			// Runs off the caller's thread because it may block for seconds while waiting for
			// DataStore.sCustomerCfgOk.
			public void run()
			{
				// Key 1 is read once and then cleared, so its string reaches DataMain on one boot
				// only.
				DataMain.pendingString = armLoad(1, null);
				if (DataMain.pendingString != null)
				{
					armStore(1, null);
				}

				// Waits only when there is a build flag to save or DataApp.defaultMode is nonzero.
				// Otherwise the thread ends right after handling key 1.
				if (getCompileFlag() != null || DataApp.defaultMode != 0)
				{
					// Polls once a second until ready, so queued tasks never run earlier.
					while(!DataStore.sCustomerCfgOk)
					{
						ToolkitApp.threadSleep(1000L);
					}

					// Reached only after the customer configuration flag has been seen as true.
					SharedBus.bus.onNotify();
					if (getCompileFlag() != null)
					{
						// Written only after the queue has run, so a boot interrupted before this
						// point sees the build as changed again next time.
						armStore(0, getCompileFlag());
						// Cleared so that later getCompileFlag calls see nothing pending.
						setCompileFlag(null);
					}
				}

			}
		}).start();
	}

	public static void mcuStoreCmd(int index, int value)
	{
		// The index must be 0–127, and a repeated value sends nothing. The full int is cached but
		// only its low byte goes out; e.g. index 5 with value 300 sends 0, 5, 44.
		if (index >= 0 && index < 128 && DataStore.valueCache[index] != value)
		{
			DataStore.valueCache[index] = value;
			// The index is split into a high and a low byte. Because the index is below 128, the
			// high byte is always 0.
			ToolkitDev.writeMcu(9, 1, 0, 1, index >> 8 & 255, index & 255, value & 255);
		}

	}

	// Stored values win; otherwise the system property or the built-in default is used
	public static void applyBootProps(boolean loadMenu)
	{
		// Keys 385 and 386 fall back to system properties. Both values are passed together in one
		// handler call, so one failure skips both.
		try
		{
			// A failure here is swallowed so the remaining settings still load.
			HandlerMain.handleReservingTpye(armLoad(385, SystemProperties.get("sys.syu.reserving_service_pkg", "com.valdetra.us")), armLoad(386, SystemProperties.get("sys.syu.reserving_service_action", "")));
		}
		catch (Exception e)
		{
		}

		// The third DVR and navigation package settings follow the pattern used for the rest of
		// this method: the stored string key comes first, then the property, then the built-in
		// default.
		ModuleMain.getInstance().thirdDvrSetup(armLoad(387, SystemProperties.get("sys.syu.third_dvr", "")));
		HandlerMain.naviPackageCmd(armLoad(130, SystemProperties.get("ro.fyt.navi_package", DataMain.defaultNaviPackage)));
		if (loadMenu)
		{
			// Menu language has no property fallback and is null when key 131 was never stored.
			HandlerDvd.dvdVer(armLoad(131, (String)null));
		}

		// From here the int overload of ToolkitApp.getSystemProperty supplies the fallback. E.g.
		// if key 138 was never stored and the property is unset, brightLevelDayCmd receives
		// DataMain.sBrightLevelDayDef.
		HandlerMain.backcarMirrorCmd(armLoad(132, ToolkitApp.getSystemProperty("ro.fyt.backcar_mirror", DataMain.defaultBackcarMirror)));
		HandlerMain.naviOnBootCmd(armLoad(133, ToolkitApp.getSystemProperty("ro.fyt.navi_onboot", DataMain.defaultNaviOnBoot)));
		HandlerSound.naviMixPercent(armLoad(134, ToolkitApp.getSystemProperty("ro.fyt.navi_mix", DataSound.sNaviMixPercentDef)));
		HandlerSound.nonNaviMixPercent(armLoad(135, ToolkitApp.getSystemProperty("ro.fyt.nonavi_mix", DataSound.sNonNaviMixPercentDef)));
		HandlerCanbus.driverOnRight(armLoad(136, ToolkitApp.getSystemProperty("ro.fyt.driver_onright", DataCanbus.sDriverOnRightDef)));
		HandlerCanbus.airWindowEnable(armLoad(137, ToolkitApp.getSystemProperty("ro.fyt.air_window", DataCanbus.sAirWindowEnableDef)));
		HandlerMain.brightLevelDayCmd(armLoad(138, ToolkitApp.getSystemProperty("ro.fyt.bright_level_day", DataMain.sBrightLevelDayDef)));
		HandlerMain.brightLevelNightCmd(armLoad(139, ToolkitApp.getSystemProperty("ro.fyt.bright_level_night", DataMain.sBrightLevelNightDef)));
		HandlerMain.autoBlackScreenCmd(armLoad(140, ToolkitApp.getSystemProperty("ro.fyt.auto_blackscreen", DataMain.defaultAutoBlackScreen)));
		HandlerBt.autoPick(armLoad(141, ToolkitApp.getSystemProperty("ro.fyt.auto_pick", DataBt.sAutoPickDef)));
		HandlerDvd.dvdEnable(armLoad(143, ToolkitApp.getSystemProperty("ro.fyt.dvd_enable", DataDvd.sDvdEnableDef)));
		HandlerCanbus.doorWindowEnable(armLoad(142, ToolkitApp.getSystemProperty("ro.fyt.door_window", DataCanbus.sDoorWindowEnableDef)));
		HandlerSound.backcarPercent(armLoad(146, ToolkitApp.getSystemProperty("ro.fyt.backcar_percent", DataSound.sBackcarPercentDef)));
		HandlerMain.cutAccTurnOffLcdcCmd(armLoad(148, ToolkitApp.getSystemProperty("ro.fyt.cutacc_lcdc", DataMain.defaultCutAccLcdc)));
		HandlerMain.ecarLinkCmd(armLoad(149, ToolkitApp.getSystemProperty("ro.fyt.eclink", DataMain.defaultEcLink)));
		HandlerMain.auxEnableCmd(armLoad(150, ToolkitApp.getSystemProperty("ro.fyt.aux", DataMain.defaultAux)));
		// Key 151 falls back to a property default of the literal 1 rather than a DataCanbus
		// field.
		HandlerCanbus.syncEnable(armLoad(151, ToolkitApp.getSystemProperty("ro.fyt.sync", 1)));
		if (DataMain.sourceSelectEnabled)
		{
			// sourceMode 1 selects 0; any other value selects 1.
			ModuleMain.getInstance().setSelectedSource(DataMain.sourceMode == 1 ? 0 : 1);
		}

		HandlerMain.sleepAirplaneCmd(armLoad(152, ToolkitApp.getSystemProperty("ro.fyt.sleep_airplane", DataMain.defaultSleepAirplane)));
		HandlerSound.spectrumEnable(armLoad(153, ToolkitApp.getSystemProperty("ro.fyt.spectrum", DataSound.sSpectrumEnableDef)));
		HandlerBt.btRingPercent(armLoad(154, ToolkitApp.getSystemProperty("ro.fyt.btring_percent", DataBt.sRingPercentDef)));
		HandlerMain.backcar_or_360camera(armLoad(155, ToolkitApp.getSystemProperty("ro.mtu.backcar_360camera", 0)));
		HandlerMain.backCar360Enable(armLoad(156, ToolkitApp.getSystemProperty("ro.mtu.360camera_enable", 0)));
		HandlerMain.showFlashWriteCmd(armLoad(157, ToolkitApp.getSystemProperty("ro.fyt.flash_write", 0)));
		HandlerSound.subwoof(armLoad(170, ToolkitApp.getSystemProperty("ro.fyt.subwoof", DataSound.sSubWoofDef)));
		HandlerAmp.ampType(armLoad(171, ToolkitApp.getSystemProperty("ro.fyt.amp_type", 1)));
		HandlerMain.usbErrorEnable(armLoad(172, ToolkitApp.getSystemProperty("ro.fyt.usb_enable", DataMain.defaultUsbEnable)));
		// Settings gated on a support or type field equal to 1 are skipped entirely otherwise, and
		// those handlers are not called at boot.
		if (DataMain.anyKeyBootSupported == 1)
		{
			HandlerMain.anyKeyBootCmd(armLoad(158, ToolkitApp.getSystemProperty("ro.fyt.anykey_boot", DataMain.defaultAnyKeyBoot)));
		}

		if (DataMain.osdTimeSupported == 1)
		{
			HandlerMain.osdTimeCmd(armLoad(160, ToolkitApp.getSystemProperty("ro.fyt.osd_time", DataMain.defaultOsdTime)));
		}

		if (DataSound.sBackCarMuteType == 1)
		{
			HandlerSound.backcarMute(armLoad(161, ToolkitApp.getSystemProperty("ro.fyt.backcar_mute", DataSound.sBackcarMuteDef)));
		}

		if (DataSound.sDefVolBootEnableType == 1)
		{
			HandlerSound.defVolOnBoot(armLoad(162, ToolkitApp.getSystemProperty("ro.fyt.defvol_boot_enable", DataSound.sDefVolOnBootDef)));
		}

		if (DataSound.sDefVolBootType == 1)
		{
			// Key 163 is read again below to seed the boot volume.
			HandlerSound.defVol(armLoad(163, ToolkitApp.getSystemProperty("ro.fyt.defvol_boot", DataSound.sDefVolDef)));
		}

		if (DataSound.sVolSrcFrom == 1)
		{
			ModuleSound controller = ModuleSound.getInstance();
			// Call and Bluetooth volumes default to 18 and are capped at 36 even when stored
			// higher.
			controller.setupExtraCallVolume(Math.min(36, armLoad(388, ToolkitApp.getSystemProperty("sys.syu.extra_call_def_volume", 18))));
			Log.e("bootA", "===========>>>   shared Load boot DataSound.sExtraCallVol ===  " + DataSound.sExtraCallVol);
			controller.setupBtVolume(Math.min(36, armLoad(381, ToolkitApp.getSystemProperty("sys.syu.bluetooth_def_volume", 18))));
			Log.e("bootA", "===========>>>   shared Load boot DataSound.sBtVol ===  " + DataSound.sBtVol);
			int defVol = armLoad(163, ToolkitApp.getSystemProperty("ro.fyt.defvol_boot", DataSound.sDefVolDef));
			int sysVol = armLoad(380, defVol);
			// High models take the stored volume up to 36, others cap it at the boot default. E.g.
			// with defVol 20 and stored 30, the result is 20, or 30 on a high model. A missing key
			// 380 gives defVol.
			int vol = Math.min(DataChip.notInCar() ? 36 : defVol, sysVol);
			controller.setupMediaVolume(vol);
			Log.e("bootA", "===========>>>   shared DataSound.mSysVol ===  " + DataSound.mSysVol + "  defVol === " + defVol + "  vol === " + vol + " DataChip.notInCar() = " + DataChip.notInCar());
			// When sAppId is 2 the source volume uses the Bluetooth volume; otherwise it uses the
			// media volume just set up.
			HandlerSound.volSrc(DataMain.sAppId == 2 ? DataSound.sBtVol : DataSound.mSysVol);
		}

		if (DataSound.sGpsMixEnableType == 1)
		{
			HandlerSound.naviMix(armLoad(164, ToolkitApp.getSystemProperty("ro.fyt.navimix_enable", DataSound.sNaviMixDef)));
		}

		if (DataSound.sBeepEnableType == 1)
		{
			HandlerSound.beep(armLoad(165, ToolkitApp.getSystemProperty("ro.fyt.beep_enable", DataSound.sBeepDef)));
			// beepCmd receives DataSound.sBeep as it stands after the beep call, so the two calls
			// keep this order.
			HandlerSound.beepCmd(DataSound.sBeep);
		}

		if (DataSound.sLoudEnableType == 1)
		{
			HandlerSound.loud(armLoad(166, ToolkitApp.getSystemProperty("ro.fyt.loud_enable", DataSound.sLoudDef)));
		}

		if (DataSound.sAmpEnableType == 1)
		{
			HandlerSound.amp(armLoad(167, ToolkitApp.getSystemProperty("ro.fyt.amp_enable", DataSound.sAmpDef)));
			// Follows the same order as the beep pair: ampCmd receives DataSound.sAmp after amp
			// has run.
			HandlerSound.ampCmd(DataSound.sAmp);
		}

		if (DataMain.radarSupported == 1)
		{
			HandlerMain.backcarRadarEnableCmd(armLoad(168, ToolkitApp.getSystemProperty("ro.fyt.backcar_radar_enable", DataMain.defaultRadarEnable)));
		}

		if (DataMain.trackSupported == 1)
		{
			HandlerMain.backcarTrackEnableCmd(armLoad(169, ToolkitApp.getSystemProperty("ro.fyt.backcar_track_enable", DataMain.defaultTrackEnable)));
		}

		if (DataDvr.sDvrRemType == DataDvr.DVR_TYPE_BY_UI)
		{
			HandlerDvr.dvrMode(armLoad(173, ToolkitApp.getSystemProperty("ro.fyt.dvr_type", DataDvr.sDvrTypeDef)));
		}

		// Falls back to the current storedOption, and is sent with command 117 on every call.
		DataMain.storedOption = armLoad(383, DataMain.storedOption);
		HandlerMain.update(117, DataMain.storedOption);
		HandlerMain.handleCameraAhdEnable(armLoad(384, ToolkitApp.getSystemProperty("persist.sys.ahd", DataMain.defaultAhd)));
		// Keys 177 and 178 have no property fallback and default to 0.
		if (DataMain.sSaveMemType == 1)
		{
			HandlerSteer.setLightLevel(armLoad(177, 0));
			DataRadio.sCmd.rdsEnable(armLoad(178, 0));
		}

		HandlerMain.videoAuxTvCmd(armLoad(174, ToolkitApp.getSystemProperty("ro.fyt.video_aux_tv", 0)));
		HandlerMain.audioAuxTv(armLoad(196, ToolkitApp.getSystemProperty("ro.fyt.audio_tv_ipod", 0)));
		ModuleMain.getInstance().updateVoicePackage(armLoad(215, Utils.getPropForString("ro.syu.voice_def", "")));
		// Fallbacks for these flag-gated keys come from Utils.getPropForInt rather than
		// ToolkitApp.
		if (fromAndroid(197))
		{
			HandlerMain.lampletByTimeCmd(armLoad(197, Utils.getPropForInt("ro.syu.lamplet_by_time", 0)));
		}

		if (fromAndroid(198))
		{
			HandlerRadio.airLine(armLoad(198, Utils.getPropForInt("ro.syu.air_line_alwayson", 0)));
		}

		if (fromAndroid(199))
		{
			HandlerMain.panelKeyEnableCmd(armLoad(199, Utils.getPropForInt("ro.syu.panel_key_enable", 0)));
		}

		if (DataMain.handbrakeSupported == 1)
		{
			HandlerMain.handbrakeEnableCmd(armLoad(159, Utils.getPropForInt("ro.syu.handbrake_enable", 0)));
			// handbrake receives DataMain.sHandbrake as read after handbrakeEnableCmd has run.
			HandlerMain.handbrake(DataMain.sHandbrake);
		}

		if (fromAndroid(210))
		{
			// Key 210 falls back to the literal 1, with no property.
			HandlerMain.hostbackcarEnableCmd(armLoad(210, 1));
		}

		// callingPipShow receives true only when the loaded value equals 1; any other value gives
		// false.
		ModuleBt.getInstance().callingPipShow(armLoad(214, Utils.getPropForInt("ro.syu.callpipshow", DataBt.callShowPipdef)) == 1);
		// Last step: the FM transmission volume comes from key 1000, falling back to a property
		// whose default is 0.
		ModuleSound.getInstance().setFMTransmissionVolume(armLoad(1000, Utils.getPropForInt("persist.syu.fmsender.volume", 0)));
	}

	public static void applySbTable(boolean loadOnly)
	{
		// 48 channels at keys 82–129, just below key 130 used for the navi package. This never
		// writes storage, whatever loadOnly is.
		for(int i = 0; i < 48; ++i)
		{
			// Only the property value is clamped to 0–20, with the current table entry as its
			// fallback. A stored key 82+i overrides it unclamped.
			DataSound.SB_SRC_DEF[i] = ToolkitMath.clamp(ToolkitApp.getSystemProperty("ro.fyt.def.sb." + HandlerSound.sb2Str(i), DataSound.SB_SRC_DEF[i]), 0, 20);
			// When sVolSrcFrom is 1, the live table entry is reset to the clamped default before
			// sbSrc applies the stored value.
			if (DataSound.sVolSrcFrom == 1)
			{
				DataSound.SB_SRC[i] = DataSound.SB_SRC_DEF[i];
			}

			// e.g. i = 0 reads key 82 and defaults to the just-clamped SB_SRC_DEF[0]; sbSrc then
			// receives index 0 and that value.
			HandlerSound.sbSrc(i, armLoad(i + 82, DataSound.SB_SRC_DEF[i]));
		}

	}

	public static void applyVolumeTables(boolean loadOnly)
	{
		int i;
		// Uses keys 266–301 and 302–337, defaulting from widthTable and valueTable.
		for(i = 0; i < 36; ++i)
		{
			DataSound.SRS_GAIN_SRC_CUSTOM[i] = armLoad(i + 266, DataSound.SRS_GAIN_SRC_DEF[i]);
		}

		for(i = 0; i < 36; ++i)
		{
			DataSound.SRS_CF_SRC_CUSTOM[i] = armLoad(i + 302, DataSound.SRS_CF_SRC_DEF[i]);
		}

		// The write-back mirrors applyAudioTables. loadData passes true, so nothing is written at
		// boot.
		if (!loadOnly)
		{
			for(i = 0; i < 36; ++i)
			{
				armStore(i + 266, DataSound.SRS_GAIN_SRC_CUSTOM[i]);
			}

			for(i = 0; i < 36; ++i)
			{
				armStore(i + 302, DataSound.SRS_CF_SRC_CUSTOM[i]);
			}
		}

		// Called in both modes, once both custom tables are loaded.
		HandlerSound.fixSrsSrcBySrsMode();
	}
}
