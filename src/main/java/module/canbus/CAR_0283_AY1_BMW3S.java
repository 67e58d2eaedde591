// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

/**
 * Declares no members, so all of its behaviour comes unchanged from CanbusBase.
 */
public class CAR_0283_AY1_BMW3S extends CanbusBase {}
