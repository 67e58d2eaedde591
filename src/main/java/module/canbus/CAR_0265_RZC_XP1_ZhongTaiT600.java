/*
 * Decodes frames from a car bus adapter into parameter slots, radar levels, outside temperature,
 * steering angle and key events, and encodes head-unit state back to the MCU. onInit reads
 * CanBusState.lockState once to choose settings and to register runnables on event notifiers and
 * queues; onRelease removes all of them. parseFrame switches on the frame type at data[offset],
 * then usually on CanBusState.lastSource to pick a byte layout. cmd turns UI command ids into MCU
 * frames. Key frames share lastKey and selectedIndex across calls so a release frame can finish
 * the press before it, and countdown ties the ACC-on notifier, the key queue and frame 127
 * together.
 */
package module.canbus;

import app.canbus.*;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import bsp.EventBsp;
import bsp.DataBspKey;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import app.bluetooth.BtNotifiers;
import module.bt.DataBt;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import app.ObjApp;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.HandlerRemove;
import util.IEventHandler;

import java.util.List;
import module.radio.DataRadio;

public class CAR_0265_RZC_XP1_ZhongTaiT600 extends BaseModule
{
  /**
   * Slot 1 of this store holds one persisted setting, read with default 1. cmd id 2 writes it, and
   * onInit and countdownTick resend it as parameter 135 and as MCU command -126 when lockState is
   * 17.
   */
  public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
  
  /**
   * Unsigned (0..255) key code from the latest key frame 32, so the 128 entry of codeMapK can
   * match.
   */
  public int lastKey = 0;
  /**
   * Row of the active code map for the key last pressed; 255 means no key is held, which also
   * fails every bound check below because no table has 255 rows.
   */
  public int selectedIndex = 255;
  public IEventHandler savedListener;
  
  // {key code from the car, key value} tables, one per car model
  public int[][] codeMapE = { { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 }, { 6, 2 }, { 7, 2 }, { 5, 12 }, { 8, 26 }, { 9, 18 } };
  /**
   * Fallback table for any lastSource not matched by another branch of frame 32; several car codes
   * share one key value, e.g. 18 and 20 both give 54.
   */
  public int[][] codeMapF = { { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 }, { 5, 18 }, { 6, 12 }, { 7, 2 }, { 8, 26 }, { 9, 0 }, { 16, 1 }, { 17, 5 }, { 18, 54 }, { 19, 55 }, { 20, 54 }, { 21, 13 }, { 22, 18 }, { 23, 6 }, { 24, 24 } };
  public int[][] codeMapG = { { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 }, { 6, 12 }, { 7, 2 }, { 5, 18 }, { 8, 26 }, { 9, 18 } };
  public int[][] codeMapH = { { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 }, { 5, 2 }, { 6, 12 }, { 7, 13 }, { 8, 18 }, { 9, 26 } };
  public int[][] codeMapI = { { 1, 7 }, { 2, 8 }, { 3, 3 }, { 4, 4 }, { 5, 12 }, { 7, 2 }, { 9, 18 }, { 10, 26 }, { 11, 13 } };
  public int[][] codeMapJ = { { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 }, { 5, 18 }, { 6, 12 }, { 7, 2 } };
  /**
   * Only this table has a code above 127 (128), reachable because the K branch compares the masked
   * lastKey and not the signed byte.
   */
  public int[][] codeMapK = { { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 }, { 6, 12 }, { 7, 2 },
      { 8, 18 }, { 9, 18 }, { 10, 26 }, 
      { 16, 13 }, { 17, 50 }, { 18, 12 }, { 19, 18 }, 
      { 32, 5 }, { 33, 1 }, { 34, 54 }, { 35, 54 }, { 36, 54 }, { 37, 53 }, 
      { 38, 21 }, { 39, 6 }, { 40, 9 }, { 41, 55 }, 
      { 42, 29 }, { 43, 32 }, { 44, 33 }, { 45, 38 }, { 46, 31 }, { 47, 30 }, { 128, 25 } };
  
  /**
   * Registered on channel, play time, track and app-id changes and on the key queue. For the
   * listed lock states it sends nothing; for all others it hands off to
   * CommandPackets.sendChannelInfo.
   */
  public Runnable resetTask = new Runnable()
  {
    @Override
    public void run()
    {
      // The skip list must stay in step with the lock states that sendModeCode and onInit treat as
      // separate protocols.
      switch (CanBusState.lockState)
      {
      case 9: 
      case 10: 
      case 11: 
      case 13: 
      case 14: 
      case 15: 
      case 16: 
      case 20: 
      case 21: 
      case 22: 
      case 23: 
      case 24: 
      case 25: 
      case 26: 
        return;
      }
      CommandPackets.sendChannelInfo();
    }
  };
  
  /**
   * Queued once in onInit for every lock state. It writes a mode frame chosen by lockState; lock
   * state 1 and any unlisted state send nothing. In every writeMcu call in this class the third
   * argument equals the count of payload bytes after it.
   */
  public Runnable sendModeCode = new Runnable()
  {
    @Override
    public void run()
    {
      switch (CanBusState.lockState)
      {
      case 2: 
        ToolkitDev.writeMcu(227, -30, 1, 1);
        break;
      case 1: 
        break;
      case 0: 
        ToolkitDev.writeMcu(227, -18, 2, 144, 2);
        break;
      case 9: 
        ToolkitDev.writeMcu(227, -18, 2, 82, 0);
        break;
      case 17: 
        ToolkitDev.writeMcu(227, -30, 1, 2);
        break;
      case 14: 
      case 22: 
        ToolkitDev.writeMcu(227, -18, 2, 82, 2);
        break;
      case 15: 
      case 23: 
        ToolkitDev.writeMcu(227, -18, 2, 82, 3);
        break;
      case 11: 
        ToolkitDev.writeMcu(227, -18, 2, 82, 1);
        break;
      case 16: 
      case 18: 
      case 19: 
      case 24: 
        ToolkitDev.writeMcu(227, -18, 2, 82, 4);
        break;
      case 20: 
        ToolkitDev.writeMcu(227, -18, 2, 82, 6);
        break;
      case 21: 
        ToolkitDev.writeMcu(227, -18, 2, 82, 1);
        break;
      case 25: 
        ToolkitDev.writeMcu(227, -18, 2, 82, 7);
        break;
      case 26: 
        ToolkitDev.writeMcu(227, -18, 2, 82, 8);
      }
    }
  };
  
  /**
   * Remaining ticks of the ACC-on repeat. Starting at 5, countdownTick sends on the ticks that
   * leave 4, 3, 2 and 1, so four frames go out before the runnable removes itself.
   */
  public byte countdown = 5;
  public Runnable resetCountdown = new Runnable()
  {
    @Override
    public void run()
    {
      // Queueing first and then setting 5 restarts the count even if an earlier repeat is still
      // running.
      CanbusKeys.addToQueue(CAR_0265_RZC_XP1_ZhongTaiT600.this.countdownTick);
      CAR_0265_RZC_XP1_ZhongTaiT600.this.countdown = 5;
    }
  };
  
  public Runnable countdownTick = new Runnable()
  {
    @Override
    public void run()
    {
      // Frame 127 sets countdown to 0, so the next tick decrements to -1, takes the else branch
      // and stops the repeat early.
      if (--CAR_0265_RZC_XP1_ZhongTaiT600.this.countdown > 0)
      {
        ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
        if (CanBusState.lockState == 17)
        {
          // Under lock state 17 each tick also resends the persisted setting, read from mSph slot
          // 1 with default 1.
          CanbusFactory.sendParam(135, CAR_0265_RZC_XP1_ZhongTaiT600.this.mSph.get(1, 1));
          ToolkitDev.writeMcu(227, -126, 1, CAR_0265_RZC_XP1_ZhongTaiT600.this.mSph.get(1, 1));
        }
      }
      else
      {
        // Resetting to 5 here leaves the field ready for the next ACC-on event.
        CanbusKeys.removeFromQueue(CAR_0265_RZC_XP1_ZhongTaiT600.this.countdownTick);
        CAR_0265_RZC_XP1_ZhongTaiT600.this.countdown = 5;
      }
    }
  };
  
  /**
   * Registered on app-id changes only for lock states 7 and 12. It builds an 8-byte frame: mode,
   * active flag, band, frequency low and high bytes, channel and two zero bytes. Band, frequency
   * and channel stay 0 unless the radio app (app id 1) is in front.
   */
  public Runnable sendDisplayCode = new Runnable()
  {
    @Override
    public void run()
    {
      int band = 0;
      int freqLow = 0;
      int freqHigh = 0;
      int channel = 0;
      int mode = 0;
      int radioMode = 1;
      
      switch (DataMain.sAppId)
      {
      case 8: 
      case 9: 
      case 10: 
        mode = 8;
        break;
      case 1: 
        mode = 1;
        int bandId = DataRadio.sBand;
        // Bands offset by 65536 map 0, 1, 2 to 1, 2, 3; plain bands 0 and 1 map to 17 and 18;
        // anything else gives 0. Example: sBand 65537 leaves 1, so band is 2.
        band = bandId - 65536 == 0 ? 1 : 1 == bandId - 65536 ? 2 : 2 == bandId - 65536 ? 3 : bandId - 0 == 0 ? 17 : 1 == bandId - 0 ? 18 : 0;
        radioMode = 1;
        // Frequency is split little-endian into two bytes, e.g. sFreq 10110 gives low 126 and high
        // 39.
        freqLow = DataRadio.sFreq & 0xFF;
        freqHigh = DataRadio.sFreq >> 8 & 0xFF;
        channel = DataRadio.sChannel & 0xFF;
        
        break;
      case 2: 
        mode = 5;
        break;
      
      case 3: 
        mode = 11;
      }
      
      // radioMode is always 1 here, so active is 1 only while mode is 1 (the radio app) and 0 for
      // every other mode.
      int active = mode == radioMode ? radioMode : 0;
      ToolkitDev.writeMcu(227, 192, 8, mode, active, band, freqLow, freqHigh, channel, 0, 0);
    }
  };
  
  /**
   * Queued by onInit for the lock states whose protocol takes a clock. It reads local time and
   * writes one of four frame layouts chosen by lastSource.
   */
  public Runnable sendTimeSync = new Runnable()
  {
    @Override
    public void run()
    {
      Time tm = new Time(Time.getCurrentTimezone());
      tm.setToNow();
      // 1 means the system is set to 12-hour display; the hour field below is still Time.hour,
      // 0..23.
      int is12HFormat = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
      // The year goes out as an offset from 2000, and the month is shifted to 1-based because
      // Time.month counts from 0.
      byte y = (byte)(tm.year - 2000);
      byte mon = (byte)(tm.month + 1);
      byte d = (byte)tm.monthDay;
      byte h = (byte)tm.hour;
      byte min = (byte)tm.minute;
      byte s = (byte)tm.second;
      if (CanBusState.lastSource == 393481)
      {
        // Flag and hour share one byte: flag in bit 7, hour in the low 5 bits. Hour 13 with the
        // 12-hour flag gives 0x80 | 0x0D = 0x8D.
        ToolkitDev.writeMcu(227, -31, 2, (byte)((is12HFormat & 0x1) << 7 | h & 0x1F), min);
      }
      else if (CanBusState.lastSource == 327945)
      {
        ToolkitDev.writeMcu(227, -125, 7, y, mon, d, is12HFormat, h, min, 0);
      }
      else if ((CanBusState.lastSource == 590089) || (CanBusState.lastSource == 655625) || (CanBusState.lastSource == 721161) || (CanBusState.lastSource == 1376521) || (CanBusState.lastSource == 852233) || (CanBusState.lastSource == 917769) || (CanBusState.lastSource == 1442057) || (CanBusState.lastSource == 1310985) || (CanBusState.lastSource == 1638665) || (CanBusState.lastSource == 1704201))
      {
        // Same packing, but the hour keeps 7 bits, and seconds are added after the minute.
        ToolkitDev.writeMcu(227, -90, 6, y, mon, d, (byte)((is12HFormat << 7 & 0x80) | h & 0x7F), min, s);
      }
      else
      {
        // Default layout puts a 0 between month and day and carries no 12-hour flag, unlike the
        // 327945 layout above, which has the same command and length.
        ToolkitDev.writeMcu(227, -125, 7, y, mon, 0, d, h, min, 0);
      }
    }
  };
  /**
   * Fired by NE_AIR_HJ_EVENT, which the hooked settings listener raises after setting sBspAirKey
   * to 230. Code 230 opens one of two activities depending on lastSource; code 242 opens a third,
   * but only for source 327945.
   */
  public Runnable launchPm25Activity = new Runnable()
  {
    @Override
    public void run()
    {
      switch (DataMain.sBspAirKey)
      {
      case 230: 
        // Exceptions from launching are swallowed so the notifier keeps running.
        try
        {
          if (CanBusState.lastSource == 393481) {
            CAR_0265_RZC_XP1_ZhongTaiT600.this.launchActivity("com.valdetra.carinfo.ztt600.PM25Act_Bnr");
          } else if (CanBusState.lastSource == 327945) {
            CAR_0265_RZC_XP1_ZhongTaiT600.this.launchActivity("com.valdetra.carinfo.ztt600.PM25Act_Luz");
          }
        }
        catch (Exception localException) {}
        break;
      case 242: 
        if (CanBusState.lastSource == 327945) {
          CAR_0265_RZC_XP1_ZhongTaiT600.this.launchActivity("com.valdetra.carinfo.ztt600.ZTTireAct_Luz");
        }
        break;
      }
    }
  };
  
  /**
   * Whether the phone was in call states 3, 4 or 5 at the previous notification.
   */
  public boolean pendingState = false;
  public Runnable sendSensorState = new Runnable()
  {
    @Override
    public void run()
    {
      int temp1 = 0;
      
      int state = DataBt.sPhoneState;
      // p marks states 3, 4 and 5 as active; the switch then gives them the codes 2, 1 and 3.
      boolean p = (state == 5) || (state == 3) || (state == 4);
      switch (state)
      {
      case 0: 
      case 1: 
      case 2: 
      case 6: 
        if (p != CAR_0265_RZC_XP1_ZhongTaiT600.this.pendingState) {
          temp1 = 4;
        }
        break;
      case 3: 
        temp1 = 2;
        break;
      case 4: 
        temp1 = 1;
        break;
      case 5: 
        temp1 = 3;
        break;
      }
      // Whenever p flips, this frame carries 0 whatever the switch chose, and only the next
      // notification with an unchanged p sends the state code. Example: idle, then state 4 sends
      // 0; a repeat of state 4 sends 1.
      if (CAR_0265_RZC_XP1_ZhongTaiT600.this.pendingState != p)
      {
        CAR_0265_RZC_XP1_ZhongTaiT600.this.pendingState = p;
        temp1 = 0;
      }
      ToolkitDev.writeMcu(227, -59, 1, temp1);
    }
  };
  
  /**
   * Settings defaults are set first and the lockState switch overrides them per protocol, so any
   * new lock state must also be added to resetTask and sendModeCode if it needs their behaviour.
   */
  @Override
  public void onInit()
  {
    // Only when the bus is enabled do channel and ACC events get hooked; the lockState work below
    // runs either way.
    if (CanBusState.isEnabled())
    {
      EventMain.primaryChannel.addNotify(resetTask, 1);
      EventMain.NE_PLAY_TIME.addNotify(resetTask, 1);
      EventMain.NE_PLAY_TRACK.addNotify(resetTask, 1);
      
      EventMain.NE_APP_ID.addNotify(resetTask, 1);
      CanbusKeys.addToQueue(resetTask);
      EventMain.NE_ACC_ON.addNotify(resetCountdown, 1);
    }
    this.settings.packageNames = new String[] { "com.valdetra.canbus" };
    this.settings.priority = 1;
    this.settings.mode = 0;
    this.settings.needsData = 0;
    this.settings.enabled = 1;
    this.settings.hideStatus = 0;
    // Unlike the per-state work below, sendModeCode is queued for every lock state.
    CanbusFactory.addToQueueJ(this.sendModeCode);
    this.settings.keepAlive = 0;
    switch (CanBusState.lockState)
    {
    case 1: 
    case 2: 
      this.settings.packageNames = null;
      break;
    case 3: 
      this.settings.hideStatus = 1;
      this.settings.keepAlive = 1;
      BtNotifiers.phoneStateNotifier.addNotify(this.sendSensorState, 1);
      break;
    case 5: 
      this.settings.needsData = 1;
      EventBsp.NE_AIR_HJ_EVENT.addNotify(this.launchPm25Activity, 1);
      // Lock states 5 and 6 replace the global settings listener so its type-1 event opens the
      // PM2.5 screen; onRelease puts the saved listener back.
      hookListener();
      CanbusFactory.addToQueueJ(this.sendTimeSync);
      break;
    case 6: 
      this.settings.hideStatus = 1;
      this.settings.needsData = 1;
      EventBsp.NE_AIR_HJ_EVENT.addNotify(this.launchPm25Activity, 1);
      hookListener();
      CanbusFactory.addToQueueJ(this.sendTimeSync);
      break;
    case 0: 
      this.settings.hideStatus = 1;
      break;
    case 17: 
      // Lock state 17 starts the store's tick and sends the persisted setting once at startup;
      // countdownTick repeats it after each ACC-on.
      this.mSph.addTick();
      CanbusFactory.sendParam(135, this.mSph.get(1, 1));
      ToolkitDev.writeMcu(227, -126, 1, this.mSph.get(1, 1));
      break;
    
    case 9: 
    case 11: 
    case 13: 
    case 14: 
    case 21: 
    case 22: 
      this.settings.needsData = 1;
      CanbusFactory.addToQueueJ(this.sendTimeSync);
      break;
    case 12: 
      // Lock states 12 and 7 differ only in this frame's last byte, 0 versus 1.
      ToolkitDev.writeMcu(227, -58, 2, 19, 0);
      this.settings.hideStatus = 1;
      this.settings.keepAlive = 1;
      BtNotifiers.phoneStateNotifier.addNotify(this.sendSensorState, 1);
      EventMain.NE_APP_ID.addNotify(this.sendDisplayCode, 1);
      break;
    case 7: 
      ToolkitDev.writeMcu(227, -58, 2, 19, 1);
      this.settings.hideStatus = 1;
      this.settings.keepAlive = 1;
      BtNotifiers.phoneStateNotifier.addNotify(this.sendSensorState, 1);
      EventMain.NE_APP_ID.addNotify(this.sendDisplayCode, 1);
      break;
    case 10: 
      this.settings.packageNames = null;
      this.settings.needsData = 1;
      CanbusFactory.addToQueueJ(this.sendTimeSync);
      break;
    case 8: 
      this.settings.needsData = 1;
      break;
    case 20: 
      this.settings.needsData = 1;
      this.settings.hideStatus = 1;
      CanbusFactory.addToQueueJ(this.sendTimeSync);
      break;
    case 16: 
    case 18: 
    case 19: 
    case 24: 
      this.settings.needsData = 1;
      CanbusFactory.addToQueueJ(this.sendTimeSync);
      BtNotifiers.phoneStateNotifier.addNotify(this.sendSensorState, 1);
      break;
    case 26: 
    case 25: 
      this.settings.needsData = 1;
      this.settings.hideStatus = 1;
      CanbusFactory.addToQueueJ(this.sendTimeSync);
      BtNotifiers.phoneStateNotifier.addNotify(this.sendSensorState, 1);
    }
    // Configuration orientation 1 is portrait, which forces the status bar visible; this must stay
    // after the switch or the per-state value would win.
    if (App.getInstance().getResources().getConfiguration().orientation == 1) {
      this.settings.hideStatus = 0;
    }
  }
  
  /**
   * Each command id writes MCU frames from ints. Every branch tests null and length before
   * indexing, so a short or missing array is ignored.
   */
  @Override
  public void cmd(int id, final int[] ints, float[] floats, String[] strings)
  {
    switch (id)
    {
    case 0: 
      if ((ints != null) && (ints.length > 0)) {
        // Within command 0 the frame layout depends on lastSource; the fallback sends only ints[0]
        // with a fixed 1.
        if (CanBusState.lastSource == 327945)
        {
          if (hasLength(ints, 2)) {
            ToolkitDev.writeMcu(227, -126, 2, ints[0], ints[1]);
          }
        }
        else if ((CanBusState.lastSource == 393481) || (CanBusState.lastSource == 524553))
        {
          if (hasLength(ints, 1))
          {
            ToolkitDev.writeMcu(227, -32, 2, ints[0], 1);
            // Sends a press (1), then the same code with 0 after 100 ms, which the final ints
            // array makes available to the delayed Runnable.
            HandlerRemove.getInstance().postDelayed(new Runnable()
            {
              @Override
              public void run()
              {
                ToolkitDev.writeMcu(227, -32, 2, ints[0], 0);
              }
            }, 100L);
          }
        }
        else if (CanBusState.lastSource == 265) {
          if (hasLength(ints, 6)) {
            ToolkitDev.writeMcu(227, -57, 6, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
          }
        } else {
          ToolkitDev.writeMcu(227, -88, 2, ints[0], 1);
        }
      }
      break;
    case 1: 
      if ((ints != null) && (ints.length > 0)) {
        if ((CanBusState.lastSource == 393481) || (CanBusState.lastSource == 524553))
        {
          if (hasLength(ints, 2)) {
            // For these sources ints[0] is the MCU command byte itself and ints[1] its single
            // payload byte.
            ToolkitDev.writeMcu(227, ints[0], 1, ints[1]);
          }
        }
        else if (hasLength(ints, 2)) {
          ToolkitDev.writeMcu(227, -58, 2, ints[0], ints[1]);
        }
      }
      break;
    case 2: 
      // Nothing is sent when the value equals the stored one (default 1), so repeated commands
      // cause no traffic.
      if ((ints != null) && (ints.length > 0) && 
        (ints[0] != this.mSph.get(1, 1)))
      {
        CanbusFactory.sendParam(135, ints[0]);
        // Persisting between the two sends lets later countdownTick repeats resend the new value.
        this.mSph.put(1, ints[0]);
        ToolkitDev.writeMcu(227, -126, 1, ints[0]);
      }
      
      break;
    case 3: 
      if ((ints != null) && (ints.length == 2)) {
        ToolkitDev.writeMcu(227, -125, 2, ints[0], ints[1]);
      }
      break;
    case 4: 
      if ((ints != null) && (ints.length >= 2)) {
        ToolkitDev.writeMcu(227, -32, 2, ints[0], ints[1]);
      }
      break;
    case 5: 
      if ((ints != null) && (ints.length >= 2)) {
        ToolkitDev.writeMcu(227, -112, 2, ints[0], ints[1]);
      }
      break;
    case 6: 
      if ((ints != null) && (ints.length >= 3)) {
        ToolkitDev.writeMcu(227, -31, 3, ints[0], ints[1], ints[2]);
      }
      break;
    case 1005: 
      if ((ints != null) && (ints.length > 0)) {
        // The value goes out 1-based, so an ints[0] of 0 is sent as 1.
        ToolkitDev.writeMcu(227, -89, 1, ints[0] + 1);
      }
      break;
    
    case 1003: 
      if ((ints != null) && (ints.length > 0))
      {
        // For 1 a first frame follows the reverse-gear state (0 when sHostBackcar is 1, else 1),
        // then a second frame always carries 0 for 1 and 1 for anything else.
        if (ints[0] == 1) {
          if (DataMain.sHostBackcar == 1) {
            ToolkitDev.writeMcu(227, -58, 2, 13, 0);
          } else {
            ToolkitDev.writeMcu(227, -58, 2, 13, 1);
          }
        }
        ToolkitDev.writeMcu(227, -58, 2, 13, ints[0] == 1 ? 0 : 1);
      }
      break;
    }
  }
  
  /**
   * data[offset] is the frame type and payload bytes start at offset + 2; offset + 1 is never
   * read. Callers must supply as many bytes as the case reads, up to offset + 20 for type 66,
   * since no case checks length.
   */
  @Override
  public void parseFrame(byte[] data, int offset, int length)
  {
    switch (data[offset])
    {
    case 20: 
      CanbusFactory.sendParam(121, data[(offset + 2)]);
      break;
    case 22: 
      if ((CanBusState.lastSource == 459017) || (CanBusState.lastSource == 786697))
      {
        // Little-endian 16-bit value scaled down by 16, e.g. bytes 0x40, 0x06 give 1600 and send
        // 100.
        int value = data[(offset + 3)] << 8 & 0xFF00 | data[(offset + 2)] & 0xFF;
        CanbusFactory.sendParam(1031, new int[] { value / 16 });
      }
      break;
    case 48: 
      if ((CanBusState.lastSource == 590089) || (CanBusState.lastSource == 655625) || (CanBusState.lastSource == 721161) || (CanBusState.lastSource == 1376521) || (CanBusState.lastSource == 917769) || (CanBusState.lastSource == 1442057) || (CanBusState.lastSource == 1310985) || (CanBusState.lastSource == 1638665) || (CanBusState.lastSource == 1704201) || (CanBusState.lastSource == 852233) || (CanBusState.lastSource == 983305) || (CanBusState.lastSource == 1507593) || (CanBusState.lastSource == 1048841) || (CanBusState.lastSource == 1573129) || (CanBusState.lastSource == 1179913) || (CanBusState.lastSource == 1245449))
      {
        // For this source group frame 48 carries a steering angle; for every other source it
        // carries text.
        CanbusFactory.sendSteerAngle(data[(offset + 3)], data[(offset + 2)], false, 6400);
      
      }
      else
      {
        // Text is decoded from length - 2 payload bytes with the platform default charset.
        CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
      }
      break;
    case 104: 
      if ((CanBusState.lastSource == 393481) || (CanBusState.lastSource == 524553))
      {
        int value = data[(offset + 3)] << 8 & 0xFF00 | data[(offset + 2)] & 0xFF;
        CanbusFactory.sendParam(1032, new int[] { value });
      }
      break;
    case 106: 
      if ((CanBusState.lastSource == 393481) || (CanBusState.lastSource == 524553))
      {
        int value = data[(offset + 3)] << 8 & 0xFF00 | data[(offset + 2)] & 0xFF;
        CanbusFactory.sendParam(1031, new int[] { value });
      }
      break;
    case 127: 
      // Besides the display name, this ends any running ACC repeat at its next tick.
      this.countdown = 0;
      CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
      break;
    case 29: 
      if ((CanBusState.lastSource == 459017) || (CanBusState.lastSource == 786697))
      {
        // Each radar zone uses only the low nibble of its byte, 0..15.
        HandlerMain.radarFl(data[(offset + 2)] & 0xF);
        HandlerMain.radarFml(data[(offset + 3)] & 0xF);
        HandlerMain.radarFmr(data[(offset + 4)] & 0xF);
        HandlerMain.radarFr(data[(offset + 5)] & 0xF);
      }
      break;
    case 30: 
      if ((CanBusState.lastSource == 459017) || (CanBusState.lastSource == 786697))
      {
        HandlerMain.radarRl(data[(offset + 2)] & 0xF);
        HandlerMain.radarRml(data[(offset + 3)] & 0xF);
        HandlerMain.radarRmr(data[(offset + 4)] & 0xF);
        HandlerMain.radarRr(data[(offset + 5)] & 0xF);
      }
      break;
    case 53: 
      if (CanBusState.lastSource == 327945)
      {
        // The byte at offset + 3 is passed first here and in frame 48, while the default branch of
        // frame 41 passes offset + 2 first.
        CanbusFactory.sendSteerAngle(data[(offset + 3)], data[(offset + 2)], true, 9216);
      }
      break;
    case 54: 
      if ((CanBusState.lastSource == 590089) || (CanBusState.lastSource == 655625) || (CanBusState.lastSource == 721161) || (CanBusState.lastSource == 1376521) || (CanBusState.lastSource == 917769) || (CanBusState.lastSource == 1442057) || (CanBusState.lastSource == 1310985) || (CanBusState.lastSource == 1638665) || (CanBusState.lastSource == 1704201) || (CanBusState.lastSource == 852233) || (CanBusState.lastSource == 983305) || (CanBusState.lastSource == 1507593) || (CanBusState.lastSource == 1048841) || (CanBusState.lastSource == 1573129) || (CanBusState.lastSource == 1179913) || (CanBusState.lastSource == 1245449))
      {
        byte raw = data[(offset + 2)];
        
        // Low 7 bits are steps of 10 around 1000; raw 0x85 gives steps 5 with bit 7 set, so 950,
        // while 0x05 gives 1050.
        int steps = raw & 0x7F;
        if (steps <= 127)
        {
          // Top bit set means a negative offset from 1000
          HandlerMain.tempOut((raw & 0x80) == 128 ? 1000 - steps * 10 : steps * 10 + 1000);
        }
      }
      break;
    case 56: 
      // Eight unsigned bytes fill parameters 99..106; frame 37 below overwrites 103..106 from a
      // shorter payload.
      CanbusFactory.sendParam(99, data[(offset + 2)] & 0xFF);
      CanbusFactory.sendParam(100, data[(offset + 3)] & 0xFF);
      CanbusFactory.sendParam(101, data[(offset + 4)] & 0xFF);
      CanbusFactory.sendParam(102, data[(offset + 5)] & 0xFF);
      CanbusFactory.sendParam(103, data[(offset + 6)] & 0xFF);
      CanbusFactory.sendParam(104, data[(offset + 7)] & 0xFF);
      CanbusFactory.sendParam(105, data[(offset + 8)] & 0xFF);
      CanbusFactory.sendParam(106, data[(offset + 9)] & 0xFF);
      break;
    case 57: 
    {
      byte flags1 = data[(offset + 2)];
      byte flags2 = data[(offset + 3)];
      CanbusFactory.sendParam(107, flags1 >> 7 & 0x1);
      CanbusFactory.sendParam(108, flags1 >> 6 & 0x1);
      CanbusFactory.sendParam(109, flags1 >> 5 & 0x1);
      CanbusFactory.sendParam(110, flags1 >> 4 & 0x1);
      // Bit 3 feeds parameter 112 and bit 2 feeds 111, so the parameter order is not the bit order
      // here.
      CanbusFactory.sendParam(112, flags1 >> 3 & 0x1);
      CanbusFactory.sendParam(111, flags1 >> 2 & 0x1);
      CanbusFactory.sendParam(113, flags2 >> 4 & 0x1);
      CanbusFactory.sendParam(114, flags2 >> 3 & 0x1);
      CanbusFactory.sendParam(115, flags2 >> 2 & 0x1);
      CanbusFactory.sendParam(116, flags2 >> 7 & 0x1);
      CanbusFactory.sendParam(117, flags2 >> 6 & 0x1);
      CanbusFactory.sendParam(118, flags2 >> 5 & 0x1);
      CanbusFactory.sendParam(119, flags2 >> 0 & 0x1);
      break;
    }
    case 80: 
      if ((CanBusState.lastSource == 459017) || (CanBusState.lastSource == 786697))
      {
        // Little-endian 16-bit value sent unscaled, unlike frame 22 from the same sources.
        int value = data[(offset + 2)] & 0xFF | (data[(offset + 3)] << 8 & 0xFF00);
        CanbusFactory.sendParam(1032, new int[] { value });
      }
      break;
    case 81: 
      // This list leaves out 655625, which the frame 48 and 54 lists include, so that source
      // ignores frame 81.
      if ((CanBusState.lastSource == 590089) || (CanBusState.lastSource == 721161) || (CanBusState.lastSource == 1376521) || (CanBusState.lastSource == 917769) || (CanBusState.lastSource == 1442057) || (CanBusState.lastSource == 1310985) || (CanBusState.lastSource == 1638665) || (CanBusState.lastSource == 1704201) || (CanBusState.lastSource == 983305) || (CanBusState.lastSource == 1048841) || (CanBusState.lastSource == 1573129) || (CanBusState.lastSource == 852233) || (CanBusState.lastSource == 1507593) || (CanBusState.lastSource == 1179913) || (CanBusState.lastSource == 1245449))
      {
        byte flags = data[(offset + 2)];
        CanbusFactory.sendParam(158, flags >> 7 & 0x1);
        // Two-bit fields yield 0..3; the rest are single-bit flags.
        CanbusFactory.sendParam(160, flags >> 5 & 0x3);
        CanbusFactory.sendParam(163, flags >> 3 & 0x3);
        CanbusFactory.sendParam(161, flags >> 2 & 0x1);
        CanbusFactory.sendParam(162, flags >> 1 & 0x1);
        CanbusFactory.sendParam(159, flags >> 0 & 0x1);
        CanbusFactory.sendParam(164, new int[] { data[(offset + 3)] >> 7 & 0x1 });
        CanbusFactory.sendParam(165, data[(offset + 3)] >> 6 & 0x1);
        CanbusFactory.sendParam(166, data[(offset + 3)] >> 5 & 0x1);
        CanbusFactory.sendParam(167, data[(offset + 3)] >> 4 & 0x1);
        CanbusFactory.sendParam(172, data[(offset + 3)] >> 3 & 0x1);
        CanbusFactory.sendParam(168, data[(offset + 4)] & 0xFF);
        CanbusFactory.sendParam(169, new int[] { data[(offset + 5)] >> 7 & 0x1 });
        CanbusFactory.sendParam(170, data[(offset + 5)] >> 6 & 0x1);
        CanbusFactory.sendParam(171, data[(offset + 5)] >> 4 & 0x3);
        CanbusFactory.sendParam(173, new int[] { data[(offset + 6)] >> 7 & 0x1 });
        CanbusFactory.sendParam(174, data[(offset + 6)] >> 6 & 0x1);
        
        CanbusFactory.sendParam(175, data[(offset + 6)] >> 4 & 0x3);
        CanbusFactory.sendParam(176, data[(offset + 6)] >> 3 & 0x1);
        CanbusFactory.sendParam(177, data[(offset + 6)] >> 2 & 0x1);
        CanbusFactory.sendParam(178, data[(offset + 6)] >> 1 & 0x1);
        CanbusFactory.sendParam(179, data[(offset + 6)] >> 0 & 0x1);
        CanbusFactory.sendParam(180, new int[] { data[(offset + 7)] >> 7 & 0x1 });
        CanbusFactory.sendParam(181, data[(offset + 7)] >> 6 & 0x1);
        CanbusFactory.sendParam(182, data[(offset + 7)] >> 5 & 0x1);
        CanbusFactory.sendParam(183, data[(offset + 7)] >> 3 & 0x3);
        CanbusFactory.sendParam(184, data[(offset + 7)] >> 2 & 0x1);
      }
      
      break;
    case 32: 
      if (CanBusState.isEnabled())
      {
        // Key press and release use the same frame: a nonzero state sends the mapped key with 0,
        // and a zero state sends the remembered key with 1. Example with codeMapE: code 5 down
        // finds row 6 and sends 12 with 0; a release with code 0 matches no row, so row 6 still
        // holds and 12 goes out with 1.
        byte keyCode = data[(offset + 2)];
        byte keyState = data[(offset + 3)];
        this.lastKey = (keyCode & 0xFF);
        int index;
        if ((CanBusState.lastSource == 131337) || (CanBusState.lastSource == 1114377))
        {
          for (index = 0; index < this.codeMapE.length; index++) {
            if (this.lastKey == this.codeMapE[index][0])
            {
              // Code 0 never replaces selectedIndex, so a release frame that carries code 0 still
              // ends the key pressed before it.
              if (this.lastKey != 0) {
                this.selectedIndex = index;
              }
              break;
            }
          }
          // A code absent from the table leaves index equal to the table length, so nothing is
          // sent on press.
          if ((keyState & 0xFF) != 0)
          {
            if (index < this.codeMapE.length) {
              CanbusKeys.setKeyValue(this.codeMapE[index][1], 0);
            }
          }
          else
          {
            if ((this.selectedIndex < this.codeMapE.length) && (this.selectedIndex != 255)) {
              CanbusKeys.setKeyValue(this.codeMapE[this.selectedIndex][1], 1);
            }
            // Clearing to 255 after release keeps a second release frame from repeating the key.
            this.selectedIndex = 255;
          }
        }
        else if (CanBusState.lastSource == 327945)
        {
          for (index = 0; index < this.codeMapH.length; index++) {
            // The signed keyCode is compared here, which works because codeMapH holds no code
            // above 127.
            if (this.codeMapH[index][0] == keyCode)
            {
              if (keyCode != 0) {
                this.selectedIndex = index;
              }
              break;
            }
          }
          if (keyState != 0)
          {
            if (index < this.codeMapH.length) {
              CanbusKeys.setKeyValue(this.codeMapH[index][1], 0);
            }
          }
          else if (this.selectedIndex < this.codeMapH.length) {
            CanbusKeys.setKeyValue(this.codeMapH[this.selectedIndex][1], 1);
          }
        }
        else if ((CanBusState.lastSource == 393481) || (CanBusState.lastSource == 524553))
        {
          for (index = 0; index < this.codeMapI.length; index++) {
            if (this.codeMapI[index][0] == keyCode)
            {
              if (keyCode != 0) {
                this.selectedIndex = index;
              }
              break;
            }
          }
          if (keyState != 0)
          {
            if (index < this.codeMapI.length) {
              CanbusKeys.setKeyValue(this.codeMapI[index][1], 0);
            }
          }
          else if (this.selectedIndex < this.codeMapI.length) {
            CanbusKeys.setKeyValue(this.codeMapI[this.selectedIndex][1], 1);
          }
        }
        else if ((CanBusState.lastSource == 459017) || (CanBusState.lastSource == 786697))
        {
          for (index = 0; index < this.codeMapJ.length; index++) {
            if (this.codeMapJ[index][0] == keyCode)
            {
              if (keyCode != 0) {
                this.selectedIndex = index;
              }
              break;
            }
          }
          // This protocol has three states: 1 sends the key with 0, 2 sends it with 2, and any
          // other state is treated as release.
          if (keyState == 1)
          {
            if (index < this.codeMapJ.length) {
              CanbusKeys.setKeyValue(this.codeMapJ[index][1], 0);
            }
          }
          else if (keyState == 2)
          {
            if (index < this.codeMapJ.length) {
              CanbusKeys.setKeyValue(this.codeMapJ[index][1], 2);
            }
          }
          else if (this.selectedIndex < this.codeMapJ.length)
          {
            CanbusKeys.setKeyValue(this.codeMapJ[this.selectedIndex][1], 1);
          }
        }
        else if ((CanBusState.lastSource == 590089) || (CanBusState.lastSource == 655625) || (CanBusState.lastSource == 721161) || (CanBusState.lastSource == 1376521) || (CanBusState.lastSource == 852233) || (CanBusState.lastSource == 917769) || (CanBusState.lastSource == 1442057) || (CanBusState.lastSource == 1310985) || (CanBusState.lastSource == 1638665) || (CanBusState.lastSource == 1704201) || (CanBusState.lastSource == 983305) || (CanBusState.lastSource == 1507593) || (CanBusState.lastSource == 1048841) || (CanBusState.lastSource == 1573129) || (CanBusState.lastSource == 1179913) || (CanBusState.lastSource == 1245449))
        {
          // The masked code lets car code 128 match the last codeMapK row.
          this.lastKey = (keyCode & 0xFF);
          for (index = 0; index < this.codeMapK.length; index++) {
            if (this.lastKey == this.codeMapK[index][0])
            {
              if (this.lastKey != 0) {
                this.selectedIndex = index;
              }
              break;
            }
          }
          if ((keyState & 0xFF) != 0)
          {
            if (index < this.codeMapK.length) {
              CanbusKeys.setKeyValue(this.codeMapK[index][1], 0);
            }
          }
          else
          {
            if ((this.selectedIndex < this.codeMapK.length) && (this.selectedIndex != 255)) {
              CanbusKeys.setKeyValue(this.codeMapK[this.selectedIndex][1], 1);
            }
            this.selectedIndex = 255;
          }
        }
        else {
          for (index = 0; index < this.codeMapF.length; index++) {
            if (this.lastKey == this.codeMapF[index][0])
            {
              if (this.lastKey != 0) {
                this.selectedIndex = index;
              }
              break;
            }
          }
          // Only states 0 and 1 are acted on; any other state leaves selectedIndex untouched.
          int state = keyState & 0xFF;
          if (state == 1)
          {
            if (index < this.codeMapF.length) {
              CanbusKeys.setKeyValue(this.codeMapF[index][1], 0);
            }
          }
          else if (state == 0)
          {
            if ((this.selectedIndex < this.codeMapF.length) && (this.selectedIndex != 255)) {
              CanbusKeys.setKeyValue(this.codeMapF[this.selectedIndex][1], 1);
            }
            this.selectedIndex = 255;
          }
        }
      }
      
      break;
    case 33: 
    {
      // Climate frame with three layouts, chosen first by lastSource and then by lockState 5,
      // lockState 6 or 8, and a default. Parameter numbers stay the same across layouts while the
      // bit positions differ.
      int byte2 = data[(offset + 2)] & 0xFF;
      int byte3 = data[(offset + 3)] & 0xFF;
      int byte4 = data[(offset + 4)] & 0xFF;
      int byte5 = data[(offset + 5)] & 0xFF;
      int byte6 = data[(offset + 6)] & 0xFF;
      int byte7 = data[(offset + 7)] & 0xFF;
      if ((CanBusState.lastSource == 459017) || (CanBusState.lastSource == 196873) || (CanBusState.lastSource == 786697))
      {
        CanbusFactory.sendParam(10, byte2 >> 7 & 0x1);
        CanbusFactory.sendParam(11, byte2 >> 6 & 0x1);
        CanbusFactory.sendParam(12, byte2 >> 5 & 0x1);
        CanbusFactory.sendParam(13, byte2 >> 3 & 0x1);
        CanbusFactory.sendParam(14, byte2 >> 2 & 0x1);
        
        // Blow mode code -> individual flags
        int flag18 = 0;
        int flag19 = 0;
        int flag20 = 0;
        // Blow mode 1..5 is spread over three flags, e.g. 2 sets 19 and 20 and 4 sets 18 and 20;
        // any other code clears all three. The raw code also goes to 77.
        switch (byte3)
        {
        case 1: 
          flag19 = 1;
          break;
        case 2: 
          flag19 = 1;
          flag20 = 1;
          break;
        case 3: 
          flag20 = 1;
          break;
        case 4: 
          flag18 = 1;
          flag20 = 1;
          break;
        case 5: 
          flag18 = 1;
          break;
        }
        CanbusFactory.sendParam(18, flag18);
        CanbusFactory.sendParam(19, flag19);
        CanbusFactory.sendParam(20, flag20);
        CanbusFactory.sendParam(77, byte3);
        CanbusFactory.sendParam(21, byte4 & 0xF);
        // When this system property is true the left and right temperature bytes are swapped
        // before decoding.
        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false))
        {
          byte5 = data[(offset + 6)] & 0xFF;
          byte6 = data[(offset + 5)] & 0xFF;
        }
        // 0 sends -2 and 31 sends -3; 1..14 pass through, and any other value sends -1.
        if (byte5 == 0) {
          CanbusFactory.sendParam(27, -2);
        } else if (byte5 == 31) {
          CanbusFactory.sendParam(27, -3);
        } else if ((byte5 > 0) && (byte5 < 15)) {
          CanbusFactory.sendParam(27, byte5);
        } else {
          CanbusFactory.sendParam(27, -1);
        }
        if (byte6 == 0) {
          CanbusFactory.sendParam(28, -2);
        } else if (byte6 == 31) {
          CanbusFactory.sendParam(28, -3);
        } else if ((byte6 > 0) && (byte6 < 15)) {
          CanbusFactory.sendParam(28, byte6);
        } else {
          CanbusFactory.sendParam(28, -1);
        }
        CanbusFactory.sendParam(65, byte7 >> 7 & 0x1);
        CanbusFactory.sendParam(16, byte7 >> 6 & 0x1);
        CanbusFactory.sendParam(53, byte7 >> 3 & 0x1);
        CanbusFactory.sendParam(58, byte7 >> 2 & 0x1);
      }
      else if (CanBusState.lockState == 5)
      {
        CanbusFactory.sendParam(10, byte2 >> 7 & 0x1);
        CanbusFactory.sendParam(11, byte2 >> 6 & 0x1);
        CanbusFactory.sendParam(12, byte2 >> 5 & 0x1);
        CanbusFactory.sendParam(33, byte2 >> 4 & 0x1);
        CanbusFactory.sendParam(13, byte2 >> 3 & 0x1);
        CanbusFactory.sendParam(14, byte2 >> 2 & 0x1);
        CanbusFactory.sendParam(16, byte2 >> 1 & 0x1);
        CanbusFactory.sendParam(65, byte2 >> 0 & 0x1);
        

        CanbusFactory.sendParam(18, byte3 >> 7 & 0x1);
        CanbusFactory.sendParam(19, byte3 >> 6 & 0x1);
        CanbusFactory.sendParam(20, new int[] { byte3 >> 5 & 0x1 });
        CanbusFactory.sendParam(77, byte3 >> 5 & 0x7);
        CanbusFactory.sendParam(21, byte3 & 0xF);
        
        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false))
        {
          byte4 = data[(offset + 5)] & 0xFF;
          byte5 = data[(offset + 4)] & 0xFF;
        }
        // Here 0 sends -2 and 127 sends -3; 30..64 are multiplied by 5 (44 gives 220), and
        // anything else sends -1.
        if (byte4 == 0) {
          CanbusFactory.sendParam(27, -2);
        } else if (byte4 == 127) {
          CanbusFactory.sendParam(27, -3);
        } else if ((byte4 > 29) && (byte4 <= 64)) {
          CanbusFactory.sendParam(27, byte4 * 5);
        } else {
          CanbusFactory.sendParam(27, -1);
        }
        if (byte5 == 0) {
          CanbusFactory.sendParam(28, -2);
        } else if (byte5 == 127) {
          CanbusFactory.sendParam(28, -3);
        } else if ((byte5 > 29) && (byte5 <= 64)) {
          CanbusFactory.sendParam(28, byte5 * 5);
        } else {
          CanbusFactory.sendParam(28, -1);
        }
        CanbusFactory.sendParam(53, byte6 >> 7 & 0x1);
        CanbusFactory.sendParam(37, byte6 >> 6 & 0x1);
        CanbusFactory.sendParam(29, byte6 >> 2 & 0x3);
        CanbusFactory.sendParam(30, byte6 & 0x3);
        // The signed byte at offset + 7 gives outside temperature in tenths around 1000, e.g. -5
        // gives 950.
        HandlerMain.tempOut(data[(offset + 7)] * 10 + 1000);
      }
      else if ((CanBusState.lockState == 6) || (CanBusState.lockState == 8))
      {
        CanbusFactory.sendParam(10, byte2 >> 7 & 0x1);
        CanbusFactory.sendParam(11, byte2 >> 6 & 0x1);
        CanbusFactory.sendParam(12, byte2 >> 5 & 0x1);
        CanbusFactory.sendParam(16, byte2 >> 4 & 0x1);
        CanbusFactory.sendParam(65, byte2 >> 3 & 0x1);
        CanbusFactory.sendParam(13, byte2 >> 2 & 0x1);
        CanbusFactory.sendParam(53, byte2 >> 1 & 0x1);
        CanbusFactory.sendParam(58, byte2 >> 0 & 0x1);
        

        CanbusFactory.sendParam(19, byte3 >> 7 & 0x1);
        CanbusFactory.sendParam(20, byte3 >> 6 & 0x1);
        CanbusFactory.sendParam(18, new int[] { byte3 >> 5 & 0x1 });
        CanbusFactory.sendParam(77, byte3 >> 5 & 0x7);
        CanbusFactory.sendParam(14, byte3 >> 4 & 0x1);
        CanbusFactory.sendParam(21, byte3 & 0xF);
        
        CanbusFactory.sendParam(151, byte4 & 0xF);
        // These two temperatures are raw signed bytes, and the second is read from offset + 8,
        // past the unpacked locals.
        CanbusFactory.sendParam(27, byte5);
        CanbusFactory.sendParam(28, data[(offset + 8)]);
        // byte6 is unsigned here, so 25 gives 1250.
        HandlerMain.tempOut(byte6 * 10 + 1000);
        CanbusFactory.sendParam(29, byte7 & 0x3);
        CanbusFactory.sendParam(30, byte7 >> 4 & 0x3);
      }
      else
      {
        CanbusFactory.sendParam(10, byte2 >> 7 & 0x1);
        CanbusFactory.sendParam(11, byte2 >> 6 & 0x1);
        CanbusFactory.sendParam(12, byte2 >> 5 & 0x1);
        CanbusFactory.sendParam(14, byte2 >> 2 & 0x1);
        CanbusFactory.sendParam(13, byte2 >> 3 & 0x1);
        CanbusFactory.sendParam(16, byte2 >> 0 & 0x1);
        

        CanbusFactory.sendParam(18, byte3 >> 7 & 0x1);
        CanbusFactory.sendParam(19, byte3 >> 6 & 0x1);
        CanbusFactory.sendParam(20, byte3 >> 5 & 0x1);
        CanbusFactory.sendParam(21, byte3 & 0xF);
        
        // Parameter 37 is read from bit 7 before the optional swap, so it always comes from offset
        // + 4.
        CanbusFactory.sendParam(37, byte4 >> 7 & 0x1);
        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false))
        {
          byte4 = data[(offset + 5)] & 0xFF;
          byte5 = data[(offset + 4)] & 0xFF;
        }
        if (byte4 == 0) {
          CanbusFactory.sendParam(27, -2);
        } else if (byte4 == 31) {
          CanbusFactory.sendParam(27, -3);
        } else {
          // Masking with 0x7F drops that bit-7 flag, e.g. 0x9C sends 28.
          CanbusFactory.sendParam(27, byte4 & 0x7F);
        }
        if (byte5 == 0) {
          CanbusFactory.sendParam(28, -2);
        } else if (byte5 == 31) {
          CanbusFactory.sendParam(28, -3);
        } else {
          CanbusFactory.sendParam(28, byte5 & 0x7F);
        }
        CanbusFactory.sendParam(65, byte6 >> 7 & 0x1);
        
        CanbusFactory.sendParam(53, byte6 >> 3 & 0x1);
        CanbusFactory.sendParam(30, byte7 & 0x3);
        CanbusFactory.sendParam(29, byte7 >> 4 & 0x3);
        CanbusFactory.sendParam(58, data[(offset + 8)] >> 7 & 0x1);
      }
      break;
    }
    case 34: 
      if ((CanBusState.lastSource == 265) || (CanBusState.lastSource == 65801))
      {
        // decodeTimer returns its input unchanged, so rear radar levels pass through as the
        // unsigned bytes read.
        HandlerMain.radarRl(decodeTimer(data[(offset + 2)] & 0xFF));
        HandlerMain.radarRml(decodeTimer(data[(offset + 3)] & 0xFF));
        HandlerMain.radarRmr(decodeTimer(data[(offset + 4)] & 0xFF));
        HandlerMain.radarRr(decodeTimer(data[(offset + 5)] & 0xFF));
      }
      else if ((CanBusState.lastSource == 131337) || (CanBusState.lastSource == 1114377))
      {
        HandlerMain.radarRl(convertTimerValue(data[(offset + 2)] & 0xFF));
        HandlerMain.radarRml(convertTimerValue(data[(offset + 3)] & 0xFF));
        HandlerMain.radarRmr(convertTimerValue(data[(offset + 4)] & 0xFF));
        HandlerMain.radarRr(convertTimerValue(data[(offset + 5)] & 0xFF));
      }
      else if (CanBusState.lastSource == 327945)
      {
        // Bits 1..4 of the first byte give the zone mode; the eight radar bytes after it go
        // through convertSpeedLevel.
        HandlerMain.setZoneMode(data[(offset + 2)] >> 1 & 0xF);
        HandlerMain.radarFl(convertSpeedLevel(data[(offset + 3)] & 0xFF));
        HandlerMain.radarFml(convertSpeedLevel(data[(offset + 4)] & 0xFF));
        HandlerMain.radarFmr(convertSpeedLevel(data[(offset + 5)] & 0xFF));
        HandlerMain.radarFr(convertSpeedLevel(data[(offset + 6)] & 0xFF));
        HandlerMain.radarRl(convertSpeedLevel(data[(offset + 7)] & 0xFF));
        HandlerMain.radarRml(convertSpeedLevel(data[(offset + 8)] & 0xFF));
        HandlerMain.radarRmr(convertSpeedLevel(data[(offset + 9)] & 0xFF));
        HandlerMain.radarRr(convertSpeedLevel(data[(offset + 10)] & 0xFF));
      }
      else if (CanBusState.lastSource == 1704201)
      {
        // Source 1704201 reuses frame 34 for flags and a 4-bit value in parameters 42, 78, 86 and
        // 44.
        CanbusFactory.sendParam(42, new int[] { data[(offset + 2)] >> 7 & 0x1 });
        CanbusFactory.sendParam(78, data[(offset + 2)] >> 6 & 0x1);
        CanbusFactory.sendParam(86, data[(offset + 2)] >> 5 & 0x1);
        CanbusFactory.sendParam(44, data[(offset + 2)] >> 0 & 0xF);
      }
      break;
    case 35: 
    {
      if ((CanBusState.lastSource == 265) || (CanBusState.lastSource == 65801))
      {
        HandlerMain.radarFl(convertTemperature(data[(offset + 2)] & 0xFF));
        HandlerMain.radarFml(convertTemperature(data[(offset + 3)] & 0xFF));
        HandlerMain.radarFmr(convertTemperature(data[(offset + 4)] & 0xFF));
        HandlerMain.radarFr(convertTemperature(data[(offset + 5)] & 0xFF));
      }
      else if ((CanBusState.lastSource == 131337) || (CanBusState.lastSource == 1114377))
      {
        HandlerMain.radarFl(convertTimerValue(data[(offset + 2)] & 0xFF));
        HandlerMain.radarFml(convertTimerValue(data[(offset + 3)] & 0xFF));
        HandlerMain.radarFmr(convertTimerValue(data[(offset + 4)] & 0xFF));
        HandlerMain.radarFr(convertTimerValue(data[(offset + 5)] & 0xFF));
      }
      
      // The climate decode runs after the radar branches, but its source list shares no value with
      // them, so a frame 35 feeds radar or climate, never both.
      int byte2 = data[(offset + 2)] & 0xFF;
      int byte3 = data[(offset + 3)] & 0xFF;
      int byte4 = data[(offset + 4)] & 0xFF;
      int byte5 = data[(offset + 5)] & 0xFF;
      if ((CanBusState.lastSource == 590089) || (CanBusState.lastSource == 655625) || (CanBusState.lastSource == 721161) || (CanBusState.lastSource == 1376521) || (CanBusState.lastSource == 917769) || (CanBusState.lastSource == 1442057) || (CanBusState.lastSource == 1310985) || (CanBusState.lastSource == 1638665) || (CanBusState.lastSource == 1704201) || (CanBusState.lastSource == 852233) || (CanBusState.lastSource == 983305) || (CanBusState.lastSource == 1507593) || (CanBusState.lastSource == 1048841) || (CanBusState.lastSource == 1573129) || (CanBusState.lastSource == 1179913) || (CanBusState.lastSource == 1245449))
      {
        CanbusFactory.sendParam(10, byte2 >> 7 & 0x1);
        CanbusFactory.sendParam(11, byte2 >> 6 & 0x1);
        CanbusFactory.sendParam(12, byte2 >> 5 & 0x1);
        
        CanbusFactory.sendParam(13, byte2 >> 3 & 0x1);
        CanbusFactory.sendParam(16, byte2 >> 1 & 0x1);
        CanbusFactory.sendParam(65, byte2 >> 0 & 0x1);
        
        // Blow mode code -> individual flags
        int flag19 = 0;
        int flag20 = 0;
        int flag18 = 0;
        int flag49 = 0;
        // Like frame 33 but with a sixth mode that sets only parameter 49; unknown codes clear all
        // four flags.
        switch (byte3)
        {
        case 1: 
          flag19 = 1;
          break;
        case 2: 
          flag19 = 1;
          flag20 = 1;
          break;
        case 3: 
          flag20 = 1;
          break;
        case 4: 
          flag20 = 1;
          flag18 = 1;
          break;
        case 5: 
          flag18 = 1;
          break;
        case 6: 
          flag49 = 1;
          break;
        }
        CanbusFactory.sendParam(19, flag19);
        CanbusFactory.sendParam(20, flag20);
        CanbusFactory.sendParam(18, flag18);
        CanbusFactory.sendParam(49, flag49);
        

        CanbusFactory.sendParam(21, byte4);
        // 0 sends -2 and 18 sends -3; other values are offset by 15, e.g. 3 sends 18.
        if (byte5 == 0) {
          CanbusFactory.sendParam(27, -2);
        } else if (byte5 == 18) {
          CanbusFactory.sendParam(27, -3);
        } else {
          CanbusFactory.sendParam(27, (byte5 & 0xFF) + 15);
        }
      }
      break;
    }
    case 36: 
    {
      byte doors = data[(offset + 2)];
      // Reverse gear comes from bit 0 of the second byte for every enabled source except 131337
      // and 1114377.
      if ((CanBusState.lastSource != 131337) && (CanBusState.lastSource != 1114377) && (CanBusState.isEnabled()))
      {
        if ((data[(offset + 3)] & 0x1) != 0) {
          CanbusFactory.setArmBackCar(1);
        } else {
          CanbusFactory.setArmBackCar(0);
        }
      }
      if (CanBusState.lastSource == 327945)
      {
        // reverseFlag swaps which of bits 7 and 6 feeds parameters 1 and 2, and the default
        // mapping for source 327945 is the opposite of the other sources.
        if (CanBusState.reverseFlag == 0)
        {
          CanbusFactory.sendParam(1, doors >> 7 & 0x1);
          CanbusFactory.sendParam(2, doors >> 6 & 0x1);
        }
        else
        {
          CanbusFactory.sendParam(1, doors >> 6 & 0x1);
          CanbusFactory.sendParam(2, doors >> 7 & 0x1);
        }
        CanbusFactory.sendParam(3, doors >> 5 & 0x1);
        CanbusFactory.sendParam(4, doors >> 4 & 0x1);
        CanbusFactory.sendParam(5, doors >> 3 & 0x1);
        CanbusFactory.sendParam(0, doors >> 2 & 0x1);
        CanbusFactory.sendParam(136, doors >> 1 & 0x1);
        CanbusFactory.sendParam(137, doors >> 0 & 0x1);
      }
      else
      {
        if (CanBusState.reverseFlag == 0)
        {
          CanbusFactory.sendParam(1, doors >> 6 & 0x1);
          CanbusFactory.sendParam(2, doors >> 7 & 0x1);
        }
        else
        {
          CanbusFactory.sendParam(1, doors >> 7 & 0x1);
          CanbusFactory.sendParam(2, doors >> 6 & 0x1);
        }
        CanbusFactory.sendParam(3, doors >> 4 & 0x1);
        CanbusFactory.sendParam(4, doors >> 5 & 0x1);
        CanbusFactory.sendParam(5, doors >> 3 & 0x1);
        CanbusFactory.sendParam(0, doors >> 2 & 0x1);
        CanbusFactory.sendParam(98, doors >> 0 & 0x1);
      }
      if (CanBusState.lastSource == 393481)
      {
        // Source 393481 then overwrites 136 and 137 from the second byte, after the generic door
        // bits.
        byte extra = data[(offset + 3)];
        CanbusFactory.sendParam(136, extra >> 3 & 0x1);
        CanbusFactory.sendParam(137, extra >> 4 & 0x1);
      }
      break;
    }
    case 37: 
      CanbusFactory.sendParam(103, data[(offset + 2)] & 0xFF);
      CanbusFactory.sendParam(104, data[(offset + 3)] & 0xFF);
      CanbusFactory.sendParam(105, data[(offset + 4)] & 0xFF);
      CanbusFactory.sendParam(106, data[(offset + 5)] & 0xFF);
      break;
    case 38: 
      if ((CanBusState.lastSource == 1048841) || (CanBusState.lastSource == 1573129) || (CanBusState.lastSource == 1179913) || (CanBusState.lastSource == 1245449) || (CanBusState.lastSource == 1638665) || (CanBusState.lastSource == 1704201))
      {
        HandlerMain.radarFl(convertPitchPosition(data[(offset + 2)] & 0xFF));
        HandlerMain.radarFml(convertPitchPosition(data[(offset + 3)] & 0xFF));
        HandlerMain.radarFmr(convertPitchPosition(data[(offset + 4)] & 0xFF));
        HandlerMain.radarFr(convertPitchPosition(data[(offset + 5)] & 0xFF));
      }
      else
      {
        CanbusFactory.sendParam(138, data[(offset + 2)] >> 7 & 0x1);
        // Each value is 9 bits: a low byte plus one flag bit from the first byte as bit 8, e.g.
        // byte 0x2C with bit 3 set gives 0x12C = 300.
        CanbusFactory.sendParam(139, (data[(offset + 6)] & 0xFF) | (data[(offset + 2)] >> 3 & 0x1) << 8 & 0xFF00);
        
        CanbusFactory.sendParam(140, (data[(offset + 5)] & 0xFF) | (data[(offset + 2)] >> 2 & 0x1) << 8 & 0xFF00);
        
        CanbusFactory.sendParam(142, (data[(offset + 4)] & 0xFF) | (data[(offset + 2)] >> 1 & 0x1) << 8 & 0xFF00);
        
        CanbusFactory.sendParam(141, (data[(offset + 3)] & 0xFF) | (data[(offset + 2)] >> 0 & 0x1) << 8 & 0xFF00);
      }
      
      break;
    case 39: 
      if (CanBusState.lastSource == 327945)
      {
        CanbusFactory.sendParam(150, data[(offset + 2)]);
      }
      else if ((CanBusState.lastSource == 1048841) || (CanBusState.lastSource == 1573129) || (CanBusState.lastSource == 1179913) || (CanBusState.lastSource == 1245449) || (CanBusState.lastSource == 1638665) || (CanBusState.lastSource == 1704201))
      {
        HandlerMain.radarRl(convertPitchPosition(data[(offset + 2)] & 0xFF));
        HandlerMain.radarRml(convertPitchPosition(data[(offset + 3)] & 0xFF));
        HandlerMain.radarRmr(convertPitchPosition(data[(offset + 4)] & 0xFF));
        HandlerMain.radarRr(convertPitchPosition(data[(offset + 5)] & 0xFF));
      }
      else
      {
        // For these two sources frame 39 is ignored.
        if ((CanBusState.lastSource == 393481) || (CanBusState.lastSource == 524553)) {
          break;
        }
        if (CanBusState.isEnabled())
        {
          int raw = data[(offset + 3)] & 0xFF;
          int timeOffset;
          // 70 is the centre; each step is 5 around 1000
          if (raw < 70)
          {
            int drop = 70 - raw;
            // Each raw step is 5 tenths: raw 65 gives drop 5, so 1000 - 20 - 5 = 975; raw 73 gives
            // rise 3, so 1000 + 10 + 5 = 1015.
            timeOffset = 1000 - drop / 2 * 10 - drop % 2 * 5;
          }
          else
          {
            int rise = raw - 70;
            timeOffset = 1000 + rise / 2 * 10 + rise % 2 * 5;
          }
          HandlerMain.tempOut(timeOffset);
        }
      }
      break;
    case 40: 
      // Four 16-bit values whose low bytes sit at offsets 3..6 and high bytes four places later,
      // 7..10.
      CanbusFactory.sendParam(146, data[(offset + 3)] & 0xFF | data[(offset + 7)] << 8 & 0xFF00);
      CanbusFactory.sendParam(145, data[(offset + 4)] & 0xFF | data[(offset + 8)] << 8 & 0xFF00);
      CanbusFactory.sendParam(144, data[(offset + 5)] & 0xFF | data[(offset + 9)] << 8 & 0xFF00);
      CanbusFactory.sendParam(143, data[(offset + 10)] << 8 & 0xFF00 | data[(offset + 6)] & 0xFF);
      break;
    case 41: 
      // Steering frame whose scaling and handler depend on lastSource; source 327945 uses the same
      // frame type for three parameters instead.
      switch (CanBusState.lastSource)
      {
      case 265: 
      case 65801: 
        HandlerCanbus.HandguijNew5(data[(offset + 2)], data[(offset + 3)], 32768, false, 9728);
        break;
      case 131337: 
      case 1114377: 
        CanbusFactory.sendSteerAngle(data[(offset + 3)], data[(offset + 2)], false, 5837);
        break;
      case 327945: 
        CanbusFactory.sendParam(147, data[(offset + 2)] & 0xFF);
        CanbusFactory.sendParam(148, (data[(offset + 3)] << 8 & 0xFF00) | data[(offset + 4)] & 0xFF);
        CanbusFactory.sendParam(149, new int[] { data[(offset + 6)] & 0xFF | (data[(offset + 5)] << 8 & 0xFF00) });
        break;
      case 393481: 
      case 524553: 
        HandlerCanbus.HandguijNew5(data[(offset + 2)], data[(offset + 3)], 32768, false, 9157);
        break;
      case 459017: 
      case 786697: 
        HandlerCanbus.HandguijNew7(data[(offset + 2)], false, 100);
        break;
      default: 
        CanbusFactory.sendSteerAngle(data[(offset + 2)], data[(offset + 3)], true, 23880);
        break;
      }
      break;
    case 42: 
      if (CanBusState.lastSource == 265)
      {
        // Parameter 147 gets the signed byte here, while frame 41 masks it for source 327945.
        CanbusFactory.sendParam(147, data[(offset + 2)]);
        CanbusFactory.sendParam(148, (data[(offset + 3)] << 8 & 0xFF00) | data[(offset + 4)] & 0xFF);
        CanbusFactory.sendParam(149, new int[] { data[(offset + 6)] & 0xFF | (data[(offset + 5)] << 8 & 0xFF00) });
      }
      break;
    case 64: 
    {
      byte flags1 = data[(offset + 2)];
      byte flags2 = data[(offset + 3)];
      byte flags3 = data[(offset + 4)];
      byte flags4 = data[(offset + 5)];
      byte flags5 = data[(offset + 6)];
      CanbusFactory.sendParam(122, flags1 & 0x1);
      CanbusFactory.sendParam(123, flags2 & 0x1);
      CanbusFactory.sendParam(124, flags2 >> 1 & 0x1);
      CanbusFactory.sendParam(125, flags2 >> 2 & 0x1);
      CanbusFactory.sendParam(126, flags2 >> 3 & 0x1);
      // A 2-bit field, 0..3; the rest are single-bit flags.
      CanbusFactory.sendParam(127, flags3 & 0x3);
      CanbusFactory.sendParam(128, flags4 & 0x1);
      CanbusFactory.sendParam(129, flags4 >> 1 & 0x1);
      CanbusFactory.sendParam(130, flags4 >> 2 & 0x1);
      CanbusFactory.sendParam(131, flags4 >> 3 & 0x1);
      CanbusFactory.sendParam(132, flags4 >> 4 & 0x1);
      CanbusFactory.sendParam(133, flags4 >> 5 & 0x1);
      CanbusFactory.sendParam(134, flags4 >> 6 & 0x1);
      CanbusFactory.sendParam(153, flags2 >> 7 & 0x1);
      CanbusFactory.sendParam(154, flags2 >> 6 & 0x1);
      CanbusFactory.sendParam(155, flags2 >> 4 & 0x3);
      CanbusFactory.sendParam(156, flags5 & 0x1);
      CanbusFactory.sendParam(157, flags5 >> 1 & 0x1);
      
      break;
    }
    case 65: 
      CanbusFactory.sendParam(185, new int[] { data[(offset + 2)] >> 2 & 0x1 });
      CanbusFactory.sendParam(186, data[(offset + 2)] >> 1 & 0x1);
      CanbusFactory.sendParam(187, data[(offset + 2)] >> 0 & 0x1);
      CanbusFactory.sendParam(188, data[(offset + 3)] & 0xFF);
      CanbusFactory.sendParam(189, data[(offset + 4)] & 0xFF);
      CanbusFactory.sendParam(190, data[(offset + 5)] & 0xFF);
      CanbusFactory.sendParam(191, data[(offset + 6)] & 0xFF);
      CanbusFactory.sendParam(192, data[(offset + 7)] & 0xFF);
      CanbusFactory.sendParam(193, data[(offset + 8)] & 0xFF);
      break;
    case 66: 
      CanbusFactory.sendParam(194, (data[(offset + 3)] << 8 & 0xFF00) | data[(offset + 2)] & 0xFF);
      // 24-bit little-endian value: bytes 0x10, 0x27, 0x00 give 10000.
      CanbusFactory.sendParam(195, (data[(offset + 6)] << 16 & 0xFF0000) | (data[(offset + 5)] << 8 & 0xFF00) | data[(offset + 4)] & 0xFF);
      
      CanbusFactory.sendParam(196, (data[(offset + 8)] << 8 & 0xFF00) | data[(offset + 7)] & 0xFF);
      CanbusFactory.sendParam(197, (data[(offset + 10)] << 8 & 0xFF00) | 
        data[(offset + 9)] & 0xFF);
      CanbusFactory.sendParam(198, data[(offset + 11)] & 0xFF);
      CanbusFactory.sendParam(199, data[(offset + 12)] & 0xFF);
      CanbusFactory.sendParam(200, data[(offset + 13)] & 0xFF);
      CanbusFactory.sendParam(201, (data[(offset + 15)] << 8 & 0xFF00) | data[(offset + 14)] & 0xFF);
      
      CanbusFactory.sendParam(202, (data[(offset + 17)] << 8 & 0xFF00) | data[(offset + 16)] & 0xFF);
      CanbusFactory.sendParam(203, data[(offset + 18)] & 0xFF);
      CanbusFactory.sendParam(204, data[(offset + 19)] & 0xFF);
      CanbusFactory.sendParam(205, data[(offset + 20)] & 0xFF);
      break;
    case 112: 
      if (CanBusState.lastSource == 524553)
      {
        CanbusFactory.sendParam(152, data[(offset + 2)]);
      }
      break;
    case 113: 
    {
      byte low = data[(offset + 2)];
      byte high = data[(offset + 3)];
      if ((CanBusState.lastSource == 393481) || (CanBusState.lastSource == 524553))
      {
        int value = high << 8 & 0xFF00 | low & 0xFF;
        CanbusFactory.sendParam(150, value);
        // The slot is set to -1 after sending, so register for mask 150 reads -1 until the slot is
        // written again.
        CanBusState.slotValues[150] = -1;
      }
      break;
    }
    case 114: 
      if ((CanBusState.lastSource == 393481) || (CanBusState.lastSource == 524553))
      {
        // Radar levels are shifted down by one, so a raw 0 becomes -1.
        HandlerMain.radarFl(toZeroBased(data[(offset + 2)] & 0xF));
        HandlerMain.radarFml(toZeroBased(data[(offset + 3)] & 0xF));
        HandlerMain.radarFmr(toZeroBased(data[(offset + 4)] & 0xF));
        HandlerMain.radarFr(toZeroBased(data[(offset + 5)] & 0xF));
        HandlerMain.radarRl(toZeroBased(data[(offset + 6)] & 0xF));
        HandlerMain.radarRml(toZeroBased(data[(offset + 7)] & 0xF));
        HandlerMain.radarRmr(toZeroBased(data[(offset + 8)] & 0xF));
        HandlerMain.radarRr(toZeroBased(data[(offset + 9)] & 0xF));
      }
      break;
    case 115: 
      if (CanBusState.lastSource == 393481)
      {
        byte first = data[(offset + 2)];
        byte second = data[(offset + 3)];
        CanbusFactory.sendParam(148, first & 0xFF);
        CanbusFactory.sendParam(149, second & 0xFF);
      }
      break;
    case 116: 
      if ((CanBusState.lastSource == 393481) || (CanBusState.lastSource == 524553))
      {
        CanbusFactory.sendParam(37, data[(offset + 2)] & 0xFF);
      }
      break;
    }
  }
  
  /**
   * Undoes every registration onInit can make, whichever lock state was active, and puts the saved
   * settings listener back.
   */
  @Override
  public void onRelease()
  {
    EventMain.primaryChannel.removeNotify(this.resetTask);
    EventMain.secondaryChannel.removeNotify(this.resetTask);
    EventMain.NE_PLAY_TIME.removeNotify(this.resetTask);
    EventMain.NE_PLAY_TRACK.removeNotify(this.resetTask);
    EventMain.NE_APP_ID.removeNotify(this.resetTask);
    CanbusKeys.removeFromQueue(this.resetTask);
    CanbusFactory.removeFromQueueJ(this.sendModeCode);
    BtNotifiers.phoneStateNotifier.removeNotify(this.sendSensorState);
    EventMain.NE_APP_ID.removeNotify(this.sendDisplayCode);
    this.mSph.removeTick();
    EventBsp.NE_AIR_HJ_EVENT.removeNotify(this.launchPm25Activity);
    restoreListener();
    CanbusFactory.removeFromQueueJ(this.sendTimeSync);
    EventMain.NE_ACC_ON.removeNotify(this.resetCountdown);
    CanbusKeys.removeFromQueue(this.countdownTick);
  }
  
  /**
   * Saves the current global listener and installs one that, on type 1, sets sBspAirKey to 230 and
   * fires NE_AIR_HJ_EVENT for launchPm25Activity. Every type, handled or not, returns true, and
   * none is passed to the saved listener.
   */
  public final void hookListener()
  {
    this.savedListener = DataBspKey.settingsListener;
    DataBspKey.settingsListener = new IEventHandler()
    {
      @Override
      public boolean onHandle(int type, int[] ints, float[] floats, String[] strings, Object extra)
      {
        switch (type)
        {
        case 1: 
          DataMain.sBspAirKey = 230;
          EventBsp.NE_AIR_HJ_EVENT.onNotify();
          break;
        default: 
          return true;
        }
        return true;
      }
    };
  }
  
  public String getTopActivityClass()
  {
    ActivityManager activityManager = ObjApp.getActivityManager();
    // Only the first (front) task is read; the null check and catch both lead to a null return.
    List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(2);
    if ((tasksInfo != null) && (tasksInfo.size() > 0)) {
      try
      {
        return (tasksInfo.get(0)).topActivity.getClassName();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return null;
  }
  
  public final void launchActivity(String name)
  {
    // Comparing with the front activity keeps an already visible screen from being started again;
    // a null front class never equals the name, so the launch goes ahead.
    if (!name.equals(getTopActivityClass()))
    {
      Intent intent = new Intent();
      intent.setClassName("com.valdetra.canbus", name);
      intent.addCategory("android.intent.category.DEFAULT");
      // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, required when starting an activity from the
      // application context.
      intent.setFlags(268435456);
      App.getInstance().startActivity(intent);
    }
  }
  
  public final void restoreListener()
  {
    DataBspKey.settingsListener = this.savedListener;
  }
  
  @Override
  public void register(IModuleCallback req, int mask, int val)
  {
    // Masks 0..205 cover every parameter slot this class writes, up to 205 in frame 66; other
    // masks are ignored, and val is not used.
    if ((mask >= 0) && (mask < 206)) {
      ModuleCallbackList.update(req, mask, CanBusState.slotValues[mask]);
    }
  }
  
  @Override
  public ModuleObject get(int id, int[] ints, float[] floats, String[] strings)
  {
    // No id returns data; callers always get null.
    return null;
  }
  
  public final int toZeroBased(int value)
  {
    return value - 1;
  }
  
  public final int convertSpeedLevel(int value)
  {
    // Values 1..25 are divided by 2.777... and truncated, e.g. 25 gives 9, 3 gives 1 and 2 gives
    // 0; 30 gives 10, and anything else gives 0.
    return value > 0 && value < 26 ? (int)(value / 2.7777777F) : value == 30 ? 10 : 0;
  }
  
  // No file of the tree holds this; written from its callers.
  private int decodeTimer(int value)
  {
    // Returns its argument as is, so frame 34 rear radar bytes reach HandlerMain unscaled.
    return value;
  }
  
  // No file of the tree holds this; written from its callers.
  private int convertTimerValue(int value)
  {
    // Returns its argument as is for both front and rear radar of sources 131337 and 1114377.
    return value;
  }
  
  // No file of the tree holds this; written from its callers.
  private int convertTemperature(int value)
  {
    // Returns its argument as is, so frame 35 front radar bytes pass through unchanged.
    return value;
  }
  
  // No file of the tree holds this; written from its callers.
  private int convertPitchPosition(int value)
  {
    // Returns its argument as is for the frame 38 and 39 radar values.
    return value;
  }
}
