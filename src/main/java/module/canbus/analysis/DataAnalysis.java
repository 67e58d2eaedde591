/*
 * Static state shared by the module: the active AnalysisBase parser, two band numbers, an update
 * flag and an IEventHandler slot.
 */
package module.canbus.analysis;

import util.IEventHandler;

public class DataAnalysis {
    public static AnalysisBase sCanbus = new AnalysisBase();
    public static int sMcuBand = 0;
    public static int sCanbusBand = 0;
    public static boolean updateCanbus = false;

    public static IEventHandler sKeyHangHandler = null;
}
