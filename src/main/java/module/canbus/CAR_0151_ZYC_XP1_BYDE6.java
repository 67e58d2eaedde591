// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Adds no fields or methods, so all behaviour comes from CanbusBase.
 */
public class CAR_0151_ZYC_XP1_BYDE6 extends CanbusBase {}
