/*
 * Turns frames from the vehicle bus into published parameters, key events and screen actions, and
 * turns app requests into MCU command frames sent through CanSender. parseFrame dispatches on a
 * frame's first byte, while sendValues and the volume and balance setters build outgoing int
 * arrays. onInit hooks timeoutTask and modeWatcher onto shared state queues and onRelease removes
 * them together with tickTask. timeoutTask starts a short burst of tickTask runs that resend accOn
 * and restore the cached balance and volume, and modeWatcher reports app-id changes. volumeLevel,
 * balanceLevel and lastSource are static, so all instances share them.
 */
package app.canbus;

import android.os.SystemProperties;

import app.canbus2.ControlHub;
import app.control2.VehicleState;
import app.core.AppContext;
import app.ipc.CanbusMessages;
import app.settings.AppContext2;
import app.sound.CarSettingsBus;
import app.util.AudioControl;
import chip.Chip;
import protocol.CanSender;

public class CanbusController6 extends BaseModule {
  public static int volumeLevel;
  public static int balanceLevel;
  /**
   * App id last seen by modeWatcher; starting at 255 makes the first run treat any other app id as
   * a change.
   */
  public static int lastSource = 255;
  /**
   * Persistent int cache keyed by this class's simple name: slot 2 holds the volume and slot 7 the
   * balance, written by the setters and read back by tickTask.
   */
  public AudioControl.PrefIntStringCache timer = new AudioControl.PrefIntStringCache(getClass().getSimpleName(), 32);
  
  /**
   * Same value as the volume slot 2 that setVolume and tickTask use as a literal.
   */
  public final int primaryIndex = 2;
  
  /**
   * Same value as the balance slot 7 that setBalance and tickTask use as a literal.
   */
  public final int secondaryIndex = 7;
  
  public int countdown = 0;
  
  public Runnable timeoutTask = new Runnable() {
      @Override
      public void run() {
        // Runs from accQueue; it posts tickTask and rearms the counter to 5, so each queue run
        // starts a fresh burst.
        ControlHub.CanbusKeys.postTask(CanbusController6.this.tickTask);
        CanbusController6.this.countdown = 5;
      }
    };
  
  public Runnable tickTask = new Runnable() {
      @Override
      public void run() {
        // Pre-decrement: from 5, the runs reaching 4, 3, 2 and 1 send a frame and the run reaching
        // 0 removes the task, so a burst sends four frames.
        if (--CanbusController6.this.countdown > 0) {
          CanSender.SerialDeviceSetup.sendMcuData(new int[] { 227, 129, 1, AppContext2.DataState.accOn });
          // Balance is restored before volume; each setter also republishes its parameter and
          // resends its MCU frame.
          if (AppContext2.DataState.accOn == 1) {
            CanbusController6.this.setBalance(CanbusController6.this.timer.loadInt(7, 0));
            CanbusController6.this.setVolume(CanbusController6.this.timer.loadInt(2, 0));
          } 
        } else {
          // Stops the burst and leaves the counter at 5 for the next timeoutTask.
          ControlHub.CanbusKeys.removeTask(CanbusController6.this.tickTask);
          CanbusController6.this.countdown = 5;
        } 
      }
    };
  
  public int muteFlag = 0;
  
  /**
   * Bit 4 of byte +3 in a type-36 frame; separate from the static CanBusState.reverseFlag, which
   * swaps two bits of byte +2 in the same frame.
   */
  public int reverseFlag = 0;
  
  public int seatFlag = 0;
  
  /**
   * Set when the mute/reverse handling opened the primary page, so clearing both flags later knows
   * to send key 6 and reset the video-ignore property.
   */
  public boolean videoIgnored = false;
  
  /**
   * Volume count saved on the 6318 platform before lowering it, restored when both flags clear.
   */
  public int savedTemp = 0;
  
  public Runnable modeWatcher = new Runnable() {
      @Override
      public void run() {
        // The frame goes out only when the id changed and the new id is not 13, but lastSource is
        // updated either way.
        if (CanbusController6.lastSource != AppContext2.DataState.currentAppId) {
          if (AppContext2.DataState.currentAppId != 13)
            CanSender.SerialDeviceSetup.sendMcuData(new int[] { 227, 198, 2, 176, 3 }); 
          CanbusController6.lastSource = AppContext2.DataState.currentAppId;
        } 
      }
    };
  
  public int lastCode = 0;
  
  /**
   * Row of codeTable for the key being held; 255 after a release.
   */
  public int selectedIndex;
  
  /**
   * Each row maps an incoming key code (column 0) to the value passed to sendKey (column 1);
   * lookup takes the first matching row, and code 224 is handled apart in parseFrame.
   */
  public int[][] codeTable = new int[][] { 
      { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 }, { 5, 18 }, { 6, 12 }, { 7, 2 }, { 8, 13 }, { 9, 1 }, { 10, 26 }, 
      { 11, 13 }, { 12, 6 }, { 14, 34 }, { 15, 35 }, { 16, 32 }, { 17, 33 }, { 18, 29 }, { 51, -1 }, { 52, 24 }, { 53, 22 }, 
      { 54, 53 }, { 55, 5 }, { 56, 38 }, { 57, 18 }, { 61, 56 }, { 63, 0 }, { 72, 29 }, { 73, 32 }, { 74, 33 }, { 75, 34 }, 
      { 76, 35 }, { 224, -1 } };
  
  /**
   * Publishes the level as parameter 99, stores it statically, sends it in an eight-int MCU frame,
   * and writes cache slot 2 only when the stored value differs.
   */
  public final void setVolume(int paramInt) {
    CanbusFactory.sendParam(99, paramInt);
    volumeLevel = paramInt;
    CanSender.SerialDeviceSetup.sendMcuData(new int[] { 227, 168, 5, volumeLevel, 0, 0, 0, 0 });
    if (this.timer.loadInt(2, 0) != volumeLevel)
      this.timer.setCachedInt(2, volumeLevel); 
  }
  
  /**
   * Same steps as setVolume with parameter 100, a five-int frame carrying 182, and cache slot 7.
   */
  public final void setBalance(int paramInt) {
    CanbusFactory.sendParam(100, paramInt);
    balanceLevel = paramInt;
    CanSender.SerialDeviceSetup.sendMcuData(new int[] { 227, 198, 2, 182, balanceLevel });
    if (this.timer.loadInt(7, 0) != balanceLevel)
      this.timer.setCachedInt(7, balanceLevel); 
  }
  
  @Override
  public void onInit() {
    this.timer.register();
    AppContext2.StateQueues.accQueue.addRunnable(this.timeoutTask, 1);
    AppContext2.StateQueues.appIdQueue.addRunnable(this.modeWatcher, 1);
    this.settings.packageNames = new String[] { "com.valdetra.canbus" };
    this.settings.type = 1;
    this.settings.mode = 1;
    this.settings.level = 0;
    this.settings.layout = 1;
    this.settings.index = 0;
    this.settings.offset = 0;
    this.settings.margin = 0;
    this.settings.padding = 0;
    this.settings.option = 0;
    this.settings.style = 0;
    this.settings.priority = 0;
  }
  
  @Override
  public void onRelease() {
    this.timer.release();
    AppContext2.StateQueues.accQueue.removeRunnable(this.timeoutTask);
    // tickTask is removed too, since a burst started by timeoutTask may still be pending.
    ControlHub.CanbusKeys.removeTask(this.tickTask);
    AppContext2.StateQueues.appIdQueue.removeRunnable(this.modeWatcher);
  }
  
  @Override
  public void registerCallbackWithMask(CanbusMessages.Request paramRequest, int paramInt1, int paramInt2) {
    // Only slots 0 to 100 are answered; any other index gets no reply.
    if (paramInt1 >= 0 && paramInt1 < 101)
      AudioControl.ModuleCallbackList.sendInts(paramRequest, paramInt1, CanBusState.slotValues[paramInt1]); 
  }
  
  @Override
  public CanbusMessages.ModuleData queryState(int paramInt1, int[] paramArrayOfint, float[] paramArrayOffloat, String[] paramArrayOfString) {
    return null;
  }
  
  @Override
  public void sendValues(int paramInt, int[] paramArrayOfint, float[] paramArrayOffloat, String[] paramArrayOfString) {
    // Type 0 carries an id/value pair and type 1 five raw values; other types are ignored.
    switch (paramInt) {
      case 0:
        switch (paramArrayOfint[0]) {
          // Ids 254 and 255 go through the setters so the level is also cached and published; any
          // other pair goes out generically, e.g. {10, 3} sends {227, 198, 2, 10, 3}.
          case 254:
            setBalance(paramArrayOfint[1]);
            return;
          case 255:
            setVolume(paramArrayOfint[1]);
            return;
        } 
        CanSender.SerialDeviceSetup.sendMcuData(new int[] { 227, 198, 2, paramArrayOfint[0], paramArrayOfint[1] });
        return;
      case 1:
        CanSender.SerialDeviceSetup.sendMcuData(new int[] { 227, 167, 5, paramArrayOfint[0], paramArrayOfint[1], paramArrayOfint[2], paramArrayOfint[3], paramArrayOfint[4] });
        return;
    } 
  }
  
  @Override
  public void parseFrame(byte[] paramArrayOfbyte, int paramInt1, int paramInt2) {
    int k;
    int b;
    switch (paramArrayOfbyte[paramInt1]) {
      case 32:
        // k is the key code byte and b the key state, 1 for press and 0 for release.
        k = paramArrayOfbyte[paramInt1 + 2];
        b = paramArrayOfbyte[paramInt1 + 3];
        this.lastCode = k & 0xFF;
        // k ends equal to codeTable.length when the code is not listed; code 9, for example, stops
        // at row 8, whose key value is 1.
        for (k = 0; k < this.codeTable.length && this.lastCode != this.codeTable[k][0]; k++);
        // remember the pressed key only when it is in the table
        if (k < this.codeTable.length && this.lastCode != 0)
          this.selectedIndex = k; 
        // Code 224 sends no key; a press opens the primary page unless it is already on top.
        if (this.lastCode == 224) {
          if ((b & 0xFF) == 1 && !AudioControl.AppLauncher.isCurrentPageTop())
            AudioControl.AppLauncher.launchPrimary(); 
        } else {
          if ((b & 0xFF) == 1) {
            if (k < this.codeTable.length)
              ControlHub.CanbusKeys.sendKey(this.codeTable[k][1], 0); 
            break;
          } 
          // A release uses the saved row rather than the current code, so a release carrying code
          // 0 still ends the key pressed earlier (row 8 sends key 1 with action 1).
          if ((b & 0xFF) == 0) {
            if (this.selectedIndex < this.codeTable.length && this.selectedIndex != 255)
              ControlHub.CanbusKeys.sendKey(this.codeTable[this.selectedIndex][1], 1); 
            this.selectedIndex = 255;
          } 
        } 
        break;
      case 33:
        // Bits of byte +2 become parameters 10 to 16 (bit 4 is not read); byte +3 gives three
        // flags plus a low nibble for parameter 21.
        k = paramArrayOfbyte[paramInt1 + 2];
        CanbusFactory.sendParam(10, k >> 7 & 0x1);
        CanbusFactory.sendParam(11, k >> 6 & 0x1);
        CanbusFactory.sendParam(12, k >> 5 & 0x1);
        CanbusFactory.sendParam(13, k >> 3 & 0x1);
        CanbusFactory.sendParam(62, k >> 2 & 0x1);
        CanbusFactory.sendParam(15, k >> 1 & 0x1);
        CanbusFactory.sendParam(16, k >> 0 & 0x1);
        k = paramArrayOfbyte[paramInt1 + 3];
        CanbusFactory.sendParam(18, k >> 7 & 0x1);
        CanbusFactory.sendParam(19, k >> 6 & 0x1);
        CanbusFactory.sendParam(20, k >> 5 & 0x1);
        CanbusFactory.sendParam(21, k >> 0 & 0xF);
        k = paramArrayOfbyte[paramInt1 + 4] & 0xFF;
        b = paramArrayOfbyte[paramInt1 + 5] & 0xFF;
        // The persist.fyt.reversetemp property swaps which byte feeds parameter 27 and which feeds
        // 28.
        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
          k = paramArrayOfbyte[paramInt1 + 5] & 0xFF;
          b = paramArrayOfbyte[paramInt1 + 4] & 0xFF;
        } 
        // Encoding shared by parameters 27, 28 and 40: 0 gives -2, 127 gives -3, 31 to 59 are
        // multiplied by 5 (44 becomes 220), anything else gives -1.
        if (k != 0) {
          if (k != 127) {
            if (k < 31 || k > 59) {
              CanbusFactory.sendParam(27, -1);
            } else {
              CanbusFactory.sendParam(27, k * 5);
            } 
          } else {
            CanbusFactory.sendParam(27, -3);
          } 
        } else {
          CanbusFactory.sendParam(27, -2);
        } 
        if (b != 0) {
          if (b != 127) {
            if (b < 31 || b > 59) {
              CanbusFactory.sendParam(28, -1);
            } else {
              CanbusFactory.sendParam(28, b * 5);
            } 
          } else {
            CanbusFactory.sendParam(28, -3);
          } 
        } else {
          CanbusFactory.sendParam(28, -2);
        } 
        // Bits 0, 2, 3 and 6 of byte +6 become parameters 67, 53, 65 and 37.
        k = paramArrayOfbyte[paramInt1 + 6];
        CanbusFactory.sendParam(67, k >> 0 & 0x1);
        CanbusFactory.sendParam(53, k >> 2 & 0x1);
        CanbusFactory.sendParam(65, k >> 3 & 0x1);
        CanbusFactory.sendParam(37, k >> 6 & 0x1);
        k = paramArrayOfbyte[paramInt1 + 7] & 0xFF;
        if (k != 0) {
          if (k != 127) {
            if (k < 31 || k > 59) {
              CanbusFactory.sendParam(40, -1);
            } else {
              CanbusFactory.sendParam(40, k * 5);
            } 
          } else {
            CanbusFactory.sendParam(40, -3);
          } 
        } else {
          CanbusFactory.sendParam(40, -2);
        } 
        // Bits 7 to 4 are single flags; the low nibble is a 0 to 15 value for parameter 44.
        k = paramArrayOfbyte[paramInt1 + 8];
        CanbusFactory.sendParam(42, k >> 7 & 0x1);
        CanbusFactory.sendParam(43, k >> 6 & 0x1);
        CanbusFactory.sendParam(46, k >> 5 & 0x1);
        CanbusFactory.sendParam(47, k >> 4 & 0x1);
        CanbusFactory.sendParam(44, k >> 0 & 0xF);
        k = paramArrayOfbyte[paramInt1 + 9];
        // Four 2-bit fields; the lowest is sent as a one-element array, the rest as plain ints.
        CanbusFactory.sendParam(29, new int[] { k >> 0 & 0x3 });
        CanbusFactory.sendParam(30, k >> 2 & 0x3);
        CanbusFactory.sendParam(31, k >> 4 & 0x3);
        CanbusFactory.sendParam(32, k >> 6 & 0x3);
        break;
      case 34:
        AppContext2.MainControl.setLevelOne(ControlHub.CommandPackets.encodeLouver(paramArrayOfbyte[paramInt1 + 2] & 0xFF));
        AppContext2.MainControl.setLevelTwo(ControlHub.CommandPackets.encodeLouver(paramArrayOfbyte[paramInt1 + 3] & 0xFF));
        AppContext2.MainControl.setLevelThree(ControlHub.CommandPackets.encodeLouver(paramArrayOfbyte[paramInt1 + 4] & 0xFF));
        AppContext2.MainControl.setLevelFour(ControlHub.CommandPackets.encodeLouver(paramArrayOfbyte[paramInt1 + 5] & 0xFF));
        break;
      case 35:
        k = paramArrayOfbyte[paramInt1 + 2] & 0xFF;
        b = paramArrayOfbyte[paramInt1 + 3] & 0xFF;
        int m = paramArrayOfbyte[paramInt1 + 4] & 0xFF;
        int n = paramArrayOfbyte[paramInt1 + 5] & 0xFF;
        // All-zero values turn MainControl off; non-zero values turn it on and restart
        // countdownTask at 6 only when they differ from the previous frame and callState is 0, so
        // an identical repeat does not retrigger it.
        if (k != 0 || b != 0 || m != 0 || n != 0) {
          if (ControlHub.CommandPackets.defaultLevelG == k && ControlHub.CommandPackets.defaultLevelH == b && ControlHub.CommandPackets.defaultLevelI == m && ControlHub.CommandPackets.defaultLevelJ == n) {
          
          } else if (AppContext2.DataState.callState == 0) {
            AppContext2.MainControl.setActive(1);
            ControlHub.CommandPackets.countdownK = 6;
            ControlHub.CanbusKeys.postTask(ControlHub.CommandPackets.countdownTask);
          } 
        } else {
          AppContext2.MainControl.setActive(0);
        } 
        // Stored after the comparison so the next frame is compared against this one.
        ControlHub.CommandPackets.defaultLevelG = k;
        ControlHub.CommandPackets.defaultLevelH = b;
        ControlHub.CommandPackets.defaultLevelI = m;
        ControlHub.CommandPackets.defaultLevelJ = n;
        AppContext2.MainControl.setValueOne(ControlHub.CommandPackets.encodeLouver(paramArrayOfbyte[paramInt1 + 2] & 0xFF));
        AppContext2.MainControl.setValueTwo(ControlHub.CommandPackets.encodeLouver(paramArrayOfbyte[paramInt1 + 3] & 0xFF));
        AppContext2.MainControl.setValueThree(ControlHub.CommandPackets.encodeLouver(paramArrayOfbyte[paramInt1 + 4] & 0xFF));
        AppContext2.MainControl.setValueFour(ControlHub.CommandPackets.encodeLouver(paramArrayOfbyte[paramInt1 + 5] & 0xFF));
        break;
      case 36:
        k = paramArrayOfbyte[paramInt1 + 2];
        if (CanBusState.reverseFlag == 0) {
          CanbusFactory.sendParam(2, k >> 7 & 0x1);
          CanbusFactory.sendParam(1, k >> 6 & 0x1);
        } else {
          CanbusFactory.sendParam(2, k >> 6 & 0x1);
          CanbusFactory.sendParam(1, k >> 7 & 0x1);
        } 
        CanbusFactory.sendParam(4, k >> 5 & 0x1);
        CanbusFactory.sendParam(3, k >> 4 & 0x1);
        CanbusFactory.sendParam(5, k >> 3 & 0x1);
        CanbusFactory.sendParam(0, k >> 2 & 0x1);
        // Runs only when bit 0 or bit 4 of byte +3 changed; the new bits are stored even when
        // sourceLocked blocks the handling, so that change is not acted on later.
        if (this.muteFlag != (paramArrayOfbyte[paramInt1 + 3] >> 0 & 0x1) || this.reverseFlag != (paramArrayOfbyte[paramInt1 + 3] >> 4 & 0x1)) {
          this.muteFlag = paramArrayOfbyte[paramInt1 + 3] >> 0 & 0x1;
          this.reverseFlag = paramArrayOfbyte[paramInt1 + 3] >> 4 & 0x1;
          if (AppContext2.DataState.sourceLocked == 0) {
            // Either flag set: open the primary page if needed, turn MainControl off, then apply
            // the platform action.
            if (this.muteFlag == 1 || this.reverseFlag == 1) {
              if (!AudioControl.AppLauncher.isCurrentPageTop()) {
                CanbusFactory.sendParam(98, 1);
                SystemProperties.set("persist.lesc.video.ignore", "true");
                AppContext.SystemController.sleepQuietly(200L);
                this.videoIgnored = true;
                AudioControl.AppLauncher.launchPrimary();
              } 
              AppContext2.MainControl.setActive(0);
              // Off the 6318 platform only the mute bit drives applyReversingFlag; on 6318 the
              // audio volume is lowered instead.
              if (!"6318".equals(AudioControl.SystemUtil.getStringProperty("ro.fyt.realplatform", ""))) {
                if (this.muteFlag == 1)
                  ((Chip)VehicleState.ModelConfig.moduleImpl).applyReversingFlag(2, true); 
              } else if ("6318".equals(AudioControl.SystemUtil.getStringProperty("ro.fyt.realplatform", ""))) {
                // Rounded by adding 0.5 and truncating, or 0 when xPosition is non-zero;
                // channelCount 20 with ratio 3/10 gives 6.5, so 6.
                k = (int)(0.5F + ((CarSettingsBus.EqState.xPosition == 0) ? (CarSettingsBus.EqState.channelCount * CarSettingsBus.EqState.ratioNumerator / CarSettingsBus.EqState.ratioDenominator) : 0.0F));
                this.savedTemp = CarSettingsBus.EqState.channelCount;
                CarSettingsBus.SoundManager.applyVolumeToAudio(k);
              } 
            } else if (this.muteFlag == 0 && this.reverseFlag == 0) {
              if (!"6318".equals(AudioControl.SystemUtil.getStringProperty("ro.fyt.realplatform", ""))) {
                ((Chip)VehicleState.ModelConfig.moduleImpl).applyReversingFlag(2, false);
              } else if ("6318".equals(AudioControl.SystemUtil.getStringProperty("ro.fyt.realplatform", ""))) {
                CarSettingsBus.SoundManager.applyVolumeToAudio(this.savedTemp);
              } 
              if (this.videoIgnored && AudioControl.AppLauncher.isCurrentPageTop()) {
                AppContext.SystemController.sleepQuietly(100L);
                ControlHub.CanbusKeys.sendKey(6, 0);
                ControlHub.CanbusKeys.sendKey(6, 1);
                AppContext.SystemController.sleepQuietly(350L);
                SystemProperties.set("persist.lesc.video.ignore", "false");
                CanbusFactory.sendParam(98, 0);
              } 
              // Cleared even when the page is no longer on top, so a later clear does not resend
              // key 6.
              this.videoIgnored = false;
            } 
          } 
        } 
        // Bits 2 and 3 of byte +6 reach applyLightStates on every type-36 frame, changed flags or
        // not.
        k = paramArrayOfbyte[paramInt1 + 6];
        ControlHub.CommandPackets.applyLightStates(k >> 2 & 0x1, k >> 3 & 0x1, 0);
        break;
      case 53:
        CanbusFactory.sendSteerAngleSigned16(paramArrayOfbyte[paramInt1 + 2], paramArrayOfbyte[paramInt1 + 3], true, 4608);
        break;
      case 48:
        // paramInt2 counts from paramInt1, so the name is every byte after the two leading ones,
        // decoded with the platform default charset.
        CanbusFactory.setDisplayName(new String(paramArrayOfbyte, paramInt1 + 2, paramInt2 - 2));
        break;
    } 
  }
}
