// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Adds nothing to CanbusBase, so every call reaches the inherited code.
 */
public class CAR_0368_WC1_ZYC_HAFO_H6 extends CanbusBase {}
