/*
 * Gives the CanbusFactory members another name and adds carValues, which is the same array object
 * as DataCanbus.DATA.
 */
package app.canbus;

/**
 * Another name the car handlers call module.canbus.HandlerCanbus by: the members of CanbusFactory.
 * carValues is the canbus module's value table, DataCanbus.DATA.
 */
public class CarData extends CanbusFactory {
    public static final int[] carValues = module.canbus.DataCanbus.DATA;
}
