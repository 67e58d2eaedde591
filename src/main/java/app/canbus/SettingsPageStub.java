/*
 * Subclasses CAR_0263_RZC_XP1_15YingLang without adding any members, so it behaves exactly like
 * that class.
 */
package app.canbus;

import module.canbus.CAR_0263_RZC_XP1_15YingLang;

public class SettingsPageStub extends CAR_0263_RZC_XP1_15YingLang {
}
