/*
 * Lists the log categories; getAllTypes returns a new array holding all constants in declaration
 * order.
 */
package util.log;

public enum LogType {
    MAIN, RADIO, BT, DVD, CANBUS, REVERSING, AUDIO, AUDIO_FOUCS, MCU, NAVI, ZLINK, LOG1, LOG2, LOG3, LOG4, DVR, SENSOR;

    public static LogType[] getAllTypes() {
        return new LogType[] { MAIN, RADIO, BT, DVD, CANBUS, REVERSING, AUDIO, AUDIO_FOUCS, MCU, NAVI, ZLINK, LOG1, LOG2, LOG3, LOG4, DVR, SENSOR };
    }
}
