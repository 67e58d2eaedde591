/*
 * Decodes CAN frames whose command byte sits at index into key events, on/off parameters, a
 * steering angle, two little-endian 16-bit values, a display name, four values for HandlerMain's
 * radar calls and a set of mode parameters. initTask runs on EventMain.NE_ACC_ON notifications
 * added in onInit and removed in onRelease. matchIndex holds the last pressed button between a
 * press frame and its release, with 255 meaning none.
 */
package app.canbus;

import module.canbus.DataCanbus;
import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import app.canbus2.ControlHub;
import app.ToolkitApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;

public class PanelFrameParser extends BaseModule {
  public int matchIndex = 255;

  public int currentValue = 0;

  public int[][] pairTable = { { 1, 7 }, { 2, 8 }, { 6, 12 }, { 7, 2 }, { 8, 18 }, { 11, 3 }, { 12, 4 } };

  public Runnable initTask = new Runnable() {
    @Override
    public void run() {
      // The first write carries DataMain.sAccOn. In each 144 write after it, the last argument is
      // one of the command bytes parseFrame decodes: 35, 36, 40, 48, 104, 106 and 127.
      ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
      ToolkitDev.writeMcu(227, 144, 1, 35);
      ToolkitDev.writeMcu(227, 144, 1, 36);
      ToolkitDev.writeMcu(227, 144, 1, 40);
      ToolkitDev.writeMcu(227, 144, 1, 48);
      ToolkitDev.writeMcu(227, 144, 1, 104);
      ToolkitDev.writeMcu(227, 144, 1, 106);
      ToolkitDev.writeMcu(227, 144, 1, 127);
    }
  };

  @Override
  public void onInit() {
    settings.flagF = 1;
    settings.flagE = 1;
    settings.flagO = 1;
    settings.flagH = 2;
    EventMain.NE_ACC_ON.addNotify(this.initTask,0x1);
  }

  @Override
  public void cmd(int cmd, int[] ivals, float[] fvals, String[] svals) {
    if (cmd == 1003) {
      // Writes 1, calls threadSleep(150L) on the calling thread, then writes 0 to the same target.
      ToolkitDev.writeMcu(227, 140, 1, 1);
      ToolkitApp.threadSleep(150L);
      ToolkitDev.writeMcu(227, 140, 1, 0);
    }
  }

  @Override
  public void parseFrame(byte[] rawData, int index, int length) {
    int pos = index + 0;
    byte cmd = rawData[pos];
    if (cmd == 32) {
      pos += 2;
      int value = (int) rawData[pos++];
      int flag = (int) rawData[pos++];
      this.currentValue = value & 255;
      int idx;
      // idx ends at the matched row or at pairTable.length; matchIndex changes only on a match
      // with a nonzero code.
      for (idx = 0; idx < this.pairTable.length; ++idx) {
        if (this.currentValue == this.pairTable[idx][0]) {
          if (this.currentValue != 0) {
            this.matchIndex = idx;
          }
          break;
        }
      }

      // Flag 0 is a release: it sends state 1 for the remembered key and resets matchIndex. Any
      // nonzero flag counts as a press and sends state 0 for the matched row. Example: code 6 with
      // flag 1 sends key 12 with state 0 and stores row 2; a release then sends key 12 with state
      // 1.
      if ((flag & 255) == 0) {
        if (this.matchIndex < this.pairTable.length && this.matchIndex != 255) {
          ControlHub.CanbusKeys.setKeyState(this.pairTable[this.matchIndex][1], 1);
        }
        this.matchIndex = 255;
      } else if (idx < this.pairTable.length) {
        ControlHub.CanbusKeys.setKeyState(this.pairTable[idx][1], 0);
      }
    } else if (cmd == 40) {
      pos += 2;
      int value = (int) rawData[pos++];
      CanbusTools.sendParam(5, (value >> 3) & 1);
      CanbusTools.sendParam(4, (value >> 5) & 1);
      CanbusTools.sendParam(3, (value >> 4) & 1);
      // sDriverOnRight only swaps which of bits 6 and 7 feeds parameters 1 and 2; when it is 0,
      // bit 6 goes to parameter 1.
      if (DataCanbus.sDriverOnRight == 0) {
        CanbusTools.sendParam(1, (value >> 6) & 1);
        CanbusTools.sendParam(2, (value >> 7) & 1);
      } else {
        CanbusTools.sendParam(1, (value >> 7) & 1);
        CanbusTools.sendParam(2, (value >> 6) & 1);
      }

    } else {
      int[] params;
      if (cmd != 48) {
        if (cmd != 104) {
          if (cmd != 106) {
            if (cmd != 127) {
              if (cmd != 35) {
                if (cmd == 36) {
                  // The four bytes from index+3 to index+6 go, in that order, through
                  // encodeDirection to radarRl, radarRml, radarRmr and radarRr.
                  pos += 3;
                  byte front = rawData[pos++];
                  byte rear = rawData[pos++];
                  byte side = rawData[pos++];
                  byte main = rawData[pos++];
                  HandlerMain.radarRl(ControlHub.CommandPackets.encodeDirection(front));
                  HandlerMain.radarRml(ControlHub.CommandPackets.encodeDirection(rear));
                  HandlerMain.radarRmr(ControlHub.CommandPackets.encodeDirection(side));
                  HandlerMain.radarRr(ControlHub.CommandPackets.encodeDirection(main));
                }
              } else {
                pos += 2;
                int flags = (int) rawData[pos++];
                int mode = (int) rawData[pos++];
                int fanLevel = (int) rawData[pos++];
                int tempRaw = (int) rawData[pos++];
                // Bits 7, 6, 5, 3 and 1 of the byte at index+2 feed the five parameters in that
                // order.
                CanbusTools.sendParam(10, (flags >> 7) & 1);
                CanbusTools.sendParam(11, (flags >> 6) & 1);
                CanbusTools.sendParam(12, (flags >> 5) & 1);
                CanbusTools.sendParam(13, (flags >> 3) & 1);
                CanbusTools.sendParam(16, (flags >> 1) & 1);

                int ventUpper = 0;
                int ventMiddle = 0;
                int ventLower = 0;

                // Only the low nibble of the byte at index+3 picks ventUpper, ventMiddle and
                // ventLower; the values 0 and 6 to 15 clear all three.
                switch (mode & 15) {
                case 1:
                  ventMiddle = 1;
                  break;
                case 2:
                  ventMiddle = 1;
                  ventLower = 1;
                  break;
                case 3:
                  ventLower = 1;
                  break;
                case 4:
                  ventUpper = 1;
                  ventLower = 1;
                  break;
                case 5:
                  ventUpper = 1;
                  break;
                default:
                  ventUpper = 0;
                  ventMiddle = 0;
                  ventLower = 0;
                }

                // Tests the full byte rather than the low nibble: 0x05 sends 1, but 0x15 sends 0.
                CanbusTools.sendParam(65, mode != 5 ? 0 : 1);
                CanbusTools.sendParam(18, ventUpper);
                CanbusTools.sendParam(19, ventMiddle);
                CanbusTools.sendParam(20, ventLower);
                CanbusTools.sendParam(21, fanLevel & 15);

                // 0 becomes -2 and 30 becomes -3, while 1 to 29 map to 160 + (n-1)*5, so 5 gives
                // 180 and 29 gives 300. tempRaw is still the signed byte in the range test, so
                // bytes 31 to 255 all give -1.
                switch(tempRaw & 255) {
                case 0:
                  tempRaw = -2;
                  break;
                case 30:
                  tempRaw = -3;
                  break;
                default:
                  if (tempRaw > 0 && tempRaw < 30) {
                    tempRaw = 160 + (tempRaw - 1) * 5;
                  } else {
                    tempRaw = -1;
                  }
                }

                CanbusTools.sendParam(27, tempRaw);
              }
            } else {
              pos += 2;
              CanbusTools.setDisplayName(new String(rawData, pos, length - 2));
            }
          } else {
            params = new int[1];
            params[0] = (rawData[pos + 3] << 8 & '\uff00') | (rawData[pos + 2] << 0 & 255);
            CanbusTools.sendParam(1031, params);
          }
        } else {
          params = new int[1];
          params[0] = (rawData[pos + 3] << 8 & '\uff00') | (rawData[pos + 2] << 0 & 255);
          CanbusTools.sendParam(1032, params);
        }
      } else {
        pos += 2;
        // The bytes at index+2 and index+3 are passed as signed values, without the & 255 masking
        // that BodyStateParser applies.
        CanbusTools.sendSteerAngleSigned16(rawData[pos], rawData[pos + 1], false, 5600);
      }
    }

  }

  @Override
  public void onRelease() {
    EventMain.NE_ACC_ON.removeNotify(this.initTask);
  }

  @Override
  public void register(IModuleCallback request, int index, int mask) {
    if (index >= 0 && index < 98) {
      // Only indexes 0 through 97 are answered from DataCanbus.DATA; any other index gets no
      // reply.
      ModuleCallbackList.update(request, index, DataCanbus.DATA[index]);
    }
  }

  @Override
  public ModuleObject get(int queryId, int[] ints, float[] floats, String[] strings) {
    return null;
  }

}
