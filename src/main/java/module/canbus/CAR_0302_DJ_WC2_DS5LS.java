/*
 * Decodes CAN frames by the type byte at offset + 1 and publishes the results. Fields go out as
 * numbered params through CanbusFactory, steering keys through CanbusKeys, and knob, radar and
 * temperature updates through HandlerMain and TypeWC2_Data. Key frames 17 and 33 look their code
 * up in primaryMap and take the mapped key from primaryMap or alternateMap, depending on
 * CanBusState.lastSource. Each frame remembers the pressed row, so a later zero code can send the
 * matching release. onInit registers refreshTask as a mode listener, whose runs write a mode
 * command to the MCU, and onRelease removes it. cmd forwards caller values as MCU writes, and
 * register pushes the stored slot value for ids 0..141 to a callback.
 */
package module.canbus;
import module.canbus.analysis.TypeWC2_Data;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.ModuleCallbackList;
import dev.ToolkitDev;

public class CAR_0302_DJ_WC2_DS5LS extends BaseModule {
  /**
   * Key code from the last enabled frame 17, read unsigned; 0 marks a release.
   */
  public int currentCode;
  /**
   * Key code from the last enabled frame 33 with bit 7 set, so it is 128..255; 128 marks a
   * release.
   */
  public int currentData;
  /**
   * Row of primaryMap held through frame 17; 255 means no key is held, and it is reset to 255
   * after each release.
   */
  public int lastCodeIndex = 255;
  /**
   * Same role for frame 33; 0xff equals 255, so both hold slots share the same sentinel.
   */
  public int lastDataIndex = 0xff;

  /** Primary 2D key map (used when lastSource == 65838). */
  public int[][] primaryMap = {
      {0x01, 7}, {0x02, 8}, {0x03, 12}, {0x04, -1}, {0x05, -1}, {0x06, -1},
      {0x07, -1}, {0x08, -1}, {0x09, -1}, {0x0A, -1}, {0x0B, 2}, {0x0C, -1},
      {0x0D, -1}, {0x0E, -1}, {0x0F, 29}, {0x10, -1}, {0x11, 3}, {0x12, 4},
      {0x13, 1}, {0x14, -1}, {0x15, -1}, {0x40, 18}, {0x81, 0}, {0x82, -1},
      {0x83, -1}, {0x84, -1}, {0x85, -1}, {0x86, 72}, {0x87, 25}, {0x88, -1},
      {0x89, 12}, {0x8A, 40}, {0x8B, 41}, {0x8C, 42}, {0x8D, 43}, {0x8E, 44},
      {0x8F, 45}, {0x90, -1}, {0x91, 11}, {0x92, -1}, {0x93, -1}, {0x94, -1},
      {0x95, -1}, {0x96, -1}, {0x97, 67}, {0x98, 68}, {0x99, 3}, {0x9A, 4},
      {0xAA, 2}, {0xAC, 26}, {0xAD, 58}, {0xAE, 21}, {0xAF, 71}, {0xC0, 18},
  };

  /** Alternate 2D key map (used when lastSource != 65838). */
  public int[][] alternateMap = {
      {0x01, 7}, {0x02, 8}, {0x03, 12}, {0x04, -1}, {0x05, -1}, {0x06, -1},
      {0x07, -1}, {0x08, -1}, {0x09, -1}, {0x0A, -1}, {0x0B, 2}, {0x0C, -1},
      {0x0D, -1}, {0x0E, -1}, {0x0F, 29}, {0x10, -1}, {0x11, 3}, {0x12, 4},
      {0x13, 1}, {0x14, -1}, {0x15, -1}, {0x40, 18}, {0x81, 0}, {0x82, -1},
      {0x83, -1}, {0x84, -1}, {0x85, -1}, {0x86, 6}, {0x87, 55}, {0x88, -1},
      {0x89, 12}, {0x8A, 40}, {0x8B, 41}, {0x8C, 42}, {0x8D, 43}, {0x8E, 44},
      {0x8F, 45}, {0x90, -1}, {0x91, 11}, {0x92, -1}, {0x93, -1}, {0x94, -1},
      {0x95, -1}, {0x96, -1}, {0x97, 3}, {0x98, 4}, {0x99, 28},
      {0x9A, 27}, {0xAA, 29}, {0xAC, 2}, {0xAD, 54}, {0xAE, 1},
      {0xAF, 24}, {0xC0, 55},
  };

  /**
   * Fills in the settings first and then adds refreshTask to EventMain.modeListeners; the matching
   * removal is in onRelease.
   */
  @Override
  public void onInit() {
    settings.packageNames = new String[] { "com.valdetra.canbus" };
    settings.packageFlag = 1;
    settings.enableFlag = 1;
    EventMain.modeListeners.addNotify(refreshTask, 1);
  }

  @Override
  public void onRelease() {
    // Must mirror the addNotify in onInit, so that refreshTask stops running once the module is
    // released.
    EventMain.modeListeners.removeNotify(refreshTask);
  }

  /** Convert CAN bus level input to output. If value > 7, returns 15; otherwise (value * 10) / 7. */
  public static int scaleToLevel(int value) {
    // For example, 7 gives 70 / 7 = 10, 5 gives 50 / 7 = 7 because the division truncates, and 8
    // or more gives 15.
    if (value > 7) return 15;
    return (value * 10) / 7;
  }

  /**
   * Lets refreshTask reach the instance method; sendMode builds the byte it sends from
   * computeMode.
   */
  public static void applyLevel(CAR_0302_DJ_WC2_DS5LS handler, int level) {
    handler.sendMode(level);
  }

  /**
   * The type byte is a signed Java byte, so 0xC1, 0xC2 and 0xF0 arrive as -63, -62 and -16. Types
   * -63 and -62 are tested first. All other types go through nested switches: 65 sits in the outer
   * switch, 118, -16, 49, 34 and 33 in the middle one, and 17..21 in the inner one. Unknown types
   * return without effect.
   */
  @Override
  public void parseFrame(byte[] data, int offset, int length) {
    final int base = offset;
    int n4 = data[base + 1];
    if (n4 != -63) {
      if (n4 != -62) {
        switch (n4) {
          default: {
            switch (n4) {
              default: {
                switch (n4) {
                  default: {
                    return;
                  }
                  // Key frame: byte 3 goes to param 98 whether or not the module is enabled, byte
                  // 4 is the key code, byte 5 the action, and bytes 8 and 9 go to
                  // sendSteerAnglePair.
                  case 17: {
                    int n5 = data[base + 3];
                    byte by = data[base + 4];
                    // n4 is reused here, first for the unsigned action byte and later for the key
                    // code.
                    n4 = data[base + 5] & 0xFF;
                    CanbusFactory.sendParam(98, n5 & 0xFF);
                    block9: {
                      int n6;
                      if (n4 == 1 || n4 == 0) {
                        if (by == 15) {
                          int appId = DataMain.sAppId;
                        }
                        // Key 20 with action 0 or 1 opens the canbus page before the enabled
                        // check, so this works even while the module is disabled.
                        if (by == 20) {
                          JumpPage.canbus();
                        }
                      }
                      // When the module is disabled, both the key mapping and the angle forward
                      // are skipped, and the frame ends at the return below.
                      if (!CanBusState.isEnabled()) break block9;
                      this.currentCode = data[base + 4] & 0xFF;
                      // Stops at the first matching row, or at primaryMap.length when the code is
                      // absent; code 0 never has a row.
                      for (n6 = 0; n6 < this.primaryMap.length && this.currentCode != this.primaryMap[n6][0]; ++n6) {
                      }
                      n4 = this.currentCode;
                      // For example, code 0x86 stops at row 27. lastCodeIndex becomes 27, and key
                      // 72 from primaryMap or key 6 from alternateMap is sent with action 0.
                      if (n4 != 0) {
                        if (n6 < this.primaryMap.length) {
                          this.lastCodeIndex = n6;
                        }
                        if (n6 < this.primaryMap.length) {
                          // Only source 65838 uses primaryMap's mapped keys. The row is always
                          // found in primaryMap and then read from alternateMap at the same
                          // position, so both tables must keep the same codes in the same order.
                          if (CanBusState.lastSource == 65838) {
                            CanbusKeys.sendKey(this.primaryMap[n6][1], 0);
                          } else {
                            CanbusKeys.sendKey(this.alternateMap[n6][1], 0);
                          }
                        }
                      } else {
                        // Release: resends the held row's key with action 1; when nothing is held
                        // (255), nothing is sent.
                        n5 = this.lastCodeIndex;
                        if (n5 < this.primaryMap.length && n5 != 255) {
                          if (CanBusState.lastSource == 65838) {
                            CanbusKeys.sendKey(this.primaryMap[n5][1], 1);
                          } else {
                            CanbusKeys.sendKey(this.alternateMap[n5][1], 1);
                          }
                        }
                        // Reset so that repeated zero codes send no further release.
                        this.lastCodeIndex = 255;
                      }
                      // Sent on every enabled frame 17, whether it is a press or a release.
                      CanbusFactory.sendSteerAnglePair(data[base + 8] & 0xFF, data[base + 9] & 0xFF, 134);
                    }
                    return;
                  }
                  // reverseFlag 0 maps bits 7 and 6 of byte 4 to params 1 and 2, and any other
                  // value swaps them; bits 5..3 go to params 3..5.
                  case 18: {
                    byte by = data[base + 4];
                    n4 = data[base + 5];
                    byte by2 = data[base + 6];
                    if (CanBusState.reverseFlag == 0) {
                      CanbusFactory.sendParam(1, by >> 7 & 1);
                      CanbusFactory.sendParam(2, by >> 6 & 1);
                    } else {
                      CanbusFactory.sendParam(1, by >> 6 & 1);
                      CanbusFactory.sendParam(2, by >> 7 & 1);
                    }
                    CanbusFactory.sendParam(3, by >> 5 & 1);
                    CanbusFactory.sendParam(4, by >> 4 & 1);
                    CanbusFactory.sendParam(5, by >> 3 & 1);
                    // Bytes 5 and 6 form a big-endian value; for example, 0x01 and 0x2C give 300.
                    CanbusFactory.sendParam(99, (n4 & 0xFF) << 8 | by2 & 0xFF);
                    return;
                  }
                  // Two big-endian 16-bit values from bytes 2..5 become params 100 and 101.
                  case 19: {
                    byte by = data[base + 2];
                    byte by3 = data[base + 3];
                    byte by4 = data[base + 4];
                    byte by5 = data[base + 5];
                    CanbusFactory.sendParam(100, (by & 0xFF) << 8 | by3 & 0xFF);
                    CanbusFactory.sendParam(101, (by4 & 0xFF) << 8 | by5 & 0xFF);
                    return;
                  }
                  // Three big-endian pairs from bytes 2..7 become params 102..104.
                  case 20: {
                    byte by = data[base + 2];
                    byte by6 = data[base + 3];
                    byte by7 = data[base + 4];
                    byte by8 = data[base + 5];
                    byte by9 = data[base + 6];
                    byte by10 = data[base + 7];
                    CanbusFactory.sendParam(102, (by & 0xFF) << 8 | by6 & 0xFF);
                    CanbusFactory.sendParam(103, (by7 & 0xFF) << 8 | by8 & 0xFF);
                    CanbusFactory.sendParam(104, (by9 & 0xFF) << 8 | by10 & 0xFF);
                    return;
                  }
                  // Same layout as frame 20, published as params 105..107. The break leaves the
                  // inner switch, and the return below ends the frame.
                  case 21: {
                    byte by = data[base + 2];
                    byte by11 = data[base + 3];
                    byte by12 = data[base + 4];
                    byte by13 = data[base + 5];
                    byte by14 = data[base + 6];
                    byte by15 = data[base + 7];
                    CanbusFactory.sendParam(105, (by & 0xFF) << 8 | by11 & 0xFF);
                    CanbusFactory.sendParam(106, (by12 & 0xFF) << 8 | by13 & 0xFF);
                    CanbusFactory.sendParam(107, (by14 & 0xFF) << 8 | by15 & 0xFF);
                    break;
                  }
                }
                // Reached only after frame 21.
                return;
              }
              case 118: {
                // Frame 118 is decoded after this switch.
                break;
              }
              // Takes length - 2 bytes starting at offset + 2 and decodes them with the platform
              // default charset through the String constructor.
              case -16: {
                CanbusFactory.setDisplayName(new String(data, base + 2, length - 2));
                return;
              }
              // Only byte 13, read unsigned, is passed on, and only while the module is enabled.
              case 49: {
                if (!CanBusState.isEnabled()) {
                  return;
                }
                TypeWC2_Data.CarTemperature(data[base + 13] & 0xFF);
                return;
              }
              // Knob frame: byte 2 picks the knob (1 for volume, 2 or 3 for left and right) and
              // byte 3 gives the direction; a zero step is ignored.
              case 34: {
                if (!CanBusState.isEnabled()) {
                  return;
                }
                n4 = base + 2;
                if (data[n4] == 1 && data[base + 3] != 0) {
                  // Unsigned 1..127 means up and 128..255 means down; for example, 0x01 raises the
                  // volume and 0xFF lowers it.
                  if ((data[base + 3] & 0xFF) < 128) {
                    HandlerMain.mcuKeyVolUp();
                  } else {
                    HandlerMain.mcuKeyVolDown();
                  }
                }
                // Any other knob value ends the frame here, and so does the volume knob, since 1
                // is neither 2 nor 3.
                if (data[n4] != 2 && data[n4] != 3) {
                  return;
                }
                if (data[base + 3] != 0) {
                  if ((data[base + 3] & 0xFF) < 128) {
                    HandlerMain.mcuKeyRight();
                    return;
                  }
                  HandlerMain.mcuKeyLeft();
                }
                return;
              }
              // Second key frame: byte 2 is a key code that is looked up with bit 7 set. Its hold
              // is tracked in lastDataIndex, apart from the hold of frame 17.
              case 33: {
                if (!CanBusState.isEnabled()) {
                  return;
                }
                this.currentData = data[base + 2] & 0xFF;
                // For example, code 0x06 becomes 0x86 and finds row 27. Code 0 becomes 128, which
                // has no row, so it acts as the release.
                this.currentData = 128 | this.currentData;
                for (n4 = 0; n4 < this.primaryMap.length && this.currentData != this.primaryMap[n4][0]; ++n4) {
                }
                int n5 = this.currentData;
                // n5 holds the ORed code here and the held index in the release branch.
                if (n5 != 128) {
                  if (n4 < this.primaryMap.length) {
                    this.lastDataIndex = n4;
                  }
                  if (n4 < this.primaryMap.length) {
                    if (CanBusState.lastSource == 65838) {
                      CanbusKeys.sendKey(this.primaryMap[n4][1], 0);
                    } else {
                      CanbusKeys.sendKey(this.alternateMap[n4][1], 0);
                    }
                  }
                } else {
                  n5 = this.lastDataIndex;
                  if (n5 < this.primaryMap.length && n5 != 255) {
                    if (CanBusState.lastSource == 65838) {
                      CanbusKeys.sendKey(this.primaryMap[n5][1], 1);
                    } else {
                      CanbusKeys.sendKey(this.alternateMap[n5][1], 1);
                    }
                  }
                  // Reset so that a repeated release frame sends nothing.
                  this.lastDataIndex = 255;
                }
                return;
              }
            }
            // Frame 118: bit 7 of byte 2 becomes param 108, bit fields of bytes 3..5 fill params
            // 109..124, and whole bytes 6..10 become params 125..129.
            n4 = data[base + 2];
            byte by = data[base + 3];
            byte by16 = data[base + 4];
            byte by17 = data[base + 5];
            byte by18 = data[base + 6];
            byte by19 = data[base + 7];
            byte by20 = data[base + 8];
            byte by21 = data[base + 9];
            byte by22 = data[base + 10];
            CanbusFactory.sendParam(108, n4 >> 7 & 1);
            CanbusFactory.sendParam(109, by >> 7 & 1);
            CanbusFactory.sendParam(110, by >> 6 & 1);
            CanbusFactory.sendParam(111, by >> 5 & 1);
            CanbusFactory.sendParam(112, by >> 4 & 1);
            CanbusFactory.sendParam(113, by >> 3 & 1);
            CanbusFactory.sendParam(114, by >> 2 & 1);
            // The two low bits form one value in the range 0..3.
            CanbusFactory.sendParam(115, by & 3);
            CanbusFactory.sendParam(116, by16 >> 7 & 1);
            CanbusFactory.sendParam(117, by16 >> 6 & 1);
            // Bits 5 and 4 together give 0..3; the low four bits of this byte are not published.
            CanbusFactory.sendParam(118, by16 >> 4 & 3);
            CanbusFactory.sendParam(119, by17 >> 7 & 1);
            CanbusFactory.sendParam(120, by17 >> 6 & 1);
            CanbusFactory.sendParam(121, by17 >> 5 & 1);
            CanbusFactory.sendParam(122, by17 >> 4 & 1);
            CanbusFactory.sendParam(123, by17 >> 3 & 1);
            CanbusFactory.sendParam(124, by17 >> 2 & 1);
            CanbusFactory.sendParam(125, by18 & 255);
            CanbusFactory.sendParam(126, by19 & 255);
            CanbusFactory.sendParam(127, by20 & 255);
            CanbusFactory.sendParam(128, by21 & 255);
            CanbusFactory.sendParam(129, by22 & 255);
            return;
          }
          // Radar frame: each of bytes 2..9 is scaled by scaleToLevel. Bytes 2..5 feed the rear
          // calls and bytes 6..9 the front calls, in the order written.
          case 65: {
            if (!CanBusState.isEnabled()) {
              return;
            }
            HandlerMain.radarRl(CAR_0302_DJ_WC2_DS5LS.scaleToLevel(data[base + 2] & 0xFF));
            HandlerMain.radarRml(CAR_0302_DJ_WC2_DS5LS.scaleToLevel(data[base + 3] & 0xFF));
            HandlerMain.radarRmr(CAR_0302_DJ_WC2_DS5LS.scaleToLevel(data[base + 4] & 0xFF));
            HandlerMain.radarRr(CAR_0302_DJ_WC2_DS5LS.scaleToLevel(data[base + 5] & 0xFF));
            HandlerMain.radarFl(CAR_0302_DJ_WC2_DS5LS.scaleToLevel(data[base + 6] & 0xFF));
            HandlerMain.radarFml(CAR_0302_DJ_WC2_DS5LS.scaleToLevel(data[base + 7] & 0xFF));
            HandlerMain.radarFmr(CAR_0302_DJ_WC2_DS5LS.scaleToLevel(data[base + 8] & 0xFF));
            HandlerMain.radarFr(CAR_0302_DJ_WC2_DS5LS.scaleToLevel(data[base + 9] & 0xFF));
            return;
          }
        }
      }
      // Reached only for type -62, because every other path inside the if returns; bytes 2..6
      // become params 136..140.
      n4 = data[base + 2];
      byte by = data[base + 3];
      byte by23 = data[base + 4];
      byte by24 = data[base + 5];
      byte by25 = data[base + 6];
      byte by26 = data[base + 7];
      CanbusFactory.sendParam(136, n4 & 0xFF);
      CanbusFactory.sendParam(137, by & 0xFF);
      CanbusFactory.sendParam(138, by23 & 0xFF);
      CanbusFactory.sendParam(139, by24 & 0xFF);
      CanbusFactory.sendParam(140, by25 & 0xFF);
      // Only bit 0 of byte 7 is published.
      CanbusFactory.sendParam(141, by26 & 1);
    }
    else {
      // Type -63: each param carries one flag from byte 2 in bit 8, and in its low bits a field of
      // byte 3 or the whole of byte 4.
      n4 = data[base + 2];
      byte by = data[base + 3];
      byte by27 = data[base + 4];
      CanbusFactory.sendParam(130, (n4 >> 7 & 1) << 8 | by >> 7 & 1);
      CanbusFactory.sendParam(131, (n4 >> 6 & 1) << 8 | by >> 6 & 1);
      CanbusFactory.sendParam(132, (n4 >> 5 & 1) << 8 | by >> 5 & 1);
      // Params 133 and 134 take two-bit fields from bits 3..4 and bits 1..2 of byte 3.
      CanbusFactory.sendParam(133, (n4 >> 4 & 1) << 8 | by >> 3 & 3);
      CanbusFactory.sendParam(134, (n4 >> 3 & 1) << 8 | by >> 1 & 3);
      // For example, byte 2 with bit 2 set and byte 4 = 0x10 give 0x110 = 272.
      CanbusFactory.sendParam(135, (n4 >> 2 & 1) << 8 | by27 & 255);
    }
  }

  /**
   * Registered in onInit as a mode listener; each run writes the mode command through applyLevel
   * and sendMode.
   */
  public Runnable refreshTask = new Runnable() {
    @Override
    public void run() {
      applyLevel(CAR_0302_DJ_WC2_DS5LS.this, DataMain.modeValue);
    }
  };

  @Override
  public void register(IModuleCallback request, int id, int mask) {
    // Ids 0..141 cover every param this class publishes; any other id is ignored.
    if (id >= 0 && id < 142) {
      ModuleCallbackList.update(request, id, CanBusState.slotValues[id]);
    }
  }

  @Override
  public void cmd(int type, int[] in, float[] inF, String[] inS) {
    // After 227 and a count, command 0 writes 0x7B, 1 writes -54 and 2 writes -53. A values array
    // that is null or too short sends nothing, and any other type does nothing.
    switch (type) {
      case 0:
        if (in != null && in.length > 1)
          ToolkitDev.writeMcu(227, 2, 0x7B, in[0], in[1]);
        break;
      case 1:
        if (in != null && in.length > 1)
          ToolkitDev.writeMcu(227, 2, -54, in[0], in[1]);
        break;
      case 2:
        // The six caller values are followed by four zeros, filling the count of 10.
        if (in != null && in.length > 5)
          ToolkitDev.writeMcu(227, 10, -53, in[0], in[1],
            in[2], in[3], in[4], in[5], 0, 0, 0, 0);
        break;
    }
  }

  @Override
  public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
    // No query is supported, so every call returns null.
    return null;
  }

  /**
   * Writes 227, 2, 0x9A, the mode byte and 0. The mode byte comes from computeMode and is 1 or 2,
   * so the cast keeps its value.
   */
  public final void sendMode(int level) {
    ToolkitDev.writeMcu(227, 2, 0x9A,
      (byte) computeMode(), 0);
  }

  /** Returns 2 when the mode state is 1, otherwise 1. */
  public final int computeMode() {
    // Read at send time, so each refresh follows DataMain.modeValue as it is when the task runs.
    return (DataMain.modeValue == 1) ? 2 : 1;
  }
}
