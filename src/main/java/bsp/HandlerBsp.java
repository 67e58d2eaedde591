/*
 * Drives the navi, tip and voice sound flags in DataSound and the boot-animation flag in DataMain
 * from a 100 ms tick. Other modules set hold counters through the synchronized handleExtra
 * methods, and TICK_BSP counts them down. When both counters for a sound reach 0, the tick asks
 * the current audio adapter whether that sound is still in use. Each flag setter acts only on a
 * real change and then reapplies volume through HandlerSound.fixVol.
 */
package bsp;

import java.util.regex.Pattern;

import app.App;

import bsp.support.AudioAdapterFactory;
import bsp.support.AudioChannelAdapter;

import module.bt.EventBt;
import module.bt.DataBt;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.DataSound;
import module.sound.EventSound;
import module.sound.HandlerSound;

import util.Tick;
import util.log.FileUtils;

/**
 * Hold times of the navi, tip and voice sound after the audio adapters saw them start or stop.
 * Each tick counts down once per 100 ms run of TICK_BSP while its sound flag is on; when a sound's
 * tick and extra tick are both used up, the flag follows the adapter (a package still holding
 * that audio keeps it on).
 */
public class HandlerBsp {
	public static int sNaviTick = 0;
	public static int sTipTick = 0;
	public static int sVoiceTick = 0;
	/**
	 * Set while the boot animation plays; DataMain.sBootAnimOn drops to 0 when it runs out.
	 */
	public static int sAnimTick = 0;
	/**
	 * Hold times asked for by other apps through the main module.
	 */
	public static int sExtraNaviTick = 0;
	public static int sExtraTipTick = 0;
	public static int sExtraVoiceTick = 0;
	public static boolean isNaviPlayStatus = false;

	private static Pattern sVoiceApp = null;
	private static boolean sVoiceAppLoaded = false;

	public static final Runnable TICK_BSP = new Runnable() {
		@Override
		public void run() {
			// Takes the same class lock as the synchronized static methods, so a handleExtra call
			// never lands halfway through a tick.
			synchronized (HandlerBsp.class) {
				AudioChannelAdapter adapter = AudioAdapterFactory.mFactory.mAdapter;
				// Counters are not decreased while their flag is off, so they resume from the same
				// value when it turns on again.
				if (DataSound.sNaviSoundOn != 0) {
					// Example: sNaviTick 3 and sExtraNaviTick 0 with the navi flag on become 2, 1
					// and 0 over three runs. On the third run the flag is set from hasNaviUsing,
					// so it stays on only while the adapter still reports navi audio, and a null
					// adapter turns it off.
					sNaviTick = countDown(sNaviTick);
					sExtraNaviTick = countDown(sExtraNaviTick);
					if (sNaviTick <= 0 && sExtraNaviTick <= 0) {
						naviSoundOn(adapter != null && adapter.hasNaviUsing() ? 1 : 0);
					}
				}
				if (DataSound.sTipSoundOn != 0) {
					sTipTick = countDown(sTipTick);
					sExtraTipTick = countDown(sExtraTipTick);
					if (sTipTick <= 0 && sExtraTipTick <= 0) {
						tipSoundOn(adapter != null && adapter.hasTipsUsing() ? 1 : 0);
					}
				}
				if (DataSound.sVoiceOn != 0) {
					sVoiceTick = countDown(sVoiceTick);
					sExtraVoiceTick = countDown(sExtraVoiceTick);
					if (sVoiceTick <= 0 && sExtraVoiceTick <= 0) {
						voiceOn(adapter != null && adapter.hasVoiceUsing() ? 1 : 0);
					}
				}
				// The animation counter runs whatever the sound flags are. When it reaches 0 while
				// sBootAnimOn is 1, the flag clears and volumes are reapplied.
				if (sAnimTick > 0) {
					sAnimTick--;
					if (sAnimTick == 0 && DataMain.sBootAnimOn == 1) {
						DataMain.sBootAnimOn = 0;
						HandlerSound.fixVol();
					}
				}
			}
		}
	};

	/**
	 * When a call ends, a voice hold longer than 2 ticks is cut to 2.
	 */
	public static final Runnable PHONE_WORK = new Runnable() {
		private int mPhoneWork = 0;

		@Override
		public void run() {
			// mPhoneWork starts at 0, so a first run that sees sPhoneWork 0 does nothing.
			if (mPhoneWork != DataBt.sPhoneWork) {
				mPhoneWork = DataBt.sPhoneWork;
				// For example, a sVoiceTick of 10 becomes 2, so the hold ends two runs later
				// unless sExtraVoiceTick is still counting.
				if (mPhoneWork == 0 && sVoiceTick > 1) {
					sVoiceTick = 2;
				}
			}
		}
	};

	static {
		// Registered once per class load, and this class never removes it.
		Tick.$100MS.addTick(TICK_BSP);
	}

	/**
	 * Does nothing itself: the first call loads the class, which starts TICK_BSP.
	 */
	public static void onPaused() {
	}

	private static int countDown(int tick) {
		// Stops at 0, and a negative value is returned unchanged.
		return tick > 0 ? tick - 1 : tick;
	}

	public static void naviSoundOn(int on) {
		if (DataSound.sNaviSoundOn != on) {
			DataSound.sNaviSoundOn = on;
			// Only the navi setter also reports to HandlerMain with 111 and fires
			// NE_NAVI_SOUND_ON.
			HandlerMain.update(111, on);
			EventSound.NE_NAVI_SOUND_ON.onNotify();
			HandlerSound.fixVol();
		}
	}

	public static void tipSoundOn(int on) {
		if (DataSound.sTipSoundOn != on) {
			DataSound.sTipSoundOn = on;
			HandlerSound.fixVol();
		}
	}

	public static void voiceOn(int on) {
		if (DataSound.sVoiceOn != on) {
			DataSound.sVoiceOn = on;
			EventSound.NE_VOICE_AUDIO.onNotify(on);
			HandlerSound.fixVol();
		}
	}

	/**
	 * Packages matching the asset app_category/voice_app.txt; none match when it cannot be read.
	 */
	public static synchronized boolean isVoiceApp(String pkg) {
		if (!sVoiceAppLoaded) {
			// The class is marked as loaded before the read, so a failed or empty read is never
			// retried and every later call returns false.
			sVoiceAppLoaded = true;
			try {
				String pattern = FileUtils.readPattern(App.getInstance().getAssets().open("app_category/voice_app.txt"));
				if (!pattern.isEmpty()) {
					sVoiceApp = Pattern.compile(pattern);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// find matches the pattern anywhere inside the package name, not only against the whole
		// name.
		return pkg != null && sVoiceApp != null && sVoiceApp.matcher(pkg).find();
	}

	/**
	 * Holds the voice sound for the given ticks; 0 releases the hold.
	 */
	public static synchronized void handleExtraVoice(int tick) {
		// A value of 0 never switches the flag off. It only drops this hold, and the tick turns
		// the flag off once sVoiceTick is also used up and the adapter reports no voice use.
		sExtraVoiceTick = tick;
		if (tick > 0) {
			voiceOn(1);
		}
	}

	public static synchronized void handleExtraNavi(int tick) {
		sExtraNaviTick = tick;
		if (tick > 0) {
			naviSoundOn(1);
		}
	}

	public static synchronized void handleExtraTips(int tick) {
		sExtraTipTick = tick;
		if (tick > 0) {
			tipSoundOn(1);
		}
	}

	/**
	 * Lets a call end cut the voice hold short.
	 */
	public static void handleVoiceWithBt() {
		EventBt.NE_PHONE_WORK.addNotify(PHONE_WORK, 1);
	}
}
