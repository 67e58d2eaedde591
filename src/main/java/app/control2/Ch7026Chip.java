/*
 * Configures a board variant built around a video chip reached through /dev/ch7026. The
 * constructor sets fixed sound and main flags, pushes the display rotation to the chip, reads back
 * four camera values and subscribes to four event strings, which interceptEvent answers by
 * resetting the image device or switching loudness. start registers runnables on main and DVD
 * events and on link plugins, and stop removes the ACC listener and two plugin registrations. The
 * runnables use the base class's extraHandler, where ACC changes schedule chip writes and the
 * handbrake debounce reposts itself every 300 ms.
 */
package app.control2;

import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemProperties;
import android.util.Log;

import app.App;
import plugins.CarLink;
import base.ModuleLicense;
import app.ToolkitApp;
import app.ObjApp;
import app.DataStream;
import app.device.DeviceState;
import module.dvd.DataDvd;
import module.dvd.ICmdDvd;
import base.event.KeyEventManager;
import module.video.DataVideo;
import module.video.ImageDevice;
import module.radio.HandlerRadio;
import module.radio.DataRadio;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import app.sound.EqState;
import module.sound.HandlerSound;
import module.sound.DataSound;
import util.JumpPage;
import util.Utils;

import base.Configure;
import base.VolumeControl;

import chip.Chip;
import chip.DataChip;

import com.valdetra.jni.ToolsJni;

import java.io.File;

import module.sound.AudioDevice;

import plugins.DabDev;
import plugins.EasyConn;
import plugins.Wenet;
import plugins.ZLink;

import dev.ToolkitDev;

import qin.reflex.ReflexMethod;

import util.log.LogType;

public class Ch7026Chip extends Chip {

	/**
	 * Set once in the constructor from whether /dev/ch7026 exists; the chip writes in the
	 * constructor and in accStateRunnable are skipped when it is false.
	 */
	public boolean ch7026Present = false;
	
	public Ch7026Chip() {
		startExtraThread();
		ch7026Present = new File("/dev/ch7026").exists();
		mcuChannel = 33;
		
		// The gate is open unless ro.client.foreign is true, and the property is read again on
		// every isOpen call.
		ModuleLicense.getLicense().setGate(new ModuleLicense.FlagGate() {
			@Override
			public boolean isOpen() {
				return !SystemProperties.getBoolean("ro.client.foreign", false);
			}
		});
		
		DataMain.screenSaverMode = 0;
		DataMain.volumeMode = 1;
		DataSound.sBackCarMuteType = 1;
		DataSound.sDefVolBootEnableType = 1;
		DataSound.sDefVolBootType = 1;
		DataSound.sVolSrcFrom = 1;
		DataSound.sMuteSrcFrom = 1;
		DataSound.sGpsMixEnableType = 1;
		DataMain.mcuFlag = 1;
		DeviceState.inputMode = 1;
		DataSound.sLoudEnableType = 1;
		if (ch7026Present) {
			// Turns the rotation property in degrees into a quarter-turn index before writing it
			// as control 10; for example 270 gives 3, 450 wraps to 1, and a missing property gives
			// 0.
			ToolsJni.cmd_147_7026_control_write(10, SystemProperties.getInt("ro.sf.swrotation", 0) / 90 % 4);
			// Only a reply of exactly four values is used, copied by index into camValue0 to
			// camValue3; null or any other length keeps the previous values.
			int[] readJavaCmdResult = ToolsJni.cmd_147_7026_control_read();
			if (readJavaCmdResult != null) {
				try {
					if (readJavaCmdResult.length == 4) {
						DataMain.camValue2 = readJavaCmdResult[2];
						DataMain.camValue3 = readJavaCmdResult[3];
						DataMain.camValue0 = readJavaCmdResult[0];
						DataMain.camValue1 = readJavaCmdResult[1];
					}
				} catch (Exception e) { }
			}
		}
		// These are the same strings interceptEvent checks for; a registration failure is
		// swallowed so construction still completes.
		try {
			startObserving("dcam=err");
			startObserving("dcam=timeout");
			startObserving("IIS=ON");
			startObserving("IIS=OFF");
		} catch (Exception e) { }
	}
	
	@Override
	public String getVideoIc() {
		// Model 0x31 gets its own product code. getImageDevPath uses the same test to move it to i2c-5.
		if (DataChip.getPlatformId() == 0x31) {
			return "V2854";
		}
		return super.getVideoIc();
	}
	
	@Override
	public boolean interceptEvent(String event) {
		// A camera timeout resets the image device, but with the MCU off the event is consumed
		// here by returning true and never reaches super.
		if (event.contains("dcam=timeout")) {
			if (DataVideo.sVideo instanceof ImageDevice) {
				if (DataMain.sMcuOn == 0) {
					return true;
				}
				((ImageDevice) DataVideo.sVideo).reset();
			}
		} else if (event.contains("IIS=ON")) {
			// IIS=ON and IIS=OFF switch loudness on or off on the audio device singleton when one
			// exists; both then fall through to super.
			AudioDevice audiodevice = AudioDevice.getInstance();
			if (audiodevice != null) {
				audiodevice.onLoudnessChanged(true);
			}
		} else if (event. contains("IIS=OFF")) {
			AudioDevice audiodevice = AudioDevice.getInstance();
			if (audiodevice != null) {
				audiodevice.onLoudnessChanged(false);
			}
		}
		return super.interceptEvent(event);
	}
	
	public boolean isReady() {
		// True only when persist.fyt.externalfm is not 1 and the radio module id is neither 0 nor
		// 1; for example module 2 with the property unset gives true.
		boolean ready = SystemProperties.getInt("persist.fyt.externalfm", 0) != 1;
		int mode = DataRadio.sModuleId;
		return (mode != 1 && mode != 0)
				&& ready;
	}
	
	@Override
	public void onChannelChanged(boolean flag) {
		if (flag) {
			// With flag true the radio stream gets a local volume control that drives the FM level
			// through the audio manager's FM_Volume parameter; with flag false the base class
			// handles the channel change.
			DataStream.radio.control = new VolumeControl() {
				
				int lastVolume = -1;
				boolean active = false;
				// cachedVolume is the target volume, -1 until first read or applied; currentVolume
				// is what getVolume and isMuted report.
				int cachedVolume = -1;
				int currentVolume = 0;

				@Override
				public void setActive(boolean flagArg) {
					// Only a real change is reported, so repeated calls with the same flag send
					// nothing to the radio handler or the volume fixer.
					if (active != flagArg) {
						active = flagArg;
						HandlerRadio.update(32, flagArg ? 1 : 0);
						HandlerSound.fixVol();
					}
				}

				@Override
				public int getVolume() {
					return currentVolume;
				}

				@Override
				public boolean isMuted() {
					return currentVolume == 0;
				}

				@Override
				public int getTargetVolume() {
					// Falls back to the stream maximum the first time the target is asked for
					// before any applyVolume.
					if (cachedVolume < 0) {
						cachedVolume = getMaxVolume();
					}
					return cachedVolume;
				}

				@Override
				public int setVolume(int volume) {
					int volumearg = lastVolume;
					if (volumearg < 0) {
						volumearg = volume;
					}
					// While active, the reported volume is 0 and isMuted is true, yet the FM level
					// below still receives the requested value.
					currentVolume = active ? 0 : volumearg;
					Log.e("sound", " set Radio volume vol : " + volumearg);
					// When sys.radio.mute is true the hardware level and sys.radio.vol stay
					// unchanged, and the requested volume is still returned.
					if (!Utils.getPropForBoolean("sys.radio.mute", false)) {
						new ReflexMethod("setParameter").target(ObjApp.getAudioManager()).setupClass(AudioManager.class)
						.params("FM_Volume", "" + volumearg).call();
						Utils.writeSystemProperties("sys.radio.vol", "" + volumearg);
					}
					return volume;
				}

				@Override
				public void applyVolume(int volume) {
					// Negative requests are ignored. Otherwise the target is clamped to the stream
					// maximum, and the volume is only lowered, never raised; with a maximum of 15,
					// applying 20 sets the target to 15 and a current 18 drops to 15.
					if (volume < 0) {
						return;
					}
					cachedVolume = Math.min(volume, getMaxVolume());
					if (getVolume() > cachedVolume) {
						setVolume(cachedVolume);
					}
				}

				public int getMaxVolume() {
					// Stream 3 is AudioManager.STREAM_MUSIC, whose maximum serves as the radio
					// ceiling.
					return ObjApp.getAudioManager().getStreamMaxVolume(3);
				}

				@Override
				public int getStreamType() {
					return 10;
				}
				
			};
			
		} else {
			super.onChannelChanged(flag);
		}
	}
	
	@Override
	public void initConfig() {
		// Fixed device nodes for this board; the MCU, aux and trip roles all share /dev/ttyS1.
		videoI2cPath = "/dev/i2c-4";
		mcuSerial = "/dev/ttyS1";
		consoleSerial = "/dev/ttyS0";
		auxSerial = "/dev/ttyS1";
		extraSerial = "";
		spareSerial = "/dev/ttyS2";
		tripSerial = "/dev/ttyS1";
	}
	
	public void postDualMipiState() {
		// Only when DUAL_MIPI is set: reads two parameters of system control 0x6d on the extra
		// handler (each defaulting to -1) and forwards them to the MCU as command 0x12.
		if (Configure.Property.DUAL_MIPI.getBoolean(false)) {
			extraHandler.post(new Runnable() {
				@Override
				public void run() {
					int param0 = ToolsJni.getSystemCtrlState(0x6d, "param0", -1);
					int param1 = ToolsJni.getSystemCtrlState(0x6d, "param1", -1);
					ToolkitDev.writeMcu(0x12, param0, param1);
				}
			});
		}
	}
	
	@Override
	public void stop() {
		// Only the ACC listener and the ZLink and Wenet registrations are undone here.
		super.stop();
		EventMain.NE_ACC_ON.removeNotify(accStateRunnable);
		ZLink.getInstance().unregister(App.getInstance());
		Wenet.getInstance().unregister(App.getInstance());
	}
	
	@Override
	public void start() {
		// Static flags and notify registrations are all set before super.start() is called.
		DataDvd.discMode = 0;
		EqState.vertexCount = 1;
		DataMain.uiReady = true;
		EventMain.NE_ACC_ON.addNotify(accStateRunnable, 1);
		EventMain.NE_HANDBRAKE_ON.addNotify(hideVideoRunnable, 1);
		EventMain.NE_HANDBRAKE_ENABLE.addNotify(hideVideoRunnable, 1);
		DataDvd.discChannel.addNotify(updateRunnable, 1);
		EventMain.NE_ARM_RESAT_ON.addNotify(accChangeRunnable, 1);
		// Link plugins are tied to installed packages: ZLink registers only if its package is
		// present, CarLink is only instantiated, and Wenet and EasyConn always register.
		if (JumpPage.isInstalled(App.getInstance(), "com.zjinnova.zlink")) {
			ZLink.getInstance().register(App.getInstance());
		}
		if (JumpPage.isInstalled(App.getInstance(), "com.valdetra.carlink") 
				|| JumpPage.isInstalled(App.getInstance(), "com.valdetra.hicar")) {
			CarLink.getInstance();
		}
		if (DabDev.isDabInstalled()) {
			DabDev.getInstance().register(App.getInstance());
		}
		Wenet.getInstance().register(App.getInstance());
		EasyConn.getInstance().register(App.getInstance());
		super.start();
	}
	
	@Override
	public String getImageDevPath() {
		// Re-applied on every call, before super reads i2cPath.
		if (DataChip.getPlatformId() == 0x31 && !Utils.equals(i2cPath, "/dev/i2c-5")) {
			i2cPath = "/dev/i2c-5";
		}
		return super.getImageDevPath();
	}
	
	public final Runnable accOnWriteRunnable = new Runnable() {
		
		@Override
		public void run() {
			// ACC is checked again when the delayed post runs, so a write scheduled before ACC
			// went off does not send control 7.
			boolean accOn = DataMain.sAccOn != 0;
			if (accOn) {
				ToolsJni.cmd_147_7026_control_write(7, 0xff);
			}
		}
	};
	
	public Runnable accStateRunnable = new Runnable() {

		@Override
		public void run() {
			Log.e("Qin", "======================>> 111  accOn  DataMain.sMcuOn : " + DataMain.sMcuOn + "  DataMain.sAccOn : " + DataMain.sAccOn);
			// Each ACC change first cancels any pending ACC-on write; ACC on schedules control 7
			// one second later and ACC off writes control 8 at once, so a quick off, on, off
			// sequence ends with only control 8.
			if (ch7026Present) {
				boolean accOn = DataMain.sAccOn != 0;
				if (extraHandler != null) {
					extraHandler.removeCallbacks(accOnWriteRunnable);
				}
				if (accOn) {
					if (extraHandler != null) {
						extraHandler.postDelayed(accOnWriteRunnable, 1000);
					}
				} else {
					ToolsJni.cmd_147_7026_control_write(8, 0xff);
				}
			}
			// With the MCU still on and ACC off, key event 127 is dispatched only while the app id
			// is 10 or 0.
			if (DataMain.sMcuOn != 0 && DataMain.sAccOn == 0) {
				if (DataMain.sAppId == 10 
						|| DataMain.sAppId == 0) {
					KeyEventManager.getInstance().disphandleEvent(127);
				}
			}
		}
		
	};
	
	public Runnable hideVideoRunnable = new Runnable() {

		@Override
		public void run() {
			// Video is hidden when the handbrake check is enabled and sHandbrake is not 1; the
			// result is written to a system property and then broadcast.
			boolean hideVideo = DataMain.sHandbrakeEnable == 1
					&& DataMain.sHandbrake != 1;
			ObjApp.getMsgView().log(LogType.ZLINK, "!!== DataMain.sHandbrakeEnable == " + DataMain.sHandbrakeEnable
					+ " DataMain.sHandbrake == " + DataMain.sHandbrake
					+ " hideVideo : " + hideVideo);
			ToolkitApp.setSystemProperty("sys.lsec_hidevideo", hideVideo ? "1" : "0");
			Intent i = new Intent("com.lsec.hidevideo");
			App.getInstance().sendBroadcast(i);
		}
		
	};
	
	public final Runnable gpioSetRunnable = new Runnable() {

		int lastLevel = -1;;
		
		@Override
		public void run() {
			// Drives output 9 only when sAmp differs from the last written level: 1 writes 1 and
			// any other value writes 0. lastLevel starts at -1, so the first run writes unless
			// sAmp is -1.
			int ep = DataSound.sAmp;
			if (ep != lastLevel) {
				lastLevel = ep;
				int value = 0;
				if (ep == 1) {
					value = 1;
				}
				ToolsJni.cmd_251_Normal_Io_Set(9, value);
			}
		}
		
	};

	// Debounces GPIO input 8 while the handbrake check is enabled and reports the settled state.
	public final Runnable debounceRunnable = new  Runnable() {
		
		final int threshold = 3;
		
		int state = -1;
		int count = 0;
		
		@Override
		public void run() {
			
			// Input 8 reads 0 when active. The count climbs toward 3 on active reads and falls
			// toward 0 on inactive ones, so the state goes to 1 after three active polls from a
			// zero count and back to 0 only once the count drains to 0. The very first poll
			// reports 0.
			if (DataMain.sHandbrakeEnable == 1) {
				int value = ToolsJni.cmd_252_Normal_Io_Get(8);
				boolean pressed = value == 0;
				if (pressed && count < threshold) {
					count++;
				} else if (!pressed && count > 0) {
					count--;
				}
				
				if (state == 1 && count == 0) {
					state = 0;
					HandlerMain.handbrake(0);
				} else if (state == 0 && count >= threshold) {
					state = 1;
					HandlerMain.handbrake(1);
				} else if (state < 0){
					state = 0;
					HandlerMain.handbrake(0);
				}
			} else {
				// With the check disabled, 1 is reported on every poll and the count is cleared,
				// so after re-enabling the state drops to 0 on the first inactive poll.
				state = 1;
				count = 0;
				HandlerMain.handbrake(1);
			}
			if (extraHandler != null) {
				// Removing before reposting leaves a single pending copy, even if run is also
				// triggered from elsewhere.
				extraHandler.removeCallbacks(this);
				extraHandler.postDelayed(this, 300);
			}
			
		}
		
	};
	
	public Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			// When the disc channel notifies, a BaseDvd command object is stopped.
			if (DataDvd.sCmd instanceof ICmdDvd.BaseDvd) {
				(DataDvd.sCmd).stop();
			}
		}
	};
	
	public Runnable accChangeRunnable = new Runnable() {
		
		int lastState = 0;
		
		@Override
		public void run() {
			// On each reset notification with the MCU on, a BaseDvd resumes playing and the
			// dual-MIPI state is sent again.
			if (DataMain.sMcuOn != 0) {
				if (DataDvd.sCmd instanceof ICmdDvd.BaseDvd) {
					(DataDvd.sCmd).play();
				}
				postDualMipiState();
			}
			// On platform 68 only, an MCU change from 1 to 0 dispatches key 127 when the app id is
			// 10 or 0; lastState records sMcuOn on every call.
			if (DataChip.isPlatform(68)) {
				if (lastState == 1 && DataMain.sMcuOn == 0) {
					if (DataMain.sAppId == 10
							|| DataMain.sAppId == 0) {
						KeyEventManager.getInstance().disphandleEvent(127);
					}
				}
			}
			lastState = DataMain.sMcuOn;
		}
	};

}
