/*
 * Audio channel adapter that the factory picks when chip feature 13 is not set. Playback-status
 * and focus callbacks update the HandlerBsp tick counters and DataSound flags for navi, tip and
 * voice apps. A per-app time lock can keep navi or tip counted as playing after a stop.
 * androidAudioFocus tracks the focus holder per stream in audioFlags, then files the package under
 * a fixed usage in audioUsgeFlags (13 navi, 2 voice, 5 tip, 1 other) if any stream still lists it.
 * hasAudioOf reads those usage lists, so the voice, navi and tip state come from them.
 */
package bsp.support;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import app.App;
import app.DataApp;
import app.HandlerApp;
import app.ObjApp;
import app.ToolkitApp;

import bsp.EventBsp;
import bsp.HandlerBsp;

import java.util.LinkedList;

import module.bt.DataBt;
import module.main.CmdMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.DataSound;
import module.sound.EventSound;
import module.sound.HandlerSound;
import module.sound.ModuleSound;

import util.ObjectAudioFix;
import util.Utils;
import util.log.LogType;

/**
 * 拥有自定义声道的应用的处理。
 *
 * <p>注意：不要交叉分类，每个分支只负责本类的实现。
 */
public class CustomAudioAdapter extends AudioChannelAdapter {
    /**
     * Keyed by the fixed usage chosen in androidAudioFocus; each list holds at most one package,
     * the latest one still listed under any stream.
     */
    private SparseArray<LinkedList<String>> audioUsgeFlags = null;

    public CustomAudioAdapter() {
        this.audioUsgeFlags = new SparseArray<>();
    }

    @Override
    public void setAudioStreamVolume(int stream, int pct) {
        // Forwards the volume straight to the system AudioManager with a flags value of 0.
        ObjApp.getAudioManager().setStreamVolume(stream, pct, 0);
    }


    @Override
    public void androidAudioStatus(String packageName, int status) {
        Log.e("focus", String.format("audio status  pkg : %s,  status: ",packageName) + status);
        if (!TextUtils.isEmpty(packageName) && !packageName.contains("bin/blink")) {

            if ("com.ilincar.advertising.videoplayer.chinamobile".equals(packageName)) {

                if (DataMain.sBootAnimOn != status) {
                    DataMain.sBootAnimOn = status;
                    if (status == 1) {
                        HandlerBsp.sAnimTick = 30;
                    }
                }
            }


            final String basePackage = packageName.split(":")[0];
            // Recorded before any early return, so the state map sees every status, including
            // stops held back by the time lock.
            DataSound.APP_SOUND_STATE.put(basePackage, status);
            // While an app'basePackage time lock holds, a stop does not end navi; it only raises the navi
            // tick to HOLD, never lowering it. It then returns, skipping the normal stop handling.
            final ObjectAudioFix objFix = DataApp.AUDIO_FIX_OBJS.get(basePackage);
            if (objFix != null) {
                if (status != 0) {
                    objFix.TIME_LOCK.reset();
                } else if (!objFix.TIME_LOCK.unlock(objFix.MIN)) {
                    final int flag = DataApp.APP_PROPERTY.get(basePackage);
                    if (ToolkitApp.isNaviApp(flag, basePackage)) {
                        HandlerBsp.isNaviPlayStatus = mAudioFromPlayPattern != null && mAudioFromPlayPattern.matcher(basePackage).find();
                        if (HandlerBsp.isNaviPlayStatus){
                            HandlerApp.isNaviRunning(1);
                            ToolkitApp.setNavi2BspTemp(basePackage);
                            if (HandlerBsp.sNaviTick < objFix.HOLD) {
                                HandlerBsp.sNaviTick = objFix.HOLD;
                            }
                        }

                    }
                    return;
                }
            }

            // When DataBt.sPhoneWork is 1 or weCatState is set, a starting player is still
            // recorded, but the app id is not switched to 10.
            boolean isWorkOnCalling = DataBt.sPhoneWork == 1;
            if (DataBt.weCatState) {
                isWorkOnCalling = true;
            }
            final int flag = DataApp.APP_PROPERTY.get(basePackage);
            if (ToolkitApp.isNaviApp(flag, basePackage)) {
                // Here the navi branch runs only when the pattern loaded and matches the package;
                // with no pattern, navi status is ignored.
                HandlerBsp.isNaviPlayStatus = mAudioFromPlayPattern != null && mAudioFromPlayPattern.matcher(basePackage).find();
                if (HandlerBsp.isNaviPlayStatus){
                    ToolkitApp.setNavi2BspTemp(basePackage);
                    HandlerApp.isNaviRunning(1);
                    // A start sets the navi tick to 60 and pushes the navi-on flag out; a stop
                    // only sets the tick to 1, leaving hasNaviUsing true until the tick reaches
                    // zero.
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
                // Tip apps follow the same pattern rule: a start sets the tip tick to 60 and a
                // stop sets it to 1.
                boolean isPlayStatus = mAudioFromPlayPattern != null && mAudioFromPlayPattern.matcher(basePackage).find();
                if (isPlayStatus){

                    if (status != 0) {
                        DataSound.sTipSoundOn = 1;
                        HandlerSound.fixVol();
                        HandlerBsp.sTipTick = 60;
                    } else {
                        HandlerBsp.sTipTick = 1;
                    }
                }

            } else if (!HandlerBsp.isVoiceApp(basePackage) && status != 0) {
                if (!ToolkitApp.isNoSoundDealApp(flag)
                        && !basePackage.startsWith("com.valdetra")
                        && !basePackage.startsWith("com.huawei.dmsdpdevice")
                        && !ToolkitApp.isPlayerAppUnmuteIc(flag)
                        && !ModuleSound.getInstance().isIgnored(basePackage)) {

                    if (!isWorkOnCalling && DataMain.sAppId != 10) {
                        DataMain.sCmd.appId(10);
                    }
                    if (DataMain.sCmd instanceof CmdMain) {
                        ((CmdMain) DataMain.sCmd).setThirdPlayer(basePackage);
                    }
                }
                HandlerSound.fixVol();
            }
        }
    }

    @Override
    public void androidAudioFocus(String pkg, boolean focus, int audioStream, int audioUsage) {

        // Ensures a list exists for the stream key, including -1, so get in the switch never
        // returns null.
        if (audioFlags.indexOfKey(audioStream) < 0) {
            audioFlags.put(audioStream, new LinkedList<String>());
        }

        // A -1 stream or usage removes the package from every stream list.
        if (audioStream == -1 || audioUsage == -1){
            int cnt = audioFlags.size();
            for (int index = 0; index < cnt; ++index) {
                LinkedList<String> list = audioFlags.valueAt(index);
                if (list != null) {
                    list.remove(pkg);
                }
            }
        }

        switch (audioStream) {
            case 2: {
                LinkedList<String> list = audioFlags.get(audioStream);
                // Focus from this app's own package, or a loss, removes the package. A gain by
                // another package replaces the single holder at index 0, or is added to an empty
                // list.
                if (!Utils.equals(pkg, App.getInstance().getPackageName()) && focus) {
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
                if (!Utils.equals(pkg, App.getInstance().getPackageName()) && focus) {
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
                if (!Utils.equals(pkg, App.getInstance().getPackageName()) && focus) {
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

        int fixAudioUsage;
        final int flag = DataApp.APP_PROPERTY.get(pkg);
        // The checks run in order, so an app that is both navi and voice is filed under navi usage
        // 13.
        if (ToolkitApp.isNaviApp(flag, pkg)) {
            fixAudioUsage = 13;
        } else if (HandlerBsp.isVoiceApp(pkg)) {
            fixAudioUsage = 2;
        } else if (ToolkitApp.isTipApp(flag)) {
            fixAudioUsage = 5;
        } else {
            fixAudioUsage = 1;
        }

        if (audioUsgeFlags.indexOfKey(fixAudioUsage) < 0) {
            audioUsgeFlags.put(fixAudioUsage, new LinkedList<String>());
        }

        LinkedList<String> list = audioUsgeFlags.get(fixAudioUsage);


        // For example, a navi app gaining stream 3 focus is in audioFlags, so it becomes the
        // holder of usage 13 and hasNaviUsing turns true. On a loss it leaves every stream list
        // and is removed from usage 13, so navi stays on only while a navi tick is positive.
        if (isAudioUsing(pkg)) {
            Log.e("Sound", " ADD >>>>> pkg : "+ pkg + " fixUsage : " + fixAudioUsage);
            if (!list.isEmpty()) {
                list.set(0, pkg);
            } else {
                list.add(pkg);
            }
        } else {
            Log.e("Sound", " REMOVE >>>>> pkg : "+ pkg + " fixUsage : " + fixAudioUsage);

            list.remove(pkg);
        }

        // Each flag is recomputed from ticks and usage lists; navi is also pushed to HandlerMain
        // and EventSound before volume is reapplied.
        DataSound.sVoiceOn = hasVoiceUsing() ? 1 : 0;
        EventSound.NE_VOICE_AUDIO.onNotify(DataSound.sVoiceOn);


        DataSound.sNaviSoundOn = hasNaviUsing() ? 1 : 0;
        HandlerMain.update(111, new int[]{DataSound.sNaviSoundOn});
        EventSound.NE_NAVI_SOUND_ON.onNotify();


        DataSound.sTipSoundOn = hasTipsUsing() ? 1 : 0;


        HandlerSound.fixVol();
    }

    @Override
    public void audioFocus(String pkg, boolean play) {
        Log.e("focus", String.format("audio focus  pkg : %s,  focus: ",pkg) + play );

        if (!TextUtils.isEmpty(pkg)) {
            final int status = play ? 1 : 0;
            // Only a gain is announced through NE_AUDIO_FOCUS_APP.
            if (play) {
                EventBsp.NE_AUDIO_FOCUS_APP.onNotify(pkg);
            }

            final ObjectAudioFix objFix = DataApp.AUDIO_FIX_OBJS.get(pkg);
            // A gain resets the time lock. A loss for which unlock with MIN returns false raises
            // the navi or tip tick to at least HOLD and returns, skipping the normal stop handling
            // below.
            if (objFix != null) {
                if (status != 0) {
                    objFix.TIME_LOCK.reset();
                } else if (!objFix.TIME_LOCK.unlock(objFix.MIN)) {
                    final int flag = DataApp.APP_PROPERTY.get(pkg);
                    if (ToolkitApp.isNaviApp(flag, pkg)) {
                        HandlerApp.isNaviRunning(1);
                        ToolkitApp.setNavi2BspTemp(pkg);
                        if (HandlerBsp.sNaviTick < objFix.HOLD) {
                            HandlerBsp.sNaviTick = objFix.HOLD;
                        }
                    } else if (ToolkitApp.isTipApp(flag)) {
                        if (HandlerBsp.sTipTick < objFix.HOLD) {
                            HandlerBsp.sTipTick = objFix.HOLD;
                        }
                    }
                    return;
                }
            }

            int flag = DataApp.APP_PROPERTY.get(pkg);
            // Navi and tip apps get the same ticks as in androidAudioStatus, 60 on a gain and 1 on
            // a loss, but without the pattern check.
            if (ToolkitApp.isNaviApp(flag, pkg)) {
                ToolkitApp.setNavi2BspTemp(pkg);
                HandlerApp.isNaviRunning(1);
                ObjApp.getMsgView().msg(LogType.NAVI, "    >>>>>>   NAVI Audio status : " + status);
                if (status != 0) {
                    DataSound.sNaviSoundOn = 1;
                    HandlerMain.update(111, new int[]{DataSound.sNaviSoundOn});
                    EventSound.NE_NAVI_SOUND_ON.onNotify();
                    HandlerSound.fixVol();


                    HandlerBsp.sNaviTick = 60;

                } else {
                    HandlerBsp.sNaviTick = 1;
                }
            } else if (ToolkitApp.isTipApp(flag)) {
                if (status != 0) {
                    DataSound.sTipSoundOn = 1;
                    HandlerSound.fixVol();
                    HandlerBsp.sTipTick = 60;
                } else {
                    HandlerBsp.sTipTick = 1;
                }
            }

            // This check is separate from the navi and tip branch. A voice app gets a tick of 120
            // on a gain and 1 on a loss. Only a gain recomputes sVoiceOn and volume, so after a
            // loss sVoiceOn keeps its value until another recompute.
            if (HandlerBsp.isVoiceApp(pkg)) {
                int occupied = play ? 1 : 0;
                HandlerBsp.sVoiceTick = occupied == 1 ? 120 : 1;
                if (occupied != 0) {
                    DataSound.sVoiceOn = hasVoiceUsing() ? 1 : 0;
                    EventSound.NE_VOICE_AUDIO.onNotify(DataSound.sVoiceOn);
                    HandlerSound.fixVol();
                }
            }


        }
    }

    @Override
    public boolean isAllowChannelSwitching() {
        // Custom channels allow switching, unlike the base default.
        return true;
    }

    /**
     * True when any stream list, including the -1 key, still holds the package.
     */
    boolean isAudioUsing(String pkg) {
        int cnt = audioFlags.size();
        for (int index = 0; index < cnt; ++index) {
            LinkedList<String> list = audioFlags.valueAt(index);
            if (list != null && list.contains(pkg)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean hasVoiceUsing() {
        return (HandlerBsp.sVoiceTick > 0) || (HandlerBsp.sExtraVoiceTick > 0) || hasAudioOf(2);
    }

    @Override
    public boolean hasNaviUsing() {
        // Navi and tips read usages 13 and 5 through the overridden hasAudioOf, not streams 3 and
        // 4.
        return (HandlerBsp.sNaviTick > 0) || (HandlerBsp.sExtraNaviTick > 0) || hasAudioOf(13);
    }

    @Override
    public boolean hasTipsUsing() {
        return (HandlerBsp.sTipTick > 0) || (HandlerBsp.sExtraTipTick > 0) || hasAudioOf(5);
    }

    @Override
    protected boolean hasAudioOf(int audioUsage) {
        LinkedList<String> list = audioUsgeFlags.get(audioUsage, null);
        return list != null && !list.isEmpty();
    }
}
