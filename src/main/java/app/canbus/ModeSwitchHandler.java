/*
 * Translates key and status frames, keyed by the first byte, into key events and numbered
 * parameters. A key frame looks up the raw code in codeTable and sends the mapped code as pressed.
 * A later release frame sends the release for the key remembered in lastIndex, so presses and
 * releases are paired through that field across calls. Status frames unpack flags, a lookup and a
 * raw value into parameters.
 */
package app.canbus;

import app.ipc.ModuleData;
import app.ipc.Request;

public class ModeSwitchHandler extends BaseModule {

    // Encoded → standard button map
    public int[][] codeTable = {
        {0x01, 0x19}, {0x02, 0x22}, {0x03, 0x23}, {0x07, 0x15},
        {0x08, 0x16}, {0x09, 0x0C}, {0x0A, 0x28}, {0x0B, 0x29},
        {0x0C, 0x2A}, {0x0D, 0x2B}, {0x0E, 0x2C}, {0x0F, 0x2D},
        {0x11, 0x0B}, {0x16, 0x1D}, {0x17, 0x07},
        {0x18, 0x08}, {0x1C, 0x03}, {0x1D, 0x04},
        {0x1E, 0x41}, {0x1F, 0x42}, {0x20, 0x26},
        {0x21, 0x37}, {0x22, 0x40}, {0x23, 0x27},
        {0x19, 0x1B}, {0x1A, 0x1C}, {0x24, 0x0D},
        {0x25, 0x36}
    };

    public int currentCode = 0;
    /**
     * Index into codeTable of the last matched key, where 0xFF marks no pending key; it holds 0
     * until the first release sets it.
     */
    public int lastIndex;          // Last button index used on key-up

    @Override
    public void onInit() {
        settings.callback = null; settings.type = 0;
        settings.interval = 1; settings.flag = 0; settings.priority = 0;
    }

    @Override
    public void sendValues(int cmd, int[] a, float[] b, String[] c) {}

    @Override
    public ModuleData queryState(int queryId, int[] a, float[] b, String[] c) { return null; }

    @Override
    public void parseFrame(byte[] frame, int offset, int len) {
        int cmd = frame[offset + 0] & 0xFF;
        switch (cmd) {
            case 0x02: // Button press
                // Key frames are ignored while CanBusState.isEnabled() is false, which leaves
                // currentCode and lastIndex unchanged.
                if (CanBusState.isEnabled()) {
                    currentCode = frame[offset+2] & 0xFF;
                    byte mcuMsg = frame[offset+3];

                    // Find this button in the map
                    int i = 0;
                   while (i < codeTable.length && currentCode != codeTable[i][0]) i++;
                    if (currentCode!=0 && i < codeTable.length) { lastIndex=i; }

                    // Only message values 1 and 0 act, so any other value sends nothing and leaves
                    // lastIndex unchanged.
                    int msg = mcuMsg & 0xFF;
                    if (msg == 1){
                        if (i<codeTable.length)CanCommands.BusSender.sendKeyState(codeTable[i][1], 0);
                    } else if (msg == 0){
                        // Release the last mapped key; 0xFF marks none
                       if (lastIndex<codeTable.length&&lastIndex!=0xFF)
                            CanCommands.BusSender.sendKeyState(codeTable[lastIndex][1], 1);
                        lastIndex = 0xFF;
                    }
                }
                break;

            case 0x03: // Status flags and value
                byte c2 = frame[offset+2];
                byte c3 = frame[offset+3];
                byte c4 = frame[offset+4];
                CanbusFactory.sendParam(15, (c2>>7)&0x01);
                CanbusFactory.sendParam(11, (c2>>6)&0x01);
                CanbusFactory.sendParam(12, (c2>>5)&0x01);
                CanbusFactory.sendParam(16, (c2>>4)&0x01);
                // The low nibble of byte 2 goes to parameter 21 as 0 to 15, while the four high
                // bits are sent as flags.
                CanbusFactory.sendParam(21, (c2>>0)&0x0F);

                int v = c3 & 0xFF;
                int ac = 0, cycle = 0, sync = 0;
                // Byte 3 selects a combination of three flags for parameters 18 to 20; example: 4
                // sets cycle and sync to 1, and any unlisted value sends all three as 0.
                switch (v) {
                    case 2: ac=1; break;
                    case 3: sync=1; break;
                    case 4: cycle=1; sync=1; break;
                    case 5: cycle=1; break;
                    case 8: ac=1; sync=1; break;
                }
                CanbusFactory.sendParam(18, ac);
                CanbusFactory.sendParam(19, cycle);
                CanbusFactory.sendParam(20, sync);

                int t = c4 & 0xFF;
                // Byte 4 is sent unchanged only when it is 1 to 29, and other values leave
                // parameter 27 untouched.
                if (t >= 1 && t <= 29) CanbusFactory.sendParam(27, t);
                break;
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int slot, int mask) {
        // Replays the cached value for slots 0 to 97, and the mask is not used.
        if (slot>=0 && slot<98)
            ServiceHub.CanProtocol.sendInts(request, slot, CanBusState.slotValues[slot]);
    }

    @Override
    public void onRelease() {}
}
