// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members; every behavior is inherited unchanged from CanbusBase.
 */
public class CAR_0095_RZC1_QiRuiA3 extends CanbusBase {}
