/*
 * Holds one shared factory whose setup creates the audio channel adapter once. It picks the
 * Android-system adapter when chip feature 13 is set and the custom one otherwise. mAdapter stays
 * null until setup runs, and later calls keep the first choice.
 */
package bsp.support;

import chip.HandlerChip;

/**
 * 应用的声道策略
 * <p>
 * 区别在于{@linkplain AudioChannelAdapter#setAudioStreamVolume(int, int) 设置音量}与{@linkplain AudioChannelAdapter#androidAudioFocus(String, boolean, int, int) Android声音焦点}的处理
 */
public class AudioAdapterFactory {
    public final int CUSTOM_AUDIO;
    public final int ANDROID_SYSTEM;
    public static AudioAdapterFactory mFactory = new AudioAdapterFactory();
    public AudioChannelAdapter mAdapter;

    public AudioAdapterFactory() {
        CUSTOM_AUDIO = 0;
        ANDROID_SYSTEM = 1;
        mAdapter = null;
    }


    /**
     * Type 1 gives the Android-system adapter; 0 and any other value fall through to the custom
     * adapter.
     */
    private AudioChannelAdapter create(int type) {
        switch (type) {
            case 1:
                return new AndroidSystemAdapter();
            case 0:
            default:
                return new CustomAudioAdapter();
        }
    }

    public void setup() {
        if (mAdapter == null) {
            mAdapter = create(HandlerChip.fromChip(13) ? ANDROID_SYSTEM : CUSTOM_AUDIO);
        }
    }
}
