/*
 * Subclass that adds no members, inheriting all behavior from CAR_0190_RZC_XP1_TianLai.
 */
package app.canbus;

import module.canbus.CAR_0190_RZC_XP1_TianLai;

public class EmptyCanbusModule extends CAR_0190_RZC_XP1_TianLai {
}
