package app.cache.store;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.util.Log;
import android.util.SparseIntArray;

import app.App;

import app.amp.AmpController;

import app.audio.KeyMap;

import app.bluetooth.BluetoothController;
import app.bluetooth.BtController;
import app.bluetooth.BtState;

import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import app.control2.ModelConfig;

import app.core.AppConfig;
import app.core.SystemController;
import app.core.SystemServices;

import app.device.DeviceController;
import app.device.DeviceState;

import app.dvd.DvdControl;
import app.dvd.TimeState;

import app.radio2.RadioCommands;
import app.radio2.RadioSettings;

import app.settings.DataState;
import app.settings.MainControl;
import app.settings.MainController;

import app.sound.EqState;
import app.sound.SoundController;
import app.sound.SoundManager;

import app.steer.SteerDispatcher;

import app.util.IntClamp;
import app.util.SystemUtil;

import protocol.SerialDeviceSetup;

/**
 * Loads settings from BaseTables.storage into the sound, display and bus controllers at boot. A
 * stored value under an int key wins over the default.
 */
public class BootConfig
{
	public static SparseIntArray pendingFlags = new SparseIntArray();
	public static String compileFlag;

	public static String getCompileFlag()
	{
		return compileFlag;
	}

	public static String setCompileFlag(String flag)
	{
		return compileFlag = flag;
	}

	/**
	 * Needs initStorage first, because BaseTables.storage starts null.
	 */
	public static int readInt(int key, int defaultValue)
	{
		return BaseTables.storage.loadInt(key, defaultValue);
	}

	public static String readString(int key, String defaultValue)
	{
		return BaseTables.storage.loadString(key, defaultValue);
	}

	/**
	 * Returns the value so callers can store and use it in one expression.
	 */
	public static int writeInt(int key, int value)
	{
		BaseTables.storage.putInt(key, value);
		return value;
	}

	public static void writeString(int key, String value)
	{
		BaseTables.storage.putString2(key, value);
	}

	public static void writeByte(int key, int value)
	{
		BaseTables.storage.setCachedInt(key, value);
	}

	public static void writeText(int key, String value)
	{
		BaseTables.storage.setCachedString(key, value);
	}

	/**
	 * applyBootProps applies keys 197, 198, 199 and 210 only after setFlag has marked them.
	 */
	public static void setFlag(int key)
	{
		pendingFlags.put(key, 1);
	}

	/**
	 * Uses keys 10–45, 46–81 and 230–265. With loadOnly false each value is written back, which
	 * stores defaults for keys never saved; the volume update is sent in both modes.
	 */
	public static void applyAudioTables(boolean loadOnly)
	{
		int i;
		for(i = 0; i < 36; ++i)
		{
			EqState.firstLevels[i] = readInt(i + 10, EqState.firstDefaults[i]);
		}

		for(i = 0; i < 36; ++i)
		{
			EqState.secondLevels[i] = readInt(i + 46, EqState.secondDefaults[i]);
		}

		for(i = 0; i < 36; ++i)
		{
			EqState.thirdLevels[i] = readInt(i + 230, EqState.thirdDefaults[i]);
		}

		if (!loadOnly)
		{
			for(i = 0; i < 36; ++i)
			{
				writeInt(i + 10, EqState.firstLevels[i]);
			}

			for(i = 0; i < 36; ++i)
			{
				writeInt(i + 46, EqState.secondLevels[i]);
			}

			for(i = 0; i < 36; ++i)
			{
				writeInt(i + 230, EqState.thirdLevels[i]);
			}
		}

		SoundManager.sendVolumeUpdate();
	}

	public static boolean isFlagSet(int key)
	{
		return pendingFlags.get(key, 0) == 1;
	}

	public static void applyDefaultDsp(boolean loadOnly)
	{
		int i;
		// Uses keys 339–372. Each code is sent to the device even when loadOnly is true, which
		// only skips the write-back.
		for(i = 0; i < 34; ++i)
		{
			KeyMap.keyCodes[i] = readInt(i + 339, KeyMap.keyTable[i]);
			MainControl.sendCommand(64, i, KeyMap.keyCodes[i]);
		}

		if (!loadOnly)
		{
			for(i = 0; i < 34; ++i)
			{
				writeInt(i + 339, KeyMap.keyCodes[i]);
			}
		}

	}

	public static void initStorage()
	{
		BaseTables.storage = new PrefIntStringCache("app_store", 1500);
		BaseTables.storage.register();
	}

	public static void onBoot()
	{
		Log.e("bootA", "============================>>> 000000");
		int appId = SystemController.getSystemIntProperty("sys.app_id", -1);
		if (appId >= 0)
		{
			DataState.appIdHolder.set(appId);
		}

		try
		{
			// The "compile" metadata defaults to "1". If the package lookup fails, compileFlag
			// keeps its old value, and null becomes "0" below.
			ApplicationInfo appInfo = SystemServices.getPackageManager().getApplicationInfo(App.getInstance().getPackageName(), 128);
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
		if (compileFlag.equals(readString(0, "0")))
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
		DataState.appIdHolder.set(readInt(2, 0));
		(new Thread()
		{
			public void run()
			{
				// Key 1 is read once and then cleared, so its string reaches DataState on one boot
				// only.
				DataState.pendingString = readString(1, null);
				if (DataState.pendingString != null)
				{
					writeString(1, null);
				}

				if (getCompileFlag() != null || AppConfig.defaultMode != 0)
				{
					// Polls once a second until ready, so queued tasks never run earlier.
					while(!BaseTables.ready)
					{
						SystemController.sleepQuietly(1000L);
					}

					SharedBus.bus.runAll();
					if (getCompileFlag() != null)
					{
						// Written only after the queue has run, so a boot interrupted before this
						// point sees the build as changed again next time.
						writeString(0, getCompileFlag());
						setCompileFlag(null);
					}
				}

			}
		}).start();
	}

	public static void setCachedValue(int index, int value)
	{
		// The index must be 0–127, and a repeated value sends nothing. The full int is cached but
		// only its low byte goes out; e.g. index 5 with value 300 sends 0, 5, 44.
		if (index >= 0 && index < 128 && BaseTables.valueCache[index] != value)
		{
			BaseTables.valueCache[index] = value;
			SerialDeviceSetup.sendMcuData(9, 1, 0, 1, index >> 8 & 255, index & 255, value & 255);
		}

	}

	// Stored values win; otherwise the system property or the built-in default is used
	public static void applyBootProps(boolean loadMenu)
	{
		try
		{
			// A failure here is swallowed so the remaining settings still load.
			MainControl.setReservingService(readString(385, SystemProperties.get("sys.syu.reserving_service_pkg", "com.valdetra.us")), readString(386, SystemProperties.get("sys.syu.reserving_service_action", "")));
		}
		catch (Exception e)
		{
		}

		MainController.getInstance().setCurrentApp(readString(387, SystemProperties.get("sys.syu.third_dvr", "")));
		MainControl.setNaviPackage(readString(130, SystemProperties.get("ro.fyt.navi_package", DataState.defaultNaviPackage)));
		if (loadMenu)
		{
			// Menu language has no property fallback and is null when key 131 was never stored.
			DvdControl.setMenuLanguage(readString(131, (String)null));
		}

		MainControl.setBackcarMirror(readInt(132, SystemController.getSystemIntProperty("ro.fyt.backcar_mirror", DataState.defaultBackcarMirror)));
		MainControl.setNaviOnBoot(readInt(133, SystemController.getSystemIntProperty("ro.fyt.navi_onboot", DataState.defaultNaviOnBoot)));
		SoundManager.setTrebleLevel(readInt(134, SystemController.getSystemIntProperty("ro.fyt.navi_mix", EqState.defaultNaviMix)));
		SoundManager.setMidLevel(readInt(135, SystemController.getSystemIntProperty("ro.fyt.nonavi_mix", EqState.defaultNonNaviMix)));
		CanbusFactory.setOptionX(readInt(136, SystemController.getSystemIntProperty("ro.fyt.driver_onright", CanBusState.unitFlag)));
		CanbusFactory.setAuxState(readInt(137, SystemController.getSystemIntProperty("ro.fyt.air_window", CanBusState.stepE)));
		MainControl.setBrightLevelDay(readInt(138, SystemController.getSystemIntProperty("ro.fyt.bright_level_day", DataState.defaultBrightLevelDay)));
		MainControl.setBrightLevelNight(readInt(139, SystemController.getSystemIntProperty("ro.fyt.bright_level_night", DataState.defaultBrightLevelNight)));
		MainControl.setAutoBlackScreen(readInt(140, SystemController.getSystemIntProperty("ro.fyt.auto_blackscreen", DataState.defaultAutoBlackScreen)));
		BtController.setCallTimeoutSec(readInt(141, SystemController.getSystemIntProperty("ro.fyt.auto_pick", BtState.lastMode)));
		DvdControl.setPlaybackMode(readInt(143, SystemController.getSystemIntProperty("ro.fyt.dvd_enable", TimeState.defaultDvdEnable)));
		CanbusFactory.setOptionT(readInt(142, SystemController.getSystemIntProperty("ro.fyt.door_window", CanBusState.stepC)));
		SoundManager.setSurroundLevel(readInt(146, SystemController.getSystemIntProperty("ro.fyt.backcar_percent", EqState.threshold)));
		MainControl.setCutAccLcdc(readInt(148, SystemController.getSystemIntProperty("ro.fyt.cutacc_lcdc", DataState.defaultCutAccLcdc)));
		MainControl.setEcLink(readInt(149, SystemController.getSystemIntProperty("ro.fyt.eclink", DataState.defaultEcLink)));
		MainControl.setAux(readInt(150, SystemController.getSystemIntProperty("ro.fyt.aux", DataState.defaultAux)));
		CanbusFactory.setSValue(readInt(151, SystemController.getSystemIntProperty("ro.fyt.sync", 1)));
		if (DataState.sourceSelectEnabled)
		{
			// sourceMode 1 selects 0; any other value selects 1.
			MainController.getInstance().setSelectedSource(DataState.sourceMode == 1 ? 0 : 1);
		}

		MainControl.setSleepAirplane(readInt(152, SystemController.getSystemIntProperty("ro.fyt.sleep_airplane", DataState.defaultSleepAirplane)));
		SoundManager.setSpectrum(readInt(153, SystemController.getSystemIntProperty("ro.fyt.spectrum", EqState.vertexCount)));
		BtController.setA2dpVolume(readInt(154, SystemController.getSystemIntProperty("ro.fyt.btring_percent", BtState.volumeStep)));
		MainControl.setBackcar360Camera(readInt(155, SystemController.getSystemIntProperty("ro.mtu.backcar_360camera", 0)));
		MainControl.set360CameraEnable(readInt(156, SystemController.getSystemIntProperty("ro.mtu.360camera_enable", 0)));
		MainControl.setFlashWrite(readInt(157, SystemController.getSystemIntProperty("ro.fyt.flash_write", 0)));
		SoundManager.setSubwoofer(readInt(170, SystemController.getSystemIntProperty("ro.fyt.subwoof", EqState.sendCount)));
		AmpController.logSoundKind(readInt(171, SystemController.getSystemIntProperty("ro.fyt.amp_type", 1)));
		MainControl.setUsbEnable(readInt(172, SystemController.getSystemIntProperty("ro.fyt.usb_enable", DataState.defaultUsbEnable)));
		if (DataState.anyKeyBootSupported == 1)
		{
			MainControl.setAnyKeyBoot(readInt(158, SystemController.getSystemIntProperty("ro.fyt.anykey_boot", DataState.defaultAnyKeyBoot)));
		}

		if (DataState.osdTimeSupported == 1)
		{
			MainControl.setOsdTime(readInt(160, SystemController.getSystemIntProperty("ro.fyt.osd_time", DataState.defaultOsdTime)));
		}

		if (EqState.flagSlotD == 1)
		{
			SoundManager.setFaderState(readInt(161, SystemController.getSystemIntProperty("ro.fyt.backcar_mute", EqState.yPosition)));
		}

		if (EqState.flagSlotB == 1)
		{
			SoundManager.setBassLevel(readInt(162, SystemController.getSystemIntProperty("ro.fyt.defvol_boot_enable", EqState.maxBand)));
		}

		if (EqState.flagSlotC == 1)
		{
			// Key 163 is read again below to seed the boot volume.
			SoundManager.setBalanceLevel(readInt(163, SystemController.getSystemIntProperty("ro.fyt.defvol_boot", EqState.detailSize)));
		}

		if (EqState.tickCount == 1)
		{
			SoundController controller = SoundController.getInstance();
			// Call and Bluetooth volumes default to 18 and are capped at 36 even when stored
			// higher.
			controller.setRearLevel(Math.min(36, readInt(388, SystemController.getSystemIntProperty("sys.syu.extra_call_def_volume", 18))));
			Log.e("bootA", "===========>>>   shared Load boot DataSound.sExtraCallVol ===  " + EqState.defaultWidth);
			controller.setSideLevel(Math.min(36, readInt(381, SystemController.getSystemIntProperty("sys.syu.bluetooth_def_volume", 18))));
			Log.e("bootA", "===========>>>   shared Load boot DataSound.sBtVol ===  " + EqState.defaultHeight);
			int defVol = readInt(163, SystemController.getSystemIntProperty("ro.fyt.defvol_boot", EqState.detailSize));
			int sysVol = readInt(380, defVol);
			// High models take the stored volume up to 36, others cap it at the boot default. E.g.
			// with defVol 20 and stored 30, the result is 20, or 30 on a high model. A missing key
			// 380 gives defVol.
			int vol = Math.min(ModelConfig.isHighModel() ? 36 : defVol, sysVol);
			controller.setMainLevel(vol);
			Log.e("bootA", "===========>>>   shared DataSound.mSysVol ===  " + EqState.frameRate + "  defVol === " + defVol + "  vol === " + vol + " DataChip.notInCar() = " + ModelConfig.isHighModel());
			SoundManager.applyVolumeToAudio(DataState.volumeChannel == 2 ? EqState.defaultHeight : EqState.frameRate);
		}

		if (EqState.flagSlotE == 1)
		{
			SoundManager.setLoudnessState(readInt(164, SystemController.getSystemIntProperty("ro.fyt.navimix_enable", EqState.keyValue)));
		}

		if (EqState.flagSlotF == 1)
		{
			SoundManager.setBeepState(readInt(165, SystemController.getSystemIntProperty("ro.fyt.beep_enable", EqState.sampleRate)));
			SoundManager.setBeepCmd(EqState.rollTarget);
		}

		if (EqState.flagSlotG == 1)
		{
			SoundManager.setLoudState(readInt(166, SystemController.getSystemIntProperty("ro.fyt.loud_enable", EqState.frameIndex)));
		}

		if (EqState.flagSlotH == 1)
		{
			SoundManager.setHighPassState(readInt(167, SystemController.getSystemIntProperty("ro.fyt.amp_enable", EqState.incrementCount)));
			SoundManager.toggleHighPassCmd(EqState.holdTarget);
		}

		if (DataState.radarSupported == 1)
		{
			MainControl.setBackcarRadarEnable(readInt(168, SystemController.getSystemIntProperty("ro.fyt.backcar_radar_enable", DataState.defaultRadarEnable)));
		}

		if (DataState.trackSupported == 1)
		{
			MainControl.setBackcarTrackEnable(readInt(169, SystemController.getSystemIntProperty("ro.fyt.backcar_track_enable", DataState.defaultTrackEnable)));
		}

		if (DeviceState.inputMode == 1)
		{
			DeviceController.setLevel(readInt(173, SystemController.getSystemIntProperty("ro.fyt.dvr_type", DeviceState.counter)));
		}

		// Falls back to the current storedOption, and is sent with command 117 on every call.
		DataState.storedOption = readInt(383, DataState.storedOption);
		MainControl.sendCommand(117, DataState.storedOption);
		MainControl.setAhd(readInt(384, SystemController.getSystemIntProperty("persist.sys.ahd", DataState.defaultAhd)));
		if (DataState.extraOptionsSupported == 1)
		{
			SteerDispatcher.setLightLevel(readInt(177, 0));
			RadioSettings.controller.applyOption(readInt(178, 0));
		}

		MainControl.setVideoAuxTv(readInt(174, SystemController.getSystemIntProperty("ro.fyt.video_aux_tv", 0)));
		MainControl.setAudioTvIpod(readInt(196, SystemController.getSystemIntProperty("ro.fyt.audio_tv_ipod", 0)));
		MainController.getInstance().setBluetoothName(readString(215, SystemUtil.getStringProperty("ro.syu.voice_def", "")));
		if (isFlagSet(197))
		{
			MainControl.setLampletByTime(readInt(197, SystemUtil.getIntProperty("ro.syu.lamplet_by_time", 0)));
		}

		if (isFlagSet(198))
		{
			RadioCommands.setSignalSource(readInt(198, SystemUtil.getIntProperty("ro.syu.air_line_alwayson", 0)));
		}

		if (isFlagSet(199))
		{
			MainControl.setPanelKeyEnable(readInt(199, SystemUtil.getIntProperty("ro.syu.panel_key_enable", 0)));
		}

		if (DataState.handbrakeSupported == 1)
		{
			MainControl.setHandbrakeEnable(readInt(159, SystemUtil.getIntProperty("ro.syu.handbrake_enable", 0)));
			MainControl.updateHandbrake(DataState.handbrakeState);
		}

		if (isFlagSet(210))
		{
			MainControl.applyStoredFlag(readInt(210, 1));
		}

		BluetoothController.getInstance().setEnabled(readInt(214, SystemUtil.getIntProperty("ro.syu.callpipshow", BtState.uiVisible)) == 1);
		SoundController.getInstance().setFmVolume(readInt(1000, SystemUtil.getIntProperty("persist.syu.fmsender.volume", 0)));
	}

	public static void applySbTable(boolean loadOnly)
	{
		// 48 channels at keys 82–129, just below key 130 used for the navi package. This never
		// writes storage, whatever loadOnly is.
		for(int i = 0; i < 48; ++i)
		{
			// Only the property value is clamped to 0–20, with the current table entry as its
			// fallback. A stored key 82+i overrides it unclamped.
			EqState.startTable[i] = IntClamp.clamp(SystemController.getSystemIntProperty("ro.fyt.def.sb." + SoundManager.sourceName(i), EqState.startTable[i]), 0, 20);
			if (EqState.tickCount == 1)
			{
				EqState.countTable[i] = EqState.startTable[i];
			}

			SoundManager.setChannelLevel(i, readInt(i + 82, EqState.startTable[i]));
		}

	}

	public static void applyVolumeTables(boolean loadOnly)
	{
		int i;
		// Uses keys 266–301 and 302–337, defaulting from widthTable and valueTable.
		for(i = 0; i < 36; ++i)
		{
			EqState.sizeTable[i] = readInt(i + 266, EqState.widthTable[i]);
		}

		for(i = 0; i < 36; ++i)
		{
			EqState.levelTable[i] = readInt(i + 302, EqState.valueTable[i]);
		}

		if (!loadOnly)
		{
			for(i = 0; i < 36; ++i)
			{
				writeInt(i + 266, EqState.sizeTable[i]);
			}

			for(i = 0; i < 36; ++i)
			{
				writeInt(i + 302, EqState.levelTable[i]);
			}
		}

		SoundManager.sendBalanceUpdate();
	}
}
