/*
 * Receives Bluetooth commands and notifications for the "BT" session through one lazily created
 * shared instance, and routes each one by its numeric id. onCommand first offers each command to
 * the current RdaParser, if there is one, and otherwise sends it to BtState.btListener, to static
 * BtController calls or to the key dispatcher. onNotify passes notification payloads on to
 * BtController. When a listener registers with a non-zero mask, registerCallbackWithMask sends it
 * the current stored value for its id. setEnabled, setLevel and setStreaming broadcast only real
 * changes, under ids 55, 42 and 64, which are the same ids that a registration replays.
 */
package app.bluetooth;

import app.bt.parser.RdaParser;
import app.carlink.CarlinkManager;
import app.cache.store.BootConfig;
import app.core.LogFacade;
import app.input.KeyDispatcher2;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.FileUtil;
import app.util.HexFormatter;
import app.util.PrefsWorker;
import app.util.SystemUtil;

import android.util.Log;

import base.CommandService;

import java.util.ArrayList;
import java.util.List;

import module.bluetooth.CmdBtSG9832;

import plugins.ZLink;

import protocol.BluetoothMessageParser;

import util.log.LogType;

public class BluetoothController extends CommandService {
   /**
    * Stays null until the first getInstance call creates it.
    */
   public static BluetoothController instance;
   public List<String> names = new ArrayList<>();
   /**
    * Last value accepted by setLevel; starts at 0 and is sent to listeners that register for id
    * 42.
    */
   public int level;
   /**
    * Null until replaceParser installs one; while non-null it sees every command and masked
    * registration before the switch statements do.
    */
   public RdaParser mRdaParser;
   /**
    * Replayed for id 64; replaceParser turns it on when it installs a new parser.
    */
   public boolean streaming;

   /**
    * Starts the "BT" session and sets the tag for CanUpManager with its logging switched off; the
    * explicit field values repeat the field defaults.
    */
   public BluetoothController() {
      this.level = 0;
      this.mRdaParser = null;
      this.streaming = false;
      this.startSession("BT");
      CanUpManager.setTag("Bt-TRAN");
      CanUpManager.logEnabled = false;
   }

   /**
    * Synchronized so that two threads making the first call at the same time cannot create two
    * instances.
    */
   public static synchronized BluetoothController getInstance() {
      if (instance == null) {
         instance = new BluetoothController();
      }
      return instance;
   }

   /**
    * Each case that reads an argument checks the array first, so a command with a null or
    * too-short array is dropped without error. For example, id 6 with intArray null calls nothing.
    * Ids with no case (44–48, 51, 54, 58 and above 59) do nothing.
    */
   @Override
   public void onCommand(int cmdSet, int[] intArray, float[] floatArray, String[] strArray) {
      Log.e("BT", "------- BT CMD = " + HexFormatter.format(cmdSet, intArray, floatArray, strArray) 
        + " mRdaParser : " + mRdaParser);
      // the active parser gets the first chance to consume the command
      if (this.mRdaParser != null && this.mRdaParser.handleEvent(cmdSet, intArray, floatArray, strArray)) {
         return;
      }

      switch (cmdSet) {
         case 0:
            BtState.btListener.onConnect();
            break;
         case 1:
            BtState.btListener.onDisconnect();
            break;
         case 2:
            BtState.btListener.onAnswerCall();
            break;
         case 3:
            BtState.btListener.onHangUp();
            break;
         case 4:
            BtState.btListener.onRedial();
            break;
         case 5:
            BtState.btListener.onSwitchAudio();
            break;
         case 6:
            // hasInts(intArray, 1) rejects both null and a zero-length array, so reading
            // intArray[0] cannot throw.
            if (hasInts(intArray, 1)) {
               BtState.btListener.onStatusChanged(intArray[0]);
            }
            break;
         case 7:
            if (this.hasStrings(strArray, 1)) {
               String numberStr = strArray[0];
               BtState.btListener.onDialNumber(numberStr);
            }
            break;
         case 8:
            BtState.btListener.onRequestSync();
            break;
         case 9:
            BtState.btListener.onSync();
            break;
         case 10:
            BtState.btListener.onRefresh();
            break;
         case 11:
            BtState.btListener.onPrevious();
            break;
         case 12:
            if (this.hasStrings(strArray, 1)) {
               // Unlike most ids, 12 bypasses the listener and stores the number through
               // BtController.
               BtController.setPhoneNumber(strArray[0]);
            }
            break;
         case 13:
            if (this.hasInts(intArray, 1)) {
               BtState.btListener.onModeChanged(intArray[0]);
            }
            break;
         case 14:
            if (this.hasInts(intArray, 1)) {
               BtState.btListener.onGainChanged(intArray[0]);
            }
            break;
         case 15:
            if (this.hasInts(intArray, 1)) {
               BtState.btListener.onMuteChanged(intArray[0]);
            }
            break;
         case 16:
            if (this.hasInts(intArray, 1)) {
               BtController.updateCallTimeoutSec(intArray[0]);
            }
            break;
         case 17:
            BtState.btListener.reset();
            break;
         case 18:
            if (this.hasStrings(strArray, 1)) {
               String strValue = strArray[0];
               BtState.btListener.onPinSet(strValue);
            }
            break;
         case 19:
            if (this.hasStrings(strArray, 1)) {
               String strValue = strArray[0];
               BtState.btListener.onAddressSet(strValue);
            }
            break;
         case 20:
            if (this.hasInts(intArray, 1)) {
               BtState.btListener.onVolumeChanged(intArray[0]);
            }
            break;
         case 21:
            if (this.hasStrings(strArray, 1)) {
               String strValue = strArray[0];
               BtState.btListener.onNameChanged(strValue);
            }
            break;
         case 22:
            if (this.hasStrings(strArray, 1)) {
               String strValue = strArray[0];
               BtState.btListener.onMessage(strValue);
            }
            break;
         case 23:
            if (this.hasStrings(strArray, 1)) {
               String strValue = strArray[0];
               BtState.btListener.onTrackInfo(strValue);
            }
            break;
         case 24:
            if (this.hasStrings(strArray, 1)) {
               String numberStr = strArray[0];
               BtState.btListener.onNumberInput(numberStr);
            }
            break;
         case 25:
            if (this.hasStrings(strArray, 1)) {
               String callerName = strArray[0];
               BtState.btListener.onCallerId(callerName);
            }
            break;
         case 26:
            BtState.btListener.onOpenPhonebook();
            break;
         case 27:
            BtState.btListener.onClosePhonebook();
            break;
         case 28:
            if (this.hasInts(intArray, 1)) {
               BtController.setA2dpVolume(intArray[0]);
            }
            break;
         case 29:
            if (this.hasInts(intArray, 1)) {
               BtState.btListener.onRoleChanged(intArray[0]);
            }
            break;
         case 30:
            if (this.hasInts(intArray, 1)) {
               BtController.switchAudioEnabled(intArray[0]);
            }
            break;
         case 31:
            if (this.hasInts(intArray, 1)) {
               BtState.btListener.onDeviceState(intArray[0]);
            }
            break;
         case 32:
            BtState.btListener.onHold();
            break;
         case 33:
            BtState.btListener.onEndCall();
            break;
         case 34:
            BtState.btListener.onCallWaiting();
            break;
         case 35:
            BtState.btListener.onAutoAnswer();
            break;
         case 36:
            BtState.btListener.onSettingsOpen();
            break;
         case 37:
            BtState.btListener.onCloseCallLog();
            break;
         case 38:
            if (this.hasStrings(strArray, 1)) {
               BtState.btListener.onSearchRequest(strArray[0]);
            }
            break;
         case 39:
            BtState.btListener.onTimeout();
            break;
         case 40:
            if (this.hasStrings(strArray, 1)) {
               BtState.btListener.onNumberDialed(strArray[0]);
            }
            break;
         case 41:
            BtState.btListener.onEnter();
            break;
         case 42:
            BtState.btListener.onBackPressed();
            break;
         case 43:
            // Id 43 takes no arguments and is turned into key code 576 sent through KeyDispatcher2
            // instead of going to the listener.
            KeyDispatcher2.getInstance().sendKey(576);
            break;
         case 49:
            // Ids 49, 57 and 59 guard the read of strArray[0] with SystemUtil.hasIndex instead of
            // hasStrings.
            if (SystemUtil.hasIndex(strArray, 0)) {
               String strValue = strArray[0];
               BtState.btListener.onDeviceSelected(strValue);
            }
            break;
         case 50:
            BtState.btListener.onPlayPause();
            break;
         case 52:
            // The whole string array is passed on, not only its first element.
            BtController.setKeyCodes(strArray);
            break;
         case 53:
            if (this.hasStrings(strArray, 1)) {
               LogFacade.getLogger().log(LogType.CANBUS, 
                  "C_BT_NUMBER_NAME = " + strArray[0]);
               BtController.setPairedName(strArray[0]);
            }
            break;
         case 55:
            if (SystemUtil.hasIndex(intArray, 0)) {
               // Only the value 1 enables; any other value, such as 0, 2 or -1, disables, and
               // setEnabled ignores a value equal to the current one.
               this.setEnabled(intArray[0] == 1);
            }
            break;
         case 56:
            BtState.btListener.onStop();
            break;
         case 57:
            if (SystemUtil.hasIndex(strArray, 0)) {
               String strValue = strArray[0];
               BtState.btListener.onNameSet(strValue);
            }
            break;
         case 59:
            if (SystemUtil.hasIndex(strArray, 0)) {
               BtListener listener = BtState.btListener;
               // Starts an upgrade only when the active listener is an UpgradeState; with any
               // other listener the path in strArray[0] is ignored.
               if (listener instanceof UpgradeState) {
                  ((UpgradeState) listener).startUpgrade(strArray[0]);
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * Unlike onCommand, notifications are never offered to the RdaParser. Most ids pass their first
    * int or string to a BtController setter after a FileUtil.hasLength check. Ids 5, 19, 22 and 24
    * forward the whole payload through sendEvent.
    */
   @Override
   public void onNotify(int cmdSet, int[] intArray, float[] floatArray, String[] strArray) {
      switch (cmdSet) {
         case 0:
            if (FileUtil.hasLength(strArray, 1)) {
               BtController.setSongTitle(strArray[0]);
            }
            break;
         case 1:
            if (FileUtil.hasLength(strArray, 1)) {
               BtController.setSongArtist(strArray[0]);
            }
            break;
         case 2:
            if (FileUtil.hasLength(intArray, 1)) {
               BtController.setGainMax(intArray[0]);
            }
            break;
         case 5:
            BtController.sendEvent(cmdSet, intArray, floatArray, strArray);
            break;
         case 6:
            if (FileUtil.hasLength(strArray, 1)) {
               BtController.setBtAddress(strArray[0]);
            }
            break;
         case 7:
            if (FileUtil.hasLength(strArray, 1)) {
               BtController.setBtName(strArray[0]);
            }
            break;
         case 8:
            if (FileUtil.hasLength(strArray, 1)) {
               BtController.setPhoneNumber(strArray[0]);
            }
            break;
         case 9:
            if (FileUtil.hasLength(intArray, 1)) {
               BtController.onPhoneStateChanged(intArray[0]);
               // After the phone state is passed on, a CmdBtSG9832 listener whose static mode is 1
               // is also asked to refresh its call state; any other listener or mode skips this
               // step.
               if (BtState.btListener instanceof CmdBtSG9832 && CmdBtSG9832.mode == 1) {
                  ((CmdBtSG9832) BtState.btListener).refreshCallState();
               }
            }
            break;
         case 13:
            if (FileUtil.hasLength(intArray, 1)) {
               BtController.setMusicPlayState(intArray[0]);
            }
            break;
         case 14:
            if (FileUtil.hasLength(strArray, 1)) {
               BtController.setContactName(strArray[0]);
            }
            break;
         case 15:
            if (FileUtil.hasLength(strArray, 1)) {
               BtController.setCallerName(strArray[0]);
            }
            break;
         case 16:
            if (FileUtil.hasLength(strArray, 1)) {
               BtController.setSongAlbum(strArray[0]);
            }
            break;
         case 18:
            if (FileUtil.hasLength(intArray, 1)) {
               BtController.setRecordState(intArray[0]);
            }
            break;
         case 19:
         case 22:
            BtController.sendEvent(cmdSet, intArray, floatArray, strArray);
            break;
         case 24:
            // Id 24 forwards its ints and strings but passes null in place of the float array.
            BtController.sendEvent(cmdSet, intArray, null, strArray);
            break;
         case 26:
            if (FileUtil.hasLength(strArray, 1)) {
               BtController.setAlbumName(strArray[0]);
            }
            break;
         case 28:
            if (FileUtil.hasLength(intArray, 1)) {
               BtController.setGainLevel(intArray[0]);
            }
            break;
         case 29:
            if (FileUtil.hasLength(intArray, 1)) {
               BtController.setMicMode(intArray[0]);
            }
            break;
         case 34:
            if (FileUtil.hasLength(intArray, 1)) {
               BtController.setA2dpState(intArray[0]);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Does nothing when the value is unchanged, so repeated calls with the same value send no
    * duplicate event and make no second write. On a change it updates BtState.callerFlag, sends
    * event 55 as 1 or 0, and stores the same 1 or 0 in BootConfig under key 214, in that order.
    */
   public void setEnabled(boolean newValue) {
      if (BtState.callerFlag != newValue) {
         BtState.callerFlag = newValue;
         BtController.sendIntEvent(55, newValue ? 1 : 0);
         BootConfig.writeInt(214, newValue ? 1 : 0);
      }
   }

   /**
    * Synchronized so that replacement and the check against the current host happen as one step.
    * If a parser exists and its host equals applicationHost, that parser is returned unchanged.
    * Otherwise a new RdaParser is built for the host and streaming is switched on. For example,
    * calling twice with equal hosts creates one parser; setStreaming(true) sends event 64 only the
    * first time streaming goes from false to true.
    */
   public synchronized RdaParser replaceParser(BluetoothMessageParser applicationHost) {
      if (mRdaParser == null || 
        !applicationHost.equals(mRdaParser.getHost())) {
         mRdaParser = new RdaParser(applicationHost);
         setStreaming(true);
      }
      return mRdaParser;
   }

   /**
    * A null request is ignored; otherwise the request and event id go straight to CanUpManager,
    * without calling the superclass.
    */
   @Override
   public void registerCallback(Request request, int eventId) {
      if (request == null) {
         return;
      }
      CanUpManager.registerListener(request, eventId);
   }

   public RdaParser getRdaParser() {
      return this.mRdaParser;
   }

   /**
    * Returns true when data holds at least requiredCount elements. For example, {7} with 1 is
    * true, null is false, and an empty array with 0 is true.
    */
   public final boolean hasInts(int[] data, int requiredCount) {
      return data != null && data.length >= requiredCount;
   }

   /**
    * Sends event 42 only on a change. Because level starts at 0, an early setLevel(0) sends
    * nothing.
    */
   public void setLevel(int newLevel) {
      if (this.level != newLevel) {
         this.level = newLevel;
         BtController.sendIntEvent(42, newLevel);
      }
   }

   /**
    * Same change-only rule as setLevel, sending event 64 as 1 or 0.
    */
   public final void setStreaming(boolean isStreaming) {
      if (isStreaming != this.streaming) {
         this.streaming = isStreaming;
         BtController.sendIntEvent(64, isStreaming ? 1 : 0);
      }
   }

   /**
    * String version of hasInts: null or too few elements gives false.
    */
   public final boolean hasStrings(String[] strings, int requiredCount) {
      return strings != null && strings.length >= requiredCount;
   }

   /**
    * The order matters. The superclass registers the request, then CanUpManager updates its
    * listener entry. A flags value of 0 stops there, so nothing is replayed. With a non-zero mask
    * the parser may claim the id; if it does not, the switch sends the current value. A null
    * request is ignored before any of this.
    */
   @Override
   public void registerCallbackWithMask(Request request, int cmdId, int flags) {
      if (request == null) {
         return ;
      }
      super.registerCallbackWithMask(request, cmdId, flags);
      CanUpManager.updateListener(request, cmdId);
      if (flags == 0) {
         return;
      }
      if (mRdaParser != null && this.mRdaParser.dispatchKeyEvent(request, cmdId, flags)) {
         return;
      }
      
      // push the current value for the requested id to the new listener
      switch (cmdId) {
         case 0:
            CanUpManager.sendString(request, cmdId, BtState.songTitle);
            break;
         case 1:
            CanUpManager.sendString(request, cmdId, BtState.songArtist);
            break;
         case 2:
            CanUpManager.sendInts(request, cmdId, BtState.gainMax);
            break;
         case 3:
            CanUpManager.sendInts(request, cmdId, BtState.recordState);
            break;
         case 4:
            CanUpManager.sendInts(request, cmdId, BtState.a2dpState);
            break;
         case 6:
            CanUpManager.sendString(request, cmdId, BtState.btAddress);
            break;
         case 7:
            CanUpManager.sendString(request, cmdId, BtState.btName);
            break;
         case 8:
            CanUpManager.sendString(request, cmdId, BtState.phoneNumber);
            break;
         case 9:
            CanUpManager.sendInts(request, cmdId, BtState.phoneState);
            break;
         case 10:
            CanUpManager.sendInts(request, cmdId, BtState.callTimeoutSec);
            break;
         case 11:
            // The 64-bit call time is split into two ints, high half first. For example,
            // 0x0000000100000002 is sent as 1, then 2. The cast of the low half keeps its raw
            // bits, so it can arrive negative.
            final long lastTimeMillis = BtState.callTime;
            CanUpManager.sendInts(request, cmdId, (int)(lastTimeMillis >> 32), (int)lastTimeMillis);
            break;
         case 13:
            CanUpManager.sendInts(request, cmdId, BtState.musicPlayState);
            break;
         case 14:
            CanUpManager.sendString(request, cmdId, BtState.callerName);
            break;
         case 15:
            CanUpManager.sendString(request, cmdId, BtState.pendingText);
            break;
         case 16:
            CanUpManager.sendString(request, cmdId, BtState.lastCommand);
            break;
         case 17:
            CanUpManager.sendString(request, cmdId, BtState.callLog);
            break;
         case 18:
            CanUpManager.sendInts(request, cmdId, BtState.micMode);
            break;
         case 20:
            CanUpManager.sendInts(request, cmdId, BtState.gainLevel);
            break;
         case 23:
            CanUpManager.sendString(request, cmdId, BtState.songAlbum);
            break;
         case 26:
            CanUpManager.sendString(request, cmdId, BtState.phonebookName);
            break;
         case 27:
            CanUpManager.sendString(request, cmdId, BtState.pairedName);
            break;
         case 28:
            CanUpManager.sendInts(request, cmdId, BtState.a2dpVolume);
            break;
         case 29:
            CanUpManager.sendInts(request, cmdId, BtState.audioEnabled);
            break;
         case 31:
            CanUpManager.sendInts(request, cmdId, BtState.levelId);
            break;
         case 32:
            CanUpManager.sendInts(request, cmdId, BtState.gainSetting);
            break;
         case 33:
            CanUpManager.sendInts(request, cmdId, BtState.pairState);
            break;
         case 34:
            CanUpManager.sendInts(request, cmdId, BtState.connectedDevice);
            break;
         case 42:
            CanUpManager.sendInts(request, cmdId, this.level);
            break;
         case 43:
            // The HFP state is replayed only when neither ZLink nor Carlink reports a connection;
            // otherwise the new listener gets nothing for id 43.
            if (!ZLink.getInstance().isConnected() && !CarlinkManager.getInstance().isConnected()) {
               CanUpManager.sendInts(request, cmdId, BtState.hfpState);
            }
            break;
         case 44:
            CanUpManager.sendString(request, cmdId, BtState.dialedNumber);
            break;
         case 45:
            CanUpManager.sendInts(request, cmdId, BtState.batteryLevel);
            break;
         case 46:
            CanUpManager.sendString(request, cmdId, BtState.deviceVersion);
            break;
         case 51:
            CanUpManager.sendString(request, cmdId, BtState.contactName);
            break;
         case 55:
            // Booleans are sent as 1 for true and 0 for false.
            CanUpManager.sendInts(request, cmdId, BtState.callerFlag ? 1 : 0);
            break;
         case 58:
            // Only a signalState of exactly 1 is reported as 1; any other value, such as 0 or 2,
            // is sent as 0.
            CanUpManager.sendInts(request, cmdId, BtState.signalState == 1 ? 1 : 0);
            break;
         case 64:
            CanUpManager.sendInts(request, cmdId, this.streaming ? 1 : 0);
            break;
         default:
            break;
      }
   }

   /**
    * Returns null for every id and argument set.
    */
   @Override
   public ModuleData queryState(int cmdId, int[] intParams, float[] floatParams, String[] stringParams) {
      return null;
   }

   /**
    * The preferences handed over when the session is ready are not used.
    */
   @Override
   public void onSessionReady(PrefsWorker sharedPreferences) {
   }
}
