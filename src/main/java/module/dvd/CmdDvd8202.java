/*
 * DVD controller for a player driven by I2C command pairs. Touch packets go over the DVD serial
 * port and eject goes through the MCU. cmdIn registers four tasks on main-module notifiers plus
 * one HandlerDvd tick, and cmdOut removes the same instances. cmdFromMcu filters source requests
 * against the disc, SD and USB flags in DataDvd and keeps the chosen source in
 * DataDvd.sDevice2Switch. StatusPoller reacts to app changes. In app 4 it refreshes page state and
 * ID3 text. Elsewhere it either sends a command or pauses the player and sets a pending flag that
 * the next app-4 run turns into play().
 */
package module.dvd;

import app.bluetooth.BtState;
import module.bt.DataBt;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.HandlerNotRemove;
import util.HandlerRemove;
import dev.DataDev;
import dev.ToolkitDev;

public class CmdDvd8202
        extends ICmdDvd.BaseDvd {
    /**
     * Runs on NE_ARM_RESAT_ON. While DataMain.lockState is non-zero it does nothing. At 0 it
     * clears the disc info, sets page 2 and sends (2, 90), in that order.
     */
    public Runnable sourceTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.lockState == 0) {
                HandlerDvd.emptyDvdInfo();
                HandlerDvd.page(2);
                ToolkitDev.sendI2cCommand(2, 90);
            }
        }
    };
    /**
     * Registered on the HandlerDvd tick. Nothing in this class lowers the counter, so once it
     * reaches 3 the task keeps running with no effect.
     */
    public Runnable countdownTask = new Runnable(){
        public void run() {
            // Counts up to 3 and stays there. Stage becomes 1 only on the run that reaches 3, so
            // later runs change nothing.
            if (DataDvd.sSphe8202NoMediaAndDeviceInfoTick < 3 && ++DataDvd.sSphe8202NoMediaAndDeviceInfoTick == 3) DataDvd.sPage = 1;
        }
    };
    /**
     * Runs on NE_SCREEN_ON. Example: sScreenOn 0, sAppId 4 and a disc flag set only sets page 1.
     * With sScreenOn 1 the info is cleared and (2, 90) is sent even without a disc.
     */
    public Runnable switchTask = new Runnable() {
        @Override
        public void run() {
            // Both paths need currentAppId 4. With sScreenOn 1 the reset-and-resend path wins;
            // otherwise playback state 1 is set only while source A exists.
            if (DataMain.sScreenOn == 1 && DataMain.sAppId == 4) {
                HandlerDvd.emptyDvdInfo();
                HandlerDvd.page(1);
                ToolkitDev.sendI2cCommand(2, 90);
            } else if (DataMain.sAppId == 4 && DataDvd.sExistDiscOnDvd != 0) {
                HandlerDvd.page(1);
            }
        }
    };
    /**
     * One poller instance lives as long as the controller, so its pending flag carries from one
     * app change to the next.
     */
    public Runnable statusPoller = new StatusPoller(this);
    /**
     * Runs on NE_APP_ID alongside statusPoller. It sets page 1 only when signalState is non-zero,
     * app 4 is current and a disc is present.
     */
    public Runnable standbyTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.signalState != 0 && DataMain.sAppId == 4 && DataDvd.sExistDiscOnDvd != 0) {
                HandlerDvd.page(1);
            }
        }
    };

    /**
     * Sends the same pair, (2, 46), as pressLeft.
     */
    public void pressBack() {
        ToolkitDev.sendI2cCommand(2, 46);
    }

    @Override
    public void touch(int x, int y) {
        // Each coordinate is split into hundreds and remainder. The hundreds part stays a positive
        // byte only below 12800. Example: x = 345, y = 120 gives 3, 45, 1, 20 and a last byte of
        // 171 - 69 = 102.
        byte xHi = (byte)(x / 100);
        byte xLo = (byte)(x % 100);
        byte yHi = (byte)(y / 100);
        byte yLo = (byte)(y % 100);
        // the last byte is a checksum over the coordinate bytes
        byte[] packet = new byte[]{
                -1, 85, 1, xHi, xLo, yHi, yLo, (byte)(171 - xHi - xLo - yHi - yLo)
        };
        // Key commands use sendI2cCommand, but touch packets go out on DataDev.SERIAL_DVD. The
        // last byte is narrowed, so a coordinate sum above 171 wraps: a sum of 200 gives (byte)
        // -29.
        DataDev.SERIAL_DVD.write(packet);
    }

    @Override
    public void track(int index) {
        // The unsupported-track counter and state are cleared before the new selection is sent.
        DataDvd.sUnsupportTrackTick = 0;
        HandlerDvd.trackUnsupport(0);
        // Channel numbers are 1-based on the wire, and the high byte is added to command 112.
        // Example: index 299 gives 300, sent as (113, 44).
        int wire = index + 1;
        ToolkitDev.sendI2cCommand(112 + (wire >> 8 & 255), wire & 255);
    }

    public void pressOk() {
        ToolkitDev.sendI2cCommand(2, 97);
    }

    @Override
    public void cmdFromMcu(byte[] data, int offset, int length) {
        // The pair (first, second) is forwarded at the end unless a branch below returns early.
        switch(data[offset]) {
            default: 
                break;
            case 2: 
                // Key 91 while source A was the last selection: unless stage is already 2,
                // playback state 2 is set and held for 200 ms before the reset. The calling thread
                // blocks for that time. The key is still forwarded afterwards.
                if (data[offset + 1] == 91 && DataDvd.sDeviceType == 1 && DataDvd.sExistDiscOnDvd != 0) {
                    if (DataDvd.sPage != 2) {
                        HandlerDvd.page(2);
                        try {
                             Thread.sleep(200L);
                        }
                        catch (InterruptedException e) {
                            // An interrupt only prints the trace; the info is still cleared and
                            // the key still forwarded.
                            e.printStackTrace();
                        }
                    }
                    HandlerDvd.emptyDvdInfo();
                }
                break;
            case 80: 
                // Only 5, 6 and 7 go through the source checks below; any other second byte is
                // forwarded unchanged.
                if (data[offset + 1] != 5 && data[offset + 1] != 6 && data[offset + 1] != 7) {
                     break;
                }
                // -123 means the requested source is not available.
                int source = -123;
                // Example: (80, 6) with DataDvd.sExistUsbOnDvd set gives source 3. With the flag
                // clear, source stays -123.
                switch(data[offset + 1]) {
                    default: 
                        break;
                    case 7: 
                        if (DataDvd.sExistSdOnDvd == 0) {
                             break;
                        }
                        source = 2;
                        break;
                    case 6: 
                        if (DataDvd.sExistUsbOnDvd == 0) {
                             break;
                        }
                        source = 3;
                        break;
                    case 5: 
                        if (DataDvd.sExistDiscOnDvd == 0) {
                             break;
                        }
                        source = 1;
                }
                // An unavailable source is dropped. The previously selected source is sent again
                // instead, if its flag is still set.
                if (source == -123) {
                    // Example: an SD request with no SD present, while USB is the last selection
                    // and still present, calls switch2Device(3). That sends (80, 6) instead of the
                    // request.
                    switch(DataDvd.sDevice2Switch) {
                        default: 
                            break;
                        case 3: 
                            if (DataDvd.sExistUsbOnDvd == 0) {
                                 break;
                            }
                            this.switch2Device(DataDvd.sDevice2Switch);
                            break;
                        case 2: 
                            if (DataDvd.sExistSdOnDvd == 0) {
                                 break;
                            }
                            this.switch2Device(DataDvd.sDevice2Switch);
                            break;
                        case 1: 
                            if (DataDvd.sExistDiscOnDvd == 0) {
                                 break;
                            }
                            this.switch2Device(DataDvd.sDevice2Switch);
                    }
                    // Returns even when nothing was resent, so the unavailable request itself is
                    // never forwarded.
                    return;
                }
                // A request for another available source is dropped while a different one is
                // selected. With selectedSource 0 it is forwarded.
                if (DataDvd.sDevice2Switch != 0 && DataDvd.sDevice2Switch != source) {
                    return;
                }
                break;
        }
        ToolkitDev.sendI2cCommand(data[offset], data[offset + 1]);
    }

    @Override
    public void cmdIn() {
        // onStop removes by instance, so these fields must hold the same objects until it runs.
        EventMain.NE_APP_ID.addNotify(this.statusPoller, 1);
        EventMain.NE_APP_ID.addNotify(this.standbyTask, 0);
        EventMain.NE_ARM_RESAT_ON.addNotify(this.sourceTask, 1);
        EventMain.NE_SCREEN_ON.addNotify(this.switchTask, 0);
        HandlerDvd.add1STick(this.countdownTask);
    }

    /**
     * Every notifier and tick added in cmdIn is removed here, so a task added to one method needs
     * a matching line in the other.
     */
    @Override
    public void cmdOut() {
        EventMain.NE_APP_ID.removeNotify(this.statusPoller);
        EventMain.NE_APP_ID.removeNotify(this.standbyTask);
        EventMain.NE_ARM_RESAT_ON.removeNotify(this.sourceTask);
        EventMain.NE_SCREEN_ON.removeNotify(this.switchTask);
        HandlerDvd.remove1STick(this.countdownTask);
    }

    @Override
    public void eject() {
        // Eject is written to the MCU through writeMcu, not sent to the player over I2C.
        ToolkitDev.writeMcu(1, 1, 32);
    }

    @Override
    public void fb() {
        ToolkitDev.sendI2cCommand(2, 34);
    }

    @Override
    public void ff() {
        ToolkitDev.sendI2cCommand(2, 35);
    }

    public void pressLeft() {
        ToolkitDev.sendI2cCommand(2, 46);
    }

    @Override
    public void next() {
        ToolkitDev.sendI2cCommand(2, 93);
    }

    @Override
    public void pause() {
        ToolkitDev.sendI2cCommand(2, 36);
    }

    @Override
    public void play() {
        ToolkitDev.sendI2cCommand(2, 96);
    }

    @Override
    public void playPause() {
        ToolkitDev.sendI2cCommand(2, 40);
    }

    @Override
    public void prev() {
        ToolkitDev.sendI2cCommand(2, 92);
    }

    @Override
    public void random(int state) {
        // Command 29 toggles power. State 1 sends it only while powerFlag is 0, and state 0 only
        // while powerFlag is set. Other states are ignored.
        switch(state) {
            default: 
                break;
            case 2: 
                ToolkitDev.sendI2cCommand(2, 29);
                break;
            case 1: 
                // Example: state 1 with DataDvd.sRandom 0 calls random(2) once and sends (2, 29).
                // With sRandom 1 nothing is sent.
                if (DataDvd.sRandom != 0) break;
                this.random(2);
                break;
            case 0: 
                if (DataDvd.sRandom == 0) break;
                this.random(2);
        }
    }

    public void pressMute() {
        ToolkitDev.sendI2cCommand(2, 18);
    }

    public void pressRed() {
        ToolkitDev.sendI2cCommand(2, 47);
    }

    public void pressGreen() {
        ToolkitDev.sendI2cCommand(2, 32);
    }

    public void pressYellow() {
        ToolkitDev.sendI2cCommand(2, 48);
    }

    @Override
    public void switch2Device(final int source) {
        // Only sources 1 to 3 with their flag set are taken. Source 1 is sent twice, the second
        // time after 1 s. Playback state 1 is set only when the source differs from DataDvd.sDeviceType.
        switch(source) {
            case 1: 
                if (DataDvd.sExistDiscOnDvd == 0) break;
                // The choice is stored in DataDvd.sDevice2Switch before the command is sent, and
                // cmdFromMcu filters later source requests against it.
                DataDvd.sDevice2Switch = source;
                ToolkitDev.sendI2cCommand(80, 5);
                // The delayed repeat checks nothing when it runs, so it resends (80, 5) even if
                // another source was chosen during that second.
                HandlerRemove.getInstance().postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        ToolkitDev.sendI2cCommand(80, 5);
                    }
                }, 1000L);
                if (DataDvd.sDeviceType == source) break;
                HandlerDvd.page(1);
                break;
            case 2: 
                if (DataDvd.sExistSdOnDvd == 0) break;
                DataDvd.sDevice2Switch = source;
                ToolkitDev.sendI2cCommand(80, 7);
                if (DataDvd.sDeviceType == source) break;
                HandlerDvd.page(1);
                break;
            // Source 3 is handled in the default branch. A value of 0, a negative value or any
            // value above 3 changes nothing.
            default: 
                if (source != 3 || DataDvd.sExistUsbOnDvd == 0) break;
                DataDvd.sDevice2Switch = source;
                ToolkitDev.sendI2cCommand(80, 6);
                if (DataDvd.sDeviceType == source) break;
                HandlerDvd.page(1);
        }
    }

    @Override
    public void switch2Media(int mode) {
        // Nothing is sent when the mode already matches DataDvd.sListMediaType. Modes outside 1 to 3 are
        // ignored.
        if (DataDvd.sListMediaType == mode) return;
        switch(mode) {
            case 3: {
                // The mode value itself becomes the second byte of command 96.
                ToolkitDev.sendI2cCommand(96, 3);
                return;
            }
            case 2: {
                ToolkitDev.sendI2cCommand(96, 2);
                return;
            }
            case 1: {
                ToolkitDev.sendI2cCommand(96, 1);
            }
        }
    }

    /**
     * The level is ignored, and no time command is sent to this player.
     */
    @Override
    public void playTime(int level) {
    }

    /**
     * pressBlue, pressSetup and onDestroy send nothing for this player.
     */
    public void pressBlue() {
    }

    public void pressSetup() {
    }

    public void onDestroy() {
    }

    /**
     * Outside app 4 this sends (2, 90). During a call, or in app 2 with modeCode 1, 4 or 5, it
     * opens the menu and sets pending instead. The next run in app 4 then presses Exit and clears
     * pending.
     */
    public static class StatusPoller implements Runnable {
        /**
         * Set only right after pause() on the leave-app path. The next run in app 4 clears it and
         * calls play() instead of reporting the page.
         */
        public boolean pending;
        public final CmdDvd8202 controller;

        public StatusPoller(CmdDvd8202 controller) {
            this.controller = controller;
        }

        @Override
        public void run() {
            // Every run acts. In app 4 it refreshes the page state. In other apps it either queues
            // a report and sends (2, 90), or pauses.
            if (DataMain.sAppId == 4) {
                if (this.pending) {
                    this.pending = false;
                    // pending is cleared before play(), so a repeated run in app 4 does not send
                    // play twice.
                    this.controller.play();
                } else if (DataDvd.sPage == 2) {
                    HandlerDvd.update(20, 1);
                } else {
                    // The delayed event reads stage when it fires, not when it is posted.
                    HandlerNotRemove.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HandlerDvd.update(20, DataDvd.sPage);
                        }
                    }, 2000L);
                }
                // Menu state is pushed on every run in app 4, whichever branch ran above.
                HandlerMain.id3Title(DataDvd.sId3Title);
                HandlerMain.id3Artist(DataDvd.sId3Artist);
                HandlerMain.id3Album(DataDvd.sId3Album, "");
                return;
            }
            // Example: sPhoneWork 0, app 2 and phone state 4 fail this test. The player is then
            // paused and pending set, instead of (2, 90) being sent.
            if (DataBt.sPhoneWork == 0 && (DataMain.sAppId != 2 || (DataBt.sPhoneState != 1 && DataBt.sPhoneState != 4 && DataBt.sPhoneState != 5))) {
                HandlerNotRemove.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped if app 4 became current or a menu press became pending within
                        // the second.
                        if (DataMain.sAppId == 4 || pending) return;
                        HandlerDvd.update(20, 1);
                    }
                }, 1000L);
                ToolkitDev.sendI2cCommand(2, 90);
                return;
            }
            this.pending = true;
            this.controller.pause();
        }

    }

}
