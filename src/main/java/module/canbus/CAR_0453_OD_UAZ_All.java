// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so every call it receives resolves to CanbusBase.
 */
public class CAR_0453_OD_UAZ_All extends CanbusBase {}
