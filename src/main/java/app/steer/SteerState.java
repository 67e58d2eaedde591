/*
 * Shared static state for steering-key handling: the active SteerStore (a no-op until replaced),
 * study progress, panel and MCU mode, debug logging switch and ADC tables.
 */
package app.steer;

import app.util.SystemUtil;

public class SteerState {
    public static int dialLevel;
    public static int studyKeyCode;
    public static boolean debug = false;
    public static SteerStore handler = new SteerStore.NoOpSteerStore();
    public static int currentMode;
    public static int mcuMode;
    public static int panelState;
    public static final int[] keyAdcTable = SystemUtil.filledArray(100, -1);
    public static final int[] wheelAdc = new int[6];
    public static int studyingKey = -1;
    public static int studyFunc = 0;
    public static int lightLevel = 255;
}
