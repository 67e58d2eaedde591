// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so every method and field comes from CanbusBase.
 */
public class CAR_0139_RZC_XP1_OUDI_DTG10 extends CanbusBase {}
