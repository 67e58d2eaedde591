/*
 * Turns the frames of one bus protocol into numbered parameters, a value for HandlerMain.tempOut
 * and key events, and sends two caller commands to the MCU. parseFrame is the only reader of
 * frames. Status 17 is the only one with memory between frames: keyMap turns a raw code into the
 * key for BusSender.sendKey, and keyCode and selectedIndex carry a press across frames until its
 * release. register hands a callback the current CanBusState.slotValues entry for the requested id
 * through ModuleCallbackList.update. cmd and get ignore the floats and texts arguments.
 */
package module.canbus;
import util.ModuleCallbackList;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import module.main.HandlerMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import dev.ToolkitDev;

/**
 * Decodes incoming frames by the status byte at offset + 1 and forwards each field through
 * CanbusFactory.sendParam. No bounds check is made against length. The status 19 branch reads up
 * to offset + 14, so the buffer must hold at least 15 bytes from offset.
 */
public class CAR_0313_SBD_WC1_Electric extends BaseModule {

  /**
   * Raw key code from the last status 17 frame seen while the bus was enabled, masked to 0..255.
   * It is overwritten on every such frame, and 0 stands for a release.
   */
  public int keyCode = 0;
  /**
   * keyMap row of the last mapped press, or 255 when no press is waiting for its release.
   * parseFrame sets it on a mapped press and puts it back to 255 on every release frame.
   */
  public int selectedIndex = 255;
  /**
   * Each row is {received key code, key passed to BusSender.sendKey}. The lookup is linear and the
   * first matching row wins.
   */
  public int[][] keyMap = {
    {1, 7},
    {2, 8},
    {3, 12},
    {4, 13},
    {5, 18},
    {8, 3},
    {9, 4}
  };

  /**
   * Writes fixed settings on every call. Only flagG depends on outside state: it reflects
   * CanBusState.lastSource as it stands when onInit runs, and a later change is not picked up
   * until onInit runs again.
   */
  @Override
  public void onInit() {
    this.settings.packageNames = new String[] {"com.valdetra.canbus"};
    this.settings.mode = 0;
    this.settings.flagF = 0;
    this.settings.flagI = 1;
    // The 0 written here is overwritten by the lastSource branch below in either case.
    this.settings.flagG = 0;
    this.settings.flagO = 0;
    // flagG becomes 1 only when lastSource equals exactly 65849; every other value leaves it 0.
    if (CanBusState.lastSource == 65849) {
      this.settings.flagG = 1;
    } else {
      this.settings.flagG = 0;
    }
  }

  /**
   * Both handled indices send the same three-byte header and differ only in the selector, 116 for
   * index 0 and 117 for index 1, followed by the first two caller values.
   */
  @Override
  public void cmd(int index, int[] values, float[] floats, String[] texts) {
    switch (index) {
      case 0:
        // Only indices 0 and 1 send anything, and both need values to hold at least two entries.
        // Every other index is ignored.
        ToolkitDev.writeMcu(227, 2, 116, values[0], values[1]);
        break;
      case 1:
        // Same frame as index 0 with only the selector changed. Entries past the first two are not
        // sent.
        ToolkitDev.writeMcu(227, 2, 117, values[0], values[1]);
        break;
    }
  }

  @Override
  public ModuleObject get(
      int index, int[] values, float[] floats, String[] texts) {
    // Always null, so callers get no state from this module.
    return null;
  }

  /**
   * Statuses other than 115 and 17 to 30 match no branch and are dropped. Each branch reads a
   * fixed span of bytes set by its status, and length is never read.
   */
  @Override
  public void parseFrame(byte[] buffer, int offset, int length) {
    // The byte is signed, but every status compared in this method is positive and below 128, so
    // the sign never matters here.
    byte status = buffer[offset + 1];
    // Status 115 reads bytes up to offset + 7, so it needs eight bytes from offset.
    if (status == 115) {
      // The byte at offset + 5 is skipped in this branch. Fields come from offsets 2, 3, 4, 6 and
      // 7.
      byte byte2 = buffer[offset + 2];
      byte byte3 = buffer[offset + 3];
      byte byte4 = buffer[offset + 4];
      byte byte6 = buffer[offset + 6];
      // Only bit 6 of byte2 is used. Masking with & 1 after the shift keeps each flag at 0 or 1
      // even for a negative byte: 0xC0 is -64, -64 >> 6 is -1, and -1 & 1 is 1.
      CanbusFactory.sendParam(10, byte2 >> 6 & 1);
      CanbusFactory.sendParam(12, byte3 >> 7 & 1);
      CanbusFactory.sendParam(11, byte3 >> 6 & 1);
      CanbusFactory.sendParam(65, byte3 >> 5 & 1);
      // Unsigned raw value times 5, range 0 to 1275; for example, raw 20 gives 100.
      CanbusFactory.sendParam(27, (byte4 & 0xFF) * 5);
      // Bits 6, 5 and 4 of byte6 each become a separate flag. Bit 7 is not read.
      CanbusFactory.sendParam(24, byte6 >> 6 & 1);
      CanbusFactory.sendParam(23, byte6 >> 5 & 1);
      CanbusFactory.sendParam(22, byte6 >> 4 & 1);
      // The low nibble is taken whole, range 0 to 15, unlike the single-bit flags around it.
      CanbusFactory.sendParam(21, byte6 & 0xF);
      CanbusFactory.sendParam(13, byte3 >> 4 & 1);
      // Both branches reduce to 650 + 5 * byte7. For example, 70 gives 1000 and 0 gives 650. byte7
      // is signed, so raw 0x80 to 0xFF give values below 650, such as -1 giving 645.
      byte byte7 = buffer[offset + 7];
      // Raw value in steps of 5, shifted by 350 and offset to 1000
      HandlerMain.tempOut(
          byte7 < 70 ? 1000 - (350 - byte7 * 5) : byte7 * 5 - 350 + 1000);
    } else if (status == 17) {
      // The six bytes from offset + 2 hold the flags and values. The key code is read later from
      // offset + 9, so this branch needs ten bytes from offset.
      byte info0 = buffer[offset + 2];
      byte info1 = buffer[offset + 3];
      byte info2 = buffer[offset + 4];
      byte info3 = buffer[offset + 5];
      byte info4 = buffer[offset + 6];
      byte info5 = buffer[offset + 7];
      // Bits 3 and 2 of info0 are single flags, and bits 1 and 0 together give param 99 a value
      // from 0 to 3. Bits 4 to 7 are not read.
      CanbusFactory.sendParam(97, info0 >> 3 & 1);
      CanbusFactory.sendParam(136, info0 >> 2 & 1);
      CanbusFactory.sendParam(99, info0 & 3);
      // Little-endian 16-bit value, with info1 as the low byte. The 0xFF00 mask drops the sign
      // extension of info2 << 8. For example, 0x34 and 0x12 give 0x1234 = 4660, never a negative
      // number.
      CanbusFactory.sendParam(100, (info1 & 0xFF | info2 << 8 & 0xFF00));
      // Same layout as param 100, with info3 as the low byte and info4 as the high byte, giving 0
      // to 65535.
      CanbusFactory.sendParam(101, (info3 & 0xFF | info4 << 8 & 0xFF00));
      // Masked to 0..255, so a raw 0xC8 is sent as 200, not -56.
      CanbusFactory.sendParam(102, info5 & 0xFF);
      // Parameters 97 to 102 are sent whether or not the bus is enabled; only key handling depends
      // on it.
      if (CanBusState.isEnabled()) {
        // The & 0xFF turns the signed byte into 0..255. Codes above 127 therefore stay positive
        // and simply match no keyMap row, because the largest code in keyMap is 9.
        this.keyCode = buffer[offset + 9] & 0xFF;
        // Find the key mapping entry for the received key code
        int i = 0;
        // If no row matches, i ends equal to keyMap.length, which is 7, and the checks below treat
        // that as unknown. Code 0 has no row, so a release frame also leaves i at 7.
        while (i < this.keyMap.length && this.keyCode != this.keyMap[i][0]) {
          i++;
        }
        // selectedIndex changes only for a known nonzero code, so a later release reports the last
        // mapped press. It starts at 255, so a release seen before any press reports
        // nothing.
        if (this.keyCode != 0 && i < this.keyMap.length) {
          this.selectedIndex = i;
        }
        // Code 0 means release. An unknown nonzero code sends nothing and keeps the previous
        // selectedIndex.
        if (this.keyCode != 0) {
          if (i < this.keyMap.length) {
            // A press is sent with 0 as the second argument and a release below with 1. A press
            // that is repeated over several frames sends the key again each time. Example: code 3
            // sends (12, 0).
            BusSender.sendKey(this.keyMap[i][1], 0);
          }
        } else {
          // Key released: report release of the last pressed key
          if (this.selectedIndex < this.keyMap.length && this.selectedIndex != 255) {
            // Example: after a press of code 5, selectedIndex is 4, so the next code 0 frame sends
            // (18, 1).
            BusSender.sendKey(this.keyMap[this.selectedIndex][1], 1);
          }
          // 255 marks no pending press, so repeated zero frames send only one release.
          this.selectedIndex = 255;
        }
      }
    } else if (status == 18) {
      // Reads five bytes from offset + 2. Bits 5 to 7 of info0 are not read.
      byte info0 = buffer[offset + 2];
      byte info1 = buffer[offset + 3];
      byte info2 = buffer[offset + 4];
      byte info3 = buffer[offset + 5];
      byte info4 = buffer[offset + 6];
      CanbusFactory.sendParam(106, info0 >> 4 & 1);
      CanbusFactory.sendParam(107, info0 >> 3 & 1);
      CanbusFactory.sendParam(108, info0 >> 2 & 1);
      CanbusFactory.sendParam(109, info0 >> 1 & 1);
      // A shift of 0 is bit 0, kept for symmetry with the bits above it.
      CanbusFactory.sendParam(110, info0 >> 0 & 1);
      // Two little-endian 16-bit values, each from 0 to 65535, laid out as in status 17.
      CanbusFactory.sendParam(111, (info1 & 0xFF | info2 << 8 & 0xFF00));
      CanbusFactory.sendParam(112, (info3 & 0xFF | info4 << 8 & 0xFF00));
    } else if (status == 19) {
      // All thirteen bytes up to offset + 14 are read before the first sendParam. A buffer that is
      // too short therefore throws before any parameter of this frame is sent.
      byte info0 = buffer[offset + 2];
      byte info1 = buffer[offset + 3];
      byte info2 = buffer[offset + 4];
      byte info3 = buffer[offset + 5];
      byte info4 = buffer[offset + 6];
      byte info5 = buffer[offset + 7];
      byte info6 = buffer[offset + 8];
      byte info7 = buffer[offset + 9];
      byte info8 = buffer[offset + 10];
      byte info9 = buffer[offset + 11];
      byte info10 = buffer[offset + 12];
      byte info11 = buffer[offset + 13];
      byte info12 = buffer[offset + 14];
      // Each of the five params in this group reads one bit of info0, bits 4 down to 0.
      CanbusFactory.sendParam(113, info0 >> 4 & 1);
      CanbusFactory.sendParam(114, info0 >> 3 & 1);
      CanbusFactory.sendParam(115, info0 >> 2 & 1);
      CanbusFactory.sendParam(116, info0 >> 1 & 1);
      CanbusFactory.sendParam(117, info0 >> 0 & 1);
      // Same little-endian pairing as status 17. For example, 0xE8 and 0x03 give 1000.
      CanbusFactory.sendParam(118, (info1 & 0xFF | info2 << 8 & 0xFF00));
      CanbusFactory.sendParam(119, (info3 & 0xFF | info4 << 8 & 0xFF00));
      // Unsigned value from 0 to 255.
      CanbusFactory.sendParam(120, info5 & 0xFF);
      // All eight bits of info6 map to params 121 to 128, starting with bit 7.
      CanbusFactory.sendParam(121, info6 >> 7 & 1);
      CanbusFactory.sendParam(122, info6 >> 6 & 1);
      CanbusFactory.sendParam(123, info6 >> 5 & 1);
      CanbusFactory.sendParam(124, info6 >> 4 & 1);
      CanbusFactory.sendParam(125, info6 >> 3 & 1);
      CanbusFactory.sendParam(126, info6 >> 2 & 1);
      CanbusFactory.sendParam(127, info6 >> 1 & 1);
      CanbusFactory.sendParam(128, info6 >> 0 & 1);
      // info7 is split: bits 2 to 0 go to params 129 to 131 here, and bits 6 to 3 go to params 182
      // to 185 further down. Bit 7 is not read.
      CanbusFactory.sendParam(129, info7 >> 2 & 1);
      CanbusFactory.sendParam(130, info7 >> 1 & 1);
      CanbusFactory.sendParam(131, info7 >> 0 & 1);
      // info8 is split the same way: bits 4 to 0 feed params 132 to 135 and 137, and bits 6 and 5
      // feed params 186 and 187. Bit 7 is not read.
      CanbusFactory.sendParam(132, info8 >> 4 & 1);
      CanbusFactory.sendParam(133, info8 >> 3 & 1);
      CanbusFactory.sendParam(134, info8 >> 2 & 1);
      CanbusFactory.sendParam(135, info8 >> 1 & 1);
      // Parameter 136 is skipped here because status 17 sets it from bit 2 of its first data byte.
      CanbusFactory.sendParam(137, info8 >> 0 & 1);
      CanbusFactory.sendParam(182, info7 >> 6 & 1);
      CanbusFactory.sendParam(183, info7 >> 5 & 1);
      CanbusFactory.sendParam(184, info7 >> 4 & 1);
      CanbusFactory.sendParam(185, info7 >> 3 & 1);
      CanbusFactory.sendParam(186, info8 >> 6 & 1);
      CanbusFactory.sendParam(187, info8 >> 5 & 1);
      // From here on, info9 to info11 each pack four 2-bit fields, each ranging 0 to 3, lowest
      // bits first.
      CanbusFactory.sendParam(188, info9 & 3);
      CanbusFactory.sendParam(189, info9 >> 2 & 3);
      CanbusFactory.sendParam(190, info9 >> 4 & 3);
      CanbusFactory.sendParam(191, info9 >> 6 & 3);
      CanbusFactory.sendParam(192, info10 & 3);
      CanbusFactory.sendParam(193, info10 >> 2 & 3);
      CanbusFactory.sendParam(194, info10 >> 4 & 3);
      CanbusFactory.sendParam(195, info10 >> 6 & 3);
      CanbusFactory.sendParam(196, info11 & 3);
      CanbusFactory.sendParam(197, info11 >> 2 & 3);
      CanbusFactory.sendParam(198, info11 >> 4 & 3);
      CanbusFactory.sendParam(199, info11 >> 6 & 3);
      // Bit 2 goes to param 200 and bit 3 to param 201, lowest bit first.
      CanbusFactory.sendParam(200, info12 >> 2 & 1);
      CanbusFactory.sendParam(201, info12 >> 3 & 1);
      // The top two bits of info12 give a value from 0 to 3. Bits 2 and 3 are single flags, and
      // bits 0, 1, 4 and 5 are not read.
      CanbusFactory.sendParam(202, info12 >> 6 & 3);
    } else if (status == 20) {
      // Three little-endian 16-bit values from the six bytes starting at offset + 2. For example,
      // 0x10 and 0x27 give 0x2710 = 10000.
      byte info0 = buffer[offset + 2];
      byte info1 = buffer[offset + 3];
      byte info2 = buffer[offset + 4];
      byte info3 = buffer[offset + 5];
      byte info4 = buffer[offset + 6];
      byte info5 = buffer[offset + 7];
      CanbusFactory.sendParam(103, (info0 & 0xFF | info1 << 8 & 0xFF00));
      CanbusFactory.sendParam(104, (info2 & 0xFF | info3 << 8 & 0xFF00));
      // Same little-endian layout as the lines above; only the operand order is swapped.
      CanbusFactory.sendParam(105, (info5 << 8 & 0xFF00 | info4 & 0xFF));
    } else if (status == 21) {
      // The ten bytes from offset + 2 form five value pairs, each with its low byte first.
      byte info0 = buffer[offset + 2];
      byte info1 = buffer[offset + 3];
      byte info2 = buffer[offset + 4];
      byte info3 = buffer[offset + 5];
      byte info4 = buffer[offset + 6];
      byte info5 = buffer[offset + 7];
      byte info6 = buffer[offset + 8];
      byte info7 = buffer[offset + 9];
      byte info8 = buffer[offset + 10];
      byte info9 = buffer[offset + 11];
      // Statuses 21 to 28 share one layout: five little-endian 16-bit values. Their param ids
      // start at 138 + 5 * (status - 21), so for example status 23 starts at 148.
      CanbusFactory.sendParam(138, (info0 & 0xFF | info1 << 8 & 0xFF00));
      CanbusFactory.sendParam(139, (info2 & 0xFF | info3 << 8 & 0xFF00));
      // The operands come in a different order than in the two lines above, but the result is the
      // same, because the masked halves never overlap.
      CanbusFactory.sendParam(140, (info5 << 8 & 0xFF00 | info4 & 0xFF));
      CanbusFactory.sendParam(141, (info7 << 8 & 0xFF00 | info6 & 0xFF));
      CanbusFactory.sendParam(142, (info9 << 8 & 0xFF00 | info8 & 0xFF));
    } else if (status == 22) {
      // Each of the blocks for statuses 21 to 28 is a full copy. A change to the shared layout
      // must be made in every one of them.
      byte info0 = buffer[offset + 2];
      byte info1 = buffer[offset + 3];
      byte info2 = buffer[offset + 4];
      byte info3 = buffer[offset + 5];
      byte info4 = buffer[offset + 6];
      byte info5 = buffer[offset + 7];
      byte info6 = buffer[offset + 8];
      byte info7 = buffer[offset + 9];
      byte info8 = buffer[offset + 10];
      byte info9 = buffer[offset + 11];
      CanbusFactory.sendParam(143, (info0 & 0xFF | info1 << 8 & 0xFF00));
      CanbusFactory.sendParam(144, (info2 & 0xFF | info3 << 8 & 0xFF00));
      CanbusFactory.sendParam(145, (info5 << 8 & 0xFF00 | info4 & 0xFF));
      CanbusFactory.sendParam(146, (info7 << 8 & 0xFF00 | info6 & 0xFF));
      CanbusFactory.sendParam(147, (info9 << 8 & 0xFF00 | info8 & 0xFF));
    } else if (status == 23) {
      // With a base of 148, the five pairs fill params 148 to 152.
      byte info0 = buffer[offset + 2];
      byte info1 = buffer[offset + 3];
      byte info2 = buffer[offset + 4];
      byte info3 = buffer[offset + 5];
      byte info4 = buffer[offset + 6];
      byte info5 = buffer[offset + 7];
      byte info6 = buffer[offset + 8];
      byte info7 = buffer[offset + 9];
      byte info8 = buffer[offset + 10];
      byte info9 = buffer[offset + 11];
      CanbusFactory.sendParam(148, (info0 & 0xFF | info1 << 8 & 0xFF00));
      CanbusFactory.sendParam(149, (info2 & 0xFF | info3 << 8 & 0xFF00));
      CanbusFactory.sendParam(150, (info5 << 8 & 0xFF00 | info4 & 0xFF));
      CanbusFactory.sendParam(151, (info7 << 8 & 0xFF00 | info6 & 0xFF));
      CanbusFactory.sendParam(152, (info9 << 8 & 0xFF00 | info8 & 0xFF));
    } else if (status == 24) {
      // Same five-pair layout, filling params 153 to 157.
      byte info0 = buffer[offset + 2];
      byte info1 = buffer[offset + 3];
      byte info2 = buffer[offset + 4];
      byte info3 = buffer[offset + 5];
      byte info4 = buffer[offset + 6];
      byte info5 = buffer[offset + 7];
      byte info6 = buffer[offset + 8];
      byte info7 = buffer[offset + 9];
      byte info8 = buffer[offset + 10];
      byte info9 = buffer[offset + 11];
      CanbusFactory.sendParam(153, (info0 & 0xFF | info1 << 8 & 0xFF00));
      CanbusFactory.sendParam(154, (info2 & 0xFF | info3 << 8 & 0xFF00));
      CanbusFactory.sendParam(155, (info5 << 8 & 0xFF00 | info4 & 0xFF));
      CanbusFactory.sendParam(156, (info7 << 8 & 0xFF00 | info6 & 0xFF));
      CanbusFactory.sendParam(157, (info9 << 8 & 0xFF00 | info8 & 0xFF));
    } else if (status == 25) {
      // Same five-pair layout, filling params 158 to 162.
      byte info0 = buffer[offset + 2];
      byte info1 = buffer[offset + 3];
      byte info2 = buffer[offset + 4];
      byte info3 = buffer[offset + 5];
      byte info4 = buffer[offset + 6];
      byte info5 = buffer[offset + 7];
      byte info6 = buffer[offset + 8];
      byte info7 = buffer[offset + 9];
      byte info8 = buffer[offset + 10];
      byte info9 = buffer[offset + 11];
      CanbusFactory.sendParam(158, (info0 & 0xFF | info1 << 8 & 0xFF00));
      CanbusFactory.sendParam(159, (info2 & 0xFF | info3 << 8 & 0xFF00));
      CanbusFactory.sendParam(160, (info5 << 8 & 0xFF00 | info4 & 0xFF));
      CanbusFactory.sendParam(161, (info7 << 8 & 0xFF00 | info6 & 0xFF));
      CanbusFactory.sendParam(162, (info9 << 8 & 0xFF00 | info8 & 0xFF));
    } else if (status == 26) {
      // Same five-pair layout, filling params 163 to 167.
      byte info0 = buffer[offset + 2];
      byte info1 = buffer[offset + 3];
      byte info2 = buffer[offset + 4];
      byte info3 = buffer[offset + 5];
      byte info4 = buffer[offset + 6];
      byte info5 = buffer[offset + 7];
      byte info6 = buffer[offset + 8];
      byte info7 = buffer[offset + 9];
      byte info8 = buffer[offset + 10];
      byte info9 = buffer[offset + 11];
      CanbusFactory.sendParam(163, (info0 & 0xFF | info1 << 8 & 0xFF00));
      CanbusFactory.sendParam(164, (info2 & 0xFF | info3 << 8 & 0xFF00));
      CanbusFactory.sendParam(165, (info5 << 8 & 0xFF00 | info4 & 0xFF));
      CanbusFactory.sendParam(166, (info7 << 8 & 0xFF00 | info6 & 0xFF));
      CanbusFactory.sendParam(167, (info9 << 8 & 0xFF00 | info8 & 0xFF));
    } else if (status == 27) {
      // Same five-pair layout, filling params 168 to 172.
      byte info0 = buffer[offset + 2];
      byte info1 = buffer[offset + 3];
      byte info2 = buffer[offset + 4];
      byte info3 = buffer[offset + 5];
      byte info4 = buffer[offset + 6];
      byte info5 = buffer[offset + 7];
      byte info6 = buffer[offset + 8];
      byte info7 = buffer[offset + 9];
      byte info8 = buffer[offset + 10];
      byte info9 = buffer[offset + 11];
      CanbusFactory.sendParam(168, (info0 & 0xFF | info1 << 8 & 0xFF00));
      CanbusFactory.sendParam(169, (info2 & 0xFF | info3 << 8 & 0xFF00));
      CanbusFactory.sendParam(170, (info5 << 8 & 0xFF00 | info4 & 0xFF));
      CanbusFactory.sendParam(171, (info7 << 8 & 0xFF00 | info6 & 0xFF));
      CanbusFactory.sendParam(172, (info9 << 8 & 0xFF00 | info8 & 0xFF));
    } else if (status == 28) {
      // Same five-pair layout, filling params 173 to 177. This is the last of the block, so this
      // branch reads through offset + 11.
      byte info0 = buffer[offset + 2];
      byte info1 = buffer[offset + 3];
      byte info2 = buffer[offset + 4];
      byte info3 = buffer[offset + 5];
      byte info4 = buffer[offset + 6];
      byte info5 = buffer[offset + 7];
      byte info6 = buffer[offset + 8];
      byte info7 = buffer[offset + 9];
      byte info8 = buffer[offset + 10];
      byte info9 = buffer[offset + 11];
      CanbusFactory.sendParam(173, (info0 & 0xFF | info1 << 8 & 0xFF00));
      CanbusFactory.sendParam(174, (info2 & 0xFF | info3 << 8 & 0xFF00));
      CanbusFactory.sendParam(175, (info5 << 8 & 0xFF00 | info4 & 0xFF));
      CanbusFactory.sendParam(176, (info7 << 8 & 0xFF00 | info6 & 0xFF));
      CanbusFactory.sendParam(177, (info9 << 8 & 0xFF00 | info8 & 0xFF));
    } else if (status == 29) {
      // Two 24-bit values from offsets 2 to 4 and 6 to 8, so this branch reads through offset + 8.
      byte info0 = buffer[offset + 2];
      byte info1 = buffer[offset + 3];
      byte info2 = buffer[offset + 4];
      // The byte at offset + 5 is not read and separates the two 24-bit values.
      byte info4 = buffer[offset + 6];
      byte info5 = buffer[offset + 7];
      byte info6 = buffer[offset + 8];
      // Little-endian 24-bit value. For example, 0x01, 0x00, 0x02 give 0x020001 = 131073. The
      // masks keep the result between 0 and 16777215.
      CanbusFactory.sendParam(178, (info0 & 0xFF | info1 << 8 & 0xFF00 | info2 << 16 & 0xFF0000));
      // The second value uses the same layout, with info4 as the lowest byte and info6 as the
      // highest.
      CanbusFactory.sendParam(179, (info4 & 0xFF | info5 << 8 & 0xFF00 | info6 << 16 & 0xFF0000));
    } else if (status == 30) {
      // Two big-endian 16-bit values and one unsigned byte, read from offsets 2 to 6.
      byte info0 = buffer[offset + 2];
      byte info1 = buffer[offset + 3];
      byte info2 = buffer[offset + 4];
      byte info3 = buffer[offset + 5];
      byte info4 = buffer[offset + 6];
      // This status is big-endian, unlike the others: the first byte is high. For example, 0x01
      // and 0x2C give 300.
      CanbusFactory.sendParam(203, (info0 << 8 & 0xFF00 | info1 & 0xFF));
      CanbusFactory.sendParam(204, (info2 << 8 & 0xFF00 | info3 & 0xFF));
      // Unsigned value from 0 to 255, so 0xFF is sent as 255.
      CanbusFactory.sendParam(205, (info4 & 0xFF));
    }
  }

  /**
   * When the index is out of range, the callback gets no update at all.
   */
  @Override
  public void register(
      IModuleCallback buffer, int index, int packageName) {
    // Ids above 205 are never sent by parseFrame, so out-of-range indices are ignored.
    // CanBusState.slotValues must hold at least 206 entries, and packageName is not used.
    if (index >= 0 && index < 206) {
      ModuleCallbackList.update(buffer, index, CanBusState.slotValues[index]);
    }
  }

  /**
   * onInit registers no listeners, so there is nothing to undo here.
   */
  @Override
  public void onRelease() {}
}
