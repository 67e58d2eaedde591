// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * An empty subclass, so this car behaves exactly like CanbusBase.
 */
public class CAR_0332_SB_XP1_SaiOu3 extends CanbusBase {}
