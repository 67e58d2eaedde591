// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so every behaviour is inherited from CanbusBase unchanged.
 */
public class CAR_0404_RZC_XP1_QiRuiAiRuiZe5 extends CanbusBase {}
