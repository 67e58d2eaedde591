/*
 * Drives an audio DSP over a serial link. Pack parses incoming frames, which reach onHandle(int[])
 * as either a volume report (type 1) or an EQ report (type 2). Each frame is acknowledged, and any
 * field that differs from its cached value is passed to update. In handleCmd, a client request
 * rebuilds a full report from the last received payload with one field replaced and sends it back,
 * so nothing can be set before the matching report has been seen. The test runnable polls both
 * reports every ten seconds, starting one second after setSerial, and handleCmd moves the next
 * poll to 100 ms after a command.
 */
package plugins.devs;

import android.util.SparseIntArray;

import com.valdetra.ipc.IModuleCallback;

import java.util.Arrays;

import util.HandlerUI;
import util.ModuleCallbackList;
import util.Utils;

public class PluginLeiShenDspDev extends PluginDevice<PluginLeiShenDspDev.Pack> implements SerialPlugin.IPlugin {

    /**
     * Command codes shared by handleCmd, register and the update calls, so one code names a
     * setting in both directions.
     */
    public final int MODE_TYPE = 0xd2;
    public final int MAIN_VOL = 0xd3;
    public final int BASS_VOL = 0xd4;
    public final int MUTE = 0xd5;
    public final int BAL_FADE = 0xd6;
    public final int EQ_MODE = 0xd7;
    public final int EQ_GAIN = 0xd8;
    public final int EQ_QVAL = 0xd9;

    /**
     * Cached values from the last volume report. handleCmd compares requests against these and
     * builds no frame when the value already matches.
     */
    int mode;
    int mainVol;
    int bassVol;
    int mute;
    int eqMode;

    int bal, fade;

    /**
     * Per-band EQ gain and Q keyed by band index, filled only from EQ reports. An index absent
     * here is treated as unknown and cannot be set.
     */
    SparseIntArray gains = new SparseIntArray();
    SparseIntArray qvalues = new SparseIntArray();

    /**
     * The last volume and EQ payloads without their type byte, kept as templates for outgoing
     * frames. Both stay null until the first matching report.
     */
    int[] volumeCmds;
    int[] eqCmds;

    public PluginLeiShenDspDev(int receicerId, int cmdid) {
        super(receicerId, cmdid);
        pack = new Pack();
        pack.ready();
    }

    @Override
    public void onHandle(byte[] bytes) {
        onReceive(bytes);
    }

    SerialPlugin serialPlugin;

    @Override
    public void setSerial(SerialPlugin serialPlugin) {
        this.serialPlugin = serialPlugin;
        // Schedules the first poll one second after the link is set; test then reschedules itself.
        HandlerUI.getInstance().postDelayed(test, 1000);
    }

    @Override
    public void onHandle(int[] data) {
        // Every parsed frame is acknowledged with a single 0xff byte before it is handled,
        // whatever its type.
        ack();
        switch (data[0]) {
            case 1: {
                // Payload layout is mode, main volume, bass and mute first, with balance and fade
                // last; any bytes between are kept only in the template.
                volumeCmds = Arrays.copyOfRange(data, 1, data.length);
                int mode = data[0x1];
                if (mode != this.mode) {
                    this.mode = mode;
                    update(MODE_TYPE, mode);
                }
                int vol = data[0x2];
                if (vol != this.mainVol) {
                    this.mainVol = vol;
                    update(MAIN_VOL, vol);
                }
                int bass = data[0x3];
                if (bass != this.bassVol) {
                    this.bassVol = bass;
                    update(BASS_VOL, bass);
                }
                int mute = data[0x4];
                if (mute != this.mute) {
                    this.mute = mute;
                    update(MUTE, mute);
                }
                // Balance and fade are read from the end, so payloads of any length work; both are
                // reported together as one BAL_FADE change.
                int bal = data[data.length - 2];
                int fade = data[data.length - 1];
                if (bal != this.bal || fade != this.fade) {
                    this.bal = bal;
                    this.fade = fade;
                    update(BAL_FADE, bal, fade);
                }
                break;
            }
            case 2: {
                int len = data.length;
                eqCmds = Arrays.copyOfRange(data, 1, len);
                int mode = data[0x1];
                if (mode != this.eqMode) {
                    this.eqMode = mode;
                    update(EQ_MODE, mode);
                }
                // gain/q pairs follow the eq mode byte
                for (int i = 0, start = 0x2; i * 2 + start + 1 < len; i++) {
                    // Only complete pairs are read. With len 7, band 0 uses data[2] and data[3],
                    // band 1 uses data[4] and data[5], and the lone byte at data[6] is ignored.
                    updateGain(i, data[i * 2 + start]);
                    updateQ(i, data[i * 2 + start + 1]);
                }
                break;
            }
        }
    }

    void updateGain(int index, int gain) {
        // The default of -1 makes the first report of a band count as a change, so every band is
        // reported once unless its value is -1.
        int g = gains.get(index, -1);
        if (gain != g) {
            gains.put(index, gain);
            update(EQ_GAIN, index, gain);
        }
    }

    void updateQ(int index, int q) {
        int g = qvalues.get(index, -1);
        if (q != g) {
            qvalues.put(index, q);
            update(EQ_QVAL, index, q);
        }
    }

    int[] makeVolCmds(int type, int vol, int bass, int mute, int bal, int fade) {
        // Without a volume report there is no template, so null is returned and send drops it.
        if (volumeCmds == null) {
            return null;
        }
        int datalen = volumeCmds.length;
        // The output is type 1, payload length, then the template. Mode, volume, bass and mute
        // overwrite cmds[2..5], and balance and fade overwrite the last two bytes, matching where
        // onHandle read them.
        int[] cmds = Utils.array(datalen + 2);
        cmds[0] = 1;
        cmds[1] = datalen;
        System.arraycopy(volumeCmds, 0, cmds, 2, datalen);
        cmds[2] = type;
        cmds[3] = vol;
        cmds[4] = bass;
        cmds[5] = mute;
        cmds[datalen+2-2] = bal;
        cmds[datalen+2-1] = fade;
        return cmds;
    }

    int[] makeEqCmds(int mode, int index, int gain, int q) {
        // Reading the cache with the new value as default makes an unknown band look unchanged, so
        // only a known band whose gain or Q differs produces a frame. For example, if band 1 has
        // cached gain 5, a request for gain 7 gives 7 != 5 and builds a frame.
        if (gain != gains.get(index, gain) || q != qvalues.get(index, q)) {
            int datalen = eqCmds.length;
            int[] cmds = Utils.array(datalen + 2);
            cmds[0] = 2;
            cmds[1] = datalen;
            System.arraycopy(eqCmds, 0, cmds, 2, datalen);
            cmds[2] = mode;
            // Band i sits at cmds[3 + 2i] and cmds[4 + 2i], after type, length and the mode byte.
            // These are the same positions onHandle read as data[2 + 2i] and data[3 + 2i].
            cmds[index*2 + 3] = gain;
            cmds[index*2 + 3 + 1] = q;
            return cmds;
        }
        return null;
    }

    final Runnable requestVol = new Runnable() {
        @Override
        public void run() {
            // Sends the same type-3, one-byte frame that test sends to poll volume; requestEq
            // sends it with value 1 instead.
            send(3, 1, 0);
        }
    };

    final Runnable requestEq = new Runnable() {
        @Override
        public void run() {
            send(3, 1, 1);
        }
    };

    @Override
    public boolean handleCmd(int cmdCode, int[] ints, float[] floats, String[] strings) {
        // Every known code returns true, even when nothing is sent because the value matches or no
        // template exists; only unknown codes return false.
        boolean result = true;
        switch (cmdCode) {
            case MODE_TYPE: {
                if (Utils.checkIndex(ints, 0)) {
                    if (ints[0] != mode) {
                        send(makeVolCmds(ints[0], mainVol, bassVol, mute, bal, fade));
                    }
                }
                break;
            }
            case MAIN_VOL: {
                if (Utils.checkIndex(ints, 0)) {
                    if (ints[0] != mainVol) {
                        send(makeVolCmds(mode, ints[0], bassVol, mute, bal, fade));
                    }
                }
                break;
            }
            case BASS_VOL: {
                if (Utils.checkIndex(ints, 0)) {
                    if (ints[0] != bassVol) {
                        send(makeVolCmds(mode, mainVol, ints[0], mute, bal, fade));
                    }
                }
                break;
            }
            case MUTE: {
                if (Utils.checkIndex(ints, 0)) {
                    if (ints[0] != mute) {
                        send(makeVolCmds(mode, mainVol, bassVol, ints[0], bal, fade));
                    }
                }
                break;
            }
            case BAL_FADE: {
                if (Utils.checkIndex(ints, 1)) {
                    if (ints[0] != bal || ints[1] != fade) {
                        int[] cmds = makeVolCmds(mode, mainVol, bassVol, mute, ints[0], ints[1]);
                        send(cmds);
                    }
                }
                break;
            }
            case EQ_MODE: {
                if (Utils.checkIndex(ints, 0)) {
                    if (ints[0] != eqMode) {
                        // EQ mode uses the same type-3, one-byte frame as polling, with the mode
                        // offset by two so that modes 0 and up do not produce the poll values 0
                        // and 1.
                        send(3, 1, ints[0]+2);
                    }
                }
                break;
            }
            case EQ_GAIN: {
                if (Utils.checkIndex(ints, 1)) {
                    // The Q of an unknown band reads as 0 here, but makeEqCmds still returns null
                    // because the gain lookup defaults to the requested value.
                    int[] cmds = makeEqCmds(eqMode, ints[0], ints[1], qvalues.get(ints[0]));
                    if (cmds != null) {
                        send(cmds);
                    }
                }
                break;
            }
            case EQ_QVAL: {
                if (Utils.checkIndex(ints, 1)) {
                    int[] cmds = makeEqCmds(eqMode, ints[0], gains.get(ints[0]), ints[1]);
                    if (cmds != null) {
                        send(cmds);
                    }
                }
                break;
            }
            default:
                result = false;
                break;
        }
        // After any handled command, the next poll is moved to 100 ms so the state the device
        // applied comes back as a report.
        if (result) {
            HandlerUI.getInstance().removeCallbacks(test);
            HandlerUI.getInstance().postDelayed(test, 100);
        }
        return result;
    }

    @Override
    public boolean register(IModuleCallback callback, int cmdid, int now) {
        // A cmdid not listed here, or a value of now other than 1, yields false.
        boolean result = false;
        // Current values are replayed only when now is 1. EQ_GAIN and EQ_QVAL send one callback per
        // known band, and none before the first EQ report.
        if (now == 1) {
            result = true;
            switch (cmdid) {
                case MODE_TYPE: {
                    ModuleCallbackList.update(callback, cmdid, new int[]{mode});
                    break;
                }
                case MAIN_VOL: {
                    ModuleCallbackList.update(callback, cmdid, new int[]{mainVol});
                    break;
                }
                case BASS_VOL: {
                    ModuleCallbackList.update(callback, cmdid, new int[]{bassVol});
                    break;
                }
                case MUTE: {
                    ModuleCallbackList.update(callback, cmdid, new int[]{mute});
                    break;
                }
                case BAL_FADE: {
                    ModuleCallbackList.update(callback, cmdid, new int[]{bal, fade});
                    break;
                }
                case EQ_MODE: {
                    ModuleCallbackList.update(callback, cmdid, new int[]{eqMode});
                    break;
                }
                case EQ_GAIN: {
                    if (gains.size() > 0) {
                        for (int a = 0;a < gains.size(); a++) {
                            ModuleCallbackList.update(callback, cmdid, new int[]{gains.keyAt(a), gains.valueAt(a)});
                        }
                    }
                    break;
                }
                case EQ_QVAL: {
                    if (qvalues.size() > 0) {
                        for (int a = 0;a < qvalues.size(); a++) {
                            ModuleCallbackList.update(callback, cmdid, new int[]{qvalues.keyAt(a), qvalues.valueAt(a)});
                        }
                    }
                    break;
                }
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

    Runnable test = new Runnable() {
        @Override
        public void run() {
            // Without a serial link nothing is sent, but the schedule keeps running.
            if (serialPlugin != null) {
                send(3, 1, 0);
                send(3, 1, 1);
            }
            // Removing first keeps only one pending copy, even if setSerial or handleCmd also
            // posted test.
            HandlerUI.getInstance().removeCallbacks(this);
            HandlerUI.getInstance().postDelayed(this, 10000);
        }
    };

    void ack() {
        if (serialPlugin != null) {
            serialPlugin.write(0xff);
        }
    }

    void send(int... cmds) {
        // Null arrives from makeVolCmds when no template exists and is dropped.
        if (cmds == null) {
            return;
        }
        int[] data = new int[cmds.length + 2];
        // The frame is 0x2e, the type, length and payload bytes, then the one's complement of
        // their byte sum. For example, send(3, 1, 0) sums to 4 and writes 2e 03 01 00 fb.
        data[0] = 46;
        int checksum = 0;
        for (int i = 0; i < cmds.length; i++) {
            data[i + 1] = cmds[i];
            checksum += cmds[i]&0xff;
        }
        data[cmds.length + 1] = (~checksum)&0xff;
        if (serialPlugin != null) {
            serialPlugin.write(data);
        }
    }

    @Override
    public void sendCommand(int... cmds) {
        // Frames start with 0xf0 and copy cmds[0] without adding it to the checksum, which covers
        // cmds[1] onward as 0xff minus their sum. For example, sendCommand(5, 1, 2) writes f0 05
        // 01 02 fc. At least one element is required.
        int[] data = new int[cmds.length + 2];
        data[0] = 0xf0;
        data[1] = cmds[0];
        int checksum = 0;
        for (int i = 1; i < cmds.length; i++) {
            data[i + 1] = cmds[i];
            checksum += cmds[i]&0xff;
        }
        data[cmds.length + 1] = (0xff-checksum)&0xff;
        if (serialPlugin != null) {
            serialPlugin.write(data);
        }
    }

    /**
     * Incoming frames use the layout send writes: a 0x2e header, type, length, payload, then a
     * one's-complement checksum.
     */
    public static class Pack extends DataPack {

        final int[] headerData = {0x2e};

        @Override
        public int[] header() {
            return headerData;
        }

        @Override
        public boolean dataCount(int i) {
            // The length is taken from the first count byte only; later calls leave it unchanged
            // and report it as known.
            if (len == null) {
                len = i & 0xff;
            }
            return len != null;
        }

        @Override
        public boolean typeBefore() {
            return true;
        }

        @Override
        public boolean checksum(int i) {
            // Type and length are included in the sum, so frame 2e 01 02 0a 14 must end in
            // ~(1+2+10+20)&0xff, which is 0xde.
            int checksum = (type&0xff)+(len&0xff);
            for (int j = 0; j < len; j++) {
                checksum += data[j]&0xff;
            }
            return (i&0xff) == ((~checksum)&0xff);
        }
    }

}
