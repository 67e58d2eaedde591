/*
 * Makes the canbus module's shared state reachable under the names the car handlers use. Every
 * array field is the same DataCanbus.DATA object, or the same DataCanbus.MCLS object, so a write
 * through one name is seen through all of them. Every boolean check returns
 * DataCanbus.isAnalysisByServer().
 */
package app.canbus;

import module.canbus.DataCanbus;
import util.ModuleCallbackList;

/**
 * A name the car handlers use for module.canbus.DataCanbus: the value and callback tables are
 * DataCanbus.DATA and DataCanbus.MCLS, and the "is it on" checks are DataCanbus.isAnalysisByServer().
 * carId and carType are DataCanbus.sCanbusId and DataCanbus.sCanbusId_H, which
 * HandlerCanbus.canbusId copies here whenever it selects a car.
 */
public class CarConfig {

    /**
     * Set once when the class initialises and left non-final so they can be reassigned later;
     * until then they hold the ids current at initialisation.
     */
    public static int carId = DataCanbus.sCanbusId;
    public static int carType = DataCanbus.sCanbusId_H;

    /**
     * These seven arrays are one array, not copies, so indexing values[5] and carValues[5] reads
     * the same slot.
     */
    public static final int[] values = DataCanbus.DATA;
    public static final int[] stateValues = DataCanbus.DATA;
    public static final int[] flagValues = DataCanbus.DATA;
    public static final int[] slotValues = DataCanbus.DATA;
    public static final int[] paramValues = DataCanbus.DATA;
    public static final int[] dataValues = DataCanbus.DATA;
    public static final int[] carValues = DataCanbus.DATA;
    public static final ModuleCallbackList[] callbacks = DataCanbus.MCLS;
    public static final ModuleCallbackList[] listeners = DataCanbus.MCLS;

    /**
     * All five checks ask the same question and can be used interchangeably.
     */
    public static boolean isEnabled() {
        return DataCanbus.isAnalysisByServer();
    }

    public static boolean isActive() {
        return DataCanbus.isAnalysisByServer();
    }

    public static boolean isFeatureEnabled() {
        return DataCanbus.isAnalysisByServer();
    }

    public static boolean isSupported() {
        return DataCanbus.isAnalysisByServer();
    }

    public static boolean isCanbusActive() {
        return DataCanbus.isAnalysisByServer();
    }
}
