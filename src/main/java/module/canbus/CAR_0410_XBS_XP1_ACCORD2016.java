// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so every behavior is inherited from CanbusBase.
 */
public class CAR_0410_XBS_XP1_ACCORD2016 extends CanbusBase {}
