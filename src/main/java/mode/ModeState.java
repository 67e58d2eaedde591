/*
 * Holds process-wide mode state in public static fields: the mode id and controller that
 * ModeUtils.switchMode sets, and fixed-size arrays that other code reads and writes.
 */
package mode;

import app.util.ModuleCallbackList;

public class ModeState {
  public static int uiId = 1;
  /**
   * Starting at -1 means the first switchMode call creates a controller, unless its resolved id is
   * also -1.
   */
  public static int modeId = -1;
  public static String modeName = "BUG";
  public static BoardController currentMode;

  public static final ModuleCallbackList[] handlers = new ModuleCallbackList[100];
  public static final ModuleCallbackList callbacks = new ModuleCallbackList();
  public static final int[] touchValues = new int[100];
  public static final int[] sliderValues = new int[10];

  public static final int[] bandsA = new int[20];
  public static final int[] bandsB = new int[20];
  public static final int[] bandsC = new int[20];
  public static final int[] bandsD = new int[20];

  public static final int[] curveA = new int[48];
  public static final int[] curveB = new int[48];

  public static int flags = 0;
}
