package canbus;

import dev.ToolkitDev;
import control.DisplayUpdater;
import control.KeyController;
import link.LinkEvents;
import media.MediaEvents;
import media.MediaInfo;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import state.SoundEvents;
import state.SoundState;
import tuner.TunerEvents;
import util.DebugLog;

/**
 * Forwards steering keys from frames whose first byte is 1, and sends the media title and type
 * back to the bus.
 */
public class MediaTextProtocol extends CanBusProtocol {
    public int pressedIndex;
    public int keyCode = 0;
    // CAN key code -> local key code
    public int[][] keyMap = {{18, 3}, {19, 4}, {20, 7}, {21, 8}, {22, 12}, {23, 13}, {80, 18}, {81, 26}};
    public Runnable mediaChangedTask = new Runnable() {
        @Override
        public void run() {
            DisplayUpdater.updateSource();
        }
    };
    public Runnable linkChangedTask = new Runnable() {
        @Override
        public void run() {
            DisplayUpdater.updateLink();
        }
    };
    public byte repeatCount = 0;
    /**
     * A press sets repeatCount to 1 and schedules this task. The fifth run raises it to 6, removes
     * the task and resets the count, so a held key is accepted again even if no release arrives.
     */
    public Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            if (++repeatCount > 5) {
                KeyController.removeTask(repeatTask);
                repeatCount = 0;
            }
        }
    };
    public String lastTitle = "";
    public Runnable titleChangedTask = new Runnable() {
        @Override
        public void run() {
            // lastTitle is kept non-null so equals can be called on it. A null title is stored and
            // sent as empty text.
            if (!lastTitle.equals(MediaInfo.title)) {
                DebugLog.print("1str=" + MediaInfo.title);
                lastTitle = MediaInfo.title;
                if (lastTitle == null) {
                    lastTitle = "";
                }
                sendText(lastTitle);
            }
        }
    };
    public int lastType = -1;
    public Runnable typeChangedTask = new Runnable() {
        @Override
        public void run() {
            int mode = SoundState.playerMode;
            // Only player modes 8, 9 and 10 set bit 6 of the flags byte.
            int modeFlag = mode != 8 && mode != 9 && mode != 10 ? 0 : 1;
            int type = MediaInfo.type;
            // Type 3 gives 2, type 4 gives 1, type 5 gives 4, and any other type gives 0.
            int typeCode = type != 3 ? type != 4 ? type != 5 ? 0 : 4 : 1 : 2;
            boolean changed = false;
            if (lastType != MediaInfo.type) {
                lastType = MediaInfo.type;
                changed = true;
            }
            if (!lastTitle.equals(MediaInfo.title)) {
                lastTitle = MediaInfo.title;
                if (lastTitle == null) {
                    lastTitle = "";
                }
                changed = true;
            }
            if (changed) {
                sendText(lastTitle);
            }
            // For example, mode 9 with type 3 gives 0x40 | 2 = 0x42. The flags go out on every
            // run, but the text only when the type or title changed.
            byte flags = (byte) (modeFlag << 6 | typeCode);
            ToolkitDev.writeMcu(-29, -59, 2, 0, flags);
        }
    };

    @Override
    public void init() {
        // Display observers are added only while the bus is active. Title and type observers are
        // always added.
        if (CanBus.isActive()) {
            LinkEvents.stateChanged.addObserver(linkChangedTask, 1);
            LinkEvents.infoChanged.addObserver(linkChangedTask, 1);
            TunerEvents.stateChanged.addObserver(mediaChangedTask, 1);
            SoundEvents.sourceChanged.addObserver(mediaChangedTask, 1);
            SoundEvents.playStateChanged.addObserver(mediaChangedTask, 1);
            SoundEvents.trackChanged.addObserver(mediaChangedTask, 1);
            KeyController.addStateListener(mediaChangedTask);
        }
        MediaEvents.titleChanged.addObserver(titleChangedTask, 1);
        MediaEvents.typeChanged.addObserver(typeChangedTask, 1);
    }

    @Override
    public void onData(byte[] data, int start, int length) {
        if (data[start] == 1 && CanBus.isActive()) {
            int code = keyCode = data[start + 2] & 0xff;
            int index;
            for (index = 0; index < keyMap.length; index++) {
                if (keyCode == keyMap[index][0]) {
                    if (keyCode != 0) {
                        pressedIndex = index;
                    }
                    break;
                }
            }
            // Code 0 is a release. An unmapped code leaves index at keyMap.length and sends
            // nothing. While repeatCount is nonzero, further press frames are ignored.
            if (code != 0) {
                // key pressed
                if (index < keyMap.length && repeatCount == 0) {
                    repeatCount++;
                    KeyController.sendKey(keyMap[index][1], 0);
                    KeyController.addTask(repeatTask);
                }
                return;
            }
            // key released
            if (pressedIndex < keyMap.length && pressedIndex != 255) {
                KeyController.sendKey(keyMap[pressedIndex][1], 1);
                KeyController.removeTask(repeatTask);
                repeatCount = 0;
            }
            pressedIndex = 255;
        }
    }

    @Override
    public void release() {
        LinkEvents.stateChanged.removeObserver(linkChangedTask);
        LinkEvents.infoChanged.removeObserver(linkChangedTask);
        TunerEvents.stateChanged.removeObserver(mediaChangedTask);
        SoundEvents.sourceChanged.removeObserver(mediaChangedTask);
        SoundEvents.playStateChanged.removeObserver(mediaChangedTask);
        SoundEvents.trackChanged.removeObserver(mediaChangedTask);
        KeyController.removeStateListener(mediaChangedTask);
        MediaEvents.titleChanged.removeObserver(titleChangedTask);
        MediaEvents.typeChanged.removeObserver(typeChangedTask);
    }

    // Sends at most 13 characters of the text
    public final void sendText(String text) {
        if (text == null) {
            return;
        }
        int count = 13;
        if (text.length() <= 13) {
            count = text.length();
        }
        int size = count + 4;
        int[] frame = new int[size];
        frame[0] = -29;
        frame[1] = -125;
        frame[2] = (byte) (count + 1);
        frame[3] = (byte) (count | 0x10);
        for (int pos = 4; pos < size; pos++) {
            frame[pos] = (byte) (text.charAt(pos - 4) & 0xff);
        }
        ToolkitDev.writeMcu(frame);
    }

    @Override
    public ModuleObject query(int id, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void command(int id, int[] ints, float[] floats, String[] strings) {}

    @Override
    public void onRequest(IModuleCallback callback, int id, int arg) {}
}
