/*
 * Static state shared by the scene code: the current and previous scene ids, the active handler,
 * the view mode, and 600 callback slots with flags.
 */
package app.tire;

import app.util.ModuleCallbackList;

public class GameState {
    public static int sceneId;
    public static int prevSceneId;
    public static FrameHandlerBase scene = new FrameHandlerBase();
    public static int viewMode;
    public static final ModuleCallbackList[] slots = new ModuleCallbackList[600];
    public static final ModuleCallbackList sharedSlot = new ModuleCallbackList();
    public static final int[] slotFlags = new int[600];
    public static int counter;

}
