/*
 * Static state shared by the emitter classes: ten callback slots, their common bridge, current
 * power and frequency, the active emitter and the mode.
 */
package emitter;

import app.util.ModuleCallbackList;

public class ModuleState {

    public static final ModuleCallbackList[] slots = new ModuleCallbackList[10];

    public static final ModuleCallbackList sharedBridge = new ModuleCallbackList();
    public static int onState;
    public static int frequency = 17500;
    public static Emitter emitter = new Emitter.NoOpEmitter();
    public static int mode;

}
