/*
 * Turns bytes from a UART receive ring into framed commands and republishes them as numbered
 * parameters, a display name or key events. When the bus is enabled, onInit initialises
 * CanbusTypeFYTA and hands pollTask to the sender, and onRelease cancels it under the same check.
 * Each run of onPoll moves the shared read pointer in CanbusTypeFYTA: it consumes one checked
 * frame, or skips one byte to resynchronise, or waits for more data. A frame that passes the
 * checksum is copied into UartTempBuffer as [length, cmd, data...] and passed to parseFrame.
 * register pushes the stored slot value to a new listener.
 */
package app.canbus;
import module.canbus.analysis.CanbusTypeFYTA;
import app.canbus2.BusSender;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import util.ModuleCallbackList;
import android.os.SystemProperties;

public class CanbusFrameModule extends BaseModule {
    /**
     * Unsigned key code from the latest key frame; it starts at 255.
     */
    public int CanKey = 255;
    /**
     * Row index in KeyCanKeyTable of the last recognised pressed key, or 255 when no press is
     * pending release.
     */
    public int TemCanKey = 255;
    /**
     * Each row maps an incoming key code (column 0) to the code passed to sendKey (column 1);
     * lookups scan in order and stop at the first match.
     */
    public int[][] KeyCanKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{7, 2}, new int[]{48, 25}};

    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.screenMode = 0;
        this.settings.flagOne = 1;
        this.settings.flagTwo = 0;
        this.settings.delay = 0;

        if (CanBusState.isEnabled()) {
            CanbusTypeFYTA.init();
            CanCommands.BusSender.start(this.pollTask);
        }
    }

    @Override
    public void onRelease() {
        if (CanBusState.isEnabled()) {
            CanCommands.BusSender.cancel(this.pollTask);
        }
    }

    @Override
    public void cmd(int which, int[] iArray, float[] fArray, String[] sArray) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int dataLength) {
        int val;

        // Byte 1 is the command and the data starts at byte 2; bytes are signed, so a command byte
        // of 0xF0 arrives here as -16.
        switch (data[offset + 1]) {
            case -16:
                // All data bytes become the name, decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, dataLength - 2));
                break;

            case 33:
                // p4 is the first data byte, which onPoll stores negated; each of its bits goes
                // out as a 0/1 parameter, and the low three bits of p5 give a value from 0 to 7.
                int p4 = data[offset + 2];
                int p5 = data[offset + 3];
                int p6 = data[offset + 4];
                int p7 = data[offset + 5];

                CanbusFactory.sendParam(19, (p4 >> 7) & 0x01);
                CanbusFactory.sendParam(20, (p4 >> 6) & 0x01);
                CanbusFactory.sendParam(18, (p4 >> 5) & 0x01);
                CanbusFactory.sendParam(11, (p4 >> 4) & 0x01);
                CanbusFactory.sendParam(13, (p4 >> 2) & 0x01);
                CanbusFactory.sendParam(65, (p4 >> 1) & 0x01);
                CanbusFactory.sendParam(12, (p4 >> 0) & 0x01);
                CanbusFactory.sendParam(21, ((p5 >> 0) & 0x07));

                int leftRawVal = p6;
                int rightRawVal = p7;
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftRawVal = p7;
                    rightRawVal = p6;
                }
                // Raw 0 reports -2 and 0xFF reports -3. Any other value reports twice its low
                // seven bits plus bit 7: 0x25 gives 74 and 0xA5 gives 75.
                if ((leftRawVal & 0xFF) == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if ((leftRawVal & 0xFF) == 0xFF) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    val = (((leftRawVal >> 7) & 0x01) + ((leftRawVal & 0x7F) * 2));
                    CanbusFactory.sendParam(27, val);
                }
                if ((rightRawVal & 0xFF) == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if ((rightRawVal & 0xFF) == 0xFF) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    val = (((rightRawVal >> 7) & 0x01) + ((rightRawVal & 0x7F) * 2));
                    CanbusFactory.sendParam(28, val);
                }
                break;

            case 32:
                if (CanBusState.isEnabled()) {
                    // The key code is the second data byte.
                    CanKey = data[offset + 3] & 0xFF;

                    int vk = KeyCanKeyTable.length;
                    for (int k = 0; k < KeyCanKeyTable.length; k++) {
                        if (CanKey == KeyCanKeyTable[k][0]) {
                            vk = k;
                            if (CanKey != 0) {
                                TemCanKey = k;
                            }
                            break;
                        }
                    }
                    // Pressing code 7 matches row 4 and sends 2 with 0. A following code 0 sends 2
                    // with 1 and clears TemCanKey. An unmatched non-zero code sends nothing and
                    // leaves TemCanKey as it was.
                    if (CanKey != 0) {
                        if (vk < KeyCanKeyTable.length) {
                            CanCommands.BusSender.sendKey(KeyCanKeyTable[vk][1], 0);
                        }
                    } else {
                        if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                            CanCommands.BusSender.sendKey(KeyCanKeyTable[TemCanKey][1], 1);
                        }
                        TemCanKey = 255;
                    }
                }
                break;
        }
    }

    @Override
    public void onPoll() {
        int available = CanbusTypeFYTA.UartRecNumRead() & 0xFF;
        // Eight bytes are needed before a header is examined, even when the frame would be
        // shorter.
        if (available >= 8) {
            // frame: 0x2E, cmd, length, data..., checksum
            int head = CanbusTypeFYTA.UartRecPosNRead(0) & 0xFF;
            if (head == 46) {
                int length = CanbusTypeFYTA.UartRecPosNRead(2);
                int cmd = CanbusTypeFYTA.UartRecPosNRead(1);

                // A negative length, or one whose data would not fit after the two header slots of
                // UartTempBuffer, makes the 0x2E a false header, so only that one byte is skipped.
                if (length < 0 || length + 2 > CanbusTypeFYTA.UartTempBuffer.length) {
                    CanbusTypeFYTA.UartReceivePointerStart = ++CanbusTypeFYTA.UartReceivePointerStart % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                    return;
                }
                // A whole frame is header, cmd, length, data and checksum, which is length + 4
                // bytes. If it has not all arrived, nothing is consumed and the next poll tries
                // again.
                if (length + 4 > available) {
                    return;
                }

                byte sum = 0;
                int k = 0;

                for (k = 0; k < length; k++) {
                    // The first data byte is added negated, the same way it is stored below, so
                    // the checksum covers the bytes that are handed on.
                    sum += k == 0 ? (0 - CanbusTypeFYTA.UartRecPosNRead(k + 3)) : (CanbusTypeFYTA.UartRecPosNRead(k + 3));
                }

                // The expected checksum is the inverted low byte of length + cmd + data sum. After
                // the loop, k equals length, so the byte compared next is the one right after the
                // data.
                byte checksum = (byte) ((length + cmd + sum) & 0xFF);
                checksum = (byte) (checksum ^ 0xFF);
                if ((checksum & 0xFF) == (CanbusTypeFYTA.UartRecPosNRead(k + 3) & 0xFF)) {
                    int k2;
                    for (k2 = 0; k2 < length; k2++) {
                        CanbusTypeFYTA.UartTempBuffer[k2 + 2] = k2 == 0 ? (byte) (0 - CanbusTypeFYTA.UartRecPosNRead(k2 + 3)) : CanbusTypeFYTA.UartRecPosNRead(k2 + 3);
                    }
                    // Consumes the whole frame (length + 4 bytes) before parsing, so parseFrame
                    // never sees these bytes again.
                    CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + (k2 + 4)) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                    CanbusTypeFYTA.UartTempBuffer[0] = (byte) length;
                    CanbusTypeFYTA.UartTempBuffer[1] = (byte) cmd;
                    // The length passed on counts the two header slots as well as the data.
                    parseFrame(CanbusTypeFYTA.UartTempBuffer, 0, k2 + 2);
                }
                else {
                    CanbusTypeFYTA.UartReceivePointerStart = ++CanbusTypeFYTA.UartReceivePointerStart % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                }
            }
            else {
                CanbusTypeFYTA.UartReceivePointerStart = ++CanbusTypeFYTA.UartReceivePointerStart % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
            }
        }
    }

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            onPoll();
        }
    };

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void register(final IModuleCallback request, final int index, int updateMask) {
        // Only slots 0 to 97 are answered; other indexes are ignored.
        if (index >= 0 && index < 98) {
            ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
        }
    }
}
