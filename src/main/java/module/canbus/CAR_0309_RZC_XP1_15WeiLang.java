/*
 * Reuses CAR_0263_RZC_XP1_15YingLang unchanged, with no members of its own.
 */
package module.canbus;

public class CAR_0309_RZC_XP1_15WeiLang extends CAR_0263_RZC_XP1_15YingLang {
}
