/*
 * Singleton radio module that turns numeric command codes into calls on whichever backend
 * DataRadio.sCmd holds, and answers new subscribers with the current radio state. handleCmd sends
 * each code to one sCmd method after checking that enough ints arrived. Code 24 goes to
 * HandlerRadio.airLineCmd, 26 to HandlerRadio.radioInfoCmd and 27 to HandlerRadio.rdsText, and 32
 * mutes or unmutes DataStream.radio. register adds the callback to the list and lets sCmd answer
 * first; if it doesn't, register replays the cached DataRadio field that matches the update code.
 * get, loadConfigure and handleUpdate do nothing here.
 */
package module.radio;

import android.os.RemoteException;
import android.util.Log;

import app.DataStream;

import base.BaseModule;
import base.Configure;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import java.util.Arrays;

import util.ModuleCallbackList;
import util.SharedPreferencesUtils;
import util.Utils;

public class ModuleRadio extends BaseModule {
	/**
	 * Lazily created single instance; the synchronized getter keeps concurrent first calls from
	 * building two modules.
	 */
	private static ModuleRadio INSTANCE = null;
	public static synchronized ModuleRadio getInstnace(){
		if(INSTANCE == null){
			INSTANCE = new ModuleRadio();
		}
		return INSTANCE;
	}

	private ModuleRadio() {
		mCallbackList.setDebugTag("Radio-TRAN");
		// Debug output on the callback list is off unless the configure property with the "radio"
		// suffix enables it.
		mCallbackList.isDebug = Configure.Property.MODULE_DEBUG_PREFIX.booleanValueWithSuffix("radio", false);
	}

	/**
	 * True when ints has at least length entries; for example ints={5} with length 2 gives false,
	 * so the command is dropped instead of throwing an index error.
	 */
	private boolean intsOk(int[] ints, int length) {
		return ints != null && ints.length >= length;
	}

	@Override
	protected void handleCmd(int cmdCode, int[] ints, float[] floats, String[] strings) {
		Log.e("radio", "00 >>>>>>>>>>>>>>    cmd :  " + cmdCode + "  " + Arrays.toString(ints));
		// With the LocalRadio backend, any incoming command first resets this system property to
		// "false" if it was true.
		if (DataRadio.sCmd instanceof LocalRadio && Utils.getPropForBoolean("sys.syu.radio.ta", false)) {
			Utils.writeSystemProperties("sys.syu.radio.ta", "false");
		}
		// Codes 2, 28 to 31 and anything above 34 fall to default and are ignored.
		switch (cmdCode) {
		case 0:
			DataRadio.sCmd.nextChannel();
			break;
		case 1:
			DataRadio.sCmd.prevChannel();
			break;
		case 3:
			DataRadio.sCmd.freqUp();
			break;
		case 4:
			DataRadio.sCmd.freqDown();
			break;
		case 5:
			DataRadio.sCmd.seekUp();
			break;
		case 6:
			DataRadio.sCmd.seekDown();
			break;
		case 7:
			if (intsOk(ints, 1)) {
				DataRadio.sCmd.selectChannel(ints[0]);
			}
			break;
		case 8:
			if (intsOk(ints, 1)) {
				DataRadio.sCmd.saveChannel(ints[0]);
			}
			break;
		case 9:
			DataRadio.sCmd.scan();
			break;
		case 10:
			DataRadio.sCmd.save();
			break;
		case 11:
			if (intsOk(ints, 1)) {
				DataRadio.sCmd.band(ints[0]);
			}
			break;
		case 12:
			if (intsOk(ints, 1)) {
				DataRadio.sCmd.area(ints[0]);
			}
			break;
		case 13:
			// freq and sensity need two ints: ints={a,b} calls freq(a,b), while a single int is
			// ignored.
			if (intsOk(ints, 2)) {
				DataRadio.sCmd.freq(ints[0], ints[1]);
			}
			break;
		case 14:
			if (intsOk(ints, 2)) {
				DataRadio.sCmd.sensity(ints[0], ints[1]);
			}
			break;
		case 15:
			if (intsOk(ints, 1)) {
				DataRadio.sCmd.autoSensity(ints[0]);
			}
			break;
		case 16:
			if (intsOk(ints, 1)) {
				DataRadio.sCmd.rdsEnable(ints[0]);
			}
			break;
		case 17:
			if (intsOk(ints, 1)) {
				DataRadio.sCmd.stero(ints[0]);
			}
			break;
		case 18:
			if (intsOk(ints, 1)) {
				DataRadio.sCmd.loc(ints[0]);
			}
			break;
		case 19:
			if (intsOk(ints, 1)) {
				DataRadio.sCmd.rdsTaEnable(ints[0]);
			}
			break;
		case 20:
			if (intsOk(ints, 1)) {
				DataRadio.sCmd.rdsAfEnable(ints[0]);
			}
			break;
		case 21:
			if (intsOk(ints, 1)) {
				DataRadio.sCmd.rdsPtyEnable(ints[0]);
			}
			break;
		case 22:
			if (intsOk(ints, 1)) {
				DataRadio.sCmd.search(ints[0]);
			}
			break;
		case 23:
			if (intsOk(ints, 1)) {
				DataRadio.sCmd.sortType(ints[0]);
			}
			break;
		case 24:
			if (intsOk(ints, 1)) {
				HandlerRadio.airLineCmd(ints[0]);
			}
			break;
		case 25:
			if (intsOk(ints, 1)) {
				DataRadio.sCmd.powerOn(ints[0]);
			}
			break;
		case 26:
			// Raw arrays are passed on without a length check, so HandlerRadio.radioInfoCmd
			// receives whatever arrived, null included.
			HandlerRadio.radioInfoCmd(ints, floats, strings);
			break;
		case 27:
			// A non-empty string array sends its first string and a missing or empty one sends
			// "----"; both paths are skipped when sModuleId is 1.
			if(strings != null && strings.length > 0) {
				if (DataRadio.sModuleId != 1) {
					HandlerRadio.rdsText(strings[0]);
				}
			} else {
				if (DataRadio.sModuleId != 1) {
					HandlerRadio.rdsText("----");
				}
			}
			break;
		case 32:
			// Only a first int of 1 mutes; any other value unmutes; nothing happens without
			// DataStream.radio.
			if(Utils.checkIndex(ints, 0) && DataStream.radio != null){
				if(ints[0] == 1){
					DataStream.radio.mute(true);
				}else{
					DataStream.radio.mute(false);
				}
			}
			break;
		case 33:
			if(Utils.checkIndex(ints, 0)){
				// The first int is the transit code and the rest are copied into a new array:
				// ints={7,1,2} calls transit(7,{1,2},...), and ints={7} passes null.
				DataRadio.sCmd.transit(ints[0], 
						ints.length > 1 ? Arrays.copyOfRange(ints, 1, ints.length) : null, 
								floats, strings);
			}
			break;
		case 34:
			DataRadio.sCmd.reset();
			break;
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int updateCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int isRegistOrUnregist) throws RemoteException {
		// A null callback returns before reaching either the base class or the callback list.
		if (callback == null) {
			return;
		}
		super.register(callback, updateCode, isRegistOrUnregist);
		// The callback joins the list whatever isRegistOrUnregist is; only a nonzero flag goes on
		// to replay state.
		mCallbackList.register(callback, updateCode);
		if (isRegistOrUnregist != 0) {
			if (DataRadio.sCmd != null) {
				// When the backend's onRegister returns true it has answered this callback itself,
				// and the cached replay below is skipped.
				if (DataRadio.sCmd.onRegister(callback, updateCode)) {
					return;
				}
			}
			switch (updateCode) {
			case 0:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sBand});
				break;
			case 1:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sFreq});
				break;
			case 2:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sArea});
				break;
			case 3:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sChannel});
				break;
			case 4:
				// Presets are sent one per slot: 12 AM slots keyed 0 to 11 and 18 FM slots keyed
				// 0x10000+i, so FM slot 3 gets key 65539; FREQ_AM and FREQ_FM need at least 12 and
				// 18 entries.
				for (int i = 0; i < 12; i++) {
					mCallbackList.updateForCallBack(callback, updateCode, new int[]{0 + i, DataRadio.FREQ_AM[i]});
				}
				for (int i = 0; i < 18; i++) {
					mCallbackList.updateForCallBack(callback, updateCode, new int[]{0x10000 + i, DataRadio.FREQ_FM[i]});
				}
				break;
			case 5:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sPtyId});
				break;
			case 6:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sRdsAfEnable});
				break;
			case 7:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sRdsTa});
				break;
			case 8:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sRdsTp});
				break;
			case 9:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sRdsTaEnable});
				break;
			case 10:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sRdsPiSeek});
				break;
			case 11:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sRdsTaSeek});
				break;
			case 12:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sRdsPtySeek});
				break;
			case 13:
				mCallbackList.updateForCallBack(callback, updateCode, DataRadio.sRdsText);
				break;
			case 14:
				// Channel texts use the same key layout as the presets, sent through the
				// singleton's list with the index and string overload.
				ModuleCallbackList list = getInstnace().getCallbackList();
				for (int i = 0; i < 12; i++) {
					list.updateForCallBack(callback, updateCode, 0 + i, DataRadio.RDS_CHANNEL_TEXT_AM[i]);
				}
				for (int i = 0; i < 18; i++) {
					list.updateForCallBack(callback, updateCode, 0x10000 + i, DataRadio.RDS_CHANNEL_TEXT_FM[i]);
				}
				break;
			case 15:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sRdsEnable});
				break;
			case 16:
				// LocalRadio answers this callback directly; other backends call
				// HandlerRadio.extraFreqInfo, which is not given the callback.
				if (DataRadio.sCmd instanceof LocalRadio) {
					((LocalRadio) DataRadio.sCmd).radioInfo(callback);
				} else {
					HandlerRadio.extraFreqInfo();
				}
				break;
			case 17:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sSensityAm});
				break;
			case 18:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sSensityFm});
				break;
			case 19:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sAutoSensity});
				break;
			case 20:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sScan});
				break;
			case 21:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sStereo});
				break;
			case 22:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sSearchState});
				break;
			case 23:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sLoc});
				break;
			case 24:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sSortType});
				break;
			case 25:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sAirLine});
				break;
			case 26:
				mCallbackList.updateForCallBack(callback, updateCode, DataRadio.sPsText);
				break;
			case 27:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sPowerOn});
				break;
			case 29:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sSupportAm});
				break;
			case 35:
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{DataRadio.sSupportArea});
				break;
			case 32:
				// Reports 1 only when a radio stream exists and is muted, otherwise 0.
				boolean muted = DataStream.radio != null && DataStream.radio.isMute();
				mCallbackList.updateForCallBack(callback, updateCode, new int[]{muted ? 1 : 0});
				break;
			}
		}
	}

	@Override
	public void unregister(IModuleCallback callback, int updateCode) throws RemoteException {
		// Null callbacks are ignored, the same as in register.
		if (callback == null) {
			return;
		}
		mCallbackList.unregister(callback, updateCode);
	}

	@Override
	protected void loadConfigure(SharedPreferencesUtils sharedPreferencesUtils) {

	}

	@Override
	protected void handleUpdate(int updateCode, int[] ints, float[] floats, String[] strings) {

	}

}
