// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members of its own, so it behaves exactly as CanbusBase.
 */
public class CAR_0059_WC2_ACCORD9_Lo_ZYC785 extends CanbusBase {}
