// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Adds nothing to CanbusBase, so every method runs the inherited code unchanged.
 */
public class CAR_0024_XP1_SIYU2012 extends CanbusBase {}
