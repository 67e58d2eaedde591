/*
 * Decodes the status frame whose opcode byte is 115 (0x73) into single-bit flags, one unsigned
 * byte and one 3-bit field, and publishes each through CanbusUtil.sendParam as soon as it is read.
 * register answers a subscriber with the stored DataCanbus.DATA entry for that code. cmd and
 * onRelease do nothing, and get returns null.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;

import com.valdetra.ipc.IModuleCallback;

import module.canbus.DataCanbus;

import util.ModuleCallbackList;

/**
 * Decodes 0x73 status frames and forwards each field to the shared
 * parameter map.
 */
public class BasicStatusHandler extends BaseModule {

    // Module IDs
    private static final int ID_HANDBRAKE        = 10;
    private static final int ID_PARKINGBREAK     = 12;
    private static final int ID_SAFETYBELT       = 13;
    private static final int ID_DRIVERBELT       = 14;
    private static final int ID_LIGHT            = 16;
    private static final int ID_RADAR            = 11;
    private static final int ID_MAINSPEED        = 27;
    private static final int ID_TURNLEFT         = 65;
    private static final int ID_LKA_STATE        = 20;
    private static final int ID_FCA_STATE        = 19;
    private static final int ID_AEB_STATE        = 18;
    private static final int ID_FCA_AEB_SPEED    = 21;

    // CAN opcodes handled here
    private static final int OP_73               = 115;

    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.enabled = 0;
        this.settings.visible = 1;
        this.settings.keepAlive = 1;
        this.settings.sourceMode = 0;
    }

    @Override
    public void parseFrame(byte[] callback, int pos, int len) {
        // The opcode sits at pos+1 and the data bytes start at pos+2; 115 fits in a signed byte,
        // so the case matches the raw byte directly.
        switch (callback[pos + 1]) {
            case OP_73:
                int b = callback[pos + 2];
                // Example: b = 0x50 gives handbrake 1 (bit 6), parking 1 (bit 4), and 0 for both
                // belt bits.
                CanbusUtil.sendParam(ID_HANDBRAKE, (b >> 6) & 1);
                CanbusUtil.sendParam(ID_PARKINGBREAK, (b >> 4) & 1);
                CanbusUtil.sendParam(ID_SAFETYBELT, (b >> 3) & 1);
                CanbusUtil.sendParam(ID_DRIVERBELT, (b >> 1) & 1);

                b = callback[pos + 3];
                // Bytes are sign-extended to int, but masking with 1 after the shift still gives
                // the true bit; for 0x80, b >> 7 is -1 and -1 & 1 is 1.
                CanbusUtil.sendParam(ID_LIGHT, (b >> 7) & 1);
                CanbusUtil.sendParam(ID_RADAR, (b >> 6) & 1);

                // Sent with & 0xFF, so the range is 0 to 255.
                CanbusUtil.sendParam(ID_MAINSPEED, callback[pos + 4] & 0xFF);

                // The byte at pos+5 is not read.
                b = callback[pos + 6];
                CanbusUtil.sendParam(ID_TURNLEFT, (b >> 7) & 1);
                CanbusUtil.sendParam(ID_LKA_STATE, (b >> 6) & 1);
                CanbusUtil.sendParam(ID_FCA_STATE, (b >> 5) & 1);
                CanbusUtil.sendParam(ID_AEB_STATE, (b >> 4) & 1);
                // The low three bits give a value from 0 to 7.
                CanbusUtil.sendParam(ID_FCA_AEB_SPEED, b & 7);

                break;
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only codes 0 to 97 get a reply; any other updateCode is ignored.
        if (updateCode >= 0 && updateCode < 98) {
            // The range check keeps the index inside the slots this module answers for.
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int deviceType, int[] ints, float[] flts, String[] strs) {
        // No object is exposed; callers always get null.
        return null;
    }

    @Override
    public void cmd(int uri, int[] ints, float[] flts, String[] strs) {
    }

    @Override
    public void onRelease() {
    }
}
