// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Adds no fields or methods, so every behavior comes unchanged from CanbusBase.
 */
public class CAR_0418_XBS_XP1_AnKeSela_Cx4_Atenza extends CanbusBase {}
