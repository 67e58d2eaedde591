// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so every method comes from CanbusBase as it is.
 */
public class CAR_0376_SBD_WC1_ForeginVersionRuiFengS5 extends CanbusBase {}
