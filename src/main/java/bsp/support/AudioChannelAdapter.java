/*
 * Base class for the audio channel adapters. It loads an optional pattern of package names from an
 * asset and keeps audioFlags, a map from stream type to package list that subclasses fill from
 * focus callbacks. The default voice, navi and tip checks report use while the matching HandlerBsp
 * tick or extra tick is positive, or while the list for stream 2, 3 or 4 is non-empty.
 */
package bsp.support;

import android.util.SparseArray;

import app.App;

import bsp.HandlerBsp;

import java.util.LinkedList;
import java.util.regex.Pattern;

import util.log.FileUtils;

/**
 * 应用声道抽象基类
 */
public abstract class AudioChannelAdapter {
    Pattern mAudioFromPlayPattern = null;
    SparseArray<LinkedList<String>> audioFlags = new SparseArray<>();
    protected boolean hasAudioOf(int streamType) {
        // A missing key and an empty list both count as no audio; a subclass can override this to
        // read other lists.
        LinkedList<String> list = audioFlags.get(streamType, null);
        return list != null && !list.isEmpty();
    }



    public AudioChannelAdapter() {
        // The field is still null at this point, so the asset is read for every new adapter. If
        // reading or compiling fails, or the file is empty, the pattern stays null and subclasses
        // take their no-pattern paths.
        if (mAudioFromPlayPattern == null) {
            try {
                String playString = FileUtils.readPattern(App.getInstance().getAssets().open("app_category/audio_from_playstatus.txt"));
                if (playString != null && !playString.isEmpty()) {
                    mAudioFromPlayPattern = Pattern.compile(playString);
                }
            } catch (Exception e) {

            }
        }

    }

    /**
     * 音频焦点变化的回调，默认不处理
     */
    public void audioFocus(String pkg, boolean play) {

    }
    /**
     * 应用的音量调节行为
     *
     * @param streamType 流类型
     * @param pct        音量
     */
    public abstract void setAudioStreamVolume(int streamType, int pct);

    /**
     * 应用的焦点变化行为。
     *
     * @param pkg         对应音频输出的app包名
     * @param isPlay      是否获得焦点
     * @param audioStream 流类型
     * @param audioUseage 一级场景
     */
    public abstract void androidAudioFocus(String pkg, boolean isPlay, int audioStream, int audioUseage);

    /**
     * android获取音频节点状态的回调处理
     *
     * @param pkg     包名
     * @param isStart 播放状态，非0为播放
     */
    public abstract void androidAudioStatus(String pkg, int isStart);

    /**
     * 是否允许切换声道
     */
    public boolean isAllowChannelSwitching() {
        // Off by default; the custom adapter returns true.
        return false;
    }

    public boolean hasVoiceUsing() {
        return (HandlerBsp.sVoiceTick > 0) || (HandlerBsp.sExtraVoiceTick > 0) || hasAudioOf(2);
    }

    public boolean hasNaviUsing() {
        return (HandlerBsp.sNaviTick > 0) || (HandlerBsp.sExtraNaviTick > 0) || hasAudioOf(3);
    }

    public boolean hasTipsUsing() {
        return (HandlerBsp.sTipTick > 0) || (HandlerBsp.sExtraTipTick > 0) || hasAudioOf(4);
    }
}
