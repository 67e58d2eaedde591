/*
 * Runs the DVD module as one shared instance, and all its state lives in static fields of DataDvd.
 * handleCmd turns numeric command codes into calls on DataDvd.sCmd or HandlerDvd. get returns one
 * entry from the file and folder lists, or a device flag, wrapped in a ModuleObject. register adds
 * a callback to mCallbackList and can send that callback the current value of the DataDvd field
 * tied to its update code. loadConfigure and handleUpdate are empty, so this module neither reads
 * saved settings nor reacts to updates here.
 */
package module.dvd;

import android.os.RemoteException;

import base.BaseModule;
import base.Configure;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import util.SharedPreferencesUtils;
import util.ToolkitMisc;

public class ModuleDvd extends BaseModule {
	/**
	 * Created lazily by the synchronized getInstance, so concurrent first calls all receive the
	 * same object.
	 */
	private static ModuleDvd INSTANCE = null;

	public static synchronized ModuleDvd getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ModuleDvd();
		}
		return INSTANCE;
	}

	/**
	 * The debug flag comes from the module debug property with suffix "dvd" and defaults to false.
	 * init("DVD") runs after the callback list is configured.
	 */
	public ModuleDvd() {
		mCallbackList.setDebugTag("Dvd-TRAN");
		mCallbackList.isDebug = Configure.Property.MODULE_DEBUG_PREFIX
				.booleanValueWithSuffix("dvd", false);
		init("DVD");
	}

	/**
	 * Returns true only for a non-null array holding at least limit elements. For example, limit 2
	 * with {5} gives false, so command 3 ignores a touch that carries a single coordinate.
	 */
	private boolean intsOk(int[] ints, int limit) {
		if(ints != null && ints.length >= limit) {
			return true;
		}
		return false;
	}

	@Override
	protected void loadConfigure(SharedPreferencesUtils sp) {
	}

	@Override
	public void handleCmd(int code, int[] ints, float[] floats,
			String[] strings) {
		// Codes not listed do nothing. Each argument is checked with intsOk before it is indexed,
		// so a null or short array is skipped without an exception.
		switch(code) {
		case 0:
			// Eject is sent only while DataDvd.dthStatus is false.
			if(!DataDvd.dthStatus){
				DataDvd.sCmd.eject();
			}
			break;
		case 1:
			if(intsOk(ints, 1)) {
				// Sends update code 17 with the current sPlayMediaType to listeners before the
				// track command goes out.
				HandlerDvd.update(17, new int[]{DataDvd.sPlayMediaType});
				DataDvd.sCmd.track(ints[0]);
			}
			break;
		case 2:
			if(intsOk(ints, 1)) {
				DataDvd.sCmd.switch2Media(ints[0]);
			}
			break;
		case 3:
			if(intsOk(ints, 2)) {
				DataDvd.sCmd.touch(ints[0], ints[1]);
			}
			break;
		case 4:
			if(intsOk(ints, 1)) {
				DataDvd.sCmd.playTime(ints[0]);
			}
			break;
		case 5:
			DataDvd.sCmd.playPause();
			break;
		case 6:
			DataDvd.sCmd.prev();
			break;
		case 7:
			DataDvd.sCmd.next();
			break;
		case 8:
			DataDvd.sCmd.fb();
			break;
		case 9:
			DataDvd.sCmd.ff();
			break;
		case 10:
			DataDvd.sCmd.play();
			break;
		case 11:
			DataDvd.sCmd.pause();
			break;
		case 12:
			DataDvd.sCmd.zoom();
			break;
		case 13:
			DataDvd.sCmd.sound();
			break;
		case 14:
			DataDvd.sCmd.menu();
			break;
		case 15:
			DataDvd.sCmd.title();
			break;
		case 16:
			DataDvd.sCmd.subt();
			break;
		case 17:
			DataDvd.sCmd.stop();
			break;
		case 18:
			DataDvd.sCmd.areaAb();
			break;
		case 19:
			DataDvd.sCmd.repeat();
			break;
		case 20:
			if(intsOk(ints, 1)) {
				DataDvd.sCmd.random(ints[0]);
			}
			break;
		case 21:
			if(intsOk(ints, 1)) {
				// Enabling is handled through HandlerDvd rather than sCmd; the same holds for the
				// upgrade command in case 22.
				HandlerDvd.dvdEnableCmd(ints[0]);
			}
			break;
		case 22:
			if(ToolkitMisc.strsOk(strings, 1)) {
				HandlerDvd.upgradeCmd(strings[0]);
			}
			break;
		case 23:
			DataDvd.sCmd.angle();
			break;
		case 24:
			if(intsOk(ints, 1)) {
				DataDvd.sCmd.switch2Device(ints[0]);
			}
			break;
		case 25:
			DataDvd.sCmd.setup();
			break;
		}
	}

	@Override
	public ModuleObject get(int code, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		// Codes 0 to 2 read the audio, photo and video file arrays at an index from 0 to 10239.
		// Codes 3 to 5 read the folder arrays at an index from 0 to 2047 and pair each folder with
		// the same index in the matching *_FILE_ENDS array.
		switch(code) {
		case 0:
			if(intsOk(ints, 1)
					&& ints[0] >= 0 && ints[0] < 10240) {
				return new ModuleObject(DataDvd.sAudioFiles[ints[0]]);
			}
			break;
		case 1:
			if(intsOk(ints, 1)
					&& ints[0] >= 0 && ints[0] < 10240) {
				return new ModuleObject(DataDvd.sPhotoFiles[ints[0]]);
			}
			break;
		case 2:
			if(intsOk(ints, 1)
					&& ints[0] >= 0 && ints[0] < 10240) {
				return new ModuleObject(DataDvd.sVideoFiles[ints[0]]);
			}
			break;
		case 3:
			if(intsOk(ints, 1)
					&& ints[0] >= 0 && ints[0] < 2048) {
				return new ModuleObject(
						DataDvd.AUDIO_FILE_ENDS[ints[0]],
						DataDvd.sAudioFolders[ints[0]]);
			}
			break;
		case 4:
			if(intsOk(ints, 1)
					&& ints[0] >= 0 && ints[0] < 2048) {
				return new ModuleObject(
						DataDvd.PHOTO_FILE_ENDS[ints[0]],
						DataDvd.sPhotoFolders[ints[0]]);
			}
			break;
		case 5:
			if(intsOk(ints, 1)
					&& ints[0] >= 0 && ints[0] < 2048) {
				return new ModuleObject(
						DataDvd.VIDEO_FILE_ENDS[ints[0]],
						DataDvd.sVideoFolders[ints[0]]);
			}
			break;
		case 6:
			// Codes 6 to 10 ignore their arguments and return a single DataDvd field directly.
			return new ModuleObject(DataDvd.sExistDeviceOnDvd);
		case 7:
			return new ModuleObject(DataDvd.sPage);
		case 8:
			return new ModuleObject(DataDvd.sExistDiscOnDvd);
		case 9:
			return new ModuleObject(DataDvd.sExistSdOnDvd);
		case 10:
			return new ModuleObject(DataDvd.sExistUsbOnDvd);
		}
		// Reached for unknown codes and for rejected or out-of-range indexes, so callers must
		// handle a null result.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int updateCode,
			int cbSetTimingOrNot) throws RemoteException {
		// A null callback is neither registered nor sent anything.
		if(cb != null) {
			mCallbackList.register(cb, updateCode);
			// With 0 the callback is only registered. Any other value also sends this one callback
			// the current value for updateCode at once, so it need not wait for the next change.
			if(cbSetTimingOrNot == 0) {
				return;
			}
			switch (updateCode) {
			case 0:
				// String-valued fields are passed as they are, while int fields are wrapped in
				// one-element arrays.
				mCallbackList.updateForCallBack(cb, updateCode, DataDvd.sId3Title);
				break;
			case 1:
				mCallbackList.updateForCallBack(cb, updateCode, DataDvd.sId3Artist);
				break;
			case 2:
				mCallbackList.updateForCallBack(cb, updateCode, DataDvd.sId3Album);
				break;
			case 3:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sAudioFileCnt});
				break;
			case 4:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sPhotoFileCnt});
				break;
			case 5:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sVideoFileCnt});
				break;
			case 6:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sAudioFolderCnt});
				break;
			case 7:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sPhotoFolderCnt});
				break;
			case 8:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sVideoFolderCnt});
				break;
			// Codes 9 to 11 and 33 have no case here, so such callbacks are registered but get no
			// initial value.
			case 12:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sPlayTime});
				break;
			case 13:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sTotalTime});
				break;
			case 14:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sPlayTrack});
				break;
			case 15:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sTotalTrack});
				break;
			case 16:
				mCallbackList.updateForCallBack(cb, updateCode, DataDvd.sTrackTitle);
				break;
			case 17:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sPlayMediaType});
				break;
			case 18:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sListMediaType});
				break;
			case 19:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sPlayFolder});
				break;
			case 20:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sPage});
				break;
			case 21:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sTrackUnsupport});
				break;
			case 22:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sLoadingDevice});
				break;
			case 23:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sEjectingDevice});
				break;
			case 24:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sModuleId});
				break;
			case 25:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sDvdEnable});
				break;
			case 26:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sExistDiscOnDvd});
				break;
			case 27:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sExistSdOnDvd});
				break;
			case 28:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sExistUsbOnDvd});
				break;
			case 29:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sExistDeviceOnDvd});
				break;
			case 30:
				mCallbackList.updateForCallBack(cb, updateCode, DataDvd.sDvdVer);
				break;
			case 31:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sPlayState});
				break;
			case 32:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sRepState});
				break;
			case 34:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sRandom});
				break;
			case 35:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sTouchState});
				break;
			case 36:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sSpeedMode});
				break;
			case 37:
				// The current upgrade step is sent unless it equals 4, in which case nothing is
				// sent.
				if(DataDvd.sUpgradeStep != 4) {
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sUpgradeStep});
				}
				break;
			case 38:
				mCallbackList.updateForCallBack(cb, updateCode, new int[]{DataDvd.sDiscType});
				break;
			}
		}
	}

	@Override
	public void unregister(IModuleCallback cb, int updateCode)
			throws RemoteException {
		// Null callbacks are ignored, matching register.
		if(cb != null) {
			mCallbackList.unregister(cb, updateCode);
		}
	}

	@Override
	protected void handleUpdate(int id, int[] ints, float[] floats,
			String[] strings) {
	}
}
