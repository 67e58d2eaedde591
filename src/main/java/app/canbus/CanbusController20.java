/*
 * Turns frames from a vehicle CAN adapter into parameter updates, key presses and car properties,
 * and pushes user settings back out to the MCU, display chip and audio output lines. parseFrame
 * picks a decoder from the frame's first byte, while sendValues and the setters take requests
 * going the other way; each setter stores its value in a static field and in an int-keyed
 * preference cache. onInit registers several Runnables on state, audio and call channels, plus a
 * periodic tick task. Together they manage the reversing and brake takeover, the mute line through
 * setCarVolume, and a replay of saved settings after startup. onRelease undoes those
 * registrations.
 */
package app.canbus;

import android.os.SystemProperties;

import app.audio.AudioChannels;
import app.audio.AudioSettings;
import app.audio.VolumeController;
import app.core.AppConfig;
import app.base.LogManager;
import app.base.Threads;
import app.control.CanBusController;
import app.canbus2.CommandPackets;
import app.hardware.ChipHolder;
import app.mcu.McuSender;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.phone.CallChannels;
import app.phone.CallState;
import app.state.CarProperties;
import app.state.ServiceMonitors;
import app.state.StateChannels;
import app.state.SystemState;
import app.util.AppLauncher;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import app.util.ObjectListener;
import app.util.PrefIntStringCache;
import app.util.SystemUtil;

import chip.Chip;

import com.valdetra.jni.ToolsJni;

import imagedevice.Chip8918Driver;
import imagedevice.DeviceManager;
import imagedevice.ImageDevice;

import java.util.Locale;

import util.log.LogType;

public class CanbusController20 extends BaseModule {
	/**
	 * Mode last handled by settingIndex; 255 means no mode has been seen yet, and
	 * rescheduleCallback resets it to 255 so the next mode event is handled as a first one.
	 */
	public static int previousMode = 255;
	public static int level;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * These defaults match the defaults passed to prefs.loadInt for keys 10 and 11, so a fresh
	 * install reports the same values before and after the startup replay.
	 */
	public static int volumeLevel = 20;
	public static int temperature = 36;
	public static int lightLevel;
	public static int balanceLevel;
	public static int contrast;
	/**
	 * Row of modeTable for the key currently held down; the release branch of parseFrame sends its
	 * release and then sets it to 255.
	 */
	public int tableIndex;
	/**
	 * Bit 0 and bit 4 of byte 3 of frame 36; checkAppUpdateTask reads them to decide whether to
	 * bring the primary app forward.
	 */
	public int brakeState = 0;
	/**
	 * Countdown decremented by checkAppUpdateTask; frame 36 sets it to 5, so the takeover waits
	 * until it drops below zero, which takes six ticks.
	 */
	public int timerTicks = 0;
	public int reversingState = 0;
	/**
	 * Volume saved before the takeover lowers it on the 6318 platform, and restored when the
	 * takeover ends.
	 */
	public int savedValue = 0;
	/**
	 * Set when the primary app was forced to the top, so that key 6 is sent when brake and
	 * reversing clear.
	 */
	public boolean voiceRestoreRequested = false;
	public int sourceId = 0;
	// Key code received from the CAN bus -> key code passed to CanBusController.sendKey
	public int[][] modeTable = {
		{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 12}, {7, 2}, {8, 13}, {9, 1}, {10, 26},
		{11, 13}, {14, 34}, {15, 35}, {16, 32}, {17, 33}, {18, 29}, {32, 49}, {33, 40}, {34, 41}, {35, 42},
		{36, 43}, {37, 44}, {38, 45}, {39, 46}, {40, 47}, {41, 48}, {42, 50}, {43, 51}, {51, -1}, {52, 24},
		{53, 22}, {54, 53}, {55, 9}, {56, 38}, {57, 18}, {61, 56}, {63, 0}, {72, 29}, {73, 32}, {74, 33},
		{75, 34}, {76, 35}, {82, 3}, {83, 4}, {84, 11}, {86, 78}, {87, 58}, {89, 38}, {90, 12}, {91, 25},
		{92, 40}, {93, 41}, {94, 42}, {95, 43}, {111, 54}, {134, 16}, {240, 49}, {241, 49}, {242, 49}, {243, 49}
	};
	public int spare = 0;
	public int cameraTicks = 0;
	/**
	 * Tick task with three independent jobs: the delayed reversing takeover, the volume-restore
	 * countdown and a periodic four-camera MCU poll.
	 */
	public Runnable checkAppUpdateTask = new Runnable() {
		@Override
		public void run() {
			if (SystemState.primaryState == 0) {
				// While the countdown is zero or above, this tick only decrements it; the state is
				// acted on only after the countdown is spent.
				if (CanbusController20.this.timerTicks >= 0) {
					CanbusController20.this.timerTicks--;
				} else if (CanbusController20.this.brakeState != 1 && CanbusController20.this.reversingState != 1) {
					// Idle branch: brake and reversing are both clear. If a takeover happened and
					// the primary app is still on top, the chip's reversing flag is cleared
					// (except on 6318), key 6 is pressed and released, and volume is restored on
					// 6318.
					if (CanbusController20.this.brakeState == 0 && CanbusController20.this.reversingState == 0 && CanbusController20.this.voiceRestoreRequested && AppLauncher.isPrimaryOnTop()) {
						if (!"6318".equals(SystemUtil.getProperty("ro.fyt.realplatform", ""))) {
							((Chip) ChipHolder.current).setReversingFlag(2, false);
						}
						Threads.sleepMs(100L);
						CanBusController.sendKey(6, 0);
						CanBusController.sendKey(6, 1);
						if ("6318".equals(SystemUtil.getProperty("ro.fyt.realplatform", ""))) {
							VolumeController.setVolume(CanbusController20.this.savedValue);
						}
						SystemProperties.set("persist.lesc.video.ignore", "false");
					}
				} else if (!AppLauncher.isPrimaryOnTop()) {
					SystemProperties.set("persist.lesc.video.ignore", "true");
					Threads.sleepMs(50L);
					CanbusController20.this.voiceRestoreRequested = true;
					AppLauncher.ensurePrimaryOnTop();
					if ("6318".equals(SystemUtil.getProperty("ro.fyt.realplatform", ""))) {
						int volume = (int) (AudioSettings.mute == 0 ? AudioSettings.currentVolume * AudioSettings.scaleMax / AudioSettings.volumeMax + 0.5F : 0.0F);
						CanbusController20.this.savedValue = AudioSettings.currentVolume;
						VolumeController.setVolume(volume);
					} else {
						((Chip) ChipHolder.current).setReversingFlag(2, true);
					}
				}
			}
			// The pre-decrement runs only while the countdown is positive, so it stops at zero.
			// sendValues type 2 sets it to 15; on the tick that reaches zero outside mode 13, the
			// static temperature value is passed to applyVolume and a muted output is reopened.
			if (CanbusController20.this.restoreCountdown > 0 && --CanbusController20.this.restoreCountdown == 0 && SystemState.currentMode != 13) {
				VolumeController.applyVolume(temperature);
				if (CanbusController20.this.soundMuted) {
					CanbusController20.this.setCarVolume(false);
				}
			}
			// cameraTicks is only incremented while the camera condition holds (short-circuit), so
			// the MCU packet goes out every second tick during that time.
			if ((AppLauncher.isTopPackage("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false))
					&& ++CanbusController20.this.cameraTicks >= 2) {
				McuSender.sendMcuData(227, 144, 1, 53);
				CanbusController20.this.cameraTicks = 0;
			}
		}
	};
	/**
	 * Call-state listener. In mode 13, or while the foreground app is on top, it mutes during call
	 * states 3, 4 and 5 and unmutes otherwise.
	 */
	public Runnable cacQueryTask = new Runnable() {
		@Override
		public void run() {
			if (SystemState.currentMode == 13 || AppLauncher.isTopPackage(AppConfig.foreAppPackage)) {
				int callState = CallState.state;
				if (callState != 3 && callState != 4 && callState != 5) {
					CanbusController20.this.setCarVolume(false);
				} else {
					CanbusController20.this.setCarVolume(true);
				}
			}
		}
	};
	public int restoreCountdown = 0;
	/**
	 * Mode-channel listener that acts only on a real change. Leaving mode 13, or the first mode
	 * after a reset, resends the MCU packet; any mode other than 13 also unmutes the output.
	 */
	public Runnable settingIndex = new Runnable() {
		@Override
		public void run() {
			int mode = SystemState.currentMode;
			if (previousMode != mode) {
				if (mode != 13) {
					if (previousMode == 13 || previousMode == 255) {
						McuSender.sendMcuData(227, 198, 2, 176, 3);
					}
					if (CanbusController20.this.soundMuted) {
						CanbusController20.this.setCarVolume(false);
					}
				}
				previousMode = SystemState.currentMode;
			}
		}
	};
	public int copilotState = 0;
	/**
	 * Copilot-channel listener. In mode 13, copilot state 1 mutes, and state 0 unmutes only while
	 * standbyFlag is 0; outside mode 13 the output is unmuted.
	 */
	public Runnable statusUpdateTask = new Runnable() {
		@Override
		public void run() {
			CanbusController20.this.copilotState = AudioSettings.copilotState;
			if (SystemState.currentMode == 13) {
				int state = AudioSettings.copilotState;
				if (state != 0) {
					if (state == 1) {
						CanbusController20.this.setCarVolume(true);
					}
				} else if (SystemState.standbyFlag == 0) {
					CanbusController20.this.setCarVolume(false);
				}
			} else if (CanbusController20.this.soundMuted) {
				CanbusController20.this.setCarVolume(false);
			}
		}
	};
	/**
	 * Last requestState handled by copilotRequestListener; repeated events with the same value are
	 * ignored.
	 */
	public int cacQueryParam = 0;
	public boolean reversingFlag = false;
	public boolean soundMuted = false;
	public boolean reversingRestoreRequested = false;
	/**
	 * Preference keys: 7 level, 8 width, 9 height, 10 volume, 11 temperature, 15 light, 16
	 * balance, 17 contrast. The methods use the literal numbers rather than these constants.
	 */
	public final int keyLevel = 7;
	public final int keyWidth = 8;
	public final int keyHeight = 9;
	public final int keyVolume = 10;
	public final int keyTemperature = 11;
	public final int keyLightLevel = 15;
	public final int keyBalanceLevel = 16;
	public final int keyContrast = 17;
	public PrefIntStringCache prefs = new PrefIntStringCache(getClass().getSimpleName(), 32);
	public int rescheduleCount = 0;
	/**
	 * Startup listener. It drives the platform's output line low (the same line setCarVolume uses,
	 * without changing soundMuted), clears previousMode and starts rescheduleRunnable with a count
	 * of 10.
	 */
	public Runnable rescheduleCallback = new Runnable() {
		@Override
		public void run() {
			String platform = SystemProperties.get("ro.fyt.platform", "");
			if ("6521".equals(platform)) {
				ToolsJni.cmd_31_fan_en(0);
			} else if (!"6316".equals(platform) && !"6312".equals(platform)) {
				if (!"6315".equals(platform) && !"6318".equals(platform)) {
					ToolsJni.cmd_251_Normal_Io_Set(5, 0);
				} else {
					ToolsJni.cmd_251_Normal_Io_Set(14, 0);
				}
			} else {
				ToolsJni.cmd_251_Normal_Io_Set(13, 0);
			}
			previousMode = 255;
			CanbusController20.this.rescheduleCount = 10;
			CanBusController.scheduleTask(CanbusController20.this.rescheduleRunnable);
		}
	};
	/**
	 * Repeated task. The count goes 9 down to 1 while active, and on reaching 0 the task stops
	 * itself and resets to 10. From 5 down it reports readyFlag to the MCU. While readyFlag is 1,
	 * each run replays the saved level, volume, temperature, light, balance and contrast; screen
	 * width and height are not replayed.
	 */
	public Runnable rescheduleRunnable = new Runnable() {
		@Override
		public void run() {
			int count = --CanbusController20.this.rescheduleCount;
			if (count > 0) {
				if (count <= 5) {
					McuSender.sendMcuData(227, 129, 1, SystemState.readyFlag);
				}
				if (SystemState.readyFlag == 1) {
					CanbusController20.this.setLevel(CanbusController20.this.prefs.loadInt(7, 0));
					CanbusController20.this.setVolume(CanbusController20.this.prefs.loadInt(10, 20));
					CanbusController20.this.setTemperature(CanbusController20.this.prefs.loadInt(11, 36));
					CanbusController20.this.setLightLevel(CanbusController20.this.prefs.loadInt(15, 0));
					CanbusController20.this.setBalanceLevel(CanbusController20.this.prefs.loadInt(16, 0));
					CanbusController20.this.setContrast(CanbusController20.this.prefs.loadInt(17, 0));
					if (!AppLauncher.isTopPackage(AppConfig.foreAppPackage) && SystemState.currentMode != 13) {
						VolumeController.applyVolume(temperature);
						McuSender.sendMcuData(227, 198, 2, 181, 0);
						McuSender.sendMcuData(227, 198, 2, 176, 3);
					}
				}
			} else {
				CanBusController.stopTask(CanbusController20.this.rescheduleRunnable);
				CanbusController20.this.rescheduleCount = 10;
			}
		}
	};
	/**
	 * Request-channel listener. Outside call states 3 to 5: in mode 13, request 1 mutes and
	 * request 0 unmutes only when copilotState is also 0; in other modes the output is unmuted.
	 */
	private final ObjectListener copilotRequestListener = new ObjectListener() {
		@Override
		public void onEvent(Object obj) {
			int state = AudioSettings.requestState;
			if (CanbusController20.this.cacQueryParam != state) {
				CanbusController20.this.cacQueryParam = state;
				int callState = CallState.state;
				if (callState != 3 && callState != 4 && callState != 5) {
					if (SystemState.currentMode == 13) {
						int request = AudioSettings.requestState;
						if (request != 0) {
							if (request == 1) {
								CanbusController20.this.setCarVolume(true);
							}
						} else if (AudioSettings.copilotState == 0) {
							CanbusController20.this.setCarVolume(false);
						}
					} else if (CanbusController20.this.soundMuted) {
						CanbusController20.this.setCarVolume(false);
					}
				}
			}
		}
	};

	/**
	 * prefs is registered first so that later loadInt calls have a backing cache.
	 */
	@Override
	public void onInit() {
		this.prefs.register();
		StateChannels.startupChannel.register(this.rescheduleCallback, 1);
		this.settings.packageNames = new String[]{"com.valdetra.canbus"};
		this.settings.priority = 1;
		this.settings.maxCount = 1;
		this.settings.timeoutMs = 0;
		this.settings.retryLimit = 1;
		this.settings.budgetA = 0;
		this.settings.budgetB = 0;
		this.settings.budgetC = 0;
		this.settings.budgetD = 0;
		this.settings.budgetE = 0;
		this.settings.budgetF = 0;
		AudioChannels.copilotChannel.register(this.statusUpdateTask, 1);
		AudioChannels.requestChannel.register(this.copilotRequestListener, 1);
		CallChannels.stateChannel.register(this.cacQueryTask, 1);
		StateChannels.modeChannel.register(this.settingIndex, 1);
		// The tick task is added last, after the channels it depends on are wired.
		CanBusController.addTickTask(this.checkAppUpdateTask);
	}

	@Override
	public void onRelease() {
		this.prefs.release();
		StateChannels.startupChannel.unregister(this.rescheduleCallback);
		CanBusController.stopTask(this.rescheduleRunnable);
		AudioChannels.copilotChannel.unregister(this.statusUpdateTask);
		CallChannels.stateChannel.unregister(this.cacQueryTask);
		StateChannels.modeChannel.unregister(this.settingIndex);
		CanBusController.removeTickTask(this.checkAppUpdateTask);
		AudioChannels.requestChannel.unregister(this.copilotRequestListener);
	}

	/**
	 * Entry point for requests toward the car. type selects the action, and ids must hold as many
	 * entries as the chosen branch reads, for example five for type 1.
	 */
	@Override
	public void sendValues(int type, int[] ids, float[] values, String[] strs) {
		switch (type) {
			case 0:
				// Only the low byte of ids[0] picks the setter, and ids[1] is the value; unknown
				// selectors are ignored.
				switch (ids[0] & 255) {
					case 254:
						setLevel(ids[1]);
						return;
					case 253:
						setVolume(ids[1]);
						return;
					case 252:
						setTemperature(ids[1]);
						return;
					case 247:
						setLightLevel(ids[1]);
						return;
					case 246:
						setBalanceLevel(ids[1]);
						return;
					case 245:
						setContrast(ids[1]);
						return;
					default:
						return;
				}
			case 1:
				McuSender.sendMcuData(227, 167, 5, ids[0], ids[1], ids[2], ids[3], ids[4]);
				return;
			// ids[0] of 0 reapplies volumeLevel now, unless video is marked ignored, and mutes
			// during a call. Any other value defers the restore to checkAppUpdateTask through a
			// 15-tick countdown. Both paths forward ids[0] and ids[1] to the MCU.
			case 2:
				if (ids[0] == 0) {
					if (!SystemProperties.getBoolean("persist.lesc.video.ignore", false)) {
						VolumeController.applyVolume(volumeLevel);
					}
					int cacXL = CallState.state;
					if ((cacXL == 3 || cacXL == 4 || cacXL == 5) && !this.soundMuted) {
						setCarVolume(true);
					}
				} else {
					this.restoreCountdown = 15;
				}
				McuSender.sendMcuData(227, 198, 2, ids[0], ids[1]);
				return;
			case 5:
				setScreenWidth(ids[0]);
				setScreenHeight(ids[1]);
				return;
			// Forwarded to callbacks only when canBusStepD is 1.
			case 6:
				if (CanbusConfig.canBusStepD == 1) {
					ModuleCallbackList.dispatchInt(CanbusConfig.canbusCallbacks, 1001, ids[0]);
					return;
				}
				return;
			case 7:
				McuSender.sendMcuData(227, 144, 2, ids[0], ids[1]);
				return;
			default:
				return;
		}
	}

	/**
	 * No state is queryable here; callers always get null.
	 */
	@Override
	public ModuleData queryState(int type, int[] ids, float[] values, String[] strs) {
		return null;
	}

	/**
	 * buf[start] is the command byte and payloads begin at start+2. Every branch checks its length
	 * with hasBytes before reading. Command 22 is not logged, and the hex dump spans from start-1
	 * over aLen+2 bytes.
	 */
	@Override
	public void parseFrame(byte[] buf, int start, int aLen) {
		if (!hasBytes(buf, start, 1)) {
			return;
		}
		if (buf[start] != 22) {
			LogManager.getLogger().log(LogType.CANBUS, HexFormatter.toHexString(buf, start - 1, aLen + 2));
		}
		byte topAppFlag = buf[start];
		if (topAppFlag != 22) {
			if (topAppFlag == 41) {
				if (!hasBytes(buf, start, 3)) {
					return;
				}
				// Sub-type in the third byte. Type 2 sends two flag bits and three 16-bit
				// little-endian values, for example bytes 0x34, 0x12 giving 0x1234 = 4660, then
				// one 24-bit big-endian value from bytes 10 to 12.
				int v = buf[start + 2] & 255;
				if (v == 2) {
					if (!hasBytes(buf, start, 13)) {
						return;
					}
					int v5 = buf[start + 3];
					CanbusFactory.sendParam(100, (v5 >> 1) & 1);
					CanbusFactory.sendParam(101, (v5 >> 0) & 1);
					int v6 = ((buf[start + 5] << 8) & 0xff00) | (buf[start + 4] & 255);
					CanbusFactory.sendParam(102, v6);
					int v7 = ((buf[start + 7] << 8) & 0xff00) | (buf[start + 6] & 255);
					CanbusFactory.sendParam(103, v7);
					int v8 = ((buf[start + 9] << 8) & 0xff00) | (buf[start + 8] & 255);
					CanbusFactory.sendParam(104, v8);
					int v9 = ((buf[start + 10] << 16) & 0xff0000) | (0xff00 & (buf[start + 11] << 8)) | (buf[start + 12] & 255);
					CanbusFactory.sendParam(105, v9);
					return;
				}
				if (v != 3) {
					return;
				}
				// Sub-type 3 forwards bytes 3 to 11 unchanged as parameters 106 to 114.
				if (!hasBytes(buf, start, 12)) {
					return;
				}
				CanbusFactory.sendParam(106, buf[start + 3] & 255);
				CanbusFactory.sendParam(107, buf[start + 4] & 255);
				CanbusFactory.sendParam(108, buf[start + 5] & 255);
				CanbusFactory.sendParam(109, buf[start + 6] & 255);
				CanbusFactory.sendParam(110, buf[start + 7] & 255);
				CanbusFactory.sendParam(111, buf[start + 8] & 255);
				CanbusFactory.sendParam(112, buf[start + 9] & 255);
				CanbusFactory.sendParam(113, buf[start + 10] & 255);
				CanbusFactory.sendParam(114, buf[start + 11] & 255);
				return;
			} else if (topAppFlag != 48) {
				if (topAppFlag != 53) {
					switch (topAppFlag) {
						// Key frame: byte 2 is the key code, byte 3 the state. When the code is
						// not found, the linear search leaves index equal to modeTable.length.
						// tableIndex is updated only for a found, nonzero code.
						case 32: {
							if (!hasBytes(buf, start, 4)) {
								return;
							}
							byte keyCode = buf[start + 2];
							byte keyState = buf[start + 3];
							this.sourceId = keyCode & 255;
							int index = 0;
							while (index < this.modeTable.length) {
								if (this.sourceId == this.modeTable[index][0]) {
									if (this.sourceId != 0) {
										this.tableIndex = index;
									}
									break;
								}
								index++;
							}
							switch (this.sourceId) {
								// During call states 3 to 5, or an extra call, this key sends 26;
								// otherwise it sends 4. Both go out as a press and release pair on
								// state 1.
								case 3:
									if ((keyState & 255) == 1) {
										int cacXL = CallState.state;
										if (cacXL != 3 && cacXL != 4 && cacXL != 5) {
											if (ServiceMonitors.getInstance().isExtraCalling()) {
												CanBusController.sendKey(26, 0);
												CanBusController.sendKey(26, 1);
												return;
											}
											CanBusController.sendKey(4, 0);
											CanBusController.sendKey(4, 1);
											return;
										}
										CanBusController.sendKey(26, 0);
										CanBusController.sendKey(26, 1);
									}
									return;
								// Same pattern as key 3, with 18 for calls and 3 otherwise.
								case 4:
									if ((keyState & 255) == 1) {
										int callState = CallState.state;
										if (callState != 3 && callState != 4 && callState != 5) {
											if (ServiceMonitors.getInstance().isExtraCalling()) {
												CanBusController.sendKey(18, 0);
												CanBusController.sendKey(18, 1);
												return;
											}
											CanBusController.sendKey(3, 0);
											CanBusController.sendKey(3, 1);
											return;
										}
										CanBusController.sendKey(18, 0);
										CanBusController.sendKey(18, 1);
									}
									return;
								// For codes 240 to 243, the state byte is a repeat count: state 3
								// sends three action-0 events and then one action-1 event.
								case 240:
									for (int n = 0; n < (keyState & 255); n++) {
										CanBusController.sendKey(7, 0);
									}
									CanBusController.sendKey(7, 1);
									return;
								case 241:
									for (int n = 0; n < (keyState & 255); n++) {
										CanBusController.sendKey(8, 0);
									}
									CanBusController.sendKey(8, 1);
									return;
								case 242:
									for (int n = 0; n < (keyState & 255); n++) {
										CanBusController.sendKey(31, 0);
									}
									CanBusController.sendKey(31, 1);
									return;
								case 243:
									for (int n = 0; n < (keyState & 255); n++) {
										CanBusController.sendKey(30, 0);
									}
									CanBusController.sendKey(30, 1);
									return;
								default:
									// Default press and release. State 1 sends the mapped code
									// with action 0, and state 0 sends the remembered row's code
									// with action 1. For example, code 9 press gives sendKey(1,0),
									// and its release gives sendKey(1,1).
									int v10 = keyState & 255;
									if (v10 == 1) {
										if (index < this.modeTable.length) {
											CanBusController.sendKey(this.modeTable[index][1], 0);
										}
										return;
									} else if (v10 == 0) {
										int v11 = this.tableIndex;
										if (v11 < this.modeTable.length && v11 != 255) {
											CanBusController.sendKey(this.modeTable[v11][1], 1);
										}
										this.tableIndex = 255;
										return;
									}
									return;
							}
						}
						// Climate frame: bit fields go to parameters 10 to 32 and 37 to 67.
						case 33: {
							if (!hasBytes(buf, start, 10)) {
								return;
							}
							CanbusFactory.sendParam(10, (buf[start + 2] >> 7) & 1);
							CanbusFactory.sendParam(11, (buf[start + 2] >> 6) & 1);
							CanbusFactory.sendParam(12, (buf[start + 2] >> 5) & 1);
							CanbusFactory.sendParam(13, (buf[start + 2] >> 3) & 1);
							CanbusFactory.sendParam(14, (buf[start + 2] >> 2) & 1);
							CanbusFactory.sendParam(15, (buf[start + 2] >> 1) & 1);
							CanbusFactory.sendParam(16, (buf[start + 2] >> 0) & 1);
							CanbusFactory.sendParam(18, (buf[start + 3] >> 7) & 1);
							CanbusFactory.sendParam(19, (buf[start + 3] >> 6) & 1);
							CanbusFactory.sendParam(20, (buf[start + 3] >> 5) & 1);
							CanbusFactory.sendParam(21, (buf[start + 3] >> 0) & 15);
							int tempL = buf[start + 4] & 255;
							int tempR = buf[start + 5] & 255;
							// The property swaps which byte counts as left and which as right.
							if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
								tempL = buf[start + 5] & 255;
								tempR = buf[start + 4] & 255;
							}
							// Temperature coding: 0 sends -2, 127 sends -3, values outside 31 to
							// 59 send -1, and anything else passes through.
							if (tempL == 0) {
								CanbusFactory.sendParam(27, -2);
							} else if (tempL != 127) {
								if (tempL < 31 || tempL > 59) {
									CanbusFactory.sendParam(27, -1);
								} else {
									CanbusFactory.sendParam(27, tempL);
								}
							} else {
								CanbusFactory.sendParam(27, -3);
							}
							if (tempR == 0) {
								CanbusFactory.sendParam(28, -2);
							} else if (tempR != 127) {
								if (tempR < 31 || tempR > 59) {
									CanbusFactory.sendParam(28, -1);
								} else {
									CanbusFactory.sendParam(28, tempR);
								}
							} else {
								CanbusFactory.sendParam(28, -3);
							}
							CanbusFactory.sendParam(67, (buf[start + 6] >> 0) & 1);
							CanbusFactory.sendParam(66, (buf[start + 6] >> 1) & 1);
							CanbusFactory.sendParam(53, (buf[start + 6] >> 2) & 1);
							CanbusFactory.sendParam(65, (buf[start + 6] >> 3) & 1);
							CanbusFactory.sendParam(37, (buf[start + 6] >> 6) & 1);
							CanbusFactory.sendParam(29, (buf[start + 9] >> 0) & 3);
							CanbusFactory.sendParam(30, (buf[start + 9] >> 2) & 3);
							CanbusFactory.sendParam(31, (buf[start + 9] >> 4) & 3);
							CanbusFactory.sendParam(32, (buf[start + 9] >> 6) & 3);
							// Speed byte: 0 or 255 reports 0, otherwise v*5+600. For example, 20
							// gives 700.
							int v12 = buf[start + 7] & 255;
							if (v12 == 255 || v12 == 0) {
								CarProperties.setCarSpeed(0);
								return;
							} else {
								int v13 = (v12 * 5) + 600;
								CarProperties.setCarSpeed(v13);
								return;
							}
						}
						// Four gauge bytes, each passed through scaleTo15 before being stored.
						case 34:
							if (!hasBytes(buf, start, 6)) {
								return;
							}
							CarProperties.setFuelLevel(CommandPackets.scaleTo15(buf[start + 2] & 255));
							CarProperties.setTempValue(CommandPackets.scaleTo15(buf[start + 3] & 255));
							CarProperties.setGasValue(CommandPackets.scaleTo15(buf[start + 4] & 255));
							CarProperties.setOilValue(CommandPackets.scaleTo15(buf[start + 5] & 255));
							return;
						// Door bytes. All zero clears the flag. A change from the stored bytes
						// while brakeState is 0 raises it and schedules the alert with a countdown
						// of 5. The stored bytes are updated on every frame so that only changes
						// trigger.
						case 35: {
							if (!hasBytes(buf, start, 6)) {
								return;
							}
							int v14 = buf[start + 2] & 255;
							int v22 = buf[start + 3] & 255;
							int v32 = buf[start + 4] & 255;
							int v42 = buf[start + 5] & 255;
							if (v14 == 0 && v22 == 0 && v32 == 0 && v42 == 0) {
								CarProperties.setNoCloseDoor(0);
							} else if ((CommandPackets.lastFrontLeft != v14 || CommandPackets.lastFrontRight != v22 || CommandPackets.lastRearLeft != v32 || CommandPackets.lastRearRight != v42)
									&& this.brakeState == 0) {
								CarProperties.setNoCloseDoor(1);
								CommandPackets.alertCountdown = 5;
								CanBusController.scheduleTask(CommandPackets.alertRunnable);
							}
							CommandPackets.lastFrontLeft = v14;
							CommandPackets.lastFrontRight = v22;
							CommandPackets.lastRearLeft = v32;
							CommandPackets.lastRearRight = v42;
							CarProperties.setTempValueA(CommandPackets.scaleTo15(buf[start + 2] & 255));
							CarProperties.setTempValueB(CommandPackets.scaleTo15(buf[start + 3] & 255));
							CarProperties.setTempValueC(CommandPackets.scaleTo15(buf[start + 4] & 255));
							CarProperties.setTempValueD(CommandPackets.scaleTo15(buf[start + 5] & 255));
							return;
						}
						case 36: {
							if (!hasBytes(buf, start, 7)) {
								return;
							}
							byte val = buf[start + 2];
							// reverseFlag swaps bits 6 and 7 between parameters 1 and 2.
							if (CanbusConfig.reverseFlag == 0) {
								CanbusFactory.sendParam(2, (val >> 7) & 1);
								CanbusFactory.sendParam(1, (val >> 6) & 1);
							} else {
								CanbusFactory.sendParam(2, (val >> 6) & 1);
								CanbusFactory.sendParam(1, (val >> 7) & 1);
							}
							CanbusFactory.sendParam(4, (val >> 5) & 1);
							CanbusFactory.sendParam(3, (val >> 4) & 1);
							CanbusFactory.sendParam(5, (val >> 3) & 1);
							CanbusFactory.sendParam(0, (val >> 2) & 1);
							// Acts only when brake or reversing changed. Becoming active starts
							// the 5-tick delay for checkAppUpdateTask. Both clearing restores at
							// once on this thread, including a 100 ms sleep, and clears
							// voiceRestoreRequested.
							if (this.brakeState != ((buf[start + 3] >> 0) & 1) || this.reversingState != ((buf[start + 3] >> 4) & 1)) {
								this.brakeState = (buf[start + 3] >> 0) & 1;
								this.reversingState = (buf[start + 3] >> 4) & 1;
								if (SystemState.primaryState == 0) {
									if (this.brakeState == 1 || this.reversingState == 1) {
										this.timerTicks = 5;
									} else if (this.brakeState == 0 && this.reversingState == 0) {
										this.timerTicks = 5;
										if (!"6318".equals(SystemUtil.getProperty("ro.fyt.realplatform", ""))) {
											((Chip) ChipHolder.current).setReversingFlag(2, false);
										}
										Threads.sleepMs(100L);
										if (this.voiceRestoreRequested && AppLauncher.isPrimaryOnTop()) {
											CanBusController.sendKey(6, 0);
											CanBusController.sendKey(6, 1);
											if ("6318".equals(SystemUtil.getProperty("ro.fyt.realplatform", ""))) {
												VolumeController.setVolume(this.savedValue);
											}
										}
										SystemProperties.set("persist.lesc.video.ignore", "false");
										this.voiceRestoreRequested = false;
									}
								}
							}
							int leftBit = (buf[start + 6] >> 2) & 1;
							int rightBit = (buf[start + 6] >> 3) & 1;
							// Bits 2 and 3 of byte 6 are the left and right indicators. All
							// timeouts are zeroed first, so at most one is set to 20: left-only,
							// right-only or both.
							if (CanbusFactory.isCamera360Enabled() && !CommandPackets.radarSuppressed) {
								boolean state0 = leftBit == 0 && rightBit == 1;
								boolean state1 = leftBit == 1 && rightBit == 0;
								int state2 = (leftBit == 1 && rightBit == 1) ? 1 : 0;
								CommandPackets.leftTimeout = 0;
								CommandPackets.rightTimeout = 0;
								CommandPackets.bothTimeout = 0;
								if (state0) {
									CommandPackets.leftTimeout = 20;
								}
								if (state1) {
									CommandPackets.rightTimeout = 20;
								}
								if (state2 != 0) {
									CommandPackets.bothTimeout = 20;
								}
								ServiceMonitors.getInstance().updateScreenOption(4096, state0);
								ServiceMonitors.getInstance().updateScreenOption(8192, state1);
								CarProperties.setReverseValue(139, state2);
								return;
							}
							return;
						}
						default:
							return;
					}
				}
				// Command 53 carries a steering angle in two bytes, decoded as signed 16-bit.
				if (!hasBytes(buf, start, 4)) {
					return;
				}
				CanbusFactory.sendSteerAngleSigned16(buf[start + 2] & 255, buf[start + 3] & 255, true, 4608);
				return;
			} else {
				// Command 48 carries a name of aLen-2 bytes from start+2, decoded with the
				// platform default charset; the hasBytes check on aLen from start covers that
				// range.
				if (aLen < 2 || !hasBytes(buf, start, aLen)) {
					return;
				}
				CanbusFactory.setDisplayName(new String(buf, start + 2, aLen - 2));
				return;
			}
		}
		// Command 22 sends byte 3 as parameter 98, and bytes 6 and 7 big-endian as parameter 99.
		if (!hasBytes(buf, start, 8)) {
			return;
		}
		CanbusFactory.sendParam(98, buf[start + 3] & 255);
		CanbusFactory.sendParam(99, ((buf[start + 6] << 8) & 0xff00) | (buf[start + 7] & 255));
	}

	/**
	 * Written as count <= length - start so that a large start plus count cannot overflow; a zero
	 * count with start equal to length is accepted.
	 */
	private static boolean hasBytes(byte[] buf, int start, int count) {
		return buf != null && start >= 0 && count >= 0 && start <= buf.length && count <= buf.length - start;
	}

	public final void setCarVolume(boolean mute) {
		if (SystemState.readyFlag == 0) {
			return;
		}
		LogManager.getLogger().log(LogType.CANBUS, "SoundChangeTo 1111111=== " + this.soundMuted);
		if (this.soundMuted == mute) {
			return;
		}
		this.soundMuted = mute;
		LogManager.getLogger().log(LogType.CANBUS, "SoundChangeTo 222222=== " + this.soundMuted);
		String pf = SystemProperties.get("ro.fyt.platform", "");
		if ("6521".equals(pf)) {
			if (mute) {
				ToolsJni.cmd_31_fan_en(1);
				return;
			} else {
				ToolsJni.cmd_31_fan_en(0);
				return;
			}
		}
		switch (pf) {
			case "6312":
			case "6316":
				if (mute) {
					ToolsJni.cmd_251_Normal_Io_Set(13, 1);
					return;
				} else {
					ToolsJni.cmd_251_Normal_Io_Set(13, 0);
					return;
				}
			case "6315":
			case "6318":
				if (mute) {
					ToolsJni.cmd_251_Normal_Io_Set(14, 1);
					return;
				} else {
					ToolsJni.cmd_251_Normal_Io_Set(14, 0);
					return;
				}
			default:
				if (mute) {
					ToolsJni.cmd_251_Normal_Io_Set(5, 1);
					return;
				} else {
					ToolsJni.cmd_251_Normal_Io_Set(5, 0);
					return;
				}
		}
	}

	/**
	 * Each setter follows the same pattern: publish the parameter, update the static field, then
	 * write the cache only when it differs from the stored value, using the same default as the
	 * startup replay.
	 */
	public final void setTemperature(int value) {
		CanbusFactory.sendParam(116, value);
		temperature = value;
		if (this.prefs.loadInt(11, 36) != temperature) {
			this.prefs.setCachedInt(11, temperature);
		}
	}

	public final void setContrast(int value) {
		CanbusFactory.sendParam(122, value);
		McuSender.sendMcuData(227, 198, 2, 182, value);
		contrast = value;
		if (this.prefs.loadInt(17, 0) != contrast) {
			this.prefs.setCachedInt(17, contrast);
		}
	}

	/**
	 * The parameter carries only the low 16 bits, while the field, system property and cache keep
	 * the full value; the property is written only when the value changes.
	 */
	public final void setScreenHeight(int value) {
		CanbusFactory.sendParam(120, value & 65535);
		screenHeight = value;
		if (this.prefs.loadInt(9, 0) != screenHeight) {
			SystemProperties.set("persist.sys.height", String.format(Locale.US, "%d", Integer.valueOf(screenHeight)));
			this.prefs.setCachedInt(9, screenHeight);
		}
	}

	/**
	 * Answers a registration with the current slot value at once; nodeIds outside 0 to 122 get no
	 * reply.
	 */
	@Override
	public void registerCallbackWithMask(Request receiver, int nodeId, int sensorType) {
		if (nodeId >= 0 && nodeId < 123) {
			ModuleCallbackList.sendInts(receiver, nodeId, CanbusConfig.slotValues[nodeId]);
		}
	}

	public final void setBalanceLevel(int value) {
		CanbusFactory.sendParam(121, value);
		McuSender.sendMcuData(227, 168, 5, value, 0, 0, 0, 0);
		balanceLevel = value;
		if (this.prefs.loadInt(16, 0) != balanceLevel) {
			this.prefs.setCachedInt(16, balanceLevel);
		}
	}

	public final void setScreenWidth(int value) {
		CanbusFactory.sendParam(119, value & 65535);
		screenWidth = value;
		if (this.prefs.loadInt(8, 0) != screenWidth) {
			SystemProperties.set("persist.sys.width", String.format(Locale.US, "%d", Integer.valueOf(screenWidth)));
			this.prefs.setCachedInt(8, screenWidth);
		}
	}

	public final void setVolume(int value) {
		CanbusFactory.sendParam(115, value);
		volumeLevel = value;
		if (this.prefs.loadInt(10, 20) != volumeLevel) {
			this.prefs.setCachedInt(10, volumeLevel);
		}
	}

	public final void setLightLevel(int value) {
		CanbusFactory.sendParam(117, value);
		lightLevel = value;
		if (this.prefs.loadInt(15, 0) != lightLevel) {
			this.prefs.setCachedInt(15, lightLevel);
		}
	}

	/**
	 * Also drives display device 15 when it is a Chip8918Driver. Levels 0 to 3 select the video
	 * modes shown, and other levels leave the device unchanged but are still saved.
	 */
	public final void setLevel(int value) {
		CanbusFactory.sendParam(118, value);
		level = value;
		ImageDevice dev = DeviceManager.getInstance().findDeviceByIndex(15);
		if (dev != null && (dev instanceof Chip8918Driver)) {
			switch (level) {
				case 0:
					((Chip8918Driver) dev).setVideoMode(-1);
					break;
				case 1:
					((Chip8918Driver) dev).setVideoMode(222);
					break;
				case 2:
					((Chip8918Driver) dev).setVideoMode(218);
					break;
				case 3:
					((Chip8918Driver) dev).setVideoMode(219);
					break;
			}
		}
		if (this.prefs.loadInt(7, 0) != level) {
			this.prefs.setCachedInt(7, level);
		}
	}
}
