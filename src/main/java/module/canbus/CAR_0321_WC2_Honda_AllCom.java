// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so all of its behaviour is inherited from CanbusBase.
 */
public class CAR_0321_WC2_Honda_AllCom extends CanbusBase {}
