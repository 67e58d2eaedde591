/*
 * Keeps the audio settings in sync across the canbus, an external amp and the current sound
 * command object DataSound.sCmd, using only static state shared through DataSound, DataCanbus,
 * DataAmp, DataMain and DataBt. Setter methods clamp a source value, store it, publish it to
 * ModuleSound callbacks through update(type, ...) and often persist it with
 * HandlerStore.armStoreDelay. The calc*Dst methods then choose which layer computes and writes the
 * destination values, with DataSound.sAmpFirst setting whether canbus or amp is asked first.
 * Volume writes are coalesced through fixVol and the VOL2IC runnable. Mute requests are bits in
 * DataSound.sMuteDst that fixMute maps onto the platform amp mute, and static initialisers
 * register periodic 100 ms and 1 s ticks.
 */
package module.sound;

import android.util.Log;
import android.widget.Toast;

import app.App;
import app.DataStream;
import app.ObjApp;

import base.Configure;

import bsp.support.AudioAdapterFactory;
import bsp.support.AudioChannelAdapter;

import chip.DataChip;

import com.valdetra.ms.R;

import dev.DataDev;
import dev.ToolkitDev;

import module.amp.DataAmp;
import module.amp.HandlerAmp;
import module.bt.DataBt;
import module.canbus.DataCanbus;
import module.canbus.HandlerCanbus;
import module.main.DataMain;
import module.main.ModuleMain;

import store.DataStore;
import store.HandlerStore;

import util.HandlerNotRemove;
import util.HandlerUI;
import util.IEventHandler;
import util.ModuleCallbackList;
import util.ReduceDuplicate;
import util.Tick;
import util.TickLock;
import util.ToolkitMath;
import util.ToolkitPlatform;
import util.Utils;

/**
 * Every member is static, so the public constructor yields an object with no state of its own;
 * callers use the class methods directly.
 */
public class HandlerSound {

    public HandlerSound() {
    }

    /**
     * Synchronized on the class, so two threads cannot swap sCmd at once. Nothing happens when the
     * id is unchanged. Otherwise the old command object gets cmdOut before it is replaced, the new
     * one gets cmdIn, and then type 1 is published, NE_MODULE_ID fires and every destination value
     * is recalculated for the new backend.
     */
    public static synchronized void moduleId(int moduleId) {
        ObjApp.getMsgView().msg("Sound moduleId = " + moduleId);
        Log.e("sound", "Sound moduleId = " + moduleId);

        Log.e("audio", " moduleId  Audio Module Id  : " + moduleId);

        // This guard makes repeated calls with the same id no-ops, so cmdIn and cmdOut run once
        // per real change.
        if(DataSound.sModuleId != moduleId) {
            // The outgoing object is released before sModuleId and sCmd are overwritten.
            DataSound.sCmd.cmdOut();
            DataSound.sModuleId = moduleId;
            switch(moduleId) {
                // The position of default in a Java switch does not matter: any id not listed
                // below, for example 0 or 3, gets a plain CmdSoundBase.
                default: {
                    DataSound.sCmd = new CmdSoundBase();
                } break;
                case 1: {
                    DataSound.sCmd = new C3702(DataDev.I2C_BD3702);
                } break;

                case 2:{
                    DataSound.sCmd = new C8288(DataDev.SERIAL_DVD);
                }break;

                case 4:{
                    DataSound.sCmd = new StreamAudio();
                }break;

                case 5:{
                    DataSound.sCmd = new CmdSound3702Port();
                }break;

                case 6:{
                    DataSound.sCmd = new C32107(16, 3, DataDev.I2C_BD3702);
                }break;

                case 7:{
                    DataSound.sCmd = new C7602(13, 3, DataDev.I2C_BD3702);
                }break;

                case 8:{ // 2313
                    DataSound.sCmd = new C2313(DataDev.I2C_BD3702);
                } break;

                case 9:{ //7729
                    DataSound.sCmd = new C7729(DataDev.I2C_BD3702);
                } break;

                case 10:
                    DataSound.sCmd = new C32107S(27, 3, DataDev.I2C_BD3702);
                    break;

                case 11:{
                    DataSound.sCmd = new C7604(DataDev.I2C_BD3702);
                } break;

                case 12: {
                    DataSound.sCmd = new DU561(DataDev.I2C_BD3702);
                } break;

                case 13:{
                    DataSound.sCmd = new C7738(DataDev.I2C_BD3702);
                } break;

                case 14:{
                    DataSound.sCmd = new C7738FC(DataDev.I2C_BD3702);
                } break;
                case 15:{//7870, TDM variant when both TDM properties are set
                    // Both properties are read only when id 15 is selected. If they change later,
                    // the variant stays as it is until the id moves to another value and back.
                    if(Utils.getPropForBoolean("sys.lsec.tdm",false) && Utils.getPropForBoolean("sys.lsec.tdm_record",false))
                        DataSound.sCmd = new C7738NOR7870TDM(DataDev.I2C_BD3702);
                    else
                        DataSound.sCmd = new C7738NOR7870(DataDev.I2C_BD3702);
                } break;
                case 16:{//7739
                    DataSound.sCmd = new C7739(DataDev.I2C_BD3702);
                } break;
                case 17:{
                    DataSound.sCmd = new DU561NEW(DataDev.I2C_BD3702);
                } break;
                case 18:{
                    DataSound.sCmd = new DU561NEW2(DataDev.I2C_BD3702);
                } break;

            }
            // cmdIn must run after the assignment, so that calcByModule below talks to an object
            // that is already set up.
            DataSound.sCmd.cmdIn();
            update(1, moduleId);
            EventSound.NE_MODULE_ID.onNotify();
            calcByModule();
        }
    }

    /**
     * Re-sends EQ and SRS mode through their coalescing runners, then recomputes the field and the
     * volume. The field index {2, 0, 1} has the same layout balFadeSrc builds: a count of 2
     * followed by item 0 (balance) and item 1 (fade), so both are recalculated.
     */
    public static void calcByModule() {
        fixEqSrcByEqMode();
        fixSrsSrcBySrsMode();
        calcFieldDst(new int[]{2, 0, 1});
        calcVolDst();
    }

    /**
     * Registers run with the shared 1 s tick. To unregister it, pass the same Runnable instance to
     * remove1STick.
     */
    public static void add1STick(Runnable run) {
        Tick.$1S.addTick(run);
    }

    public static void remove1STick(Runnable run) {
        Tick.$1S.removeTick(run);
    }

    /**
     * Same as add1STick, but with the 100 ms tick.
     */
    public static void add100msTick(Runnable run) {
        Tick.$100MS.addTick(run);
    }

    public static void remove100msTick(Runnable run) {
        Tick.$100MS.removeTick(run);
    }
    /**
     * Sets entries 0 to 16 of APP_ID_MAP_SB. It runs from the static initializer at class load and
     * can be called again to restore these values after they were changed.
     */
    public static void defAppMapSb() {
        DataSound.APP_ID_MAP_SB[0] = 6;
        DataSound.APP_ID_MAP_SB[1] = 0;
        DataSound.APP_ID_MAP_SB[2] = 2;
        DataSound.APP_ID_MAP_SB[3] = 3;
        DataSound.APP_ID_MAP_SB[4] = 1;
        DataSound.APP_ID_MAP_SB[5] = 5;
        DataSound.APP_ID_MAP_SB[6] = 8;
        DataSound.APP_ID_MAP_SB[7] = 6;
        DataSound.APP_ID_MAP_SB[8] = 6;
        DataSound.APP_ID_MAP_SB[9] = 6;
        DataSound.APP_ID_MAP_SB[10] = 6;
        DataSound.APP_ID_MAP_SB[11] = 5;
        DataSound.APP_ID_MAP_SB[12] = 5;
        DataSound.APP_ID_MAP_SB[13] = 5;
        DataSound.APP_ID_MAP_SB[14] = 5;
        DataSound.APP_ID_MAP_SB[15] = 6;
        DataSound.APP_ID_MAP_SB[16] = 6;
    }

    static {
        // Fills the map when the class loads, before any other static method here can read it.
        defAppMapSb();
    }
    /**
     * Chooses which layer computes the volume destination. With sAmpFirst 0, canbus wins if it has
     * car volume, and the amp then only has fixVol rerun. With sAmpFirst 1, the amp also
     * recomputes when both exist. Without canbus or amp volume, sCmd computes. In both modes
     * fixVol then schedules the chip write. Other sAmpFirst values do nothing.
     */
    public static void calcVolDst() {
        //canbus > amp > kernerl
        if(DataSound.sAmpFirst == 0) {
            if(DataCanbus.sExistCarVol != 0) {
                IEventHandler action = DataCanbus.sCalc4VolDst;
                // A registered hook takes over only when it returns true. A missing hook, or one
                // that returns false, falls back to the layer's own calcVolDst.
                if(action == null || !action.onHandle(DataCanbus.sCanbusId, null, null, null, null)) {
                    DataCanbus.sCanbus.calcVolDst();
                }
                HandlerCanbus.fixVol();

                if(DataAmp.sExistAmpVol != 0) {
                    HandlerAmp.fixVol();
                }
            } else if(DataAmp.sExistAmpVol != 0) {
                IEventHandler action = DataAmp.sCalc4VolDst;
                if(action == null || !action.onHandle(DataAmp.sModuleId, null, null, null, null)) {
                    DataAmp.sCmd.calcVolDst();
                }
                HandlerAmp.fixVol();
            } else {
                DataSound.sCmd.calcVolDst();
            }
            // Runs after whichever layer computed, so the local chip always gets a volume write
            // scheduled.
            fixVol();
        }

        //canbus > amp > kernerl
        else if(DataSound.sAmpFirst == 1) {
            if(DataCanbus.sExistCarVol != 0) {
                IEventHandler action = DataCanbus.sCalc4VolDst;
                if(action == null || !action.onHandle(DataCanbus.sCanbusId, null, null, null, null)) {
                    DataCanbus.sCanbus.calcVolDst();
                }
                HandlerCanbus.fixVol();

                if(DataAmp.sExistAmpVol != 0) {
                    IEventHandler action2 = DataAmp.sCalc4VolDst;
                    if(action2 == null || !action2.onHandle(DataAmp.sModuleId, null, null, null, null)) {
                        DataAmp.sCmd.calcVolDst();
                    }
                    HandlerAmp.fixVol();
                }
            } else if(DataAmp.sExistAmpVol != 0) {
                IEventHandler action = DataAmp.sCalc4VolDst;
                if(action == null || !action.onHandle(DataAmp.sModuleId, null, null, null, null)) {
                    DataAmp.sCmd.calcVolDst();
                }
                HandlerAmp.fixVol();
            } else {
                DataSound.sCmd.calcVolDst();
            }
            fixVol();
        }
    }

    /**
     * index[0] holds how many items follow, and index[1..] holds which items changed (0 balance, 1
     * fade, as balFadeSrc builds it). The layer that owns the field gets the index to compute and
     * write. Lower layers get field2Ic(null).
     */
    public static void calcFieldDst(int[] index) {
        //canbus > amp > kernerl
        if(DataSound.sAmpFirst == 0) {
            if(DataCanbus.sExistCarField != 0) {
                IEventHandler action = DataCanbus.sCalc4FieldDst;
                if(action == null || !action.onHandle(DataCanbus.sCanbusId, index, null, null, null)) {
                    DataCanbus.sCanbus.calcFieldDst(index);
                }
                DataCanbus.sCanbus.field2Ic(index);
                // In this canbus branch, the amp is given field2Ic(null) only when
                // DataAmp.sExistAmpEq is set.
                if(DataAmp.sExistAmpEq != 0){
                    DataAmp.sCmd.field2Ic(null);
                }
                DataSound.sCmd.field2Ic(null);
            }
            //amp > kernerl
            else if(DataAmp.sExistAmpField != 0) {
                IEventHandler action = DataAmp.sCalc4FieldDst;
                // The canbus hook is given index, but the amp hook gets null here.
                if(action == null || !action.onHandle(DataAmp.sModuleId, null, null, null, null)) {
                    DataAmp.sCmd.calcFieldDst(index);
                }
                DataAmp.sCmd.field2Ic(index);
                DataSound.sCmd.field2Ic(null);
            } else {
                DataSound.sCmd.calcFieldDst(index);
                DataSound.sCmd.field2Ic(index);
            }
        }

        //amp > canbus > kernerl
        else if(DataSound.sAmpFirst == 1) {
            if(DataAmp.sExistAmpField != 0) {
                IEventHandler action = DataAmp.sCalc4FieldDst;
                if(action == null || !action.onHandle(DataAmp.sModuleId, null, null, null, null)) {
                    DataAmp.sCmd.calcFieldDst(index);
                }
                DataAmp.sCmd.field2Ic(index);
                DataSound.sCmd.field2Ic(null);
            } else if(DataCanbus.sExistCarField != 0) {
                IEventHandler action = DataCanbus.sCalc4FieldDst;
                if(action == null || !action.onHandle(DataCanbus.sCanbusId, index, null, null, null)) {
                    DataCanbus.sCanbus.calcFieldDst(index);
                }
                DataCanbus.sCanbus.field2Ic(index);
                DataSound.sCmd.field2Ic(null);
            } else {
                DataSound.sCmd.calcFieldDst(index);
                DataSound.sCmd.field2Ic(index);
            }
        }
    }

    /**
     * Sends the current sEqMode to exactly one owner, in the same priority order as the calc
     * methods. fixEqSrcByEqMode runs it through ReduceDuplicate with 100 as its argument.
     */
    private static final ReduceDuplicate FIX_EQ_SRC_BY_EQ_MODE = new ReduceDuplicate(new Runnable() {
        public void run() {
            if(DataSound.sAmpFirst == 0) {
                if(DataCanbus.sUseCarEq != 0) {
                    DataCanbus.sCanbus.eqMode(DataSound.sEqMode);
                } else if(DataAmp.sUseAmpEq != 0) {
                    DataAmp.sCmd.eqMode(DataSound.sEqMode);
                } else if(!(DataSound.sCmd instanceof AudioDevice)){
                    DataSound.sCmd.eqMode(DataSound.sEqMode);
                }
            } else if(DataSound.sAmpFirst == 1) {
                if(DataAmp.sUseAmpEq != 0) {
                    DataAmp.sCmd.eqMode(DataSound.sEqMode);
                } else if(DataCanbus.sUseCarEq != 0) {
                    DataCanbus.sCanbus.eqMode(DataSound.sEqMode);
                } else if(!(DataSound.sCmd instanceof AudioDevice)){
                    DataSound.sCmd.eqMode(DataSound.sEqMode);
                }
            }
        }
    });
    public static void fixEqSrcByEqMode() {
        FIX_EQ_SRC_BY_EQ_MODE.doAction(100);
    }

    /**
     * Same layer selection as calcFieldDst, but for EQ bands. The index uses the count-then-bands
     * layout: eqGainSrc on band 5 passes {1, 5}, and eqSrc changing bands 0 and 3 passes {2, 0, 3,
     * ...}. Unlike the field path, the amp hook receives index too.
     */
    public static void calcEqDst(int[] index) {
        //canbus > amp > kernerl
        if(DataSound.sAmpFirst == 0) {
            if(DataCanbus.sExistCarEq != 0) {
                IEventHandler action = DataCanbus.sCalcEqDstHandler;
                if(action == null || !action.onHandle(DataCanbus.sCanbusId, index, null, null, null)) {
                    DataCanbus.sCanbus.calcEqDst(index);
                }
                DataCanbus.sCanbus.eq2Ic(index);
                if(DataAmp.sExistAmpEq != 0){
                    DataAmp.sCmd.eq2Ic(null);
                }
                DataSound.sCmd.eq2Ic(null);
            }
            //amp > kernerl
            else if(DataAmp.sExistAmpEq != 0) {
                IEventHandler action = DataAmp.sCalcEqDstHandler;
                if(action == null || !action.onHandle(DataAmp.sModuleId, index, null, null, null)) {
                    DataAmp.sCmd.calcEqDst(index);
                }
                DataAmp.sCmd.eq2Ic(index);
                DataSound.sCmd.eq2Ic(null);
            } else {
                DataSound.sCmd.calcEqDst(index);
                DataSound.sCmd.eq2Ic(index);
            }
        }

        //amp > canbus > kernerl
        else if(DataSound.sAmpFirst == 1) {
            if(DataAmp.sExistAmpEq != 0) {
                IEventHandler action = DataAmp.sCalcEqDstHandler;
                if(action == null || !action.onHandle(DataAmp.sModuleId, index, null, null, null)) {
                    DataAmp.sCmd.calcEqDst(index);
                }
                DataAmp.sCmd.eq2Ic(index);
                DataSound.sCmd.eq2Ic(null);
            } else if(DataCanbus.sExistCarEq != 0) {
                IEventHandler action = DataCanbus.sCalcEqDstHandler;
                if(action == null || !action.onHandle(DataCanbus.sCanbusId, index, null, null, null)) {
                    DataCanbus.sCanbus.calcEqDst(index);
                }
                DataCanbus.sCanbus.eq2Ic(index);
                if(DataAmp.sExistAmpEq != 0){
                    DataAmp.sCmd.eq2Ic(null);
                }
                DataSound.sCmd.eq2Ic(null);
            } else {
                DataSound.sCmd.calcEqDst(index);
                DataSound.sCmd.eq2Ic(index);
            }
        }
    }

    /**
     * Clears the 0x0400 bit that handleTempMute sets.
     */
    private static final Runnable unmuteHandle = new Runnable() {
        public void run() {
            muteHandle(0x0400, false);
        }
    };

    /**
     * Dropping any pending unmute first makes repeated calls extend the mute. A call at 0 ms with
     * 500, then another at 300 ms with 500, unmutes at 800 ms rather than at 500 ms.
     */
    public static final void handleTempMute(int unmuteDelay) {
        HandlerNotRemove.getInstance().removeCallbacks(unmuteHandle);
        muteHandle(0x0400, true);
        HandlerNotRemove.getInstance().postDelayed(unmuteHandle, unmuteDelay);
    }

    /**
     * Acts only on a real change: it stores the flag and schedules a volume write.
     */
    public static void lowerTheSound(boolean lower) {
        if(lower != DataSound.isLowerTheSound) {
            DataSound.isLowerTheSound = lower;
            fixVol();
        }
    }

    /**
     * Updates the mute bits first, so the volume write that fixVol schedules runs after sMuteDst
     * has changed.
     */
    public static final void muteHandle(int flag, boolean mute) {
        muteAmp(flag, mute);
        fixVol();
    }

    /**
     * Serialises fixMute callers. mute and unmute also hold the class lock when they call it.
     */
    private static final Object fixMuteLock = new Object();
    /**
     * During a phone call, only bits in 0x003F count: the amp is unmuted when none of them is set
     * and the platform reports it muted, and muted when any is set. Outside a call, the mask
     * 0x4F1F is used. The 0x0400 temp-mute bit is inside 0x4F1F but outside 0x003F, so it mutes
     * the amp except during a call. The 0x0080 source-mute bit is in neither mask.
     */
    static void fixMute() {
        synchronized(fixMuteLock) {
            boolean phoneOn = DataBt.sPhoneWork == 1;
            if(phoneOn) {
                boolean isUnMute = (DataSound.sMuteDst & 0x003F) == 0;
                // phoneOn is already true here, so cond2 equals isUnMute. When unmuted and
                // sMuteAmp is not 1, no call is made.
                boolean cond2 = isUnMute && phoneOn;
                if(ToolkitPlatform.sMuteAmp == 1 && cond2) {
                    ToolkitPlatform.muteAmp(0);
                } else if(!cond2) {
                    ToolkitPlatform.muteAmp(1);
                }
            } else {
                boolean isMute = (DataSound.sMuteDst & 0x4F1F & 0xFFFF) != 0;
                if(DataMain.sArmMuteAndAmpMute){
                    // With this option, any bit in the low 16 mutes the amp and the 0x4F1F mask is
                    // ignored.
                    ToolkitPlatform.muteAmp(isMute());
                }else{
                    // && binds tighter than ||, so this reads as ((standby-and-mute option with
                    // bit 0x0040) || masked bits) ? 1 : 0.
                    ToolkitPlatform.muteAmp((DataMain.sStandbyAndMute && ((DataSound.sMuteDst & 0x0040 & 0xFFFF) != 0) || isMute ? 1 : 0));
                }

            }
        }
    }

    /**
     * Returns 1 if any bit of the low 16 is set, whatever flag set it.
     */
    public static int isMute(){
        return (DataSound.sMuteDst & 0xFFFF) != 0 ? 1 : 0;
    }

    /**
     * True when any bit of flag is set, not all of them. Asking about 0x0480 while only 0x0080 is
     * set returns true.
     */
    public static boolean checkMuteFlag(int flag){
        return  (DataSound.sMuteDst & flag) != 0 ;
    }

    /**
     * Logs the bit set before and after, and routes to mute or unmute.
     */
    protected static final void muteAmp(int flag, boolean mute) {
        Log.e("soundMute", "  ==============>>> muteAmp flag : " + Integer.toBinaryString(flag & 0xFFFF) + " mute " + mute + " old DataSound.sMuteDst: "  + Integer.toBinaryString(DataSound.sMuteDst & 0xFFFF));
        if(mute) {
            mute(flag);
        } else {
            unmute(flag);
        }
        Log.e("soundMute", "  ==============>>> muteAmp DataSound.sMuteDst: " + Integer.toBinaryString(DataSound.sMuteDst & 0xFFFF));
    }

    /**
     * ORs the bits in and always reruns fixMute, even when they were already set.
     */
    static final synchronized void mute(int flag) {
        DataSound.sMuteDst |= flag;
        fixMute();
    }

    /**
     * Clears the bits (the & 0xFFFF also drops anything above bit 15) but reruns fixMute only when
     * sMuteDst goes between zero and non-zero. Clearing 0x0400 from 0x0480 leaves 0x0080, so
     * fixMute is not rerun. Despite their names, both locals are true when something is muted.
     */
    static final synchronized void unmute(int flag) {
        boolean oldUnMute = (DataSound.sMuteDst & 0xFFFF) != 0;
        DataSound.sMuteDst &= ~flag & 0xFFFF;

        boolean newUnMute = (DataSound.sMuteDst & 0xFFFF) != 0;
        if(oldUnMute != newUnMute) {
            fixMute();
        }
    }

    /**
     * Posts VOL2IC after sWait4Vol2IcMills. Several calls within the delay queue several posts,
     * but the first one to run removes the rest, so a burst produces one vol2Ic.
     */
    public static void fixVol() {
        HandlerNotRemove.getInstance().postDelayed(VOL2IC, sWait4Vol2IcMills);
    }

    /**
     * Public and mutable, in milliseconds. A change affects only posts made after it.
     */
    public static int sWait4Vol2IcMills = 20;
    private static final Runnable VOL2IC = new Runnable() {
        public synchronized void run() {
            // Removes queued copies of itself before writing, which is what collapses a burst of
            // fixVol calls into one chip write.
            HandlerNotRemove.getInstance().removeCallbacks(this);
            DataSound.sCmd.vol2Ic();
        }
    };

    /**
     * ObjApp.getUiVol() can be null, for example before the volume UI exists. The show, hide and
     * refresh helpers then do nothing.
     */
    public static void showVolUi() {
        if(ObjApp.getUiVol() != null){
            ObjApp.getUiVol().show();
        }
    }

    public static void hideVolUi() {
        if(ObjApp.getUiVol() != null){
            ObjApp.getUiVol().hide();
        }
    }

    /**
     * Publishes type 25 only when the visibility value actually changes.
     */
    public static void isVolUiShow(int isShow){
        if(DataSound.sIsVolUiShow != isShow) {
            DataSound.sIsVolUiShow = isShow;
            update(25, isShow);
        }
    }

    public static void refreshVolUi() {
        if(ObjApp.getUiVol() != null){
            ObjApp.getUiVol().refresh();
        }
    }

    /**
     * Negative values are commands and other values set the volume. Nothing runs when the
     * standby-and-mute option is on unless the MCU is on and not in standby.
     */
    public static void volSrcCmd(int value) {
        if(!DataMain.sStandbyAndMute || (DataMain.sMcuOn == 1 && DataMain.sStandby != 1)) {
            switch(value) {
                case -1: {
                    if(DataSound.sVolSrc < DataSound.sVolSrcMax) {
                        // Steps through the default branch, so the step also writes the MCU and
                        // unmutes. With sVolSrc 28, max 30 and step 5, this calls volSrcCmd(30).
                        // At max, nothing happens.
                        volSrcCmd(Math.min(DataSound.sVolSrc+DataSound.volStep, DataSound.sVolSrcMax));
                    }
                } break;
                case -2: {
                    if(DataSound.sVolSrc > 0) {
                        volSrcCmd(Math.max(DataSound.sVolSrc-DataSound.volStep, 0));
                    }
                } break;
                case -3: {
                    if(DataSound.sMuteSrc == 0) {
                        // -3 only mutes and -4 only unmutes. Each defers to the toggle in -5 when
                        // the state differs.
                        volSrcCmd(-5);
                    }
                } break;
                case -4: {
                    if(DataSound.sMuteSrc != 0) {
                        volSrcCmd(-5);
                    }
                } break;
                case -5: {
                    boolean existsMediaBt = ModuleMain.getInstance().isExtraCalling();
                    // Muting is allowed only with no phone call and no extra call. In every other
                    // case this path unmutes, and it still sends the unmute MCU write even when
                    // the source was already unmuted.
                    if(DataSound.sMuteSrc == 0 && DataBt.sPhoneWork == 0 && !existsMediaBt) {
                        muteSrc(1);
                        DataSound.sTickLockMute.reset();
                        ToolkitDev.writeMcu(1, 0, 161);
                    } else {
                        muteSrc(0);
                        DataSound.sTickLockMute.reset();
                        ToolkitDev.writeMcu(1, 0, 160);
                    }
                } break;
                case -6: {
                    showVolUi();
                } break;
                case -7: {
                    hideVolUi();
                } break;
                default: {
                    // volSrc stores the clamped value, so the MCU receives sVolSrc rather than the
                    // raw argument. The -4 step then clears a source mute, which means any direct
                    // volume change unmutes.
                    volSrc(value);
                    ToolkitDev.writeMcu(231, DataSound.sVolSrc, 0);
                    volSrcCmd(-4);
                } break;
            }
        }
    }

    /**
     * Values 0 to 3 each send their own MCU code under 0x0A, and the mapping is not in numeric
     * order. Any other value sends nothing, but an AudioDevice still receives applyFieldMode with
     * it.
     */
    public static void fieldModeCmd(int value) {
        switch(value) {
            default:
                break;
            case 0:
                ToolkitDev.writeMcu(1, 0x0A,0x80);
                break;
            case 1:
                ToolkitDev.writeMcu(1, 0x0A,0x82);
                break;
            case 2:
                ToolkitDev.writeMcu(1, 0x0A,0x83);
                break;
            case 3:
                ToolkitDev.writeMcu(1, 0x0A,0x81);
                break;
        }

        if(DataSound.sCmd != null && DataSound.sCmd instanceof AudioDevice){
            ((AudioDevice)DataSound.sCmd).applyFieldMode(value);
        }
    }

    /**
     * The MCU write always happens. The event fires only when someone listens. The local balance
     * and fade update happens only when sCmd is an AudioDevice.
     */
    public static void balFadeSrcCmd(int bal, int fade) {
        ToolkitDev.writeMcu(232, bal, fade, 1);
        if(EventSound.NEP_EQ_FADE_CMD.notifyCnt() > 0) {
            EventSound.NEP_EQ_FADE_CMD.onNotify(new int[]{bal, fade});
        }

        if(DataSound.sCmd != null && DataSound.sCmd instanceof AudioDevice){
            HandlerSound.balFadeSrc(bal, fade);
        }
    }

    /**
     * Runs only when sEqMode is non-zero. It copies the current EQ into the *_CUSTOM arrays for
     * all 48 bands and persists only bands 0 to 35: gain under keys 10 to 45, cf under 46 to 81,
     * and Q under 230 to 265. Q is copied only when sEqQTurnCustom is set.
     */
    public static void eqSrc2Custom() {
        if(DataSound.sEqMode != 0) {
            for(int band=0; band<48; band++) {
                if(DataSound.EQ_GAIN_SRC_CUSTOM[band] != DataSound.EQ_GAIN_SRC[band]) {
                    DataSound.EQ_GAIN_SRC_CUSTOM[band] = DataSound.EQ_GAIN_SRC[band];
                    if(band < 36) {
                        HandlerStore.armStoreDelay(10 + band, DataSound.EQ_GAIN_SRC_CUSTOM[band]);
                    }
                }

                if(DataSound.EQ_CF_SRC_CUSTOM[band] != DataSound.EQ_CF_SRC[band]) {
                    DataSound.EQ_CF_SRC_CUSTOM[band] = DataSound.EQ_CF_SRC[band];
                    if(band < 36) {
                        HandlerStore.armStoreDelay(46 + band, DataSound.EQ_CF_SRC_CUSTOM[band]);
                    }
                }

                if(DataSound.sEqQTurnCustom != 0 && DataSound.EQ_Q_SRC_CUSTOM[band] != DataSound.EQ_Q_SRC[band]) {
                    DataSound.EQ_Q_SRC_CUSTOM[band] = DataSound.EQ_Q_SRC[band];
                    if(band < 36) {
                        HandlerStore.armStoreDelay(230 + band, DataSound.EQ_Q_SRC_CUSTOM[band]);
                    }
                }
            }
        }
    }

    /**
     * Bulk EQ update. Values are stored without clamping. Only indices below bandCount that exist
     * in each non-null array are compared, and changes are published as types 9, 18 and 20. buf
     * holds the count in slot 0 and the changed bands after it, so it is sized bandCount+1.
     */
    public static void eqSrc(int[] eqGainSrc, int[] eqCfSrc, int[] eqQSrc, int bandCount) {
        int[] buf = new int[bandCount+1];
        for(int i=0; i<bandCount; i++) {
            boolean modify = false;
            if(eqGainSrc != null && eqGainSrc.length > i) {
                if(DataSound.EQ_GAIN_SRC[i] != eqGainSrc[i]) {
                    DataSound.EQ_GAIN_SRC[i] = eqGainSrc[i];
                    update(9, i, eqGainSrc[i]);
                    // buf[0] goes up only once per band, after all three checks, so gain, cf and Q
                    // changes on the same band all write the same slot. Changing bands 0 and 3
                    // yields {2, 0, 3, ...}.
                    buf[buf[0] + 1] = i;
                    modify = true;
                }
            }

            if(eqCfSrc != null && eqCfSrc.length > i) {
                if(DataSound.EQ_CF_SRC[i] != eqCfSrc[i]) {
                    DataSound.EQ_CF_SRC[i] = eqCfSrc[i];
                    update(18, i, eqCfSrc[i]);
                    buf[buf[0] + 1] = i;
                    modify = true;
                }
            }

            if(eqQSrc != null && eqQSrc.length > i) {
                if(DataSound.EQ_Q_SRC[i] != eqQSrc[i]) {
                    DataSound.EQ_Q_SRC[i] = eqQSrc[i];
                    update(20, i, eqQSrc[i]);
                    buf[buf[0] + 1] = i;
                    modify = true;
                }
            }

            if(modify) {
                ++buf[0];
            }
        }

        if(buf[0] > 0) {
            HandlerSound.calcEqDst(buf);
        }
    }

    /**
     * Same as the other overload, except that the published gain adds device.getEqBandGain(i) and
     * the published Q adds device.getRightEqGain(i). The stored values stay raw: gain 10 with a
     * device gain of 2 stores 10 and publishes 12. device must not be null when a gain or Q
     * changes.
     */
    public static void eqSrc(int[] eqGainSrc, int[] eqCfSrc, int[] eqQSrc, int bandCount, AudioDevice device) {
        int[] buf = new int[bandCount+1];
        for(int i=0; i<bandCount; i++) {
            boolean modify = false;
            if(eqGainSrc != null && eqGainSrc.length > i) {
                if(DataSound.EQ_GAIN_SRC[i] != eqGainSrc[i]) {
                    DataSound.EQ_GAIN_SRC[i] = eqGainSrc[i];
                    update(9, i, eqGainSrc[i] + device.getEqBandGain(i));
                    buf[buf[0] + 1] = i;
                    modify = true;
                }
            }

            if(eqCfSrc != null && eqCfSrc.length > i) {
                if(DataSound.EQ_CF_SRC[i] != eqCfSrc[i]) {
                    DataSound.EQ_CF_SRC[i] = eqCfSrc[i];
                    update(18, i, eqCfSrc[i]);
                    buf[buf[0] + 1] = i;
                    modify = true;
                }
            }

            if(eqQSrc != null && eqQSrc.length > i) {
                if(DataSound.EQ_Q_SRC[i] != eqQSrc[i]) {
                    DataSound.EQ_Q_SRC[i] = eqQSrc[i];
                    update(20, i, eqQSrc[i] + device.getRightEqGain(i));
                    buf[buf[0] + 1] = i;
                    modify = true;
                }
            }

            if(modify) {
                ++buf[0];
            }
        }

        if(buf[0] > 0) {
            HandlerSound.calcEqDst(buf);
        }
    }

    /**
     * Runs only when sSrsMode is non-zero. It copies SRS gain and cf for bands 0 to 35 into the
     * custom arrays and persists them under keys 266 to 301 and 302 to 337. Q is not copied here.
     */
    public static void srsSrc2Custom() {
        if(DataSound.sSrsMode != 0) {
            for(int band=0; band<36; band++) {
                if(DataSound.SRS_GAIN_SRC_CUSTOM[band] != DataSound.SRS_GAIN_SRC[band]) {
                    DataSound.SRS_GAIN_SRC_CUSTOM[band] = DataSound.SRS_GAIN_SRC[band];
                    if(band < 36) {
                        HandlerStore.armStoreDelay(266 + band, DataSound.SRS_GAIN_SRC_CUSTOM[band]);
                    }
                }

                if(DataSound.SRS_CF_SRC_CUSTOM[band] != DataSound.SRS_CF_SRC[band]) {
                    DataSound.SRS_CF_SRC_CUSTOM[band] = DataSound.SRS_CF_SRC[band];
                    if(band < 36) {
                        HandlerStore.armStoreDelay(302 + band, DataSound.SRS_CF_SRC_CUSTOM[band]);
                    }
                }
            }
        }
    }

    /**
     * Bulk SRS update using the same count-then-bands buffer as eqSrc, which it then hands to
     * calcSrsDst. Gain changes are stored for every band but published as type 22 only for bands 0
     * to 5. Cf changes are always published as type 21.
     */
    public static void srsSrc(int[] srsGainSrc, int[] srsCfSrc, int[] srsQSrc, int bandCount) {
        int[] buf = new int[bandCount+1];
        for(int i=0; i<bandCount; i++) {
            boolean modify = false;
            if(srsGainSrc != null && srsGainSrc.length > i) {
                if(DataSound.SRS_GAIN_SRC[i] != srsGainSrc[i]) {
                    DataSound.SRS_GAIN_SRC[i] = srsGainSrc[i];
                    if(i < 6) {
                        update(22, i, srsGainSrc[i]);
                    }
                    buf[buf[0] + 1] = i;
                    modify = true;
                }
            }

            if(srsCfSrc != null && srsCfSrc.length > i) {
                if(DataSound.SRS_CF_SRC[i] != srsCfSrc[i]) {
                    DataSound.SRS_CF_SRC[i] = srsCfSrc[i];
                    update(21, i, srsCfSrc[i]);
                    buf[buf[0] + 1] = i;
                    modify = true;
                }
            }

            if(modify) {
                ++buf[0];
            }
        }

        if(buf[0] > 0) {
            HandlerSound.calcSrsDst(buf);
        }
    }

    /**
     * With enable type 0, on, off and toggle all send the same MCU write. On and off skip it when
     * sLoud already matches, so that write is used as a toggle. With type 1, the state is set
     * locally, and 2 recurses with the opposite value. Other types ignore the call.
     */
    public static void loudCmd(int value) {
        ObjApp.getMsgView().msg("loudCmd = " + value);

        if(DataSound.sLoudEnableType == 0) {
            switch (value) {
                default: {

                } break;
                case 0: {
                    if(DataSound.sLoud != 0) {
                        ToolkitDev.writeMcu(1, 0x0A,0x40);
                    }
                } break;
                case 1: {
                    if(DataSound.sLoud == 0) {
                        ToolkitDev.writeMcu(1, 0x0A,0x40);
                    }
                } break;
                case 2: {
                    ToolkitDev.writeMcu(1, 0x0A, 0x40);
                } break;
            }
        } else if(DataSound.sLoudEnableType == 1) {
            switch (value) {
                default: {

                } break;
                case 0: {
                    loud(0);
                } break;
                case 1: {
                    loud(1);
                } break;
                case 2: {
                    loudCmd(DataSound.sLoud != 0 ? 0 : 1);
                } break;
            }
        }
    }
    /**
     * 0 and 1 write the MCU. 2 recurses with the opposite of sAmp and returns, so the type-1 block
     * below runs once, inside the recursive call. Unlisted values skip the MCU but still reach the
     * type-1 block: ampCmd(5) with type 1 calls amp(5).
     */
    public static void ampCmd(int value) {
        switch (value) {
            default: {

            } break;
            case 0: {
                ToolkitDev.writeMcu(1, 0, 86);
            } break;
            case 1: {
                ToolkitDev.writeMcu(1, 0, 87);
            } break;
            case 2: {
                if(DataSound.sAmp == 0) {
                    ampCmd(1);
                } else {
                    ampCmd(0);
                }
            } return;
        }

        if(DataSound.sAmpEnableType == 1) {
            int last = DataSound.sAmp;
            int dst = value;
            // 2 toggles the current state
            if(dst == 2) {
                dst = last == 1 ? 0 : 1;
            }
            if(dst != last) {
                HandlerSound.amp(dst);
            }
        }
    }
    /**
     * Only writes the MCU. It never changes sBeep here, so the toggle in case 2 relies on beep()
     * having stored the current state.
     */
    public static void beepCmd(int value) {
        switch (value) {
            default: {


            } break;
            case 0: {
                Log.e("Beep", "=================>>53 to MCU value :" + value);
                ToolkitDev.writeMcu(1, 0, 83);
            } break;
            case 1: {
                Log.e("Beep", "=================>>54 to MCU value :" + value);
                ToolkitDev.writeMcu(1, 0, 84);
            } break;
            case 2: {
                if(DataSound.sBeep == 0) {
                    beepCmd(1);
                } else {
                    beepCmd(0);
                }
            } break;
        }
    }
    /**
     * Type 0 writes the MCU and type 1 sets the state locally. In both, 2 toggles by recursing on
     * sNaviMix.
     */
    public static void naviMixCmd(int value) {
        if(DataSound.sGpsMixEnableType == 0) {
            switch (value) {
                default: {

                } break;
                case 0: {
                    ToolkitDev.writeMcu(1, 0, 144);
                } break;
                case 1: {
                    ToolkitDev.writeMcu(1, 0, 145);
                } break;
                case 2: {
                    if(DataSound.sNaviMix == 0) {
                        naviMixCmd(1);
                    } else {
                        naviMixCmd(0);
                    }
                } break;
            }
        } else if(DataSound.sGpsMixEnableType == 1) {
            switch (value) {
                default: {

                } break;
                case 0: {
                    naviMix(0);
                } break;
                case 1: {
                    naviMix(1);
                } break;
                case 2: {
                    if(DataSound.sNaviMix == 0) {
                        naviMixCmd(1);
                    } else {
                        naviMixCmd(0);
                    }
                } break;
            }
        }
    }
    public static void nonNaviMixPercentCmd(int value) {
        nonNaviMixPercent(value);
    }
    public static void naviMixPercentCmd(int value) {
        naviMixPercent(value);
    }
    /**
     * Type 0 changes DataMain.sMcu0x0AFlag in place, inside the argument, and sends the whole
     * flag: a flag of 0x05 turned on becomes 0x0D, both stored and sent. The toggle reads
     * sDefVolOnBoot, not the flag bit.
     */
    public static void defVolOnBootCmd(int value) {
        if(DataSound.sDefVolBootEnableType == 0) {
            switch (value) {
                default: {

                } break;
                case 0: {
                    ToolkitDev.writeMcu(10, DataMain.sMcu0x0AFlag&=(~0x08), 0, 0);
                } break;
                case 1: {
                    ToolkitDev.writeMcu(10, DataMain.sMcu0x0AFlag|=0x08, 0, 0);
                } break;
                case 2: {
                    if(DataSound.sDefVolOnBoot == 0) {
                        defVolOnBootCmd(1);
                    } else {
                        defVolOnBootCmd(0);
                    }
                } break;
            }
        } else if(DataSound.sDefVolBootEnableType == 1) {
            switch (value) {
                default: {

                } break;
                case 0: {
                    defVolOnBoot(0);
                } break;
                case 1: {
                    defVolOnBoot(1);
                } break;
                case 2: {
                    if(DataSound.sDefVolOnBoot == 0) {
                        defVolOnBootCmd(1);
                    } else {
                        defVolOnBootCmd(0);
                    }
                } break;
            }
        }
    }
    /**
     * Type 0 sends one MCU code for on and another for off. Type 1 sets the state locally. 2
     * toggles on sBackcarMute.
     */
    public static void backcarMuteCmd(int value) {
        if(DataSound.sBackCarMuteType == 0) {
            switch (value) {
                default: {

                } break;
                case 0: {
                    ToolkitDev.writeMcu(1, 0, 147);
                } break;
                case 1: {
                    ToolkitDev.writeMcu(1, 0, 146);
                } break;
                case 2: {
                    if(DataSound.sBackcarMute == 0) {
                        backcarMuteCmd(1);
                    } else {
                        backcarMuteCmd(0);
                    }
                } break;
            }
        } else if(DataSound.sBackCarMuteType == 1) {
            switch (value) {
                default: {

                } break;
                case 0: {
                    backcarMute(0);
                } break;
                case 1: {
                    backcarMute(1);
                } break;
                case 2: {
                    backcarMuteCmd(DataSound.sBackcarMute != 0 ? 0 : 1);
                } break;
            }
        }
    }
    /**
     * Type 0 sends the raw value to the MCU without clamping. Type 1 clamps it through defVol.
     */
    public static void defVolCmd(int value) {
        if(DataSound.sDefVolBootType == 0) {
            ToolkitDev.writeMcu(6, 0x02, value);
        } else if(DataSound.sDefVolBootType == 1) {
            defVol(value);
        }
    }

    /**
     * Always handled locally, whatever the enable types. 2 toggles on sSpectrumEnable, and other
     * values are ignored.
     */
    public static void spectrumEnableCmd(int value) {
        switch (value) {
            default: {

            } break;
            case 0: {
                spectrumEnable(0);
            } break;
            case 1: {
                spectrumEnable(1);
            } break;
            case 2: {
                if(DataSound.sSpectrumEnable == 0) {
                    spectrumEnable(1);
                } else {
                    spectrumEnable(0);
                }
            } break;
        }
    }

    /**
     * Fans a typed change out to ModuleSound's callback list. The varargs array is passed on as
     * given. Without a callback list, the update is dropped.
     */
    public static void update(int type, int... value) {
        ModuleSound module = ModuleSound.getInstance();
        ModuleCallbackList list = module.getCallbackList();
        if(list != null) {
            list.update(type, value, null, null);
        }
    }


    /**
     * SRS follows the same priority as EQ and field. When canbus owns SRS, it only computes, and
     * the amp (if present) and sCmd get srs2IC(null). On the local path, calcSrsSoundDst runs
     * before sCmd.srs2IC(index).
     */
    public static void calcSrsDst(int[] index) {
        //canbus > amp > kernerl
        if(DataSound.sAmpFirst == 0) {
            if(DataCanbus.sExistCarSrs != 0) {
                IEventHandler action = DataCanbus.sCalcSrsDstHandler;
                if(action == null || !action.onHandle(DataCanbus.sCanbusId, index, null, null, null)) {
                    DataCanbus.sCanbus.calcSrsDst(index);
                }
                if(DataAmp.sExistAmpSrs != 0){
                    DataAmp.sCmd.srs2IC(null);
                }
                DataSound.sCmd.srs2IC(null);
            }
            //amp > kernerl
            else if(DataAmp.sExistAmpSrs != 0) {
                IEventHandler action = DataAmp.sCalcSrsDstHandler;
                if(action == null || !action.onHandle(DataAmp.sModuleId, index, null, null, null)) {
                    DataAmp.sCmd.calcSrsDst(index);
                }
                DataAmp.sCmd.srs2IC(index);
                DataSound.sCmd.srs2IC(null);
            } else {
                calcSrsSoundDst(index);
                DataSound.sCmd.srs2IC(index);
            }
        }

        //amp > canbus > kernerl
        else if(DataSound.sAmpFirst == 1) {
            if(DataAmp.sExistAmpSrs != 0) {
                IEventHandler action = DataAmp.sCalcSrsDstHandler;
                if(action == null || !action.onHandle(DataAmp.sModuleId, index, null, null, null)) {
                    DataAmp.sCmd.calcSrsDst(index);
                }
                DataAmp.sCmd.srs2IC(index);
                DataSound.sCmd.srs2IC(null);
            } else if(DataCanbus.sExistCarSrs != 0) {
                IEventHandler action = DataCanbus.sCalcSrsDstHandler;
                if(action == null || !action.onHandle(DataCanbus.sCanbusId, index, null, null, null)) {
                    DataCanbus.sCanbus.calcSrsDst(index);
                }
                if(DataAmp.sExistAmpSrs != 0){
                    DataAmp.sCmd.srs2IC(null);
                }
                DataSound.sCmd.srs2IC(null);
            } else {
                calcSrsSoundDst(index);
                DataSound.sCmd.srs2IC(index);
            }
        }
    }

    /**
     * Sends sSrsMode to one owner, in the same priority order as the EQ runner. Unlike that
     * runner, it also sends the mode to an AudioDevice sCmd.
     */
    private static final ReduceDuplicate FIX_SRS_SRC_BY_SRS_MODE = new ReduceDuplicate(new Runnable() {
        public void run() {
            if(DataSound.sAmpFirst == 0) {
                if(DataCanbus.sUseCarSrs != 0) {
                    DataCanbus.sCanbus.srsMode(DataSound.sSrsMode);
                } else if(DataAmp.sUseAmpSrs != 0) {
                    DataAmp.sCmd.srsMode(DataSound.sSrsMode);
                } else {
                    DataSound.sCmd.srsMode(DataSound.sSrsMode);
                }
            } else if(DataSound.sAmpFirst == 1) {
                if(DataAmp.sUseAmpSrs != 0) {
                    DataAmp.sCmd.srsMode(DataSound.sSrsMode);
                } else if(DataCanbus.sUseCarSrs != 0) {
                    DataCanbus.sCanbus.srsMode(DataSound.sSrsMode);
                } else {
                    DataSound.sCmd.srsMode(DataSound.sSrsMode);
                }
            }
        }
    });
    public static void fixSrsSrcBySrsMode() {
        FIX_SRS_SRC_BY_SRS_MODE.doAction(100);
    }

    private static void calcSrsSoundDst(int[] index){
    }

    /**
     * Runs only after the customer config is loaded, with local storage on and a non-negative app
     * id. App 15 takes sExtraCallVol, app 2 takes sBtVol and every other id takes mSysVol. volSrc
     * then routes the result by the same app id.
     */
    public static void checkMainVolume(){
        Log.e("MainVol", "checkMainVolume --- DataStore.sCustomerCfgOk : " + DataStore.sCustomerCfgOk
                + " DataStore.localStore : " + DataStore.localStore + " DataSound.mSysVol: " + DataSound.mSysVol
                + " DataMain.sAppId : " + DataMain.sAppId);
        if (DataStore.sCustomerCfgOk && DataStore.localStore
                && DataMain.sAppId >= 0){
            boolean isExtraCall = DataMain.sAppId == 15;
            // True for every id except 2, so only app 2 takes the Bluetooth volume.
            boolean isAndroidSystem = DataMain.sAppId != 2;
            int volume = DataSound.mSysVol;
            if(isExtraCall){
                volume =  DataSound.sExtraCallVol;
            }else if(!isAndroidSystem){
                volume = DataSound.sBtVol;
            }
            volSrc(volume);
        }
    }

    /**
     * Throttles spectrum frames to the MCU. Once mLockTime.unlock returns true, mSend latches
     * until a frame is actually sent.
     */
    private static TickLock mLockTime = new TickLock();
    private static boolean mSend = false;
    /**
     * Every frame is published as type 0. The MCU gets one only when sendSpectrumToMcu is on and
     * the latch is set. If the option is off, the latch waits and the next frame after it turns on
     * is sent.
     */
    public static void spectrum(int[] freq) {
        update(0, freq);
        if(mLockTime.unlock(DataSound.SPECTRUM_DELAY_TIME)){
            mSend = true;
        }
        if(DataMain.sendSpectrumToMcu && mSend) {
            int[] data=new int[1+9];

            data[0] = 119;
            // The frame is command value 119 followed by freq[0..8]. freq needs at least 9
            // entries, or arraycopy throws.
            System.arraycopy(freq, 0, data, 1, 9);

            ToolkitDev.writeMcu(data);
            mSend = false;
        }
    }
    /**
     * Acts only on change. It publishes type 3 and sets bit 0x0080 only for value 1; any other
     * value clears it. The volume UI is not refreshed during a phone call.
     */
    public static void muteSrc(int muteSrc) {
        if(DataSound.sMuteSrc != muteSrc) {
            DataSound.sMuteSrc = muteSrc;
            update(3, DataSound.sMuteSrc);
            muteHandle(0x0080, DataSound.sMuteSrc == 1);
            if(DataBt.sPhoneWork != 1) {
                refreshVolUi();
            }
            EventSound.NE_MUTE_SRC.onNotify();
        }
    }
    /**
     * volume() applies the clamped value. With local storage on, the result is passed to
     * ModuleSound as extra-call volume for app 15, Bluetooth volume for app 2, and media volume
     * for every other id.
     */
    public static void volSrc(int volSrc) {
        int volume = volume(volSrc);

        if(DataStore.localStore){
            if(DataMain.sAppId == 15){
                ModuleSound.getInstance().setupExtraCallVolume(volume);
            }
            else if(DataMain.sAppId != 2){
                ModuleSound.getInstance().setupMediaVolume(volume);
            }
            else if(DataMain.sAppId == 2){
                ModuleSound.getInstance().setupBtVolume(volume);
            }
        }
    }
    /**
     * Clamps to 0..sVolSrcMax: -3 becomes 0, and 45 with a max of 30 becomes 30. Only a change
     * triggers the type 2 update, the destination recalculation, the UI refresh and the event. The
     * clamped value is returned either way.
     */
    public static int volume(int volSrc) {
        int volSrcNew = ToolkitMath.clamp(volSrc, 0, DataSound.sVolSrcMax);
        Log.e("soundMute", "================>>> volume value : " + volSrcNew);

        if(DataSound.sVolSrc != volSrcNew) {
            DataSound.sVolSrc = volSrcNew;
            update(2, DataSound.sVolSrc);

            calcVolDst();
            refreshVolUi();
            EventSound.NE_VOL_SRC.onNotify();
        }

        return volSrcNew;
    }
    /**
     * Clamps both values and records which ones changed in a count-then-items buffer. A
     * balance-only change gives {1, 0, 0}, and both changing gives {2, 0, 1}. Type 8 always
     * carries both values, and nothing happens when neither changed.
     */
    public static void balFadeSrc(int balSrc, int fadeSrc) {
        int balSrcNew = ToolkitMath.clamp(balSrc, 0, DataSound.sBalSrcMax);
        int fadeSrcNew = ToolkitMath.clamp(fadeSrc, 0, DataSound.sFadeSrcMax);

        int[] buf = new int[3];
        if(DataSound.sBalSrc != balSrcNew) {
            DataSound.sBalSrc = balSrcNew;
            buf[++buf[0]] = 0;
        }
        if(DataSound.sFadeSrc != fadeSrcNew) {
            DataSound.sFadeSrc = fadeSrcNew;
            buf[++buf[0]] = 1;
        }

        if(buf[0] > 0) {
            Log.e("c32107", " =====>>   bal : " + balSrcNew + " fade : " + fadeSrcNew + "   DataSound.sBalDst: " + DataSound.sBalDst  + "  DataSound.sFadeDst : " + DataSound.sFadeDst);
            update(8, balSrcNew, fadeSrcNew);
            calcFieldDst(buf);
        }
    }

    /**
     * Bands outside 0..47 are ignored. Gain is clamped to 0..EQ_GAIN_SRC_MAX, and only the changed
     * band is recalculated, passed as {1, band}.
     */
    public static void eqGainSrc(int band, int eqGainSrc) {
        if(band >= 0 && band < 48) {
            int eqGainSrcNew = ToolkitMath.clamp(eqGainSrc, 0, DataSound.EQ_GAIN_SRC_MAX);
            if(DataSound.EQ_GAIN_SRC[band] != eqGainSrcNew) {
                DataSound.EQ_GAIN_SRC[band] = eqGainSrcNew;
                update(9, band, eqGainSrcNew);

                calcEqDst(new int[]{1, band});
            }
        }
    }
    /**
     * Cf is clamped to 20..20000, and a change recalculates only that band.
     */
    public static void eqCfSrc(int band, int eqCfSrc) {
        if(band >= 0 && band < 48) {
            int eqCfSrcNew = ToolkitMath.clamp(eqCfSrc, 20, 20000);
            if(DataSound.EQ_CF_SRC[band] != eqCfSrcNew) {
                DataSound.EQ_CF_SRC[band] = eqCfSrcNew;
                update(18, band, eqCfSrcNew);

                calcEqDst(new int[]{1, band});
            }
        }
    }
    /**
     * Publishes type 10, re-sends the mode to its owner and fires NE_EQ_MODE. Nothing is persisted
     * here.
     */
    public static void eqMode(int eqMdoe) {
        if(DataSound.sEqMode != eqMdoe) {
            DataSound.sEqMode = eqMdoe;
            update(10, DataSound.sEqMode);

            fixEqSrcByEqMode();
            EventSound.NE_EQ_MODE.onNotify();
        }
    }
    /**
     * Bands 0..35, gain clamped to 0..20. Unlike srsSrc, this publishes type 22 for every band.
     */
    public static void srsGainSrc(int band, int srsGainSrc) {
        if(band >= 0 && band < 36) {
            int srsGainSrcNew = ToolkitMath.clamp(srsGainSrc, 0, 20);
            if(DataSound.SRS_GAIN_SRC[band] != srsGainSrcNew) {
                DataSound.SRS_GAIN_SRC[band] = srsGainSrcNew;
                update(22, band, srsGainSrcNew);

                calcSrsDst(new int[]{1, band});
            }
        }
    }
    public static void srsCfSrc(int band, int srsCfSrc) {
        if(band >= 0 && band < 36) {
            int srsCfSrcNew = ToolkitMath.clamp(srsCfSrc, 20, 20000);
            if(DataSound.SRS_CF_SRC[band] != srsCfSrcNew) {
                DataSound.SRS_CF_SRC[band] = srsCfSrcNew;
                update(21, band, srsCfSrcNew);

                calcSrsDst(new int[]{1, band});
            }
        }
    }
    /**
     * Stores the mode and re-sends it. No update type is published.
     */
    public static void srsMode(int srsMode) {
        if(DataSound.sSrsMode != srsMode) {
            DataSound.sSrsMode = srsMode;

            fixSrsSrcBySrsMode();
        }
    }

    /**
     * Sent straight to sCmd, not to canbus or amp. It is persisted under key 166 only when the
     * enable type is 1.
     */
    public static void loud(int loud) {
        ObjApp.getMsgView().msg("loud状态 = "+ loud);

        if(DataSound.sLoud != loud) {
            DataSound.sLoud = loud;
            update(11, DataSound.sLoud);
            DataSound.sCmd.loud(DataSound.sLoud);
            if(DataSound.sLoudEnableType == 1) {
                HandlerStore.armStoreDelay(166, DataSound.sLoud);
            }
        }
    }

    /**
     * One Toast is created lazily and reused, so a new tip replaces the text of the one showing.
     */
    private static Toast toast;
    public static void tipsLoud(int loud) {
        if(loud != 0){
            showTip(App.getInstance().getString(R.string.loud_on));
        }else{
            showTip(App.getInstance().getString(R.string.loud_off));
        }
    }

    private static String toast_msg;
    /**
     * The text goes into a static field and the show is posted to the UI thread. Two calls before
     * the runnable runs both display the last text.
     */
    private static void showTip(String text) {
        toast_msg = text;
        HandlerUI.getInstance().post(showTip);
    }
    private static Runnable showTip = new Runnable(){
        public void run() {
            if(toast==null){
                toast = Toast.makeText(App.getInstance(), "", Toast.LENGTH_LONG);
            }
            toast.setText(toast_msg);
            toast.show();
        }
    };
    /**
     * Fires NE_AMP_ENABLE before publishing type 13. The value is persisted under key 167 only
     * when the enable type is 1.
     */
    public static void amp(int amp) {
        if(DataSound.sAmp != amp) {
            DataSound.sAmp = amp;
            EventSound.NE_AMP_ENABLE.onNotify();

            update(13, DataSound.sAmp);
            if(DataSound.sAmpEnableType == 1) {
                HandlerStore.armStoreDelay(167, DataSound.sAmp);
            }
        }
    }
    /**
     * When the channel adapter does not allow switching, the system duck value is 100 *
     * sNonNaviMixPercent / 20, truncated: 7 gives 35, and 0 is used when mixing is off. When
     * switching is allowed, "-1" is written. The value is persisted under key 164 only when the
     * GPS mix enable type is 1.
     */
    public static void naviMix(int naviMix) {
        if(DataSound.sNaviMix != naviMix) {
            DataSound.sNaviMix = naviMix;

            update(14, DataSound.sNaviMix);
            EventSound.NE_NAVI_MIX.onNotify();
            fixVol();
            if(AudioAdapterFactory.mFactory.mAdapter != null) {
                AudioChannelAdapter channelAdapter = AudioAdapterFactory.mFactory.mAdapter;
                if(!channelAdapter.isAllowChannelSwitching()) {
                    int percent = (DataSound.sNaviMix == 0? 0 : (int) (100 * ((float)DataSound.sNonNaviMixPercent / 20)));
                    Configure.Property.SYSTEM_VOLUME_DUCK.setValue("" + percent);
                } else {
                    Configure.Property.SYSTEM_VOLUME_DUCK.setValue("-1");
                }
            }

            if(DataSound.sGpsMixEnableType == 1) {
                HandlerStore.armStoreDelay(164, DataSound.sNaviMix);
            }
        }
    }
    /**
     * Clamped to 0..sNonNaviMixPercentMax and always persisted under key 135. The duck value uses
     * the same /20 scale as naviMix: 13 gives 65.
     */
    public static void nonNaviMixPercent(int nonNaviMixPercent) {
        int nonNaviMixPercentNew = ToolkitMath.clamp(nonNaviMixPercent, 0, DataSound.sNonNaviMixPercentMax);
        if(DataSound.sNonNaviMixPercent != nonNaviMixPercentNew) {
            DataSound.sNonNaviMixPercent = nonNaviMixPercentNew;

            update(15, DataSound.sNonNaviMixPercent);
            EventSound.NE_NON_NAVI_MIX_PERCENT.onNotify();
            fixVol();
            HandlerStore.armStoreDelay(135, DataSound.sNonNaviMixPercent);
            if(AudioAdapterFactory.mFactory.mAdapter != null) {
                AudioChannelAdapter channelAdapter = AudioAdapterFactory.mFactory.mAdapter;
                if(!channelAdapter.isAllowChannelSwitching()) {
                    int percent = (DataSound.sNaviMix == 0? 0 : (int) (100 * ((float)nonNaviMixPercentNew / 20)));
                    Configure.Property.SYSTEM_VOLUME_DUCK.setValue("" + percent);
                } else {
                    Configure.Property.SYSTEM_VOLUME_DUCK.setValue("-1");
                }
            }
        }
    }
    /**
     * Clamped to 0..sNaviMixPercentMax, published as type 16, schedules a volume write and is
     * persisted under key 134.
     */
    public static void naviMixPercent(int naviMixPercent) {
        int naviMixPercentNew = ToolkitMath.clamp(naviMixPercent, 0, DataSound.sNaviMixPercentMax);
        if(DataSound.sNaviMixPercent != naviMixPercentNew) {
            DataSound.sNaviMixPercent = naviMixPercentNew;

            update(16, DataSound.sNaviMixPercent);
            fixVol();
            HandlerStore.armStoreDelay(134, DataSound.sNaviMixPercent);
        }
    }
    /**
     * Clamped to 0..sBackcarPercentMax, persisted under key 146, followed by a volume write and
     * NE_BACKCAR_PERCENT.
     */
    public static void backcarPercent(int backcarPercent) {
        int backcarPercentNew = ToolkitMath.clamp(backcarPercent, 0, DataSound.sBackcarPercentMax);
        if(DataSound.sBackcarPercent != backcarPercentNew) {
            DataSound.sBackcarPercent = backcarPercentNew;

            update(23, DataSound.sBackcarPercent);
            fixVol();
            HandlerStore.armStoreDelay(146, DataSound.sBackcarPercent);
            EventSound.NE_BACKCAR_PERCENT.onNotify();
        }
    }
    /**
     * Always persisted under key 153, whatever the enable types.
     */
    public static void spectrumEnable(int spectrumEnable) {
        if(DataSound.sSpectrumEnable != spectrumEnable) {
            DataSound.sSpectrumEnable = spectrumEnable;

            update(24, DataSound.sSpectrumEnable);
            HandlerStore.armStoreDelay(153, DataSound.sSpectrumEnable);
        }
    }
    /**
     * Persisted under key 162 only when sDefVolBootEnableType is 1.
     */
    public static void defVolOnBoot(int defVolOnBoot) {
        if(DataSound.sDefVolOnBoot != defVolOnBoot) {
            DataSound.sDefVolOnBoot = defVolOnBoot;

            update(5, DataSound.sDefVolOnBoot);
            if(DataSound.sDefVolBootEnableType == 1) {
                HandlerStore.armStoreDelay(162, DataSound.sDefVolOnBoot);
            }
        }
    }
    /**
     * Persisted under key 161 only for type 1. The volume write is scheduled before
     * NE_BACKCAR_MUTE fires.
     */
    public static void backcarMute(int backcarMute) {
        if(DataSound.sBackcarMute != backcarMute) {
            DataSound.sBackcarMute = backcarMute;
            update(7, DataSound.sBackcarMute);
            if(DataSound.sBackCarMuteType == 1) {
                HandlerStore.armStoreDelay(161, DataSound.sBackcarMute);
            }
            fixVol();
            EventSound.NE_BACKCAR_MUTE.onNotify();
        }
    }
    /**
     * Clamped to 0..sDefVolMax and persisted under key 163 only when sDefVolBootType is 1.
     */
    public static void defVol(int defVol) {
        int defVolNew = ToolkitMath.clamp(defVol, 0, DataSound.sDefVolMax);
        if(DataSound.sDefVol != defVolNew) {
            DataSound.sDefVol = defVolNew;
            update(6, DataSound.sDefVol);
            if(DataSound.sDefVolBootType == 1) {
                HandlerStore.armStoreDelay(163, DataSound.sDefVol);
            }
        }
    }
    /**
     * Logs every call, even when unchanged. It is persisted under key 165 only when
     * sBeepEnableType is 1.
     */
    public static void beep(int beep) {
        Log.e("Beep", "=================>>MCU to value :" + beep);
        if(DataSound.sBeep != beep) {
            DataSound.sBeep = beep;
            update(4, DataSound.sBeep);
            if(DataSound.sBeepEnableType == 1) {
                HandlerStore.armStoreDelay(165, DataSound.sBeep);
            }
        }
    }

    /**
     * No update is published, only a volume write. TICK_MODULE_SOUND_TIPS sets this back to 0 when
     * its countdown ends.
     */
    public static void tipSoundOn(int soundOn) {
        if(DataSound.sTipSoundOn != soundOn) {
            DataSound.sTipSoundOn = soundOn;

            fixVol();
        }
    }

    /**
     * Each 100 ms tick moves sVolDst2Ic one step toward its target: 0 while any bit of sMuteDst is
     * set, otherwise sVolDst. Going from 0 to 10 takes ten ticks, about one second.
     */
    private static final Runnable TICK_VOLDST_2_IC = new Runnable() {
        public void run() {
            int volDst2Ic = DataSound.sMuteDst != 0 ? 0 : DataSound.sVolDst;
            if(DataSound.sVolDst2Ic < volDst2Ic) {
                ++DataSound.sVolDst2Ic;
            } else if(DataSound.sVolDst2Ic > volDst2Ic) {
                --DataSound.sVolDst2Ic;
            }
        }
    };

    static {
        // Registered at class load, so the ramp runs from then on.
        add100msTick(TICK_VOLDST_2_IC);
    }

    /**
     * Flags outside 0..47 are ignored. The volume is clamped to 0..20 and, when changed, published
     * as type 12 and persisted under keys 82 to 129. sb and fixVol run even when the value is
     * unchanged, so sending the same value again reapplies it.
     */
    public static void sbSrc(int flag, int volume) {
        if(flag >= 0 && flag < 48) {
            int volNew = ToolkitMath.clamp(volume, 0, 20);
            if(DataSound.SB_SRC[flag] != volNew) {
                DataSound.SB_SRC[flag] = volNew;
                update(12, flag, volNew);
                if(flag < 48) {
                    HandlerStore.armStoreDelay(82 + flag, volNew);
                }
            }
            DataSound.sCmd.sb(flag, volNew);
            fixVol();
        }
    }

    /**
     * Clamped to 0..10 and persisted under key 170. An AudioDevice always receives the level. Any
     * other sCmd receives it only while sSubWoofEnable is true.
     */
    public static void subwoof(int subwoof){
        int subVolNew = ToolkitMath.clamp(subwoof, 0, 10);
        if(DataSound.sSubWoof != subVolNew) {
            DataSound.sSubWoof = subVolNew;
            update(26, subVolNew);
            HandlerStore.armStoreDelay(170, subVolNew);
            if(DataSound.sCmd != null && DataSound.sCmd instanceof AudioDevice){
                DataSound.sCmd.subwoof(subVolNew);
            } else if(DataSound.sSubWoofEnable && DataSound.sCmd != null) {
                DataSound.sCmd.subwoof(subVolNew);
            }
        }
    }

    /**
     * No change check, update or persistence. For sCmd objects other than AudioDevice, it only
     * affects later subwoof calls.
     */
    public static void subwoofEnable(int enable){
        DataSound.sSubWoofEnable = enable != 0;
        if(DataSound.sCmd != null && DataSound.sCmd instanceof AudioDevice){
            ((AudioDevice)DataSound.sCmd).setSubwooferOn(DataSound.sSubWoofEnable);
        }
    }

    /**
     * Clears the three sound-on flags together and schedules one volume write.
     */
    public static void clearSoundFlag(){
        DataSound.sArmSoundOn = 0;
        DataSound.sNaviSoundOn = 0;
        DataSound.sTipSoundOn = 0;

        fixVol();
    }

    /**
     * Counts down once per second. tipSoundOn(0) runs on the tick that takes the counter from 1 to
     * 0. A counter of 0 or less does nothing.
     */
    public static final Runnable TICK_MODULE_SOUND_TIPS = new Runnable() {
        public synchronized void run() {
            if(DataSound.sTipSoundOnLoseTick > 0) {
                --DataSound.sTipSoundOnLoseTick;
                if(DataSound.sTipSoundOnLoseTick == 0) {
                    tipSoundOn(0);
                }
            }
        }
    };
    private static int sStreamFixCnt;
    private static int sVolDstCnt;
    /**
     * Once per second, a stream-player countdown that reaches 0 requests a volume write. Every
     * eleventh tick, the counters go past 10 and reset, and the stream player's volume and the
     * temperature limit are checked. fixVol is called at most once per tick.
     */
    public static final Runnable TICK_MODULE_SOUND = new Runnable() {
        public synchronized void run() {
            boolean fixVol = false;
            if(DataSound.sStreamPlayerLoseTick > 0) {
                --DataSound.sStreamPlayerLoseTick;
                if(DataSound.sStreamPlayerLoseTick == 0) {
                    fixVol = true;
                }
            }

            // On that eleventh tick, the player's current volume is re-applied, except when module
            // id 5 is active.
            if(++sStreamFixCnt > 10 && DataSound.sModuleId != 5) {
                sStreamFixCnt = 0;
                DataStream.player.setVolume(DataStream.player.getVolume());
            }

            if(++sVolDstCnt > 10) {
                sVolDstCnt = 0;
                int maxDst = -1;
                // Only chips 4 and 8 have a limit. Above sVolDstMaxSetTemp the limit is
                // sVolDstMax2Cfg. Below sVolDstMaxClearTemp an existing non-negative limit is
                // kept. Between the two, and on every other chip, the limit becomes -1.
                if(DataChip.getChipId() == 4 || DataChip.getChipId() == 8) {
                    float temp = ToolkitPlatform.getCpuTemp();
                    if(temp > DataSound.sVolDstMaxSetTemp) {
                        maxDst = DataSound.sVolDstMax2Cfg;
                    }
                    if(temp < DataSound.sVolDstMaxClearTemp) {
                        if(DataSound.sVolDstMax >= 0) {
                            maxDst = DataSound.sVolDstMax;
                        }
                    }
                }
                // The volume is rewritten only when the limit actually changes.
                if(DataSound.sVolDstMax != maxDst) {
                    DataSound.sVolDstMax = maxDst;
                    fixVol = true;
                }
            }
            if(fixVol) {
                fixVol();
            }
        }
    };

    static {
        // Both 1 s runners are registered at class load.
        add1STick(TICK_MODULE_SOUND);
        add1STick(TICK_MODULE_SOUND_TIPS);
    }

    /**
     * Codes 0 to 11 map to names. Any other code returns the string "null", not a null reference.
     */
    public static String sb2Str(int sb) {
        String hwStr = null;
        switch(sb) {
            case 0:hwStr = "radio";break;
            case 1:hwStr = "dvd";break;
            case 2:hwStr = "btphone";break;
            case 3:hwStr = "btav";break;
            case 4:hwStr = "ipod";break;
            case 5:hwStr = "aux";break;
            case 6:hwStr = "player";break;
            case 7:hwStr = "navi";break;
            case 8:hwStr = "tv";break;
            case 9:hwStr = "car.btphone";break;
            case 10:hwStr = "car.usb";break;
            case 11:hwStr = "car.radio";break;
            default:hwStr = "null";break;
        }
        return hwStr;
    }

    /**
     * Skipped for an AudioDevice. NE_INIT_IC fires only after initIc has run.
     */
    public static void initIcCmd() {
        if(!(DataSound.sCmd instanceof AudioDevice)){
            DataSound.sCmd.initIc();
            EventSound.NE_INIT_IC.onNotify();
        }
    }
}
