package app;

import store.HandlerStore;

/**
 * The application the module tests run under: what the modules read at every step (App.getInstance(), the storage,
 * the system services) set up as App.onCreate sets it up, without the rest of the start (AppStartTest runs the
 * start, once, in a JVM of its own).
 */
public class ModuleTestApp extends App {
    @Override
    public void onCreate() {
        instance = this;
        HandlerStore.initStorage();
        ObjApp.init(this);
    }
}
