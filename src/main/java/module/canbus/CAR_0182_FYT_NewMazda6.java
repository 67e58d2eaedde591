/*
 * Drives ToolkitDev.writeMcu(121, …) for one car type without decoding any frames. in() takes a
 * sub-type from the top 16 bits of DataCanbus.sCanbusId (0x00040000 gives 4). For sub-type 4, and
 * for 2 when DataMain.SLEEP_CONTROL_RELAYS is set, in() subscribes mNotifyRelays to app-id,
 * navigation-sound and audio-occupied events; out() removes all three.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.main.DataMain;
import module.main.EventMain;
import module.sound.DataSound;
import module.sound.EventSound;

public class CAR_0182_FYT_NewMazda6 extends CanbusBase {
	
	public CAR_0182_FYT_NewMazda6() {}
	
	@Override
	public void in() {
		int id = (DataCanbus.sCanbusId >> 16) & 0xffff;
		if(id == 2 || id == 3 || id == 4) {
			CANBUS_INFO.mExistCarUI = 1;
		}
		if(id == 4) {
			CANBUS_INFO.mAppShow = new String[] {
				"com.valdetra.canbus"
			};
			
			EventMain.NE_APP_ID.addNotify(mNotifyRelays, 1);
			EventSound.NE_NAVI_SOUND_ON.addNotify(mNotifyRelays, 1);
			EventMain.NE_AUDIO_OCCUPEID.addNotify(mNotifyRelays, 1);
		}
		
		if(DataMain.SLEEP_CONTROL_RELAYS) {
			if(id == 2) {
				EventMain.NE_APP_ID.addNotify(mNotifyRelays, 1);
				EventSound.NE_NAVI_SOUND_ON.addNotify(mNotifyRelays, 1);
				EventMain.NE_AUDIO_OCCUPEID.addNotify(mNotifyRelays, 1);
			} else if(id == 3) {
				// Sub-type 3 drops the subscriptions and writes 1 to 121 once.
				EventMain.NE_APP_ID.removeNotify(mNotifyRelays);
				EventSound.NE_NAVI_SOUND_ON.removeNotify(mNotifyRelays);
				EventMain.NE_AUDIO_OCCUPEID.removeNotify(mNotifyRelays);
				
				ToolkitDev.writeMcu(121, 1);
			}
		}
	}
	
	@Override
	public void out() {
		EventMain.NE_APP_ID.removeNotify(mNotifyRelays);
		EventSound.NE_NAVI_SOUND_ON.removeNotify(mNotifyRelays);
		EventMain.NE_AUDIO_OCCUPEID.removeNotify(mNotifyRelays);
	}
	
	@Override
	public void cmd(int cmd, int[] ints, float[] values, String[] strs)
			throws RemoteException {
	}
	
	@Override
	public ModuleObject get(int cmd, int[] ints, float[] values, String[] strs)
			throws RemoteException {
		return null;
	}
	
	@Override
	public void onHandle(byte[] buf, int start, int length) {
	}

	@Override
	public void register(IModuleCallback cb, int module, int idAdd)
			throws RemoteException {
	}
	
	private Runnable mNotifyRelays = new Runnable() {
		@Override
		public void run() {
			int appId = DataMain.sAppId;
			int soundOn = DataSound.sNaviSoundOn;
			int vaOn = DataMain.sVaAudioOccupeid;
			
			// If navigation sound or sVaAudioOccupeid is 1, apps 11 to 13 get 0 and other apps get
			// no write. With both off, apps 11 to 13 get 1 and any other app gets 0.
			if(soundOn == 1 || vaOn == 1) {
				if(appId == 12 || appId == 11 || appId == 13) {
					ToolkitDev.writeMcu(121, 0);
				}
			} else {
				if(appId == 12 || appId == 11 || appId == 13) {
					ToolkitDev.writeMcu(121, 1);
				} else {
					ToolkitDev.writeMcu(121, 0);
				}
			}
		}
	};
}
