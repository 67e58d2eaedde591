/*
 * Extends the CommandPackets frame helpers with the canbus module's shared value and callback
 * tables, which are the DataCanbus arrays themselves, and the server-analysis check.
 */
package app.canbus2;

import module.canbus.DataCanbus;

/**
 * Another name the car handlers use for the frame helpers of CommandPackets, and for the canbus
 * module's values: slotValues and widgetSlots are DataCanbus.DATA and DataCanbus.MCLS.
 */
public class CanbusState extends CommandPackets {

    public static final int[] slotValues = DataCanbus.DATA;

    public static final util.ModuleCallbackList[] widgetSlots = DataCanbus.MCLS;

    public static boolean isEnabled() {
        return DataCanbus.isAnalysisByServer();
    }
}
