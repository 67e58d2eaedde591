// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so it behaves exactly as CanbusBase does.
 */
public class CAR_0389_XBS_XP1_16QIYA_K5 extends CanbusBase {}
