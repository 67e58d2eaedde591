// The protocol of this car is not in the tree, so the factory builds a no-op handler for it.
package module.canbus;

public class CAR_0454_OUDI_Beiqi_Diandong_New extends CanbusBase {}
