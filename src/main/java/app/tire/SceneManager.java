/*
 * Creates frame handlers from numeric scene ids and switches the active one. A switch resets the
 * old handler, initializes the new one, installs it as SceneRouter's delegate and records it in
 * GameState. The shared serial read thread is then released and restarted for the new handler, or
 * the restart is queued until BaseTables reports ready. View-mode changes and sprite values go out
 * through the GameState callback slots, and tasks are added to or removed from the one-second tick
 * timer.
 */
package app.tire;

import app.cache.store.BaseTables;
import app.util.ByteArrayListener;
import app.util.ModuleCallbackList;
import app.util.SerialReadThread;
import app.util.TickTimer;
import protocol.AppState;

public class SceneManager {

    public static void startSerialThread(FrameHandlerBase scene) {
        // The serial thread is bound to the scene only when its status is 0 and it accepts byte
        // arrays; otherwise the thread is released and renamed to show it is idle.
        if (scene.getStatus() == 0 && (scene instanceof ByteArrayListener)) {
            AppState.ackQueue.setPortAndStart(AppState.toneQueue, (ByteArrayListener) scene);
            return;
        }
        SerialReadThread serialThread = AppState.ackQueue;
        serialThread.releaseResources();
        serialThread.setName("NOT IN USE, TPMS SERIAL THREAD KEEP WAIT");
    }

    public static void activate(FrameHandlerBase scene) {
        startSerialThread(scene);
    }

    public static void postTask(Runnable task) {
        TickTimer.tick1000Ms.addTask(task);
    }

    /**
     * Ids 1 to 11 and 13 map to concrete handlers; 12 and any other id fall back to a plain
     * FrameHandlerBase, so the result is never null.
     */
    public static FrameHandlerBase createScene(int sceneId) {
        switch (sceneId) {
            case 1: {
                return new TireFrameParser();
            }
            case 2: {
                return new TireMonitor();
            }
            case 3: {
                return new SensorDevice();
            }
            case 4: {
                return new TireCommandHandler();
            }
            case 5: {
                return new FrameParser();
            }
            case 6: {
                return new TirePressureDecoder();
            }
            case 7: {
                return new RadarParser();
            }
            case 8: {
                return new KeyController();
            }
            case 9: {
                return new DlppProtocolHandler();
            }
            case 10: {
                return new KeyHandler();
            }
            case 11: {
                return new TirePressureParser();
            }
            case 13: {
                return new TireSerialHandler();
            }
            default: {
                return new FrameHandlerBase();
            }
        }
    }

    public static void removeTask(Runnable task) {
        TickTimer.tick1000Ms.removeTask(task);
    }

    public static void setViewMode(int mode) {
        // Slot 500 listeners hear only real changes, so setting the same mode twice dispatches
        // once.
        if (GameState.viewMode != mode) {
            GameState.viewMode = mode;
            ModuleCallbackList.dispatchInt(GameState.slots, 500, mode);
        }
    }

    public static void switchScene(int newSceneId) {
        // Switching to the current id does nothing, so the existing handler is neither reset nor
        // recreated.
        if (GameState.sceneId != newSceneId) {
            FrameHandlerBase previousScene = SceneRouter.getInstance().getDelegate();
            if (previousScene != null) {
                previousScene.reset();
            }

            FrameHandlerBase newScene = createScene(newSceneId);
            SceneRouter.getInstance().setDelegate(newScene);
            if (newScene != null) {
                newScene.onInit();
            }

            // The shared serial thread is released before being started again for the new scene.
            AppState.ackQueue.releaseResources();
            GameState.scene = newScene;
            if (BaseTables.ready) {
                startSerialThread(GameState.scene);
            } else {
                // The deferred task reads GameState.scene when it runs, so it activates whichever
                // scene is current at that time, not necessarily this newScene.
                AppState.deferredTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        SceneManager.activate(GameState.scene);
                    }
                });
            }

            // The ids are updated only after the new handler is installed and its serial setup is
            // started or queued.
            GameState.prevSceneId = GameState.sceneId;
            GameState.sceneId = newSceneId;
        }
    }

    public static void setSpriteStrings(int uid, String message, int... keys) {
        ModuleCallbackList.dispatchAll(GameState.slots, uid, keys, null, new String[]{message});
    }

    public static void setSpriteInts(int uid, int... values) {
        ModuleCallbackList.dispatchInts(GameState.slots, uid, values);
    }
}
