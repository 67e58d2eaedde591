// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so each call reaches CanbusBase unchanged.
 */
public class CAR_0158_RZC_XP1_AoDi_Q3 extends CanbusBase {}
