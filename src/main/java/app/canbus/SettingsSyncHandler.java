/*
 * Keeps the car's bus in step with the head unit and decodes the car's frames. onInit attaches
 * tasks to notifiers and the queue: clock time, media text, source and playback status, a limit
 * value from the EQ state, and phone mode and number. Each task builds an int array and hands it
 * to CanSender. parseFrame maps incoming frames, by their first byte, to steering angle, display
 * name, parameters, key presses and light states. Several tasks keep the last sent values in
 * fields and send only on change, so those fields carry state between runs.
 */
package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.audio.CarSettingsBus;
import app.bt.AppState;
import app.canbus2.ControlHub;
import app.dvd.AlarmState;
import app.ipc.CanbusMessages;
import app.radio.AudioSettings;
import app.settings.AppContext2;
import app.util.AudioControl;
import protocol.CanSender;

public class SettingsSyncHandler extends BaseModule {

   public int sourceCode = 0;
   /**
    * Map row of the last pressed steering key, or 255 after its release was sent; frame 0x20
    * writes and reads it.
    */
   public int lastIndex;
   // key code reported by the car -> key id
   public int[][] codeToIdMap = {
         {0x01, 7}, {0x02, 8}, {0x03, 4}, {0x04, 3},
         {0x07, 2}, {0x08, 13}, {0x09, 18}, {0x0A, 26},
         {0x0B, 6}, {0x0C, 29}
   };

   public int settingCode = 0;
   /**
    * Rows for frame 0x50 keys, scanned in order like codeToIdMap; code 0x2C is row 17 and yields
    * key id 16.
    */
   public int[][] settingToIdMap = {
         {0x01, 0}, {0x03, 9}, {0x04, 2}, {0x05, 21},
         {0x06, 3}, {0x07, 4}, {0x08, 55}, {0x09, 12},
         {0x0A, 1}, {0x0B, 38}, {0x0C, 6}, {0x0D, 18},
         {0x0E, 13}, {0x10, 7}, {0x11, 8}, {0x12, 31},
         {0x13, 30}, {0x2C, 16}
   };

   public int lastSettingIndex;
   /**
    * Starts at -1, a value modeUpdate never computes, so its first run always counts as a change
    * and sends.
    */
   public int mode = -1;
   public boolean nightMode = false;
   public String currentName = "";
   public Runnable modeUpdate = new Runnable() {
   @Override
   public void run() {
      int state = AppState.BtState.phoneState;
      // isNight covers phone states 3, 4 and 5, the same states that yield mode 1; states 1, 2 and
      // 6 yield mode 2, and any other state yields 0.
      boolean isNight = state == 5 || state == 3 || state == 4;
      int newMode = 0;
      switch (state) {
         case 1:
         case 2:
         case 6:
            newMode = 2;
            break;
         case 3:
         case 4:
         case 5:
            newMode = 1;
            break;
      }
      boolean modeChanged = false;
      if (SettingsSyncHandler.this.mode != newMode) {
         SettingsSyncHandler.this.mode = newMode;
         modeChanged = true;
      }
      // equals(null) is false, so a null number is stored as "" on every run without flagging a
      // change, while any new non-null number flags one.
      if (!SettingsSyncHandler.this.currentName.equals(AppState.BtState.phoneNumber)) {
         SettingsSyncHandler.this.currentName = AppState.BtState.phoneNumber;
         if (SettingsSyncHandler.this.currentName == null) {
            SettingsSyncHandler.this.currentName = "";
         } else {
            modeChanged = true;
         }
      }
      if (modeChanged) {
         SettingsSyncHandler.this.sendNameMessage(SettingsSyncHandler.this.mode, SettingsSyncHandler.this.currentName);
         // After a send, a change in isNight resets mode to 0, so the next run that computes 1 or
         // 2 sends again. Example: phone state 4 on the first run sends mode 1, then nightMode
         // turns true and mode becomes 0.
         if (SettingsSyncHandler.this.nightMode != isNight) {
            SettingsSyncHandler.this.nightMode = isNight;
            SettingsSyncHandler.this.mode = 0;
         }
      }
   }
};
   /**
    * Last sent hour, minute and 24-hour flag; -1 forces the first clockSync run to send.
    */
   public int lastHour = -1;
   public int lastMinute = -1;
   public int last24HourFormat = -1;
	public Runnable clockSync = new Runnable() {
		@Override
		public void run() {
			Time ti = new Time(Time.getCurrentTimezone());
			ti.setToNow();
			int j = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
			if (SettingsSyncHandler.this.lastHour != ti.hour || SettingsSyncHandler.this.lastMinute != ti.minute || SettingsSyncHandler.this.last24HourFormat != j) {
				// 227 is 0xE3 and -56 is 0xC8 as a signed byte; the data bytes are minute, hour,
				// and 1 for 24-hour format or else 0.
				CanSender.SerialDeviceSetup.sendMcuData(227, -56, 3, ti.minute, ti.hour, j);
				SettingsSyncHandler.this.lastHour = ti.hour;
				SettingsSyncHandler.this.lastMinute = ti.minute;
				SettingsSyncHandler.this.last24HourFormat = j;
			}
		}
	};
   
public Runnable nameSync = new Runnable() {
@Override
public void run() {
   // 112 is 0x70, the same media name type textSync uses; lastName is not updated here.
   SettingsSyncHandler.this.sendText((byte)112, AppContext2.DataState.mediaName);
}
};
public int tick = 0;
public String lastName = "";
public String lastTitle = "";
// resends changed media texts on every second tick
public Runnable textSync = new Runnable() {
   @Override
   public void run() {
      SettingsSyncHandler.this.tick++;
      // tick runs 1, 2, 3 and then resets to 0, so odd values come on two runs of every three
      // (runs 1, 3, 4, 6 and so on). Texts are sent only for sources 3, 8 and 9.
      if (SettingsSyncHandler.this.tick % 2 == 1 && (AppContext2.DataState.currentSource == 9 || AppContext2.DataState.currentSource == 8 || AppContext2.DataState.currentSource == 3)) {
         // A null name or title is skipped and keeps its last value, so only a changed non-null
         // text is sent again.
         if (AppContext2.DataState.mediaName != null && !SettingsSyncHandler.this.lastName.equals(AppContext2.DataState.mediaName)) {
            SettingsSyncHandler.this.sendText((byte)0x70, 
                    AppContext2.DataState.mediaName);
            SettingsSyncHandler.this.lastName = AppContext2.DataState.mediaName;
         }
         if (AppContext2.DataState.mediaTitle != null && !SettingsSyncHandler.this.lastTitle.equals(AppContext2.DataState.mediaTitle)) {
            SettingsSyncHandler.this.sendText((byte)0x71, AppContext2.DataState.mediaTitle);
            SettingsSyncHandler.this.lastTitle = AppContext2.DataState.mediaTitle;
         }
      }
      if (SettingsSyncHandler.this.tick > 2) {
         SettingsSyncHandler.this.tick = 0;
      }
   }
};
public Runnable clockSettingsSync = new Runnable() {
   @Override
   public void run() {
      SettingsSyncHandler.this.sendClockSettings();
   }
};
public Runnable limitSync = new Runnable() {
   @Override
   public void run() {
      SettingsSyncHandler.this.sendLimitSettings();
   }
};
   public int countdown = 0;

   public Runnable startTask = new Runnable() {
      @Override
      public void run() {
         ControlHub.CanbusKeys.startRepeating(countdownTask);
         countdown = 5;
      }
   };
   // repeats the state report a few times, then stops itself
   public Runnable countdownTask = new Runnable() {
      @Override
      public void run() {
         countdown = countdown - 1;
         // Started at 5, this sends on 4, 3, 2 and 1, then stops on 0 and resets countdown for the
         // next ACC change.
         if (countdown > 0) {
            CanSender.SerialDeviceSetup.sendMcuData(0xE3, 0x81, 1, AppContext2.DataState.accOn);
            if (AppContext2.DataState.accOn == 1) {
               CanSender.SerialDeviceSetup.sendMcuData(0xE3, 0x90, 2, 0x17, 0);
            }
         } else {
            ControlHub.CanbusKeys.stopRepeating(countdownTask);
            countdown = 5;
         }
      }
   };

   @Override
   public void onInit() {
      AppContext2.ChannelTable.accNotifier.addNotify(startTask, 1);
      // clockSettingsSync runs from the queue and also whenever the radio frequency, band or
      // current source changes; limitSync runs on EQ value and loop changes.
      CanbusUtil.addToQueueJ(clockSettingsSync);
      CarSettingsBus.EqEvents.valueNotifier.addNotify(limitSync, 1);
		CarSettingsBus.EqEvents.loopNotifier.addNotify(limitSync, 1);
      AudioSettings.EventBus.frequencyNotifier.addNotify(clockSettingsSync, 1);
    AudioSettings.EventBus.bandNotifier.addNotify(clockSettingsSync, 1);

		AppContext2.ChannelTable.sourceNotifier.addNotify(clockSettingsSync, 1);
      CanbusUtil.addToQueueJ(textSync);
      CanbusUtil.addToQueueJ(clockSync);
      AppContext2.ChannelTable.mediaNameNotifier.addNotify(nameSync, 1);
      AppState.BtNotifiers.numberNotifier.addNotify(modeUpdate, 1);
      AppState.BtNotifiers.phoneStateNotifier.addNotify(modeUpdate, 1);
      ModuleConfig config = this.settings;
      config.packageNames = new String[]{"com.valdetra.canbus"};
      config.enabled = 1;
      config.mediaInfo = 1;
      config.keyMode = 0;
      config.radarMode = 0;
   }

   @Override
   public void sendValues(int index, int[] ints, float[] floats, String[] strings) {
      // Index 0 sends command 0x84 and index 1 command 0x90, each with ints[0] and ints[1], so
      // ints needs two entries; other indexes do nothing.
      switch (index) {
         case 0:
            CanSender.SerialDeviceSetup.sendMcuData(0xE3, 0x84, 2, ints[0], ints[1]);
            break;
         case 1:
            CanSender.SerialDeviceSetup.sendMcuData(0xE3, 0x90, 2, ints[0], ints[1]);
            break;
      }
   }

   @Override
   public void parseFrame(byte[] buffer, int offset, int len) {
      // The payload starts at offset + 2, and fixed positions are read without consulting len, so
      // each frame type needs a full frame from the caller.
      byte frameType = buffer[offset];
      switch (frameType) {
         case 0x31:
            byte bo0 = buffer[offset + 2];
            byte bo1 = buffer[offset + 3];
            CanbusUtil.sendSteerAngleDelta(bo1, bo0, 0x1e00, true, 0x1300);
            break;
         case 0x30:
            // The name is the rest of the frame, which takes len as counted from offset; bytes are
            // decoded with the platform default charset.
            CanbusUtil.setDisplayName(new String(buffer, offset + 2, len - 2));
            break;
         case 0x17:
            // Fourteen consecutive payload bytes become params 7 to 20, one unsigned byte each.
            CanbusUtil.sendParam(7, buffer[offset + 2] & 0xFF);
            CanbusUtil.sendParam(8, buffer[offset + 3] & 0xFF);
            CanbusUtil.sendParam(9, buffer[offset + 4] & 0xFF);
            CanbusUtil.sendParam(10, buffer[offset + 5] & 0xFF);
            CanbusUtil.sendParam(11, buffer[offset + 6] & 0xFF);
            CanbusUtil.sendParam(12, buffer[offset + 7] & 0xFF);
            CanbusUtil.sendParam(13, buffer[offset + 8] & 0xFF);
            CanbusUtil.sendParam(14, buffer[offset + 9] & 0xFF);
            CanbusUtil.sendParam(15, buffer[offset + 10] & 0xFF);
            CanbusUtil.sendParam(16, buffer[offset + 11] & 0xFF);
            CanbusUtil.sendParam(17, buffer[offset + 12] & 0xFF);
            CanbusUtil.sendParam(18, buffer[offset + 13] & 0xFF);
            CanbusUtil.sendParam(19, buffer[offset + 14] & 0xFF);
            CanbusUtil.sendParam(20, buffer[offset + 15] & 0xFF);
            break;
      case 0x20: {
         byte code = buffer[offset + 2];
         byte state = buffer[offset + 3];
         sourceCode = code & 0xff;
         int index = 0;
         // index ends as the matching row, or codeToIdMap.length for an unknown code. A press
         // sends state 0 for that row. A release sends state 1 for the row saved in lastIndex,
         // then parks lastIndex at 255.
         while (true) {
            int[][] scanMap;
            scanMap = this.codeToIdMap;
            if (index >= scanMap.length) {
               break;
            }
            if (this.sourceCode == scanMap[index][0]) {
               if (sourceCode != 0) {
                  this.lastIndex = index;
               }
               break;
            } else {
               ++index;
            }
         }
         int action = state & 0xFF;
         if (action == 1) {
            if (index < this.codeToIdMap.length) {
               ControlHub.CanbusKeys.sendKey(this.codeToIdMap[index][1], 0);
            }
            return;
         }
         if (action == 0) {
            int idx = this.lastIndex;
            if (idx < this.codeToIdMap.length && idx != 255) {
               ControlHub.CanbusKeys.sendKey(this.codeToIdMap[idx][1], 1);
            }
            this.lastIndex = 255;
         }
         return;
      }
      case 0x50: {
         byte code = buffer[offset + 2];
         byte state = buffer[offset + 3];
         settingCode = code & 0xff;
         int index = 0;
         // Same press and release scheme as frame 0x20, over settingToIdMap and lastSettingIndex;
         // code 0x2C pressed then released sends key 16 with 0 and then with 1.
         while (true) {
            int[][] scanMap;
            scanMap = this.settingToIdMap;
            if (index >= scanMap.length) {
               break;
            }
            if (this.settingCode == scanMap[index][0]) {
               if (settingCode != 0) {
                  this.lastSettingIndex = index;
               }
               break;
            } else {
               ++index;
            }
         }
         int action = state & 0xFF;
         if (action == 1) {
            if (index < this.settingToIdMap.length) {
               ControlHub.CanbusKeys.sendKey(this.settingToIdMap[index][1], 0);
            }
            return;
         }
         if (action == 0) {
            int idx = this.lastSettingIndex;
            if (idx < this.settingToIdMap.length && idx != 255) {
               ControlHub.CanbusKeys.sendKey(this.settingToIdMap[idx][1], 1);
            }
            this.lastSettingIndex = 255;
         }
         return;
      }
      case 0x7D: {
         int cmd = buffer[offset + 2] & 0xFF;
         boolean lightOn = cmd == 1;
         if (lightOn) {
            // Only bits 3 and 4 become the light states; the whole unsigned byte also goes out
            // under 1049 with tag 11.
            byte bVal = buffer[offset + 3];
            int nav = bVal >> 3;
            int dim = bVal >> 4;
            ControlHub.CommandPackets.applyLightStates(nav & 0x1, dim & 0x1, 0 & 0x1);
            AudioControl.ModuleCallbackList.dispatchAll(CarConfig.callbackList, 1049,
                    new int[]{11, bVal & 0xFF}, null, null);
         }
         return;
      }
   }
   // Types that break out of the first switch, or that it has no case for, reach this one, so 0x24
   // is decoded only here.
   switch (frameType)
      {
         // doorSwap chooses whether bit 6 or bit 7 feeds param 1; bits 5, 4, 3 and 2 always go to
         // params 4, 3, 5 and 0.
         case 0x24:
            byte bo6 = buffer[offset + 2];
            if (CarConfig.doorSwap == 0)
            {
               CanbusUtil.sendParam(1, bo6 >> 6 & 0x1);
               CanbusUtil.sendParam(2, bo6 >> 7 & 0x1);
            }
            else
            {
               CanbusUtil.sendParam(1, bo6 >> 7 & 0x1);
               CanbusUtil.sendParam(2, bo6 >> 6 & 0x1);
            }
            CanbusUtil.sendParam(4, bo6 >> 5 & 0x1);
            CanbusUtil.sendParam(3, bo6 >> 4 & 0x1);
            CanbusUtil.sendParam(5, bo6 >> 3 & 0x1);
            CanbusUtil.sendParam(0, bo6 >> 2 & 0x1);
            break;
      }
   }

   @Override
   public void onRelease() {
      AppContext2.ChannelTable.accNotifier.removeNotify(startTask);
      ControlHub.CanbusKeys.stopRepeating(countdownTask);
      CanbusUtil.removeFromQueueJ(clockSettingsSync);
      CarSettingsBus.EqEvents.valueNotifier.removeNotify(limitSync);
		CarSettingsBus.EqEvents.loopNotifier.removeNotify(limitSync);
      AudioSettings.EventBus.frequencyNotifier.removeNotify(clockSettingsSync);
    AudioSettings.EventBus.bandNotifier.removeNotify(clockSettingsSync);

		AppContext2.ChannelTable.sourceNotifier.removeNotify(clockSettingsSync);
      CanbusUtil.removeFromQueueJ(textSync);
      CanbusUtil.removeFromQueueJ(clockSync);
      AppContext2.ChannelTable.mediaNameNotifier.removeNotify(nameSync);
      AppState.BtNotifiers.numberNotifier.removeNotify(modeUpdate);
      AppState.BtNotifiers.phoneStateNotifier.removeNotify(modeUpdate);
   }

   /**
    * Builds a 0xC0 frame in which list[1] = 8 counts the bytes at indexes 2 to 9. Those bytes hold
    * the source type and then a source-specific status block. Sources not handled below leave
    * bytes 4 to 9 at 0, and the whole list is sent after an 0xE3 prefix.
    */
   public final void sendClockSettings() {
		int[] list = new int[10];
		list[0] = 0xc0;
		list[1] = 8;
		fillSourceType(list);
		int val;
		int val1;
		int source = AppContext2.DataState.currentSource;
      if (source == 1) {
         val = AudioSettings.TimeState.frequency;
         val1 = (AudioSettings.TimeState.presetIndex & 0xFF);
         int type = AudioSettings.TimeState.band;

         // Band codes 0x10000, 0x10001, 0x10002, 0 and 1 map to 1, 2, 0, 17 and 18; any other band
         // leaves byte 4 at 0.
         if (type == 0x10000) {
            list[4] = 1;
         } else {
            if (type == 0x10001) {
               list[4] = 2;
            } else if (type == 0x10002) {
               list[4] = 0;
            } else if (type == 0) {
               list[4] = 17;
            } else if (type == 1) {
               list[4] = 18;
            }
         }

         list[5] = val & 0xFF;
         list[6] = val >> 8 & 0xFF;
         // The frequency goes low byte first. The preset folds into 1 to 6, with nonzero multiples
         // of 6 kept as 6: preset 7 sends 1, 12 sends 6 and 0 sends 0.
         int rem = val1 % 6;

         if (rem == 0 && val1 != 0) {
            list[7] = 6;
         } else {
            list[7] = rem;
         }

         list[8] = 0;
         list[9] = 0;
      } else if (source == 3 || source == 8 || source == 9) {
         val = AppContext2.DataState.mediaTrack;
         list[4] = val & 0xFF;
         list[5] = val >> 8 & 0xFF;
         val = AppContext2.DataState.mediaTrackTotal;
         list[6] = val & 0xFF;
         list[7] = val >> 8 & 0xFF;
         val = AppContext2.DataState.mediaPlaySeconds;
         // Play time splits into minutes and seconds: 125 seconds sends 2 and 5.
         list[8] = val / 60;
         list[9] = val % 60;
      } else if (source == 4) {
			if(AlarmState.TimeState.mediaType == 1) {
				list[4] = 0;
				list[5] = AlarmState.TimeState.trackNumber & 0xFF;
				list[6] = AlarmState.TimeState.chapterNumber & 0xFF;
				val = AlarmState.TimeState.playSeconds;
				// For media type 1, time splits into hours, minutes and seconds, so 3725 seconds
				// sends 1, 2 and 5. Other types send chapter and track as two-byte values, low
				// byte first.
				list[7] = val / 3600;
				list[8] = ((val % 3600) / 60);
				list[9] = (val % 60);
			} else {
				val = AlarmState.TimeState.chapterNumber;
				list[4] = val & 0xFF;
				list[5] = val >> 8 & 0xFF;
				val = AlarmState.TimeState.trackNumber;
				list[6] = val & 0xFF;
				list[7] = val >> 8 & 0xFF;
				val = AlarmState.TimeState.playSeconds;
				list[8] = val / 60;
				list[9] = val % 60;
			}
		}

		int[] s = new int[11];
		s[0] = 0xe3;
		for (int a = 0; a < list.length; ++a) {
			s[a + 1] = list[a];
		}

		CanSender.SerialDeviceSetup.sendMcuData(s);
	}

	// writes the source type bytes (indexes 2 and 3) for the current source
	public final void fillSourceType(int[] list) {
		// A null or short array is left untouched; a new array stays zero wherever a case writes
		// nothing, as with source 4 and an unknown media type.
		if (list != null && list.length >= 3) {
			switch (AppContext2.DataState.currentSource) {
				case 1:
					list[2] = 1;
					list[3] = 1;
					break;
				case 2:
					list[2] = 11;
					list[3] = 0;
					break;
				case 3:
					list[2] = 11;
					list[3] = 16;
					break;
				case 4:
					if (AlarmState.TimeState.mediaType == 1) {
						list[2] = 2;
						list[3] = 16;
					} else if (AlarmState.TimeState.mediaType == 2) {
						list[2] = 9;
						list[3] = 16;
					} else if (AlarmState.TimeState.mediaType == 3) {
						list[2] = 9;
						list[3] = 16;
					}
					break;
				case 5:
					list[2] = 7;
					list[3] = 48;
					break;
				case 6:
					list[2] = 3;
					list[3] = 48;
					break;
				case 7:
					list[2] = 6;
					list[3] = 18;
					break;
				case 8:
				case 9:
				case 10:
					list[2] = 8;
					list[3] = 255;
					break;
				default:
					// Unlisted sources send 0, 0 when ACC is off and the same pair as source 5
					// when it is on; other accOn values write nothing.
					if (AppContext2.DataState.accOn == 0) {
						list[2] = 0;
						list[3] = 0;
					} else if (AppContext2.DataState.accOn == 1) {
						list[2] = 7;
						list[3] = 48;
					}
					break;
			}
		}
	}

	public final void sendLimitSettings() {
		int[] list = new int[3];
		list[0] = 0xc4;
		list[1] = 1;
		list[2] = CarSettingsBus.EqState.filteredValue;
		// The cap is checked last, so loopIndex 1 with filteredValue 40 sends 36, not 128.
		// Otherwise values up to 36, negatives included, pass through unchanged unless they are 0.
		if (CarSettingsBus.EqState.loopIndex == 1 || CarSettingsBus.EqState.filteredValue == 0) {
			list[2] = 128;
		}
		if (CarSettingsBus.EqState.filteredValue > 36) {
			list[2] = 36;
		}
		int[] s = new int[4];
		s[0] = 0xe3;
		for (int a = 0; a < list.length; ++a) {
			s[a + 1] = list[a];
		}

		CanSender.SerialDeviceSetup.sendMcuData(s);
	}

	@Override
	public CanbusMessages.ModuleData queryState(int index, int[] ints, float[] floats, String[] strings) {
		return null;
	}

   @Override
   public void registerCallbackWithMask(CanbusMessages.Request request, int id, int mask) {
      // Ids 0 to 20 are answered with their stored value; any other id gets no reply.
      if (id < 0 || id >= 21) {
         return;
      }
      AudioControl.ModuleCallbackList.sendInts(request, id, CarConfig.paramValues[id]);
   }

	/**
	 * The text is capped at 127 characters, so 254 text bytes plus the flag byte give a length of
	 * 255. Each char position is read with codePointAt and split low byte first, so 'A' becomes
	 * 0x41 then 0x00.
	 */
	public final void sendText(byte type, String name) {
		if (name == null) {
			return;
		}
		// the one-byte length field covers the flag byte plus the text bytes
		int length = Math.min(name.length(), (0xFF - 1) / 2);
		// two bytes per character, low byte first
		byte[] textBytes = new byte[length * 2];

		for (int a = 0; a < length; ++a) {
			int codePoint = name.codePointAt(a);
			textBytes[(a * 2) + 1] = (byte) (codePoint >> 8 & 0xFF);
			textBytes[(a * 2)] = (byte) (codePoint & 0xff);
		}

		// The mask never changes the length, which is at most 254. packet[0] = -29 is 0xE3 as a
		// signed byte, and the length and text bytes are also stored as signed bytes, so values
		// above 127 appear negative.
		int[] packet = new int[4 + (textBytes.length & 0xFF)];
		packet[0] = -29;
		packet[1] = type;
		packet[2] = (byte) (1 + textBytes.length);
		packet[3] = 0x11;
		for (int a = 0; a < textBytes.length; ++a) {
			packet[a + 4] = textBytes[a];
		}

		CanSender.SerialDeviceSetup.sendMcuData(packet);
	}

	/**
	 * Sends a 0xC5 frame (-59 as a signed byte) with the mode, a 1 and one slot per char. Only
	 * mode 1 fills the slots, each with its char's low byte; other modes send zeros there while
	 * the length byte still counts them.
	 */
	public final void sendNameMessage(int mode, String name) {
		if (name == null) {
			return;
		}

		char[] chars = name.toCharArray();
		int[] packet = new int[5 + chars.length];
		packet[0] = -29;
		packet[1] = -59;
		packet[2] = (byte) (2 + chars.length);
		packet[3] = (byte) mode;
		packet[4] = 1;
		if (mode == 1) {
			for (int a = 0; a < name.length(); ++a) {
				packet[a + 5] = (byte) chars[a];
			}
		}

		CanSender.SerialDeviceSetup.sendMcuData(packet);
	}
}
