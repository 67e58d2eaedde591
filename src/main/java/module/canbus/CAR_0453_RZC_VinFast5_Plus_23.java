/*
 * Bridges a car's CAN bus and the head unit in both directions. parseFrame first checks each
 * incoming frame's length against requiredFrameLength, then decodes its command byte into
 * parameters, callback updates, radar and steering updates, key states or page launches. Outgoing
 * traffic is driven by events: onInit registers Runnables and notifiers on main, radio, Bluetooth
 * and sound events plus per-second ticks, each building an MCU packet that mostly starts with 227,
 * and onRelease removes the same set. cmd turns UI commands into MCU writes or stored settings,
 * while setSoundChange switches a platform-dependent IO line for one car id.
 */
package module.canbus;
import module.radio.EventRadio;
import module.sound.EventSound;
import module.sound.DataSound;
import module.radio.DataRadio;
import module.bt.DataBt;
import app.canbus.BaseModule;
import app.canbus.CanbusUtil;

import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;

import com.valdetra.jni.ToolsJni;

import util.JumpPage;
import util.Print;
import util.ModuleCallbackList;
import util.INotify;
import util.SharedPreferencesHelper;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;

import app.ToolkitApp;
import app.ObjApp;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import dev.ToolkitDev;


import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;

import app.sound.EqChannels;
import app.sound.EqState;

import util.log.LogType;

/**
 * Per-instance fields track keys, SOS, phone status and sound output between events, while
 * lastMode and the savedValue fields are static and so shared by every instance.
 */
public class CAR_0453_RZC_VinFast5_Plus_23 extends BaseModule {
	/**
	 * Preference store whose keys 10, 11, 14 and 15 hold the values set through cmd case 3; onInit
	 * and onRelease add and remove its tick.
	 */
	public SharedPreferencesHelper prefs;
	/**
	 * Row of pageMapping remembered from a command-32 frame, or 255 when no row is pending; the
	 * state-0 branch of parseFrame resets it to 255.
	 */
	public int pageIndex = 255;
	/**
	 * Unsigned byte 2 of the last command-32 frame, matched against column 0 of pageMapping.
	 */
	public int carType = 0;
	// No file of the tree holds this; written from its callers.
	private int sosEnabled;
	/**
	 * Static, so the last app id seen survives onRelease and is shared by every instance.
	 */
	public static int lastMode = 255;
	// Car key code -> key id; the key is pressed on state 1 and released on state 0
	public int[][] pageMapping = new int[][]{
		new int[]{1, 7},
		new int[]{2, 8},
		new int[]{3, 4},
		new int[]{4, 3},
		new int[]{7, 2},
		new int[]{8, 13},
		new int[]{9, 18},
		new int[]{10, 26},
		new int[]{19, 34},
		new int[]{20, 35},
		new int[]{135, 0}
	};
	public final int idLeft = 10;
	public final int idRight = 11;
	public final int idTop = 15;
	public final int idBottom = 14;
	/**
	 * Last values passed to setSavedValue10 and setSavedValue11; 20 and 36 match the defaults
	 * those setters give prefs.get.
	 */
	public static int savedValue10 = 20;
	public static int savedValue11 = 36;
	/**
	 * Start at 0, the same default setSavedValue14 and setSavedValue15 give prefs.get.
	 */
	public static int savedValue14;
	public static int savedValue15;
	public boolean sosFlagA = false;
	/**
	 * Last byte 2 of command 65, so only a change acts; since it starts at 0, a first frame
	 * carrying 0 does nothing.
	 */
	public int lastSosValue = 0;
	/**
	 * Last bit 0 of byte 5 of command 64.
	 */
	public int lastVin = -1;
	public int lasttemp = 0;
	/**
	 * Registered on NE_APP_ID by onInit only for car id 2949575.
	 */
	public Runnable appIdWatcher = new Runnable() {
		@Override
		public void run() {
			// lastMode is static and starts at 255, so the first app-id event always counts as a
			// change; leaving app 13 turns the sound output off.
			if (CAR_0453_RZC_VinFast5_Plus_23.lastMode != DataMain.sAppId) {
				if (DataMain.sAppId != 13 && CAR_0453_RZC_VinFast5_Plus_23.this.soundOn) {
					CAR_0453_RZC_VinFast5_Plus_23.this.setSoundChange(false);
				}

				CAR_0453_RZC_VinFast5_Plus_23.lastMode = DataMain.sAppId;
			}
		}
	};
	public int sNaviSoundOn = 0;
	/**
	 * Registered on NE_NAVI_SOUND_ON only for car id 2949575; makes the sound output follow the
	 * navigation queue length.
	 */
	public Runnable naviSoundTask = new Runnable() {
		@Override
		public void run() {
			// Copied before the app check, so it tracks the queue even outside app 13.
			CAR_0453_RZC_VinFast5_Plus_23.this.sNaviSoundOn = EqState.queueLength;
			ObjApp.getMsgView().log(LogType.CANBUS, "mCarSendNaviSound DataSound.sNaviSoundOn= " + EqState.queueLength);
			if (DataMain.sAppId == 13) {
				// In app 13, a queue length of 1 turns sound on, and 0 turns it off only when
				// naviSoundMode is 0; other lengths leave it unchanged.
				switch (EqState.queueLength) {
					case 0:
						// An empty queue switches sound off only when DataMain.sVaAudioOccupeid is
						// 0; otherwise the output stays as it is.
						if (DataMain.sVaAudioOccupeid == 0) {
							CAR_0453_RZC_VinFast5_Plus_23.this.setSoundChange(false);
						}
						break;
					case 1:
						CAR_0453_RZC_VinFast5_Plus_23.this.setSoundChange(true);
				}
			} else if (CAR_0453_RZC_VinFast5_Plus_23.this.soundOn) {
				CAR_0453_RZC_VinFast5_Plus_23.this.setSoundChange(false);
			}
		}
	};
	/**
	 * Last state written to the IO line by setSoundChange; because it starts false, a first
	 * request to turn sound off does nothing.
	 */
	public boolean soundOn = false;
	public boolean reserved = false;
	/**
	 * Last DataSound.sVoiceOn seen by voiceAudioNotify; starting at 0 means an initial 0 is
	 * ignored.
	 */
	public int lastSoundValue = 0;
	/**
	 * Stays null unless the car id is 2949575; onRelease passes it to removeNotify either way.
	 */
	public INotify voiceAudioNotify;
	public boolean ioSoundFlag = false;
	/**
	 * Runs on every call-duration notification and sends the value of BtState.callTimeoutSec split
	 * into hours, minutes and seconds.
	 */
	public Runnable sendSpeedTask = new Runnable() {
		@Override
		public void run() {
			// The value is divided by 1000 before splitting, e.g. 3725000 gives 1 h, 2 min, 5 s.
			int duration = BtState.callTimeoutSec;
			int hours = duration / 1000 / 3600;
			int mins = duration / 1000 % 3600 / 60;
			int secs = duration / 1000 % 60;
			// Read as unsigned bytes, -29 and -100 are 227 and 156; the & 255 keeps each field to
			// one byte, so hours above 255 wrap.
			int[] cmd = new int[]{-29, -100, 3, hours & 255, mins & 255, secs & 255};
			ToolkitDev.writeMcu(cmd);
		}
	};
	/**
	 * Runs on every app-id or ID3 change and sends title, artist and album as commands 2, 3 and 4;
	 * app 3 uses event code 5 and every other app uses 4.
	 */
	public Runnable sendModeTask = new Runnable() {
		@Override
		public void run() {
			if (DataMain.sAppId == 3) {
				CAR_0453_RZC_VinFast5_Plus_23.this.sendTextPacket((byte)5, (byte)2, DataMain.sId3Title);
				CAR_0453_RZC_VinFast5_Plus_23.this.sendTextPacket((byte)5, (byte)3, DataMain.sId3Artist);
				CAR_0453_RZC_VinFast5_Plus_23.this.sendTextPacket((byte)5, (byte)4, DataMain.sId3Album);
			} else {
				CAR_0453_RZC_VinFast5_Plus_23.this.sendTextPacket((byte)4, (byte)2, DataMain.sId3Title);
				CAR_0453_RZC_VinFast5_Plus_23.this.sendTextPacket((byte)4, (byte)3, DataMain.sId3Artist);
				CAR_0453_RZC_VinFast5_Plus_23.this.sendTextPacket((byte)4, (byte)4, DataMain.sId3Album);
			}
		}
	};
	/**
	 * Runs on phone-state and number notifications and sends a status packet only when the mapped
	 * status or the number has changed.
	 */
	public Runnable sendStatusTask = new Runnable() {
		@Override
		public void run() {
			// Phone state -> call status code sent to the car
			int status;
			switch (DataBt.sPhoneState) {
				case 0:
				case 1:
					status = 5;
					break;
				case 2:
					status = 6;
					break;
				case 3:
					status = 2;
					break;
				case 4:
					status = 1;
					break;
				case 5:
					status = 3;
					break;
				default:
					status = 0;
					break;
			}

			// statusChanged records whether this run moved statusCode; update starts true and is
			// cleared below unless the number changed to a non-null value.
			boolean statusChanged = false;
			boolean update = true;
			if (CAR_0453_RZC_VinFast5_Plus_23.this.statusCode != status) {
				int oldStatus = CAR_0453_RZC_VinFast5_Plus_23.this.statusCode;
				// Leaving status 1, 2 or 3 for status 6 first sends the old name with status 4,
				// then pauses 100 ms before the new status goes out.
				if ((oldStatus == 1 || oldStatus == 2 || oldStatus == 3) && status == 6) {
					CAR_0453_RZC_VinFast5_Plus_23.this.sendDeviceName(4, CAR_0453_RZC_VinFast5_Plus_23.this.deviceName);
					ToolkitApp.threadSleep(100L);
				}

				CAR_0453_RZC_VinFast5_Plus_23.this.statusCode = status;
				statusChanged = true;
			}

			// A null number is stored as "" so the equals call on the next run cannot throw; in
			// that case, as with an unchanged number, a packet is sent only when the status
			// changed.
			if (!CAR_0453_RZC_VinFast5_Plus_23.this.deviceName.equals(DataBt.sPhoneNumber)) {
				// A new non-null number keeps update true, so the packet goes out even when the
				// status is unchanged.
				CAR_0453_RZC_VinFast5_Plus_23.this.deviceName = DataBt.sPhoneNumber;
				if (CAR_0453_RZC_VinFast5_Plus_23.this.deviceName == null) {
					CAR_0453_RZC_VinFast5_Plus_23.this.deviceName = "";
					update = statusChanged;
				}
			} else {
				update = statusChanged;
			}

			if (update) {
				CAR_0453_RZC_VinFast5_Plus_23.this.sendDeviceName(CAR_0453_RZC_VinFast5_Plus_23.this.statusCode, CAR_0453_RZC_VinFast5_Plus_23.this.deviceName);
			}
		}
	};
	/**
	 * Last status code sent, kept between runs so that repeated events with the same phone state
	 * send nothing new.
	 */
	public int statusCode;
	/**
	 * Holds the last DataBt.sPhoneNumber rather than a device name, and is never null after the
	 * constructor.
	 */
	public String deviceName;
	/**
	 * Runs on radio frequency and band changes and only forwards to sendCarStatus.
	 */
	public Runnable sendVersionTask = new Runnable() {
		@Override
		public void run() {
			CAR_0453_RZC_VinFast5_Plus_23.this.sendCarStatus();
		}
	};
	/**
	 * Runs every tick, but sends its fixed packet only when DataCanbus.sCanbusId_H is 242.
	 */
	public Runnable sendTimeTask = new Runnable() {
		@Override
		public void run() {
			if (DataCanbus.sCanbusId_H == 242) {
				int[] data = new int[]{227, -30, 1, 1};
				ToolkitDev.writeMcu(data);
			}
		}
	};
	public Runnable sendClockTask = new Runnable() {
		@Override
		public void run() {
			// The time zone is the device's current one, so hour and minute are local time.
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			// is12Hour is 1 when the system uses 12-hour format and 0 otherwise.
			byte is12Hour = (byte)(DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1);
			// Time.hour is 0 to 23 in both formats; only the flag bit tells the car which format
			// to show.
			int hour = t.hour;
			int minute = t.minute;
			// This car id gets no clock packet.
			if (DataCanbus.sCanbusId != 2949575) {
				// Bit 7 of the last byte is set in 12-hour mode: 128 for 12-hour, 0 for 24-hour.
				int[] cmd = new int[]{227, 157, 3, hour, minute, is12Hour << 7 & 128};
				ToolkitDev.writeMcu(cmd);
			}
		}
	};
	/**
	 * Burst counter for accSendTask; 5 means idle or about to start a burst.
	 */
	public int Countdown = 0;
	/**
	 * Runs on ACC-on events; it schedules accSendTask and arms the counter, so each ACC event
	 * restarts any burst already in progress.
	 */
	public Runnable accStartTask = new Runnable() {
		@Override
		public void run() {
			CanbusKeys.scheduleTask(CAR_0453_RZC_VinFast5_Plus_23.this.accSendTask);
			CAR_0453_RZC_VinFast5_Plus_23.this.Countdown = 5;
		}
	};
	public Runnable accSendTask = new Runnable() {
		@Override
		public void run() {
			// The counter is decremented before the test, so a count of 5 sends four ACC packets
			// (4, 3, 2, 1), then the task cancels itself and reloads 5.
			CAR_0453_RZC_VinFast5_Plus_23.this.Countdown--;
			if (CAR_0453_RZC_VinFast5_Plus_23.this.Countdown > 0) {
				// DataMain.sAccOn is read on every run, so a later packet in the burst reflects an
				// ACC change made during it.
				int[] cmd = new int[]{227, 129, 1, DataMain.sAccOn};
				ToolkitDev.writeMcu(cmd);
			} else {
				CanbusKeys.cancelTask(CAR_0453_RZC_VinFast5_Plus_23.this.accSendTask);
				CAR_0453_RZC_VinFast5_Plus_23.this.Countdown = 5;
			}
		}
	};

	public CAR_0453_RZC_VinFast5_Plus_23() {
		// -1 is no mapped status, so the first phone-state event always counts as a change.
		this.statusCode = -1;
		this.deviceName = "";
		this.prefs = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);
	}

	@Override
	public void onInit() {
		this.prefs.addTick();
		EventMain.NE_ACC_ON.addNotify(this.accStartTask, 1);
		HandlerCanbus.addSecondTick(this.sendTimeTask);
		this.settings.packageNames = new String[]{"com.valdetra.canbus"};
		this.settings.doorEnabled = 1;
		this.settings.airEnabled = 1;
		this.settings.radarEnabled = 0;
		this.settings.steerEnabled = 1;
		this.settings.tireEnabled = 0;
		this.settings.carInfoEnabled = 0;
		// Reset before the switch so that only car id 2949575 ends with 1.
		this.sosEnabled = 0;
		// Only this car id enables SOS and registers the navigation-sound listeners.
		switch (DataCanbus.sCanbusId) {
		case 2949575:
			this.sosEnabled = 1;
			EventMain.NE_APP_ID.addNotify(this.appIdWatcher, 1);
			EventSound.NE_NAVI_SOUND_ON.addNotify(this.naviSoundTask, 1);
			// Assigned inline so that onRelease can remove the very same listener object.
			EqChannels.spanQueue.addNotify(this.voiceAudioNotify = new INotify() {
				@Override
				public void onNotify(Object eventData) {
					// The new track value is recorded before the phone-state check, so a change
					// that arrives during phone states 3 to 5 is dropped rather than applied after
					// the call.
					if (CAR_0453_RZC_VinFast5_Plus_23.this.lastSoundValue != DataSound.sVoiceOn) {
						CAR_0453_RZC_VinFast5_Plus_23.this.lastSoundValue = DataSound.sVoiceOn;
						switch (DataBt.sPhoneState) {
							case 3:
							case 4:
							case 5:
								return;
						}

						if (DataMain.sAppId == 13) {
							switch (DataSound.sVoiceOn) {
								case 0:
										if (EqState.queueLength == 0) {
											CAR_0453_RZC_VinFast5_Plus_23.this.setSoundChange(false);
										}
										break;
								case 1:
										CAR_0453_RZC_VinFast5_Plus_23.this.setSoundChange(true);
							}
						} else if (CAR_0453_RZC_VinFast5_Plus_23.this.soundOn) {
							CAR_0453_RZC_VinFast5_Plus_23.this.setSoundChange(false);
						}
					}
				}
			});
		}

		// The clock tick and every listener below are registered for all car ids.
		HandlerCanbus.addSecondTick(this.sendClockTask);
		EventMain.NE_APP_ID.addNotify(this.sendModeTask, 1);
		EventMain.NE_ID3_TITLE.addNotify(this.sendModeTask, 1);
		EventMain.NE_ID3_ARTIST.addNotify(this.sendModeTask, 1);
		EventMain.NE_ID3_ALBUM.addNotify(this.sendModeTask, 1);
		// Frequency and band both trigger the same packet, which sendCarStatus sends only for band
		// values 65536 to 65538.
		EventRadio.NE_RADIO_FREQ.addNotify(this.sendVersionTask, 1);
		EventRadio.NE_RADIO_BAND.addNotify(this.sendVersionTask, 1);
		// Phone state and number share one task, which compares against the last values sent.
		BtNotifiers.phoneStateNotifier.addNotify(this.sendStatusTask, 1);
		BtNotifiers.numberNotifier.addNotify(this.sendStatusTask, 1);
		BtNotifiers.durationNotifier.addNotify(this.sendSpeedTask, 1);
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) {
		// what selects the packet, and each case reads a fixed number of ints, so the caller must
		// pass at least that many; case 4 and any unlisted value do nothing.
		switch (what) {
			case 0:
				// Forwarding cases put 227, a sub-command and then the payload count before the
				// ints, e.g. 2 for two ints and 6 for six.
				ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
				break;
			case 1:
				ToolkitDev.writeMcu(227, 131, 2, ints[0], ints[1]);
				break;
			case 2:
				ToolkitDev.writeMcu(227, 199, 6, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
				break;
			case 3:
				// Only the low byte of ints[0] selects the setting; values other than 253, 252,
				// 249 and 247 are ignored.
				if ((ints[0] & 255) == 253) {
					this.setSavedValue10(ints[1]);
				} else if ((ints[0] & 255) == 252) {
					this.setSavedValue11(ints[1]);
				} else if ((ints[0] & 255) == 249) {
					this.setSavedValue14(ints[1]);
				} else if ((ints[0] & 255) == 247) {
					this.setSavedValue15(ints[1]);
				}
				break;
			case 5:
				ToolkitDev.writeMcu(227, 228, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
				break;
			case 43:
				ToolkitDev.writeMcu(227, 229, 1, ints[0]);
				break;
			case 46:
				ToolkitDev.writeMcu(227, 227, 1, ints[0]);
				break;
			case 238:
				ToolkitDev.writeMcu(227, 134, 1, ints[0]);
				break;
			case 1040:
				ObjApp.getMsgView().log(LogType.CANBUS, "FinalCanbus.C_CMD_6606 --- " + Print.hex(ints, 0, ints.length));
				// Only sub-command 25 is forwarded; other sub-commands are just logged.
				if (ints[0] == 25) {
					ToolkitDev.writeMcu(227, 230, 2, ints[1], ints[2]);
				}
				break;
		}

	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
		// Every query returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback request, int code, int mask) {
		// Codes outside 0 to 127 get no initial value, which keeps the valueArray index in range.
		if (code >= 0 && code < 128) {
			// The new callback gets the current DataCanbus.DATA entry for its code straight away.
			ModuleCallbackList.update(request, code, DataCanbus.DATA[code]);
		}

	}

	@Override
	public void parseFrame(byte[] data, int offset, int len) {
		// Rejects null, a negative offset, an empty frame and a range past the array end before
		// any index is read.
		if (data == null || offset < 0 || len < 1 || offset + len > data.length) {
			return;
		}

		// The sub-command byte at offset+2 is read only when the frame has more than two bytes;
		// otherwise -1 is passed, which for command 125 falls to the 3-byte minimum and rejects
		// the frame.
		if (len < requiredFrameLength(data[offset], len > 2 ? data[offset + 2] & 255 : -1)) {
			return;
		}

		// data[offset] is a signed byte, and every case value is below 128, so the switch needs no
		// mask.
		switch (data[offset]) {
		case 29: {
			int left = data[offset + 2] & 255;
			int midLeft = data[offset + 3] & 255;
			int midRight = data[offset + 4] & 255;
			int right = data[offset + 5] & 255;
			// All four readings at zero power off even while reversing; a change powers on and
			// restarts the countdown at 4 only when backCarState is 0.
			if (left == 0 && midLeft == 0 && midRight == 0 && right == 0) {
				HandlerMain.radar(0);
			} else if ((CommandPackets.RadarFl != left || CommandPackets.RadarFml != midLeft
					|| CommandPackets.RadarFmr != midRight || CommandPackets.RadarFr != right)
					&& DataMain.sHostBackcar == 0) {
				HandlerMain.radar(1);
				CommandPackets.radarnum = 4;
				CanbusKeys.scheduleTask(CommandPackets.countdownTask);
			}

			// Stored only after the comparison above, so the next frame is compared with this one.
			CommandPackets.RadarFl = left;
			CommandPackets.RadarFml = midLeft;
			CommandPackets.RadarFmr = midRight;
			CommandPackets.RadarFr = right;
			// The displayed values pass through CommandPackets.encodeTempRange, while the change
			// check above compares the raw bytes.
			HandlerMain.radarFl(CommandPackets.encodeTempRange(data[offset + 2] & 255));
			HandlerMain.radarFml(CommandPackets.encodeTempRange(data[offset + 3] & 255));
			HandlerMain.radarFmr(CommandPackets.encodeTempRange(data[offset + 4] & 255));
			HandlerMain.radarFr(CommandPackets.encodeTempRange(data[offset + 5] & 255));
			break;
		}
		case 30:
			// Rear readings only update the displayed values; unlike command 29, they never switch
			// radar power or start the countdown.
			HandlerMain.radarRl(CommandPackets.encodeTempRange(data[offset + 2] & 255));
			HandlerMain.radarRml(CommandPackets.encodeTempRange(data[offset + 3] & 255));
			HandlerMain.radarRmr(CommandPackets.encodeTempRange(data[offset + 4] & 255));
			HandlerMain.radarRr(CommandPackets.encodeTempRange(data[offset + 5] & 255));
			break;
		case 32: {
			int value = data[offset + 2];
			int value2 = data[offset + 3];
			this.carType = value & 255;
			int i = 0;

			// When no row matches, i ends equal to pageMapping.length; case 1 below relies on that
			// to skip unknown codes.
			while(true) {
				if (i < this.pageMapping.length) {
					if (this.carType == this.pageMapping[i][0]) {
						// Code 0 never replaces the remembered row.
						if (this.carType != 0) {
							this.pageIndex = i;
						}
						break;
					}

					++i;
					continue;
				}
				break;
			}

			// E.g. a frame with code 9 and state 1 finds row 6 and sends key 18 with 0; a
			// following frame with code 0 and state 0 then sends key 18 with 1 and clears
			// pageIndex.
			switch (value2 & 255) {
			case 0:
				// State 0 in byte 3 sends key state 1 for the key remembered from an earlier
				// frame, then clears it with 255, so a repeated 0 frame sends nothing.
				if (this.pageIndex < this.pageMapping.length && this.pageIndex != 255) {
					CanbusKeys.setKeyState(this.pageMapping[this.pageIndex][1], 1);
				}

				this.pageIndex = 255;
				break;
			case 1:
				// State 1 in byte 3 sends key state 0 for the key matched in this frame.
				if (i < this.pageMapping.length) {
					CanbusKeys.setKeyState(this.pageMapping[i][1], 0);
				}
			}
			break;
		}
		case 36: {
			// value is a sign-extended byte, but each & 1 keeps only the selected bit, so no 255
			// mask is needed.
			int value = data[offset + 2];
			// doorSwap exchanges which of bits 7 and 6 feeds parameters 2 and 1.
			if (DataCanbus.sDriverOnRight == 0) {
				CanbusUtil.sendParam(2, value >> 7 & 1);
				CanbusUtil.sendParam(1, value >> 6 & 1);
			} else {
				CanbusUtil.sendParam(2, value >> 6 & 1);
				CanbusUtil.sendParam(1, value >> 7 & 1);
			}
			// Bits 5, 4 and 3 go to parameters 4, 3 and 5; bits 2 to 0 of byte 2 are not read.
			CanbusUtil.sendParam(4, value >> 5 & 1);
			CanbusUtil.sendParam(3, value >> 4 & 1);
			CanbusUtil.sendParam(5, value >> 3 & 1);
			break;
		}
		case 38:
			// Each byte is split into bit fields sent as separate parameters, e.g. byte 2 of 0x35
			// gives 3 for parameter 98 and 5 for 99; bytes 7, 8 and 9 go whole to 115, 116 and
			// 105.
			CanbusUtil.sendParam(98, data[offset + 2] >> 4 & 15);
			CanbusUtil.sendParam(99, data[offset + 2] >> 0 & 15);
			CanbusUtil.sendParam(100, data[offset + 3] >> 7 & 1);
			CanbusUtil.sendParam(101, data[offset + 3] >> 0 & 15);
			CanbusUtil.sendParam(102, data[offset + 4] >> 7 & 1);
			CanbusUtil.sendParam(103, data[offset + 4] >> 6 & 1);
			CanbusUtil.sendParam(104, data[offset + 4] >> 5 & 1);
			CanbusUtil.sendParam(106, data[offset + 5] >> 7 & 1);
			CanbusUtil.sendParam(107, data[offset + 5] >> 6 & 1);
			CanbusUtil.sendParam(108, data[offset + 5] >> 5 & 1);
			CanbusUtil.sendParam(109, data[offset + 5] >> 4 & 1);
			CanbusUtil.sendParam(110, data[offset + 5] >> 3 & 1);
			CanbusUtil.sendParam(111, data[offset + 5] >> 2 & 1);
			CanbusUtil.sendParam(112, data[offset + 6] >> 7 & 1);
			CanbusUtil.sendParam(113, data[offset + 6] >> 6 & 1);
			CanbusUtil.sendParam(114, data[offset + 6] >> 4 & 3);
			CanbusUtil.sendParam(121, data[offset + 6] >> 3 & 1);
			CanbusUtil.sendParam(122, data[offset + 6] >> 0 & 7);
			CanbusUtil.sendParam(115, data[offset + 7] & 255);
			CanbusUtil.sendParam(116, data[offset + 8] & 255);
			CanbusUtil.sendParam(105, data[offset + 9] >> 0 & 255);
			break;
		case 48:
			// Text runs from offset+2 to the end of the frame and is decoded with the platform
			// default charset; a 2-byte frame gives an empty name.
			CanbusUtil.setDisplayName(new String(data, offset + 2, len - 2));
			break;
		case 125:
			// The sub-command byte picks the action, and unlisted sub values do nothing;
			// requiredFrameLength has already checked the length for each of them.
			switch (data[offset + 2] & 255) {
			case 1:
				// The system property chooses updateLightTimers or applyLightStates for the same
				// bits 3 and 4 of byte 3; the whole byte also goes to the callbacks as item 11.
				if ((SystemProperties.getInt("persist.fyt.leftrightlighttype", 0)) == 0) {
					CommandPackets.updateLightTimers((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
				} else {
					CommandPackets.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
				}
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, data[offset + 3] & 255}, null, null);
				break;
			case 3: {
				// Little-endian value from bytes 3 (low) and 4 (high), then integer division by
				// 100, e.g. 0x10, 0x27 gives 10000, then 100.
				int value = data[offset + 4] << 8 & '\uff00' | data[offset + 3] & 255;
				int value2 = value / 100;
				CanbusUtil.sendParam(1031, value2);
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, value2}, null, null);
				break;
			}
			case 8:
				// Once a 125/8 frame arrives, sosFlagA is true, and from then on command 41 stops
				// updating the steering angle; nothing in this class sets it back to false.
				CanbusUtil.updateSteerAngle(data[offset + 3], data[offset + 4], true, 540);
				this.sosFlagA = true;
			}
			break;
		case 40: {
			int value = data[offset + 2];
			int value2 = data[offset + 3];
			CanbusUtil.sendParam(10, value >> 7 & 1);
			CanbusUtil.sendParam(11, value >> 6 & 1);
			CanbusUtil.sendParam(12, value >> 5 & 1);
			CanbusUtil.sendParam(49, value >> 4 & 1);
			CanbusUtil.sendParam(13, value >> 3 & 1);
			CanbusUtil.sendParam(14, value >> 2 & 1);
			CanbusUtil.sendParam(15, value >> 1 & 1);
			CanbusUtil.sendParam(18, value2 >> 7 & 1);
			CanbusUtil.sendParam(19, value2 >> 6 & 1);
			CanbusUtil.sendParam(20, value2 >> 5 & 1);
			// Low nibble of byte 3, from 0 to 15.
			CanbusUtil.sendParam(21, value2 & 15);
			// Sent before the temperatures, whose scaling below reads DataCanbus.DATA[37].
			CanbusUtil.sendParam(37, data[offset + 6] >> 0 & 1);
			int leftTemp = data[offset + 4] & 255;
			int rightTemp = data[offset + 5] & 255;
			// The property swaps which of bytes 4 and 5 is the left and which the right
			// temperature.
			boolean a = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
			if (a) {
				leftTemp = data[offset + 5] & 255;
				rightTemp = data[offset + 4] & 255;
			}

			switch (leftTemp) {
			case 0:
				CanbusUtil.sendParam(27, -2);
				break;
			case 255:
				CanbusUtil.sendParam(27, -3);
				break;
			default:
				// Raw 0 and 255 are reported as -2 and -3; other values are scaled by 10 when
				// valueArray[37] is 1, otherwise by 5, e.g. 44 gives 440 or 220.
				if (DataCanbus.DATA[37] == 1) {
					CanbusUtil.sendParam(27, leftTemp * 10);
				} else {
					CanbusUtil.sendParam(27, leftTemp * 5);
				}
			}

			// The right side follows the same rules as the left and is sent as parameter 28.
			switch (rightTemp) {
			case 0:
				CanbusUtil.sendParam(28, -2);
				break;
			case 255:
				CanbusUtil.sendParam(28, -3);
				break;
			default:
				if (DataCanbus.DATA[37] == 1) {
					CanbusUtil.sendParam(28, rightTemp * 10);
				} else {
					CanbusUtil.sendParam(28, rightTemp * 5);
				}
			}

			// Bits 7 and 6 of byte 6 go last, as parameters 65 and 16.
			CanbusUtil.sendParam(65, data[offset + 6] >> 7 & 1);
			CanbusUtil.sendParam(16, data[offset + 6] >> 6 & 1);
			break;
		}
		case 41:
			// When bit 3 of byte 3 is set, the upper four bits of the low nibble value are filled,
			// e.g. 0x0A becomes 0xFA; otherwise only the low nibble is passed.
			if (!this.sosFlagA && (data[offset + 3] & 8) != 0) {
				CanbusUtil.updateSteerAngle(data[offset + 2] & 255, data[offset + 3] & 15 | 240, false, 380);
			} else if (!this.sosFlagA) {
				CanbusUtil.updateSteerAngle(data[offset + 2] & 255, data[offset + 3] & 15, false, 380);
			}
			break;
		case 64: {
			// A byte shifted left sign-extends, so the 0xFF00 mask is needed. Big-endian value
			// from bytes 2 and 3, e.g. 0x01, 0x2C gives 300.
			int value = data[offset + 2] << 8 & '\uff00' | data[offset + 3] & 255;
			CanbusUtil.sendParam(117, value);
			CanbusUtil.sendParam(118, data[offset + 4] & 255);
			// lastVin starts at -1, so the first frame always counts as a change; the page opens
			// only on a change and only when it is not already on top.
			if (DataCanbus.sCanbusId != 2949575 && this.lastVin != ((data[offset + 5] >> 0) & 1)) {
				this.lastVin = (data[offset + 5] >> 0) & 1;
				if (!CanbusUtil.getTopActivityClassName().equals("com.valdetra.carinfo.rzc.sanlin.RZCVinFastPlusCarInfo")) {
					Intent intent = new Intent();
					intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.sanlin.RZCVinFastPlusCarInfo");
					intent.addCategory("android.intent.category.DEFAULT");
					// 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which startActivity needs when
					// it is called from an application context.
					intent.setFlags(268435456);
					App.getInstance().startActivity(intent);
				}
			}

			// Sent on every frame, whether or not the bit changed.
			CanbusUtil.sendParam(119, (data[offset + 5] >> 0) & 1);
			// Bytes 6 and 7 form a second big-endian value, masked in the same way, for parameter
			// 120.
			int value2 = (data[offset + 6] << 8 & '\uff00') | (data[offset + 7] & 255);
			CanbusUtil.sendParam(120, value2);
			break;
		}
		case 65: {
			int value = data[offset + 2] & 255;
			// Acts only when the value changes: 1 opens the SOS page; 0 sends key 6 with states 0
			// then 1, and only while that page is on top.
			if (this.lastSosValue != value) {
				if (value == 1) {
					if (!CanbusUtil.getTopActivityClassName().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
						// startSosPage checks the top activity again and catches launch
						// exceptions, so parseFrame continues if the launch fails.
						this.startSosPage();
					}
				} else if (value == 0 && CanbusUtil.getTopActivityClassName().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
					// Key 6 is sent with state 0 and then 1, the same pair that command 80 uses.
					CanbusKeys.setKeyState(6, 0);
					CanbusKeys.setKeyState(6, 1);
				}

				this.lastSosValue = value;
			}
			break;
		}
		case 80:
			// Commands 80 and 81 are handled only for car id 2949575.
			if (DataCanbus.sCanbusId != 2949575) {
				break;
			}

			// In byte 2, value 2 sends key 6 only while the car UI is on top, and 1 opens the car
			// UI only when it is not; other values do nothing.
			if (data[offset + 2] == 2) {
				if (JumpPage.isCarUiTop()) {
					CanbusKeys.setKeyState(6, 0);
					CanbusKeys.setKeyState(6, 1);
				}
			} else if (data[offset + 2] == 1 && !JumpPage.isCarUiTop()) {
				JumpPage.carUI();
			}
			break;
		case 81:
			if (DataCanbus.sCanbusId != 2949575) {
				break;
			}

			CanbusUtil.sendParam(127, data[offset + 2] & 255);
			break;
		case 82: {
			// Byte 2 goes both to parameter 1031 and to callback item 1, the same pair that
			// command 125 sub 3 fills from its scaled value.
			CanbusUtil.sendParam(1031, data[offset + 2] & 255);
			ModuleCallbackList[] callbacks = DataCanbus.MCLS;
			ModuleCallbackList.update(callbacks, 1049, new int[]{1, data[offset + 2] & 255}, null, null);
			ModuleCallbackList.update(callbacks, 1049, new int[]{5, data[offset + 3] & 255}, null, null);
			ModuleCallbackList.update(callbacks, 1049, new int[]{24, data[offset + 4] & 255}, null, null);
			ModuleCallbackList.update(callbacks, 1049, new int[]{3, data[offset + 5] & 255}, null, null);
			// 1 and 3 pass through; any other value is reported as 2.
			switch (data[offset + 6] & 255) {
			case 1:
				ModuleCallbackList.update(callbacks, 1049, new int[]{4, 1}, null, null);
				break;
			case 3:
				ModuleCallbackList.update(callbacks, 1049, new int[]{4, 3}, null, null);
				break;
			default:
				ModuleCallbackList.update(callbacks, 1049, new int[]{4, 2}, null, null);
				break;
			}
			ModuleCallbackList.update(callbacks, 1049, new int[]{28, data[offset + 7] & 255}, null, null);
			// 1 is reported as 1, 2 as 3, anything else as 0.
			switch (data[offset + 8] & 255) {
			case 1:
				ModuleCallbackList.update(callbacks, 1049, new int[]{26, 1}, null, null);
				break;
			case 2:
				ModuleCallbackList.update(callbacks, 1049, new int[]{26, 3}, null, null);
				break;
			default:
				ModuleCallbackList.update(callbacks, 1049, new int[]{26, 0}, null, null);
				break;
			}
			// The flag is inverted; values other than 0 and 1 send nothing.
			if (data[offset + 9] == 0) {
				ModuleCallbackList.update(callbacks, 1049, new int[]{10, 1}, null, null);
			} else if (data[offset + 9] == 1) {
				ModuleCallbackList.update(callbacks, 1049, new int[]{10, 0}, null, null);
			}
			break;
		}
		case 83:
			// 0 is reported as 2 and 1 as 1; other values send nothing.
			if (data[offset + 2] == 0) {
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{25, 2}, null, null);
			} else if (data[offset + 2] == 1) {
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{25, 1}, null, null);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Minimum total frame length per command, always one past the highest index that parseFrame
	 * reads for it, e.g. command 38 reads up to offset+9 so it needs 10. Keep this in step
	 * whenever a case reads a further byte.
	 */
	private static int requiredFrameLength(int cmd, int sub) {
		switch (cmd) {
		case 29:
		case 30:
			return 6;
		case 32:
		case 41:
			return 4;
		case 36:
		case 65:
		case 80:
		case 81:
		case 83:
			return 3;
		case 38:
		case 82:
			return 10;
		case 40:
			return 7;
		case 48:
			return 2;
		case 64:
			return 8;
		case 125:
			if (sub == 1) {
				return 4;
			}
			if (sub == 3 || sub == 8) {
				return 5;
			}
			return 3;
		default:
			// Unknown commands need only the command byte, since the default branch of parseFrame
			// reads nothing further.
			return 1;
		}
	}

	@Override
	public void onRelease() {
		this.prefs.removeTick();
		HandlerCanbus.removeSecondTick(this.sendTimeTask);
		EventMain.NE_ACC_ON.removeNotify(this.accStartTask);
		// Stops an ACC burst in progress; Countdown keeps its value until the next accStartTask
		// sets it to 5.
		CanbusKeys.cancelTask(this.accSendTask);
		HandlerCanbus.removeSecondTick(this.sendClockTask);
		EventMain.NE_APP_ID.removeNotify(this.sendModeTask);
		EventMain.NE_ID3_TITLE.removeNotify(this.sendModeTask);
		EventMain.NE_ID3_ARTIST.removeNotify(this.sendModeTask);
		EventMain.NE_ID3_ALBUM.removeNotify(this.sendModeTask);
		EventRadio.NE_RADIO_FREQ.removeNotify(this.sendVersionTask);
		EventRadio.NE_RADIO_BAND.removeNotify(this.sendVersionTask);
		BtNotifiers.phoneStateNotifier.removeNotify(this.sendStatusTask);
		BtNotifiers.numberNotifier.removeNotify(this.sendStatusTask);
		BtNotifiers.durationNotifier.removeNotify(this.sendSpeedTask);
		EventSound.NE_NAVI_SOUND_ON.removeNotify(this.naviSoundTask);
		EventMain.NE_APP_ID.removeNotify(this.appIdWatcher);
		EqChannels.spanQueue.removeNotify(this.voiceAudioNotify);
	}

	/**
	 * Fixed 37-value packet: five header values, then at most 32 content bytes in the platform
	 * default charset, zero-padded; longer text is cut at 32 bytes. A null text is replaced before
	 * encoding.
	 */
	public final void sendTextPacket(byte eventCode, byte command, String content) {
		if (content == null) {
			content = "Unkown";
		}

		int[] sendData = new int[37];

		for(int i = 0; i < 37; ++i) {
			sendData[i] = 0;
		}

		byte[] contentBytes = content.getBytes();
		sendData[0] = 227;
		sendData[1] = 153;
		sendData[2] = 34;
		sendData[3] = eventCode;
		sendData[4] = command;
		int writeLength = contentBytes.length <= 32 ? contentBytes.length : 32;

		for(int i = 0; i < writeLength; ++i) {
			// Bytes are copied signed, so a byte above 127 is stored as a negative int.
			sendData[i + 5] = contentBytes[i];
		}

		ToolkitDev.writeMcu(sendData);
	}

	/**
	 * Fixed 28-value packet: four header values, then at most 24 name values, zero-padded.
	 */
	public final void sendDeviceName(int status, String deviceName) {
		if (deviceName == null) {
			deviceName = "";
		}

		int[] sendData = new int[28];

		for(int i = 0; i < 28; ++i) {
			sendData[i] = 0;
		}

		byte[] nameBytes = deviceName.getBytes();
		sendData[0] = 227;
		sendData[1] = 155;
		sendData[2] = 25;
		sendData[3] = status;
		// The count is taken in chars of deviceName, which equals the byte count for ASCII text;
		// e.g. an 11-digit number fills values 4 to 14.
		int writeLength = deviceName.length() <= 24 ? deviceName.length() : 24;

		for(int j = 0; j < writeLength; ++j) {
			sendData[j + 4] = nameBytes[j];
		}

		ToolkitDev.writeMcu(sendData);
	}

	/**
	 * Sends the radio frequency under the same 227, 153, 34 header that sendTextPacket uses, with
	 * event code 1 and command 1.
	 */
	public final void sendCarStatus() {
		int timeType = DataRadio.sBand;
		// Sends only when timeMode is 65536, 65537 or 65538; timeValue goes out as two big-endian
		// bytes, e.g. 300 gives 1, 44.
		if (0 == timeType - 65536 || 1 == timeType - 65536 || 2 == timeType - 65536) {
			int[] sendData = new int[37];

			for(int i = 0; i < 37; ++i) {
				sendData[i] = 0;
			}

			sendData[0] = 227;
			sendData[1] = 153;
			sendData[2] = 34;
			sendData[3] = 1;
			sendData[4] = 1;
			// timeType is reused here to hold DataRadio.sFreq.
			timeType = DataRadio.sFreq;
			sendData[5] = timeType >> 8 & 255;
			sendData[6] = timeType & 255;
			ToolkitDev.writeMcu(sendData);
		}
	}

	public final void setSoundChange(boolean on) {
		// Ignored while ACC is off; soundOn keeps its old value, so the same request made later
		// still takes effect.
		if (DataMain.sAccOn == 0) {
			return;
		}
		ObjApp.getMsgView().log(LogType.CANBUS, "SoundChangeTo 1111111=== " + this.soundOn);
		// The IO line switched depends on ro.fyt.platform; only a change of state reaches the
		// hardware.
		if (this.soundOn != on) {
			this.soundOn = on;
			ObjApp.getMsgView().log(LogType.CANBUS, "SoundChangeTo 222222=== " + this.soundOn);
			// The platform property is read on every change, not cached.
			String type = SystemProperties.get("ro.fyt.platform", "");
			if ("6521".equals(type)) {
				if (on) {
					ToolsJni.cmd_31_fan_en(1);
				} else {
					ToolsJni.cmd_31_fan_en(0);
				}
			} else if ("6316".equals(type) || "6312".equals(type)) {
				if (on) {
					ToolsJni.cmd_251_Normal_Io_Set(13, 1);
				} else {
					ToolsJni.cmd_251_Normal_Io_Set(13, 0);
				}
			} else if ("6315".equals(type) || "6318".equals(type)) {
				if (on) {
					ToolsJni.cmd_251_Normal_Io_Set(14, 1);
				} else {
					ToolsJni.cmd_251_Normal_Io_Set(14, 0);
				}
			} else if (on) {
				ToolsJni.cmd_251_Normal_Io_Set(5, 1);
			} else {
				ToolsJni.cmd_251_Normal_Io_Set(5, 0);
			}

		}
	}

	public final void startSosPage() {
		try {
			if (!CanbusUtil.getTopActivityClassName().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
				Intent intent = new Intent();
				intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xp.xiandai.XiandaiSosPage");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.setFlags(268435456);
				App.getInstance().startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The value always goes to parameter 123 and the static field; the preference is written only
	 * when it differs from the stored one, which defaults to 20.
	 */
	public final void setSavedValue10(int value1) {
		CanbusUtil.sendParam(123, value1);
		savedValue10 = value1;
		if (this.prefs.get(10, 20) != savedValue10) {
			this.prefs.putDelay(10, savedValue10);
		}

	}

	/**
	 * Same pattern as setSavedValue10, for parameter 124, key 11 and default 36.
	 */
	public final void setSavedValue11(int value2) {
		CanbusUtil.sendParam(124, value2);
		savedValue11 = value2;
		if (this.prefs.get(11, 36) != savedValue11) {
			this.prefs.putDelay(11, savedValue11);
		}

	}

	/**
	 * Same pattern, for parameter 126, key 14 and default 0.
	 */
	public final void setSavedValue14(int value5) {
		CanbusUtil.sendParam(126, value5);
		savedValue14 = value5;
		if (this.prefs.get(14, 0) != savedValue14) {
			this.prefs.putDelay(14, savedValue14);
		}

	}

	/**
	 * Key 15 goes to parameter 125 while key 14 uses 126, so the parameter order does not follow
	 * the key order.
	 */
	public final void setSavedValue15(int value6) {
		CanbusUtil.sendParam(125, value6);
		savedValue15 = value6;
		if (this.prefs.get(15, 0) != savedValue15) {
			this.prefs.putDelay(15, savedValue15);
		}

	}
}
