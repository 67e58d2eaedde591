/*
 * Declares a canbus module with no members of its own, so it inherits everything from CanbusBase.
 */
package module.canbus;

public class CAR_0365_AY1_JeepZYG extends CanbusBase {	

}
