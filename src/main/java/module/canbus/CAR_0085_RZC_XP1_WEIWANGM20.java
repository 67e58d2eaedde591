// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so every behaviour comes from CanbusBase unchanged.
 */
public class CAR_0085_RZC_XP1_WEIWANGM20 extends CanbusBase {}
