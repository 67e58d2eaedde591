/*
 * Translates between one car's CAN frames and the head unit. parseFrame decodes frames by id into
 * params, radar levels, keys, a steering angle and a display name, and cmd turns app requests into
 * MCU writes, setter calls and page jumps. Each setter sends its param, caches the value and
 * writes settingsStore only on change. After an ACC event, initTask forces the sound output off
 * and settleTask replays the stored settings to the MCU. Listeners registered in onInit and
 * removed in onRelease react to app, navigation, voice and phone events, and they switch one
 * hardware sound output through setSoundState, which remembers its state in soundOn.
 */
package module.canbus;
import module.bt.DataBt;
import module.bt.EventBt;
import module.sound.DataSound;
import module.sound.EventSound;
import module.sound.HandlerSound;
import app.canbus2.CanbusKeys;
import chip.DataChip;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import com.valdetra.ipc.IModuleCallback;

import com.valdetra.ipc.ModuleObject;

import util.ModuleCallbackList;

import app.DataApp;
import app.ObjApp;
import app.ToolkitApp;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.content.res.Configuration;
import android.os.SystemProperties;

import app.App;
import app.canbus2.ControlHub;

import chip.Chip;

import com.valdetra.jni.ToolsJni;

import module.video2.Chip8918;
import module.video2.DeviceManager;
import module.video2.ImageDevice2;

import java.util.Locale;


import util.log.LogType;
import util.INotify;
import util.JumpPage;
import util.SharedPreferencesHelper;
import util.Utils;

public class CAR_0453_LUZ_LandRover_Keep extends BaseModule {
    /**
     * Key code of the latest 0x20 frame, masked to 0..255; parseFrame is the only writer in this
     * class.
     */
    public int lastCmd=0;
    /**
     * Row of pairTable for the last pressed key, or 0XFF when none is held; the table has 19 rows,
     * so 0XFF can never be a real row.
     */
    private int matchIndex = 0XFF;
    // pairs of CAN key code and the key sent for it
    private int[][] pairTable = {
            {1,7},{2,8},{3,4},{4,3},{5,2},{6,12},{7,18},
            {8,18},{12,5},{19,31},{20,30},{23,54},{24,0},{25,13},
            {32,-1},{80,6},{81,29},{82,2},{83,54},
    };
    /**
     * Bit 0 of byte 3 in the last 0x24 frame. Each change sets or clears
     * persist.lesc.video.ignore, which cmd 2 reads, and the radar mute is blocked while it is 1.
     */
    private int videoIgnoreFlag=0; //0 不忽略
    /**
     * Bit 5 of byte 3 in the last 0x24 frame; the radar mute in frames 0x24 and 0x23 happens only
     * while it is 1.
     */
    private int parkFlag=0;
    /**
     * Carries state from the 0x24 frame that sets the ignore flag to the later frame that clears
     * it.
     */
    private boolean videoSuspended =false;
    /**
     * These statics are shared by all instances and outlive onRelease. The defaults 36 and 20
     * equal the defaults used when slots 11 and 10 are read from the store, so an empty store
     * gives the same levels.
     */
    private static int volumeLevel=36;
    private static int dimLevel=20;
    private static int mirrorMode=0;
    private static  int radarMode=0;
    private static int lightMode=0;
    private static  int panelType=0;
    private static  int screenHeight=0;
    private static  int screenWidth=0;
    private static  int colorMode=0;
    /**
     * One bit each of the last byte stored by setAirFlags, taken after its bit 2 adjustment. Bit 2
     * has no field because setAirFlags always sets it from screen orientation.
     */
    private static  int airFlag7=0;
    private static  int airFlag6=0;
    private static  int airFlag5=0;
    private static  int airFlag4=0;
    private static   int airFlag3=0;
    private static  int airFlag1=0;
    private static  int airFlag0=0;
    private static  int boardVersion=0;
    private int savedBrightness=0;
    /**
     * Signed byte 2 of the last 0x12 frame, -1 before any frame arrives. While it is 3, settleTask
     * leaves the volume alone.
     */
    private int carUiType=-1;
    /**
     * Static, so the previous app id survives onRelease and is shared by every instance.
     */
    private static int lastSource =0xff;
    /**
     * Registered on EventMain.NE_LAMPLET_ON in onInit; it reports DataMain.sLamplet to the app as
     * param 99 and never touches the sound output.
     */
    public Runnable soundStateTask = new Runnable() {
        @Override
        public void run() {
            // Only power states 0 and 1 are forwarded as param 99; other values send nothing.
            switch (DataMain.sLamplet) {
                case 0:
                    CanbusFactory.sendParam(99, 0);
                    break;
                case 1:
                    CanbusFactory.sendParam(99, 1);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Persists settings in integer slots 4 to 20, named by the slot constants below. onInit calls
     * addTick and onRelease calls removeTick. Every setter writes through putDelay, and settleTask
     * reads the slots back after ACC.
     */
    SharedPreferencesHelper settingsStore = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Counts cameraPoller runs toward the next camera message; reset to 0 each time one is sent.
     */
    private int cameraTickCount=0;
    /**
     * Added to ControlHub.CanbusKeys with addTask in onInit and removed in onRelease. It combines
     * the sound-off countdown started by cmd 2 with the periodic camera message.
     */
    public Runnable cameraPoller = new Runnable() {
        @Override
        public void run() {
            // delayCount is set to 15 by command 2 of sendValues when its first value is not 1.
            // Each run of this task counts it down, and at 0 sound is switched off unless app 13
            // is current.
            if (delayCount > 0) {

                delayCount--;
                if (delayCount==0){
                    // If app 13 is current when the count reaches 0, the output stays on and the
                    // countdown is not restarted.
                    if(DataMain.sAppId!= 13 &&soundOn) {
                        setSoundState(false);
                    }
                }
            }
            // Sends the camera message on every second run while the four-camera app is on top or
            // its show property is set. cameraTickCount is not reset when that stops, so one
            // pending tick carries over.
            if((JumpPage.isAppTop("com.valdetra.fourcamera2")||SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false))){
                cameraTickCount++;
                if(cameraTickCount >=2){
                    ToolkitDev.writeMcu(227,144,2,41,0);
                    cameraTickCount=0;
                }
            }
        }
    };
    /**
     * Registered on EventBt.NE_PHONE_STATE in onInit. Outside app 13 and the car UI it changes
     * nothing, so a call that starts elsewhere leaves the output as it was.
     */
    public Runnable sourceChecker = new Runnable() {
        @Override
        public void run() {
            // Acts only while app 13 or the car UI is in front. Phone states 3, 4 and 5 turn the
            // sound output on; any other state turns it off.
            if (DataMain.sAppId == 13||JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5) {
                    setSoundState(true);
                }else {
                    setSoundState(false);
                }
            }
        }
    };
    /**
     * Runs left before cameraPoller switches sound off, and 0 when no countdown is running. Each
     * non-1 cmd 2 restarts it at 15; a cmd 2 with value 1 does not cancel a countdown already
     * running.
     */
    private int delayCount=0;
    /**
     * Registered on EventMain.NE_APP_ID in onInit; it acts only when the app id differs from
     * lastSource.
     */
    public Runnable modeChangeTask = new Runnable() {
        @Override
        public void run() {
            // lastSource starts at 0xff, so the first run always counts as a change. Leaving app
            // 13 reapplies the stored volumeLevel, and any app other than 13 switches the sound
            // output off.
            if (lastSource != DataMain.sAppId) {
                if (DataMain.sAppId != 13) {
                    if(lastSource == 13){
                      HandlerSound.volSrcCmd(volumeLevel);
                    }
                    if(soundOn) {
                        setSoundState(false);
                    }
                }
                // Recorded inside the change branch so the next event compares against this app.
                lastSource = DataMain.sAppId;
            }
        }
    };
    /**
     * Last state driven through setSoundState. initTask also sets it false directly after forcing
     * the output off, which keeps the two in step. Because it starts false, a setSoundState(false)
     * before any true drives nothing.
     */
    private boolean soundOn=false;
    /**
     * Copy of DataSound.sNaviSoundOn taken on each naviSoundTask run.
     */
    private int naviSoundOn=0;
    /**
     * Registered on EventSound.NE_NAVI_SOUND_ON in onInit.
     */
    public Runnable naviSoundTask = new Runnable() {
        @Override
        public void run() {
            naviSoundOn = DataSound.sNaviSoundOn;
            ObjApp.getMsgView().log(LogType.CANBUS,"mCarSendNaviSound DataSound.sNaviSoundOn= "+DataSound.sNaviSoundOn  +"---- caruitype =   "+carUiType);
            if (DataMain.sAppId == 13) {
                // queueLength 1 turns sound on, and 0 turns it off unless naviMuteFlag is set.
                // Other values change nothing. Outside app 13, sound is always switched off.
                switch (DataSound.sNaviSoundOn) {
                    case 0:
                        // While DataMain.sVaAudioOccupeid is nonzero, navigation sound ending
                        // leaves the output on.
                        if(DataMain.sVaAudioOccupeid==0) {
                            setSoundState(false);
                        }
                        break;
                    case 1:
                        setSoundState(true);
                        break;
                }
            } else {
                if(soundOn) {
                    setSoundState(false);
                }
            }
        }
    };
    /**
     * Last DataSound.sVoiceOn handled by t0Listener; it starts at 0, so a first value of 0 counts
     * as no change.
     */
    private int lastT0=0;


    /**
     * While accOn is 0 the call returns before soundOn changes, so the request is dropped, not
     * queued. A request equal to the current state does nothing, so the output is driven only on a
     * real change.
     */
    private void setSoundState(boolean on){
        if(DataMain.sAccOn==0){
            return;
        }
        ObjApp.getMsgView().log(LogType.CANBUS,"SoundChangeTo 1111111=== " +soundOn);
        if(soundOn==on){
            return;
        }
        soundOn=on;

        ObjApp.getMsgView().log(LogType.CANBUS,"SoundChangeTo 222222=== " +soundOn);
        // The output depends on ro.fyt.platform: 6521 uses the fan enable command, 6316 and 6312
        // use IO 13, 6315 and 6318 use IO 14, and any other value uses IO 5. initTask drives the
        // same output off and must keep the same mapping.
        String hwPlatform = SystemProperties.get("ro.fyt.platform", "");
        if ("6521".equals(hwPlatform)) {
            if (on) {
                ToolsJni.cmd_31_fan_en(1);
            } else {
                ToolsJni.cmd_31_fan_en(0);
            }
        } else if ("6316".equals(hwPlatform) || "6312".equals(hwPlatform)) {

            if (on) {
                ToolsJni.cmd_251_Normal_Io_Set(13, 1);
            } else {
                ToolsJni.cmd_251_Normal_Io_Set(13, 0);
            }
        } else if ("6315".equals(hwPlatform) || "6318".equals(hwPlatform)) {

            if (on) {
                ToolsJni.cmd_251_Normal_Io_Set(14, 1);
            } else {
                ToolsJni.cmd_251_Normal_Io_Set(14, 0);
            }
        } else {
            if (on) {
                ToolsJni.cmd_251_Normal_Io_Set(5, 1);
            } else {
                ToolsJni.cmd_251_Normal_Io_Set(5, 0);
            }
        }
    }
    @Override
    public void register(IModuleCallback request, int index, int mask) {
        // Only slot indices 0 to 131 are answered; any other index gets no reply.
        if (index >= 0 && index < 132) {
            ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
        }
    }

    private INotify t0Listener;

    /**
     * Registers every event listener and task this class uses, then fills in the inherited
     * settings; onRelease removes the same set.
     */
    @Override
    public void onInit(){
        // Paired with removeTick in onRelease.
        settingsStore.addTick();
        // The ACC event runs initTask, which starts the settle sequence that replays stored
        // settings.
        EventMain.NE_ACC_ON.addNotify(initTask, 1);
        EventSound.NE_NAVI_SOUND_ON.addNotify(naviSoundTask, 1);
        // The listener is kept in a field so onRelease can unregister the same instance.
        t0Listener = new INotify() {
            @Override
            public void onNotify(Object o) {
                // Acts only when tempTrack changes. During phone states 3, 4 and 5 the new value
                // is still recorded in lastT0, so that change is ignored and not replayed after
                // the call.
                if(lastT0!=DataSound.sVoiceOn) {
                    lastT0 = DataSound.sVoiceOn;
                    if(DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5) {
                    }else{
                        if (DataMain.sAppId == 13) {
                            // Track 1 turns the output on. Track 0 turns it off only when
                            // queueLength is also 0. Other values leave it unchanged.
                            switch (DataSound.sVoiceOn) {
                                case 0:
                                    if(DataSound.sNaviSoundOn==0){
                                        setSoundState(false);
                                    }
                                    break;
                                case 1:
                                    setSoundState(true);
                                    break;

                            }
                        } else {
                            if(soundOn) {
                                setSoundState(false);
                            }
                        }
                    }
                }
            }
        };
        EventSound.NE_VOICE_AUDIO.addNotify(t0Listener);
        EventBt.NE_PHONE_STATE.addNotify(sourceChecker, 1);
        EventMain.NE_APP_ID.addNotify(modeChangeTask,1 );
        // cameraPoller is tied to ControlHub.CanbusKeys through addTask rather than to an event,
        // and onRelease removes it with removeTask.
        ControlHub.CanbusKeys.addTask(cameraPoller);
        EventMain.NE_LAMPLET_ON.addNotify(soundStateTask, 1);

        // settings is inherited from BaseModule; these values are assigned on every onInit, after
        // the listeners are in place.
        settings.packages=new String[]{"com.valdetra.canbus"};
        settings.startMode=1;
        settings.queueMode=1;
        settings.delayMs=0;
        settings.retryMode=0;
        settings.keepAlive=1;
        settings.repeatMode=1;
    }
    /**
     * Registered on EventMain.NE_ACC_ON in onInit; each ACC event forces the sound output off and
     * restarts the settle sequence.
     */
    private Runnable initTask = new Runnable() {
        @Override
        public void run() {
            // Drives the setSoundState output off with the same per-platform mapping and clears
            // soundOn to match, so a later setSoundState(true) drives it on again.
            String hwPlatform = SystemProperties.get("ro.fyt.platform", "");
            if ("6521".equals(hwPlatform)) {

                    ToolsJni.cmd_31_fan_en(0);

            } else if ("6316".equals(hwPlatform) || "6312".equals(hwPlatform)) {

                    ToolsJni.cmd_251_Normal_Io_Set(13, 0);

            } else if ("6315".equals(hwPlatform) || "6318".equals(hwPlatform)) {

                    ToolsJni.cmd_251_Normal_Io_Set(14, 0);
            } else {

                    ToolsJni.cmd_251_Normal_Io_Set(5,0);

            }
            ControlHub.CanbusKeys.postTask(settleTask);
            // The countdown restarts at 5 on every ACC event, even if an earlier sequence was
            // still counting.
            settleCount=5;
            soundOn=false;
        }};

    /**
     * Store slot numbers as the setters use them: 4 light, 5 radar, 6 panel, 7 mirror, 8 width, 9
     * height, 10 dim, 11 volume, 12 board version, 13 color, and 14 to 20 for air flag bits 7, 6,
     * 5, 4, 3, 1 and 0.
     */
    public final int slot4 = 4;
    public final int slot5 = 5;
    public final int slot6 = 6;
    public final int slot7 = 7;
    public final int slot8 = 8;
    public final int slot9 = 9;
    public final int slot10 = 10;
    public final int slot11 = 11;
    public final int slot12 = 12;
    public final int slot13 = 13;
    public final int slot14 = 14;
    public final int slot15 = 15;
    public final int slot16 = 16;
    public final int slot17 = 17;
    public final int slot18 = 18;
    public final int slot19 = 19;
    public final int slot20 = 20;
    /**
     * Countdown for settleTask: 5 between sequences, 4 down to 1 while replaying.
     */
    private int settleCount = 0;
    /**
     * Posted by initTask. Every counting run sends the ACC state. With ACC 1 it also resends the
     * source, replays every stored setting and restores volume, so the MCU receives the full set
     * four times after each ACC event.
     */
    private Runnable settleTask = new Runnable() {
        @Override
        public void run() {
            // Each run decrements first. Starting from 5, the state is resent on four runs (counts
            // 4 down to 1), and the run that reaches 0 cancels the task and resets the count to 5
            // for the next start.
            if (--settleCount > 0) {
                // Sent on every counting run, whatever the ACC value.
                ToolkitDev.writeMcu(227,129,1, DataMain.sAccOn);
                switch (DataMain.sAccOn){
                    case 1:
                        // Only four lastSource values map to a source code (0x10 to 0x13); any
                        // other value sends nothing here.
                        switch (CanBusState.lastSource){
                            case 9175493:ToolkitDev.writeMcu(227,198,2,0,0x10);break;
                            case 9241029:ToolkitDev.writeMcu(227,198,2,0,0x11);break;
                            case 9306565:ToolkitDev.writeMcu(227,198,2,0,0x12);break;
                            case 13894086:ToolkitDev.writeMcu(227,198,2,0,0x13);break;
                        }
                        ToolkitDev.writeMcu(227,144,2,0x30,0);
                        ToolkitDev.writeMcu(227,144,2,0x12,0);
                        // Replaying each stored value through its setter resends it to the MCU and
                        // to the app params. The store writes inside the setters are skipped
                        // because the values already match.
                        setPanelType(settingsStore.get(slot6, 0));
                        setRadarMode(settingsStore.get(slot5, 0));
                        setLightMode(settingsStore.get(slot4, 0));
                        setBoardVersion(settingsStore.get(slot12, 0));
                        setColorMode(settingsStore.get(slot13, 0));
                        setMirrorMode(settingsStore.get(slot7, 0));
                        setDimLevel(settingsStore.get(slot10, 20));
                        setVolumeLevel(settingsStore.get(slot11, 36));
                        // Stored flags are single bits in slots 14 to 20 and are shifted back into
                        // one byte. Bit 2 is not stored and comes from orientation. For example
                        // slot14 = 1 and slot20 = 1 in portrait give 0x80 | 0x04 | 0x01 = 0x85.
                        int flag7 = (settingsStore.get(slot14, 0)<<7)&0x80;
                        int flag6 = (settingsStore.get(slot15, 0)<<6)&0x40;
                        int flag5 = (settingsStore.get(slot16, 0)<<5)&0x20;
                        int flag4 = (settingsStore.get(slot17, 0)<<4)&0x10;
                        int flag3 = (settingsStore.get( slot18, 0)<<3)&0x08;
                        int flag1 = (settingsStore.get(slot19, 0)<<1)&0x2;
                        int flag0 = settingsStore.get(slot20, 0)&0x1;

                        // setAirFlags sets or clears bit 2 from orientation again, so the 0x4
                        // added here gives the same MCU byte either way.
                        if(App.getInstance().getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
                            setAirFlags(flag7 | flag6 | flag5 | flag4 | flag3 | 0x4|  flag1 | flag0);
                        }else{
                            setAirFlags(flag7 | flag6 | flag5 | flag4 | flag3 |  flag1 | flag0);
                        }
                        // The property is written here because setScreenWidth below compares
                        // against the store and finds the same value, so it never writes
                        // persist.sys.width at startup. A stored 0 leaves the property as it is.
                        if(settingsStore.get(slot8, 0)!=0){
                            if(SystemProperties.getInt("persist.sys.width",0)!=settingsStore.get(slot8, 0)){
                                SystemProperties.set("persist.sys.width",  String.format(Locale.US,"%d",settingsStore.get(slot8, 0)));
                            }
                        }
                        setScreenWidth(settingsStore.get(slot8, 0));
                        // Same startup sync as for the width, applied to persist.sys.height.
                        if(settingsStore.get(slot9, 0)!=0){
                            if(SystemProperties.getInt("persist.sys.height",0)!=settingsStore.get(slot9, 0)){
                                SystemProperties.set("persist.sys.height",  String.format(Locale.US,"%d",settingsStore.get(slot9, 0)));
                            }
                        }
                        setScreenHeight(settingsStore.get(slot9, 0));
                        // Volume is reapplied only when the car UI is neither on top nor reported
                        // as type 3 by frame 0x12.
                        if(!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)&&carUiType!=3) {
                            HandlerSound.volSrcCmd(volumeLevel);
                            ToolkitDev.writeMcu(227,130,3,0,0,0);
                        }
                        break;
                    default:
                        // With ACC not equal to 1, the default volume 36 is applied instead of the
                        // stored one.
                        HandlerSound.volSrcCmd(36);
                        break;
                }
            }else{
                // The task cancels itself here. Resetting settleCount to 5 lets the frame 0x24
                // parking check mute again.
                ControlHub.CanbusKeys.cancelTask(settleTask);
                settleCount=5;
            }
        }
    };

    /**
     * Undoes each registration from onInit and stops settleTask. The sound output, soundOn and the
     * cached settings are left as they are.
     */
    @Override
    public void onRelease () {
        settingsStore.removeTick();
        EventMain.NE_ACC_ON.removeNotify(initTask);
        ControlHub.CanbusKeys.cancelTask(settleTask);
        EventSound.NE_NAVI_SOUND_ON.removeNotify(naviSoundTask);
        EventBt.NE_PHONE_STATE.removeNotify(sourceChecker);
        EventMain.NE_APP_ID.removeNotify(modeChangeTask);
        ControlHub.CanbusKeys.removeTask(cameraPoller);
        EventMain.NE_LAMPLET_ON.removeNotify(soundStateTask);
        EventSound.NE_VOICE_AUDIO.removeNotify(t0Listener);
    }
    @Override
        public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
        // Each command reads a fixed number of values from ints: one for 6, two for 0, 2, 3, 5
        // and 1038, and five for 1.
        switch (cmd) {
            case 0:
                // Codes 248 to 254, 1 and 2 go to the setters, which store the value. Code 8 with
                // value 18 also brings the primary page forward. Everything else is forwarded to
                // the MCU unchanged.
                if((ints[0]&0xff)==254){
                    // Codes are compared on their low byte, so ints[0] 510 (0x1FE) also selects
                    // the mirror setter.
                    setMirrorMode(ints[1]);
                } else if((ints[0]&0xff)==253){
                    // For example ints 253 and 30 set dimLevel to 30, send param 113 as 30, and
                    // store 30 in slot 10 if it held something else.
                    setDimLevel(ints[1]);
                }else if((ints[0]&0xff)==252){
                    setVolumeLevel(ints[1]);
                }else if((ints[0]&0xff)==251){
                    setPanelType(ints[1]);
                } else if((ints[0]&0xff)==250){
                    setBoardVersion(ints[1]);
                } else if((ints[0]&0xff)==249){
                    setColorMode(ints[1]);
                } else if((ints[0]&0xff)==248){
                    setAirFlags(ints[1]);
                }else if((ints[0]&0xff)==2){
                    // setRadarMode and setLightMode send the same MCU message this case forwards
                    // for other codes, and add their param and the store write.
                    setRadarMode(ints[1]);
                }else if((ints[0]&0xff)==1){
                    setLightMode(ints[1]);
                }  else if((ints[0]&0xff)==8&&(ints[1]&0xff)==18){
                    JumpPage.carUI();
                    ToolkitDev.writeMcu(227,198,2,ints[0],ints[1]);
                }else
                ToolkitDev.writeMcu(227,198,2,ints[0],ints[1]);
                break;
            // Forwards the five values unchanged as one MCU message; nothing is stored.
            case 1:
              ToolkitDev.writeMcu(227,167,5,ints[0],ints[1],ints[2],ints[3],ints[4]);
                break;
            case 2:
                // Value 1 applies dimLevel unless the video-ignore property is set, and forces
                // sound on during phone states 3, 4 and 5. Any other value starts the 15-tick
                // delay counted down in cameraPoller. Both paths forward the pair to the MCU.
                if(ints[0]==1){
                    if(!SystemProperties.getBoolean("persist.lesc.video.ignore",false)){
                        HandlerSound.volSrcCmd(dimLevel);
                    }
                    if(DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5) {
                        if(!soundOn) {
                            setSoundState(true);
                        }
                    }
                }else{
                    delayCount=15;
                }
                // Both branches forward ints[0] and ints[1] with a trailing 0.
                ToolkitDev.writeMcu(227,130,3,ints[0],ints[1],0);
                break;
            case 3:
                if(ints[0]==12){
                    if(ints[1]==1) {
                        // Code 12 with value 1 becomes a full press and release of key 5, sending
                        // 0 then 1 in the same order as the 0x20 handler. Code 12 with any other
                        // value is neither sent as a key nor forwarded.
                        ControlHub.CanbusKeys.sendKey(5, 0);
                        ControlHub.CanbusKeys.sendKey(5, 1);
                    }
                }else{
                    // Any code other than 12 is forwarded to the MCU unchanged.
                    ToolkitDev.writeMcu(227,131,2, ints[0],ints[1]);
                }
                break;
            case 5:
                // Width first, then height. Each setter sends the low 16 bits as a param and
                // writes its persist.sys property and slot only when the value changes.
                setScreenWidth(ints[0]);
                setScreenHeight(ints[1]);
                break;
            case 6:
                // ints[0] reaches widget slot 1001 only while DataCanbus.sAirWindowEnable is 1;
                // any other value drops it.
                switch (DataCanbus.sAirWindowEnable){
                    case 1:
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1001,ints[0]);
                        break;
                }
                break;
            case 1038:
                // Subcommand in ints[0], value in ints[1]. Subcommands 1 and 2 choose side 0 or 1
                // and start or stop blinkTask. Subcommands 3, 4 and 5 forward the value under
                // their own MCU codes, and any other subcommand does nothing.
                ObjApp.getMsgView().log(LogType.CANBUS, "C_CMD_JAHUAR_LZ  ints[0] = "+ints[0] + "-----------  ints[1] = " +ints[1]);
               switch (ints[0]){
                 case 1:
                         ToolkitDev.writeMcu(227,248,2,0,ints[1]);
                         // lightSide records which side blinkTask repeats for. blinkCount is reset
                         // so each start waits the full delay again.
                         lightSide=0;
                         // A value other than 0 or 1 leaves blinkTask as it was but still sets
                         // lightSide, so a task already running repeats for the new side.
                         if(ints[1]==1){
                             blinkCount=0;
                             ControlHub.CanbusKeys.addTask(blinkTask);
                             }
                         else if(ints[1]==0){
                             blinkCount=0;
                             ControlHub.CanbusKeys.removeTask(blinkTask);
                              }
                         break;
                 case 2:
                         ToolkitDev.writeMcu(227, 248, 2, 1, ints[1]);
                         lightSide=1;
                             if(ints[1]==1){
                                 blinkCount=0;
                                 ControlHub.CanbusKeys.addTask(blinkTask);
                             }
                            else if(ints[1]==0){
                                 blinkCount=0;
                                 ControlHub.CanbusKeys.removeTask(blinkTask);
                                 }
                      break;
                 case 3:
                         ToolkitDev.writeMcu(227, 131, 2, 86, ints[1]);
                       break;
                 case 4:
                         ToolkitDev.writeMcu(227, 131, 2, 84, ints[1]);
                      break;
                 case 5:
                     // Value 0 brings the primary page forward before forwarding, unless it is
                     // already on top; other values are only forwarded.
                     if(ints[1]==0 && !JumpPage.isCarUiTop()) {
                            JumpPage.carUI();
                        }
                     ToolkitDev.writeMcu(227, 131, 2, 90, ints[1]);
                     break;
                 default:
                        break;
                }
                break;
            default:
                break;
        }
    }
    /**
     * Starts at -1, but cmd 1038 always zeroes it before adding blinkTask.
     */
    private int blinkCount=-1;
    /**
     * 0 or 1 picks the side blinkTask repeats; it is -1 until cmd 1038 chooses one.
     */
    private int lightSide=-1;
    /**
     * Added by cmd 1038 subcommands 1 and 2 with value 1, and removed with value 0.
     */
    private Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            blinkCount++;
            // blinkCount is 0 after a start, so nothing is sent for the first 15 runs. From then
            // on, every even count resends value 2 for the chosen side (runs 16, 18, 20, ...).
            // While lightSide is still -1 nothing is sent.
            if(blinkCount>=15){
                if(blinkCount%2==0) {
                    if (lightSide == 0) {
                        ToolkitDev.writeMcu(227, 248, 2, 0, 2);
                    } else if (lightSide == 1) {
                        ToolkitDev.writeMcu(227, 248, 2, 1, 2);
                    }
                }
            }
        }
    };
    private void setMirrorMode(int value){
        CanbusFactory.sendParam(110,value);
        mirrorMode=value;
        // Param 110 and mirrorMode are updated before the device lookup, so the app sees the new
        // mode even when no matching device is found.
        ImageDevice2 theImgDevice = DeviceManager.getManager().findImageDevice2ByType(15);
        // Only a Chip8918Driver at device index 15 gets a video mode. Mirror modes outside 0 to 3
        // leave the device unchanged but are still stored.
        if (theImgDevice!= null&&theImgDevice instanceof Chip8918) {
            switch (mirrorMode) {
                case 0:
                    ((Chip8918) theImgDevice).check926(-1);
                    break;
                case 1:
                    ((Chip8918) theImgDevice).check926(222);
                    break;
                case 2:
                    ((Chip8918) theImgDevice).check926(218);
                    break;
                case 3:
                    ((Chip8918) theImgDevice).check926(219);
                    break;
            }
        }
        // Each setter writes the store only when the value differs, so replaying stored values at
        // start costs no writes.
        if(settingsStore.get(slot7, 0)!=mirrorMode){
            settingsStore.putDelay(slot7, mirrorMode);
        }
    }
    /**
     * Records and sends the level only; modeChangeTask and settleTask apply it with
     * HandlerSound.volSrcCmd.
     */
    private void setVolumeLevel(int value){
        CanbusFactory.sendParam(114,value);
        volumeLevel=value;
        if(settingsStore.get(slot11, 36)!=volumeLevel){
            settingsStore.putDelay(slot11, volumeLevel);
        }
    }
    /**
     * Records and sends the level only; cmd 2 with value 1 applies it.
     */
    private void setDimLevel(int value){
        CanbusFactory.sendParam(113,value);
        dimLevel=value;
        if(settingsStore.get(slot10, 20)!=dimLevel){
            settingsStore.putDelay(slot10, dimLevel);
        }

    }
    /**
     * The MCU message is the one cmd 0 forwards, with code 1. Radar, color and air flags use codes
     * 2, 3 and 4 in the same form.
     */
    private void setLightMode(int value){
        CanbusFactory.sendParam(115,value);
        lightMode=value;
        ToolkitDev.writeMcu(227,198,2,1,lightMode);
        if(settingsStore.get(slot4, 0)!=lightMode){
            settingsStore.putDelay(slot4, lightMode);
        }
    }
    private void setRadarMode(int value){
        CanbusFactory.sendParam(116,value);
        radarMode=value;
        ToolkitDev.writeMcu(227,198,2,2,radarMode);
        if(settingsStore.get(slot5, 0)!=radarMode){
            settingsStore.putDelay(slot5, radarMode);
        }
    }
    /**
     * The panel type is not sent to the MCU; it goes only to param 117, the store and the
     * property.
     */
    private void setPanelType(int value){
        CanbusFactory.sendParam(117,value);
        panelType=value;
        if(settingsStore.get(slot6, 0)!=panelType){
            settingsStore.putDelay(slot6, panelType);
            // persist.sys.penneltype is written only together with a store change, so it is not
            // refreshed when the stored panel type already matches.
            SystemProperties.set("persist.sys.penneltype",   String.format(Locale.US,"%d",panelType));
        }
    }
    private void setScreenWidth(int value){
        // Only the low 16 bits are sent as the param; the full value is stored and written to the
        // property.
        CanbusFactory.sendParam(111,value&0xffff);
        // For example 70000 sends param 4464, because 70000 & 0xffff = 70000 - 65536, but 70000
        // itself is stored and written.
        screenWidth=value;
        if(settingsStore.get(slot8, 0)!=screenWidth){
            SystemProperties.set("persist.sys.width",  String.format(Locale.US,"%d",screenWidth));
            settingsStore.putDelay(slot8, screenWidth);
        }
    }
    /**
     * Same scheme as setScreenWidth, with param 112, slot 9 and persist.sys.height.
     */
    private void setScreenHeight(int value){
        CanbusFactory.sendParam(112,value&0xffff);
        screenHeight=value;
        if(settingsStore.get(slot9, 0)!=screenHeight){
            SystemProperties.set("persist.sys.height",  String.format(Locale.US,"%d",screenHeight));
            settingsStore.putDelay(slot9, screenHeight);
        }
    }
    private void setBoardVersion(int value){
        CanbusFactory.sendParam(121,value);
        // The MCU message is sent only when the version file contains neither "Ls18" nor "Lt18".
        // The param and stored value are updated either way.
        if(!CanbusFactory.readFileToString("/sys/fytver/fyt_bin_version").contains("Ls18")&&!CanbusFactory.readFileToString("/sys/fytver/fyt_bin_version").contains("Lt18")){
            ToolkitDev.writeMcu(227,168,5,value,0x00,0x00,0x00,0x00);
        }
        boardVersion=value;
        if(settingsStore.get(slot12, 0)!=boardVersion){
            settingsStore.putDelay(slot12, boardVersion);
        }
    }
    /**
     * MCU code 3, in the same form cmd 0 forwards.
     */
    private void setColorMode(int value){
        CanbusFactory.sendParam(122,value);
        colorMode=value;
        ToolkitDev.writeMcu(227,198,2,3,colorMode);
        if(settingsStore.get(slot13, 0)!=colorMode){
            settingsStore.putDelay(slot13, colorMode);
        }
    }
    /**
     * Params 125 to 131 are sent from the raw input before bit 2 is adjusted. The MCU byte then
     * gets bit 2 set in portrait or cleared in landscape, and the landscape mask 0xfb also drops
     * any bits above bit 7. Only bits 7, 6, 5, 4, 3, 1 and 0 are kept and stored.
     */
    private void setAirFlags(int data) {
           CanbusFactory.sendParam(125,(data>>7)&0x1);
           CanbusFactory.sendParam(126,(data>>6)&0x1);
           CanbusFactory.sendParam(127,(data>>5)&0x1);
           CanbusFactory.sendParam(128,(data>>4)&0x1);
           CanbusFactory.sendParam(129,(data>>3)&0x1);
           CanbusFactory.sendParam(130,(data>>1)&0x1);
           CanbusFactory.sendParam(131,(data>>0)&0x1);
        // For example input 0x1FF in landscape sends 1 for all seven params, sends 0x1FF & 0xfb =
        // 0xFB to the MCU, and stores 1 in slots 14 to 20.
        if(App.getInstance().getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
            data=data|0x04;
        }else{
            data=data&0xfb;
        }
           ToolkitDev.writeMcu(227,198,2,4,data);

        airFlag7 = (data >> 7) & 1;
        if(settingsStore.get(slot14, 0)!=airFlag7){
            settingsStore.putDelay(slot14, airFlag7);
        }
        airFlag6 = (data >> 6) & 1;
        if(settingsStore.get(slot15, 0)!=airFlag6){
            settingsStore.putDelay(slot15, airFlag6);
        }
        airFlag5 = (data >> 5) & 1;
        if(settingsStore.get(slot16, 0)!=airFlag5){
            settingsStore.putDelay(slot16, airFlag5);
        }
        airFlag4 = (data >> 4) & 1;
        if(settingsStore.get(slot17, 0)!=airFlag4){
            settingsStore.putDelay(slot17, airFlag4);
        }
        airFlag3 = (data >> 3) & 1;
        if(settingsStore.get(slot18, 0)!=airFlag3){
            settingsStore.putDelay(slot18, airFlag3);
        }
        airFlag1 = (data >> 1) & 1;
        if(settingsStore.get(slot19, 0)!=airFlag1){
            settingsStore.putDelay(slot19, airFlag1);
        }
        airFlag0 = (data >> 0) & 1;
        if(settingsStore.get(slot20, 0)!=airFlag0){
            settingsStore.putDelay(slot20, airFlag0);
        }
    }

    /**
     * The frame id is the byte at start_pos, and data starts two bytes later; the byte at
     * start_pos + 1 is not read. Each case checks its own length with hasBytes and breaks when the
     * frame is too short.
     */
    @Override
    public void parseFrame(byte[] frame_data, int start_pos, int total_len) {
        // At least the id byte must exist; null or an empty range drops the frame.
        if (frame_data == null || !hasBytes(frame_data, start_pos, total_len, 1)) {
            return;
        }
        switch (frame_data[start_pos]){
            case 0x27:
                // The highest index read below is start_pos + 15, hence 16 bytes.
                if (!hasBytes(frame_data, start_pos, total_len, 16)) {
                    break;
                }
                // Byte 2 bits 7 to 4 and 2 to 0 go to separate params; bit 3 is not sent.
                CanbusFactory.sendParam(10,(frame_data[start_pos+2]>>7)&0x1);
                CanbusFactory.sendParam(11,(frame_data[start_pos+2]>>6)&0x1);
                CanbusFactory.sendParam(12,(frame_data[start_pos+2]>>5)&0x1);
                CanbusFactory.sendParam(13,(frame_data[start_pos+2]>>4)&0x1);
                CanbusFactory.sendParam(62,(frame_data[start_pos+2]>>2)&0x1);
                CanbusFactory.sendParam(65,(frame_data[start_pos+2]>>1)&0x1);
                CanbusFactory.sendParam(16,(frame_data[start_pos+2]>>0)&0x1);
                CanbusFactory.sendParam(18,(frame_data[start_pos+3]>>7)&0x1);
                CanbusFactory.sendParam(19,(frame_data[start_pos+3]>>6)&0x1);
                CanbusFactory.sendParam(20,(frame_data[start_pos+3]>>5)&0x1);
                CanbusFactory.sendParam(49,(frame_data[start_pos+3]>>4)&0x1);
                // Bits 3 to 0 of byte 3 form one value from 0 to 15 rather than a single bit.
                CanbusFactory.sendParam(21,(frame_data[start_pos+3]>>0)&0xf);
                // Masked with 0xff so a byte such as 0x80 reads as 128 rather than -128, which
                // keeps the 127 and 255 cases reachable.
                int airtemp_left =frame_data[start_pos+4]&0xff;
                int airtemp_right =frame_data[start_pos+5]&0xff;
                // With persist.fyt.reversetemp set, the left and right bytes are swapped before
                // mapping.
                if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    airtemp_left =frame_data[start_pos+5]&0xff;
                    airtemp_right =frame_data[start_pos+4]&0xff;
                }
                // Raw 0, 255 and 127 become -2, -3 and -1. Any other byte is passed on unchanged,
                // in the range 1 to 254 except 127.
                switch (airtemp_left){
                    case 0:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 255:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    case 127:
                        CanbusFactory.sendParam(27, -1);
                        break;
                    default:
                        CanbusFactory.sendParam(27,airtemp_left);
                        break;
                }
                switch (airtemp_right){
                    case 0:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    case 255:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    case 127:
                        CanbusFactory.sendParam(28, -1);
                        break;
                    default:
                        CanbusFactory.sendParam(28,airtemp_right);
                        break;
                }
                // Byte 6 bits 5 to 3 and 1 to 0 go to separate params; bits 7, 6 and 2 are not
                // sent.
                CanbusFactory.sendParam(33,(frame_data[start_pos+6]>>3)&0x1);
                CanbusFactory.sendParam(66,(frame_data[start_pos+6]>>1)&0x1);
                CanbusFactory.sendParam(37,(frame_data[start_pos+6]>>0)&0x1);
                CanbusFactory.sendParam(31,(frame_data[start_pos+6]>>5)&0x1);
                CanbusFactory.sendParam(32,(frame_data[start_pos+6]>>4)&0x1);
                // Byte 7 holds two 4-bit values: the high nibble goes to param 29 and the low
                // nibble to param 30.
                CanbusFactory.sendParam(29,(frame_data[start_pos+7]>>4)&0xf);
                CanbusFactory.sendParam(30,(frame_data[start_pos+7]>>0)&0xf);
                CanbusFactory.sendParam(53,(frame_data[start_pos+8]>>5)&0x1);
                CanbusFactory.sendParam(17,(frame_data[start_pos+8]>>4)&0x1);
                CanbusFactory.sendParam(22,(frame_data[start_pos+9]>>7)&0x1);
                CanbusFactory.sendParam(23,(frame_data[start_pos+9]>>6)&0x1);
                CanbusFactory.sendParam(24,(frame_data[start_pos+9]>>5)&0x1);
                CanbusFactory.sendParam(50,(frame_data[start_pos+9]>>4)&0x1);
                // Byte 11 is split the other way round, low nibble to param 88 and high nibble to
                // 89. Byte 10 is not read.
                CanbusFactory.sendParam(88,(frame_data[start_pos+11]>>0)&0xf);
                CanbusFactory.sendParam(89,(frame_data[start_pos+11]>>4)&0xf);
                CanbusFactory.sendParam(67,(frame_data[start_pos+12]>>7)&0x1);
                CanbusFactory.sendParam(46,(frame_data[start_pos+12]>>6)&0x1);
                CanbusFactory.sendParam(47,(frame_data[start_pos+12]>>5)&0x1);
                CanbusFactory.sendParam(43,(frame_data[start_pos+12]>>4)&0x1);
                CanbusFactory.sendParam(82,(frame_data[start_pos+12]>>3)&0x1);
                CanbusFactory.sendParam(83,(frame_data[start_pos+12]>>2)&0x1);
                CanbusFactory.sendParam(81,(frame_data[start_pos+12]>>1)&0x1);
                CanbusFactory.sendParam(85,(frame_data[start_pos+12]>>0)&0x1);
                // Same mapping of 0, 255 and 127 as the two temperatures.
                switch (frame_data[start_pos+13]&0xff){
                    case 0:
                        CanbusFactory.sendParam(40,-2);
                        break;
                    case 255:
                        CanbusFactory.sendParam(40,-3);
                        break;
                    case 127:
                        CanbusFactory.sendParam(40,-1);
                        break;
                    default:
                        CanbusFactory.sendParam(40,frame_data[start_pos+13]&0xff);
                        break;
                }
                switch (frame_data[start_pos+14]&0xff){
                    case 0:
                        CanbusFactory.sendParam(41,-2);
                        break;
                    case 255:
                        CanbusFactory.sendParam(41,-3);
                        break;
                    case 127:
                        CanbusFactory.sendParam(41,-1);
                        break;
                    default:
                        CanbusFactory.sendParam(41,frame_data[start_pos+14]&0xff);
                        break;
                }
                // Bit 3 alone goes to param 42, and bits 2 to 0 go as a value from 0 to 7 to param
                // 44.
                CanbusFactory.sendParam(42,(frame_data[start_pos+15]>>3)&0x1);
                CanbusFactory.sendParam(44,(frame_data[start_pos+15]>>0)&0x7);
                break;
            // Rear radar frame: each of bytes 2 to 5 goes through thirdOrDefault to one rear
            // sensor. Unlike frame 0x23, it never changes the radar mute.
            case 0x22:
                if (!hasBytes(frame_data, start_pos, total_len, 6)) {
                    break;
                }
                HandlerMain.radarRl(ControlHub.CommandPackets.thirdOrDefault(frame_data[start_pos + 2] & 0xFF));
                HandlerMain.radarRml(ControlHub.CommandPackets.thirdOrDefault(frame_data[start_pos + 3] & 0xFF));
                HandlerMain.radarRmr(ControlHub.CommandPackets.thirdOrDefault(frame_data[start_pos + 4] & 0xFF));
                HandlerMain.radarRr(ControlHub.CommandPackets.thirdOrDefault(frame_data[start_pos + 5] & 0xFF));
                break;
            case 0x24:
                if (!hasBytes(frame_data, start_pos, total_len, 4)) {
                    break;
                }
                int flag7 = (frame_data[start_pos+2]>>7)&0x1;
                int flag6 = (frame_data[start_pos+2]>>6)&0x1;
               // With reverseFlag set, bits 7 and 6 swap between params 1 and 2.
               if(CanBusState.reverseFlag==0) {
                   CanbusFactory.sendParam(2, flag7);
                   CanbusFactory.sendParam(1, flag6);
               }else{
                   CanbusFactory.sendParam(2, flag6);
                   CanbusFactory.sendParam(1, flag7);
               }
                // Bits 5 to 2 of byte 2 go to params 4, 3, 5 and 0; bits 1 and 0 are not sent.
                CanbusFactory.sendParam(4,(frame_data[start_pos+2]>>5)&0x1);
                CanbusFactory.sendParam(3,(frame_data[start_pos+2]>>4)&0x1);
                CanbusFactory.sendParam(5,(frame_data[start_pos+2]>>3)&0x1);
                CanbusFactory.sendParam(0,(frame_data[start_pos+2]>>2)&0x1);
                // Bits 4 to 6 of byte 3 go to params 118 to 120. Bit 5 is also kept in parkFlag
                // below, and bit 0 in videoIgnoreFlag.
                CanbusFactory.sendParam(118,(frame_data[start_pos+3]>>4)&0x1);
                CanbusFactory.sendParam(119,(frame_data[start_pos+3]>>5)&0x1);
                CanbusFactory.sendParam(120,(frame_data[start_pos+3]>>6)&0x1);
                // The flag is stored on every change, even while sHostbackcarEnable is set. A change that
                // arrives while locked is consumed and is not acted on once the lock clears.
                if(videoIgnoreFlag!=((frame_data[start_pos+3]>>0)&0x1)) {
                    videoIgnoreFlag=((frame_data[start_pos+3]>>0)&0x1);
                    if (DataMain.sHostbackcarEnable == 0) {
                        if (videoIgnoreFlag == 1) {
                            // cmd 2 reads this property and skips applying dimLevel while it is
                            // true.
                            SystemProperties.set("persist.lesc.video.ignore", "true");
                            // The page check below runs only after this 50 ms pause; the release
                            // branch waits 100 ms before its own check.
                            ToolkitApp.threadSleep(50L);
                            if (!JumpPage.isCarUiTop()) {
                                // videoSuspended is set only when this path itself brought the
                                // primary page forward. The release branch below sends key 6 and
                                // restores the saved level only in that case.
                                videoSuspended = true;
                                JumpPage.carUI();
                                // This check reads ro.fyt.realplatform, not the ro.fyt.platform
                                // property that setSoundState uses.
                                if("6318".equals(Utils.getPropForString("ro.fyt.realplatform", ""))) {
                                    int tempStep=0;
                                    // For example sVolSrc 20 with percent 50 of a maximum of 100
                                    // gives step 10.
                                    if (DataSound.sBackcarMute == 0) {
                                        // Adding 0.5 before the int cast rounds a non-negative
                                        // result to the nearest step.
                                        tempStep = (int) ((DataSound.sVolSrc * DataSound.sBackcarPercent / DataSound.sBackcarPercentMax) + 0.5f);
                                    }
                                    // channelCount is kept in savedBrightness so the release
                                    // branch can reapply it. tempStep stays 0 unless xPosition is
                                    // 0.
                                    savedBrightness = DataSound.sVolSrc;
                                    HandlerSound.volSrc(tempStep);
                                }
                            }
                            // The radar mute is cleared every time the flag turns on, whether or
                            // not the page was brought forward.
                            HandlerMain.radar(0);
                            if(!"6318".equals(Utils.getPropForString("ro.fyt.realplatform", ""))) {
                                ((Chip) DataChip.sChip).applayReversingFlag(2, true);
                            }
                        } else if (videoIgnoreFlag == 0) {
                            // As in the set branch, the reversing flag is only touched off 6318.
                            if(!"6318".equals(Utils.getPropForString("ro.fyt.realplatform", ""))) {
                                ((Chip) DataChip.sChip).applayReversingFlag(2, false);
                            }

                            ToolkitApp.threadSleep(100L);
                            if(videoSuspended&&JumpPage.isCarUiTop()) {
                                // A press then a release of key 6, in the same 0-then-1 order the
                                // other key paths use.
                                ControlHub.CanbusKeys.sendKey(6, 0);
                                ControlHub.CanbusKeys.sendKey(6, 1);
                            }
                            if(videoSuspended&&"6318".equals(Utils.getPropForString("ro.fyt.realplatform", ""))) {
                                HandlerSound.volSrc(savedBrightness);
                            }
                            // The property is cleared and videoSuspended reset whether or not the
                            // page check above passed.
                            SystemProperties.set("persist.lesc.video.ignore", "false");
                            videoSuspended =false;
                        }
                    }
                }
                if(parkFlag!=((frame_data[start_pos+3]>>5)&0x1)) {
                    parkFlag = (frame_data[start_pos + 3] >> 5) & 0x1;

                    // settleCount is 5 only while the settle sequence is not counting down. It
                    // starts at 0, so before initTask has run parking never mutes here. Any
                    // parkFlag change that fails this test unmutes.
                    if(parkFlag==1&&videoIgnoreFlag==0&&settleCount==5&&!JumpPage.isCarUiTop()){
                        HandlerMain.radar(1);
                    }else{
                        HandlerMain.radar(0);
                    }
                }
                break;
            case 0x23:
                if (!hasBytes(frame_data, start_pos, total_len, 6)) {
                    break;
                }
                // All four bytes zero unmutes. A change from the last frame mutes only while
                // parked, with video not ignored and the primary page not in front; it then sets
                // radarnum to 8 and posts the countdown task.
                int flagG = frame_data[start_pos + 2] & 0xff;
                int flagH = frame_data[start_pos + 3] & 0xff;
                int flagI = frame_data[start_pos + 4] & 0xff;
                int flagJ = frame_data[start_pos + 5] & 0xff;
                if(flagG==0&&flagH==0&&flagI==0&&flagJ==0){
                    HandlerMain.radar(0);
                }else if(ControlHub.CommandPackets.RadarFl !=flagG|| ControlHub.CommandPackets.RadarFml !=flagH|| ControlHub.CommandPackets.RadarFmr !=flagI|| ControlHub.CommandPackets.RadarFr !=flagJ) {
                    if(parkFlag==1&&videoIgnoreFlag==0&&!JumpPage.isCarUiTop()) {
                        HandlerMain.radar(1);
                        ControlHub.CommandPackets.radarnum=8;
                        ControlHub.CanbusKeys.postTask(ControlHub.CommandPackets.countdownTask);
                    }
                }
                // Saved after the comparison so the next frame compares against this one.
                ControlHub.CommandPackets.RadarFl =flagG;
                ControlHub.CommandPackets.RadarFml =flagH;
                ControlHub.CommandPackets.RadarFmr =flagI;
                ControlHub.CommandPackets.RadarFr =flagJ;
                // The same four bytes are read again for the display, so the sensors follow every
                // frame whatever the mute test decided.
                int flagA = frame_data[start_pos + 2] & 0xff;
                int flagB = frame_data[start_pos + 3] & 0xff;
                int flagC = frame_data[start_pos + 4] & 0xff;
                int flagD = frame_data[start_pos + 5] & 0xff;
                HandlerMain.radarFl(ControlHub.CommandPackets.thirdOrDefault(flagA));
                HandlerMain.radarFml(ControlHub.CommandPackets.thirdOrDefault(flagB));
                HandlerMain.radarFmr(ControlHub.CommandPackets.thirdOrDefault(flagC));
               HandlerMain.radarFr(ControlHub.CommandPackets.thirdOrDefault(flagD));
                break;
            // Only bits 5 and 4 of byte 2 are read; the third argument is always 0.
            case 0x35:
                if (!hasBytes(frame_data, start_pos, total_len, 3)) {
                    break;
                }
                ControlHub.CommandPackets.applyLightStates(((frame_data[start_pos + 2] >> 5) & 0x1), ((frame_data[start_pos + 2] >> 4) & 0x1), 0);
            break;
            case 0x12:
                if (!hasBytes(frame_data, start_pos, total_len, 3)) {
                    break;
                }
                // carUiType is compared as a signed byte and starts at -1, so a first frame
                // carrying 0xff is not seen as a change. Only a change to 3 launches the car UI,
                // and only if it is not already on top.
                if(carUiType!=frame_data[start_pos + 2]){
                    carUiType=frame_data[start_pos + 2];
                    if(carUiType==3) {
                     if(  !JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)){
                         JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                     }
                    }
                }
                // Sent on every 0x12 frame, changed or not, as the unsigned byte: 0xff gives param
                // 255 while carUiType holds -1.
                CanbusFactory.sendParam(109,frame_data[start_pos + 2] & 0xff);
                break;
            // Bytes 2 and 3 are passed as signed bytes; sendSteerAngleSigned16 builds the angle
            // from them.
            case 0x29:
                if (!hasBytes(frame_data, start_pos, total_len, 4)) {
                    break;
                }
                CanbusFactory.sendSteerAngleSigned16((frame_data[start_pos + 2]), (frame_data[start_pos + 3]), false, 10752);
                break;
            case 0x30:
                // Reads total_len - 2 bytes after the two header bytes; total_len 2 gives an empty
                // name. The bytes are decoded with the platform default charset.
                if (total_len < 2 || !hasBytes(frame_data, start_pos, total_len, total_len)) {
                    break;
                }
                CanbusFactory.setDisplayName(new String(frame_data, start_pos + 2, total_len - 2));
                break;
            case 0x20:
                if (!hasBytes(frame_data, start_pos, total_len, 4)) {
                    break;
                }
                byte value=frame_data[start_pos + 2];
                byte value1=frame_data[start_pos + 3];
                // For example bytes 0x05, 0x01 find row 4, press key 2 and set matchIndex to 4. A
                // later frame 0x00, 0x00 finds no row, keeps matchIndex, and releases key 2.
                lastCmd=value&0xff;
                int i=0;
                // The search leaves i equal to pairTable.length when the code is not in the table.
                for(; i<pairTable.length&&lastCmd!=pairTable[i][0];i++);
                // Code 0 and unknown codes keep the previous matchIndex, so the release that
                // follows them refers to the last matched key.
                if(lastCmd!=0x00&&i<pairTable.length)matchIndex=i;
                switch (lastCmd){
                    case 19:
                        // The second byte is a repeat count: value1 3 sends three presses (0)
                        // followed by one release (1).
                        for(int c=0;c<(value1&0xff);c++) {
                                ControlHub.CanbusKeys.sendKey(31, 0);
                        }
                        ControlHub.CanbusKeys.sendKey(31, 1);
                        break;
                    // Code 20 repeats the scheme of code 19 with key 30.
                    case 20:for(int c=0;c<(value1&0xff);c++) {
                        ControlHub.CanbusKeys.sendKey(30, 0);
                            }
                        ControlHub.CanbusKeys.sendKey(30, 1);
                        break;
                    // Code 32 sends no key; value 1 brings the primary page forward when it is not
                    // already on top.
                    case 32:
                     if((value1&0xff)==1&&!JumpPage.isCarUiTop()) {
                            JumpPage.carUI();
                        }
                        break;
                    default:
                        // Value 1 presses the mapped key. Value 0 releases the key remembered in
                        // matchIndex and then sets it to 0xFF so a second release sends nothing.
                        // Other values do nothing. Codes 19, 20 and 32 are handled above and never
                        // reach this lookup.
                        if((value1&0xff)==1){
                            // i below the table length means the code was found; an unknown code
                            // with value 1 sends nothing.
                            if(i<pairTable.length){
                                ControlHub.CanbusKeys.sendKey(pairTable[i][1],0);
                            }
                        }else if((value1&0xff)==0){
                            // matchIndex below the table length already excludes 0XFF, so the
                            // second test never changes the outcome.
                            if(matchIndex<pairTable.length&&matchIndex!=0XFF){
                                ControlHub.CanbusKeys.sendKey(pairTable[matchIndex][1],1);
                            }
                            matchIndex=0XFF;
                        }
                        break;
                }
                break;
            // Unknown frame ids return with no effect.
            default:
                return;
        }

    }

    /**
     * Checks that count bytes exist both within the declared frame length and within the array
     * from start_pos. The bound is written as length minus start_pos, not start_pos plus count, so
     * a large start_pos cannot overflow; e.g. length 10 and start_pos 4 allow count up to 6.
     */
    private static boolean hasBytes(byte[] frame_data, int start_pos, int total_len, int count) {
        return start_pos >= 0 && count <= total_len && count <= frame_data.length - start_pos;
    }

    /**
     * Always returns null; no get request is answered here.
     */
    @Override
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) {
        return null;
    }
}
