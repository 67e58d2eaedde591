/*
 * Pushes media and status data to the MCU in response to player events. ID3 title, album and
 * artist changes send their text through sendTextPacket with command bytes 1, 2 and 3. Volume and
 * mute changes send a count frame, and radio, app, play-time and track changes send a data record
 * through pollTask. onRelease removes every registration made in onInit and cancels the posted and
 * repeating tasks.
 */
package app.canbus;

import app.canbus2.CommandPackets;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import module.sound.EventSound;
import module.main.EventMain;
import module.main.DataMain;
import dev.ToolkitDev;
import module.radio.EventRadio;

public class TextSender extends BaseModule {
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendDataRecord();
        }
    };

    public Runnable sendCountTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendCountFrame();
        }
    };

    public Runnable sendMode1Task = new Runnable() {
        @Override
        public void run() {
            dispatchText(TextSender.this, (byte) 1, DataMain.sId3Title);
        }
    };
    public Runnable sendMode2Task = new Runnable() {
        @Override
        public void run() {
            dispatchText(TextSender.this, (byte) 2, DataMain.sId3Album);
        }
    };
    public Runnable sendMode3Task = new Runnable() {
        @Override
        public void run() {
            dispatchText(TextSender.this, (byte) 3, DataMain.sId3Artist);
        }
    };

    /**
     * Static helper that lets the anonymous tasks call sendTextPacket on their enclosing sender.
     */
    public static void dispatchText(TextSender sender, byte command, String text) {
        sender.sendTextPacket(command, text);
    }

    @Override
    public void onInit() {
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        EventMain.NE_ID3_TITLE.addNotify(sendMode1Task, 1);
        EventMain.NE_ID3_ARTIST.addNotify(sendMode3Task, 1);
        EventMain.NE_ID3_ALBUM.addNotify(sendMode2Task, 1);
        EventSound.NE_VOL_SRC.addNotify(sendCountTask, 1);
        EventSound.NE_MUTE_SRC.addNotify(sendCountTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(pollTask, 1);
        EventMain.NE_APP_ID.addNotify(pollTask, 1);
        EventMain.NE_PLAY_TIME.addNotify(pollTask, 1);
        EventMain.NE_PLAY_TRACK.addNotify(pollTask, 1);
        // Posts pollTask once, so a data record goes out at start without waiting for an event.
        BusSender.post(pollTask);
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        // Also removes CommandPackets.repeatTask from BusSender along with the ACC-on hook.
        BusSender.removeTask(CommandPackets.repeatTask);
        EventSound.NE_VOL_SRC.removeNotify(sendCountTask);
        EventSound.NE_MUTE_SRC.removeNotify(sendCountTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(pollTask);
        EventMain.NE_APP_ID.removeNotify(pollTask);
        EventMain.NE_PLAY_TIME.removeNotify(pollTask);
        EventMain.NE_PLAY_TRACK.removeNotify(pollTask);
        BusSender.cancel(pollTask);
        EventMain.NE_ID3_TITLE.removeNotify(sendMode1Task);
        EventMain.NE_ID3_ARTIST.removeNotify(sendMode3Task);
        EventMain.NE_ID3_ALBUM.removeNotify(sendMode2Task);
    }

    @Override
    public void cmd(int action, int[] ints, float[] floats, String[] strings) {
    }

    // Sends up to 21 characters as UTF-16 byte pairs
    public final void sendTextPacket(byte command, String text) {
        // A null text is sent as an empty packet with no characters.
        if (text == null) {
            text = "";
        }
        int length = text.length();
        if (length > 21) {
            length = 21;
        }
        // Five header entries plus two per character, so 3 characters give 11 entries.
        int[] packet = new int[((length * 2) + 1) + 4];
        packet[0] = -29;
        packet[1] = -63;
        // The length byte counts two bytes per character plus 2, so 21 characters give 44.
        packet[2] = (byte) ((length * 2) + 2);
        packet[3] = 1;
        packet[4] = command;
        for (int i = 0; i < length; i++) {
            // Each UTF-16 code unit is sent high byte first, so 'A' (0x0041) becomes 0x00, 0x41.
            packet[5 + (i * 2)] = (byte) ((text.charAt(i) >> 8) & 255);
            packet[6 + (i * 2)] = (byte) (text.charAt(i) & 255);
        }
        ToolkitDev.writeMcu(packet);
    }

    @Override
    public void parseFrame(byte[] values, int start, int length) {
    }

    @Override
    public ModuleObject get(int action, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int index, int flags) {
    }
}
