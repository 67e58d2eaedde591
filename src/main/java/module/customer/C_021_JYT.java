/*
 * Configures the JYT profile and links it to an external navigation app through broadcasts. in()
 * subscribes sourceChangedTask to ten source, media and radio events and registers
 * ControlReceiver. Every change then calls broadcastSourceData, which sends the current source,
 * radio presets or track details, while incoming intents switch source, tune the radio or step
 * tracks. eqTask adjusts SB_SRC_DEF for sModuleId 1. out() must remove the same ten subscriptions
 * and unregister the receiver, so any listener added in in() needs a matching removal there.
 */
package module.customer;

import module.sound.DataSound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import module.dvd.DataDvd;
import app.App;
import module.bt.DataBt;
import chip.HandlerChip;
import chip.DataChip;
import app.ToolkitApp;
import app.device.DeviceState;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import bsp.BspKeyFactory;
import bsp.DataBspKey;
import module.radio.EventRadio;
import module.radio.DataRadio;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import store.DataStore;
import util.JumpPage;
import util.HandlerRemove;
import app.util.ScheduledCallbackQueue;

public class C_021_JYT extends CustomerBase {
    /**
     * Same action string as the Intent built in broadcastSourceData, which uses the literal rather
     * than this field.
     */
    public final String navigationAction = "com.mxnavi.mxnavi.SEND_SOURCE_DATA_TO_MXNAVI";
    /**
     * Holds the registered receiver between in() and out(). It is null before
     * registerControlReceiver runs and after out() has unregistered it.
     */
    public ControlReceiver controlReceiver;
    public Runnable eqTask = new Runnable() {
        @Override
        public void run() {
            // For sModuleId 1 this writes six SB_SRC_DEF entries in place; other ids leave the
            // table unchanged.
            if (DataSound.sModuleId == 1) {
                int[] sbDefaults = DataSound.SB_SRC_DEF;
                sbDefaults[0] = 10;
                sbDefaults[5] = 8;
                sbDefaults[8] = 10;
                sbDefaults[3] = 8;
                sbDefaults[4] = 8;
                sbDefaults[6] = 7;
            }
        }
    };
    public Runnable sourceChangedTask = new Runnable() {
        @Override
        public void run() {
            C_021_JYT.this.broadcastSourceData();
        }
    };

    @Override
    public void out() {
        super.out();
        EventSound.NE_MODULE_ID.removeNotify(this.eqTask);
        EventMain.NE_APP_ID.removeNotify(this.sourceChangedTask);
        EventSound.NE_MUTE_SRC.removeNotify(this.sourceChangedTask);
        EventMain.NE_ID3_TITLE.removeNotify(this.sourceChangedTask);
        EventMain.NE_ID3_ARTIST.removeNotify(this.sourceChangedTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.sourceChangedTask);
        EventMain.NE_REPEAT_MODE.removeNotify(this.sourceChangedTask);
        EventMain.radioBus.removeNotify(this.sourceChangedTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.sourceChangedTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.sourceChangedTask);
        EventRadio.NE_RADIO_CHANNEL.removeNotify(this.sourceChangedTask);
        // The null check and reset let out() run again without a second unregisterReceiver call
        // for the same receiver.
        if (this.controlReceiver != null) {
            App.getInstance().unregisterReceiver(this.controlReceiver);
            this.controlReceiver = null;
        }
    }

    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            return;
        }
        DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
        ToolkitDev.selectI2cPort();
        // Platform 6 returns early, so only other platforms reset DataDvd.stateFlag and map slot
        // 15 in the channel and SB tables. configSofia type 1 writes the same two slots.
        DataDvd.stateFlag = 0;
        CmdSound3702.APP_ID_MAP_CHANNEL[15] = 3;
        DataSound.APP_ID_MAP_SB[15] = 1;
    }

    /**
     * Handles the navigation app's control intents, acting on the current DataMain.sAppId: 1 is
     * treated as radio, 3 as Bluetooth audio and 8 as media playback. Other ids are ignored.
     */
    public class ControlReceiver extends BroadcastReceiver {
        public ControlReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This action is not part of the else-if chain below. After the broadcast none of the
            // later actions match, so nothing else runs.
            if ("com.mxnavi.mxnavi.CMD_NAVI_STARTED".equals(action)) {
                C_021_JYT.this.broadcastSourceData();
            }
            if ("com.mxnavi.mxnavi.MXNAVI_SWTICH_TO_CTL".equals(action)) {
                // Opens the page for the active source: app 1 relaunches the current app, 3 forces
                // the Bluetooth audio page and 8 opens the audio player.
                int appId = DataMain.sAppId;
                if (appId != 1) {
                    if (appId != 3) {
                        if (appId == 8) {
                            JumpPage.audioPlayer();
                            return;
                        }
                        return;
                    }
                    JumpPage.btPageBtAvForce();
                } else {
                    JumpPage.launchCurrentApp();
                }
            } else if ("com.mxnavi.mxnavi.MXNAVI_CHANGE_SRC_TYPE".equals(action)) {
                // SrcType 2 selects app 8 and starts playback, 3 selects app 1 and 4 selects app
                // 3. Any other value, including the default 0, does nothing.
                int srcType = intent.getIntExtra("SrcType", 0);
                if (srcType != 2) {
                    if (srcType != 3) {
                        if (srcType == 4) {
                            DataMain.sCmd.appId(3);
                        }
                    } else {
                        DataMain.sCmd.appId(1);
                        // The source data is resent 500 ms after switching to app 1, so the
                        // broadcast reads sAppId and radio state half a second after the switch
                        // instead of immediately.
                        HandlerRemove.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                C_021_JYT.this.broadcastSourceData();
                            }
                        }, 500);
                    }
                } else {
                    DataMain.sCmd.appId(8);
                    ToolkitApp.mediaPlay(DataMain.sAppId);
                }
            } else if ("com.mxnavi.mxnavi.MXNAVI_CHANGE_RADIO_FREQ".equals(action)) {
                // The frequency arrives as a long and is narrowed to int. It is applied only while
                // app 1 is active.
                int freq = (int) intent.getLongExtra("RadioFreq", 0);
                if (DataMain.sAppId == 1) {
                    int band = DataRadio.sBand;
                    // frequencies in this band are sent scaled by 10
                    if (band >= 65536 && band < 131072) {
                        // Reverses the times-10 scaling in broadcastSourceData: a received 10170
                        // becomes 1017 before DataRadio.sCmd.freq(1, 1017).
                        freq /= 10;
                    }
                    DataRadio.sCmd.freq(1, freq);
                }
            } else if ("com.mxnavi.mxnavi.MXNAVI_PLAY_INFO".equals(action)) {
                // PlayInfo 0 is next, 1 is previous, 2 is play or pause and 4 is seek down. Radio
                // has no play or pause, and only radio seeks. For example, PlayInfo 1 with app 3
                // calls btavPrev().
                int playInfo = intent.getIntExtra("PlayInfo", 0);
                int appId = DataMain.sAppId;
                if (playInfo != 0) {
                    if (playInfo != 1) {
                        if (playInfo != 2) {
                            if (playInfo == 4 && appId == 1) {
                                DataRadio.sCmd.seekDown();
                            }
                        } else if (appId != 3) {
                            if (appId == 8) {
                                ToolkitApp.mediaPlayPause(appId);
                            }
                        } else {
                            DataBt.sCmd.btavPlayPause();
                        }
                    } else if (appId != 1) {
                        if (appId != 3) {
                            if (appId == 8) {
                                ToolkitApp.mediaPrev(appId);
                            }
                        } else {
                            DataBt.sCmd.btavPrev();
                        }
                    } else {
                        DataRadio.sCmd.prevChannel();
                    }
                } else if (appId != 1) {
                    if (appId != 3) {
                        if (appId == 8) {
                            ToolkitApp.mediaNext(appId);
                        }
                    } else {
                        DataBt.sCmd.btavNext();
                    }
                } else {
                    DataRadio.sCmd.nextChannel();
                }
            }
        }
    }

    /**
     * Creates a new receiver on every call and registers it with the application context for the
     * five actions handled in onReceive.
     */
    public final void registerControlReceiver() {
        this.controlReceiver = new ControlReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mxnavi.mxnavi.MXNAVI_SWTICH_TO_CTL");
        intentFilter.addAction("com.mxnavi.mxnavi.MXNAVI_CHANGE_SRC_TYPE");
        intentFilter.addAction("com.mxnavi.mxnavi.MXNAVI_CHANGE_RADIO_FREQ");
        intentFilter.addAction("com.mxnavi.mxnavi.MXNAVI_PLAY_INFO");
        intentFilter.addAction("com.mxnavi.mxnavi.CMD_NAVI_STARTED");
        App.getInstance().registerReceiver(this.controlReceiver, intentFilter);
    }

    public final void broadcastSourceData() {
        StringBuffer stringBuffer;
        Intent intent = new Intent("com.mxnavi.mxnavi.SEND_SOURCE_DATA_TO_MXNAVI");
        // SrcFlag follows sAppId: 1 sends 3 with the radio data, 3 sends 4, 8 sends 2 with track
        // details, and any other id sends 15 with no name.
        int appId = DataMain.sAppId;
        int freq = DataRadio.sFreq;
        int band = DataRadio.sBand;
        int i = 0;
        if (appId == 1) {
            intent.putExtra("SrcFlag", 3);
            intent.putExtra("SrcName", "RADIO");
            Bundle bundle = new Bundle();
            long[] radioList = new long[8];
            StringBuffer stringBuffer2 = new StringBuffer();
            // Bands from 0 up to 65535 take the unscaled path in the else branch. Bands from 65536
            // to 131072 send presets and the frequency times 10, so a tuned 1017 is sent as 10170.
            // Outside both ranges the intent carries no RadioFreq or RadioList.
            if (band < 0 || band >= 65536) {
                stringBuffer = stringBuffer2;
                if (band >= 65536 && band <= 131072) {
                    int[] fmFreqs = DataRadio.FREQ_FM;
                    // RadioList is added only when the preset table has at least 8 entries, and
                    // only the first 8 are sent.
                    if (fmFreqs != null && fmFreqs.length >= 8) {
                        while (i < 8) {
                            radioList[i] = (long) (DataRadio.FREQ_FM[i] * 10);
                            StringBuffer stringBuffer3 = stringBuffer;
                            stringBuffer3.append(DataRadio.FREQ_FM[i]);
                            stringBuffer3.append(", ");
                            i++;
                            stringBuffer = stringBuffer3;
                        }
                        bundle.putLongArray("RadioList", radioList);
                    }
                    intent.putExtra("RadioFreq", (long) (10 * freq));
                }
            } else {
                int[] amFreqs = DataRadio.FREQ_AM;
                if (amFreqs != null && amFreqs.length >= 8) {
                    while (i < 8) {
                        radioList[i] = (long) DataRadio.FREQ_AM[i];
                        stringBuffer2.append(DataRadio.FREQ_AM[i]);
                        stringBuffer2.append(", ");
                        i++;
                    }
                    bundle.putLongArray("RadioList", radioList);
                }
                intent.putExtra("RadioFreq", (long) freq);
            }
            // The bundle is attached even when empty, so the radio intent is sent in every case of
            // this branch.
            intent.putExtras(bundle);
            App.getInstance().sendBroadcast(intent);
        } else if (appId == 3) {
            intent.putExtra("SrcFlag", 4);
            intent.putExtra("SrcName", "BT MUSIC");
            App.getInstance().sendBroadcast(intent);
        } else if (appId != 8) {
            intent.putExtra("SrcFlag", 15);
            App.getInstance().sendBroadcast(intent);
        } else {
            intent.putExtra("SrcFlag", 2);
            intent.putExtra("SrcName", "MP3");
            intent.putExtra("MediaName", DataMain.sId3Title);
            intent.putExtra("MediaAuthorName", DataMain.sId3Artist);
            intent.putExtra("TrackCount", DataMain.sTrackCnt);
            intent.putExtra("TrackIndex", DataMain.sTrack);
            int repeatMode = DataMain.sRepeatMode;
            // Repeat modes 0, 1 and 2 are passed through as PlayMode; any other value leaves
            // PlayMode out.
            if (repeatMode != 0) {
                if (repeatMode != 1) {
                    if (repeatMode == 2) {
                        intent.putExtra("PlayMode", 2);
                    }
                } else {
                    intent.putExtra("PlayMode", 1);
                }
            } else {
                intent.putExtra("PlayMode", 0);
            }
            App.getInstance().sendBroadcast(intent);
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // Type 1 writes the same channel and SB slot 15 values as the non-6 branch of config3188.
        if (DataChip.getPlatformType() == 1) {
            CmdSound3702.APP_ID_MAP_CHANNEL[15] = 3;
            DataSound.APP_ID_MAP_SB[15] = 1;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "JYT";
        // These three assignments come before super.in(), so they are in place during the
        // superclass entry.
        DataMain.audioActive = true;
        DataStore.sCustomerStoreFlag = 33;
        DeviceState.state = 3;
        super.in();
        EventSound.NE_MODULE_ID.addNotify(this.eqTask, 0);
        // Registered after super.in(); out() undoes it only after super.out() has run.
        registerControlReceiver();
        EventMain.NE_APP_ID.addNotify(this.sourceChangedTask, 0);
        EventSound.NE_MUTE_SRC.addNotify(this.sourceChangedTask, 0);
        EventMain.NE_ID3_TITLE.addNotify(this.sourceChangedTask, 0);
        EventMain.NE_ID3_ARTIST.addNotify(this.sourceChangedTask, 0);
        EventMain.NE_PLAY_TRACK.addNotify(this.sourceChangedTask, 0);
        EventMain.NE_REPEAT_MODE.addNotify(this.sourceChangedTask, 0);
        EventMain.radioBus.addNotify(this.sourceChangedTask, 0);
        EventRadio.NE_RADIO_FREQ.addNotify(this.sourceChangedTask, 0);
        EventRadio.NE_RADIO_BAND.addNotify(this.sourceChangedTask, 0);
        EventRadio.NE_RADIO_CHANNEL.addNotify(this.sourceChangedTask, 0);
        // Clearing first leaves mcuOnSwitch at -500 as the power key queue's only handler.
        ScheduledCallbackQueue queue = DataBspKey.EHQ_KEY_POWER;
        queue.clearEventHandler();
        queue.addEventHandler(BspKeyFactory.mcuOnSwitch(), -500);
    }
}
