/*
 * Declares a car type that adds no code of its own and takes all its behaviour from CanbusBase.
 */
package module.canbus;

public class CAR_0062_Index_RZC4_C4L extends CanbusBase {
}
