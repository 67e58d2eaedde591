// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so all of its behaviour is inherited unchanged from CanbusBase.
 */
public class CAR_0274_DJ_XP1_ACCORD7 extends CanbusBase {}
