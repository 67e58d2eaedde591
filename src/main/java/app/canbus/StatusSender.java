/*
 * Links the head unit to a vehicle controller reached through serial MCU frames. onInit configures
 * settings and sends the opening query and command frames. It also registers refreshTask on the
 * sensor and event channels, so each event rebuilds and sends the status frame through sendStatus,
 * and it queues checkTask and timeTask. parseFrame picks a case from the first byte of each
 * incoming frame and turns it into parameter updates, key presses, steering angles or climate
 * values. onRelease removes every registration and queued task that onInit added, and lastCode,
 * lastIndex and suppressed carry state from one frame to the next.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import protocol.CanSender.SerialDeviceSetup;

public class StatusSender
  extends BaseModule
{
  /**
   * Static, so every instance shares it; checkTask compares the clock index against it so that an
   * unchanged index is not sent again.
   */
  public static int lastValue = 0;
  /**
   * Raw key code of the latest key frame; for type 39 it has bit 0x80 set, so only the table rows
   * 129 to 139 can match.
   */
  public int lastCode = 0;
  /**
   * Row of codeTable for the key last matched; release frames use it because they may not carry a
   * matching code, and type 39 sets it to 255 after each release.
   */
  public int lastIndex;
  // raw key code -> key id
  public int[][] codeTable = new int[][]{
	{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 26}, {7, 2}, {8, 13}, {9, 6}, {10, 12},
	{129, 3}, {130, 4},  {131, 3}, {132, 4}, {133, 3}, {134, 4}, {135, 5}, {136, 6}, {137, 5}, {138, 14}, {139, 12},};
  /**
   * Set after the first signed steering frame (type 125, sub 8), after which type 38 steering
   * frames are ignored; nothing in this class sets it back to false.
   */
  public boolean suppressed = false;
  
  public StatusSender(){}

  /**
   * Builds a 39-slot frame with four fixed header values, the mode code in slot 4, the current
   * source's text as UTF-8 bytes from slot 5, and a checksum in slot 38.
   */
  public static void sendStatus()
  {
    int[] arrayOfInt = new int[39];
    // Slots that the text does not fill stay zero and still count in the checksum range.
    for (int j = 0;j < arrayOfInt.length; j++){
      arrayOfInt[j] = 0;  
    }
    arrayOfInt[0] = -29;
    arrayOfInt[1] = 46;
    arrayOfInt[2] = -60;
    arrayOfInt[3] = 34;
    arrayOfInt[4] = (byte)getModeCode();
    switch (AppContext.sourceState.currentSource)
    {
    default: 
      break;
    // Clock source: the value is split into hundreds and a two-digit remainder; in modes
    // 65536–65538, 1234 gives "12.34" but 1205 gives "12.5" because the remainder is not padded.
    // Other nonzero modes leave str2 empty, so only the header and mode code go out.
    case 1: 
      int[] arrayOfInt14 = new int[20];
      String str2 = new String();
      int tmp = CanSensors.clockState.mode;
      if ((tmp != 0) && (tmp != 1)){
        switch (tmp)
        {
        case 65536:
        case 65537:
        case 65538:
          arrayOfInt14[1] = (CanSensors.clockState.value / 100);
          arrayOfInt14[0] = (CanSensors.clockState.value % 100);
          str2 = Integer.toString(arrayOfInt14[1]) + "." + Integer.toString(arrayOfInt14[0]);
          break;
        default:
          break;
        }
      }
      else{
        // Modes 0 and 1 pad the remainder to two digits with no separator, so 1205 gives "1205".
        arrayOfInt14[1] = (CanSensors.clockState.value / 100);
        arrayOfInt14[0] = (CanSensors.clockState.value % 100);  
        if (arrayOfInt14[0] < 10)
            str2 = Integer.toString(arrayOfInt14[1]) + "0" + Integer.toString(0xFF & arrayOfInt14[0]);
        else
          str2 = Integer.toString(arrayOfInt14[1]) + Integer.toString(0xFF & arrayOfInt14[0]);
      }
      try
      {
        byte[] arrayOfByte2 = str2.getBytes("utf-8");
        for (int k = 0; k < arrayOfByte2.length; k++)
          arrayOfInt[(k + 5)] = arrayOfByte2[k];
      }
      catch (Exception localException2)
      {
        localException2.printStackTrace();
      }
      break;
    // Sources 4 and 7 show "a/b  m:s" without zero padding; for example mediaTime 3725 gives 3725
    // % 3600 = 125, so 2 minutes and 5 seconds, printed "2:5".
    case 4:
    case 7:
      int[] arrayOfInt13 = new int[20];
      arrayOfInt13[0] = (AlarmState.mediaState.mediaDate / 100);
      arrayOfInt13[1] = (AlarmState.mediaState.mediaDay % 100);
      arrayOfInt13[2] = (AlarmState.mediaState.mediaTime % 3600 / 60);
      arrayOfInt13[3] = (AlarmState.mediaState.mediaTime % 60);
      String str1 = new String();
      String str1a = Integer.toString(arrayOfInt13[0]) +  "/" + Integer.toString(arrayOfInt13[1]) + "  " +  Integer.toString(arrayOfInt13[2]) +  ":"  + Integer.toString(arrayOfInt13[3]);
      try
      {
        byte[] arrayOfByte1 = str1a.getBytes("utf-8");
        for (int i = 0; i < arrayOfByte1.length; i++)
          arrayOfInt[(i + 5)] = arrayOfByte1[i];
      }
      catch (Exception localException1)
      {
        localException1.printStackTrace();
      }
      break;
    // Each date value is printed as its hundreds followed by its remainder, with no padding, so a
    // dateValue of 1203 becomes "123".
    case 8:
    case 9:
    case 10:
      int[] arrayOfInt12 = new int[20];
      arrayOfInt12[0] = (AppContext.sourceState.dateValue / 100);
      arrayOfInt12[1] = (AppContext.sourceState.dateValue % 100);
      arrayOfInt12[2] = (AppContext.sourceState.endDateValue / 100);
      arrayOfInt12[3] = (AppContext.sourceState.endDateValue % 100);
      arrayOfInt12[4] = (AppContext.sourceState.timeValue % 3600 / 60);
      arrayOfInt12[5] = (AppContext.sourceState.timeValue % 60);
      String str1b = new String((String)Integer.toString(arrayOfInt12[0]) +  (String)Integer.toString(arrayOfInt12[1]) +  "/" + (String)Integer.toString(arrayOfInt12[2]) + (String)Integer.toString(arrayOfInt12[3]) + "  " +  (String)Integer.toString(arrayOfInt12[4]) +  ":"  +  (String)Integer.toString(arrayOfInt12[5]));
      try
      {
        byte[] arrayOfByte1 = str1b.getBytes("utf-8");
        for (int i = 0; i < arrayOfByte1.length; i++)
          arrayOfInt[(i + 5)] = arrayOfByte1[i];
      }
      catch (Exception localException1)
      {
        localException1.printStackTrace();
      }
      break;
    }
    // checksum over bytes 2..34
    int i1 = 0;
    int i = 2;
    while (i < 35)
    {
      i1 += arrayOfInt[i];
      i++;
    }
    i1 = i1 ^ 0xFF;
    arrayOfInt[38] = i1;
    SerialDeviceSetup.sendMcuData(arrayOfInt);
  }

  /**
   * The code starts at 0, so any source not listed, or clock mode not listed under source 1,
   * returns 0.
   */
  public static int getModeCode()
  {
    int[] arrayOfInt = new int[1];
    switch (AppContext.sourceState.currentSource)
    {
    default: 
      break;
    case 2: 
      arrayOfInt[0] = 11;
      break;
    case 3: 
      arrayOfInt[0] = 11;
      break;
    case 5: 
    case 6: 
      arrayOfInt[0] = 8;
      break;
    case 7: 
      arrayOfInt[0] = 7;
      break;
    case 4: 
      arrayOfInt[0] = 6;
      break;
    case 0: 
      arrayOfInt[0] = 12;
      break;
    case 1: 
      switch (CanSensors.clockState.mode)
      {
      default: 
        break;
      case 65537: 
        arrayOfInt[0] = 2;
        break;
      case 65538: 
        arrayOfInt[0] = 3;
        break;
      case 65536: 
        arrayOfInt[0] = 1;
        break;
      case 1: 
        arrayOfInt[0] = 5;
        break;
      case 0: 
        arrayOfInt[0] = 4;
      }
      break;
    case 8: 
    case 9: 
    case 10: 
      arrayOfInt[0] = 9;
    }
    return arrayOfInt[0];
  }
  
  public static int getLastValue(){
	  return lastValue;
  }
  
  public static int setLastValue(int value){
	  lastValue = value;
	  return lastValue;
  }
  
  /**
   * Registered on six channels in onInit, so any of those events resends the full status frame.
   */
  public Runnable refreshTask = new Runnable(){
    public void run(){
      sendStatus();
    }
  };

  /**
   * Acts only while source 1 is current; lastValue keeps repeated polling from resending the frame
   * for the same clock index.
   */
  public Runnable checkTask = new Runnable(){
    public void run(){
      if ((CanSensors.clockState.index != getLastValue()) && (AppContext.sourceState.currentSource == 1)){
    	setLastValue(CanSensors.clockState.index);
        sendStatus();
      }
    }
  };
  
  public Runnable timeTask = new Runnable(){
	  public void run(){
		  Time localTime2 = new Time(Time.getCurrentTimezone());
		  localTime2.setToNow();
		  // A flag value of 1 means the system is in 12-hour format.
		  boolean bool = (!DateFormat.is24HourFormat(App.getInstance()));
		  // Time.month is zero-based, hence the +1; the year is sent as an offset from 2000, so
		  // 2031 would go out as 31.
		  SerialDeviceSetup.sendMcuData(227, 197, 6, bool ? 1 : 0,(byte)(localTime2.year - 2000), (byte)(localTime2.month + 1), (byte)localTime2.monthDay, (byte)localTime2.hour, (byte)localTime2.minute);
	  }
  };
  
  @Override
  public void onInit(){
    this.settings.owner = null;
    this.settings.mode = 1;
    this.settings.priority = 1;
    this.settings.flags = 0;
    // sendQuery(1) here is matched by sendQuery(0) in onRelease.
    sendQuery(1);
    sendCommand(33);
    sendCommand(36);
    sendCommand(37);
    sendCommand(38);
    sendCommand(48);
    CanSensors.sensorEvents.ignition.register(this.refreshTask, 1);
    CanSensors.sensorEvents.door.register(this.refreshTask, 1);
    CanSensors.sensorEvents.belt.register(this.refreshTask, 1);
    AppContext.eventBus.modeChannel.register(this.refreshTask, 1);
    AppContext.eventBus.timeChannel.register(this.refreshTask, 1);
    AppContext.eventBus.keyChannel.register(this.refreshTask, 1);
    // Both tasks go onto the queue and are taken off again in onRelease.
    CanbusFactory.addToQueueJ(this.checkTask);
    CanbusFactory.addToQueueJ(this.timeTask);
  }

  @Override
  public void parseFrame(byte[] paramArrayOfByte, int paramInt1, int paramInt2){
    if (!hasBytes(paramArrayOfByte, paramInt1, paramInt2, 1))
      return;
    switch (paramArrayOfByte[paramInt1])
    {
    default: 
      break;
    case 125:
      if (!hasBytes(paramArrayOfByte, paramInt1, paramInt2, 3))
        return;
      // Subtype byte at offset+2 picks the value carried in bytes 3 and 4.
      switch (paramArrayOfByte[(paramInt1 + 2)] & 0xFF)
      {
      case 3: 
        if (!hasBytes(paramArrayOfByte, paramInt1, paramInt2, 5))
          return;
        // Little-endian unsigned 16 bits: bytes 0x10, 0x27 give 0x2710 = 10000, which becomes 100
        // after the division.
        int j = paramArrayOfByte[(paramInt1 + 4)] << 8 & 0xFF00 | paramArrayOfByte[(paramInt1 + 3)] & 0xFF;
        j /= 100;
        CanbusFactory.sendParam(0x407, j);
        ServiceHub.canProtocol.broadcastAll(CanBusState.widgetSlots, 1049, new int[]{1, j}, null, null);
        return;
      case 10:
        if (!hasBytes(paramArrayOfByte, paramInt1, paramInt2, 5))
          return;
        // Same little-endian decoding as subtype 3, but sent without scaling.
        int k = 0xFF00 & paramArrayOfByte[(paramInt1 + 4)] << 8 | paramArrayOfByte[(paramInt1 + 3)] & 0xFF;
        CanbusFactory.sendParam(0x408, new int[]{k});
        return;
      case 8:
          if (!hasBytes(paramArrayOfByte, paramInt1, paramInt2, 5))
            return;
          CanbusFactory.sendSteerAngleSigned16(
		          paramArrayOfByte[(paramInt1 + 3)],
		          paramArrayOfByte[(paramInt1 + 4)],
		          true, 540);
            // From here on, type 38 steering frames are dropped.
            this.suppressed = true;
      return;
      case 1:
        if (!hasBytes(paramArrayOfByte, paramInt1, paramInt2, 4))
          return;
        // The system property decides which of the two light handlers gets bits 3 and 4 of data
        // byte 3.
        int m = SystemProperties.getInt("persist.fyt.leftrightlighttype", 0);
        if (m == 0)
            CanCommands.canbusState.updateLights((paramArrayOfByte[(paramInt1 + 3)] >> 3) & 1, (paramArrayOfByte[(paramInt1 + 3)] >> 4) & 1, 0);
        else
            CanCommands.canbusState.applyLights((paramArrayOfByte[(paramInt1 + 3)] >> 3) & 1, (paramArrayOfByte[(paramInt1 + 3)] >> 4) & 1, 0);
      }
      return;
      
    case 39:
      if (!hasBytes(paramArrayOfByte, paramInt1, paramInt2, 4))
        return;
      // Example: raw 5 becomes 133, which matches row 14, so a press calls sendKeyCode(3, 0). An
      // unmatched code leaves n at the table length, so no press is sent.
      this.lastCode = (0x80 | paramArrayOfByte[(paramInt1 + 2)] & 0xFF);
      int n = 0;
      while (n < this.codeTable.length){
        if (this.lastCode == this.codeTable[n][0]){
          if (this.lastCode != 0)
              this.lastIndex = n;
          break;
        }
        n++;
      }
      // State 1 is a press and 0 a release; any other state value does nothing.
      if ((paramArrayOfByte[(paramInt1 + 3)] & 0xFF) == 1){
        if (n < this.codeTable.length)
            CanCommands.busSender.sendKeyCode(this.codeTable[n][1], 0);
      }
      else if ((paramArrayOfByte[(paramInt1 + 3)] & 0xFF) == 0){
        // The 255 check skips a release when no key was recorded since the last one.
        if ((this.lastIndex < this.codeTable.length) && (this.lastIndex != 255))
            CanCommands.busSender.sendKeyCode(this.codeTable[this.lastIndex][1], 1);
        // 255 marks that no key is held
        this.lastIndex = 255;
      }
      return;
    case 65:
        if (!hasBytes(paramArrayOfByte, paramInt1, paramInt2, 4))
          return;
        // Only when data byte 2 equals 1 are bits 0 to 4 of byte 3 sent to parameters 1 to 5.
        if (paramArrayOfByte[(paramInt1 + 2)] == 1){
          CanbusFactory.sendParam(5, paramArrayOfByte[(paramInt1 + 3)] >> 4 & 0x1);
          CanbusFactory.sendParam(4, paramArrayOfByte[(paramInt1 + 3)] >> 3 & 0x1);
          CanbusFactory.sendParam(3, paramArrayOfByte[(paramInt1 + 3)] >> 2 & 0x1);
          CanbusFactory.sendParam(2, paramArrayOfByte[(paramInt1 + 3)] >> 1 & 0x1);
          CanbusFactory.sendParam(1, paramArrayOfByte[(paramInt1 + 3)] >> 0 & 0x1);
          return;
      }
      return;  
    case 32:
      if (!hasBytes(paramArrayOfByte, paramInt1, paramInt2, 4))
        return;
      // No 0x80 bit here, so only rows 0 to 9 can match.
      this.lastCode = (paramArrayOfByte[(paramInt1 + 2)] & 0xFF);
      int i = 0;
      while (i < this.codeTable.length){
        if (this.lastCode == this.codeTable[i][0]){
          if (this.lastCode != 0)
              this.lastIndex = i;
          break;
        }
        i++;
      }
      // A release sends the remembered row even when this frame's code matched nothing; any
      // nonzero state counts as a press.
      if ((paramArrayOfByte[(paramInt1 + 3)] & 0xFF) == 0){
        if (this.lastIndex < this.codeTable.length)
            CanCommands.busSender.sendKeyCode(this.codeTable[this.lastIndex][1], 1);
      }
      else{
        if (i < this.codeTable.length)
            CanCommands.busSender.sendKeyCode(this.codeTable[i][1], 0);
      }
      return;
    case 38:
        if (!hasBytes(paramArrayOfByte, paramInt1, paramInt2, 4))
          return;
        // Data byte 2 is the low part and the low 3 bits of byte 3 the high part of the angle.
        if (suppressed == false)
        CanbusFactory.sendSteerAngleMagnitude15(
		          paramArrayOfByte[(paramInt1 + 2)],
		          paramArrayOfByte[(paramInt1 + 3)] & 0x07,
		          false, 540);
        return;
    case 37:
        if (!hasBytes(paramArrayOfByte, paramInt1, paramInt2, 3))
          return;
        CanbusFactory.sendParam(99, paramArrayOfByte[(paramInt1 + 2)] >> 1 & 0x1);
        CanbusFactory.sendParam(100, paramArrayOfByte[(paramInt1 + 2)] >> 0 & 0x1);
        return;
    case 0x30:
        // Checking count equal to paramInt2 ensures the whole declared frame lies in the buffer;
        // the name is decoded with the platform's default charset.
        if ((paramInt2 < 2) || !hasBytes(paramArrayOfByte, paramInt1, paramInt2, paramInt2))
          return;
        CanbusFactory.setDisplayName(new String(paramArrayOfByte, paramInt1 + 2, paramInt2 - 2));
        return;
    case 33:
      if (!hasBytes(paramArrayOfByte, paramInt1, paramInt2, 7))
        return;
      // After this shift, kk0, kk1, kk3, kk4 and kk2 are data bytes 0, 1, 2, 3 and 4, and they
      // keep their sign because there is no & 0xFF.
      paramInt1 += 2;
      int kk0 = paramArrayOfByte[(paramInt1 + 0)], kk1 = paramArrayOfByte[(paramInt1 + 1)], kk2 = paramArrayOfByte[(paramInt1 + 4)];
      int kk3 = paramArrayOfByte[(paramInt1 + 2)], kk4 = paramArrayOfByte[(paramInt1 + 3)];
      // While muted equals 1, the whole frame is ignored and no parameters are updated.
      if (AppContext.sourceState.muted == 1)
        return;
      CanbusFactory.sendParam(10, kk0 >> 7 & 0x1);
      CanbusFactory.sendParam(11, kk0 >> 6 & 0x1);
      // Parameter 12 is sent inverted: a set bit 5 sends 0.
      CanbusFactory.sendParam(12, (kk0 >> 5 & 0x1) == 1 ? 0 : 1);
      CanbusFactory.sendParam(13, kk0 >> 4 & 0x1);
      CanbusFactory.sendParam(14, kk0 >> 2 & 0x1);
      CanbusFactory.sendParam(15, kk0 >> 1 & 0x1);
      CanbusFactory.sendParam(38, kk0 >> 0 & 0x1);

      int[] arrayOfInt2 = new int[1];
      // Bits 5 to 7 form a 3-bit value for parameter 0x4D, and bit 5 is also sent alone to
      // parameter 20.
      arrayOfInt2[0] = (kk1 >> 5 & 0x7);
      CanbusFactory.sendParam(0x4D, arrayOfInt2);
      CanbusFactory.sendParam(18, kk1 >> 7 & 0x1);
      CanbusFactory.sendParam(19, kk1 >> 6 & 0x1);
      CanbusFactory.sendParam(20, kk1 >> 5 & 0x1);
      CanbusFactory.sendParam(21, kk1 >> 0 & 0xF);

      // swap the two temperature bytes if configured
      if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
        kk3 = paramArrayOfByte[(paramInt1 + 3)];
        kk4 = paramArrayOfByte[(paramInt1 + 2)];
      }
      // 0 and 254 map to -2 and -3; otherwise a raw 44 gives 16 + (44 - 32) / 2 = 22.
      if((kk3 & 0xFF) == 0)
        CanbusFactory.sendParam(27, -2);
      else if((kk3 & 0xFF) == 254)
        CanbusFactory.sendParam(27, -3);
      else
        CanbusFactory.sendParam(27, new int[]{16 + (kk3 - 32) / 2});
        
      if((kk4 & 0xFF) == 0)
        CanbusFactory.sendParam(28, -2);
      else if((kk4 & 0xFF) == 254)
        CanbusFactory.sendParam(28, -3);
      else 
        CanbusFactory.sendParam(28, new int[]{16 + (kk4 - 32) / 2});

      // Byte 4 carries two 2-bit fields: bits 0–1 go to parameter 29 and bits 2–3 to parameter 30.
      CanbusFactory.sendParam(29, kk2 & 0x3);
      CanbusFactory.sendParam(30, kk2 >> 2 & 0x3);
      break;
    case 34:
      if (!hasBytes(paramArrayOfByte, paramInt1, paramInt2, 6))
        return;
      paramInt1 += 2;
      // Data byte 1 feeds the air flow, while byte 0 (n3) feeds the fan level.
      int n2 = paramArrayOfByte[paramInt1 + 1] & 0xFF;
      int n3 = paramArrayOfByte[paramInt1] & 0xFF;
      int n4 = paramArrayOfByte[paramInt1 + 2] & 0xFF;
      int n5 = paramArrayOfByte[paramInt1 + 3] & 0xFF;
      AppContext.airControl.setFanLevel(mapValue(n3));
      AppContext.airControl.setAirFlow(mapValue(n2));
      AppContext.airControl.setRearLevel(mapValue(n4));
      AppContext.airControl.setWheelLevel(mapValue(n5));
      return;
    case 35:
      if (!hasBytes(paramArrayOfByte, paramInt1, paramInt2, 6))
        return;
      paramInt1 += 2;
      int n6 = paramArrayOfByte[(paramInt1 + 0)] & 0xFF;
      int n7 = paramArrayOfByte[(paramInt1 + 1)] & 0xFF;
      int n8 = paramArrayOfByte[(paramInt1 + 2)] & 0xFF;
      int n9 = paramArrayOfByte[(paramInt1 + 3)] & 0xFF;
      AppContext.airControl.setLeftTemp(mapValue(n6));
      AppContext.airControl.setRightTemp(mapValue(n7));
      AppContext.airControl.setRearTemp(mapValue(n8));
      AppContext.airControl.setFrontTemp(mapValue(n9));
      break;
    }
  }
 
  @Override
  public void onRelease()
  {
    // Each unregister and removal below mirrors a registration in onInit.
    sendQuery(0);
    CanSensors.sensorEvents.ignition.unregister(this.refreshTask);
    CanSensors.sensorEvents.door.unregister(this.refreshTask);
    CanSensors.sensorEvents.belt.unregister(this.refreshTask);
    AppContext.eventBus.modeChannel.unregister(this.refreshTask);
    AppContext.eventBus.timeChannel.unregister(this.refreshTask);
    AppContext.eventBus.keyChannel.unregister(this.refreshTask);
    CanbusFactory.removeFromQueueJ(this.checkTask);
    CanbusFactory.removeFromQueueJ(this.timeTask);
  }

  public final void sendQuery(int paramInt)
  {
    // 0x82 is 129 plus the length byte 1, so the checksum is the inverted low byte of the sum;
    // sendQuery(1) gives (0x83 ^ 0xFF) = 124.
    int kk = ((paramInt + 0x82) ^ 0xFF) & 0xFF;
    SerialDeviceSetup.sendMcuData(227, 46, 129, 1, paramInt, kk);
  }
  
  public final void sendCommand(int paramInt)
  {
    // 0x91 is 144 plus 1; sendCommand(33) gives 178 ^ 0xFF = 77.
    int kk = ((paramInt + 0x91) ^ 0xFF) & 0xFF;
    SerialDeviceSetup.sendMcuData(227, 46, 144, 1, paramInt, kk);
  }
  
  @Override
  public void registerCallbackWithMask(CanbusLib.BusBuffer paramBusBuffer, int paramInt1, int paramInt2) {
    // Only slots 0 to 100 are answered; other indexes send nothing.
    if ((paramInt1 >= 0) && (paramInt1 < 101)) {
      ServiceHub.canProtocol.sendIntArray(paramBusBuffer, paramInt1, CanBusState.slotValues[paramInt1]);
    }
  }
  
  @Override
  public CanbusLib.CanResult queryState(int paramInt, int[] paramArrayOfInt, float[] paramArrayOfFloat, String[] paramArrayOfString) {
    return null;
  }
  
  @Override
  public void sendValues(int paramInt, int[] paramArrayOfInt, float[] paramArrayOfFloat, String[] paramArrayOfString) {}
  
  private static boolean hasBytes(byte[] buf, int off, int len, int count)
  {
    // The long sum keeps off + count from overflowing int, and count <= len stops a read past the
    // declared frame length.
    return (buf != null) && (off >= 0) && (count >= 0) && (count <= len)
        && ((long) off + count <= buf.length);
  }

  /**
   * Raw 1–4 map to 0–3, 5 to 5, 6 to 7 and 7 to 8; every other value, including 0, gives 10.
   */
  public int mapValue(int mode)
  {
    switch (mode) {
    	default: 
    		return 10;
    	case 1: 
    		return 0;
    	case 2: 
    		return 1;
    	case 3: 
    		return 2;
    	case 4: 
    		return 3;
    	case 5: 
    		return 5;
    	case 6: 
    		return 7;
    	case 7: 
    		return 8;
    }
  }
  
}
