// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Adds nothing to CanbusBase, so every call reaches the inherited code.
 */
public class CAR_0351_WC2_16_QiYaK5 extends CanbusBase {}
