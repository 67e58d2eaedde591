// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so any behaviour it has comes from CanbusBase.
 */
public class CAR_0195_XBS_XP1_JiLiGc7 extends CanbusBase {}
