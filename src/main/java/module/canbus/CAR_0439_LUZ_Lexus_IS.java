/*
 * Turns frames from a vehicle bus into parameter updates, key presses and releases, radar display
 * calls and callback updates, and turns commands from the UI side into MCU writes. parseFrame
 * switches on the type byte, and each case confirms its length with frameHas before it reads.
 * onInit registers runnables on the ACC-on, app-id and EQ timer events and on a queue, and
 * onRelease removes every one of them, so onInit must run before those events arrive. countdown
 * links startRunnable and countdownRunnable to the 0x62 handler. The TemCanKey fields carry a
 * press over to its release frame, and lastSource remembers the last app id reported.
 */
package module.canbus;

import module.sound.DataSound;
import app.canbus.*;

import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import app.sound.EqChannels;
import app.sound.EqState;
import util.ToolkitMath;
import util.ModuleCallbackList;
import dev.ToolkitDev;

/**
 * Instance fields are shared by the runnables, parseFrame and cmd. The static flagValue and
 * levelTable are shared across all instances.
 */
public class CAR_0439_LUZ_Lexus_IS extends BaseModule
{
    /**
     * These hold the table row of the last matched button, so a release frame, which may carry a
     * different code, releases the key that was pressed. 255 means no press is pending.
     */
    public int TemCanKey = 255, TemCanKey2 = 255, TemCanKey3 = 255;
    /**
     * Holds the last 0x20 button code, masked to 0..255 so that 0x87 can match its row. The table
     * is searched linearly and the first matching row wins. Row 0x18 maps to -1, which is passed
     * on as it is. Rows 0x13 and 0x14 are found by the search, but the special branches for 19 and
     * 20 send their keys instead.
     */
    public int CanKey = 0;
    // {button code from the frame, key code}
    public int[][] KeyCanKeyTable = {
        {0x01, 7},
        {0x02, 8},
        {0x07, 2},
        {0x08, 13},
        {0x09, 18},
        {0x0A, 26},
        {0x13, 4},
        {0x14, 3},
        {0x15, 21},
        {0x16, 52},
        {0x17, 22},
        {0x18, -1},
        {0x19, 3},
        {0x1A, 4},
        {0x1B, 1},
        {0x1C, 75},
        {0x1D, 74},
        {0x1E, 64},
        {0x87, 12},
    };
    /**
     * Set to true by frame 0x32 when bit 0 is on, and to false otherwise.
     */
    public boolean active = false;
    public int counter = 0;
    /**
     * Last 0x65 code. Table2 maps pairs such as 0x01 and 0x02 to the same key 34, so a release
     * sends the key of whichever row was remembered at press time.
     */
    public int CanKey2 = 0;
    public int[][] KeyCanKeyTable2 = {
        {0x01, 34},
        {0x02, 34},
        {0x03, 33},
        {0x04, 33},
        {0x05, 35},
        {0x06, 35},
        {0x07, 32},
        {0x08, 32},
        {0x10, 31},
        {0x11, 30},
        {0x12, 29},
        {0x13, 6},
        {0x14, 5},
        {0x15, 38},
        {0x16, 1},
    };
    /**
     * Last 0x64 code. Rows 0x14 and 0x15 (20 and 21) are matched by the search, but those codes
     * take the repeat path, so their table keys are never sent.
     */
    public int CanKey3 = 0;
    public int[][] KeyCanKeyTable3 = {
        {0x01, 0x4B},
        {0x02, 0x4A},
        {0x03, 0x4A},
        {0x04, 0x35},
        {0x05, 0x01},
        {0x06, 0x19},
        {0x07, 0x05},
        {0x08, 0x3A},
        {0x09, 0x19},
        {0x0A, 0x38},
        {0x0B, 0x48},
        {0x0C, 0x26},
        {0x0D, 0x0B},
        {0x0E, 0x0F},
        {0x10, 0x26},
        {0x11, 0x3E},
        {0x12, 0x06},
        {0x13, 0x00},
        {0x14, 0x1F},
        {0x15, 0x1E},
        {0x16, 0x37},
        {0x17, 0x05},
        {0x18, 0x20},
        {0x19, 0x20},
        {0x1A, 0x23},
        {0x1B, 0x23},
        {0x1C, 0x21},
        {0x1D, 0x21},
    };
    /**
     * Writes command 132 with two bytes: 7, then the level looked up from EqState.channelCount.
     */
    public Runnable sendSettingsRunnable = new Runnable() {

        @Override
        public void run() {
            // The clamp to 0..0x24 (36) matches the last index of levelTable's 37 entries, so the
            // lookup cannot go out of bounds. For example, channelCount 40 gives index 36, which
            // sends 63.
            ToolkitDev.writeMcu(227,132,2,7,getLevelTable()[ToolkitMath.clamp(EqState.channelCount, 0, 0x24)]);
        }

    };
    /**
     * Runs on both EQ timer notifications registered in onInit, and reads DataSound.sVolDst afresh
     * on every run.
     */
    public Runnable sendMuteRunnable = new Runnable() {

        @Override
        public void run() {
            // The channel value shares the byte with the 0x80 flag, so it must fit in the low 7
            // bits. For example, 18 (set by initVolume) is sent as 0x92.
            ToolkitDev.writeMcu(227, 136, 1, 0x80 | DataSound.sVolDst);
        }

    };
    /**
     * Reads the clock on each run, so the MCU receives the hour and minute current at send time.
     */
    public Runnable sendTimeRunnable = new Runnable() {

        @Override
        public void run() {
            // Time.getCurrentTimezone gives the device zone, so the hour sent is local rather than
            // UTC.
            Time time = new Time(Time.getCurrentTimezone());
            // The constructor only fixes the zone; setToNow fills the hour and minute from the
            // system clock.
            time.setToNow();
            // The hour (0..23) and minute (0..59) both fit in a byte.
            ToolkitDev.writeMcu(227,135,2,(byte)time.hour,(byte)time.minute);
        }

    };
    /**
     * Starts at 0, becomes 5 after startRunnable, counts down in countdownRunnable and ends at 6.
     * Because it starts at 0 rather than 6, frame 0x62 launches no screen until one full countdown
     * has finished after ACC-on.
     */
    public int countdown = 0;
    /**
     * Queues the countdown and rearms it at 5; each queued run of countdownRunnable then counts
     * down once.
     */
    public Runnable startRunnable = new Runnable() {

        @Override
        public void run() {
            CanbusKeys.post(countdownRunnable);
            countdown = 5;
        }

    };
    /**
     * Each pass decrements countdown. The counting passes resend the ACC state and, with ACC on,
     * the source-specific and app-dependent commands. The final pass takes the runnable off the
     * CanbusKeys queue.
     */
    public Runnable countdownRunnable = new Runnable() {

        @Override
        public void run() {
            // Pre-decrement: startRunnable sets 5, so the sending body runs on the passes that see
            // 4, 3, 2 and 1. The pass that reaches 0 takes the else branch.
            if (--countdown > 0)
            {
                // Sent on every counting pass whatever sAccOn holds, so a value of 0 is reported
                // too.
                ToolkitDev.writeMcu(227,129,1,DataMain.sAccOn);

                if (DataMain.sAccOn == 1)
                {
                    // The commands that follow go out only when ACC is on (value 1).
                    ToolkitDev.writeMcu(227,144,2,0x30,0);

                    // The extra command depends on CanBusState.lastSource; a source not listed
                    // sends nothing here.
                    switch(CanBusState.lastSource)
                    {
                        case 917956:
                        case 15008198:
                            ToolkitDev.writeMcu(227, 226, 1, 80);
                            break;
                        case 983492:
                        case 15598022:
                            ToolkitDev.writeMcu(227, 226, 1, 81);
                            break;
                        case 983495:
                        case 3015111:
                        case 3342791:
                        case 5308868:
                        case 8913349:
                        case 10420679:
                        case 16581062:
                            ToolkitDev.writeMcu(227, 226, 1, 100);
                            break;
                        case 1049031:
                        case 3080647:
                        case 3408327:
                        case 5374404:
                        case 8978885:
                        case 10486215:
                        case 16646598:
                            ToolkitDev.writeMcu(227, 226, 1, 101);
                            break;
                        case 1114565:
                            ToolkitDev.writeMcu(227, 226, 1, 96);
                            break;
                        case 1180101:
                            ToolkitDev.writeMcu(227, 226, 1, 97);
                            break;
                        case 2687431:
                            ToolkitDev.writeMcu(227, -30, 1, 36);
                            break;
                        case 2752967:
                            ToolkitDev.writeMcu(227, -30, 1, 37);
                            break;
                        case 2818503:
                            ToolkitDev.writeMcu(227, -30, 1, 38);
                            break;
                        case 3080631:
                        case 11928007:
                        case 12255687:
                            ToolkitDev.writeMcu(227, 226, 1, 32);
                            break;
                        case 3146167:
                        case 12321223:
                        case 12452295:
                            ToolkitDev.writeMcu(227, 226, 1, 33);
                            break;
                        case 3211703:
                        case 11993543:
                            ToolkitDev.writeMcu(227, 226, 1, 48);
                            break;
                        case 3277239:
                        case 12386759:
                            ToolkitDev.writeMcu(227, 226, 1, 49);
                            break;
                        case 3539398:
                        case 12648903:
                            ToolkitDev.writeMcu(227, 226, 1, 102);
                            // These sources also send 132/8/1, the same command that frame 0x32
                            // sends.
                            ToolkitDev.writeMcu(227, 132, 2, 8, 1);
                            break;
                        case 3604934:
                        case 12714439:
                            ToolkitDev.writeMcu(227, 226, 1, 103);
                            ToolkitDev.writeMcu(227, 132, 2, 8, 1);
                            break;
                        case 3801542:
                            ToolkitDev.writeMcu(227, 226, 1, 110);
                            ToolkitDev.writeMcu(227, 132, 2, 8, 1);
                            break;
                        case 3867078:
                            ToolkitDev.writeMcu(227, 226, 1, 111);
                            ToolkitDev.writeMcu(227, 132, 2, 8, 1);
                            break;
                        case 5439940:
                            ToolkitDev.writeMcu(227, 226, 1, 98);
                            break;
                        case 5505476:
                            ToolkitDev.writeMcu(227, 226, 1, 99);
                            break;
                        case 9634245:
                            ToolkitDev.writeMcu(227, 226, 1, 108);
                            break;
                        case 9699781:
                            ToolkitDev.writeMcu(227, 226, 1, 109);
                            ToolkitDev.writeMcu(227, 132, 2, 8, 1);
                            break;
                        case 15139270:
                            ToolkitDev.writeMcu(227, -30, 1, 112);
                            break;
                        case 15532486:
                            ToolkitDev.writeMcu(227, -30, 1, 113);
                            break;
                        default:
                            break;
                    }

                    // Apps 0xB and 0xD are excluded here, as in sourceRunnable and the button
                    // handling for 11 and 13.
                    int appId = DataMain.sAppId;
                    if (appId != 0xB && appId != 0xD)
                    {
                        // The same command that sourceRunnable sends on a switch to any app other
                        // than 0xB and 0xD.
                        ToolkitDev.writeMcu(227,132,2,0x30,5);
                    }
                }
            }
            else
            {
                // Without this removal, a later pass would decrement 6 to 5 and start sending
                // again.
                CanbusKeys.removeFromQueue(countdownRunnable);
                // 6 marks the countdown as finished; the 0x62 handler tests for exactly this
                // value. startRunnable resets it to 5 for the next round.
                countdown = 6;
            }
        }

    };
    /**
     * Starts at 0, so a first notification with app id 0 sends nothing, while any other id sends.
     */
    public int lastSource = 0;
    /**
     * Sends only when currentAppId differs from the last one seen. This lastSource field is
     * separate from CanBusState.lastSource.
     */
    public Runnable sourceRunnable = new Runnable() {

        @Override
        public void run() {
            int appId = DataMain.sAppId;
            // Repeated notifications for the same app id are ignored; only a change sends
            // anything.
            if (appId != lastSource)
            {
                if (appId == 0xB || appId == 0xD)
                {
                    // Apps 0xB and 0xD send 227 with 1. Every other app sends 0x30/5 first and
                    // then 227 with 0.
                    ToolkitDev.writeMcu(227, 227, 1, 1);
                }
                else
                {
                    ToolkitDev.writeMcu(227,132,2,0x30,5);
                    ToolkitDev.writeMcu(227, 227, 1, 0);
                }
                // Recorded after sending, so the next change is measured against this app.
                lastSource = DataMain.sAppId;
            }
        }

    };
    /**
     * Last mode byte from frame 0x62, accepted only while countdown is 6. It starts at 0, so a
     * first mode of 1 or 2 counts as a change, and mode 0 never launches a screen.
     */
    public int lastState = 0;

    /**
     * Registers everything that onRelease removes. The orientation value is decided in three
     * steps, and the later ones win: the default, the screen configuration, then the per-source
     * switch.
     */
    @Override
    public void onInit() {
        // startRunnable fires on each ACC-on event and restarts the countdown each time.
        EventMain.NE_ACC_ON.addNotify(startRunnable, 1);
        // sendTimeRunnable is added with addToQueueJ here and removed with removeFromQueueJ in
        // onRelease.
        CanbusFactory.addToQueueJ(sendTimeRunnable);

        // These settings are the same for every source, except orientation and landscape, which
        // are decided below.
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.mode = 1;
        settings.type = 1;
        settings.layout = 1;
        settings.orientation = 0;
        settings.priority = 0;
        settings.delay = 0;
        settings.retries = 0;

        // The source is read from CanBusState.lastSource at init time only. A later change of
        // source neither registers nor removes the mute sender.
        switch(CanBusState.lastSource)
        {
            case 983495:
            case 1049031:
            case 3015111:
            case 3080647:
            case 3342791:
            case 3408327:
            case 8913349:
            case 8978885:
            case 10420679:
            case 10486215:
            case 16581062:
            case 16646598:
                // sendMuteRunnable is registered only for these sources. onRelease unregisters it
                // unconditionally.
                EqChannels.timerD.addNotify(sendMuteRunnable, 1);
                EqChannels.timerE.addNotify(sendMuteRunnable, 1);
                break;
            default:
                break;
        }

        // Configuration orientation 1 is portrait. A width of 1080 in portrait still selects
        // orientation 1.
        if (App.getInstance().getResources().getConfiguration().orientation == 1)
        {
            settings.orientation = 0;
            settings.landscape = 1;
            if (ObjApp.getWidth() == 1080)
            {
                settings.orientation = 1;
            }
        }
        else
        {
            // Any configuration value other than 1 selects orientation 1 and landscape 0.
            settings.orientation = 1;
            settings.landscape = 0;
        }
        // These sources force orientation 0 whatever the configuration chose above.
        switch (CanBusState.lastSource)
        {
            case 3015111:
            case 3080647:
            case 11928007:
            case 11993543:
            case 12255687:
            case 12321223:
            case 12386759:
            case 12452295:
            case 15008198:
            case 15598022:
                settings.orientation = 0;
                break;
            default:
                break;
        }
        // Registered last; from then on, every change of app id runs sourceRunnable.
        EventMain.NE_APP_ID.addNotify(sourceRunnable, 1);
    }

    /**
     * Removes the countdown as well, since startRunnable may have queued it.
     */
    @Override
    public void onRelease() {
        // Each registration made in onInit is matched here, including the queued time sender.
        EventMain.NE_ACC_ON.removeNotify(startRunnable);
        CanbusKeys.removeFromQueue(countdownRunnable);
        EventMain.NE_APP_ID.removeNotify(sourceRunnable);
        CanbusFactory.removeFromQueueJ(sendTimeRunnable);
        EqChannels.timerD.removeNotify(sendMuteRunnable);
        EqChannels.timerE.removeNotify(sendMuteRunnable);
    }

    /**
     * packet[offset] selects the frame type. Payload fields start at offset + 2. Each case first
     * checks that its highest index read, plus one, is available.
     */
    @Override
    public void parseFrame(byte[] packet, int offset, int length) {
        // A null packet, a negative offset or an empty frame is ignored before the type byte is
        // read.
        if (!frameHas(packet, offset, length, 1)) {
            return;
        }
        // All handled type codes are below 0x80, so the signed byte compares directly.
        switch (packet[offset]) {
        // Front levels sit in bytes 2 to 5. For example, stored levels 0,0,0,0 and a frame with
        // 2,0,0,0 differ, so with sHostBackcar at 0 the display is shown and countdownTask is
        // posted.
        case 0x1D: {
            if (!frameHas(packet, offset, length, 6)) {
                break;
            }
            int nLevel11 = packet[offset + 2] & 255;
            int nLevel12 = packet[offset + 3] & 255;
            int nLevel21 = packet[offset + 4] & 255;
            int nLevel22 = packet[offset + 5] & 255;
            // The comparison must read the stored levels before they are overwritten below. All
            // four zero clears the blank state. Any change shows it and restarts countdownTask at
            // 4, unless busyFlag is set.
            if (nLevel11 == 0 && nLevel12 == 0 && nLevel21 == 0 && nLevel22 == 0) {
                HandlerMain.radar(0);
            } else if (CommandPackets.RadarFl != nLevel11 || CommandPackets.RadarFml != nLevel12 || CommandPackets.RadarFmr != nLevel21 || CommandPackets.RadarFr != nLevel22) {
                // While sHostBackcar is not 0, the new levels are still stored below, but the
                // display is neither shown nor its countdown restarted.
                if (DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    // Set before posting, so countdownTask starts from 4.
                    CommandPackets.radarnum = 4;
                    CanbusKeys.post(CommandPackets.countdownTask);
                }
            }
            // Stored even for an all-zero frame, so the next non-zero frame counts as a change.
            CommandPackets.RadarFl = nLevel11;
            CommandPackets.RadarFml = nLevel12;
            CommandPackets.RadarFmr = nLevel21;
            CommandPackets.RadarFr = nLevel22;
            // The encoded levels go out on every frame, whether or not they changed.
            HandlerMain.radarFl(CommandPackets.encodeDirection(packet[offset + 2] & 255));
            HandlerMain.radarFml(CommandPackets.encodeDirection(packet[offset + 3] & 255));
            HandlerMain.radarFmr(CommandPackets.encodeDirection(packet[offset + 4] & 255));
            HandlerMain.radarFr(CommandPackets.encodeDirection(packet[offset + 5] & 255));
            break;
        }
        // Rear levels sit in bytes 2 to 5 and a flag byte sits at offset 6, so seven bytes are
        // needed. The rear has no change detection and no show or hide step.
        case 0x1E:
            if (!frameHas(packet, offset, length, 7)) {
                break;
            }
            HandlerMain.radarRl(CommandPackets.encodeDirection(packet[offset + 2] & 255));
            HandlerMain.radarRml(CommandPackets.encodeDirection(packet[offset + 3] & 255));
            HandlerMain.radarRmr(CommandPackets.encodeDirection(packet[offset + 4] & 255));
            HandlerMain.radarRr(CommandPackets.encodeDirection(packet[offset + 5] & 255));
            // Masking after the shift discards sign extension from the signed byte, so each result
            // is exactly the bit or field selected.
            CanbusFactory.sendParam(151, packet[offset + 6] >> 7 & 0x01);
            CanbusFactory.sendParam(152, packet[offset + 6] >> 6 & 0x01);
            CanbusFactory.sendParam(153, packet[offset + 6] >> 5 & 0x01);
            // Bits 3 and 4 of byte 6 are not published.
            CanbusFactory.sendParam(154, packet[offset + 6] >> 0 & 0x07);
            break;
        // Example: a byte 2 of 0x8C gives 12 for param 148 and 1 for param 149. Bits 4 to 6 of
        // byte 2 are not published.
        case 0x1F:
            if (!frameHas(packet, offset, length, 4)) {
                break;
            }
            CanbusFactory.sendParam(148, packet[offset + 2] >> 0 & 0xF);
            CanbusFactory.sendParam(149, packet[offset + 2] >> 7 & 0x01);
            // Byte 3 is published whole and also forms the low half of the callback value.
            CanbusFactory.sendParam(150, packet[offset + 3] & 255);
            // Byte 3 is the low byte and byte 2 the high one, so 0x12, 0x34 is reported as 0x1234
            // under tag 15.
            ModuleCallbackList.update(DataCanbus.MCLS, 0x411, new int[] {
                    15,
                    packet[offset + 3] & 255 | packet[offset + 2] << 8 & 0xFF00,
                }, null, null);
            break;
        case 0x20: {
            if (!frameHas(packet, offset, length, 4)) {
                break;
            }
            // The codes 19 and 20 act only on press (state 1). Apps 11 and 13 (0xB and 0xD) get an
            // MCU command; any other app gets an immediate press and release of key 4 or 3.
            byte keyCode = packet[offset + 2];
            byte keyState = packet[offset + 3];
            // The mask makes codes above 0x7F, such as 0x87, compare as positive so they can match
            // a row.
            CanKey = keyCode & 255;
            int index = 0;
            while (index < KeyCanKeyTable.length) {
                if (CanKey == KeyCanKeyTable[index][0]) {
                    if (CanKey != 0) {
                        TemCanKey = index;
                    }
                    break;
                }
                index++;
            }
            // The table rows for 19 and 20 map to keys 4 and 3, the same keys these branches press
            // and release at once. A release frame for these codes sends nothing.
            if (CanKey == 19) {
                if ((keyState & 255) == 1) {
                    int appId = DataMain.sAppId;
                    if (appId == 11) {
                        // -124 has the same low eight bits as 132 (0x84).
                        ToolkitDev.writeMcu(227, -124, 2, 38, 0);
                    } else if (appId == 13) {
                        ToolkitDev.writeMcu(227, -124, 2, 20, 0);
                    } else {
                        CanbusKeys.sendKey(4, 0);
                        CanbusKeys.sendKey(4, 1);
                    }
                }
            } else if (CanKey == 20) {
                if ((keyState & 255) == 1) {
                    int appId = DataMain.sAppId;
                    if (appId == 11) {
                        ToolkitDev.writeMcu(227, -124, 2, 37, 0);
                    } else if (appId == 13) {
                        ToolkitDev.writeMcu(227, -124, 2, 19, 0);
                    } else {
                        CanbusKeys.sendKey(3, 0);
                        CanbusKeys.sendKey(3, 1);
                    }
                }
            } else {
                // A press sends the key of the matched row; a code not in the table sends nothing.
                // A release (state 0) sends the release for the row remembered in TemCanKey, then
                // sets 255 as the "none pending" value.
                int state = keyState & 255;
                if (state == 1) {
                    // index equals the table length when no row matched, so an unknown code
                    // presses nothing.
                    if (index < KeyCanKeyTable.length) {
                        CanbusKeys.sendKey(KeyCanKeyTable[index][1], 0);
                    }
                } else if (state == 0) {
                    // States other than 0 and 1 fail both tests and leave TemCanKey unchanged.
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                        CanbusKeys.sendKey(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 255;
                }
            }
            break;
        }
        // Reads bytes 2, 4 and 5 and two 16-bit fields; byte 3 is not read. Eleven bytes are
        // needed to reach offset + 10.
        case 0x21:
            if (!frameHas(packet, offset, length, 11)) {
                break;
            }
            CanbusFactory.sendParam(100, packet[offset + 2] & 255);
            CanbusFactory.sendParam(101, packet[offset + 4] & 255);
            CanbusFactory.sendParam(102, packet[offset + 5] & 255);
            // 16-bit big-endian fields: the earlier byte is the high byte. For example, 0x01, 0x2C
            // gives 300.
            CanbusFactory.sendParam(103, packet[offset + 6] << 8 & 0xFF00 | packet[offset + 7] & 255);
            CanbusFactory.sendParam(104, packet[offset + 8] << 8 & 0xFF00 | packet[offset + 9] & 255);
            CanbusFactory.sendParam(105, packet[offset + 10] & 255);
            break;
        case 0x24: {
            if (!frameHas(packet, offset, length, 4)) {
                break;
            }
            // Masked, so the shifts below work on 0..255.
            int flag = packet[offset + 2] & 255;
            // reverseFlag decides whether bit 7 or bit 6 feeds param 2; the other bit feeds param
            // 1.
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.sendParam(2, flag >> 7 & 0x01);
                CanbusFactory.sendParam(1, flag >> 6 & 0x01);
            } else {
                CanbusFactory.sendParam(2, flag >> 6 & 0x01);
                CanbusFactory.sendParam(1, flag >> 7 & 0x01);
            }
            // Bits 5, 4 and 3 go to params 4, 3 and 5 whatever reverseFlag is. Bits 0 to 2 are not
            // published.
            CanbusFactory.sendParam(4, flag >> 5 & 0x01);
            CanbusFactory.sendParam(3, flag >> 4 & 0x01);
            CanbusFactory.sendParam(5, flag >> 3 & 0x01);
            // Bits 3 and 2 of byte 3 are passed as two 0/1 values, with 0 as the third argument.
            CommandPackets.handleButtons(packet[offset + 3] >> 3 & 1, packet[offset + 3] >> 2 & 1, 0);
            break;
        }
        // Five bytes of packed fields. Example: a byte 2 of 0xA5 gives 1 for param 159, 2 for 160,
        // 1 for 161 and 1 for 162.
        case 0x26:
            if (!frameHas(packet, offset, length, 7)) {
                break;
            }
            CanbusFactory.sendParam(159, ((packet[offset + 2] & 255) & 0x80) == 0 ? 0 : 1);
            CanbusFactory.sendParam(160, ((packet[offset + 2] & 255) & 0x70) >> 4);
            CanbusFactory.sendParam(161, ((packet[offset + 2] & 255) & 0x0C) >> 2);
            CanbusFactory.sendParam(162, ((packet[offset + 2] & 255) & 0x03));

            CanbusFactory.sendParam(163, ((packet[offset + 3] & 255) & 0x80) == 0 ? 0 : 1);
            CanbusFactory.sendParam(164, ((packet[offset + 3] & 255) & 0x40) == 0 ? 0 : 1);
            CanbusFactory.sendParam(165, ((packet[offset + 3] & 255) & 0x20) == 0 ? 0 : 1);
            CanbusFactory.sendParam(166, ((packet[offset + 3] & 255) & 0x10) == 0 ? 0 : 1);
            // The low three bits give 0..7. Bit 3 of byte 3 is not published.
            CanbusFactory.sendParam(167, ((packet[offset + 3] & 255) & 0x07));

            CanbusFactory.sendParam(168, ((packet[offset + 4] & 255) & 0x80) == 0 ? 0 : 1);
            CanbusFactory.sendParam(169, ((packet[offset + 4] & 255) & 0x40) == 0 ? 0 : 1);
            CanbusFactory.sendParam(170, ((packet[offset + 4] & 255) & 0x20) == 0 ? 0 : 1);
            CanbusFactory.sendParam(171, ((packet[offset + 4] & 255) & 0x10) == 0 ? 0 : 1);
            CanbusFactory.sendParam(172, ((packet[offset + 4] & 255) & 0x08) == 0 ? 0 : 1);
            CanbusFactory.sendParam(173, ((packet[offset + 4] & 255) & 0x07));

            CanbusFactory.sendParam(174, ((packet[offset + 5] & 255) & 0x80) == 0 ? 0 : 1);
            CanbusFactory.sendParam(175, ((packet[offset + 5] & 255) & 0x40) == 0 ? 0 : 1);
            // Bits 2 and 3 of byte 5 form one field; bits 4 and 5 are not published.
            CanbusFactory.sendParam(176, ((packet[offset + 5] & 255) >> 2 & 0x03));
            CanbusFactory.sendParam(177, ((packet[offset + 5] & 255) & 0x03));

            // Byte 6 splits into bits 2 to 4, bits 0 and 1, and bits 5 and 6, sent in that order.
            // Bit 7 is not published.
            CanbusFactory.sendParam(178, ((packet[offset + 6] & 255) >> 2 & 0x07));
            CanbusFactory.sendParam(179, ((packet[offset + 6] & 255) & 0x03));
            CanbusFactory.sendParam(180, ((packet[offset + 6] & 255) >> 5 & 0x03));
            break;
        // Thirteen bytes, offsets 2 to 12, are needed. Every byte is masked before it is shifted.
        case 0x28: {
            if (!frameHas(packet, offset, length, 13)) {
                break;
            }
            CanbusFactory.sendParam(10, (packet[offset + 2] & 255) >> 7 & 0x01);
            CanbusFactory.sendParam(11, (packet[offset + 2] & 255) >> 6 & 0x01);
            CanbusFactory.sendParam(12, (packet[offset + 2] & 255) >> 5 & 0x01);
            CanbusFactory.sendParam(59, (packet[offset + 2] & 255) >> 4 & 0x01);
            CanbusFactory.sendParam(13, (packet[offset + 2] & 255) >> 3 & 0x01);
            CanbusFactory.sendParam(14, (packet[offset + 2] & 255) >> 2 & 0x01);
            CanbusFactory.sendParam(15, (packet[offset + 2] & 255) >> 1 & 0x01);
            CanbusFactory.sendParam(38, (packet[offset + 2] & 255) >> 0 & 0x01);
            int intSource = CanBusState.lastSource;
            // The top three bits of byte 3 are sent here and its low nibble below as param 21. The
            // top three bits of byte 11 are sent in between.
            CanbusFactory.sendParam(18, (packet[offset + 3] & 255) >> 7 & 0x01);
            CanbusFactory.sendParam(19, (packet[offset + 3] & 255) >> 6 & 0x01);
            CanbusFactory.sendParam(20, (packet[offset + 3] & 255) >> 5 & 0x01);
            CanbusFactory.sendParam(22, (packet[offset + 11] & 255) >> 7 & 0x01);
            CanbusFactory.sendParam(23, (packet[offset + 11] & 255) >> 6 & 0x01);
            CanbusFactory.sendParam(24, (packet[offset + 11] & 255) >> 5 & 0x01);
            CanbusFactory.sendParam(21, (packet[offset + 3] & 255) & 0x0F);
            int temp0 = packet[offset + 4] & 255;
            int temp1 = packet[offset + 5] & 255;
            // With persist.fyt.reversetemp set, the left and right temperature bytes trade places.
            // sendValues swaps commands 2 and 4, and 3 and 5, under the same property, so reads
            // and writes stay consistent.
            if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
                int t = temp0;
                temp0 = temp1;
                temp1 = t;
            }
            // Raw 0 and 31 are sent as the markers -2 and -3; every other raw value passes through
            // unchanged. Params 40 and 41 below follow the same rule.
            if (temp0 == 0)
            {
                CanbusFactory.sendParam(27, -2);
            }
            else if (temp0 == 31)
            {
                CanbusFactory.sendParam(27, -3);
            }
            else
            {
                CanbusFactory.sendParam(27, temp0);
            }
            if (temp1 == 0)
            {
                CanbusFactory.sendParam(28, -2);
            }
            else if (temp1 == 31)
            {
                CanbusFactory.sendParam(28, -3);
            }
            else
            {
                CanbusFactory.sendParam(28, temp1);
            }
            CanbusFactory.sendParam(33, (packet[offset + 6] & 255) >> 7 & 0x01);
            CanbusFactory.sendParam(16, (packet[offset + 6] & 255) >> 6 & 0x01);
            CanbusFactory.sendParam(54, (packet[offset + 6] & 255) >> 5 & 0x01);
            CanbusFactory.sendParam(76, (packet[offset + 6] & 255) >> 2 & 0x01);
            CanbusFactory.sendParam(17, (packet[offset + 6] & 255) >> 1 & 0x01);
            if ((packet[offset + 8] & 255) == 0)
            {
                CanbusFactory.sendParam(40, -2);
            }
            else if ((packet[offset + 8] & 255) == 31)
            {
                CanbusFactory.sendParam(40, -3);
            }
            else
            {
                CanbusFactory.sendParam(40, packet[offset + 8] & 255);
            }
            if ((packet[offset + 10] & 255) == 0)
            {
                CanbusFactory.sendParam(41, -2);
            }
            else if ((packet[offset + 10] & 255) == 31)
            {
                CanbusFactory.sendParam(41, -3);
            }
            else
            {
                CanbusFactory.sendParam(41, packet[offset + 10] & 255);
            }
            // Param 86 takes bits 5 to 7 of byte 9 as one field, while params 85 and 63 also
            // report bits 7 and 5 on their own. Example: 0xA0 gives 5 for param 86, 1 for 85 and 1
            // for 63.
            CanbusFactory.sendParam(86, (packet[offset + 9] & 255) >> 5 & 0x07);
            CanbusFactory.sendParam(85, (packet[offset + 9] & 255) >> 7 & 0x01);
            CanbusFactory.sendParam(63, (packet[offset + 9] & 255) >> 5 & 0x01);
            CanbusFactory.sendParam(43, (packet[offset + 9] & 255) >> 4 & 0x01);
            CanbusFactory.sendParam(35, (packet[offset + 9] & 255) >> 3 & 0x01);
            CanbusFactory.sendParam(44, (packet[offset + 9] & 255) >> 0 & 0x07);
            CanbusFactory.sendParam(75, (packet[offset + 11] & 255) >> 1 & 0x01);
            // Example: a byte 12 of 0x3A gives 3 for param 29 and 10 for param 30.
            CanbusFactory.sendParam(29, (packet[offset + 12] & 255) >> 4 & 0x0F);
            CanbusFactory.sendParam(30, (packet[offset + 12] & 255) >> 0 & 0x0F);
            // Default scale: 600 + 5 * raw, so raw 40 gives 800. With persist.fyt.temperature set
            // to 1, + binds before |, so raw 40 gives 0x10000000 | 960.
            int nTemperature = 600 + 5 * (packet[offset + 7] & 255);
            if (SystemProperties.getInt("persist.fyt.temperature", 0) == 1)
            {
                nTemperature = 0x10000000 | 600 + 9 * (packet[offset + 7] & 255);
            }
            // tempOut receives either form; only the second scale sets the 0x10000000 bit.
            HandlerMain.tempOut(nTemperature);
            break;
        }
        case 0x29:
            if (!frameHas(packet, offset, length, 4)) {
                break;
            }
            // The two raw bytes are passed signed and unmasked, with false and 380 as the
            // remaining arguments.
            CanbusFactory.sendSteerAngleSigned12(packet[offset + 2], packet[offset + 3], false, 380);
            break;
        case 0x30:
            if (!frameHas(packet, offset, length, 2)) {
                break;
            }
            // The text runs from offset + 2 for length - 2 bytes and is decoded with the platform
            // default charset. A length of 2 gives an empty name.
            CanbusFactory.setDisplayName(new String(packet, offset + 2, length - 2));
            break;
        // Three bytes are split into nibbles and one byte is sent whole. Masking after the shift
        // drops sign extension, so 0x9C gives 9 and 12.
        case 0x31:
            if (!frameHas(packet, offset, length, 6)) {
                break;
            }
            CanbusFactory.sendParam(136, packet[offset + 2] >> 4 & 0xF);
            CanbusFactory.sendParam(137, packet[offset + 2] >> 0 & 0xF);

            CanbusFactory.sendParam(139, packet[offset + 3] >> 4 & 0xF);
            CanbusFactory.sendParam(140, packet[offset + 3] >> 0 & 0xF);

            CanbusFactory.sendParam(141, packet[offset + 4] >> 4 & 0xF);
            // The low nibble of byte 4 goes to param 138, out of numeric order with its
            // neighbours.
            CanbusFactory.sendParam(138, packet[offset + 4] >> 0 & 0xF);

            CanbusFactory.sendParam(142, packet[offset + 5] >> 0 & 0xFF);
            break;
        case 0x32: {
            if (!frameHas(packet, offset, length, 3)) {
                break;
            }
            // Bit 0 sets active. When bit 0 is set and bit 6 is clear, the same 132/8/1 command
            // sent for some sources at startup is sent. Bit 3 is always published as param 1013.
            byte flags = packet[offset + 2];
            // The signed byte is shifted and then masked, so bit 6 reads correctly even when bit 7
            // is set.
            int bit6 = flags >> 6 & 1;
            if ((flags & 1) != 0) {
                if (bit6 == 0) {
                    ToolkitDev.writeMcu(227, 132, 2, 8, 1);
                }
                active = true;
            } else {
                active = false;
            }
            // Stored in the static field, which is shared by all instances.
            flagValue = (flags & 8) == 0 ? 0 : 1;
            CanbusFactory.sendParam(1013, flagValue);
            // The switch state follows bit 3 only when switching is enabled and not locked; param
            // 1013 has already been sent either way.
            if (DataMain.sHostbackcarEnable == 0 || DataMain.sHostBackcar == 1) {
                break;
            }
            if (flagValue != 0) {
                // ArmBackCar receives 1 or 0, taken straight from bit 3.
                HandlerCanbus.ArmBackCar(1);
            } else {
                HandlerCanbus.ArmBackCar(0);
            }
            break;
        }
        // Five 16-bit big-endian values come from bytes 2 to 11. Callback tags 16 and 5 carry the
        // same values as params 143 and 145; tag 16 also has the extra bit set.
        case 0x35:
            if (!frameHas(packet, offset, length, 12)) {
                break;
            }
            CanbusFactory.sendParam(143, packet[offset + 2] << 8 & 0xFF00 | packet[offset + 3] & 255);
            // The 0x00020000 bit is ORed over the 16-bit value. For example, 0x01, 0x00 is sent as
            // 0x20100.
            ModuleCallbackList.update(DataCanbus.MCLS, 0x411, new int[] {
                    16,
                    packet[offset + 2] << 8 & 0xFF00 | 0x00020000 | packet[offset + 3] & 255,
                }, null, null);
            CanbusFactory.sendParam(144, packet[offset + 4] << 8 & 0xFF00 | packet[offset + 5] & 255);
            CanbusFactory.sendParam(145, packet[offset + 6] << 8 & 0xFF00 | packet[offset + 7] & 255);
            ModuleCallbackList.update(DataCanbus.MCLS, 0x411, new int[] {
                    5,
                    packet[offset + 6] << 8 & 0xFF00 | packet[offset + 7] & 255,
                }, null, null);
            CanbusFactory.sendParam(146, packet[offset + 8] << 8 & 0xFF00 | packet[offset + 9] & 255);
            CanbusFactory.sendParam(147, packet[offset + 10] << 8 & 0xFF00 | packet[offset + 11] & 255);
            break;
        case 0x50:
            if (!frameHas(packet, offset, length, 4)) {
                break;
            }
            // Little-endian: offset + 2 is the low byte, so 0x10, 0x27 gives 10000.
            CanbusFactory.sendParam(1032, packet[offset + 2] & 255 | packet[offset + 3] << 8 & 0xFF00);
            break;
        // Publishes bits 0 to 5 of byte 2 as flags, then the high nibble of byte 3 and the low
        // nibble of byte 4.
        case 0x61:
            if (!frameHas(packet, offset, length, 5)) {
                break;
            }
            CanbusFactory.sendParam(106, packet[offset + 2] >> 0 & 0x01);
            CanbusFactory.sendParam(107, packet[offset + 2] >> 1 & 0x01);
            CanbusFactory.sendParam(108, packet[offset + 2] >> 2 & 0x01);
            CanbusFactory.sendParam(109, packet[offset + 2] >> 3 & 0x01);
            CanbusFactory.sendParam(110, packet[offset + 2] >> 4 & 0x01);
            CanbusFactory.sendParam(111, packet[offset + 2] >> 5 & 0x01);
            CanbusFactory.sendParam(112, packet[offset + 3] >> 4 & 0xF);
            // Param 113 is also sent by subtype 2 of frame 0x62, so whichever frame arrives later
            // sets its value.
            CanbusFactory.sendParam(113, packet[offset + 4] >> 0 & 0xF);
            break;
        case 0x62:
            if (!frameHas(packet, offset, length, 3)) {
                break;
            }
            // Radio or CD screens are launched only when countdown is 6, the value
            // countdownRunnable leaves after finishing, and only when the mode byte changes.
            // Before that, lastState is not updated, so a mode that was already reported can still
            // launch its screen once the countdown is done.
            if (countdown == 6) {
                // lastState holds the signed byte, so a mode of 0x80 or above is stored as a
                // negative number and still compares consistently with later frames.
                if (packet[offset + 2] != lastState) {
                    lastState = packet[offset + 2];
                    if (lastState == 1) {
                        launchLuzLexusIsRadio();
                    } else if (lastState == 2) {
                        launchLuzLexusIsCd();
                    }
                }
            }
            // Sent for every 0x62 frame, including subtypes that are not handled below.
            CanbusFactory.sendParam(114, packet[offset + 2] & 255);
            // Subtype 1 needs 8 bytes for variant 0 and 17 for variant 1; subtype 2 needs 16.
            // These inner breaks leave only this switch.
            switch (packet[offset + 2] & 255) {
            case 0x01:
                if (!frameHas(packet, offset, length, 8)) {
                    break;
                }
                // This frame's 16-bit fields are little-endian: the later byte is the high one.
                // For example, low 0x10 and high 0x27 give 10000.
                if (packet[offset + 3] == 0) {
                    CanbusFactory.sendParam(115, packet[offset + 4] & 255);
                    CanbusFactory.sendParam(118, packet[offset + 5] >> 7 & 0x01);
                    CanbusFactory.sendParam(117, packet[offset + 5] >> 5 & 0x01);
                    CanbusFactory.sendParam(116, packet[offset + 5] >> 0 & 0x0F);
                    CanbusFactory.sendParam(119, packet[offset + 7] << 8 & 0xFF00 | packet[offset + 6] & 255);
                } else if (packet[offset + 3] == 1 && frameHas(packet, offset, length, 17)) {
                    CanbusFactory.sendParam(115, packet[offset + 4] & 255);
                    CanbusFactory.sendParam(120, packet[offset + 6] << 8 & 0xFF00 | packet[offset + 5] & 255);
                    CanbusFactory.sendParam(121, packet[offset + 8] << 8 & 0xFF00 | packet[offset + 7] & 255);
                    CanbusFactory.sendParam(122, packet[offset + 10] << 8 & 0xFF00 | packet[offset + 9] & 255);
                    CanbusFactory.sendParam(123, packet[offset + 12] << 8 & 0xFF00 | packet[offset + 11] & 255);
                    CanbusFactory.sendParam(124, packet[offset + 14] << 8 & 0xFF00 | packet[offset + 13] & 255);
                    CanbusFactory.sendParam(125, packet[offset + 16] << 8 & 0xFF00 | packet[offset + 15] & 255);
                }
                break;
            // Byte 3 is not read. Params 130 to 135 come from bytes 10 to 15, in descending order
            // within each group of three.
            case 0x02:
                if (!frameHas(packet, offset, length, 16)) {
                    break;
                }
                CanbusFactory.sendParam(113, packet[offset + 4] >> 0 & 0xF);
                CanbusFactory.sendParam(126, packet[offset + 5] >> 4 & 0xF);
                CanbusFactory.sendParam(127, packet[offset + 5] >> 0 & 0xF);
                CanbusFactory.sendParam(128, packet[offset + 7] << 8 & 0xFF00 | packet[offset + 6] & 255);
                CanbusFactory.sendParam(129, packet[offset + 9] << 8 & 0xFF00 | packet[offset + 8] & 255);
                CanbusFactory.sendParam(132, packet[offset + 10] & 255);
                CanbusFactory.sendParam(131, packet[offset + 11] & 255);
                CanbusFactory.sendParam(130, packet[offset + 12] & 255);
                CanbusFactory.sendParam(135, packet[offset + 13] & 255);
                CanbusFactory.sendParam(134, packet[offset + 14] & 255);
                CanbusFactory.sendParam(133, packet[offset + 15] & 255);
                break;
            }
            break;
        case 0x64: {
            if (!frameHas(packet, offset, length, 4)) {
                break;
            }
            byte keyCode = packet[offset + 2];
            byte keyState = packet[offset + 3];
            CanKey3 = keyCode & 255;
            int index = 0;
            while (index < KeyCanKeyTable3.length) {
                if (CanKey3 == KeyCanKeyTable3[index][0]) {
                    if (CanKey3 != 0) {
                        TemCanKey3 = index;
                    }
                    break;
                }
                index++;
            }
            // Codes 20 and 21 repeat the press as many times as the state byte says, then send one
            // release. For example, state 3 gives three presses of key 7 and one release; state 0
            // gives only the release.
            if (CanKey3 == 20) {
                // The state is read unsigned, so one frame can send up to 255 presses.
                for (int n = 0; n < (keyState & 255); n++) {
                    CanbusKeys.sendKey(7, 0);
                }
                CanbusKeys.sendKey(7, 1);
                return;
            }
            if (CanKey3 == 21) {
                for (int n = 0; n < (keyState & 255); n++) {
                    CanbusKeys.sendKey(8, 0);
                }
                CanbusKeys.sendKey(8, 1);
                return;
            }
            int state = keyState & 255;
            // The return leaves parseFrame at once; TemCanKey3 stays set until a release frame
            // arrives.
            if (state == 1) {
                if (index < KeyCanKeyTable3.length) {
                    CanbusKeys.sendKey(KeyCanKeyTable3[index][1], 0);
                }
                return;
            }
            // Any state other than 0 and 1 is ignored and keeps TemCanKey3.
            if (state == 0) {
                if (TemCanKey3 < KeyCanKeyTable3.length && TemCanKey3 != 255) {
                    CanbusKeys.sendKey(KeyCanKeyTable3[TemCanKey3][1], 1);
                }
                TemCanKey3 = 255;
            }
            break;
        }
        // Follows the same lookup, press and release steps as the 0x20 default path, but with
        // table2 and TemCanKey2 and without special codes.
        case 0x65: {
            if (!frameHas(packet, offset, length, 4)) {
                break;
            }
            byte keyCode = packet[offset + 2];
            byte keyState = packet[offset + 3];
            CanKey2 = keyCode & 255;
            int index = 0;
            while (index < KeyCanKeyTable2.length) {
                if (CanKey2 == KeyCanKeyTable2[index][0]) {
                    if (CanKey2 != 0) {
                        TemCanKey2 = index;
                    }
                    break;
                }
                index++;
            }
            int state = keyState & 255;
            if (state == 1) {
                if (index < KeyCanKeyTable2.length) {
                    CanbusKeys.sendKey(KeyCanKeyTable2[index][1], 0);
                }
                return;
            }
            if (state == 0) {
                if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 255) {
                    CanbusKeys.sendKey(KeyCanKeyTable2[TemCanKey2][1], 1);
                }
                TemCanKey2 = 255;
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * count is the number of bytes read from offset onward. The offset + count bound keeps every
     * packet[offset + i] with i < count inside the array.
     */
    private static boolean frameHas(byte[] packet, int offset, int length, int count) {
        // Example: offset 3 and count 6 need a packet of at least 9 bytes and a length of at least
        // 6.
        return packet != null && offset >= 0 && length >= count && offset + count <= packet.length;
    }

    /**
     * Types 0 and 2 to 5 read ints[0] and ints[1]; type 1 reads ints[0].
     */
    @Override
    public void cmd(int type, int[] ints, float[] floats, String[] strings) {
        // Types 0 to 5 index ints without checking it, so callers must pass a non-null array with
        // the elements listed above. A type not handled here does nothing.
        switch (type) {
        case 0:
            // default is written first, but Java still takes cases 2 to 5 when they match. Any
            // other first element is forwarded unchanged together with ints[1].
            switch (ints[0]) {
            default:
                ToolkitDev.writeMcu(227, 224, 2, ints[0], ints[1]);
                break;

            // Commands 2 to 5 swap pairwise under persist.fyt.reversetemp, mirroring the swap made
            // when parsing frame 0x28.
            case 2:
                // The property is read on every call, so a change to it takes effect from the next
                // command.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    ToolkitDev.writeMcu(227, 224, 2, 4, ints[1]);
                } else {
                    ToolkitDev.writeMcu(227, 224, 2, 2, ints[1]);
                }
                break;

            case 3:
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    ToolkitDev.writeMcu(227, 224, 2, 5, ints[1]);
                } else {
                    ToolkitDev.writeMcu(227, 224, 2, 3, ints[1]);
                }
                break;

            case 4:
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    ToolkitDev.writeMcu(227, 224, 2, 2, ints[1]);
                } else {
                    ToolkitDev.writeMcu(227, 224, 2, 4, ints[1]);
                }
                break;

            case 5:
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    ToolkitDev.writeMcu(227, 224, 2, 3, ints[1]);
                } else {
                    ToolkitDev.writeMcu(227, 224, 2, 5, ints[1]);
                }
                break;
            }
            break;
        case 1:
            // The second byte is always 0.
            ToolkitDev.writeMcu(227, 197, 2, ints[0], 0);
            break;
        case 2:
            // Types 2 to 5 differ only in the command byte; both ints go out unchanged.
            ToolkitDev.writeMcu(227, 132, 2, ints[0], ints[1]);
            break;
        case 3:
            ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
            break;
        case 4:
            ToolkitDev.writeMcu(227, 229, 2, ints[0], ints[1]);
            break;
        case 5:
            ToolkitDev.writeMcu(227, 131, 2, ints[0], ints[1]);
            break;
        case 30:
            // Publishes the value as a param instead of writing to the MCU. A null or empty array
            // does nothing.
            if (ints != null && ints.length > 0) {
                CanbusFactory.sendParam(158, ints[0]);
                return;
            }
            break;
        case 1029:
            // Nothing is sent unless hasLength accepts ints with 3 as the required count.
            if (!hasLength(ints, 3)) {
                return;
            }
            // Touch coordinates are scaled to 0..255: ints[1] against the screen width, ints[2]
            // against the height, or against 520 in portrait. For example, 640 on a 1280 width
            // gives 127. ints[0] other than 0 sends 0, 0.
            int nHeightMcu = (ints[1] * 255) / ObjApp.getWidth();
            // nHeightMcu comes from ints[1] and the width, and nWidthMcu from ints[2] and the
            // height; they are sent in that order. Portrait example: ints[2] of 260 gives 127.
            int nWidthMcu = (ints[2] * 255) / ObjApp.getHeight();
            if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                nWidthMcu = (ints[2] * 255) / 520;
            }
            if (ints[0] == 0) {
                // 0xE3 and 0x86 are 227 and 134.
                ToolkitDev.writeMcu(0xE3, 0x86, 2, nHeightMcu, nWidthMcu);
                return;
            } else {
                ToolkitDev.writeMcu(0xE3, 0x86, 2, 0, 0);
                return;
            }
        }
    }

    /**
     * Starts the screen only if it is not already on top. Any exception is printed and swallowed,
     * so frame parsing continues.
     */
    public final void launchLuzLexusIsCd() {
        try {
            // A null class name throws NullPointerException, which the catch below absorbs, so no
            // screen starts.
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.lz.lexusis.LuzLexusISCd")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.lz.lexusis.LuzLexusISCd");
                intent.addCategory("android.intent.category.DEFAULT");
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK (0x10000000). It is needed when
                // starting an activity from a context that is not an activity.
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same steps as launchLuzLexusIsCd, with the radio screen as target. Exceptions
     * are printed and swallowed in the same way.
     */
    public final void launchLuzLexusIsRadio() {
        try {
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.lz.lexusis.LuzLexusISRadio")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.lz.lexusis.LuzLexusISRadio");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-decreasing level curve with 37 entries (indices 0..36): steps of 3, then 2, then 1, up
     * to 63.
     */
    public static final int[] levelTable = new int[] {
        0, 3, 6, 9, 12, 14, 16, 18,
        20, 22, 24, 26, 28, 30, 32, 34,
        36, 38, 40, 42, 44, 46, 48, 50,
        51, 52, 53, 54, 55, 56, 57, 58,
        59, 60, 61, 62, 63,
    };
    /**
     * Returns the array itself, not a copy, so a write through it changes the levels that
     * sendSettingsRunnable sends.
     */
    public static int[] getLevelTable() {
        return levelTable;
    }

    /**
     * Static, so the value is shared by every instance.
     */
    public static int flagValue;

    /**
     * Any other source leaves DataSound.sVolDst as it was.
     */
    @Override
    public void initVolume() {
        // Only this source gets the preset of 18; it is also one of the sources that register
        // sendMuteRunnable in onInit.
        if (CanBusState.lastSource == 1049031)
            DataSound.sVolDst = 18;
    }

    /**
     * The callback receives the stored slot value at once, taken from CanBusState.slotValues at
     * the group index.
     */
    @Override
    public void register(IModuleCallback callback, int group, int mask) {
        // Groups outside 0..180 are ignored without a reply.
        if (group >= 0 && group < 181)
            ModuleCallbackList.update(callback, group, CanBusState.slotValues[group]);
    }

    @Override
    public ModuleObject get(int group, int[] ints, float[] floats, String[] strings) {
        // Always returns null.
        return null;
    }

}
