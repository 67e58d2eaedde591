/*
 * Turns key codes from ClickDetector into actions on the head unit, with handleSingle as the entry
 * point. It first checks the power flags in DataState and may send wake frames to the MCU through
 * sendKeys, then switches on the key code. Most branches read shared static state in DataState,
 * BtState, TimeState and related classes at call time, and forward to launchers, listeners, MCU
 * commands or injected Android key events. Transport keys take a second step through
 * dispatchMapped, which translates the key per current app id with the keyMappings table from
 * initMappings, then routes it to that app's listener or to dispatchFallback. Several phone-aware
 * keys are re-dispatched 50 ms later through KeyDispatcher2, after the call state is read again.
 */
package app.input;

import app.App;
import app.audio.AudioFocusManager;
import app.bluetooth.BtState;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.canbus.CanbusManager;
import app.carlink.CarlinkManager;
import app.control.A2dpManager;
import app.core.AppConfig;
import app.core.SystemController;
import app.core.SystemServices;
import app.device.DeviceState;
import app.radio2.TimeState;
import app.settings.DataState;
import app.settings.MainControl;
import app.settings.MainController;
import app.sound.EqState;
import app.sound.SoundManager;
import app.tuner.TempState;
import app.util.AppLauncher;
import app.util.BrightnessController;
import app.util.IntClamp;
import app.util.MainHandler;
import app.util.ReflectUtil;
import app.util.SystemUtil;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import module.sound.AudioDevice;

import plugins.ZLink;

import protocol.ControlKeys;
import protocol.SerialDeviceSetup;

import util.log.LogType;

/**
 * Key handler whose handleSingle and handleCombo override ClickDetector hooks; the lookup tables
 * it reads are filled once in the constructor and only read while keys are handled.
 */
@SuppressLint("NewApi")
public class KeyDispatcher extends ClickDetector {

    public App application;
    public KeyDispatcher2 sourceManager = null;
    /**
     * Two-level translation table. The outer key is an incoming key code, the inner key is an app
     * id as held in DataState.currentAppId, and the value is what dispatchMapped acts on. For
     * example, key 87 with app id 8 holds 5.
     */
    public SparseArray<SparseIntArray> keyMappings = new SparseArray<SparseIntArray>();
    public int keyState = 0;

    /**
     * appMap and keyMappings are both complete before the constructor returns, so launchApp and
     * dispatchMapped never see a half-built table.
     */
    public KeyDispatcher() {
        sourceManager = KeyDispatcher2.getInstance();
        // Created here, before initAppMap, because the appMap field has no initializer; initAppMap
        // would otherwise append to a null map.
        appMap = new SparseArray<AppTarget>();
        application = App.getInstance();

        initAppMap();
        initMappings();
    }

    /**
     * Claims only key 555 together with state 20. It returns true for that pair and false for
     * every other pair, and does no work itself.
     */
    @Override
    public boolean handleCombo(int keyCode, int state) {
        return keyCode == 555 && state == 20;
    }

    /**
     * Maps launcher ids used by launchApp to intent data. Which ids exist depends on
     * AppLauncher.isMediaAppInstalled() at construction: id 6 is never added, and id 7 only when
     * that check was true.
     */
    public SparseArray<AppTarget> appMap;

    /**
     * Returns whether the key was consumed. When the MCU flag is off and no power frame was sent,
     * the method still reaches the final return true, so every key is swallowed while the MCU is
     * down. With the MCU on, only the default branch and launchApp can give false.
     */
    @Override
    public boolean handleSingle(int keyCode) {
        boolean isHandled = false;
        // Snapshot of the shared flags, taken once per call; the cases below use this source value
        // instead of re-reading DataState. isSleep is true when sleepMode is anything other than
        // 1.
        int source = DataState.currentAppId;
        boolean accOn = DataState.accOn == 1;
        boolean mcuOn = DataState.mcuOn == 1;
        boolean isSleep = DataState.sleepMode != 1;
        boolean anyBoot = DataState.anyBoot == 1;
        int callState = BtState.callActive;
        Log.e("Mcu", "acc : " + accOn + "  mcu : " + mcuOn + "  sleep:" + isSleep + " anyboot:" + anyBoot + " keyCode:" + keyCode);
        // Key 220 has its own power path. With sleepMode equal to 1 and accOn not 1, two MCU
        // frames are sent; otherwise, if the MCU flag is off, only the first frame goes out. Every
        // other key sends that single frame only when the MCU is off and anyBoot is 1. Any frame
        // sent ends the call with true.
        if (keyCode == 220) {
            if (!isSleep && !accOn) {
                isHandled = true;
                sendKeys(0x01, 0x00, 0x01);
                sendKeys(0x01, 0xAA, 0x91);
            } else if (!mcuOn) {
                isHandled = true;
                sendKeys(0x01, 0x00, 0x01);
            }
        } else {
            if (!mcuOn && anyBoot) {
                isHandled = true;
                sendKeys(0x01, 0x00, 0x01);
            }
        }
        if (isHandled) return true;

        if (mcuOn) {
            switch (keyCode) {

                // Both steps go to SoundManager.handleKeyCommand in this order: -6 first, then -1
                // for key 24 or -2 for key 25. Keys 404 and 405 below send -1 and -2 without the
                // -6 step.
                case 24:
                    SoundManager.handleKeyCommand(-6);
                    SoundManager.handleKeyCommand(-1);
                    return true;

                case 25:
                    SoundManager.handleKeyCommand(-6);
                    SoundManager.handleKeyCommand(-2);
                    return true;

                // These codes are replayed to the system as a synthetic down and up pair through
                // sendKeyPress, not handled here.
                case 3:
                case 4:
                case 19:
                case 20:
                case 21:
                case 22:
                case 82:
                case 113:
                case 114:
                    sendKeyPress(keyCode);
                    return true;

                // Transport-style keys are translated per app by dispatchMapped, using the source
                // snapshot taken at the start of this call.
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 126:
                case 127:
                case 130:
                    dispatchMapped(keyCode, source);
                    return true;

                case 129:
                    // Written fully qualified because the imported TimeState is the app.radio2
                    // one. app.dvd.TimeState has its own listener, which is also used by the app
                    // id 4 cases.
                    app.dvd.TimeState.listener.eject();
                    return true;

                case 5:
                    handleCallKey();
                    return true;

                case 6:
                    playOrPause();
                    return true;

                // Swallowed with no action while the MCU is on, so from this method these codes
                // never reach dispatchMapped.
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 28:
                case 67:
                case 522:
                case 533:
                    return true;

                // With app id 1 the radio listener gets setMode(2); any other app gets the key
                // injected, like the navigation keys above.
                case 84:
                    if (source == 1) {
                        TimeState.listener.setMode(2);
                        return true;
                    }
                    sendKeyPress(keyCode);
                    return true;

                case 91:
                    SoundManager.handleKeyCommand(-5);
                    SoundManager.handleKeyCommand(-6);
                    return true;

                case 187:
                    AppLauncher.showRecentApps();
                    return true;

                // Volume step of 2, after the -6 command. The step size is the only difference
                // from 402 and 403, which use 3.
                case 400:
                    SoundManager.handleKeyCommand(-6);
                    increaseVolume(2);
                    return true;

                case 401:
                    SoundManager.handleKeyCommand(-6);
                    decreaseVolume(2);
                    return true;

                case 402:
                    SoundManager.handleKeyCommand(-6);
                    increaseVolume(3);
                    return true;

                case 403:
                    SoundManager.handleKeyCommand(-6);
                    decreaseVolume(3);
                    return true;

                case 404:
                    SoundManager.handleKeyCommand(-1);
                    return true;

                case 405:
                    SoundManager.handleKeyCommand(-2);
                    return true;

                // Each key launches a fixed appMap id. For example, 517 asks for id 6, which
                // initAppMap never adds, so launchApp returns false and the key is reported as
                // unhandled. 537 does the same unless the media app was installed at construction.
                case 512:
                    return launchApp(4);
                case 513:
                    return launchApp(1);
                case 514:
                    return launchApp(2);
                case 515:
                    return launchApp(3);
                case 516:
                    return launchApp(5);
                case 517:
                    return launchApp(6);
                case 518:
                    return launchApp(8);
                case 519:
                    return launchApp(9);
                case 537:
                    return launchApp(7);

                // launchMode 1 opens the primary app and 2 the secondary one. Any other value does
                // nothing, but the key is still consumed.
                case 520: {
                    int launchMode = DeviceState.launchMode;
                    if (launchMode == 1) {
                        AppLauncher.launchPrimaryApp();
                        return true;
                    }
                    if (launchMode == 2) {
                        AppLauncher.launchSecondaryApp();
                    }
                    return true;
                }

                case 521:
                    AppLauncher.openSettingsApp();
                    return true;

                case 523:
                    AppLauncher.openSystemSettings();
                    return true;

                case 524:
                    AppLauncher.openDateSettings();
                    return true;

                case 525:
                    AppLauncher.launchUsbApp();
                    return true;

                case 526:
                    AppLauncher.launchByMode();
                    return true;

                case 527:
                    MainControl.setSourceMode(1);
                    return true;

                case 528:
                    AppLauncher.launchVoiceFallback();
                    return true;
                case 529:
                    AppLauncher.launchSmartHome();
                    return true;
                case 530:
                    AppLauncher.launchDApp();
                    return true;
                // Keys 531, 544 and 543 share one shape. With phone mode active they seek the
                // radio listener by -1, -2 or -3; otherwise they open the startup app.
                case 531:
                    if (AppLauncher.isPhoneModeActive()) {
                        TimeState.listener.seek(-1);
                    } else {
                        AppLauncher.launchStartupApp();
                    }
                    return true;

                case 532:
                    MainControl.toggleDisplayMode();
                    return true;

                case 534:
                    AppLauncher.refreshForeground();
                    return true;

                case 535:
                    AppLauncher.postDelayedRestart();
                    return true;

                case 536:
                    AppLauncher.launchZ3App();
                    return true;

                case 538:
                    AppLauncher.launchXApp();
                    return true;

                case 539:
                    AppLauncher.launchYApp();
                    return true;

                case 540:
                    AppLauncher.closeCurrentApp();
                    return true;

                case 541:
                    nextSource();
                    return true;

                case 543:
                    if (AppLauncher.isPhoneModeActive()) {
                        TimeState.listener.seek(-3);
                    } else {
                        AppLauncher.launchStartupApp();
                    }
                    return true;

                case 544:
                    if (AppLauncher.isPhoneModeActive()) {
                        TimeState.listener.seek(-2);
                    } else {
                        AppLauncher.launchStartupApp();
                    }
                    return true;

                case 545:
                    AppLauncher.launchVideoApp();
                    return true;

                case 546:
                    return true;

                // Keys 547 to 553 pass a command index from 0 to 6 to runWhenReady. The fallback
                // re-enters handleSingle with 85, 88 or 87, and that re-entry goes through the
                // power and MCU checks again.
                case 547:
                    runWhenReady(0, new Runnable() {
                        @Override
                        public void run() {
                            KeyDispatcher.this.handleSingle(85);
                        }
                    });
                    return true;

                case 548:
                    runWhenReady(1, new Runnable() {
                        @Override
                        public void run() {
                            KeyDispatcher.this.handleSingle(88);
                        }
                    });
                    return true;

                case 549:
                    runWhenReady(2, new Runnable() {
                        @Override
                        public void run() {
                            KeyDispatcher.this.handleSingle(87);
                        }
                    });
                    return true;

                case 550:
                    runWhenReady(3, new Runnable() {
                        @Override
                        public void run() {
                            KeyDispatcher.this.handleSingle(88);
                        }
                    });
                    return true;

                case 551:
                    runWhenReady(4, new Runnable() {
                        @Override
                        public void run() {
                            KeyDispatcher.this.handleSingle(87);
                        }
                    });
                    return true;

                case 552:
                    runWhenReady(5, new Runnable() {
                        @Override
                        public void run() {
                            KeyDispatcher.this.handleSingle(88);
                        }
                    });
                    return true;

                case 553:
                    runWhenReady(6, new Runnable() {
                        @Override
                        public void run() {
                            KeyDispatcher.this.handleSingle(87);
                        }
                    });
                    return true;

                case 555:
                    MainControl.setSwitchMode(2);
                    return true;

                // Toggle: a flag of 0 becomes 1, and any other value, not only 1, becomes 0.
                case 556:
                    if (DataState.toggleFlag == 0) {
                        MainControl.setFlag(1);
                    } else {
                        MainControl.setFlag(0);
                    }
                    return true;

                case 557:
                    AppLauncher.launchScreenCalibration();
                    return true;

                case 558:
                    MainControl.setScreenMode(2);
                    return true;

                // Sends 1 and then 0 to remote id 1003, with a 10 ms pause between them, giving a
                // short pulse. The sleep blocks the calling thread for that time.
                case 559:
                    CanbusManager.getInstance().sendToRemote(1003, new int[]{1}, null, null);
                    SystemUtil.sleep(10L);
                    CanbusManager.getInstance().sendToRemote(1003, new int[]{0}, null, null);
                    return true;

                case 560:
                    AppLauncher.launchLastApp();
                    return true;

                case 561:
                    stepForward();
                    return true;

                case 562:
                    stepBackward();
                    return true;

                // Keys 563 to 567 act for one app id only: 1 for the first three, 4 for the repeat
                // keys. For any other app they are consumed silently.
                case 563:
                    if (source == 1) {
                        TimeState.listener.togglePlay();
                    }
                    return true;

                case 564:
                    if (source == 1) {
                        TimeState.listener.pause();
                    }
                    return true;

                case 565:
                    if (source == 1) {
                        TimeState.listener.stop();
                    }
                    return true;

                case 566:
                    if (source == 4) {
                        app.dvd.TimeState.listener.toggleRepeat();
                    }
                    return true;

                case 567:
                    if (source == 4) {
                        app.dvd.TimeState.listener.setRepeatMode(2);
                    }
                    return true;

                case 568:
                    SoundManager.setLoudCmd(2);
                    return true;

                case 569:
                    MainControl.adjustLevel(-4);
                    return true;

                case 570:
                    MainControl.adjustLevel(-5);
                    return true;

                // Reads the system font scale and writes the next step only when it differs from
                // the current one. Worked values: 1.0 gives 1.25, 1.3 gives 1.35, and 1.4 gives
                // 1.0. If the setting is missing, SettingNotFoundException is printed and the key
                // is still consumed.
                case 571:
                    try {
                        float scale = Settings.System.getFloat(App.getInstance().getContentResolver(), Settings.System.FONT_SCALE);
                        float fontScale = 1.25f;
                        // cycle 1.25 -> 1.35 -> 1.0
                        if (!(scale < 1.25f)) {
                            if (scale < 1.35f) {
                                fontScale = 1.35f;
                            } else if (scale >= 1.35f) {
                                fontScale = 1.f;
                            } else {
                                fontScale = scale;
                            }
                        }

                        if (scale != fontScale) {
                            Log.e("Gestrue", String.format("font scale : %.2f, fontScale: %.2f", scale, fontScale));
                            Settings.System.putFloat(App.getInstance().getContentResolver(), Settings.System.FONT_SCALE, fontScale);
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;

                case 572:
                    AudioDevice.getInstance().nextMode();
                    return true;

                case 573:
                    A2dpManager.getInstance().onStateChange(0);
                    return true;

                // Deferred by 50 ms on handler, so the phone state is read when the runnable runs,
                // not when the key arrived. Phone state 3, 4 or 5, or isCarplayVisible() together
                // with phoneCallActive, turns the key into 6; otherwise it becomes 87. Debounce is
                // reset before the new code is dispatched through KeyDispatcher2.
                case 574:
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            int phoneState = BtState.phoneState;
                            int target;
                            if (phoneState == 4 || phoneState == 5 || phoneState == 3
                                    || (ZLink.getInstance().isCarplayVisible() && ZLink.getInstance().phoneCallActive)) {
                                target = 6;
                            } else {
                                target = 87;
                            }
                            KeyDispatcher2.getInstance().resetDebounce();
                            KeyDispatcher2.getInstance().dispatch(target);
                        }
                    }, 50L);
                    return true;

                // Same deferral as 574, but only phone state 4 or the visible-call case picks 5;
                // otherwise 88. Keys 587 and 588 below mirror 574 and 575 with the media codes
                // swapped: 587 falls back to 88 and 588 to 87.
                case 575:
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            int phoneState = BtState.phoneState;
                            int target;
                            if (phoneState == 4 || (ZLink.getInstance().isCarplayVisible() && ZLink.getInstance().phoneCallActive)) {
                                target = 5;
                            } else {
                                target = 88;
                            }
                            KeyDispatcher2.getInstance().resetDebounce();
                            KeyDispatcher2.getInstance().dispatch(target);
                        }
                    }, 50L);
                    return true;

                // With phone state 0 or 1, or no Bluetooth listener, the key goes to ZLink as
                // event 1500, and only when isCarplayVisible() is true. Otherwise onVolumeSet gets
                // 0 when hfpState is 1, and 1 for any other value.
                case 576:
                    if (BtState.phoneState == 0 || BtState.phoneState == 1 || BtState.btListener == null) {
                        if (ZLink.getInstance().isCarplayVisible()) {
                            ZLink.getInstance().sendKeyEvent(1500);
                        }
                    } else {
                        BtState.btListener.onVolumeSet(BtState.hfpState == 1 ? 0 : 1);
                    }
                    return true;

                case 577:
                    MainController.getInstance().rotateScreen(1);
                    return true;

                case 587:
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            int phoneState = BtState.phoneState;
                            int target;
                            if (phoneState == 4 || phoneState == 5 || phoneState == 3
                                    || ((ZLink.getInstance().isCarplayVisible() && ZLink.getInstance().phoneCallActive))) {
                                target = 6;
                            } else {
                                target = 88;
                            }
                            KeyDispatcher2.getInstance().resetDebounce();
                            KeyDispatcher2.getInstance().dispatch(target);
                        }
                    }, 50L);
                    return true;

                case 588:
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            int phoneState = BtState.phoneState;
                            int target;
                            if (phoneState == 4 || ((ZLink.getInstance().isCarplayVisible() && ZLink.getInstance().phoneCallActive))) {
                                target = 5;
                            } else {
                                target = 87;
                            }
                            KeyDispatcher2.getInstance().resetDebounce();
                            KeyDispatcher2.getInstance().dispatch(target);
                        }
                    }, 50L);
                    return true;

                case 589:
                    MainControl.openMenu();
                    return true;

                // sends the key's offset from 590
                case 590:
                case 591:
                case 592:
                case 593:
                case 594:
                case 595:
                case 596:
                case 597:
                case 598:
                case 599:
                case 600:
                case 601:
                case 602:
                case 603:
                case 604:
                case 605:
                case 606:
                case 607:
                case 608:
                case 609:
                case 610:
                case 611:
                case 612:
                case 613:
                case 614:
                case 622:
                    // Example: 590 sends 0, 614 sends 24, and 622, the one code outside the run,
                    // sends 32.
                    MainControl.sendCommand(0x87, keyCode - 590);
                    return true;

                case 615:
                    AppLauncher.launchAppByPackage("com.valdetra.rearcamera");
                    return true;

                case 619:
                    AppLauncher.launchAppByPackage("com.valdetra.hicar");
                    return true;

                // The package named in DataState.targetPackage is force-stopped first. It is then
                // reported to AudioFocusManager as having lost audio focus and as no longer using
                // audio.
                case 620:
                    SystemController.forceStopApp(DataState.targetPackage);
                    AudioFocusManager.onAudioFocusChanged(DataState.targetPackage, false);
                    AudioFocusManager.updateAudioUsage(DataState.targetPackage, false, -1, -1);
                    return true;

                // These codes go out whole under command 0x85. The default branch uses the same
                // command id, since 133 equals 0x85.
                case 616:
                case 617:
                case 618:
                case 621:
                case 623:
                case 624:
                case 625:
                case 626:
                case 627:
                case 628:
                case 629:
                case 630:
                case 631:
                case 632:
                    MainControl.sendCommand(0x85, keyCode);
                    return true;

                case 633:
                    MainController.getInstance().saveCustomApp();
                    return true;

                // Deferred 50 ms, like 574. The key becomes 85 when three things hold: no phone
                // state 3, 4 or 5; isCarlinkTop() is false or the sensor mode is 0 or less; and
                // there is no visible call. Otherwise a sensor mode of 1 or less gives 5 and a
                // higher one gives 6. For example, phone state 4 with sensor mode 2 gives 6.
                case 634:
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            int screenMode = MainController.getInstance().getSensorMode();
                            int phoneState = BtState.phoneState;
                            int target;
                            if (phoneState != 4
                                    && phoneState != 5
                                    && phoneState != 3
                                    && ((!CarlinkManager.getInstance().isCarlinkTop()
                                    || screenMode <= 0) && ((!ZLink.getInstance().isCarplayVisible()
                                    || !ZLink.getInstance().phoneCallActive)))) {
                                target = 85;
                            } else if (screenMode <= 0 || screenMode == 1) {
                                target = 5;
                            } else {
                                target = 6;
                            }
                            KeyDispatcher2.getInstance().resetDebounce();
                            KeyDispatcher2.getInstance().dispatch(target);
                        }
                    }, 50L);
                    return true;

                case 1045:
                    AppLauncher.startAppByPackage("com.valdetra.carlink");
                    return true;

                // Codes above 0x7530 (30000) are forwarded whole as command 133, so 30001 is sent
                // as 30001. Codes up to 30000 with no case return false, the plain unhandled
                // result.
                default:
                    if (keyCode > 0x7530) {
                        MainControl.sendCommand(133, keyCode);
                        return true;
                    }
                    return false;
            }
        }
        return true;
    }

    /**
     * Acts only when BtState.defaultGain is 0, 1, 2 or 3; other values do nothing. pipBt comes
     * from a system property that reads as false when unset.
     */
    public void handleCallKey() {
        boolean pipBt = SystemProperties.getBoolean("syu.bt.show.pip", false);
        boolean topBt = AppLauncher.isNavTop();
        boolean btav = DataState.currentAppId == 3;

        SystemServices.getLogger().log(LogType.ZLINK,
                "HANDLE ==>> CALL EVENT : CALL " +
                        "pipBt: " + pipBt +
                        " topBt: " + topBt +
                        " btav: " + btav + "  DataBt.sKeyDialHandle:" + BtState.defaultGain);

        switch (BtState.defaultGain) {
            case 0:
            case 2:
            case 3:
                // By operator precedence this reads as (not pipBt and callDialMode not 1) or phone
                // state not 4. So onStatusChanged(0) is sent directly only when phone state is 4
                // and either pipBt is set or callDialMode is 1. Otherwise the nav-top test
                // decides: nav on top with current app not 3 sends onStatusChanged(0), and
                // anything else launches the dial screen.
                if (!pipBt && DataState.callDialMode != 1 || BtState.phoneState != 4) {
                    if (topBt && !btav) {
                        BtState.btListener.onStatusChanged(0);
                    } else {
                        AppLauncher.launchBtDial();
                    }
                } else {
                    BtState.btListener.onStatusChanged(0);
                }
                break;

            case 1:
                // Value 1 adds a first check: phone state 5 or 3 sends onStatusChanged(1) before
                // the logic shared with 0, 2 and 3.
                if (BtState.phoneState == 5 || BtState.phoneState == 3) {
                    BtState.btListener.onStatusChanged(1);
                } else if (!pipBt && DataState.callDialMode != 1 || BtState.phoneState != 4) {
                    if (topBt && !btav) {
                        BtState.btListener.onStatusChanged(0);
                    } else {
                        AppLauncher.launchBtDial();
                    }
                } else {
                    BtState.btListener.onStatusChanged(0);
                }
                break;
        }
    }

    /**
     * Builds the intent by priority. A non-empty action wins, narrowed to pkg when one is given.
     * Without an action, pkg plus clsName gives an explicit component, and pkg alone asks the
     * package manager for its launch intent. If nothing is built, including when the package has
     * no launch intent, nothing happens.
     */
    public void launchIntent(Context ctx, String action, String pkg, String clsName) {
        Intent intent = null;
        if (!SystemUtil.isNullOrEmpty(action)) {
            intent = new Intent(action);
            if (!SystemUtil.isNullOrEmpty(pkg)) {
                intent.setPackage(pkg);
            }
        } else if (!SystemUtil.isNullOrEmpty(pkg)) {
            if (!SystemUtil.isNullOrEmpty(clsName)) {
                intent = new Intent();
                intent.setComponent(new ComponentName(pkg, clsName));
            } else {
                intent = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
            }
        }
        if (intent != null) {
            // launchApp passes the application context, and starting an activity from a
            // non-activity context needs FLAG_ACTIVITY_NEW_TASK. Any exception from startActivity
            // is swallowed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try {
                ctx.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns false when appId has no entry, and handleSingle passes that on as unhandled. A
     * present entry returns true even if launchIntent starts nothing.
     */
    public boolean launchApp(int appId) {
        AppTarget target = appMap.get(appId);
        boolean hasTarget = (target != null);
        if (hasTarget) {
            launchIntent(application, target.action, target.packageName, target.className);
        }
        return hasTarget;
    }

    /**
     * AppTarget takes package, action and class in that order, so each entry here launches by an
     * action string scoped to its package, with no class name. With the media app installed, ids
     * 1, 3, 8 and 7 all point into that one package; otherwise 1, 3 and 8 use separate packages
     * and 7 is absent. Ids 2, 4, 5 and 9 are added in both cases.
     */
    public void initAppMap() {
        if (AppLauncher.isMediaAppInstalled()) {
            appMap.append(1, new AppTarget("com.valdetra.media", "com.valdetra.radio", null));
            appMap.append(3, new AppTarget("com.valdetra.media", "com.valdetra.btav", null));
            appMap.append(8, new AppTarget("com.valdetra.media", "com.valdetra.music", null));
            appMap.append(7, new AppTarget("com.valdetra.media", "com.valdetra.online", null));
        } else {
            appMap.append(1, new AppTarget("com.valdetra.radio", "com.valdetra.radio", null));
            appMap.append(3, new AppTarget("com.valdetra.bt", "com.valdetra.btav", null));
            appMap.append(8, new AppTarget("com.valdetra.music", "com.valdetra.music", null));
        }
        appMap.append(4, new AppTarget("com.valdetra.dvd", "com.valdetra.dvd", null));
        appMap.append(2, new AppTarget("com.valdetra.bt", "com.valdetra.bt", null));
        appMap.append(5, new AppTarget("com.valdetra.av", "com.valdetra.av", null));
        appMap.append(9, new AppTarget("com.valdetra.video", "com.valdetra.video", null));
    }

    /**
     * For app ids 7, 8 and 9 with a non-negative mapped value, sends command 37 with the app id
     * and the mapped value; for example, key 87 on app 8 maps to 5 and sends 37, 8, 5. Any other
     * app, or a mapped value of -1, falls back to a system media key with the original key code.
     */
    public void dispatchFallback(Integer mapped, int keyCode) {
        int source = DataState.currentAppId;
        if (source != 8 && source != 9 && source != 7 || mapped < 0) {
            sendMediaKey(keyCode);
        } else {
            MainControl.sendCommand(37, source, mapped);
        }
    }

    /**
     * Sends a full press: a down event followed by an up event for the same code.
     */
    public void sendMediaKey(int keyCode) {
        sendMediaButton(KeyEvent.ACTION_DOWN, keyCode);
        sendMediaButton(KeyEvent.ACTION_UP, keyCode);
    }

    /**
     * Picks the delivery path per player. When DataState.thirdPlayerPkg contains the substring
     * checked here and its version code is below 4400, the event is broadcast as
     * ACTION_MEDIA_BUTTON; otherwise AudioManager.dispatchMediaKeyEvent delivers it. A null
     * package always takes the AudioManager path.
     */
    public void sendMediaButton(int action, int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent evt = new KeyEvent(action, keyCode);
        int versionCode = AppLauncher.getVersionCode(DataState.thirdPlayerPkg);
        String playerPkg = DataState.thirdPlayerPkg;
        if (playerPkg != null && playerPkg.contains("kuwo") && versionCode < 4400) {
            intent.putExtra(Intent.EXTRA_KEY_EVENT, evt);
            App.getInstance().sendBroadcast(intent);
        } else {
            SystemServices.getAudioManager().dispatchMediaKeyEvent(evt);
        }
    }

    /**
     * Passes the varargs values straight to SerialDeviceSetup.sendMcuData; handleSingle uses it
     * for the power frames.
     */
    public void sendKeys(int... keys) {
        SerialDeviceSetup.sendMcuData(keys);
    }

    /**
     * Picks modeListA when listMode is 0, else modeListB. It takes the index indexOfFirstGreater
     * returns for currentIndex, steps back one with wrap-around, and clamps that entry to
     * 0..maxLevel before setEqMode. With 5 entries, a returned 0 gives index 4 and a returned 3
     * gives 2; adding count before the modulo keeps 0 from going negative. An empty list makes the
     * modulo throw ArithmeticException.
     */
    public void nextSource() {
        int[] modeList;
        if (DataState.listMode == 0) {
            modeList = DataState.modeListA;
        } else {
            modeList = DataState.modeListB;
        }
        int count = modeList.length;
        int idx = (BrightnessController.indexOfFirstGreater(modeList, DataState.currentIndex) + count - 1) % count;
        int level = IntClamp.clamp(modeList[idx], 0, DataState.maxLevel);
        MainControl.setEqMode(level);
    }

    /**
     * Lowers the channelCount value by step without going below 0, so 1 with step 2 gives 0. At 0
     * nothing is sent. The result reaches handleKeyCommand as a non-negative value, unlike the
     * negative codes used elsewhere.
     */
    public void decreaseVolume(int step) {
        int cur = EqState.channelCount;
        boolean hasVolume = (cur > 0);
        if (hasVolume) {
            SoundManager.handleKeyCommand(Math.max(cur - step, 0));
        }
    }

    /**
     * Raises the value by step, capped at EqState.gridSize; with gridSize 30, 29 plus 3 gives 30.
     * Nothing is sent once the value has reached gridSize.
     */
    public void increaseVolume(int step) {
        int cur = EqState.channelCount;
        boolean hasRoom = (cur < EqState.gridSize);
        if (hasRoom) {
            SoundManager.handleKeyCommand(Math.min(cur + step, EqState.gridSize));
        }
    }

    /**
     * Injects a down event now and posts the matching up event 80 ms later on
     * MainHandler.closeVideo2(). Both events carry the same down time, so together they form one
     * press. The key code is kept in a final local for the runnable.
     */
    public void sendKeyPress(int keyCode) {

        SystemServices.getLogger().log(LogType.ZLINK, "sendKeyEvent ===============>>>> keyCode ");
        final long code = keyCode;
        final long now = SystemClock.uptimeMillis();
        injectKeyEvent(keyCode, KeyEvent.ACTION_DOWN, 0, now, now);

        MainHandler.closeVideo2().postDelayed(new Runnable() {
            public void run() {
                injectKeyEvent((int) code, KeyEvent.ACTION_UP, 0, SystemClock.uptimeMillis(), now);
            }
        }, 80L);
    }

    /**
     * Builds a KeyEvent with repeat count 0, meta state 0, device id -1, scan code 0 and source
     * 257, with the caller's flags ORed with 0x08 and 0x40. For KEYCODE_HOME only, setDisplayId(0)
     * is invoked by reflection before the event goes to SystemUtil.injectKeyEvent with 0 as its
     * second argument.
     */
    public void injectKeyEvent(int keyCode, int action, int extraFlags, long eventTime, long downTime) {
        boolean interestingKey = (keyCode == KeyEvent.KEYCODE_HOME);

        KeyEvent evt = new KeyEvent(downTime, eventTime, action,
                keyCode, 0, 0, -1, 0, extraFlags | 0x08 | 0x40, 257);

        if (interestingKey) {

            ReflectUtil.invokeMethod(KeyEvent.class.getName(),
                    evt, "setDisplayId",
                    new Class[]{int.class},
                    0);
        }
        SystemUtil.injectKeyEvent(evt, 0);
    }

    /**
     * Gate for keys 547 to 553. With CanBusState.pollFlag at 0 it only shows the not-ready notice.
     * Otherwise app ids 9 and 10 run the fallback on the calling thread, and every other app sends
     * command 0x3c with cmd.
     */
    public void runWhenReady(final int cmd, Runnable fallback) {
        int source = DataState.currentAppId;
        if (CanBusState.pollFlag == 0) {
            MainControl.showNotReady();
            return;
        }
        if (source == 9 || source == 10) {
            fallback.run();
        } else {
            MainControl.sendCommand(0x3c, cmd);
        }
    }

    /**
     * Chosen per current app id. App 1 moves next when playMode is 0, fast-forwards when it is 3,
     * and does nothing in other modes. App 4 calls the DVD listener's rewind; apps 8, 9 and 10 go
     * to seekForward; app 6 moves the TempState listener next; app 3 calls onPrevious. Other ids
     * do nothing.
     */
    public void stepForward() {
        int source = DataState.currentAppId;
        if (source == 1) {
            int playMode = TimeState.playMode;
            if (playMode == 0) {
                TimeState.listener.next();
            } else if (playMode == 3) {
                TimeState.listener.fastForward();
            }
        } else if (source == 4) {
            app.dvd.TimeState.listener.rewind();
        } else if (source == 8 || source == 9 || source == 10) {
            seekForward(source);
        } else if (source == 6) {
            TempState.listener.next();
        } else if (source == 3) {
            BtState.btListener.onPrevious();
        }
    }

    /**
     * Counterpart of stepForward. App 1 tests TimeState.playState instead of playMode: 1 goes to
     * previous and 4 rewinds. App 4 calls the DVD listener's fastForward, and app 3 calls
     * onOpenPhonebook.
     */
    public void stepBackward() {
        int source = DataState.currentAppId;
        if (source == 1) {
            int playState = TimeState.playState;
            if (playState == 1) {
                TimeState.listener.previous();
            } else if (playState == 4) {
                TimeState.listener.rewind();
            }
        } else if (source == 4) {
            app.dvd.TimeState.listener.fastForward();
        } else if (source == 8 || source == 9 || source == 10) {
            seekBackward(source);
        } else if (source == 6) {
            TempState.listener.previous();
        } else if (source == 3) {
            BtState.btListener.onOpenPhonebook();
        }
    }

    /**
     * gainKey is pressed on every call, before any branch. When the top package matches
     * AppConfig.galleryPackage, command 37 goes out with -1 and 5, and the source is ignored.
     * Otherwise apps 8 and 9 send 37 with their id and 5, the value keyMappings gives key 87 for
     * them. App 13 sends the preset-off frame, and anything else, including 10, gets a system
     * media-next key.
     */
    public void seekForward(int source) {

        ControlKeys.gainKey.press();
        if (SystemUtil.equalsNonNull(AppConfig.galleryPackage, AppLauncher.getTopPackage())) {
            MainControl.sendCommand(37, -1, 0x05);
            return;
        }
        switch (source) {
            case 8:
            case 9:
                MainControl.sendCommand(37, source, 5);
                break;
            case 13:
                CanbusFactory.sendPresetOff();
                break;
            default:
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
                break;
        }
    }

    /**
     * Mirror of seekForward. muteKey is pressed first, and the value sent is 4, which keyMappings
     * gives key 88 on apps 8 and 9. App 13 sends preset-on, and the default is media-previous.
     */
    public void seekBackward(int source) {
        ControlKeys.muteKey.press();
        if (SystemUtil.equalsNonNull(AppConfig.galleryPackage, AppLauncher.getTopPackage())) {
            MainControl.sendCommand(37, -1, 0x04);
            return;
        }
        switch (source) {
            case 8:
            case 9:
                MainControl.sendCommand(37, source, 0x04);
                break;
            case 13:
                CanbusFactory.sendPresetOn();
                break;
            default:
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                break;
        }
    }

    /**
     * Phone state 4 calls onFinish; any other state, including 0, calls onCallWaiting.
     */
    public void playOrPause() {
        if (BtState.phoneState == 4) {
            BtState.btListener.onFinish();
        } else {
            BtState.btListener.onCallWaiting();
        }
    }

    /**
     * Finds the per-app value. No table for keyCode means mapped is the key code itself, while a
     * table without an entry for source gives -1. For example, 87 on app 8 gives 5; 87 on app 2
     * gives -1 and ends as a media key in dispatchFallback; 130, which has no table, stays 130.
     */
    public void dispatchMapped(int keyCode, int source) {
        SparseIntArray syncArr = keyMappings.get(keyCode, null);
        Integer mapped = syncArr == null ? keyCode : syncArr.get(source, -1);
        switch (keyCode) {
            // Cases 28 and 67 fall through. For app 2 with a mapped value they send
            // onVolumeChanged(1) or onVolumeChanged(0) and return; otherwise they join the 7 to 18
            // group.
            case 28:
                if (source == 2 && mapped >= 0) {
                    BtState.btListener.onVolumeChanged(1);
                    return;
                }
                // fall through
            case 67:
                if (source == 2 && mapped >= 0) {
                    BtState.btListener.onVolumeChanged(0);
                    return;
                }
                // fall through
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                // Checked in order: app 1 selects presets 0 to 6 only, app 6 sets the temperature
                // to the mapped value, app 4 selects that item, and app 2 passes it to
                // onStatusChanged. App 7 with a mapped value does nothing here, and every other
                // case goes to dispatchFallback. For example, key 16 on app 6 maps to 19 and sets
                // 19, while key 7 on app 1 has no entry, gives -1 and falls back.
                if (source == 1 && mapped >= 0 && mapped <= 6) {
                    TimeState.listener.selectPreset(mapped);
                } else if (source == 6 && mapped >= 0) {
                    TempState.listener.setTemperature(mapped);
                } else if (source == 4 && mapped >= 0) {
                    app.dvd.TimeState.listener.selectItem(mapped);
                } else if (source == 2 && mapped >= 0) {
                    BtState.btListener.onStatusChanged(mapped);
                } else if (source != 7 || mapped < 0) {
                    dispatchFallback(mapped, keyCode);
                }
                return;

            case 66:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 126:
            case 127:
            case 130:
                // For app 1 the table turns 89 into 561, 90 into 562 and 85 into 84, so those
                // route to stepForward, stepBackward and setMode(2). A mapped value not listed
                // here, such as 563 for key 126, does nothing but still returns.
                if (source == 1 && mapped >= 0) {
                    if (mapped == 87) {
                        TimeState.listener.next();
                    } else if (mapped == 88) {
                        TimeState.listener.previous();
                    } else if (mapped == 565) {
                        TimeState.listener.stop();
                    } else if (mapped == 564) {
                        TimeState.listener.pause();
                    } else if (mapped == 562) {
                        stepBackward();
                    } else if (mapped == 561) {
                        stepForward();
                    } else if (mapped == 84) {
                        TimeState.listener.setMode(2);
                    }
                    return;
                }

                if (source == 6 && mapped >= 0) {
                    if (mapped == 87) {
                        TempState.listener.next();
                    } else if (mapped == 88) {
                        TempState.listener.previous();
                    }
                    return;
                }

                // App 3 gets identity values from the table, except 66, which becomes 85. 87 and
                // 88 call onPrevious and onOpenPhonebook, the same calls stepForward and
                // stepBackward make for app 3.
                if (source == 3 && mapped >= 0) {
                    switch (mapped) {
                        case 126:
                            BtState.btListener.onHangUp();
                            break;
                        case 127:
                            BtState.btListener.onPause();
                            break;
                        case 85:
                            BtState.btListener.onPlayPause();
                            break;
                        case 86:
                            BtState.btListener.onSync();
                            break;
                        case 87:
                            BtState.btListener.onPrevious();
                            break;
                        case 88:
                            BtState.btListener.onOpenPhonebook();
                            break;
                    }
                    return;
                }

                // App 4 maps each code to itself, except 66, which becomes 85 and so calls
                // playPause. Codes without a case return with no action.
                if (source == 4 && mapped >= 0) {
                    switch (mapped) {
                        case 126:
                            app.dvd.TimeState.listener.play();
                            break;

                        case 127:
                            app.dvd.TimeState.listener.pause();
                            break;

                        case 85:
                            app.dvd.TimeState.listener.playPause();
                            break;

                        case 86:
                            app.dvd.TimeState.listener.stop();
                            break;

                        case 87:
                            app.dvd.TimeState.listener.next();
                            break;

                        case 88:
                            app.dvd.TimeState.listener.previous();
                            break;

                        case 89:
                            app.dvd.TimeState.listener.fastForward();
                            break;

                        case 90:
                            app.dvd.TimeState.listener.rewind();
                            break;

                        default:
                            break;
                    }
                    return;
                }

                // Apps 13 and 11 react only to 87 (preset off) and 88 (preset on). Key 85 on app
                // 13 has no entry, gets -1, skips this branch and ends as a media key. Key 130 has
                // no table at all, keeps 130, enters this branch and returns with no action.
                if (mapped >= 0 && (source == 13 || source == 11)) {
                    if (mapped == 87) {
                        CanbusFactory.sendPresetOff();
                    } else if (mapped == 88) {
                        CanbusFactory.sendPresetOn();
                    }
                    return;
                }
                dispatchFallback(mapped, keyCode);
                return;

            default:
                dispatchFallback(mapped, keyCode);
                return;
        }
    }

    /**
     * Intent data for one launcher id. The constructor takes package, action and class in that
     * order, which differs from the field order, and launchIntent treats each of them as optional.
     */
    public class AppTarget {

        public String packageName;
        public String action;
        public String className;

        public AppTarget(String pkg, String action, String cls) {
            this.packageName = pkg;
            this.action = action;
            this.className = cls;
        }

    }

    /**
     * The first argument is the incoming key code, the second the app id, and the third the value
     * dispatchMapped reads. Under the keyMappings lock the inner table is fetched or created, then
     * updated, and stored only when it is new. A repeated pair keeps the last value written.
     */
    public void addMapping(int source, int targetSource, int key) {
        synchronized (keyMappings) {
            boolean flag = keyMappings.indexOfKey(source) >= 0;
            SparseIntArray sources = keyMappings.get(source, new SparseIntArray());
            sources.put(targetSource, key);
            if (!flag) {
                keyMappings.put(source, sources);
            }
        }
    }

    /**
     * App 2 maps keys 7 to 18 and 81 to values 2 to 14, and 28 to itself. Apps 4, 7, 8 and 9 map
     * keys 7 to 16 to 0 to 9. App 6 maps 7 to 20 and 8 to 16 onto 11 to 19, and app 1 maps 8 to 13
     * to presets 1 to 6. Transport keys get command values for apps 7 to 9 (87 gives 5, 88 gives
     * 4, 66 gives 1), identity values for apps 3 and 4, and step and mode codes for app 1.
     */
    public void initMappings() {
        addMapping(28, 2, 28);
        addMapping(28, 2, 28);
        addMapping(7, 2, 2);
        addMapping(8, 2, 3);
        addMapping(9, 2, 4);
        addMapping(10, 2, 5);
        addMapping(11, 2, 6);
        addMapping(12, 2, 7);
        addMapping(13, 2, 8);
        addMapping(14, 2, 9);
        addMapping(15, 2, 10);
        addMapping(16, 2, 11);
        addMapping(81, 2, 12);
        addMapping(17, 2, 13);
        addMapping(18, 2, 14);
        addMapping(7, 6, 20);
        addMapping(8, 6, 11);
        addMapping(9, 6, 12);
        addMapping(10, 6, 13);
        addMapping(11, 6, 14);
        addMapping(12, 6, 15);
        addMapping(13, 6, 16);
        addMapping(14, 6, 17);
        addMapping(15, 6, 18);
        addMapping(16, 6, 19);
        addMapping(7, 4, 0);
        addMapping(8, 4, 1);
        addMapping(9, 4, 2);
        addMapping(10, 4, 3);
        addMapping(11, 4, 4);
        addMapping(12, 4, 5);
        addMapping(13, 4, 6);
        addMapping(14, 4, 7);
        addMapping(15, 4, 8);
        addMapping(16, 4, 9);
        addMapping(7, 7, 0);
        addMapping(8, 7, 1);
        addMapping(9, 7, 2);
        addMapping(10, 7, 3);
        addMapping(11, 7, 4);
        addMapping(12, 7, 5);
        addMapping(13, 7, 6);
        addMapping(14, 7, 7);
        addMapping(15, 7, 8);
        addMapping(16, 7, 9);
        addMapping(7, 8, 0);
        addMapping(8, 8, 1);
        addMapping(9, 8, 2);
        addMapping(10, 8, 3);
        addMapping(11, 8, 4);
        addMapping(12, 8, 5);
        addMapping(13, 8, 6);
        addMapping(14, 8, 7);
        addMapping(15, 8, 8);
        addMapping(16, 8, 9);
        addMapping(7, 9, 0);
        addMapping(8, 9, 1);
        addMapping(9, 9, 2);
        addMapping(10, 9, 3);
        addMapping(11, 9, 4);
        addMapping(12, 9, 5);
        addMapping(13, 9, 6);
        addMapping(14, 9, 7);
        addMapping(15, 9, 8);
        addMapping(16, 9, 9);
        addMapping(8, 1, 1);
        addMapping(9, 1, 2);
        addMapping(10, 1, 3);
        addMapping(11, 1, 4);
        addMapping(12, 1, 5);
        addMapping(13, 1, 6);
        addMapping(126, 8, 0);
        addMapping(127, 8, 2);
        addMapping(85, 8, 1);
        addMapping(86, 8, 3);
        addMapping(87, 8, 5);
        addMapping(88, 8, 4);
        addMapping(89, 8, 7);
        addMapping(90, 8, 6);
        addMapping(66, 8, 1);
        addMapping(126, 7, 0);
        addMapping(127, 7, 2);
        addMapping(85, 7, 1);
        addMapping(86, 7, 3);
        addMapping(87, 7, 5);
        addMapping(88, 7, 4);
        addMapping(89, 7, 7);
        addMapping(90, 7, 6);
        addMapping(66, 7, 1);
        addMapping(126, 9, 0);
        addMapping(127, 9, 2);
        addMapping(85, 9, 1);
        addMapping(86, 9, 3);
        addMapping(87, 9, 5);
        addMapping(88, 9, 4);
        addMapping(89, 9, 7);
        addMapping(90, 9, 6);
        addMapping(66, 9, 1);
        addMapping(126, 4, 126);
        addMapping(127, 4, 127);
        addMapping(85, 4, 85);
        addMapping(86, 4, 86);
        addMapping(87, 4, 87);
        addMapping(88, 4, 88);
        addMapping(89, 4, 89);
        addMapping(90, 4, 90);
        addMapping(66, 4, 85);
        addMapping(126, 3, 126);
        addMapping(127, 3, 127);
        addMapping(85, 3, 85);
        addMapping(66, 3, 85);
        addMapping(86, 3, 86);
        addMapping(87, 3, 87);
        addMapping(88, 3, 88);
        addMapping(87, 6, 87);
        addMapping(88, 6, 88);
        addMapping(87, 1, 87);
        addMapping(88, 1, 88);
        addMapping(89, 1, 561);
        addMapping(90, 1, 562);
        addMapping(126, 1, 563);
        addMapping(85, 1, 84);
        addMapping(87, 13, 87);
        addMapping(88, 13, 88);
        addMapping(87, 11, 87);
        addMapping(88, 11, 88);
    }

}
