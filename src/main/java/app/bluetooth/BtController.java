/*
 * Keeps the static Bluetooth phone and music state in BtState in step with the UI and the rest of
 * the system. Most setters compare the new value with the stored one, and only on a change do they
 * store it, send a numbered event through sendEvent and, for some, run a BtNotifiers queue.
 * onPhoneStateChanged is the call state machine: it starts and stops the countdown and talk-time
 * runnables, saves and restores the playing source, brings up the call page and schedules
 * unmuteRunnable. Within this class, mute bits in BtState.muteFlags change only through
 * addMuteFlag and clearMuteFlag, which ask SoundManager to refresh when the muted status flips.
 * setBtMode swaps the active hardware listener.
 */
package app.bluetooth;

import app.core.SystemServices;
import app.core.SystemController;

import android.os.FileUtils;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import app.App;

import app.canbus.CanbusFactory;

import app.cache.store.BootConfig;

import app.carlink.CarlinkManager;

import app.control2.ModelConfig;

import app.fileio.FileUtils2;

import app.input.KeyDispatcher2;

import app.settings.DataState;
import app.settings.MainControl;

import app.sound.EqState;
import app.sound.SoundManager;

import app.util.AppLauncher;
import app.util.BooleanListener;
import app.util.FileUtil;
import app.util.HandlerTask;
import app.util.IntClamp;
import app.util.RemovableHandler;
import app.util.SystemUtil;
import app.util.TickTimer;

import base.CommandService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Pattern;

import mode.ModeUtils;

import module.bluetooth.CmdBtSG9832;
import module.bluetooth.CmdBtSofia;

import org.json.JSONArray;
import org.json.JSONObject;

import plugins.ZLink;

/**
 * Bluetooth call/audio manager: router + call state machine.
 */
public class BtController {
   public static void setRecordState(int state) {
		if (BtState.recordState != state) {
			BtState.recordState = state;
			sendIntEvent(18, state);
		}
	}
	
	/**
	 * True if any of the low 16 mute bits is set; for example, flags 0x10008 gives true because
	 * bit 8 is set.
	 */
	public static final boolean isMuted() {
		return (BtState.muteFlags & 65535) != 0;
	}
	
	public static void setCallerName(final String name) {
      if (!FileUtil.equalsNullable(name, BtState.callerName)) {
         BtState.callerName = name;
         sendStringEvent(7, name);
         BtNotifiers.callerNameNotifier.runAll();
      }
   }
	/**
	 * The oem file is preferred, and the app file is tried only when the oem one is missing or not
	 * a regular file. If neither exists, the method returns and leaves keyFuncMap as it was.
	 */
	public static void loadSteerConfig() {
		File file = new File(SystemServices.getPartitionPath() + "/oem/ble_steers.config");
		if (!(file.exists() && file.isFile())) {
			file = new File(SystemServices.getPartitionPath() + "/app/ble_steers.config");
			if (!(file.exists() && file.isFile())) {
				return;
			}
		}
		try {
			String str = FileUtils.readTextFile(file, 0, null);
			Log.e("BT", "load Str: " + str);
			if (str != null && !str.isEmpty()) {
				HashMap hashMap = new HashMap();
				JSONObject jSONObject = new JSONObject(str);
				// Entries without both keyCode and func are skipped. If a keyCode appears twice,
				// the later entry overwrites the earlier one in the map.
				if (jSONObject.has("bleStreer")) {
					JSONArray jSONArray = jSONObject.getJSONArray("bleStreer");
					int length = jSONArray == null ? 0 : jSONArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject jSONObject2 = jSONArray.getJSONObject(i);
						if (jSONObject2.has("keyCode") && jSONObject2.has("func")) {
							hashMap.put(jSONObject2.getString("keyCode"), Integer.valueOf(jSONObject2.getInt("func")));
						}
					}
				}
				Log.e("BT", "load funcMap size : " + hashMap.size());
				// The map is replaced only when at least one entry was read, so an empty,
				// malformed or unreadable file keeps the previous mapping. Any exception is
				// printed and ignored.
				if (hashMap.size() > 0) {
					BtState.keyFuncMap = hashMap;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public static void setBtAddress(String addr) {
		if (!FileUtil.equalsNullable(BtState.btAddress, addr)) {
			BtState.btAddress = addr;
			sendStringEvent(14, addr);
			// Only chip codes 3 and 1 mirror the address into a system property.
			if (ModelConfig.getChipCode() == 3 || ModelConfig.getChipCode() == 1) {
				try {
					StringBuilder sb = new StringBuilder();
					char[] charArray = addr.toCharArray();
					// A colon is added after every odd-indexed character except the last. For
					// example, "AABBCC" becomes "A","A:","B","B:","C","C", which gives "AA:BB:CC".
					// A null address throws inside the try and is swallowed, after the event has
					// already been sent.
					for (int i = 0; i < charArray.length; i++) {
						sb.append(i % 2 == 0 || i == charArray.length - 1 ? Character.valueOf(charArray[i]) : ((charArray[i] + ":")));
					}
					SystemProperties.set("sys.bt.address", sb.toString());
				} catch (Exception e) {
				}
			}
		}
	}
	
	/** Set BT name and notify UI. */
		public static void setBtName(String name) {
			if (!FileUtil.equalsNullable(BtState.btName, name)) {
				BtState.btName = name;
				sendStringEvent(15, name);
			}
		}
	
	
   /**
    * The new mode is also persisted to BootConfig slot 382, so it survives a restart.
    */
   public static void setCallMode(int mode) {
      if (BtState.callMode != mode) {
         BtState.callMode = mode;
         sendIntEvent(32, mode);
         BootConfig.writeInt(382, mode);
      }
   }
	
   /**
    * Synchronized so that two mode switches cannot interleave the onReady/onStart pair. The old
    * listener gets onReady before it is replaced, and the new one gets onStart only after the
    * blocked-app pattern is rebuilt. Mode 2 and unknown modes install the null listener.
    */
   public static synchronized void setBtMode(int mode) {
      if (BtState.btMode != mode) {
         BtState.btMode = mode;
         BtState.btListener.onReady();
         switch (mode) {
            case 1:
               BtState.btListener = new AtDashBtPhone();
               break;
            case 3:
               BtState.btListener = new CmdBtSofia();
               break;
            case 4:
               BtState.btListener = new CmdBtSG9832();
               break;
            case 5:
               BtState.btListener = new AtHashBtPhone();
               break;
            default:
               BtState.btListener = new BtListener.NullBtListener();
         }

         try {
            // The asset text and the optional system property are joined with "|" into one regex
            // alternation. If the asset cannot be read, the IOException leaves the previous
            // pattern in place.
            String calling_show_btapp_txt = FileUtils2.read(App.getInstance().getAssets().open("property/calling_show_btapp.txt"));
            String calling_showapp = SystemProperties.get("com.lsec.calling_showapp", "");
            if (!calling_showapp.isEmpty()) {
               calling_show_btapp_txt = calling_show_btapp_txt + "|" + calling_showapp;
            }

            if (calling_show_btapp_txt != null && !calling_show_btapp_txt.isEmpty()) {
               blockedAppPattern = Pattern.compile(calling_show_btapp_txt);
            }
         } catch (IOException e) {
            e.printStackTrace();
         }

         BtState.btListener.onStart();
      }

   }
   /**
    * Shared runnable that clears mute flag 8. Callers cancel any pending copy before posting it
    * with a delay, so only the latest schedule fires.
    */
   public static Runnable unmuteRunnable = new Runnable() {
      @Override
      public void run() {
         // Clears mute flag 8; posted after call state changes.
         BtController.setMuteFlag(8, false);
      }
   };

   /**
    * The "was muted" test looks only at the low 8 bits. SoundManager refreshes only when that
    * status changes: adding 8 to zero flags triggers a refresh, and adding 8 again does not.
    */
   public static final synchronized void addMuteFlag(int flag) {
      boolean muteWasSet = (BtState.muteFlags & 255) != 0;
      BtState.muteFlags = BtState.muteFlags | flag;
      if (muteWasSet != ((flag | BtState.muteFlags & 255) != 0)) {
         SoundManager.scheduleRefresh();
      }

   }

   /**
    * Dispatches to addMuteFlag or clearMuteFlag and logs the low 16 bits before and after.
    */
   public static final void setMuteFlag(int flag, boolean mute) {
      Log.e("BT",
            "  ==============>>> 00 BT Handle mute flag : " + Integer.toBinaryString('\uffff' & flag) + " mute " + mute
                  + " DataBt.mMuteFlag: " + Integer.toBinaryString(BtState.muteFlags & '\uffff'));
      if (mute) {
         addMuteFlag(flag);
      } else {
         clearMuteFlag(flag);
      }

      Log.e("BT", "  ==============>>> 01 BT Handle mute DataBt.mMuteFlag: " + Integer.toBinaryString(BtState.muteFlags & '\uffff'));
   }

   /**
    * A protected top package always allows the PIP. Otherwise callerFlag decides, and when it is
    * false and neither mode 95 nor 107 is active, the PIP is shown if the top package is the
    * camera package named here or does not match blockedAppPattern. While the pattern is still
    * null, this fallback yields false.
    */
   public static boolean canShowPip() {
      String currentPackage = AppLauncher.getTopPackage();
      boolean showPip = BtState.callerFlag;
      if (!showPip && !ModeUtils.isMode(95) && !ModeUtils.isMode(107)) {
         showPip = blockedAppPattern != null && ("com.valdetra.fourcamera2".equals(AppLauncher.getTopPackage())
               || !blockedAppPattern.matcher(AppLauncher.getTopPackage()).find());
      }
      return SystemController.isProtectedPackageByName(currentPackage) || showPip;
   }

   /**
    * Unlike most setters, this sends event 29 on every call, even when the value is unchanged.
    */
   public static void setMicMode(int mode) {
      BtState.micMode = mode;
      sendIntEvent(29, mode);
   }

   public static void setPhonebookName(String name) {
      if (!FileUtil.equalsNullable(name, BtState.phonebookName)) {
         BtState.phonebookName = name;
         sendStringEvent(44, name);
         BtNotifiers.phonebookNotifier.runAll();
      }
   }

   public static void setContactName(String name) {
      if (!FileUtil.equalsNullable(name, BtState.contactName)) {
         BtState.contactName = name;
         BtNotifiers.contactNotifier.runAll();
         sendStringEvent(6, name);
      }
   }

   public static void setCallLog(String log) {
      if (!FileUtil.equalsNullable(log, BtState.callLog)) {
         BtState.callLog = log;
         sendStringEvent(46, log);
         BtNotifiers.callLogNotifier.runAll();
      }
   }

   public static void setCallStatus(int status) {
      if (BtState.callStatus != status) {
         BtState.callStatus = status;
         sendIntEvent(45, status);
         BtNotifiers.callStatusNotifier.runAll();
      }
   }

   public static void setConnectedDevice(String name) {
      if (!FileUtil.equalsNullable(BtState.connectedDevice, name)) {
         BtState.connectedDevice = name;
         sendStringEvent(23, name);
      }
   }
	/** Set pairing PIN/code and notify UI. */
		public static void setBtPairCode(String code) {
			if (!FileUtil.equalsNullable(BtState.btPairCode, code)) {
				BtState.btPairCode = code;
				sendStringEvent(16, code);
			}
		}
	
	/**
	 * Launches the Bluetooth activity only when the PIP is being hidden during an active call, and
	 * only if navigation state is zero, auto-show is allowed, mute is not blocked, and neither
	 * projection view is on top.
	 */
	public static final BooleanListener pipListener = new BooleanListener() {
		@Override
		public void setFlag(boolean show) {
			if (show) return;
			if (BtState.callActive == 0) return;
			if (DataState.navState != 0) return;
			if (!BtState.pipAllowed) return;
			if (BtState.muteBlocked) return;
			if (ZLink.getInstance().isCarplayVisible()) return;
			if (CarlinkManager.getInstance().isCarlinkTop()) return;
			AppLauncher.startActivityByIntent("com.valdetra.bt");
		}
	};
	
   public static void removeTask(Runnable task) {
      TickTimer.tick1000Ms.removeTask(task);
   }

   public static void setLastTimeMillis(long time) {
      if (BtState.lastTimeMillis != time) {
         BtState.lastTimeMillis = time;
         // Splits the 64-bit time into high and low ints; shifting left and then right by 32 keeps
         // the sign-extended low half. For example, 4294967301 (2^32+5) is sent as 1 and 5.
         sendIntEvent(11, (int)(time >> 32), (int)(time << 32 >> 32));
      }
   }

   public static final synchronized void clearMuteFlag(int flag) {
      boolean muteWasSet = (BtState.muteFlags & 65535) != 0;
      // Also drops any bits at position 16 and above. For example, flags 0x18 cleared of 8 become
      // 0x10; since that is still nonzero, no refresh is scheduled.
      BtState.muteFlags = ~flag & 65535 & BtState.muteFlags;
      if (muteWasSet != ((BtState.muteFlags & 65535) != 0)) {
         SoundManager.scheduleRefresh();
      }

   }

   public static void sendIntEvent(int i, int... iArr) {
      sendEvent(i, iArr, null, null);
   }

   /**
    * If BluetoothController has no instance yet, the event is silently dropped.
    */
   public static void sendEvent(int i, int[] iArr, float[] fArr, String[] strArr) {
      CommandService bluetoothController = BluetoothController.getInstance();
      if (bluetoothController != null) {
         bluetoothController.dispatchUpdate(i, iArr, fArr, strArr);
      }

   }

   public static void sendStringEvent(int i, String... strArr) {
      sendEvent(i, null, null, strArr);
   }

   public static void sendIntStringEvent(int i, int i2, String... strArr) {
      sendEvent(i, new int[]{i2}, null, strArr);
   }
	
	  /**
	   * Stores the name with no change check, so deviceNotifier runs on every call.
	   */
	  public static void setPairedName(String keyCode) {
		  BtState.pairedName = keyCode;
		  BtNotifiers.deviceNotifier.runAll();
	  }
	
	/**
	 * codes must hold at least five entries, or the copy loop throws. All five are sent as canbus
	 * command 1045 before the key map listeners run.
	 */
	public static void setKeyCodes(String[] codes) {
		for (int i = 0; i < 5; i++) {
			BtState.keyCodes[i] = null;
		}
		for (int i = 0; i < 5; i++) {
			BtState.keyCodes[i] = codes[i];
		}
		CanbusFactory.sendCanbusCommand(1045, null, null,
				new String[] { BtState.keyCodes[0], BtState.keyCodes[1], BtState.keyCodes[2], BtState.keyCodes[3], BtState.keyCodes[4] });
		BtNotifiers.keyMapNotifier.runAll();
	}

   public static void setA2dpState(int state) {
      if (BtState.a2dpState != state) {
         BtState.a2dpState = state;
         sendIntEvent(34, state);
         Log.d("bt", "A2DP状态发给UI显示 = " + state);
      }
   }

   public static void postTask(Runnable runnable) {
      TickTimer.tick1000Ms.addTask(runnable);
   }

   /**
    * The timeout is persisted to BootConfig slot 141 as a single byte.
    */
   public static void setCallTimeoutSec(int sec) {
      if (BtState.callTimeoutSec != sec) {
         BtState.callTimeoutSec = sec;
         sendIntEvent(20, sec);
         BootConfig.writeByte(141, sec);
      }
   }

   /**
    * Passes the value through unchanged to setCallTimeoutSec, which treats it as seconds.
    */
   public static void updateCallTimeoutSec(int ms) {
      setCallTimeoutSec(ms);
   }

   public static void setSignalState(int signalValue) {
      // Any value other than 1 is treated as 0.
      int state = signalValue == 1 ? 1 : 0;
      if (BtState.signalState != state) {
         BtState.signalState = state;
         sendIntEvent(58, state);
      }
   }

   public static void setAlbumName(final String name) {
      if (!FileUtil.equalsNullable(name, BtState.songAlbum)) {
         BtState.songAlbum = name;
         sendStringEvent(26, name);
      }
      // When the current app id is 3, the main display is updated on every call, even if the value
      // did not change.
      if (DataState.currentAppId == 3) {
         MainControl.setAlbumInfo(name, "");
      }
   }

   public static void setSongArtist(String name) {
      if (!FileUtil.equalsNullable(name, BtState.songArtist)) {
         BtState.songArtist = name;
         sendStringEvent(1, name);
      }
      if (DataState.currentAppId == 3) {
         MainControl.setArtistInfo(name);
      }
   }

   public static void setSongTitle(String title) {
      if (!SystemUtil.equalsNonNull(BtState.songTitle, title)) {
         BtState.songTitle = title;
         BtNotifiers.titleNotifier.runAll();
         sendStringEvent(0, title);
      }
      if (DataState.currentAppId == 3) {
         MainControl.setTitleInfo(title);
      }
   }

   public static void setMusicPlayState(int state) {
      if (BtState.musicPlayState != state) {
         BtState.musicPlayState = state;
         BtNotifiers.musicStateNotifier.runAll();
         sendIntEvent(13, state);
         SoundManager.scheduleRefresh();
         SystemServices.getLogger().info("蓝牙音乐播放状态 = " + state);
      }
   }

   public static void setGainLevel(int level) {
      if (BtState.gainLevel != level) {
         BtState.gainLevel = level;
         sendIntEvent(28, level);
      }
   }

   public static void setGainSetting(int prevSetting) {
      if (BtState.gainSetting != prevSetting) {
         BtState.gainSetting = prevSetting;
         sendIntEvent(3, prevSetting);
      }
   }

   /**
    * If the current level is above the new maximum, it is reset to 0 rather than clamped. For
    * example, level 12 with a new max of 10 sends event 2 with 10 and then event 28 with 0.
    */
   public static void setGainMax(int max) {
      if (BtState.gainMax != max) {
         BtState.gainMax = max;
         sendIntEvent(2, max);
         if (BtState.gainLevel > BtState.gainMax) {
            setGainLevel(0);
         }
      }
   }

   public static void setEchoMode(int echo) {
      if (BtState.echoMode != echo) {
         BtState.echoMode = echo;
         sendIntEvent(4, echo);
      }
   }

   /**
    * A null or empty number clears phoneNumbers. The system property is written only for a
    * non-empty number, so an empty one leaves the last number in the property.
    */
   public static void setPhoneNumber(final String number) {
      BtState.phoneNumber = number;
      if (SystemUtil.isNullOrEmpty(number)) {
         BtState.phoneNumbers = null;
      } else {
         BtState.phoneNumbers = new String[]{number};
      }

      BtState.multiPhoneFlag = false;
      sendStringEvent(8, number);
      BtNotifiers.numberNotifier.runAll();
      SystemServices.getLogger().info("PHONE TO UI NUMBER = " + number);
      if (!TextUtils.isEmpty(number)) {
         try {
            SystemProperties.set("sys.btphone.number", number);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * The element at index 1 becomes the primary number, so the array needs at least two elements.
    * The whole array is sent as event 8.
    */
   public static void setPhoneNumbers(String[] phones) {
      BtState.phoneNumber = phones[1];
      BtState.multiPhoneFlag = phones.length > 1;
      BtState.phoneNumbers = phones;
      sendStringEvent(8, phones);
      BtNotifiers.numberNotifier.runAll();
      SystemServices.getLogger().info("PHONE TO UI NUMBER = " + phones[1]);
      if (!TextUtils.isEmpty(phones[1])) {
         SystemProperties.set("sys.btphone.number", phones[1]);
      }

   }

   /**
    * Every 100 ms this recomputes talkTime as the uptime elapsed since timerBaseMs, sends it as
    * event 12 and reposts itself. When the state leaves 5, the only call made on it is the
    * postCancelable in onPhoneStateChanged.
    */
   public static Runnable durationTicker = new Runnable() {
      @Override
      public void run() {
         BtController.sendIntEvent(12, BtState.talkTime = (int) (SystemClock.uptimeMillis() - BtState.timerBaseMs));
         BtNotifiers.durationNotifier.runAll();
         RemovableHandler.getInstance().postDelayed(this, 100L);
      }
   };

   public static void onPhoneStateChanged(int state) {
      Log.e("BT", "btPhoneState ---------->> " + state);
      if (BtState.phoneState != state) {
         BtState.prevPhoneState = BtState.phoneState;
         BtState.phoneState = state;
         // States 3, 4, 5 and 7 count as in-call. Any other state ends the call only if callActive
         // is set.
         if (state == 3 || state == 4 || state == 5 || state == 7) {
            // In state 4, the wall-clock and uptime starts are recorded, and the countdown is
            // cancelled before being reposted with no delay, so at most one copy runs.
            if (state == 4) {
               setLastTimeMillis(System.currentTimeMillis());
               BtState.callStartMs = SystemClock.uptimeMillis();
               HandlerTask.postCancelable(RemovableHandler.getInstance(), countdownRunnable);
               HandlerTask.post(RemovableHandler.getInstance(), countdownRunnable, 0L);
            } else if (state == 5) {
               BtState.timerBaseMs = SystemClock.uptimeMillis();
               HandlerTask.post(RemovableHandler.getInstance(), durationTicker, 0L);
            }

            // This runs only on the first in-call state. For example, the sequence 0, 4, 5 enters
            // here at 4, while 5 merely starts the talk timer because callActive is already 1.
            if (BtState.callActive == 0) {
               HandlerTask.postCancelableOnWorker(unmuteRunnable);
               HandlerTask.postOnWorker(unmuteRunnable, 1000L);
               BtState.callActive = 1;
               SoundManager.scheduleRefresh();
               // The source is forced to 0 unless the device is model 61 and mode 1 is active.
               if (!ModelConfig.isModel(61)
                     || !ModeUtils.isMode(1)) {
                  MainControl.setSourceMode(0);
               }

               BtNotifiers.callStateNotifier.runAll();
               // The app id and source are saved here so that the end-of-call branch can restore
               // them.
               BtState.savedSource = DataState.currentAppId;
               BtState.savedPipState = DataState.sourceId;
               if (DataState.sourceId != 0) {
                  MainControl.setPlaybackMode(0);
               }

               boolean canShowPip = canShowPip();
               if (canShowPip) {
                  SystemProperties.set("syu.bt.show.pip", "true");
               }

               if (BtState.pipAllowed) {
                  if (canShowPip) {
                     AppLauncher.showPipPage();
                  } else {
                     AppLauncher.showBtPage();
                  }
               }

               // The property acts as a one-shot marker: key -4 is sent once per call when
               // loopIndex is 1, and the end branch sends -3 only if the marker is set.
               if (EqState.loopIndex == 1 && !SystemUtil.getBooleanProperty("syu.bt.calling.unmute", false)) {
                  SystemUtil.setSystemProperty("syu.bt.calling.unmute", "true");
                  SoundManager.handleKeyCommand(-4);
               }
            }
         } else if (BtState.callActive != 0) {
            // Flag 8 mutes at hang-up, and the unmute scheduled 2000 ms later clears it again.
            setMuteFlag(8, true);
            BtState.callActive = 0;
            if (SystemUtil.getBooleanProperty("syu.bt.calling.unmute", false)) {
               SystemUtil.setSystemProperty("syu.bt.calling.unmute", "false");
               SoundManager.handleKeyCommand(-3);
            }

            SystemProperties.set("syu.bt.show.pip", "false");
            BtNotifiers.callStateNotifier.runAll();
            SoundManager.scheduleRefresh();
            if (DataState.currentAppId == 2) {
               DataState.appHandler.dispatch(BtState.savedSource);
            }

            // Playback resumes only if ACC and MCU are both on and a source was saved at call
            // start.
            if (DataState.accOn != 0 && DataState.mcuOn != 0 && BtState.savedPipState != 0) {
               MainControl.setPlaybackMode(1);
            }

            BtState.pipAllowed = true;
            HandlerTask.postCancelableOnWorker(unmuteRunnable);
            HandlerTask.postOnWorker(unmuteRunnable, 2000L);
         }

         // The timer tied to the state being left is handled here, after the new state's timer was
         // started. For example, going from 5 to 0 acts on durationTicker.
         if (BtState.prevPhoneState == 5) {
            HandlerTask.postCancelable(RemovableHandler.getInstance(), durationTicker);
         } else if (BtState.prevPhoneState == 4) {
            HandlerTask.postCancelable(RemovableHandler.getInstance(), countdownRunnable);
         }

         sendIntEvent(9, state);
         BtNotifiers.phoneStateNotifier.runAll();
      }

   }

   // Counts down the call timeout and sends the remaining ms to the UI.
   public static Runnable countdownRunnable = new Runnable() {
      @Override
      public void run() {
         // A negative timeout does nothing, and zero fires onTimeout at once.
         if (BtState.callTimeoutSec <= 0) {
            if (BtState.callTimeoutSec == 0) {
               BtState.btListener.onTimeout();
            }
         } else {
            int remaining;
            // For example, a 30 s timeout with 29950 ms elapsed gives 50, so the runnable reposts.
            // About 100 ms later it gives -50, which is still sent before onTimeout runs.
            remaining = (BtState.callTimeoutSec * 1000) - (int)(SystemClock.uptimeMillis() - BtState.callStartMs);
            BtController.sendIntEvent(21, remaining);
            if (remaining > 0) {
               RemovableHandler.getInstance().postDelayed(this, 100L);
            } else {
               BtState.btListener.onTimeout();
            }
         }
      }
   };

   public static void setPairState(int state) {
      if (BtState.pairState != state) {
         BtState.pairState = state;
         sendIntEvent(31, state);
      }
   }

   /**
    * The volume is clamped to 0..a2dpVolumeMax before comparing, so 14 becomes 10 with the default
    * maximum. It is persisted to BootConfig slot 154.
    */
   public static void setA2dpVolume(int volume) {
      int clamped = IntClamp.clamp(volume, 0, BtState.a2dpVolumeMax);
      if (BtState.a2dpVolume != clamped) {
         BtState.a2dpVolume = clamped;
         sendIntEvent(33, clamped);
         SoundManager.scheduleRefresh();
         BootConfig.writeByte(154, clamped);
      }
   }

   public static void setBtVersion(String version) {
      if (!FileUtil.equalsNullable(BtState.btVersion, version)) {
         BtState.btVersion = version;
         sendStringEvent(17, version);
         SystemProperties.set("sys.fyt.bt_version", version);
      }
   }

   /**
    * True if any bit of flag is set, not all of them. For example, asking about 0x18 while flags
    * hold 0x10 returns true.
    */
   public static final boolean isMuteFlagSet(int flag) {
      return (flag & BtState.muteFlags) != 0;
   }
	
   /**
    * Returns the shared runnable that clears mute flag 8.
    */
   public static Runnable getBtListener() {
      return unmuteRunnable;
   }
   /**
    * Returns false when no steering map was loaded or the key code is absent. Otherwise the mapped
    * function number goes to KeyDispatcher2.
    */
   public static boolean handleKeyFunc( String str) {
      if (BtState.keyFuncMap == null || !BtState.keyFuncMap.containsKey(str)) {
         return false;
      }
      KeyDispatcher2.getInstance().dispatch(BtState.keyFuncMap.get(str).intValue());
      return true;
   }
	
   public static void setAudioEnabled(int enabled) {
      if (BtState.audioEnabled != enabled) {
         BtState.audioEnabled = enabled;
         sendIntEvent(10, enabled);
      }
   }
	
   /**
    * 0 turns audio off, 1 turns it on, and 2 toggles by calling itself with the opposite value.
    * Any other value is ignored.
    */
   public static void switchAudioEnabled(int i) {
      if (i != 0) {
         if (i != 1) {
            if (i == 2) {
               if (BtState.audioEnabled == 0) {
                  switchAudioEnabled(1);
               } else {
                  switchAudioEnabled(0);
               }
            }
         } else {
            setAudioEnabled(1);
         }
      } else {
         setAudioEnabled(0);
      }

   }

   /**
    * Null until setBtMode first compiles it, and canShowPip treats null as "no fallback PIP".
    */
   public static Pattern blockedAppPattern;
}
