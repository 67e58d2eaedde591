/*
 * Handles frames keyed by the first byte. Key frames map raw codes through codeTable into press
 * and release events. Temperature frames turn one byte into a value for AppContext.AirControl, and
 * level frames pass four bytes through toLevelValue. Every case returns early while
 * CanBusState.isEnabled() is false.
 */
package app.canbus;

import app.ipc.ModuleData;
import app.ipc.Request;

public class SourceSelectHandler extends BaseModule {

    public int currentCode = 0;
    public int lastIndex;

    // Encoded → standard button map (11 entries)
    public int[][] codeTable = {
        {0x01, 0x07}, {0x02, 0x08}, {0x03, 0x03}, {0x04, 0x04},
        {0x05, 0x0C}, {0x06, 0x02}, {0x07, 0x1D}, {0x08, 0x20},
        {0x09, 0x21}, {0x0A, 0x22}, {0x0B, 0x23}
    };

    @Override
    public void sendValues(int cmd, int[] a, float[] b, String[] c) {}

    @Override
    public ModuleData queryState(int queryId, int[] a, float[] b, String[] c) { return null; }

    @Override
    public void parseFrame(byte[] frame, int offset, int len) {
        int cmd = frame[offset + 0] & 0xFF;
        switch (cmd) {
            case 0x02: // Source / module select key
                if (!CanBusState.isEnabled()) { return; }

                int c2 = frame[offset+2]&0xFF, c3 = frame[offset+3]&0xFF;
                currentCode = c2;

                int i = 0;
                while (i < codeTable.length && currentCode != codeTable[i][0]) i++;
                // An unmatched code leaves lastIndex as it was, so a later release still targets
                // the earlier key.
                if (currentCode!=0 && i < codeTable.length) { lastIndex=i; }

                int msg = c3;
                // Unlike ModeSwitchHandler, any nonzero message value counts as a press, and only
                // 0 takes the release path.
                if (msg != 0){
                    if (i<codeTable.length)CanCommands.BusSender.sendKeyState(codeTable[i][1], 0);
                } else {
                    // Release the last mapped key; 0xFF marks none
                    if (lastIndex<codeTable.length&&lastIndex!=0xFF)
                        CanCommands.BusSender.sendKeyState(codeTable[lastIndex][1], 1);
                    lastIndex = 0xFF;
                }
                break;

            case 0x03: // Temperature
                if (!CanBusState.isEnabled()) { return; }

                int t; byte tempRaw = frame[offset+7];
                // tempRaw is a signed byte, so raw 0x80 to 0xFF are negative and take the second
                // formula; example: 20 gives t = 1200 and sends 800, while 50 gives t = 500 and
                // sends 100.
                if (tempRaw > 40) {
                    t = 1000 - tempRaw*10;
                } else {
                    t = 1000 + tempRaw*10;
                }
                AppContext.AirControl.setTempValue(t-400);
                break;
            case 0x32: // Level values
                if (!CanBusState.isEnabled()) { return; }

                // Bytes 3 to 6 go unsigned through toLevelValue, in order, to the fan, air flow,
                // rear and seat setters.
                AppContext.AirControl.setFanLevel(CanCommands.CanbusState.toLevelValue(frame[offset+3]&0xFF));
                AppContext.AirControl.setAirFlow(CanCommands.CanbusState.toLevelValue(frame[offset+4]&0xFF));
                AppContext.AirControl.setRearLevel(CanCommands.CanbusState.toLevelValue(frame[offset + 5] & 0xFF));
                AppContext.AirControl.setSeatLevel(CanCommands.CanbusState.toLevelValue(frame[offset + 6] & 0xFF));
                break;
        }
    }

    @Override
    public void onInit() {}
    @Override
    public void registerCallbackWithMask(Request request, int slot, int mask) {}
    @Override
    public void onRelease() {}
}
