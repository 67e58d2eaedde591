/*
 * Bridges a vehicle bus interface and an MCU link. parseFrame decodes incoming frames into
 * numbered parameters, radar levels and key presses, and the other methods write outgoing MCU
 * frames for the source line, media text and turn-by-turn guidance. Navigation broadcasts land in
 * NaviReceiver, which updates the shared guidance fields and calls sendGuideInfo.
 * directionRunnable reuses those same fields but takes its direction from the GPS angle while no
 * turn is pending. Callbacks and the receiver are wired in onInit and must be removed in matching
 * pairs in onRelease, and clearRunnable is re-armed on every guidance update so that 20 seconds
 * without updates deactivates guidance.
 */
package app.canbus;

import util.ModuleCallbackList;
import module.radio.DataRadio;
import module.bt.DataBt;
import module.canbus.DataCanbus;
import app.ObjApp;
import module.main.DataMain;
import module.main.EventMain;

import dev.ToolkitDev;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.ControlHub;
import module.dvd.DataDvd;
import com.valdetra.ipc.IModuleCallback;
import module.radio.EventRadio;
import module.main.HandlerMain;
import util.EventUtil;
import util.HandlerHelper;
import util.HandlerRemove;
import util.NotifyEvent;

/**
 * Holds the guidance and key-tracking state that the event runnables, NaviReceiver and parseFrame
 * read and update in place.
 */
public class GuideScreen extends BaseModule {
    /**
     * Indexed by iconType (the broadcast's ICON value), so only indices 0 through 20 are valid;
     * both guidance senders check that range before reading it.
     */
    public static int[] iconCodes = new int[] {
            0, 0, 7, 3, 8, 2, 6, 4, 6, 1, 9, 10, 12, 9, 9, 14, 9, 11, 13, 5, 1
    };
    /**
     * Each pair maps an incoming turnCode from frame 17 (first column) to the key code passed to
     * sendKey (second column); the row index found on a press is kept in matchIndex so the later
     * release can reuse it.
     */
    public int[][] turnTable = new int[][] {
            { 1, 7 }, { 2, 8 }, { 3, 12 }, { 4, 13 }, { 5, 18 }, { 8, 3 }, { 9, 4 }, { 12, 2 },
            { 15, 29 }, { 16, 6 }, { 43, 5 }
    };
    /**
     * Kept in a field so onRelease can unregister the same instance that onInit registered.
     */
    public NaviReceiver receiver;
    /**
     * 255 means no key is held; it is set on a matching press and reset after the release.
     */
    public int matchIndex = 255;
    public float bearing = 0.0F;
    /**
     * Last direction sent by directionRunnable; 255 never equals a real direction (1 to 8), so
     * resetting it to 255 forces the next run to send.
     */
    public int lastIcon = 255;
    public int direction = 255;
    public int turnCode = 255;
    /**
     * Runs on each GPS angle event, and once after a delay when navigation leaves a turn state. It
     * acts only while turnFlag is 0, mapping the GPS angle to one of eight 45-degree sectors: 0 to
     * 22.5 and 337.5 to 360 give 7, then clockwise 8, 1, 2, 3, 4, 5, 6. For example, 90 gives 1
     * and 200 gives 3, and an angle outside 0 to 360 falls to 3.
     */
    public Runnable directionRunnable = new Runnable() {
        @Override
        public void run() {
            if (GuideScreen.this.turnFlag == 0) {
                GuideScreen.this.bearing = DataMain.sGpsAngle;
                if ((GuideScreen.this.bearing <= 22.5 && GuideScreen.this.bearing >= 0.0F)
                        || (GuideScreen.this.bearing >= 337.5
                                && GuideScreen.this.bearing <= 360.0F)) {
                    GuideScreen.this.direction = 7;
                } else if (GuideScreen.this.bearing > 22.5
                        && GuideScreen.this.bearing < 67.5) {
                    GuideScreen.this.direction = 8;
                } else if (GuideScreen.this.bearing >= 67.5
                        && GuideScreen.this.bearing <= 112.5) {
                    GuideScreen.this.direction = 1;
                } else if (GuideScreen.this.bearing > 112.5
                        && GuideScreen.this.bearing < 157.5) {
                    GuideScreen.this.direction = 2;
                } else if (GuideScreen.this.bearing >= 157.5
                        && GuideScreen.this.bearing <= 202.5) {
                    GuideScreen.this.direction = 3;
                } else if (GuideScreen.this.bearing > 202.5
                        && GuideScreen.this.bearing < 247.5) {
                    GuideScreen.this.direction = 4;
                } else if (GuideScreen.this.bearing >= 247.5
                        && GuideScreen.this.bearing <= 292.5) {
                    GuideScreen.this.direction = 5;
                } else if (GuideScreen.this.bearing > 292.5
                        && GuideScreen.this.bearing < 337.5) {
                    GuideScreen.this.direction = 6;
                } else {
                    GuideScreen.this.direction = 3;
                }

                // Writes only when the sector differs from the last one sent, so a steady heading
                // produces no traffic.
                if (GuideScreen.this.direction != GuideScreen.this.lastIcon
                        && GuideScreen.this.iconType >= 0
                        && GuideScreen.this.iconType < GuideScreen.iconCodes.length) {
                    // Distances are multiplied by ten and split big-endian into four bytes: 1234
                    // becomes 12340, sent as 0, 0, 48, 52. The remaining time is split into hours
                    // and minutes, so 5000 gives 1 and 23.
                    int seg_remain = GuideScreen.this.segRemainDis * 10;
                    int route_remain = GuideScreen.this.routeRemainDis * 10;
                    ToolkitDev.writeMcu(new int[] {
                            227, 19, 228,
                            (byte) (GuideScreen.this.active << 7),
                            (byte) (GuideScreen.this.turnFlag << 7),
                            (seg_remain >> 24) & 255, (seg_remain >> 16) & 255,
                            (seg_remain >> 8) & 255, seg_remain & 255,
                            GuideScreen.this.routeProgress,
                            (route_remain >> 24) & 255, (route_remain >> 16) & 255,
                            (route_remain >> 8) & 255, route_remain & 255,
                            GuideScreen.this.direction,
                            GuideScreen.this.routeRemainTime / 3600,
                            (GuideScreen.this.routeRemainTime % 3600) / 60,
                            GuideScreen.this.routeRemainTime / 3600,
                            (GuideScreen.this.routeRemainTime % 3600) / 60,
                            GuideScreen.iconCodes[GuideScreen.this.iconType],
                            0, 0
                    });
                    // Recording the sector after the write means the same sector is not sent again
                    // until it changes or lastIcon is reset to 255.
                    GuideScreen.this.lastIcon = GuideScreen.this.direction;
                }
            }
        }
    };
    /**
     * Last road name forwarded; the receiver compares against it so an unchanged name is not
     * resent.
     */
    public String roadName = "";
    public String lastText = "";
    /**
     * Guidance values copied from navigation broadcast extras and read by both guidance frame
     * builders; the receiver flags a refresh only when one of them changes.
     */
    public int routeRemainDis = 0;
    public int segRemainDis = 0;
    public int carDirection = 0;
    public int routeRemainTime = 0;
    public int routeProgress = 0;
    public int iconType = 0;
    /**
     * 1 means a turn prompt is pending; while it is 0, directionRunnable supplies the direction
     * from GPS instead.
     */
    public int turnFlag = 0;
    /**
     * Sent as the top bit of a frame byte alongside turnFlag; clearRunnable clears it and new
     * guidance data sets it again.
     */
    public int active = 1;
    public int savedColor = 255;
    /**
     * Posted 20 s after each guidance refresh and cancelled by the next refresh, so it runs only
     * when updates stop. It clears both flags and resends, which writes a frame only if
     * carDirection is non-zero because turnFlag is now 0.
     */
    public final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            GuideScreen.this.active = 0;
            GuideScreen.this.turnFlag = 0;
            GuideScreen.this.sendGuideInfo();
        }
    };
    /**
     * Each of the three text runnables forwards one ID3 field under its own event id whenever that
     * field's event fires.
     */
    public Runnable sendPrimaryText = new Runnable() {
        @Override
        public void run() {
            GuideScreen.this.sendUtf16Short((byte) -110, DataMain.sId3Title);
        }
    };
    public Runnable sendSecondaryText = new Runnable() {
        @Override
        public void run() {
            GuideScreen.this.sendUtf16Short((byte) -108, DataMain.sId3Album);
        }
    };
    public Runnable sendTertiaryText = new Runnable() {
        @Override
        public void run() {
            GuideScreen.this.sendUtf16Short((byte) -109, DataMain.sId3Artist);
        }
    };
    /**
     * Shared by the ACC-on, app-change, radio band and radio frequency events, so any of them
     * refreshes the source line.
     */
    public Runnable sendClockRunnable = new Runnable() {
        @Override
        public void run() {
            GuideScreen.sendClockInfo();
        }
    };

    /**
     * Builds a 15-byte line that starts as all spaces (32), so unused positions stay blank, then
     * prefixes it with 227 into a 16-element frame. Bytes 0 and 1 are fixed and byte 2 is the
     * display mode. Only for app id 1 are the channel and frequency written into bytes 3 to 10;
     * every other app sends blanks there.
     */
    public static void sendClockInfo(){
        int mode = 0;
        int[] timeData = new int[15];
        for (int i = 0; i < 15; ++i) {
            timeData[i] = 32;
        }
        timeData[0] = 13;
        timeData[1] = 145;
        timeData[2] = getDisplayMode();
        int segment;
        if (DataMain.sAppId == 1) {
            // Preset and frequency are sent as ASCII digits
            mode = DataRadio.sBand;
            // Bands 65536 to 65538 take the else branch, which prints the frequency with a point
            // before its last two digits; any other band prints up to five plain digits.
            if (mode-65536 != 0 && 1 != mode-65536 && 2 != mode-65536) {
                segment = DataRadio.sChannel;
                // The channel is printed as two digits, so 7 gives '0','7'.
                timeData[3] = segment / 10 + 48;
                timeData[4] = segment % 10 + 48;
                segment = DataRadio.sFreq;
                // Four-digit values fill bytes 6 to 9, so 1530 gives '1','5','3','0'; five-digit
                // values also use byte 10.
                if (segment / 10000 == 0) {
                    timeData[6] = segment % 10000 / 1000 + 48;
                    timeData[7] = segment % 1000 / 100 + 48;
                    timeData[8] = segment % 100 / 10 + 48;
                    timeData[9] = segment % 10 + 48;
                } else {
                    timeData[6] = segment / 10000 + 48;
                    timeData[7] = segment % 10000 / 1000 + 48;
                    timeData[8] = segment % 1000 / 100 + 48;
                    timeData[9] = segment % 100 / 10 + 48;
                    timeData[10] = segment % 10 + 48;
                }
            } else {
                // Only the low eight bits of the channel are used on this branch.
                segment = DataRadio.sChannel & 255;
                timeData[3] = segment / 10 + 48;
                timeData[4] = segment % 10 + 48;
                segment = DataRadio.sFreq;
                // Frequency 10170 gives '1','0','1','.','7' in bytes 6 to 10, while 8750 leaves
                // byte 6 as a space, giving ' ','8','7','.','5'; the units digit is never printed
                // here.
                if (segment % 100000 / 10000 == 0) {
                    timeData[6] = 32;
                } else {
                    timeData[6] = segment % 100000 / 10000 + 48;
                }

                timeData[7] = segment % 10000 / 1000 + 48;
                timeData[8] = segment % 1000 / 100 + 48;
                timeData[9] = 46;
                timeData[10] = segment % 100 / 10 + 48;
            }
        }
        // Index 0 carries 227 and the 15 line bytes follow, each cast to byte, so values above 127
        // such as 145 become negative ints.
        int[] dit = new int[16];
        dit[0] = 227;
        for(int i=0;i<15;i++){
            dit[i+1] =(byte) timeData[i];
        }
        ToolkitDev.writeMcu(dit);
    }

    /**
     * Maps the active app id to a mode number for byte 2 of the clock frame. Any unlisted id gives
     * 0, and the reversing check runs last, so a reversing host overrides every app id with 16.
     */
    public static int getDisplayMode(){
        int mode = 2;
        int h;
        switch (DataMain.sAppId) {
            case 1:
                // Bands 65536, 65537 and 65538 give 1 to 3, bands 0 and 1 give 4 and 5, and any
                // other band gives 0.
                h = DataRadio.sBand;
                if (h-65536 == 0) {
                    mode = 1;
                }else if(1 == h-65536){
                    mode = 2;
                }else if (2 == h-65536) {
                    mode = 3;
                }else if (0 == h) {
                    mode = 4;
                }else if (1 == h) {
                    mode = 5;
                }else{
                    mode = 0;
                }
                break;
            case 2:
                mode = 10;
                break;
            case 3:
                mode = 133;
                break;
            case 4:
                if (DataDvd.sPlayState == 1) {
                    mode = 6;
                    break;
                }
                // otherwise falls through to 13
            case 8:
            case 10:
                mode = 13;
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
            case 12:
                mode = 254;
                break;
            case 13:
                mode = 255;
                break;
            default:
                mode = 0;
        }
        return DataMain.sHostBackcar == 1 ? 16 : mode;
    }

    /**
     * Counts the remaining ticks of the burst started on ACC on; reset to 5 whenever a burst
     * starts or ends.
     */
    public int tickCount = 0;
    /**
     * Fired on ACC on: it starts tickRunnable repeating, which from a count of 5 sends its frame
     * on four ticks and then stops itself.
     */
    public Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            ControlHub.CanbusKeys.startRepeating(GuideScreen.this.tickRunnable);
            GuideScreen.this.tickCount = 5;
        }
    };
    public Runnable timeTick = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            long curTime = t.toMillis(false) / 10000;
            boolean is24 = DateFormat.is24HourFormat(App.getInstance());
        }
    };
    /**
     * Each tick decrements first, so from 5 it sends on the ticks that leave 4, 3, 2 and 1, and
     * stops on the tick that reaches 0. Frames go out only while ACC is on and only for bus ids
     * 208 to 214, with the fourth byte chosen by the id; other ids send nothing but still count
     * down.
     */
    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            GuideScreen.this.tickCount = GuideScreen.this.tickCount - 1;
            if (GuideScreen.this.tickCount > 0) {
                if (DataMain.sAccOn == 1) {
                    switch (DataCanbus.sCanbusId_H) {
                        case 208:
                            ToolkitDev.writeMcu(227, 2, 36, 16, 16);
                            break;
                        case 209:
                            ToolkitDev.writeMcu(227, 2, 36, 16, 16);
                            break;
                        case 210:
                            ToolkitDev.writeMcu(227, 2, 36, 18, 16);
                            break;
                        case 211:
                            ToolkitDev.writeMcu(227, 2, 36, 19, 16);
                            break;
                        case 212:
                            ToolkitDev.writeMcu(227, 2, 36, 20, 16);
                            break;
                        case 213:
                            ToolkitDev.writeMcu(227, 2, 36, 21, 16);
                            break;
                        case 214:
                            ToolkitDev.writeMcu(227, 2, 36, 240, 16);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                ControlHub.CanbusKeys.stopRepeating(GuideScreen.this.tickRunnable);
                GuideScreen.this.tickCount = 5;
            }
        }
    };

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.doorEnabled = 1;
        this.settings.airEnabled = 1;
        this.settings.tireEnabled = 0;
        this.settings.steerEnabled = 1;
        this.settings.trackEnabled = 0;
        this.settings.infoEnabled = 1;
        // A local alias for the ACC-on channel, which triggers both the tick burst and the clock
        // line.
        NotifyEvent stateChannel = EventMain.NE_ACC_ON;
        stateChannel.addNotify(this.startRunnable, 1);
        CanbusFactory.addToQueueJ(this.timeTick);
        stateChannel.addNotify(this.sendClockRunnable, 1);
        EventMain.NE_APP_ID.addNotify(this.sendClockRunnable, 1);
        EventRadio.NE_RADIO_BAND.addNotify(this.sendClockRunnable, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(this.sendClockRunnable, 1);
        EventMain.NE_ID3_TITLE.addNotify(this.sendPrimaryText, 1);
        EventMain.NE_ID3_ALBUM.addNotify(this.sendSecondaryText, 1);
        EventMain.NE_ID3_ARTIST.addNotify(this.sendTertiaryText, 1);
        // GPS angle events drive directionRunnable, which the receiver also posts after a turn
        // state ends.
        EventUtil.NE_GPS_ANGLE.addNotify(this.directionRunnable, 1);
        this.receiver = new NaviReceiver();
        IntentFilter i = new IntentFilter();
        i.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
        App.getInstance().registerReceiver(this.receiver, i);
        this.sendGuideInfo();
    }

    @Override
    public void onRelease() {
        NotifyEvent stateChannel = EventMain.NE_ACC_ON;
        stateChannel.removeNotify(this.startRunnable);
        ControlHub.CanbusKeys.stopRepeating(this.tickRunnable);
        CanbusFactory.removeFromQueueJ(this.timeTick);
        stateChannel.removeNotify(this.sendClockRunnable);
        EventMain.NE_APP_ID.removeNotify(sendClockRunnable);
        EventRadio.NE_RADIO_BAND.removeNotify(this.sendClockRunnable);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.sendClockRunnable);
        EventMain.NE_ID3_TITLE.removeNotify(this.sendPrimaryText);
        EventMain.NE_ID3_ALBUM.removeNotify(this.sendSecondaryText);
        EventMain.NE_ID3_ARTIST.removeNotify(this.sendTertiaryText);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.directionRunnable);
        // Nulling the field after unregistering makes a second onRelease skip the call, since
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        if (this.receiver != null) {
            App.getInstance().unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void cmd(int code, int[] ints, float[] floats, String[] strings) {
        switch (code) {
            case 0:
                ToolkitDev.writeMcu(227, 2, 61, ints[0], ints[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(227, 4, 111, ints[0], ints[1], ints[2], ints[3]);
                break;
            case 2:
                ToolkitDev.writeMcu(227, 2, 59, ints[0], ints[1]);
                break;
            case 1029:
                // Touch position scaled to a 1280x720 screen
                if (hasLength(ints, 3)) {
                    // Integer scaling happens before each coordinate is sent as high and low
                    // bytes: on a 1024-wide screen, x 512 becomes 640, sent as 2 and 128.
                    int x = ints[1] * 1280 / ObjApp.getWidth();
                    int y = ints[2] * 720 / ObjApp.getHeight();
                    // An ints[0] of 0 is sent as 1, and any other value as 0.
                    if (ints[0] == 0) {
                        ToolkitDev.writeMcu(227, 6, 44, 1, (x >> 8), (x & 255), (y >> 8), (y & 255), 0);
                    } else {
                        ToolkitDev.writeMcu(227, 6, 44, 0, (x >> 8), (x & 255), (y >> 8), (y & 255), 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void parseFrame(byte[] rawData, int dataStart, int dataLen) {
        switch (rawData[dataStart + 1]) {
            case -24:
                // Any non-zero value at offset 5 counts as reversing.
                if ((rawData[dataStart + 5] & 255) != 0) {
                    CanbusFactory.setArmBackCar(1);
                } else {
                    CanbusFactory.setArmBackCar(0);
                }
                break;
            case -16:
                // Bytes from offset 2 onward become the name, decoded with the platform default
                // charset; dataLen must be at least 2.
                CanbusFactory.setDisplayName(new String(rawData, dataStart + 2, dataLen - 0x02));
                break;
            case 17: {
                byte type = rawData[dataStart + 4];
                byte flag = rawData[dataStart + 5];
                // Masking gives 0 to 255, so the lookup compares against the unsigned codes in
                // turnTable.
                this.turnCode = type & 255;

                // i is declared outside the loop because the default branch below uses it; it
                // equals turnTable.length when no row matches.
                int i = 0;
                for (; i < this.turnTable.length; ++i) {
                    if (this.turnCode == this.turnTable[i][0]) {
                        // matchIndex changes only on a match, so a frame with an unlisted code,
                        // such as a release with code 0, leaves the index of the last press in
                        // place.
                        if (this.turnCode != 0) {
                            this.matchIndex = i;
                        }
                        break;
                    }
                }

                // Codes 4 and 5 send a full press and release on flag 1 and return early. This
                // bypasses the press/release tracking below, even though the loop may already have
                // set matchIndex for them.
                switch (this.turnCode) {
                    case 4: {
                        if ((flag & 255) == 1) {
                            int carType = DataCanbus.sCanbusId_H;
                            // For bus ids 208 and 209, a phone state of 4 swaps key 13 for key 18.
                            if (carType == 208 || carType == 209) {
                                if (DataBt.sPhoneState != 4) {
                                    ControlHub.CanbusKeys.sendKey(13, 0);
                                    ControlHub.CanbusKeys.sendKey(13, 1);
                                } else {
                                    ControlHub.CanbusKeys.sendKey(18, 0);
                                    ControlHub.CanbusKeys.sendKey(18, 1);
                                }
                            } else {
                                ControlHub.CanbusKeys.sendKey(13, 0);
                                ControlHub.CanbusKeys.sendKey(13, 1);
                            }
                        }
                        return;
                    }
                    case 5: {
                        if ((flag & 255) == 1) {
                            int carType = DataCanbus.sCanbusId_H;
                            // Only bus ids 210 and 212 check the phone: states 3 and 5 send key 26
                            // instead of 18.
                            if (carType != 210 && carType != 212) {
                                ControlHub.CanbusKeys.sendKey(18, 0);
                                ControlHub.CanbusKeys.sendKey(18, 1);
                            } else {
                                int phoneState = DataBt.sPhoneState;
                                if (phoneState != 3 && phoneState != 5) {
                                    ControlHub.CanbusKeys.sendKey(18, 0);
                                    ControlHub.CanbusKeys.sendKey(18, 1);
                                } else {
                                    ControlHub.CanbusKeys.sendKey(26, 0);
                                    ControlHub.CanbusKeys.sendKey(26, 1);
                                }
                            }
                        }

                        return;
                    }
                    default:
                        // Press on a non-zero flag, release the last matched key otherwise
                        if ((flag & 255) != 0) {
                            // Code 16 with flag 1 sends key 6 with 0 and leaves matchIndex at 9; a
                            // following flag 0 frame sends key 6 with 1 and resets matchIndex to
                            // 255. An unmatched press sends nothing.
                            if (i < this.turnTable.length) {
                                ControlHub.CanbusKeys.sendKey(this.turnTable[i][1], 0);
                            }
                        } else {
                            // The 255 check keeps a release with no earlier press from indexing
                            // the table.
                            if (this.matchIndex < this.turnTable.length && this.matchIndex != 255) {
                                ControlHub.CanbusKeys.sendKey(this.turnTable[this.matchIndex][1], 1);
                            }

                            this.matchIndex = 255;
                        }
                }
                break;
            }
            case 26:
                byte source = rawData[dataStart + 3];
                // Bits 7 and 6 of offset 3 feed parameters 1 and 2 and swap when the driver sits
                // on the right. Shifting a signed byte sign-extends it, but the & 1 mask keeps
                // only the wanted bit.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, (source >> 7) & 1);
                    CanbusFactory.sendParam(2, (source >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (source >> 6) & 1);
                    CanbusFactory.sendParam(2, (source >> 7) & 1);
                }

                CanbusFactory.sendParam(3, (source >> 5) & 1);
                CanbusFactory.sendParam(4, (source >> 4) & 1);
                CanbusFactory.sendParam(5, (source >> 3) & 1);
                CanbusFactory.sendParam(0, (source >> 2) & 1);
                // A system property chooses which of two light handlers receives bits 1, 0 and 2
                // of offset 4, in that order.
                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    ControlHub.CommandPackets.updateLightTimers((rawData[dataStart + 4] >> 1) & 1, (rawData[dataStart + 4]) & 1, (rawData[dataStart + 4] >> 2) & 1);
                } else {
                    ControlHub.CommandPackets.applyLightStates((rawData[dataStart + 4] >> 1) & 1, (rawData[dataStart + 4]) & 1, (rawData[dataStart + 4] >> 2) & 1);
                }

                // Offset 9 is passed before offset 8 to setSteerAngle.
                CanbusFactory.setSteerAngle(rawData[dataStart + 9] & 255, rawData[dataStart + 8] & 255, true, 540);
                break;
            case 49: {
                byte acFlags1 = rawData[dataStart + 2];
                byte acFlags2 = rawData[dataStart + 3];
                byte acFlags3 = rawData[dataStart + 4];
                byte blowMode = rawData[dataStart + 6];
                byte fanLevel = rawData[dataStart + 7];
                // Each flag bit of offsets 2 to 4 becomes its own parameter, except 29 and 30,
                // which take two-bit fields.
                CanbusFactory.sendParam(10, (acFlags1 >> 6) & 1);
                CanbusFactory.sendParam(53, (acFlags1 >> 5) & 1);
                CanbusFactory.sendParam(13, (acFlags1 >> 3) & 1);
                CanbusFactory.sendParam(58, (acFlags2 >> 7) & 1);
                CanbusFactory.sendParam(11, (acFlags2 >> 6) & 1);
                CanbusFactory.sendParam(12, (acFlags2 >> 4) & 1);
                CanbusFactory.sendParam(14, (acFlags2 >> 2) & 1);
                CanbusFactory.sendParam(54, (acFlags2 >> 0) & 1);
                CanbusFactory.sendParam(15, (acFlags3 >> 4) & 1);
                CanbusFactory.sendParam(16, (acFlags3 >> 5) & 1);
                CanbusFactory.sendParam(29, (acFlags3 >> 0) & 3);
                CanbusFactory.sendParam(30, (acFlags3 >> 2) & 3);
                int upperBlow;
                int middleBlow;
                int lowerBlow;
                // Each blow mode sets a combination of the three outlet flags; modes other than 3,
                // 5, 6, 11 and 12 clear all three.
                switch (blowMode) {
                    case 3:
                        upperBlow = 0;
                        middleBlow = 0;
                        lowerBlow = 1;
                        break;
                    case 5:
                        upperBlow = 0;
                        middleBlow = 1;
                        lowerBlow = 1;
                        break;
                    case 6:
                        upperBlow = 0;
                        middleBlow = 1;
                        lowerBlow = 0;
                        break;
                    case 11:
                        upperBlow = 1;
                        middleBlow = 0;
                        lowerBlow = 0;
                        break;
                    case 12:
                        upperBlow = 1;
                        middleBlow = 0;
                        lowerBlow = 1;
                        break;
                    default:
                        upperBlow = 0;
                        middleBlow = 0;
                        lowerBlow = 0;
                        break;
                }
                CanbusFactory.sendParam(18, upperBlow);
                CanbusFactory.sendParam(19, middleBlow);
                CanbusFactory.sendParam(20, lowerBlow);
                CanbusFactory.sendParam(21, fanLevel & 255);
                // Temperatures: 254 and 255 are sent as -2 and -3
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    int temp = rawData[dataStart + 8] & 255;
                    if (temp == 254) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (temp == 255) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, temp);
                    }
                    temp = rawData[dataStart + 9] & 255;
                    if (temp == 254) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (temp == 255) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, temp);
                    }
                } else {
                    int temp = rawData[dataStart + 8] & 255;
                    if (temp == 254) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (temp == 255) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, temp);
                    }
                    temp = rawData[dataStart + 9] & 255;
                    if (temp == 254) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (temp == 255) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, temp);
                    }
                }
                break;
            }
            case 50:
                // The two unsigned bytes at offsets 8 and 9 are forwarded unchanged.
                CanbusFactory.sendParam(99, rawData[dataStart + 8] & 255);
                CanbusFactory.sendParam(100, rawData[dataStart + 9] & 255);
                break;
            case 53:
                // Parameter 150 is sent in the int-array form, the others as plain ints.
                CanbusFactory.sendParam(149, (rawData[dataStart + 4] >> 6) & 3);
                CanbusFactory.sendParam(150, new int[]{(rawData[dataStart + 6] >> 3) & 1});
                CanbusFactory.sendParam(151, (rawData[dataStart + 6] >> 2) & 1);
                CanbusFactory.sendParam(152, (rawData[dataStart + 6] >> 1) & 1);
                break;
            case 65:
                // Rear sensors from offsets 2 to 5 are forwarded on every frame, with no show or
                // hide logic.
                HandlerMain.radarRl(ControlHub.CommandPackets.encodeDirection(rawData[dataStart + 2] & 255));
                HandlerMain.radarRml(ControlHub.CommandPackets.encodeDirection(rawData[dataStart + 3] & 255));
                HandlerMain.radarRmr(ControlHub.CommandPackets.encodeDirection(rawData[dataStart + 4] & 255));
                HandlerMain.radarRr(ControlHub.CommandPackets.encodeDirection(rawData[dataStart + 5] & 255));
                int v6 = rawData[dataStart + 6] & 255;
                int v7 = rawData[dataStart + 7] & 255;
                int v8 = rawData[dataStart + 8] & 255;
                int v9 = rawData[dataStart + 9] & 255;
                // All 255 hides the radar; a change shows it for a while
                if (v6 == 255 && v7 == 255 && v8 == 255 && v9 == 255) {
                    HandlerMain.radar(0);
                } else if ((ControlHub.CommandPackets.RadarFl != v6 ||
                        ControlHub.CommandPackets.RadarFml != v7 ||
                        ControlHub.CommandPackets.RadarFmr != v8 ||
                        ControlHub.CommandPackets.RadarFr != v9) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    // radarnum is set to 4 each time a change is seen, before countdownTask starts
                    // repeating.
                    ControlHub.CommandPackets.radarnum = 4;
                    ControlHub.CanbusKeys.startRepeating(ControlHub.CommandPackets.countdownTask);
                }
                ControlHub.CommandPackets.RadarFl = v6;
                ControlHub.CommandPackets.RadarFml = v7;
                ControlHub.CommandPackets.RadarFmr = v8;
                ControlHub.CommandPackets.RadarFr = v9;
                HandlerMain.radarFl(ControlHub.CommandPackets.encodeDirection(rawData[dataStart + 6] & 255));
                HandlerMain.radarFml(ControlHub.CommandPackets.encodeDirection(rawData[dataStart + 7] & 255));
                HandlerMain.radarFmr(ControlHub.CommandPackets.encodeDirection(rawData[dataStart + 8] & 255));
                HandlerMain.radarFr(ControlHub.CommandPackets.encodeDirection(rawData[dataStart + 9] & 255));
                break;
            case 97:
                // Unpacks offsets 2 to 9 into parameters 101 to 148, mostly as single bits, with a
                // few two- or four-bit fields. The first parameter taken from each byte is sent in
                // the int-array form.
                CanbusFactory.sendParam(101, new int[]{(rawData[dataStart + 2] >> 7) & 1});
                CanbusFactory.sendParam(102, (rawData[dataStart + 2] >> 6) & 1);
                CanbusFactory.sendParam(103, (rawData[dataStart + 2] >> 5) & 1);
                CanbusFactory.sendParam(104, (rawData[dataStart + 2] >> 4) & 1);
                CanbusFactory.sendParam(105, (rawData[dataStart + 2] >> 2) & 3);
                CanbusFactory.sendParam(106, (rawData[dataStart + 2] >> 1) & 1);
                CanbusFactory.sendParam(107, (rawData[dataStart + 2] >> 0) & 1);
                CanbusFactory.sendParam(108, new int[]{(rawData[dataStart + 3] >> 7) & 1});
                CanbusFactory.sendParam(109, (rawData[dataStart + 3] >> 6) & 1);
                CanbusFactory.sendParam(110, (rawData[dataStart + 3] >> 5) & 1);
                CanbusFactory.sendParam(111, (rawData[dataStart + 3] >> 4) & 1);
                CanbusFactory.sendParam(112, (rawData[dataStart + 3] >> 3) & 1);
                CanbusFactory.sendParam(113, (rawData[dataStart + 3] >> 2) & 1);
                CanbusFactory.sendParam(114, (rawData[dataStart + 3] >> 1) & 1);
                CanbusFactory.sendParam(115, (rawData[dataStart + 3] >> 0) & 1);
                CanbusFactory.sendParam(116, new int[]{(rawData[dataStart + 4] >> 7) & 1});
                CanbusFactory.sendParam(117, (rawData[dataStart + 4] >> 6) & 1);
                CanbusFactory.sendParam(118, (rawData[dataStart + 4] >> 4) & 3);
                CanbusFactory.sendParam(119, (rawData[dataStart + 4] >> 3) & 1);
                CanbusFactory.sendParam(120, (rawData[dataStart + 4] >> 2) & 1);
                CanbusFactory.sendParam(121, (rawData[dataStart + 4] >> 1) & 1);
                CanbusFactory.sendParam(122, (rawData[dataStart + 4] >> 0) & 1);
                CanbusFactory.sendParam(123, new int[]{(rawData[dataStart + 5] >> 7) & 1});
                CanbusFactory.sendParam(124, (rawData[dataStart + 5] >> 6) & 1);
                CanbusFactory.sendParam(125, (rawData[dataStart + 5] >> 5) & 1);
                CanbusFactory.sendParam(126, (rawData[dataStart + 5] >> 4) & 1);
                CanbusFactory.sendParam(127, (rawData[dataStart + 5] >> 2) & 3);
                CanbusFactory.sendParam(128, (rawData[dataStart + 5] >> 0) & 3);
                CanbusFactory.sendParam(129, new int[]{(rawData[dataStart + 6] >> 5) & 1});
                CanbusFactory.sendParam(130, (rawData[dataStart + 6] >> 4) & 1);
                CanbusFactory.sendParam(131, (rawData[dataStart + 6] >> 3) & 1);
                CanbusFactory.sendParam(132, (rawData[dataStart + 6] >> 1) & 3);
                CanbusFactory.sendParam(133, (rawData[dataStart + 6] >> 0) & 1);
                CanbusFactory.sendParam(134, new int[]{(rawData[dataStart + 7] >> 7) & 1});
                CanbusFactory.sendParam(135, (rawData[dataStart + 7] >> 5) & 3);
                CanbusFactory.sendParam(136, (rawData[dataStart + 7] >> 3) & 1);
                CanbusFactory.sendParam(137, (rawData[dataStart + 7] >> 2) & 1);
                CanbusFactory.sendParam(138, (rawData[dataStart + 7] >> 1) & 1);
                CanbusFactory.sendParam(139, (rawData[dataStart + 7] >> 0) & 1);
                CanbusFactory.sendParam(140, new int[]{(rawData[dataStart + 8] >> 4) & 15});
                CanbusFactory.sendParam(141, (rawData[dataStart + 8] >> 3) & 1);
                CanbusFactory.sendParam(142, (rawData[dataStart + 8] >> 2) & 1);
                CanbusFactory.sendParam(143, (rawData[dataStart + 8] >> 1) & 1);
                CanbusFactory.sendParam(144, (rawData[dataStart + 8] >> 0) & 1);
                CanbusFactory.sendParam(145, new int[]{(rawData[dataStart + 9] >> 7) & 1});
                CanbusFactory.sendParam(146, (rawData[dataStart + 9] >> 5) & 3);
                CanbusFactory.sendParam(147, (rawData[dataStart + 9] >> 4) & 1);
                CanbusFactory.sendParam(148, (rawData[dataStart + 9] >> 0) & 15);
                break;
            default:
                break;
        }

    }

    /**
     * Normalises the angle into 0 to 360 and maps it to the same eight 45-degree sectors as
     * directionRunnable: 100 gives 1, 45 gives 8, and -90 becomes 270, giving 5. Exactly 360 is
     * left as is and gives 7.
     */
    public final int bearingToIcon(int angle) {
        if (angle > 360) {
            angle %= 360;
        }

        if (angle < 0) {
            // -90 % 360 is -90, so the result is 360 - 90 = 270, while -360 gives 360.
            angle = 360 - Math.abs(angle % 360);
        }

        double value = angle;
        if ((value <= 22.5D && angle >= 0)
                || (value >= 337.5D && angle <= 360)) {
            return 7;
        } else if (value > 22.5D && value < 67.5D) {
            return 8;
        } else if (value >= 67.5D && value <= 112.5D) {
            return 1;
        } else if (value > 112.5D && value < 157.5D) {
            return 2;
        } else if (value >= 157.5D && value <= 202.5D) {
            return 3;
        } else if (value > 202.5D && value < 247.5D) {
            return 4;
        } else if (value >= 247.5D && value <= 292.5D) {
            return 5;
        } else {
            return value > 292.5D && value < 337.5D ? 6 : 15;
        }
    }

    /**
     * Sends up to 15 characters as two bytes each, low byte first, after the 227, 32, event_id
     * header. 'AB' fills indices 3 to 6 with 65, 0, 66, 0, and the rest of the 35-slot frame stays
     * 0. Null is sent as one space, and longer text is cut at 15 characters.
     */
    public final void sendUtf16(int event_id, String data) {
        String subTitleData = data;
        if (data == null) {
            subTitleData = " ";
        }
        int length = subTitleData.length();
        int maxLen = 15;
        if (length < 15) {
            maxLen = subTitleData.length();
        }
        int byteLen = maxLen * 2;
        byte[] buffer = new byte[byteLen];
        for (int i = 0; i < maxLen; ++i) {
            int code = subTitleData.codePointAt(i);
            buffer[i * 2 + 1] = (byte) ((code >> 8) & 255);
            buffer[i * 2 + 0] = (byte) (code & 255);
        }
        // Three header slots plus 32 data slots leave room for the 30 bytes of 15 characters.
        int[] cmdArr = new int[3 + 32];
        cmdArr[0] = 227;
        cmdArr[1] = 32;
        cmdArr[2] = event_id;
        for (int i = 0; i < byteLen; ++i) {
            cmdArr[3 + i] = buffer[i];
        }
        ToolkitDev.writeMcu(cmdArr);
    }

    /**
     * Encodes the text as GB2312 and copies at most 30 bytes after the same 227, 32, event_id
     * header, leaving the rest zero; used for bus id 211 road names. An encoding failure is
     * printed and nothing is sent.
     */
    public final void sendGb2312(int event_id, String data) {
        try {
            String subTitleData = data;
            if (data == null) {
                subTitleData = " ";
            }
            byte[] buffer = subTitleData.getBytes("GB2312");
            int maxLen = 30;
            if (buffer.length <= 30) {
                maxLen = buffer.length;
            }
            int[] cmdArr = new int[3 + 32];
            cmdArr[0] = 227;
            cmdArr[1] = 32;
            cmdArr[2] = event_id;
            for (int i = 0; i < maxLen; ++i) {
                cmdArr[3 + i] = buffer[i];
            }
            ToolkitDev.writeMcu(cmdArr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the guidance frame only if iconType indexes iconCodes and either a turn is pending or
     * the navigation reported a non-zero car direction. The layout matches directionRunnable's
     * frame, except the direction comes from bearingToIcon(carDirection).
     */
    public final void sendGuideInfo() {
        if (this.iconType >= 0 && this.iconType < iconCodes.length) {
            if (this.turnFlag != 0 || this.carDirection != 0) {
                int seg_remain = this.segRemainDis * 10;
                int route_remain = this.routeRemainDis * 10;
                ToolkitDev.writeMcu(new int[]{
                        227, 19, 228,
                        (byte) (active << 7),
                        (byte) (turnFlag << 7),
                        (seg_remain >> 24) & 255,
                        (seg_remain >> 16) & 255,
                        (seg_remain >> 8) & 255,
                        seg_remain & 255,
                        this.routeProgress,
                        (route_remain >> 24) & 255,
                        (route_remain >> 16) & 255,
                        (route_remain >> 8) & 255,
                        route_remain & 255,
                        bearingToIcon(this.carDirection),
                        this.routeRemainTime / 3600,
                        (this.routeRemainTime % 3600) / 60,
                        this.routeRemainTime / 3600,
                        (this.routeRemainTime % 3600) / 60,
                        iconCodes[this.iconType],
                        0, 0
                });
            }
        }
    }

    @Override
    public void register(IModuleCallback request, int id, int mask) {
        if (id >= 0 && id < 153) {
            ModuleCallbackList.update(request, id, DataCanbus.DATA[id]);
        }
    }

    /**
     * Uses the same layout as sendUtf16 but writes into the frame directly and sends null as an
     * empty string, so a missing ID3 field clears the text with an all-zero body. The byte
     * event_id widens to a negative int in the frame.
     */
    public final void sendUtf16Short(byte event_id, String data) {
        String subTitleData = data;
        if (data == null) {
            subTitleData = "";
        }
        int[] cmdArr = new int[3 + 32];
        cmdArr[0] = 227;
        cmdArr[1] = 32;
        cmdArr[2] = event_id;
        int maxLen = 15;
        if (subTitleData.length() < 15) {
            maxLen = subTitleData.length();
        }
        for (int i = 0; i < maxLen; ++i) {
            int code = subTitleData.codePointAt(i);
            cmdArr[4 + i * 2] = (code >> 8) & 255;
            cmdArr[3 + i * 2] = code & 255;
        }
        ToolkitDev.writeMcu(cmdArr);
    }

    /**
     * Handles the navigation app's standard broadcast; any exception while reading extras is
     * printed, and the rest of that broadcast is dropped.
     */
    public class NaviReceiver extends BroadcastReceiver {
        public NaviReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            int needRefresh = 0;
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action)) {
                if (extras != null) {
                    try {
                        int key_type = extras.getInt("KEY_TYPE");
                        switch(key_type) {
                            case 10001:
                                break;
                            // Key type 10019 carries a state change: states 8 and 10 mark a
                            // pending turn. States 2, 9, 11, 12 and 39 clear it and, with ACC on,
                            // reset lastIcon and schedule directionRunnable in 1 s, so a GPS-based
                            // direction is sent even without a new angle event.
                            case 10019:
                                int extra_state = extras.getInt("EXTRA_STATE");
                                switch(extra_state) {
                                    case 8:
                                    case 10:
                                        active = 1;
                                        turnFlag = 1;
                                        needRefresh = 1;
                                        break;
                                    case 2:
                                    case 39:
                                    case 9:
                                    case 11:
                                    case 12:
                                        active = 1;
                                        turnFlag = 0;
                                        if(DataMain.sAccOn == 1){
                                            lastIcon = 255;
                                            HandlerHelper.postDelayed(HandlerRemove.getInstance(), directionRunnable, 1000L);
                                        }
                                        needRefresh = 1;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }

                        key_type = extras.getInt("KEY_TYPE");
                        // Key type 10001 carries the guidance values; each field is compared to
                        // its stored copy, and only a difference requests a refresh.
                        if (key_type == 10001) {
                            // equals(null) returns false, so it is the null test after it that
                            // stops a missing name from being stored.
                            if (!roadName.equals(extras.getString("CUR_ROAD_NAME")) &&
                                    extras.getString("CUR_ROAD_NAME") != null) {
                                roadName = extras.getString("CUR_ROAD_NAME");
                                // Only bus ids 211 to 213 get the road name: 211 as GB2312 under
                                // id 230, and 212 and 213 as UTF-16 under id 231.
                                switch(DataCanbus.sCanbusId_H) {
                                case 211:
                                    sendGb2312(230, roadName);
                                    break;
                                case 212:
                                case 213:
                                    sendUtf16(231, roadName);
                                    break;
                                default:
                                    break;
                                }
                            }
                            if (segRemainDis != extras.getInt("SEG_REMAIN_DIS")) {
                                segRemainDis = extras.getInt("SEG_REMAIN_DIS");
                                needRefresh = 1;
                            }

                            if (routeRemainDis != extras.getInt("ROUTE_REMAIN_DIS")) {

                                routeRemainDis = extras.getInt("ROUTE_REMAIN_DIS");

                                // A remaining distance above 100 reactivates guidance that
                                // clearRunnable had switched off, but only with ACC on.
                                if (active == 0 && routeRemainDis > 100 && DataMain.sAccOn == 1) {
                                    active = 1;
                                    turnFlag = 1;
                                }

                                // Progress is a percentage: a route of 5000 with 1250 remaining
                                // gives 75, and a zero total leaves the previous progress
                                // unchanged.
                                if (extras.getInt("ROUTE_ALL_DIS") != 0) {
                                    routeProgress = ((extras.getInt("ROUTE_ALL_DIS") - extras.getInt("ROUTE_REMAIN_DIS")) * 100 / extras.getInt("ROUTE_ALL_DIS"));
                                }
                                needRefresh = 1;
                            }
                            if (carDirection != extras.getInt("CAR_DIRECTION")) {
                                carDirection = extras.getInt("CAR_DIRECTION");
                                needRefresh = 1;
                            }
                            if (routeRemainTime != extras.getInt("ROUTE_REMAIN_TIME")) {
                                routeRemainTime = extras.getInt("ROUTE_REMAIN_TIME");
                                needRefresh = 1;
                            }

                            if (iconType != extras.getInt("ICON")) {
                                iconType = extras.getInt("ICON");
                                // ICON values of 2 and above also mark a pending turn.
                                if (iconType >= 2) {
                                    active = 1;
                                    turnFlag = 1;
                                }
                                needRefresh = 1;
                            }
                        }
                        // Each refresh sends the frame and restarts the 20-second clearRunnable
                        // timer, removing the old post first so only one is ever queued.
                        if (needRefresh == 1) {
                            sendGuideInfo();
                            HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), clearRunnable);
                            HandlerHelper.postDelayed(HandlerRemove.getInstance(), clearRunnable, 20000L);
                        }
                    } catch (Exception e0) {
                        e0.printStackTrace();
                    }
                }
            }
        }
    }
}
