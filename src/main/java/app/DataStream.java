/*
 * Each Stream forwards to a board's VolumeControl when one is set, and otherwise talks to
 * AudioManager; the static volX helpers only pick the stream (Va is voice, Fm is radio). The
 * stored limit slot follows from the stream type: STREAM_MUSIC is 3, so the player limit lives in
 * slot 1008, and the six types used give six distinct slots. Limits are only stored and read here;
 * setVolume does not clamp against them.
 */
package app;

import android.media.AudioManager;

import base.VolumeControl;
import store.HandlerStore;

/**
 * The Android audio streams the sound module drives, one object per stream. A stream's limit is
 * kept in HandlerStore slot 1005 plus the stream type and defaults to the stream maximum.
 */
public class DataStream {
	/**
	 * The radio stream drives STREAM_ALARM and the voice stream drives STREAM_SYSTEM; this mapping
	 * exists only here.
	 */
	public static final Stream player = new Stream(AudioManager.STREAM_MUSIC);
	public static final Stream voice = new Stream(AudioManager.STREAM_SYSTEM);
	public static final Stream navi = new Stream(AudioManager.STREAM_NOTIFICATION);
	public static final Stream radio = new Stream(AudioManager.STREAM_ALARM);
	public static final Stream bt = new Stream(AudioManager.STREAM_VOICE_CALL);
	public static final Stream ring = new Stream(AudioManager.STREAM_RING);

	public static class Stream {
		public final int type;
		/**
		 * A board's own control for this stream (C_041_HOG for navi and player, Ch7026Chip for
		 * radio); while set, volume and mute go through it, mute as its setActive.
		 */
		public VolumeControl control;

		public Stream(int type) {
			this.type = type;
		}

		public int getStreamMax() {
			return ObjApp.getAudioManager().getStreamMaxVolume(type);
		}

		/**
		 * The stored limit, never above the stream maximum.
		 */
		public int getMaxVolume() {
			// With a stream maximum of 15, a stored 20 saved under an earlier, higher maximum
			// reads back as 15, and an empty slot gives the default 15.
			int max = getStreamMax();
			return Math.min(HandlerStore.armLoad(1005 + type, max), max);
		}

		public void setMaxVolume(int volume) {
			// Clamps into 0..max before storing, so with a maximum of 15, -3 is stored as 0 and 40
			// as 15; the current volume is not touched.
			HandlerStore.armStore(1005 + type, Math.max(0, Math.min(volume, getStreamMax())));
		}

		public int getVolume() {
			if (control != null) return control.getVolume();
			return ObjApp.getAudioManager().getStreamVolume(type);
		}

		public void setVolume(int volume) {
			// The control path always forwards. The AudioManager path skips an unchanged value and
			// passes flags 0, so no volume UI is shown.
			if (control != null) { control.setVolume(volume); return; }
			if (getVolume() != volume) {
				ObjApp.getAudioManager().setStreamVolume(type, volume, 0);
			}
		}

		public void mute(boolean mute) {
			// The mute value goes straight to setActive, so mute(true) calls setActive(true).
			if (control != null) { control.setActive(mute); return; }
			ObjApp.getAudioManager().adjustStreamVolume(type, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
		}

		public boolean isMute() {
			if (control != null) return control.isMuted();
			return ObjApp.getAudioManager().isStreamMute(type);
		}
	}

	public static void volPlayer(int volume) {
		player.setVolume(volume);
	}

	public static int volPlayer() {
		return player.getVolume();
	}

	public static int volPlayerMax() {
		return player.getMaxVolume();
	}

	public static void volNavi(int volume) {
		navi.setVolume(volume);
	}

	public static int volNavi() {
		return navi.getVolume();
	}

	public static int volNaviMax() {
		return navi.getMaxVolume();
	}

	public static void volVa(int volume) {
		voice.setVolume(volume);
	}

	public static int volVa() {
		return voice.getVolume();
	}

	public static int volVaMax() {
		return voice.getMaxVolume();
	}

	public static void volFm(int volume) {
		radio.setVolume(volume);
	}

	public static int volFm() {
		return radio.getVolume();
	}

	public static int volFmMax() {
		return radio.getMaxVolume();
	}

	public static void volBt(int volume) {
		bt.setVolume(volume);
	}

	public static int volBt() {
		return bt.getVolume();
	}

	public static int volBtMax() {
		return bt.getMaxVolume();
	}

	public static void volRing(int volume) {
		ring.setVolume(volume);
	}

	public static int volRing() {
		return ring.getVolume();
	}

	public static int volRingMax() {
		return ring.getMaxVolume();
	}

	public static int streamRing() {
		return ring.type;
	}

	public static boolean isPlayerMute() {
		return player.isMute();
	}

	/**
	 * Every term queries the control or AudioManager at call time, giving current/limit pairs such
	 * as "player 8/15".
	 */
	public static String msgVol() {
		return "player " + volPlayer() + "/" + volPlayerMax()
				+ " navi " + volNavi() + "/" + volNaviMax()
				+ " va " + volVa() + "/" + volVaMax()
				+ " fm " + volFm() + "/" + volFmMax()
				+ " bt " + volBt() + "/" + volBtMax()
				+ " ring " + volRing() + "/" + volRingMax();
	}
}
