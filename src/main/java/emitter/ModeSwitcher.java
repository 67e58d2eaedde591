/*
 * Replaces the active emitter when the mode changes: stops the old one, installs ModuleEmitter for
 * mode 1 or NoOpEmitter otherwise, then starts it; a repeated mode returns at once.
 */
package emitter;

public class ModeSwitcher {

    public static synchronized void setMode(int apiCode) {
        if (ModuleState.mode == apiCode) {
            return;
        }
        ModuleState.mode = apiCode;
        ModuleState.emitter.stop();
        if (apiCode != 1) {
            ModuleState.emitter = new Emitter.NoOpEmitter();
        } else {
            ModuleState.emitter = new ModuleEmitter();
        }
        ModuleState.emitter.start();
    }

}
