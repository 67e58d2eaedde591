/*
 * Holds the sound module's notification objects as public static final fields, each created once
 * when the class loads and then shared by every caller that names it. Two kinds appear:
 * NotifyEvent instances, and NotifyEventParam instances for the voice and package audio entries
 * and every NEP_ entry for EQ and SRS. Because the references are final, no field can be swapped
 * for a new object, though each object's own state may change.
 */
package module.sound;

import util.NotifyEvent;
import util.NotifyEventParam;

public class EventSound {

    public static final NotifyEvent NE_MODULE_ID = new NotifyEvent();
    public static final NotifyEvent NE_NON_NAVI_MIX_PERCENT = new NotifyEvent();

    public static final NotifyEvent NE_ICINITED = new NotifyEvent();

    public static final NotifyEvent NE_VOL_SRC = new NotifyEvent();
    public static final NotifyEvent NE_MUTE_SRC = new NotifyEvent();
    public static final NotifyEvent NE_BACKCAR_MUTE = new NotifyEvent();
    public static final NotifyEvent NE_BACKCAR_PERCENT = new NotifyEvent();
    public static final NotifyEvent NE_NAVI_MIX = new NotifyEvent();
    public static final NotifyEvent NE_EQ_MODE = new NotifyEvent();
    public static final NotifyEvent NE_AMP_ENABLE = new NotifyEvent();

    public static final NotifyEventParam NE_VOICE_AUDIO = new NotifyEventParam();
    public static final NotifyEventParam NE_PACKAGE_AUDIO = new NotifyEventParam();

    public static final NotifyEventParam NEP_EQ_CF_SRC_CMD = new NotifyEventParam();
    public static final NotifyEventParam NEP_EQ_GAIN_SRC_CMD = new NotifyEventParam();
    public static final NotifyEventParam NEP_EQ_Q_SRC_CMD = new NotifyEventParam();
    public static final NotifyEventParam NEP_EQ_MODE_CMD = new NotifyEventParam();
    public static final NotifyEventParam NEP_EQ_FADE_CMD = new NotifyEventParam();
    public static final NotifyEventParam NEP_SRS_CF_SRC_CMD = new NotifyEventParam();
    public static final NotifyEventParam NEP_SRS_GAIN_SRC_CMD = new NotifyEventParam();
    /**
     * The remaining four fields return to plain NotifyEvent.
     */
    public static final NotifyEvent NE_NAVI_SOUND_ON = new NotifyEvent();
    public static final NotifyEvent NE_INIT_IC = new NotifyEvent();
    public static final NotifyEvent NE_ARM_SOUND_ON = new NotifyEvent();
    public static final NotifyEvent NE_SOUND_NAVI_MIX = new NotifyEvent();

}
