/*
 * Turns CAN-bus key codes into head-unit actions, and picks the serial speed and frame handler for
 * the configured CAN type. dispatchKey is the entry point for keys. It passes each (key, action)
 * pair through upgrade, key-lock, radio-mode and listener checks, wakes mute and backlight, and
 * tracks a held volume key. It then switches on the key code to a KeyEventRouter call or to a
 * handle* method here, most of which act only on action 0. Many handlers send a key event to the
 * foreground app when CanBusState.pollFlag is non-zero, send a numbered event through
 * sendCanbusEvent when that app's package has one of two prefixes, and call MainControl when
 * pollFlag is 0. computeBaudRate and createFrameDecoder read the CAN type from the low 16 bits of
 * CanBusState.lastSource, and syncBaudRate pushes the speed to the MCU.
 */
package app.canbus2;

import app.audio.KeyEventRouter;
import app.audio.ListenerRegistry;
import app.bluetooth.BtState;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.control2.ModelConfig;
import app.core.SystemController;
import app.core.SystemServices;
import app.dvd.TimeState;
import app.input.KeyDispatcher2;
import protocol.SerialDeviceSetup;
import app.radio2.RadioConfig;
import app.radio2.RadioState;
import app.settings.DataState;
import app.settings.MainControl;
import app.sound.EqProcessor;
import app.sound.EqState;
import app.sound.SoundManager;
import app.upgrade.CanState;
import app.util.AppLauncher;
import app.util.IntClamp;
import app.util.KeepAliveHandler;
import app.util.TaskCallback;
import app.util.TickTimer;
import module.sound.AudioDevice;
import util.log.LogType;

/**
 * Every member is static, so callers use the class name and all state is shared across calls
 * through the two fields below and the DataState, CanBusState and EqState statics.
 */
public class DisplayHelper {
      // Set while canbus key 7 is held down
      public static int pendingVolumeToggle;
      // Set while canbus key 8 is held down
      public static int volumeToggle;

      /**
       * Key 42 reaches this from dispatchKey. Like most handlers here it ignores every action
       * other than 0, so the matching release does nothing.
       */
      public static void handleStepForward(int action) {
            if (action == 0) {
                  MainControl.stepForward();
            }
      }

      /**
       * Key 43 reaches this; only action 0 steps back.
       */
      public static void handleStepBack(int action) {
            if (action == 0) {
                  MainControl.stepBack();
            }
      }

      /**
       * Key 44 reaches this; only action 0 seeks forward.
       */
      public static void handleSeekForward(int action) {
            if (action == 0) {
                  MainControl.seekForward();
            }
      }

      /**
       * Key 45 reaches this; only action 0 seeks backward.
       */
      public static void handleSeekBackward(int action) {
            if (action == 0) {
                  MainControl.seekBackward();
            }
      }

      /**
       * Key 46 reaches this. It acts only on action 0 and is paired with handleAmpOff on key 47.
       */
      public static void handleAmpOn(int action) {
            if (action == 0) {
                  MainControl.ampOn();
            }
      }

      /**
       * Key 47 reaches this; only action 0 switches the amplifier off.
       */
      public static void handleAmpOff(int action) {
            if (action == 0) {
                  MainControl.ampOff();
            }
      }

      /**
       * Key 48 reaches this; the opposite direction is handleBandPrev on key 51.
       */
      public static void handleBandNext(int action) {
            if (action == 0) {
                  MainControl.bandNext();
            }
      }

      /**
       * Key 51 reaches this; only action 0 moves to the previous band.
       */
      public static void handleBandPrev(int action) {
            if (action == 0) {
                  MainControl.bandPrev();
            }
      }

      /**
       * Key 50 reaches this; only action 0 advances the mode.
       */
      public static void handleModeNext(int action) {
            if (action == 0) {
                  MainControl.modeNext();
            }
      }

      /**
       * Key 4 reaches this, or key 3 when the canbus_key_next system property is 1. When the
       * current app id is 11 or 13, the command goes through SystemController with that id. Every
       * other app gets code 87 dispatched through KeyDispatcher2.
       */
      public static void handleNaviNext(int action) {
            if (action == 0) {
                  int appId = DataState.currentAppId;
                  if (appId != 11 && appId != 13) {
                        KeyDispatcher2.getInstance().dispatch(87);
                  } else {
                        SystemController.sendNaviNextKey(appId);
                  }
            }
      }

      /**
       * Key 37 reaches this; only action 0 shows the menu.
       */
      public static void handleShowMenu(int action) {
            if (action == 0) {
                  MainControl.showMenu();
            }
      }

      /**
       * Key 18 reaches this; it is the only key below 26 that is not routed straight to
       * KeyEventRouter apart from the navi and volume keys.
       */
      public static void handleLaunchNaviApp(int action) {
            if (action == 0) {
                  MainControl.launchNaviApp();
            }
      }

      /**
       * Key 36 reaches this; only action 0 toggles the phone.
       */
      public static void handleTogglePhone(int action) {
            if (action == 0) {
                  MainControl.togglePhone();
            }
      }

      /**
       * Key 54 reaches this; only action 0 starts voice input.
       */
      public static void handleStartVoice(int action) {
            if (action == 0) {
                  MainControl.startVoice();
            }
      }

      /**
       * Mirror of handleNaviNext, reached by key 3 by default or key 4 when canbus_key_next is 1.
       * App ids 11 and 13 use SystemController.sendNaviPrevKey; all others get code 88 through
       * KeyDispatcher2.
       */
      public static void handleNaviPrev(int action) {
            if (action == 0) {
                  int appId = DataState.currentAppId;
                  if (appId != 11 && appId != 13) {
                        KeyDispatcher2.getInstance().dispatch(88);
                  } else {
                        SystemController.sendNaviPrevKey(appId);
                  }
            }
      }

      /**
       * Key 66 reaches this. It acts only on a press while the current app id is 4, so on any
       * other screen the key is silently dropped.
       */
      public static void handleDvdAdjust(int action) {
            if (action == 0 && DataState.currentAppId == 4) {
                  TimeState.timerHandle.adjust(2);
            }
      }

      /**
       * Key 65 reaches this; like handleDvdAdjust it requires app id 4 and action 0.
       */
      public static void handleDvdReset(int action) {
            if (action == 0 && DataState.currentAppId == 4) {
                  TimeState.timerHandle.reset();
            }
      }

      /**
       * Key 33 reaches this. With pollFlag 0 it opens navigation through MainControl. Otherwise it
       * sends key 22 to the foreground app, or canbus event 3 when pollFlag is 2 and 4 for any
       * other non-zero pollFlag if the top package has either prefix. handleJumpPage uses the same
       * two events the other way round.
       */
      public static void handleOpenMenu(int action) {
            if (action == 0) {
                  if (CanBusState.pollFlag != 0) {
                        // getTopPackage is asked twice, once per prefix. If either prefix matches,
                        // the foreground app gets no key event and the canbus event is sent
                        // instead.
                        if (!AppLauncher.getTopPackage().startsWith("com.valdetra") && !AppLauncher.getTopPackage().startsWith("com.android.launcher")) {
                              SystemController.sendKeyEventBoth(22);
                        } else {
                              sendCanbusEvent(CanBusState.pollFlag == 2 ? 3 : 4);
                        }
                  } else {
                        MainControl.openNavi();
                  }
            }
      }

      /**
       * Key 30 reaches this. appId is read before the action test but is used only by the
       * platform-app branch. For a non-prefix top package the order is fixed: the navigation
       * package gets broadcast 1, a platform app gets the previous key, and any other app gets key
       * event 21.
       */
      public static void handleNaviApp(int action) {
            int appId = DataState.currentAppId;
            if (action == 0) {
                  if (CanBusState.pollFlag != 0) {
                        if (!AppLauncher.getTopPackage().startsWith("com.valdetra") && !AppLauncher.getTopPackage().startsWith("com.android.launcher")) {
                              if (AppLauncher.isTopPackage("com.autonavi.amapauto")) {
                                    SystemController.sendNaviBroadcast(1);
                              } else if (SystemController.isPlatformApp(AppLauncher.getTopPackage())) {
                                    SystemController.sendNaviPrevKey(appId);
                              } else {
                                    SystemController.sendKeyEventBoth(21);
                              }
                        } else {
                              // Under a prefixed top package this sends event 6 when pollFlag is 2
                              // and event 5 otherwise, the reverse of handleNaviBack.
                              sendCanbusEvent(CanBusState.pollFlag == 2 ? 6 : 5);
                        }
                  } else {
                        // With pollFlag 0 the key opens the app list instead of stepping anything.
                        MainControl.openApps();
                  }
            }
      }

      /**
       * Keys 80 and 81 call this, passing 0 or 1 chosen from pollFlag rather than a real key
       * action. Unlike the other navi handlers it ignores pollFlag and the package prefixes and
       * tests the top package in fixed order. The navigation package comes first, then an exact
       * package name, then a platform app, and everything else falls back to a canbus event.
       */
      public static void handleNaviFallback(int action) {
            int appId = DataState.currentAppId;
            if (action == 0) {
                  // Argument 0 takes the previous direction: broadcast 1, key 21, sendNaviPrevKey,
                  // or event 5.
                  if (AppLauncher.isTopPackage("com.autonavi.amapauto")) {
                        SystemController.sendNaviBroadcast(1);
                  } else if (AppLauncher.getTopPackage().equals("com.zjinnova.zlink")) {
                        SystemController.sendKeyEventBoth(21);
                  } else if (SystemController.isPlatformApp(AppLauncher.getTopPackage())) {
                        SystemController.sendNaviPrevKey(appId);
                  } else {
                        sendCanbusEvent(5);
                  }
            } else if (AppLauncher.isTopPackage("com.autonavi.amapauto")) {
                  SystemController.sendNaviBroadcast(0);
            } else if (AppLauncher.getTopPackage().equals("com.zjinnova.zlink")) {
                  SystemController.sendKeyEventBoth(22);
            } else if (SystemController.isPlatformApp(AppLauncher.getTopPackage())) {
                  SystemController.sendNaviNextKey(appId);
            } else {
                  sendCanbusEvent(6);
            }
      }

      /**
       * Key 31 reaches this and mirrors handleNaviApp. For a non-prefix top package, the
       * navigation package gets broadcast 0, a platform app gets the next key, and other apps get
       * key event 22. A prefixed top package gets event 5 when pollFlag is 2 and 6 otherwise. With
       * pollFlag 0, MainControl handles the back press.
       */
      public static void handleNaviBack(int action) {
            int appId = DataState.currentAppId;
            if (action == 0) {
                  if (CanBusState.pollFlag != 0) {
                        if (!AppLauncher.getTopPackage().startsWith("com.valdetra") && !AppLauncher.getTopPackage().startsWith("com.android.launcher")) {
                              if (AppLauncher.isTopPackage("com.autonavi.amapauto")) {
                                    SystemController.sendNaviBroadcast(0);
                              } else if (SystemController.isPlatformApp(AppLauncher.getTopPackage())) {
                                    SystemController.sendNaviNextKey(appId);
                              } else {
                                    SystemController.sendKeyEventBoth(22);
                              }
                        } else {
                              sendCanbusEvent(CanBusState.pollFlag == 2 ? 5 : 6);
                        }
                  } else {
                        MainControl.pressNaviBack();
                  }
            }
      }

      /**
       * Key 64 reaches this. All radio handlers act only on a press while the current app id is 1,
       * so radio keys do nothing on other screens.
       */
      public static void handleRadioNext(int action) {
            if (action == 0 && DataState.currentAppId == 1) {
                  RadioState.radioHandle.nextChannel();
            }
      }

      /**
       * Key 39 reaches this; it steps the radio forward by 2 under the same app id 1 check.
       */
      public static void handleRadioStepForward(int action) {
            if (action == 0 && DataState.currentAppId == 1) {
                  RadioState.radioHandle.stepForward(2);
            }
      }

      /**
       * Key 68 reaches this; it starts a radio scan only on app id 1.
       */
      public static void handleRadioScan(int action) {
            if (action == 0 && DataState.currentAppId == 1) {
                  RadioState.radioHandle.scan();
            }
      }

      /**
       * Key 67 reaches this; it selects the previous channel only on app id 1.
       */
      public static void handleRadioPrev(int action) {
            if (action == 0 && DataState.currentAppId == 1) {
                  RadioState.radioHandle.previousChannel();
            }
      }

      /**
       * Key 58 reaches this; only action 0 opens the settings app.
       */
      public static void handleOpenSettingsApp(int action) {
            if (action == 0) {
                  AppLauncher.openSettingsApp();
            }
      }

      /**
       * Adds a task to TickTimer.tick100Ms; nothing in this class calls it. A caller that adds a
       * task should later pass the same Runnable instance to removeTick100Ms, because removal is
       * by that reference.
       */
      public static void addTick100Ms(Runnable task) {
            TickTimer.tick100Ms.addTask(task);
      }

      /**
       * Key 78 reaches this; it steps the radio backward by 2, the mirror of
       * handleRadioStepForward, only on app id 1.
       */
      public static void handleRadioStepBackward(int action) {
            if (action == 0 && DataState.currentAppId == 1) {
                  RadioState.radioHandle.stepBackward(2);
            }
      }

      /**
       * Adds a task to TickTimer.tick1000Ms. Pair it with removeTick1000Ms using the same Runnable
       * instance.
       */
      public static void addTick1000Ms(Runnable task) {
            TickTimer.tick1000Ms.addTask(task);
      }

      /**
       * Key 56 reaches this; only action 0 opens the date settings.
       */
      public static void handleOpenDateSettings(int action) {
            if (action == 0) {
                  AppLauncher.openDateSettings();
            }
      }

      /**
       * Key 75 reaches this; a press dispatches code 544 through KeyDispatcher2.
       */
      public static void handleMainKey(int action) {
            if (action == 0) {
                  KeyDispatcher2.getInstance().dispatch(544);
            }
      }

      /**
       * Key 52 reaches this; only action 0 launches the GPS app.
       */
      public static void handleLaunchGps(int action) {
            if (action == 0) {
                  AppLauncher.launchGpsApp();
            }
      }

      /**
       * Key 62 reaches this. A press sends canbus command 1008 with all three extra arguments
       * null.
       */
      public static void handleCanbusCommand(int action) {
            if (action == 0) {
                  CanbusFactory.sendCanbusCommand(1008, null, null, null);
            }
      }

      /**
       * Key 34 reaches this by default, or key 35 when canbus_key_next is 1. Under a prefixed top
       * package it sends event 1 whatever the non-zero pollFlag, and otherwise key event 19. With
       * pollFlag 0 it cycles the source, the same call key 27 makes.
       */
      public static void handleAuxKey(int action) {
            if (action == 0) {
                  if (CanBusState.pollFlag != 0) {
                        if (!AppLauncher.getTopPackage().startsWith("com.valdetra") && !AppLauncher.getTopPackage().startsWith("com.android.launcher")) {
                              SystemController.sendKeyEventBoth(19);
                        } else {
                              sendCanbusEvent(1);
                        }
                  } else {
                        MainControl.cycleSource();
                  }
            }
      }

      /**
       * Key 73 reaches this; it makes the same toggleMedia call as handleMediaPlay on key 38.
       */
      public static void handleMediaToggle(int action) {
            if (action == 0) {
                  MainControl.toggleMedia();
            }
      }

      /**
       * Key 71 reaches this; a press adjusts volume by -2, twice the step of key 72.
       */
      public static void handleVolumeStepLarge(int action) {
            if (action == 0) {
                  MainControl.adjustVolume(-2);
            }
      }

      /**
       * Key 53 reaches this; only action 0 launches the video list.
       */
      public static void handleLaunchVideoList(int action) {
            if (action == 0) {
                  AppLauncher.launchVideoList();
            }
      }

      /**
       * Key 72 reaches this; a press adjusts volume by -1.
       */
      public static void handleVolumeStepSmall(int action) {
            if (action == 0) {
                  MainControl.adjustVolume(-1);
            }
      }

      /**
       * Key 77 reaches this. It sets Bluetooth mode 0 only on a press while the current app id is
       * 2.
       */
      public static void handleBtCommand(int action) {
            if (action == 0 && DataState.currentAppId == 2) {
                  BtState.btListener.setBtMode(0);
            }
      }

      /**
       * Key 83 reaches this. On a press it flips on DataState.mcuOn: 0 gives setPanel(1), and any
       * other value gives setPanel(0).
       */
      public static void handleToggleRoute(int action) {
            if (action == 0) {
                  if (DataState.mcuOn == 0) {
                        MainControl.setPanel(1);
                  } else {
                        MainControl.setPanel(0);
                  }
            }
      }

      /**
       * Key 76 reaches this; only action 0 launches the Bluetooth AV screen.
       */
      public static void handleBtAv(int action) {
            if (action == 0) {
                  AppLauncher.launchBtAv();
            }
      }

      /**
       * Key 69 reaches this. It is one of the few handlers that acts on both edges: action 0 sets
       * route 1, and any other action sets route 0 and then switches back to the app recorded in
       * DataState.activeAppId.
       */
      public static void handleAppSwitch(int action) {
            if (action == 0) {
                  MainControl.setRoute(1);
            } else {
                  MainControl.setRoute(0);
                  int activeApp = DataState.activeAppId;
                  // An activeAppId of -1 means no recorded app, so the switch goes to app 0.
                  if (activeApp != -1) {
                        // App 4 is restored in two steps: first app 0, then app 4 again after 1000
                        // ms, but only if TimeState.timeActive is still non-zero then. If it was
                        // cleared within that second, the unit stays on app 0.
                        if (activeApp == 4) {
                              DataState.appHandler.switchApp(0);
                              // The delayed task reads timeActive when it runs, not at release
                              // time, so the check sees the state one second later.
                              KeepAliveHandler.getInstance().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                          if (TimeState.timeActive != 0) {
                                                DataState.appHandler.switchApp(4);
                                          }
                                    }
                              }, 1000L);
                        } else {
                              // Any other recorded app is restored at once, with no delay or extra
                              // check.
                              DataState.appHandler.switchApp(DataState.activeAppId);
                        }
                  } else {
                        DataState.appHandler.switchApp(0);
                  }
            }
      }

      /**
       * Key 57 reaches this; only action 0 launches the calculator.
       */
      public static void handleLaunchCalculator(int action) {
            if (action == 0) {
                  AppLauncher.launchCalculator();
            }
      }

      // Serial baud rate for the configured CAN type: low 16 bits are the type, high 16 bits the variant
      public static int computeBaudRate() {
            // Example: lastSource = (54 << 16) | 160 = 3539104 gives canType 160 and subType 54,
            // so case 160 returns 57600. The same type with subType 0 returns 38400.
            int source = CanBusState.lastSource;
            int canType = source & 0xffff;
            // The shift is arithmetic, but the mask keeps only the low 16 bits, so even a negative
            // source yields a variant from 0 to 65535.
            int subType = source >> 16 & 0xffff;
            switch (canType) {
                  case 4:
                  case 5:
                        return 9600;
                  case 6:
                        return 19200;
                  case 15:
                  case 18:
                        return 19200;
                  case 28:
                        return 9600;
                  case 62:
                  case 67:
                  case 76:
                  case 79:
                        return 19200;
                  case 82:
                  case 83:
                        return 9600;
                  case 95:
                  case 96:
                  case 97:
                  case 98:
                  case 99:
                  case 102:
                  case 105:
                  case 106:
                  case 111:
                        return 19200;
                  // Type 112 runs at 57600 only for the ten variants listed below; any other
                  // variant, including 0, gets 38400.
                  case 112:
                        if (subType != 49 && subType != 50 && subType != 51 && subType != 56 && subType != 57 && subType != 58
                                    && subType != 75 && subType != 111 && subType != 122 && subType != 133) {
                              return 38400;
                        }
                        return 57600;
                  case 119:
                  case 123:
                        return 19200;
                  case 127:
                        return 9600;
                  case 137:
                  case 131209:
                        return 19200;
                  case 140:
                  case 147:
                        return 9600;
                  case 153:
                  case 156:
                  case 131225:
                        return 19200;
                  // Type 160 is faster only for variant 54; all its other variants share the
                  // default speed.
                  case 160:
                        if (subType == 54) {
                              return 57600;
                        }
                        return 38400;
                  case 163:
                        return 19200;
                  case 180:
                        return 9600;
                  case 186:
                  case 187:
                        return 19200;
                  case 198:
                  case 199:
                        return 9600;
                  case 204:
                        return 19200;
                  case 213:
                        return 9600;
                  case 215:
                  case 217:
                  case 221:
                        return 19200;
                  case 226:
                  case 229:
                        return 9600;
                  // Type 232 drops to 19200 only for variant 1 and otherwise uses 38400.
                  case 232:
                        if (subType == 1) {
                              return 19200;
                        }
                        return 38400;
                  case 234:
                  case 235:
                  case 238:
                  case 239:
                  case 249:
                        return 19200;
                  case 274:
                  case 276:
                  case 295:
                  case 65810:
                        return 9600;
                  // Type 298 uses 57600 for the eight listed variants and 38400 for the rest.
                  case 298:
                        if (subType != 46 && subType != 47 && subType != 60 && subType != 61 && subType != 64 && subType != 73
                                    && subType != 74 && subType != 85) {
                              return 38400;
                        }
                        return 57600;
                  case 328:
                  case 339:
                  case 362:
                  case 65864:
                  case 65875:
                        return 19200;
                  // Types 375, 462 and 463 are the only ones set to 115200.
                  case 375:
                        return 115200;
                  case 393:
                  case 65929:
                  case 131465:
                  case 262537:
                        return 19200;
                  // Type 398 has a three-way split: variants 4 and 5 get 38400, variants 0 and 1
                  // get 1200, and all others get 19200. createFrameDecoder splits the same type
                  // differently, so both switches must be changed together.
                  case 398:
                        if (subType != 4 && subType != 5) {
                              if (subType != 0 && subType != 1) {
                                    return 19200;
                              }
                              return 1200;
                        }
                        return 38400;
                  case 423:
                        return 19200;
                  // Type 439 slows to 19200 only for variants 138 and 246.
                  case 439:
                        if (subType != 138 && subType != 246) {
                              return 38400;
                        }
                        return 19200;
                  case 447:
                        return 19200;
                  case 448:
                        return 57600;
                  case 449:
                        return 19200;
                  // Type 452 slows to 19200 only for variants 37 and 134.
                  case 452:
                        if (subType != 37 && subType != 134) {
                              return 38400;
                        }
                        return 19200;
                  // Type 455 uses 57600 for variants 45, 87 and 181 and 38400 otherwise.
                  case 455:
                        if (subType != 45 && subType != 87 && subType != 181) {
                              return 38400;
                        }
                        return 57600;
                  case 462:
                  case 463:
                        return 115200;
                  // Every type not listed, including 0 and 424, falls here and gets 38400.
                  default:
                        return 38400;
            }
      }

      /**
       * Key 63 reaches this; only action 0 launches the JView app.
       */
      public static void handleLaunchJView(int action) {
            if (action == 0) {
                  AppLauncher.launchJView();
            }
      }

      // Picks the frame handler for the configured CAN type; the variant is taken from the argument
      public static CanBusHandler createFrameDecoder(int config) {
            // The type comes from CanBusState.lastSource, while the variant comes from the config
            // argument, so the two may come from different values. Types that are not split by
            // variant ignore the argument entirely.
            int canType = CanBusState.lastSource & 0xffff;
            int subType = config >> 16 & 0xffff;
            // Each call returns a new handler instance; nothing is cached here, so callers keep
            // the one they are given.
            switch (canType) {
                  // Types 0 and 426 get the same DefaultCanHandler as every unlisted type.
                  case 0:
                  case 426:
                        return new DefaultCanHandler();
                  case 1:
                  case 8:
                  case 9:
                  case 10:
                  case 29:
                  case 32:
                  case 34:
                  case 38:
                  case 43:
                  case 55:
                  case 66:
                  case 67:
                  case 76:
                  case 87:
                  case 94:
                  case 101:
                  case 104:
                  case 125:
                  case 126:
                  case 130:
                  case 136:
                  case 144:
                  case 145:
                  case 150:
                  case 155:
                  case 164:
                  case 179:
                  case 183:
                  case 206:
                  case 207:
                  case 223:
                  case 224:
                  case 228:
                  case 230:
                  case 241:
                  case 243:
                  case 256:
                  case 268:
                  case 269:
                  case 313:
                  case 322:
                  case 325:
                  case 346:
                  case 368:
                  case 375:
                  case 376:
                  case 399:
                  case 442:
                        return new Type1CanHandler();
                  case 2:
                  case 19:
                  case 20:
                  case 22:
                  case 24:
                  case 25:
                  case 26:
                  case 27:
                  case 31:
                  case 35:
                  case 39:
                  case 40:
                  case 41:
                  case 44:
                  case 47:
                  case 48:
                  case 51:
                  case 58:
                  case 60:
                  case 61:
                  case 68:
                  case 69:
                  case 70:
                  case 71:
                  case 77:
                  case 80:
                  case 81:
                  case 85:
                  case 88:
                  case 100:
                  case 112:
                  case 113:
                  case 114:
                  case 116:
                  case 117:
                  case 118:
                  case 120:
                  case 124:
                  case 131:
                  case 134:
                  case 135:
                  case 139:
                  case 141:
                  case 142:
                  case 143:
                  case 151:
                  case 152:
                  case 154:
                  case 157:
                  case 158:
                  case 159:
                  case 160:
                  case 161:
                  case 165:
                  case 167:
                  case 168:
                  case 169:
                  case 170:
                  case 171:
                  case 172:
                  case 174:
                  case 175:
                  case 176:
                  case 177:
                  case 178:
                  case 184:
                  case 185:
                  case 188:
                  case 190:
                  case 194:
                  case 195:
                  case 197:
                  case 202:
                  case 203:
                  case 210:
                  case 211:
                  case 212:
                  case 214:
                  case 216:
                  case 218:
                  case 225:
                  case 227:
                  case 231:
                  case 233:
                  case 237:
                  case 240:
                  case 242:
                  case 244:
                  case 250:
                  case 251:
                  case 253:
                  case 255:
                  case 259:
                  case 262:
                  case 263:
                  case 265:
                  case 266:
                  case 272:
                  case 273:
                  case 274:
                  case 275:
                  case 276:
                  case 277:
                  case 278:
                  case 279:
                  case 280:
                  case 281:
                  case 286:
                  case 287:
                  case 290:
                  case 292:
                  case 298:
                  case 300:
                  case 301:
                  case 305:
                  case 306:
                  case 307:
                  case 309:
                  case 310:
                  case 311:
                  case 312:
                  case 314:
                  case 315:
                  case 318:
                  case 323:
                  case 324:
                  case 326:
                  case 327:
                  case 329:
                  case 330:
                  case 331:
                  case 332:
                  case 333:
                  case 334:
                  case 338:
                  case 340:
                  case 342:
                  case 344:
                  case 348:
                  case 349:
                  case 350:
                  case 353:
                  case 354:
                  case 355:
                  case 358:
                  case 359:
                  case 367:
                  case 369:
                  case 370:
                  case 371:
                  case 373:
                  case 374:
                  case 377:
                  case 378:
                  case 379:
                  case 380:
                  case 382:
                  case 383:
                  case 385:
                  case 386:
                  case 388:
                  case 389:
                  case 390:
                  case 392:
                  case 396:
                  case 397:
                  case 401:
                  case 402:
                  case 403:
                  case 404:
                  case 405:
                  case 406:
                  case 407:
                  case 409:
                  case 410:
                  case 412:
                  case 413:
                  case 414:
                  case 417:
                  case 418:
                  case 422:
                  case 425:
                  case 427:
                  case 428:
                  case 429:
                  case 431:
                  case 432:
                  case 433:
                  case 434:
                  case 437:
                  case 438:
                  case 439:
                  case 452:
                  case 453:
                  case 454:
                  case 455:
                  case 1638698:
                  case 3276820:
                  case 6422589:
                        return new Type2CanHandler();
                  case 3:
                  case 11:
                  case 12:
                  case 13:
                  case 14:
                  case 17:
                  case 21:
                  case 23:
                  case 30:
                  case 33:
                  case 36:
                  case 37:
                  case 42:
                  case 45:
                  case 46:
                  case 49:
                  case 56:
                  case 64:
                  case 65:
                  case 75:
                  case 86:
                  case 90:
                  case 92:
                  case 108:
                  case 109:
                  case 110:
                  case 115:
                  case 121:
                  case 122:
                  case 128:
                  case 129:
                  case 132:
                  case 162:
                  case 166:
                  case 173:
                  case 192:
                  case 222:
                  case 236:
                  case 246:
                  case 247:
                  case 252:
                  case 254:
                  case 260:
                  case 270:
                  case 282:
                  case 289:
                  case 293:
                  case 294:
                  case 297:
                  case 302:
                  case 303:
                  case 304:
                  case 308:
                  case 317:
                  case 319:
                  case 320:
                  case 321:
                  case 336:
                  case 337:
                  case 341:
                  case 345:
                  case 351:
                  case 352:
                  case 357:
                  case 366:
                  case 372:
                  case 394:
                  case 395:
                  case 411:
                  case 415:
                  case 416:
                  case 419:
                  case 420:
                  case 421:
                  case 430:
                  case 443:
                  case 444:
                  case 446:
                        return new Type3CanHandler();
                  case 4:
                        return new Type4CanHandler();
                  case 5:
                  case 28:
                  case 72:
                  case 74:
                  case 82:
                  case 83:
                  case 84:
                  case 111:
                  case 127:
                  case 133:
                  case 140:
                  case 147:
                  case 148:
                  case 156:
                  case 180:
                  case 182:
                  case 191:
                  case 198:
                  case 199:
                  case 201:
                  case 205:
                  case 209:
                  case 213:
                  case 226:
                  case 229:
                  case 239:
                  case 288:
                  case 296:
                  case 335:
                        return new Type5CanHandler();
                  case 6:
                  case 18:
                  case 95:
                  case 96:
                  case 97:
                  case 98:
                  case 99:
                  case 445:
                        return new Type6CanHandler();
                  case 15:
                  case 102:
                  case 119:
                  case 137:
                  case 153:
                  case 249:
                  case 362:
                  case 393:
                  case 447:
                        return new Type15CanHandler();
                  case 16:
                  case 149:
                  case 232:
                        return new Type16CanHandler();
                  case 62:
                  case 106:
                  case 123:
                  case 163:
                  case 186:
                  case 187:
                  case 204:
                  case 215:
                  case 217:
                  case 221:
                  case 234:
                  case 235:
                  case 238:
                  case 339:
                        return new Type62CanHandler();
                  case 79:
                  case 89:
                  case 248:
                  case 291:
                  case 328:
                        return new Type79CanHandler();
                  case 105:
                        return new Type105CanHandler();
                  case 258:
                        return new Type258CanHandler();
                  case 267:
                        return new Type267CanHandler();
                  case 295:
                        return new Type295CanHandler();
                  // Type 398 splits by variant: 5 gives Type2CanHandler, 0 or 1 gives
                  // Type398CanHandler, and every other variant, including 4, gives
                  // Type5CanHandler.
                  case 398:
                        if (subType == 5) {
                              return new Type2CanHandler();
                        }
                        if (subType != 0 && subType != 1) {
                              return new Type5CanHandler();
                        }
                        return new Type398CanHandler();
                  case 423:
                        return new Type423CanHandler();
                  // Type 424 uses Type79CanHandler for variant 0 and Type2CanHandler for any other
                  // variant. Its baud rate falls to the 38400 default.
                  case 424:
                        if (subType == 0) {
                              return new Type79CanHandler();
                        }
                        return new Type2CanHandler();
                  case 448:
                        return new Type448CanHandler();
                  case 449:
                        return new Type449CanHandler();
                  case 450:
                        return new Type450CanHandler();
                  case 460:
                        return new Type460CanHandler();
                  case 461:
                        return new Type461CanHandler();
                  case 462:
                        return new Type462CanHandler();
                  case 463:
                        return new Type463CanHandler();
                  // Any type not listed above gets the default handler rather than null, so
                  // callers always receive an object.
                  default:
                        return new DefaultCanHandler();
            }
      }

      /**
       * Key 61 reaches this; only action 0 launches the light app.
       */
      public static void handleLaunchLight(int action) {
            if (action == 0) {
                  AppLauncher.launchLightApp();
            }
      }

      /**
       * Main key entry. action 0 is treated as a press and 1 as a release. Filters run in a fixed
       * order before the switch: upgrade state, key lock, radio mode, the chip unmute, the mute
       * and backlight wake-up, then the key listener. An event stopped early never reaches the
       * volume bookkeeping or the handlers.
       */
      public static void dispatchKey(int key, int action) {
            // While CanState.upgradeState is 1, or for key -1, the whole method is skipped,
            // including releases. A volume key released during an upgrade therefore leaves
            // heldVolumeKey set.
            if (CanState.upgradeState != 1 && key != -1) {
                  // With keyLock 1, presses of every key except 23 are dropped. Releases still
                  // pass, so held-key state can still clear.
                  if (DataState.keyLock == 1 && key != 23 && action == 0) {
                        return;
                  }
                  // When the radio is active in mode 1, all presses are dropped here, before any
                  // unmute or wake-up happens.
                  if (RadioState.active && RadioConfig.getMode() == 1 && action == 0) {
                        return;
                  }
                  // On chip codes other than 0 and 1, any press unmutes the default EQ handler
                  // when it is an AudioDevice. A null handler fails the checks and is skipped.
                  if (ModelConfig.getChipCode() != 0 && ModelConfig.getChipCode() != 1 && action == 0) {
                        EqProcessor handler = EqState.defaultHandler;
                        if (handler != null && handler instanceof AudioDevice) {
                              ((AudioDevice) handler).applyMute(false);
                        }
                  }
                  // A press of any key except 252 wakes the unit: it clears mute only when mcuOn
                  // is not 1, and turns the backlight back on. Key 252 neither unmutes nor
                  // restores the backlight.
                  if (action == 0 && key != 252) {
                        if (DataState.mcuOn != 1 && DataState.muted == 1) {
                              MainControl.setMute(0);
                        }
                        if (DataState.backlightOff == 1) {
                              MainControl.setBacklightOff(0);
                        }
                  }
                  TaskCallback listener = ListenerRegistry.keyListener;
                  // The listener sees every surviving event as {key, action}. A true result
                  // consumes it unless the action is 1, so a release always continues and held-key
                  // state and release routines still run.
                  if (listener != null && listener.onResult(0, new int[]{key, action}, null, null, null) && action != 1) {
                        return;
                  }
                  // Read here because the tail after the switch, for key 82 and the press-less
                  // fall-through of keys 80 and 81, passes it to sendPlayKey.
                  int appId = DataState.currentAppId;
                  // Track which volume key is held and release it when another key arrives
                  if (key != 7) {
                        if (key != 8) {
                              // heldVolumeKey is 1 while key 7 is down, 2 while key 8 is down, and
                              // 0 when neither is. This branch sends a release to the held routine
                              // but leaves the value unchanged, so each later non-volume event
                              // sends that release again until a key 7 or 8 release resets it to
                              // 0.
                              int heldKey = DataState.heldVolumeKey;
                              if (heldKey == 1) {
                                    KeyEventRouter.volumeUp(1);
                              } else if (heldKey == 2) {
                                    KeyEventRouter.volumeDown(1);
                              }
                        } else if (action == 0) {
                              // Pressing key 8 while key 7 is recorded as held releases volumeUp
                              // first, so the two are not left pressed together before
                              // heldVolumeKey becomes 2.
                              if (DataState.heldVolumeKey == 1) {
                                    KeyEventRouter.volumeUp(1);
                              }
                              DataState.heldVolumeKey = 2;
                        } else {
                              DataState.heldVolumeKey = 0;
                        }
                  } else if (action == 0) {
                        // Mirror for key 7: a held key 8 has volumeDown released before
                        // heldVolumeKey becomes 1.
                        if (DataState.heldVolumeKey == 2) {
                              KeyEventRouter.volumeDown(1);
                        }
                        DataState.heldVolumeKey = 1;
                  } else {
                        DataState.heldVolumeKey = 0;
                  }
                  // Keys 0 to 25, except 3, 4, 7, 8 and 18, pass the raw action straight to
                  // KeyEventRouter, so those routines see both press and release. Most higher keys
                  // go to handlers here that act only on action 0. Any unlisted key returns
                  // without effect.
                  switch (key) {
                        case 0:
                              KeyEventRouter.mute(action);
                              return;
                        case 1:
                              KeyEventRouter.mode(action);
                              return;
                        case 2:
                              KeyEventRouter.menuLong(action);
                              return;
                        case 3:
                              // The canbus_key_next property, default 0, swaps keys 3 and 4. At 0,
                              // key 3 goes to the previous handler and key 4 to the next one. The
                              // same property swaps keys 34 and 35.
                              if (SystemController.getSystemIntProperty("persist.fyt.canbus_key_next", 0) == 1) {
                                    handleNaviNext(action);
                                    return;
                              }
                              handleNaviPrev(action);
                              return;
                        case 4:
                              if (SystemController.getSystemIntProperty("persist.fyt.canbus_key_next", 0) == 1) {
                                    handleNaviPrev(action);
                                    return;
                              }
                              handleNaviNext(action);
                              return;
                        case 5:
                              KeyEventRouter.back(action);
                              return;
                        case 6:
                              KeyEventRouter.home(action);
                              return;
                        case 7:
                              // Only actions 0 and 1 change the flag; any other action leaves it
                              // as it was.
                              if (action == 0) {
                                    pendingVolumeToggle = 1;
                              } else if (action == 1) {
                                    pendingVolumeToggle = 0;
                              }
                              // If key 8 is still flagged as held, its routine gets a release
                              // first. With canbus_key_volume at 0 key 8 drives volumeDown, so
                              // volumeDown(1) is sent before key 7's own event.
                              if (volumeToggle == 1) {
                                    if (SystemController.getSystemIntProperty("persist.fyt.canbus_key_volume", 0) == 1) {
                                          KeyEventRouter.volumeUp(1);
                                    } else {
                                          KeyEventRouter.volumeDown(1);
                                    }
                                    volumeToggle = 0;
                              }
                              // The canbus_key_volume property swaps the two volume keys. At the
                              // default 0, a key 7 press calls volumeUp(0) and a key 8 press calls
                              // volumeDown(0); at 1 it is the reverse.
                              if (SystemController.getSystemIntProperty("persist.fyt.canbus_key_volume", 0) == 1) {
                                    KeyEventRouter.volumeDown(action);
                                    return;
                              }
                              KeyEventRouter.volumeUp(action);
                              return;
                        case 8:
                              // Mirror of key 7: this flag is what key 7 checks before sending its
                              // own event.
                              if (action == 0) {
                                    volumeToggle = 1;
                              } else if (action == 1) {
                                    volumeToggle = 0;
                              }
                              // A key 7 still flagged as held gets its routine released:
                              // volumeUp(1) at property 0, or volumeDown(1) at property 1.
                              if (pendingVolumeToggle == 1) {
                                    if (SystemController.getSystemIntProperty("persist.fyt.canbus_key_volume", 0) == 1) {
                                          KeyEventRouter.volumeDown(1);
                                    } else {
                                          KeyEventRouter.volumeUp(1);
                                    }
                                    pendingVolumeToggle = 0;
                              }
                              if (SystemController.getSystemIntProperty("persist.fyt.canbus_key_volume", 0) == 1) {
                                    KeyEventRouter.volumeUp(action);
                                    return;
                              }
                              KeyEventRouter.volumeDown(action);
                              return;
                        case 9:
                              KeyEventRouter.back(action);
                              return;
                        case 10:
                              KeyEventRouter.backPress(action);
                              return;
                        case 11:
                              KeyEventRouter.voiceCancel(action);
                              return;
                        case 12:
                              KeyEventRouter.voice(action);
                              return;
                        case 13:
                              KeyEventRouter.menu(action);
                              return;
                        case 14:
                              KeyEventRouter.menuAlt(action);
                              return;
                        case 15:
                              KeyEventRouter.fastBackward(action);
                              return;
                        case 16:
                              KeyEventRouter.fastForward(action);
                              return;
                        case 17:
                              KeyEventRouter.map(action);
                              return;
                        case 18:
                              handleLaunchNaviApp(action);
                              return;
                        case 19:
                              KeyEventRouter.cdcMode(action);
                              return;
                        case 20:
                              KeyEventRouter.cdc(action);
                              return;
                        case 21:
                              KeyEventRouter.previousTrack(action);
                              return;
                        case 22:
                              KeyEventRouter.nextTrack(action);
                              return;
                        case 23:
                              KeyEventRouter.playPause(action);
                              return;
                        case 24:
                              KeyEventRouter.answerCall(action);
                              return;
                        case 25:
                              KeyEventRouter.rejectCall(action);
                              return;
                        case 26:
                              handleHomeMain(action);
                              return;
                        case 27:
                              handleCycleSource(action);
                              return;
                        case 28:
                              handleMediaPause(action);
                              return;
                        case 29:
                              handleRevolve(action);
                              return;
                        case 30:
                              handleNaviApp(action);
                              return;
                        case 31:
                              handleNaviBack(action);
                              return;
                        case 32:
                              handleJumpPage(action);
                              return;
                        case 33:
                              handleOpenMenu(action);
                              return;
                        case 34:
                              if (SystemController.getSystemIntProperty("persist.fyt.canbus_key_next", 0) == 1) {
                                    handleNextCanbus(action);
                                    return;
                              }
                              handleAuxKey(action);
                              return;
                        case 35:
                              if (SystemController.getSystemIntProperty("persist.fyt.canbus_key_next", 0) == 1) {
                                    handleAuxKey(action);
                                    return;
                              }
                              handleNextCanbus(action);
                              return;
                        case 36:
                              handleTogglePhone(action);
                              return;
                        case 37:
                              handleShowMenu(action);
                              return;
                        case 38:
                              handleMediaPlay(action);
                              return;
                        case 39:
                              handleRadioStepForward(action);
                              return;
                        case 40:
                              handleOpenPlayer(action);
                              return;
                        case 41:
                              handleClosePanel(action);
                              return;
                        case 42:
                              handleStepForward(action);
                              return;
                        case 43:
                              handleStepBack(action);
                              return;
                        case 44:
                              handleSeekForward(action);
                              return;
                        case 45:
                              handleSeekBackward(action);
                              return;
                        case 46:
                              handleAmpOn(action);
                              return;
                        case 47:
                              handleAmpOff(action);
                              return;
                        case 48:
                              handleBandNext(action);
                              return;
                        case 49:
                              handleStopPlayback(action);
                              return;
                        case 50:
                              handleModeNext(action);
                              return;
                        case 51:
                              handleBandPrev(action);
                              return;
                        case 52:
                              handleLaunchGps(action);
                              return;
                        case 53:
                              handleLaunchVideoList(action);
                              return;
                        case 54:
                              handleStartVoice(action);
                              return;
                        case 55:
                              handleLaunchMode(action);
                              return;
                        case 56:
                              handleOpenDateSettings(action);
                              return;
                        case 57:
                              handleLaunchCalculator(action);
                              return;
                        case 58:
                              handleOpenSettingsApp(action);
                              return;
                        case 59:
                              handleLaunchSync(action);
                              return;
                        case 60:
                              handleRestartCanbusApp(action);
                              return;
                        case 61:
                              handleLaunchLight(action);
                              return;
                        case 62:
                              handleCanbusCommand(action);
                              return;
                        case 63:
                              handleLaunchJView(action);
                              return;
                        case 64:
                              handleRadioNext(action);
                              return;
                        case 65:
                              handleDvdReset(action);
                              return;
                        case 66:
                              handleDvdAdjust(action);
                              return;
                        case 67:
                              handleRadioPrev(action);
                              return;
                        case 68:
                              handleRadioScan(action);
                              return;
                        case 69:
                              handleAppSwitch(action);
                              return;
                        case 70:
                              handleNoop(action);
                              return;
                        case 71:
                              handleVolumeStepLarge(action);
                              return;
                        case 72:
                              handleVolumeStepSmall(action);
                              return;
                        case 73:
                              handleMediaToggle(action);
                              return;
                        case 74:
                              handleAltKey(action);
                              return;
                        case 75:
                              handleMainKey(action);
                              return;
                        case 76:
                              handleBtAv(action);
                              return;
                        case 77:
                              handleBtCommand(action);
                              return;
                        case 78:
                              handleRadioStepBackward(action);
                              return;
                        case 79:
                              // Unlike the handlers above, key 79 opens system settings on every
                              // action, including the release.
                              AppLauncher.openSystemSettings();
                              return;
                        case 80:
                              // Key 80 passes 1 to handleNaviFallback when pollFlag is 2, and 0
                              // otherwise. Key 81 does the reverse. When key 80's action is not 0
                              // it falls into case 81, which also fails its action test and
                              // breaks, and the tail below then does nothing because action is not
                              // 0.
                              if (action == 0) {
                                    if (CanBusState.pollFlag == 2) {
                                          handleNaviFallback(1);
                                          return;
                                    }
                                    handleNaviFallback(0);
                                    return;
                              }
                        case 81:
                              if (action == 0) {
                                    if (CanBusState.pollFlag == 2) {
                                          handleNaviFallback(0);
                                          return;
                                    }
                                    handleNaviFallback(1);
                                    return;
                              }
                              break;
                        case 82:
                              // Key 82 has no case of its own; it breaks to the tail, which acts
                              // on its press.
                              break;
                        case 83:
                              handleToggleRoute(action);
                              return;
                        default:
                              return;
                  }
                  // The tail acts only on a press. An exact package match gets key event 66, a
                  // platform app gets sendPlayKey with the app id read above, and anything else
                  // gets canbus event 0. This is the same target order as handleRevolve, but
                  // without its pollFlag and prefix checks.
                  if (action == 0) {
                        if (AppLauncher.getTopPackage().equals("com.zjinnova.zlink")) {
                              SystemController.sendKeyEventBoth(66);
                        } else if (SystemController.isPlatformApp(AppLauncher.getTopPackage())) {
                              SystemController.sendPlayKey(appId);
                        } else {
                              sendCanbusEvent(0);
                        }
                  }
            }
      }

      /**
       * Key 55 reaches this; only action 0 launches the mode app.
       */
      public static void handleLaunchMode(int action) {
            if (action == 0) {
                  AppLauncher.launchModeApp();
            }
      }

      /**
       * The MCU is told only when the computed rate differs from ProtocolState.frameCount. Command
       * 103 carries the rate as three big-endian bytes: 38400 = 0x009600 sends 0x00, 0x96, 0x00,
       * and 115200 sends 1, 194, 0. Every rate computeBaudRate returns is below 2^24, so three
       * bytes hold it.
       */
      public static void syncBaudRate() {
            int current = ProtocolState.frameCount;
            int baudRate = computeBaudRate();
            if (baudRate != current) {
                  SerialDeviceSetup.sendMcuData(103, baudRate >> 16 & 0xff, baudRate >> 8 & 0xff, baudRate >> 0 & 0xff);
            }
      }

      /**
       * Key 60 reaches this; only action 0 restarts the canbus app.
       */
      public static void handleRestartCanbusApp(int action) {
            if (action == 0) {
                  AppLauncher.restartCanbusApp();
            }
      }

      /**
       * Removes a task added by addTick100Ms. The same Runnable reference must be passed.
       */
      public static void removeTick100Ms(Runnable task) {
            TickTimer.tick100Ms.removeTask(task);
      }

      /**
       * Removes a task added by addTick1000Ms, again by the same Runnable reference.
       */
      public static void removeTick1000Ms(Runnable task) {
            TickTimer.tick1000Ms.removeTask(task);
      }

      /**
       * Key 35 reaches this by default, or key 34 when canbus_key_next is 1. Under a prefixed top
       * package it sends event 2 for any non-zero pollFlag, and otherwise key event 20. With
       * pollFlag 0 it pauses media, the same call key 28 makes.
       */
      public static void handleNextCanbus(int action) {
            if (action == 0) {
                  if (CanBusState.pollFlag != 0) {
                        if (!AppLauncher.getTopPackage().startsWith("com.valdetra") && !AppLauncher.getTopPackage().startsWith("com.android.launcher")) {
                              SystemController.sendKeyEventBoth(20);
                        } else {
                              sendCanbusEvent(2);
                        }
                  } else {
                        MainControl.pauseMedia();
                  }
            }
      }

      /**
       * Sends packet type 60 with the event number. The handlers here use 0 (handleRevolve and the
       * key 82 tail), 1 (handleAuxKey), 2 (handleNextCanbus), 3 and 4 (handleOpenMenu,
       * handleJumpPage) and 5 and 6 (the navi handlers), so the MCU side must agree on these
       * values.
       */
      public static void sendCanbusEvent(int event) {
            MainControl.sendPacket(60, event);
      }

      /**
       * Key 59 reaches this; only action 0 launches the sync app.
       */
      public static void handleLaunchSync(int action) {
            if (action == 0) {
                  AppLauncher.launchSyncApp();
            }
      }

      /**
       * Nothing in this class calls it. The new value is EqState.channelCount minus step, passed
       * through IntClamp.clamp with bounds 0 and EqState.gridSize after the volume view is shown.
       * Example: channelCount 3 and step 5 give -2, which is passed to the clamp with lower bound
       * 0. A negative step moves the other way.
       */
      public static void stepBalanceDown(int step) {
            int value = EqState.channelCount - step;
            SoundManager.showVolumeView();
            SoundManager.handleKeyCommand(IntClamp.clamp(value, 0, EqState.gridSize));
      }

      /**
       * Key 38 reaches this; it makes the same toggleMedia call as key 73.
       */
      public static void handleMediaPlay(int action) {
            if (action == 0) {
                  MainControl.toggleMedia();
            }
      }

      /**
       * Mirror of stepBalanceDown, adding step instead. Example: channelCount 10 and step 5 give
       * 15, which the clamp bounds by gridSize, for instance 12.
       */
      public static void stepBalanceUp(int step) {
            int value = EqState.channelCount + step;
            SoundManager.showVolumeView();
            SoundManager.handleKeyCommand(IntClamp.clamp(value, 0, EqState.gridSize));
      }

      /**
       * Key 29 reaches this. For a non-prefix top package with pollFlag non-zero, a platform app
       * gets sendPlayKey and any other app gets key event 66. A prefixed top package gets canbus
       * event 0. With pollFlag 0 the panel opens instead.
       */
      public static void handleRevolve(int action) {
            int appId = DataState.currentAppId;
            if (action == 0) {
                  if (CanBusState.pollFlag != 0) {
                        if (!AppLauncher.getTopPackage().startsWith("com.valdetra") && !AppLauncher.getTopPackage().startsWith("com.android.launcher")) {
                              if (SystemController.isPlatformApp(AppLauncher.getTopPackage())) {
                                    SystemController.sendPlayKey(appId);
                              } else {
                                    SystemController.sendKeyEventBoth(66);
                              }
                        } else {
                              sendCanbusEvent(0);
                        }
                  } else {
                        MainControl.openPanel();
                  }
            }
      }

      /**
       * Key 28 reaches this; only action 0 pauses media.
       */
      public static void handleMediaPause(int action) {
            if (action == 0) {
                  MainControl.pauseMedia();
            }
      }

      /**
       * Key 27 reaches this. It cycles the source unconditionally, unlike handleAuxKey, which does
       * so only when pollFlag is 0.
       */
      public static void handleCycleSource(int action) {
            if (action == 0) {
                  MainControl.cycleSource();
            }
      }

      /**
       * Key 74 reaches this; a press dispatches code 543 through KeyDispatcher2, next to
       * handleMainKey's 544.
       */
      public static void handleAltKey(int action) {
            if (action == 0) {
                  KeyDispatcher2.getInstance().dispatch(543);
            }
      }

      /**
       * Key 26 reaches this. ProtocolState.handler receives the raw action first, and a true
       * result consumes every action except 1. A release still continues past that check, but only
       * action 0 dispatches code 6, so a release never dispatches.
       */
      public static void handleHomeMain(int action) {
            TaskCallback handler = ProtocolState.handler;
            if (handler != null && handler.onResult(action, null, null, null, null) && action != 1) {
                  return;
            }
            if (action == 0) {
                  KeyDispatcher2.getInstance().dispatch(6);
            }
      }

      /**
       * Key 32 reaches this. When pollFlag is non-zero it logs the top package to the settings
       * store under LogType.CANBUS before routing. A prefixed top package gets event 4 when
       * pollFlag is 2 and 3 otherwise, the reverse of handleOpenMenu. With pollFlag 0 the canbus
       * screen is toggled.
       */
      public static void handleJumpPage(int action) {
            if (action == 0) {
                  if (CanBusState.pollFlag != 0) {
                        SystemServices.getSettingsStore().log(LogType.CANBUS, "JumpPage.topApp() = " + AppLauncher.getTopPackage());
                        if (!AppLauncher.getTopPackage().startsWith("com.valdetra") && !AppLauncher.getTopPackage().startsWith("com.android.launcher")) {
                              SystemController.sendKeyEventBoth(21);
                        } else {
                              sendCanbusEvent(CanBusState.pollFlag == 2 ? 4 : 3);
                        }
                  } else {
                        MainControl.toggleCanbus();
                  }
            }
      }

      /**
       * Key 49 reaches this; only action 0 stops playback.
       */
      public static void handleStopPlayback(int action) {
            if (action == 0) {
                  MainControl.stopPlayback();
            }
      }

      /**
       * Key 40 reaches this; only action 0 opens the player.
       */
      public static void handleOpenPlayer(int action) {
            if (action == 0) {
                  MainControl.openPlayer();
            }
      }

      /**
       * Key 41 reaches this; only action 0 closes the panel.
       */
      public static void handleClosePanel(int action) {
            if (action == 0) {
                  MainControl.closePanel();
            }
      }

      /**
       * Key 70 maps here. The body is empty, so key 70 has no effect for any action once the
       * earlier filters and volume bookkeeping have run.
       */
      public static void handleNoop(int action) {
      }
}
