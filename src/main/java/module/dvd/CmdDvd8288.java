/*
 * DVD controller for a player addressed through ToolkitDev.write8288 frames; most keys go out as
 * (0, 13, code) through sendCommand. cmdIn forces the DVD enable, hooks an app-change check,
 * DvdStatusPoller and an MCU power report onto main notifiers, and adds an idle counter through
 * HandlerDvd.add1STick. cmdOut removes them. cmdFromMcu translates keys forwarded by the MCU, and
 * digit keys build a track number through pendingKeys. A 184-byte block moves between
 * DataDvd.sMemData, the preferences store and the player. upgradeCmd announces an upgrade file's
 * length and keeps its bytes in DataDvd.sUpgradeBuffer.
 */
package module.dvd;

import app.bluetooth.BtState;
import module.bt.DataBt;
import chip.HandlerChip;
import chip.DataChip;
import ui.DebugView;
import module.main.EventMain;
import module.main.DataMain;
import module.sound.DataSound;
import util.JumpPage;
import util.ToolkitMisc;
import util.ToolkitPlatform;
import util.HandlerNotRemove;
import util.SharedPreferencesUtils;
import base.BaseModule;
import dev.ToolkitDev;

import util.log.LogType;

public class CmdDvd8288
        extends ICmdDvd.BaseDvd {
    /**
     * The single poller instance carries its pending flag from one app change to the next.
     */
    public Runnable dvdTask = new DvdStatusPoller(this);
    /**
     * Reports DataMain.sMcuOn to the player as frame (0, 193, flag) each time NE_MCU_ON notifies.
     */
    public final Runnable powerStatusTask = new Runnable() {
        @Override
        public void run() {
            // Sends 1 only when sMcuOn is exactly 1; any other value sends 0.
            ToolkitDev.write8288(0, 193, DataMain.sMcuOn == 1 ? 1 : 0);
        }
    };
    /**
     * Runs on NE_APP_ID. It acts only while DataMain.signalState is 0; with any other value
     * nothing is reported or sent.
     */
    public Runnable volumeCheckTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.signalState == 0) {
                HandlerDvd.update(20, 1);
                // Model type 6 waits 1 s and checks signalState again before sending command 40.
                // Other models send it at once.
                if (DataChip.getPlatformId() != 6) {
                    sendCommand(40);
                } else {
                    // The delayed check reads signalState when it fires, so a signal that arrives
                    // within the second means command 40 is not sent.
                    HandlerNotRemove.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (DataMain.signalState == 0) {
                                sendCommand(40);
                            }
                        }
                    }, 1000L);
                }
            }
        }
    };
    /**
     * Example: with sUpgradeStep 0 and the counter at 179, this run raises it to 180, resets the
     * chip and stores 0. The next run counts 1.
     */
    public Runnable resumeTask = new Runnable() {
        @Override
        public void run() {
            // This is an idle counter, held at 0 while DataDvd.sUpgradeStep is non-zero. Otherwise
            // ToolkitPlatform.resetChip runs on the 180th consecutive run and counting restarts from 0.
            if (DataDvd.sUpgradeStep != 0) {
                DataDvd.sSphe8288NoDataTick = 0;
            } else {
                int ticks = DataDvd.sSphe8288NoDataTick;
                if (ticks < 180) {
                    ticks++;
                    DataDvd.sSphe8288NoDataTick = ticks;
                    if (ticks == 180) {
                        ToolkitPlatform.resetChip();
                        DataDvd.sSphe8288NoDataTick = 0;
                    }
                }
            }
        }
    };
    /**
     * Tens entered with key 10 and not yet used. cmdFromMcu clears it when a digit or 0 completes
     * the number.
     */
    public int pendingKeys = 0;

    /**
     * Sends 16, the same code that key 45 maps to in cmdFromMcu.
     */
    public void pressBack() {
        this.sendCommand(16);
    }

    @Override
    public void touch(int x, int y) {
        // Example: x = 345, y = 120 goes out as 3, 45, 1, 20.
        ToolkitDev.write8288(0, 4, 1, 4, x / 100, x % 100, y / 100, y % 100);
    }

    @Override
    public void track(int index) {
        // The index is 0-based and the wire number 1-based, so index 0 goes out as 1.
        int number = index + 1;
        // deviceKind 1 and 3 to 6 send the 1-based number as one 16-bit value with type 1 or 2.
        // Other kinds split it into group and track.
        switch (DataDvd.sDiscTypeProtocol) {
            // The fixed bytes 0, 1 sit where the group number goes in the folder form below. These
            // kinds therefore always name group 1 and carry the 16-bit number as the track.
            case 1: {
                ToolkitDev.write8288(0, 210, 1, 0, 1, number >> 8 & 255, number & 255);
                return;
            }
            case 3:
            case 4:
            case 5:
            case 6: {
                ToolkitDev.write8288(0, 210, 2, 0, 1, number >> 8 & 255, number & 255);
                return;
            }
            default: {
                // Only list types 1, 2 and 3 are looked up; any other type sends nothing.
                switch (DataDvd.sListMediaType) {
                    default: {
                        return;
                    }
                    case 3: {
                        // The bounds arrays hold each group's last number, ascending. The first
                        // group whose bound is at least the number wins, and the track counts from
                        // the previous bound. Numbers outside 1..len, or past every bound within
                        // count, send nothing. Group C goes out with type byte 4.
                        if (number <= 0 || number > DataDvd.sVideoFileCnt) return;
                        int group = 0;
                        // Example: VIDEO_FILE_ENDS {4, 9}, two folders and number 6. Group 0 fails
                        // because 6 > 4, and group 1 holds. The track is 6 - 4 = 2, sent as group
                        // 2, track 2.
                        while (group < DataDvd.sVideoFolderCnt) {
                            if (number <= DataDvd.VIDEO_FILE_ENDS[group]) {
                                int track = number;
                                if (group > 0) {
                                    track = number - DataDvd.VIDEO_FILE_ENDS[group - 1];
                                }
                                // Group and track each go out as a big-endian 16-bit pair. The +
                                // binds before >>, so it is the 1-based group that is shifted.
                                ToolkitDev.write8288(0, 210, 4, group + 1 >> 8 & 255, group + 1 & 255, track >> 8 & 255, track & 255);
                                break;
                            }
                            ++group;
                        }
                        return;
                    }
                    case 2: {
                        if (number <= 0 || number > DataDvd.sPhotoFileCnt) return;
                        int group = 0;
                        // Example: PHOTO_FILE_ENDS {5, 12}, two folders and sPhotoFileCnt 13.
                        // Number 13 passes the count check but exceeds both bounds, so the loop
                        // ends without sending.
                        while (group < DataDvd.sPhotoFolderCnt) {
                            if (number <= DataDvd.PHOTO_FILE_ENDS[group]) {
                                int track = number;
                                if (group > 0) {
                                    track = number - DataDvd.PHOTO_FILE_ENDS[group - 1];
                                }
                                // Photo entries use type byte 2, the same as disc kinds 3 to 6
                                // above.
                                ToolkitDev.write8288(0, 210, 2, group + 1 >> 8 & 255, group + 1 & 255, track >> 8 & 255, track & 255);
                                break;
                            }
                            ++group;
                        }
                        return;
                    }
                    case 1: {
                        // Example: boundsA {10, 25} and number 17 give group 2 and track 7 on the
                        // wire, both 1-based.
                        if (number <= 0 || number > DataDvd.sAudioFileCnt) return;
                        int group = 0;
                        while (group < DataDvd.sAudioFolderCnt) {
                            if (number <= DataDvd.AUDIO_FILE_ENDS[group]) {
                                int track = number;
                                if (group > 0) {
                                    track = number - DataDvd.AUDIO_FILE_ENDS[group - 1];
                                }
                                // Audio entries use type byte 1, the same as disc kind 1.
                                ToolkitDev.write8288(0, 210, 1, group + 1 >> 8 & 255, group + 1 & 255, track >> 8 & 255, track & 255);
                                break;
                            }
                            ++group;
                        }
                        return;
                    }
                }
            }
        }
    }

    public void pressOk() {
        this.sendCommand(20);
    }

    /**
     * Single-code frame used by cmdFromMcu's key table and by all the public key methods.
     */
    public final void sendCommand(int command) {
        ToolkitDev.write8288(0, 13, command);
    }

    // rebuilds the 184-byte block from the 46 little-endian ints kept in the settings store
    public final byte[] loadCachedData() {
        // With no DVD module instance the method returns null as well.
        BaseModule service = ModuleDvd.getInstance();
        byte[] data = null;
        if (service != null) {
            SharedPreferencesUtils store = service.getShareUtils();
            // A non-null string at key 46 is the marker saveSettings writes after the 46 ints.
            // Without it null is returned, never a partial block.
            if (store.getString(46, null) != null) {
                data = new byte[184];
                // Int i is read from key i, the same key numbering saveSettings writes.
                for (int i = 0; i < 46; i++) {
                    int value = store.getInt(i, 0);
                    int offset = i * 4;
                    // Example: a stored int 0x01020304 becomes bytes 04, 03, 02, 01 at its offset.
                    data[offset] = (byte) (value & 255);
                    data[offset + 1] = (byte) (value >> 8 & 255);
                    data[offset + 2] = (byte) (value >> 16 & 255);
                    data[offset + 3] = (byte) (value >> 24 & 255);
                }
            }
        }
        return data;
    }

    @Override
    public void cmdIn() {
        // The forced enable is set before any task is registered, and cmdOut does not undo it.
        HandlerDvd.dvdEnableForce(1);
        // onStop removes by instance, so these fields must hold the same objects until it runs.
        EventMain.NE_APP_ID.addNotify(this.volumeCheckTask, 1);
        EventMain.NE_APP_ID.addNotify(this.dvdTask, 1);
        EventMain.NE_MCU_ON.addNotify(this.powerStatusTask, 1);
        HandlerDvd.add1STick(this.resumeTask);
    }

    /**
     * Removes exactly the four registrations made in cmdIn, using the same instances.
     */
    @Override
    public void cmdOut() {
        EventMain.NE_APP_ID.removeNotify(this.volumeCheckTask);
        EventMain.NE_APP_ID.removeNotify(this.dvdTask);
        EventMain.NE_MCU_ON.removeNotify(this.powerStatusTask);
        HandlerDvd.remove1STick(this.resumeTask);
    }

    @Override
    public void eject() {
        ToolkitDev.writeMcu(1, 1, 32);
    }

    /**
     * enterDvd and exitDvd both start with the frame (16, 27, 9, 0) and differ only in the second
     * frame.
     */
    public void enterDvd() {
        // Only enterDvd writes to the debug view.
        DebugView.getInstance().log(LogType.DVD, "============>>>  enterDvd");
        ToolkitDev.write8288(0, 16, 27, 9, 0);
        ToolkitDev.write8288(0, 16, 0, 5, 0);
    }

    public void exitDvd() {
        ToolkitDev.write8288(0, 16, 27, 9, 0);
        ToolkitDev.write8288(0, 16, 14, 9, 0);
    }

    @Override
    public void cmdFromMcu(byte[] data, int offset, int length) {
        // Only first bytes 80 (source) and 2 (key) are handled. Case 2 falls through to the key
        // table below.
        switch (data[offset]) {
            default: {
                return;
            }
            case 80: {
                // Source 5 is acted on only while app 4 is current and in front. Camera mode 7 or
                // higher enters DVD directly; lower modes go through the default setup handler.
                if (data[offset + 1] != 5) return;
                // Example: (80, 5) while app 4 is current but the DVD page is not on top does
                // nothing.
                if (DataMain.sAppId != 4) return;
                if (!JumpPage.isDvdTop()) return;
                if (HandlerChip.fromChip(7)) {
                    enterDvd();
                    return;
                }
                // Below mode 7 the request goes to DataSound.sCmd.appId(4) instead of being sent
                // to the player.
                DataSound.sCmd.appId(4);
                return;
            }
            case 2: 
        }
        // Converts MCU key codes to this player's command codes and drops unlisted codes. Several
        // match the public methods: 96 sends 6 like play(), 97 sends 20 like pressOk(), and 92 and
        // 93 send 1 and 2 like prev() and next().
        switch (data[offset + 1]) {
            default: {
                return;
            }
            case 0: {
                // Key 0 completes a pending tens count: keys 10, 10, 0 select channel number 20.
                // With nothing pending it does nothing.
                int pending = this.pendingKeys;
                if (pending != 0) {
                    this.track(pending - 1);
                    this.pendingKeys = 0;
                }
                return;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                // Keys 1 to 9 add to the pending tens. Example: keys 10, 10, 3 call
                // track(22), i.e. channel number 23. Pending is cleared either way.
                int digit = (data[offset + 1] & 255) - 1;
                int pending = this.pendingKeys;
                // Example: key 1 with nothing pending gives digit 0, so track(0) selects number 1.
                this.track(pending != 0 ? digit + pending : digit);
                this.pendingKeys = 0;
                return;
            }
            case 10: {
                // Each key 10 adds ten. Nothing is sent until a digit or 0 follows.
                this.pendingKeys += 10;
                return;
            }
            case 12: {
                // Key 12 sends 42, the same code as pressSetup().
                this.sendCommand(42);
                return;
            }
            case 29: {
                this.sendCommand(11);
                return;
            }
            case 32: {
                this.sendCommand(8);
                return;
            }
            case 40: {
                this.sendCommand(5);
                return;
            }
            case 18: {
                this.sendCommand(10);
                return;
            }
            case 19: {
                this.sendCommand(14);
                return;
            }
            case 44: {
                this.sendCommand(12);
                return;
            }
            case 45: {
                this.sendCommand(16);
                return;
            }
            case 96: {
                this.sendCommand(6);
                return;
            }
            case 97: {
                this.sendCommand(20);
                return;
            }
            case 34: {
                this.sendCommand(3);
                return;
            }
            case 35: {
                this.sendCommand(4);
                return;
            }
            case 36: {
                this.sendCommand(5);
                return;
            }
            case 47: {
                this.sendCommand(19);
                return;
            }
            case 48: {
                this.sendCommand(15);
                return;
            }
            case 49: {
                this.sendCommand(13);
                return;
            }
            case 50: {
                this.sendCommand(27);
                return;
            }
            case 91: {
                // Key 91 sends 0, then clears the stored disc info.
                this.sendCommand(0);
                HandlerDvd.emptyDvdInfo();
                return;
            }
            case 92: {
                this.sendCommand(1);
                return;
            }
            case 93: {
                this.sendCommand(2);
                return;
            }
            case 99: {
                this.sendCommand(23);
                return;
            }
            case 100: {
                this.sendCommand(25);
                return;
            }
            case 101: {
                this.sendCommand(26);
                return;
            }
            case 102: {
                this.sendCommand(24);
                return;
            }
        }
    }

    /**
     * Source requests are ignored, and no switch command is sent to this player.
     */
    @Override
    public void switch2Device(int source) {
    }

    @Override
    public void fb() {
        this.sendCommand(3);
    }

    @Override
    public void ff() {
        this.sendCommand(4);
    }

    public void pressLeft() {
        this.sendCommand(17);
    }

    @Override
    public void next() {
        this.sendCommand(2);
    }

    /**
     * Sends the block that saveSettings stores whenever DataDvd.sMemData is null, so a block saved
     * earlier can still reach the player.
     */
    public void sendCachedData() {
        // The in-memory block is preferred, and the stored copy is used only when none is held.
        // Blocks shorter than 184 bytes are not sent; bytes past 184 are ignored.
        byte[] cached = DataDvd.sMemData;
        if (cached == null) {
            cached = this.loadCachedData();
        }
        if (cached == null) return;
        if (cached.length < 184) return;
        // The frame is 0, 241 and then the 184 bytes widened to 0..255.
        int[] frame = new int[186];
        frame[0] = 0;
        frame[1] = 241;
        for (int i = 0; i < 184; i++) {
            frame[i + 2] = cached[i] & 255;
        }
        ToolkitDev.write8288(frame);
    }

    @Override
    public void pause() {
        this.sendCommand(7);
    }

    @Override
    public void play() {
        this.sendCommand(6);
    }

    @Override
    public void playPause() {
        this.sendCommand(5);
    }

    @Override
    public void playTime(int level) {
        // Level goes out as a 16-bit big-endian pair. Example: 300 gives 1, 44.
        ToolkitDev.write8288(0, 211, level >> 8 & 255, level & 255);
    }

    @Override
    public void prev() {
        this.sendCommand(1);
    }

    @Override
    public void random(int state) {
        // Command 11 toggles power. State 1 sends it only while powerFlag is 0, and state 0 only
        // while powerFlag is set. Other states are ignored.
        switch (state) {
            default: {
                break;
            }
            case 2: {
                this.sendCommand(11);
                break;
            }
            case 1: {
                // Example: state 1 with DataDvd.sRandom 0 calls random(2) once and sends command
                // 11. With sRandom 1 nothing is sent.
                if (DataDvd.sRandom != 0) break;
                this.random(2);
                break;
            }
            case 0: {
                if (DataDvd.sRandom == 0) break;
                this.random(2);
            }
        }
    }

    public void pressMute() {
        this.sendCommand(10);
    }

    public void pressRed() {
        this.sendCommand(19);
    }

    public void pressGreen() {
        this.sendCommand(8);
    }

    public void pressYellow() {
        this.sendCommand(15);
    }

    /**
     * Stores DataDvd.sMemData as 46 ints under keys 0 to 45, which loadCachedData reads back when
     * no in-memory block is held.
     */
    public void saveSettings() {
        BaseModule service = ModuleDvd.getInstance();
        // Without a DVD module instance nothing is stored or flushed.
        if (service == null) return;
        SharedPreferencesUtils store = service.getShareUtils();
        byte[] cached = DataDvd.sMemData;
        // Nothing is written unless a full 184-byte block is held. The marker at key 46 is written
        // after the 46 ints. The store is flushed either way.
        if (cached != null && cached.length >= 184) {
            for (int i = 0; i < 46; i++) {
                int offset = i * 4;
                // The bytes are passed to makeInt from offset + 3 down to offset, the reverse of
                // the order in which loadCachedData writes an int's bytes.
                store.putInt(i, ToolkitMisc.makeInt(cached[offset + 3], cached[offset + 2], cached[offset + 1], cached[offset]));
            }
            store.putString3(46, "");
        }
        store.flush();
    }

    public void onDestroy() {
    }

    public void pressBlue() {
        this.sendCommand(13);
    }

    public void pressSetup() {
        this.sendCommand(42);
    }

    public static synchronized void upgradeCmd(String path) {
        // Event 37 reports the upload state: 1 started, 2 failed, 3 sending, 0 idle. Any non-zero
        // state makes a new call return at once. Being synchronized keeps two calls from both
        // passing this check.
        if (DataDvd.sUpgradeStep != 0) {
            return;
        }
        int[] state = new int[1];
        // Any non-zero step also holds resumeTask's idle counter at 0, so no chip reset is counted
        // while an upload is under way.
        DataDvd.sUpgradeStep = 1;
        state[0] = 1;
        HandlerDvd.update(37, state);
        // Files over 10485760 bytes (10 MiB) stop here at state 2 and go back to 0 after 3 s.
        if (ToolkitMisc.getFileSize(path) > 10485760) {
            state = new int[1];
            DataDvd.sUpgradeStep = 2;
            state[0] = 2;
            HandlerDvd.update(37, state);
            // A call made before this reset sees step 2 and returns at once.
            HandlerNotRemove.getInstance().postDelayed(new Runnable(){

                @Override
                public void run() {
                    int[] resetState = new int[1];
                    DataDvd.sUpgradeStep = 0;
                    resetState[0] = 0;
                    HandlerDvd.update(37, resetState);
                }
            }, 3000L);
            return;
        }
        // The whole file is held in one array, which is stored in DataDvd.sUpgradeBuffer below.
        byte[] fileBytes = ToolkitMisc.readFile(path);
        // An unreadable file reports state 2 and goes back to 0 after 3 s.
        if (fileBytes == null) {
            state = new int[1];
            DataDvd.sUpgradeStep = 2;
            state[0] = 2;
            HandlerDvd.update(37, state);
            HandlerNotRemove.getInstance().postDelayed(new Runnable(){

                @Override
                public void run() {
                    int[] resetState = new int[1];
                    DataDvd.sUpgradeStep = 0;
                    resetState[0] = 0;
                    HandlerDvd.update(37, resetState);
                }
            }, 3000L);
            return;
        }
        state = new int[1];
        DataDvd.sUpgradeStep = 3;
        state[0] = 3;
        HandlerDvd.update(37, state);
        // Only the length is written here; the bytes themselves stay in DataDvd.sUpgradeBuffer.
        DataDvd.sUpgradeBuffer = fileBytes;
        // The length is sent big-endian in four bytes, and the 10 MiB cap keeps the top byte at 0.
        // Example: 10485760 goes out as 0, 160, 0, 0.
        ToolkitDev.write8288(0, 213, fileBytes.length >> 24, fileBytes.length >> 16 & 255, fileBytes.length >> 8 & 255, fileBytes.length & 255);
        // announce the size again every 5 s while the transfer is still pending
        HandlerNotRemove.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] pendingData = DataDvd.sUpgradeBuffer;
                // Repeating stops once DataDvd.sUpgradeStep leaves 3 or DataDvd.sUpgradeBuffer is cleared.
                if (pendingData != null && DataDvd.sUpgradeStep == 3) {
                    ToolkitDev.write8288(0, 213, pendingData.length >> 24, pendingData.length >> 16 & 255, pendingData.length >> 8 & 255, pendingData.length & 255);
                    HandlerNotRemove.getInstance().postDelayed(this, 5000L);
                }
            }
        }, 5000L);
    }

    /**
     * Leaving app 4 forces stage to 1. In app 4 the stage event is sent at once, and only while
     * camera mode is at most 7.
     */
    public static class DvdStatusPoller
            implements Runnable {
        /**
         * Set only right after pause() on the leave-app path during a call. The next run in app 4
         * clears it and calls play().
         */
        public boolean pending;
        public final CmdDvd8288 controller;

        public DvdStatusPoller(CmdDvd8288 dvdController) {
            this.controller = dvdController;
        }

        @Override
        public void run() {
            if (DataMain.sAppId == 4) {
                if (this.pending) {
                    this.pending = false;
                    // pending is cleared before play(), so a second run in app 4 does not play
                    // again.
                    this.controller.play();
                    return;
                }
                if (DataDvd.sPage == 2) {
                    HandlerDvd.update(20, 1);
                    return;
                }
                // When HandlerChip.beforeChip(7) is false, no page state is reported on this run.
                if (!HandlerChip.beforeChip(7)) return;
                HandlerDvd.update(20, DataDvd.sPage);
                return;
            }
            // Set before the phone check, so both ways out of app 4 leave the page at 1.
            DataDvd.sPage = 1;
            // Example: sPhoneWork 0 and app 3 pass, so only the delayed report is queued. Unlike
            // CmdDvd8202, no command is sent to the player on this path.
            if (DataBt.sPhoneWork == 0 && (DataMain.sAppId != 2 || (DataBt.sPhoneState != 1 && DataBt.sPhoneState != 4 && DataBt.sPhoneState != 5))) {
                // A new DvdRetryTask is posted on each run. It reads the poller's pending flag
                // when it fires, not when it is posted.
                HandlerNotRemove.getInstance().postDelayed(new DvdRetryTask(this), 1000L);
                return;
            }
            // With pending set, the next run in app 4 presses Exit instead of sending the stage
            // event.
            this.pending = true;
            this.controller.pause();
        }

        /**
         * Delayed half of the leave-app path. After 1 s it reports page 1 through event 20, unless
         * app 4 is back or the poller is pending.
         */
        public static class DvdRetryTask
                implements Runnable {
            public final DvdStatusPoller poller;

            public DvdRetryTask(DvdStatusPoller poller) {
                this.poller = poller;
            }

            @Override
            public void run() {
                // Skipped when app 4 became current or a menu press is pending.
                if (DataMain.sAppId == 4) {
                    return;
                }
                if (this.poller.pending) {
                    return;
                }
                HandlerDvd.update(20, 1);
            }
        }

    }

}
