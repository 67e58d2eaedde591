// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members and inherits all of its behavior from CanbusBase.
 */
public class CAR_0334_RZC_XP1_Focus2015 extends CanbusBase {}
