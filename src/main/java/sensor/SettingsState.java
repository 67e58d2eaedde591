/*
 * Holds the static values shared by the handlers, sender and receiver. These are the current
 * settings and their fallback defaults, the active handler, the callback slot table and the
 * published data arrays.
 */
package sensor;

import app.util.ModuleCallbackList;

/**
 * Shared state for built-in sensor settings.
 */
public class SettingsState {

    public static int type;
    public static int mode;
    public static int power;
    public static int sensitivity;
    public static int level;
    public static int interval;
    public static int intervalPref;
    public static int capture;
    public static int capturePref;
    public static int recording;
    public static int recordingPref;

    public static SettingsHandler handler = new SettingsHandler.NoOp();

    /**
     * Indexed by slot 0 to 19; entries stay null until registerCallbackWithMask fills them with
     * sharedSlot.
     */
    public static final ModuleCallbackList[] slots = new ModuleCallbackList[20];
    public static final ModuleCallbackList sharedSlot = new ModuleCallbackList();

    /**
     * Fallbacks for the cache reads. intervalPref, capturePref and recordingPref start at 0.
     */
    public static int powerPref = 1;
    public static int sensitivityPref = 2;
    public static int levelPref = 2;

    public static int[] vecA = new int[3];
    public static int[] vecB = new int[3];
    public static int[] vecC = new int[3];
    public static int[] pairA = new int[2];
    public static int[] pairB = new int[2];
    public static int[] pairC = new int[2];
    public static int[] pairD = new int[2];
}
