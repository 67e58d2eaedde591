// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so every call resolves to the CanbusBase implementation.
 */
public class CAR_0210_MSL_XP1_JUNYUE extends CanbusBase {}
