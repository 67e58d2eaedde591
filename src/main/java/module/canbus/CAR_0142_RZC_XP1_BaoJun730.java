/*
 * Bridges the head unit and a CAN adapter: parseFrame decodes frames by their first byte into key
 * events, radar levels, status bits, steering angle and numeric params, while the Runnables and
 * NaviReceiver build int packets that go out through ToolkitDev.writeMcu. onInit must run first,
 * since it registers every notifier and, when DataCanbus.sCanbusId_H is 5, the navigation
 * receiver; onRelease removes them. NaviReceiver writes the route fields that sendRouteInfo and
 * directionTask both read, and navActive decides which of the two reports the heading. modeTask
 * and directionTask keep their last sent values in fields, so unchanged input sends nothing.
 */
package module.canbus;

import app.canbus.*;

import dev.ToolkitDev;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;

import app.App;
import module.radio.EventRadio;
import app.bluetooth.BtNotifiers;
import module.bt.DataBt;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.HandlerHelper;
import util.ModuleCallbackList;
import util.HandlerRemove;
import util.EventUtil;

/**
 * The static helpers near the end take the instance as an argument, and the inner Runnables and
 * NaviReceiver pass CAR_0142_RZC_XP1_BaoJun730.this, so all of them read and write the same fields
 * of this one object.
 */
public class CAR_0142_RZC_XP1_BaoJun730 extends BaseModule {

    /**
     * Stays null unless onInit ran with DataCanbus.sCanbusId_H 5; onRelease unregisters it only
     * when non-null and then clears it, so a second onRelease does not unregister again.
     */
    public NaviReceiver receiver;

    @Override
    public void onInit() {
        settings.priority = 1;
        settings.initialState = 0;
        settings.resetState = 0;
        settings.visible = 1;

        // Only carType 5 listens for navigation broadcasts and heading updates. packageNames is
        // the same in both branches.
        if (DataCanbus.sCanbusId_H == 5) {
            settings.packageNames = new String[]{"com.valdetra.canbus"};
            // directionTask is registered only here, so with any other sCanbusId_H no heading
            // packet is ever sent from it.
            EventUtil.NE_GPS_ANGLE.addNotify(directionTask, 1);
            receiver = new NaviReceiver();
            IntentFilter f = new IntentFilter();
            f.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
            // The filter admits only this one action, and onReceive checks the action again and
            // also drops intents without extras.
            App.getInstance().registerReceiver(receiver, f);
            // iconIndex is still 0 at this point, so this call sends nothing.
            sendRouteInfo();
        } else {
            settings.packageNames = new String[]{"com.valdetra.canbus"};
        }
        // With server analysis, resetTask is posted once now and then runs again on every radio
        // frequency, app id, track and play time notification, each time resending the channel
        // info.
        if (DataCanbus.isAnalysisByServer()) {
            CanbusKeys.postTask(resetTask);
            EventRadio.NE_RADIO_FREQ.addNotify(resetTask, 1);
            EventMain.NE_APP_ID.addNotify(resetTask, 1);
            EventMain.NE_PLAY_TRACK.addNotify(resetTask, 1);
            EventMain.NE_PLAY_TIME.addNotify(resetTask, 1);
        }
        // Both the number and the phone state notifiers run the same modeTask, which compares
        // against lastMode and lastSource, so a notify that changes neither sends nothing.
        BtNotifiers.numberNotifier.addNotify(modeTask, 1);
        BtNotifiers.phoneStateNotifier.addNotify(modeTask, 1);

        // Every ACC-on notification runs startTask, which posts tickTask and restarts its count.
        EventMain.NE_ACC_ON.addNotify(startTask, 1);
    }

    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendChannelInfo();
        }
    };

    // Pairs of CAN key code and the key code reported on press and release.
    public int[][] keyMap = {
        {1, 7}, {2, 8}, {6, 12}, {7, 2},
        {9, 18}, {10, 26}, {11, 3}, {12, 4}
    };

    /**
     * Runs on each GPS angle notification: it stores DataMain.sGpsAngle in carAngle, turns it into
     * a sector in dirIndex and sends a route packet only when that sector differs from
     * lastDirIndex. For example 45.0 gives sector 8 and is sent; a later 50.0 gives 8 again and
     * sends nothing.
     */
    public Runnable directionTask = new Runnable() {
        @Override
        public void run() {
            // Heading sectors are pushed only while navActive is 0. While it is 1, sendRouteInfo
            // reports carDirection from the broadcasts instead.
            if (navActive == 0) {
                setCarAngle(CAR_0142_RZC_XP1_BaoJun730.this, DataMain.sGpsAngle);
                // Exact boundary angles (22.5, 67.5, 112.5 and so on) fall into the odd sectors 7,
                // 1, 3 and 5. The heading is not normalised here, so a value below 0 or above 360
                // falls through to sector 3.
                if (getCarAngle(CAR_0142_RZC_XP1_BaoJun730.this) <= 22.5 && getCarAngle(CAR_0142_RZC_XP1_BaoJun730.this) >= 0.0F
                        || getCarAngle(CAR_0142_RZC_XP1_BaoJun730.this) >= 337.5 && getCarAngle(CAR_0142_RZC_XP1_BaoJun730.this) <= 360.0F) {
                    setDirIndex(CAR_0142_RZC_XP1_BaoJun730.this, 7);
                } else if (getCarAngle(CAR_0142_RZC_XP1_BaoJun730.this) > 22.5 && getCarAngle(CAR_0142_RZC_XP1_BaoJun730.this) < 67.5) {
                    // A heading of 45.0 lands here as sector 8, while exactly 67.5 goes to the
                    // next branch as sector 1.
                    setDirIndex(CAR_0142_RZC_XP1_BaoJun730.this, 8);
                } else if (getCarAngle(CAR_0142_RZC_XP1_BaoJun730.this) >= 67.5 && getCarAngle(CAR_0142_RZC_XP1_BaoJun730.this) <= 112.5) {
                    setDirIndex(CAR_0142_RZC_XP1_BaoJun730.this, 1);
                } else if (getCarAngle(CAR_0142_RZC_XP1_BaoJun730.this) > 112.5 && getCarAngle(CAR_0142_RZC_XP1_BaoJun730.this) < 157.5) {
                    setDirIndex(CAR_0142_RZC_XP1_BaoJun730.this, 2);
                } else if (getCarAngle(CAR_0142_RZC_XP1_BaoJun730.this) >= 157.5 && getCarAngle(CAR_0142_RZC_XP1_BaoJun730.this) <= 202.5) {
                    setDirIndex(CAR_0142_RZC_XP1_BaoJun730.this, 3);
                } else if (getCarAngle(CAR_0142_RZC_XP1_BaoJun730.this) > 202.5 && getCarAngle(CAR_0142_RZC_XP1_BaoJun730.this) < 247.5) {
                    setDirIndex(CAR_0142_RZC_XP1_BaoJun730.this, 4);
                } else if (getCarAngle(CAR_0142_RZC_XP1_BaoJun730.this) >= 247.5 && getCarAngle(CAR_0142_RZC_XP1_BaoJun730.this) <= 292.5) {
                    setDirIndex(CAR_0142_RZC_XP1_BaoJun730.this, 5);
                } else if (getCarAngle(CAR_0142_RZC_XP1_BaoJun730.this) > 292.5 && getCarAngle(CAR_0142_RZC_XP1_BaoJun730.this) < 337.5) {
                    setDirIndex(CAR_0142_RZC_XP1_BaoJun730.this, 6);
                } else {
                    // This is reached only for headings below 0, above 360, or NaN.
                    setDirIndex(CAR_0142_RZC_XP1_BaoJun730.this, 3);
                }
                // This sends only when the sector changes and iconIndex can index iconTable.
                // lastDirIndex starts at 255, so the first sector computed while iconIndex is in
                // range always goes out.
                if (getDirIndex(CAR_0142_RZC_XP1_BaoJun730.this) != getLastDirIndex(CAR_0142_RZC_XP1_BaoJun730.this)
                        && CAR_0142_RZC_XP1_BaoJun730.this.iconIndex >= 0 && CAR_0142_RZC_XP1_BaoJun730.this.iconIndex < getIconTable().length) {
                    // Route packet carrying the heading sector instead of the route direction.
                    CAR_0142_RZC_XP1_BaoJun730 sync = CAR_0142_RZC_XP1_BaoJun730.this;
                    int segDis = sync.segRemainDis * 10;
                    int routeDis = sync.routeRemainDis * 10;
                    // The layout matches sendRouteInfo, and -89 is the same byte as 167 there.
                    // Distances are multiplied by 10 and sent big-endian: segRemainDis 300 becomes
                    // 3000, sent as bytes 0, 0, 11, 184. Time is split into hours and minutes:
                    // routeAllTime 5400 gives 1 and 30.
                    int[] msg = new int[]{227, -89, 17, getDirIndex(sync), sync.navPhase, sync.navActive, segDis >> 24 & 255, segDis >> 16 & 255, segDis >> 8 & 255, segDis & 255, sync.routeProgress, routeDis >> 24 & 255, routeDis >> 16 & 255, routeDis >> 8 & 255, routeDis & 255, 0, 0, sync.routeAllTime / 3600, sync.routeAllTime % 3600 / 60, getIconTable()[sync.iconIndex]};
                    // iconIndex starts at 0, which passes the range test above, so the first
                    // heading notify can send before any navigation broadcast; the last entry is
                    // then iconTable[0] and the route fields are all still 0.
                    ToolkitDev.writeMcu(msg);
                    // lastDirIndex moves only after a send, so a sector computed while iconIndex
                    // was out of range still differs and goes out on the first later run that
                    // finds iconIndex valid and navActive 0.
                    setLastDirIndex(sync, getDirIndex(sync));
                }
            }
        }
    };

    // Maps a heading in degrees to one of eight compass sectors, 15 if none matches.
    public final int angleToSector(int deg) {
        // Values above 360 wrap by modulo and negative values count back from 360: 725 becomes 5,
        // -90 becomes 270 and -360 becomes 360. deg therefore ends in 0..360, and exactly 360
        // stays 360, which is sector 7.
        if (deg > 360) {
            deg %= 360;
        }
        if (deg < 0) {
            deg = 360 - Math.abs(deg % 360);
        }
        // With an int argument the half-degree bounds split at whole degrees: 22 is sector 7 and
        // 23 is sector 8.
        if (deg <= 22.5 && deg >= 0 || deg >= 337.5 && deg <= 360) {
            return 7;
        }
        if (deg > 22.5 && deg < 67.5) {
            return 8;
        }
        if (deg >= 67.5 && deg <= 112.5) {
            return 1;
        }
        if (deg > 112.5 && deg < 157.5) {
            return 2;
        }
        if (deg >= 157.5 && deg <= 202.5) {
            return 3;
        }
        if (deg > 202.5 && deg < 247.5) {
            return 4;
        }
        if (deg >= 247.5 && deg <= 292.5) {
            return 5;
        }
        if (deg > 292.5 && deg < 337.5) {
            return 6;
        }
        return 15;
    }

    /**
     * Called from modeTask with lastMode and lastSource, and a null string sends nothing. For mode
     * 3 and "ab" the packet is -29, -64, 7, 5, 3, 18, 2, 2, 97, 98.
     */
    public final void sendTextPacket(int mode, String str) {
        if (str == null) {
            return;
        }
        char[] chars = str.toCharArray();
        // Modes 128 and 129 always give an 8-entry packet without text. Other modes add one entry
        // per UTF-16 char.
        int size = mode == 129 || mode == 128 ? 8 : chars.length + 8;
        int[] msg = new int[size];
        msg[0] = -29;
        msg[1] = -64;
        msg[2] = 5;
        msg[3] = 5;
        // The byte cast stores 128 and 129 as -128 and -127.
        msg[4] = (byte) mode;
        msg[5] = 18;
        // An empty string leaves entries 6 and 7 at zero and the length field at 5.
        if (chars.length > 0) {
            msg[6] = 0;
            msg[7] = 0;
            // Modes 128 and 129 also leave entries 6 and 7 at 0 and the length field at 5, so a
            // non-empty string has no effect on their packet.
            if (mode != 129 && mode != 128) {
                msg[6] = 2;
                msg[7] = chars.length;
                // The length field counts every entry after index 2, so "ab" gives 7.
                msg[2] = chars.length + 5;
                // str.length() equals chars.length here, so the loop fills exactly entries 8 to
                // size - 1.
                for (int i = 0; i < str.length(); i++) {
                    // Each char is copied as a UTF-16 code unit, not encoded to bytes.
                    msg[i + 8] = chars[i];
                }
            }
        }
        ToolkitDev.writeMcu(msg);
    }

    /**
     * Sends the route packet built from the broadcast fields, reporting
     * angleToSector(carDirection) rather than dirIndex. It runs from onInit, from NaviReceiver on
     * every change and from refreshTask 20 s later; until an ICON of 1 to 20 has arrived it sends
     * nothing.
     */
    public final void sendRouteInfo() {
        // Unlike directionTask, iconIndex 0 is excluded here.
        if (iconIndex > 0 && iconIndex < iconTable.length) {
            int segDis = segRemainDis * 10;
            // Example: routeRemainDis 1234 becomes 12340, sent as 0, 0, 48, 52.
            int routeDis = routeRemainDis * 10;
            int[] msg = new int[]{227, 167, 17, angleToSector(carDirection), navPhase, navActive, segDis >> 24 & 255, segDis >> 16 & 255, segDis >> 8 & 255, segDis & 255, routeProgress, routeDis >> 24 & 255, routeDis >> 16 & 255, routeDis >> 8 & 255, routeDis & 255, 0, 0, routeAllTime / 3600, routeAllTime % 3600 / 60, iconTable[iconIndex]};
            ToolkitDev.writeMcu(msg);
        }
    }

    /**
     * Runs while countdown stays above 0 after the decrement; each such run sends the ACC state
     * packet, plus two more for sCanbusId 65678 and 196750.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            CAR_0142_RZC_XP1_BaoJun730.this.countdown--;
            if (CAR_0142_RZC_XP1_BaoJun730.this.countdown > 0) {
                // startTask sets countdown to 5, so four runs send (countdown 4 down to 1). The
                // fifth run removes the task and rearms the counter for the next start.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataCanbus.sCanbusId == 65678 || DataCanbus.sCanbusId == 196750) {
                    ToolkitDev.writeMcu(227, 144, 2, 127, 0);
                    ToolkitDev.writeMcu(227, 144, 2, 40, 0);
                }
                return;
            }
            // Removing the task and setting countdown back to 5 here leaves the counter ready for
            // the next startTask.
            CanbusKeys.removeTask(CAR_0142_RZC_XP1_BaoJun730.this.tickTask);
            CAR_0142_RZC_XP1_BaoJun730.this.countdown = 5;
        }
    };

    /**
     * Derives a text packet mode from DataBt.sPhoneState and sends it with DataBt.sPhoneNumber
     * only when the mode or the number differs from the last one. Example: state 4 with number 123
     * after state 0 maps to mode 1, both differ, and the packet carries 123.
     */
    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {
            // Read once, so the connected test and the switch below see the same state.
            int phoneState = DataBt.sPhoneState;
            boolean connected;
            int newMode;
            boolean modeChanged = false;
            // Starts true, so a new non-null number sends even when the mode is unchanged.
            boolean changed = true;
            // Phone states 3, 4 and 5 count as connected. They are also the only states that map
            // to the text-carrying modes 3, 1 and 2.
            if (phoneState == 5 || phoneState == 3 || phoneState == 4) {
                connected = true;
            } else {
                connected = false;
            }
            // States 1, 2 and 6 map to 129 and any unlisted state to 128; with both of these modes
            // sendTextPacket drops the number from the packet.
            switch (phoneState) {
                case 1:
                case 2:
                case 6:
                    newMode = 129;
                    break;
                case 3:
                    newMode = 3;
                    break;
                case 4:
                    newMode = 1;
                    break;
                case 5:
                    newMode = 2;
                    break;
                default:
                    newMode = 128;
                    break;
            }
            // lastMode starts at -1, so the first run always counts as a mode change.
            if (newMode != getLastMode(CAR_0142_RZC_XP1_BaoJun730.this)) {
                setLastMode(CAR_0142_RZC_XP1_BaoJun730.this, newMode);
                modeChanged = true;
            }
            // equals(null) is false, so a null number always enters this branch. It is stored as
            // "" and then only a mode change counts, so a number that stays null does not resend
            // the packet.
            if (!getLastSource(CAR_0142_RZC_XP1_BaoJun730.this).equals(DataBt.sPhoneNumber)) {
                setLastSource(CAR_0142_RZC_XP1_BaoJun730.this, DataBt.sPhoneNumber);
                if (getLastSource(CAR_0142_RZC_XP1_BaoJun730.this) == null) {
                    setLastSource(CAR_0142_RZC_XP1_BaoJun730.this, "");
                    changed = modeChanged;
                }
            } else {
                changed = modeChanged;
            }
            if (changed) {
                if (getLastMode(CAR_0142_RZC_XP1_BaoJun730.this) != 0) {
                    sendTextPacketFor(CAR_0142_RZC_XP1_BaoJun730.this, getLastMode(CAR_0142_RZC_XP1_BaoJun730.this), getLastSource(CAR_0142_RZC_XP1_BaoJun730.this));
                }
                // modeActive holds the connected flag from the last change handled; it starts
                // false, so the first connected state seen on a change flips it.
                if (isModeActive(CAR_0142_RZC_XP1_BaoJun730.this) != connected) {
                    setModeActive(CAR_0142_RZC_XP1_BaoJun730.this, connected);
                    // Resetting to 0 whenever the connected flag flips makes the next state always
                    // count as a change. A lastMode of 0 itself sends nothing.
                    setLastMode(CAR_0142_RZC_XP1_BaoJun730.this, 0);
                }
            }
        }
    };

    /**
     * This table is indexed by the ICON value from the broadcast, and the entry becomes the last
     * byte of the route packet. Both senders bound-check against its length, so ICON values above
     * 20 are never looked up.
     */
    public static int[] iconTable = {0, 0, 7, 3, 8, 2, 6, 4, 5, 1, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 1};

    /**
     * Called only through sendNaviTextFor with mode 168 when the next road name changes; a null
     * text sends the header with an all-zero payload. Example: "Main" fills entries 4 to 7 with
     * 77, 97, 105, 110, and entry 2 stays 31 whatever the text length.
     */
    public final void sendNaviText(int mode, String text) {
        if (text == null) {
            text = "";
        }
        // The packet has 34 entries: header in 0..2, index 3 left 0, and text bytes from index 4,
        // capped at 30. Unused entries stay 0.
        int[] trail = new int[34];
        // getBytes uses the platform default charset. The 30-byte cap can cut a multi-byte
        // character, and bytes of 0x80 and above are stored as negative ints.
        byte[] bytes = text.getBytes();
        trail[0] = 227;
        trail[1] = mode;
        trail[2] = 31;
        // A 45-byte name sends its first 30 bytes; shorter names leave the tail entries at 0.
        int limit = bytes.length <= 30 ? bytes.length : 30;
        for (int i = 0; i < limit; i++) {
            trail[i + 4] = bytes[i];
        }
        ToolkitDev.writeMcu(trail);
    }

    /**
     * Undoes the registrations made in onInit and also removes tickTask, so a startup burst in
     * progress stops.
     */
    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(startTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(directionTask);
        CanbusKeys.removeTask(resetTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(resetTask);
        EventMain.NE_APP_ID.removeNotify(resetTask);
        EventMain.NE_PLAY_TRACK.removeNotify(resetTask);
        EventMain.NE_PLAY_TIME.removeNotify(resetTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(directionTask);
        BtNotifiers.numberNotifier.removeNotify(modeTask);
        BtNotifiers.phoneStateNotifier.removeNotify(modeTask);
        CanbusKeys.removeTask(tickTask);
        if (receiver != null) {
            App.getInstance().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void parseFrame(byte[] f, int off, int len) {
        // f[off] selects the frame type, and payload starts at off+2. Bytes are masked with 0xFF
        // wherever an unsigned value is needed.
        switch (f[off]) {
            // Byte off+2 is the key code looked up in keyMap, and byte off+3 chooses between value
            // 1 and value 0 handling below.
            case 33:
                // Without server analysis only sCanbusId 65678 and 196750 handle key frames; this
                // break leaves the outer switch.
                if (!DataCanbus.isAnalysisByServer()) {
                    if (DataCanbus.sCanbusId != 65678 && DataCanbus.sCanbusId != 196750) {
                        break;
                    }
                }
                // idx ends at keyMap.length when the code is not in keyMap, and pendingIndex is
                // then left as it was.
                this.lastKey = f[off + 2] & 0xFF;
                int idx = 0;
                while (idx < keyMap.length) {
                    if (this.lastKey == keyMap[idx][0]) {
                        if (this.lastKey != 0) {
                            this.pendingIndex = idx;
                            break;
                        }
                        break;
                    }
                    idx++;
                }
                // Value 1 reports this frame's mapped code with 0. Value 0 reports the remembered
                // pendingIndex with 1 and clears it to 255, so a later 0 frame without a known
                // code sends nothing.
                switch (f[off + 3] & 0xFF) {
                    // Example: code 2 with value 1 sends key 8 with 0 and remembers index 1; a
                    // following value-0 frame whose code is not in keyMap, such as 0, still sends
                    // key 8 with 1.
                    case 0:
                        // pendingIndex is 255 when nothing is remembered, and the length check
                        // also keeps any other out-of-range value from indexing keyMap.
                        if (this.pendingIndex < keyMap.length && this.pendingIndex != 255) {
                            CanbusKeys.sendKey(keyMap[this.pendingIndex][1], 1);
                        }
                        this.pendingIndex = 255;
                        break;
                    case 1:
                        if (idx < keyMap.length) {
                            CanbusKeys.sendKey(keyMap[idx][1], 0);
                            break;
                        }
                        break;
                }
                break;
            // Bytes off+2 to off+5 go to radarRl, radarRml, radarRmr and radarRr in that order,
            // each through encodeSleepMode; both branches do the same and differ only in when they
            // apply.
            case 38:
                if (DataCanbus.isAnalysisByServer()) {
                    HandlerMain.radarRl(CommandPackets.encodeSleepMode(f[off + 2] & 0xFF));
                    HandlerMain.radarRml(CommandPackets.encodeSleepMode(f[off + 3] & 0xFF));
                    HandlerMain.radarRmr(CommandPackets.encodeSleepMode(f[off + 4] & 0xFF));
                    HandlerMain.radarRr(CommandPackets.encodeSleepMode(f[off + 5] & 0xFF));
                    break;
                } else if (DataCanbus.sCanbusId == 196750 || DataCanbus.sCanbusId == 65678) {
                    HandlerMain.radarRl(CommandPackets.encodeSleepMode(f[off + 2] & 0xFF));
                    HandlerMain.radarRml(CommandPackets.encodeSleepMode(f[off + 3] & 0xFF));
                    HandlerMain.radarRmr(CommandPackets.encodeSleepMode(f[off + 4] & 0xFF));
                    HandlerMain.radarRr(CommandPackets.encodeSleepMode(f[off + 5] & 0xFF));
                    break;
                } else {
                    break;
                }
            // Same gating as case 38, for radarFl, radarFml, radarFmr and radarFr, and both
            // branches are identical.
            case 39:
                if (DataCanbus.isAnalysisByServer()) {
                    // All four bytes at zero turns the levels off. Otherwise, a difference from
                    // the stored defaults while DataMain.busy is 0 turns them on and restarts the
                    // countdown at 4.
                    if ((f[off + 2] & 0xFF) == 0 && (f[off + 3] & 0xFF) == 0 && (f[off + 4] & 0xFF) == 0 && (f[off + 5] & 0xFF) == 0) {
                        HandlerMain.radar(0);
                    } else if ((CommandPackets.RadarFl != (f[off + 2] & 0xFF) || CommandPackets.RadarFml != (f[off + 3] & 0xFF) || CommandPackets.RadarFmr != (f[off + 4] & 0xFF) || CommandPackets.RadarFr != (f[off + 5] & 0xFF)) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 4;
                        CanbusKeys.postTask(CommandPackets.countdownTask);
                    }
                    // The defaults are stored in every case, so a repeated identical frame does
                    // not trigger again.
                    CommandPackets.RadarFl = f[off + 2] & 0xFF;
                    CommandPackets.RadarFml = f[off + 3] & 0xFF;
                    CommandPackets.RadarFmr = f[off + 4] & 0xFF;
                    CommandPackets.RadarFr = f[off + 5] & 0xFF;
                    HandlerMain.radarFl(CommandPackets.encodeSleepMode(f[off + 2] & 0xFF));
                    HandlerMain.radarFml(CommandPackets.encodeSleepMode(f[off + 3] & 0xFF));
                    HandlerMain.radarFmr(CommandPackets.encodeSleepMode(f[off + 4] & 0xFF));
                    HandlerMain.radarFr(CommandPackets.encodeSleepMode(f[off + 5] & 0xFF));
                    break;
                } else if (DataCanbus.sCanbusId == 196750 || DataCanbus.sCanbusId == 65678) {
                    if ((f[off + 2] & 0xFF) == 0 && (f[off + 3] & 0xFF) == 0 && (f[off + 4] & 0xFF) == 0 && (f[off + 5] & 0xFF) == 0) {
                        HandlerMain.radar(0);
                    } else if ((CommandPackets.RadarFl != (f[off + 2] & 0xFF) || CommandPackets.RadarFml != (f[off + 3] & 0xFF) || CommandPackets.RadarFmr != (f[off + 4] & 0xFF) || CommandPackets.RadarFr != (f[off + 5] & 0xFF)) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 4;
                        CanbusKeys.postTask(CommandPackets.countdownTask);
                    }
                    CommandPackets.RadarFl = f[off + 2] & 0xFF;
                    CommandPackets.RadarFml = f[off + 3] & 0xFF;
                    CommandPackets.RadarFmr = f[off + 4] & 0xFF;
                    CommandPackets.RadarFr = f[off + 5] & 0xFF;
                    HandlerMain.radarFl(CommandPackets.encodeSleepMode(f[off + 2] & 0xFF));
                    HandlerMain.radarFml(CommandPackets.encodeSleepMode(f[off + 3] & 0xFF));
                    HandlerMain.radarFmr(CommandPackets.encodeSleepMode(f[off + 4] & 0xFF));
                    HandlerMain.radarFr(CommandPackets.encodeSleepMode(f[off + 5] & 0xFF));
                    break;
                } else {
                    break;
                }
            case 40:
                // state is a signed byte, but shifting and masking with 1 still yields bit 7 as 0
                // or 1.
                byte state = f[off + 2];
                // reverseFlag swaps which of bits 6 and 7 feeds params 1 and 2. The other bits map
                // fixed: bit 4 to 3, bit 5 to 4, bit 3 to 5 and bit 2 to 0.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, state >> 6 & 1);
                    CanbusFactory.sendParam(2, state >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(1, state >> 7 & 1);
                    CanbusFactory.sendParam(2, state >> 6 & 1);
                }
                CanbusFactory.sendParam(3, state >> 4 & 1);
                CanbusFactory.sendParam(4, state >> 5 & 1);
                CanbusFactory.sendParam(5, state >> 3 & 1);
                CanbusFactory.sendParam(0, state >> 2 & 1);
                break;
            case 48:
                // The last argument differs per car. Other cars stop reporting here once case 125
                // sub 8 has set keySuppressed, and from then on only that sub reports the angle.
                if (DataCanbus.sCanbusId == 196750) {
                    CanbusFactory.sendSteerAngleSigned16(f[off + 2], f[off + 3], true, 9232);
                    break;
                } else if (DataCanbus.sCanbusId == 65678) {
                    CanbusFactory.sendSteerAngleSigned16(f[off + 2], f[off + 3], true, 9829);
                    break;
                } else if (!keySuppressed) {
                    CanbusFactory.sendSteerAngleSigned16(f[off + 2], f[off + 3], true, 8600);
                    break;
                } else {
                    break;
                }
            case 82:
                if (DataCanbus.sCanbusId == 131214) {
                    int sub = f[off + 2] & 0xFF;
                    int val = f[off + 3] & 0xFF;
                    // Sub 1 with value 2 is sent as 0, and every other pair passes the value
                    // through.
                    CanbusFactory.sendParam(99, sub == 1 && val == 2 ? 0 : val);
                    break;
                }
                break;
            case 104:
                if (DataCanbus.sCanbusId == 65678) {
                    int lo = f[off + 2] & 0xFF;
                    int hi = f[off + 3] & 0xFF;
                    int[] values = new int[1];
                    // The value is little-endian: lo 0x34 and hi 0x12 give 0x1234 (4660). It is
                    // sent both as an array and as a single value.
                    int value = values[0] = hi << 8 | lo;
                    CanbusFactory.sendParams(1032, values);
                    CanbusFactory.sendParam(1032, value);
                    break;
                }
                break;
            case 106:
                if (DataCanbus.sCanbusId == 65678) {
                    // Same little-endian layout as case 104 but sent once, as param 1031, which
                    // case 125 sub 3 also writes; bytes 0x10, 0x00 give 16.
                    CanbusFactory.sendParam(1031, (f[off + 3] & 0xFF) << 8 | (f[off + 2] & 0xFF));
                    break;
                }
                break;
            case 125:
                // Byte off+2 selects the sub-function, and subs other than 1, 3 and 8 do nothing.
                switch (f[off + 2] & 0xFF) {
                    case 1:
                        // The property chooses between updateLightTimers and applyLightStates.
                        // Both receive bits 3 and 4 of byte 3.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers(f[off + 3] >> 3 & 1, f[off + 3] >> 4 & 1, 0);
                            break;
                        } else {
                            CommandPackets.applyLightStates(f[off + 3] >> 3 & 1, f[off + 3] >> 4 & 1, 0);
                            break;
                        }
                    case 3:
                        // The value is little-endian 16 bits, then divided by 100 with truncation.
                        // Bytes 0x10, 0x27 give 10000 and then 100, while 0x63, 0x00 give 0.
                        int r = (f[off + 3] & 0xFF) | (f[off + 4] << 8 & 0xFF00);
                        // Before the division r is 0 to 65535, because the 0xFF00 mask drops the
                        // sign bits a high byte of 0x80 or more brings after the shift, so the
                        // result is 0 to 655.
                        r /= 100;
                        CanbusFactory.sendParam(1031, r);
                        // The same r also goes to DataCanbus.MCLS under key 1049 as the pair 1, r.
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, r}, null, null);
                        break;
                    case 8:
                        CanbusFactory.sendSteerAngleSigned16(f[off + 3], f[off + 4], true, 540);
                        // Nothing in this class resets the flag, so the case 48 fallback stays off
                        // after the first such frame.
                        keySuppressed = true;
                        break;
                }
                break;
            case 127:
                if (DataCanbus.sCanbusId == 65678) {
                    // The remaining len - 2 bytes are decoded with the platform default charset.
                    CanbusFactory.setDisplayName(new String(f, off + 2, len - 2));
                    break;
                }
                break;
        }
    }

    /**
     * Unsigned key code from the last key frame, kept even when it is not in keyMap.
     */
    public int lastKey = 0;
    /**
     * keyMap row waiting for its value-0 frame; 255 means none.
     */
    public int pendingIndex = 255;
    /**
     * Starts false, so case 48 reports the angle for other cars until the first case 125 sub 8
     * frame.
     */
    public boolean keySuppressed = false;
    /**
     * Remaining tickTask runs; 0 until the first startTask.
     */
    public int countdown = 0;

    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            // An ACC-on that arrives during a burst sets countdown back to 5.
            CanbusKeys.postTask(CAR_0142_RZC_XP1_BaoJun730.this.tickTask);
            CAR_0142_RZC_XP1_BaoJun730.this.countdown = 5;
        }
    };

    public String label = "";
    /**
     * Last road name sent through sendNaviText; it starts empty, so any non-empty name in the
     * first 10001 broadcast differs.
     */
    public String nextRoadName = "";
    /**
     * The route fields from here to iconIndex are copied from 10001 broadcasts and read by
     * sendRouteInfo and directionTask, and all start at 0.
     */
    public int routeRemainDis = 0;
    public int segRemainDis = 0;
    public int carDirection = 0;
    public int routeAllTime = 0;
    public int routeProgress = 0;
    /**
     * ICON value from the broadcast; 0 until the first one, which directionTask accepts but
     * sendRouteInfo does not.
     */
    public int iconIndex = 0;
    /**
     * Written only by NaviReceiver from EXTRA_STATE, together with navPhase.
     */
    public int navActive = 0;
    public int navPhase = 0;
    public int ledLevel = 255;

    /**
     * Posted by NaviReceiver 20 s after each change; it resends the route packet from the fields
     * as they are when it runs.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshRoute(CAR_0142_RZC_XP1_BaoJun730.this);
        }
    };

    @Override
    public void register(IModuleCallback req, int offset, int ignored) {
        // slotValues is read only for offsets 0..99, and other offsets send nothing.
        if (offset >= 0 && offset < 100) {
            // The third argument is not read, and the value sent is DataCanbus.DATA at the same
            // offset.
            ModuleCallbackList.update(req, offset, DataCanbus.DATA[offset]);
        }
    }

    @Override
    public ModuleObject get(int key, int[] intArgs, float[] floatArgs, String[] strArgs) {
        // Every key gets null, so this module answers no queries.
        return null;
    }

    /**
     * Last GPS heading stored by directionTask, kept as a float so the half-degree bounds there
     * apply exactly.
     */
    public float carAngle = 0.0f;
    public int lastDirIndex = 255;
    /**
     * Sector from the last directionTask run; 255 until it first runs.
     */
    public int dirIndex = 255;

    @Override
    public void cmd(int moduleId, int[] intA, float[] floatA, String[] strArr) {
        // Anything but moduleId 0, or an intA that fails hasMinLength(intA, 1), is ignored.
        if (moduleId != 0 || !CanbusFactory.hasMinLength(intA, 1)) {
            return;
        }
        // A zero first value is replaced by 2 in the caller's array before sending.
        if (intA[0] == 0) {
            intA[0] = 2;
        }
        // Example: intA {0} sends 227, 131, 2, 1, 2 and leaves 2 in intA[0], while {5} sends 5.
        ToolkitDev.writeMcu(227, 131, 2, 1, intA[0]);
    }


    /**
     * Returns the value it stored, like the other static setters in this class.
     */
    public static boolean setModeActive(CAR_0142_RZC_XP1_BaoJun730 naviCanbusSync, boolean active) {
        naviCanbusSync.modeActive = active;
        return active;
    }

    /**
     * Handles two KEY_TYPE values: 10019 carries EXTRA_STATE, which sets navPhase and navActive,
     * and 10001 carries the road name, distances, direction, time and ICON. Each field is compared
     * before it is written, and any flagged change sends the route packet at once and again 20 s
     * later.
     */
    public class NaviReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            boolean changed = false;
            // The filter already limits the action; this check also drops intents that carry no
            // extras.
            if (!"AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) || bundle == null) {
                return;
            }

            // Any exception is printed and the rest of the broadcast skipped, and fields written
            // before it keep their new values.
            try {
                // Bundle.getInt returns 0 for a missing key, so a broadcast without KEY_TYPE
                // matches neither block.
                if (bundle.getInt("KEY_TYPE") == 10019) {
                    int state = bundle.getInt("EXTRA_STATE");
                    // States 8 and 10 set navPhase and navActive to 1, and 9, 11, 12, 2 and 39
                    // clear both. Any other state changes nothing and sends nothing.
                    if (state == 8 || state == 10) {
                        CAR_0142_RZC_XP1_BaoJun730.this.navPhase = 1;
                        CAR_0142_RZC_XP1_BaoJun730.this.navActive = 1;
                        changed = true;
                    } else if (state == 9 || state == 11 || state == 12 || state == 2 || state == 39) {
                        CAR_0142_RZC_XP1_BaoJun730.this.navPhase = 0;
                        CAR_0142_RZC_XP1_BaoJun730.this.navActive = 0;
                        changed = true;
                    }
                }

                // Missing keys read as 0 here too, so a 10001 broadcast without ROUTE_REMAIN_DIS
                // sets routeRemainDis to 0 and counts as a change if it was nonzero.
                if (bundle.getInt("KEY_TYPE") == 10001) {
                    // equals(null) is false, so the second test keeps a missing name from being
                    // stored. Only a new non-null name is logged and sent.
                    if (!CAR_0142_RZC_XP1_BaoJun730.this.nextRoadName.equals(bundle.getString("NEXT_ROAD_NAME")) && bundle.getString("NEXT_ROAD_NAME") != null) {
                        Log.d("LG", "NEXT_ROAD_NAME = " + CAR_0142_RZC_XP1_BaoJun730.this.nextRoadName);
                        CAR_0142_RZC_XP1_BaoJun730.this.nextRoadName = bundle.getString("NEXT_ROAD_NAME");
                        // The name goes out in its own mode 168 packet; a name change alone does
                        // not set changed, so no route packet follows.
                        sendNaviTextFor(CAR_0142_RZC_XP1_BaoJun730.this, 168, CAR_0142_RZC_XP1_BaoJun730.this.nextRoadName);
                    }
                    // A change in segment distance alone sets no flag, so it goes out only with
                    // another changed field or the delayed refresh.
                    if (CAR_0142_RZC_XP1_BaoJun730.this.segRemainDis != bundle.getInt("SEG_REMAIN_DIS")) {
                        CAR_0142_RZC_XP1_BaoJun730.this.segRemainDis = bundle.getInt("SEG_REMAIN_DIS");
                    }
                    if (CAR_0142_RZC_XP1_BaoJun730.this.routeRemainDis != bundle.getInt("ROUTE_REMAIN_DIS")) {
                        CAR_0142_RZC_XP1_BaoJun730.this.routeRemainDis = bundle.getInt("ROUTE_REMAIN_DIS");
                        // This is an integer percent of the distance covered: total 10000 with
                        // 2500 remaining gives 75. A zero ROUTE_ALL_DIS keeps the last progress.
                        if (bundle.getInt("ROUTE_ALL_DIS") != 0) {
                            CAR_0142_RZC_XP1_BaoJun730.this.routeProgress = (bundle.getInt("ROUTE_ALL_DIS") - bundle.getInt("ROUTE_REMAIN_DIS")) * 100 / bundle.getInt("ROUTE_ALL_DIS");
                        }
                        changed = true;
                    }
                    if (CAR_0142_RZC_XP1_BaoJun730.this.carDirection != bundle.getInt("CAR_DIRECTION")) {
                        // CAR_DIRECTION is stored as given, and angleToSector normalises it only
                        // when the packet is built.
                        CAR_0142_RZC_XP1_BaoJun730.this.carDirection = bundle.getInt("CAR_DIRECTION");
                        changed = true;
                    }
                    if (CAR_0142_RZC_XP1_BaoJun730.this.routeAllTime != bundle.getInt("ROUTE_ALL_TIME")) {
                        CAR_0142_RZC_XP1_BaoJun730.this.routeAllTime = bundle.getInt("ROUTE_ALL_TIME");
                        changed = true;
                    }
                    if (CAR_0142_RZC_XP1_BaoJun730.this.iconIndex != bundle.getInt("ICON") && bundle.getInt("KEY_TYPE") == 10001) {
                        CAR_0142_RZC_XP1_BaoJun730.this.iconIndex = bundle.getInt("ICON");
                        changed = true;
                    }
                }

                // changed can come from either block, so one broadcast sends at most one immediate
                // route packet.
                if (changed) {
                    CAR_0142_RZC_XP1_BaoJun730.refreshRoute(CAR_0142_RZC_XP1_BaoJun730.this);
                    // The route packet is sent at once and refreshTask is queued on the handler to
                    // send it again after 20 s.
                    HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), CAR_0142_RZC_XP1_BaoJun730.getRefreshTask(CAR_0142_RZC_XP1_BaoJun730.this));
                    // Removing first keeps at most one refresh pending, so a steady stream of
                    // changes keeps pushing it 20 s further out.
                    HandlerHelper.postDelayed(HandlerRemove.getInstance(), CAR_0142_RZC_XP1_BaoJun730.getRefreshTask(CAR_0142_RZC_XP1_BaoJun730.this), 20000L);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Shared by NaviReceiver and refreshTask, so both send the same packet from the current
     * fields.
     */
    public static void refreshRoute(CAR_0142_RZC_XP1_BaoJun730 naviCanbusSync) {
        naviCanbusSync.sendRouteInfo();
    }

    public static Runnable getRefreshTask(CAR_0142_RZC_XP1_BaoJun730 naviCanbusSync) {
        return naviCanbusSync.refreshTask;
    }

    public static float getCarAngle(CAR_0142_RZC_XP1_BaoJun730 naviCanbusSync) {
        return naviCanbusSync.carAngle;
    }

    public static float setCarAngle(CAR_0142_RZC_XP1_BaoJun730 naviCanbusSync, float angle) {
        naviCanbusSync.carAngle = angle;
        return angle;
    }

    public static int getDirIndex(CAR_0142_RZC_XP1_BaoJun730 naviCanbusSync) {
        return naviCanbusSync.dirIndex;
    }

    public static int setDirIndex(CAR_0142_RZC_XP1_BaoJun730 naviCanbusSync, int dirIndex) {
        naviCanbusSync.dirIndex = dirIndex;
        return dirIndex;
    }

    public static int getLastDirIndex(CAR_0142_RZC_XP1_BaoJun730 naviCanbusSync) {
        return naviCanbusSync.lastDirIndex;
    }

    public static int setLastDirIndex(CAR_0142_RZC_XP1_BaoJun730 naviCanbusSync, int lastDirIndex) {
        naviCanbusSync.lastDirIndex = lastDirIndex;
        return lastDirIndex;
    }

    /**
     * Returns the static array itself, so a write through the result changes what both route
     * senders look up.
     */
    public static int[] getIconTable() {
        return iconTable;
    }

    /**
     * Last mode handled by modeTask, or 0 right after the connected flag flipped.
     */
    public int lastMode = -1;
    /**
     * Connected flag from the last change that modeTask handled.
     */
    public boolean modeActive = false;
    /**
     * Last phone number handled; a null number is stored as "" so that modeTask can always call
     * equals on this field.
     */
    public String lastSource = "";

    public static int getLastMode(CAR_0142_RZC_XP1_BaoJun730 naviCanbusSync) {
        return naviCanbusSync.lastMode;
    }

    public static int setLastMode(CAR_0142_RZC_XP1_BaoJun730 naviCanbusSync, int mode) {
        naviCanbusSync.lastMode = mode;
        return mode;
    }

    public static String getLastSource(CAR_0142_RZC_XP1_BaoJun730 naviCanbusSync) {
        return naviCanbusSync.lastSource;
    }

    public static String setLastSource(CAR_0142_RZC_XP1_BaoJun730 naviCanbusSync, String source) {
        naviCanbusSync.lastSource = source;
        return source;
    }

    /**
     * These static forwarders let the inner Runnables and the receiver call the instance methods
     * through an explicit instance.
     */
    public static void sendNaviTextFor(CAR_0142_RZC_XP1_BaoJun730 naviCanbusSync, int mode, String text) {
        naviCanbusSync.sendNaviText(mode, text);
    }

    public static void sendTextPacketFor(CAR_0142_RZC_XP1_BaoJun730 naviCanbusSync, int mode, String text) {
        naviCanbusSync.sendTextPacket(mode, text);
    }

    public static boolean isModeActive(CAR_0142_RZC_XP1_BaoJun730 naviCanbusSync) {
        return naviCanbusSync.modeActive;
    }

}
