// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so every behavior is inherited from CanbusBase.
 */
public class CAR_0416_WC2_RongWeiRX5 extends CanbusBase {}
