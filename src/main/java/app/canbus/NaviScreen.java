/*
 * Links the head unit and a vehicle interface in both directions. Incoming byte chunks pass
 * through onReceive, which assembles checksummed frames, and parseFrame turns each frame into slot
 * values, radar readings, key events and parameters. In the other direction, ToolkitDev carries
 * the source text, the clock, route guidance and key commands out. onInit ties runnables to main,
 * radio and GPS events and registers a broadcast receiver for navigation data, and onRelease
 * undoes those registrations. The navigation fields are shared: NaviReceiver writes them, and
 * sendNavInfo, directionRunnable and resetRunnable read them to build the guidance packet.
 */
package app.canbus;

import module.radio.EventRadio;
import module.tv.DataTv;
import module.radio.DataRadio;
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
import app.canbus2.CanbusKeys;
import app.canbus2.CanbusState;
import module.canbus.analysis.Type1Xp1Data;
import app.ObjApp;
import module.dvd.DataDvd;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.IReceiver;
import util.ModuleCallbackList;
import util.HandlerHelper;
import util.HandlerRemove;
import util.EventUtil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Raw incoming bytes arrive through the IReceiver method onReceive(byte[]), and complete frames
 * are handed to parseFrame. The remaining methods build outgoing commands. Most state sits in
 * public fields that the inner runnables and NaviReceiver share.
 */
public class NaviScreen extends BaseModule implements IReceiver {
    /**
     * Turns the navigation ICON extra, an index from 0 to 20, into the value placed in the
     * guidance packet. Both senders check the index against this table before reading it, so an
     * out-of-range icon suppresses the packet rather than throwing.
     */
    public static int[] iconTable = {0, 0, 7, 3, 8, 2, 6, 4, 6, 1, 9, 10, 12, 9, 9, 14, 9, 11, 13, 5, 1};
    /**
     * Index in turnCodeMap of the turn code currently held, or 255 when none is held; it is used
     * to send the matching value 1 event once a frame reports code 0.
     */
    public int lastTurnIndex = 255;
    /**
     * Plays the same role as lastTurnIndex, but for modeMap.
     */
    public int lastModeIndex = 255;

    public NaviReceiver naviReceiver;

    public int turnCode;

    /**
     * Each pair is {code received in a command 114 frame, key code passed to CanbusKeys.sendKey}.
     * Lookup is a linear scan on the first element, so an unlisted code sends nothing.
     */
    public int[][] turnCodeMap = {{1, 7}, {2, 8}, {3, -1}, {4, 13}, {5, 18}, {6, 26}, {7, -1}, {8, 3}, {9, 4}, {10, 2}, {11, 2}, {12, 2}, {13, 3}, {14, 4}, {15, 29}, {16, 6}, {22, 25}};
    public int modeCode = 0;

    /**
     * Pairs of {mode byte from a command 116 frame, key code}, searched the same way as
     * turnCodeMap.
     */
    public int[][] modeMap = {{1, 34}, {2, 35}, {3, 32}, {4, 33}, {5, 3}, {6, 4}, {7, 32}, {8, 33}, {9, 29}, {10, 6}, {11, 5}, {12, 1}};

    /**
     * Holds received bytes across onReceive calls. When adding a chunk would exceed 1024 bytes,
     * everything already buffered is discarded first.
     */
    public final byte[] buffer = new byte[1024];

    /**
     * Count of valid bytes at the front of buffer.
     */
    public int bufferLength = 0;

    /**
     * Position where the next header search starts; it drops back to 0 after unconsumed bytes are
     * moved to the front.
     */
    public int parsePos = 0;

    /**
     * Stays nonzero between calls only when a header was found but its checksum byte had not yet
     * arrived. It then holds the checksum index for the frame after that frame has been moved to
     * buffer[0].
     */
    public int frameEnd = 0;

    /**
     * Last level byte seen in a command 116 frame with mode 0. startRunnable resets it to 0, so
     * the next level that arrives is replayed as a run of key steps counted from zero.
     */
    public int level = 0;

    /**
     * Rebuilds and sends the source line; it is queued at init and fires on radio band and
     * frequency changes.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            NaviScreen.sendDisplay();
        }
    };

    public float heading = 0.0F;

    /**
     * Sector that directionRunnable last sent. Because 255 never equals a real sector, setting
     * this to 255 forces the next run to send.
     */
    public int lastSector = 255;

    public int sector = 255;

    public String statusText = "";

    public String nextRoadName = "";

    /**
     * The distance and time fields below are copied from the navigation broadcast. Distances are
     * multiplied by 10 before packing, and times are seconds that get split into hours and
     * minutes.
     */
    public int routeRemainDis = 0;

    public int segRemainDis = 0;

    /**
     * Broadcast heading, converted by toSector whenever sendNavInfo builds a packet.
     */
    public int carDirection = 0;

    public int routeRemainTime = 0;

    public int progressPercent = 0;

    public int icon = 0;

    /**
     * Set to 1 while route guidance is active, and packed into bit 7 of its packet byte.
     * directionRunnable sends only while it is 0, and sendNavInfo needs either this flag or
     * carDirection to be nonzero.
     */
    public int guiding = 0;

    /**
     * Starts at 1; only resetRunnable clears it.
     */
    public int navigating = 1;

    public int displayMode = 255;

    // Sends the compass sector while no route guidance is active
    public Runnable directionRunnable = new Runnable() {
        @Override
        public void run() {
            // While guiding is 1, sendNavInfo supplies the direction from carDirection instead, so
            // this run does nothing.
            if(NaviScreen.this.guiding == 0) {
                heading = DataMain.sGpsAngle;
                // Uses the same boundaries as toSector but on the float angle; a heading outside 0
                // to 360 falls to the last branch and becomes sector 3. For example, 100.0 gives 1
                // and 300.0 gives 6.
                if(heading <= 22.5D && heading >= 0.0F || heading >= 337.5D && heading <= 360.0F) {
                    sector = 7;
                } else if(heading > 22.5D && heading < 67.5D) {
                    sector = 8;
                } else if(heading >= 67.5D&&heading <= 112.5D) {
                    sector = 1;
                } else if(heading > 112.5D && heading < 157.5D) {
                    sector = 2;
                } else if(heading >= 157.5D&&heading <= 202.5D) {
                    sector = 3;
                } else if(heading > 202.5D && heading < 247.5D) {
                    sector = 4;
                } else if(heading >= 247.5D&&heading <= 292.5D) {
                    sector = 5;
                } else if(heading > 292.5D && heading < 337.5D) {
                    sector = 6;
                } else {
                    sector = 3;
                }

                int iconIndex = icon;
                // Only a change of sector is sent: a heading moving from 10 to 20 degrees stays in
                // sector 7 and writes nothing.
                if(sector != lastSector && iconIndex >= 0 && iconIndex < iconTable.length) {
                    // Each distance is scaled by 10 and written big-endian over four values. For a
                    // segRemainDis of 1234, the value 12340 becomes 0, 0, 48, 52.
                    int segDistance = segRemainDis * 10;
                    int routeDistance = routeRemainDis * 10;
                    // Shares its layout with sendNavInfo. The flags are shifted into bit 7 and
                    // cast to byte, so a flag of 1 becomes -128 in the int array. Remaining time
                    // appears twice as hours then minutes; 5000 s gives 1 and 23.
                    ToolkitDev.writeMcu(new int[] {227, 19, 228, (byte)(navigating << 7), (byte)(guiding << 7), segDistance >> 24 & 255, segDistance >> 16 & 255, segDistance >> 8 & 255, segDistance & 255, 0, routeDistance >> 24 & 255, routeDistance >> 16 & 255, routeDistance >> 8 & 255, routeDistance & 255, sector, routeRemainTime / 3600, routeRemainTime % 3600 / 60, routeRemainTime / 3600, routeRemainTime % 3600 / 60, iconTable[iconIndex], 0, 0});
                    // Recorded only after a send, so a run skipped for an out-of-range icon lets a
                    // later run try again.
                    lastSector = sector;
                }
            }

        }
    };

    public final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            // Each broadcast change posts this 20 seconds ahead and each later change re-posts it,
            // so it runs only once changes stop. It then clears both flags and calls sendNavInfo,
            // which still sends only if carDirection is nonzero.
            navigating = 0;
            guiding = 0;
            NaviScreen.this.sendNavInfo();
        }
    };

    /**
     * Runs of tickRunnable left before it removes itself.
     */
    public int tickCount = 0;

    public Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on ACC on: posts tickRunnable, restarts its count at 5, and clears level so
            // that level steps are counted from zero again.
            CanbusKeys.post(tickRunnable);
            tickCount = 5;
            level = 0;
        }
    };

    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Counting down from 5, the first four runs send the lock-state command when ACC is
            // on. The fifth run removes the runnable and re-arms the counter for the next
            // startRunnable.
            --tickCount;
            if(tickCount <= 0) {
                CanbusKeys.remove(tickRunnable);
                tickCount = 5;
            } else if(DataMain.sAccOn == 1) {
                // Chooses the fourth value of the command from CanBusState.lockState. Several
                // states share a value, and states not listed send nothing.
                switch(CanBusState.lockState) {
                    case 0:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 162, 4});
                        break;
                    case 2:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 161, 4});
                        break;
                    case 6:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 164, 4});
                        break;
                    case 7:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 163, 4});
                        break;
                    case 8:
                    case 10:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 165, 4});
                        break;
                    case 9:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 166, 4});
                        break;
                    case 11:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 165, 4});
                        break;
                    case 12:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 167, 4});
                        break;
                    case 14:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 5, 4});
                        break;
                    case 15:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 11, 4});
                        break;
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 32:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 15, 4});
                        break;
                    case 23:
                    case 24:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 16, 4});
                        break;
                    case 25:
                    case 26:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 17, 4});
                        break;
                    case 27:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 19, 4});
                        break;
                    case 28:
                    case 29:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 20, 4});
                        break;
                    case 30:
                    case 31:
                    case 38:
                    case 39:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 21, 4});
                        break;
                    case 33:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 22, 4});
                        break;
                    case 34:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 24, 4});
                        break;
                    case 35:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 23, 4});
                        break;
                    case 36:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 25, 4});
                        break;
                    case 37:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 64, 4});
                        break;
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 26, 4});
                        break;
                    case 44:
                    case 45:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 27, 4});
                        break;
                    case 46:
                        ToolkitDev.writeMcu(new int[] {227, 2, 36, 28, 4});
                        break;
                    default:
                        break;
                }
            }

        }
    };

    // Builds the 15-character source line (radio, media, tuner or external source) for the display
    public static void sendDisplay() {
        // Every slot starts as a space (32), so any digit a branch does not write stays blank.
        // Slots 0 and 1 hold fixed values, and slot 2 holds the icon code.
        int[] text = new int[15];
        int index = 0;

        for(int pos = 0; pos < 15; ++pos) {
            text[pos] = 32;
        }

        text[0] = 13;
        text[1] = 210;
        text[2] = iconCode();
        int source = DataMain.sAppId;
        if(source == 1) {
            int band = DataRadio.sBand;
            // Bands other than the three offset by 65536 take this branch. A frequency of 1000 or
            // more fills four digits (1530 shows as 1530); a smaller one fills three (531 shows as
            // 531).
            if(band - 65536 != 0 && 1 != band - 65536 && 2 != band - 65536) {
                text[3] = 48;
                int preset = DataRadio.sChannel;
                // The preset digit is the preset modulo 6, with nonzero multiples of 6 shown as 6.
                // Preset 8 shows 2, preset 12 shows 6 and preset 0 shows 0.
                if(preset % 6 == 0 && preset != 0) {
                    text[4] = 54;
                } else {
                    text[4] = (preset & 255) % 6 + 48;
                }

                if(text[4] == 0) {
                    text[4] = 54;
                }

                int frequency = DataRadio.sFreq;
                if(frequency >= 1000) {
                    // Each digit becomes an ASCII character by adding 48.
                    text[6] = frequency / 1000 + 48;
                    text[7] = frequency % 1000 / 100 + 48;
                    text[8] = frequency % 100 / 10 + 48;
                    text[9] = frequency % 10 + 48;
                } else {
                    text[6] = frequency / 100 + 48;
                    text[7] = frequency % 100 / 10 + 48;
                    text[8] = frequency % 10 + 48;
                }
            } else {
                text[3] = 48;
                int preset = DataRadio.sChannel;
                if(preset % 6 == 0 && preset != 0) {
                    text[4] = 54;
                } else {
                    text[4] = (preset & 255) % 6 + 48;
                }

                if(text[4] == 0) {
                    text[4] = 54;
                }

                int frequency = DataRadio.sFreq;
                // For the three offset bands the frequency gets one decimal, and a zero
                // ten-thousands digit becomes a blank. 8750 therefore fills slots 6 to 10 with "
                // 87.5".
                text[6] = frequency / 10000 == 0 ? frequency / 10000 + 32 : frequency / 10000 + 48;
                text[7] = frequency % 10000 / 1000 + 48;
                text[8] = frequency % 1000 / 100 + 48;
                text[9] = 46;
                text[10] = frequency % 100 / 10 + 48;
            }
        } else if(source == 4) {
            // With no track count nothing is written past the header, and the line stays blank.
            if(DataDvd.sTotalTrack != 0) {
                int track = DataDvd.sPlayTrack;
                // Writes the track as three digits, then a space, then minutes and seconds as two
                // digits each; track 7 at 125 s shows as 007 0205.
                text[3] = track / 100 % 10 + 48;
                text[4] = track / 10 % 10 + 48;
                text[5] = track % 10 + 48;
                text[6] = 32;
                int playTime = DataDvd.sPlayTime;
                text[7] = playTime / 60 / 10 + 48;
                text[8] = playTime / 60 % 10 + 48;
                text[9] = playTime % 60 / 10 + 48;
                text[10] = playTime % 60 % 10 + 48;
            }
        } else if(source == 6) {
            // Only TV type 1 writes anything past the header.
            if(DataTv.sTvType == 1) {
                int channel = DataTv.sChannel;
                if(channel / 10 > 0) {
                    text[3] = channel / 10 + 48;
                }

                text[4] = channel % 10 + 48;
                text[5] = 45;
                // The frequency is divided by 100 and shown with two decimals after the channel
                // and a dash. Channel 12 with sFreq 5512500 shows as 12-551.25.
                int frequency = DataTv.sFreq / 100;
                int highDigit = frequency / 10000;
                if(highDigit > 0) {
                    text[6] = highDigit + 48;
                }

                text[7] = frequency % 10000 / 1000 + 48;
                text[8] = frequency % 1000 / 100 + 48;
                text[9] = 46;
                text[10] = frequency % 100 / 10 + 48;
                text[11] = frequency % 10 / 1 + 48;
            }
        } else if((source == 8 || source == 9) && DataMain.sTrackCnt != 0) {
            int track = DataMain.sTrack;
            text[3] = track / 100 % 10 + 48;
            text[4] = track / 10 % 10 + 48;
            text[5] = track % 10 + 48;
            text[6] = 32;
            int playTime = DataMain.sPlayTime;
            text[7] = playTime / 60 / 10 + 48;
            text[8] = playTime / 60 % 10 + 48;
            text[9] = playTime % 60 / 10 + 48;
            text[10] = playTime % 60 % 10 + 48;
        }

        // The packet is 227 followed by the 15 display values, each cast to byte.
        int[] packet = new int[16];
        packet[0] = 227;

        for(; index < 15; ++index) {
            packet[index + 1] = (byte)text[index];
        }

        ToolkitDev.writeMcu(packet);
    }

    /**
     * Returns the icon code for slot 2 of the display line, chosen by the current app and, for
     * radio, by the band. Whenever sHostBackcar is 1 the result is 16, whatever the source.
     */
    public static byte iconCode() {
        byte code;
        byte result;
        switch(DataMain.sAppId) {
            case 1:
                // Bands offset by 65536 by 0, 1 or 2 give codes 1 to 3. Plain bands 0 and 1 give 4
                // and 5, and any other band gives 0.
                if(DataRadio.sBand - 65536 == 0) {
                    code = 1;
                } else if(1 == DataRadio.sBand - 65536) {
                    code = 2;
                } else if(2 == DataRadio.sBand - 65536) {
                    code = 3;
                } else if(DataRadio.sBand + 0 == 0) {
                    code = 4;
                } else if(1 == DataRadio.sBand - 0) {
                    code = 5;
                } else {
                    code = 0;
                }
                break;
            case 2:
            case 3:
                code = 10;
                break;
            case 4:
                switch(DataDvd.sDeviceType) {
                    case 1:
                        code = 7;
                        break;
                    case 2:
                        code = 14;
                        break;
                    case 3:
                        code = 13;
                        break;
                    default:
                        code = 0;
                }
                break;
            case 5:
                code = 12;
                break;
            case 6:
                code = 8;
                break;
            case 7:
                code = 11;
                break;
            case 8:
            case 10:
                code = 13;
                break;
            case 9:
            default:
                code = 9;
        }

        if(DataMain.sHostBackcar == 1) {
            result = 16;
        } else {
            result = code;
        }

        return result;
    }

    // Writes the additive checksum into the last byte and sends the raw frame
    public static void sendPacket(byte[] packet) {
        // Packets shorter than three bytes are ignored. The loop also adds the last slot, so that
        // slot must be 0 on entry, as every caller passes it. For {90,-91,2,61,5,1,0} the sum is
        // 68, and 68 becomes the last byte.
        if(packet != null && packet.length > 2) {
            int last = packet.length - 1;
            byte sum = packet[0];

            for(int pos = 1; pos <= last; ++pos) {
                sum = (byte)(sum + packet[pos]);
            }

            packet[last] = (byte)(sum & 255);
            ToolkitDev.writeCanbusDirect(packet);
        }
    }

    /**
     * Receives setting changes as {setting, value} and ignores arrays shorter than two. For
     * settings 33 to 37 the same key code turns the setting on and off. The key is therefore sent
     * only when the request differs from the slot the vehicle last reported: {33,1} sends key 1 if
     * slotValues[10] is 0, and nothing if it is already 1.
     */
    @Override
    public void onSwitchCommand(int[] values) {
        if(values != null && values.length >= 2) {
            switch(values[0]) {
                case 33:
                    if(values[1] != 0) {
                        if(CanBusState.slotValues[10] == 0) {
                            this.sendKeyCode(1);
                        }
                    } else if(CanBusState.slotValues[10] == 1) {
                        this.sendKeyCode(1);
                    }
                    break;
                case 34:
                    if(values[1] != 0) {
                        if(CanBusState.slotValues[11] == 0) {
                            this.sendKeyCode(2);
                        }
                    } else if(CanBusState.slotValues[11] == 1) {
                        this.sendKeyCode(2);
                    }
                    break;
                case 35:
                    if(values[1] != 0) {
                        if(CanBusState.slotValues[13] == 0) {
                            this.sendKeyCode(4);
                        }
                    } else if(CanBusState.slotValues[13] == 1) {
                        this.sendKeyCode(4);
                    }
                    break;
                case 36:
                    if(values[1] != 0) {
                        if(CanBusState.slotValues[65] == 0) {
                            this.sendKeyCode(5);
                        }
                    } else if(CanBusState.slotValues[65] == 1) {
                        this.sendKeyCode(5);
                    }
                    break;
                case 37:
                    if(values[1] != 0) {
                        if(CanBusState.slotValues[16] == 0) {
                            this.sendKeyCode(6);
                        }
                    } else if(CanBusState.slotValues[16] == 1) {
                        this.sendKeyCode(6);
                    }
                    break;
                // Unlike the cases above, only the exact values 1 and 0 count here; any other
                // value sends nothing.
                case 38:
                    if(values[1] == 1) {
                        if(CanBusState.slotValues[12] == 0) {
                            this.sendKeyCode(7);
                        }
                    } else if(values[1] == 0 && CanBusState.slotValues[12] == 1) {
                        this.sendKeyCode(7);
                    }
                    break;
                // A value of -1 selects key 11; any other value selects key 12.
                case 39:
                    if(values[1] == -1) {
                        this.sendKeyCode(11);
                    } else {
                        this.sendKeyCode(12);
                    }
                    break;
                case 41:
                    if(values[1] != 0) {
                        this.sendKeyCode(13);
                    } else {
                        this.sendKeyCode(14);
                    }
                    break;
                case 42:
                    if(values[1] != 0) {
                        this.sendKeyCode(15);
                    } else {
                        this.sendKeyCode(16);
                    }
                    break;
                // Values 1 to 12 map to six sub-commands: odd values put 0 in the fifth slot and
                // even values put 1. For example, 3 gives 70 with 0 and 4 gives 70 with 1; any
                // other value sends nothing.
                case 68:
                    if(values[1] == 1) {
                        ToolkitDev.writeMcu(new int[] {227, 4, 111, 69, 0, 255, 255});
                    } else if(values[1] == 2) {
                        ToolkitDev.writeMcu(new int[] {227, 4, 111, 69, 1, 255, 255});
                    } else if(values[1] == 3) {
                        ToolkitDev.writeMcu(new int[] {227, 4, 111, 70, 0, 255, 255});
                    } else if(values[1] == 4) {
                        ToolkitDev.writeMcu(new int[] {227, 4, 111, 70, 1, 255, 255});
                    } else if(values[1] == 5) {
                        ToolkitDev.writeMcu(new int[] {227, 4, 111, 71, 0, 255, 255});
                    } else if(values[1] == 6) {
                        ToolkitDev.writeMcu(new int[] {227, 4, 111, 71, 1, 255, 255});
                    } else if(values[1] == 7) {
                        ToolkitDev.writeMcu(new int[] {227, 4, 111, 72, 0, 255, 255});
                    } else if(values[1] == 8) {
                        ToolkitDev.writeMcu(new int[] {227, 4, 111, 72, 1, 255, 255});
                    } else if(values[1] == 9) {
                        ToolkitDev.writeMcu(new int[] {227, 4, 111, 75, 0, 255, 255});
                    } else if(values[1] == 10) {
                        ToolkitDev.writeMcu(new int[] {227, 4, 111, 75, 1, 255, 255});
                    } else if(values[1] == 11) {
                        ToolkitDev.writeMcu(new int[] {227, 4, 111, 73, 0, 255, 255});
                    } else if(values[1] == 12) {
                        ToolkitDev.writeMcu(new int[] {227, 4, 111, 73, 1, 255, 255});
                    }
            }
        }

    }

    // Maps a heading in degrees to one of eight direction sectors, 15 if none matches
    public final int toSector(int angle) {
        // Angles above 360 are reduced modulo 360, and negative angles wrap upward: -90 becomes
        // 270, sector 5, and -360 becomes 360, sector 7. An angle of exactly 360 is not reduced
        // and maps to 7.
        if(angle > 360) {
            angle %= 360;
        }

        if(angle < 0) {
            angle = 360 - Math.abs(angle % 360);
        }

        double degrees = angle;
        return degrees <= 22.5D && angle >= 0 || degrees >= 337.5D && angle <= 360 ? 7
                : degrees > 22.5D && degrees < 67.5D ? 8
                : degrees >= 67.5D && degrees <= 112.5D ? 1
                : degrees > 112.5D && degrees < 157.5D ? 2
                : degrees >= 157.5D && degrees <= 202.5D ? 3
                : degrees > 202.5D && degrees < 247.5D ? 4
                : degrees >= 247.5D && degrees <= 292.5D ? 5
                : degrees > 292.5D && degrees < 337.5D ? 6 : 15;
    }

    /**
     * Registers the text, time and display senders, lists the switch settings the module accepts
     * and picks keyMode from lockState. It then hooks the GPS angle and the navigation broadcast
     * and ends with sendNavInfo, which writes nothing while guiding and carDirection are still 0.
     */
    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.priority = 1;
        this.settings.enabled = 1;
        this.settings.extraFlag = 1;
        this.settings.sourceType = 1;
        this.settings.keyCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68};
        EventMain.NE_ID3_TITLE.addNotify(this.sendShortTextRunnable, 1);
        EventMain.screenEvents.addNotify(this.sendLongTextRunnable, 1);
        CanbusFactory.addToQueueJ(this.timeSyncRunnable);

        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        // Radio refresh and the ACC start sequence are wired only when isEnabled() is true at
        // init; onRelease removes them either way.
        if(CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(this.refreshRunnable);
            EventRadio.NE_RADIO_BAND.addNotify(this.refreshRunnable, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(this.refreshRunnable, 1);
            EventMain.NE_ACC_ON.addNotify(this.startRunnable, 1);
        }

        // The listed lock states set keyMode to 2; every other state, listed or not, gets 0.
        switch(CanBusState.lockState) {
            case 2:
            case 6:
            case 7:
            case 9:
            case 13:
            case 17:
            case 24:
            case 26:
            case 29:
            case 31:
            case 35:
            case 39:
            case 41:
            case 43:
            case 45:
                this.settings.keyMode = 2;
                break;
            case 3:
            case 4:
            case 5:
            case 8:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 27:
            case 28:
            case 30:
            case 32:
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
            case 40:
            case 42:
            case 44:
            default:
                this.settings.keyMode = 0;
        }

        EventUtil.NE_GPS_ANGLE.addNotify(this.directionRunnable, 1);
        this.naviReceiver = new NaviReceiver();
        IntentFilter filter = new IntentFilter();
        // The filter admits only this one action, and NaviReceiver checks it again before reading
        // extras.
        filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
        App.getInstance().registerReceiver(this.naviReceiver, filter);
        this.sendNavInfo();
    }

    /**
     * Sends the name as bytes in the default charset, cut at 30. Slots the name does not fill stay
     * 0 in the 34-slot packet, and bytes keep their sign, so values above 127 appear negative. A
     * null name is handled as an empty one.
     */
    public final void sendRoadName(int command, String name) {
        if(name == null) {
            name = "";
        }

        byte[] bytes = name.getBytes();
        int count = 30;
        if(bytes.length <= 30) {
            count = bytes.length;
        }

        int[] packet = new int[34];
        packet[0] = 227;
        packet[1] = 31;
        packet[2] = command;

        for(int pos = 0; pos < count; ++pos) {
            packet[pos + 3] = bytes[pos];
        }

        ToolkitDev.writeMcu(packet);
    }

    public Runnable sendLongTextRunnable = new Runnable() {
        @Override
        public void run() {
            // Fired by screenEvents: sends DataMain.displayText as long text with command 212.
            sendLongText(212, DataMain.displayText);
        }
    };

    public Runnable sendShortTextRunnable = new Runnable() {
        @Override
        public void run() {
            // Fired by ID3 title changes: sends the title as short text with command 211.
            sendShortText(211, DataMain.sId3Title);
        }
    };

    /**
     * Sends the guidance packet when icon is a valid iconTable index and either guiding is set or
     * carDirection is nonzero. The direction slot holds toSector(carDirection), so a carDirection
     * of 90 gives sector 1.
     */
    public final void sendNavInfo() {
        int iconIndex = icon;
        if(iconIndex >= 0 && iconIndex < iconTable.length && (this.guiding != 0 || this.carDirection != 0)) {
            int segDistance = segRemainDis * 10;
            int routeDistance = routeRemainDis * 10;
            ToolkitDev.writeMcu(new int[] {227, 19, 228, (byte)(navigating << 7), (byte)(guiding << 7), segDistance >> 24 & 255, segDistance >> 16 & 255, segDistance >> 8 & 255, segDistance & 255, 0, routeDistance >> 24 & 255, routeDistance >> 16 & 255, routeDistance >> 8 & 255, routeDistance & 255, toSector(carDirection), routeRemainTime / 3600, routeRemainTime % 3600 / 60, routeRemainTime / 3600, routeRemainTime % 3600 / 60, iconTable[iconIndex], 0, 0});
        }

    }

    /**
     * Handles commands from other modules. Cases 1, 2 and 3 read two values and case 5 reads four
     * without checking the length, so callers must pass at least that many.
     */
    @Override
    public void cmd(int command, int[] values, float[] floats, String[] strings) {
        switch(command) {
            case 0:
                // Sends key values[0] as pressed (1) or released (0), first as a raw frame and
                // then as an MCU command.
                if(values != null && values.length > 1) {
                    if(values[1] == 1) {
                        sendPacket(new byte[] {90, -91, 2, 61, (byte)values[0], 1, 0});
                    } else if(values[1] == 0) {
                        sendPacket(new byte[] {90, -91, 2, 61, (byte)values[0], 0, 0});
                    }

                    // With reverseFlag at 1, the MCU command swaps keys 13 with 15 and 14 with 16.
                    // The raw frame above keeps the original key.
                    if(CanBusState.reverseFlag == 1) {
                        if(values[0] == 13) {
                            if(values[1] == 1) {
                                ToolkitDev.writeMcu(new int[] {227, 2, 61, 15, 1});
                            } else if(values[1] == 0) {
                                ToolkitDev.writeMcu(new int[] {227, 2, 61, 15, 0});
                            }
                        } else if(values[0] == 14) {
                            if(values[1] == 1) {
                                ToolkitDev.writeMcu(new int[] {227, 2, 61, 16, 1});
                            } else if(values[1] == 0) {
                                ToolkitDev.writeMcu(new int[] {227, 2, 61, 16, 0});
                            }
                        } else if(values[0] == 15) {
                            if(values[1] == 1) {
                                ToolkitDev.writeMcu(new int[] {227, 2, 61, 13, 1});
                            } else if(values[1] == 0) {
                                ToolkitDev.writeMcu(new int[] {227, 2, 61, 13, 0});
                            }
                        } else if(values[0] == 16) {
                            if(values[1] == 1) {
                                ToolkitDev.writeMcu(new int[] {227, 2, 61, 14, 1});
                            } else if(values[1] == 0) {
                                ToolkitDev.writeMcu(new int[] {227, 2, 61, 14, 0});
                            }
                        } else if(values[1] == 1) {
                            ToolkitDev.writeMcu(new int[] {227, 2, 61, values[0], 1});
                        } else if(values[1] == 0) {
                            ToolkitDev.writeMcu(new int[] {227, 2, 61, values[0], 0});
                        }
                    } else if(values[1] == 1) {
                        ToolkitDev.writeMcu(new int[] {227, 2, 61, values[0], 1});
                    } else if(values[1] == 0) {
                        ToolkitDev.writeMcu(new int[] {227, 2, 61, values[0], 0});
                    }
                }
                break;
            case 1:
                ToolkitDev.writeMcu(new int[] {227,2, 253, values[0], values[1]});
                break;
            case 2:
                ToolkitDev.writeMcu(new int[] {227,2, 173, values[0], values[1]});
                break;
            case 3:
                ToolkitDev.writeMcu(new int[] {227,2, 154, values[0], values[1]});
                break;
            case 4:
                if(DataMain.sHostBackcar == 1) {
                    ToolkitDev.writeMcu(new int[] {227,2, 253, 2, 0});
                }
                break;
            case 5:
                ToolkitDev.writeMcu(new int[] {227,4,111, values[0], values[1], values[2], values[3]});
                break;
            case 1003:
                ToolkitDev.writeMcu(new int[] {227,2, 253, 1, 0});
                break;
            default:
                if(command == 1029 && hasLength(values, 3)) {
                    // Touch coordinates are scaled by 1023/width and 1000/height before being
                    // split into high and low bytes. On a 1024-pixel-wide screen x 512 becomes
                    // 511, and on a 600-pixel-high one y 300 becomes 500; values[0] other than 0
                    // or 1 sends nothing.
                    int touchX = values[1] * 1023 / ObjApp.getWidth();
                    int touchY = values[2] * 1000 / ObjApp.getHeight();
                    if(values[0] == 0) {
                        ToolkitDev.writeMcu(new int[] {227,6, 44, 0, touchX >> 8 & 255, touchX & 255, touchY >> 8 & 255, touchY & 255, 0});
                    } else if(values[0] == 1) {
                        ToolkitDev.writeMcu(new int[] {227,6, 44, 1, touchX >> 8 & 255, touchX & 255, touchY >> 8 & 255, touchY & 255, 0});
                    }
                }
        }

    }

    // Sends up to 7 characters as 16-bit code points
    public final void sendShortText(int command, String text) {
        // A null text is handled as an empty one. Each character is written as two bytes, high
        // byte first, so 'A' becomes 0 and 65. Seven characters fill slots 3 to 16, and the last
        // two slots stay 0.
        if(text == null) {
            text = "";
        }

        int count = 7;

        if(text.length() <= 7) {
            count = text.length();
        }

        int[] packet = new int[19];
        packet[0] = 227;
        packet[1] = 16;
        packet[2] = command;

        for(int pos = 0; pos < count; ++pos) {
            int codePoint = text.codePointAt(pos);
            packet[(pos << 1) + 3] = codePoint >> 8 & 255;
            packet[(pos << 1) + 4] = codePoint & 255;
        }

        ToolkitDev.writeMcu(packet);
    }

    // Sends up to 15 characters as 16-bit code points
    public final void sendLongText(int command, String text) {
        // Uses the same two-byte encoding as sendShortText; fifteen characters fill slots 3 to 32
        // of the 35-slot packet.
        if(text == null) {
            text = "";
        }

        int count = 15;
        if(text.length() <= 15) {
            count = text.length();
        }

        int[] packet = new int[35];
        packet[0] = 227;
        packet[1] = 32;
        packet[2] = command;

        for(int pos = 0; pos < count; ++pos) {
            int codePoint = text.codePointAt(pos);
            packet[(pos << 1) + 3] = codePoint >> 8 & 255;
            packet[(pos << 1) + 4] = codePoint & 255;
        }

        ToolkitDev.writeMcu(packet);
    }

    public Runnable timeSyncRunnable = new Runnable() {
        @Override
        public void run() {
            // Sends the local date and time in this order: year minus 2000, the month moved from
            // Time's 0-based count to 1-based, day, hour and minute. The 24-hour setting follows
            // as 1 or 0, then Calendar field 9 (AM_PM) as 0 for AM and 1 otherwise.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            int hourFormat;
            if(DateFormat.is24HourFormat(App.getInstance())) {
                hourFormat = 1;
            } else {
                hourFormat = 0;
            }

            ToolkitDev.writeMcu(new int[] {227, 10, -53, (byte)(time.year - 2000), (byte)(time.month + 1), (byte)time.monthDay, (byte)time.hour, (byte)time.minute, hourFormat, (byte)(Calendar.getInstance(TimeZone.getDefault()).get(9) == 0 ? 0 : 1), 0, 0, 0});
        }
    };

    /**
     * Returns null for every query.
     */
    @Override
    public ModuleObject get(int command, int[] values, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Removes the registrations made in onInit and stops tickRunnable. The receiver field is
     * cleared after unregistering, so a repeated release skips the unregister call.
     */
    @Override
    public void onRelease() {
        EventMain.NE_ID3_TITLE.removeNotify(this.sendShortTextRunnable);
        CanbusFactory.removeFromQueueJ(this.timeSyncRunnable);
        CanbusFactory.removeFromQueueJ(this.refreshRunnable);
        EventRadio.NE_RADIO_BAND.removeNotify(this.refreshRunnable);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.refreshRunnable);
        EventMain.NE_ACC_ON.removeNotify(this.startRunnable);
        CanbusKeys.remove(this.tickRunnable);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.directionRunnable);
        if (this.naviReceiver != null) {
            App.getInstance().unregisterReceiver(this.naviReceiver);
            this.naviReceiver = null;
        }
    }

    /**
     * Pushes the current value of the requested slot to the callback at once; indexes outside 0 to
     * 112 are ignored.
     */
    @Override
    public void register(IModuleCallback request, int index, int mask) {
        if(index >= 0 && index < 113) {
            ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
        }

    }

    // Collects incoming bytes and extracts checksummed frames starting with 0x5A 0xA5
    @Override
    public void onReceive(byte[] data) {
        if(data != null && data.length > 0) {
            // Overflow drops every buffered byte and any pending frame, so a frame split across
            // the reset is lost.
            if(bufferLength + data.length > 1024) {
                bufferLength = 0;
                parsePos = 0;
                frameEnd = 0;
            }

            System.arraycopy(data, 0, buffer, bufferLength, data.length);
            bufferLength += data.length;
            int received = bufferLength;
            // A pending frame was moved to buffer[0] by the previous call, so its length byte is
            // buffer[2] and its checksum sits at frameEnd. Until enough bytes exist, the method
            // returns and waits for more.
            if(frameEnd != 0) {
                if(frameEnd >= received) {
                    return;
                }

                // The checksum is the sum of the bytes from the length byte up to just before the
                // checksum, minus 1, truncated to a byte.
                int sum = buffer[2];

                for(int pos = 3; pos < frameEnd; ++pos) {
                    sum = (byte) (sum + buffer[pos]);
                }

                --sum;
                if((byte) (sum & 255) == buffer[frameEnd]) {
                    // On a match, scanning resumes after the checksum; on a mismatch it resumes at
                    // index 2, past the two marker bytes.
                    parseFrame(buffer, 2, buffer[2]);
                    parsePos = frameEnd + 1;
                } else {
                    parsePos = 2;
                }

                frameEnd = 0;
            }

            // A header can be tested only while both marker bytes and the length byte are present
            // and at least one more byte follows, so the scan stops three bytes before the end.
            int limit = bufferLength - 3;
            int start;

            while(true) {
                start = parsePos;
                if(start >= limit) {
                    break;
                }

                if(buffer[start] == 90 && buffer[start + 1] == -91) {
                    if(frameEnd <= 512) {
                        // The checksum byte sits at start + length + 4. With length 2 at start 10,
                        // bytes 12 to 15 are summed and compared with byte 16.
                        int end = buffer[start + 2] + start + 4;
                        frameEnd = end;
                        // If the checksum has not arrived yet, frameEnd is stored relative to
                        // start, because the compaction below moves the frame to index 0 before
                        // the next call.
                        if(end >= bufferLength) {
                            frameEnd = end - start;
                            break;
                        }

                        int sum = buffer[start + 2];

                        for(int pos = start + 3; pos < frameEnd; ++pos) {
                            sum = (byte) (sum + buffer[pos]);
                        }

                        --sum;
                        if((byte) (sum & 255) == buffer[frameEnd]) {
                            int frameStart = parsePos;
                            // parseFrame receives the offset of the length byte, so data[offset +
                            // 1] is the command.
                            parseFrame(buffer, frameStart + 2, buffer[frameStart + 2]);
                            // parsePos is set to the checksum index, and the increment below then
                            // moves it past the checksum. On a mismatch the position advances
                            // twice, skipping the two marker bytes.
                            parsePos = frameEnd;
                        } else {
                            ++parsePos;
                        }

                        frameEnd = 0;
                    } else {
                        frameEnd = 0;
                    }
                }

                ++parsePos;
            }

            // Bytes before the last scan position are dropped and the rest moved to the front.
            // With 20 bytes and the scan stopping at 17, the last 3 bytes become bytes 0 to 2.
            if(start != 0) {
                bufferLength -= start;
                if(bufferLength != 0) {
                    System.arraycopy(buffer, start, buffer, 0, bufferLength);
                }

                parsePos = 0;
            }

        }
    }

    /**
     * data[offset] is the length byte and data[offset + 1] the command; each case reads its
     * payload from offset + 2 onward. The bytes are signed, so cases mask with 255 wherever they
     * need an unsigned value.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte command = data[offset + 1];
        switch(command) {
            case -90:
                if(CanBusState.isEnabled()) {
                    // Slots 102 to 107 take bytes 2 to 7 as signed values. Byte 8 is split into
                    // bit 4 (parameter 108), bit 3 (slot 109) and the low three bits (slot 110).
                    CanbusFactory.updateValue(102, data[offset + 2]);
                    CanbusFactory.updateValue(103, data[offset + 3]);
                    CanbusFactory.updateValue(104, data[offset + 4]);
                    CanbusFactory.updateValue(105, data[offset + 5]);
                    CanbusFactory.updateValue(106, data[offset + 6]);
                    CanbusFactory.updateValue(107, data[offset + 7]);
                    int[] flags = new int[1];
                    flags[0] = data[offset + 8] >> 4 & 1;
                    CanbusFactory.sendParam(108, flags);
                    CanbusFactory.updateValue(109, data[offset + 8] >> 3 & 1);
                    CanbusFactory.updateValue(110, data[offset + 8] & 7);
                    CanbusFactory.updateValue(111, data[offset + 9]);
                }
                break;
            case -32:
                handleMediaKey(data[offset + 2] & 255);
                break;
            case -24:
                // Reads bytes 2, 6, 7 and 8 only; bytes 3 to 5 are skipped.
                CanbusFactory.updateValue(98, data[offset + 2] & 255);
                CanbusFactory.updateValue(99, data[offset + 6] & 255);
                CanbusFactory.updateValue(100, data[offset + 7] & 255);
                CanbusFactory.updateValue(101, data[offset + 8] & 255);
                break;
            case -16:
                // Decodes the length byte minus 2 bytes, starting at the payload, with the default
                // charset.
                CanbusFactory.setVersionText(new String(data, offset + 2, length - 2));
                break;
            case 18: {
                // Bits 7 to 3 of byte 4 go to slots 1 to 5. With reverseFlag at 1, bits 7 and 6
                // trade places between slots 1 and 2.
                int doorBits = data[offset + 4] & 255;
                if(CanBusState.reverseFlag == 0) {
                    CanbusFactory.updateValue(1, doorBits >> 7 & 1);
                    CanbusFactory.updateValue(2, doorBits >> 6 & 1);
                } else {
                    CanbusFactory.updateValue(1, doorBits >> 6 & 1);
                    CanbusFactory.updateValue(2, doorBits >> 7 & 1);
                }

                CanbusFactory.updateValue(3, doorBits >> 5 & 1);
                CanbusFactory.updateValue(4, doorBits >> 4 & 1);
                CanbusFactory.updateValue(5, doorBits >> 3 & 1);
                break;
            }
            case 26: {
                // Uses the same bit layout, here read from byte 3; bits 0 and 1 of byte 4 then go
                // to applyLightStates.
                int doorBits = data[offset + 3] & 255;
                if(CanBusState.reverseFlag == 0) {
                    CanbusFactory.updateValue(1, doorBits >> 7 & 1);
                    CanbusFactory.updateValue(2, doorBits >> 6 & 1);
                } else {
                    CanbusFactory.updateValue(1, doorBits >> 6 & 1);
                    CanbusFactory.updateValue(2, doorBits >> 7 & 1);
                }

                CanbusFactory.updateValue(3, doorBits >> 5 & 1);
                CanbusFactory.updateValue(4, doorBits >> 4 & 1);
                CanbusFactory.updateValue(5, doorBits >> 3 & 1);
                int flagsPos = offset + 4;
                CanbusState.applyLightStates(data[flagsPos] >> 0 & 1, data[flagsPos] >> 1 & 1, 0);
                break;
            }
            case 65:
                if(CanBusState.isEnabled()) {
                    // Bytes 2 to 5 feed the first four setters and bytes 6 to 9 the last four. In
                    // each group of four the outer two go through CarGetRadarDistance43 and the
                    // inner two through CarGetRadarDistance.
                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance43(data[offset + 2] & 255));
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 255));
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 255));
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance43(data[offset + 5] & 255));
                    int firstPos = offset + 6;
                    int first = data[firstPos] & 255;
                    int secondPos = offset + 7;
                    int second = data[secondPos] & 255;
                    int thirdPos = offset + 8;
                    int third = data[thirdPos] & 255;
                    int fourthPos = offset + 9;
                    int fourth = data[fourthPos] & 255;
                    // The second group counts as active when any of its bytes is neither 0 nor
                    // 255. radar(1) fires only if a value differs from the last frame and
                    // sHostBackcar is 0, so identical frames do not re-post countdownTask; if all
                    // four bytes are 0 or 255, radar(0) is called.
                    if(first != 0 && first != 255 || second != 0 && second != 255 || third != 0 && third != 255 || fourth != 0 && fourth != 255) {
                        if((CanbusState.RadarFl != first || CanbusState.RadarFml != second || CanbusState.RadarFmr != third || CanbusState.RadarFr != fourth) && DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                            CanbusState.radarnum = 4;
                            CanbusKeys.post(CanbusState.countdownTask);
                        }
                    } else {
                        HandlerMain.radar(0);
                    }

                    // Stored after the comparison, so the next frame is compared against this one.
                    CanbusState.RadarFl = first;
                    CanbusState.RadarFml = second;
                    CanbusState.RadarFmr = third;
                    CanbusState.RadarFr = fourth;
                    HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance43(data[firstPos] & 255));
                    HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[secondPos] & 255));
                    HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[thirdPos] & 255));
                    HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance43(data[fourthPos] & 255));
                }
                break;
            case 97:
                // Only bit 2 of byte 4 is kept, in slot 112.
                CanbusFactory.updateValue(112, data[offset + 4] >> 2 & 1);
                break;
            case 114:
                if(CanBusState.isEnabled()) {
                    // Passes byte 7 and then byte 6, with true and 500, to sendAngle.
                    CanbusFactory.sendAngle(data[offset + 7] & 255, data[offset + 6] & 255, true, 500);
                    turnCode = data[offset + 4] & 255;
                    int index = 0;
                    // lastTurnIndex changes only when the code is found. An unknown nonzero code
                    // leaves it unchanged and sends nothing.
                    while(index < turnCodeMap.length) {
                        if(turnCode == turnCodeMap[index][0]) {
                            if(turnCode != 0) {
                                lastTurnIndex = index;
                            }
                            break;
                        }
                        ++index;
                    }

                    if(turnCode != 0) {
                        if(index < turnCodeMap.length) {
                            // Code 15 is handled apart. Outside the listed lock states it sends
                            // key 29 with 0 and then 1 within the same frame; in the listed states
                            // it writes an MCU command instead. Every other known code sends its
                            // mapped key with 0.
                            if(turnCode != 15) {
                                CanbusKeys.sendKey(turnCodeMap[index][1], 0);
                                break;
                            }

                            int carType = CanBusState.lockState;
                            if(carType != 2 && carType != 11 && carType != 24 && carType != 26 && carType != 29
                                    && carType != 31 && carType != 39 && carType != 41 && carType != 43 && carType != 45
                                    && carType != 6 && carType != 7) {
                                CanbusKeys.sendKey(29, 0);
                                CanbusKeys.sendKey(29, 1);
                                break;
                            }

                            ToolkitDev.writeMcu(new int[] {227, 2, 253, 1, 0});
                        }
                        break;
                    }

                    // Code 0 ends the held code: the remembered entry is sent with 1 and then
                    // cleared, so a second 0 frame sends nothing.
                    if(lastTurnIndex < turnCodeMap.length && lastTurnIndex != 255) {
                        CanbusKeys.sendKey(turnCodeMap[lastTurnIndex][1], 1);
                    }

                    lastTurnIndex = 255;
                }
                break;
            case 116:
                if(CanBusState.isEnabled()) {
                    // Works like the turn codes: a known nonzero mode sends its key with 0 and is
                    // remembered, and mode 0 sends the remembered key with 1.
                    modeCode = data[offset + 2] & 255;
                    int index = 0;
                    while(index < modeMap.length) {
                        if(modeCode == modeMap[index][0]) {
                            if(modeCode != 0) {
                                lastModeIndex = index;
                            }
                            break;
                        }
                        ++index;
                    }

                    if(modeCode != 0) {
                        if(index < modeMap.length) {
                            CanbusKeys.sendKey(modeMap[index][1], 0);
                        }
                    } else {
                        if(lastModeIndex < modeMap.length && lastModeIndex != 255) {
                            CanbusKeys.sendKey(modeMap[lastModeIndex][1], 1);
                        }

                        lastModeIndex = 255;
                    }

                    // Only with mode 0 is byte 3 read as a level, and each step of change becomes
                    // one key 7 event (rising) or key 8 event (falling). Going from 3 to 5 sends
                    // key 7 with 0 twice and then once with 1; the byte is signed, so values above
                    // 127 count as negative.
                    if(modeCode == 0) {
                        byte newLevel = data[offset + 3];
                        if(newLevel != level) {
                            if(newLevel > level) {
                                for(int step = 0; step < newLevel - level; ++step) {
                                    CanbusKeys.sendKey(7, 0);
                                }
                                CanbusKeys.sendKey(7, 1);
                            } else if(newLevel < level) {
                                for(int step = 0; step < level - newLevel; ++step) {
                                    CanbusKeys.sendKey(8, 0);
                                }
                                CanbusKeys.sendKey(8, 1);
                            }

                            level = newLevel;
                        }
                    }
                }
                break;
            case 49: {
                byte status1 = data[offset + 2];
                byte status2 = data[offset + 3];
                byte status3 = data[offset + 4];
                byte fanMode = data[offset + 6];
                byte fanSpeed = data[offset + 7];
                byte leftTemp = data[offset + 8];
                byte rightTemp = data[offset + 9];
                // Single bits from bytes 2 to 4 go to slots 10, 13, 11, 12, 62, 16 and 65. These
                // are the slots onSwitchCommand compares against before sending a key.
                CanbusFactory.updateValue(10, status1 >> 6 & 1);
                CanbusFactory.updateValue(13, status1 >> 3 & 1);
                CanbusFactory.updateValue(11, status2 >> 6 & 1);
                CanbusFactory.updateValue(12, status2 >> 4 & 1);
                CanbusFactory.updateValue(62, status2 >> 2 & 1);
                CanbusFactory.updateValue(16, status3 >> 5 & 1);
                CanbusFactory.updateValue(65, status3 >> 4 & 1);
                // The low four bits choose a combination of slots 18, 19, 20 and 49, and unlisted
                // values clear all four; 12, for example, sets 18 and 20.
                int mode = fanMode & 15;
                int flag18;
                int flag19;
                int flag20;
                int flag49;
                switch(mode) {
                    case 1:
                        flag18 = 0;
                        flag19 = 0;
                        flag20 = 0;
                        flag49 = 1;
                        break;
                    case 3:
                        flag18 = 0;
                        flag19 = 0;
                        flag20 = 1;
                        flag49 = 0;
                        break;
                    case 5:
                        flag18 = 0;
                        flag19 = 1;
                        flag20 = 1;
                        flag49 = 0;
                        break;
                    case 6:
                        flag18 = 0;
                        flag19 = 1;
                        flag20 = 0;
                        flag49 = 0;
                        break;
                    case 11:
                        flag18 = 1;
                        flag19 = 0;
                        flag20 = 0;
                        flag49 = 0;
                        break;
                    case 12:
                        flag18 = 1;
                        flag19 = 0;
                        flag20 = 1;
                        flag49 = 0;
                        break;
                    case 13:
                        flag18 = 1;
                        flag19 = 1;
                        flag20 = 0;
                        flag49 = 0;
                        break;
                    case 14:
                        flag18 = 1;
                        flag19 = 1;
                        flag20 = 1;
                        flag49 = 0;
                        break;
                    default:
                        flag18 = 0;
                        flag19 = 0;
                        flag20 = 0;
                        flag49 = 0;
                        break;
                }

                CanbusFactory.updateValue(18, flag18);
                CanbusFactory.updateValue(19, flag19);
                CanbusFactory.updateValue(20, flag20);
                CanbusFactory.updateValue(49, flag49);
                CanbusFactory.updateValue(21, fanSpeed & 255);
                // A persisted system property swaps which byte feeds slot 27 and which feeds slot
                // 28. In either order, 254 is stored as -2, 255 as -3 and any other value
                // unchanged.
                if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    if((rightTemp & 255) == 254) {
                        CanbusFactory.updateValue(27, -2);
                    } else if((rightTemp & 255) == 255) {
                        CanbusFactory.updateValue(27, -3);
                    } else {
                        CanbusFactory.updateValue(27, rightTemp & 255);
                    }

                    if((leftTemp & 255) == 254) {
                        CanbusFactory.updateValue(28, -2);
                    } else if((leftTemp & 255) == 255) {
                        CanbusFactory.updateValue(28, -3);
                    } else {
                        CanbusFactory.updateValue(28, leftTemp & 255);
                    }
                } else {
                    if((leftTemp & 255) == 254) {
                        CanbusFactory.updateValue(27, -2);
                    } else if((leftTemp & 255) == 255) {
                        CanbusFactory.updateValue(27, -3);
                    } else {
                        CanbusFactory.updateValue(27, leftTemp & 255);
                    }

                    if((rightTemp & 255) == 254) {
                        CanbusFactory.updateValue(28, -2);
                    } else if((rightTemp & 255) == 255) {
                        CanbusFactory.updateValue(28, -3);
                    } else {
                        CanbusFactory.updateValue(28, rightTemp & 255);
                    }
                }

                // A byte 13 of 0 is passed on as 0, and any other value v as v*5 + 600, so 80
                // gives 1000.
                int scaled = data[offset + 13] & 255;
                if(scaled == 0) {
                    HandlerMain.tempOut(0);
                } else {
                    HandlerMain.tempOut(scaled * 5 + 600);
                }
                break;
            }
            case 50: {
                int[] values = new int[1];
                // Byte 4 is the high half and byte 5 the low half of a 16-bit value sent as
                // parameter 1032; bytes 1 and 44 give 300.
                int high = data[offset + 4] << 8 & '\uff00';
                values[0] = data[offset + 5] & 255 | high;
                CanbusFactory.sendParam(1032, values);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Codes 32 to 34 change the radio band: 32 with -2, and 33 and 34 with -3. Codes 35 to 39 open
     * pages, with 36 and 39 both opening the audio player; any other code does nothing.
     */
    public void handleMediaKey(int key) {
        switch(key) {
            case 32:
            case 33:
            case 34:
                switch(key) {
                    case 32:
                        DataRadio.sCmd.band(-2);
                        break;
                    case 33:
                        DataRadio.sCmd.band(-3);
                        break;
                    case 34:
                        DataRadio.sCmd.band(-3);
                        break;
                    default:
                        break;
                }
                break;
            case 35:
                JumpPage.dvd();
                break;
            case 36:
                JumpPage.audioPlayer();
                break;
            case 37:
                JumpPage.btPageBtAvForce();
                break;
            case 38:
                JumpPage.aux();
                break;
            case 39:
                JumpPage.audioPlayer();
                break;
            default:
                break;
        }
    }

    // Sends a key press and release both as raw frames and as MCU commands
    public final void sendKeyCode(int keyCode) {
        // Sends the key pressed and then released, first as two raw frames through sendPacket and
        // then as two MCU commands. The raw frames keep only the low 8 bits of keyCode, while the
        // MCU commands carry the full int.
        byte code = (byte)keyCode;
        byte[] packet = new byte[]{90, -91, 2, 61, code, 1, 0};
        sendPacket(packet);
        packet = new byte[]{90, -91, 2, 61, code, 0, 0};
        sendPacket(packet);
        ToolkitDev.writeMcu(new int[]{227, 2, 61, keyCode, 1});
        ToolkitDev.writeMcu(new int[] {227, 2, 61, keyCode, 0});
    }

    /**
     * Registered in onInit for navigation broadcasts. It updates the outer instance's navigation
     * fields and, whenever one changes, sends the guidance packet.
     */
    public class NaviReceiver extends BroadcastReceiver {
        public NaviReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            if("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && extras != null) {
                try {
                    int keyType = extras.getInt("KEY_TYPE");
                    int changed = 0;

                    // States 8 and 10 start guidance. States 2, 39, 9, 11 and 12 stop it but keep
                    // navigating at 1, and with ACC on they clear lastSector and post
                    // directionRunnable after 1 s, so the sector is sent even if it has not
                    // changed.
                    if(keyType == 10019) {
                        int state = extras.getInt("EXTRA_STATE");
                        switch(state) {
                            case 8:
                            case 10:
                                navigating = 1;
                                guiding = 1;
                                changed = 1;
                                break;
                            case 2:
                            case 39:
                            case 9:
                            case 11:
                            case 12:
                                navigating = 1;
                                guiding = 0;
                                if(DataMain.sAccOn == 1) {
                                    lastSector = 255;
                                    HandlerHelper.postDelayed(HandlerRemove.getInstance(), directionRunnable, 1000L);
                                }
                                changed = 1;
                                break;
                            default:
                                break;
                        }
                    }

                    // A field sets changed only when its value differs from the stored one. The
                    // road name is sent on its own and does not set changed.
                    if(extras.getInt("KEY_TYPE") == 10001) {
                        if(!nextRoadName.equals(extras.getString("NEXT_ROAD_NAME"))
                                && extras.getString("NEXT_ROAD_NAME") != null) {
                            nextRoadName = extras.getString("NEXT_ROAD_NAME");
                            sendRoadName(229, nextRoadName);
                        }

                        if(segRemainDis != extras.getInt("SEG_REMAIN_DIS")) {
                            segRemainDis = extras.getInt("SEG_REMAIN_DIS");
                            changed = 1;
                        }

                        if(routeRemainDis != extras.getInt("ROUTE_REMAIN_DIS")) {
                            routeRemainDis = extras.getInt("ROUTE_REMAIN_DIS");
                            // A remaining route over 100 with ACC on sets both flags again after
                            // resetRunnable has cleared them.
                            if(navigating == 0 && routeRemainDis > 100 && DataMain.sAccOn == 1) {
                                navigating = 1;
                                guiding = 1;
                            }

                            if (extras.getInt("ROUTE_ALL_DIS") != 0) {
                                // Progress is the share of the route covered, in whole percent: a
                                // total of 10000 with 2500 remaining gives 75. A total of 0 leaves
                                // the value unchanged.
                                progressPercent = 100 * (extras.getInt("ROUTE_ALL_DIS") - extras.getInt("ROUTE_REMAIN_DIS")) / extras.getInt("ROUTE_ALL_DIS");
                            }
                            changed = 1;
                        }

                        if(carDirection != extras.getInt("CAR_DIRECTION")) {
                            carDirection = extras.getInt("CAR_DIRECTION");
                            changed = 1;
                        }

                        if(routeRemainTime != extras.getInt("ROUTE_REMAIN_TIME")) {
                            routeRemainTime = extras.getInt("ROUTE_REMAIN_TIME");
                            changed = 1;
                        }

                        if(icon != extras.getInt("ICON")) {
                            icon = extras.getInt("ICON");
                            // An icon of 2 or higher also sets both flags.
                            if(icon >= 2) {
                                navigating = 1;
                                guiding = 1;
                            }

                            changed = 1;
                        }
                    }

                    // Any change sends the packet at once and restarts the 20-second resetRunnable
                    // timer.
                    if(changed == 1) {
                        sendNavInfo();
                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), resetRunnable);
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), resetRunnable, 20000L);
                    }
                } catch (Exception e) {
                    // Exceptions are printed and dropped, so a failing broadcast keeps whatever
                    // fields it had already updated.
                    e.printStackTrace();
                }
            }

        }
    }
}
