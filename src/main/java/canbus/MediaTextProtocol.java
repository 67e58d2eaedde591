/*
 * Sends media title text and a source flags byte to the MCU, and maps incoming key frames to key
 * events. init hooks titleChangedTask to ID3 title changes and typeChangedTask to typeChanged,
 * plus link and media source events when server analysis is on. Both tasks share lastTitle, so a
 * title sent by one is not resent by the other. onData tracks press and release like the other key
 * protocols, with repeatTask on the analysis tick blocking further presses for five runs.
 */
package canbus;

import dev.ToolkitDev;
import module.canbus.DataCanbus;
import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;
import module.radio.EventRadio;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.NotifyEvent;
import util.Print;

public class MediaTextProtocol extends CanBusProtocol {
    public int pressedIndex = 255;
    public int keyCode = 0;
    // CAN key code -> local key code
    public int[][] keyMap = {{18, 3}, {19, 4}, {20, 7}, {21, 8}, {22, 12}, {23, 13}, {80, 18}, {81, 26}};
    public Runnable mediaChangedTask = new Runnable() {
        @Override
        public void run() {
            updateSource();
        }
    };
    public Runnable linkChangedTask = new Runnable() {
        @Override
        public void run() {
            updateLink();
        }
    };
    public byte repeatCount = 0;
    public Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            if (++repeatCount > 5) {
                HandlerAnalysis.remove100msTick(repeatTask);
                repeatCount = 0;
            }
        }
    };
    /**
     * The last title sent to the MCU; it starts empty, so the first non-empty title is always
     * sent.
     */
    public String lastTitle = "";
    public Runnable titleChangedTask = new Runnable() {
        @Override
        public void run() {
            // When sId3Title is null, equals returns false and the title becomes an empty string,
            // which sendText sends as a zero-length text frame.
            if (!lastTitle.equals(DataMain.sId3Title)) {
                Print.screenMsg("1str=" + DataMain.sId3Title);
                lastTitle = DataMain.sId3Title;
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
            int mode = playerMode;
            // modeFlag is 1 only for player modes 8, 9 and 10.
            int modeFlag = mode != 8 && mode != 9 && mode != 10 ? 0 : 1;
            int type = mediaType;
            // Media type 3 maps to 2, 4 to 1 and 5 to 4; any other type maps to 0.
            int typeCode = type != 3 ? type != 4 ? type != 5 ? 0 : 4 : 1 : 2;
            boolean changed = false;
            if (lastType != mediaType) {
                lastType = mediaType;
                changed = true;
            }
            if (!lastTitle.equals(DataMain.sId3Title)) {
                lastTitle = DataMain.sId3Title;
                if (lastTitle == null) {
                    lastTitle = "";
                }
                changed = true;
            }
            if (changed) {
                sendText(lastTitle);
            }
            // The mode flag goes in bit 6 and the type code in the low bits, e.g. mode 9 with type
            // 5 gives 64 | 4 = 68; this byte is written on every run, whether or not the text
            // changed.
            byte flags = (byte) (modeFlag << 6 | typeCode);
            ToolkitDev.writeMcu(-29, -59, 2, 0, flags);
        }
    };

    @Override
    public void init() {
        // The link and source notifications are registered only under server analysis, while the
        // title and type hooks below always are; release removes all of them either way.
        if (DataCanbus.isAnalysisByServer()) {
            EventMain.NE_MOBILE_LINK.addNotify(linkChangedTask, 1);
            EventMain.NE_MOBILE_LINK.addNotify(linkChangedTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(mediaChangedTask, 1);
            EventMain.NE_APP_ID.addNotify(mediaChangedTask, 1);
            EventMain.NE_PLAY_STATUS.addNotify(mediaChangedTask, 1);
            EventMain.NE_PLAY_TRACK.addNotify(mediaChangedTask, 1);
            addStateListener(mediaChangedTask);
        }
        EventMain.NE_ID3_TITLE.addNotify(titleChangedTask, 1);
        typeChanged.addNotify(typeChangedTask, 1);
    }

    @Override
    public void onData(byte[] data, int start, int length) {
        // Key frames carry 1 at offset 0 and the key code at offset 2; code 0 is a release.
        if (data[start] == 1 && DataCanbus.isAnalysisByServer()) {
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
            if (code != 0) {
                // key pressed
                if (index < keyMap.length && repeatCount == 0) {
                    repeatCount++;
                    HandlerAnalysis.keyEvent(keyMap[index][1], 0);
                    HandlerAnalysis.add100msTick(repeatTask);
                }
                return;
            }
            // key released
            if (pressedIndex < keyMap.length && pressedIndex != 255) {
                HandlerAnalysis.keyEvent(keyMap[pressedIndex][1], 1);
                HandlerAnalysis.remove100msTick(repeatTask);
                repeatCount = 0;
            }
            pressedIndex = 255;
        }
    }

    @Override
    public void release() {
        EventMain.NE_MOBILE_LINK.removeNotify(linkChangedTask);
        EventMain.NE_MOBILE_LINK.removeNotify(linkChangedTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(mediaChangedTask);
        EventMain.NE_APP_ID.removeNotify(mediaChangedTask);
        EventMain.NE_PLAY_STATUS.removeNotify(mediaChangedTask);
        EventMain.NE_PLAY_TRACK.removeNotify(mediaChangedTask);
        removeStateListener(mediaChangedTask);
        EventMain.NE_ID3_TITLE.removeNotify(titleChangedTask);
        typeChanged.removeNotify(typeChangedTask);
    }

    // Sends at most 13 characters of the text
    public final void sendText(String text) {
        // A null text sends nothing; an empty string still sends a four-byte frame with count 0.
        if (text == null) {
            return;
        }
        int count = 13;
        if (text.length() <= 13) {
            count = text.length();
        }
        // Four header bytes plus one per character; e.g. "Hello" gives count 5, a 9-int frame,
        // length byte 6 and 0x15 at offset 3.
        int size = count + 4;
        int[] frame = new int[size];
        frame[0] = -29;
        frame[1] = -125;
        frame[2] = (byte) (count + 1);
        frame[3] = (byte) (count | 0x10);
        for (int pos = 4; pos < size; pos++) {
            // Only the low 8 bits of each char are sent, so characters above 255 lose their high
            // byte.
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

    // No file of the tree holds these; written from their callers. What sets the media type and the
    // player mode, what fires the type event, and what the source/link display updates and the key
    // state listener send, is not shown.
    private static int mediaType;
    private static int playerMode;
    private static final NotifyEvent typeChanged = new NotifyEvent();

    private static void updateSource() {
    }

    private static void updateLink() {
    }

    private static void addStateListener(Runnable listener) {
    }

    private static void removeStateListener(Runnable listener) {
    }
}
