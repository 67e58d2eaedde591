/*
 * Bridges a serial CAN-bus adapter and the head unit. onReceive reassembles checksummed 0x2E
 * frames from raw serial chunks and hands each payload to parseFrame, which turns
 * air-conditioning, door, radar, key, steering and settings data into CanbusFactory parameters,
 * HandlerMain calls and simulated key events. The other direction runs through cmd,
 * onSwitchCommand and the many Runnable fields, which write to the MCU with ToolkitDev.writeMcu or
 * build framed packets with sendFrame. onInit sets feature flags and registers timer, watch and
 * event tasks according to CanBusState.lockState, and onRelease removes them. State shared between
 * callbacks lives in instance fields (receive buffer, countdowns, last-seen values) and in static
 * fields for fan level, seat level and the volume code.
 */
package module.canbus;

import module.sound.DataSound;

import module.radio.DataRadio;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;

import app.bluetooth.BtNotifiers;
import module.bt.DataBt;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;

import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;


import module.dvd.DataDvd;

import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;

import module.sound.EventSound;

import util.JumpPage;
import util.IReceiver;
import util.HandlerHelper;
import util.Print;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.HandlerRemove;
import util.ConcurrentSparseArray;
import util.EventUtil;

import dev.DataDev;
import dev.EventReceiver;
import dev.ToolkitDev;

import util.log.LogType;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * The inherited settings object is filled in by onInit and read again by setTempValue and
 * pushValue, so its syncEnabled flag decides whether the volume code is ever sent.
 */
public class CAR_0244_RZC_XP1_HavalH2 extends BaseModule implements IReceiver {
    /**
     * Fan level last passed to setFanLevel. It is static, so every instance and the static helpers
     * see one value; it is persisted under preference key 1.
     */
    public static int windLevel;
    /**
     * Seat level last set by setSeatLevel, always 0 or 1 after its clamp; persisted under key 2
     * and read by the state 24 light handling in parseFrame.
     */
    public static int seatLevel;
    /**
     * Volume code chosen by setTempValue from levelTable and sent by pushValue through the
     * DelayedSend registered for type 1.
     */
    public static int currentCode;
    /**
     * Maps a bounded source volume to the code that is sent: indices 0 to 33 map to themselves,
     * then 34, 35 and 36 map to 35, 37 and 40. The 37 entries match the upper bound 36 used in
     * setTempValue.
     */
    public static final int[] levelTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
            23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 35, 37, 40};
    /**
     * Index into keyTable of the key currently held, or 255 when none; a release frame sends the
     * mapped key for this index and then resets it to 255.
     */
    public int currentIndex = 255;
    /**
     * Preference store named after the class; key 1 holds the fan level and key 2 the seat level.
     */
    public SharedPreferencesHelper mSph;
    public final int sourceId = 1;

    public final int targetId = 2;
    public boolean ready;

    public int status;
    /**
     * Key code from the latest key frame; for command 34 frames bit 7 is forced on before the
     * keyTable lookup.
     */
    public int currentKey;
    /**
     * Set to the matched key code when a command 33 key frame finds a keyTable row with a nonzero
     * code; starts at 255.
     */
    public int brightness;
    /**
     * Rows of {incoming key code, key sent through CanbusKeys}, searched linearly by parseFrame.
     * While it is empty, key frames outside the explicitly handled codes send nothing.
     */
    public int[][] keyTable;
    /**
     * Reassembly buffer for serial bytes. Frames can arrive split across onReceive calls, so
     * unconsumed bytes stay here and are moved to index 0 at the end of each call.
     */
    public final byte[] rxBuffer;
    /**
     * Number of valid bytes currently held in rxBuffer.
     */
    public int rxLength;
    /**
     * Scan position for the next frame header during one onReceive call; it is back to 0 after
     * compaction.
     */
    public int rxStart;
    /**
     * When nonzero, a frame whose header sits at rxBuffer[0] is incomplete and this is the index
     * of its checksum byte; the next onReceive waits until the buffer reaches past that index.
     */
    public int rxExpected;
    /**
     * Tick countdown run by clockTask. cmd(1) and the key 57 press path set it to 6, and when it
     * reaches exactly 1 clockTask may press key 6 once.
     */
    public int retryCount;
    /**
     * State byte of the last command 34 key frame, stored as the signed byte value; a frame
     * repeating the same state is ignored, so only state changes produce key events.
     */
    public int lastToggle;

    /**
     * Only allocates buffers and sets defaults; all event, timer and watch registrations wait for
     * onInit.
     */
    public CAR_0244_RZC_XP1_HavalH2() {
        this.mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
        this.ready = false;
        this.status = 0;
        this.currentKey = 0;
        this.brightness = 255;
        this.keyTable = new int[][]{};
        this.rxBuffer = new byte[1024];
        this.rxLength = 0;
        this.rxStart = 0;
        this.rxExpected = 0;
        this.retryCount = 0;
        this.lastToggle = 0;
    }

    /**
     * Called with each chunk read from the serial adapter. Bytes are appended to rxBuffer, a
     * pending partial frame is finished first, then the rest is scanned for 0x2E headers; each
     * frame whose checksum matches goes to parseFrame without header and checksum, and the adapter
     * is sent one 0xFF byte. Example: 2E 21 02 05 01 D6 sums 0x21+0x02+0x05+0x01 = 0x29, inverted
     * 0xD6, so parseFrame gets the four bytes from index 1.
     */
    @Override
    public void onReceive(byte[] data) {
        // Every non-null chunk is logged as hex before any checks, including empty ones.
        if (data != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "" + Print.hex(data, 0, data.length));
        }
        // A null or empty read sleeps 100 ms before returning, which slows down a caller that
        // polls in a loop while no data arrives.
        if (data == null || data.length <= 0) {
            ToolkitApp.threadSleep(100L);
            return;
        }
        // If the new chunk would overflow the 1024-byte buffer, all held bytes, including a
        // partial frame, are dropped and reassembly starts over with this chunk.
        if (this.rxLength + data.length > 1024) {
            this.rxLength = 0;
            this.rxStart = 0;
            this.rxExpected = 0;
        }
        System.arraycopy(data, 0, this.rxBuffer, this.rxLength, data.length);
        this.rxLength += data.length;
        // A partial frame from an earlier call sits at index 0, with rxExpected already made
        // relative to it by the scan below.
        if (this.rxExpected != 0) {
            // The checksum is at index rxExpected, so the buffer must hold rxExpected + 1 bytes;
            // until then the call returns and keeps everything.
            if (this.rxExpected >= this.rxLength) {
                return;
            }
            // The checksum is the 8-bit sum of the bytes from index 1 (the command byte) up to the
            // byte before the checksum, inverted with XOR -1.
            byte sum = this.rxBuffer[1];
            for (int i = 2; i < this.rxExpected; i++) {
                sum = (byte) (sum + this.rxBuffer[i]);
            }
            if (((byte) (sum ^ -1)) == this.rxBuffer[this.rxExpected]) {
                parseFrame(this.rxBuffer, 1, this.rxExpected - 1);
                DataDev.SERIAL_CANBUS.write(new byte[]{-1});
                // On success scanning resumes after the checksum; on a mismatch it resumes at
                // index 1, so only the 0x2E header is skipped and a real header inside the bad
                // bytes can still be found.
                this.rxStart = this.rxExpected + 1;
            } else {
                this.rxStart = 1;
            }
            this.rxExpected = 0;
        }
        // A frame starts with 0x2E, its third byte is the payload length and the inverted byte sum follows the payload
        int limit = this.rxLength - 2;
        // The scan stops two bytes before the end because the length byte at rxStart + 2 must be
        // readable.
        while (this.rxStart < limit) {
            if (this.rxBuffer[this.rxStart] == 46) {
                // rxExpected becomes the absolute index of the checksum: header position + 3 +
                // payload length. Example: a header at 4 with length byte 2 puts the checksum at
                // 9.
                this.rxExpected = (this.rxBuffer[this.rxStart + 2] & 255) + this.rxStart + 3;
                // If the checksum has not arrived, rxExpected is made relative to the header and
                // the scan stops; the compaction below moves that header to index 0, which is what
                // the pending-frame branch above expects.
                if (this.rxExpected >= this.rxLength) {
                    this.rxExpected -= this.rxStart;
                    break;
                }
                byte sum = this.rxBuffer[this.rxStart + 1];
                for (int i = this.rxStart + 2; i < this.rxExpected; i++) {
                    sum = (byte) (sum + this.rxBuffer[i]);
                }
                if (((byte) (sum ^ -1)) == this.rxBuffer[this.rxExpected]) {
                    // parseFrame gets the frame from the command byte on; the size counts command,
                    // length and payload but not the checksum.
                    parseFrame(this.rxBuffer, this.rxStart + 1, (this.rxExpected - this.rxStart) - 1);
                    DataDev.SERIAL_CANBUS.write(new byte[]{-1});
                    // rxStart is set to the checksum index and the rxStart++ below steps past it;
                    // on a mismatch only the header byte is skipped.
                    this.rxStart = this.rxExpected;
                }
                this.rxExpected = 0;
            }
            this.rxStart++;
        }
        // Consumed bytes are dropped by shifting the remainder to the front, so rxStart and a
        // relative rxExpected both count from index 0 on the next call.
        if (this.rxStart != 0) {
            this.rxLength -= this.rxStart;
            if (this.rxLength != 0) {
                System.arraycopy(this.rxBuffer, this.rxStart, this.rxBuffer, 0, this.rxLength);
            }
            this.rxStart = 0;
        }
    }

    /**
     * Restores the seat level, registers the ACC, clock, menu and camera tasks used in every
     * state, then sets feature flags and extra listeners per CanBusState.lockState. Only states
     * 20, 25, 32 and 33 set syncEnabled and call init(), which creates the DelayedSend that
     * pushValue needs; in other states pushValue returns at once.
     */
    @Override
    public void onInit() {
        // Paired with removeTick in onRelease.
        this.mSph.addTick();
        // Reading key 2 and passing it through setSeatLevel resends the stored level as parameter
        // 164; the clamp keeps it at 0 or 1.
        setSeatLevel(this.mSph.get(2, 0));
        EventMain.NE_ACC_ON.addNotify(this.stateTask, 1);
        CanbusFactory.addTimerTask(this.clockTask);
        CanbusFactory.addTimerTask(this.menuTask);
        CanbusFactory.addWatchTask(this.cameraCheckTask);
        // Defaults used when lockState matches no case below; each case overrides only the flags
        // it names.
        this.settings.titles = new String[]{""};
        this.settings.airSupported = 1;
        this.settings.doorSupported = 1;
        this.settings.radarSupported = 1;
        this.settings.keySupported = 0;
        this.settings.popupSupported = 0;
        this.settings.keySupported = 0;
        this.settings.syncEnabled = 0;
        // lockState selects the feature set; values with no case keep the defaults set above.
        switch (CanBusState.lockState) {
            case 0:
            case 1:
                {
                    this.settings.keySupported = 1;
                }
                break;
            case 2:
                {
                    // States 2 and 3 write the same 51 command three times with the current
                    // alternate code, then flip alternateIndex between 0 and 1 so the next send
                    // uses the other code; state 3 differs only in the seventh value, 33 instead
                    // of 32.
                    ToolkitDev.writeMcu(227, 51, 5, 0, this.alternateCodes[this.alternateIndex % 2], 37, 32, 170);
                    ToolkitDev.writeMcu(227, 51, 5, 0, this.alternateCodes[this.alternateIndex % 2], 37, 32, 170);
                    ToolkitDev.writeMcu(227, 51, 5, 0, this.alternateCodes[this.alternateIndex % 2], 37, 32, 170);
                    this.alternateIndex = ++this.alternateIndex % 2;
                }
                break;
            case 3:
                {
                    ToolkitDev.writeMcu(227, 51, 5, 0, this.alternateCodes[this.alternateIndex % 2], 37, 33, 170);
                    ToolkitDev.writeMcu(227, 51, 5, 0, this.alternateCodes[this.alternateIndex % 2], 37, 33, 170);
                    ToolkitDev.writeMcu(227, 51, 5, 0, this.alternateCodes[this.alternateIndex % 2], 37, 33, 170);
                    this.alternateIndex = ++this.alternateIndex % 2;
                }
                break;
            case 4:
            case 16:
                {
                    this.settings.keySupported = 1;
                    this.settings.titles = new String[]{""};
                }
                break;
            case 5:
                {
                    this.settings.titles = new String[]{""};
                    this.settings.airSupported = 1;
                    this.settings.doorSupported = 1;
                    this.settings.radarSupported = 1;
                    this.settings.keySupported = 1;
                }
                break;
            case 6:
            case 11:
            case 13:
            case 17:
            case 30:
            case 35:
                {
                    this.settings.titles = new String[]{""};
                    this.settings.airSupported = 1;
                    this.settings.doorSupported = 1;
                    this.settings.radarSupported = 1;
                    this.settings.popupSupported = 1;
                    // These states also react to MCU air events through sentModeTask, which turns
                    // the key function into key 28 or 29.
                    EventReceiver.NE_MCUAIR.addNotify(sentModeTask, 1);
                }
                break;
            case 7:
            case 24:
                {
                    this.settings.titles = new String[]{""};
                    this.settings.airSupported = 1;
                    this.settings.doorSupported = 1;
                    this.settings.radarSupported = 1;
                    this.settings.popupSupported = 1;
                }
                break;
            case 8:
                {
                    this.settings.titles = new String[]{""};
                    this.settings.airSupported = 1;
                    this.settings.doorSupported = 1;
                    this.settings.radarSupported = 1;
                }
                break;
            case 9:
                {
                    this.settings.titles = new String[]{""};
                    this.settings.airSupported = 1;
                    this.settings.doorSupported = 1;
                    this.settings.radarSupported = 1;
                }
                break;
            case 10:
            case 18:
                {
                    this.settings.titles = new String[]{""};
                    this.settings.airSupported = 1;
                    this.settings.doorSupported = 1;
                    this.settings.radarSupported = 1;
                }
                break;
            case 12:
                {
                    this.settings.titles = new String[]{""};
                    this.settings.airSupported = 1;
                    this.settings.doorSupported = 1;
                    this.settings.radarSupported = 1;
                }
                break;
            case 14:
                {
                    this.settings.titles = null;
                    this.settings.airSupported = 1;
                    this.settings.doorSupported = 1;
                    this.settings.radarSupported = 1;
                }
                break;
            case 15:
                {
                    this.settings.titles = new String[]{""};
                    this.settings.airSupported = 1;
                    this.settings.doorSupported = 1;
                    this.settings.radarSupported = 1;
                    this.settings.popupSupported = 1;
                    EventReceiver.NE_MCUAIR.addNotify(sentModeTask, 1);
                }
                break;
            case 19:
            case 22:
            case 38:
            case 39:
                {
                    this.settings.titles = new String[]{""};
                    this.settings.airSupported = 1;
                    this.settings.doorSupported = 1;
                    this.settings.radarSupported = 1;
                    this.settings.popupSupported = 1;
                }
                break;
            case 20:
            case 25:
            case 32:
            case 33:
                {
                    // This group pushes GPS heading, the volume code, media titles and phone text
                    // to the vehicle. Setting syncEnabled to 1 is what lets setTempValue and
                    // pushValue act, init() registers the DelayedSend that pushValue posts to, and
                    // requestDisplayRefresh then seeds currentCode from the current source volume.
                    EventUtil.NE_GPS_ANGLE.addNotify(headingTask, 1);
                    this.settings.titles = new String[]{""};
                    this.settings.airSupported = 1;
                    this.settings.doorSupported = 1;
                    this.settings.radarSupported = 1;
                    this.settings.popupSupported = 1;
                    this.settings.syncEnabled = 1;
                    init();
                    requestDisplayRefresh();
                    EventSound.NE_VOL_SRC.addNotify(refreshTask, 1);
                    CanbusFactory.addTimerTask(syncTask);
                    BtNotifiers.numberNotifier.addNotify(modeTask, 1);
                    BtNotifiers.phoneStateNotifier.addNotify(modeTask, 1);
                    EventMain.NE_APP_ID.addNotify(zoneTask, 1);
                    EventMain.NE_ID3_TITLE.addNotify(tempLeftTask, 1);
                    EventMain.NE_ID3_ARTIST.addNotify(tempRightTask, 1);
                    EventMain.NE_ID3_ALBUM.addNotify(noopTask, 1);
                }
                break;
            case 21:
            case 29:
            case 31:
            case 40:
                {
                    EventUtil.NE_GPS_ANGLE.addNotify(headingTask, 1);
                    this.settings.titles = new String[]{""};
                    this.settings.airSupported = 1;
                    this.settings.doorSupported = 1;
                    this.settings.radarSupported = 1;
                    this.settings.popupSupported = 1;
                }
                break;
            case 23:
            case 34:
                {
                    EventUtil.NE_GPS_ANGLE.addNotify(headingTask, 1);
                    this.settings.titles = new String[]{""};
                    this.settings.airSupported = 1;
                    this.settings.doorSupported = 1;
                    this.settings.radarSupported = 1;
                    this.settings.popupSupported = 1;
                    // Same timer, phone, app and ID3 listeners as states 20, 25, 32 and 33, but
                    // without init() and with syncEnabled left 0, so pushValue returns at once
                    // here.
                    CanbusFactory.addTimerTask(syncTask);
                    BtNotifiers.numberNotifier.addNotify(modeTask, 1);
                    BtNotifiers.phoneStateNotifier.addNotify(modeTask, 1);
                    EventMain.NE_APP_ID.addNotify(zoneTask, 1);
                    EventMain.NE_ID3_TITLE.addNotify(tempLeftTask, 1);
                    EventMain.NE_ID3_ARTIST.addNotify(tempRightTask, 1);
                }
                break;
            case 26:
            case 27:
            case 36:
            case 37:
                {
                    EventUtil.NE_GPS_ANGLE.addNotify(headingTask, 1);
                    this.settings.titles = new String[]{""};
                    this.settings.airSupported = 1;
                    this.settings.doorSupported = 1;
                    this.settings.radarSupported = 1;
                    this.settings.popupSupported = 1;
                    // syncEnabled stays 0, so pushValue calls return immediately; syncTask still
                    // sends the state snapshot on each timer tick.
                    this.settings.syncEnabled = 0;
                    CanbusFactory.addTimerTask(syncTask);
                    BtNotifiers.numberNotifier.addNotify(modeTask, 1);
                    BtNotifiers.phoneStateNotifier.addNotify(modeTask, 1);
                    EventMain.NE_APP_ID.addNotify(zoneTask, 1);
                    EventMain.NE_ID3_TITLE.addNotify(tempLeftTask, 1);
                    EventMain.NE_ID3_ARTIST.addNotify(tempRightTask, 1);
                }
                break;
        }
        // No extra codes are offered in any state.
        this.settings.extraCodes = new int[0];
        // Configuration orientation 1 is portrait; the popup is switched off there whatever the
        // state.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.popupSupported = 0;
        }
        // State 28 is listed here although no case above handles it, so it keeps the default
        // flags.
        int lockState = CanBusState.lockState;
        if ((lockState == 5 || lockState == 7 || lockState == 14 || lockState == 28)
                && App.getInstance().getResources().getConfiguration().orientation == 1) {
            sendFrame(new byte[0]);
            EventMain.NE_ACC_ON.addNotify(stateTask, 1);
        }
    }

    /**
     * Passes a text to another component by starting a service with the text in the raw_text
     * extra; command 67 frames use it.
     */
    public final void sendNotification(String notificationText) {
        Intent intent = new Intent("");
        intent.putExtra("raw_text", notificationText);
        intent.setPackage("");
        App.getInstance().startService(intent);
    }

    /**
     * Handles UI switch presses given as {code, value}; arrays shorter than 2 are ignored. Toggle
     * codes 33 to 37 compare the wanted value with the current state in CanBusState.slotValues and
     * send only when they differ, so repeating the current state writes nothing. In states 2 and 3
     * the action goes out as a key code through sendKeyCode, elsewhere as a light command with a
     * sub-code and the new value.
     */
    @Override
    public void onSwitchCommand(int[] values) {
        if (values != null && values.length >= 2) {
            int code = values[0];
            ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + values[0] + "      value = " + values[1]);
            switch (code) {
                case 33:
                    // Example: code 33 with value 1 while slot 10 is 0 calls sendLightCommand(6,
                    // 1), which writes 227, -121, 2, 6, 1; with slot 10 already 1 nothing is sent.
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[10] == 0) {
                            switch (CanBusState.lockState) {
                                case 2:
                                case 3:
                                    {
                                        sendKeyCode(2);
                                    }
                                    break;
                                default:
                                    {
                                        sendLightCommand(6, 1);
                                    }
                                    break;
                            }
                        }
                    } else if (CanBusState.slotValues[10] == 1) {
                        switch (CanBusState.lockState) {
                            case 2:
                            case 3:
                                {
                                    sendKeyCode(1);
                                }
                                break;
                            default:
                                {
                                    sendLightCommand(6, 0);
                                }
                                break;
                        }
                    }
                    break;
                // Code 34 tracks slot 11; in states 2 and 3 both directions send key 16, elsewhere
                // sub-code 7 gets the new value.
                case 34:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[11] == 0) {
                            switch (CanBusState.lockState) {
                                case 2:
                                case 3:
                                    {
                                        sendKeyCode(16);
                                    }
                                    break;
                                default:
                                    {
                                        sendLightCommand(7, 1);
                                    }
                                    break;
                            }
                        }
                    } else if (CanBusState.slotValues[11] == 1) {
                        switch (CanBusState.lockState) {
                            case 2:
                            case 3:
                                {
                                    sendKeyCode(16);
                                }
                                break;
                            default:
                                {
                                    sendLightCommand(7, 0);
                                }
                                break;
                        }
                    }
                    break;
                // Code 35 tracks slot 13; states 2 and 3 send key 2 both ways, other states
                // sub-code 14.
                case 35:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[13] == 0) {
                            switch (CanBusState.lockState) {
                                case 2:
                                case 3:
                                    {
                                        sendKeyCode(2);
                                    }
                                    break;
                                default:
                                    {
                                        sendLightCommand(14, 1);
                                    }
                                    break;
                            }
                        }
                    } else if (CanBusState.slotValues[13] == 1) {
                        switch (CanBusState.lockState) {
                            case 2:
                            case 3:
                                {
                                    sendKeyCode(2);
                                }
                                break;
                            default:
                                {
                                    sendLightCommand(14, 0);
                                }
                                break;
                        }
                    }
                    break;
                // Code 36 tracks slot 65; key 38 both ways in states 2 and 3, sub-code 16
                // elsewhere.
                case 36:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[65] == 0) {
                            switch (CanBusState.lockState) {
                                case 2:
                                case 3:
                                    {
                                        sendKeyCode(38);
                                    }
                                    break;
                                default:
                                    {
                                        sendLightCommand(16, 1);
                                    }
                                    break;
                            }
                        }
                    } else if (CanBusState.slotValues[65] == 1) {
                        switch (CanBusState.lockState) {
                            case 2:
                            case 3:
                                {
                                    sendKeyCode(38);
                                }
                                break;
                            default:
                                {
                                    sendLightCommand(16, 0);
                                }
                                break;
                        }
                    }
                    break;
                // Code 37 tracks slot 16; key 4 both ways in states 2 and 3, sub-code 17
                // elsewhere.
                case 37:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[16] == 0) {
                            switch (CanBusState.lockState) {
                                case 2:
                                case 3:
                                    {
                                        sendKeyCode(4);
                                    }
                                    break;
                                default:
                                    {
                                        sendLightCommand(17, 1);
                                    }
                                    break;
                            }
                        }
                    } else if (CanBusState.slotValues[16] == 1) {
                        switch (CanBusState.lockState) {
                            case 2:
                            case 3:
                                {
                                    sendKeyCode(4);
                                }
                                break;
                            default:
                                {
                                    sendLightCommand(17, 0);
                                }
                                break;
                        }
                    }
                    break;
                // Outside states 2 and 3 code 38 is inverted: value 1 with slot 12 at 0 sends
                // sub-code 15 with 0, and value 0 with slot 12 at 1 sends 15 with 1. In states 2
                // and 3 slot 12 is compared with 1 and 2 instead and key 35 is sent. The block
                // returns, so it never runs on into code 39.
                case 38:
                    {
                        switch (CanBusState.lockState) {
                            case 2:
                            case 3:
                                {
                                    if (values[1] == 1) {
                                        if (CanBusState.slotValues[12] == 1) {
                                            sendKeyCode(35);
                                        }
                                    } else if (values[1] == 0 && CanBusState.slotValues[12] == 2) {
                                        sendKeyCode(35);
                                    }
                                    return;
                                }
                            default:
                                {
                                    if (values[1] == 1) {
                                        if (CanBusState.slotValues[12] == 0) {
                                            switch (CanBusState.lockState) {
                                                case 2:
                                                case 3:
                                                    {
                                                        sendKeyCode(35);
                                                    }
                                                    break;
                                                default:
                                                    {
                                                        sendLightCommand(15, 0);
                                                    }
                                                    break;
                                            }
                                        }
                                    } else if (values[1] == 0 && CanBusState.slotValues[12] == 1) {
                                        switch (CanBusState.lockState) {
                                            case 2:
                                            case 3:
                                                {
                                                    sendKeyCode(35);
                                                }
                                                break;
                                            default:
                                                {
                                                    sendLightCommand(15, 1);
                                                }
                                                break;
                                        }
                                    }
                                }
                                break;
                        }
                        return;
                    }
                case 39:
                    // Code 39 is a two-way step: value -1 gives key 20 or sub-code 8 with 1, any
                    // other value key 21 or sub-code 8 with 0.
                    if (values[1] == -1) {
                        switch (CanBusState.lockState) {
                            case 2:
                            case 3:
                                {
                                    sendKeyCode(20);
                                }
                                break;
                            default:
                                {
                                    sendLightCommand(8, 1);
                                }
                                break;
                        }
                    } else {
                        switch (CanBusState.lockState) {
                            case 2:
                            case 3:
                                {
                                    sendKeyCode(21);
                                }
                                break;
                            default:
                                {
                                    sendLightCommand(8, 0);
                                }
                                break;
                        }
                    }
                    break;
                case 41:
                    {
                        // Codes 41 and 42 are two-way pairs: a nonzero value sends the first key
                        // (9 or 11 in states 2 and 3, 30 or 32 elsewhere), zero the second (10 or
                        // 12, 31 or 33).
                        if (values[1] != 0) {
                            switch (CanBusState.lockState) {
                                case 2:
                                case 3:
                                    {
                                        sendKeyCode(9);
                                    }
                                    break;
                                default:
                                    {
                                        sendKeyCode(30);
                                    }
                                    break;
                            }
                        } else {
                            switch (CanBusState.lockState) {
                                case 2:
                                case 3:
                                    {
                                        sendKeyCode(10);
                                    }
                                    break;
                                default:
                                    {
                                        sendKeyCode(31);
                                    }
                                    break;
                            }
                        }
                    }
                    break;
                case 42:
                    {
                        if (values[1] != 0) {
                            switch (CanBusState.lockState) {
                                case 2:
                                case 3:
                                    {
                                        sendKeyCode(11);
                                    }
                                    break;
                                default:
                                    {
                                        sendKeyCode(32);
                                    }
                                    break;
                            }
                        } else {
                            switch (CanBusState.lockState) {
                                case 2:
                                case 3:
                                    {
                                        sendKeyCode(12);
                                    }
                                    break;
                                default:
                                    {
                                        sendKeyCode(33);
                                    }
                                    break;
                            }
                        }
                    }
                    break;
                case 55:
                    {
                        // Codes 55 and 56 turn the value into a step for sub-codes 11 and 13:
                        // below 17 gives 0, 17 to 31 gives (value - 16) * 2, above 31 gives 255.
                        // Example: 20 gives 8 and 31 gives 30, so moving from 31 to 32 jumps from
                        // 30 to 255.
                        if (values[1] < 17) {
                            ToolkitDev.writeMcu(227, -121, 2, 11, 0);
                        } else if (values[1] >= 17 && values[1] <= 31) {
                            ToolkitDev.writeMcu(227, -121, 2, 11, (values[1] - 16) * 2);
                        } else if (values[1] > 31) {
                            ToolkitDev.writeMcu(227, -121, 2, 11, 255);
                        }
                    }
                    break;
                case 56:
                    {
                        if (values[1] < 17) {
                            ToolkitDev.writeMcu(227, -121, 2, 13, 0);
                        } else if (values[1] >= 17 && values[1] <= 31) {
                            ToolkitDev.writeMcu(227, -121, 2, 13, (values[1] - 16) * 2);
                        } else if (values[1] > 31) {
                            ToolkitDev.writeMcu(227, -121, 2, 13, 255);
                        }
                    }
                    break;
                case 67:
                    {
                        // Values 2 to 5 map to 1 to 4 in the 131/3/10 write; any other value sends
                        // nothing.
                        switch (values[1]) {
                            case 2:
                                {
                                    ToolkitDev.writeMcu(227, 131, 3, 10, 1, 0);
                                }
                                break;
                            case 3:
                                {
                                    ToolkitDev.writeMcu(227, 131, 3, 10, 2, 0);
                                }
                                break;
                            case 4:
                                {
                                    ToolkitDev.writeMcu(227, 131, 3, 10, 3, 0);
                                }
                                break;
                            case 5:
                                {
                                    ToolkitDev.writeMcu(227, 131, 3, 10, 4, 0);
                                }
                                break;
                        }
                    }
                    break;
                case 68:
                    {
                        // Code 68 packs six on/off settings into twelve values: each odd value
                        // sends 0 and the following even value sends 1, for sub-codes 2, 3, 4, 5,
                        // 48 and 1 in that order. Example: 9 writes sub-code 48 with 0 and 10
                        // writes it with 1.
                        if (values[1] == 1) {
                            ToolkitDev.writeMcu(227, -121, 2, 2, 0);
                        } else if (values[1] == 2) {
                            ToolkitDev.writeMcu(227, -121, 2, 2, 1);
                        } else if (values[1] == 3) {
                            ToolkitDev.writeMcu(227, -121, 2, 3, 0);
                        } else if (values[1] == 4) {
                            ToolkitDev.writeMcu(227, -121, 2, 3, 1);
                        } else if (values[1] == 5) {
                            ToolkitDev.writeMcu(227, -121, 2, 4, 0);
                        } else if (values[1] == 6) {
                            ToolkitDev.writeMcu(227, -121, 2, 4, 1);
                        } else if (values[1] == 7) {
                            ToolkitDev.writeMcu(227, -121, 2, 5, 0);
                        } else if (values[1] == 8) {
                            ToolkitDev.writeMcu(227, -121, 2, 5, 1);
                        } else if (values[1] == 9) {
                            ToolkitDev.writeMcu(227, -121, 2, 48, 0);
                        } else if (values[1] == 10) {
                            ToolkitDev.writeMcu(227, -121, 2, 48, 1);
                        } else if (values[1] == 11) {
                            ToolkitDev.writeMcu(227, -121, 2, 1, 0);
                        } else if (values[1] == 12) {
                            ToolkitDev.writeMcu(227, -121, 2, 1, 1);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Opens the air activity unless a boolean system property disables it or it is already on top.
     * Flag 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, so the activity starts in its own task. Key
     * frames 55 to 57 apply the same two checks before calling this.
     */
    public final void launchAirActivity() {
        boolean showDuduAirSetting = SystemProperties.getBoolean("persist.fyt.showduduair", false);
        if (!showDuduAirSetting && !getTopActivityName().equals("com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP")) {
            Intent intent = new Intent();
            intent.setClassName("", "com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }
    }

    /**
     * Seeds currentCode from the current source volume through setTempValue; nothing is written
     * until pushValue runs.
     */
    public final void requestDisplayRefresh() {
        setTempValue(DataSound.sVolSrc);
    }

    /**
     * Stores the level in the static field, writes it to the MCU as sub-code 2 of the 131/3
     * command (cast to byte), and persists it with a delayed write only when it differs from key
     * 1. onRelease calls it with the stored value.
     */
    public final void setFanLevel(int windLevel) {
        CAR_0244_RZC_XP1_HavalH2.windLevel = windLevel;
        ToolkitDev.writeMcu(227, 131, 3, 2, (byte) windLevel, 0);
        if (this.mSph.get(1, 0) != CAR_0244_RZC_XP1_HavalH2.windLevel) {
            this.mSph.putDelay(1, CAR_0244_RZC_XP1_HavalH2.windLevel);
        }
    }

    /**
     * Clamps to 0..1, so 5 becomes 1 and -2 becomes 0, publishes parameter 164 and persists to key
     * 2 when changed. Called from onInit with the stored value and from cmd(2) when ints[0] is
     * 255.
     */
    public final void setSeatLevel(int seatLevel) {
        if (seatLevel < 0) {
            seatLevel = 0;
        } else if (seatLevel > 1) {
            seatLevel = 1;
        }
        CAR_0244_RZC_XP1_HavalH2.seatLevel = seatLevel;
        CanbusFactory.sendParam(164, seatLevel);
        if (this.mSph.get(2, 0) != CAR_0244_RZC_XP1_HavalH2.seatLevel) {
            this.mSph.putDelay(2, CAR_0244_RZC_XP1_HavalH2.seatLevel);
        }
    }

    /**
     * States 2 and 3 route the key through cmd(0), which writes the 51 command three times and
     * flips alternateIndex. Elsewhere a press (1) and a release (0) are written 200 ms apart,
     * blocking the calling thread for that time.
     */
    public final void sendKeyCode(int keyCode) {
        switch (CanBusState.lockState) {
            case 2:
            case 3:
                {
                    cmd(0, new int[]{keyCode}, null, null);
                }
                break;
            default:
                {
                    ToolkitDev.writeMcu(227, -124, 2, keyCode, 1);
                    ToolkitApp.threadSleep(200L);
                    ToolkitDev.writeMcu(227, -124, 2, keyCode, 0);
                }
                break;
        }
    }

    /**
     * Writes the -121 command with a sub-code and a value; callers pass 0 or 1 as the value.
     */
    public final void sendLightCommand(int code, int value) {
        ToolkitDev.writeMcu(227, -121, 2, code, value);
    }

    /**
     * Runs 4 s after the light bit of a command 125 frame clears while lightTimer is still
     * positive. In state 24 it pulses sub-code 26 on then off 100 ms apart; elsewhere it writes
     * sub-code 10 with 2 or 1 depending on passengerMode. It then stops the lightTimer countdown.
     */
    public Runnable lightTask = new Runnable() {
        @Override
        public void run() {
            switch (CanBusState.lockState) {
                case 24:
                    {
                        ToolkitDev.writeMcu(227, 131, 3, 26, 1, 0);
                        ToolkitApp.threadSleep(100L);
                        ToolkitDev.writeMcu(227, 131, 3, 26, 0, 0);
                    }
                    break;
                default:
                    {
                        if (CAR_0244_RZC_XP1_HavalH2.this.passengerMode == 1) {
                            ToolkitDev.writeMcu(227, 131, 3, 10, 2, 0);
                        } else {
                            ToolkitDev.writeMcu(227, 131, 3, 10, 1, 0);
                        }
                    }
                    break;
            }
            CanbusKeys.unschedule(CAR_0244_RZC_XP1_HavalH2.this.timerTask);
        }
    };
    /**
     * Countdown set to 20 when the light bit turns on and lowered by one on each scheduled run of
     * timerTask; while it is positive, the bit turning off defers the restore through lightTask.
     */
    public int lightTimer = 0;
    /**
     * Last light bit (bit 3 of byte 3) seen in a command 125 sub-type 1 frame; only changes of it
     * act.
     */
    public int lightState = 0;
    public Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            CAR_0244_RZC_XP1_HavalH2.this.lightTimer--;
        }
    };
    /**
     * Same as lightTask for the bit 4 path, stopping signalTimerTask instead of timerTask.
     */
    public Runnable signalTask = new Runnable() {
        @Override
        public void run() {
            switch (CanBusState.lockState) {
                case 24:
                    {
                        ToolkitDev.writeMcu(227, 131, 3, 26, 1, 0);
                        ToolkitApp.threadSleep(100L);
                        ToolkitDev.writeMcu(227, 131, 3, 26, 0, 0);
                    }
                    break;
                default:
                    {
                        if (CAR_0244_RZC_XP1_HavalH2.this.passengerMode == 1) {
                            ToolkitDev.writeMcu(227, 131, 3, 10, 2, 0);
                        } else {
                            ToolkitDev.writeMcu(227, 131, 3, 10, 1, 0);
                        }
                    }
                    break;
            }
            CanbusKeys.unschedule(CAR_0244_RZC_XP1_HavalH2.this.signalTimerTask);
        }
    };
    /**
     * Countdown for the bit 4 path, used the way lightTimer is.
     */
    public int signalTimer = 0;
    /**
     * Last bit 4 value seen in command 125 sub-type 1 frames.
     */
    public int signalState = 0;
    public Runnable signalTimerTask = new Runnable() {
        @Override
        public void run() {
            CAR_0244_RZC_XP1_HavalH2.this.signalTimer--;
        }
    };
    /**
     * Two codes used in turn by the 51 command; alternateIndex picks one and flips after each
     * triple send, so consecutive sends use 34, 204, 34 and so on.
     */
    public int[] alternateCodes = new int[]{34, 204};
    public int alternateIndex = 0;
    /**
     * Set once a command 125 sub-type 8 frame arrives; from then on command 48 steering frames are
     * ignored, so only the 125 path reports the angle.
     */
    public boolean cameraBusy = false;
    /**
     * Watch task: while a particular camera app is on top, or a system property says it is shown,
     * writes the 144/2/48/0 command on each run.
     */
    public Runnable cameraCheckTask = new Runnable() {
        @Override
        public void run() {
            if (JumpPage.isAppTop("com.valdetra.fourcamera2")
                    || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(227, 144, 2, 48, 0);
            }
        }
    };
    /**
     * heading is the folded GPS angle, headingCode its sector and headingLevel the last sector
     * processed; 255 means none yet, so the first reading always counts as a change.
     */
    public float heading = 0.0F;
    public int headingLevel = 255;
    public int headingCode = 255;
    /**
     * Folds the GPS angle into 0..360 and maps it to eight 45-degree sectors centred on 0, 45, 90
     * and so on, coded 3, 6, 0, 4, 1, 5, 2, 7 going round; anything unmatched, such as NaN, gives
     * 15. Example: -30 folds to 330 and gives 7; 400 folds to 40 and gives 6.
     */
    public Runnable headingTask = new Runnable() {
        @Override
        public void run() {
            CAR_0244_RZC_XP1_HavalH2.this.heading = DataMain.sGpsAngle;
            // Exactly 360 is not folded and falls in the first sector together with 0.
            if (CAR_0244_RZC_XP1_HavalH2.this.heading > 360.0F) {
                CAR_0244_RZC_XP1_HavalH2.this.heading %= 360.0F;
            }
            // Java's % keeps the sign, so -30 % 360 stays -30; subtracting its absolute value from
            // 360 gives 330.
            if (CAR_0244_RZC_XP1_HavalH2.this.heading < 0.0F) {
                CAR_0244_RZC_XP1_HavalH2.this.heading %= 360.0F;
                CAR_0244_RZC_XP1_HavalH2.this.heading = 360.0F - Math.abs(CAR_0244_RZC_XP1_HavalH2.this.heading);
            }
            if (CAR_0244_RZC_XP1_HavalH2.this.heading <= 22.5D && CAR_0244_RZC_XP1_HavalH2.this.heading >= 0.0F || CAR_0244_RZC_XP1_HavalH2.this.heading >= 337.5D && CAR_0244_RZC_XP1_HavalH2.this.heading <= 360.0F) {
                CAR_0244_RZC_XP1_HavalH2.this.headingCode = 3;
            } else if (CAR_0244_RZC_XP1_HavalH2.this.heading > 22.5D && CAR_0244_RZC_XP1_HavalH2.this.heading < 67.5D) {
                CAR_0244_RZC_XP1_HavalH2.this.headingCode = 6;
            } else if (CAR_0244_RZC_XP1_HavalH2.this.heading >= 67.5D && CAR_0244_RZC_XP1_HavalH2.this.heading <= 112.5D) {
                CAR_0244_RZC_XP1_HavalH2.this.headingCode = 0;
            } else if (CAR_0244_RZC_XP1_HavalH2.this.heading > 112.5D && CAR_0244_RZC_XP1_HavalH2.this.heading < 157.5D) {
                CAR_0244_RZC_XP1_HavalH2.this.headingCode = 4;
            } else if (CAR_0244_RZC_XP1_HavalH2.this.heading >= 157.5D && CAR_0244_RZC_XP1_HavalH2.this.heading <= 202.5D) {
                CAR_0244_RZC_XP1_HavalH2.this.headingCode = 1;
            } else if (CAR_0244_RZC_XP1_HavalH2.this.heading > 202.5D && CAR_0244_RZC_XP1_HavalH2.this.heading < 247.5D) {
                CAR_0244_RZC_XP1_HavalH2.this.headingCode = 5;
            } else if (CAR_0244_RZC_XP1_HavalH2.this.heading >= 247.5D && CAR_0244_RZC_XP1_HavalH2.this.heading <= 292.5D) {
                CAR_0244_RZC_XP1_HavalH2.this.headingCode = 2;
            } else if (CAR_0244_RZC_XP1_HavalH2.this.heading > 292.5D && CAR_0244_RZC_XP1_HavalH2.this.heading < 337.5D) {
                CAR_0244_RZC_XP1_HavalH2.this.headingCode = 7;
            } else {
                CAR_0244_RZC_XP1_HavalH2.this.headingCode = 15;
            }
            // Only a change of sector is written, and only when DataMain.sGpsStarNo is above 2.
            if (CAR_0244_RZC_XP1_HavalH2.this.headingCode != CAR_0244_RZC_XP1_HavalH2.this.headingLevel) {
                if (DataMain.sGpsStarNo > 2) {
                    ToolkitDev.writeMcu(227, -125, 3, 21, CAR_0244_RZC_XP1_HavalH2.this.headingCode, 0);
                }
                CAR_0244_RZC_XP1_HavalH2.this.headingLevel = CAR_0244_RZC_XP1_HavalH2.this.headingCode;
            }
        }
    };
    public boolean flag = false;
    /**
     * Runs on ID3 title changes: sends the title as text id -60 while app id 8 is active,
     * otherwise an empty text.
     */
    public Runnable tempLeftTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAppId == 8) {
                CAR_0244_RZC_XP1_HavalH2.this.sendText((byte) -60, DataMain.sId3Title);
            } else {
                CAR_0244_RZC_XP1_HavalH2.this.sendText((byte) -60, "");
            }
        }
    };
    /**
     * Runs on ID3 artist changes: same rule as tempLeftTask but with text id -58 and the artist.
     */
    public Runnable tempRightTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAppId == 8) {
                CAR_0244_RZC_XP1_HavalH2.this.sendText((byte) -58, DataMain.sId3Artist);
            } else {
                CAR_0244_RZC_XP1_HavalH2.this.sendText((byte) -58, "");
            }
        }
    };
    /**
     * Last app id seen by zoneTask; 255 makes the first notification count as a change.
     */
    public int lastZone = 255;
    /**
     * On an app id change writes the 136/3 command with three zeros, except when the new id is 13;
     * the id is recorded either way.
     */
    public Runnable zoneTask = new Runnable() {
        @Override
        public void run() {
            if (CAR_0244_RZC_XP1_HavalH2.this.lastZone != DataMain.sAppId) {
                if (DataMain.sAppId != 13) {
                    ToolkitDev.writeMcu(227, 136, 3, 0, 0, 0);
                }
                CAR_0244_RZC_XP1_HavalH2.this.lastZone = DataMain.sAppId;
            }
        }
    };
    /**
     * Timer task: sends the air config and the active source's status on each tick.
     */
    public Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            CAR_0244_RZC_XP1_HavalH2.this.sendStateSnapshot();
        }
    };

    /**
     * Does nothing when run; it is registered for ID3 album changes only in states 20, 25, 32 and
     * 33.
     */
    public Runnable noopTask = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * lastAirMode holds the last DataBt.sPhoneState and lastTitle the last phone number, so
     * modeTask can tell what changed.
     */
    public int lastAirMode = -1;
    public String lastTitle = "";
    /**
     * Runs on Bluetooth number and phone state changes and calls sendTitleCode only when one of
     * them changed while app id 2 is active. Changes seen under another app id are still recorded,
     * so they are not sent later. A null number is stored as "" and counts only if the state
     * changed too: state unchanged and number going from "123" to null sends nothing.
     */
    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {
            boolean modeChanged = false;
            if (CAR_0244_RZC_XP1_HavalH2.this.lastAirMode != DataBt.sPhoneState) {
                CAR_0244_RZC_XP1_HavalH2.this.lastAirMode = DataBt.sPhoneState;
                modeChanged = true;
            }
            boolean shouldSend = modeChanged;
            if (!CAR_0244_RZC_XP1_HavalH2.this.lastTitle.equals(DataBt.sPhoneNumber)) {
                CAR_0244_RZC_XP1_HavalH2.this.lastTitle = DataBt.sPhoneNumber;
                shouldSend = true;
                if (CAR_0244_RZC_XP1_HavalH2.this.lastTitle == null) {
                    CAR_0244_RZC_XP1_HavalH2.this.lastTitle = "";
                    shouldSend = modeChanged;
                }
            }
            if (DataMain.sAppId == 2 && shouldSend) {
                CAR_0244_RZC_XP1_HavalH2.this.sendTitleCode(CAR_0244_RZC_XP1_HavalH2.this.lastAirMode, CAR_0244_RZC_XP1_HavalH2.this.lastTitle);
            }
        }
    };
    /**
     * passengerMode chooses value 2 or 1 when lights are restored; lastPercent is the last slide
     * value from command 51 frames; slideActive marks that the next command 51 frame only sets a
     * baseline.
     */
    public int passengerMode = 0;
    public int lastPercent = 0;
    public boolean slideActive = false;
    /**
     * Runs on MCU air events in some states: key function 0 sends key 29 and 1 sends key 28
     * through sendKeyCode; other values send nothing.
     */
    public Runnable sentModeTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sMcuAirKeyfunction == 0) {
                CAR_0244_RZC_XP1_HavalH2.this.sendKeyCode(29);
            } else if (DataMain.sMcuAirKeyfunction == 1) {
                CAR_0244_RZC_XP1_HavalH2.this.sendKeyCode(28);
            }
        }
    };

    /**
     * Timer task repeating the 133/1 command with a value chosen by lockState; states with no
     * case, including 2 and 3, write nothing. Several states share a value, e.g. 20, 25, 26, 27,
     * 36 and 37 all send 13.
     */
    public Runnable menuTask = new Runnable() {
        @Override
        public void run() {
            switch (CanBusState.lockState) {
                case 0:
                case 1:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 1);
                        return;
                    }
                case 4:
                case 16:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 2);
                        return;
                    }
                case 5:
                case 28:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 3);
                        return;
                    }
                case 6:
                case 11:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 4);
                        return;
                    }
                case 7:
                case 14:
                case 24:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 5);
                        return;
                    }
                case 8:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 6);
                        return;
                    }
                case 9:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 7);
                        return;
                    }
                case 10:
                case 18:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 8);
                        return;
                    }
                case 12:
                case 15:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 10);
                        return;
                    }
                case 17:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 32);
                        return;
                    }
                case 19:
                case 22:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 14);
                        return;
                    }
                case 20:
                case 25:
                case 26:
                case 27:
                case 36:
                case 37:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 13);
                        return;
                    }
                case 21:
                case 23:
                case 34:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 15);
                        return;
                    }
                case 29:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 17);
                        return;
                    }
                case 30:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 18);
                        return;
                    }
                case 31:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 33);
                        return;
                    }
                case 32:
                case 33:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 34);
                        return;
                    }
                case 35:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 35);
                        return;
                    }
                case 38:
                case 39:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 19);
                        return;
                    }
                case 40:
                    {
                        ToolkitDev.writeMcu(227, 133, 1, 38);
                        return;
                    }
            }
        }
    };

    /**
     * Timer task writing the local hour and minute on each tick, then running the retryCount
     * countdown. Example: after retryCount is set to 6, the fifth tick brings it to 1 and, if the
     * air activity is on top, key 6 is pressed and released once; the sixth tick brings it to 0
     * where it stays.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            ToolkitDev.writeMcu(227, 131, 3, 3, (byte) time.hour, (byte) time.minute);
            if (CAR_0244_RZC_XP1_HavalH2.this.retryCount > 0) {
                CAR_0244_RZC_XP1_HavalH2.this.retryCount = CAR_0244_RZC_XP1_HavalH2.this.retryCount - 1;
            }
            // The key is sent only at exactly 1, so it fires once per arming.
            if (CAR_0244_RZC_XP1_HavalH2.this.retryCount == 1) {
                String topActivityName = CAR_0244_RZC_XP1_HavalH2.this.getTopActivityName();
                if (topActivityName.equals("com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP")) {
                    CanbusKeys.sendKey(6, 0);
                    CanbusKeys.sendKey(6, 1);
                }
            }
        }
    };

    /**
     * Run budget for retryTask, reset to 5 whenever stateTask schedules it or the task stops
     * itself.
     */
    public byte retryBudget = 5;
    /**
     * Repeating task started by stateTask. Each run lowers the budget before testing it, so a
     * budget of 5 gives four writes: at 4, 3, 2 and 1 it writes, at 0 it unschedules itself and
     * resets to 5. States 20, 25, 33, 36 and 37 also write sub-code 63 and push the volume code.
     */
    public Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            CAR_0244_RZC_XP1_HavalH2 canAirController = CAR_0244_RZC_XP1_HavalH2.this;
            byte b = (byte) (canAirController.retryBudget - 1);
            canAirController.retryBudget = b;
            if (b > 0) {
                switch (CanBusState.lockState) {
                    case 20:
                    case 25:
                    case 33:
                    case 36:
                    case 37:
                        {
                            ToolkitDev.writeMcu(227, 144, 2, 63, 0);
                            ToolkitDev.writeMcu(227, 144, 2, 127, 0);
                            CAR_0244_RZC_XP1_HavalH2.this.pushValue();
                        }
                        break;
                    default:
                        {
                            ToolkitDev.writeMcu(227, 144, 2, 127, 0);
                        }
                        break;
                }
            } else {
                CanbusKeys.unscheduleRepeat(CAR_0244_RZC_XP1_HavalH2.this.retryTask);
                CAR_0244_RZC_XP1_HavalH2.this.retryBudget = 5;
            }
        }
    };

    /**
     * Repeating task scheduled in states 5, 7, 14 and 28. It calls sendFrame while clearCountdown
     * is 0 and otherwise lowers the count by one; cmd(4) sets the count to 1, so the next run only
     * counts down and the one after calls sendFrame again.
     */
    public Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            if (CAR_0244_RZC_XP1_HavalH2.this.clearCountdown == 0) {
                CAR_0244_RZC_XP1_HavalH2.sendFrame(new byte[0]);
            }
            if (CAR_0244_RZC_XP1_HavalH2.this.clearCountdown > 0) {
                CAR_0244_RZC_XP1_HavalH2.this.clearCountdown = CAR_0244_RZC_XP1_HavalH2.this.clearCountdown - 1;
            }
        }
    };
    public int clearCountdown = 0;

    /**
     * Runs on ACC changes. ACC on sets slideActive so the first command 51 frame only records a
     * baseline, ACC off clears it, and lastPercent resets to 0 either way. It then restarts
     * retryTask with a full budget, plus clearTask in states 5, 7, 14 and 28.
     */
    public Runnable stateTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAccOn == 0) {
                CAR_0244_RZC_XP1_HavalH2.this.slideActive = false;
            } else if (DataMain.sAccOn == 1 && !CAR_0244_RZC_XP1_HavalH2.this.slideActive) {
                CAR_0244_RZC_XP1_HavalH2.this.slideActive = true;
            }
            CAR_0244_RZC_XP1_HavalH2.this.lastPercent = 0;
            switch (CanBusState.lockState) {
                case 5:
                case 7:
                case 14:
                case 28:
                    {
                        CanbusKeys.scheduleRepeat(CAR_0244_RZC_XP1_HavalH2.this.clearTask);
                        CanbusKeys.scheduleRepeat(CAR_0244_RZC_XP1_HavalH2.this.retryTask);
                        CAR_0244_RZC_XP1_HavalH2.this.retryBudget = 5;
                    }
                    break;
                default:
                    {
                        CanbusKeys.scheduleRepeat(CAR_0244_RZC_XP1_HavalH2.this.retryTask);
                        CAR_0244_RZC_XP1_HavalH2.this.retryBudget = 5;
                    }
                    break;
            }
        }
    };
    public int pendingKey = -1;

    /**
     * Runs on volume source changes in states 20, 25, 32 and 33 and posts the current volume code
     * through pushValue.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CAR_0244_RZC_XP1_HavalH2.this.pushValue();
        }
    };

    /**
     * Registers a DelayedSend for type 1 with a 100 ms delay in the static handlerMap; until this
     * runs, dispatchValue(1, ...) writes nothing.
     */
    public final void init() {
        handlerMap.put(1, new DelayedSend(1, 100));
    }

    /**
     * Entry point for commands from the rest of the app, dispatched on codeCmd with arguments in
     * ints. Codes 6 to 9 and the touch path are length-checked, while codes 0, 4 and the second
     * branch of 1005 index ints directly, so callers must supply enough values there.
     */
    @Override
    public void cmd(int codeCmd, int[] ints, float[] floats, String[] strings) {
        if (codeCmd != 0) {
            if (codeCmd != 1) {
                if (codeCmd != 2) {
                    if (codeCmd != 4) {
                        if (codeCmd != 1003) {
                            if (codeCmd != 1005) {
                                if (codeCmd != 1029) {
                                    switch (codeCmd) {
                                        // Codes 6 to 9 forward two or three values straight into
                                        // MCU commands 224, 136, 134 and 144; arrays that are too
                                        // short are ignored.
                                        case 6:
                                            if (ints != null && ints.length >= 2) {
                                                ToolkitDev.writeMcu(227, 224, 2, ints[0], ints[1]);
                                            }
                                            break;
                                        case 7:
                                            if (ints != null && ints.length >= 3) {
                                                ToolkitDev.writeMcu(227, 136, 3, ints[0], ints[1], ints[2]);
                                            }
                                            break;
                                        case 8:
                                            if (ints != null && ints.length >= 2) {
                                                ToolkitDev.writeMcu(227, 134, 2, ints[0], ints[1]);
                                            }
                                            break;
                                        case 9:
                                            if (ints != null && ints.length >= 2) {
                                                ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (hasLength(ints, 2)) {
                                    // Touch event with ints holding state, x and y. Only state 0
                                    // in landscape is handled, and regions are scaled from a 1024
                                    // by 600 layout; the first matching region wins, so the
                                    // top-right corner is tested before the wider top-left block.
                                    ObjApp.getMsgView().log(LogType.CANBUS, "touch_x = " + ints[1] + "\\\\\\touch_y = " + ints[2] + "touch_state = " + ints[0]);
                                    if (App.getInstance().getResources().getConfiguration().orientation != 1) {
                                        int touchX = ints[1];
                                        int touchY = ints[2];
                                        if (ints[0] == 0) {
                                            // Example on a 1280 by 720 screen: the corner is x >
                                            // 1280 - 87 = 1193 and y < 84, and a touch there
                                            // writes sub-code 10 with 5; integer division rounds
                                            // each bound down.
                                            if (touchX > ObjApp.getWidth() - (ObjApp.getWidth() * 70 / 1024) && touchY < ((ObjApp.getHeight() * 70) / 600)) {
                                                ToolkitDev.writeMcu(227, 131, 3, 10, 5, 0);
                                            } else if (touchX < (ObjApp.getWidth() * 360) / 1024 && touchY < (ObjApp.getHeight() * 150) / 600) {
                                                ToolkitDev.writeMcu(227, 131, 3, 10, 1, 0);
                                            } else if (touchX < (ObjApp.getWidth() * 100) / 1024 && touchY < (ObjApp.getHeight() * 450) / 600 && touchY > (ObjApp.getHeight() * 200) / 600) {
                                                ToolkitDev.writeMcu(227, 131, 3, 10, 3, 0);
                                            } else if (touchX < (ObjApp.getWidth() * 420) / 1024 && touchX > (ObjApp.getWidth() * 220) / 1024 && touchY < (ObjApp.getHeight() * 450) / 600 && touchY > (ObjApp.getHeight() * 200) / 600) {
                                                ToolkitDev.writeMcu(227, 131, 3, 10, 4, 0);
                                            } else if (touchX < (ObjApp.getWidth() * 260) / 1024 && touchY > (ObjApp.getHeight() * 480) / 600) {
                                                ToolkitDev.writeMcu(227, 131, 3, 10, 2, 0);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // States 0, 1, 4, 5 and 28 clamp ints[0] to 0..2, add 1 and pass
                                // it to setFanLevel, so the stored level is 1 to 3; the caller's
                                // array is changed in place. Example: 7 becomes 2, then 3.
                                switch (CanBusState.lockState) {
                                    case 0:
                                    case 1:
                                    case 4:
                                    case 5:
                                    case 28:
                                        {
                                            if (ints != null && ints.length > 0) {
                                                if (ints[0] < 0) {
                                                    ints[0] = 0;
                                                } else if (ints[0] > 2) {
                                                    ints[0] = 2;
                                                }
                                                ints[0] = ints[0] + 1;
                                                setFanLevel(ints[0]);
                                            }
                                        }
                                        break;
                                    default:
                                        {
                                            // Other states: 10 writes 5 and any other value writes
                                            // ints[0] + 1, so 0 writes 1.
                                            if (ints[0] == 10) {
                                                ToolkitDev.writeMcu(227, 131, 3, 10, 5, 0);
                                            } else {
                                                ToolkitDev.writeMcu(227, 131, 3, 10, ints[0] + 1, 0);
                                            }
                                        }
                                        break;
                                }
                            }
                        } else {
                            // State 24 pulses sub-code 26 on then off 100 ms apart; other states
                            // write sub-code 1 with 0 while DataMain.sHostBackcar is 1 and with 1
                            // otherwise.
                            switch (CanBusState.lockState) {
                                case 24:
                                    {
                                        ToolkitDev.writeMcu(227, 131, 3, 26, 1, 0);
                                        ToolkitApp.threadSleep(100L);
                                        ToolkitDev.writeMcu(227, 131, 3, 26, 0, 0);
                                    }
                                    break;
                                default:
                                    {
                                        if (DataMain.sHostBackcar == 1) {
                                            ToolkitDev.writeMcu(227, 131, 3, 1, 0, 0);
                                        } else {
                                            ToolkitDev.writeMcu(227, 131, 3, 1, 1, 0);
                                        }
                                    }
                                    break;
                            }
                        }
                    } else {
                        // Builds a 0x2E frame with command byte -57, length 6 and ints[0] to
                        // ints[5], leaving the last byte 0 for sendFrame to replace with the
                        // checksum; ints needs six values. When all six are zero it waits 100 ms
                        // and makes a second sendFrame call, then arms clearTask's countdown.
                        CAR_0244_RZC_XP1_HavalH2.sendFrame(new byte[]{46, -57, 6, (byte) ints[0], (byte) ints[1], (byte) ints[2], (byte) ints[3], (byte) ints[4],
                                (byte) ints[5], 0});
                        if (ints[0] == 0 && ints[1] == 0 && ints[2] == 0 && ints[3] == 0 && ints[4] == 0 && ints[5] == 0) {
                            ToolkitApp.threadSleep(100L);
                            CAR_0244_RZC_XP1_HavalH2.sendFrame(new byte[0]);
                        }
                        this.clearCountdown = 1;
                    }
                } else if (ints != null && ints.length >= 2) {
                    // ints[0] of 255 is a seat level request that goes through setSeatLevel's
                    // clamp; any other value is a 131/3 sub-code written with ints[1].
                    if (ints[0] == 255) {
                        setSeatLevel(ints[1]);
                    } else {
                        ToolkitDev.writeMcu(227, 131, 3, ints[0], ints[1], 0);
                    }
                }
            } else if (ints != null && ints.length >= 2) {
                // Arms the clockTask countdown before writing the -124 key command, so about five
                // ticks later the air activity may receive key 6.
                this.retryCount = 6;
                ToolkitDev.writeMcu(227, -124, 2, ints[0], ints[1]);
            }
        } else {
            // Writes the 51 command carrying ints[0] three times with the current alternate code;
            // state 3 uses 33 and all other states 32 as the seventh value, and alternateIndex
            // flips afterwards. sendKeyCode arrives here in states 2 and 3.
            switch (CanBusState.lockState) {
                case 3:
                    {
                        ToolkitDev.writeMcu(227, 51, 5, ints[0], this.alternateCodes[this.alternateIndex % 2], 37, 33, 170);
                        ToolkitDev.writeMcu(227, 51, 5, ints[0], this.alternateCodes[this.alternateIndex % 2], 37, 33, 170);
                        ToolkitDev.writeMcu(227, 51, 5, ints[0], this.alternateCodes[this.alternateIndex % 2], 37, 33, 170);
                    }
                    break;
                default:
                    {
                        ToolkitDev.writeMcu(227, 51, 5, ints[0], this.alternateCodes[this.alternateIndex % 2], 37, 32, 170);
                        ToolkitDev.writeMcu(227, 51, 5, ints[0], this.alternateCodes[this.alternateIndex % 2], 37, 32, 170);
                        ToolkitDev.writeMcu(227, 51, 5, ints[0], this.alternateCodes[this.alternateIndex % 2], 37, 32, 170);
                    }
                    break;
            }
            this.alternateIndex = ++this.alternateIndex % 2;
        }
    }

    /**
     * Undoes onInit: removes the tick, re-sends the stored fan level, and removes the timer,
     * watch, repeat and event registrations made by onInit or stateTask. Removals run in every
     * state, including for listeners only some states registered.
     */
    @Override
    public void onRelease() {
        this.mSph.removeTick();
        setFanLevel(this.mSph.get(1, 0));
        CanbusFactory.removeTimerTask(this.clockTask);
        CanbusFactory.removeTimerTask(this.menuTask);
        EventReceiver.NE_MCUAIR.removeNotify(this.sentModeTask);
        EventMain.NE_ACC_ON.removeNotify(this.stateTask);
        CanbusFactory.removeTimerTask(this.syncTask);
        BtNotifiers.numberNotifier.removeNotify(this.modeTask);
        BtNotifiers.phoneStateNotifier.removeNotify(this.modeTask);
        CanbusKeys.unscheduleRepeat(this.clearTask);
        CanbusKeys.unscheduleRepeat(this.retryTask);
        EventMain.NE_APP_ID.removeNotify(this.zoneTask);
        EventMain.NE_ID3_TITLE.removeNotify(this.tempLeftTask);
        EventMain.NE_ID3_ARTIST.removeNotify(this.tempRightTask);
        EventMain.NE_ID3_ALBUM.removeNotify(this.noopTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.headingTask);
        CanbusFactory.removeWatchTask(this.cameraCheckTask);
    }

    /**
     * Decodes one verified frame: data[offset] is the command byte, data[offset + 1] the payload
     * length and fields start at offset + 2. Most commands only republish fields as CanbusFactory
     * parameters; others drive key events, camera apps, radar, notifications or the steering
     * angle. size counts command, length and payload, and only command 57 checks against it.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int size) {
        switch (data[offset] & 255) {
            case 33:
                {
                    // For command 33 a payload length of 2 marks a key frame with code and state;
                    // any other length is an air-conditioning status frame.
                    if (data[offset + 1] == 2) {
                        if (CanBusState.isEnabled()) {
                            byte keyCode = data[offset + 2];
                            byte keyState = data[offset + 3];
                            // Linear search of keyTable: i ends at the matching row or at
                            // keyTable.length when nothing matches; the press path below uses i
                            // and the release path uses currentIndex.
                            this.currentKey = keyCode & 255;
                            int i = 0;
                            while (i < this.keyTable.length) {
                                if (this.currentKey != this.keyTable[i][0]) {
                                    i++;
                                    continue;
                                }
                                // A match on code 0 leaves currentIndex and brightness unchanged.
                                if (this.currentKey != 0) {
                                    this.currentIndex = i;
                                    this.brightness = this.currentKey;
                                }
                                break;
                            }
                            switch (this.currentKey) {
                                // Key 9 acts only on press (state 1): states 21, 23 and 34 always
                                // send key 18; others send key 26 while DataBt.sPhoneState is 3 or
                                // 5 and key 18 otherwise.
                                case 9:
                                    {
                                        switch (keyState & 255) {
                                            case 1:
                                                {
                                                    switch (CanBusState.lockState) {
                                                        case 21:
                                                        case 23:
                                                        case 34:
                                                            {
                                                                CanbusKeys.sendKey(18, 0);
                                                                CanbusKeys.sendKey(18, 1);
                                                            }
                                                            break;
                                                        default:
                                                            {
                                                                switch (DataBt.sPhoneState) {
                                                                    case 3:
                                                                    case 5:
                                                                        {
                                                                            CanbusKeys.sendKey(26, 0);
                                                                            CanbusKeys.sendKey(26, 1);
                                                                        }
                                                                        break;
                                                                    default:
                                                                        {
                                                                            CanbusKeys.sendKey(18, 0);
                                                                            CanbusKeys.sendKey(18, 1);
                                                                        }
                                                                        break;
                                                                }
                                                            }
                                                            break;
                                                    }
                                                }
                                                break;
                                        }
                                    }
                                    break;
                                // Key 10 on press: states 21, 23 and 34 send key 26; others send
                                // key 26 while the phone state is 3, 4 or 5, and otherwise key 26
                                // or 13 depending on which app is on top.
                                case 10:
                                    {
                                        switch (keyState & 255) {
                                            case 1:
                                                {
                                                    switch (CanBusState.lockState) {
                                                        case 21:
                                                        case 23:
                                                        case 34:
                                                            {
                                                                CanbusKeys.sendKey(26, 0);
                                                                CanbusKeys.sendKey(26, 1);
                                                            }
                                                            break;
                                                        default:
                                                            {
                                                                switch (DataBt.sPhoneState) {
                                                                    case 3:
                                                                    case 4:
                                                                    case 5:
                                                                        {
                                                                            CanbusKeys.sendKey(26, 0);
                                                                            CanbusKeys.sendKey(26, 1);
                                                                        }
                                                                        break;
                                                                    default:
                                                                        {
                                                                            if (JumpPage.isAppTop("")) {
                                                                                CanbusKeys.sendKey(26, 0);
                                                                                CanbusKeys.sendKey(26, 1);
                                                                            } else {
                                                                                CanbusKeys.sendKey(13, 0);
                                                                                CanbusKeys.sendKey(13, 1);
                                                                            }
                                                                        }
                                                                        break;
                                                                }
                                                            }
                                                            break;
                                                    }
                                                }
                                                break;
                                        }
                                    }
                                    break;
                                // Other keys use keyTable: a press sends the mapped key with 0, a
                                // release sends the key remembered in currentIndex with 1 and
                                // resets currentIndex to 255, matching the 0-then-1 pairs passed
                                // to CanbusKeys.sendKey elsewhere.
                                default:
                                    {
                                        switch (keyState & 255) {
                                            case 0:
                                                {
                                                    if (this.currentIndex < this.keyTable.length && this.currentIndex != 255) {
                                                        CanbusKeys.sendKey(this.keyTable[this.currentIndex][1], 1);
                                                    }
                                                    this.currentIndex = 255;
                                                }
                                                break;
                                            case 1:
                                                {
                                                    if (i < this.keyTable.length) {
                                                        CanbusKeys.sendKey(this.keyTable[i][1], 0);
                                                    }
                                                }
                                                break;
                                        }
                                    }
                                    break;
                            }
                        }
                    } else {
                        // Air status frame: byte 2 holds the air mode in bits 7 to 5 and single
                        // flags below, byte 3 the fan level in its high nibble and four flags
                        // below, bytes 4 and 5 the two temperatures in their top six bits.
                        ObjApp.getMsgView().log(LogType.CANBUS, "" + Print.hex(data, offset, size));
                        int airFlags = data[offset + 2] & 255;
                        // Mode mapping: 1 body, 2 body and window, 3 window, 4 foot and window, 5
                        // foot; 0, 6 and 7 turn all three off. Example: flags byte 0xA5 gives mode
                        // 5 (foot), bit 2 set so parameter 12 is 1, and bit 0 set so parameter 10
                        // is 0.
                        int blowMode = (airFlags >> 5) & 7;
                        int blowFoot = 0;
                        int blowBody = 0;
                        int blowWindow = 0;
                        switch (blowMode) {
                            case 1:
                                {
                                    blowBody = 1;
                                }
                                break;
                            case 2:
                                {
                                    blowBody = 1;
                                    blowWindow = 1;
                                }
                                break;
                            case 3:
                                {
                                    blowWindow = 1;
                                }
                                break;
                            case 4:
                                {
                                    blowFoot = 1;
                                    blowWindow = 1;
                                }
                                break;
                            case 5:
                                {
                                    blowFoot = 1;
                                }
                                break;
                        }
                        CanbusFactory.sendParam(18, blowFoot);
                        CanbusFactory.sendParam(19, blowBody);
                        CanbusFactory.sendParam(20, blowWindow);
                        CanbusFactory.sendParam(13, (airFlags >> 4) & 1);
                        // Parameter 12 comes from two bits: bit 3 sends 0, otherwise bit 2 sends
                        // 1, and with neither set nothing is sent so the earlier value stays.
                        if (((airFlags >> 3) & 1) == 1) {
                            CanbusFactory.sendParam(12, 0);
                        } else if (((airFlags >> 2) & 1) == 1) {
                            CanbusFactory.sendParam(12, 1);
                        }
                        CanbusFactory.sendParam(11, (airFlags >> 1) & 1);
                        // Bit 0 is inverted: set sends 0, clear sends 1.
                        if (((airFlags >> 0) & 1) == 1) {
                            CanbusFactory.sendParam(10, 0);
                        } else {
                            CanbusFactory.sendParam(10, 1);
                        }
                        int fanFlags = data[offset + 3] & 255;
                        CanbusFactory.sendParam(21, (fanFlags >> 4) & 15);
                        CanbusFactory.sendParam(53, (fanFlags >> 3) & 1);
                        CanbusFactory.sendParam(65, (fanFlags >> 2) & 1);
                        CanbusFactory.sendParam(16, (fanFlags >> 1) & 1);
                        CanbusFactory.sendParam(14, (fanFlags >> 0) & 1);
                        // A boolean system property swaps which byte feeds parameters 27 and 28.
                        boolean reverse = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                        if (!reverse) {
                            // The byte is sign-extended by >>, but & 63 keeps only six bits, so
                            // 0x9C still gives 39 as it would unsigned.
                            CanbusFactory.sendParam(27, (data[offset + 4] >> 2) & 63);
                            CanbusFactory.sendParam(28, (data[offset + 5] >> 2) & 63);
                        } else {
                            CanbusFactory.sendParam(27, (data[offset + 5] >> 2) & 63);
                            CanbusFactory.sendParam(28, (data[offset + 4] >> 2) & 63);
                        }
                    }
                }
                break;
            case 34:
                {
                    // Command 34 key frames act only when the state byte differs from the previous
                    // frame's; the lookup uses the code with bit 7 set, so keyTable rows for these
                    // keys hold 128 plus the code.
                    byte keyCode = data[offset + 2];
                    byte keyState = data[offset + 3];
                    if (this.lastToggle != keyState) {
                        this.lastToggle = keyState;
                        this.currentKey = (keyCode | 128) & 255;
                        int j = 0;
                        // Unlike command 33, a match here does not update brightness.
                        while (j < this.keyTable.length) {
                            if (this.currentKey != this.keyTable[j][0]) {
                                j++;
                                continue;
                            }
                            if (this.currentKey != 0) {
                                this.currentIndex = j;
                            }
                            break;
                        }
                        switch (keyCode & 255) {
                            // Keys 55, 56 and 57 act on press unless a system property is set: if
                            // the air activity is not on top it is opened; if it is, they send key
                            // 28 or 29 through sendKeyCode, or press and release key 6. Key 57
                            // also arms retryCount so clockTask can send key 6 after the activity
                            // opens.
                            case 55:
                                {
                                    if ((keyState & 255) == 1) {
                                        boolean showDuduAirSetting = SystemProperties.getBoolean("persist.fyt.showduduair", false);
                                        if (!showDuduAirSetting) {
                                            if (!getTopActivityName().equals("com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP")) {
                                                launchAirActivity();
                                            } else {
                                                sendKeyCode(28);
                                            }
                                        }
                                    }
                                }
                                break;
                            case 56:
                                {
                                    if ((keyState & 255) == 1) {
                                        boolean showDuduAirSetting2 = SystemProperties.getBoolean("persist.fyt.showduduair", false);
                                        if (!showDuduAirSetting2) {
                                            if (!getTopActivityName().equals("com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP")) {
                                                launchAirActivity();
                                            } else {
                                                sendKeyCode(29);
                                            }
                                        }
                                    }
                                }
                                break;
                            case 57:
                                {
                                    if ((keyState & 255) == 1) {
                                        boolean showDuduAirSetting3 = SystemProperties.getBoolean("persist.fyt.showduduair", false);
                                        if (!showDuduAirSetting3) {
                                            if (!getTopActivityName().equals("com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP")) {
                                                this.retryCount = 6;
                                                launchAirActivity();
                                            } else {
                                                CanbusKeys.sendKey(6, 0);
                                                CanbusKeys.sendKey(6, 1);
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                {
                                    switch (keyState & 255) {
                                        case 0:
                                            {
                                                if (this.currentIndex < this.keyTable.length && this.currentIndex != 255) {
                                                    CanbusKeys.sendKey(this.keyTable[this.currentIndex][1], 1);
                                                }
                                                this.currentIndex = 255;
                                            }
                                            break;
                                        case 1:
                                            {
                                                if (j < this.keyTable.length) {
                                                    CanbusKeys.sendKey(this.keyTable[j][1], 0);
                                                }
                                            }
                                            break;
                                    }
                                }
                                break;
                        }
                    }
                }
                break;
            case 35:
                {
                    // Skipped in states 2 and 3, which take air data from command 85, and for
                    // state 5 in portrait.
                    switch (CanBusState.lockState) {
                        case 2:
                        case 3:
                            {
                                return;
                            }
                        case 5:
                            {
                                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                                    return;
                                }
                            }
                            break;
                    }
                    // Fields: byte 2 flags, byte 3 the air mode as a number, byte 4 the fan level
                    // in its low nibble, bytes 5 and 6 the temperatures, byte 7 the outside
                    // temperature.
                    byte airFlags = data[offset + 2];
                    byte blowMode = data[offset + 3];
                    byte fanByte = data[offset + 4];
                    byte leftTemp = data[offset + 5];
                    byte rightTemp = data[offset + 6];
                    // Bits 7, 6, 5, 3, 2, 1 and 0 go to parameters 10, 11, 12, 13, 14, 16 and 65;
                    // bit 4 is not read.
                    CanbusFactory.sendParam(10, (airFlags >> 7) & 1);
                    CanbusFactory.sendParam(11, (airFlags >> 6) & 1);
                    CanbusFactory.sendParam(12, (airFlags >> 5) & 1);
                    CanbusFactory.sendParam(13, (airFlags >> 3) & 1);
                    CanbusFactory.sendParam(14, (airFlags >> 2) & 1);
                    CanbusFactory.sendParam(16, (airFlags >> 1) & 1);
                    CanbusFactory.sendParam(65, (airFlags >> 0) & 1);
                    int blowBody = 0;
                    int blowFoot = 0;
                    int blowWindow = 0;
                    // Same mode numbers as the command 33 frame for 1 to 5, plus 6 for body and
                    // foot and 7 for all three.
                    switch (blowMode & 255) {
                        case 1:
                            {
                                blowBody = 1;
                            }
                            break;
                        case 2:
                            {
                                blowBody = 1;
                                blowWindow = 1;
                            }
                            break;
                        case 3:
                            {
                                blowWindow = 1;
                            }
                            break;
                        case 4:
                            {
                                blowFoot = 1;
                                blowWindow = 1;
                            }
                            break;
                        case 5:
                            {
                                blowFoot = 1;
                            }
                            break;
                        case 6:
                            {
                                blowBody = 1;
                                blowFoot = 1;
                            }
                            break;
                        case 7:
                            {
                                blowBody = 1;
                                blowFoot = 1;
                                blowWindow = 1;
                            }
                            break;
                    }
                    CanbusFactory.sendParam(19, blowBody);
                    CanbusFactory.sendParam(18, blowFoot);
                    CanbusFactory.sendParam(20, blowWindow);
                    int[] fanValues = new int[1];
                    fanValues[0] = fanByte & 15;
                    CanbusFactory.sendParams(21, fanValues);
                    // Temperatures are published only while the fan level is nonzero, so they keep
                    // their last value while the fan is off.
                    if (fanValues[0] != 0) {
                        boolean reverse = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                        if (!reverse) {
                            CanbusFactory.sendParam(27, leftTemp & 255);
                            CanbusFactory.sendParam(28, rightTemp & 255);
                        } else {
                            CanbusFactory.sendParam(27, rightTemp & 255);
                            CanbusFactory.sendParam(28, leftTemp & 255);
                        }
                    }
                    if (CanBusState.isEnabled()) {
                        // Outside temperature: 0 and 255 send 0; other raw values send raw * 5 +
                        // 600, e.g. 100 gives 1100.
                        int outsideTemp = data[offset + 7] & 255;
                        if (outsideTemp != 255 && outsideTemp != 0) {
                            HandlerMain.tempOut(outsideTemp * 5 + 600);
                        } else {
                            HandlerMain.tempOut(0);
                        }
                    }
                }
                break;
            case 38:
                {
                    // Front radar with four sensors in bytes 2 to 5, published only while
                    // CanBusState.isEnabled(); four lastSource values use
                    // CommandPackets.encodeTurbo and all others encodeProfile.
                    if (CanBusState.isEnabled()) {
                        switch (CanBusState.lastSource) {
                            case 262388:
                            case 327924:
                            case 1048820:
                            case 1835252:
                                {
                                    HandlerMain.radarFl(CommandPackets.encodeTurbo(data[offset + 2] & 255));
                                    HandlerMain.radarFml(CommandPackets.encodeTurbo(data[offset + 3] & 255));
                                    HandlerMain.radarFmr(CommandPackets.encodeTurbo(data[offset + 4] & 255));
                                    HandlerMain.radarFr(CommandPackets.encodeTurbo(data[offset + 5] & 255));
                                }
                                break;
                            default:
                                {
                                    HandlerMain.radarFl(CommandPackets.encodeProfile(data[offset + 2] & 255));
                                    HandlerMain.radarFml(CommandPackets.encodeProfile(data[offset + 3] & 255));
                                    HandlerMain.radarFmr(CommandPackets.encodeProfile(data[offset + 4] & 255));
                                    HandlerMain.radarFr(CommandPackets.encodeProfile(data[offset + 5] & 255));
                                }
                                break;
                        }
                    }
                }
                break;
            case 39:
                {
                    // Rear radar, same layout and encoder choice as command 38.
                    if (CanBusState.isEnabled()) {
                        switch (CanBusState.lastSource) {
                            case 262388:
                            case 327924:
                            case 1048820:
                            case 1835252:
                                {
                                    HandlerMain.radarRl(CommandPackets.encodeTurbo(data[offset + 2] & 255));
                                    HandlerMain.radarRml(CommandPackets.encodeTurbo(data[offset + 3] & 255));
                                    HandlerMain.radarRmr(CommandPackets.encodeTurbo(data[offset + 4] & 255));
                                    HandlerMain.radarRr(CommandPackets.encodeTurbo(data[offset + 5] & 255));
                                }
                                break;
                            default:
                                {
                                    HandlerMain.radarRl(CommandPackets.encodeProfile(data[offset + 2] & 255));
                                    HandlerMain.radarRml(CommandPackets.encodeProfile(data[offset + 3] & 255));
                                    HandlerMain.radarRmr(CommandPackets.encodeProfile(data[offset + 4] & 255));
                                    HandlerMain.radarRr(CommandPackets.encodeProfile(data[offset + 5] & 255));
                                }
                                break;
                        }
                    }
                }
                break;
            case 40:
                {
                    // Door flags: bits 7 and 6 go to parameters 2 and 1, swapped when
                    // CanBusState.reverseFlag is nonzero; bits 5, 4, 3 and 2 go to 4, 3, 5 and 0.
                    byte doorFlags = data[offset + 2];
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(2, (doorFlags >> 7) & 1);
                        CanbusFactory.sendParam(1, (doorFlags >> 6) & 1);
                    } else {
                        CanbusFactory.sendParam(2, (doorFlags >> 6) & 1);
                        CanbusFactory.sendParam(1, (doorFlags >> 7) & 1);
                    }
                    CanbusFactory.sendParam(4, (doorFlags >> 5) & 1);
                    CanbusFactory.sendParam(3, (doorFlags >> 4) & 1);
                    CanbusFactory.sendParam(0, (doorFlags >> 2) & 1);
                    CanbusFactory.sendParam(5, (doorFlags >> 3) & 1);
                    // The rest applies only in states 2 and 3: byte 4 minus 1 goes to parameter
                    // 1013 (a 0 byte gives -1), and bit 1 drives the right camera app while
                    // DataMain.sHostBackcar is 0.
                    switch (CanBusState.lockState) {
                        case 2:
                        case 3:
                            break;
                        default:
                            return;
                    }
                    CanbusFactory.sendParam(1013, (data[offset + 4] & 255) - 1);
                    int state = (doorFlags >> 1) & 1;
                    // Bit set opens the camera unless an app with that prefix is already on top;
                    // bit clear refreshes it only when it is on top.
                    if (DataMain.sHostBackcar == 0) {
                        if (state != 0) {
                            if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusFactory.enableRightCamera();
                            }
                        } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusFactory.refreshRightCamera();
                        }
                    }
                }
                break;
            case 41:
                {
                    // Four single bytes republished unchanged as parameters 100, 101, 99 and 159.
                    byte first = data[offset + 2];
                    byte second = data[offset + 3];
                    byte third = data[offset + 4];
                    CanbusFactory.sendParam(100, first & 255);
                    CanbusFactory.sendParam(101, second & 255);
                    CanbusFactory.sendParam(99, third & 255);
                    CanbusFactory.sendParam(159, data[offset + 5] & 255);
                }
                break;
            case 48:
                {
                    // Ignored once cameraBusy has been set by a command 125 sub-type 8 frame.
                    if (this.cameraBusy) {
                        break;
                    }
                    // Four lastSource values decode the angle with sendSteerAngleBit0 and the
                    // constant 10200, all others with sendSteerAngleSigned16 and 5500; both are
                    // given byte 3 before byte 2.
                    switch (CanBusState.lastSource) {
                        case 393460:
                        case 655604:
                        case 852212:
                        case 1179892:
                            {
                                CanbusFactory.sendSteerAngleBit0(data[offset + 3], data[offset + 2], false, 10200);
                            }
                            break;
                        default:
                            {
                                CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 2], true, 5500);
                            }
                            break;
                    }
                }
                break;
            case 49:
                {
                    // Settings bitfields: each field is shifted down and masked to its width, e.g.
                    // (b >> 4) & 15 for a high nibble and (b >> 2) & 3 for a two-bit field. The
                    // first field of each byte goes through sendParams with a one-element array,
                    // the rest through sendParam; byte 8 is not read.
                    CanbusFactory.sendParams(102, new int[]{(data[offset + 2] >> 4) & 15});
                    CanbusFactory.sendParam(103, (data[offset + 2] >> 0) & 15);
                    CanbusFactory.sendParams(104, new int[]{(data[offset + 3] >> 4) & 15});
                    CanbusFactory.sendParam(105, (data[offset + 3] >> 3) & 1);
                    CanbusFactory.sendParam(106, (data[offset + 3] >> 2) & 1);
                    CanbusFactory.sendParam(108, (data[offset + 3] >> 1) & 1);
                    CanbusFactory.sendParam(109, (data[offset + 3] >> 0) & 1);
                    CanbusFactory.sendParams(110, new int[]{(data[offset + 4] >> 7) & 1});
                    CanbusFactory.sendParam(111, (data[offset + 4] >> 6) & 1);
                    CanbusFactory.sendParam(112, (data[offset + 4] >> 4) & 3);
                    CanbusFactory.sendParam(113, (data[offset + 4] >> 3) & 1);
                    CanbusFactory.sendParam(114, (data[offset + 4] >> 2) & 1);
                    CanbusFactory.sendParam(115, (data[offset + 4] >> 1) & 1);
                    CanbusFactory.sendParam(116, (data[offset + 4] >> 0) & 1);
                    CanbusFactory.sendParams(117, new int[]{(data[offset + 5] >> 7) & 1});
                    CanbusFactory.sendParam(118, (data[offset + 5] >> 6) & 1);
                    CanbusFactory.sendParam(119, (data[offset + 5] >> 5) & 1);
                    CanbusFactory.sendParam(120, (data[offset + 5] >> 4) & 1);
                    CanbusFactory.sendParam(123, (data[offset + 5] >> 2) & 1);
                    CanbusFactory.sendParams(124, new int[]{(data[offset + 6] >> 7) & 1});
                    CanbusFactory.sendParam(125, (data[offset + 6] >> 6) & 1);
                    CanbusFactory.sendParam(126, (data[offset + 6] >> 4) & 3);
                    CanbusFactory.sendParam(127, (data[offset + 6] >> 3) & 1);
                    CanbusFactory.sendParam(128, (data[offset + 6] >> 2) & 1);
                    CanbusFactory.sendParam(129, (data[offset + 6] >> 1) & 1);
                    CanbusFactory.sendParam(130, (data[offset + 6] >> 0) & 1);
                    CanbusFactory.sendParams(131, new int[]{(data[offset + 7] >> 7) & 1});
                    CanbusFactory.sendParam(132, (data[offset + 7] >> 6) & 1);
                    CanbusFactory.sendParam(133, (data[offset + 7] >> 5) & 1);
                    CanbusFactory.sendParam(134, (data[offset + 7] >> 4) & 1);
                    CanbusFactory.sendParam(135, (data[offset + 7] >> 3) & 1);
                    CanbusFactory.sendParam(165, (data[offset + 7] >> 0) & 7);
                    CanbusFactory.sendParams(166, new int[]{(data[offset + 9] >> 7) & 1});
                    CanbusFactory.sendParam(167, (data[offset + 9] >> 2) & 3);
                    CanbusFactory.sendParams(168, new int[]{(data[offset + 10] >> 7) & 1});
                    CanbusFactory.sendParam(169, (data[offset + 10] >> 2) & 3);
                    CanbusFactory.sendParam(170, (data[offset + 10] >> 0) & 3);
                    CanbusFactory.sendParams(160, new int[]{(data[offset + 11] >> 7) & 1});
                    CanbusFactory.sendParam(161, (data[offset + 11] >> 6) & 1);
                    CanbusFactory.sendParam(162, (data[offset + 11] >> 5) & 1);
                    CanbusFactory.sendParam(163, (data[offset + 11] >> 4) & 1);
                    CanbusFactory.sendParam(158, (data[offset + 11] >> 0) & 15);
                    CanbusFactory.sendParams(171, new int[]{(data[offset + 12] >> 6) & 3});
                    CanbusFactory.sendParam(172, (data[offset + 12] >> 5) & 1);
                    CanbusFactory.sendParam(173, (data[offset + 12] >> 4) & 1);
                    return;
                }
            case 50:
                {
                    CanbusFactory.sendParam(107, data[offset + 2] & 255);
                    return;
                }
            case 51:
                {
                    // Byte 2 is a slide position kept as a signed byte. Each change after the
                    // baseline becomes repeated key presses: up sends key 7 once per step then one
                    // release, down does the same with key 8. Example: from 3 to 5 sends
                    // sendKey(7, 0) twice, then sendKey(7, 1).
                    byte percent = data[offset + 2];
                    if (percent != this.lastPercent) {
                        // With ACC off nothing is sent but the value is still recorded; the first
                        // frame after ACC on only clears slideActive and sets the baseline.
                        if (!this.slideActive && DataMain.sAccOn == 1) {
                            if (percent > this.lastPercent) {
                                int i2 = 0;
                                while (i2 < percent - this.lastPercent) {
                                    CanbusKeys.sendKey(7, 0);
                                    i2++;
                                }
                                CanbusKeys.sendKey(7, 1);
                            } else if (percent < this.lastPercent) {
                                int i3 = 0;
                                while (i3 < this.lastPercent - percent) {
                                    CanbusKeys.sendKey(8, 0);
                                    i3++;
                                }
                                CanbusKeys.sendKey(8, 1);
                            }
                        } else if (this.slideActive) {
                            this.slideActive = false;
                        }
                        this.lastPercent = percent;
                    }
                }
                break;
            case 53:
                {
                    // Nibbles of bytes 2 and 4 go to parameters 29 to 32; byte 3 is not read.
                    CanbusFactory.sendParams(29, new int[]{(data[offset + 2] >> 4) & 15});
                    CanbusFactory.sendParam(30, (data[offset + 2] >> 0) & 15);
                    CanbusFactory.sendParams(31, new int[]{(data[offset + 4] >> 4) & 15});
                    CanbusFactory.sendParam(32, (data[offset + 4] >> 0) & 15);
                }
                break;
            case 55:
                {
                    // Bytes 2 to 11 go to parameters 136 to 145; only byte 8 is masked, to two
                    // bits.
                    CanbusFactory.sendParam(136, data[offset + 2] & 255);
                    CanbusFactory.sendParam(137, data[offset + 3] & 255);
                    CanbusFactory.sendParam(138, data[offset + 4] & 255);
                    CanbusFactory.sendParam(139, data[offset + 5] & 255);
                    CanbusFactory.sendParam(140, data[offset + 6] & 255);
                    CanbusFactory.sendParam(141, data[offset + 7] & 255);
                    CanbusFactory.sendParam(142, data[offset + 8] & 3);
                    CanbusFactory.sendParam(143, data[offset + 9] & 255);
                    CanbusFactory.sendParam(144, data[offset + 10] & 255);
                    CanbusFactory.sendParam(145, data[offset + 11] & 255);
                }
                break;
            case 56:
                {
                    // Byte 2 holds three fields; bytes 3 to 10 are four big-endian 16-bit values.
                    // Masking << 8 with 0xFF00 stops a negative high byte from spreading sign
                    // bits, e.g. 0x01, 0x2C gives 300.
                    CanbusFactory.sendParams(146, new int[]{(data[offset + 2] >> 6) & 3});
                    CanbusFactory.sendParam(147, (data[offset + 2] >> 4) & 3);
                    CanbusFactory.sendParam(148, (data[offset + 2] >> 0) & 15);
                    CanbusFactory.sendParam(149, ((data[offset + 3] << 8) & 65280) | (data[offset + 4] & 255));
                    CanbusFactory.sendParam(150, ((data[offset + 5] << 8) & 65280) | (data[offset + 6] & 255));
                    CanbusFactory.sendParam(151, ((data[offset + 7] << 8) & 65280) | (data[offset + 8] & 255));
                    CanbusFactory.sendParams(152, new int[]{((data[offset + 9] << 8) & 65280) | (data[offset + 10] & 255)});
                }
                break;
            case 57:
                {
                    // Text frame: the length byte must exceed 3 and the frame must fit within both
                    // size and the array. Bytes 3 and 4 are skipped and the text is the length - 3
                    // bytes from offset + 5, decoded as UTF-8; e.g. length 8 gives 5 text bytes.
                    // The length byte is signed, so payloads over 127 bytes fail the first test
                    // and are dropped.
                    if (data[offset + 1] > 3 && data[offset + 1] + 2 <= size && offset + 2 + data[offset + 1] <= data.length) {
                        String dataString;
                        try {
                            dataString = new String(data, offset + 5, data[offset + 1] - 3, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            dataString = "";
                        }
                        byte textType = data[offset + 2];
                        // Types 1, 2 and 3 go to string parameters 153, 154 and 155; other types
                        // are dropped.
                        switch (textType) {
                            case 1:
                                {
                                    CanbusFactory.sendStringParam(153, dataString);
                                }
                                break;
                            case 2:
                                {
                                    CanbusFactory.sendStringParam(154, dataString);
                                }
                                break;
                            case 3:
                                {
                                    CanbusFactory.sendStringParam(155, dataString);
                                }
                                break;
                        }
                    }
                }
                break;
            case 63:
                {
                    CanbusFactory.sendParams(156, new int[]{(data[offset + 2] >> 0) & 1});
                    CanbusFactory.sendParam(157, (data[offset + 2] >> 1) & 1);
                }
                break;
            case 64:
                {
                    // Same camera rule as bit 1 of command 40, driven by the whole of byte 2 and
                    // applied in every state.
                    int cameraState = data[offset + 2] & 255;
                    if (DataMain.sHostBackcar == 0) {
                        if (cameraState != 0) {
                            if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusFactory.enableRightCamera();
                            }
                        } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusFactory.refreshRightCamera();
                        }
                    }
                }
                break;
            case 65:
                {
                    // Outside states 20, 21, 26 and 36, byte 2 equal to 1 calls
                    // CanbusFactory.setArmBackCar(1) and any other value setArmBackCar(0).
                    switch (CanBusState.lockState) {
                        case 20:
                        case 21:
                        case 26:
                        case 36:
                            break;
                        default:
                            {
                                if (data[offset + 2] == 1) {
                                    CanbusFactory.setArmBackCar(1);
                                } else {
                                    CanbusFactory.setArmBackCar(0);
                                }
                            }
                            break;
                    }
                }
                break;
            case 67:
                {
                    // Byte 2 selects an action: 0 starts the sync service, 1 to 15 except 14 pass
                    // a fixed message to sendNotification, and other values do nothing.
                    switch (data[offset + 2] & 255) {
                        case 0:
                            {
                                startSyncService();
                                return;
                            }
                        case 1:
                            {
                                sendNotification("您的爱车需要保养,是否导航到附近的4S店");
                                return;
                            }
                        case 2:
                            {
                                sendNotification("请关闭电源,主机自己发声音");
                                return;
                            }
                        case 3:
                            {
                                sendNotification("引擎已退出,请手动着车");
                                return;
                            }
                        case 4:
                            {
                                sendNotification("主人,开车累了吧,咱们休息下吧");
                                return;
                            }
                        case 5:
                            {
                                sendNotification("");
                                return;
                            }
                        case 6:
                            {
                                sendNotification("");
                                return;
                            }
                        case 7:
                            {
                                sendNotification("");
                                return;
                            }
                        case 8:
                            {
                                sendNotification("");
                                return;
                            }
                        case 9:
                            {
                                sendNotification("");
                                return;
                            }
                        case 10:
                            {
                                sendNotification("");
                                return;
                            }
                        case 11:
                            {
                                sendNotification("请系好安全带");
                                return;
                            }
                        case 12:
                            {
                                sendNotification("");
                                return;
                            }
                        case 13:
                            {
                                sendNotification("请确认钥匙是否在车内");
                                return;
                            }
                        case 15:
                            {
                                sendNotification("");
                                return;
                            }
                        default:
                            return;
                    }
                }
            case 85:
                {
                    // Air status for states 2 and 3 only, with its own layout: bytes 2 and 3
                    // temperatures, byte 4 fan level in the low nibble and air mode in the high
                    // nibble, bytes 6 and 7 flags, byte 9 outside temperature; bytes 5 and 8 are
                    // not read.
                    switch (CanBusState.lockState) {
                        case 2:
                        case 3:
                            {
                                byte leftTemp = data[offset + 2];
                                byte rightTemp = data[offset + 3];
                                byte fanByte = data[offset + 4];
                                byte airFlags = data[offset + 6];
                                byte cycleFlags = data[offset + 7];
                                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                                    leftTemp = data[offset + 3];
                                    rightTemp = data[offset + 2];
                                }
                                // Raw values 80 and 16 are replaced by -3 and -2; other values
                                // pass through unchanged.
                                switch (leftTemp & 255) {
                                    case 80:
                                        {
                                            CanbusFactory.sendParam(27, -3);
                                        }
                                        break;
                                    case 16:
                                        {
                                            CanbusFactory.sendParam(27, -2);
                                        }
                                        break;
                                    default:
                                        {
                                            CanbusFactory.sendParam(27, leftTemp & 255);
                                        }
                                        break;
                                }
                                switch (rightTemp & 255) {
                                    case 80:
                                        {
                                            CanbusFactory.sendParam(28, -3);
                                        }
                                        break;
                                    case 16:
                                        {
                                            CanbusFactory.sendParam(28, -2);
                                        }
                                        break;
                                    default:
                                        {
                                            CanbusFactory.sendParam(28, rightTemp & 255);
                                        }
                                        break;
                                }
                                CanbusFactory.sendParam(21, fanByte & 15 & 255);
                                int blowBody = 0;
                                int blowWindow = 0;
                                int blowFoot = 0;
                                // This mode table differs from command 35's: 5 is body and foot
                                // and 6 is foot only.
                                switch ((fanByte >> 4) & 15) {
                                    case 1:
                                        {
                                            blowBody = 1;
                                        }
                                        break;
                                    case 2:
                                        {
                                            blowBody = 1;
                                            blowWindow = 1;
                                        }
                                        break;
                                    case 3:
                                        {
                                            blowWindow = 1;
                                        }
                                        break;
                                    case 4:
                                        {
                                            blowWindow = 1;
                                            blowFoot = 1;
                                        }
                                        break;
                                    case 5:
                                        {
                                            blowBody = 1;
                                            blowFoot = 1;
                                        }
                                        break;
                                    case 6:
                                        {
                                            blowFoot = 1;
                                        }
                                        break;
                                }
                                CanbusFactory.sendParam(19, blowBody);
                                CanbusFactory.sendParam(20, blowWindow);
                                CanbusFactory.sendParam(18, blowFoot);
                                CanbusFactory.sendParam(13, (airFlags >> 0) & 1);
                                CanbusFactory.sendParam(11, (airFlags >> 1) & 1);
                                CanbusFactory.sendParam(14, (airFlags >> 2) & 1);
                                CanbusFactory.sendParam(65, (airFlags >> 5) & 1);
                                CanbusFactory.sendParam(16, (airFlags >> 6) & 1);
                                // Two bits of byte 7 go to parameter 12, so it can be 0 to 3 here.
                                CanbusFactory.sendParam(12, (cycleFlags >> 0) & 3);
                                if (CanBusState.isEnabled()) {
                                    int outsideTemp = data[offset + 9] & 255;
                                    if (outsideTemp != 255 && outsideTemp != 0) {
                                        // Outside temperature uses raw * 10 + 600 here, twice the
                                        // step of command 35; e.g. 30 gives 900.
                                        HandlerMain.tempOut(outsideTemp * 10 + 600);
                                    } else {
                                        HandlerMain.tempOut(0);
                                    }
                                }
                            }
                            break;
                        default:
                            {
                                return;
                            }
                    }
                }
                break;
            case 125:
                {
                    // Sub-typed frame with the sub-type in byte 2: 1 carries light bits in byte 3,
                    // 3 and 10 carry little-endian 16-bit values, 8 carries a steering angle.
                    switch (data[offset + 2] & 255) {
                        case 1:
                            {
                                switch (CanBusState.lockState) {
                                    case 24:
                                        {
                                            // State 24 reacts to bit 3 only while seatLevel is 1.
                                            if (seatLevel == 1) {
                                                // Only a change of the bit acts. On: pulse sub-code
                                                // 26 unless the camera app is already on top and
                                                // start the 20-step countdown. Off within the
                                                // countdown: post lightTask 4 s later, replacing any
                                                // earlier post. Off after it: pulse only if the
                                                // camera app is on top, and stop the countdown.
                                                if (this.lightState != ((data[offset + 3] >> 3) & 1)) {
                                                    this.lightState = (data[offset + 3] >> 3) & 1;
                                                    if (this.lightState == 1) {
                                                        if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                                            ToolkitDev.writeMcu(227, 131, 3, 26, 1, 0);
                                                            ToolkitApp.threadSleep(100L);
                                                            ToolkitDev.writeMcu(227, 131, 3, 26, 0, 0);
                                                        }
                                                        this.lightTimer = 20;
                                                        CanbusKeys.schedule(this.timerTask);
                                                    } else if (this.lightTimer > 0) {
                                                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), this.lightTask);
                                                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), this.lightTask, 4000L);
                                                    } else {
                                                        if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                                            ToolkitDev.writeMcu(227, 131, 3, 26, 1, 0);
                                                            ToolkitApp.threadSleep(100L);
                                                            ToolkitDev.writeMcu(227, 131, 3, 26, 0, 0);
                                                        }
                                                        CanbusKeys.unschedule(this.timerTask);
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    case 25:
                                    case 27:
                                    case 22:
                                        {
                                            // States 22, 25 and 27 act only while
                                            // DataMain.sHostBackcar is 1; bit 3 uses sub-code 10
                                            // with 4 and bit 4 with 3, each with its own
                                            // countdown, deferred task and restore to 2 or 1 by
                                            // passengerMode.
                                            if (DataMain.sHostBackcar == 1) {
                                                if (this.lightState != ((data[offset + 3] >> 3) & 1)) {
                                                    this.lightState = (data[offset + 3] >> 3) & 1;
                                                    if (this.lightState == 1) {
                                                        ToolkitDev.writeMcu(227, 131, 3, 10, 4, 0);
                                                        this.lightTimer = 20;
                                                        CanbusKeys.schedule(this.timerTask);
                                                    } else if (this.lightTimer > 0) {
                                                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), this.lightTask);
                                                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), this.lightTask, 4000L);
                                                    } else {
                                                        if (this.passengerMode == 1) {
                                                            ToolkitDev.writeMcu(227, 131, 3, 10, 2, 0);
                                                        } else {
                                                            ToolkitDev.writeMcu(227, 131, 3, 10, 1, 0);
                                                        }
                                                        CanbusKeys.unschedule(this.timerTask);
                                                    }
                                                }
                                                if (this.signalState != ((data[offset + 3] >> 4) & 1)) {
                                                    this.signalState = (data[offset + 3] >> 4) & 1;
                                                    if (this.signalState == 1) {
                                                        ToolkitDev.writeMcu(227, 131, 3, 10, 3, 0);
                                                        this.signalTimer = 20;
                                                        CanbusKeys.schedule(this.signalTimerTask);
                                                    } else if (this.signalTimer > 0) {
                                                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), this.signalTask);
                                                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), this.signalTask, 4000L);
                                                    } else {
                                                        if (this.passengerMode == 1) {
                                                            ToolkitDev.writeMcu(227, 131, 3, 10, 2, 0);
                                                        } else {
                                                            ToolkitDev.writeMcu(227, 131, 3, 10, 1, 0);
                                                        }
                                                        CanbusKeys.unschedule(this.signalTimerTask);
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                }
                                // In every state both bits are also handed to CommandPackets; a
                                // system property chooses updateLightTimers for 0 and
                                // applyLightStates for other values.
                                switch (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0)) {
                                    case 0:
                                        {
                                            CommandPackets.updateLightTimers((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                                        }
                                        break;
                                    default:
                                        {
                                            CommandPackets.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                                        }
                                        break;
                                }
                            }
                            return;
                        case 3:
                            {
                                // Little-endian 16-bit value divided by 100 with truncation, e.g.
                                // 0x10, 0x27 gives 10000 and so 100; published as parameter 1031
                                // and passed to ModuleCallbackList under 1049 as {1, value}.
                                int value = (data[offset + 3] & 255) | ((data[offset + 4] << 8) & 65280);
                                int fuel = value / 100;
                                CanbusFactory.sendParam(1031, fuel);
                                ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, fuel}, null, null);
                            }
                            return;
                        case 8:
                            {
                                // Uses byte 3 then byte 4 with the constant 540 and sets
                                // cameraBusy, which makes later command 48 frames ignored.
                                CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
                                this.cameraBusy = true;
                            }
                            return;
                        case 10:
                            {
                                CanbusFactory.sendParams(1032, new int[]{(data[offset + 3] & 255) | ((data[offset + 4] << 8) & 65280)});
                            }
                            return;
                    }
                    return;
                }
            case 127:
                {
                    // The payload after the length byte becomes the display name, decoded with the
                    // platform default charset.
                    CanbusFactory.setDisplayName(new String(data, offset + 2, size - 2));
                }
                break;
        }
    }

    /**
     * Acts only while the bus is enabled and syncEnabled is 1. The input is passed through
     * ToolkitMath.clamp with bounds 0 and 36 before indexing levelTable, whose last index is 36.
     * Example: 35 selects 37.
     */
    @Override
    public void setTempValue(int temp) {
        if (CanBusState.isEnabled() && this.settings.syncEnabled == 1) {
            currentCode = levelTable[ToolkitMath.clamp(temp, 0, 36)];
        }
    }

    /**
     * Posts currentCode to the type 1 DelayedSend; returns at once when syncEnabled is 0, and
     * writes nothing if init() has not registered the handler. Synchronized, so refreshTask and
     * retryTask post one at a time.
     */
    public final synchronized void pushValue() {
        if (this.settings.syncEnabled == 0) {
            return;
        }
        dispatchValue(1, currentCode);
    }

    /**
     * Starts a service intent; command 67 frames with byte 2 equal to 0 call it.
     */
    public void startSyncService() {
        Intent intentx = new Intent("");
        intentx.setPackage("");
        App.getInstance().startService(intentx);
    }

    /**
     * Builds a fixed 37-value MCU write: 227, id, 34, 9, then up to 33 text bytes in the platform
     * default charset, zero-padded. Longer text is cut at 33 bytes, and bytes above 127 are copied
     * as the negative ints getBytes gives. A null value sends an all-padding text.
     */
    public final void sendText(byte id, String value) {
        if (value == null) {
            value = "";
        }
        byte[] text = value.getBytes();
        int[] data = new int[9 + 28];
        data[0] = 227;
        data[1] = id;
        data[2] = 34;
        data[3] = 9;
        int len = text.length > 33 ? 33 : text.length;
        for (int i = 0; i < len; i++) {
            data[i + 4] = text[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Frames the phone state and number: -29, -59, character count + 2, a type code, 1, then each
     * char cut to its low 8 bits. State 0 maps to 17, 2 to 16, 3 to 2, 4 to 1, 5 to 4 and anything
     * else to 0. Example: state 2 and "123" give -29, -59, 5, 16, 1, 49, 50, 51. A null title
     * sends nothing.
     */
    public final void sendTitleCode(int type, String title) {
        if (title == null) {
            return;
        }
        char[] c = title.toCharArray();
        int[] data = new int[c.length + 4 + 1];
        data[0] = -29;
        data[1] = -59;
        data[2] = (byte) (c.length + 2);
        switch (type) {
            case 0:
                data[3] = 17;
                break;
            case 2:
                data[3] = 16;
                break;
            case 3:
                data[3] = 2;
                break;
            case 4:
                data[3] = 1;
                break;
            case 5:
                data[3] = 4;
                break;
            default:
                data[3] = 0;
                break;
        }
        data[4] = 1;
        if (c.length > 0) {
            for (int i = 0; i < title.length(); i++) {
                data[4 + 1 + i] = (byte) c[i];
            }
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * States 20, 25 and 33 set DataSound.sVolDst to 30, all others to 18.
     */
    @Override
    public void initVolume() {
        switch (CanBusState.lockState) {
            case 20:
            case 25:
            case 33:
                DataSound.sVolDst = 30;
                break;
            default:
                DataSound.sVolDst = 18;
                break;
        }
    }

    /**
     * Builds 192, 2 and a pair of values chosen by the active app id and writes them after the 227
     * prefix. For app id 4 the pair depends on DataDvd.sDeviceType, and a type other than 1 to 3
     * leaves both 0. The default label sits before case 13, but Java still matches 13 to its own
     * case.
     */
    public static void sendAirConfig() {
        int[] config = new int[4];
        config[0] = 192;
        config[1] = 2;
        switch (DataMain.sAppId) {
            case 1:
                config[2] = 1;
                config[3] = 1;
                break;
            case 2:
                config[2] = 5;
                config[3] = 64;
                break;
            case 3:
                config[2] = 11;
                config[3] = 64;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    config[2] = 2;
                    config[3] = 16;
                } else if (DataDvd.sDeviceType == 2) {
                    config[2] = 8;
                    config[3] = 16;
                } else if (DataDvd.sDeviceType == 3) {
                    config[2] = 8;
                    config[3] = 16;
                }
                break;
            case 5:
                config[2] = 7;
                config[3] = 48;
                break;
            case 6:
                config[2] = 7;
                config[3] = 48;
                break;
            case 7:
                config[2] = 6;
                config[3] = 18;
                break;
            case 8:
                config[2] = 8;
                config[3] = 16;
                break;
            case 10:
                config[2] = 8;
                config[3] = 16;
                break;
            default:
                config[2] = 4;
                config[3] = 48;
                break;
            case 13:
                config[2] = 12;
                config[3] = 34;
                break;
        }
        int[] temp = new int[config.length + 1];
        temp[0] = 227;
        for (int i = 0; i < config.length; i++) {
            temp[i + 1] = config[i];
        }
        ToolkitDev.writeMcu(temp);
    }

    /**
     * Sends the air config, then a status record for the active app: band, frequency and preset
     * for id 1, track and time for ids 4, 8 and 10, nothing more for the listed ids, and zeroed
     * 194 and 195 records for any other id.
     */
    public final void sendStateSnapshot() {
        sendAirConfig();
        switch (DataMain.sAppId) {
            case 1:
                {
                    int[] data = new int[6];
                    int preset = DataRadio.sChannel;
                    data[0] = 194;
                    data[1] = 4;
                    // Bands 65536, 65537 and 65538 map to 1, 2 and 0 and lower the preset by 65536
                    // when it is that large; bands 0 and 1 map to 16; other bands leave 0.
                    switch (DataRadio.sBand) {
                        case 65536:
                            {
                                data[2] = 1;
                                if (preset >= 65536) {
                                    preset -= 65536;
                                }
                            }
                            break;
                        case 65537:
                            {
                                data[2] = 2;
                                if (preset >= 65536) {
                                    preset -= 65536;
                                }
                            }
                            break;
                        case 65538:
                            {
                                data[2] = 0;
                                if (preset >= 65536) {
                                    preset -= 65536;
                                }
                            }
                            break;
                        case 1:
                        case 0:
                            {
                                data[2] = 16;
                            }
                            break;
                    }
                    // The frequency goes out low byte first.
                    data[3] = DataRadio.sFreq & 255;
                    data[4] = (DataRadio.sFreq >> 8) & 255;
                    // The preset is folded to 1..6 with 0 kept as 0: 7 gives 1 and 12 gives 6.
                    data[5] = preset % 6 == 0 && preset != 0 ? 6 : preset % 6;
                    int[] temp = new int[data.length + 1];
                    temp[0] = 227;
                    for (int i = 0; i < data.length; i++) {
                        temp[i + 1] = data[i];
                    }
                    ToolkitDev.writeMcu(temp);
                }
                break;
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
            case 14:
                break;
            case 4:
                {
                    int[] data = new int[8];
                    data[0] = 195;
                    data[1] = 6;
                    // Device type 1 sends track values as single entries with slots 4 and 5 left
                    // 0; other types send them as little-endian 16-bit pairs. Play time goes out
                    // as minutes within the hour and seconds, e.g. 3725 s gives 2 and 5.
                    if (DataDvd.sDeviceType == 1) {
                        data[2] = DataDvd.sTotalTrack;
                        data[3] = DataDvd.sPlayTrack;
                        data[6] = (DataDvd.sPlayTime % 3600) / 60;
                        data[7] = DataDvd.sPlayTime % 60;
                    } else {
                        data[2] = DataDvd.sTotalTrack & 255;
                        data[3] = (DataDvd.sTotalTrack >> 8) & 255;
                        data[4] = DataDvd.sPlayTrack & 255;
                        data[5] = (DataDvd.sPlayTrack >> 8) & 255;
                        data[6] = (DataDvd.sPlayTime % 3600) / 60;
                        data[7] = DataDvd.sPlayTime % 60;
                    }
                    int[] temp = new int[data.length + 1];
                    temp[0] = 227;
                    for (int i = 0; i < data.length; i++) {
                        temp[i + 1] = data[i];
                    }
                    ToolkitDev.writeMcu(temp);
                }
                break;
            case 8:
            case 10:
                {
                    int[] data = new int[8];
                    data[0] = 195;
                    data[1] = 6;
                    // Media ids 8 and 10 send track, track count, then play time and total time as
                    // minutes and seconds within the hour.
                    data[2] = DataMain.sTrack & 255;
                    data[3] = DataMain.sTrackCnt & 255;
                    data[4] = (DataMain.sPlayTime % 3600) / 60;
                    data[5] = (DataMain.sPlayTime % 3600) % 60;
                    data[6] = (DataMain.totalTime % 3600) / 60;
                    data[7] = (DataMain.totalTime % 3600) % 60;
                    int[] temp = new int[data.length + 1];
                    temp[0] = 227;
                    for (int i = 0; i < data.length; i++) {
                        temp[i + 1] = data[i];
                    }
                    ToolkitDev.writeMcu(temp);
                }
                break;
            default:
                {
                    ToolkitDev.writeMcu(227, 194, 4, 0, 0, 0, 0);
                    ToolkitDev.writeMcu(227, 195, 6, 0, 0, 0, 0, 0, 0);
                }
        }
    }

    /**
     * Fills in the checksum of a 0x2E frame in place and writes it straight to the CAN-bus port:
     * the inverted 8-bit sum of data[1] through the last byte. The last byte is itself part of the
     * sum, so callers leave it 0, as cmd(4) does. Arrays of 2 bytes or fewer are ignored without
     * writing or logging.
     */
    public static void sendFrame(byte[] data) {
        if (data == null || data.length <= 2) {
            return;
        }
        int size = data.length - 1;
        byte checksum = data[1];
        for (int i = 1 + 1; i <= size; i++) {
            checksum = (byte) (checksum + data[i]);
        }
        data[size] = (byte) (checksum ^ -1);
        ToolkitDev.writeCanbusDirect(data);
        ObjApp.getMsgView().log(LogType.CANBUS, "" + Print.hex(data, 0, data.length));
    }

    /**
     * Static map from value type to its coalescing sender; filled by init() and read by
     * dispatchValue.
     */
    public static final ConcurrentSparseArray<DelayedSend> handlerMap = new ConcurrentSparseArray<>();

    /**
     * Hands a value to the sender registered for the type; an unregistered type is dropped without
     * error.
     */
    public static void dispatchValue(int type, int value) {
        DelayedSend handler = handlerMap.get(type);
        if (handler != null) {
            handler.post(value);
        }
    }

    /**
     * Answers a callback registration with the current value of the slot; params outside 0..173
     * get no reply.
     */
    @Override
    public void register(IModuleCallback request, int param, int mask) {
        if (param >= 0 && param < 174) {
            ModuleCallbackList.update(request, param, CanBusState.slotValues[param]);
        }
    }

    /**
     * Coalesces bursts: the first post schedules one run after delay ms, and later posts before it
     * fires only replace the value. Example: posts of 5, 6 and 7 within 100 ms produce one write
     * of 7. Both methods are synchronized, so a post racing with run either lands before the write
     * or schedules a fresh run.
     */
    public static class DelayedSend implements Runnable {
        public int value;
        public boolean pending = false;
        public final int id;
        public final int delay;

        public DelayedSend(int id, int delay) {
            this.id = id;
            this.delay = delay;
        }

        public synchronized void post(int value) {
            this.value = value;
            if (!this.pending) {
                this.pending = true;
                HandlerNotRemove.getInstance().postDelayed(this, delay);
            }
        }

        @Override
        public synchronized void run() {
            // Writes the 134/2 command with this sender's id and the latest value, then clears
            // pending so the next post schedules again.
            ToolkitDev.writeMcu(227, 134, 2, id, this.value);
            this.pending = false;
        }
    }

    /**
     * No query is supported; every call returns null.
     */
    @Override
    public ModuleObject get(int queryType, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Reads the class of the top activity in the most recent task through
     * ActivityManager.getRunningTasks; returns null when the list is null or empty or reading it
     * throws.
     */
    public String getTopActivityName() {
        String className = null;
        List<ActivityManager.RunningTaskInfo> localList = ObjApp.getActivityManager().getRunningTasks(2);
        if (localList != null && localList.size() > 0) {
            try {
                className = localList.get(0).topActivity.getClassName();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return className;
    }
}
