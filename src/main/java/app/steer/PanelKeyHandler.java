/*
 * Connects steering-wheel and panel key learning to the UI, persistent prefs and the MCU serial
 * link. Key-to-function maps come in pairs: a working copy that learning calls edit
 * (learningKeyFuncs, learnedKeyFuncs, clickFuncs, longClickKeyFuncs) and a committed copy that is
 * persisted (panelKeyFuncs, learnedFuncs, defFuncs, longClickFuncs), of which defFuncs and
 * longClickFuncs drive dispatch. savePanelKeys and saveLearnedKeys copy working into committed,
 * and loadAll fills both from prefs. open must run before any other call, since every map field
 * starts null. Panel keys can also come from a properties file, whose MCU key list waits in
 * mcuKeyData until sendMcuKeyData sends it.
 */
package app.steer;

import android.util.Log;
import android.util.SparseIntArray;

import app.App;

import app.core.SystemServices;

import app.input.KeyDispatcher2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

import protocol.SerialDeviceSetup;

import app.util.HandlerTask;
import app.util.PrefsWorker;
import app.util.SystemUtil;

public class PanelKeyHandler implements SteerStore {

    /**
     * Study modes handled by deleteStep; as final int fields with constant initializers they are
     * usable as switch case labels.
     */
    public final int MODE_NONE = 0;
    public final int MODE_START = 1;
    public final int MODE_END = 2;
    public final int MODE_CLEAR = 3;
    public final int MODE_SEARCH = 4;
    /**
     * Property names used both when writing and when reading the config file, so they must stay in
     * step.
     */
    public final String PANEL_KEYS_PROP = "Panel_keys";
    public final String PANEL_KEYS_MCU_PROP = "Panel_keys_mcu";
    public final String CONFIG_FILE_NAME = "steer_config.properties";
    public PrefsWorker prefs;
    /**
     * Committed learned map, pref slot 0; replaced from learnedKeyFuncs by saveLearnedKeys.
     */
    public SparseIntArray learnedFuncs;
    /**
     * Committed click functions, pref slot 1, looked up by onSteerEvent; replaced from clickFuncs
     * on save.
     */
    public SparseIntArray defFuncs;
    /**
     * Committed long-click functions, pref slot 3, looked up by dispatchLongClick.
     */
    public SparseIntArray longClickFuncs;
    public SparseIntArray learnedKeyFuncs;
    /**
     * Working panel key map edited by setAngle and putLearningKey; committed to panelKeyFuncs
     * (pref slot 2) by savePanelKeys.
     */
    public SparseIntArray learningKeyFuncs;
    public SparseIntArray panelKeyFuncs;

    public SparseIntArray clickFuncs;

    public SparseIntArray longClickKeyFuncs;
    /**
     * Pending MCU key list from a loaded config file; sendMcuKeyData sends it once and then nulls
     * it.
     */
    public String mcuKeyData = null;

    public PanelKeyHandler() {
        prefs = new PrefsWorker("Steer");
    }

    /** Parses the stored panel key list ("[xx, yy, ...]" in hex) and sends it to the MCU. */
    public void sendMcuKeyData() {
        if (SystemUtil.isNullOrEmpty(mcuKeyData)) {
            return;
        }
        // Spaces are removed so each entry parses cleanly: "[0A, FF]" becomes "[0A,FF]".
        String keyData = mcuKeyData.replace(" ", "").trim();
        if (SystemUtil.isNullOrEmpty(keyData)) {
            return;
        }
        // Drops the first and last characters (the brackets) and splits on commas; the output
        // array has one extra leading slot. Trace: "[0A,FF]" gives {"0A","FF"} and data becomes
        // {198, 10, 255}. For "[]" the split yields one empty entry, which fails to parse, giving
        // {198, 255}.
        String[] split = keyData.substring(1, keyData.length() - 1).split(",");
        int[] data = new int[(split.length + 1)];
        data[0] = 198;
        int i = 0;
        int j = 1;
        while (true) {
            // j always equals i + 1, so entry i lands in data[i + 1] behind the fixed first value.
            int j2 = j;
            if (i >= split.length) {
                break;
            }
            int j3 = j2 + 1;
            try {
                data[j2] = Integer.parseInt(split[i], 16);
                j2 = j3;
            } catch (Exception e) {
                // Any entry that is not valid hex is sent as 255 instead of aborting, which keeps
                // the array length equal to the entry count plus one.
                data[j2] = 255;
                j2 = j3;
            }
            i++;
            j = j2;
        }
        SerialDeviceSetup.sendMcuData(data);
        // Cleared after sending, so a later call without a new load sends nothing.
        mcuKeyData = null;
    }

    public final String getOemConfigPath() {
        return SystemServices.getPartitionPath() + "/oem/" + CONFIG_FILE_NAME;
    }

    @Override
    public void open() {
        loadAll();
    }

    @Override
    public void clear() {
        // The MCU message is sent before the local maps and prefs are wiped.
        SerialDeviceSetup.sendMcuData(1, 16, 32);
        resetAllKeys();
    }


    public void dispatchLongClick(int keyCode) {
        // Keys without a committed long-click function return -1 and are ignored.
        int longClickFunc = longClickFuncs.get(keyCode, -1);
        if (SteerState.debug){
            Log.e("Steer", "   ====>>  onLongClick : " + keyCode + " func : " + longClickFunc);
        }
        if (longClickFunc >= 0) {
            KeyDispatcher2.getInstance().dispatch(longClickFunc);
        }
    }

    public void onSteerEvent(int keyCode) {
        // Reads the committed defFuncs, so functions set with setSpeed or setStep take effect only
        // after save.
        int value = defFuncs.get(keyCode, -1);
        if (SteerState.debug){
            Log.e("Steer", "   ====>>  steerEvent : " + keyCode + " func : " + value);
        }
        if (value >= 0) {
            KeyDispatcher2.getInstance().dispatch(value);
        }
    }

    @Override
    public void enableStep(int enable) {
        switch (enable) {
            case 0:
                SteerDispatcher.setPanelState(0);
                SerialDeviceSetup.sendMcuData(1, 16, 0);
                return;
            case 1:
                SteerDispatcher.setPanelState(1);
                SerialDeviceSetup.sendMcuData(1, 16, 1);
                SerialDeviceSetup.sendMcuData(1, 16, 2);
                return;
            case 2:
                // Toggles the panel state
                if (SteerState.panelState == 0) {
                    enableStep(1);
                    return;
                } else {
                    enableStep(0);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Clears learned, click and long-click maps, both working and committed, plus pref slots 0, 1
     * and 3; the panel key maps and pref slot 2 are left as they are (see resetPanelKeys).
     */
    public final void resetAllKeys() {
        learnedKeyFuncs.clear();
        learnedFuncs.clear();
        defFuncs.clear();
        clickFuncs.clear();
        longClickFuncs.clear();
        longClickKeyFuncs.clear();
        prefs.removeKey(0);
        prefs.removeKey(1);
        prefs.removeKey(3);
        SteerDispatcher.notifyUi(11);
        SteerDispatcher.notifyUi(10);
    }


    @Override
    public void setSpeed(int keyCode, int func) {
        // When SteerState.mcuMode is 50 the call is ignored entirely, and the studying key is not
        // reset either.
        if (SteerState.mcuMode == 50) {
            return;
        }
        SteerDispatcher.setStudyingKey(-1);
        // Only key codes of 60 and above have an MCU slot, numbered from 0: keyCode 62 sends (53,
        // 2) and stores func under 62. Lower codes only reset the studying key.
        int keyCode2 = keyCode - 60;
        if (keyCode2 >= 0) {
            SerialDeviceSetup.sendMcuData(53, keyCode2);
            if (SteerState.debug){
                Log.e("Steer", "onClickfunc keyCode : " + keyCode + " func : " + func);
            }
            clickFuncs.put(keyCode, func);
            SteerDispatcher.notifyUi(10, keyCode, func);
        }

    }

    @Override
    public void save() {
        // Sends the MCU message and then commits the working maps to prefs.
        SerialDeviceSetup.sendMcuData(1, 16, 33);
        saveLearnedKeys();
    }

    public void resetPanelKeys() {
        // Clears only the panel maps and pref slot 2, in memory; nothing is sent to the MCU.
        learningKeyFuncs.clear();
        panelKeyFuncs.clear();
        prefs.removeKey(2);
    }

    /** Writes the panel key functions and the MCU key list to the config file on the sdcard. */
    public void saveConfigFile(byte[] bArr) {
        if (bArr != null) {
            Properties properties2 = new Properties();
            // Keys become decimal strings because JSON object keys are strings; loadPropertiesFile
            // parses them back with radix 10. Example: {5→12} becomes {"5":12}.
            SparseIntArray clone = panelKeyFuncs.clone();
            HashMap hashMap = new HashMap();
            int size = clone.size();
            for (int i = 0; i < size; i++) {
                hashMap.put(clone.keyAt(i) + "", clone.valueAt(i));
            }
            properties2.put(PANEL_KEYS_PROP, new JSONObject(hashMap).toString());
            // Stored in Arrays.toString form, "[a, b, ...]", which is the format sendMcuKeyData
            // strips and splits.
            properties2.put(PANEL_KEYS_MCU_PROP, Arrays.toString(SystemUtil.bytesToHex(bArr)));
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream("/sdcard/" + CONFIG_FILE_NAME);
                properties2.store(fileOutputStream, App.getInstance().getPackageName());
            } catch (Exception e8) {
                // A write failure is rethrown unchecked to the caller, and the finally block still
                // closes the stream; errors during close are ignored.
                throw new RuntimeException(e8);
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e5) {
                    }
                }
            }
        }
    }

    public void reloadConfigDelayed() {
        // Runs on the worker after 50 ms. The load must come first because sendMcuKeyData reads
        // the mcuKeyData it sets. If loading fails, mcuKeyData keeps its previous value, and
        // nothing is sent when that is null.
        HandlerTask.postOnWorker(new Runnable() {
            @Override
            public void run() {
                loadPropertiesFile("/sdcard/" + CONFIG_FILE_NAME);
                sendMcuKeyData();
            }
        }, 50L);
    }

    public final void loadAll() {
        // Panel keys are loaded first; loadPanelKeys may read the OEM file, which saves slot 2
        // before the learned maps are read.
        loadPanelKeys();
        loadLearnedKeys();
    }

    /**
     * Loads panel key functions and the MCU key list from a properties file.
     * The learning keys are reset to the panel keys and saved even if loading fails.
     */
    public final boolean loadPropertiesFile(String str) {
        // A missing file returns false without touching any map, unlike the other failure paths
        // below.
        if (!new File(str).exists()) {
            return false;
        }
        Properties properties2 = new Properties();
        FileReader fileReader = null;
        boolean z;
        try {
            fileReader = new FileReader(str);
            properties2.load(fileReader);
            z = true;
        } catch (Exception e) {
            z = false;
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                }
            }
        }
        if (z) {
            SparseIntArray sparseIntArray = new SparseIntArray();
            try {
                // A missing or malformed key map makes the JSONObject constructor or parseInt
                // throw; that is caught, the partial map is discarded and the load counts as
                // failed.
                JSONObject jSONObject = new JSONObject(properties2.getProperty(PANEL_KEYS_PROP, null));
                Iterator<String> keys = jSONObject.keys();
                while (true) {
                    if (!keys.hasNext()) {
                        break;
                    }
                    String next = keys.next();
                    sparseIntArray.put(Integer.parseInt(next, 10), jSONObject.getInt(next));
                }
            } catch (Exception e2) {
                sparseIntArray.clear();
                z = false;
            }
            // panelKeyFuncs and mcuKeyData are replaced only when both properties are valid, so a
            // file with keys but an empty MCU list leaves the current panel keys in place.
            if (z) {
                String property = properties2.getProperty(PANEL_KEYS_MCU_PROP, null);
                if (SystemUtil.isNullOrEmpty(property)) {
                    z = false;
                } else {
                    panelKeyFuncs = sparseIntArray;
                    mcuKeyData = property;
                }
            }
        }
        // Needs panelKeyFuncs to be non-null here, because a failed load falls through to clone
        // the current map.
        learningKeyFuncs = panelKeyFuncs.clone();
        savePanelKeys();
        return z;
    }

    public final void loadPanelKeys() {
        panelKeyFuncs = prefs.getSparseIntArray(2);
        // The OEM file is read only when stored panel keys are empty and pref slot 4 is still 0;
        // after one successful load slot 4 is set to 1, so the OEM file is not read again even if
        // the panel keys are later cleared.
        if ((panelKeyFuncs == null || panelKeyFuncs.size() == 0) && prefs.getInt(4, 0) == 0 && loadPropertiesFile(getOemConfigPath())) {
            prefs.putInt2(4, 1);
            prefs.flushKey(4);
        }

        // The working copy starts equal to the committed map, so getValue returns stored functions
        // until setAngle changes them.
        learningKeyFuncs = this.panelKeyFuncs.clone();
        if (SteerState.debug) {
            Log.e("Steer", "load panelKeyFucs : " + panelKeyFuncs);
            Log.e("Steer", "load learningKeyFuncs : " + learningKeyFuncs);
        }
    }

    public final void loadLearnedKeys() {
        learnedFuncs = prefs.getSparseIntArray(0);
        // Each committed map gets a separate working clone, so edits made during learning do not
        // change dispatch until saveLearnedKeys runs.
        learnedKeyFuncs = learnedFuncs.clone();

        defFuncs = prefs.getSparseIntArray(1);
        clickFuncs = defFuncs.clone();

        longClickFuncs = prefs.getSparseIntArray(3);
        longClickKeyFuncs = longClickFuncs.clone();
        if (SteerState.debug){
            Log.e("Steer", "load learnedFuncs : " + learnedFuncs);
            Log.e("Steer", "load defFuncs : " + defFuncs);
            Log.e("Steer", "load longClickFuncs : " + longClickFuncs);
        }

    }


    public final void savePanelKeys() {
        // The working map becomes the committed one; a clone is stored so later learning edits do
        // not reach prefs before the next save.
        panelKeyFuncs = learningKeyFuncs.clone();
        if (SteerState.debug) {
            Log.e("Steer", "----->>>  saveMcuKeyData : " + panelKeyFuncs + " shareUtils: " + prefs);
        }
        prefs.putSparseIntArray(2, panelKeyFuncs);
        prefs.flushKey(2);
    }

    public final void saveLearnedKeys() {
        learnedFuncs = learnedKeyFuncs.clone();
        defFuncs = clickFuncs.clone();
        longClickFuncs = longClickKeyFuncs.clone();
        // All three slots are written before any flush.
        prefs.putSparseIntArray(0, learnedFuncs);
        prefs.putSparseIntArray(1, defFuncs);
        prefs.putSparseIntArray(3, longClickFuncs);
        prefs.flushKey(0);
        prefs.flushKey(1);
        prefs.flushKey(3);
        if (SteerState.debug) {
            Log.e("Steer", "save learnedFuncs : " + learnedFuncs);
            Log.e("Steer", "save defFuncs : " + defFuncs);
            Log.e("Steer", "save longClickFuncs : " + longClickFuncs);
        }
    }

    public void updateLearnedKey(int keyCode, int adc) {
        // The value is recorded for every key code. Only codes of 60 and above are also sent to
        // the MCU, and their long-click function is dropped; for example, 61 sends (50, 1, 0).
        learnedKeyFuncs.put(keyCode, adc);
        int keyCode2 = keyCode - 60;
        if (keyCode2 >= 0) {
            SerialDeviceSetup.sendMcuData(50, keyCode2, 0);
            longClickKeyFuncs.delete(keyCode);
            SteerDispatcher.notifyUi(11, keyCode, 0);
        }
    }

    @Override
    public void selectPage(int keyAdc, int adc) {
        if (SteerState.mcuMode == 50) {
            return;
        }
        SteerDispatcher.setStudyingKey(-1);
        // Only 0–49 is forwarded, and sendAdcToMcu ignores codes it has no slot for; no function
        // is stored.
        if (keyAdc >= 0 && keyAdc < 50) {
            if (SteerState.debug) {
                Log.e("Steer", "keyAdc keyCode : " + keyAdc + "  adc : " + adc);
            }
            sendAdcToMcu(keyAdc, adc);
        }
    }

    /** Sends the ADC value of a key to the MCU; returns false for key codes without an MCU slot. */
    public boolean sendAdcToMcu(int keyAdc, int adc) {
        boolean z = true;
        // Codes 0–12 map to 17–29, except that 5 goes to 23 and 6 to 22. Codes 16–26 map to
        // 128–138, so 18 sends (1, 130, adc). Any other code, such as 13–15, sends nothing.
        switch (keyAdc) {
            case 0:
                SerialDeviceSetup.sendMcuData(1, 17, adc);
                break;
            case 1:
                SerialDeviceSetup.sendMcuData(1, 18, adc);
                break;
            case 2:
                SerialDeviceSetup.sendMcuData(1, 19, adc);
                break;
            case 3:
                SerialDeviceSetup.sendMcuData(1, 20, adc);
                break;
            case 4:
                SerialDeviceSetup.sendMcuData(1, 21, adc);
                break;
            case 5:
                SerialDeviceSetup.sendMcuData(1, 23, adc);
                break;
            case 6:
                SerialDeviceSetup.sendMcuData(1, 22, adc);
                break;
            case 7:
                SerialDeviceSetup.sendMcuData(1, 24, adc);
                break;
            case 8:
                SerialDeviceSetup.sendMcuData(1, 25, adc);
                break;
            case 9:
                SerialDeviceSetup.sendMcuData(1, 26, adc);
                break;
            case 10:
                SerialDeviceSetup.sendMcuData(1, 27, adc);
                break;
            case 11:
                SerialDeviceSetup.sendMcuData(1, 28, adc);
                break;
            case 12:
                SerialDeviceSetup.sendMcuData(1, 29, adc);
                break;
            case 16:
                SerialDeviceSetup.sendMcuData(1, 128, adc);
                break;
            case 17:
                SerialDeviceSetup.sendMcuData(1, 129, adc);
                break;
            case 18:
                SerialDeviceSetup.sendMcuData(1, 130, adc);
                break;
            case 19:
                SerialDeviceSetup.sendMcuData(1, 131, adc);
                break;
            case 20:
                SerialDeviceSetup.sendMcuData(1, 132, adc);
                break;
            case 21:
                SerialDeviceSetup.sendMcuData(1, 133, adc);
                break;
            case 22:
                SerialDeviceSetup.sendMcuData(1, 134, adc);
                break;
            case 23:
                SerialDeviceSetup.sendMcuData(1, 135, adc);
                break;
            case 24:
                SerialDeviceSetup.sendMcuData(1, 136, adc);
                break;
            case 25:
                SerialDeviceSetup.sendMcuData(1, 137, adc);
                break;
            case 26:
                SerialDeviceSetup.sendMcuData(1, 138, adc);
                break;
            default:
                z = false;
                break;
        }
        return z;
    }

    @Override
    public void setStep(int i, int i2, int i3) {
        if (SteerState.mcuMode == 50) {
            return;
        }
        SteerDispatcher.setStudyingKey(-1);
        // The range check together with sendAdcToMcu means only 16–26 take effect: i=20 sends (1,
        // 132, i3) and stores i2 in clickFuncs[20].
        if (i >= 16 && i < 50 && sendAdcToMcu(i, i3)) {
            if (SteerState.debug){
                Log.e("Steer", "11 keyAdc keyCode : " + i + "  adc : " + i3 + " func : " + i2);
            }
            clickFuncs.put(i, i2);
        }
    }

    @Override
    public int getValue(int i, int i2) {
        // Reads the working panel map, so values set by setAngle are visible before they are
        // committed.
        return learningKeyFuncs.get(i, i2);
    }

    @Override
    public void setAngle(int i, int i2) {
        // Accepts key codes 0–24 and 35–54; for example, 30 or 55 returns without any change.
        if ((i < 0 || i > 24) && (i < 35 || i >= 55)) {
            return;
        }
        SteerState.studyKeyCode = i;
        SteerState.studyFunc = i2;
        SerialDeviceSetup.sendMcuData(194, i);
        if (SteerState.debug) {
            Log.d("Steer", "---> study key keycode = " + i + " func = " + i2 + " to mcu 0xC2 " + i);
        }
        // Stays in the working map until deleteStep(MODE_END) commits it through savePanelKeys.
        learningKeyFuncs.put(i, i2);
    }

    /** Assigns a long-click function to a key that already has a click function. */
    @Override
    public void setTiming(int i, int i2, int i3) {
        // The check uses the working clickFuncs, so a click function set but not yet saved is
        // enough.
        if (clickFuncs.indexOfKey(i) < 0) {
            return;
        }
        // Key codes below 60 pass the check but are then ignored: i=63 sends (50, 3, i3).
        int i4 = i - 60;
        if (i4 >= 0) {
            SerialDeviceSetup.sendMcuData(50, i4, i3);
            if (SteerState.debug) {
                Log.e("Steer", "onLongClickfunc keyCode : " + i + " func : " + i2);
            }
            longClickKeyFuncs.put(i, i2);
            SteerDispatcher.notifyUi(11, i, i2);
        }
    }

    @Override
    public void deleteStep(int type) {
        switch (type) {
            case MODE_START:
                if (SteerState.debug){
                    SystemServices.getLogger().log("开始学习");
                    Log.d("Steer", "---> to mcu start study C1 01");
                }
                SerialDeviceSetup.sendMcuData(193, 1);
                return;
            case MODE_END:
                if(SteerState.debug){
                    SystemServices.getLogger().log("结束学习并保存 ");
                    Log.d("Steer", "---->to mcu end study C1 02");
                }
                SerialDeviceSetup.sendMcuData(193, 2);
                // Commits the working panel map after telling the MCU, then resets the SteerState
                // study fields.
                savePanelKeys();
                SteerState.studyKeyCode = 0;
                SteerState.studyFunc = 0;
                return;
            case MODE_CLEAR:
                if(SteerState.debug){
                    SystemServices.getLogger().log("清除所有学习的按键 ");
                    Log.d("Steer", "-----> to mcu clear allKey C1 03");
                }
                // Wipes the learned and click maps before the MCU message; panel key maps are not
                // touched.
                resetAllKeys();
                SerialDeviceSetup.sendMcuData(193, 3);
                return;
            case MODE_SEARCH:
                if(SteerState.debug){
                    SystemServices.getLogger().log("查询已经学习的按键 ");
                    Log.d("Steer", "----> to mcu search allKey C1 04");
                }
                SerialDeviceSetup.sendMcuData(193, 4);
                return;
            default:
                return;
        }
    }

    public void putLearningKey(int keyCode, int func) {
        // Edits only the working map; savePanelKeys or deleteStep(MODE_END) is needed to persist
        // it.
        learningKeyFuncs.put(keyCode, func);
    }

    @Override
    public void close() {
    }
}
