// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so every behaviour comes from CanbusBase unchanged.
 */
public class CAR_0087_WC1_CHANGFENG_LIEBAO extends CanbusBase {}
