/*
 * Adds nothing to CanbusBase, so all its behavior is inherited.
 */
package module.canbus;

public class CAR_0439_DJ_DaZhong extends CanbusBase {
}
