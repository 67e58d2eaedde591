package app.canbus2;

/**
 * Another name the car handlers call module.canbus.analysis.HandlerAnalysis by: the members of CanbusKeys.
 */
public class BusSender extends CanbusKeys {
}
