/*
 * Adds nothing; all behaviour comes from CAR_0280_RZC_XP1_ChuanQiGS4.
 */
package app.canbus;

import module.canbus.CAR_0280_RZC_XP1_ChuanQiGS4;

public class DefaultControl extends CAR_0280_RZC_XP1_ChuanQiGS4 {
}
