/*
 * Takes on CAR_0289_WC2_ChuanQiGS4's behaviour unchanged, as a subclass with no overrides.
 */
package module.canbus;

public class CAR_0260_WC2_ChuanQiGA6 extends CAR_0289_WC2_ChuanQiGS4 {

}
