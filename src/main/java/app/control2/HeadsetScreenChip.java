/*
 * Sets up a board variant that adds an LT6911 video chip config and, depending on the platform id,
 * installs key listeners, a mode list, sensor loading or Bluetooth headset call routing. On
 * platform 71, start begins a 60 ms poll of GPIO inputs 5 and 6. The debounced left, right and
 * both flags feed ModuleMain options, a main handler update and CommandPackets. A rising edge
 * wakes the screen after 600 ms, and the saved state fields let the falling edge undo only what
 * that wake changed. registerPhoneListeners ties call-related events to one runnable that starts
 * or stops Bluetooth SCO, while headsetReceiver keeps headsetConnected current.
 */
package app.control2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.util.Log;

import app.App;
import chip.DataChip;
import bsp.DataBspKey;
import module.bt.DataBt;
import module.bt.EventBt;
import app.canbus2.CommandPackets;
import plugins.CarLink;
import app.ObjApp;
import module.sensor.ModuleSensor;
import base.event.KeyEventManager;
import base.event.ModeManager;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import module.sound.DataSound;
import module.sound.EventSound;
import module.sound.ModuleSound;
import module.sound.HandlerSound;
import util.INotify;
import util.Utils;
import util.IEventHandler;

import com.valdetra.jni.ToolsJni;

import module.video2.Chip2850;
import module.video2.DeviceManager;
import module.video2.Chip6911C;

import qin.reflex.ReflexMethod;

public class HeadsetScreenChip extends CarplayChipHandler {

	/**
	 * Debounced side flags written by touchPollRunnable and published to ModuleMain when they
	 * change.
	 */
	public boolean leftTouchActive;
	public boolean rightTouchActive;
	public boolean bothTouchActive;
	/**
	 * Elapsed-realtime stamp set by activityRunnable whenever activityFlag is 1.
	 */
	public long lastActivityTime;
	/**
	 * sMcuOnForUi and sBlackScreen as captured when the poll requested a wake; null means no wake
	 * is saved, and both screen runnables compare against these values.
	 */
	public Integer savedMcuOnState;
	public Integer savedBlackScreenState;
	
	public HeadsetScreenChip() {
		leftTouchActive = false;
		rightTouchActive = false;
		bothTouchActive = false;
		lastActivityTime = 0;
		savedMcuOnState = null;
		savedBlackScreenState = null;
		cameraChannel = 2;
		// Registers the LT6911 at video index 2 on /dev/i2c-0, address 0x2b, handled by Chip6911C.
		DeviceManager.addConfig(new DeviceManager.VideoIndex("LT6911", 2)
				, new DeviceManager.VideoChipConfig("/dev/i2c-0", 0x2b, Chip6911C.class));
		if (DataChip.isPlatform(59)) {
			ModuleSound.getInstance().setupIgnoreApp("com.android.launcher9");
			// A gyro property left at its default selects sensor type 1, and any value that is set
			// selects 2.
			String setting = Utils.getPropForString("ro.ls.gyro", "NULLLL");
			ModuleSensor.getInstance().loadSensor("NULLLL".equals(setting) ? 1 : 2);
			// Dispatches key 634 only for what 0, but returns true for every event.
			DataBspKey.volumeListener = new IEventHandler() {
				@Override
				public boolean onHandle(int what, int[] list, float[] angles, String[] strings, Object data) {
					if (what == 0) {
						KeyEventManager.getInstance().disphandleEvent(634);
					}
					return true;
				}
			};
			ModeManager switcher = ModeManager.getManager(App.getInstance());
			// The mode list is rebuilt from scratch with indices 0 to 4, the last being Home.
			switcher.clear();
			switcher.addMode(new ModeManager.Mode(Integer.valueOf(0), null, "com.valdetra.doublecamera", null));
			switcher.addMode(new ModeManager.Mode(Integer.valueOf(1), null, "com.valdetra.carlink", null));
			switcher.addMode(new ModeManager.Mode(Integer.valueOf(2), null, "com.valdetra.hicar", null));
			switcher.addMode(new ModeManager.Mode(Integer.valueOf(3), null, "com.baidu.carlifevehicle", null));
			switcher.addMode(new ModeManager.Mode(Integer.valueOf(4), null, "Home", "Home"));
			registerPhoneListeners();
		} else if (DataChip.isPlatform(68)) {
			// Dispatches key 590 only for what 1, but returns true for every event.
			DataBspKey.balanceListener = new IEventHandler() {
				@Override
				public boolean onHandle(int what, int[] list, float[] angles, String[] strings, Object data) {
					if (what == 1) {
						KeyEventManager.getInstance().disphandleEvent(590);
					}
					return true;
				}
			};
			DataMain.screenSaverMode = 1;
		} else if (DataChip.isPlatform(70) || DataChip.isPlatform(61)) {
			// Platforms 70 and 61 disable touch and route headset calls; other platforms configure
			// only the video chip here.
			DataMain.touchEnabled = false;
			registerPhoneListeners();
		}
	}
	
	public final Runnable activityRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (DataMain.activityFlag == 1) {
				lastActivityTime = android.os.SystemClock.elapsedRealtime();
			}
		}
	};
	
	public final Runnable gpioInitRunnable = new Runnable() {
		@Override
		public void run() {
			// Pins 5 and 6 are set up as inputs again after a reset notification, but only while
			// sMcuOn is 1.
			if (DataMain.sMcuOn == 1) {
				initGpioInputs();
			}
		}
	};

	public final Runnable turnOnScreenRunnable = new Runnable() {
		
		@Override
		public void run() {
			Log.e("Device", "-------->> turnOnScreen  DataMain.sMcuOnForUi = " + DataMain.sMcuOnForUi 
					+ " DataMain.sBlackScreen : " + DataMain.sBlackScreen);
			// Runs 600 ms after a wake request. Each setting is changed only if it still holds the
			// value saved at request time; if it changed meanwhile, the saved value is dropped so
			// the later restore leaves it alone.
			if (DataMain.sMcuOnForUi == 0 && savedMcuOnState.intValue() == DataMain.sMcuOnForUi) {
				HandlerMain.mcuOnCmd(1);
			} else {
				savedMcuOnState = null;
			}
			if (DataMain.sBlackScreen == 1 && savedBlackScreenState.intValue() == DataMain.sBlackScreen) {
				HandlerMain.blackScreenCmd(0);
			} else {
				savedBlackScreenState = null;
			}
		}
		
	};
	
	public final Runnable turnOffScreenRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Restores only what the wake changed: the MCU UI is turned off if it is now 1 and was
			// saved as something else, and the screen is blanked if it is now 0 and was saved
			// otherwise. Both saved values are then cleared.
			if (DataMain.sMcuOnForUi == 1 && savedMcuOnState != null
					&& savedMcuOnState.intValue() != DataMain.sMcuOnForUi) {
				HandlerMain.mcuOnCmd(0);
			}
			if (DataMain.sBlackScreen == 0 && savedBlackScreenState != null
					&& savedBlackScreenState.intValue() != DataMain.sBlackScreen) {
				HandlerMain.blackScreenCmd(1);
			}
			savedMcuOnState = null;
			savedBlackScreenState = null;
		}
	};

	// Debounces GPIO inputs 5 and 6 and wakes the screen while either one is active.
	public final Runnable touchPollRunnable = new Runnable() {
		
		// A side becomes active after four reads of 0 from a zero count, and its count then jumps
		// to holdLimit, so release needs 12 non-zero reads, about 720 ms at the 60 ms poll.
		final int enterLimit = 4;
		final int holdLimit = 12;
		final int bothLimit = 2;
		
		int leftCount = 0;
		int rightCount = 0;
		boolean wasBothActive = false;
		
		@Override
		public void run() {
			// While ACC is not 1 the early return also skips the repost at the end, so polling
			// stops until the runnable is posted again.
			if (DataMain.sAccOn != 1) {
				return;
			}
			boolean changed = false;
			boolean forceActive = DataMain.activityFlag == 1;
			// activityFlag 1 forces both raw reads to 1, which counts as inactive, so both counts
			// drain.
			int rawLeft = forceActive ? 1 : ToolsJni.cmd_252_Normal_Io_Get(5);
			int rawRight = forceActive ? 1 : ToolsJni.cmd_252_Normal_Io_Get(6);
			if (rawLeft == 0) {
				leftCount++;
				if (leftCount >= enterLimit && !leftTouchActive) {
					leftTouchActive = true;
					changed = true;
				}
				if (leftCount >= enterLimit) {
					leftCount = holdLimit;
				}
			} else if (leftCount > 0) {
				leftCount--;
				if (leftCount <= 0 && leftTouchActive) {
					leftTouchActive = false;
					changed = true;
				}
				if (leftCount < 0) {
					leftCount = 0;
				}
			}
			if (rawRight == 0) {
				rightCount++;
				if (rightCount >= enterLimit && !rightTouchActive) {
					rightTouchActive = true;
					changed = true;
				}
				if (rightCount >= enterLimit) {
					rightCount = holdLimit;
				}
			} else if (rightCount > 0) {
				rightCount--;
				if (rightCount <= 0 && rightTouchActive) {
					rightTouchActive = false;
					changed = true;
				}
				if (rightCount < 0) {
					rightCount = 0;
				}
			}

			boolean wasBoth = bothTouchActive;
			// Both becomes active once each count is at least 2. When that condition lapses, both
			// stays active unless both counts are 0 or they differ by at least 12; for example
			// left 12 and right 1 stays active, while left 12 and right 0 drops.
			boolean isBoth = leftCount >= bothLimit && rightCount >= bothLimit;
			if (isBoth != wasBoth) {
				if (!isBoth && wasBoth) {
					if (rightCount <= 0 && leftCount <= 0
							|| Math.abs(leftCount - rightCount) >= holdLimit) {
						isBoth = false;
					} else {
						isBoth = true;
					}
				}
				bothTouchActive = isBoth;
				changed = true;
			}

			// On any change the CommandPackets flags are updated, and the three states are
			// published; the timers are OR-ed in, so a nonzero timer still reports its side
			// active.
			if (changed) {
				long now = android.os.SystemClock.elapsedRealtime();
				if (now - lastActivityTime > 1000) {
				}
				if (!leftTouchActive && !rightTouchActive && !bothTouchActive) {
					CommandPackets.rec_rightAndLeft_MCU_flag = false;
				} else {
					CommandPackets.rec_rightAndLeft_MCU = true;
					CommandPackets.rec_rightAndLeft_MCU_flag = true;
					CommandPackets.Lefttime = 0;
					CommandPackets.Righttime = 0;
					CommandPackets.LeftRighttime = 0;
				}
				ModuleMain.getInstance().turnOptions(0x1000, leftTouchActive | CommandPackets.Lefttime > 0);
				ModuleMain.getInstance().turnOptions(0x2000, rightTouchActive | CommandPackets.Righttime > 0);
				HandlerMain.update(139, (isBoth ? 1 : 0) | (CommandPackets.LeftRighttime > 0 ? 1 : 0));
				boolean nowActive = leftTouchActive || rightTouchActive;
				// wasBothActive tracks whether either side was active at the last edge. A rising
				// edge saves the UI state and schedules the wake only if the screen is off or
				// blanked and the two saved values are not both set; a falling edge cancels a
				// pending wake and restores at once.
				if (wasBothActive != nowActive) {
					if (nowActive && wasBothActive == false
							&& (savedMcuOnState == null || savedBlackScreenState == null)) {
						if (DataMain.sMcuOnForUi == 0 || DataMain.sBlackScreen == 1) {
							Log.e("Device", "-------->> turnOnScreen");
							savedMcuOnState = DataMain.sMcuOnForUi;
							savedBlackScreenState = DataMain.sBlackScreen;
							
							extraHandler.removeCallbacks(turnOnScreenRunnable);
							extraHandler.postDelayed(turnOnScreenRunnable, 600);
						}
					} else if (nowActive == false && wasBothActive == true 
							&& (savedMcuOnState != null || savedBlackScreenState != null)) {
						Log.e("Device", "-------->> turnOffScreen");
						extraHandler.removeCallbacks(turnOnScreenRunnable);
						turnOffScreenRunnable.run();
					}
					wasBothActive = nowActive;
				}
			}
			if (extraHandler != null) {
				// Removing before reposting keeps a single pending copy at the 60 ms interval.
				extraHandler.removeCallbacks(this);
				extraHandler.postDelayed(this, 60);
			}
		}
		
	};
	
	public BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the adapter connection-state action refreshes the headset flag.
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			Log.e("Qin", "--------------S9863 headsetReceiver aciton: " + action);
			if ("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED".equals(action)) {
				updateHeadsetState();
			}
		}
	};
	
	@Override
	public void stop() {
		// On platform 71, removes the two notifications that start added, before the base stop
		// runs.
		if (DataChip.isPlatform(71)) {
			EventMain.secondChannel.removeNotify(activityRunnable);
			EventMain.NE_ARM_RESAT_ON.removeNotify(gpioInitRunnable);
		}
		super.stop();
	}

	@Override
	public void start() {
		// The base start runs first, and the touch poll is first posted 3 s later.
		super.start();
		if (DataChip.isPlatform(71)) {
			extraHandler.postDelayed(touchPollRunnable, 3000);

			EventMain.secondChannel.addNotify(activityRunnable, 1);
			EventMain.NE_ARM_RESAT_ON.addNotify(gpioInitRunnable, 1);
		}
	}

	public void initGpioInputs() {
		// Configures pins 5 and 6, which touchPollRunnable reads, as inputs with mode 1.
		ToolsJni.setInputForGpio(5, 1);
		ToolsJni.setInputForGpio(6, 1);
	}
	
	@Override
	public void configVideoChip(DeviceManager.IImageChannelConfig listener) {
		// Stores and enables the manager, swaps in this class's TP2850 NTSC and PAL tables only
		// when the platform lists that chip, then initialises the chips. NE_VIDEO_FORMAT gets
		// chipCallback only if the manager is null or disabled afterwards.
		DeviceManager instance = deviceManager = DeviceManager.getManager();
		instance.setChannelConfig(listener);
		instance.setEnable(true);
		if (instance.platformIndexVideoChip("TP2850") >= 0) {
			Chip2850.initTableCvbsNtsc = tp2850TableA;
			Chip2850.initTableCvbsPal = tp2850TableB;
		}
		instance.initVideoChips(this);
		DeviceManager manager = deviceManager;
		if (manager == null || !manager.isEnable()) {
			EventMain.NE_VIDEO_FORMAT.addNotify(chipCallback);
		}
	}
	
	public final void registerPhoneListeners() {
		Log.e("Qin", "--------------S9863 handlePhoneState ");
		// The headset state is read once right after the receiver is registered, so
		// headsetConnected is valid before the first call event.
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
		App.getInstance().registerReceiver(headsetReceiver, intentfilter);
		updateHeadsetState();
		Runnable runnable = new Runnable() {
			
			boolean lastEnabled = false;
			
			@Override
			public void run() {
				// A call is detected in four ways: link type 1 with voice on; app id 15 with extra
				// calling, or with carlink call state 2 when the link type is 1; phone state 3, 4
				// or 5; or app id 2 with HFP 1.
				boolean carlinkCall = CarLink.getInstance().getLinkType() == 1 
					&& DataSound.sVoiceOn == 1;
				boolean androidCall = DataMain.sAppId == 15
					&& (CarLink.getInstance().getLinkType() != 1 
					? ModuleMain.getInstance().isExtraCalling() 
					: ModuleMain.getInstance().getCpCallStateOfCarlink() == 2);
				int ps = DataBt.sPhoneState;
				boolean bt = ps == 5 
					|| ps == 4 
					|| ps == 3; 
					
				boolean mirLink = DataMain.sAppId == 2
					&& DataBt.sHfp == 1;
				boolean enable = carlinkCall || androidCall || bt || mirLink;
				Log.e("Qin", "-------------- DataMain.sAppId: " + DataMain.sAppId
						+ " isExtraCalling() : " + ModuleMain.getInstance().isExtraCalling()
						+ " getCpCallStateOfCarlink(): " + ModuleMain.getInstance().getCpCallStateOfCarlink()
						+ " enable : " + lastEnabled + " to : " + enable
						+ " isHeadsetConnected : " + headsetConnected);
				// Acts only when the call flag changes. A call start with a headset connected
				// starts SCO, and also sets phone state 2 unless the link type is 1; any other
				// change stops SCO. A headset that connects mid-call does not start SCO until the
				// flag changes again.
				if (lastEnabled != enable) {
					lastEnabled = enable;
					if (enable && headsetConnected) {
						Log.e("Qin", "--------------startBluetoothSco");
						if (CarLink.getInstance().getLinkType() != 1) {
							AudioSystem.setPhoneState(2);
						}
						new ReflexMethod("setParameter").target(ObjApp.getAudioManager()).setupClass(AudioManager.class)
						.params("sprd_voip_start", "true").call();
						ObjApp.getAudioManager().startBluetoothSco();
						HandlerSound.fixVol();
					} else {
						Log.e("Qin", "--------------stopBluetoothSco");
						if (CarLink.getInstance().getLinkType() != 1) {
							AudioSystem.setPhoneState(0);
						}
						new ReflexMethod("setParameter").target(ObjApp.getAudioManager()).setupClass(AudioManager.class)
						.params("sprd_voip_start", "false").call();
						ObjApp.getAudioManager().stopBluetoothSco();
					}
				}
			}
			
		};
		// The same runnable is attached to five notifiers, and the voice-audio one wraps it in an
		// INotify.
		EventBt.NE_PHONE_STATE.addNotify(runnable, 0);
		EventMain.NE_APP_ID.addNotify(runnable, 0);
		EventSound.NE_VOICE_AUDIO.addNotify(new INotify() {
			
			@Override
			public void onNotify(Object object) {
				runnable.run();
			}
		});
		ModuleMain.getInstance().extraCallingChanged.addNotify(runnable, 0);
		ModuleMain.getInstance().callStateOfCpChanged.addNotify(runnable, 1);
	}

	/**
	 * Last headset profile state read by updateHeadsetState and consulted by the call runnable.
	 */
	public boolean headsetConnected = false;

	public final void updateHeadsetState() {
		// True only for STATE_CONNECTED; the result is mirrored to sys.lsecbt.headset.state as 1
		// or 0.
		headsetConnected = BluetoothAdapter.getDefaultAdapter()
				.getProfileConnectionState(BluetoothProfile.HEADSET)
				== BluetoothProfile.STATE_CONNECTED;
		Log.e("Qin", "--------------S9863 headsetConnected " + headsetConnected);
		Utils.writeSystemProperties("sys.lsecbt.headset.state", headsetConnected ? "1" : "0");
	}
}
