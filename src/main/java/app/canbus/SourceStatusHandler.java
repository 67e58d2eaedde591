/*
 * Turns key, delay and steering frames from the bus into key states, a delay value and steering
 * angle updates. It also asks for a status refresh whenever one of five events fires. onInit
 * registers pollTask on those events and onRelease unregisters it, both only while CanBusState is
 * enabled. Key handling keeps matchIndex between frames so a release frame can act on the row
 * found by the earlier press frame.
 */
package app.canbus;

public class SourceStatusHandler extends BaseModule {
   public int code = 0;
   /**
    * Maps a received key code to the value passed to setKeyState; the scan takes the first
    * matching row.
    */
   public int[][] codeTable = new int[][]{
      {1, 2}, {2, 4}, {3, 3}, {4, 7},
      {5, 8}, {6, 12}, {7, 18}, {8, 26},
      {11, 0}, {12, 1}, {13, 5}, {14, 6},
      {15, 2}, {16, 18}, {17, 26}, {18, 12},
      {19, 24}, {20, 18}, {21, 38}, {22, 3},
      {23, 4}, {24, 36}, {25, 74}, {26, 75},
      {27, 25}, {28, 54}
   };
   public int matchIndex;
   public Runnable pollTask = new Runnable() {
      @Override
      public void run() {
         CanCommands.CanbusState.refreshStatus();
      }
   };

   @Override
   public void onInit() {
      if (CanBusState.isEnabled()) {
         CanSensors.SensorEvents.sensorA.register(pollTask, 1);
         CanSensors.SensorEvents.sensorE.register(pollTask, 1);
         AppContext.EventBus.eventA.register(pollTask, 1);
         AppContext.EventBus.eventT.register(pollTask, 1);
         AppContext.EventBus.eventS.register(pollTask, 1);
      }
   }

   @Override
   public void sendValues(int type, int[] data, float[] fdata, String[] sdata) {
   }

   @Override
   public CanbusLib.CanResult queryState(int type, int[] data, float[] fdata, String[] sdata) {
      return null;
   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      switch (data[offset]) {
         case 1:
            int state = data[offset + 3] & 255;
            code = data[offset + 2] & 255;

            // find the table row for the received code
            int i;
            for (i = 0; i < codeTable.length && code != codeTable[i][0]; i++) {
            }

            if (code != 0 && i < codeTable.length) {
               matchIndex = i;
            }

            // State 1 sends key state 0 for the row just found. State 0 sends state 1 for the
            // remembered row and then sets matchIndex to 255, so a repeated release sends nothing.
            // Other state values do nothing.
            if (state == 1) {
               if (i < codeTable.length) {
                  CanCommands.BusSender.setKeyState(codeTable[i][1], 0);
               }
            } else if (state == 0) {
               if (matchIndex < codeTable.length && matchIndex != 255) {
                  CanCommands.BusSender.setKeyState(codeTable[matchIndex][1], 1);
               }

               matchIndex = 255;
            }
            break;
         case 2:
            int high = data[offset + 4];
            int low = data[offset + 5];
            if (CanBusState.isEnabled()) {
               int resistanceVal;
               // The two payload bytes form a 16-bit value, and the /10*10 + %10 steps give back
               // the same number. With bit 15 set, the remaining value is subtracted from 1000;
               // otherwise the value is added to 1000. Example: 0x80 0x32 gives 950, and 0x00 0x32
               // gives 1050.
               if ((high & 128) != 0) {
                  int resistanceAbs = (high << 8 & 0xffc0 | low & 255) - 32768;
                  resistanceVal = resistanceAbs / 10 * 10 + resistanceAbs % 10;
                  resistanceVal = 1000 - resistanceVal;
               } else {
                  resistanceVal = 1000 + (high << 8 & 0xffc0 | low & 255) / 10 * 10 + (high << 8 & 0xffc0 | low & 255) % 10;
               }

               AppContext.AirControl.setDelayValue(resistanceVal);
            }
            break;
         case 5:
            // Payload bytes of 128 and up take the delta path and lower ones the signed path, both
            // with a scale argument of 50.
            if ((data[offset + 2] & 255) >= 128) {
               CanbusFactory.sendSteerAngleDelta(data[offset + 2], 0, 128, true, 50);
            } else {
               CanbusFactory.sendSteerAngleSigned16(data[offset + 2], 0, false, 50);
            }
      }
   }

   @Override
   public void onRelease() {
      if (CanBusState.isEnabled()) {
         CanSensors.SensorEvents.sensorA.unregister(pollTask);
         CanSensors.SensorEvents.sensorE.unregister(pollTask);
         AppContext.EventBus.eventA.unregister(pollTask);
         AppContext.EventBus.eventT.unregister(pollTask);
         AppContext.EventBus.eventS.unregister(pollTask);
      }
   }

   @Override
   public void registerCallbackWithMask(CanbusLib.BusBuffer buffer, int offset, int offset2) {
   }
}
