// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so every behaviour comes unchanged from CanbusBase.
 */
public class CAR_0454_RZC_Guanzhi_All extends CanbusBase {}
