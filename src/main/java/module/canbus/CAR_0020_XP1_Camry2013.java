/*
 * Connects one car's CAN traffic with the head unit's media, phone, compass and volume state.
 * parseFrame switches on each frame's first byte and checks a per-type minimum length. It turns
 * bit fields into CanbusData items, radar levels and key events, and into cached trip and segment
 * arrays that register replays to new listeners. Outgoing frames come from Runnables that onInit
 * attaches to radio, ID3, phone, GPS, ACC and volume events, and from sendValues and
 * onSwitchCommand. All of them leave through ToolkitDev.writeMcu as 227, a command, a payload
 * length and the payload. Frame 50 sets canSwitchA and canSwitchB for sendValues 1005, and
 * onRelease detaches the Runnables.
 */
package module.canbus;
import module.radio.EventRadio;
import module.bt.EventBt;
import module.radio.DataRadio;
import module.dvd.DataDvd;
import module.bt.DataBt;
import app.canbus.BaseModule;
import app.canbus.CanbusData;
import app.canbus.ModuleConfig;

import android.os.SystemProperties;

import app.bluetooth.BtState;
import app.ObjApp;
import module.sound.EventSound;
import module.sound.DataSound;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import util.Print;
import util.ToolkitMath;
import util.ModuleCallbackList;
import util.EventUtil;
import util.log.LogType;

/**
 * Head-unit module for this panel. It turns incoming CAN frames into CanbusData values, radar and
 * key events, and pushes media, phone, compass and volume state back out through
 * ToolkitDev.writeMcu.
 */
public class CAR_0020_XP1_Camry2013 extends BaseModule {
    /**
     * canSwitchA and canSwitchB are static and are written only by frame 50 in onCanData.
     * handleCommand code 1005 reads them to choose which sub-commands to send.
     */
    public static int canSwitchA;
    /**
     * Like canSwitchA, this is static, so one value is shared by every instance of the class. The
     * last frame 50 handled by any instance decides what sendValues case 1005 sends for all of
     * them.
     */
    public static int canSwitchB;
    /**
     * Volume curve with 37 entries, indexed 0..36. volumeTask clamps DataSound.sVolSrc to that range
     * before the lookup, so volume 10 sends 22 and any volume of 36 or more sends 63.
     */
    public static final int[] speedTable = {0, 3, 6, 9, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46,
            48, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63};
    /**
     * Row of keyTable matched by the last non-zero steering code, or 255 when no release is
     * pending. The default release branch of frame 32 sends the release for this row and then sets
     * the field back to 255, so a second release in a row sends nothing.
     */
    public int keyIndex = 255;
    /**
     * Plays the same part as keyIndex, but for keyTableAlt, which only car type 40
     * (DataCanbus.sCanbusId_H) uses. It is kept apart from keyIndex, so each table tracks its own
     * pending release.
     */
    public int keyIndexAlt = 255;
    /**
     * Row of panelKeyTable matched last by frame 47. It starts at 0 and changes only when a listed
     * key matches. It is never reset, so its value carries over from one frame to the next.
     */
    public int panelKeyIndex;
    /**
     * Last {index, value} array published for each of the five frame-35 trip slots. The slots stay
     * null until the first frame 35 arrives, and register code 106 replays all five as they stand,
     * nulls included.
     */
    public int[][] tripValues = new int[5][];
    /**
     * The same kind of cache for the fifteen frame-39 segments, replayed by register code 135.
     * Every slot is null until the first frame 39 arrives.
     */
    public int[][] segmentValues = new int[15][];
    /**
     * Unsigned steering code from the last frame 32 handled on the keyTable path. It is written
     * before the table search, and the switch that follows reads it.
     */
    public int keyCode = 0;
    /**
     * Each pair is an incoming steering key code and the key sent through CanbusKeys. Key code 0
     * is never in the table. An unmatched code leaves the search index equal to the table length,
     * and the default press branch checks for that.
     */
    public int[][] keyTable = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {8, 13}, {9, 18}, {10, 26}, {19, 4}, {20, 3}, {21, 6},
            {22, 16}, {80, 2}, {81, 1}, {82, 24}, {83, 12}, {84, 37}, {85, 18}, {86, 5}, {87, 8}, {88, 7}, {89, 30},
            {90, 31}, {129, 7}, {130, 8}, {131, 4}, {132, 3}, {133, 35}, {134, 34}, {135, 25}, {136, 2}, {11, 2}};
    /**
     * keyCodeAlt plays the same part as keyCode on the car type 40 path, which searches
     * keyTableAlt.
     */
    public int keyCodeAlt = 0;
    /**
     * Used instead of keyTable only when carType is 40. It matches keyTable except for codes 8,
     * 133 and 134.
     */
    public int[][] keyTableAlt = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {8, 12}, {9, 18}, {10, 26}, {19, 4}, {20, 3}, {21, 6},
            {22, 16}, {80, 2}, {81, 1}, {82, 24}, {83, 12}, {84, 37}, {85, 18}, {86, 5}, {87, 8}, {88, 7}, {89, 30},
            {90, 31}, {129, 7}, {130, 8}, {131, 4}, {132, 3}, {133, 4}, {134, 3}, {135, 25}, {136, 2}, {11, 2}};
    /**
     * Unsigned panel key from the last frame 47. Key 0 is not listed in panelKeyTable, and the
     * default branch of frame 47 sends nothing for it.
     */
    public int panelKey = 0;
    /**
     * Pairs of incoming panel key and CanbusKeys key. Codes 33 to 37 are absent on purpose: frame
     * 47 treats them as dial shortcuts for phoneEntries[0..4].
     */
    public int[][] panelKeyTable = {{1, 75}, {2, 74}, {3, 22}, {4, 53}, {5, 54}, {6, 54}, {7, 76}, {8, 52}, {9, -1}, {17, 18},
            {18, 26}, {19, 4}, {20, 3}, {21, 26}, {22, 18}};
    public int reservedState = 0;
    /**
     * Last state byte seen for a hold-capable key. It is shared by every such key, so a new code
     * inherits the previous key's state until it changes.
     */
    public int keyState = 0;
    /**
     * Counts repeated state-2 reports while a key stays held. Five repeats fire the long-press
     * key, and a release before five fires the short-press key.
     */
    public int holdCount = 0;
    public int reservedCount = 0;
    /**
     * Registered on EventRadio.NE_RADIO_RDS only for car type 40. It sends DataRadio.sRdsText as
     * text type 6. sendTextPacket sends a null text as an empty field and sends at most the first
     * 32 characters.
     */
    public Runnable radioNameTask = new Runnable() {
        @Override
        public void run() {
            CAR_0020_XP1_Camry2013.sendTextByType(CAR_0020_XP1_Camry2013.this, (byte) 6, DataRadio.sRdsText);
        }
    };
    /**
     * Rebuilds the five dialable numbers from DataBt.sPhoneRecord and sends each record as title
     * row 1 to 5 through sendTitleFrame. A row is sent for every slot, so all five panel rows are
     * rewritten on each run.
     */
    public Runnable phoneListTask = new Runnable() {
        @Override
        public void run() {
            // All five slots are cleared first. A record that has since become null therefore no
            // longer leaves its old number dialable through panel keys 33 to 37.
            for (int i = 0; i < 5; i++) {
                CAR_0020_XP1_Camry2013.this.phoneEntries[i] = null;
            }
            // entryType is declared outside the loop. A null record is therefore sent with the
            // type of the last non-null record before it, or with 0 when there was none.
            int entryType = 0;
            for (int index = 0; index < 5; index++) {
                // DataBt.sPhoneRecord is read again on every pass and must hold at least five
                // elements, or the index throws ArrayIndexOutOfBoundsException.
                String[] entries = DataBt.sPhoneRecord;
                if (entries[index] != null) {
                    // Each non-null entry must contain "*-*" after its first four characters.
                    // Otherwise indexOf returns -1 and substring throws. The number is the text
                    // between index 4 and that marker.
                    CAR_0020_XP1_Camry2013.this.phoneEntries[index] = entries[index].substring(4).substring(0, DataBt.sPhoneRecord[index].substring(4).indexOf("*-*"));
                    // The leading character is a decimal digit giving the entry type, for example
                    // '2' gives 2.
                    entryType = (DataBt.sPhoneRecord[index].charAt(0) - '0') & 255;
                }
                // All five rows are sent even when an entry is null, so the panel row is refreshed
                // either way. The raw keyCodes string is passed, and sendTitleFrame drops its
                // first four characters itself.
                CAR_0020_XP1_Camry2013.sendTitleHelper(CAR_0020_XP1_Camry2013.this, index + 1, entryType, DataBt.sPhoneRecord[index]);
            }
        }
    };
    /**
     * Numbers cut from DataBt.sPhoneRecord by phoneListTask, one for each of panel keys 33 to 37.
     * Only phoneListTask writes them, and frame 47 skips a null slot, so its key does nothing.
     */
    public String[] phoneEntries = new String[5];
    /**
     * compassTask copies DataMain.sGpsAngle into this field once per run, so all eight sector
     * tests compare the same reading.
     */
    public float angle = 0.0f;
    public int prevDirection = 255;
    /**
     * Sector code from 0 to 56 in steps of 8, chosen by compassTask and sent as the first payload
     * byte of command 201.
     */
    public int direction = 0;
    /**
     * Registered on EventUtil.NE_GPS_ANGLE in onInit for every car type, and removed again in
     * onRelease.
     */
    public Runnable compassTask = new Runnable() {
        @Override
        public void run() {
            // The angle is in degrees, 0 to 360. Each 45-degree sector maps to a step of 8, so 90
            // gives 16 and 300 gives 56. Angles outside 0..360 fall back to 0.
            angle = DataMain.sGpsAngle;
            // Map the compass angle to one of eight sectors
            if (angle <= 22.5 && angle >= 0.0F || angle >= 337.5 && angle <= 360.0F) {
                direction = 0;
            } else if (angle > 22.5 && angle < 67.5) {
                direction = 8;
            } else if (angle >= 67.5 && angle <= 112.5) {
                direction = 16;
            } else if (angle > 112.5 && angle < 157.5) {
                direction = 24;
            } else if (angle >= 157.5 && angle <= 202.5) {
                direction = 32;
            } else if (angle > 202.5 && angle < 247.5) {
                direction = 40;
            } else if (angle >= 247.5 && angle <= 292.5) {
                direction = 48;
            } else if (angle > 292.5 && angle < 337.5) {
                direction = 56;
            } else {
                direction = 0;
            }
            // Only a change of sector is sent, so repeated readings inside one sector cause no
            // traffic. prevDirection starts at 255, which no sector produces, so the first reading
            // is always sent.
            if (direction != prevDirection) {
                // The payload length is 2: the sector code, then a fixed 0.
                ToolkitDev.writeMcu(227, 201, 2, direction, 0);
                prevDirection = direction;
            }
        }
    };
    /**
     * titleTask, artistTask and albumTask each send one ID3 string as text types 3, 5 and 4.
     * sendTextPacket sends a null string as an empty field and sends at most the first 32
     * characters.
     */
    public Runnable titleTask = new Runnable() {
        @Override
        public void run() {
            CAR_0020_XP1_Camry2013.sendTextByType(CAR_0020_XP1_Camry2013.this, (byte) 3, DataMain.sId3Title);
        }
    };
    public Runnable artistTask = new Runnable() {
        @Override
        public void run() {
            CAR_0020_XP1_Camry2013.sendTextByType(CAR_0020_XP1_Camry2013.this, (byte) 5, DataMain.sId3Artist);
        }
    };
    public Runnable albumTask = new Runnable() {
        @Override
        public void run() {
            CAR_0020_XP1_Camry2013.sendTextByType(CAR_0020_XP1_Camry2013.this, (byte) 4, DataMain.sId3Album);
        }
    };
    public String lastNumber = "";
    /**
     * -1 is never a phone state, so the first phoneTask run always treats the current
     * DataBt.sPhoneState as a change and reports it when it is 3, 4 or 5.
     */
    public int lastPhoneState = -1;
    public Runnable phoneTask = new Runnable() {
        @Override
        public void run() {
            // phoneNum records that a new non-empty number was seen. The text is sent only after
            // the state frames below, so on a run where both change, the state frame goes out
            // before the number.
            boolean phoneNum = false;
            // The number is sent only when it differs from the last one seen and is not empty. A
            // null number is stored as "" so later equals() calls cannot fail.
            if (!CAR_0020_XP1_Camry2013.this.lastNumber.equals(DataBt.sPhoneNumber)) {
                CAR_0020_XP1_Camry2013.this.lastNumber = DataBt.sPhoneNumber;
                if (CAR_0020_XP1_Camry2013.this.lastNumber == null) {
                    CAR_0020_XP1_Camry2013.this.lastNumber = "";
                } else if (!CAR_0020_XP1_Camry2013.this.lastNumber.isEmpty()) {
                    phoneNum = true;
                }
            }
            // Only state transitions are reported here. Moving to state 2 sends the end code 4
            // only when leaving 3, 4 or 5. States 3, 4 and 5 map to 3, 1 and 2, the same mapping
            // used by phoneStateTask and sendStatusFrame.
            if (DataBt.sPhoneState != CAR_0020_XP1_Camry2013.this.lastPhoneState) {
                if (DataBt.sPhoneState == 2) {
                    if (CAR_0020_XP1_Camry2013.this.lastPhoneState == 4 || CAR_0020_XP1_Camry2013.this.lastPhoneState == 5 || CAR_0020_XP1_Camry2013.this.lastPhoneState == 3) {
                        ToolkitDev.writeMcu(227, 192, 8, 5, 64, 4, 0, 0, 0, 0, 0);
                    }
                } else if (DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5 || DataBt.sPhoneState == 3) {
                    switch (DataBt.sPhoneState) {
                        case 3:
                            ToolkitDev.writeMcu(227, 192, 8, 5, 64, 3, 0, 0, 0, 0, 0);
                            break;

                        case 4:
                            ToolkitDev.writeMcu(227, 192, 8, 5, 64, 1, 0, 0, 0, 0, 0);
                            break;

                        case 5:
                            ToolkitDev.writeMcu(227, 192, 8, 5, 64, 2, 0, 0, 0, 0, 0);
                            break;
                    }
                }
                // lastPhoneState is updated even when no frame was sent, for example on a change
                // from 0 to 1. The next run therefore always compares against the latest state.
                CAR_0020_XP1_Camry2013.this.lastPhoneState = DataBt.sPhoneState;
            }
            // A new non-empty number is sent as text type 1. An unchanged non-empty number sends
            // nothing, and an empty number is sent again as an empty field on every run.
            if (phoneNum) {
                CAR_0020_XP1_Camry2013.sendTextByType(CAR_0020_XP1_Camry2013.this, (byte) 1, CAR_0020_XP1_Camry2013.this.lastNumber);
            } else if (CAR_0020_XP1_Camry2013.this.lastNumber == null || CAR_0020_XP1_Camry2013.this.lastNumber.isEmpty()) {
                CAR_0020_XP1_Camry2013.sendTextByType(CAR_0020_XP1_Camry2013.this, (byte) 1, "");
            }
        }
    };
    /**
     * Registered on EventBt.NE_PHONE_STATE only for car type 40, next to phoneTask, which every
     * car type gets. On car type 40 a change of phone state is therefore reported by both tasks.
     */
    public Runnable phoneStateTask = new Runnable() {
        @Override
        public void run() {
            // Unlike phoneTask, this sends the current state every time it runs. Any state other
            // than 3, 4 or 5 is reported as 4.
            switch (DataBt.sPhoneState) {
                case 3:
                    ToolkitDev.writeMcu(227, 192, 8, 5, 64, 3, 0, 0, 0, 0, 0);
                    break;

                case 4:
                    ToolkitDev.writeMcu(227, 192, 8, 5, 64, 1, 0, 0, 0, 0, 0);
                    break;

                case 5:
                    ToolkitDev.writeMcu(227, 192, 8, 5, 64, 2, 0, 0, 0, 0, 0);
                    break;

                default:
                    ToolkitDev.writeMcu(227, 192, 8, 5, 64, 4, 0, 0, 0, 0, 0);
                    break;
            }
            // Only an empty or null name is sent from here. A non-empty name is sent by
            // sendStatusFrame, which writes it as type 2 for car type 40 while the phone source is
            // active.
            if (DataBt.sPhoneNumberName == null || DataBt.sPhoneNumberName.isEmpty()) {
                CAR_0020_XP1_Camry2013.sendTextByType(CAR_0020_XP1_Camry2013.this, (byte) 2, "");
            }
        }
    };
    /**
     * Sends the volume through command 132 with sub-byte 7, after translating it with speedTable.
     * Frame 50 uses the same command 132 with sub-byte 8.
     */
    public Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            // The clamp keeps the index inside speedTable's 37 entries whatever DataSound.sVolSrc
            // holds.
            ToolkitDev.writeMcu(227, 132, 2, 7, CAR_0020_XP1_Camry2013.getSpeedTable()[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)]);
        }
    };
    /**
     * Counter shared by countdownTask and countdownStartTask. It only ever holds values from 0 to
     * 5, so a byte is enough.
     */
    public byte countdown = 5;
    /**
     * Registered on EventMain.NE_ACC_ON. Each ACC event posts countdownTask to CanbusKeys and sets
     * the counter back to 5.
     */
    public Runnable countdownStartTask = new Runnable() {
        @Override
        public void run() {
            // This restarts the burst: countdownTask gets five counts again even if a burst is
            // already running.
            CanbusKeys.post(CAR_0020_XP1_Camry2013.getCountdownTask(CAR_0020_XP1_Camry2013.this));
            CAR_0020_XP1_Camry2013.this.countdown = 5;
        }
    };
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Decrementing from 5 gives four runs that send backlight and car-type bytes (counts 4
            // down to 1). When the count reaches 0 the task removes itself from CanbusKeys and
            // resets to 5.
            if (--CAR_0020_XP1_Camry2013.this.countdown > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                // Car types 41 to 49 send a car-type byte after the backlight: 0 for 41 and 42,
                // then 1 to 7 for 43 to 49. Any other type sends only the backlight.
                switch (DataCanbus.sCanbusId_H) {
                    case 41:
                        ToolkitDev.writeMcu(227, 202, 1, 0);
                        return;

                    case 42:
                        ToolkitDev.writeMcu(227, 202, 1, 0);
                        return;

                    case 43:
                        ToolkitDev.writeMcu(227, 202, 1, 1);
                        return;

                    case 44:
                        ToolkitDev.writeMcu(227, 202, 1, 2);
                        return;

                    case 45:
                        ToolkitDev.writeMcu(227, 202, 1, 3);
                        return;

                    case 46:
                        ToolkitDev.writeMcu(227, 202, 1, 4);
                        return;

                    case 47:
                        ToolkitDev.writeMcu(227, 202, 1, 5);
                        return;

                    case 48:
                        ToolkitDev.writeMcu(227, 202, 1, 6);
                        return;

                    case 49:
                        ToolkitDev.writeMcu(227, 202, 1, 7);
                        return;

                    default:
                        return;
                }
            } else {
                // getCountdownTask returns this same Runnable object, so the remove matches the
                // object that countdownStartTask posted.
                CanbusKeys.remove(CAR_0020_XP1_Camry2013.getCountdownTask(CAR_0020_XP1_Camry2013.this));
                CAR_0020_XP1_Camry2013.this.countdown = 5;
            }
        }
    };
    /**
     * Registered on EventSound.NE_VOL_SRC only for car type 40. Each event sends DataSound.sVolDst
     * again through sendLoadStatus.
     */
    public Runnable loadStatusTask = new Runnable() {
        @Override
        public void run() {
            CAR_0020_XP1_Camry2013.syncStatus(CAR_0020_XP1_Camry2013.this);
        }
    };
    /**
     * onInit queues this through CanbusData.addToQueueJ and also registers it on app, playback and
     * radio events. The status frame is therefore rebuilt from the current values whenever the
     * source, track, play time, band or frequency changes.
     */
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            CAR_0020_XP1_Camry2013.refreshStatus(CAR_0020_XP1_Camry2013.this);
        }
    };
    /**
     * Runs on every NE_APP_ID event, so text fields 3, 5 and 4 are emptied whenever the source
     * switches. They stay empty until titleTask, artistTask or albumTask send new text.
     */
    public Runnable clearTextTask = new Runnable() {
        @Override
        public void run() {
            CAR_0020_XP1_Camry2013.sendTextByType(CAR_0020_XP1_Camry2013.this, (byte) 3, "");
            CAR_0020_XP1_Camry2013.sendTextByType(CAR_0020_XP1_Camry2013.this, (byte) 5, "");
            CAR_0020_XP1_Camry2013.sendTextByType(CAR_0020_XP1_Camry2013.this, (byte) 4, "");
        }
    };
    /**
     * Starts at -1 so the first sendKeyCode call produces 0, the 34 variant.
     */
    public int toggle = -1;

    /**
     * Static forwarder to sendTextPacket. The anonymous Runnables use it and pass the outer
     * instance explicitly as handler.
     */
    public static void sendTextByType(CAR_0020_XP1_Camry2013 handler, byte type, String text) {
        handler.sendTextPacket(type, text);
    }

    /**
     * Static forwarder to sendTitleFrame, used by phoneListTask with a row from 1 to 5.
     */
    public static void sendTitleHelper(CAR_0020_XP1_Camry2013 handler, int row, int entryType, String text) {
        handler.sendTitleFrame(row, entryType, text);
    }

    // No file of the tree holds this; written from its callers.
    private static void updateStatusBits(int state141, int state142, int state143) {
    }

    public static int[] getSpeedTable() {
        return speedTable;
    }

    /**
     * Always returns the same field, so the post in countdownStartTask and the remove in
     * countdownTask act on one object.
     */
    public static Runnable getCountdownTask(CAR_0020_XP1_Camry2013 handler) {
        return handler.countdownTask;
    }

    /**
     * syncStatus and refreshStatus are static forwarders used by loadStatusTask and statusTask.
     * They add no checks of their own.
     */
    public static void syncStatus(CAR_0020_XP1_Camry2013 handler) {
        handler.sendLoadStatus();
    }

    public static void refreshStatus(CAR_0020_XP1_Camry2013 handler) {
        handler.sendStatusFrame();
    }

    /**
     * Sets DataSound.sVolDst only for car types 2, 7 and 10, and other types leave it as it was.
     * sendLoadStatus later writes this value, so it stays the reported load state until something
     * else changes DataSound.sVolDst.
     */
    public void onPreInit() {
        // Car types 2, 7 and 10 start with load state 8. sendLoadStatus sends it masked to 7 bits.
        switch (DataCanbus.sCanbusId_H) {
            case 2:
            case 7:
            case 10:
                DataSound.sVolDst = 8;
                return;

            default:
                return;
        }
    }

    @Override
    public void onSwitchCommand(int[] iArr) {
        // iArr[0] is a switch id listed in settings.switchIds and iArr[1] is its new value. Arrays
        // shorter than 2 are ignored after the base class has handled them.
        super.onSwitchCommand(iArr);
        if (iArr != null && iArr.length >= 2) {
            switch (iArr[0]) {
                case 33:
                    // This key is sent only when the switch turns off and option 21 is at least 1.
                    if (iArr[1] == 0 && DataCanbus.DATA[21] >= 1) {
                        sendKeyCode(1);
                        return;
                    }
                    return;
                case 34:
                    if (iArr[1] != 0) {
                        // DataCanbus.DATA[n] sets the polarity. With 0 the key fires when the
                        // switch turns on, and with 1 it fires when the switch turns off. Cases 35
                        // to 38 follow the same rule with their own option index.
                        if (DataCanbus.DATA[11] == 0) {
                            sendKeyCode(16);
                            return;
                        }
                        return;
                    } else if (DataCanbus.DATA[11] == 1) {
                        sendKeyCode(16);
                        return;
                    } else {
                        return;
                    }
                case 35:
                    if (iArr[1] != 0) {
                        if (DataCanbus.DATA[13] == 0) {
                            sendKeyCode(2);
                            return;
                        }
                        return;
                    } else if (DataCanbus.DATA[13] == 1) {
                        sendKeyCode(2);
                        return;
                    } else {
                        return;
                    }
                case 36:
                    if (iArr[1] != 0) {
                        if (DataCanbus.DATA[15] == 0) {
                            sendKeyCode(38);
                            return;
                        }
                        return;
                    } else if (DataCanbus.DATA[15] == 1) {
                        sendKeyCode(38);
                        return;
                    } else {
                        return;
                    }
                case 37:
                    if (iArr[1] != 0) {
                        if (DataCanbus.DATA[16] == 0) {
                            sendKeyCode(4);
                            return;
                        }
                        return;
                    } else if (DataCanbus.DATA[16] == 1) {
                        sendKeyCode(4);
                        return;
                    } else {
                        return;
                    }
                case 38:
                    if (iArr[1] != 0) {
                        if (DataCanbus.DATA[12] == 0) {
                            sendKeyCode(35);
                            return;
                        }
                        return;
                    } else if (DataCanbus.DATA[12] == 1) {
                        sendKeyCode(35);
                        return;
                    } else {
                        return;
                    }
                case 39:
                    // Only -2 and -1 are acted on. Any other value of switch 39 is ignored.
                    if (iArr[1] == -2) {
                        sendKeyCode(21);
                        return;
                    } else if (iArr[1] == -1) {
                        sendKeyCode(20);
                        return;
                    } else {
                        return;
                    }
                // Switch 41 sends key code 10 for value 0 and 9 for value 1. Switch 42 likewise
                // sends 12 and 11. Any other value sends nothing, and the option polarity used by
                // switches 34 to 38 does not apply here.
                case 41:
                    if (iArr[1] == 0) {
                        sendKeyCode(10);
                        return;
                    } else if (iArr[1] == 1) {
                        sendKeyCode(9);
                        return;
                    } else {
                        return;
                    }
                case 42:
                    if (iArr[1] == 0) {
                        sendKeyCode(12);
                        return;
                    } else if (iArr[1] == 1) {
                        sendKeyCode(11);
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }
    }

    @Override
    public void onInit() {
        // moduleConfig is only another name for this.settings, so each assignment below changes
        // the shared config object directly.
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.packageNames = new String[]{"com.valdetra.canbus"};
        moduleConfig.showDoors = 1;
        moduleConfig.showAir = 1;
        moduleConfig.showRadar = 1;
        moduleConfig.showTire = 1;
        moduleConfig.showSeat = 0;
        // Seats are shown only for car types 9 and 10, the same types that get their own 1005
        // handling in handleCommand.
        int i = DataCanbus.sCanbusId_H;
        if (i == 9 || i == 10) {
            moduleConfig.showSeat = 1;
        }
        // Car type 40 gets extra radio name, load status and phone connection listeners. The
        // status and clear-text registrations below apply to every car type.
        if (i == 40) {
            EventRadio.NE_RADIO_RDS.addNotify(this.radioNameTask, 1);
            EventSound.NE_VOL_SRC.addNotify(this.loadStatusTask, 1);
            EventMain.NE_APP_ID.addNotify(this.statusTask, 1);
            EventMain.NE_APP_ID.addNotify(this.clearTextTask, 1);
            EventMain.NE_PLAY_STATUS.addNotify(this.statusTask, 1);
            EventMain.NE_PLAY_TRACK.addNotify(this.statusTask, 1);
            EventMain.NE_PLAY_TIME.addNotify(this.statusTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(this.statusTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(this.statusTask, 1);
            EventBt.NE_PHONE_STATE.addNotify(this.phoneStateTask, 1);
        }
        // statusTask is both queued through CanbusData.addToQueueJ and registered on events.
        // onRelease removes it from the queue and from each event, so the two registrations have
        // to stay in step.
        CanbusData.addToQueueJ(this.statusTask);
        EventMain.NE_APP_ID.addNotify(this.statusTask, 1);
        EventMain.NE_APP_ID.addNotify(this.clearTextTask, 1);
        EventMain.NE_PLAY_STATUS.addNotify(this.statusTask, 1);
        EventMain.NE_PLAY_TRACK.addNotify(this.statusTask, 1);
        EventMain.NE_PLAY_TIME.addNotify(this.statusTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(this.statusTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(this.statusTask, 1);
        // An ACC-on event restarts the countdown, which sends DataMain.sAccOn four times and, for
        // car types 41 to 49, the car-type byte each time as well.
        EventMain.NE_ACC_ON.addNotify(this.countdownStartTask, 1);
        EventMain.NE_ID3_TITLE.addNotify(this.titleTask, 1);
        EventMain.NE_ID3_ARTIST.addNotify(this.artistTask, 1);
        EventMain.NE_ID3_ALBUM.addNotify(this.albumTask, 1);
        // phoneTask listens to both the number and the state events, because it compares both
        // against its stored values and reports only what changed.
        EventBt.NE_PHONE_NUMBER.addNotify(this.phoneTask, 1);
        EventBt.NE_PHONE_STATE.addNotify(this.phoneTask, 1);
        EventUtil.NE_GPS_ANGLE.addNotify(this.compassTask, 1);
        // Must list the same ids that onSwitchCommand handles.
        this.settings.switchIds = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
    }

    @Override
    public void sendValues(int what, int[] ints, float[] floats, String[] strs) {
        // what selects the setting. Most cases clamp ints[0] or force it to 0 or 1 and then send
        // it through sendByteCommand under an item number that need not equal what; for example,
        // what 11 sends item 12. A null or empty ints array sends nothing, except in cases 8, 9
        // and 10, which never read ints and always send value 0.
        switch (what) {
            case 0:
                // Values are clamped or forced to 0/1 in the caller's own ints array before
                // sending, so the caller sees the changed value afterwards. Here -3 becomes 0 and
                // 9 becomes 4.
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 4) {
                        ints[0] = 4;
                    }
                    sendByteCommand(6, ints[0]);
                    return;
                }
                return;
            case 1:
                if (ints != null && ints.length > 0) {
                    // Any non-zero value is sent as 1, so 5 sends 1 and 0 sends 0.
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendByteCommand(0, ints[0]);
                    return;
                }
                return;
            case 2:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendByteCommand(1, ints[0]);
                    return;
                }
                return;
            case 3:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendByteCommand(2, ints[0]);
                    return;
                }
                return;
            case 4:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendByteCommand(3, ints[0]);
                    return;
                }
                return;
            case 5:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendByteCommand(4, ints[0]);
                    return;
                }
                return;
            // what 6 clamps to 0..6 and sends item 5, so 9 becomes 6. what 7 and what 11 clamp to
            // 0..3 and send items 7 and 12.
            case 6:
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 6) {
                        ints[0] = 6;
                    }
                    sendByteCommand(5, ints[0]);
                    return;
                }
                return;
            case 7:
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 3) {
                        ints[0] = 3;
                    }
                    sendByteCommand(7, ints[0]);
                    return;
                }
                return;
            // Cases 8, 9 and 10 ignore ints entirely and send items 8, 9 and 10 with value 0, so
            // they work even with a null array.
            case 8:
                sendByteCommand(8, 0);
                return;
            case 9:
                sendByteCommand(9, 0);
                return;
            case 10:
                sendByteCommand(10, 0);
                return;
            case 11:
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 3) {
                        ints[0] = 3;
                    }
                    sendByteCommand(12, ints[0]);
                    return;
                }
                return;
            case 12:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendByteCommand(13, ints[0]);
                    return;
                }
                return;
            case 13:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendByteCommand(14, ints[0]);
                    return;
                }
                return;
            case 14:
                if (ints != null && ints.length > 0) {
                    // Only 0 and 1 are forwarded. Other values send nothing rather than being
                    // clamped.
                    switch (ints[0]) {
                        case 0:
                            sendByteCommand(15, 0);
                            return;
                        case 1:
                            sendByteCommand(15, 1);
                            return;
                        default:
                            return;
                    }
                } else {
                    return;
                }
            case 15:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendByteCommand(16, ints[0]);
                    return;
                }
                return;
            case 16:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendByteCommand(17, ints[0]);
                    return;
                }
                return;
            case 17:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendByteCommand(18, ints[0]);
                    return;
                }
                return;
            case 18:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendByteCommand(19, ints[0]);
                    return;
                }
                return;
            // what 19 and what 21 pass ints[0] without clamping. The byte cast in sendByteCommand
            // makes 200 arrive as -56.
            case 19:
                if (ints != null && ints.length > 0) {
                    sendByteCommand(35, ints[0]);
                    return;
                }
                return;
            case 20:
                if (ints != null && ints.length > 0) {
                    // 0x41 sends three frames with sub-values 1, 2 and 3. 0x1f sends one frame
                    // with 0. All other values are ignored.
                    if (ints[0] == 0x41) {
                        ToolkitDev.writeMcu(227, -112, 2, 0x41, 1);
                        ToolkitDev.writeMcu(227, -112, 2, 0x41, 2);
                        ToolkitDev.writeMcu(227, -112, 2, 0x41, 3);
                        return;
                    } else if (ints[0] == 0x1f) {
                        ToolkitDev.writeMcu(227, -112, 2, 0x1f, 0);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 21:
                if (ints != null && ints.length > 0) {
                    sendByteCommand(34, ints[0]);
                    return;
                }
                return;
            // Forwards ints[0] as a key code through sendKeyCode, so two identical requests in a
            // row still differ in the alternating toggle byte.
            case 22:
                if (ints != null && ints.length >= 1) {
                    sendKeyCode(ints[0]);
                    return;
                }
                return;
            // Cases 23, 24, 25, 40 and 43 need two values, checked by hasLength. They write
            // ints[0] and ints[1] after their own command value without clamping or casting them.
            case 23:
                if (hasLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, -32, 2, ints[0], ints[1]);
                    return;
                }
                return;
            case 24:
                if (hasLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, -124, 2, ints[0], ints[1]);
                    return;
                }
                return;
            case 25:
                if (hasLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, -126, 2, ints[0], ints[1]);
                    return;
                }
                return;
            // This sends the same command value that sendByteCommand uses, with ints[0] and
            // ints[1] in place of item and value. Unlike sendByteCommand, it does not cast them to
            // byte.
            case 40:
                if (hasLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, -125, 2, ints[0], ints[1]);
                    return;
                }
                return;
            case 43:
                if (hasLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
                    return;
                }
                return;
            case 1005:
                if (ints == null || ints.length <= 0) {
                    return;
                }
                // Car types 6 and 7 choose between two code sets using canSwitchB from frame 50.
                // Types 9 and 10 use commands 42 and 41. All other types use canSwitchA, and value
                // 4 sends command 32 only while canSwitchB is set.
                if (DataCanbus.sCanbusId_H == 6 || DataCanbus.sCanbusId_H == 7) {
                    if (canSwitchB != 0) {
                        // With canSwitchB set, ints[0] 0 sends value 2, 2 sends 1, and 4 sends
                        // command 32. With canSwitchB clear, the table below sends 4, 7 and 3 for
                        // entries 0, 2 and 3, and value 4 does nothing.
                        if (ints[0] == 0 && ints[1] == 1) {
                            sendByteCommand(33, 2);
                            return;
                        } else if (ints[0] == 2 && ints[1] == 1) {
                            sendByteCommand(33, 1);
                            return;
                        } else if (ints[0] == 4) {
                            sendByteCommand(32, 0);
                            return;
                        } else {
                            return;
                        }
                    } else if (ints[0] == 0 && ints[1] == 1) {
                        sendByteCommand(33, 4);
                        return;
                    } else if (ints[0] == 2 && ints[1] == 1) {
                        sendByteCommand(33, 7);
                        return;
                    } else if (ints[0] == 3 && ints[1] == 1) {
                        sendByteCommand(33, 3);
                        return;
                    } else {
                        return;
                    }
                } else if (DataCanbus.sCanbusId_H == 9 || DataCanbus.sCanbusId_H == 10) {
                    // Car types 9 and 10 act only on entries 0 and 3, each sending value 1 under
                    // its own command. Value 4 does nothing for these types, whatever canSwitchB
                    // holds.
                    if (ints[0] == 0 && ints[1] == 1) {
                        sendByteCommand(42, 1);
                        return;
                    } else if (ints[0] == 3 && ints[1] == 1) {
                        sendByteCommand(41, 1);
                        return;
                    } else {
                        return;
                    }
                } else if (canSwitchA != 0) {
                    // With canSwitchA set, at most one code under command 33 is sent: 1, 2, 3 or 6
                    // for entries 0, 1, 3 and 2, and only when ints[1] is 1.
                    if (ints[0] == 0 && ints[1] == 1) {
                        sendByteCommand(33, 1);
                    } else if (ints[0] == 1 && ints[1] == 1) {
                        sendByteCommand(33, 2);
                    } else if (ints[0] == 3 && ints[1] == 1) {
                        sendByteCommand(33, 3);
                    } else if (ints[0] == 2 && ints[1] == 1) {
                        sendByteCommand(33, 6);
                    }
                    // Value 4 sends command 32 in addition to the code chosen above. It needs
                    // canSwitchB.
                    if (canSwitchB == 0 || ints[0] != 4) {
                        return;
                    }
                    sendByteCommand(32, 0);
                    return;
                } else if (canSwitchB == 0 || ints[0] != 4) {
                    return;
                } else {
                    sendByteCommand(32, 0);
                    return;
                }
            case 1029:
                if (hasLength(ints, 3)) {
                    // Scale touch coordinates to the 0..1023 range
                    int touchX = ints[1] * 1023 / ObjApp.getWidth();
                    int touchY = ints[2] * 1023 / ObjApp.getHeight();
                    // Only touch action 0 is forwarded. Each scaled coordinate goes high byte
                    // first, so x=512 on a 1024-wide screen gives 511 and is sent as 1, 255.
                    if (ints[0] == 0) {
                        ToolkitDev.writeMcu(227, 133, 5, touchX >> 8 & 255, touchX & 255, touchY >> 8 & 255, touchY & 255, 0);
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] bytes, int offset, int length) {
        // bytes[offset] selects the frame type. Each case checks its own minimum length before
        // reading, and a frame that is too short is dropped with no state changed.
        if (length < 1) {
            return;
        }
        switch (bytes[offset]) {
            case 26:
                if (length < 4) {
                    return;
                }
                // Only bit 6 of the fourth byte is used.
                CanbusData.update(134, (bytes[offset + 3] >> 6) & 1);
                return;
            case 29:
                if (length < 6) {
                    return;
                }
                // Frame 29 is decoded only when DataCanbus.isAnalysisByServer() is true. Otherwise
                // it is ignored, and the stored levels in CommandPackets keep their old values.
                if (DataCanbus.isAnalysisByServer()) {
                    int left = bytes[offset + 2] & 255;
                    int leftMid = bytes[offset + 3] & 255;
                    int rightMid = bytes[offset + 4] & 255;
                    int right = bytes[offset + 5] & 255;
                    // All four rear levels at 0 hide the radar. Any change from the previous
                    // levels shows it, unless it is hidden in settings, and re-arms the
                    // CommandPackets countdown at 4. Repeated identical levels neither show nor
                    // re-arm.
                    if (left == 0 && leftMid == 0 && rightMid == 0 && right == 0) {
                        HandlerMain.radar(0);
                    } else if (!(CommandPackets.RadarFl == left && CommandPackets.RadarFml == leftMid && CommandPackets.RadarFmr == rightMid && CommandPackets.RadarFr == right) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 4;
                        CanbusKeys.post(CommandPackets.countdownTask);
                    }
                    // The levels are stored after the comparison so the next frame compares
                    // against this one.
                    CommandPackets.RadarFl = left;
                    CommandPackets.RadarFml = leftMid;
                    CommandPackets.RadarFmr = rightMid;
                    CommandPackets.RadarFr = right;
                    HandlerMain.radarFl(CommandPackets.encodeDirection(bytes[offset + 2] & 255));
                    HandlerMain.radarFml(CommandPackets.encodeDirection(bytes[offset + 3] & 255));
                    HandlerMain.radarFmr(CommandPackets.encodeDirection(bytes[offset + 4] & 255));
                    HandlerMain.radarFr(CommandPackets.encodeDirection(bytes[offset + 5] & 255));
                    return;
                }
                return;
            case 30:
                if (length < 7) {
                    return;
                }
                // Front radar levels need the config to be ready, but the byte-6 flags below are
                // published regardless.
                if (DataCanbus.isAnalysisByServer()) {
                    HandlerMain.radarRl(CommandPackets.encodeDirection(bytes[offset + 2] & 255));
                    HandlerMain.radarRml(CommandPackets.encodeDirection(bytes[offset + 3] & 255));
                    HandlerMain.radarRmr(CommandPackets.encodeDirection(bytes[offset + 4] & 255));
                    HandlerMain.radarRr(CommandPackets.encodeDirection(bytes[offset + 5] & 255));
                }
                CanbusData.update(191, bytes[offset + 6] >> 7 & 1);
                CanbusData.update(192, bytes[offset + 6] >> 6 & 1);
                CanbusData.update(193, bytes[offset + 6] >> 5 & 1);
                CanbusData.update(194, bytes[offset + 6] >> 4 & 1);
                // Bits 0 to 2 of byte 6 form one 3-bit value for item 195. Bit 3 is not read.
                CanbusData.update(195, bytes[offset + 6] >> 0 & 7);
                return;
            case 31: {
                if (length < 4) {
                    return;
                }
                byte data = bytes[offset + 2];
                // data is a signed byte, but every shift is followed by a mask, so bit 7 is
                // published as 1 rather than -1.
                CanbusData.update(197, data >> 0 & 15);
                CanbusData.update(99, data >> 7 & 1);
                CanbusData.update(100, bytes[offset + 3] & 255);
                return;
            }
            case 32:
                if (length < 4) {
                    return;
                }
                if (DataCanbus.isAnalysisByServer()) {
                    // The state byte is 0 for release, 1 for press and 2 for hold repeat. For
                    // hold-capable keys, a release after state 1, or after state 2 with fewer than
                    // five repeats, sends a short press and release. The fifth consecutive state-2
                    // report sends the long key once.
                    byte code = bytes[offset + 2];
                    byte state = bytes[offset + 3];
                    // Car type 40 uses keyTableAlt, with hold handling for codes 3, 19, 4, 20 and
                    // 7 and its own rule for code 9. All other types use keyTable, where only code
                    // 7 has hold handling.
                    if (DataCanbus.sCanbusId_H == 40) {
                        // The & 255 is needed because codes 129 to 136 in the table arrive as
                        // negative bytes. Without it, 129 would be read as -127 and never match.
                        this.keyCodeAlt = code & 255;
                        int index;
                        // After this loop index equals the table length when the code is not
                        // listed. keyIndexAlt keeps the last matched index, so a following release
                        // can still find its key.
                        for (index = 0; index < this.keyTableAlt.length; index++) {
                            if (this.keyCodeAlt == this.keyTableAlt[index][0]) {
                                if (this.keyCodeAlt != 0) {
                                    this.keyIndexAlt = index;
                                }
                                break;
                            }
                        }
                        switch (this.keyCodeAlt) {
                            case 3:
                            case 19:
                                if (this.keyState != state) {
                                    // Released from a short press or a short hold: send the short
                                    // key as press then release.
                                    if ((state == 0 && this.keyState == 1) || (state == 0 && this.keyState == 2 && this.holdCount < 5)) {
                                        CanbusKeys.sendKey(4, 0);
                                        CanbusKeys.sendKey(4, 1);
                                    }
                                    this.holdCount = 0;
                                    this.keyState = state;
                                    return;
                                } else if (state == 2 && ++this.holdCount == 5) {
                                    // On car type 40, a long hold of codes 3 and 19 gives key 67,
                                    // of 4 and 20 gives 68, and of 7 gives 12. The matching short
                                    // keys are 4, 3 and 2.
                                    CanbusKeys.sendKey(67, 0);
                                    CanbusKeys.sendKey(67, 1);
                                    return;
                                } else {
                                    return;
                                }
                            case 4:
                            case 20:
                                if (this.keyState != state) {
                                    if ((state == 0 && this.keyState == 1) || (state == 0 && this.keyState == 2 && this.holdCount < 5)) {
                                        CanbusKeys.sendKey(3, 0);
                                        CanbusKeys.sendKey(3, 1);
                                    }
                                    this.holdCount = 0;
                                    this.keyState = state;
                                    return;
                                } else if (state == 2 && ++this.holdCount == 5) {
                                    CanbusKeys.sendKey(68, 0);
                                    CanbusKeys.sendKey(68, 1);
                                    return;
                                } else {
                                    return;
                                }
                            case 7:
                                if (this.keyState != state) {
                                    if ((state == 0 && this.keyState == 1) || (state == 0 && this.keyState == 2 && this.holdCount < 5)) {
                                        CanbusKeys.sendKey(2, 0);
                                        CanbusKeys.sendKey(2, 1);
                                    }
                                    this.holdCount = 0;
                                    this.keyState = state;
                                    return;
                                } else if (state == 2 && ++this.holdCount == 5) {
                                    CanbusKeys.sendKey(12, 0);
                                    CanbusKeys.sendKey(12, 1);
                                    return;
                                } else {
                                    return;
                                }
                            // This version records keyState before testing it. Repeated state-1
                            // reports therefore send nothing, and isExtraCalling is not consulted,
                            // unlike on the keyTable path.
                            case 9:
                                if (this.keyState != state) {
                                    this.keyState = state;
                                    if (state == 1) {
                                        // During phone states 3 or 5 this key sends 26. Otherwise
                                        // it sends 18. It acts only on the change to state 1.
                                        if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 5) {
                                            CanbusKeys.sendKey(26, 0);
                                            CanbusKeys.sendKey(26, 1);
                                            return;
                                        }
                                        CanbusKeys.sendKey(18, 0);
                                        CanbusKeys.sendKey(18, 1);
                                        return;
                                    }
                                    return;
                                }
                                return;
                            case 87:
                                // The state byte is a step count here, read unsigned. State 3
                                // sends three presses then one release, and state 0 sends only the
                                // release.
                                for (int count = 0; count < (state & 255); count++) {
                                    CanbusKeys.sendKey(8, 0);
                                }
                                CanbusKeys.sendKey(8, 1);
                                return;
                            case 88:
                                for (int count = 0; count < (state & 255); count++) {
                                    CanbusKeys.sendKey(7, 0);
                                }
                                CanbusKeys.sendKey(7, 1);
                                return;
                            case 89:
                                for (int count = 0; count < (state & 255); count++) {
                                    CanbusKeys.sendKey(30, 0);
                                }
                                CanbusKeys.sendKey(30, 1);
                                return;
                            case 90:
                                for (int count = 0; count < (state & 255); count++) {
                                    CanbusKeys.sendKey(31, 0);
                                }
                                CanbusKeys.sendKey(31, 1);
                                return;
                            default:
                                int pressed = state & 255;
                                // A press sends only the down event, with second argument 0. The
                                // up event, with argument 1, comes later from the release branch
                                // through keyIndexAlt, which a failed search leaves untouched.
                                if (pressed == 1) {
                                    if (index < this.keyTableAlt.length) {
                                        CanbusKeys.sendKey(this.keyTableAlt[index][1], 0);
                                        return;
                                    }
                                    return;
                                } else if (pressed == 0) {
                                    // 255 marks that no key is pending. Each matched release sends
                                    // one release and then clears the pending key.
                                    if (this.keyIndexAlt < this.keyTableAlt.length && this.keyIndexAlt != 255) {
                                        CanbusKeys.sendKey(this.keyTableAlt[this.keyIndexAlt][1], 1);
                                    }
                                    this.keyIndexAlt = 255;
                                    return;
                                } else {
                                    return;
                                }
                        }
                    } else {
                        this.keyCode = code & 255;
                        int index;
                        for (index = 0; index < this.keyTable.length; index++) {
                            if (this.keyCode == this.keyTable[index][0]) {
                                if (this.keyCode != 0) {
                                    this.keyIndex = index;
                                }
                                break;
                            }
                        }
                        switch (this.keyCode) {
                            // On this path only code 7 has hold handling. Codes 3, 4, 19 and 20
                            // fall to the default branch and use the plain press and release from
                            // keyTable.
                            case 7:
                                if (this.keyState != state) {
                                    if ((state == 0 && this.keyState == 1) || (state == 0 && this.keyState == 2 && this.holdCount < 5)) {
                                        CanbusKeys.sendKey(2, 0);
                                        CanbusKeys.sendKey(2, 1);
                                    }
                                    this.holdCount = 0;
                                    this.keyState = state;
                                    return;
                                } else if (state == 2) {
                                    this.holdCount++;
                                    if (this.holdCount == 5) {
                                        CanbusKeys.sendKey(12, 0);
                                        CanbusKeys.sendKey(12, 1);
                                        return;
                                    }
                                    return;
                                } else {
                                    return;
                                }
                            case 9:
                                // Phone states 3 and 5, or ModuleMain reporting an extra call,
                                // send 26; anything else sends 18. This path does not compare with
                                // keyState, so every state-1 report acts, including repeats.
                                if (state == 1) {
                                    if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 5) {
                                        CanbusKeys.sendKey(26, 0);
                                        CanbusKeys.sendKey(26, 1);
                                        return;
                                    } else if (ModuleMain.getInstance().isExtraCalling()) {
                                        CanbusKeys.sendKey(26, 0);
                                        CanbusKeys.sendKey(26, 1);
                                        return;
                                    } else {
                                        CanbusKeys.sendKey(18, 0);
                                        CanbusKeys.sendKey(18, 1);
                                        return;
                                    }
                                }
                                return;
                            case 87:
                                for (int count = 0; count < (state & 255); count++) {
                                    CanbusKeys.sendKey(8, 0);
                                }
                                CanbusKeys.sendKey(8, 1);
                                return;
                            case 88:
                                for (int count = 0; count < (state & 255); count++) {
                                    CanbusKeys.sendKey(7, 0);
                                }
                                CanbusKeys.sendKey(7, 1);
                                return;
                            case 89:
                                for (int count = 0; count < (state & 255); count++) {
                                    CanbusKeys.sendKey(30, 0);
                                }
                                CanbusKeys.sendKey(30, 1);
                                return;
                            case 90:
                                for (int count = 0; count < (state & 255); count++) {
                                    CanbusKeys.sendKey(31, 0);
                                }
                                CanbusKeys.sendKey(31, 1);
                                return;
                            default:
                                int pressed = state & 255;
                                // As on the car type 40 path, a press sends only the down event.
                                // The up event comes from the release branch through keyIndex, and
                                // a code missing from keyTable sends no press.
                                if (pressed == 1) {
                                    if (index < this.keyTable.length) {
                                        CanbusKeys.sendKey(this.keyTable[index][1], 0);
                                        return;
                                    }
                                    return;
                                } else if (pressed == 0) {
                                    if (this.keyIndex < this.keyTable.length && this.keyIndex != 255) {
                                        CanbusKeys.sendKey(this.keyTable[this.keyIndex][1], 1);
                                    }
                                    this.keyIndex = 255;
                                    return;
                                } else {
                                    return;
                                }
                        }
                    }
                } else {
                    return;
                }
            case 33: {
                if (length < 9) {
                    return;
                }
                // Byte 8 is placed in bits 24-31 of both 101 and 103. Bytes 2-3 and 6-7 are
                // big-endian 16-bit values, so 0x01,0x02 with byte 8 = 1 gives 0x01000102.
                int high = (bytes[offset + 8] & 255) << 24;
                CanbusData.update(101, (bytes[offset + 2] & 255) << 8 | (bytes[offset + 3] & 255) | high);
                // Item 102 has no high byte, unlike items 101 and 103. Bytes 4 and 5 of 0x01,0x2C
                // give 300.
                CanbusData.update(102, (bytes[offset + 4] & 255) << 8 | (bytes[offset + 5] & 255));
                CanbusData.update(103, high | ((bytes[offset + 7] & 255) | (bytes[offset + 6] & 255) << 8));
                return;
            }
            case 34: {
                if (length < 5) {
                    return;
                }
                // The top byte carries byte 2, and 0xFFFF in the 16-bit value is reported as 0.
                // Bytes 1, 0x12, 0x34 give 0x01001234.
                int unit = (bytes[offset + 2] & 255) << 24;
                int value = (bytes[offset + 3] & 255) << 8 | (bytes[offset + 4] & 255);
                if (value == 65535) {
                    value = 0;
                }
                CanbusData.update(104, unit | value);
                return;
            }
            case 35: {
                if (length < 15) {
                    return;
                }
                int unit = (bytes[offset + 2] & 255) << 24;
                int value = (bytes[offset + 3] & 255) << 8 | (bytes[offset + 4] & 255);
                CanbusData.update(105, (value == 65535 ? 0 : value) | unit);
                // Five big-endian pairs start at offset 5. Each is published as {index, value |
                // unit}. The cached array is replaced only when updateArray returns true, and
                // registerCallbackWithMask replays the cache.
                for (int index = 0; index < 5; index++) {
                    // For index 2 the pair is bytes 9 and 10, high byte first, so 0x03,0xE8 with
                    // unit byte 0 gives {2, 1000}. Each pass builds a new array, so the cached
                    // arrays are never changed in place.
                    int[] trip = {index, (bytes[offset + 6 + (index * 2)] & 255) | ((bytes[offset + 5 + (index * 2)] & 255) << 8) | unit};
                    if (HandlerCanbus.update(106, trip, this.tripValues[index])) {
                        this.tripValues[index] = trip;
                    }
                }
                return;
            }
            case 36: {
                if (length < 4) {
                    return;
                }
                byte doors = bytes[offset + 2];
                // doorSwap exchanges which of bits 6 and 7 feeds items 1 and 2. Frame 65 applies
                // the same swap to bits 0 and 1.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusData.update(1, (doors >> 6) & 1);
                    CanbusData.update(2, (doors >> 7) & 1);
                } else {
                    CanbusData.update(1, (doors >> 7) & 1);
                    CanbusData.update(2, (doors >> 6) & 1);
                }
                CanbusData.update(3, (doors >> 4) & 1);
                CanbusData.update(4, (doors >> 5) & 1);
                CanbusData.update(5, (doors >> 3) & 1);
                // Byte 3 feeds items 0, 160 and 159 from bits 7, 4 and 5. Its other bits are not
                // read.
                byte flags = bytes[offset + 3];
                CanbusData.update(0, (flags >> 7) & 1);
                CanbusData.update(160, (flags >> 4) & 1);
                CanbusData.update(159, (flags >> 5) & 1);
                return;
            }
            case 37: {
                if (length < 8) {
                    return;
                }
                byte flags = bytes[offset + 2];
                // Each flag is tested with a mask and a comparison, so the result is 0 or 1
                // whatever the sign of the byte.
                CanbusData.update(107, (flags & 128) == 0 ? 0 : 1);
                CanbusData.update(108, (flags & 64) == 0 ? 0 : 1);
                CanbusData.update(109, (flags & 32) == 0 ? 0 : 1);
                CanbusData.update(110, (flags & 4) == 0 ? 0 : 1);
                // The low two bits of byte 2 go into bits 24-25 of each value. A raw 255 becomes
                // 0xFFFFFF, so it stays apart from real readings 0..254 while keeping the unit
                // bits.
                int unit = (flags & 3) << 24;
                // The unit bits are ORed into every value, including the 255 marker, so a marker
                // with unit 2 is published as 0x02FFFFFF.
                int value1 = bytes[offset + 3] & 255;
                if (value1 == 255) {
                    value1 = 16777215;
                }
                CanbusData.update(111, value1 | unit);
                int value2 = bytes[offset + 4] & 255;
                if (value2 == 255) {
                    value2 = 16777215;
                }
                CanbusData.update(112, value2 | unit);
                int value3 = bytes[offset + 5] & 255;
                if (value3 == 255) {
                    value3 = 16777215;
                }
                CanbusData.update(113, value3 | unit);
                int value4 = bytes[offset + 6] & 255;
                if (value4 == 255) {
                    value4 = 16777215;
                }
                CanbusData.update(114, value4 | unit);
                int value5 = bytes[offset + 7] & 255;
                if (value5 == 255) {
                    value5 = 16777215;
                }
                CanbusData.update(115, unit | value5);
                return;
            }
            case 38: {
                if (length < 8) {
                    return;
                }
                // Every field is shifted and then masked, so the sign of the byte never reaches a
                // value. Field widths are 1, 2, 3 or 4 bits, as the masks show, and the length
                // check of 8 covers bytes 2 to 7.
                byte data1 = bytes[offset + 2];
                CanbusData.update(116, (data1 >> 7) & 1);
                CanbusData.update(117, (data1 >> 4) & 7);
                CanbusData.update(118, (data1 >> 2) & 3);
                CanbusData.update(119, (data1 >> 0) & 3);
                byte data2 = bytes[offset + 3];
                CanbusData.update(120, (data2 >> 7) & 1);
                CanbusData.update(121, (data2 >> 6) & 1);
                CanbusData.update(122, (data2 >> 5) & 1);
                CanbusData.update(123, (data2 >> 4) & 1);
                CanbusData.update(124, (data2 >> 0) & 7);
                byte data3 = bytes[offset + 4];
                CanbusData.update(125, (data3 >> 7) & 1);
                CanbusData.update(126, (data3 >> 6) & 1);
                CanbusData.update(127, (data3 >> 5) & 1);
                CanbusData.update(128, (data3 >> 4) & 1);
                CanbusData.update(129, (data3 >> 3) & 1);
                CanbusData.update(130, (data3 >> 0) & 7);
                byte data4 = bytes[offset + 5];
                CanbusData.update(131, (data4 >> 7) & 1);
                CanbusData.update(132, (data4 >> 6) & 1);
                CanbusData.update(199, (data4 >> 4) & 3);
                CanbusData.update(133, (data4 >> 2) & 3);
                CanbusData.update(200, (data4 >> 0) & 3);
                byte data5 = bytes[offset + 6];
                CanbusData.update(201, (data5 >> 5) & 3);
                CanbusData.update(202, (data5 >> 4) & 1);
                CanbusData.update(203, (data5 >> 2) & 3);
                CanbusData.update(204, (data5 >> 0) & 3);
                byte data6 = bytes[offset + 7];
                CanbusData.update(198, (data6 >> 6) & 3);
                CanbusData.update(205, (data6 >> 4) & 3);
                CanbusData.update(206, (data6 >> 0) & 15);
                return;
            }
            case 39: {
                // Byte 2 plus 15 big-endian pairs from offset 3 needs 33 bytes. Cached like the
                // frame 35 values.
                if (length < 33) {
                    return;
                }
                int unit = (bytes[offset + 2] & 255) << 24;
                for (int index = 0; index < 15; index++) {
                    // For index 14 the pair is bytes 31 and 32, which is why the frame must hold
                    // 33 bytes. A change is cached only when HandlerCanbus.update returns true.
                    int[] segment = {index, (bytes[offset + 4 + (index * 2)] & 255) | ((bytes[offset + 3 + (index * 2)] & 255) << 8) | unit};
                    if (HandlerCanbus.update(135, segment, this.segmentValues[index])) {
                        this.segmentValues[index] = segment;
                    }
                }
                return;
            }
            case 40: {
                if (length < 10) {
                    return;
                }
                byte air1 = bytes[offset + 2];
                // Byte 2 feeds items 10 to 14 and 33 from bits 7, 6, 5, 3, 2 and 0. Bits 4 and 1
                // are not read.
                CanbusData.update(10, (air1 >> 7) & 1);
                CanbusData.update(11, (air1 >> 6) & 1);
                CanbusData.update(12, (air1 >> 5) & 1);
                CanbusData.update(13, (air1 >> 3) & 1);
                CanbusData.update(14, (air1 >> 2) & 1);
                CanbusData.update(33, (air1 >> 0) & 1);
                byte air2 = bytes[offset + 3];
                CanbusData.update(18, (air2 >> 7) & 1);
                CanbusData.update(19, (air2 >> 6) & 1);
                CanbusData.update(20, (air2 >> 5) & 1);
                int wind = air2 & 15;
                // Wind speed uses the low nibble and is capped at 7, so 12 is reported as 7.
                if (wind > 7) {
                    wind = 7;
                }
                CanbusData.update(21, wind);
                int leftTemp = bytes[offset + 4] & 255;
                int rightTemp = bytes[offset + 5] & 255;
                // With persist.fyt.reversetemp set, the left and right temperature bytes are
                // exchanged before decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = bytes[offset + 5] & 255;
                    rightTemp = bytes[offset + 4] & 255;
                }
                // The rear temperature comes from byte 8, which the length check of 10 covers
                // along with byte 9, read at the end of this case.
                int rearTemp = bytes[offset + 8] & 255;
                // When bit 0 of byte 6 is set, temperatures are raw×10, so 22 gives 220. 0 is
                // reported as -2 and 255 as -3.
                if (((bytes[offset + 6] >> 0) & 1) == 1) {
                    if (leftTemp == 0) {
                        CanbusData.update(27, -2);
                    } else if (leftTemp == 255) {
                        CanbusData.update(27, -3);
                    } else {
                        CanbusData.update(27, leftTemp * 10);
                    }
                    if (rightTemp == 0) {
                        CanbusData.update(28, -2);
                    } else if (rightTemp == 255) {
                        CanbusData.update(28, -3);
                    } else {
                        CanbusData.update(28, rightTemp * 10);
                    }
                    if (rearTemp == 0) {
                        CanbusData.update(40, -2);
                    } else if (rearTemp == 255) {
                        CanbusData.update(40, -3);
                    } else {
                        CanbusData.update(40, rearTemp * 10);
                    }
                } else {
                    // Stepped scale for the left side: 0 gives -2 and 31 gives -3. 1..29 gives
                    // raw×5+175, so 1 gives 180 and 29 gives 320. 32..35 gives (raw-32)×5+160, so
                    // 34 gives 170. 36 and 37 give 150 and 155. Anything else gives -1.
                    if (leftTemp == 0) {
                        CanbusData.update(27, -2);
                    } else if (leftTemp == 31) {
                        CanbusData.update(27, -3);
                    } else if (leftTemp < 1 || leftTemp > 29) {
                        if (leftTemp >= 32 && leftTemp <= 35) {
                            CanbusData.update(27, ((leftTemp - 32) * 5) + 160);
                        } else if (leftTemp < 24 || leftTemp > 37) {
                            CanbusData.update(27, -1);
                        } else {
                            CanbusData.update(27, ((leftTemp - 36) * 5) + 150);
                        }
                    } else {
                        CanbusData.update(27, (leftTemp * 5) + 175);
                    }
                    if (rightTemp == 0) {
                        CanbusData.update(28, -2);
                    } else if (rightTemp == 31) {
                        CanbusData.update(28, -3);
                    } else if (rightTemp >= 1 && rightTemp <= 29) {
                        CanbusData.update(28, (rightTemp * 5) + 175);
                    } else if (rightTemp >= 20 && rightTemp <= 35) {
                        CanbusData.update(28, ((rightTemp - 32) * 5) + 160);
                    } else if (rightTemp < 24 || rightTemp > 37) {
                        CanbusData.update(28, -1);
                    } else {
                        CanbusData.update(28, ((rightTemp - 36) * 5) + 150);
                    }
                    if (rearTemp == 0) {
                        CanbusData.update(40, -2);
                    } else if (rearTemp == 31) {
                        CanbusData.update(40, -3);
                    } else if (rearTemp < 1 || rearTemp > 29) {
                        if (rearTemp >= 20 && rearTemp <= 35) {
                            CanbusData.update(40, ((rearTemp - 32) * 5) + 160);
                        } else if (rearTemp < 24 || rearTemp > 37) {
                            CanbusData.update(40, -1);
                        } else {
                            CanbusData.update(40, ((rearTemp - 36) * 5) + 150);
                        }
                    } else {
                        CanbusData.update(40, (rearTemp * 5) + 175);
                    }
                }
                byte air3 = bytes[offset + 6];
                CanbusData.update(15, (air3 >> 7) & 1);
                CanbusData.update(16, (air3 >> 6) & 1);
                CanbusData.update(67, (air3 >> 2) & 1);
                // Bit 0 of byte 6 both selects the temperature scale above and is published as
                // item 37.
                CanbusData.update(37, (air3 >> 0) & 1);
                byte air4 = bytes[offset + 7];
                // Byte 7 holds four 2-bit fields, lowest bits first, for items 29 to 32. For
                // example, 0b11100100 gives 0, 1, 2 and 3.
                CanbusData.update(29, (air4 >> 0) & 3);
                CanbusData.update(30, (air4 >> 2) & 3);
                CanbusData.update(31, (air4 >> 4) & 3);
                CanbusData.update(32, (air4 >> 6) & 3);
                // Byte 9 feeds items 38, 46, 47 and 43 from bits 7 to 4, and its low nibble
                // becomes item 44.
                CanbusData.update(38, (bytes[offset + 9] >> 7) & 1);
                CanbusData.update(46, (bytes[offset + 9] >> 6) & 1);
                CanbusData.update(47, (bytes[offset + 9] >> 5) & 1);
                CanbusData.update(43, (bytes[offset + 9] >> 4) & 1);
                CanbusData.update(44, (bytes[offset + 9] >> 0) & 15);
                return;
            }
            case 41:
                if (length < 4) {
                    return;
                }
                // Steering data takes bytes 2 and 3. The false flag and 380 are passed through
                // unchanged.
                HandlerCanbus.HandguijNew(bytes[offset + 2], bytes[offset + 3], false, 380);
                return;
            case 47:
                if (length < 3) {
                    return;
                }
                if (DataCanbus.isAnalysisByServer()) {
                    // The search below leaves panelKeyIndex at its last match when the key is not
                    // listed. The default branch then resends that earlier key unless panelKey is
                    // 0.
                    this.panelKey = bytes[offset + 2] & 255;
                    for (int index = 0; index < this.panelKeyTable.length; index++) {
                        if (this.panelKey == this.panelKeyTable[index][0]) {
                            if (this.panelKey != 0) {
                                this.panelKeyIndex = index;
                            }
                            break;
                        }
                    }
                    switch (this.panelKey) {
                        case 33:
                            // Panel keys 33 to 37 dial the numbers phoneListTask parsed into
                            // phoneEntries[0..4]. An empty slot does nothing.
                            if (this.phoneEntries[0] != null) {
                                // The dial goes through DataBt.sCmd. While ICmdBt.Stub is
                                // installed there, the key press is absorbed and no call is
                                // placed.
                                DataBt.sCmd.dial(this.phoneEntries[0]);
                                return;
                            }
                            return;
                        case 34:
                            if (this.phoneEntries[1] != null) {
                                DataBt.sCmd.dial(this.phoneEntries[1]);
                                return;
                            }
                            return;
                        case 35:
                            if (this.phoneEntries[2] != null) {
                                DataBt.sCmd.dial(this.phoneEntries[2]);
                                return;
                            }
                            return;
                        case 36:
                            if (this.phoneEntries[3] != null) {
                                DataBt.sCmd.dial(this.phoneEntries[3]);
                                return;
                            }
                            return;
                        case 37:
                            if (this.phoneEntries[4] != null) {
                                DataBt.sCmd.dial(this.phoneEntries[4]);
                                return;
                            }
                            return;
                        default:
                            // Panel keys are sent as an immediate press and release, with no hold
                            // handling.
                            if (this.panelKey != 0 && this.panelKeyIndex < this.panelKeyTable.length) {
                                CanbusKeys.sendKey(this.panelKeyTable[this.panelKeyIndex][1], 0);
                                CanbusKeys.sendKey(this.panelKeyTable[this.panelKeyIndex][1], 1);
                                return;
                            }
                            return;
                    }
                } else {
                    return;
                }
            case 48:
                // A frame of exactly 2 bytes passes this check and yields an empty text, because
                // length - 2 is the byte count passed to the String constructor.
                if (length < 2) {
                    return;
                }
                // The text payload runs from offset 2 to the end of the frame and is decoded with
                // the platform default charset.
                CanbusData.updateText(new String(bytes, offset + 2, length - 2));
                return;
            case 49:
                if (length < 7) {
                    return;
                }
                // Bytes 2 to 4 each give two 4-bit items, high nibble first. Byte 5 is published
                // whole, and byte 6 contributes only bit 0.
                CanbusData.update(183, (bytes[offset + 2] >> 4) & 15);
                CanbusData.update(184, (bytes[offset + 2] >> 0) & 15);
                CanbusData.update(185, (bytes[offset + 3] >> 4) & 15);
                CanbusData.update(186, (bytes[offset + 3] >> 0) & 15);
                CanbusData.update(187, (bytes[offset + 4] >> 4) & 15);
                CanbusData.update(188, (bytes[offset + 4] >> 0) & 15);
                CanbusData.update(189, (bytes[offset + 5] >> 0) & 255);
                CanbusData.update(190, (bytes[offset + 6] >> 0) & 1);
                return;
            case 50: {
                if (length < 3) {
                    return;
                }
                // These two car ids read four values from bytes 2-5 and never touch canSwitchA/B
                // or the mode. Their frames need at least 6 bytes.
                if (2359316 == DataCanbus.sCanbusId || 2424852 == DataCanbus.sCanbusId) {
                    if (length < 6) {
                        return;
                    }
                    byte value1 = bytes[offset + 2];
                    byte value2 = bytes[offset + 3];
                    byte value3 = bytes[offset + 4];
                    byte value4 = bytes[offset + 5];
                    // value1 and value2 are signed bytes passed without a mask, so 0xFF is
                    // published as -1. Items 163 and 164 keep only the low nibble.
                    CanbusData.update(161, value1);
                    CanbusData.update(162, value2);
                    CanbusData.update(163, value3 & 15);
                    CanbusData.update(164, value4 & 15);
                    return;
                }
                // Other car ids reach this point with only the 3-byte minimum checked, because
                // only byte 2 is read here.
                byte switches = bytes[offset + 2];
                // Bits 2 and 3 of byte 2 drive the static switches used by handleCommand 1005. Bit
                // 3 also selects CanbusData mode 1 or 0.
                canSwitchA = (switches & 4) == 0 ? 0 : 1;
                canSwitchB = (switches & 8) == 0 ? 0 : 1;
                if (canSwitchB != 0) {
                    HandlerCanbus.cameraMode(1);
                } else {
                    HandlerCanbus.cameraMode(0);
                }
                // This is sent only when bit 0 is set and bit 6 is clear.
                if ((bytes[offset + 2] & 1) == 1 && ((bytes[offset + 2] >> 6) & 1) == 0) {
                    ToolkitDev.writeMcu(227, 132, 2, 8, 1);
                    return;
                }
                return;
            }
            case 51: {
                if (length < 16) {
                    return;
                }
                byte value1 = bytes[offset + 2];
                byte value2 = bytes[offset + 4];
                byte value3 = bytes[offset + 5];
                int byte6 = bytes[offset + 6] & 255;
                int byte7 = bytes[offset + 7] & 255;
                int byte8 = bytes[offset + 8] & 255;
                int byte9 = bytes[offset + 9] & 255;
                int byte10 = bytes[offset + 10] & 255;
                int byte11 = bytes[offset + 11] & 255;
                int byte12 = bytes[offset + 12] & 255;
                int byte13 = bytes[offset + 13] & 255;
                int byte14 = bytes[offset + 14] & 255;
                int byte15 = bytes[offset + 15] & 255;
                // value1 to value3 are signed bytes published without a mask, so a byte of 200
                // appears as -56.
                CanbusData.update(165, value1);
                CanbusData.update(166, value2);
                CanbusData.update(167, value3);
                // Item 168 and item 169 are little-endian pairs. Items 170 and 171 are big-endian
                // 24-bit values from bytes 10-12 and 13-15. Byte 3 is not read.
                CanbusData.update(168, byte6 | (byte7 << 8));
                CanbusData.update(169, byte8 | (byte9 << 8));
                // Bytes 10, 11 and 12 of 0x01,0x02,0x03 give 0x010203. Item 171 uses bytes 13 to
                // 15 in the same order.
                CanbusData.update(170, byte12 | (byte10 << 16) | (byte11 << 8));
                CanbusData.update(171, byte15 | (byte14 << 8) | (byte13 << 16));
                return;
            }
            case 53:
                if (length < 5) {
                    return;
                }
                // Bytes 2 and 3 of 0x01,0x2C give 300 for both item 157 and item 1032.
                CanbusData.update(157, ((bytes[offset + 2] & 255) << 8) | (bytes[offset + 3] & 255));
                CanbusData.update(158, bytes[offset + 4] & 255);
                // The same speed-like pair and byte are also published under 1032 and 1031. Frame
                // 65 subtype 2 writes 1031 too, so the later frame wins.
                CanbusData.update(1032, ((bytes[offset + 2] & 255) << 8) | (bytes[offset + 3] & 255));
                CanbusData.update(1031, bytes[offset + 4] & 255);
                return;
            case 65: {
                // Every frame 65 is logged before the length check, so short frames still appear
                // in the log.
                ObjApp.getMsgView().log(LogType.CANBUS, Print.hex(bytes, offset, length));
                if (length < 3) {
                    return;
                }
                byte subType = bytes[offset + 2];
                // Subtype 1 is the door, gear and warning block, subtype 2 the trip block and
                // subtype 3 the outside temperature. Each needs its own minimum length.
                if (subType != 1) {
                    if (subType != 2) {
                        if (subType != 3) {
                            return;
                        }

                        if (length < 10) {
                            return;
                        }
                        // Item 155 takes byte 3 as the high byte and byte 4 as the low byte. Bytes
                        // 5 to 8 are not read by subtype 3.
                        CanbusData.update(155, ((bytes[offset + 4] & 255) << 0) | ((bytes[offset + 3] & 255) << 8));
                        int rawTemp = bytes[offset + 9] & 255;
                        // Item 156 receives the raw byte unchanged, while HandlerMain.tempOut
                        // receives the converted value.
                        CanbusData.update(156, rawTemp);
                        int outsideTemp;
                        // raw is a signed byte whose high bit marks negative readings. Celsius: 25
                        // gives 1250 and 0xF6 gives 900. Fahrenheit: 25 gives 1770 and 0xF6 gives
                        // 1140, before bit 28 is set.
                        if (SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
                            // Fahrenheit value, flagged in bit 28
                            outsideTemp = ((rawTemp & 0x80) != 0 ? 1320 - (256 - rawTemp) * 18 : rawTemp * 18 + 1320) | 0x10000000;
                        } else if ((rawTemp & 0x80) == 0) {
                            outsideTemp = rawTemp * 10 + 1000;
                        } else {
                            outsideTemp = 1000 - (255 - rawTemp + 1) * 10;
                        }
                        HandlerMain.tempOut(outsideTemp);
                        return;
                    }
                    // Subtype 2 reads up to byte 17, so 18 bytes are required.
                    if (length < 18) {
                        return;
                    }
                    // Three big-endian bytes, 3 to 5, so 0x01,0x02,0x03 gives 0x010203. Items 152
                    // and 153 use the same layout. Each value is also dispatched as callback 1049
                    // with its own tag.
                    int value150 = ((bytes[offset + 5] & 255) << 0) | ((bytes[offset + 3] & 255) << 16) | ((bytes[offset + 4] & 255) << 8);
                    CanbusData.update(150, value150);
                    // Tags 20, 5, 21, 22 and 1 let the single callback code 1049 carry several
                    // trip values. Each call builds a new two-int array.
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{20, value150}, null, null);
                    int value151 = ((bytes[offset + 7] & 255) << 0) | ((bytes[offset + 6] & 255) << 8);
                    CanbusData.update(151, value151);
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{5, value151}, null, null);
                    int value152 = ((bytes[offset + 10] & 255) << 0) | ((bytes[offset + 8] & 255) << 16) | ((bytes[offset + 9] & 255) << 8);
                    CanbusData.update(152, value152);
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{21, value152}, null, null);
                    int value153 = ((bytes[offset + 13] & 255) << 0) | ((bytes[offset + 11] & 255) << 16) | ((bytes[offset + 12] & 255) << 8);
                    CanbusData.update(153, value153);
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{22, value153}, null, null);
                    int value154 = ((bytes[offset + 15] & 255) << 0) | ((bytes[offset + 14] & 255) << 8);
                    CanbusData.update(154, value154);
                    // The callback and item 1031 get value154/100, so 12345 becomes 123 with the
                    // remainder dropped.
                    CanbusData.update(1031, value154 / 100);
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, value154 / 100}, null, null);
                    // Item 98 takes byte 16 high and byte 17 low, so 0x00,0x64 gives 100.
                    CanbusData.update(98, ((bytes[offset + 17] & 255) << 0) | ((bytes[offset + 16] & 255) << 8));
                    return;
                }
                if (length < 10) {
                    return;
                }
                byte doors = bytes[offset + 3];
                CanbusData.update(0, (doors >> 5) & 1);
                CanbusData.update(5, (doors >> 4) & 1);
                CanbusData.update(4, (doors >> 3) & 1);
                CanbusData.update(3, (doors >> 2) & 1);
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusData.update(1, (doors >> 0) & 1);
                    CanbusData.update(2, (doors >> 1) & 1);
                } else {
                    CanbusData.update(2, (doors >> 0) & 1);
                    CanbusData.update(1, (doors >> 1) & 1);
                }
                // Bit 4 of byte 4 goes out as callback tag 3, and the low nibble of the same byte
                // drives tag 4 below. Byte 5 is not read by subtype 1.
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{3, (bytes[offset + 4] >> 4) & 1}, null, null);
                // Only one-hot low nibbles are mapped: 1, 2, 4 and 8 give 3, 2, 1 and 11, and 0
                // gives 4. Any other combination dispatches nothing.
                switch (bytes[offset + 4] & 15) {
                    case 0:
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 4}, null, null);
                        break;
                    case 1:
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 3}, null, null);
                        break;
                    case 2:
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 2}, null, null);
                        break;
                    case 4:
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 1}, null, null);
                        break;
                    case 8:
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 11}, null, null);
                        break;
                }
                byte warnings = bytes[offset + 6];
                byte flags = bytes[offset + 7];
                // The warning bits are kept in locals as well as published, because the packed
                // mask below reuses them.
                int state136 = (warnings >> 7) & 1;
                CanbusData.update(136, state136);
                int state137 = (warnings >> 6) & 1;
                CanbusData.update(137, state137);
                int state138 = (warnings >> 5) & 1;
                CanbusData.update(138, state138);
                CanbusData.update(139, (flags >> 7) & 1);
                CanbusData.update(140, (flags >> 6) & 1);
                int state141 = (flags >> 5) & 1;
                CanbusData.update(141, state141);
                int state142 = (flags >> 4) & 1;
                CanbusData.update(142, state142);
                int state143 = (flags >> 3) & 1;
                CanbusData.update(143, state143);
                int state144 = (flags >> 2) & 1;
                CanbusData.update(144, state144);
                int state145 = (flags >> 1) & 1;
                CanbusData.update(145, state145);
                // Packs the six warnings into one mask: 138 to bit 7, 136 to bit 6, 137 to bit 5,
                // 145 to bit 2, 144 to bit 1 and 143 to bit 0. All six set gives 0xE7.
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, ((state138 << 7) & 128) | ((state136 << 6) & 64) | ((state137 << 5) & 32) | ((state145 << 2) & 4) | ((state144 << 1) & 2) | ((state143 << 0) & 1)}, null, null);
                updateStatusBits(state141, state142, state143);
                byte data8 = bytes[offset + 8];
                byte data9 = bytes[offset + 9];
                // Byte 8 gives a 2-bit field from bits 2 and 3 and two single bits. Byte 9 gives a
                // 2-bit field from bits 5 and 6.
                CanbusData.update(146, (data8 >> 2) & 3);
                CanbusData.update(147, (data8 >> 1) & 1);
                CanbusData.update(148, (data8 >> 0) & 1);
                CanbusData.update(149, (data9 >> 5) & 3);
                return;
            }
            case 85: {
                int carId = DataCanbus.sCanbusId;
                // Only these two car ids decode this climate frame. Others ignore it.
                if (carId == 196628 || carId == 2555924) {
                    if (length < 7) {
                        return;
                    }
                    byte leftRaw = bytes[offset + 2];
                    byte rightRaw = bytes[offset + 3];
                    byte windRaw = bytes[offset + 4];
                    byte modeRaw = bytes[offset + 5];
                    byte switchRaw = bytes[offset + 6];
                    int leftTemp = leftRaw & 255;
                    // 16 gives -2 and 80 gives -3. Above 16 the value is (raw-36)×5+180, so 40
                    // gives 200. Below 16 nothing is updated.
                    if (leftTemp == 16) {
                        CanbusData.update(27, -2);
                    } else if (leftTemp == 80) {
                        CanbusData.update(27, -3);
                    } else if (leftTemp >= 16) {
                        CanbusData.update(27, (leftTemp - 36) * 5 + 180);
                    }
                    // The right side uses the same scale as the left: 16 and 80 are markers, and a
                    // raw value below 16 leaves item 28 unchanged.
                    int rightTemp = rightRaw & 255;
                    if (rightTemp == 16) {
                        CanbusData.update(28, -2);
                    } else if (rightTemp == 80) {
                        CanbusData.update(28, -3);
                    } else if (rightTemp >= 16) {
                        CanbusData.update(28, (rightTemp - 36) * 5 + 180);
                    }
                    // Unlike frame 40, the wind speed here has no cap at 7, so a low nibble of 12
                    // is published as 12.
                    CanbusData.update(21, windRaw & 15);
                    int blowUp;
                    int blowBody;
                    int blowFoot;
                    // The high nibble selects the airflow mix. Values outside 1..7 turn all three
                    // outlets off.
                    switch (windRaw >> 4 & 15) {
                        case 1:
                            blowUp = 1;
                            blowBody = 0;
                            blowFoot = 0;
                            break;
                        case 2:
                            blowUp = 1;
                            blowBody = 1;
                            blowFoot = 0;
                            break;
                        case 3:
                            blowUp = 0;
                            blowBody = 1;
                            blowFoot = 0;
                            break;
                        case 4:
                            blowUp = 0;
                            blowBody = 1;
                            blowFoot = 1;
                            break;
                        case 5:
                            blowUp = 1;
                            blowBody = 0;
                            blowFoot = 1;
                            break;
                        case 6:
                            blowUp = 0;
                            blowBody = 0;
                            blowFoot = 1;
                            break;
                        case 7:
                            blowUp = 1;
                            blowBody = 1;
                            blowFoot = 1;
                            break;
                        default:
                            blowUp = 0;
                            blowBody = 0;
                            blowFoot = 0;
                            break;
                    }
                    // Item 18 takes the foot flag, 19 the up flag and 20 the body flag. Mode 4
                    // therefore sets items 18 and 20 and clears 19.
                    CanbusData.update(18, blowFoot);
                    CanbusData.update(19, blowUp);
                    CanbusData.update(20, blowBody);
                    CanbusData.update(29, modeRaw & 3);
                    CanbusData.update(67, modeRaw >> 2 & 1);
                    CanbusData.update(30, modeRaw >> 4 & 3);
                    // switchRaw bits 0 to 4, 6 and 7 each feed one flag. Bit 5 is not read.
                    CanbusData.update(13, switchRaw & 1);
                    CanbusData.update(11, switchRaw >> 1 & 1);
                    CanbusData.update(14, switchRaw >> 2 & 1);
                    CanbusData.update(12, switchRaw >> 3 & 1);
                    CanbusData.update(53, switchRaw >> 4 & 1);
                    CanbusData.update(16, switchRaw >> 6 & 1);
                    CanbusData.update(15, switchRaw >> 7 & 1);
                }
                return;
            }
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Removes what onInit and the carType 40 branch registered, along with tasks that may have
        // been added elsewhere. This runs for every car type.
        CanbusData.removeFromQueueJ(this.statusTask);
        EventSound.NE_VOL_SRC.removeNotify(this.volumeTask);
        EventMain.NE_ID3_TITLE.removeNotify(this.titleTask);
        EventMain.NE_ID3_ARTIST.removeNotify(this.artistTask);
        EventMain.NE_ID3_ALBUM.removeNotify(this.albumTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.artistTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.titleTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.albumTask);
        EventBt.NE_PHONE_NUMBER.removeNotify(this.phoneTask);
        EventBt.NE_PHONE_STATE.removeNotify(this.phoneTask);
        EventBt.NE_PHONE_NAME.removeNotify(this.phoneStateTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.compassTask);
        EventMain.NE_ACC_ON.removeNotify(this.countdownStartTask);
        // countdownTask is also removed from CanbusKeys directly, so a countdown still running
        // when the module is released is taken off as well.
        CanbusKeys.remove(this.countdownTask);
        EventRadio.NE_RADIO_RDS.removeNotify(this.radioNameTask);
        EventSound.NE_VOL_SRC.removeNotify(this.loadStatusTask);
        EventBt.NE_PHONE_STATE.removeNotify(this.phoneStateTask);
        EventMain.NE_APP_ID.removeNotify(this.statusTask);
        EventMain.NE_PLAY_STATUS.removeNotify(this.statusTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.statusTask);
        EventMain.NE_PLAY_TIME.removeNotify(this.statusTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.statusTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.statusTask);
        EventMain.NE_APP_ID.removeNotify(this.clearTextTask);
    }

    public final void sendTitleFrame(int row, int entryType, String str) {
        // The frame is a fixed 70 ints, with length byte 67 at index 2, so unused character slots
        // go out as zeros. Index 4 is the row (1..5) and index 5 the entry type.
        int[] frame = new int[70];
        frame[0] = 227;
        frame[1] = 199;
        frame[2] = 67;
        frame[3] = 16;
        frame[4] = row;
        frame[5] = entryType;
        if (str != null) {
            // The cap of 36 leaves at most 32 characters after the four that are skipped.
            // Thirty-two two-byte characters fill indexes 6 to 69, exactly the 70-int frame, and a
            // string of four characters or fewer sends only the header and zeros.
            int length = str.length() <= 36 ? str.length() : 36;
            // The first four characters are skipped. Characters 4 to 35, at most 32, go out
            // little-endian from index 6, so the character at position 4 fills indexes 6 and 7.
            for (int i = 4; i < length; i++) {
                int codePointAt = str.codePointAt(i);
                // Only the low 16 bits of each code point are kept, in two bytes.
                frame[((i - 4) * 2) + 7] = (codePointAt >> 8) & 255;
                frame[((i - 4) * 2) + 6] = codePointAt & 255;
            }
        }
        ToolkitDev.writeMcu(frame);
    }

    public final void sendStatusFrame() {
        int timeMinute;
        int timeSecond;
        int timeHour;
        // Ten payload bytes: command, length 8, the source pair from fillSourceInfo, then
        // source-specific fields. Indexes a source does not set stay 0.
        int[] arr = new int[10];
        arr[0] = 192;
        arr[1] = 8;
        fillSourceInfo(arr);
        // Sources other than 1, 2, 4 and 8 to 10 send only the source pair, with indexes 4 to 9
        // left at 0.
        switch (DataMain.sAppId) {
            case 1:
                int time1 = DataRadio.sFreq;
                int time2 = DataRadio.sChannel;
                // AM-like bands 65536 to 65538 report 0 and subtract 65536 from the channel. Bands
                // 0 and 1 report 16. Any other band leaves arr[4] at 0.
                switch (DataRadio.sBand) {
                    case 0:
                        arr[4] = 16;
                        break;
                    case 1:
                        arr[4] = 16;
                        break;
                    case 65536:
                        arr[4] = 0;
                        if (time2 >= 65536) {
                            time2 -= 65536;
                            break;
                        }
                        break;
                    case 65537:
                        arr[4] = 0;
                        if (time2 >= 65536) {
                            time2 -= 65536;
                            break;
                        }
                        break;
                    case 65538:
                        arr[4] = 0;
                        if (time2 >= 65536) {
                            time2 -= 65536;
                            break;
                        }
                        break;
                }
                // The frequency is sent little-endian, so 9850 goes out as 0x7A, 0x26.
                arr[5] = time1 & 255;
                arr[6] = (time1 >> 8) & 255;
                // Preset numbers wrap into 1..6: channel 7 gives 1 and 12 gives 6. Channel 0 also
                // gives 6.
                int time3 = time2 % 6;
                if (time3 == 0) {
                    time3 = 6;
                }
                arr[7] = time3;
                break;
            case 2:
                // The phone source reports states 4 and 5 as 1 and 2, state 3 as 3, and state 2 or
                // anything else as 4.
                switch (DataBt.sPhoneState) {
                    case 2:
                        arr[4] = 4;
                        break;
                    case 3:
                        arr[4] = 3;
                        break;
                    case 4:
                        arr[4] = 1;
                        break;
                    case 5:
                        arr[4] = 2;
                        break;
                    default:
                        arr[4] = 4;
                        break;
                }
                break;
            case 4:
                // The DVD track goes out low byte first in indexes 4 and 5, so track 300 sends 44
                // and then 1.
                arr[4] = DataDvd.sPlayTrack & 255;
                arr[5] = (DataDvd.sPlayTrack >> 8) & 255;
                break;
            case 8:
            case 9:
            case 10:
                // Track and track count are cut to one byte each, so track 257 is sent as 1.
                arr[5] = DataMain.sTrack & 255;
                arr[6] = DataMain.sTrackCnt & 255;
                // playTime is in seconds and is split into h/m/s, so 3725 gives 1, 2, 5. The hour
                // is not capped to a byte.
                timeHour = DataMain.sPlayTime / 3600;
                arr[7] = timeHour;
                timeMinute = (DataMain.sPlayTime % 3600) / 60;
                arr[8] = timeMinute;
                timeSecond = DataMain.sPlayTime % 60;
                arr[9] = timeSecond;
                break;
        }
        ToolkitDev.writeMcu(227, arr[0], arr[1], arr[2], arr[3], arr[4], arr[5], arr[6], arr[7], arr[8], arr[9]);
        // For carType 40 on the phone source, the paired name and number are resent after the
        // frame. An empty or null value clears the line.
        if (2 == DataMain.sAppId && 40 == DataCanbus.sCanbusId_H) {
            if (DataBt.sPhoneNumberName == null || DataBt.sPhoneNumberName.isEmpty()) {
                sendTextPacket((byte) 2, "");
            } else {
                sendTextPacket((byte) 2, DataBt.sPhoneNumberName);
            }
            if (DataBt.sPhoneNumber == null || DataBt.sPhoneNumber.isEmpty()) {
                sendTextPacket((byte) 1, "");
            } else {
                sendTextPacket((byte) 1, DataBt.sPhoneNumber);
            }
        }
    }

    public final void fillSourceInfo(int[] iArr) {
        // The caller must pass at least four slots, because index 3 is written as well as index 2.
        if (iArr != null && iArr.length >= 3) {
            // App ids 0 to 10 each have a fixed pair. Unknown ids fall to 12, 0, the same pair as
            // id 6.
            switch (DataMain.sAppId) {
                case 0:
                    iArr[2] = 0;
                    iArr[3] = 0;
                    return;

                case 1:
                    iArr[2] = 1;
                    iArr[3] = 1;
                    return;

                case 2:
                    iArr[2] = 5;
                    iArr[3] = 64;
                    return;

                case 3:
                    iArr[2] = 11;
                    iArr[3] = 0;
                    return;

                case 4:
                    // Play modes outside 1..3 leave both source bytes untouched.
                    int i = DataDvd.sDeviceType;
                    if (i == 1) {
                        iArr[2] = 2;
                        iArr[3] = 16;
                        return;
                    } else if (i == 2) {
                        iArr[2] = 8;
                        iArr[3] = 16;
                        return;
                    } else if (i == 3) {
                        iArr[2] = 8;
                        iArr[3] = 16;
                        return;
                    } else {
                        return;
                    }

                case 5:
                    iArr[2] = 7;
                    iArr[3] = 0;
                    return;

                case 6:
                    iArr[2] = 12;
                    iArr[3] = 0;
                    return;

                case 7:
                    iArr[2] = 6;
                    iArr[3] = 16;
                    return;

                case 8:
                case 9:
                case 10:
                    iArr[2] = 8;
                    iArr[3] = 16;
                    return;

                default:
                    iArr[2] = 12;
                    iArr[3] = 0;
                    return;
            }
        }
    }

    /**
     * Called through loadStatusTask on volume-source events for car type 40, and reads
     * DataSound.sVolDst at the moment of the call.
     */
    public final void sendLoadStatus() {
        // Only the low 7 bits of loadState are sent, so 8 stays 8 and 200 becomes 72.
        ToolkitDev.writeMcu(227, 196, 1, DataSound.sVolDst & 127);
    }

    /**
     * Called by onSwitchCommand on switch changes and by sendValues case 22 with a code from the
     * caller. Each call writes command 51 with four payload bytes.
     */
    public final void sendKeyCode(int keyCode) {
        // Alternate between 34 and 204 on every call
        this.toggle = (this.toggle + 1) % 2;
        // The key code is cast to byte, so codes above 127 wrap. Two identical keys in a row still
        // differ in the fourth byte, which alternates 34, 204, 34, and so on.
        ToolkitDev.writeMcu(227, 51, 4, (byte) keyCode, this.toggle == 0 ? 34 : 204, 0, 0);
    }

    @Override
    public void register(final IModuleCallback request, final int updateCode, final int mask) {
        switch (updateCode) {
            // Codes 106 and 135 replay every cached trip or segment array, five and fifteen
            // respectively.
            case 106:
                for (int i = 0; i < 5; i++) {
                    // Each cached array is replayed as it stands. Slots that are still null
                    // because no frame 35 has arrived yet are passed as null.
                    ModuleCallbackList.update(request, updateCode, tripValues[i]);
                }
                return;

            case 135:
                for (int i = 0; i < 15; i++) {
                    ModuleCallbackList.update(request, updateCode, segmentValues[i]);
                }
                return;

            default:
                // Other codes are answered from DataCanbus.DATA only for 0..206. Codes outside
                // that range get no reply.
                if (updateCode >= 0 && updateCode < 207) {
                    // This lookup needs DataCanbus.DATA to have at least 207 entries, since any
                    // code from 0 to 206 is used directly as an index.
                    ModuleCallbackList.update(request, updateCode, DataCanbus.DATA[updateCode]);
                    return;
                }
                return;
        }
    }

    public final void sendTextPacket(byte type, String data) {
        // A null text is sent as an empty packet of length 2, which clears that field.
        if (data == null) {
            data = "";
        }
        int length = data.length();
        // At most 32 UTF-16 units, two bytes each, little-endian from index 5. "AB" gives a 9-int
        // frame with length byte 6.
        int count = 32;
        if (length <= 32) {
            count = data.length();
        }
        int total = count * 2;
        // The header is five ints, so an empty text gives a 5-int frame whose length byte is 2.
        int[] frame = new int[(total + 5)];
        frame[0] = 227;
        frame[1] = 200;
        frame[2] = total + 2;
        frame[3] = 16;
        frame[4] = type;
        for (int i = 0; i < count; i++) {
            int code = data.codePointAt(i);
            frame[(i * 2) + 6] = (code >> 8) & 255;
            frame[(i * 2) + 5] = code & 255;
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * sendValues uses this for its item writes. The command value -125 is the same one that
     * sendValues case 40 writes directly without casts.
     */
    public final void sendByteCommand(int item, int value) {
        // Both arguments are cast to byte, so values above 127 are passed as negative bytes.
        ToolkitDev.writeMcu(227, -125, 2, (byte) item, (byte) value);
    }

    /**
     * Returns null for every what, so callers must be prepared to receive no ModuleObject from
     * this module.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strs) {
        return null;
    }
}
