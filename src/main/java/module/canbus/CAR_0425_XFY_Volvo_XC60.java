// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so all behaviour comes from CanbusBase unchanged.
 */
public class CAR_0425_XFY_Volvo_XC60 extends CanbusBase {}
