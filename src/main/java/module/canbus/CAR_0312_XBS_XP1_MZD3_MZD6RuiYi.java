// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so all behavior comes unchanged from CanbusBase.
 */
public class CAR_0312_XBS_XP1_MZD3_MZD6RuiYi extends CanbusBase {}
