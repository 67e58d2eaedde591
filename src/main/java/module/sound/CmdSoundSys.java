/*
 * Derives Bluetooth, navigation, player and voice-assistant volumes from one destination volume.
 * On platform 39 it also picks which stream keeps sound, in the order phone call, assistant,
 * navigation, and switches navigation mixing after a delay. On other platforms it writes all four
 * volumes directly.
 */
package module.sound;

import app.DataStream;
import app.ObjApp;

import chip.DataChip;

import com.valdetra.jni.ToolsJni;

import module.bt.DataBt;
import module.main.DataMain;

import util.HandlerRemove;
import util.Interface;

public class CmdSoundSys extends CmdSoundBase {
	public static boolean debugSys = false;
	
	private int sSoundMix;
	
	@Override
	public void vol2Ic() {
		
		int btWorking = DataBt.sPhoneWork;
		
		int srcVol = DataSound.sVolDst;
		int srcMax = DataSound.sVolSrcMax;
		// In reverse gear, an installed modifier takes precedence. Otherwise the volume is zeroed
		// when sBackcarMute is set, or else scaled by sBackcarPercent with rounding: 20 at 50 of
		// 100 gives (1000 + 50) / 100 = 10.
		if (DataMain.sHostBackcar != 0 || DataMain.sCarBackcar != 0) {
			Interface.BackcarVolModifier modifier = DataSound.sBackcarVolModifier;
			int percent = DataSound.sBackcarPercent;
			if (modifier != null) {
				srcVol = modifier.calcVol(srcVol);
			} else if (DataSound.sBackcarMute == 0) {
				srcVol = (srcVol*percent + (DataSound.sBackcarPercentMax>>1))/DataSound.sBackcarPercentMax;
			} else {
				srcVol = 0;
			}
		}
		
		// Bluetooth always gets its maximum. The other streams scale srcVol to their own maximum
		// with rounding, and navigation and assistant are set one step lower. For example, navi
		// max 15, srcVol 10 and srcMax 30 give (150 + 15) / 30 - 1 = 4.
		int volBt = DataStream.volBtMax();
		int volNavi = ((DataStream.volNaviMax()*srcVol+(srcMax>>1))/srcMax) - 1;
		int volPlayer = (DataStream.volPlayerMax() * srcVol + (srcMax >> 1))
				/ srcMax;
		int volVa = ((DataStream.volVaMax()*srcVol+(srcMax>>1))/srcMax) -1;
		// platform 39: silence the competing streams and enable sound mixing
		if (DataChip.getPlatformId() == 39) {
			if (btWorking != 0) {
				volVa = 0;
				volNavi = 0;
				volPlayer = 0;
				DataStream.volNavi(volNavi);
				DataStream.volPlayer(volPlayer);
				DataStream.volVa(volVa);
				HandlerRemove.getInstance().postDelayed(
						new Runnable() {

							@Override
							public void run() {
								soundMix(1);
							}
						}, 100);
				
				DataStream.volBt(volBt);
				if (debugSys) {
					ObjApp.getMsgView().msg("<<<<volBt>>>>>>>>>>   ===>  " + volBt);
				}
				
				
			}else if (DataMain.sVaAudioOccupeid !=0) {
				volBt = 0;
				volPlayer = 0;
				volNavi = 0;
				DataStream.volBt(volBt);
				DataStream.volNavi(volNavi);
				DataStream.volPlayer(volPlayer);
				HandlerRemove.getInstance().postDelayed(
						new Runnable() {

							@Override
							public void run() {
								// Rechecked after 100 ms, so mixing is not turned on if the
								// assistant has already released the audio.
								if (DataMain.sVaAudioOccupeid !=0) {
									soundMix(1);
								}
							}
						}, 100);
				DataStream.volVa(volVa);
				
				
				
				
				}else if (DataSound.sNaviSoundOn != 0) {
					volBt = 0;
					volPlayer = 0;
					DataStream.volBt(volBt);
					DataStream.volPlayer(volPlayer);
					HandlerRemove.getInstance().postDelayed(
							new Runnable() {

								@Override
								public void run() {
									if (DataSound.sNaviSoundOn != 0) {
										soundMix(1);
									}
								}
							}, 100);
					DataStream.volNavi(volNavi);
					DataStream.volVa(volVa);
			
			
			
			
			}else{
				soundMix(0);
				// Copied into a final so the delayed runnable can use it. The player volume is
				// restored only after 500 ms, and only if no assistant or navigation sound has
				// started in the meantime.
				final int mVolPlayer = volPlayer;
				DataStream.volBt(volBt);
				DataStream.volNavi(volNavi);
				HandlerRemove.getInstance().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (DataMain.sVaAudioOccupeid == 0&&DataSound.sNaviSoundOn ==0) {
							DataStream.volPlayer(mVolPlayer);
						}
					}
				}, 500);
				DataStream.volVa(volVa);
			}
			
		}else{
			DataStream.volBt(volBt);
			DataStream.volNavi(volNavi);
			DataStream.volPlayer(volPlayer);
			DataStream.volVa(volVa);
		}

	}
	/**
	 * Switches navigation sound mixing on (1) or off (0).
	 * @param mute
	 */
	private void soundMix(int mute) {
		// Acts only on a change. sSoundMix starts at 0, so a first call of soundMix(0) does
		// nothing. The stored flag, the event and the JNI call are updated together.
		if (sSoundMix != mute) {
			sSoundMix = mute;
			if (debugSys) {
				ObjApp.getMsgView().msg("============== soundMix = " + mute);
			}
			DataSound.sSoundNaviMix = mute;
			EventSound.NE_SOUND_NAVI_MIX.onNotify();
			ToolsJni.cmd_2_soundMix(mute);
			
		}
	}

}
