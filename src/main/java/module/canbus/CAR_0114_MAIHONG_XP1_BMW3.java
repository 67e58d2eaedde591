// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so every call runs CanbusBase's own behavior unchanged.
 */
public class CAR_0114_MAIHONG_XP1_BMW3 extends CanbusBase {}
