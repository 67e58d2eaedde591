// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Adds nothing to CanbusBase, so every call reaches the inherited code.
 */
public class CAR_0343_AY1_LEXUS_RX270 extends CanbusBase {}
