// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so all behavior comes unchanged from CanbusBase.
 */
public class CAR_0314_RZC_XP1_FengGuang360 extends CanbusBase {}
