// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so every call runs CanbusBase's inherited behavior unchanged.
 */
public class CAR_0223_WC1_MENGDIOU2011 extends CanbusBase {}
