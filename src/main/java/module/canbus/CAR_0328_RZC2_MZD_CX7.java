// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members and inherits all of its behavior from CanbusBase.
 */
public class CAR_0328_RZC2_MZD_CX7 extends CanbusBase {}
