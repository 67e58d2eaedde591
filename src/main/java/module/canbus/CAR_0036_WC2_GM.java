/*
 * Decodes one car's MCU frames into numbered params, radar levels, key presses, text strings and a
 * source switch, and turns caller requests into outbound MCU frames. parseFrame dispatches on the
 * command byte after a single bounds check. Commands 17 and 33 look keys up in channelTable, each
 * with its own held-key fields; command 34 turns knob data into runs of key presses; and command
 * 0xBC feeds handleSpeechChunk, which builds text across frames in pendingText and speaks it
 * through a service intent. cmd and sendPacket write caller values to fixed commands. onInit
 * queues tasks and adds listeners that onRelease removes; on the NE_ACC_ON event resetTask adds
 * repeatTask, which resends setup frames until retryCount runs out.
 */
package module.canbus;

import app.canbus.*;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import app.bluetooth.BtState;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.canbus2.CanbusKeys;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import app.sound.EqState;
import module.sound.HandlerSound;
import util.JumpPage;
import util.ModuleCallbackList;
import util.HandlerRemove;
import module.bt.DataBt;
import dev.ToolkitDev;

import java.nio.charset.Charset;
import java.util.Arrays;
import module.canbus.analysis.TypeWC2_Data;
import module.sound.EventSound;
import module.sound.DataSound;
import module.radio.EventRadio;
import module.radio.DataRadio;
import module.main.EventMain;
import module.dvd.DataDvd;
import module.tv.DataTv;

/**
 * Overrides onInit, cmd, parseFrame, get, register and onRelease of BaseModule. The instance
 * fields carry state from one frame to the next: held keys, knob levels, partial speech text,
 * cached strings and the source switch. One instance must therefore see the frame stream in order.
 */
public class CAR_0036_WC2_GM extends BaseModule {
    /**
     * 1 while this handler has switched to source 12 because of a state from command 0xB1; cleared
     * by state 0.
     */
    public int activeFlag = 0;
    // Pairs of incoming key code and local key id.
    public int[][] channelTable = {
            {0x81, 7}, {0x82, 8}, {0x83, 12}, {0x84,13}, {0x85,18}, {0x86,26}, {0x87,-1}, {0x88,3}, {0x89,4}, {0x8A,2}, {0x8B,34},{0x8C,35},{0x8D,25}, {0x8E,1},{0x1,25},{0x2,3},{0x3,4},{0x4,29},{0x5,13},
            {0x6,6}, {0x7,21}, {0x8,53},{0x9,12},{0xA,40},{0xB,41},{0xC,42},{0xD,43},{0xE,44},{0xF,45},{0x10,16},{0x11,11},{0x12,55},{0x13,56},{0x14,1},{0x15,39},{0x16,29},
            {0x17,34},{0x18,35},{0x19,32},{0x1A,33},{0x1B,34},{0x1C,35},{0x1D,32},{0x1E,33},{0x1F,53},{0x20,1},{0x21,1},{0x22,6},{0x23,15},{0x24,54},{0x25,1},{0x26,38},
            {0x27,1},{0x28,18},{0x29,1},{0x2A,29},{0x2B,5},{0x2C,2},{0x2D,5},{0x30,18},{0x33,24},{0x34,18},{0x35,26},{0x39,25},{0x3B,2},{0x42,38},{0x4B,21},{0x5F,13}
    };
    /**
     * isSwitching is 1 while a command 17 key is held. leftLevel and rightLevel hold the last
     * absolute knob levels for car code 10.
     */
    public int isSwitching = 0, leftLevel = 0, rightLevel = 0, retryCount = 0;
    /**
     * selectedIndex and secondaryIndex hold the channelTable row of the held key, or 0xFF when
     * none is held. savedMode is the source restored when state 0 arrives.
     */
    public int savedMode, selectedIndex = 0xFF, secondaryIndex = 0xFF, secondaryActive = 0, statusCode, secondaryStatus;
    /**
     * lastVoiceText, deviceName, lastTitle, versionName and lastPlayingInfo are passed as the
     * previous value to sendStringParamTrue for params 0xBF, 0x9F, 0xA1, 0xC1 and 0xA0
     * respectively. Each is replaced only when that call returns true, and all start null.
     * pendingText holds the speech gathered so far, and lastSpokenText is what the delayed speech
     * task reads.
     */
    public String pendingText, lastSpokenText, lastVoiceText, lastPlayingInfo, deviceName, lastTitle, versionName;

    /**
     * Set when handleSpeechChunk finds the end marker, and cleared once the message is handled.
     */
    public Boolean isLongMessage = false;
    /**
     * Static so that sendStatusText can be queued without an instance; it is queued only for car
     * code 9.
     */
    public static Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // sendStatusText reads only static fields of the Data classes, so this task needs no
            // handler instance.
            sendStatusText();
        }
    };
    /**
     * Runs on the settings reset event. It restarts the setup resend with 5 tries and zeroes the
     * stored knob levels, so the next absolute level for car code 10 is measured from 0.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.addTask(repeatTask);
            leftLevel = 0;
            rightLevel = 0;
            // Loading 5 after adding the task also restarts the count when a previous run was
            // still going or was stopped early by onRelease.
            retryCount = 5;
        }
    };
    // Resends the car-type setup frames a limited number of times.
    public Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            // retryCount is decremented before the test, so starting from 5 the frames go out 4
            // times. On reaching 0 the task removes itself and reloads 5 for the next start.
            retryCount--;
            if (retryCount > 0) {
                // The data byte sent with command 0x2A depends on DataCanbus.sCanbusId_H; codes not
                // listed send 0.
                switch (DataCanbus.sCanbusId_H) {
                    case 6:
                        // In every writeMcu call in this class, the second argument equals the
                        // number of values after the command byte: 2 here, 1 for opcode 13 and 3
                        // for initTask. Changing a frame's data length therefore means changing
                        // that argument too.
                        ToolkitDev.writeMcu(0xE3, 2, 0x2A, 7, 0);
                        break;
                    case 12:
                    case 17:
                        ToolkitDev.writeMcu(0xE3, 2, 0x2A, 2, 0);
                        break;
                    case 13:
                        ToolkitDev.writeMcu(0xE3, 2, 0x2A, 8, 0);
                        break;
                    case 14:
                    case 15:
                        ToolkitDev.writeMcu(0xE3, 2, 0x2A, 5, 0);
                        break;
                    case 16:
                        ToolkitDev.writeMcu(0xE3, 2, 0x2A, 1, 0);
                        break;
                    case 19:
                    case 20:
                    case 21:
                        ToolkitDev.writeMcu(0xE3, 2, 0x2A, 1, 0);
                        break;
                    case 24:
                    // Label order has no effect in a switch; 24, 92 and 26 simply share the branch
                    // that sends data byte 1.
                    case 92:
                    case 26:
                        ToolkitDev.writeMcu(0xE3, 2, 0x2A, 1, 0);
                        break;
                    case 30:
                    case 31:
                        ToolkitDev.writeMcu(0xE3, 2, 0x2A, 5, 0);
                        break;
                    case 39:
                    case 40:
                    case 41:
                        ToolkitDev.writeMcu(0xE3, 2, 0x2A, 6, 0);
                        break;
                    case 48:
                        ToolkitDev.writeMcu(0xE3, 2, 0x2A, 9, 0);
                        break;
                    case 64:
                        ToolkitDev.writeMcu(0xE3, 2, 0x2A, 11, 0);
                        break;
                    case 71:
                        ToolkitDev.writeMcu(0xE3, 2, 0x2A, 12, 0);
                        break;
                    case 72:
                    case 89:
                    case 90:
                    case 74:
                    case 79:
                    case 85:
                    case 110:
                    case 77:
                        ToolkitDev.writeMcu(0xE3, 2, 0x2A, 16, 0);
                        break;
                    case 98:
                        ToolkitDev.writeMcu(0xE3, 2, 0x2A, 2, 0);
                        break;
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                        ToolkitDev.writeMcu(0xE3, 2, 0x2A, 1, 0);
                        break;
                    default:
                        // Example: car code 10 is not listed, so it sends data byte 0. It is
                        // missing from the next switch too, so it gets no 0x24 frame.
                        ToolkitDev.writeMcu(0xE3, 2, 0x2A, 0, 0);
                        break;
                }
                // Only the car codes listed here get a second frame with command 0x24; all others
                // get only the 0x2A frame.
                switch (DataCanbus.sCanbusId_H) {
                    case 89:
                        // Every 0x24 frame ends in 7 and differs only in its middle value; e.g.
                        // car code 100 sends 42. Codes 89, 90, 98 and 100 to 103 thus get two
                        // frames per run, each with its own 0x2A byte. Codes 97, 99, 105 to 108
                        // and 112 pair a 0x24 frame with the default 0x2A byte 0.
                        ToolkitDev.writeMcu(0xE3, 2, 0x24, 54, 7);
                        break;
                    case 90:
                        ToolkitDev.writeMcu(0xE3, 2, 0x24, 55, 7);
                        break;
                    case 97:
                        ToolkitDev.writeMcu(0xE3, 2, 0x24, 1, 7);
                        break;
                    case 98:
                        ToolkitDev.writeMcu(0xE3, 2, 0x24, 5, 7);
                        break;
                    case 99:
                        ToolkitDev.writeMcu(0xE3, 2, 0x24, 14, 7);
                        break;
                    case 100:
                        ToolkitDev.writeMcu(0xE3, 2, 0x24, 42, 7);
                        break;
                    case 101:
                        ToolkitDev.writeMcu(0xE3, 2, 0x24, 45, 7);
                        break;
                    case 102:
                        ToolkitDev.writeMcu(0xE3, 2, 0x24, 40, 7);
                        break;
                    case 103:
                        ToolkitDev.writeMcu(0xE3, 2, 0x24, 41, 7);
                        break;
                    case 105:
                        ToolkitDev.writeMcu(0xE3, 2, 0x24, 50, 7);
                        break;
                    case 106:
                        ToolkitDev.writeMcu(0xE3, 2, 0x24, 48, 7);
                        break;
                    case 107:
                        ToolkitDev.writeMcu(0xE3, 2, 0x24, 51, 7);
                        break;
                    case 108:
                        ToolkitDev.writeMcu(0xE3, 2, 0x24, 53, 7);
                        break;
                    case 112:
                        ToolkitDev.writeMcu(0xE3, 2, 0x24, 49, 7);
                        break;
                }
            } else {
                // Removal happens on the run that brings retryCount to 0, and that run sends no
                // frame.
                CanbusKeys.removeTask(repeatTask);
                retryCount = 5;
            }
        }
    };
    /**
     * Queued only in portrait by onInit. It sends two fixed frames that differ only in the last
     * byte.
     */
    public Runnable initTask = new Runnable() {
        @Override
        public void run() {
            // Both frames go out on each run in this order, with no check of any reply between
            // them.
            ToolkitDev.writeMcu(227, 3, 96, 5, 1, 50);
            ToolkitDev.writeMcu(227, 3, 96, 5, 1, 52);
        }
    };
    /**
     * Holds the last state passed to handleOnStarState; state 0 always leaves it 0.
     */
    public int sourceState = 0;

    /**
     * Every registration made here is undone in onRelease, so add new ones to both.
     */
    @Override
    public void onInit() {
        // settings is the inherited configuration object; the local only shortens the writes
        // below, which all reach that same object.
        ModuleConfig settings = this.settings;
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.enabled = 1;
        settings.visible = 1;
        settings.active = 1;
        // All flags are set before the car-code and orientation tests, so those tests can only
        // turn showOverlay back to 0, never on.
        settings.showOverlay = 1;
        settings.persistent = 1;
        // Car code 9 queues the status text sender and turns the overlay off.
        if (DataCanbus.sCanbusId_H == 9) {
            settings.showOverlay = 0;
            CanbusFactory.addToQueueJ(refreshTask);
        }
        // mCarDisNormal is both queued here and added to the frequency and band events below.
        // onRelease therefore has to remove it from the queue and from both events.
        CanbusFactory.addToQueueJ(TypeWC2_Data.mCarDisNormal);
        EventSound.NE_MUTE_SRC.addNotify(TypeWC2_Data.mCarDisVolume, 0);
        EventRadio.NE_RADIO_FREQ.addNotify(TypeWC2_Data.mCarDisNormal, 1);
        EventRadio.NE_RADIO_BAND.addNotify(TypeWC2_Data.mCarDisNormal, 1);
        // This hangs on the event rather than on onInit, so every such event restarts the setup
        // resend and zeroes the knob levels, not only the first.
        EventMain.NE_ACC_ON.addNotify(resetTask, 1);
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. In portrait the init frames are
        // queued and the overlay is turned off.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            CanbusFactory.addToQueueJ(initTask);
            this.settings.showOverlay = 0;
        }
    }

    /**
     * Each opcode forwards one or two caller values to a fixed MCU command byte. Arrays shorter
     * than needed are dropped without sending, and extra values are ignored. Opcodes 17 and 96
     * share command 0x9A, with 96 fixing the first byte at 1.
     */
    @Override
    public void cmd(int what, int[] values, float[] floats, String[] strings) {
        // Opcodes not listed, such as 1 and 10, send nothing. floats and strings are never read,
        // whatever the opcode.
        switch (what) {
            case 2:
                if (values == null || values.length <= 1) break;
                ToolkitDev.writeMcu(0xE3, 2, 0x3A, values[0], values[1]);
                break;
            case 3:
                if (values == null || values.length <= 1) break;
                ToolkitDev.writeMcu(0xE3, 2, 0x4A, values[0], values[1]);
                break;
            case 4:
                if (values == null || values.length <= 1) break;
                ToolkitDev.writeMcu(0xE3, 2, 0x5A, values[0], values[1]);
                break;
            case 5:
                if (values == null || values.length <= 1) break;
                ToolkitDev.writeMcu(0xE3, 2, 0x6A, values[0], values[1]);
                break;
            case 6:
                if (values == null || values.length <= 1) break;
                ToolkitDev.writeMcu(0xE3, 2, 0x6B, values[0], values[1]);
                break;
            case 7:
                if (values == null || values.length <= 1) break;
                ToolkitDev.writeMcu(0xE3, 2, 0x6C, values[0], values[1]);
                break;
            case 8:
                if (values == null || values.length <= 1) break;
                ToolkitDev.writeMcu(0xE3, 2, 0x7A, values[0], values[1]);
                break;
            case 9:
                if (values == null || values.length <= 1) break;
                ToolkitDev.writeMcu(0xE3, 2, 0x8A, values[0], values[1]);
                break;
            case 11:
                if (values == null || values.length <= 1) break;
                ToolkitDev.writeMcu(0xE3, 2, 0xBA, values[0], values[1]);
                break;
            case 12:
                if (values == null || values.length <= 0) break;
                // All values go out under type 187 in a 32-byte payload padded with zeros, each
                // cut to its low byte. Example: values {1, 0x1FF} send 1 and 0xFF followed by 30
                // zero bytes.
                sendPacket(187, (byte) 32, values);
                break;
            case 13:
                if (values == null || values.length <= 0) break;
                // Opcode 13 is the only one carrying a single data byte, so its count argument is
                // 1; extra values are ignored.
                ToolkitDev.writeMcu(0xE3, 1, 0xCA, values[0]);
                break;
            case 14:
                if (values == null || values.length <= 1) break;
                ToolkitDev.writeMcu(0xE3, 2, 0x3B, values[0], values[1]);
                break;
            case 15:
                if (values == null || values.length <= 1) break;
                ToolkitDev.writeMcu(0xE3, 2, 0x3D, values[0], values[1]);
                break;
            case 16:
                if (values == null || values.length <= 1) break;
                ToolkitDev.writeMcu(0xE3, 2, 0xAD, values[0], values[1]);
                break;
            case 17:
                if (values == null || values.length <= 1) break;
                ToolkitDev.writeMcu(0xE3, 2, 0x9A, values[0], values[1]);
                break;
            case 0:
                if (values == null || values.length <= 0) break;
                // Sends the same 0x2A command as repeatTask, but with the caller's data byte
                // instead of the one picked from the car code.
                ToolkitDev.writeMcu(0xE3, 2, 0x2A, values[0], 0);
                break;
            case 96:
                if (values == null || values.length <= 0) break;
                ToolkitDev.writeMcu(0xE3, 2, 0x9A, 1, values[0]);
                break;
        }
    }

    /**
     * frame[offset] is never read: byte offset+1 picks the command and data starts at offset+2. A
     * case that reads data byte n therefore needs len of at least n+1, which is the value each len
     * check below uses.
     */
    @Override
    public void parseFrame(byte[] frame, int offset, int len) {
        // Rejects frames whose span runs past the array. After this, any index below offset + len
        // is in bounds, so each case only checks len against the highest byte it reads. Byte 1 is
        // the command and is matched as a signed byte: case -79 matches 0xB1 and case -123 matches
        // 0x85.
        if (frame == null || offset < 0 || len < 2 || len > frame.length - offset) {
            return;
        }
        // Commands without a case are ignored and change no state.
        switch (frame[offset + 1]) {
            case -123: {
                if (len < 4) break;
                byte data2 = frame[offset + 2];
                byte data3 = frame[offset + 3];
                // Each param packs a bit of byte 2 into bit 8 and a bit of byte 3 into bit 0.
                // Example: data2 0x80 and data3 0x00 give 0x100.
                CanbusFactory.sendParam(145, ((data2 >> 7) & 1) << 8 | ((data3 >> 7) & 1));
                // Param 146 uses bit 6 of each byte in the same way; e.g. data2 0x40 and data3
                // 0x40 give 0x101. Bits 5..0 of both bytes are not sent.
                CanbusFactory.sendParam(146, ((data2 >> 6) & 1) << 8 | ((data3 >> 6) & 1));
                break;
            }
            case -90:
                if (len < 8) break;
                // These bytes are passed unmasked, so a byte 0xFF arrives as -1, unlike the masked
                // values of most other commands.
                CanbusFactory.sendParam(0xD5, frame[offset + 2]);
                CanbusFactory.sendParam(0xD6, frame[offset + 3]);
                CanbusFactory.sendParam(0xD7, frame[offset + 4]);
                CanbusFactory.sendParam(0xD8, frame[offset + 5]);
                CanbusFactory.sendParam(0xD9, frame[offset + 6]);
                CanbusFactory.sendParam(0xDA, frame[offset + 7]);
                break;
            case -79:
                if (len < 5) break;
                // State bytes are handled only outside mode 3 and only when DataCanbus.sExistSync is
                // set.
                if (!isStateActive()) {
                    byte data2 = frame[offset + 2];
                    byte data3 = frame[offset + 3];
                    byte data4 = frame[offset + 4];
                    if (DataCanbus.sExistSync != 0) {
                        // Masking keeps bytes of 0x80 and up positive, so 0xFF reaches the handler
                        // as 255 rather than -1.
                        handleOnStarState(data2 & 0xFF);
                        CanbusFactory.sendParam(0x95, data3 & 0xFF);
                        // Only bit 0 of byte 4 is forwarded; its other seven bits are dropped.
                        CanbusFactory.sendParam(0x96, data4 & 1);
                    }
                }
                break;
            case -78:
                if (len < 11) break;
                if (!isStateActive()) {
                    byte data2 = frame[offset + 2];
                    byte data3 = frame[offset + 3];
                    byte data4 = frame[offset + 4];
                    byte data5 = frame[offset + 5];
                    byte data6 = frame[offset + 6];
                    byte data7 = frame[offset + 7];
                    byte data8 = frame[offset + 8];
                    byte data9 = frame[offset + 9];
                    byte data10 = frame[offset + 10];
                    CanbusFactory.sendParam(0x97, data2 & 0xFF);
                    CanbusFactory.sendParam(0x98, data3 & 0xFF);
                    CanbusFactory.sendParam(0x99, data4 & 0xFF);
                    // Bytes 5..6 and 7..8 form big-endian 16-bit values; e.g. 0x12, 0x34 give
                    // 0x1234, which is 4660.
                    CanbusFactory.sendParam(0x9A, (data5 & 0xFF) << 8 | (data6 & 0xFF));
                    CanbusFactory.sendParam(0x9B, (data7 & 0xFF) << 8 | (data8 & 0xFF));
                    CanbusFactory.sendParam(0x9C, data9 & 0xFF);
                    CanbusFactory.sendParam(0x9D, data10 & 0xFF);
                }
                break;
            case -77:
                if (len < 3) break;
                if (!isStateActive()) {
                    byte data2 = frame[offset + 2];
                    // The low seven bits are kept and bit 7 moves up to bit 8; e.g. 0x85 gives
                    // 0x105. data2 is signed, but >> 7 & 1 still gives 1 for a negative byte.
                    CanbusFactory.sendParam(158, data2 & 0x7F | (data2 >> 7 & 1) << 8);
                }
                break;
            // len is at least 2 here, so the name length is never negative and may be 0.
            case -76:
                if (!isStateActive()) {
                    parseDeviceName(frame, offset + 2, len - 2);
                }
                break;
            case -16:
                // Uses the platform default charset; an empty payload gives an empty name.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, len - 2));
                break;
            case 65:
                if (len < 10) break;
                // The eight levels are scaled to 0..10, and only when the CAN feature is present.
                if (DataCanbus.isAnalysisByServer()) {
                    // Bytes 2..5 go to radarRl, radarRml, radarRmr and radarRr, and bytes 6..9 to
                    // radarFl, radarFml, radarFmr and radarFr, in that order. Example: a byte of
                    // 200 is reported as 8.
                    HandlerMain.radarRl(scaleLevel(frame[offset + 2] & 0xFF));
                    HandlerMain.radarRml(scaleLevel(frame[offset + 3] & 0xFF));
                    HandlerMain.radarRmr(scaleLevel(frame[offset + 4] & 0xFF));
                    HandlerMain.radarRr(scaleLevel(frame[offset + 5] & 0xFF));
                    HandlerMain.radarFl(scaleLevel(frame[offset + 6] & 0xFF));
                    HandlerMain.radarFml(scaleLevel(frame[offset + 7] & 0xFF));
                    HandlerMain.radarFmr(scaleLevel(frame[offset + 8] & 0xFF));
                    HandlerMain.radarFr(scaleLevel(frame[offset + 9] & 0xFF));
                }
                break;
            case 117: {
                if (len < 4) break;
                byte data2 = frame[offset + 2];
                byte data3 = frame[offset + 3];
                CanbusFactory.sendParam(0x8E, ((data2 >> 7) & 1) << 8 | (data3 >> 7 & 1));
                CanbusFactory.sendParam(0x8F, ((data2 >> 6) & 1) << 8 | (data3 >> 6 & 1));
                // Same layout as the two lines above with the operands in the other order: bit 5
                // of byte 3 lands at bit 0 and bit 5 of byte 2 at bit 8.
                CanbusFactory.sendParam(0x90, (data3 >> 5 & 1) | ((data2 >> 5 & 1) << 8));
                // Param 0xD4 is bit 3 of byte 2 alone, with no bit-8 part.
                CanbusFactory.sendParam(0xD4, data2 >> 3 & 1);
                break;
            }
            case -68:
                // Byte 2 goes out as param 0xC0, and the rest of the frame is a speech chunk.
                if (len < 3) break;
                if (!isStateActive()) {
                    byte data2 = frame[offset + 2];
                    CanbusFactory.sendParam(0xC0, data2 & 0xFF);
                    // The entry guard and the len check keep len-3 at 0 or above, so an empty
                    // chunk is possible and is decoded as an empty string.
                    handleSpeechChunk(frame, offset + 3, len - 3);
                }
                break;
            case -67:
                if (!isStateActive()) {
                    // No len check is needed: the entry guard keeps len-2 at 0 or above, and
                    // parseVersion reads at most that many bytes. The same holds for parseCarName
                    // and parseTitle below.
                    parseVersion(frame, offset + 2, len - 2);
                }
                break;
            case -62:
                if (!isStateActive()) {
                    parseCarName(frame, offset + 2, len - 2);
                }
                break;
            case -61:
                if (!isStateActive()) {
                    parseTitle(frame, offset + 2, len - 2);
                }
                break;
            case 17: {
                if (len < 10) break;
                // Bit 1 of byte 2 sets the radar state. Bit 3 goes to param 194 and, when sync is
                // enabled, also sets the lamp state.
                if ((frame[offset + 2] & 2) != 0) {
                    CanbusFactory.setRadarState(1);
                } else {
                    CanbusFactory.setRadarState(0);
                }
                // radarState is bit 3 of byte 2, so it is 0 or 1. Example: byte 0x0A sets radar
                // state 1 above and radarState 1 here.
                int radarState = frame[offset + 2] >> 3 & 1;
                CanbusFactory.sendParam(194, radarState);
                // Only sExistSync equal to exactly 1 passes here, while command 0xB1 accepts any
                // nonzero value.
                if (DataCanbus.sExistSync == 1) {
                    DataMain.syncState = radarState;
                    HandlerMain.lamplet(radarState);
                }
                // Byte 5 is the key state. The bypass codes treat only 1 as pressed, while table
                // keys treat any nonzero value as pressed.
                byte keyState = frame[offset + 5];
                // OR-ing in 0x80 keeps statusCode in 0x80..0xFF, so only the 0x81..0x8E rows of
                // channelTable can match here. Example: byte 0x05 becomes 0x85, which is row 4,
                // key id 18.
                statusCode = 0 | 0x80 | (frame[offset + 4] & 0xFF);
                int keyIndex;
                // If nothing matches, keyIndex ends equal to channelTable.length, and the default
                // branch tests for that before indexing. selectedIndex keeps the row of the last
                // recognised press, so the release step releases that key whatever code the
                // releasing frame carries.
                for (keyIndex = 0; keyIndex < channelTable.length; keyIndex++) {
                    if (statusCode != channelTable[keyIndex][0]) {
                        continue;
                    }
                    // statusCode always has bit 7 set, so this test is always true for command 17.
                    if (statusCode != 0) {
                        selectedIndex = keyIndex;
                    }
                    break;
                }
                // Codes 0x83, 0x86 and 0x84 bypass the table. During phone state 3 to 5, or an
                // extra call, they send key 0x1A or 0x12; otherwise they send 12 or 13. Press (0)
                // and release (1) go out back to back. isSwitching makes a held press fire once;
                // only a frame with a key state other than 1 clears it.
                switch (statusCode) {
                    case 131:
                    case 134:
                        if ((keyState & 0xFF) == 1 && isSwitching == 0) {
                            int pState = DataBt.sPhoneState;
                            if (pState == 3 || pState == 4 || pState == 5) {
                                // 0x1A is 26, so press and release use the same key id; both are
                                // sent before isSwitching is set.
                                CanbusKeys.sendKey(0x1A, 0);
                                CanbusKeys.sendKey(26, 1);
                            } else if (ModuleMain.getInstance().isExtraCalling()) {
                                CanbusKeys.sendKey(0x1A, 0);
                                CanbusKeys.sendKey(26, 1);
                            } else {
                                CanbusKeys.sendKey(12, 0);
                                CanbusKeys.sendKey(12, 1);
                            }
                            isSwitching = 1;
                        } else if ((keyState & 0xFF) != 1) {
                            isSwitching = 0;
                        }
                        break;
                    case 132:
                        if ((keyState & 0xFF) == 1 && isSwitching == 0) {
                            int pState = DataBt.sPhoneState;
                            if (pState == 3 || pState == 4 || pState == 5) {
                                CanbusKeys.sendKey(0x12, 0);
                                CanbusKeys.sendKey(0x12, 1);
                            } else if (ModuleMain.getInstance().isExtraCalling()) {
                                CanbusKeys.sendKey(0x12, 0);
                                // 0x12 and 18 are the same key id.
                                CanbusKeys.sendKey(18, 1);
                            } else {
                                CanbusKeys.sendKey(13, 0);
                                CanbusKeys.sendKey(13, 1);
                            }
                            isSwitching = 1;
                        } else if ((keyState & 0xFF) != 1) {
                            isSwitching = 0;
                        }
                        break;
                    // For table keys, the press sends the id with 0 and sets isSwitching. The
                    // release path runs on key state 0, or on a second nonzero frame while
                    // isSwitching is set. It sends the remembered row with 1 and clears both
                    // fields. selectedIndex 0xFF means there is nothing to release.
                    default:
                        // Example: code 0x01 with state 1 becomes 0x81, which is row 0, so key 7
                        // is sent with 0 and isSwitching becomes 1. The next frame with state 0
                        // sends key 7 with 1 and resets both fields.
                        if ((keyState & 0xFF) != 0 && isSwitching == 0) {
                            // An unmatched code leaves isSwitching at 0, so the next nonzero frame
                            // is tried as a fresh press rather than a release.
                            if (keyIndex < channelTable.length) {
                                CanbusKeys.sendKey(channelTable[keyIndex][1], 0);
                                isSwitching = 1;
                            }
                            break;
                        }
                        if (selectedIndex < channelTable.length && selectedIndex != 0xFF) {
                            CanbusKeys.sendKey(channelTable[selectedIndex][1], 1);
                        }
                        selectedIndex = 0xFF;
                        isSwitching = 0;
                        break;
                }
                // Runs for every command 17 frame, whether or not a key is pressed. Bytes 9 and 8
                // are passed in that order.
                CanbusFactory.sendSteerAngleSigned16(frame[offset + 9] & 0xFF, frame[offset + 8] & 0xFF, true, 540);
                break;
            }
            case 18: {
                if (len < 9) break;
                int bits = frame[offset + 4] & 0xFF;
                // reverseFlag swaps bits 7 and 6 between params 1 and 2. The remaining bits map
                // the same way in both cases.
                if (DataCanbus.sDriverOnRight == 0) {
                    // Example: bits 0x80 with sDriverOnRight 0 give param 1 = 1 and param 2 = 0.
                    // With sDriverOnRight nonzero the two values swap.
                    CanbusFactory.sendParam(1, bits >> 7 & 1);
                    CanbusFactory.sendParam(2, bits >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(1, bits >> 6 & 1);
                    CanbusFactory.sendParam(2, bits >> 7 & 1);
                }
                CanbusFactory.sendParam(3, bits >> 5 & 1);
                CanbusFactory.sendParam(4, bits >> 4 & 1);
                CanbusFactory.sendParam(5, bits >> 3 & 1);
                // Param 0 takes bit 2. Bits 1 and 0 of byte 4 are not sent, and neither are bytes
                // 2, 3, 5, 6 and 7.
                CanbusFactory.sendParam(0, bits >> 2 & 1);
                // Param 219 is wrapped in a one-element array, while the rest of byte 8 goes out
                // as plain ints. Bits 5 and 4 of byte 8 are not sent.
                CanbusFactory.sendParam(219, new int[]{frame[offset + 8] >> 7 & 1});
                CanbusFactory.sendParam(220, frame[offset + 8] >> 6 & 1);
                CanbusFactory.sendParam(221, frame[offset + 8] >> 3 & 1);
                CanbusFactory.sendParam(222, frame[offset + 8] >> 2 & 1);
                CanbusFactory.sendParam(223, frame[offset + 8] >> 1 & 1);
                CanbusFactory.sendParam(224, frame[offset + 8] >> 0 & 1);
                break;
            }
            case 19: {
                if (len < 16) break;
                // Bytes 6 and 7 form a big-endian 16-bit value; for example, 0x01, 0x2C gives 300.
                // Bytes 13 to 15 form a 24-bit value, which is sent wrapped in an int array.
                CanbusFactory.sendParam(204, frame[offset + 6] << 8 & 0xFF00 | frame[offset + 7] << 0 & 0xFF);
                int[] array = new int[1];
                // Example: bytes 0x01, 0x02, 0x03 give 0x010203, which is 66051. Bytes 2..5 and
                // 8..12 are not read.
                int val = frame[offset + 13] << 16 & 0xFF0000 | frame[offset + 14] << 8 & 0xFF00;
                array[0] = val | frame[offset + 15] << 0 & 0xFF;
                CanbusFactory.sendParam(205, array);
                break;
            }
            case 33: {
                if (len < 4) break;
                secondaryStatus = frame[offset + 2] & 0xFF;
                byte keyState = frame[offset + 3];
                int keyIndex;
                // There is no bypass here: codes 0x83, 0x84 and 0x86 go through the table as keys
                // 12, 13 and 26, and a raw 0x14 gives key 1.
                for (keyIndex = 0; keyIndex < channelTable.length; keyIndex++) {
                    if (secondaryStatus != channelTable[keyIndex][0]) {
                        continue;
                    }
                    if (secondaryStatus != 0) {
                        secondaryIndex = keyIndex;
                    }
                    break;
                }
                // Uses the same press and release scheme as command 17, with its own
                // secondaryIndex and secondaryActive, so the two key sources never release each
                // other's key. secondaryStatus is the raw byte, so any row of the table can match.
                if ((keyState & 0xFF) != 0 && secondaryActive == 0) {
                    if (keyIndex < channelTable.length) {
                        CanbusKeys.sendKey(channelTable[keyIndex][1], 0);
                        secondaryActive = 1;
                    }
                } else {
                    if (secondaryIndex < channelTable.length && secondaryIndex != 0xFF) {
                        CanbusKeys.sendKey(channelTable[secondaryIndex][1], 1);
                    }
                    secondaryIndex = 0xFF;
                    secondaryActive = 0;
                }
                break;
            }
            case 34:
                if (len < 4) break;
                // Knob frames are dropped for every car code unless isAnalysisByServer returns
                // true.
                if (DataCanbus.isAnalysisByServer()) {
                    // For car code 10, byte 3 is an absolute knob level. The difference from the
                    // stored level becomes that many presses, followed by one release. Example:
                    // leftLevel 3 and level 5 give two presses of key 7 and one release; level 1
                    // then gives four presses of key 8. resetTask sets both stored levels back to
                    // 0.
                    if (DataCanbus.sCanbusId_H == 10) {
                        byte knob = frame[offset + 2];
                        // level is a signed byte, so raw values of 0x80 and up compare as
                        // negative. Example: 0xFF after level 2 gives three presses of key 8 and
                        // stores -1.
                        byte level = frame[offset + 3];
                        // Knob 1 drives keys 7 and 8 from leftLevel; knobs 2 and 3 share
                        // rightLevel and keys 31 and 30. Other knob values change nothing.
                        switch (knob) {
                            case 1:
                                if (level == leftLevel) {
                                    break;
                                }
                                if (level > leftLevel) {
                                    for (int i = 0; i < level - leftLevel; i++) {
                                        CanbusKeys.sendKey(7, 0);
                                    }
                                    CanbusKeys.sendKey(7, 1);
                                } else if (level < leftLevel) {
                                    for (int i = 0; i < leftLevel - level; i++) {
                                        CanbusKeys.sendKey(8, 0);
                                    }
                                    CanbusKeys.sendKey(8, 1);
                                }
                                leftLevel = level;
                                break;
                            case 2:
                            case 3:
                                if (level == rightLevel) {
                                    break;
                                }
                                if (level > rightLevel) {
                                    for (int i = 0; i < level - rightLevel; i++) {
                                        CanbusKeys.sendKey(31, 0);
                                    }
                                    CanbusKeys.sendKey(31, 1);
                                } else if (level < rightLevel) {
                                    for (int i = 0; i < rightLevel - level; i++) {
                                        CanbusKeys.sendKey(30, 0);
                                    }
                                    CanbusKeys.sendKey(30, 1);
                                }
                                rightLevel = level;
                                break;
                        }
                    } else {
                        // Other car codes send a signed step count. 0x03 gives three presses of
                        // key 7, and 0xFE (-2) gives two presses of key 8; each run ends with one
                        // release. Knob 3 is only handled in the absolute branch above.
                        byte knob = frame[offset + 2];
                        // steps is signed, -128..127, so one frame sends at most 128 presses
                        // followed by one release.
                        byte steps = frame[offset + 3];
                        switch (knob) {
                            case 1:
                                if (steps == 0) {
                                    break;
                                }
                                if (steps > 0) {
                                    for (int i = 0; i < steps + 0; i++) {
                                        CanbusKeys.sendKey(7, 0);
                                    }
                                    CanbusKeys.sendKey(7, 1);
                                } else if (steps < 0) {
                                    for (int i = 0; i < 0 - steps; i++) {
                                        CanbusKeys.sendKey(8, 0);
                                    }
                                    CanbusKeys.sendKey(8, 1);
                                }
                                break;
                            case 2:
                                if (steps == 0) {
                                    break;
                                }
                                if (steps > 0) {
                                    for (int i = 0; i < steps + 0; i++) {
                                        CanbusKeys.sendKey(31, 0);
                                    }
                                    CanbusKeys.sendKey(31, 1);
                                } else if (steps < 0) {
                                    for (int i = 0; i < 0 - steps; i++) {
                                        CanbusKeys.sendKey(30, 0);
                                    }
                                    CanbusKeys.sendKey(30, 1);
                                }
                                break;
                        }
                    }
                }
                break;
            case 35:
                if (len < 3) break;
                CanbusFactory.sendParam(162, frame[offset + 2] & 0xFF);
                break;
            case 49: {
                if (len < 14) break;
                byte data2 = frame[offset + 2];
                byte data3 = frame[offset + 3];
                byte data4 = frame[offset + 4];
                byte data6 = frame[offset + 6];
                byte data7 = frame[offset + 7];
                byte data10 = frame[offset + 10];
                byte data11 = frame[offset + 11];
                byte data12 = frame[offset + 12];
                // Byte 2: bits 6, 5, 4 and 2 are single flags and bits 1..0 are a two-bit field
                // (param 11). Bits 7 and 3 are not sent.
                CanbusFactory.sendParam(10, data2 >> 6 & 1);
                CanbusFactory.sendParam(42, data2 >> 5 & 1);
                CanbusFactory.sendParam(69, data2 >> 4 & 1);
                CanbusFactory.sendParam(62, data2 >> 2 & 1);
                CanbusFactory.sendParam(11, data2 & 3);
                // Byte 3 uses every bit except bit 2, each as its own param.
                CanbusFactory.sendParam(32, data3 >> 7 & 1);
                CanbusFactory.sendParam(31, data3 >> 6 & 1);
                CanbusFactory.sendParam(34, data3 >> 5 & 1);
                CanbusFactory.sendParam(12, data3 >> 4 & 1);
                CanbusFactory.sendParam(36, data3 >> 3 & 1);
                CanbusFactory.sendParam(67, data3 >> 1 & 1);
                CanbusFactory.sendParam(80, data3 >> 0 & 1);
                int[] array = new int[1];
                // tempUnit keeps bit 7 of byte 4 for the temperature formula further down, besides
                // being sent as param 37 in an array.
                int tempUnit = array[0] = data4 >> 7 & 1;
                CanbusFactory.sendParam(37, array);
                CanbusFactory.sendParam(33, data4 >> 6 & 1);
                CanbusFactory.sendParam(16, data4 >> 5 & 1);
                CanbusFactory.sendParam(15, data4 >> 4 & 1);
                // reverseFlag swaps which two-bit field of byte 4 goes to param 30 and which goes
                // to param 29.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(30, data4 >> 2 & 3);
                    CanbusFactory.sendParam(29, data4 >> 0 & 3);
                } else {
                    CanbusFactory.sendParam(30, data4 >> 0 & 3);
                    CanbusFactory.sendParam(29, data4 >> 2 & 3);
                }
                // Byte 5 gives two flags (bits 6 and 7) and two two-bit fields (bits 5..4 and
                // 3..2); its bits 1..0 are not sent.
                CanbusFactory.sendParam(95, new int[]{frame[offset + 5] >> 6 & 1});
                CanbusFactory.sendParam(96, frame[offset + 5] >> 7 & 1);
                CanbusFactory.sendParam(88, frame[offset + 5] >> 4 & 3);
                CanbusFactory.sendParam(89, frame[offset + 5] >> 2 & 3);
                int airMode = data6 & 0xFF;
                int mode2Active = 0;
                int mode1Active = 0;
                int upperFlow = 0;
                int middleFlow = 0;
                int lowerFlow = 0;
                // Mode values not listed leave all five flags at 0; the raw mode still goes out as
                // param 77.
                switch (airMode) {
                    case 1:
                        mode1Active = 1;
                        break;
                    case 2:
                        mode2Active = 1;
                        break;
                    case 3:
                        lowerFlow = 1;
                        break;
                    case 5:
                        middleFlow = 1;
                        lowerFlow = 1;
                        break;
                    case 6:
                        middleFlow = 1;
                        break;
                    case 11:
                        upperFlow = 1;
                        break;
                    // Example: mode 12 sets upperFlow and lowerFlow, so params 18, 19 and 20 go
                    // out as 1, 0 and 1.
                    case 12:
                        upperFlow = 1;
                        lowerFlow = 1;
                        break;
                    case 13:
                        upperFlow = 1;
                        middleFlow = 1;
                        break;
                    case 14:
                        upperFlow = 1;
                        middleFlow = 1;
                        lowerFlow = 1;
                        break;
                }
                // All six params are sent on every frame, so flags left from an earlier mode are
                // cleared.
                CanbusFactory.sendParam(65, mode2Active);
                CanbusFactory.sendParam(77, airMode);
                CanbusFactory.sendParam(49, mode1Active);
                CanbusFactory.sendParam(18, upperFlow);
                CanbusFactory.sendParam(19, middleFlow);
                CanbusFactory.sendParam(20, lowerFlow);
                byte variable = 0;
                // Byte 7 is clamped to 0..19; for example, 0x20 is sent as 19.
                if ((data7 & 0xFF) < 0) {
                    variable = 0;
                } else if ((data7 & 0xFF) > 19) {
                    variable = 19;
                } else if ((data7 & 0xFF) >= 0 && (data7 & 0xFF) <= 19) {
                    variable = data7;
                }
                CanbusFactory.sendParam(21, variable & 0xFF);
                byte inT = frame[offset + 8];
                byte outT = frame[offset + 9];
                // When the property is set, bytes 8 and 9 swap roles, so params 27 and 28 exchange
                // sources.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    inT = frame[offset + 9];
                    outT = frame[offset + 8];
                }
                if ((inT & 0xFF) == 254 || (inT & 0xFF) == 255) {
                    CanbusFactory.sendParam(27, inT & 0xFF);
                } else {
                    CanbusFactory.sendParam(27, inT & 0xFF);
                }
                if ((outT & 0xFF) == 254 || (outT & 0xFF) == 255) {
                    CanbusFactory.sendParam(28, outT & 0xFF);
                } else {
                    CanbusFactory.sendParam(28, outT & 0xFF);
                }
                int extraMode = data10 & 0xFF;
                int firstFlag = 0;
                int secondFlag = 0;
                int thirdFlag = 0;
                // Extra modes not listed clear all three flags; the raw value still goes out as
                // param 86.
                switch (extraMode) {
                    case 1:
                        firstFlag = 1;
                        break;
                    case 2:
                        thirdFlag = 1;
                        break;
                    // Example: extra mode 3 gives params 43, 46 and 47 as 0, 1 and 1.
                    case 3:
                        secondFlag = 1;
                        thirdFlag = 1;
                        break;
                    case 4:
                        secondFlag = 1;
                        break;
                }
                CanbusFactory.sendParam(43, firstFlag);
                CanbusFactory.sendParam(46, secondFlag);
                CanbusFactory.sendParam(47, thirdFlag);
                CanbusFactory.sendParam(86, extraMode);
                // Byte 11 is sent masked as param 44, and byte 12 below goes out as param 0x28,
                // which is 40.
                CanbusFactory.sendParam(44, data11 & 0xFF);
                if ((data12 & 0xFF) == 254 || (data12 & 0xFF) == 255) {
                    CanbusFactory.sendParam(0x28, data12 & 0xFF);
                } else {
                    CanbusFactory.sendParam(0x28, data12 & 0xFF);
                }
                if (DataCanbus.isAnalysisByServer()) {
                    int socVal = frame[offset + 13] & 0xFF;
                    if (socVal == 0) {
                        HandlerMain.tempOut(0);
                    } else {
                        // A zero value is passed as 0. Otherwise, if the property is 1 or the unit
                        // bit from byte 4 is set, the result is socVal*9+600 with bit 28 set; if
                        // not, it is socVal*5+600. Example: socVal 20 gives 780 | 0x10000000 or
                        // 700. The & (~0) leaves the value unchanged.
                        HandlerMain.tempOut((SystemProperties.getInt("persist.fyt.temperature", 0) == 1 || tempUnit == 1) ? ((socVal * 9 + 600) | 0x10000000) & (~0) : (socVal * 5 + 600));
                    }
                }
                // Param 0xC5 carries byte 13 whether or not the check above passed.
                CanbusFactory.sendParam(0xC5, frame[offset + 13] & 0xFF);
                break;
            }
            case 50:
                if (len < 16) break;
                // Each 16-bit value goes out twice: once as an array under one id and once as a
                // plain int under another.
                CanbusFactory.sendParam(169, new int[]{frame[offset + 4] << 8 & 0xFF00 | frame[offset + 5] & 0xFF});
                CanbusFactory.sendParam(0x408, frame[offset + 4] << 8 & 0xFF00 | frame[offset + 5] & 0xFF);
                CanbusFactory.sendParam(168, new int[]{frame[offset + 6] << 8 & 0xFF00 | frame[offset + 7] & 0xFF});
                CanbusFactory.sendParam(110, frame[offset + 6] << 8 & 0xFF00 | frame[offset + 7] & 0xFF);
                // Bytes 9, 10, 11, 14 and 15 go out singly, and bytes 12..13 form param 228. Bytes
                // 2, 3 and 8 are not read.
                CanbusFactory.sendParam(225, frame[offset + 9] & 0xFF);
                CanbusFactory.sendParam(226, frame[offset + 10] & 0xFF);
                CanbusFactory.sendParam(227, frame[offset + 11] & 0xFF);
                CanbusFactory.sendParam(228, frame[offset + 12] << 8 & 0xFF00 | frame[offset + 13] & 0xFF);
                CanbusFactory.sendParam(229, frame[offset + 14] & 0xFF);
                CanbusFactory.sendParam(230, frame[offset + 15] & 0xFF);
                break;
            case 52:
                if (len < 25) break;
                // Fields are big-endian: two-byte fields start at 2, 4, 9, 14 and 19, and
                // three-byte fields at 6, 11, 16 and 21. Masking each shifted byte stops sign
                // extension, so 0xFF, 0xFF gives 65535, not -1.
                CanbusFactory.sendParam(106, frame[offset + 2] << 8 & 0xFF00 | frame[offset + 3] << 0 & 0xFF);
                CanbusFactory.sendParam(202, frame[offset + 4] << 8 & 0xFF00 | frame[offset + 5] << 0 & 0xFF);
                CanbusFactory.sendParam(196, frame[offset + 6] << 16 & 0xFF0000 | frame[offset + 7] << 8 & 0xFF00 | frame[offset + 8] << 0 & 0xFF);
                CanbusFactory.sendParam(203, frame[offset + 9] << 8 & 0xFF00 | frame[offset + 10] << 0 & 0xFF);
                CanbusFactory.sendParam(231, frame[offset + 11] << 16 & 0xFF0000 | frame[offset + 12] << 8 & 0xFF00 | frame[offset + 13] << 0 & 0xFF);
                CanbusFactory.sendParam(232, frame[offset + 14] << 8 & 0xFF00 | frame[offset + 15] << 0 & 0xFF);
                CanbusFactory.sendParam(233, frame[offset + 16] << 16 & 0xFF0000 | frame[offset + 17] << 8 & 0xFF00 | frame[offset + 18] << 0 & 0xFF);
                CanbusFactory.sendParam(234, frame[offset + 19] << 8 & 0xFF00 | frame[offset + 20] << 0 & 0xFF);
                CanbusFactory.sendParam(235, frame[offset + 21] << 16 & 0xFF0000 | frame[offset + 22] << 8 & 0xFF00 | frame[offset + 23] << 0 & 0xFF);
                // Byte 24 gives bit 2 as param 236, wrapped in an array, and bits 1..0 as param
                // 237.
                CanbusFactory.sendParam(236, new int[]{frame[offset + 24] >> 2 & 1});
                CanbusFactory.sendParam(237, frame[offset + 24] >> 0 & 3);
                break;
            case 53: {
                if (len < 7) break;
                byte data2 = (byte) (frame[offset + 2] & 0xFF);
                byte data3 = (byte) (frame[offset + 3] & 0xFF);
                byte data4 = (byte) (frame[offset + 4] & 0xFF);
                byte data5 = (byte) (frame[offset + 5] & 0xFF);
                byte data6 = (byte) (frame[offset + 6] & 0xFF);
                // Bit 8 carries a flag from byte 2 or 3, and the low bits carry a one- or two-bit
                // field from byte 4, 5 or 6. Masking after each shift keeps sign extension out of
                // the result. The (byte)(x & 0xFF) casts leave the bytes unchanged.
                CanbusFactory.sendParam(97, (data2 >> 7 & 1) << 8 | (data4 >> 6 & 3));
                CanbusFactory.sendParam(98, (data2 >> 6 & 1) << 8 | (data4 >> 4 & 3));
                CanbusFactory.sendParam(99, (data2 >> 5 & 1) << 8 | (data4 >> 2 & 3));
                CanbusFactory.sendParam(101, (data2 >> 4 & 1) << 8 | (data4 & 3));
                CanbusFactory.sendParam(102, (data2 >> 3 & 1) << 8 | (data5 >> 7 & 1));
                CanbusFactory.sendParam(103, (data2 >> 2 & 1) << 8 | (data5 >> 6 & 1));
                CanbusFactory.sendParam(104, (data2 >> 1 & 1) << 8 | (data5 >> 5 & 1));
                CanbusFactory.sendParam(105, (data2 & 1) << 8 | (data5 >> 4 & 1));
                CanbusFactory.sendParam(107, (data3 >> 7 & 1) << 8 | (data5 >> 2 & 3));
                CanbusFactory.sendParam(108, (data3 >> 6 & 1) << 8 | (data5 >> 1 & 1));
                CanbusFactory.sendParam(109, (data5 & 1) | (data3 >> 5 & 1) << 8);
                CanbusFactory.sendParam(111, (data3 >> 4 & 1) << 8 | (data6 >> 7 & 1));
                CanbusFactory.sendParam(100, (data3 >> 3 & 1) << 8 | (data6 >> 5 & 3));
                CanbusFactory.sendParam(165, (data3 >> 2 & 1) << 8 | (data6 >> 3 & 3));
                CanbusFactory.sendParam(198, (data3 >> 1 & 1) << 8 | (data6 >> 2 & 1));
                break;
            }
            case 69: {
                if (len < 4) break;
                byte data2 = frame[offset + 2];
                byte data3 = frame[offset + 3];
                CanbusFactory.sendParam(112, (data2 >> 7 & 1) << 8 | (data3 >> 7 & 1));
                CanbusFactory.sendParam(113, (data2 >> 6 & 1) << 8 | (data3 >> 6 & 1));
                CanbusFactory.sendParam(114, (data2 >> 5 & 1) << 8 | (data3 >> 5 & 1));
                // Byte 3 is fully used: bits 7, 6, 5 and 2 are flags, and bits 4..3 and 1..0 are
                // two-bit fields. Byte 2 supplies bit 8 from its bits 7 to 2.
                CanbusFactory.sendParam(115, (data2 >> 4 & 1) << 8 | (data3 >> 3 & 3));
                CanbusFactory.sendParam(116, (data2 >> 3 & 1) << 8 | (data3 >> 2 & 1));
                CanbusFactory.sendParam(163, (data2 >> 2 & 1) << 8 | (data3 & 3));
                break;
            }
            case 70: {
                // Five bytes are needed because param 208 reads bits 1..0 of byte 4. All eight
                // bits of byte 2 supply a bit 8, and every bit of byte 3 is used.
                if (len < 5) break;
                byte data2 = frame[offset + 2];
                byte data3 = frame[offset + 3];
                CanbusFactory.sendParam(164, (data2 >> 7 & 1) << 8 | (data3 >> 7 & 1));
                CanbusFactory.sendParam(170, (data2 >> 6 & 1) << 8 | (data3 >> 6 & 1));
                CanbusFactory.sendParam(171, (data2 >> 5 & 1) << 8 | (data3 >> 5 & 1));
                CanbusFactory.sendParam(199, (data2 >> 4 & 1) << 8 | (data3 >> 3 & 3));
                CanbusFactory.sendParam(200, (data2 >> 3 & 1) << 8 | (data3 >> 2 & 1));
                CanbusFactory.sendParam(206, (data2 >> 2 & 1) << 8 | (data3 >> 1 & 1));
                CanbusFactory.sendParam(207, (data3 >> 0 & 1) | (data2 >> 1 & 1) << 8);
                CanbusFactory.sendParam(208, (frame[offset + 4] >> 0 & 3) | (data2 >> 0 & 1) << 8);
                break;
            }
            case 85: {
                if (len < 4) break;
                byte data2 = frame[offset + 2];
                byte data3 = frame[offset + 3];
                CanbusFactory.sendParam(117, (data2 >> 7 & 1) << 8 | (data3 >> 7 & 1));
                // Param 118 takes bits 6..5 of byte 3 as a two-bit field. Bit 7 is param 117, and
                // bits 4..0 go one each to params 119 to 123.
                CanbusFactory.sendParam(118, ((data2 >> 6) & 1) << 8 | (data3 >> 5 & 3));
                CanbusFactory.sendParam(119, ((data2 >> 5) & 1) << 8 | (data3 >> 4 & 1));
                CanbusFactory.sendParam(120, ((data2 >> 4) & 1) << 8 | (data3 >> 3 & 1));
                CanbusFactory.sendParam(121, ((data2 >> 3) & 1) << 8 | (data3 >> 2 & 1));
                CanbusFactory.sendParam(122, ((data2 >> 2) & 1) << 8 | (data3 >> 1 & 1));
                CanbusFactory.sendParam(123, ((data2 >> 1) & 1) << 8 | (data3 & 1));
                break;
            }
            case 86: {
                if (len < 4) break;
                byte data2 = frame[offset + 2];
                byte data3 = frame[offset + 3];
                CanbusFactory.sendParam(166, (data2 >> 7 & 1) << 8 | (data3 >> 7 & 1));
                CanbusFactory.sendParam(0xC9, (data2 >> 6 & 1) << 8 | (data3 >> 6 & 1));
                // 0xD1 and 0xD3 are two-bit fields at bits 4..3 and 1..0 of byte 3; bit 5 of byte
                // 3 is not sent.
                CanbusFactory.sendParam(0xD1, (data2 >> 5 & 1) << 8 | (data3 >> 3 & 3));
                CanbusFactory.sendParam(0xD2, (data2 >> 4 & 1) << 8 | (data3 >> 2 & 1));
                CanbusFactory.sendParam(0xD3, (data2 >> 3 & 1) << 8 | (data3 >> 0 & 3));
                break;
            }
            case 101: {
                if (len < 4) break;
                byte data2 = frame[offset + 2];
                byte data3 = frame[offset + 3];
                // The byte 3 field is written first here, but the layout matches the other
                // commands: bit 8 comes from byte 2 and the low bits from byte 3. Bits 5..4 and
                // 1..0 of byte 3 are two-bit fields.
                CanbusFactory.sendParam(124, (data3 >> 7 & 1) | ((data2 >> 7 & 1)) << 8);
                CanbusFactory.sendParam(125, (data3 >> 6 & 1) | ((data2 >> 6 & 1)) << 8);
                CanbusFactory.sendParam(126, (data3 >> 4 & 3) | ((data2 >> 5 & 1)) << 8);
                CanbusFactory.sendParam(127, (data3 >> 3 & 1) | ((data2 >> 4 & 1)) << 8);
                CanbusFactory.sendParam(128, (data3 & 3) | ((data2 >> 3 & 1)) << 8);
                CanbusFactory.sendParam(189, (data3 >> 2 & 1) | ((data2 >> 2 & 1)) << 8);
                break;
            }
            case 102: {
                if (len < 6) break;
                byte data2 = frame[offset + 2];
                byte data3 = frame[offset + 3];
                byte data4 = frame[offset + 4];
                byte data5 = frame[offset + 5];
                CanbusFactory.sendParam(129, (data4 >> 6 & 3) | ((data2 >> 7 & 1)) << 8);
                CanbusFactory.sendParam(130, (data4 >> 5 & 1) | ((data2 >> 6 & 1)) << 8);
                CanbusFactory.sendParam(131, (data4 >> 4 & 1) | ((data2 >> 5 & 1)) << 8);
                CanbusFactory.sendParam(132, (data4 >> 3 & 1) | ((data2 >> 4 & 1)) << 8);
                CanbusFactory.sendParam(133, (data4 >> 2 & 1) | ((data2 >> 3 & 1)) << 8);
                CanbusFactory.sendParam(134, (data4 >> 1 & 1) | ((data2 >> 2 & 1)) << 8);
                CanbusFactory.sendParam(135, (data4 & 1) | ((data2 >> 1 & 1)) << 8);
                CanbusFactory.sendParam(136, (data5 >> 7 & 1) | ((data2 & 1)) << 8);
                // Param 137 takes bits 5..4 of byte 5 and param 138 bit 6, so the params do not
                // follow bit order. Bits 1..0 of byte 5 are not sent.
                CanbusFactory.sendParam(137, (data5 >> 4 & 3) | ((data3 >> 7 & 1)) << 8);
                CanbusFactory.sendParam(138, (data5 >> 6 & 1) | ((data3 >> 6 & 1)) << 8);
                CanbusFactory.sendParam(139, (data5 >> 3 & 1) | ((data3 >> 5 & 1)) << 8);
                CanbusFactory.sendParam(167, (data5 >> 2 & 1) | ((data3 >> 4 & 1)) << 8);
                break;
            }
            case 103: {
                if (len < 4) break;
                byte data2 = frame[offset + 2];
                byte data3 = frame[offset + 3];
                CanbusFactory.sendParam(140, (data3 >> 7 & 1) | ((data2 >> 7 & 1)) << 8);
                // Param 190 pairs bit 4 of byte 2 with bit 2 of byte 3. Bit 5 and bits 3..0 of
                // byte 2, and bits 4..3 and 1..0 of byte 3, are not sent.
                CanbusFactory.sendParam(141, (data3 >> 5 & 3) | ((data2 >> 6 & 1)) << 8);
                CanbusFactory.sendParam(190, (data3 >> 2 & 1) | ((data2 >> 4 & 1)) << 8);
                break;
            }
            case 104: {
                if (len < 17) break;
                byte data2 = frame[offset + 2];
                byte data3 = frame[offset + 3];
                byte data4 = frame[offset + 4];
                byte data5 = frame[offset + 5];
                byte data6 = frame[offset + 6];
                byte data7 = frame[offset + 7];
                byte data8 = frame[offset + 8];
                byte data9 = frame[offset + 9];
                byte data10 = frame[offset + 10];
                byte data13 = frame[offset + 13];
                byte data14 = frame[offset + 14];
                byte data15 = frame[offset + 15];
                byte data16 = frame[offset + 16];
                CanbusFactory.sendParam(188, data2 & 0xFF);
                // Bytes 3..10 form four big-endian 16-bit values; e.g. 0x01, 0xF4 gives 500. Bytes
                // 11 and 12 are not read. Bytes 13..16 each give their low three bits as params
                // 176 to 0xBB (187), in order.
                CanbusFactory.sendParam(172, (data3 & 0xFF) << 8 | (data4 & 0xFF));
                CanbusFactory.sendParam(173, (data5 & 0xFF) << 8 | (data6 & 0xFF));
                CanbusFactory.sendParam(174, (data7 & 0xFF) << 8 | (data8 & 0xFF));
                CanbusFactory.sendParam(175, (data9 & 0xFF) << 8 | (data10 & 0xFF));
                CanbusFactory.sendParam(176, data13 & 1);
                CanbusFactory.sendParam(177, (data13 >> 1) & 1);
                CanbusFactory.sendParam(178, (data13 >> 2) & 1);
                CanbusFactory.sendParam(179, data14 & 1);
                CanbusFactory.sendParam(0xB4, (data14 >> 1) & 1);
                CanbusFactory.sendParam(0xB5, (data14 >> 2) & 1);
                CanbusFactory.sendParam(0xB6, data15 & 1);
                CanbusFactory.sendParam(0xB7, (data15 >> 1) & 1);
                CanbusFactory.sendParam(0xB8, (data15 >> 2) & 1);
                CanbusFactory.sendParam(0xB9, data16 & 1);
                CanbusFactory.sendParam(0xBA, (data16 >> 1) & 1);
                CanbusFactory.sendParam(0xBB, (data16 >> 2) & 1);
                break;
            }
        }
    }

    /**
     * Undoes each registration of onInit. refreshTask and initTask are removed whether or not
     * onInit queued them. It also removes repeatTask, which resetTask may have added, without
     * reloading retryCount.
     */
    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(initTask);
        CanbusFactory.removeFromQueueJ(TypeWC2_Data.mCarDisNormal);
        CanbusFactory.removeFromQueueJ(refreshTask);
        EventSound.NE_MUTE_SRC.removeNotify(TypeWC2_Data.mCarDisVolume);
        EventRadio.NE_RADIO_FREQ.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventMain.NE_ACC_ON.removeNotify(resetTask);
        CanbusKeys.removeTask(repeatTask);
    }

    @Override
    public ModuleObject get(int opcode, int[] values, float[] floats, String[] strings) {
        // No state is reported through this path; callers always get null.
        return null;
    }

    @Override
    public void register(IModuleCallback request, int dataLength, int param) {
        // dataLength indexes DataCanbus.DATA; values outside 0..0xED are ignored.
        if (dataLength >= 0 && dataLength < 0xEE) {
            // Only indexes 0..0xED are read, so DATA must hold at least 0xEE entries for every
            // accepted index to be valid.
            ModuleCallbackList.update(request, dataLength, DataCanbus.DATA[dataLength]);
        }
    }

    /**
     * In mode 3 the commands that test this drop their frames; commands without the test are
     * processed in every mode.
     */
    public final boolean isStateActive() {
        // The phone state is read afresh on every call, so the gate can change from one frame to
        // the next.
        return DataBt.sPhoneState == 3;
    }

    /**
     * Reads bytes up to the first zero or up to length. Each byte becomes one char by sign
     * extension, so bytes at or above 0x80 turn into U+FF80..U+FFFF. An empty title is not sent.
     */
    public final void parseTitle(byte[] data, int start, int length) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            if (data[start + i] != 0x00) {
                sb.append((char) data[start + i]);
            } else {
                break;
            }
        }
        String title = sb.toString();
        // A frame whose text starts with a zero byte is dropped here and leaves lastTitle as it
        // was.
        if (!title.equals("")) {
            // lastTitle is passed as the previous value and is replaced only when the call returns
            // true.
            if (CanbusFactory.sendStringParamTrue(0xA1, title, lastTitle)) {
                lastTitle = title;
            }
        }
    }

    /**
     * Decodes the same way as parseTitle, but an empty name is still passed on.
     */
    public final void parseDeviceName(byte[] data, int start, int length) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            if (data[start + i] != 0x00) {
                sb.append((char) data[start + i]);
            } else {
                break;
            }
        }
        String deviceNameTemp = sb.toString();
        // An empty name is sent too, and deviceName is null until the first accepted name.
        if (CanbusFactory.sendStringParamTrue(0x9F, deviceNameTemp, deviceName)) {
            deviceName = deviceNameTemp;
        }
    }

    /**
     * Decodes as parseTitle does, without the empty check, and keeps the accepted value in
     * versionName for param 0xC1.
     */
    public final void parseVersion(byte[] data, int start, int length) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            if (data[start + i] != 0x00) {
                sb.append((char) data[start + i]);
            } else {
                break;
            }
        }
        String versionNameTemp = sb.toString();
        if (CanbusFactory.sendStringParamTrue(0xC1, versionNameTemp, versionName)) {
            versionName = versionNameTemp;
        }
    }

    /**
     * Values other than 0..4 are only forwarded as param 148 and stored in sourceState.
     */
    public final void handleOnStarState(int onStar) {
        CanbusFactory.sendParam(148, onStar);
        sourceState = onStar;
        switch (onStar) {
            case 0:
                if (activeFlag == 1) {
                    // State 0 restores the mode saved on entry, but only if this handler made the
                    // switch and the saved mode was not already 12.
                    if (savedMode != 12) {
                        DataMain.sCmd.appId(savedMode);
                    }
                }
                // activeFlag and sourceState are cleared on every state 0, even when this handler
                // made no switch.
                activeFlag = 0;
                sourceState = 0;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                // Only the first state 1..4 with no call active switches sources; activeFlag
                // blocks repeats until state 0 arrives. If a call is active, the MCU gets 0xBA, 3
                // instead and no mode is saved.
                if (DataBt.sPhoneWork == 0 && activeFlag == 0) {
                    activeFlag = 1;
                    // savedMode is captured before any switch so that state 0 can return to it; if
                    // it was already 12, state 0 changes nothing.
                    savedMode = DataMain.sAppId;
                    if (DataMain.sBlackScreen != 0) {
                        HandlerMain.blackScreen(0);
                    }
                    // activeFlag was just set to 1, so volSrcCmd(-4) runs only when source 12 was
                    // already active and sMuteSrc is nonzero.
                    if (DataMain.sAppId == 12 && activeFlag != 0 && DataSound.sMuteSrc != 0) {
                        HandlerSound.volSrcCmd(-4);
                    }
                    if (DataMain.sAppId != 12) {
                        // When source 12 was already active, no appId call is made, but the
                        // activity or broadcast below still follows.
                        DataMain.sCmd.appId(12);
                    }
                    // If the package is already on top, an ordered broadcast is sent instead of
                    // starting the activity. Car type 0x70024 starts a different activity.
                    if (JumpPage.isAppTop(DataMain.sNaviPackage)) {
                        App.getInstance().sendOrderedBroadcast(new Intent("com.valdetra.onstar.showpip"), "com.valdetra.canbus");
                    } else {
                        Intent intent = new Intent();
                        ComponentName componentName = new ComponentName("com.valdetra.canbus", "com.valdetra.carinfo.klc.KlcOnStarAct");
                        if (DataCanbus.sCanbusId == 0x70024) {
                            componentName = new ComponentName("com.valdetra.canbus", "com.valdetra.carinfo.klc.KlcOnStarGl6Act");
                        }
                        intent.setComponent(componentName);
                        intent.putExtra("onstar", "on");
                        // The mask -2097153 equals ~0x00200000 and clears
                        // FLAG_ACTIVITY_RESET_TASK_IF_NEEDED. 0x10000000 is
                        // FLAG_ACTIVITY_NEW_TASK, which starting an activity from the application
                        // context requires.
                        intent.setFlags(intent.getFlags() & -2097153 | 0x10000000);
                        // A failed launch is ignored, and the source switch above stays in effect.
                        try {
                            App.getInstance().startActivity(intent);
                        } catch (Exception e) {
                        }

                    }
                } else if (DataBt.sPhoneWork != 0 && activeFlag == 0) {
                    ToolkitDev.writeMcu(0xE3, 2, 0xBA, 3, 0);
                }
                break;
        }
    }

    // Collects speech text chunks until a zero byte ends the message, then reads it aloud.
    public final void handleSpeechChunk(byte[] data, int start, int length) {
        // The first zero byte among the first length-2 bytes ends the message. The decoded text
        // then runs through that zero and the two bytes after it. A zero in the last two bytes
        // does not end the message, so the chunk is appended and the next frame continues it.
        for (int i = 0; i < length - 2; i++) {
            if (data[start + i] == 0x00 && data[start + i] == 0x00 && data[start + i] == 0x00) {
                // Example: length 10 with a zero at i = 4 sets length to 7, so bytes 0..6 of the
                // chunk are decoded and the rest are dropped.
                length = i + 3;
                isLongMessage = true;
                break;
            }
        }

        String speechFinal = new String(data, start, length, Charset.forName("UTF-8"));

        // Chunks are concatenated across frames until an end marker arrives. pendingText is null
        // between messages.
        if (pendingText == null) {
            pendingText = speechFinal;
        } else {
            pendingText += speechFinal;
        }
        // On the end marker, running speech is cancelled and the text is spoken after 1500 ms. The
        // delayed task reads lastSpokenText when it runs, so if another message ends within that
        // time, both tasks speak the newer text. Empty messages are neither spoken nor sent, but
        // the state is still reset and 0xBA, 6 still goes to the MCU.
        if (isLongMessage) {
            if (!pendingText.equals("")) {
                lastSpokenText = pendingText;
                cancelTts();
                HandlerRemove.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        forwardSpeech(CAR_0036_WC2_GM.this, getLastText(CAR_0036_WC2_GM.this));
                    }
                }, 1500);
                if (CanbusFactory.sendStringParamTrue(0xBF, pendingText, lastVoiceText)) {
                    lastVoiceText = pendingText;
                }
            }
            pendingText = null;
            isLongMessage = false;
            ToolkitDev.writeMcu(0xE3, 2, 0xBA, 6, 0);
        }
    }

    public static String getLastText(CAR_0036_WC2_GM data) {
        return data.lastSpokenText;
    }

    /**
     * Decodes the same way as parseTitle. Empty names are skipped, and the cached value is
     * lastPlayingInfo.
     */
    public final void parseCarName(byte[] data, int start, int length) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            if (data[start + i] != 0x00) {
                sb.append((char) data[start + i]);
            } else {
                break;
            }
        }
        String carname = sb.toString();
        if (!carname.equals("")) {
            if (CanbusFactory.sendStringParamTrue(0xA0, carname, lastPlayingInfo)) {
                lastPlayingInfo = carname;
            }
        }

    }

    /**
     * Static so that the anonymous delayed task can pass CAR_0036_WC2_GM.this explicitly; it only
     * calls startTts on that instance.
     */
    public static void forwardSpeech(CAR_0036_WC2_GM data, String text) {
        data.startTts(text);
    }

    public final void startTts(String text) {
        // Sends the text as the raw_text extra to an explicit package through startService.
        // Nothing here waits for the speech or checks the result.
        Intent intent = new Intent("com.valdetra.execute_tts");
        intent.putExtra("raw_text", text);
        intent.setPackage("com.valdetra.voice");
        App.getInstance().startService(intent);
    }

    public void cancelTts() {
        // Uses the same package and startService path as startTts, with a different action and no
        // extras.
        Intent intent = new Intent("com.valdetra.cancle_tts");
        intent.setPackage("com.valdetra.voice");
        App.getInstance().startService(intent);
    }

    public static int scaleLevel(int value) {
        // Maps 0..255 onto 0..10. Values of 226 and up give 10, 213..225 give 9, and 200..212 give
        // 8. Below that the result is value*10/255, so 100 gives 3 and 199 gives 7.
        return value < 0xE2 ? (value >= 0xD5 ? 9 : (value >= 0xc8 ? 8 : value * 10 / 255)) : 10;
    }

    /**
     * Maps the current source to the one-byte code placed at byte 2 of the status text.
     */
    public static byte getModeCode() {
        int mode = 0;
        // Sources not listed, such as 9 and 11, give code 9.
        switch (DataMain.sAppId) {
            case 1:
                switch (DataRadio.sBand) {
                    // Bands 0x10000 to 0x10002 give 1 to 3, and bands 0 and 1 give 4 and 5.
                    case 0x10000:
                        mode = 1;
                        break;
                    case 0x10001:
                        mode = 2;
                        break;
                    case 0x10002:
                        mode = 3;
                        break;
                    case 0:
                        mode = 4;
                        break;
                    case 1:
                        mode = 5;
                        break;
                }
                break;
            case 2:
            case 3:
                mode = 10;
                break;
            case 4:
                // Disc source types 1, 2 and 3 give 6, 14 and 13, so type 3, source 8 and source
                // 10 share code 13.
                switch (DataDvd.sDeviceType) {
                    case 1:
                        mode = 6;
                        break;
                    case 2:
                        mode = 14;
                        break;
                    case 3:
                        mode = 13;
                        break;
                }
                break;
            case 5:
                mode = 12;
                break;
            case 6:
                mode = 8;
                break;
            case 7:
                mode = 11;
                break;
            case 8:
                mode = 13;
                break;
            case 10:
                mode = 13;
                break;
            default:
                mode = 9;
                break;
        }
        // modeOverride 1 forces 16 whatever the source is. A radio band or disc source type that
        // is not listed leaves 0.
        return (byte) (DataMain.sHostBackcar == 1 ? 16 : mode);
    }

    // Sends the current source with its frequency, track or play time as text to the MCU.
    public static void sendStatusText() {
        // Unused positions stay 0x20, a space. Bytes 0 and 1 are fixed header values, byte 2 is
        // the source code and byte 3 is a flag.
        byte[] status = new byte[16];
        Arrays.fill(status, (byte) 0x20);
        status[0] = 14;
        status[1] = (byte) 0x91;
        status[2] = getModeCode();
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            status[3] = 2;
        } else {
            status[3] = 0;
        }
        // Only sources 1, 4, 6, 8 and 9 fill bytes 4 onward; for any other source those bytes stay
        // spaces. Sources 4, 8 and 9 also leave them as spaces when nothing is playing.
        switch (DataMain.sAppId) {
            case 1:
                if (DataRadio.sBand == 0x10000 || 0x10001 == DataRadio.sBand || 0x10002 == DataRadio.sBand) {
                    // The digits of frequency are written as ASCII, with the first digit blank
                    // below 10000. Example: 8750 gives " 87.50", followed by the three unit bytes.
                    status[4] = (byte) (DataRadio.sFreq / 10000 == 0 ? DataRadio.sFreq / 10000 + 0x20 : DataRadio.sFreq / 10000 + 0x30);
                    status[5] = (byte) (DataRadio.sFreq % 10000 / 1000 + 0x30);
                    status[6] = (byte) (DataRadio.sFreq % 1000 / 100 + 0x30);
                    status[7] = 0x2e;
                    status[8] = (byte) (DataRadio.sFreq % 100 / 10 + 0x30);
                    status[9] = (byte) (DataRadio.sFreq % 10 + 0x30);
                    status[10] = 0x4d;
                    status[11] = 0x68;
                    status[12] = 0x7a;
                } else {
                    // Other bands print five digits and blank each of the first two when it is
                    // zero. Example: 1000 gives " 1000" and 531 gives "  531".
                    status[4] = (byte) (DataRadio.sFreq / 10000 == 0 ? DataRadio.sFreq / 10000 + 0x20 : DataRadio.sFreq / 10000 + 0x30);
                    status[5] = (byte) (DataRadio.sFreq % 10000 / 1000 == 0 ? DataRadio.sFreq % 10000 / 1000 + 0x20 : DataRadio.sFreq % 10000 / 1000 + 0x30);
                    status[6] = (byte) (DataRadio.sFreq % 1000 / 100 + 0x30);
                    status[7] = (byte) (DataRadio.sFreq % 100 / 10 + 0x30);
                    status[8] = (byte) (DataRadio.sFreq % 10 + 0x30);
                    status[9] = 0x4B;
                    status[10] = 0x68;
                    status[11] = 0x7A;
                }
                break;
            case 4:
                if (DataDvd.sPlayState != 0) {
                    // The track is cut to four digits and zero-padded; e.g. 7 gives 0007 and 12345
                    // gives 2345.
                    int track = DataDvd.sPlayTrack % 10000;
                    status[4] = (byte) (track / 1000 + 0x30);
                    int tens = track % 100 / 10;
                    int middle = track % 1000 / 100;
                    status[5] = (byte) (middle + 0x30);
                    status[6] = (byte) (tens + 0x30);
                    status[7] = (byte) (track % 10 + 0x30);
                    int elapsed = DataDvd.sPlayTime;
                    // Minutes wrap at 60, and both fields are zero-padded. Example: elapsed 125
                    // gives " 02 05" in bytes 8..13.
                    int minutes = elapsed / 60 % 60;
                    status[8] = 0x20;
                    status[9] = (byte) (minutes / 10 + 0x30);
                    status[10] = (byte) (minutes % 10 + 0x30);
                    status[11] = 0x20;
                    int seconds = elapsed % 60;
                    status[12] = (byte) (seconds / 10 + 0x30);
                    status[13] = (byte) (seconds % 10 + 0x30);
                }
                break;
            case 6: {
                // Example: channel 12 and sFreq 5525000 give tempBack 55250, written as 12-552.50
                // in bytes 4..12 and followed by three unit bytes. A one-digit channel, or a
                // tempBack below 10000, leaves that leading byte a space.
                int channel = DataTv.sChannel;
                if (channel / 10 > 0) {
                    status[4] = (byte) (channel / 10 + 0x30);
                }
                status[5] = (byte) (channel % 10 + 0x30);
                status[6] = 0x2d;
                int tempBack = DataTv.sFreq / 100;
                if ((tempBack / 10000) > 0) {
                    status[7] = (byte) (tempBack / 10000 + 0x30);
                }
                status[8] = (byte) (tempBack % 10000 / 1000 + 0x30);
                status[9] = (byte) (tempBack % 1000 / 100 + 0x30);
                status[10] = 0x2e;
                status[11] = (byte) (tempBack % 100 / 10 + 0x30);
                status[12] = (byte) (tempBack % 10 / 1 + 0x30);
                status[13] = 0x4D;
                status[14] = 0x68;
                status[15] = 0x7A;
                break;
            }
            case 8:
            case 9:
                // Same layout as the disc case, but taken from sTrack and sPlayTime, and written
                // only when sTrackCnt is nonzero.
                if (DataMain.sTrackCnt != 0) {
                    int track = DataMain.sTrack % 10000;
                    status[4] = (byte) (track / 1000 + 0x30);
                    int tens = track % 100 / 10;
                    int middle = track % 1000 / 100;
                    status[5] = (byte) (middle + 0x30);
                    status[6] = (byte) (tens + 0x30);
                    status[7] = (byte) (track % 10 + 0x30);
                    int elapsed = DataMain.sPlayTime;
                    int minutes = elapsed / 60 % 60;
                    status[8] = 0x20;
                    status[9] = (byte) (minutes / 10 + 0x30);
                    status[10] = (byte) (minutes % 10 + 0x30);
                    status[11] = 0x20;
                    int seconds = elapsed % 60;
                    status[12] = (byte) (seconds / 10 + 0x30);
                    status[13] = (byte) (seconds % 10 + 0x30);
                }
                break;
        }
        // The MCU frame is 0xE3 followed by the 16 status bytes. Bytes at or above 0x80 are passed
        // sign-extended as negative ints.
        int[] mcudata = new int[17];
        mcudata[0] = 0xE3;
        for (int i = 0; i < 16; i++) {
            mcudata[i + 1] = status[i];
        }
        ToolkitDev.writeMcu(mcudata);
    }

    public final void sendPacket(int type, byte length, int... data) {
        // The packet is 0xE3, the length byte, the type byte, then exactly length bytes of data
        // padded with zeros. Example: length 32 with 3 values gives 35 entries, 29 of them zero.
        // Header and data are stored as signed bytes, so -29 is 0xE3 and type 187 becomes -69.
        int dataLength = 3 + (length & 0xff);
        // More values than the length byte allows throw IllegalArgumentException. sendValues does
        // not catch it, so opcode 12 with more than 32 values throws to its caller.
        if ((length & 0xFF) < data.length) {
            throw new IllegalArgumentException("params data length > size!");
        }

        int[] packet = new int[dataLength];
        packet[0] = -29;
        // length goes in as its signed byte value, so 32 stays 32 while 200 would become -56.
        packet[1] = length;
        packet[2] = (byte) type;

        int count = data.length;
        int i = 0;
        while (i < count) {
            // Each value keeps only its low byte, stored signed; e.g. 200 becomes -56 and 0x1FF
            // becomes -1.
            packet[3 + i] = (byte) (data[i] & 0xFF);
            i++;
        }

        for (i = 3 + count; i < dataLength; ++i) {
            packet[i] = (byte) 0x00;
        }

        ToolkitDev.writeMcu(packet);
    }

}
