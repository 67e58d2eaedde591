/*
 * Defines a car variant that reuses the Focus 2015 handling unchanged.
 */
package module.canbus;

public class CAR_0330_RZC_XP1_OldFiestar extends CAR_0334_RZC_XP1_Focus2015 {

}
