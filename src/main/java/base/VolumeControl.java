/*
 * Declares a per-stream volume controller, which StreamVolume implements on top of AudioManager.
 * StreamVolume keeps a target level in cachedVolume, seeded from the stored slot 1005 plus the
 * stream type. applyVolume clamps a request and stores it when it changes. It then asks
 * computeVolume what the stream should play at given call, voice and navigation state, and calls
 * setVolume only if that differs from the current level.
 */
package base;

import android.media.AudioManager;
import android.util.Log;

import module.bt.DataBt;
import app.DataStream;
import app.ObjApp;
import qin.reflex.ReflexMethod;
import module.main.DataMain;
import module.main.ModuleMain;
import module.sound.DataSound;
import store.DataStore;
import store.HandlerStore;

public interface VolumeControl {
    void applyVolume(int volume);

    int getStreamType();

    int getVolume();

    boolean isMuted();

    int getTargetVolume();

    int setVolume(int volume);

    void setActive(boolean active);
    class StreamVolume implements VolumeControl {
        public int streamType = 3;
        /**
         * -1 means no target yet, and getTargetVolume then fills it with the stream maximum.
         */
        public int cachedVolume = -1;
        public int pendingVolume = -1;

        public StreamVolume(int audioType) {
            this.streamType = audioType;
            // The fallback is bounded by max: with max 15, a limit property of 20 gives 15, and a
            // limit of -2 gives 0.
            int max = this.getMaxVolume();
            // Stored volume, defaulting to the per-stream limit clamped to [0, max]
            this.cachedVolume = HandlerStore.armLoad(1005 + audioType,
                    Math.max(0, Math.min(Configure.Property.AUDIO_STREAM_MAX_LIMIT.getIntWithSuffix("" + this.streamType, max), max)));
        }

        @Override
        public void setActive(boolean active) {

        }

        @Override
        public int getStreamType() {
            return this.streamType;
        }

        @Override
        public int getVolume() {
            return ObjApp.getAudioManager().getStreamVolume(this.streamType);
        }

        @Override
        public boolean isMuted() {
            ReflexMethod m = new ReflexMethod("isStreamMute");
            return (Boolean)m.target(ObjApp.getAudioManager())
                    .setupClass(AudioManager.class)
                    .params(this.streamType)
                    .call();
        }

        @Override
        public int getTargetVolume() {
            if (this.cachedVolume < 0) {
                this.cachedVolume = this.getMaxVolume();
            }

            return this.cachedVolume;
        }

        @Override
        public int setVolume(int volume) {
            // A non-negative pendingVolume replaces the argument with the target volume. Flags 0
            // show no volume UI, and the return value is always 0.
            if (this.pendingVolume >= 0) {
                volume = this.getTargetVolume();
            }

            Log.e("sound", " audioType = " + this.streamType + "  current: "
                    + this.getVolume() + " to :" + volume);
            ObjApp.getAudioManager().setStreamVolume(this.streamType, volume, 0);
            return 0;
        }

        @Override
        public void applyVolume(int volume) {
            // Negative requests are dropped, and larger ones are cut to the stream maximum before
            // being kept.
            if (volume < 0) {
                return;
            }

            int cur = Math.min(volume, this.getMaxVolume());
            boolean isChanged = cur != this.cachedVolume;
            this.cachedVolume = cur;

            // Stored only on change, in the same 1005 + type slot the constructor reads, so stream
            // 3 uses slot 1008.
            if (isChanged) {
                HandlerStore.armStore(1005 + this.streamType, cur);
                DataStore.storage.prefs.edit().apply();
            }

            int cal = this.computeVolume();
            if(this.getVolume() !=  cal) {
                this.setVolume(cal);
            }
        }


        // Volume the stream should have now: unchanged during calls, otherwise the stored or ducked value
        public int computeVolume() {
            boolean isCall = DataBt.sPhoneWork == 1 || DataBt.weCatState;
            if (!isCall && ModuleMain.getInstance().isExtraCalling() && DataMain.sAppId == 15) {
                isCall = true;
            }

            boolean isTrack = DataSound.sVoiceOn != 0;
            boolean isQueue = DataSound.sNaviSoundOn != 0;
            // Scales the target by sNonNaviMixPercent in twentieths, rounded: a target of 12 gives
            // (120 + 10) / 20 = 6 at 10, and 12 at 20.
            int cal = (this.cachedVolume * DataSound.sNonNaviMixPercent + 10) / 20;
            // The current level is kept during a call, or when voice is on and this is not the
            // voice stream. While navigation sound is on, the player stream gets the scaled level
            // if sNaviMix is 1 and 0 otherwise. In every other case the stream gets the target.
            return isCall?this.getVolume():
                    (isTrack && this.streamType != DataStream.voice.type?this.getVolume():
                    (isQueue && this.streamType == DataStream.player.type?(DataSound.sNaviMix == 1?cal:0):
                    this.cachedVolume));
        }

        public int getMaxVolume() {
            return ObjApp.getAudioManager().getStreamMaxVolume(this.streamType);
        }
    }
}
