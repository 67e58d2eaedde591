/*
 * Runs one vehicle CAN profile: parseFrame dispatches each incoming frame on its second byte and
 * turns it into key events, numbered parameter updates, radar levels or a version string, while
 * the send methods build fixed-size int packets for ToolkitDev.writeMcu. onInit registers the
 * Runnable fields on main, Bluetooth and radio events, and onRelease removes the same
 * registrations, so the two must be kept in step. Between frames the class keeps pending-key
 * indices, last reported channel levels and the last phone menu state and number, so later frames
 * and refreshes are compared against earlier ones.
 */
package app.canbus;

import module.radio.EventRadio;

import module.canbus.analysis.TypeWC2_Data;

import module.bt.EventBt;

import module.bt.DataBt;

import com.valdetra.ipc.ModuleObject;

import com.valdetra.ipc.IModuleCallback;

import app.canbus2.ControlHub;

import module.canbus.HandlerCanbus;

import module.canbus.DataCanbus;

import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import java.io.UnsupportedEncodingException;

import dev.ToolkitDev;

public class CanbusControl extends BaseModule {
    /**
     * Each row maps a code read from byte 4 of a type-17 frame (column 0) to the key sent through
     * ControlHub (column 1); rows are searched in order and the first match wins.
     */
    public int[][] code_Path = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, 13}, new int[]{5, 18}, new int[]{6, 26}, new int[]{7, 12}, new int[]{8, 3}, new int[]{9, 4}, new int[]{10, 2}, new int[]{12, 25}, new int[]{23, 1}, new int[]{48, 18}};
    public int mode = 0;
    /**
     * Same layout as code_Path but for type-33 frames, matched against byte 2; code 0 has no row,
     * so a frame carrying 0 never starts a new press.
     */
    public int[][] code_Select = {new int[]{1, 0}, new int[]{2, 3}, new int[]{3, 4}, new int[]{6, 6}, new int[]{9, 12}, new int[]{23, 34}, new int[]{24, 35}, new int[]{25, 32}, new int[]{26, 33}, new int[]{32, 1}, new int[]{36, 54}, new int[]{40, 18}, new int[]{42, 29}, new int[]{43, 5}, new int[]{47, 9}, new int[]{51, 24}, new int[]{52, 18}, new int[]{53, 26}, new int[]{55, 55}, new int[]{57, 25}, new int[]{69, 7}, new int[]{70, 8}, new int[]{97, 63}};
    public int selector = 0;
    /**
     * 255 marks that no type-33 key is waiting for its action-1 event; any other value is a row of
     * code_Select.
     */
    public int selectorIndex = 255;
    /**
     * 255 marks that no type-17 key is waiting for its action-1 event; any other value is a row of
     * code_Path.
     */
    public int fIndex = 255;
    /**
     * Last level reported for channel 1 of a type-34 frame, used to work out how many steps to
     * send when the next level arrives.
     */
    public int channelOneLevel = 0;
    public int channelTwoLevel = 0;
    /**
     * Countdown shared by startTask and tickTask; it is reset to 5 both when the task is posted
     * and when it removes itself.
     */
    public int tickCount = 0;
    /**
     * Runs on ACC on: posts tickTask and rearms the countdown so the mode is resent over the next
     * runs.
     */
    public Runnable startTask = new Runnable() { // from class: app.canbus.CanbusControl.1
        @Override // java.lang.Runnable
        public void run() {
            ControlHub.CanbusKeys.postTask(tickTask);
            tickCount = 5;
        }
    };
    /**
     * Each run decrements tickCount. Runs that leave 4, 3, 2 or 1 send the current mode, but only
     * while ACC is on; the run that reaches 0 removes the task and resets the count. So at most
     * four mode packets follow each start.
     */
    public Runnable tickTask = new Runnable() { // from class: app.canbus.CanbusControl.2
        @Override // java.lang.Runnable
        public void run() {
            tickCount--;
            if (tickCount > 0) {
                if (DataMain.sAccOn == 1) {
                    sendModeOf(CanbusControl.this);
                    return;
                }
                return;
            }
            ControlHub.CanbusKeys.removeTask(tickTask);
            tickCount = 5;
        }
    };
    /**
     * Fired on ID3 title changes; pushes the title with text type -110.
     */
    public Runnable sendFirstTextTask = new Runnable() { // from class: app.canbus.CanbusControl.3
        @Override // java.lang.Runnable
        public void run() {
            sendTextOf(CanbusControl.this, (byte) -110, DataMain.sId3Title);
        }
    };
    /**
     * Registered for the ID3 artist event so that event has a listener, but sends nothing.
     */
    public Runnable noopTask = new Runnable() { // from class: app.canbus.CanbusControl.4
        @Override // java.lang.Runnable
        public void run() {
        }
    };
    /**
     * Fired on ID3 album changes; pushes the album with text type -108.
     */
    public Runnable sendSecondTextTask = new Runnable() { // from class: app.canbus.CanbusControl.5
        @Override // java.lang.Runnable
        public void run() {
            sendTextOf(CanbusControl.this, (byte) -108, DataMain.sId3Album);
        }
    };
    /**
     * Shared by the phone-number and phone-state events, so either change re-runs refreshState.
     */
    public Runnable refreshTask = new Runnable() { // from class: app.canbus.CanbusControl.6
        @Override // java.lang.Runnable
        public void run() {
            refreshOf(CanbusControl.this);
        }
    };
    /**
     * Starts at -1, which no phone state maps to, so the first refreshState always counts as a
     * change.
     */
    public int menuState = -1;
    /**
     * Whether the last refresh saw a phone state of 3, 4 or 5; a flip of this value resets
     * menuState to force a resend.
     */
    public boolean isPlayingInternal = false;
    /**
     * Last phone number seen by refreshState; kept non-null so equals can be called on it.
     */
    public String lastTitle = "";

    /**
     * Sets the module flags, picks the companion package from the high CAN id, then registers
     * every listener that onRelease later removes.
     */
    @Override // app.canbus.BaseModule
    public void onInit() {
        settings.enableFlag = 1;
        settings.featureFlag = 0;
        settings.optionFlag = 0;
        settings.appLaunchFlag = 0;
        // Ids 6 to 9 get the package with the launch flag set, id 5 gets the package without it,
        // and every other id clears the list and its count.
        switch (DataCanbus.sCanbusId_H) {
            case 6:
            case 7:
            case 8:
            case 9:
                settings.appPackages = new String[]{"com.valdetra.canbus"};
                settings.appPackageCount = 1;
                settings.appLaunchFlag = 1;
                break;
            case 5:
                settings.appPackages = new String[]{"com.valdetra.canbus"};
                settings.appPackageCount = 1;
                break;
            default:
                settings.appPackages = null;
                settings.appPackageCount = 0;
                break;
        }
        EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
        EventMain.NE_ID3_TITLE.addNotify(this.sendFirstTextTask, 1);
        EventMain.NE_ID3_ALBUM.addNotify(this.sendSecondTextTask, 1);
        EventMain.NE_ID3_ARTIST.addNotify(this.noopTask, 1);
        EventBt.NE_PHONE_NUMBER.addNotify(this.refreshTask, 1);
        EventBt.NE_PHONE_STATE.addNotify(this.refreshTask, 1);
        // The normal car display item is queued once now and re-queued through its radio frequency
        // and band notifications.
        CanbusUtil.addToQueue(TypeWC2_Data.mCarDisNormal);
        EventRadio.NE_RADIO_FREQ.addNotify(TypeWC2_Data.mCarDisNormal, 1);
        EventRadio.NE_RADIO_BAND.addNotify(TypeWC2_Data.mCarDisNormal, 1);
    }

    @Override // app.canbus.BaseModule
    public void cmd(int id, int[] values, float[] valuesf, String[] valuesStr) {
        // Each command first checks that values holds enough entries and returns silently
        // otherwise. In every call the second argument to writeMcu equals the number of bytes that
        // follow the command byte: id 0 writes 140 with 1 and values[0], id 1 writes 61 with two
        // values, and id 2 writes 111 with four.
        switch (id) {
            case 0:
                if (!CanbusUtil.checkLength(values, 1)) {
                    return;
                }
                ToolkitDev.writeMcu(227, 2, 140, 1, values[0]);
                return;
            case 1:
                if (!CanbusUtil.checkLength(values, 2)) {
                    return;
                }
                ToolkitDev.writeMcu(227, 2, 61, values[0], values[1]);
                return;
            case 2:
                if (!CanbusUtil.checkLength(values, 4)) {
                    return;
                }
                ToolkitDev.writeMcu(227, 4, 111, values[0], values[1], values[2], values[3]);
                return;
            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int offset, int length) {
        // The frame type is read as a signed byte, so the negative cases below match type bytes
        // whose high bit is set.
        switch (data[offset + 1]) {
            case 17:
                // Button and steering data in this frame are only used when analysis is done by
                // the server.
                if (!DataCanbus.isAnalysisByServer()) {
                    return;
                }
                byte pathCode = data[offset + 4];
                byte pathState = data[offset + 5];
                this.mode = pathCode & 255;
                int pathIndex = 0;
                // The loop leaves pathIndex equal to code_Path.length when no row matches. A match
                // also records the row in fIndex so a later zero-state frame can finish that key,
                // even if it carries a different code.
                while (pathIndex < this.code_Path.length) {
                    if (this.mode == this.code_Path[pathIndex][0]) {
                        if (this.mode != 0) {
                            this.fIndex = pathIndex;
                        }
                        break;
                    }
                    pathIndex++;
                }
                // Example: code 2 with state 1 finds row 1 and sends key 8 with action 0. A
                // following frame with code 0 and state 0 matches nothing, but fIndex is still 1,
                // so key 8 gets action 1 and fIndex returns to 255.
                if (this.mode != 6) {
                    if ((pathState & 255) != 0) {
                        if (pathIndex < this.code_Path.length) {
                            ControlHub.CanbusKeys.sendKey(this.code_Path[pathIndex][1], 0);
                        }
                    } else {
                        if (this.fIndex < this.code_Path.length && this.fIndex != 255) {
                            ControlHub.CanbusKeys.sendKey(this.code_Path[this.fIndex][1], 1);
                        }
                        this.fIndex = 255;
                    }
                } else if ((pathState & 255) == 1) {
                    if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5) {
                        ControlHub.CanbusKeys.sendKey(26, 0);
                        ControlHub.CanbusKeys.sendKey(26, 1);
                    } else {
                        ControlHub.CanbusKeys.sendKey(12, 0);
                        ControlHub.CanbusKeys.sendKey(12, 1);
                    }
                }
                // Bytes 9 and 8 are passed in that order, with true and 540, whatever the button
                // state was.
                int steerByte = data[offset + 8] & 255;
                CanbusUtil.sendSteerAngleSigned16(data[offset + 9] & 255, steerByte, true, 540);
                return;
            case 18:
                byte flags = data[offset + 4];
                // The two top bits of byte 4 go to parameters 1 and 2, swapped when the driver is
                // on the right; bits 5 to 3 go to 3, 4 and 5 unchanged.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.sendParam(1, (flags >> 7) & 1);
                    CanbusUtil.sendParam(2, (flags >> 6) & 1);
                } else {
                    CanbusUtil.sendParam(1, (flags >> 6) & 1);
                    CanbusUtil.sendParam(2, (flags >> 7) & 1);
                }
                CanbusUtil.sendParam(3, (flags >> 5) & 1);
                CanbusUtil.sendParam(4, (flags >> 4) & 1);
                CanbusUtil.sendParam(5, (flags >> 3) & 1);
                return;
            case 33:
                byte selectCode = data[offset + 2];
                byte selectState = data[offset + 3];
                this.selector = selectCode & 255;
                int selectIndex = 0;
                // Same search as in the type-17 case, using bytes 2 and 3 and the code_Select
                // table.
                while (selectIndex < this.code_Select.length) {
                    if (this.selector == this.code_Select[selectIndex][0]) {
                        if (this.selector != 0) {
                            this.selectorIndex = selectIndex;
                        }
                        break;
                    }
                    selectIndex++;
                }
                // State 0 finishes the remembered key, state 1 starts the key just matched, and
                // any other state is ignored.
                switch (selectState & 255) {
                    case 0:
                        if (this.selectorIndex < this.code_Select.length && this.selectorIndex != 255) {
                            ControlHub.CanbusKeys.sendKey(this.code_Select[this.selectorIndex][1], 1);
                        }
                        this.selectorIndex = 255;
                        return;
                    case 1:
                        if (selectIndex < this.code_Select.length) {
                            ControlHub.CanbusKeys.sendKey(this.code_Select[selectIndex][1], 0);
                            return;
                        }
                        return;
                }
                return;
            case 34:
                // Channel and level stay signed bytes, so reported levels from 128 to 255 compare
                // as negative values.
                byte channel = data[offset + 2];
                byte level = data[offset + 3];
                // Channel 0 clears both stored levels, so the next report on either channel is
                // stepped from zero.
                if (channel != 0) {
                    // Step the key until the stored level matches the reported one
                    switch (channel) {
                        case 1:
                            if (level == this.channelOneLevel) {
                                return;
                            }
                            if (level > this.channelOneLevel) {
                                // Example: stored 3, reported 5 sends key 7 with action 0 twice,
                                // then one key 7 with action 1, and stores 5. A drop uses key 8 in
                                // the same way.
                                for (int step = 0; step < level - this.channelOneLevel; step++) {
                                    ControlHub.CanbusKeys.sendKey(7, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(7, 1);
                            } else if (level < this.channelOneLevel) {
                                for (int step = 0; step < this.channelOneLevel - level; step++) {
                                    ControlHub.CanbusKeys.sendKey(8, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(8, 1);
                            }
                            this.channelOneLevel = level;
                            return;
                        case 2:
                            if (level == this.channelTwoLevel) {
                                return;
                            }
                            if (level > this.channelTwoLevel) {
                                // Channel 2 follows the same pattern, with key 31 for rises and
                                // key 30 for drops.
                                for (int step = 0; step < level - this.channelTwoLevel; step++) {
                                    ControlHub.CanbusKeys.sendKey(31, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(31, 1);
                            } else if (level < this.channelTwoLevel) {
                                for (int step = 0; step < this.channelTwoLevel - level; step++) {
                                    ControlHub.CanbusKeys.sendKey(30, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(30, 1);
                            }
                            this.channelTwoLevel = level;
                            return;
                        default:
                            return;
                    }
                } else {
                    this.channelOneLevel = 0;
                    this.channelTwoLevel = 0;
                    return;
                }
            case 49:
                int info2 = data[offset + 2] & 255;
                int info3 = data[offset + 3] & 255;
                int info4 = data[offset + 4] & 255;
                int info6 = data[offset + 6] & 255;
                int info7 = data[offset + 7] & 255;
                int info8 = data[offset + 8] & 255;
                int info10 = data[offset + 10] & 255;
                CanbusUtil.sendParam(10, (info2 >> 6) & 1);
                CanbusUtil.sendParam(11, (info2 >> 0) & 3);
                CanbusUtil.sendParam(12, (info3 >> 4) & 1);
                CanbusUtil.sendParam(13, (info3 >> 3) & 1);
                CanbusUtil.sendParam(16, (info4 >> 5) & 1);
                CanbusUtil.sendParam(65, (info4 >> 4) & 1);
                int param18 = 0;
                int param19 = 0;
                int param20 = 0;
                // Byte 6 is spread over three flags: 1 sets 19, 2 sets 19 and 20, 3 sets 20, 4
                // sets 18 and 20. Any other value leaves all three at 0, and all three are always
                // sent.
                switch (info6) {
                    case 1:
                        param19 = 1;
                        break;
                    case 2:
                        param19 = 1;
                        param20 = 1;
                        break;
                    case 3:
                        param20 = 1;
                        break;
                    case 4:
                        param18 = 1;
                        param20 = 1;
                        break;
                }
                CanbusUtil.sendParam(18, param18);
                CanbusUtil.sendParam(19, param19);
                CanbusUtil.sendParam(20, param20);
                CanbusUtil.sendParam(21, info7);
                // Byte 8 is sent as is, except that 254 and 255 become -2 and -3.
                switch (info8) {
                    case 254:
                        CanbusUtil.sendParam(27, -2);
                        break;
                    case 255:
                        CanbusUtil.sendParam(27, -3);
                        break;
                    default:
                        CanbusUtil.sendParam(27, info8);
                        break;
                }
                // The low four bits of byte 10, from bit 3 down to bit 0, go to parameters 100 to
                // 103.
                CanbusUtil.sendParam(100, (info10 >> 3) & 1);
                CanbusUtil.sendParam(101, (info10 >> 2) & 1);
                CanbusUtil.sendParam(102, (info10 >> 1) & 1);
                CanbusUtil.sendParam(103, (info10 >> 0) & 1);
                return;
            case 65:
                // Radar bytes are only used when analysis is done by the server. Bytes 2 and 5
                // feed the rear corners through code_FrontPanel, bytes 3 and 4 the rear middles
                // through code_RearPanel, byte 6 both front-left sensors and byte 9 both
                // front-right sensors.
                if (DataCanbus.isAnalysisByServer()) {
                    int level2 = data[offset + 2] & 255;
                    int level3 = data[offset + 3] & 255;
                    int level4 = data[offset + 4] & 255;
                    int level5 = data[offset + 5] & 255;
                    int level6 = data[offset + 6] & 255;
                    int level9 = data[offset + 9] & 255;
                    HandlerMain.radarRl(code_FrontPanel(level2));
                    HandlerMain.radarRml(code_RearPanel(level3));
                    HandlerMain.radarRmr(code_RearPanel(level4));
                    HandlerMain.radarRr(code_FrontPanel(level5));
                    HandlerMain.radarFl(code_FrontPanel(level6));
                    HandlerMain.radarFml(code_FrontPanel(level6));
                    HandlerMain.radarFmr(code_FrontPanel(level9));
                    HandlerMain.radarFr(code_FrontPanel(level9));
                    return;
                }
                return;
            case 97:
                // Packed settings bytes are unpacked bit field by bit field. Some values go
                // through the int[] form of sendParam and others through the int form, and the
                // parameter numbers do not follow bit order; for example bit 1 of byte 4 goes to
                // 126 and bit 2 of byte 6 to 125.
                int setting2 = data[offset + 2] & 255;
                int setting3 = data[offset + 3] & 255;
                int setting4 = data[offset + 4] & 255;
                int setting5 = data[offset + 5] & 255;
                int setting6 = data[offset + 6] & 255;
                int setting7 = data[offset + 7] & 255;
                CanbusUtil.sendParam(104, new int[]{(setting2 >> 6) & 3});
                CanbusUtil.sendParam(105, (setting2 >> 4) & 3);
                CanbusUtil.sendParam(106, (setting2 >> 3) & 1);
                CanbusUtil.sendParam(107, (setting2 >> 2) & 1);
                CanbusUtil.sendParam(108, (setting2 >> 1) & 1);
                CanbusUtil.sendParam(109, (setting2 >> 0) & 1);
                CanbusUtil.sendParam(110, new int[]{(setting3 >> 1) & 1});
                CanbusUtil.sendParam(111, (setting3 >> 0) & 1);
                CanbusUtil.sendParam(112, (setting3 >> 6) & 3);
                CanbusUtil.sendParam(113, (setting3 >> 5) & 1);
                CanbusUtil.sendParam(114, (setting3 >> 4) & 1);
                CanbusUtil.sendParam(115, (setting3 >> 2) & 3);
                CanbusUtil.sendParam(116, new int[]{(setting4 >> 4) & 15});
                CanbusUtil.sendParam(117, (setting4 >> 2) & 3);
                CanbusUtil.sendParam(126, (setting4 >> 1) & 1);
                CanbusUtil.sendParam(118, new int[]{(setting5 >> 7) & 1});
                CanbusUtil.sendParam(119, (setting5 >> 2) & 31);
                CanbusUtil.sendParam(120, new int[]{(setting6 >> 6) & 3});
                CanbusUtil.sendParam(121, (setting6 >> 4) & 3);
                CanbusUtil.sendParam(122, (setting6 >> 3) & 1);
                CanbusUtil.sendParam(125, (setting6 >> 2) & 1);
                CanbusUtil.sendParam(123, new int[]{(setting7 >> 7) & 1});
                CanbusUtil.sendParam(124, (setting7 >> 0) & 127);
                return;
            case -121:
                byte status2 = data[offset + 2];
                byte status4 = data[offset + 4];
                // Only bit 7 of bytes 2 and 4 is used, for parameters 98 and 99.
                CanbusUtil.sendParam(98, (status2 >> 7) & 1);
                CanbusUtil.sendParam(99, (status4 >> 7) & 1);
                return;
            case -16:
                // The rest of the frame after the two header bytes becomes the version string,
                // decoded with the platform's default charset.
                HandlerCanbus.canbusVer(new String(data, offset + 2, length - 2));
                return;
        }
    }

    /**
     * Undoes every onInit registration. It also removes tickTask, which may still be posted if ACC
     * turned on less than five ticks earlier.
     */
    @Override // app.canbus.BaseModule
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(this.startTask);
        ControlHub.CanbusKeys.removeTask(this.tickTask);
        EventMain.NE_ID3_TITLE.removeNotify(this.sendFirstTextTask);
        EventMain.NE_ID3_ALBUM.removeNotify(this.sendSecondTextTask);
        EventMain.NE_ID3_ARTIST.removeNotify(this.noopTask);
        EventBt.NE_PHONE_NUMBER.removeNotify(this.refreshTask);
        EventBt.NE_PHONE_STATE.removeNotify(this.refreshTask);
        CanbusUtil.removeFromQueue(TypeWC2_Data.mCarDisNormal);
        EventRadio.NE_RADIO_FREQ.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(TypeWC2_Data.mCarDisNormal);
    }

    /**
     * Builds a 35-int packet: 227, 32, the text type, then up to 15 UTF-8 bytes from index 3, with
     * the rest left 0. A null text becomes empty, so a blank packet is still written.
     */
    public final void sendText(byte textType, String text) {
        if (text == null) {
            text = "";
        }
        int[] packet = new int[35];
        packet[0] = 227;
        packet[1] = 32;
        packet[2] = textType;
        // The limit comes from the character count, not the byte count. A 20-character ASCII title
        // copies 15 bytes, but 4 characters that each take 3 UTF-8 bytes copy only the first 4 of
        // 12 bytes.
        int maxChars = text.length() > 15 ? 15 : text.length();
        try {
            byte[] bytes = text.getBytes("utf-8");
            int count = bytes.length > maxChars ? maxChars : bytes.length;
            for (int i = 0; i < count; i++) {
                // Bytes above 127 are stored as negative ints, since the byte is widened with
                // sign.
                packet[3 + i] = bytes[i];
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ToolkitDev.writeMcu(packet);
    }

    /**
     * Static entry used by the Runnable fields to reach the instance method.
     */
    public static void sendTextOf(CanbusControl control, byte textType, String text) {
        control.sendText(textType, text);
    }

    /**
     * Sends the mode code, the high CAN id plus 1 for ids 0 to 9 and 0 for any other id, as
     * command 36 followed by a 0 byte.
     */
    public final void sendCurrentMode() {
        int modeCode = 0;
        switch (DataCanbus.sCanbusId_H) {
            case 0:
                modeCode = 1;
                break;
            case 1:
                modeCode = 2;
                break;
            case 2:
                modeCode = 3;
                break;
            case 3:
                modeCode = 4;
                break;
            case 4:
                modeCode = 5;
                break;
            case 5:
                modeCode = 6;
                break;
            case 6:
                modeCode = 7;
                break;
            case 7:
                modeCode = 8;
                break;
            case 8:
                modeCode = 9;
                break;
            case 9:
                modeCode = 10;
                break;
        }
        ToolkitDev.writeMcu(227, 2, 36, modeCode, 0);
    }

    /**
     * Static entry used by tickTask.
     */
    public static void sendModeOf(CanbusControl control) {
        control.sendCurrentMode();
    }

    /**
     * Maps the phone state to a menu code (in-call states 3, 4 and 5 give 2, 1 and 4) and checks
     * it, and the phone number, against the stored values. It sends only when something changed.
     */
    public final void refreshState() {
        boolean inCall = false;
        int menuCode = 0;
        boolean changed = false;
        switch (DataBt.sPhoneState) {
            case 0:
                menuCode = 6;
                break;
            case 1:
                menuCode = 7;
                break;
            case 2:
                menuCode = 7;
                break;
            case 3:
                menuCode = 2;
                inCall = true;
                break;
            case 4:
                menuCode = 1;
                inCall = true;
                break;
            case 5:
                menuCode = 4;
                inCall = true;
                break;
            case 6:
                menuCode = 7;
                break;
        }
        if (this.menuState != menuCode) {
            this.menuState = menuCode;
            changed = true;
        }
        if (this.menuState != menuCode) {
            this.menuState = menuCode;
            changed = true;
        }
        String title = DataBt.sPhoneNumber;
        // String.equals(null) is false, so a null number always takes this branch. It is stored as
        // an empty string and does not mark a change by itself.
        if (!this.lastTitle.equals(title)) {
            this.lastTitle = title;
            if (title == null) {
                this.lastTitle = "";
            } else {
                changed = true;
            }
        }
        if (changed) {
            // Menu code 0, from a phone state outside 0 to 6, never sends.
            if (this.menuState != 0) {
                sendSourceText(this.menuState, this.lastTitle);
            }
            // Example: phone state 4 on the first refresh changes menuState from -1 to 1 and
            // sends. inCall then flips isPlayingInternal to true and sets menuState to 0, so the
            // next refresh in state 4 sees 0 against 1 and sends once more, after which only a new
            // number triggers a send.
            if (this.isPlayingInternal != inCall) {
                this.isPlayingInternal = inCall;
                this.menuState = 0;
            }
        }
    }

    /**
     * Static entry used by refreshTask.
     */
    public static void refreshOf(CanbusControl control) {
        control.refreshState();
    }

    /**
     * Writes a 30-int packet with the state at index 3. Text bytes start at index 6 and are added
     * only for states 1, 2 and 4. For those states a null text sends nothing, while other states
     * always send a packet without text.
     */
    public final void sendSourceText(int state, String text) {
        int[] packet = new int[30];
        packet[0] = -29;
        packet[1] = 27;
        packet[2] = 205;
        packet[3] = state;
        if (state == 1 || state == 2 || state == 4) {
            if (text == null) {
                return;
            }
            try {
                // At most 24 bytes are copied, counted from the character count. UTF-8 never gives
                // fewer bytes than the string has chars, so bytes[i] stays in range.
                int maxChars = text.length() > 24 ? 24 : text.length();
                byte[] bytes = text.getBytes("utf-8");
                for (int i = 0; i < maxChars; i++) {
                    packet[6 + i] = bytes[i];
                }
            } catch (Exception e) {
            }
        }
        ToolkitDev.writeMcu(packet);
    }

    /**
     * Ids from 0 to 126 are answered with the current DataCanbus value, which bounds the index
     * into DATA. Other ids are ignored.
     */
    @Override // app.canbus.BaseModule
    public void register(IModuleCallback request, int id, int flags) {
        if (id >= 0 && id < 127) {
            ModuleCallbackList.update(request, id, DataCanbus.DATA[id]);
        }
    }

    /**
     * Turns a raw sensor level into a display level: 1 gives 3, 2 gives 8, and anything else, 0
     * included, gives 15.
     */
    public static int code_FrontPanel(int value) {
        switch (value) {
            case 1:
                return 3;
            case 2:
                return 8;
            default:
                return 15;
        }
    }

    /**
     * Finer scale for the rear middle sensors: 1 to 4 give 2, 4, 6 and 8, and any other value
     * gives 15.
     */
    public static int code_RearPanel(int value) {
        switch (value) {
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 6;
            case 4:
                return 8;
            default:
                return 15;
        }
    }

    /**
     * No query types are served here; every call returns null.
     */
    @Override // app.canbus.BaseModule
    public ModuleObject get(int type, int[] intsData, float[] floatData, String[] stringsData) {
        return null;
    }
}
