/*
 * Audio channel adapter that the factory picks when chip feature 13 is set; it turns
 * playback-status and focus callbacks into shared sound state. Status callbacks set the navi and
 * tip tick counters in HandlerBsp and may record a third-party player. Focus callbacks keep the
 * package holding focus for each stream type in the inherited audioFlags. They then recompute the
 * DataSound voice, navi and tip flags from those ticks and lists and reapply volume. Volume
 * changes on stream 4 mute A2DP, or unmute it after a delay.
 */
package bsp.support;

import android.text.TextUtils;
import android.util.Log;

import app.App;
import app.DataApp;
import app.HandlerApp;
import app.ToolkitApp;

import bsp.HandlerBsp;

import chip.HandlerChip;

import java.util.LinkedList;

import module.bt.CmdRda;
import module.bt.DataBt;
import module.main.CmdMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import module.sound.AudioDevice;
import module.sound.DataSound;
import module.sound.EventSound;
import module.sound.HandlerSound;
import module.sound.ModuleSound;

import util.HandlerHelper;
import util.JumpPage;
import util.Utils;

public class AndroidSystemAdapter extends AudioChannelAdapter {


    @Override
    public void androidAudioStatus(String packageName, int status) {
      Log.e("focus", String.format("audio status  pkg : %s,  status: ",packageName) + status);


      // isPlayStatus is true only when the pattern loaded and does not match; with no pattern, or
      // with a match, the navi and tip branches below do run.
      boolean isPlayStatus = false;
      if (mAudioFromPlayPattern != null) {
        isPlayStatus = !mAudioFromPlayPattern.matcher(packageName).find();
      }


      if (!TextUtils.isEmpty(packageName) && !packageName.contains("bin/blink")) {


        if ("com.ilincar.advertising.videoplayer.chinamobile".equals(packageName)) {
          if (DataMain.sBootAnimOn != status) {
            DataMain.sBootAnimOn = status;
            if (status == 1) {
              HandlerBsp.sAnimTick = 30;
            }
          }
        }

        // Drops any process suffix, so "com.a.b:remote" is looked up as "com.a.b".
        String basePackage = packageName.split(":")[0];
        final int flag = DataApp.APP_PROPERTY.get(basePackage);
        if (ToolkitApp.isNaviApp(flag, basePackage)) {
          if (!isPlayStatus) {
            ToolkitApp.setNavi2BspTemp(basePackage);
            HandlerApp.isNaviRunning(1);
            // A start sets the navi tick to 60; a stop sets it to 1 rather than 0, so hasNaviUsing
            // still reports navi until the tick reaches zero.
            if (status != 0) {
              DataSound.sNaviSoundOn = 1;
              HandlerMain.update(111, new int[]{DataSound.sNaviSoundOn});
              EventSound.NE_NAVI_SOUND_ON.onNotify();
              HandlerSound.fixVol();
              HandlerBsp.sNaviTick = 60;
            } else {
              HandlerBsp.sNaviTick = 1;
            }
          }



        } else if (ToolkitApp.isTipApp(flag)) {
          if (!isPlayStatus){
            if (status != 0) {
              DataSound.sTipSoundOn = 1;
              HandlerSound.fixVol();
              HandlerBsp.sTipTick = 60;
            } else {
              HandlerBsp.sTipTick = 1;
            }
          }



        } else if (!HandlerBsp.isVoiceApp(basePackage) && status != 0) {
          boolean isAppTop = JumpPage.isAppTop(basePackage);
          boolean isEmbeddedApp = JumpPage.isEmbeddedApp(basePackage);
          // The package becomes the third-party player only if chip feature 11 is set or the app
          // is on top or embedded, and it falls in none of the excluded flags, prefixes or the
          // ignore list.
          if ((HandlerChip.fromChip(11) || isAppTop || isEmbeddedApp)
                  && !ToolkitApp.isNoSoundDealApp(flag)
                  && !basePackage.startsWith("com.valdetra")
                  && !basePackage.startsWith("com.huawei.dmsdpdevice")
                  && !ToolkitApp.isPlayerAppUnmuteIc(flag)
                  && !ModuleSound.getInstance().isIgnored(basePackage)) {
            if (DataMain.sCmd instanceof CmdMain) {
              ((CmdMain) DataMain.sCmd).setThirdPlayer(basePackage);
            }
          }

          HandlerSound.fixVol();
        }
      }
    }


    @Override
    public void androidAudioFocus(String pkg, boolean focus, int audioStream, int audioUse) {
      // Focus changes from this app's own package are ignored entirely.
      if (!Utils.equals(pkg, App.getInstance().getPackageName())) {
        // Creates an empty list for any new stream key, including -1, so the get calls in the
        // switch never return null.
        if (audioFlags.indexOfKey(audioStream) < 0) {
          audioFlags.put(audioStream, new LinkedList<String>());
        }

        // A -1 stream or usage, as audioFocus passes on a loss, removes the package from every
        // stream's list.
        if (audioStream == -1 || audioUse == -1){
          int cnt = audioFlags.size();
          for (int index = 0; index < cnt; ++index) {
            LinkedList<String> list = audioFlags.valueAt(index);
            if (list != null) {
              list.remove(pkg);
            }
          }
        }


        ModuleMain main = ModuleMain.getInstance();
        String actMedia = main.getActiveMedia();
        if (focus && !Utils.equals(pkg, actMedia)) {
          main.setActiveMedia(pkg);
        } else if (!focus && Utils.equals(pkg, actMedia)) {
          main.setActiveMedia("");
        }


        // Stream 1 only switches the app id to 10 on focus. Streams 2, 3 and 4 keep at most one
        // package, because set(0) replaces the holder and add runs only on an empty list. A loss
        // removes the package only if it is that holder.
        switch (audioStream) {
          case 1: {
            if (!ModuleSound.getInstance().isIgnored(pkg)) {
              if (focus) {
                if (DataSound.sCmd instanceof AudioDevice && DataMain.sAppId != 10) {
                  DataMain.sCmd.appId(10);
                }
              }
            }
          }
          break;
          case 2: {
            LinkedList<String> list = audioFlags.get(audioStream);
            if (focus) {
              if (!list.isEmpty()) {
                list.set(0, pkg);
              } else {
                list.add(pkg);
              }
            } else {
              list.remove(pkg);
            }
          }
          break;
          case 3: {
            LinkedList<String> list = audioFlags.get(audioStream);
            if (focus) {
              if (!list.isEmpty()) {
                list.set(0, pkg);
              } else {
                list.add(pkg);
              }
            } else {
              list.remove(pkg);
            }
          }
          break;

          case 4: {
            LinkedList<String> list = audioFlags.get(audioStream);
            if (focus) {
              if (!list.isEmpty()) {
                list.set(0, pkg);
              } else {
                list.add(pkg);
              }
            } else {
              list.remove(pkg);
            }
          }
          break;

        }

        // The flags are recomputed from ticks plus lists, with stream 2 counting as voice, 3 as
        // navi and 4 as tips. So a navi app gaining stream 3 focus sets sNaviSoundOn to 1 even
        // with a zero tick.
        DataSound.sVoiceOn = hasVoiceUsing() ? 1 : 0;
        EventSound.NE_VOICE_AUDIO.onNotify(DataSound.sVoiceOn);


        DataSound.sNaviSoundOn = hasNaviUsing() ? 1 : 0;
        HandlerMain.update(111, new int[]{DataSound.sNaviSoundOn});
        EventSound.NE_NAVI_SOUND_ON.onNotify();


        DataSound.sTipSoundOn = hasTipsUsing() ? 1 : 0;


        Log.e("sound", " >>>>> DataSound.sVoiceOn : "+ DataSound.sVoiceOn+ " DataSound.sNaviSoundOn : " + DataSound.sNaviSoundOn + " DataSound.sTipSoundOn : " + DataSound.sTipSoundOn);
        HandlerSound.fixVol();
      }
    }

    @Override
    public void audioFocus(String pkg, boolean focus) {
      // Only a focus loss is handled; it is forwarded with -1 stream and usage, so the package is
      // cleared from every list.
      if (!focus) {

        androidAudioFocus(pkg, focus, -1, -1);
      }
    }


    @Override
    public void setAudioStreamVolume(int stream, int vol) {
      // Each stream 4 change first cancels any pending unmute. A volume of 0 or less mutes at
      // once; otherwise the unmute runs after 300 ms, so a burst of changes ends in a single
      // unmute.
      if (stream == 4) {
        HandlerHelper.removeCallbacks(unmuteA2dp);
        if (vol <= 0) {
          muteA2dp();
        } else {
          HandlerHelper.postDelayed(unmuteA2dp, 300L);
        }
      }
    }

    @Override
    public boolean hasVoiceUsing() {
      return (HandlerBsp.sVoiceTick > 0) || (HandlerBsp.sExtraVoiceTick > 0) || hasAudioOf(2);
    }

    @Override
    public boolean hasNaviUsing() {
      return (HandlerBsp.sNaviTick > 0) || (HandlerBsp.sExtraNaviTick > 0) || hasAudioOf(3);
    }

    @Override
    public boolean hasTipsUsing() {
      return (HandlerBsp.sTipTick > 0) || (HandlerBsp.sExtraTipTick > 0) || hasAudioOf(4);
    }



    /**
     * Posted by setAudioStreamVolume, it passes 0 as the second muteA2dp argument where muteA2dp
     * below passes 1. It does nothing unless the Bluetooth command is a CmdRda.
     */
    final Runnable unmuteA2dp = new Runnable() {
      @Override
      public void run() {
        if (DataBt.sCmd instanceof CmdRda) {
          ((CmdRda) DataBt.sCmd).muteA2dp(2, 0);
        }
      }
    };

    private void muteA2dp() {
      if (DataBt.sCmd instanceof CmdRda) {
        ((CmdRda) DataBt.sCmd).muteA2dp(2, 1);
      }
    }
  }
