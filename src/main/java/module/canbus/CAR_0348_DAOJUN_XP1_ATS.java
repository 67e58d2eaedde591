// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members and inherits all of its behavior from CanbusBase.
 */
public class CAR_0348_DAOJUN_XP1_ATS extends CanbusBase {}
