/*
 * Runs steering-wheel and panel-key learning. It sends learned ADC values, button ids and
 * long-click delays to the MCU through ToolkitDev.writeMcu. Each key map has a working copy
 * ("learning"/"tmp") that edits go into and a committed copy that dispatch reads; save() and
 * mcuKeyControl(2) clone working into committed and persist it through SharedPreferencesUtils
 * under the integer keys below. cmdIn must run before anything else, because init creates every
 * map the other methods use. Panel-key config can also be exported to, or imported from, a
 * properties file holding a JSON key map and an MCU value list, which syncConfig sends as a single
 * 0xc6 write.
 */
package module.steer;

import android.util.Log;
import android.util.SparseIntArray;

import app.App;
import app.ObjApp;

import base.event.KeyEventManager;

import com.valdetra.ipc.IModuleCallback;

import dev.ToolkitDev;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

import util.HandlerHelper;
import util.ModuleCallbackList;
import util.SharedPreferencesUtils;
import util.Utils;

/*
 * Steer Command
 */
public class CmdSteer implements ICmdSteer {
	/**
	 * Working keycode-to-ADC map filled by saveSteerKeyAdc; save() clones it into learnedFuncs.
	 */
	SparseIntArray learningFuncs;
	SparseIntArray learnedFuncs;
	/**
	 * Committed short-click map read by steerEvent; tmpFuncs is its working copy, written by
	 * keyfunc and onClickfunc.
	 */
	SparseIntArray defFuncs;		// user select
	SparseIntArray tmpFuncs;		//the whole set
	
	/**
	 * Committed long-click map read by onLongClick; tmplongClickFuncs is its working copy.
	 */
	SparseIntArray longClickFuncs;
	SparseIntArray tmplongClickFuncs;

	/**
	 * Keys passed to shareUtils, one per persisted map or flag.
	 */
	final int STEER_ADC_LEARN      = 0;
	final int STEER_FUNC_LEARN     = 1;
	final int PANEL_KEY_LEARN      = 2;
	final int STEER_LONG_CLICK_FUNC    = 3;
	final int LOAD_PANEL_CONFIG      = 4;

	/**
	 * Property names and file name used by export and loadConfig.
	 */
	final String PANEL_CONFIG = "Panel_keys";
	final String PANEL_CONFIG_MCU_VALUES = "Panel_keys_mcu";
	final String PANEL_CONFIG_FILE_NAME = "steer_config.properties";
	
	/**
	 * MCU value list read by loadConfig; it is kept until syncConfig sends it and sets it back to
	 * null.
	 */
	String panelConfig = null;

	/**
	 * Committed panel key-to-function map, persisted under PANEL_KEY_LEARN; learningKeyFuncs is
	 * its working copy.
	 */
	SparseIntArray panelKeyFucs;
	SparseIntArray learningKeyFuncs;

	private SharedPreferencesUtils shareUtils;

	public CmdSteer() {
		this.shareUtils = new SharedPreferencesUtils("Steer");
	}

	@Override
	public void cmdIn() {
		init();
	}

	@Override
	public void cmdOut() {

	}

	@Override
	public void dectect(int value) {
		// 0 and 1 set HandlerSteer's detect state and write group 1, command 0x10 with 0, or with
		// 1 then 2. 2 toggles: when sDetect is 0 it recurses with 1, otherwise with 0. Other
		// values do nothing.
		switch(value){
		case 0:
			HandlerSteer.detect(0);
			ToolkitDev.writeMcu(1, 0x10, 0);
			break;
		case 1:
			HandlerSteer.detect(1);
			ToolkitDev.writeMcu(1, 0x10,  1);
			ToolkitDev.writeMcu(1, 0x10,  2);
			break;
		case 2:
			if (DataSteer.sDetect == 0) {
				dectect(1);
			} else {
				dectect(0);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void clear() {
		// The MCU is told first (0x20), then every steer map and its stored entry is wiped; the
		// panel maps are left alone.
		ToolkitDev.writeMcu(1, 0x10,  0x20);
		clearMcusteerKeyData();

	}

	@Override
	public void save() {
		ToolkitDev.writeMcu(1, 0x10, 0x21);
		saveMcusteerKeyData();
	}

	@Override
	public void keyAdc(int keyCode, int adc) {		//record keycode and corresponding mcu adc
		// An sAdc of 50 blocks learning. keyPre(-1) resets the pending key. Codes 0–49 pass this
		// check, but setAdcMapping writes only the codes it lists.
		if (DataSteer.sAdc == 50) {
			return ;
		}
		HandlerSteer.keyPre(-1);		//keypre =  -1 handler none
		if (keyCode >= 0 && keyCode < 50) {
			if (DataSteer.DEBUG_STEER) {
				Log.e("Steer", "keyAdc keyCode : " + keyCode + "  adc : " + adc);
			}

			setAdcMapping(keyCode, adc);

		}
	}

	@Override
	public void keyfunc(int keyCode, int func, int adc) {
		if(DataSteer.sAdc == 50) {
			return ;
		}

		HandlerSteer.keyPre(-1);

		// Only codes 16–49 get through, and the function is recorded only when setAdcMapping knows
		// the code (16–26), so 30, for example, is dropped.
		if (keyCode >= 0x10 && keyCode < 50) {			//0x10  16
			if (setAdcMapping(keyCode, adc)) {
				if (DataSteer.DEBUG_STEER) {
					Log.e("Steer", "11 keyAdc keyCode : " + keyCode + "  adc : " + adc + " func : " + func);
				}
				tmpFuncs.put(keyCode, func);

			}
		}
	}

	@Override
	public void onClickfunc(int keyCode, int func) {
		if(DataSteer.sAdc == 50) {
			return ;
		}

		HandlerSteer.keyPre(-1);

		// Button ids are keyCode - 60, so codes below 60 are ignored. For example, 63 writes 0x35
		// with id 3, stores the function in tmpFuncs and notifies HandlerSteer on channel 10.
		int btnId = keyCode - 60;
		if (btnId >= 0) {
			ToolkitDev.writeMcu(0x35, btnId);
			if (DataSteer.DEBUG_STEER) {
				Log.e("Steer", "onClickfunc keyCode : " + keyCode + " func : " + func);
			}
			tmpFuncs.put(keyCode, func);
			HandlerSteer.update(10, keyCode, func);
		} 
	}

	@Override
	public void onLongClickfunc(int keyCode, int func, int delay) {
		// A long click is accepted only for a key that already has a short-click function in
		// tmpFuncs. Unlike the short-click path, there is no sAdc check here.
		if (tmpFuncs.indexOfKey(keyCode) < 0) {
			return ;
		}

		int btnId = keyCode - 60;

		if (btnId >= 0) {
			ToolkitDev.writeMcu(0x32, btnId, delay);
			if (DataSteer.DEBUG_STEER) {
				Log.e("Steer", "onLongClickfunc keyCode : " + keyCode + " func : " + func);
			}
			tmplongClickFuncs.put(keyCode, func);
			HandlerSteer.update(11, keyCode, func);

		}
	}

	//each key saved on corresponding mcuaddress
	boolean setAdcMapping(int keyCode, int adc) {			

		boolean ret = true;

		// Codes 0–12 map to addresses 0x11–0x1d in order, except that 5 and 6 are swapped (5→0x17,
		// 6→0x16). Codes 16–26 map to 0x80–0x8a. Codes 13–15 and all others write nothing and
		// return false.
		switch (keyCode) {
		case 0:
			ToolkitDev.writeMcu(0x1, 0x11, adc);
			break;

		case 1:
			ToolkitDev.writeMcu(0x1, 0x12, adc);
			break;

		case 2:
			ToolkitDev.writeMcu(0x1, 0x13, adc);
			break;

		case 3:
			ToolkitDev.writeMcu(0x1, 0x14, adc);
			break;
		case 4:
			ToolkitDev.writeMcu(0x1, 0x15, adc);
			break;

		case 6:
			ToolkitDev.writeMcu(0x1, 0x16, adc);				//22
			break;

		case 5:
			ToolkitDev.writeMcu(0x1, 0x17, adc);
			break;

		case 7:
			ToolkitDev.writeMcu(0x1, 0x18, adc);
			break;


		case 8:
			ToolkitDev.writeMcu(0x1, 0x19, adc);
			break;

		case 9:
			ToolkitDev.writeMcu(0x1, 0x1a, adc);
			break;

		case 10:
			ToolkitDev.writeMcu(0x1, 0x1b, adc);
			break;

		case 11:
			ToolkitDev.writeMcu(0x1, 0x1c, adc);
			break;

		case 12:
			ToolkitDev.writeMcu(0x1, 0x1d, adc);
			break;

		case 16:
			ToolkitDev.writeMcu(0x1, 0x80, adc);
			break;

		case 17:
			ToolkitDev.writeMcu(0x1, 0x81, adc);
			break;

		case 18:
			ToolkitDev.writeMcu(0x1, 0x82, adc);
			break;

		case 19:
			ToolkitDev.writeMcu(0x1, 0x83, adc);
			break;

		case 20:
			ToolkitDev.writeMcu(0x1, 0x84, adc);
			break;

		case 21:
			ToolkitDev.writeMcu(0x1, 0x85, adc);
			break;

		case 22:
			ToolkitDev.writeMcu(0x1, 0x86, adc);
			break;

		case 23:
			ToolkitDev.writeMcu(0x1, 0x87, adc);
			break;

		case 24:
			ToolkitDev.writeMcu(0x1, 0x88, adc);
			break;

		case 25:
			ToolkitDev.writeMcu(0x1, 0x89, adc);
			break;

		case 26:
			ToolkitDev.writeMcu(0x1, 0x8a, adc);				//138
			break;

		default:
			ret = false;
			break;

		}

		return ret;
	}
	//mcu key control
	@Override
	public void mcuKeyControl(int value) {
		// Every case writes 193 (0xC1) with the value as the sub-command. Case 2 also commits
		// learningKeyFuncs and resets the pending key. Case 3 clears the local panel maps before
		// telling the MCU. Messages are shown only when DEBUG_STEER is on.
		switch (value) {
		case 1:
			if (DataSteer.DEBUG_STEER) {
				ObjApp.getMsgView().msg("开始学习");
				Log.d("Steer","---> to mcu start study C1 01");
			}
			ToolkitDev.writeMcu(193, 1);
			return;
		case 2:
			if (DataSteer.DEBUG_STEER) {
				ObjApp.getMsgView().msg("结束学习并保存 ");
				Log.d("Steer","---->to mcu end study C1 02");
			}
			ToolkitDev.writeMcu(193, 2);
			saveMcuKeyData();
			DataSteer.sKey = 0;
			DataSteer.sKeyFunc = 0;
			return;
		case 3:
			if (DataSteer.DEBUG_STEER) {
				ObjApp.getMsgView().msg("清除所有学习的按键 ");
				Log.d("Steer","-----> to mcu clear allKey C1 03");
			}
			clearPanelKeyFunc();
			ToolkitDev.writeMcu(193, 3);
			return;
		case 4:
			if (DataSteer.DEBUG_STEER) {
				ObjApp.getMsgView().msg("查询已经学习的按键 ");
				Log.d("Steer","----> to mcu search allKey C1 04");
			}
			ToolkitDev.writeMcu(193, 4);
			return;
		default:
			return;
		}
	}
	//start learning a panel key on the mcu and remember its function
	@Override
	public void mcuKey(int keycode, int func) {
		// Accepts 0–24 and 35–54 and ignores everything else. It writes 194 (0xC2) and records the
		// function only in the working map; mcuKeyControl(2) persists it.
		if((keycode >= 0 && keycode <= 24)||(keycode >= 35 && keycode < 55)){
			DataSteer.sKey = keycode;
			DataSteer.sKeyFunc = func;
			ToolkitDev.writeMcu(194, keycode);
			if (DataSteer.DEBUG_STEER) {
				Log.d("Steer","---> study key keycode = " + keycode + " func = "+ func +" to mcu 0xC2 " + keycode);
			}

			learningKeyFuncs.put(keycode, func);
		}
	}




	private void init() {
		// Panel maps load first, then the steer maps; both must exist before any other call.
		loadMcuKeyData();
		loadMcusteerKeyData();
	}

	private void clearMcusteerKeyData() {
		learningFuncs.clear();
		learnedFuncs.clear();

		defFuncs.clear();
		tmpFuncs.clear();

		longClickFuncs.clear();
		tmplongClickFuncs.clear();

		// All three steer entries are removed. The two updates with no pair tell HandlerSteer its
		// long-click and short-click lists are now empty.
		shareUtils.remove(STEER_ADC_LEARN);
		shareUtils.remove(STEER_FUNC_LEARN);
		shareUtils.remove(STEER_LONG_CLICK_FUNC);

		HandlerSteer.update(11);
		HandlerSteer.update(10);
	}

	private void saveMcusteerKeyData() {
		// Cloning keeps later working edits out of the committed maps until the next save; each
		// key is flushed separately.
		learnedFuncs = learningFuncs.clone();
		defFuncs = tmpFuncs.clone();

		longClickFuncs = tmplongClickFuncs.clone();

		shareUtils.putSparseIntArray(STEER_ADC_LEARN, learnedFuncs);	//adc
		shareUtils.putSparseIntArray(STEER_FUNC_LEARN, defFuncs);			//shortclick
		shareUtils.putSparseIntArray(STEER_LONG_CLICK_FUNC, longClickFuncs);//on longclick

		shareUtils.flush(STEER_ADC_LEARN);
		shareUtils.flush(STEER_FUNC_LEARN);
		shareUtils.flush(STEER_LONG_CLICK_FUNC);

		if (DataSteer.DEBUG_STEER) {
			Log.e("Steer", "save learnedFuncs : " + learnedFuncs);
			Log.e("Steer", "save defFuncs : " + defFuncs);
			Log.e("Steer", "save longClickFuncs : " + longClickFuncs);


		}
	}
	//load the saved mappings and their working copies
	private void loadMcusteerKeyData() {
		//sharepreferance configured
		learnedFuncs = shareUtils.getSparseIntArray(0);
		// Key 0 equals STEER_ADC_LEARN. Working copies are clones, so edits to them leave the
		// committed maps unchanged until save.
		learningFuncs = learnedFuncs.clone();

		defFuncs = shareUtils.getSparseIntArray(STEER_FUNC_LEARN);
		tmpFuncs = defFuncs.clone();

		longClickFuncs = shareUtils.getSparseIntArray(STEER_LONG_CLICK_FUNC);
		tmplongClickFuncs = longClickFuncs.clone();

		if (DataSteer.DEBUG_STEER) {
			Log.e("Steer", "load learnedFuncs : " + learnedFuncs);
			Log.e("Steer", "load defFuncs : " + defFuncs);
			Log.e("Steer", "load longClickFuncs : " + longClickFuncs);

		}
	}

	private void loadMcuKeyData() {
		// Key 2 equals PANEL_KEY_LEARN.
		panelKeyFucs = shareUtils.getSparseIntArray(2);

		//config file to load
		if (panelKeyFucs == null || panelKeyFucs.size() == 0) {
			// The OEM file is tried only when nothing is stored and the flag is still 0. The flag
			// is set only on success, so a failed load is tried again on the next init.
			if (shareUtils.getInt(LOAD_PANEL_CONFIG, 0) == 0) {		//config not loaded yet
				boolean ok = loadConfig(upgradeConfigPath());				//upgrade process update steer_config.properties
				if(ok){
					shareUtils.putInt(LOAD_PANEL_CONFIG, 1);        //put out update flag
					shareUtils.flush(LOAD_PANEL_CONFIG);
				}
			}
		}

		learningKeyFuncs = panelKeyFucs.clone();
		if (DataSteer.DEBUG_STEER) {
			Log.e("Steer", "load panelKeyFucs : " + panelKeyFucs);
			Log.e("Steer", "load learningKeyFuncs : " + learningKeyFuncs);

		}
	}

	private void saveMcuKeyData() {
		// Commits the working panel map and writes it to storage immediately.
		panelKeyFucs = learningKeyFuncs.clone();
		if (DataSteer.DEBUG_STEER) {
			Log.e("Steer", "----->>>  saveMcuKeyData : " + panelKeyFucs + " shareUtils: " + shareUtils);
		}
		shareUtils.putSparseIntArray(PANEL_KEY_LEARN, panelKeyFucs);
		shareUtils.flush(PANEL_KEY_LEARN);
	}
	//remove all keycode save
	public void clearPanelKeyFunc() {
		// Clears both panel maps and the stored entry without writing to the MCU; mcuKeyControl(3)
		// sends the MCU command.
		learningKeyFuncs.clear();
		panelKeyFucs.clear();
		shareUtils.remove(PANEL_KEY_LEARN);
	}
	//find the function learned for a panel key
	@Override
	public int findPanelKeyFunc(int keyCode, int defFunc) {
		// Reads the working map, so a function set by mcuKey or setPanelKeyFunc is returned before
		// it is committed; defFunc comes back when the key is absent.
		int ret = learningKeyFuncs.get(keyCode, defFunc);
		return ret;
	}

	@Override
	public void setPanelKeyFunc(int keyCode, int func) {
		learningKeyFuncs.put(keyCode, func);		

	}
	//dispatch the function mapped to the key
	public void steerEvent(int keyCode) {
		// -1 marks an unmapped key, which is not dispatched.
		int func = defFuncs.get(keyCode, -1);			//maping func
		if (DataSteer.DEBUG_STEER) {
			Log.e("Steer", "   ====>>  steerEvent : " + keyCode + " func : " + func);
		}
		if (func >= 0) {
			KeyEventManager.getInstance().disphandleEvent(func);
		}
	}

	public void saveSteerKeyAdc(int keyCode, int adc) {
		// The ADC is always recorded; the MCU reset below is skipped while sAdc is -1 or 50. For a
		// button id of 0 or more it writes 0x32 with delay 0, removes that key's long-click
		// mapping and reports function 0 on channel 11.
		learningFuncs.put(keyCode, adc);
		if (DataSteer.sAdc == -1 || DataSteer.sAdc == 50) {
			return ;
		}

		int btnId = keyCode - 60;
		if (btnId >= 0) {
			ToolkitDev.writeMcu(0x32, btnId, 0);
			tmplongClickFuncs.delete(keyCode);
			HandlerSteer.update(11, keyCode, 0);
		}
	}
	//dispatch the long-click function mapped to the key
	public void onLongClick(int keyCode) {
		// Only the committed map is used, so a long click learned but not yet saved does nothing.
		int func = longClickFuncs.get(keyCode, -1);
		if (DataSteer.DEBUG_STEER) {
			Log.e("Steer", "   ====>>  onLongClick : " + keyCode + " func : " + func);
		}
		if (func >= 0) {
			KeyEventManager.getInstance().disphandleEvent(func);
		}
	}
	// flush storage shortclick function and parameter in the HandlerSteer
	public void flushOnClick(IModuleCallback callback) {
		// An empty map sends one empty update so the receiver can clear its list; otherwise there
		// is one update per pair, e.g. tmpFuncs {61:5, 63:7} gives [61,5] and [63,7]. Updates go
		// to callback when it is given, else to HandlerSteer.
		int count = tmpFuncs != null ? tmpFuncs.size() : 0;
		if (count == 0) {
			if (callback != null) {
				ModuleCallbackList.update(callback, 10, new int[0]);
			} else {
				HandlerSteer.update(10);
			}
		} else {
			for (int i = 0; i < count; i++) {
				int btnId = tmpFuncs.keyAt(i);
				int func = tmpFuncs.valueAt(i);
				if (callback != null) {
					ModuleCallbackList.update(callback, 10, new int[]{btnId, func});
				} else {
					HandlerSteer.update(10, btnId, func);
				}
			}
		}
	}

	public void flushOnLongClick(IModuleCallback callback) {
		// Same as flushOnClick for the working long-click map on channel 11.
		int count = tmplongClickFuncs != null ? tmplongClickFuncs.size() : 0;
		if (count == 0) {
			if (callback != null) {
				ModuleCallbackList.update(callback, 11, new int[0]);
			} else {
				HandlerSteer.update(11);
			}
		} else {
			for (int i = 0; i < count; i++) {
				int keycode = tmplongClickFuncs.keyAt(i);
				int func = tmplongClickFuncs.valueAt(i);
				if (callback != null) {
					ModuleCallbackList.update(callback, 11, new int[]{keycode, func});
				} else {
					HandlerSteer.update(11, keycode, func);
				}
			}
		}
	}
	//export panel key config to a properties file
	public void export(byte[] mcuValues) {
		// A null array writes nothing. Keys become decimal strings in the JSON, and the MCU bytes
		// are stored as Arrays.toString's bracketed, comma-separated list, the form syncConfig
		// parses. A write failure is rethrown as a RuntimeException; close errors are ignored.
		if (mcuValues != null) {
			Properties prop = new Properties();

			SparseIntArray panelKeys = panelKeyFucs.clone();
			HashMap<String, Integer> map = new HashMap<>();
			int nums = panelKeys.size();
			for(int i=0; i < nums; i++) {
				int key = panelKeys.keyAt(i);
				int value = panelKeys.valueAt(i);
				map.put(key+"", value);
			}
			prop.put(PANEL_CONFIG, new JSONObject(map).toString());
			prop.put(PANEL_CONFIG_MCU_VALUES, Arrays.toString(Utils.bytes2Hex(mcuValues)));
			FileOutputStream out = null;
			try {
				String filePath = "/sdcard/"+PANEL_CONFIG_FILE_NAME;
				out = new FileOutputStream(filePath);
				prop.store(out, App.getInstance().getPackageName());
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}

		}
	}

	//loading data from properties file path
	private boolean loadConfig(String path) {
		// Returns true only when the file is read, its JSON parses and the MCU value property is
		// non-empty; only then are panelKeyFucs and panelConfig replaced. When the file exists,
		// the working panel map is reset from panelKeyFucs and saved whatever the outcome.
		boolean  ok  = false;
		File f = new File(path);
		if (f.exists()) {
			FileReader reader = null;
			Properties prop = new Properties();
			try {
				reader = new FileReader(path);
				prop.load(reader);
				ok = true;
			} catch(Exception e) {

			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}

			if (ok) {
				String strConfig = prop.getProperty(PANEL_CONFIG, null);
				SparseIntArray values = new SparseIntArray();
				try {
					JSONObject jobj = new JSONObject(strConfig);
					Iterator<String> nameItr = jobj.keys();
					String name;
					while(nameItr.hasNext()) {
						name = nameItr.next();
						int value = jobj.getInt(name) ;
						// Names are parsed as decimal keycodes.
						values.put(Integer.parseInt(name,10), value);
					}
				} catch(Exception e) {
					// One bad entry discards every parsed entry.
					values.clear();
					ok = false;
				}

				if (ok) {
					String mcuValues = null;
					mcuValues = prop.getProperty(PANEL_CONFIG_MCU_VALUES, null);
					if (!Utils.isEmptyStr(mcuValues)) {
						panelKeyFucs = values;
						panelConfig = mcuValues;
					} else {
						ok = false;
					}
				}
			}

			learningKeyFuncs = panelKeyFucs.clone();
			saveMcuKeyData();
		}

		return ok;
	}
	//synchronize mcu module
	public  void syncConfig() {
		if (!Utils.isEmptyStr(panelConfig)) {
			// Spaces are removed, the first and last characters (the brackets) are cut off, and
			// each comma-separated part is parsed as hex, with 0xff for an unparsable part. For
			// example, "[0a, 1b]" becomes the write {0xc6, 0x0a, 0x1b}. Nulling panelConfig sends
			// each loaded list only once.
			String mcuSet = panelConfig.replace(" ","");
			mcuSet = mcuSet.trim();
			if (!Utils.isEmptyStr(mcuSet)) {



				String [] vStrings = mcuSet.substring(1, mcuSet.length() -1).split(",");



				int [] values = new int[1 + vStrings.length];

				values[0] = 0xc6;
				int k = 1;

				for (String v : vStrings) {
					try {
						values[k] = Integer.parseInt(v, 16);
					} catch (Exception e) {
						values[k] = 0xff;
					}
					k++;
				}

				ToolkitDev.writeMcu(values);

				panelConfig = null;
			}
		}
	}

	private String upgradeConfigPath() {
		StringBuilder sb = new StringBuilder();
		// Builds the platform system path plus "/oem/steer_config.properties".
		sb.append(ObjApp.platformSysPath()).append("/oem/").append(PANEL_CONFIG_FILE_NAME);
		return sb.toString();
	}

	//load properties
	public void importConfig() {
		// Runs on HandlerHelper after 50 ms: it loads from /sdcard, then pushes the MCU values;
		// syncConfig does nothing when no value list was loaded.
		HandlerHelper.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadConfig("/sdcard/"+PANEL_CONFIG_FILE_NAME);
				syncConfig();
			}
		}, 50);
	}
}
