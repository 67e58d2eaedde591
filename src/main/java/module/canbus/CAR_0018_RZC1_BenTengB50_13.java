/*
 * Reuses CAR_0096_RZC1_FML behavior unchanged, under its own class name.
 */
package module.canbus;

public class CAR_0018_RZC1_BenTengB50_13 extends CAR_0096_RZC1_FML {

}
