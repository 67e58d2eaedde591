/*
 * Turns one user level plus shared global state into levels for the Bluetooth, player, radio,
 * navigation, voice-assistant, notification and mix outputs, written through VolumeControl and a
 * JNI mix command. applyVolume stores the level and lifts the amp mute on its first positive
 * change; updateVolume derives its own level from EqState.filteredValue or boxedValue and rebuilds
 * every stream, branching on call activity, prompt sounds and source id. setUserMute and muteAmp
 * zero or restore the streams, and the muted field mirrors the hardware mute sent through
 * SoundManager when DataState.armMuteAmp is set.
 */
package app.sound;

import android.util.Log;

import com.valdetra.jni.ToolsJni;

import app.bluetooth.BtController;
import app.bluetooth.BtState;
import app.control2.ModelConfig;
import app.core.VolumeControl;
import app.radio2.TimeState;
import app.settings.DataState;
import app.settings.MainController;
import module.sound.AudioDevice;

public class VolumeController2 extends AudioDevice {
    public boolean muted = true;

    public VolumeController2() {
        this(1, 1);
        // muted is already true here, so with the arm-mute flag set the amp starts muted until a
        // positive level arrives.
        if(this.muted && DataState.armMuteAmp) {
            SoundManager.applyMute(16, true);
        }
    }

    @Override
    public void applyVolume(int vol, boolean isForce) {
        if(vol >= 0 && vol < 36) {
            // With isForce an unchanged level passes this check, but since it equals this.vol it
            // only reaches the log.
            if(!isForce && vol == this.vol) {
                return;
            }
            Log.e("soundMute", "volune vol = " + vol + " this.vol = " + this.vol);
            if(vol != this.vol) {
                // Only the step from muted to a positive level unmutes; dropping to 0 does not
                // mute here.
                if(this.muted && vol > 0) {
                    if (DataState.armMuteAmp) {
                        SoundManager.applyMute(16, false);
                    }
                    this.muted = false;
                    Log.e("soundMute", "mute vol unmute = " + vol + " this.vol = " + this.vol);
                }

                this.vol = vol;
            }
        }
    }

    /**
     * Rounds half up: maxVol 15, vol 10, gridSize 40 gives 3.75 + 0.5 = 4.25, truncated to 4.
     */
    public final int scaleVolume(int maxVol, int vol) {
        return (int)(maxVol * ((float)vol / EqState.gridSize) + 0.5F);
    }

    @Override
    public void updateVolume() {
        int sourceId = DataState.currentAppId;
        // && binds tighter than ||, so the extra-call check counts only for source 15, while
        // callActive == 1 or debugFlag alone mark a call.
        boolean isCallActive = BtState.callActive == 1 || BtState.debugFlag || MainController.getInstance().isExtraCalling() && sourceId == 15;  // 通话状态

        boolean isVaSpeaking = DataState.flagA != 0 || DataState.flagB != 0;                                       // 语音活动
        int userVolume = EqState.filteredValue;
        // The null check comes first so unboxing in the comparison cannot throw.
        if (boxedValue != null && boxedValue > 0) {
            userVolume = boxedValue;
        }

        // A non-negative selectedSlot caps the level, so 30 with slot 20 becomes 20, and the clamp
        // below also floors it at 0; a negative slot disables both.
        if (EqState.selectedSlot >= 0 && userVolume > EqState.selectedSlot) {
            userVolume = EqState.selectedSlot;
        }

        // This class returns 1 for every id, so the sourceState == 0 tests below hold only in an
        // override.
        int sourceState = this.getSourceState(sourceId);
        if (EqState.selectedSlot >= 0) {
            userVolume = Math.max(0, Math.min(userVolume, EqState.selectedSlot));
        }

        int naviVolume = this.scaleVolume(VolumeControl.getNaviVolumeMax(), userVolume);
        int vaVolume = this.scaleVolume(VolumeControl.getVaVolumeMax(), userVolume);
        int notifyVolume = this.scaleVolume(VolumeControl.getNotifyVolumeMax(), userVolume);
        // The mask keeps the low 16 bits except the bits worth 16 and 256; any other set bit mutes
        // all outputs unless a call is active, so levelIndex 0x110 passes and 0x111 mutes.
        if ((EqState.levelIndex & 65535 & -257 & -17) != 0 && !isCallActive) {
            this.setUserMute(true);
            return;
        }

        boolean mixOn;
        int mixVol;
        int btVolume;
        int playerVolume;
        int radioVolume;
        if (isCallActive) {
            // During a call modeIndex is a floor, but a Bluetooth mute still forces 0 afterwards.
            if (userVolume < EqState.modeIndex) {
                userVolume = EqState.modeIndex;
            }

            if (BtController.isMuted()) {
                userVolume = 0;
            }

            if (this.mixEnabled) {
                mixOn = userVolume > 0;
                mixVol = userVolume;
            } else {
                mixOn = false;
                mixVol = 0;
            }

            // Bluetooth is scaled again by a2dpVolume out of a2dpVolumeMax and rounded; all other
            // streams go silent while vaVolume keeps its earlier value.
            btVolume = (int)(this.scaleVolume(VolumeControl.getBtVolumeMax(), userVolume) * BtState.a2dpVolume / BtState.a2dpVolumeMax + 0.5F);
            notifyVolume = 0;
            naviVolume = 0;
            radioVolume = 0;
            playerVolume = 0;
        } else {
            // Ducks to vaDuckVolume / vaDuckVolumeMax of the level, or 0 when vaMuteAll is set: 20
            // with 5 of 10 gives 10.5, so 10. The prompt streams are then rescaled from it.
            if (isVaSpeaking) {
                userVolume = (int)(EqState.vaMuteAll == 0 ? userVolume * EqState.vaDuckVolume / EqState.vaDuckVolumeMax + 0.5F : 0.0F);
                naviVolume = this.scaleVolume(VolumeControl.getNaviVolumeMax(), userVolume);
                vaVolume = this.scaleVolume(VolumeControl.getVaVolumeMax(), userVolume);
                notifyVolume = this.scaleVolume(VolumeControl.getNotifyVolumeMax(), userVolume);
            }

            // Zero after capping or ducking mutes everything and skips every write below.
            if (userVolume == 0) {
                this.setUserMute(true);
                return;
            }

            boolean tipAudio = EqState.popupTipPlaying != 0;
            boolean voiceAudio = EqState.voicePlaying != 0;
            boolean naviAudio = EqState.naviPlaying != 0;
            boolean mixNavi = (tipAudio || voiceAudio || naviAudio) && sourceState == 0;
            if (this.mixEnabled && sourceId == 2) {
                mixVol = userVolume;
            } else if (mixNavi) {
                // mix level for navigation is derived from slot 7 of the tables
                int stop = EqState.stopTable[7];
                int offset = EqState.countTable[7] - stop / 2;
                // With navigation audio the mix is level times (1 + offset / stop): stop 10 and
                // count 8 give offset 3, so 20 becomes 20 + 60 / 10 = 26. stop must then be
                // non-zero since the division is integer; tip or voice audio alone keeps the plain
                // level.
                mixVol = (int)(!naviAudio ? userVolume : 0.5F + (userVolume + offset * userVolume / stop));
            } else {
                mixVol = 0;
            }

            mixOn = mixVol > 0;
            Log.e("sound",
                    "========================>>>>>   002   tipAudio = " + tipAudio + "  voiceAudio = " + voiceAudio + "  naviAudio = "
                    + naviAudio + "   DataMain.sArmMuteAndAmpMute = " + DataState.armMuteAmp);

            // a value of -1 leaves that stream's volume unchanged
            int streamVolume;
            // Branches run in priority order: voice, tip, navigation mix, then by source. Voice
            // leaves only the voice-assistant stream audible.
            if (voiceAudio) {
                vaVolume = this.scaleVolume(getDeviceLimitB(), userVolume);
                streamVolume = 0;
                radioVolume = 0;
                btVolume = 0;
                naviVolume = 0;
                notifyVolume = 0;
            } else if (tipAudio) {
                // A tip sets player and notification from the level, keeps the navigation and
                // voice values, leaves radio unchanged and silences Bluetooth.
                streamVolume = this.scaleVolume(getDeviceVolume(), userVolume);
                notifyVolume = this.scaleVolume(VolumeControl.getNotifyVolumeMax(), userVolume);
                radioVolume = -1;
                btVolume = 0;
            } else if (mixOn && naviAudio) {
                // The main level itself is ducked; player and radio are marked -1.
                userVolume = naviDuckVolume(userVolume);
                streamVolume = -1;
                radioVolume = -1;
                btVolume = 0;
            } else if (sourceId == 1) {
                // Source 1 writes player and radio only in TimeState.mode 3; taking the minimum
                // means ducking can only lower a level.
                if (TimeState.mode == 3) {
                    streamVolume = this.scaleVolume(getDeviceVolume(), userVolume);
                    radioVolume = this.scaleVolume(getRadioDeviceVolume(), userVolume);
                    if (naviAudio) {
                        streamVolume = Math.min(streamVolume, naviDuckVolume(streamVolume));
                    }
                    if (naviAudio) {
                        radioVolume = Math.min(radioVolume, naviDuckVolume(radioVolume));
                    }
                } else {
                    streamVolume = -1;
                    radioVolume = -1;
                }
                btVolume = 0;
            } else if (sourceId == 2 || sourceId == 3 || sourceId == 15) {
                // Sources 2, 3 and 15 drive Bluetooth; either DataState mute flag zeroes it, and a
                // BtController mute also zeroes the main level.
                btVolume = this.scaleVolume(getDeviceMaxVolume(), userVolume);
                if (naviAudio) {
                    btVolume = Math.min(btVolume, naviDuckVolume(btVolume));
                }
                if (DataState.btMuteLevel > 0 || DataState.btMuteActive) {
                    btVolume = 0;
                }
                if (BtController.isMuted()) {
                    btVolume = 0;
                    userVolume = 0;
                }
                if (MainController.getInstance().isExtraCalling()) {
                    naviVolume = 0;
                }
                streamVolume = 0;
                radioVolume = -1;
            } else if (sourceId == 16) {
                // Source 16 drives both Bluetooth and player, each ducked on its own.
                int btScaled = this.scaleVolume(getDeviceMaxVolume(), userVolume);
                int deviceScaled = this.scaleVolume(getDeviceVolume(), userVolume);
                btVolume = naviAudio ? Math.min(btScaled, naviDuckVolume(btScaled)) : btScaled;
                streamVolume = naviAudio ? Math.min(deviceScaled, naviDuckVolume(deviceScaled)) : deviceScaled;
                radioVolume = -1;
            } else {
                streamVolume = this.scaleVolume(getDeviceVolume(), userVolume);
                if (naviAudio) {
                    streamVolume = naviDuckVolume(streamVolume);
                }
                // Only sources 8, 9 and 10 silence the radio here.
                switch (sourceId) {
                    case 8:
                    case 9:
                    case 10:
                        radioVolume = 0;
                        break;
                    default:
                        radioVolume = -1;
                        break;
                }
                btVolume = 0;
            }

            // A positive position silences the player whatever the branch chose.
            if (EqState.position > 0) {
                playerVolume = 0;
            } else {
                playerVolume = streamVolume;
            }
        }

        boolean ampMute = EqState.loopIndex == 1;
        boolean hasMainVol;
        boolean applyMain;
        // When isAnalogWithoutAudio holds, the main level is not set and the amp is muted through
        // setUserMute.
        if (this.isAnalogWithoutAudio(sourceId)) {
            hasMainVol = true;
            ampMute = true;
            applyMain = false;
        } else {
            Log.e("sound", "fix Stream =========  <<<<< *** >>>>>>  vol");
            Log.e("sound", "========================>>>>>   002  mixOn = " + mixOn + "  mixVol = " + mixVol + " vol = " + userVolume);
            // Read as (mixEnabled && sourceId == 2) || sourceState == 0; otherwise the main level
            // stays only while the mix is off.
            if (this.mixEnabled && sourceId == 2 || sourceState == 0) {
                hasMainVol = true;
            } else {
                hasMainVol = !mixOn;
            }

            Log.e("sound", "========================>>>>>   hasMainVol = " + hasMainVol);
            applyMain = true;
        }

        // The per-stream writes below run afterwards and replace the zeros set here for any stream
        // not marked -1; the mix-off and amp mute remain.
        if (!applyMain && ampMute) {
            this.setUserMute(ampMute);
        }

        if (btVolume != -1) {
            VolumeControl.setBtVolume(btVolume);
        }

        if (playerVolume != -1) {
            VolumeControl.setPlayerVolume(playerVolume);
        }

        if (radioVolume != -1) {
            VolumeControl.setRadioVolume(radioVolume);
        }

        VolumeControl.setNaviVolume(naviVolume);
        VolumeControl.setVaVolume(vaVolume);
        // Model 59 gets no notification level from this path.
        if (!ModelConfig.isModel(59)) {
            VolumeControl.setNotifyVolume(notifyVolume);
        }

        // Main level, mix flag and amp mute go out in this order, on the normal path only.
        if (applyMain) {
            setVolumeNoAnim(hasMainVol ? userVolume : 0);
            setMixVolume(mixOn ? mixVol : 0);
            muteAmp(ampMute);
        }

        Log.d("sound", "vol = " + userVolume + "    " + VolumeControl.describeVolumes() + " mutePlayer " + VolumeControl.isPlayerMuted() + "   appid : " + sourceId);
    }

    @Override
    public void setMixVolume(int vol) {
        // Any positive level counts as 1, so 26 becomes 1; an unchanged flag returns early, so the
        // native command is sent only on a change.
        int newMixVolume = vol > 0 ? 1 : 0;
        if (this.mixVolume == newMixVolume) {
            return;
        }
        this.mixVolume = newMixVolume;
        EqState.yCount = newMixVolume;
        EqChannels.timerW.refresh();
        ToolsJni.cmd_2_soundMix(newMixVolume);
    }

    @Override
    public void setUserMute(boolean mute) {
        if (mute) {
            VolumeControl.setBtVolume(0);
            VolumeControl.setPlayerVolume(0);
            VolumeControl.setRadioVolume(0);
            VolumeControl.setNaviVolume(0);
            VolumeControl.setVaVolume(0);
            VolumeControl.setNotifyVolume(0);
            setMixVolume(0);
        } else {
            // Rebuilds each stream from this.vol with the same round-half-up rule as scaleVolume;
            // radio uses its own maximum and notification scales by getNotifyType.
            float radioTempVol = VolumeControl.getRadioVolumeMax();
            float tempVol = vol;
            float rate = EqState.gridSize;
            int btTmpVol = (int) (getDeviceMaxVolume() * (((float) this.vol) / ((float) EqState.gridSize)) + 0.5F);
            int deviceTmpVol = (int) (getDeviceVolume() * (((float) this.vol) / ((float) EqState.gridSize)) + 0.5F);
            int naviTmpVol = (int) (VolumeControl.getNaviVolumeMax() * (((float) this.vol) / ((float) EqState.gridSize)) + 0.5F);
            int vaTmpVol = (int) (getDeviceLimitB() * (((float) this.vol) / ((float) EqState.gridSize)) + 0.5F);
            VolumeControl.setBtVolume(btTmpVol);
            VolumeControl.setPlayerVolume(deviceTmpVol);
            VolumeControl.setRadioVolume((int) ((tempVol / rate * radioTempVol) + 0.5F));
            VolumeControl.setNaviVolume(naviTmpVol);
            VolumeControl.setVaVolume(vaTmpVol);
            VolumeControl.setNotifyVolume(scaleVolume(VolumeControl.getNotifyType(), vol));
            if (mixVolume > 0) {
                setMixVolume(mixVolume);
            }
        }
        // The amp stays muted when the stored level is 0, even if unmute was asked.
        boolean userMute = mute || vol == 0;
        muteAmp(userMute);
    }

    @Override
    public void muteAmp(boolean mute) {
        // The base class is told first; the muted flag and hardware mute change only on a real
        // transition.
        super.muteAmp(mute);
        if (!this.muted && mute) {
            if(DataState.armMuteAmp) {
                SoundManager.applyMute(16, true);
            }
            this.muted = true;
            Log.e("soundMute", "mute vol = " + this.vol + " this.vol = " + this.vol + " mute: " + mute);
        } else if(this.muted && !mute) {
            if(DataState.armMuteAmp) {
                SoundManager.applyMute(16, false);
            }
            this.muted = false;
            Log.e("soundMute", "mute vol = " + this.vol + " this.vol = " + this.vol + " mute: " + mute);
        }
    }

    public VolumeController2(int i, int i1) {
        super(i, i1);
    }

    @Override
    public void initDevice() {
    }

    @Override
    public int[] getEqCurve() {
        // No EQ curve is supplied; callers get null.
        return null;
    }

    @Override
    public int getSourceState(int param) {
        return 1;
    }

    @Override
    public void onModeChanged(int mode) {
    }
}
