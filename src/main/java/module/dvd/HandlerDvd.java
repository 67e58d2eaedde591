/*
 * Keeps the DVD module's playback, disc and page state in the static fields of DataDvd and turns
 * each change into notifications. Almost every setter compares the new value with the stored one
 * and, only on a change, stores it and calls update with a message number, which is handed to the
 * ModuleDvd instance. When the main app id is 4, several setters also push derived frames to the
 * MCU through ToolkitDev.writeMcu. Two Runnables count down shared tick fields and act when they
 * reach zero. moduleId swaps the command object in DataDvd.sCmd, calling cmdOut on the old one
 * before cmdIn on the new.
 */
package module.dvd;

import app.DataApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;

import dev.ToolkitDev;

import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;

import store.HandlerStore;

import util.ModuleCallbackList;
import util.Tick;
import util.ToolkitMisc;

public class HandlerDvd {
    /**
     * Countdown on DataDvd.sUnsupportTrackTick: each run decrements it, and once it reaches zero
     * or below it clears the unsupported-track flag and unregisters itself, so it acts once per
     * registration. A counter already at 0 clears on the first run.
     */
    public static final Runnable CLEAR_TRACK_UNSUPPORT_TICK = new Runnable() {
        @Override
        public void run() {
            if (--DataDvd.sUnsupportTrackTick <= 0) {
                /** Release trackUnsupport */
                trackUnsupport(0);
                remove1STick(this);
            }
        }
    };

    /*-----------------------------------------------------------------------------*
     **                            Declaration of constants                         *
     ** ----------------------------------------------------------------------------*/

    public static final Runnable CLEAR_PAGE_LOADING_TICK = new Runnable() {
        @Override
        public void run() {
            // The countdown only advances while the MCU is on, a disc is present, app id is 4 and
            // page is 1; any other state freezes it. page(1) sets it to 35, so with all conditions
            // holding page(3) is reached on the 35th run. If standby is set when the count hits
            // zero, the counter keeps going negative and page(3) fires on the first run after
            // standby clears.
            if (DataMain.sMcuOn != 0) {
                if (DataDvd.sExistDiscOnDvd != 0) {
                    if (DataMain.sAppId == 4) {
                        if (DataDvd.sPage == 1) {
                            if (--DataDvd.sPageLoadingTick <= 0) {
                                if (DataMain.sStandby == 0) {
                                    // Leaving page 1 makes page() unregister this Runnable.
                                    page(3);
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /*-----------------------------------------------------------------------------*
     **                            Declaration of static variables                  *
     ** ----------------------------------------------------------------------------*/

    private static int sDvdEnableForce = 0;
    /*-----------------------------------------------------------------------------*
     **                             Definition of functions                         *
     ** ----------------------------------------------------------------------------*/

    public static synchronized void moduleId(int id) {
        // The same id is a no-op, so the command object is not re-created. The old object gets
        // cmdOut before it is replaced and the new one gets cmdIn after, so each sees its hook in
        // that order.
        if (DataDvd.sModuleId != id) {
            DataDvd.sModuleId = id;
            DataDvd.sCmd.cmdOut();

            switch (id) {
                case 1:
                    DataDvd.sCmd = new CmdDvd8288();
                    break;
                case 2:
                    DataDvd.sCmd = new CmdDvd8202();
                    break;
                case 3:
                    DataDvd.sCmd = new CmdDvd8700();
                    break;
                // Ids 4 and 5 both use CmdDvdToMcu; any other id, including 0, falls back to
                // ICmdDvd.BaseDvd.
                case 4:
                    DataDvd.sCmd = new CmdDvdToMcu();
                    break;
                case 5:
                    DataDvd.sCmd = new CmdDvdToMcu();
                    break;
                default:
                    DataDvd.sCmd = new ICmdDvd.BaseDvd();
                    break;
            }

            DataDvd.sCmd.cmdIn();
            update(24, id);
        }
    }

    public static void add1STick(Runnable r) {
        Tick.$1S.addTick(r);
    }

    public static void remove1STick(Runnable r) {
        Tick.$1S.removeTick(r);
    }

    /**
     * 0 and 1 set the state directly and 2 toggles it: (0+1)&1 gives 1, (1+1)&1 gives 0. Other
     * values are ignored. dvdEnable still overrides the result to 1 while forced.
     */
    public static void dvdEnableCmd(int cmd) {
        switch (cmd) {
            case 0:
                dvdEnable(0);
                break;
            case 1:
                dvdEnable(1);
                break;
            case 2:
                dvdEnable((DataDvd.sDvdEnable + 1) & 1);
                break;
        }
    }

    /**
     * Only module id 1 has an upgrade path; a null path or any other module id does nothing.
     */
    public static void upgradeCmd(String filePath) {
        if (filePath != null) {
            switch (DataDvd.sModuleId) {
                case 1:
                    CmdDvd8288.upgradeCmd(filePath);
                    break;
            }
        }
    }

    public static void id3Title(String title) {
        // The stored title and update(0) change only on a new value, but with app id 4 the title
        // is forwarded to HandlerMain on every call, repeats included.
        if (!ToolkitMisc.strEqual(DataDvd.sId3Title, title)) {
            DataDvd.sId3Title = title;
            update(0, title);
        }
        if (DataMain.sAppId == 4) {
            HandlerMain.id3Title(title);
        }
    }

    public static void id3Artist(String artist) {
        if (!ToolkitMisc.strEqual(DataDvd.sId3Artist, artist)) {
            DataDvd.sId3Artist = artist;
            update(1, artist);
        }
        if (DataMain.sAppId == 4) {
            HandlerMain.id3Artist(artist);
        }
    }

    /**
     * Same pattern as id3Title; the album is forwarded with an empty second argument.
     */
    public static void id3Album(String album) {
        if (!ToolkitMisc.strEqual(DataDvd.sId3Album, album)) {
            DataDvd.sId3Album = album;
            update(2, album);
        }
        if (DataMain.sAppId == 4) {
            HandlerMain.id3Album(album, "");
        }
    }

    public static void touchState(int state) {
        if (DataDvd.sTouchState != state) {
            DataDvd.sTouchState = state;
            update(35, state);
        }
    }

    public static void speedMode(int mode) {
        if (DataDvd.sSpeedMode != mode) {
            DataDvd.sSpeedMode = mode;
            update(36, mode);
        }
    }

    public static void discType(int type) {
        if (DataDvd.sDiscType != type) {
            DataDvd.sDiscType = type;
            update(38, type);
            // The MCU receives the mapped code from getDiscType, not the raw type, and only when
            // app id is 4.
            if (DataMain.sAppId == 4) {
                ToolkitDev.writeMcu(0xE4, 0xCD, getDiscType(), 0, 0);
            }
        }
    }

    /**
     * Update playTime
     *
     * @param time
     */
    public static void playTime(int time) {
        // A change to either the elapsed or the total time resends both through playTimes.
        if (DataDvd.sPlayTime != time) {
            DataDvd.sPlayTime = time;
            update(12, time);
            playTimes(DataDvd.sPlayTime, DataDvd.sTotalTime);
        }
    }


    /**
     * Update totalTime
     *
     * @param time
     */
    public static void totalTime(int time) {
        if (DataDvd.sTotalTime != time) {
            DataDvd.sTotalTime = time;
            update(13, time);
            playTimes(DataDvd.sPlayTime, DataDvd.sTotalTime);
        }
    }

    /**
     * Update playTrack
     *
     * @param track
     */
    public static void playTrack(int track) {
        // A change to track, total or folder resends all three through playTracks.
        if (DataDvd.sPlayTrack != track) {
            DataDvd.sPlayTrack = track;
            update(14, track);
            playTracks(DataDvd.sPlayTrack, DataDvd.sTotalTrack, DataDvd.sPlayFolder);
        }
    }


    /**
     * Update totalTrack
     *
     * @param track
     */
    public static void totalTrack(int track) {
        if (DataDvd.sTotalTrack != track) {
            DataDvd.sTotalTrack = track;
            update(15, track);
            playTracks(DataDvd.sPlayTrack, DataDvd.sTotalTrack, DataDvd.sPlayFolder);
        }
    }


    /**
     * Update playFolder
     *
     * @param folder
     */
    public static void playFolder(int folder) {
        if (DataDvd.sPlayFolder != folder) {
            DataDvd.sPlayFolder = folder;
            update(19, folder);
            playTracks(DataDvd.sPlayTrack, DataDvd.sTotalTrack, DataDvd.sPlayFolder);
        }
    }

    /**
     * Only sent while times <= totalTimes. Elapsed seconds are split into hours, minutes and
     * seconds, for example 3725 gives 1, 2 and 5; the hour byte is masked to 8 bits. The fourth
     * value flags whether an ID3 title is present (0 for null or empty), and totalTimes follows as
     * four bytes, most significant first.
     */
    public static void playTimes(int times, int totalTimes) {
        if (times <= totalTimes) {
            if (DataMain.sAppId == 4) {
                ToolkitDev.writeMcu(0xE4, 0xCE, ((times / 60) / 60) & 0xFF,
                        ((times % 3600) / 60) & 0xFF, times % 60,
                        DataDvd.sId3Title == null || DataDvd.sId3Title.isEmpty() ? 0 : 1,
                        ((totalTimes >> 24) & 0xFF),
                        ((totalTimes >> 16) & 0xFF),
                        ((totalTimes >> 8) & 0xFF),
                        (totalTimes & 0xFF));
            }
        }
    }

    public static void playTracks(int track, int totalTrack, int folder) {
        // The stored track is zero-based; the MCU gets it one-based. With track 0 and totalTrack
        // 10 the frame carries 1 of 10; with totalTrack 0 nothing is sent because 1 > 0.
        track += 1;
        if (track <= totalTrack) {
            if (DataMain.sAppId == 4) {
                // Track and total go as two bytes, high first, so values above 65535 lose their
                // upper bits; the folder keeps only its low byte.
                ToolkitDev.writeMcu(0xE4, 0xCF, 0,
                        (track >> 8) & 0xFF, track & 0xFF, 0, 0,
                        (totalTrack >> 8) & 0xFF, totalTrack & 0xFF, 0,
                        folder & 0xFF,
                        0, 0, 0, 0);
            }
        }
    }

    /**
     * Update playMediaType
     *
     * @param type
     */
    public static void playMediaType(int type) {
        if (DataDvd.sPlayMediaType != type) {
            DataDvd.sPlayMediaType = type;
            update(17, type);
        }
    }


    /**
     * Update listMediaType
     *
     * @param type
     */
    public static void listMediaType(int type) {
        if (DataDvd.sListMediaType != type) {
            DataDvd.sListMediaType = type;
            update(18, type);
        }
    }


    /**
     * Update trackTitle
     *
     * @param title
     */
    public static void trackTitle(String title) {
        if (!ToolkitMisc.strEqual(DataDvd.sTrackTitle, title)) {
            DataDvd.sTrackTitle = title;
            update(16, title);
        }
    }


    /**
     * Update deviceType
     *
     * @param type
     */
    public static void deviceType(int type) {
        if (DataDvd.sDeviceType != type) {
            DataDvd.sDeviceType = type;
            // Each change pushes the new type onto DEVICE_STACK; repeats of the current type are
            // not pushed.
            DataDvd.DEVICE_STACK.push(type);
            update(39, type);
        }
    }


    /**
     * Update page
     *
     * @param page the new page, see {@link #page2Str(int)}
     */
    public static void page(int page) {
        // Runs even when the page is already 1, so a repeated page(1) restarts the 35-count
        // loading countdown and re-reports the device from sDevice2Switch without registering the
        // tick again.
        if (page == 1) {
            DataDvd.sPageLoadingTick = 35;
            loadingDevice(DataDvd.sDevice2Switch);
        }
        if (DataDvd.sPage != page) {
            // The tick is registered only on entering page 1 and removed only when leaving it, so
            // it is never registered twice.
            if (page == 1) {
                add1STick(CLEAR_PAGE_LOADING_TICK);
            } else {
                if (DataDvd.sPage == 1) {
                    remove1STick(CLEAR_PAGE_LOADING_TICK);
                }
            }

            DataDvd.sPage = page;
            update(20, page);
            EventDvd.NE_PAGE.onNotify();

            // The MCU gets 0 for page 2, 1 for page 1 and 2 for every other page. The extra 0x0B
            // frame carries 1 for page 1 and 0 for the other non-2 pages, and is not sent for page
            // 2.
            if (page == 2) {
                ToolkitDev.writeMcu(0xE4, 0x20, 0);
            } else if (page == 1) {
                ToolkitDev.writeMcu(0xE4, 0x20, 1);
                ToolkitDev.writeMcu(0x0B, 1, 1);
            } else {
                ToolkitDev.writeMcu(0xE4, 0x20, 2);
                ToolkitDev.writeMcu(0x0B, 1, 0);
            }
        }
    }

    /**
     * Maps page numbers 0 to 6 to fixed labels; any other value gets the fallback label.
     */
    public static String page2Str(int mode) {
        switch (mode) {
            case 0:
                return "播放/列表页面";
            case 1:
                return "加载页面";
            case 2:
                return "出仓页面";
            case 3:
                return "错误页面";
            case 4:
                return "列表页面";
            case 5:
                return "升级页面";
            case 6:
                return "CDROM页面";
        }
        return "未知页面";
    }


    /**
     * Convert playMediaType to a readable string
     *
     * @param type
     * @return type name
     */
    public static String playMediaType2Str(int type) {
        // Only types 1 and 3 have their own label; every other value, including 0, gets the
        // default.
        switch (type) {
            case 1:
                return "音频";
            case 3:
                return "视频";
            default:
                return "其他";
        }
    }


    /**
     * Update ejectingDevice
     *
     * @param device
     */
    public static void ejectingDevice(int device) {
        if (DataDvd.sEjectingDevice != device) {
            DataDvd.sEjectingDevice = device;
            update(23, device);
        }
    }


    /**
     * Update loadingDevice
     *
     * @param device
     */
    public static void loadingDevice(int device) {
        if (DataDvd.sLoadingDevice != device) {
            DataDvd.sLoadingDevice = device;
            update(22, device);
        }
    }


    /**
     * Update trackUnsupport
     *
     * @param support
     */
    public static void trackUnsupport(int support) {
        if (DataDvd.sTrackUnsupport != support) {
            DataDvd.sTrackUnsupport = support;
            update(21, support);
        }
    }


    /**
     * Update audioFileCnt
     *
     * @param cnt
     */
    public static void audioFileCnt(int cnt) {
        if (DataDvd.sAudioFileCnt != cnt) {
            DataDvd.sAudioFileCnt = cnt;
            update(3, cnt);
        }
    }


    /**
     * Update photoFileCnt
     *
     * @param cnt
     */
    public static void photoFileCnt(int cnt) {
        if (DataDvd.sPhotoFileCnt != cnt) {
            DataDvd.sPhotoFileCnt = cnt;
            update(4, cnt);
        }
    }


    /**
     * Update videoFileCnt
     *
     * @param cnt
     */
    public static void videoFileCnt(int cnt) {
        if (DataDvd.sVideoFileCnt != cnt) {
            DataDvd.sVideoFileCnt = cnt;
            update(5, cnt);
        }
    }


    /**
     * Update audioFolderCnt
     *
     * @param cnt
     */
    public static void audioFolderCnt(int cnt) {
        if (DataDvd.sAudioFolderCnt != cnt) {
            DataDvd.sAudioFolderCnt = cnt;
            update(6, cnt);
        }
    }


    /**
     * Update photoFolderCnt
     *
     * @param cnt
     */
    public static void photoFolderCnt(int cnt) {
        if (DataDvd.sPhotoFolderCnt != cnt) {
            DataDvd.sPhotoFolderCnt = cnt;
            update(7, cnt);
        }
    }


    /**
     * Update videoFolderCnt
     *
     * @param cnt
     */
    public static void videoFolderCnt(int cnt) {
        if (DataDvd.sVideoFolderCnt != cnt) {
            DataDvd.sVideoFolderCnt = cnt;
            update(8, cnt);
        }
    }


    /**
     * Update playState
     *
     * @param state
     */
    public static void playState(int state) {
        // Play state, repeat state and random all resend the same combined frame through
        // playState2Mcu, so each frame carries the current values of all three.
        if (DataDvd.sPlayState != state) {
            DataDvd.sPlayState = state;
            update(31, state);
            if (DataMain.sAppId == 4) {
                playState2Mcu();
            }
        }
    }


    /**
     * Update repState
     *
     * @param state
     */
    public static void repState(int state) {
        if (DataDvd.sRepState != state) {
            DataDvd.sRepState = state;
            update(32, state);
            if (DataMain.sAppId == 4) {
                playState2Mcu();
            }
        }
    }


    /**
     * Update random
     *
     * @param random
     */
    public static void random(int random) {
        if (DataDvd.sRandom != random) {
            DataDvd.sRandom = random;
            update(34, random);
            if (DataMain.sAppId == 4) {
                playState2Mcu();
            }
        }
    }

    public static void emptyDvdListInfo() {
        // The six counts are reset while holding DVD_INFO_LOCK; each setter still sends update
        // only for counts that were nonzero.
        synchronized (DataDvd.DVD_INFO_LOCK) {
            audioFileCnt(0);
            photoFileCnt(0);
            videoFileCnt(0);
            audioFolderCnt(0);
            photoFolderCnt(0);
            videoFolderCnt(0);
        }
    }

    public static void emptyDvdInfo() {
        // playTime and playTrack are reset before their totals, so any MCU frame they trigger is
        // checked against the old totals.
        emptyDvdListInfo();
        playMediaType(0);
        listMediaType(0);
        playTime(0);
        totalTime(0);
        playTrack(0);
        totalTrack(0);
        trackTitle(null);
        id3Title(null);
        id3Artist(null);
        id3Album(null);
    }

    public static void existDiscOnDvd(int exist) {
        if (DataDvd.sExistDiscOnDvd != exist) {
            DataDvd.sExistDiscOnDvd = exist;
            // The disc message goes out only while the DVD source is enabled, but the combined
            // device flag is recalculated either way.
            if (DataDvd.sDvdEnable == 1) {
                update(26, exist);
            }
            calcExistDeviceOnDvd();
            if (exist != 0) {
                HandlerMain.blackScreenCmd(0);
            } else {
                // When the disc is gone while page 6 is shown and app id is not 4, a fixed
                // two-byte frame is fed to the current command object as if it had arrived from
                // the MCU.
                if (DataDvd.sPage == 6
                        && DataMain.sAppId != 4) {
                    DataDvd.sCmd.cmdFromMcu(new byte[]{0x02, 0x5B}, 0, 2);
                }
            }
        }
    }

    public static void existSdOnDvd(int exist) {
        if (DataDvd.sExistSdOnDvd != exist) {
            DataDvd.sExistSdOnDvd = exist;
            // Unlike the disc setter, SD presence is reported whatever the enable state; USB
            // follows the same rule.
            update(27, exist);
            calcExistDeviceOnDvd();
            if (exist != 0) {
                HandlerMain.blackScreenCmd(0);
            }
        }
    }

    public static void existUsbOnDvd(int exist) {
        if (DataDvd.sExistUsbOnDvd != exist) {
            DataDvd.sExistUsbOnDvd = exist;
            update(28, exist);
            calcExistDeviceOnDvd();
            if (exist != 0) {
                HandlerMain.blackScreenCmd(0);
            }
        }
    }

    public static void calcExistDeviceOnDvd() {
        // True when any of disc, SD or USB is present.
        boolean exist = DataDvd.sExistDiscOnDvd != 0 || DataDvd.sExistSdOnDvd != 0 || DataDvd.sExistUsbOnDvd != 0;
        int existInt = exist ? 1 : 0;
        if (DataDvd.sExistDeviceOnDvd != existInt) {
            DataDvd.sExistDeviceOnDvd = existInt;
            update(29, existInt);
            EventDvd.NE_DISC_EXIT.onNotify();
            updateVisibility(null);
            // When a device appears while page 2 is stored, listeners get message 20 with page 1,
            // but DataDvd.sPage stays 2 and no MCU frame or tick is set up.
            if (existInt != 0 && DataDvd.sPage == 2) {
                update(20, 1);
            }
        }
    }

    /**
     * Setting a nonzero force reapplies the current value, which dvdEnable turns into 1. Clearing
     * the force also just reapplies the stored value, so the source stays enabled until
     * dvdEnable(0) is called.
     */
    public static void dvdEnableForce(int forceEnable) {
        sDvdEnableForce = forceEnable;
        dvdEnable(DataDvd.sDvdEnable);
    }

    public static void dvdEnable(int enable) {
        if (sDvdEnableForce != 0) {
            enable = 1;
        }
        // On a change the value is broadcast, app visibility is refreshed and the value is passed
        // to HandlerStore.armStoreDelay with 143.
        if (DataDvd.sDvdEnable != enable) {
            DataDvd.sDvdEnable = enable;
            update(25, enable);
            updateVisibility(null);
            HandlerStore.armStoreDelay(143, enable);
        }
    }

    /**
     * The app entry is enabled or disabled from sDvdEnable on every call. The given callback is
     * told only when the source is visible and the main module has a callback list. A null
     * callback, as passed from this class, skips that part.
     */
    public static void updateVisibility(IModuleCallback callback) {
        int sourceVisible = DataDvd.sDvdEnable != 0 ? 1 : 0;
        ToolkitApp.appEnable(DataApp.sAppDvdPrefix, sourceVisible);
        if (callback != null) {
            if (sourceVisible == 1) {
                ModuleCallbackList cl = ModuleMain.getInstance().getCallbackList();
                if (cl != null) {
                    cl.updateForCallBack(callback, 39, 1, DataApp.sAppDvdPrefix);
                }
            }
        }
    }

    /**
     * Update dvdVer
     *
     * @param ver
     */
    public static void dvdVer(String ver) {
        if (!ToolkitMisc.strEqual(DataDvd.sDvdVer, ver)) {
            DataDvd.sDvdVer = ver;
            update(30, ver);
        }
    }

    private static void playState2Mcu() {
        // Sends the mapped play state, a fixed 0, the mapped repeat mode and the raw random value.
        ToolkitDev.writeMcu(0xE4, 0xCC, getPlayState(), 0, getRepetMode(), DataDvd.sRandom);
    }

    private static int getPlayState() {
        int playState;
        // Translates the stored play state into the MCU's code, for example 1 becomes 2 and 3
        // becomes 12; unknown states send 0.
        switch (DataDvd.sPlayState) {
            case 5:
                playState = 7;
                break;
            case 4:
                playState = 5;
                break;
            case 1:
                playState = 2;
                break;
            case 2:
                playState = 8;
                break;
            case 3:
                playState = 12;
                break;
            default:
                playState = 0;
                break;
        }

        return playState;
    }

    private static int getRepetMode() {
        int repetMode;
        // Repeat states 0 and 1 both map to 0, as does any unknown value.
        switch (DataDvd.sRepState) {
            case 0:
                repetMode = 0;
                break;
            case 1:
                repetMode = 0;
                break;
            case 2:
                repetMode = 3;
                break;
            case 3:
                repetMode = 4;
                break;
            case 4:
                repetMode = 32;
                break;
            default:
                repetMode = 0;
                break;
        }

        return repetMode;
    }

    private static int getDiscType() {
        int playState;
        // For example, disc type 1 is sent as 9 and type 4 as 3; type 0 and unknown types send 0.
        switch (DataDvd.sDiscType) {
            case 4:
                playState = 3;
                break;
            case 2:
                playState = 5;
                break;
            case 3:
                playState = 1;
                break;
            case 1:
                playState = 9;
                break;
            case 0:
                playState = 0;
                break;
            default:
                playState = 0;
                break;
        }

        return playState;
    }

    /*-----------------------------------------------------------------------------*
     **                             Definition of update functions                   *
     ** ----------------------------------------------------------------------------*/

    public static void update(int msg, int... is) {
        // Int-only messages pass null for floats and strings; all overloads end in the four-array
        // form.
        update(msg, is, null, (String[]) null);
    }

    public static void update(int msg, String... ss) {
        update(msg, (int[]) null, (float[]) null, ss);
    }

    public static void update(int msg, int value, String text) {
        update(msg, new int[]{value}, null, new String[]{text});
    }

    /**
     * Unlike the other overloads this one is an instance method, so it needs a HandlerDvd object;
     * it packs cur and period into the int array.
     */
    public void update(int msg, int cur, int period, String name) {
        update(msg, new int[]{cur, period}, (float[]) null, new String[]{name});
    }

    public static void update(int msg, int[] is, float[] fs, String[] ss) {
        // If ModuleDvd has no instance yet, the message is dropped without error.
        ModuleDvd m = ModuleDvd.getInstance();
        if (m != null) {
            m.update(msg, is, fs, ss);
        }
    }
}
