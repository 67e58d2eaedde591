// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so every method behaves exactly as inherited from CanbusBase.
 */
public class CAR_0443_WC_18FENGGUANG_S560 extends CanbusBase {}
