/*
 * Keeps steering-wheel and panel-key learning state in DataSteer's static fields and turns MCU
 * reports into key actions. Each setter compares with the stored value, writes only on a change
 * and then sends a numbered update through ModuleSteer's service: 0 for the selected key, 1 for a
 * key ADC, 2 for the mode, 3 for a wheel ADC, 4 for detect, 5 for the dial level and 6 for the key
 * list. DataSteer.sCmd is the active key handler. setSteerMode swaps it between CmdSteer and a
 * stub, and several paths act only while it is a CmdSteer. dispatchMcuKey filters and routes
 * single key events, while dispatchMcuKeys reports the whole learned-key list.
 */
package module.steer;

import android.util.Log;

import bsp.HandlerBspKey;
import bsp.DataBspKey;

import base.BaseModule;

import module.canbus.HandlerCanbus;

import chip.DataChip;

import app.ObjApp;

import base.event.KeyEventManager;

import module.sound.AudioDevice;

import dev.ToolkitDev;

import module.radio.HandlerRadio;
import module.canbus.analysis.HandlerAnalysis;
import module.radio.DataRadio;

import module.main.DataMain;
import module.main.HandlerMain;

import module.sound.DataSound;

import store.HandlerStore;

import module.canbus.up.DataCanUp;

import util.JumpPage;
import util.Print;

/**
 * Static entry points that update DataSteer, notify the UI and route MCU key events to the
 * current handler.
 */
public class HandlerSteer {

    /**
     * Acts only on a change. The MCU receives level + 80, so level 3 sends 83, and the level is
     * stored at HandlerStore byte 177.
     */
    public static void setLightLevel(int level) {
        if (DataSteer.sLightLevel != level) {
            DataSteer.sLightLevel = level;
            ToolkitDev.writeMcu(1, 16, level + 80);
            // The store gets the raw level, not the value offset by 80 that goes to the MCU.
            HandlerStore.armStoreDelay(177, level);
        }
    }

    /**
     * A key selected while mcuMode was 50 is sent again here through selectPage.
     */
    public static void setMcuMode(int mode) {
        // The mode lives in DataSteer.sAdc, the same field keyPre passes to keyAdc, so a key
        // selected later is also studied with this mode.
        if (DataSteer.sAdc != mode) {
            DataSteer.sAdc = mode;
            update(2, mode);
            if (DataSteer.sKeyPre != -1) {
                // Sends the key that is already selected again with the new mode; when no key is
                // selected (-1), nothing is sent.
                DataSteer.sCmd.keyAdc(DataSteer.sKeyPre, mode);
            }
        }
    }

    public static void setWheelAdc(int index, int adc) {
        // Indices outside 0..5 and unchanged values are ignored.
        if (index >= 0 && index < DataSteer.SCAN_ADC.length && DataSteer.SCAN_ADC[index] != adc) {
            // Update type 3 carries both the slot and the value, so setWheelAdc(2, 400) sends
            // update(3, 2, 400).
            DataSteer.SCAN_ADC[index] = adc;
            update(3, index, adc);
        }
    }

    //监听面板按键code
    public static final void recordKeyAdc(int keyCode, int adc) {
        // Only negative codes are rejected here, so callers must keep keyCode below KEY_ADC's
        // length.
        if (keyCode < 0) {
            return;
        }
        // The log reads KEY_ADC before the assignment below, so it shows the old value.
        if(DataSteer.DEBUG_STEER)
            Log.e("Steer", "customeKeyStudied  : " + keyCode +  " adc : " + adc +  " DataSteer.KEY_ADC[keyCode] : " +  DataSteer.KEY_ADC[keyCode]);
        // Unlike onKeyAdcStudy, the UI is notified here even when the ADC is unchanged; the
        // learned key is updated only while the panel handler is active.
        if (DataSteer.KEY_ADC[keyCode] != adc) {
            DataSteer.KEY_ADC[keyCode] = adc;
            if (DataSteer.sCmd instanceof CmdSteer) {
                ((CmdSteer) DataSteer.sCmd).saveSteerKeyAdc(keyCode, adc);
            }
        }
        update(1, keyCode, adc);
    }

    public static void detect(int state) {
        // Repeated reports of the same state do nothing; a new state is stored and sent as update
        // type 4.
        if (DataSteer.sDetect != state) {
            DataSteer.sDetect = state;
            update(4, state);
        }
    }

    public static void onKeyAdcStudy(int keyCode, int adc) {
        if(DataSteer.DEBUG_STEER){
            Log.e("Steer", "---- keyAdc  : " + keyCode + " adc : " + adc + " DataSteer.KEY_ADC[keyCode] : " + DataSteer.KEY_ADC[keyCode]);
        }
        // Only codes 0..49 whose ADC changed are stored and reported.
        if (keyCode >= 0 && keyCode < 50 && DataSteer.KEY_ADC[keyCode] != adc) {
            // Here the UI is told before the value is saved, the reverse of recordKeyAdc's order.
            DataSteer.KEY_ADC[keyCode] = adc;
            update(1, keyCode, adc);
            // The value is saved only through CmdSteer; with the stub handler, the change lives
            // only in KEY_ADC.
            if (DataSteer.sCmd instanceof CmdSteer) {
                ((CmdSteer) DataSteer.sCmd).saveSteerKeyAdc(keyCode, adc);
            }
        }
    }

    /** Selects the key being studied; selecting the same key again deselects it. */
    public static void keyPre(int keyCode) {
        // Selecting another key runs selectPage, which clears the selection again. The nested call
        // with -1 stops there because -1 never reaches selectPage.
        if (DataSteer.sKeyPre != keyCode) {
            // Example: with sKeyPre 5, keyPre(5) takes the else branch and calls keyPre(-1). That
            // call stores -1 and sends update(0, -1) without calling keyAdc.
            DataSteer.sKeyPre = keyCode;
            update(0, keyCode);
            if (keyCode != -1) {
                // keyAdc gets the code together with the current mode from sAdc.
                DataSteer.sCmd.keyAdc(keyCode, DataSteer.sAdc);
            }
        } else if (DataSteer.sKeyPre != -1) {
            keyPre(-1);
        }
    }

    public static void setDialLevel(int level) {
        // The dial level is stored in sMcuKeyEnable and sent as update type 5 only when it
        // changes.
        if (DataSteer.sMcuKeyEnable != level) {
            DataSteer.sMcuKeyEnable = level;
            update(5, level);
        }
    }

    /**
     * Synchronized so two mode changes cannot interleave close and open. The old handler is closed
     * before it is replaced; mode 1 gets CmdSteer and any other mode gets the no-op ICmdSteer.Stub.
     */
    public static synchronized void setSteerMode(int mode) {
        // Returning on an equal mode keeps the current handler, so cmdOut and cmdIn run only on a
        // real switch.
        if (DataSteer.ssteerType == mode) {
            return;
        }
        DataSteer.ssteerType = mode;
        // cmdOut runs on the outgoing handler before sCmd is reassigned, so sCmd must never be
        // null here.
        DataSteer.sCmd.cmdOut();
        if (DataSteer.ssteerType != 1) {
            DataSteer.sCmd = new ICmdSteer.Stub();
        } else {
            DataSteer.sCmd = new CmdSteer();
        }
        // cmdIn runs only after the new handler is installed, so any code that reads
        // DataSteer.sCmd during cmdIn gets the new handler.
        DataSteer.sCmd.cmdIn();
    }

    /**
     * Handles one MCU key event in a fixed order: the drop filters, the optional beep, the power
     * listener, then routing by code range. Codes 25..34 and 55 and up reach no branch and do
     * nothing.
     */
    public static void dispatchMcuKey(int keyCode, int keyState) {
        KeyEventManager dispatcher2 = KeyEventManager.getInstance();
        // Drops the event while CAN is busy, when key guard is on in DataMain mode 1 for keyState
        // 0 (key 243 excepted), or during radio auto sync for keyState 0.
        if (DataCanUp.sOccupiedMcu == 1 || (DataMain.mode == 1 && keyCode != 243 && keyState == 0 && DataMain.keyGuard)
                || (DataRadio.rdsWorkNotTouchKey && HandlerRadio.isRdsWork() == 1 && keyState == 0)) {
            return;
        }
        // Chip codes other than 0 and 1 sound the key beep on keyState 0 before the key is
        // routed, as HandlerAnalysis.keyEvent does.
        if ((DataChip.getChipId() != 0 && DataChip.getChipId() != 1) && keyState == 0
                &&(DataSound.sCmd instanceof AudioDevice))
        {
            ((AudioDevice) DataSound.sCmd).beep(false);
        }
        // A power listener that returns true consumes the event, except for keyState 1, which
        // always continues.
        if (DataBspKey.sKeyEventHandler != null
                && DataBspKey.sKeyEventHandler.onHandle(0, new int[]{keyCode, keyState}, null, null, null)
                && keyState != 1)
        {
            return ;
        }
        // Key codes 0..24 are fixed keys; 35..54 are learned keys that run their assigned function
        if (keyCode >= 0 && keyCode <= 24) {
            if (DataSteer.DEBUG_STEER) {
                Log.d("steera", "----> func MCU to UI keycode = " + keyCode);
            }
            // Most fixed keys pass keyState through to HandlerBspKey. Codes 3, 4 and 16 instead
            // fire one KeyEventManager event, and only when keyState is 0.
            switch (keyCode)
            {
                case 0:
                    HandlerBspKey.bspKeyPower(keyState);
                    return;
                case 1:
                    HandlerBspKey.bspKeyNavi(keyState);
                    return;
                case 2:
                    HandlerBspKey.bspKeyMode(keyState);
                    return;
                case 3:
                    if (keyState == 0) {
                        dispatcher2.disphandleEvent(88);
                    }
                    return;
                case 4:
                    if (keyState == 0) {
                        dispatcher2.disphandleEvent(87);
                    }
                    return;
                case 5:
                    HandlerBspKey.bspKeyHome(keyState);
                    return;
                case 6:
                    HandlerBspKey.bspKeyBack(keyState);
                    return;
                case 7:
                    HandlerBspKey.bspKeyVolUp(keyState);
                    return;
                case 8:
                    HandlerBspKey.bspKeyVolDown(keyState);
                    return;
                case 9:
                    // Code 9 goes to the same home handler as code 5.
                    HandlerBspKey.bspKeyHome(keyState);
                    return;
                case 10:
                    HandlerBspKey.bspKeyAllApps(keyState);
                    return;
                case 11:
                    HandlerBspKey.bspKeyEject(keyState);
                    return;
                case 12:
                    HandlerBspKey.bspKeyMute(keyState);
                    return;
                case 13:
                    HandlerBspKey.bspKeyVa2(keyState);
                    return;
                case 14:
                    HandlerBspKey.bspKeyDim(keyState);
                    return;
                case 15:
                    HandlerBspKey.bspKeyRecentTask(keyState);
                    return;
                case 16:
                    if (keyState == 0) {
                        dispatcher2.disphandleEvent(85);
                    }
                    return;
                case 17:
                    HandlerBspKey.bspKeyCamera(keyState);
                    return;
                case 18:
                    // Code 18 goes to the CAN analysis phone handler instead of HandlerBspKey.
                    HandlerAnalysis.canbusKeyPhone(keyState);
                    return;
                case 19:
                    HandlerBspKey.bspKeyTonePlus(keyState);
                    return;
                case 20:
                    HandlerBspKey.bspKeyToneMinus(keyState);
                    return;
                case 21:
                    HandlerBspKey.bspKeyBand(keyState);
                    return;
                case 22:
                    HandlerBspKey.bspKeyDvd(keyState);
                    return;
                case 23:
                    HandlerBspKey.bspKeyPanorama(keyState);
                    return;
                case 24:
                    HandlerBspKey.bspKeyRadio(keyState);
                    return;
                default:
                    return;
            }
        }
        else if (keyCode >= 35 && keyCode < 55) {
            // Unassigned keys default to 1, which has no case, so they do nothing. Only keyState 0
            // runs the function.
            int curMode = DataSteer.sCmd.findPanelKeyFunc(keyCode, 1);
            // The lookup runs before this check, so it also happens for nonzero keyState, whose
            // result is discarded.
            if (keyState != 0) {
                return;
            }
            if (DataSteer.DEBUG_STEER) {
                Log.d("Steer","mcu func to keycode = " + keyCode + " func = " + curMode );
            }

            // Each function opens a JumpPage page, runs a HandlerMain command or fires a
            // KeyEventManager event. Functions 1, 2 and 11, and any above 50, have no case and are
            // ignored.
            switch (curMode) {
                case 3:
                    // keyState is always 0 at this point, so the black-screen handler always
                    // receives 0.
                    HandlerBspKey.bspKeyBlackScreen(keyState);
                    break;
                case 4:
                    JumpPage.audioPlayer();
                    break;
                case 5:
                    JumpPage.videoPlayer();
                    break;
                case 6:
                    JumpPage.aux();
                    break;
                case 7:
                    JumpPage.btPageDialByKey();
                    break;
                case 8:
                    JumpPage.btPageBtAvForce();
                    break;
                case 9:
                    JumpPage.eq();
                    break;
                case 10:
                    JumpPage.tv();
                    break;
                case 12:
                    JumpPage.carSettings();
                    break;
                case 13:
                    JumpPage.settings();
                    break;
                case 14:
                    HandlerMain.standbyCmd(2);
                    break;
                case 15:
                    // Functions 15 to 24 map in order to keyN0 through keyN9; 25 to 27 map to
                    // keyNP, keyNX and keyNJ.
                    HandlerMain.keyN0();
                    break;
                case 16:
                    HandlerMain.keyN1();
                    break;
                case 17:
                    HandlerMain.keyN2();
                    break;
                case 18:
                    HandlerMain.keyN3();
                    break;
                case 19:
                    HandlerMain.keyN4();
                    break;
                case 20:
                    HandlerMain.keyN5();
                    break;
                case 21:
                    HandlerMain.keyN6();
                    break;
                case 22:
                    HandlerMain.keyN7();
                    break;
                case 23:
                    HandlerMain.keyN8();
                    break;
                case 24:
                    HandlerMain.keyN9();
                    break;
                case 25:
                    HandlerMain.keyNP();
                    break;
                case 26:
                    HandlerMain.keyNX();
                    break;
                case 27:
                    HandlerMain.keyNJ();
                    break;
                case 28:
                    // Functions 28 to 31 send HandlerMain update 60 with 1 to 4; function 32 sends
                    // it with 0.
                    HandlerMain.update(60,1);
                    break;
                case 29:
                    HandlerMain.update(60, 2);
                    break;
                case 30:
                    HandlerMain.update(60, 3);
                    break;
                case 31:
                    HandlerMain.update(60, 4);
                    break;
                case 32:
                    HandlerMain.update(60, 0);
                    break;
                case 33:
                    dispatcher2.disphandleEvent(561);
                    break;
                case 34:
                    dispatcher2.disphandleEvent(562);
                    break;
                case 35:
                    JumpPage.canbus();
                    break;
                case 36:
                    dispatcher2.disphandleEvent(6);
                    break;

                case 37:
                    // Functions 37 and 38 both open the same carUsb page.
                    JumpPage.carUsb();
                    break;
                case 38:
                    JumpPage.carUsb();
                    break;
                case 39:
                    // Function 39 sends HandlerCanbus type 1008 with no payload.
                    HandlerCanbus.update(1008, null, null, null);
                    break;
                case 40:
                    JumpPage.frontCamera();
                    break;
                case 41:
                    // Functions 41 to 50 each fire one fixed KeyEventManager event code.
                    dispatcher2.disphandleEvent(590);
                    break;
                case 42:
                    dispatcher2.disphandleEvent(591);
                    break;
                case 43:
                    dispatcher2.disphandleEvent(592);
                    break;
                case 44:
                    dispatcher2.disphandleEvent(595);
                    break;
                case 45:
                    dispatcher2.disphandleEvent(596);
                    break;

                case 46:
                    dispatcher2.disphandleEvent(84);
                    break;
                case 47:
                    dispatcher2.disphandleEvent(563);
                    break;
                case 48:
                    dispatcher2.disphandleEvent(1045);
                    break;
                case 49:
                    dispatcher2.disphandleEvent(539);
                    break;
                case 50:
                    dispatcher2.disphandleEvent(633);
                    break;
                default:
                    return;
            }
        }
    }

    //MCU全部按键数据
    public static void dispatchMcuKeys(byte[] keys) {
        // Ignored unless the panel handler is active.
        if (keys == null || keys.length <= 0 || !(DataSteer.sCmd instanceof CmdSteer)) return;
        // The cast holds because the guard above returned unless sCmd is a CmdSteer. Keeping it in
        // a local means the whole loop uses one handler even if setSteerMode replaces sCmd
        // meanwhile.
        CmdSteer handler = (CmdSteer) DataSteer.sCmd;
        if (DataSteer.DEBUG_STEER) {
            // Debug output goes both to the on-screen message view and to logcat, with the raw
            // bytes in hex.
            ObjApp.getMsgView().log("所有MCU按键 = " + Print.hex(keys, 0, keys.length));
            ObjApp.getMsgView().log("MCU按键总数 = " + keys.length);
            Log.d("Steer", "--->mcu to UI keycode = " + Print.hex(keys, 0, keys.length) + " keyCnt = " + keys.length);
        }
        // A leading 0xFF means no key is learned on the MCU
        if (keys[0] == ((byte) 255)) {
            // The working map is cleared before the UI is told that every key is unlearned, and no
            // further bytes are read.
            handler.clearPanelKeyFunc();
            // Every code 0..54 is reported with state 2.
            for (int i = 0; i < 55; i++) {
                update(6, i, 2);
            }
            return;
        }
        // Keys are reported in the order the MCU sent them, so a repeated byte sends the same
        // update twice.
        for (int i = 0; i < keys.length; i++) {
            // Masks the signed byte to 0..255; codes 25..34 and 55 and up are skipped.
            int keyCode = keys[i] & 255;
            if (keyCode >= 0 && keyCode <= 24) {
                // Fixed keys are reported with 1.
                update(6, keyCode, 1);
                if (DataSteer.DEBUG_STEER){
                    Log.d("Steer", "<----to UI keycode = " + keyCode);
                }
            } else if (keyCode >= 35 && keyCode < 55) {
                // The key just studied through setAngle takes studyFunc into the working map.
                // Other learned keys report their current working function, defaulting to 1.
                int func = DataSteer.sKeyFunc;
                // Example: with sKey 40 and sKeyFunc 7, byte 40 stores function 7 for key 40 and
                // reports update(6, 40, 7). Byte 41 reports whatever findPanelKeyFunc returns for
                // it.
                if (keyCode == DataSteer.sKey) {
                    handler.setPanelKeyFunc(keyCode, func);
                    if (DataSteer.DEBUG_STEER) {
                        Log.d("Steer", "curr keycode = " + keyCode + " func = " + func );
                    }
                }else {
                    func = handler.findPanelKeyFunc(keyCode, 1);
                }
                update(6, keyCode, func);
                if (DataSteer.DEBUG_STEER){
                    Log.d("Steer", "<---- to UI keycode = " + keyCode + " func = " + func );
                }
            }
        }
    }

    /**
     * Every setter ends here. The varargs reach the service as one int array, with null for the
     * three remaining arguments.
     */
    public static void update(int type, int... params) {
        // Updates are dropped while no service instance exists.
        BaseModule service = ModuleSteer.getInstance();
        if (service != null) {
            service.update(type, params, null, null);
        }
    }
}
