/*
 * Re-exports sound-module event handles from EventSound under local constant names, so the rest of
 * the sound package can refer to EqChannels. The NotifyEvent fields are plain aliases.
 * EqDispatcher uses several of the NotifyEventParam fields as ListenerSet objects: it checks
 * getListenerCount and then calls notifyListeners with an int array of slot and value.
 */
package app.sound;

import module.sound.EventSound;
import util.NotifyEventParam;
import util.NotifyEvent;

public class EqChannels {
    /**
     * Each constant is the same object as the EventSound field it is assigned from, so a listener
     * registered under either name receives the same notifications.
     */
    public static final NotifyEvent timerA = EventSound.NE_MODULE_ID;
    public static final NotifyEvent timerB = EventSound.NE_NON_NAVI_MIX_PERCENT;
    public static final NotifyEvent timerC = EventSound.NE_ICINITED;
    public static final NotifyEvent timerD = EventSound.NE_VOL_SRC;
    public static final NotifyEvent timerE = EventSound.NE_MUTE_SRC;
    public static final NotifyEvent timerF = EventSound.NE_BACKCAR_MUTE;
    public static final NotifyEvent timerG = EventSound.NE_BACKCAR_PERCENT;
    public static final NotifyEvent timerH = EventSound.NE_NAVI_MIX;
    public static final NotifyEvent timerI = EventSound.NE_EQ_MODE;
    public static final NotifyEvent timerJ = EventSound.NE_AMP_ENABLE;

    /**
     * Setter wiring in EqDispatcher: setGainValue notifies gainQueue, setVolumeValue notifies
     * offsetQueue, setLevelValue notifies levelQueue and sendKeyPress notifies keyQueue.
     * setWidthValue notifies heightQueue and setHeightValue notifies widthQueue. spanQueue,
     * stepQueue and dataQueue are not touched by the dispatcher.
     */
    public static final NotifyEventParam spanQueue = EventSound.NE_VOICE_AUDIO;
    public static final NotifyEventParam stepQueue = EventSound.NE_PACKAGE_AUDIO;
    public static final NotifyEventParam gainQueue = EventSound.NEP_EQ_CF_SRC_CMD;
    public static final NotifyEventParam offsetQueue = EventSound.NEP_EQ_GAIN_SRC_CMD;
    public static final NotifyEventParam levelQueue = EventSound.NEP_EQ_Q_SRC_CMD;
    public static final NotifyEventParam keyQueue = EventSound.NEP_EQ_MODE_CMD;
    public static final NotifyEventParam dataQueue = EventSound.NEP_EQ_FADE_CMD;
    public static final NotifyEventParam heightQueue = EventSound.NEP_SRS_CF_SRC_CMD;
    public static final NotifyEventParam widthQueue = EventSound.NEP_SRS_GAIN_SRC_CMD;

    public static final NotifyEvent timerT = EventSound.NE_NAVI_SOUND_ON;
    public static final NotifyEvent timerU = EventSound.NE_INIT_IC;
    public static final NotifyEvent timerV = EventSound.NE_ARM_SOUND_ON;
    public static final NotifyEvent timerW = EventSound.NE_SOUND_NAVI_MIX;
}
