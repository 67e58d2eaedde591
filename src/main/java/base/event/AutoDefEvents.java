/*
 * Turns key codes delivered to onClick into head-unit actions: MCU wake frames, volume and
 * brightness commands, page jumps, app launches, and per-source media and dial handling. The
 * constructor builds two tables before any key arrives. apps maps an app id to the intent data
 * used to launch it. keyCodesForAppid maps an Android key code plus the current DataMain.sAppId to
 * a source-specific function code. onClick first checks MCU and ACC state, then switches on the
 * code; media and digit keys go through keyEvent, which looks up the function code and routes it
 * to radio, TV, DVD, Bluetooth, canbus or mediaKeyToLocalOrThird. Call-related keys pick an
 * answer, hang-up or media code from phone state and re-dispatch it through KeyEventManager.
 */
package base.event;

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

import app.App;
import app.DataApp;
import app.ObjApp;
import app.ToolkitApp;

import base.LockManager;

import bsp.support.AudioAdapterFactory;

import dev.EventReceiver;
import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.DataCanbus;
import module.canbus.HandlerCanbus;
import module.canbus.ModuleCanbusProxy;
import module.dvd.DataDvd;
import module.dvr.DataDvr;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import module.radio.DataRadio;
import module.sound.AudioDevice;
import module.sound.DataSound;
import module.sound.HandlerSound;
import module.tv.DataTv;

import plugins.CarLink;
import plugins.ZLink;

import util.HandlerUI;
import util.JumpPage;
import util.Reflection;
import util.ToolkitBacklight;
import util.ToolkitMath;
import util.Utils;
import util.log.LogType;

@SuppressLint("NewApi")
public class AutoDefEvents extends KeyEvent {

  /**
   * Outer key is the incoming Android key code, inner key the app id from DataMain.sAppId, value
   * the function code keyEvent acts on; for example key 87 with app 8 maps to 5.
   */
  SparseArray<SparseIntArray> keyCodesForAppid = new SparseArray<SparseIntArray>();
  KeyEventManager manager = null;
  int display = 0;


  /**
   * Order matters: apps must exist before listApps appends to it, and both tables are filled
   * before the constructor returns.
   */
  public AutoDefEvents() {
    manager = KeyEventManager.getInstance();
    apps = new SparseArray<AppInfo>();
    appContext = App.getInstance();
    listApps();
    deffunc();
  }

  /**
   * Registers launch targets for startAppForAppId, keyed by app id. Each AppInfo carries a package
   * and an intent action with a null class, so startActivity builds an action intent restricted to
   * the package. When JumpPage.hasMediaApp() is true, ids 1, 3, 7 and 8 all point into
   * DataApp.sAppMedia and differ only in action; otherwise they get separate packages and id 7 is
   * absent. Id 6 is registered in neither case, so key 517 reports unhandled.
   */
  void listApps() {
    if (JumpPage.hasMediaApp()) {
      apps.append(1, new AppInfo(DataApp.sAppMedia, "com.valdetra.radio", null));
      apps.append(3, new AppInfo(DataApp.sAppMedia, "com.valdetra.btav", null));
      apps.append(8, new AppInfo(DataApp.sAppMedia, "com.valdetra.music", null));
      apps.append(7, new AppInfo(DataApp.sAppMedia, "com.valdetra.online", null));
    } else {
      apps.append(1, new AppInfo("com.valdetra.radio", "com.valdetra.radio", null));
      apps.append(3, new AppInfo("com.valdetra.bt", "com.valdetra.btav", null));
      apps.append(8, new AppInfo("com.valdetra.music", "com.valdetra.music", null));
    }
    // Ids 2, 4, 5 and 9 are registered whatever the media app check returned.
    apps.append(4, new AppInfo("com.valdetra.dvd", "com.valdetra.dvd", null));
    apps.append(2, new AppInfo("com.valdetra.bt", "com.valdetra.bt", null));
    apps.append(5, new AppInfo("com.valdetra.av", "com.valdetra.av", null));
    apps.append(9, new AppInfo("com.valdetra.video", "com.valdetra.video", null));
  }

  /**
   * Fills keyCodesForAppid through setKeyCodeForAppId(androidKey, appId, function). A later call
   * for the same key and app replaces the earlier value. An app with no entry for a key makes
   * keyEvent see -1, while a key with no entries at all is passed on with its own code.
   */
  void deffunc() {
    // Clear (28) on the dial app (2) keeps its own code, which keyEvent turns into
    // DataBt.sCmd.clear(1).
    setKeyCodeForAppId(28, 2, 28);
    setKeyCodeForAppId(28, 2, 28);

    // BT phone dial keys
    setKeyCodeForAppId(7, 2, 2);
    // For app 2, digit keys 7..16 (0..9) become 2..11, so the function code is the key code minus
    // 5; plus (81) becomes 12, star (17) 13 and pound (18) 14, all sent through DataBt.sCmd.key.
    setKeyCodeForAppId(8, 2, 3);
    setKeyCodeForAppId(9, 2, 4);
    setKeyCodeForAppId(10, 2, 5);
    setKeyCodeForAppId(11, 2, 6);
    setKeyCodeForAppId(12, 2, 7);
    setKeyCodeForAppId(13, 2, 8);
    setKeyCodeForAppId(14, 2, 9);
    setKeyCodeForAppId(15, 2, 10);
    setKeyCodeForAppId(16, 2, 11);
    setKeyCodeForAppId(81, 2, 12);
    setKeyCodeForAppId(17, 2, 13);
    setKeyCodeForAppId(18, 2, 14);

    // 0-9
    setKeyCodeForAppId(7, 6, 20);
    // App 6 uses 20 for digit 0 and 11..19 for digits 1..9; keyEvent hands these to
    // DataTv.sCmd.key.
    setKeyCodeForAppId(8, 6, 11);
    setKeyCodeForAppId(9, 6, 12);
    setKeyCodeForAppId(10, 6, 13);
    setKeyCodeForAppId(11, 6, 14);
    setKeyCodeForAppId(12, 6, 15);
    setKeyCodeForAppId(13, 6, 16);
    setKeyCodeForAppId(14, 6, 17);
    setKeyCodeForAppId(15, 6, 18);
    setKeyCodeForAppId(16, 6, 19);

    // 0-9
    setKeyCodeForAppId(7, 4, 0);
    // Apps 4, 7, 8 and 9 take the plain digit 0..9. App 4 uses it as a DVD track number, apps 8
    // and 9 forward it with update 37, and keyEvent does nothing with it for app 7.
    setKeyCodeForAppId(8, 4, 1);
    setKeyCodeForAppId(9, 4, 2);
    setKeyCodeForAppId(10, 4, 3);
    setKeyCodeForAppId(11, 4, 4);
    setKeyCodeForAppId(12, 4, 5);
    setKeyCodeForAppId(13, 4, 6);
    setKeyCodeForAppId(14, 4, 7);
    setKeyCodeForAppId(15, 4, 8);
    setKeyCodeForAppId(16, 4, 9);

    // 0-9
    setKeyCodeForAppId(7, 7, 0);
    setKeyCodeForAppId(8, 7, 1);
    setKeyCodeForAppId(9, 7, 2);
    setKeyCodeForAppId(10, 7, 3);
    setKeyCodeForAppId(11, 7, 4);
    setKeyCodeForAppId(12, 7, 5);
    setKeyCodeForAppId(13, 7, 6);
    setKeyCodeForAppId(14, 7, 7);
    setKeyCodeForAppId(15, 7, 8);
    setKeyCodeForAppId(16, 7, 9);

    // 0-9
    setKeyCodeForAppId(7, 8, 0);
    setKeyCodeForAppId(8, 8, 1);
    setKeyCodeForAppId(9, 8, 2);
    setKeyCodeForAppId(10, 8, 3);
    setKeyCodeForAppId(11, 8, 4);
    setKeyCodeForAppId(12, 8, 5);
    setKeyCodeForAppId(13, 8, 6);
    setKeyCodeForAppId(14, 8, 7);
    setKeyCodeForAppId(15, 8, 8);
    setKeyCodeForAppId(16, 8, 9);

    // 0-9
    setKeyCodeForAppId(7, 9, 0);
    setKeyCodeForAppId(8, 9, 1);
    setKeyCodeForAppId(9, 9, 2);
    setKeyCodeForAppId(10, 9, 3);
    setKeyCodeForAppId(11, 9, 4);
    setKeyCodeForAppId(12, 9, 5);
    setKeyCodeForAppId(13, 9, 6);
    setKeyCodeForAppId(14, 9, 7);
    setKeyCodeForAppId(15, 9, 8);
    setKeyCodeForAppId(16, 9, 9);

    // 1-6
    setKeyCodeForAppId(8, 1, 1);
    setKeyCodeForAppId(9, 1, 2);
    setKeyCodeForAppId(10, 1, 3);
    setKeyCodeForAppId(11, 1, 4);
    setKeyCodeForAppId(12, 1, 5);
    setKeyCodeForAppId(13, 1, 6);


    // For apps 8, 7 and 9, media keys become small action indexes: play 0, play/pause and enter 1,
    // pause 2, stop 3, previous 4, next 5, fast-forward 6, rewind 7. These become the second value
    // of HandlerMain.update(37, ...), matching the 5 and 4 that next and prev send.
    setKeyCodeForAppId(126, 8, 0);
    setKeyCodeForAppId(127, 8, 2);
    setKeyCodeForAppId(85, 8, 1);
    setKeyCodeForAppId(86, 8, 3);
    setKeyCodeForAppId(87, 8, 5);
    setKeyCodeForAppId(88, 8, 4);
    setKeyCodeForAppId(89, 8, 7);
    setKeyCodeForAppId(90, 8, 6);
    setKeyCodeForAppId(66, 8, 1);

    setKeyCodeForAppId(126, 7, 0);
    setKeyCodeForAppId(127, 7, 2);
    setKeyCodeForAppId(85, 7, 1);
    setKeyCodeForAppId(86, 7, 3);
    setKeyCodeForAppId(87, 7, 5);
    setKeyCodeForAppId(88, 7, 4);
    setKeyCodeForAppId(89, 7, 7);
    setKeyCodeForAppId(90, 7, 6);
    setKeyCodeForAppId(66, 7, 1);

    setKeyCodeForAppId(126, 9, 0);
    setKeyCodeForAppId(127, 9, 2);
    setKeyCodeForAppId(85, 9, 1);
    setKeyCodeForAppId(86, 9, 3);
    setKeyCodeForAppId(87, 9, 5);
    setKeyCodeForAppId(88, 9, 4);
    setKeyCodeForAppId(89, 9, 7);
    setKeyCodeForAppId(90, 9, 6);
    setKeyCodeForAppId(66, 9, 1);

    // DVD Keys
    setKeyCodeForAppId(126, 4, 126);
    setKeyCodeForAppId(127, 4, 127);
    setKeyCodeForAppId(85, 4, 85);
    setKeyCodeForAppId(86, 4, 86);
    setKeyCodeForAppId(87, 4, 87);
    setKeyCodeForAppId(88, 4, 88);
    setKeyCodeForAppId(89, 4, 89);
    setKeyCodeForAppId(90, 4, 90);
    // Enter is mapped to 85, so on DVD it toggles play/pause in keyEvent; BTAV below does the
    // same.
    setKeyCodeForAppId(66, 4, 85);

    //BTAV Keys
    setKeyCodeForAppId(126, 3, 126);
    setKeyCodeForAppId(127, 3, 127);
    setKeyCodeForAppId(85, 3, 85);
    setKeyCodeForAppId(66, 3, 85);
    setKeyCodeForAppId(86, 3, 86);
    setKeyCodeForAppId(87, 3, 87);
    setKeyCodeForAppId(88, 3, 88);

    // App 6 keeps next and previous, which keyEvent turns into TV channel steps.
    setKeyCodeForAppId(87, 6, 87);
    setKeyCodeForAppId(88, 6, 88);

    // Radio Keys
    setKeyCodeForAppId(87, 1, 87);
    setKeyCodeForAppId(88, 1, 88);
    // For radio, rewind becomes 562 and fast-forward 561, so keyEvent calls tonemins and toneplus;
    // play/pause becomes 84, which triggers DataRadio.sCmd.search(0x02).
    setKeyCodeForAppId(89, 1, 562);
    setKeyCodeForAppId(90, 1, 561);
    setKeyCodeForAppId(126, 1, 563);
    setKeyCodeForAppId(85, 1, 84);

    // Apps 13 and 11 keep next and previous, which keyEvent sends to HandlerCanbus.CanbusNext and
    // CanbusPrev.
    setKeyCodeForAppId(87, 13, 87);
    setKeyCodeForAppId(88, 13, 88);

    setKeyCodeForAppId(87, 11, 87);
    setKeyCodeForAppId(88, 11, 88);
  }



  void sendToMcu(int... params) {
    ToolkitDev.writeMcu(params);
  }


  /**
   * Returns true when the key is consumed. The first phase may send MCU wake frames. The switch
   * runs only when the MCU is on and no frame was sent; while the MCU is off, every key is
   * reported consumed even if nothing was sent. False comes back only for unlisted codes up to
   * 30000 or for a startAppForAppId miss.
   */
  @Override
  public boolean onClick(int keyCode) {
    boolean ret = false;

    int mAppId = DataMain.sAppId;
    boolean accOn = DataMain.sAccOn == 0x01;
    boolean mcuOn = DataMain.sMcuOn == 0x01;
    // sleepMode is true for any sSleepWakeup value except 1.
    boolean sleepMode = DataMain.sSleepWakeup != 0x01;
    boolean obdKeyvalid = DataMain.sAnyKeyBoot == 0x01;
    boolean realCallin = DataBt.sPhoneWork == 0x01;

    Log.e("Mcu", "acc : " + accOn + "  mcu : " + mcuOn +"  sleep:"+sleepMode+" anyboot:"+obdKeyvalid+" keyCode:"+keyCode);

    // Key 555 with sleepMode false and ACC off sends two frames; otherwise it only wakes an MCU
    // that is off. When neither branch fires (MCU on, and sleepMode true or ACC on), the switch
    // below runs case 555.
    if (keyCode == 555) {
      if (!sleepMode && accOn == false) {
        sendToMcu(1, 0, 1);
        sendToMcu(1, 170, 145);
        ret = true;
      } else if (mcuOn == false) {
        sendToMcu(1, 0, 1);
        ret = true;
      }
    } else {
      // Other keys wake the MCU only when any-key boot (sAnyKeyBoot 1) is enabled.
      if (mcuOn == false && obdKeyvalid == true) {
        sendToMcu(1, 0, 1); ret=true;
      }
    }

    if (ret == false && mcuOn == true) {
      // ret is set true up front, so every case counts as consumed unless it overwrites ret.
      ret = true;
      switch (keyCode) {
        // Home, back, the D-pad, menu and the Ctrl keys are injected into Android as a down/up
        // pair.
        case 3:
        case 4:
        case 19:
        case 20:
        case 21:
        case 22:
        case 82:
        case 113:
        case 114:
          sendKeyEvent(keyCode);
          break;
        case 5:
          bluetoothKey();
          break;
        case 6:
          endCall();
          break;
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
          keyEvent(keyCode, mAppId);
          break;
        // These codes are consumed with no action.
        case 522:
        case 533:
        case 546:
          break;
        // Volume keys send -6 and then -1 or -2 to volSrcCmd; 400..403 send -6 and then a clamped
        // level from volumeUp or volumeDown with step 2 or 3.
        case 24:
          HandlerSound.volSrcCmd(-6);
          HandlerSound.volSrcCmd(-1);
          break;
        case 25:
          HandlerSound.volSrcCmd(-6);
          HandlerSound.volSrcCmd(-2);
          break;
        // Search starts a radio search (0x2) only on app 1; in other apps it is injected as an
        // Android key.
        case 84:
          if (mAppId == 1) {
            DataRadio.sCmd.search(0x2);
          } else {
            sendKeyEvent(keyCode);
          }
          break;
        case 85:
        case 86:
        case 87:
        case 88:
        case 89:
        case 90:
        case 126:
        case 127:
        case 130:
          keyEvent(keyCode, mAppId);
          break;
        // Mute (91) sends -5 then -6; hangOrMute picks this code when no call is active.
        case 91:
          HandlerSound.volSrcCmd(-5);
          HandlerSound.volSrcCmd(-6);
          break;
        case 129:
          DataDvd.sCmd.eject();
          break;
        case 187:
          JumpPage.recentTask();
          break;
        case 400:
          HandlerSound.volSrcCmd(-6);
          volumeUp(2);
          break;
        case 401:
          HandlerSound.volSrcCmd(-6);
          volumeDown(2);
          break;
        case 402:
          HandlerSound.volSrcCmd(-6);
          volumeUp(3);
          break;
        case 403:
          HandlerSound.volSrcCmd(-6);
          volumeDown(3);
          break;
        case 404:
          HandlerSound.volSrcCmd(-1);
          break;
        case 405:
          HandlerSound.volSrcCmd(-2);
          break;
        // 512..519 and 537 launch app ids registered in listApps. ret takes the lookup result, so
        // an id missing from apps, such as 6 for 517, reports the key as unhandled.
        case 512:
          ret = startAppForAppId(4);
          break;
        case 513:
          ret = startAppForAppId(1);
          break;
        case 514:
          ret = startAppForAppId(2);
          break;
        case 515:
          ret = startAppForAppId(3);
          break;
        case 516:
          ret = startAppForAppId(5);
          break;
        case 517:
          ret = startAppForAppId(6);
          break;
        case 518:
          ret = startAppForAppId(8);
          break;
        case 519:
          ret = startAppForAppId(9);
          break;
        // DVR modes other than 1 and 2 do nothing.
        case 520://DVR
          if (DataDvr.sDvrMode == 1) {
            JumpPage.dvr();
          } else if (DataDvr.sDvrMode == 2) {
            JumpPage.ExDvr();
          }
          break;
        case 521:
          JumpPage.carSettings();
          break;
        case 523:
          JumpPage.go2AndroidInfo();
          break;
        case 524:
          JumpPage.timeSetting();
          break;
        case 525:
          JumpPage.switchNaviTopBack();
          break;
        case 526:
          JumpPage.cali();
          break;
        case 527:
          HandlerMain.mcuKeyairshow(1);
          break;
        case 528:
          JumpPage.va();
          break;
        case 529:
          JumpPage.allApps();
          break;
        case 530:
          JumpPage.canbus();
          break;
        case 531:
          // Band keys first bring the radio to the front; only when it is already on top do they
          // change band with -1, -3 or -2.
          if (!JumpPage.isRadioTop())
            JumpPage.radio();
          else
            DataRadio.sCmd.band(-1);
          break;
        case 532:
          HandlerMain.mcuKeyMode();
          break;
        case 534:
          JumpPage.carRadio();
          break;
        case 535:
          JumpPage.carUsb();
          break;
        case 536:
          JumpPage.thirdPlayer();
          break;
        case 537:
          ret = startAppForAppId(7);
          break;
        case 538:
          JumpPage.frontCamera();
          break;
        case 539:
          JumpPage.rearCamera();
          break;
        case 540:
          JumpPage.rightCamera();
          break;
        case 541:
          brighetnessLevel();
          break;
        case 543:
          if (!JumpPage.isRadioTop())
            JumpPage.radio();
          else
            DataRadio.sCmd.band(-3);
          break;
        case 544:
          if (!JumpPage.isRadioTop())
            JumpPage.radio();
          else
            DataRadio.sCmd.band(-2);
          break;
        case 545:
          JumpPage.eq();
          break;
        case 547:
          // Keys 547..553 pass slot index 0..6 to updateKey. In apps 9 and 10 the fallback runs
          // through onClick: play/pause (85) for slot 0, previous (88) for odd slots, and next
          // (87) for even slots above 0.
          updateKey(0, new Runnable() {
            @Override
              public void run() {
              onClick(85);
              }
          });
          break;
        case 548:
          updateKey(1, new Runnable() {
            @Override
            public void run() {
              onClick(88);
            }
          });
          break;
        case 549:
          updateKey(2, new Runnable() {
            @Override
            public void run() {
              onClick(87);
            }
          });
          break;
        case 550:
          updateKey(3, new Runnable() {
            @Override
            public void run() {
              onClick(88);
            }
          });
          break;
        case 551:
          updateKey(4, new Runnable() {
            @Override
            public void run() {
              onClick(87);
            }
          });
          break;
        case 552:
          updateKey(5, new Runnable() {
            @Override
            public void run() {
              onClick(88);
            }
          });
          break;
        case 553:
          updateKey(6, new Runnable() {
            @Override
            public void run() {
              onClick(87);
            }
          });
          break;
        case 555:
          // Reached only when the MCU is already on and no wake frame was sent in the first phase.
          HandlerMain.mcuOnCmd(0x02);
          break;
        case 556:
          // A black screen value of 0 sends 1; any other value sends 0.
          if (DataMain.sBlackScreen == 0) {
            HandlerMain.blackScreenCmd(1);
          } else {
            HandlerMain.blackScreenCmd(0);
          }
          break;
        case 557:
          JumpPage.settings();
          break;
        case 558:
          HandlerMain.standbyCmd(0x02);
          break;
        case 559:
          // Sends 1 and then 0 on canbus command 1003, with Utils.sleep(10L) between them on the
          // calling thread.
          ModuleCanbusProxy.getInstance().cmd2Canbus(1003, new int[]{0x01}, null, null);
          Utils.sleep(10L);
          ModuleCanbusProxy.getInstance().cmd2Canbus(1003, new int[]{0x00}, null, null);
          break;
        case 560:
          JumpPage.fileManagerTop();
          break;
        case 561:
          toneplus();
          break;
        case 562:
          tonemins();
          break;
        case 563:
          // Radio and DVD shortcuts act only while their app (1 or 4) is current; in other apps
          // the key is consumed without effect.
          if (mAppId == 1) {
            DataRadio.sCmd.scan();
          }
          break;
        case 564:
          if (mAppId == 1) {
            DataRadio.sCmd.seekUp();
          }
          break;
        case 565:
          if (mAppId == 1) {
            DataRadio.sCmd.seekDown();
          }
          break;
        case 566:
          if (mAppId == 4) {
            DataDvd.sCmd.repeat();
          }
          break;
        case 567:
          if (mAppId == 4) {
            DataDvd.sCmd.random(0x02);
          }
          break;
        case 568:
          HandlerSound.loudCmd(0x02);
          break;
        case 569:
          // 0xfffffffc and 0xfffffffb are the ints -4 and -5.
          HandlerMain.brightLevelCmd(0xfffffffc);
          break;
        case 570:
          HandlerMain.brightLevelCmd(0xfffffffb);
          break;
        case 571:
          // cycle font scale 1.0 -> 1.25 -> 1.35 -> 1.0
          try {
            // Values between the steps snap upward: 1.1 becomes 1.25 and 1.3 becomes 1.35, while
            // anything from 1.35 up, 2.0 included, resets to 1.0. A missing setting throws
            // SettingNotFoundException and the scale is left as it is.
            float cur = Settings.System.getFloat(App.getInstance().getContentResolver(), Settings.System.FONT_SCALE);
            float new_fontscale = cur;
            if (cur < 1.25f) {
              new_fontscale = 1.25f;
            } else if (cur < 1.35f) {
              new_fontscale = 1.35f;
            } else if (cur >= 1.35f) {
              new_fontscale = 1.0f;
            }
            if (cur != new_fontscale) {
              Log.e("Gestrue", String.format("font scale : %.2f, fontScale: %.2f", cur, new_fontscale));
              Settings.System.putFloat(App.getInstance().getContentResolver(), Settings.System.FONT_SCALE, new_fontscale);
            }
          } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
          }
            break;
          case 572:
            AudioDevice.getInstance().nextMode();
            break;
          case 573:
            LockManager.getInstance().lock(0);
            break;
          case 574:
            // Runs 50 ms later on the inherited handler, so phone state is read at run time. It
            // dispatches 6 (endCall) while BT state is 3, 4 or 5 or a plugin call is up (isUsing
            // and isCalling), and next (87) otherwise; 587 does the same with previous (88).
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                int func = 87;
                if (DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5
                    || DataBt.sPhoneState == 3
                    || (ZLink.getInstance().isUsing()
                    && ZLink.getInstance().isCalling)) {
                  func = 6;
                }
                KeyEventManager.getInstance().clearlastEventTime();
                KeyEventManager.getInstance().disphandleEvent(func);
              }
            }, 50L);
            break;
          case 575:
            // Like 574, but only BT state 4, which endCall treats as ringing, or a plugin call
            // turns the key into 5 (bluetoothKey); otherwise it is previous (88). 588 mirrors this
            // with next.
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                int func = 88;
                if (DataBt.sPhoneState == 4 ||
                    (ZLink.getInstance().isUsing()
                    && ZLink.getInstance().isCalling)) {
                  func = 5;
                }
                KeyEventManager.getInstance().clearlastEventTime();
                KeyEventManager.getInstance().disphandleEvent(func);
              }
            }, 50L);
            break;
          case 576:
            // States 0 and 1 count as no call; in any other state the voice path flips between 0
            // and 1.
            if (DataBt.sPhoneState != 0 && DataBt.sPhoneState != 1 && DataBt.sCmd != null) {
              DataBt.sCmd.voiceSwitch(DataBt.phoneVoice == 1 ? 0 : 1);
            } else if (ZLink.getInstance().isUsing()) {
              ZLink.getInstance().sendKeyEvent(1500);
            }
            break;
          case 577:
            ModuleMain.getInstance().rotateScreen(1);
            break;
          case 587:
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                int func = 88;
                if (DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5
                    || DataBt.sPhoneState == 3
                    || (ZLink.getInstance().isUsing()
                    && ZLink.getInstance().isCalling)) {
                  func = 6;
                }
                KeyEventManager.getInstance().clearlastEventTime();
                KeyEventManager.getInstance().disphandleEvent(func);
              }
            }, 50L);
            break;
          case 588:
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                int func = 87;
                if (DataBt.sPhoneState == 4 ||
                    (ZLink.getInstance().isUsing()
                    && ZLink.getInstance().isCalling)) {
                  func = 5;
                }
                KeyEventManager.getInstance().clearlastEventTime();
                KeyEventManager.getInstance().disphandleEvent(func);
              }
            }, 50L);
            break;
          case 589:
            HandlerMain.mcuKeyPlayer();
            break;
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
            // The value is the offset from 590, so 590 sends 0, 614 sends 24 and 622 sends 32.
            HandlerMain.update(135, new int[]{keyCode - 590});
            break;
          case 615:
            JumpPage.startApplicationByPkg("com.valdetra.rearcamera");
            break;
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
          case 635:
          case 636:
          case 637:
          case 639:
          case 640:
            // These codes are forwarded unchanged under message 133, the same path the default
            // branch uses for codes above 30000.
            HandlerMain.update(133, new int[]{keyCode});
            break;
          case 619:
            JumpPage.startApplicationByPkg("com.valdetra.hicar");
            break;
          case 620:
            // Kills the current navigation package and drops both of its audio-focus records.
            ToolkitApp.killApp(DataMain.sNaviPackage);
            AudioAdapterFactory.mFactory.mAdapter.audioFocus(DataMain.sNaviPackage, false);
            AudioAdapterFactory.mFactory.mAdapter.androidAudioFocus(DataMain.sNaviPackage, false, -1, -1);
            break;
          case 633:
            ModuleMain.getInstance().switchCustomApp();
            break;
          case 634:
            // Defaults to play/pause (85). During a call, cpPhoneState 1 gives 5 and a larger
            // value gives 6. With no carlink state, for example BT state 5 and cpPhoneState 0, it
            // gives 5.
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                int func = 85;
                int cpPhoneState = ModuleMain.getInstance().getCpCallStateOfCarlink();
                if (DataBt.sPhoneState == 4
                    || DataBt.sPhoneState == 5
                    || DataBt.sPhoneState == 3
                    || (CarLink.getInstance().isUsing() && cpPhoneState > 0)
                    || (ZLink.getInstance().isUsing()
                    && ZLink.getInstance().isCalling)) {
                  if (cpPhoneState > 0) {
                    if (cpPhoneState == 1) {
                      func = 5;
                    } else {
                      func = 6;
                    }
                  } else {
                    func = 5;
                  }
                }
                KeyEventManager.getInstance().clearlastEventTime();
                KeyEventManager.getInstance().disphandleEvent(func);
              }
            }, 50L);
            break;
          case 642:
            answerOrVoice();
            break;
          case 643:
            hangOrMute();
            break;
          case 1045:
            JumpPage.switchAppByPkg("com.valdetra.carlink");
            break;
          case 1046:
            ModuleMain.getInstance().switchScreenSaver();
            break;
        default:
          // Codes above 30000 are forwarded under message 133; every other unlisted code returns
          // false.
          if(keyCode>30000){
            HandlerMain.update(133, new int[]{keyCode});
          }
          else
            ret = false;
          break;

      }
    } else {
      // The MCU is off or a wake frame was sent, so the key is swallowed here.
      ret = true;
    }
    return ret;
  }


  @Override
  void continuePerform(final int pressedId) {
    // Only 24 and 25 are acted on; each repeat runs the full onClick path again, MCU checks
    // included.
    switch (pressedId) {
      case 24:
      case 25:
        onClick(pressedId);
        break;
    }
  }

  @Override
  public boolean onLongClick(int keyCode, int duration) {
    boolean ret = false;
    switch (keyCode) {
      case 555:
        // Consumed only at duration 20 (Click.T10S, 10 s), so a held 555 reports true once.
        if (duration == 20) {
          ret = true;
        }
        break;
    }
    return ret;
  }

  /**
   * Picks 528 (the voice page case in onClick) by default. It picks 5 (bluetoothKey) when BT state
   * is 4, cpPhoneState is 1 with the carlink plugin in use, or a plugin call is active. The code
   * goes to KeyEventManager after its last event time is cleared.
   */
  private void answerOrVoice() {
    int func = 528;
    int cpPhoneState=ModuleMain.getInstance().getCpCallStateOfCarlink();
    if (DataBt.sPhoneState == 4
            || (CarLink.getInstance().isUsing()
            && cpPhoneState == 1)
            || (ZLink.getInstance().isUsing()
            && ZLink.getInstance().isCalling)) {
      func = 5;
    }
    KeyEventManager.getInstance().clearlastEventTime();
    KeyEventManager.getInstance().disphandleEvent(func);
  }

  /**
   * Same pattern with 91 (mute) by default and 6 (endCall) for BT states 3, 4 and 5, for
   * cpPhoneState 2 with the carlink plugin in use, or for an active plugin call.
   */
  private void hangOrMute() {
    int func = 91;
    int cpPhoneState = ModuleMain.getInstance().getCpCallStateOfCarlink();
    if (DataBt.sPhoneState == 5 || DataBt.sPhoneState == 4
            || DataBt.sPhoneState == 3
            || (CarLink.getInstance().isUsing()
            && cpPhoneState == 2)
            || (ZLink.getInstance().isUsing()
            && ZLink.getInstance().isCalling)) {
      func = 6;
    }
    KeyEventManager.getInstance().clearlastEventTime();
    KeyEventManager.getInstance().disphandleEvent(func);
  }

  /**
   * Created in the constructor before listApps fills it; read by startAppForAppId.
   */
  SparseArray<AppInfo> apps;
  /**
   * Application object used as the Context in startActivity, which is why FLAG_ACTIVITY_NEW_TASK
   * is added there.
   */
  App appContext;

  /**
   * Launch target: pkg restricts or names the app, action is the intent action, and clazz is an
   * optional activity class for an explicit component.
   */
  class AppInfo {
    String pkg;
    String action;
    String clazz;

    public AppInfo(String pkg, String action, String clazz) {
      this.pkg = pkg;
      this.action = action;
      this.clazz = clazz;
    }
  }

  /**
   * Returns false without launching when appId has no entry. Launch errors inside startActivity
   * are swallowed, so true only means an entry existed.
   */
  boolean startAppForAppId(int appId) {
    AppInfo app = apps.get(appId);
    boolean ret = app != null;
    if (ret) {
      startActivity(appContext, app.action, app.pkg, app.clazz);
    }
    return ret;
  }

  /**
   * Injects a full key press: ACTION_DOWN now, then ACTION_UP 80 ms later on the UI handler with
   * the same downTime, so the pair reads as one 80 ms press.
   */
  void sendKeyEvent(final int keyCode) {
    ObjApp.getMsgView().msg(LogType.ZLINK,"sendKeyEvent ===============>>>> keyCode " );
    final long now = SystemClock.uptimeMillis();
    sendKeyEvent(keyCode, 0, 0, now, now);
    HandlerUI.getInstance().postDelayed(new Runnable() {
      @Override
      public void run() {
        sendKeyEvent(keyCode, 1, 0, SystemClock.uptimeMillis(), now);
      }
    }, 80L);
  }

  /**
   * With dial handle 1, BT states 5 and 3 send key(1). Otherwise, state 4 with pipShow or backcar
   * active sends key(0), as does the BT page on top while app 3 is not current; in all other cases
   * the dial page opens. Handles 0, 2 and 3 skip the key(1) step, and any other handle value does
   * nothing.
   */
  void bluetoothKey() {
    boolean pipShow = SystemProperties.getBoolean("syu.bt.show.pip", false);
    boolean bt_top = JumpPage.isBtTop();
    boolean av_top = DataMain.sAppId == 3;

    ObjApp.getMsgView().msg(LogType.ZLINK,"HANDLE ==>> CALL EVENT : CALL pipBt: "+pipShow+" topBt: "+bt_top+" btav: "+av_top+"  DataBt.sKeyDialHandle:"+DataBt.sKeyDialHandle);
    switch (DataBt.sKeyDialHandle) {
      case 1:
        if (DataBt.sPhoneState == 5 || DataBt.sPhoneState == 3) {
          DataBt.sCmd.key(1);
        } else if ((pipShow || DataMain.sHostBackcar == 1) && DataBt.sPhoneState == 4) {
          DataBt.sCmd.key(0);
        } else if (bt_top && !av_top) {
          DataBt.sCmd.key(0);
        } else {
          JumpPage.btPageDialByKey();
        }
        break;
      case 0:
      case 2:
      case 3:
        if ((pipShow || DataMain.sHostBackcar == 1) && DataBt.sPhoneState == 4) {
          DataBt.sCmd.key(0);
        } else if (bt_top && !av_top) {
          DataBt.sCmd.key(0);
        } else {
          JumpPage.btPageDialByKey();
        }
        break;
    }
  }

  /**
   * State 4 rejects the incoming ring; every other state asks for hang-up.
   */
  void endCall() {
    if (DataBt.sPhoneState == 4) {
      DataBt.sCmd.rejectRing();
    } else {
      DataBt.sCmd.hang();
    }
  }

  /**
   * sLamplet 0 picks the day table, any other value the night table. With 5 levels, an index4Down
   * result of 0 gives (5 + 0 - 1) % 5 = 4, the last entry, and a result of 3 gives 2. The value is
   * clamped to 0..sBrightLevelMax before sending. The table must not be empty: with len 0 the
   * modulo throws ArithmeticException.
   */
  void brighetnessLevel() {
    final int[] TABLE;
    if (DataMain.sLamplet == 0) {
      TABLE = DataMain.sBrightLevelDayTable;
    } else {
      TABLE = DataMain.sBrightLevelNightTable;
    }
    final int len = TABLE.length;
    // step one level down, wrapping to the top of the table
    int index = (len + ToolkitBacklight.index4Down(TABLE, DataMain.sBrightLevel) - 1) % len;
    HandlerMain.brightLevelValueCmd(ToolkitMath.clamp(TABLE[index], 0, DataMain.sBrightLevelMax));
  }

  /**
   * When canbus direct keys exist, apps 9 and 10 run the local fallback and every other app sends
   * the slot under message 60. Without them the key only triggers mcuKeyEnter and the slot is
   * ignored.
   */
  void updateKey(final int key, final Runnable run) {
    final int app = DataMain.sAppId;
    if (DataCanbus.sExistKeyDirect != 0) {
      switch (app) {
        case 9:
        case 10:
          run.run();
          break;
        default:
          HandlerMain.update(60, new int[]{key});
          break;
      }
    } else {
      HandlerMain.mcuKeyEnter();
    }
  }

  /**
   * Repeat 0, meta 0, device id -1 (KeyCharacterMap.VIRTUAL_KEYBOARD), scan code 0, and the flags
   * plus FLAG_FROM_SYSTEM (8) and FLAG_VIRTUAL_HARD_KEY (0x40); source 257 is
   * InputDevice.SOURCE_KEYBOARD.
   */
  void sendKeyEvent(final int keyCode, final int action, final int flags, final long when, final long down) {
    final android.view.KeyEvent evt = new android.view.KeyEvent(down, when, action, keyCode, 0, 0, -1, 0, flags | 8 | 0x40, 257);
    // HOME is pinned to display 0 through the hidden setDisplayId, called by reflection.
    if (keyCode == 3) {
      Reflection.invokeObj(android.view.KeyEvent.class.getName(), evt, "setDisplayId", new Class[]{int.class}, new Object[]{Integer.valueOf(0)});
    }
    Utils.sendKeyEvent(evt, 0);
  }

  /**
   * Sends ACTION_DOWN and then ACTION_UP right away, with no delay between them as in
   * sendKeyEvent.
   */
  void sendMediaEvent(int keyCode) {
    sendMediaEvent(0, keyCode);
    sendMediaEvent(1, keyCode);
  }

  void sendMediaEvent(final int action, final int code) {

    final Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
    final android.view.KeyEvent evt = new android.view.KeyEvent(action, code);
    final int ver = JumpPage.getVerCode(DataMain.sLastTopThirdPlayer);
    // older kuwo players only react to the media button broadcast
    if (DataMain.sLastTopThirdPlayer == null || !DataMain.sLastTopThirdPlayer.contains("kuwo") || ver >= 4400) {
      ObjApp.getAudioManager().dispatchMediaKeyEvent(evt);
    } else {
      i.putExtra(Intent.EXTRA_KEY_EVENT, evt);
      App.getInstance().sendBroadcast(i);
    }
  }

  /**
   * Apps 7, 8 and 9 with a mapped function code (keyId >= 0) get HandlerMain.update(37, {app,
   * keyId}). Any other app, or keyId -1, falls back to a media event carrying the raw Android
   * keyCode.
   */
  void mediaKeyToLocalOrThird(Integer keyId, int keyCode) {
    final int app = DataMain.sAppId;
    switch (app) {
      case 8:
      case 9:
      case 7:
        if (keyId >= 0) {
          HandlerMain.update(37, new int[]{app, keyId});
        } else {
          sendMediaEvent(keyCode);
        }
        break;
      default:
        sendMediaEvent(keyCode);
        break;
    }
  }

  /**
   * Chooses the intent in this order: the action (pinned to pkg when given), then an explicit
   * pkg/act component, then the package's launch intent, which can be null. Nothing starts when
   * action and pkg are both empty. NEW_TASK is needed because ctx may not be an Activity; start
   * failures are caught and dropped.
   */
  void startActivity(Context ctx, String action, String pkg, String act) {
    Intent i = null;
    if (!Utils.isEmptyStr(action)) {
      i = new Intent(action);
      if (!Utils.isEmptyStr(pkg)) {
        i.setPackage(pkg);
      }
    } else if (!Utils.isEmptyStr(pkg)) {
      if (!Utils.isEmptyStr(act)) {
        i = new Intent();
        i.setComponent(new ComponentName(pkg, act));
      } else {
        i = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
      }
    }
    if (i != null) {
      i.addFlags(0x10000000 | 0x00200000);
      try {
        ctx.startActivity(i);
      } catch (Exception e) {
      }
    }
  }

  /**
   * For radio the result depends on sKeyTonePlus: 0 steps the preset, 3 steps the frequency, and
   * any other value does nothing. Apps 8, 9 and 10 go through next; apps without a case are
   * ignored.
   */
  void toneplus() {
    final int app = DataMain.sAppId;
    switch (app) {
      case 1:
        switch (DataRadio.sKeyTonePlus) {
          case 0:
            DataRadio.sCmd.nextChannel();
            break;
          case 3:
            DataRadio.sCmd.freqUp();
            break;
        }
        break;
      case 8:
      case 9:
      case 10:
        next(app);
        break;
      case 3:
        DataBt.sCmd.btavNext();
        break;
      case 4:
        DataDvd.sCmd.ff();
        break;
      case 6:
        DataTv.sCmd.nextChannel();
        break;
    }
  }

  /**
   * Mirrors toneplus, using sKeyToneMinus values 1 (preset) and 4 (frequency).
   */
  void tonemins() {
    final int app = DataMain.sAppId;
    switch (app) {
      case 1:
        switch (DataRadio.sKeyToneMinus) {
          case 1:
            DataRadio.sCmd.prevChannel();
            break;
          case 4:
            DataRadio.sCmd.freqDown();
            break;
        }
        break;
      case 8:
      case 9:
      case 10:
        prev(app);
        break;
      case 3:
        DataBt.sCmd.btavPrev();
        break;
      case 4:
        DataDvd.sCmd.fb();
        break;
      case 6:
        DataTv.sCmd.prevChannel();
        break;
    }
  }

  /**
   * Creates the inner map on the first use of keyCode and stores it; later calls update that same
   * inner map in place. Writes are serialized on keyCodesForAppid.
   */
  void setKeyCodeForAppId(int keyCode, int appId, int funcCodeForAppId) {
    synchronized (this.keyCodesForAppid) {
      boolean contains = this.keyCodesForAppid.indexOfKey(keyCode) >= 0;
      SparseIntArray defFuncsForApp = this.keyCodesForAppid.get(keyCode, new SparseIntArray());
      defFuncsForApp.put(appId, funcCodeForAppId);
      if (!contains)
        this.keyCodesForAppid.put(keyCode, defFuncsForApp);
    }
  }

  void keyEvent(final int keyCode, final int appId) {
    SparseIntArray appFuncs = this.keyCodesForAppid.get(keyCode, null);
    // keyId is the current app's function code, -1 when the key has mappings but none for this
    // app, or the key code itself when the key has no mappings at all (for example 130).
    Integer keyId = appFuncs == null ? keyCode : appFuncs.get(appId, -1);
    switch (keyCode) {
      // Clear (28) and DEL (67) act only on the dial app with a mapping; otherwise control falls
      // through the following cases into the digit handling.
      case 28:
        if (appId == 2 && keyId >= 0) {
          DataBt.sCmd.clear(1);
          break;
        }
      case 67:
        if (appId == 2 && keyId >= 0) {
          DataBt.sCmd.clear(0);
          break;
        }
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
        // Radio takes keyId 0..6 as a preset; a radio code outside that range goes on to the last
        // branch. App 7 with keyId >= 0 is the only case that does nothing here.
        if (appId == 1 && keyId >= 0 && keyId <= 6) {
          DataRadio.sCmd.selectChannel(keyId);
        } else if (appId == 6 && keyId >= 0) {
          DataTv.sCmd.key(keyId);
        } else if (appId == 4 && keyId >= 0) {
          DataDvd.sCmd.track(keyId);
        } else if (appId == 2 && keyId >= 0) {
          DataBt.sCmd.key(keyId);
        } else if (appId != 7 || keyId < 0) {
          mediaKeyToLocalOrThird(keyId, keyCode);
        }
        break;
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
        // Radio reads the function codes from deffunc: 87 and 88 step presets, 562 and 561 go to
        // tonemins and toneplus, and 84 starts a search.
        if (appId == 1 && keyId >= 0) {
          if (keyId == 87) {
            DataRadio.sCmd.nextChannel();
          } else if (keyId == 88) {
            DataRadio.sCmd.prevChannel();
          } else if (keyId == 565) {
            DataRadio.sCmd.seekDown();
          } else if (keyId == 564) {
            DataRadio.sCmd.seekUp();
          } else if (keyId == 562) {
            tonemins();
          } else if (keyId == 561) {
            toneplus();
          } else if (keyId == 84) {
            DataRadio.sCmd.search(0x02);
          }
        } else if (appId == 6 && keyId >= 0) {
          if (keyId == 87) {
            DataTv.sCmd.nextChannel();
          } else if (keyId == 88) {
            DataTv.sCmd.prevChannel();
          }
        } else if (appId == 3 && keyId >= 0) {
          switch (keyId) {
            case 85:
              DataBt.sCmd.btavPlayPause();
              break;
            case 86:
              DataBt.sCmd.btavStop();
              break;
            case 87:
              DataBt.sCmd.btavNext();
              break;
            case 88:
              DataBt.sCmd.btavPrev();
              break;
            case 126:
              DataBt.sCmd.btavPlay();
              break;
            case 127:
              DataBt.sCmd.btavPause();
              break;
          }
        } else if (appId == 4 && keyId >= 0) {
          switch (keyId) {
            case 85:
              DataDvd.sCmd.playPause();
              break;
            case 86:
              DataDvd.sCmd.stop();
              break;
            case 87:
              DataDvd.sCmd.next();
              break;
            case 88:
              DataDvd.sCmd.prev();
              break;
            case 89:
              DataDvd.sCmd.fb();
              break;
            case 90:
              DataDvd.sCmd.ff();
              break;
            case 126:
              DataDvd.sCmd.play();
              break;
            case 127:
              DataDvd.sCmd.pause();
              break;
          }
        } else if (keyId >= 0 && (appId == 13 || appId == 11)) {
          if (keyId == 87) {
            HandlerCanbus.CanbusNext();
          } else if (keyId == 88) {
            HandlerCanbus.CanbusPrev();
          }
        } else {
          // Any other app, or a missing mapping (keyId -1), goes to mediaKeyToLocalOrThird.
          mediaKeyToLocalOrThird(keyId, keyCode);
        }
        break;
      default:
        mediaKeyToLocalOrThird(keyId, keyCode);
        break;
    }
  }

  /**
   * Example: volume 29 with maximum 30 and step 2 becomes 30; at the maximum nothing is sent.
   */
  void volumeUp(int step) {
    if (DataSound.sVolSrc < DataSound.sVolSrcMax)
      HandlerSound.volSrcCmd(Math.min(DataSound.sVolSrc + step, DataSound.sVolSrcMax));
  }

  /**
   * Example: volume 1 with step 3 becomes 0; at 0 nothing is sent.
   */
  void volumeDown(int step) {
    if (DataSound.sVolSrc > 0)
      HandlerSound.volSrcCmd(Math.max(DataSound.sVolSrc - step, 0));
  }

  /**
   * NE_NEXT listeners are notified first, whatever route follows. With the gallery on top, update
   * 37 gets app -1 and action 5 whatever appId is. Otherwise apps 8 and 9 use their own id, app 13
   * uses canbus, and the rest send a NEXT (87) media event.
   */
  void next(int appId) {
    EventReceiver.NE_NEXT.onNotify();
    if (Utils.equals(DataApp.sGallery, JumpPage.topApp())){
      HandlerMain.update(37, new int[]{-1, 5});
    }
    else {
      switch (appId) {
        case 9:
        case 8:
          HandlerMain.update(37, new int[]{appId, 5});
          break;
        case 13:
          HandlerCanbus.CanbusNext();
          break;
        default:
          sendMediaEvent(87);
          break;
      }
    }

  }

  /**
   * Mirrors next with NE_PREV, action 4 and PREVIOUS (88).
   */
  void prev(int appId) {
    EventReceiver.NE_PREV.onNotify();
    if (Utils.equals(DataApp.sGallery, JumpPage.topApp())){
      HandlerMain.update(37, new int[]{-1, 4});
    }
    else {
      switch (appId) {
        case 9:
        case 8:
          HandlerMain.update(37, new int[]{appId, 4});
          break;
        case 13:
          HandlerCanbus.CanbusPrev();
          break;
        default:
          sendMediaEvent(88);
          break;
      }
    }

  }

}
