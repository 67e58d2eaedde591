/*
 * StreamAudio is an AudioDevice that turns the target volume, mute bits, call state and reverse
 * state into per-stream volumes written to DataStream, plus a main volume, a navigation mix flag
 * and an amp mute. updateVolume picks the case and computes each stream level. setUserMute either
 * zeroes the streams or rebuilds them from mainVolume. The isMute field follows the last amp mute
 * applied through applyVolume and muteAmp. On each change it calls HandlerSound.muteAmp(16, ...)
 * when DataMain.sArmMuteAndAmpMute is set. The no-arg constructor starts in the muted state.
 */
package module.sound;

import android.util.Log;

import app.DataStream;

import chip.DataChip;

import com.valdetra.jni.ToolsJni;

import module.bt.DataBt;
import module.bt.HandlerBt;
import module.main.DataMain;
import module.main.ModuleMain;
import module.radio.DataRadio;

public class StreamAudio extends AudioDevice {

	/**
	 * Starts true, so the no-arg constructor mutes the amp at creation. It is cleared only by a
	 * positive applyVolume or by muteAmp(false).
	 */
	boolean isMute = true;

	public StreamAudio(int extralId, int audioId) {
		super(extralId, audioId);
	}

	public StreamAudio() {
		this(1, 1);
		if (isMute && DataMain.sArmMuteAndAmpMute) {
			HandlerSound.muteAmp(16,true);
		}

	}

	@Override
	public void updateVolume() {
		int appId = DataMain.sAppId;
		// A call is any of these: a BT phone in progress, weCatState, or an extra call while app
		// 15 is in front. A call overrides the mute bits below.
		boolean isCalling = DataBt.sPhoneWork == 1 || DataBt.weCatState
				|| (ModuleMain.getInstance().isExtraCalling() && appId == 15);

		boolean isReversing = DataMain.sHostBackcar != 0
				|| DataMain.sCarBackcar != 0;

		// A positive boxedValue replaces sVolDst. A negative sVolDstMax means no upper cap.
		int vol = DataSound.sVolDst;
		int volMax = DataSound.sVolSrcMax;
		if (boxedValue != null) {
			int fixedOV = boxedValue.intValue();
			if (fixedOV > 0) {
				vol = fixedOV;
			}
		}
		if (DataSound.sVolDstMax >= 0 && vol > DataSound.sVolDstMax) {
			vol = DataSound.sVolDstMax;
		}
		int mix = 0;

		// In this class getSourceState always returns 1. Unless a subclass overrides it, naviMix
		// stays false and defVolume follows mixOn.
		int armChannel = getSourceState(appId);
		if (DataSound.sVolDstMax >= 0) {
			vol = Math.max(0, Math.min(vol, DataSound.sVolDstMax));
		}
		// A value of -1 for media or FM means the stream is left as it is (see the writes near the
		// end). BT, navi, VA and ring are always written.
		int volBt = 0;
		int volMedia = -1;
		int volFm = -1;
		int volNavi = toStreamVol(DataStream.volNaviMax(), vol);
		int volVa = toStreamVol(DataStream.volVaMax(), vol);
		int volRing = toStreamVol(DataStream.volRingMax(), vol);
		boolean mixOn = false;

		// Any mute source except bits 4 and 8 silences the output
		boolean isMute = (DataSound.sMuteDst & (~(1 << 8)) & (~(1 << 4)) & 0xffff) != 0;
		if (isMute && !isCalling) {
			setUserMute(true);

		} else {
			if (isCalling) {
				// During a call, volume is raised to a minimum. It becomes 0 only when BT is muted
				// and app 2 is in front. Every non-BT stream is zeroed and BT is scaled by the
				// ring percent.
				if (vol < DataSound.sVolDstMinByBtPhoneWork) {
					vol = DataSound.sVolDstMinByBtPhoneWork;
				}
				if (HandlerBt.isMute() && appId == 2) {
					vol = 0;
				}
				if (mixEnabled) {
					mix = vol;
				}
				mixOn = mix > 0;
				volFm = volMedia = volNavi = volRing = 0;
				volBt = (int) (toStreamVol(DataStream.volBtMax(), vol)
						* DataBt.sRingPercent / DataBt.sRingPercentMax + 0.5f);
			} else {
				if (isReversing) {
					// When reversing, volume is scaled by the back-car percent, or set to 0 when
					// sBackcarMute is set. The navi, VA and ring targets are recomputed from the
					// reduced value.
					vol = DataSound.sBackcarMute == 0 ? (int) (vol
							* DataSound.sBackcarPercent
							/ DataSound.sBackcarPercentMax + 0.5f) : 0;
					volNavi = toStreamVol(DataStream.volNaviMax(), vol);
					volVa = toStreamVol(DataStream.volVaMax(), vol);
					volRing = toStreamVol(DataStream.volRingMax(), vol);
				}
				// A zero volume mutes every stream and returns, so no amp or main volume write
				// follows.
				if (vol == 0) {
					setUserMute(true);
					return;
				}

				boolean tipSound = DataSound.sTipSoundOn != 0;
				boolean voice = DataSound.sVoiceOn != 0;
				boolean naviSound = DataSound.sNaviSoundOn != 0;
				boolean naviMix = (tipSound || voice || naviSound)
						&& armChannel == 0;
				if (mixEnabled && appId == 2) {
					mix = vol;
				} else if (naviMix) {

					// The mix is offset from the midpoint of SB_SRC[7]. With integers mixMax 20,
					// SB_SRC[7] 15 and vol 10: mixVal = 5, 10 * 5 / 20 = 2, then 2 + 10 + 0.5
					// truncates to 12. At the midpoint the mix equals vol, and below it the mix is
					// lower.
					int mixMax = DataSound.SB_SRC_MAX[7];
					int mixVal = DataSound.SB_SRC[7] - mixMax / 2;

					mix = (int) (naviSound ? vol * mixVal / mixMax + vol + 0.5f : vol);
				}
				mixOn = mix > 0;
				Log.e("sound", "========================>>>>>   002   tipAudio = " + tipSound + "  voiceAudio = " + voice + "  naviAudio = " + naviSound + "   DataMain.sArmMuteAndAmpMute = " + DataMain.sArmMuteAndAmpMute);
				// Voice has priority over the tip sound and the per-app levels. Only the VA stream
				// stays, scaled to getDeviceLimitB.
				if (voice) {
					volBt = volMedia = volNavi = volFm = volRing = 0;
					volVa = toStreamVol(getDeviceLimitB(), vol);
				} else if (tipSound) {
					volMedia = toStreamVol(getDeviceVolume(), vol);
					volRing = toStreamVol(DataStream.volRingMax(), vol);
				} else if (mixOn && naviSound) {
					vol = scaleToLevel(vol);
				} else {
					// Each app sets only its own streams, and the rest keep their defaults. With
					// navigation sound on, the level is capped by scaleToLevel. App 1 sets player
					// and FM only when sModuleId is 3. BT apps can also be silenced by the WiFi or
					// stream flags and by BT mute.
					switch (appId) {
						case 1:
							if (DataRadio.sModuleId == 3) {
								int media = toStreamVol(getDeviceVolume(), vol);
								int radio = toStreamVol(getDeviceLimitA(), vol);
								volMedia = naviSound ? Math.min(media,
										scaleToLevel(media)) : media;
								volFm = naviSound ? Math.min(radio,
										scaleToLevel(radio)) : radio;
							}
							break;
						case 2:
						case 3:
						case 15: {
							int bt = toStreamVol(getDeviceMaxVolume(), vol);
							volBt = naviSound ? Math.min(bt, scaleToLevel(bt)) : bt;
							if (DataMain.sMuteBtMusicTickByWifi > 0 || DataMain.sMuteBtMusicStream) {
								volBt = 0;
							}
							if (HandlerBt.isMute()
									&& appId != 15) {
								volBt = vol = 0;
							}
							if (ModuleMain.getInstance().isExtraCalling()) {
								volNavi = 0;
							}
							volMedia = 0;
							break;
						}
						case 8:
						case 9:
						case 10:
							int u = toStreamVol(getDeviceVolume(), vol);
							volMedia = naviSound ? scaleToLevel(u) : u;
							volFm = 0;
							break;
						case 16:
							int bt_v = toStreamVol(getDeviceMaxVolume(), vol);
							int media_v = toStreamVol(getDeviceVolume(), vol);
							volBt = naviSound ? Math.min(bt_v,
									scaleToLevel(bt_v)) : bt_v;
							volMedia = naviSound ? Math.min(media_v,
									scaleToLevel(media_v)) : media_v;
							break;
						default:
							int media_l = toStreamVol(getDeviceVolume(), vol);
							volMedia = naviSound ? scaleToLevel(media_l) : media_l;
							break;
					}
				}
				// A positive player-loss tick overrides every case above and silences the player.
				if (DataSound.sStreamPlayerLoseTick > 0) {
					volMedia = 0;
				}
			}

			boolean mute = DataSound.sMuteSrc == 1;
			boolean defAmp = true;
			boolean defVolume = true;
			// Analog apps without audio force mute and skip the amp block, so setUserMute(true)
			// below handles the muting.
			if (isAnalogWithoutAudio(appId)) {
				mute = true;
				defAmp = false;
			} else {
				Log.e("sound", "fix Stream =========  <<<<< *** >>>>>>  vol");

				Log.e("sound", "========================>>>>>   002  mixOn = " + mixOn + "  mixVolume = " + mix + " vol = " + vol);
				if (mixEnabled && appId == 2) {
					defVolume = true;
				} else if (armChannel != 0) {
					defVolume = !mixOn;
				}

				Log.e("sound", "========================>>>>>   hasMainVol = " + defVolume);
			}

			if (!defAmp && mute) {
				setUserMute(mute);
			}

			if (volBt != -1)
				DataStream.volBt(volBt);
			if (volMedia != -1)
				DataStream.volPlayer(volMedia);
			if (volFm != -1)
				DataStream.volFm(volFm);
			DataStream.volNavi(volNavi);
			DataStream.volVa(volVa);

			// Platform 59 keeps its own ring volume.
			if (!DataChip.isPlatform(59)) {
				DataStream.volRing(volRing);
			}

			if (defAmp) {
				// When defVolume is false the main volume is set to 0 and only the mix carries
				// sound.
				setVolumeNoAnim(defVolume ? vol : 0);
				setMixVolume(mixOn ? mix : 0);
				muteAmp(mute);
			}

			Log.d("sound", "vol = " + vol + "    " + DataStream.msgVol()
					+ " mutePlayer " + DataStream.isPlayerMute()
					+ "   appid : " + appId);
		}
	}

	private int toStreamVol(int streamVolMax, int vol) {
		// The result is rounded to the nearest step. For example, max 15, vol 20 and sVolSrcMax 40
		// give 7.5 + 0.5 = 8.
		return (int) (streamVolMax * (vol / (float) DataSound.sVolSrcMax) + 0.5f);
	}

	@Override
	public int[] buildSoundArray() {
		return null;
	}

	@Override
	public void onModeChanged(int mode) {

	}

	@Override
	public void initDevice() {

	}

	@Override
	public int getSourceState(int appid) {
		return 1;
	}

	public boolean checkCustom(int[] values, int type) {
		return false;
	}

	public int[] customs() {
		return null;
	}

	@Override
	public void setMixVolume(int mix) {
		// The mix is reduced to 0 or 1, so 12 becomes 1. Repeated values return early, so the
		// notification and the JNI call fire only on a change.
		if (mixVolume == (mix <= 0 ? 0 : 1))
			return;
		mix = mix <= 0 ? 0 : 1;
		mixVolume = mix;
		DataSound.sSoundNaviMix = mix;
		EventSound.NE_SOUND_NAVI_MIX.onNotify();
		ToolsJni.cmd_2_soundMix(mix);
	}

	@Override
	public void applyVolume(int vol, boolean isSave) {
		// Volumes outside 0 to 35 are rejected. An unchanged volume is accepted only when isSave
		// is true. The first positive volume while muted releases the amp mute.
		if (vol < 0 || vol >= 36
				|| (!isSave && vol == this.mainVolume))
			return;

		Log.e("soundMute", "volune vol = " + vol + " this.vol = " + this.mainVolume);
		if (vol != this.mainVolume) {

			if (isMute) {
				if (vol > 0) {
					if (DataMain.sArmMuteAndAmpMute) {
						HandlerSound.muteAmp(16, false);
					}
					isMute = false;
					Log.e("soundMute", "mute vol unmute = " + vol + " this.vol = " + this.mainVolume);
				}
			}
			this.mainVolume = vol;

		}
	}

	@Override
	public void muteAmp(boolean mute) {
		super.muteAmp(mute);
		// Acts only on a change in state, so repeated calls with the same flag do not toggle the
		// amp again.
		if (!isMute && mute) {

			if (DataMain.sArmMuteAndAmpMute) {
				HandlerSound.muteAmp(16, true);
			}
			isMute = true;
			Log.e("soundMute", "mute vol = " + mainVolume + " this.vol = " + mainVolume + " mute: " + mute);
		} else if (isMute && !mute) {

			if (DataMain.sArmMuteAndAmpMute) {
				HandlerSound.muteAmp(16, false);
			}
			isMute = false;

			Log.e("soundMute", "mute vol = " + mainVolume + " this.vol = " + mainVolume + " mute: " + mute);
		}

	}

	@Override
	public void setUserMute(boolean mute) {

		int volFm = 0;
		int volBt = 0;
		int volMedia = 0;
		int volVa = 0;
		int volNavi = 0;
		int volRing = 0;
		// Muting zeroes all six streams and the mix flag.
		if (mute) {
			DataStream.volBt(volBt);
			DataStream.volPlayer(volMedia);
			DataStream.volFm(volFm);
			DataStream.volNavi(volNavi);
			DataStream.volVa(volVa);
			DataStream.volRing(volRing);

			setMixVolume( 0 );

		} else{

			// Unmuting rebuilds each stream from mainVolume with the same rounding as toStreamVol.
			// The mix is restored only if it was on.
			volFm = (int) (DataStream.volFmMax()
					* ((float) mainVolume / DataSound.sVolSrcMax) + 0.5f);
			volBt = (int) (getDeviceMaxVolume()
					* ((float) mainVolume / DataSound.sVolSrcMax) + 0.5f);
			volMedia = (int) (getDeviceVolume()
					* ((float) mainVolume / DataSound.sVolSrcMax) + 0.5f);
			volVa = (int) (getDeviceLimitB()
					* ((float) mainVolume / DataSound.sVolSrcMax) + 0.5f);
			volNavi = (int) (DataStream.volNaviMax()
					* ((float) mainVolume / DataSound.sVolSrcMax) + 0.5f);
			volRing = toStreamVol(DataStream.streamRing(), mainVolume);
			DataStream.volBt(volBt);
			DataStream.volPlayer(volMedia);
			DataStream.volFm(volFm);
			DataStream.volNavi(volNavi);
			DataStream.volVa(volVa);
			DataStream.volRing(volRing);

			if(mixVolume > 0) {
				setMixVolume(mixVolume);
			}
		}

		// The amp stays muted when mainVolume is 0, even on unmute.
		muteAmp(mute || mainVolume == 0);
	}

}
