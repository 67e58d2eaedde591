// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Adds nothing to CanbusBase, so its inherited code runs as is.
 */
public class CAR_0249_RZC3_SoNaTa9 extends CanbusBase {}
