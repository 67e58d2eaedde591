/*
 * Pushes head-unit state to the MCU in 227-prefixed frames and turns incoming frames into key
 * events, steering data and a display name. onInit hangs three status runnables on event channels;
 * each one reads shared static state (SourceState, TimeState, MediaState) when it fires. accTask
 * and retryTask share retryCount: when ACC comes on, accTask hands retryTask to CanbusKeys, and
 * retryTask resends frame 129 until the count runs out, then unregisters itself. applySettings
 * fans six values out to params and one MCU frame, then stores the ones that changed in traceLog.
 * It runs when command 0 arrives, and from onInit when lastTarget is 54. onRelease removes every
 * runnable that onInit or accTask added.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import ipc.BusBuffer;
import ipc.CanResult;
import mcu.CommandSender;
import media.MediaState;
import sensors.SensorEvents;
import sensors.TimeState;
import state.EventBus;
import state.SourceState;
import util.CanProtocol;
import util.TraceLog;

public class CanbusClockHandler extends BaseModule {
   /**
    * Registered on both signalS and timerT in onInit, so either event resends the elapsed-time
    * frame.
    */
   public Runnable elapsedTimeTask = new Runnable() {
      @Override
      public void run() {
    	  CanbusClockHandler.sendElapsedTime();
      }
   };
   public Runnable clockTask = new Runnable() {
      @Override
      public void run() {
    	  CanbusClockHandler.sendClockSetting();
      }
   };
   public Runnable sourceTask = new Runnable() {
      @Override
      public void run() {
    	  CanbusClockHandler.sendSourceStatus();
      }
   };
   /**
    * Countdown shared by accTask and retryTask; both reset it to 5, so each ACC-on cycle starts
    * from the same count.
    */
   public byte retryCount = 5;
   /**
    * With ACC on it arms retryTask through getRetryTask, so register and unregister get the same
    * Runnable instance. With ACC off it sends frame 144 with value 0, a value sendSourceStatus
    * never sends.
    */
   public Runnable accTask = new Runnable() {
      @Override
      public void run() {
         if (SourceState.accOn != 0) {
            CanbusKeys.register(CanbusClockHandler.getRetryTask(CanbusClockHandler.this));
            CanbusClockHandler.this.retryCount = 5;
         } else {
            CommandSender.sendMcuData(227, 144, 1, 0);
         }

      }
   };
   public Runnable retryTask = new Runnable() {
      @Override
      public void run() {
    	  CanbusClockHandler handler = CanbusClockHandler.this;
         // Pre-decrement from 5 gives the values 4, 3, 2 and 1, so frame 129 goes out four times;
         // the fifth run sees 0, unregisters and resets.
         if (--handler.retryCount > 0) {
        	 CommandSender.sendMcuData(227, 129, 1, 1);
         } else {
            CanbusKeys.unregister(CanbusClockHandler.getRetryTask(handler));
            CanbusClockHandler.this.retryCount = 5;
         }

      }
   };
   /**
    * Last key id read from a type 1 frame, kept as an unsigned 0..255 value.
    */
   public int commandId = 0;
   public TraceLog traceLog = new TraceLog(this.getClass().getSimpleName(), 32);

   public final int firstSlot = 1;
   public final int secondSlot = 2;
   public final int thirdSlot = 3;
   public final int fourthSlot = 4;
   public final int fifthSlot = 5;
   public final int sixthSlot = 6;
   /**
    * Static mirrors of the last values given to applySettings, shared by all instances. They start
    * at 10, the same default used when reading traceLog.
    */
   public static int setting1 = 10;
   public static int setting2 = 10;
   public static int setting3 = 10;
   public static int setting4 = 10;
   public static int setting5 = 10;
   public static int setting6 = 10;
   /**
    * Pairs of {frame key id, key code}, searched in order by parseFrame; for example id 7 gives
    * key code 76.
    */
   public int[][] commandTable;

   public CanbusClockHandler() {
      this.commandTable = new int[][]{
    		  {1, 7}, 
    		  {2, 8}, 
    		  {3, 3}, 
    		  {4, 4}, 
    		  {5, 2}, 
    		  {6, 21}, 
    		  {7, 76}, 
    		  {8, 18}
      };
   }

   @Override
   public void onInit() {
      EventBus.bus.add(this.accTask, 1);
      EventBus.channelA.add(this.sourceTask, 1);
      SensorEvents.channelEvents.add(this.clockTask, 1);
      EventBus.signalS.add(this.elapsedTimeTask, 1);
      EventBus.timerT.add(this.elapsedTimeTask, 1);
      ModuleConfig config = this.settings;
      config.flagE = 1;
      config.flagF = 0;
      config.flagG = 1;
      config.flagJ = 0;
      config.flagO = 1;
      // Target 53 clears the package list. Target 54 reloads the six stored values and reapplies
      // them, which resends them to the params and the MCU. Any other target leaves packages as
      // they were.
      switch(CanBusState.lastTarget) {
      case 53:
         this.settings.packages = null;
         break;
      case 54:
         this.traceLog.load();
         this.applySettings(this.traceLog.getInt(1, 10), this.traceLog.getInt(2, 10), this.traceLog.getInt(3, 10), this.traceLog.getInt(4, 10), this.traceLog.getInt(5, 10), this.traceLog.getInt(6, 10));
         this.settings.packages = new String[]{"com.valdetra.canbus"};
      }

   }

   @Override
   public void sendValues(int command, int[] ints, float[] floats, String[] strings) {
      // ints must hold at least six entries; a shorter array throws
      // ArrayIndexOutOfBoundsException.
      if (command == 0) {
         this.applySettings(ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
      }

   }

   @Override
   public void parseFrame(byte[] event, int offset, int length) {
      // The frame type is a signed byte, so a type byte at or above 128 reads as negative and
      // falls to default.
      switch(event[offset]) {
      case 1:
         byte keyId = event[offset + 2];
         this.commandId = keyId & 255;

         int index;
         // The empty loop body leaves index at the first matching row, or at commandTable.length
         // when the id is not listed.
         for(index = 0; index < this.commandTable.length && this.commandId != this.commandTable[index][0]; ++index) {
         }

         if (index < this.commandTable.length) {
            // The code goes out with 0 and then 1 straight away, the same pair the display handler
            // spreads across separate press and release frames. An unlisted id sends nothing.
            CanbusKeys.sendKey(this.commandTable[index][1], 0);
            CanbusKeys.sendKey(this.commandTable[index][1], 1);
         }

         return;
      default:
         break;
      case 31:
         // The bytes at offset+4 and offset+3 go in that order; bit 0 of offset+2 set gives 0, and
         // clear gives 1.
         CanbusFactory.sendSteerAngleRaw(event[offset + 4], event[offset + 3], (event[offset + 2] & 1) == 1 ? 0 : 1, 500);
         break;
      case 127:
         // The text after the two-byte header is decoded with the platform default charset; length
         // must be at least 2 or the array size is negative.
         byte[] text = new byte[length - 2];
         System.arraycopy(event, offset + 2, text, 0, length - 2);
         CanbusFactory.setDisplayName(new String(text));
      }

   }

   @Override
   public void onRelease() {
      EventBus.bus.remove(this.accTask);
      CanbusKeys.unregister(this.retryTask);
      EventBus.channelA.remove(this.sourceTask);
      SensorEvents.channelEvents.remove(this.clockTask);
      EventBus.signalS.remove(this.elapsedTimeTask);
      EventBus.timerT.remove(this.elapsedTimeTask);
   }

   @Override
   public void registerCallbackWithMask(BusBuffer buffer, int msgId, int sensorId) {
      // Only ids 0..5 index slotValues; any other id is ignored.
      if (msgId >= 0 && msgId < 6) {
         CanProtocol.sendInts(buffer, msgId, CanBusState.slotValues[msgId]);
         return;
      }
   }

   @Override
   public CanResult queryState(int ts, int[] sensor, float[] key, String[] channel) {
      
      return null;
   }

   public static void sendSourceStatus() {
      // App 1 sends value 1, apps 4, 7, 8 and 10 send 2, and app 5 sends 3; other ids send no
      // frame.
      switch (SourceState.currentAppId) {
         case 1:
            CommandSender.sendMcuData(227, 144, 1, 1);
            break;
         case 4:
         case 7:
         case 8:
         case 10:
            CommandSender.sendMcuData(227, 144, 1, 2);
            break;
         case 5:
            CommandSender.sendMcuData(227, 144, 1, 3);
            break;
      }
   }

   public static void sendClockSetting() {
      int value;
      // Only app 1 sends. Modes 0 and 1 use (timeValue - 522) / 9 + 1, so 531 gives 2. Modes 65536
      // to 65538 use (timeValue - 8750) / 10 + 1, so 8760 gives 2.
      switch (SourceState.currentAppId) {
         case 1:
            switch (TimeState.timeMode) {
               case 0:
               case 1:
                  value = (TimeState.timeValue - 522) / 9 + 1;
                  // The value is split into a high and a low byte, so 300 becomes 1 and 44. The
                  // mode byte here is 1, while the other branch sends 0.
                  CommandSender.sendMcuData(227, 145, 4, 1, value >> 8 & 255, value >> 0 & 255, TimeState.timeSecond % 6 + 1);
                  break;
               case 65536:
               case 65537:
               case 65538:
                  value = (TimeState.timeValue - 8750) / 10 + 1;
                  // Masking timeSecond to 0..255 before % 6 keeps the last byte within 1..6.
                  CommandSender.sendMcuData(227, 145, 4, 0, value >> 8 & 255, value >> 0 & 255, (TimeState.timeSecond & 255) % 6 + 1);
                  break;
            }
            break;
         default:
      }
   }

   public static void sendElapsedTime() {
      // App 4 reads MediaState and apps 7, 8 and 10 read SourceState. totalMinutes is split into
      // hours and minutes, so 135 becomes 2 and 15; other apps send nothing.
      switch (SourceState.currentAppId) {
         case 4:
            CommandSender.sendMcuData(227, 146, 3,
                    MediaState.timeFlag, MediaState.totalMinutes / 60, MediaState.totalMinutes % 60);
            break;
         case 7:
         case 8:
         case 10:
            CommandSender.sendMcuData(227, 146, 3,
                    SourceState.elapsedHours, SourceState.totalMinutes / 60, SourceState.totalMinutes % 60);
      }
   }

   /**
    * Each value is sent to params 5, 4, 3, 0, 1 and 2 in that order, then all six go out in one
    * MCU frame. Here a missing stored entry reads as 10, matching the default used on restore.
    */
   public final void applySettings(int value1, int value2, int value3, int value4, int value5, int value6) {
      CanbusFactory.sendParam(5, value1);
      CanbusFactory.sendParam(4, value2);
      CanbusFactory.sendParam(3, value3);
      CanbusFactory.sendParam(0, value4);
      CanbusFactory.sendParam(1, value5);
      CanbusFactory.sendParam(2, value6);
      CommandSender.sendMcuData(227, 147, 6,
              value1, value2, value3, value4, value5, value6);
      // Persist each value only when it differs from the stored one
      setting1 = value1;
      if (this.traceLog.getInt(1, 10) != setting1) {
         this.traceLog.putInt(1, setting1);
      }

      setting2 = value2;
      if (this.traceLog.getInt(2, 10) != setting2) {
         this.traceLog.putInt(2, setting2);
      }

      setting3 = value3;
      if (this.traceLog.getInt(3, 10) != setting3) {
         this.traceLog.putInt(3, setting3);
      }

      setting4 = value4;
      if (this.traceLog.getInt(4, 10) != setting4) {
         this.traceLog.putInt(4, setting4);
      }

      setting5 = value5;
      if (this.traceLog.getInt(5, 10) != setting5) {
         this.traceLog.putInt(5, setting5);
      }

      setting6 = value6;
      if (this.traceLog.getInt(6, 10) != setting6) {
         this.traceLog.putInt(6, setting6);
      }

   }

   /**
    * Gives accTask's anonymous class the handler's own retryTask, so the same reference reaches
    * both register and unregister.
    */
   public static Runnable getRetryTask(CanbusClockHandler handler) {
      return handler.retryTask;
   }
}
