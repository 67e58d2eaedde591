/*
 * Adds nothing to CAR_0020_XP1_Camry2013, so instances behave exactly as that superclass does.
 */
package app.canbus;

import module.canbus.CAR_0020_XP1_Camry2013;

public class CanbusStubHandler extends CAR_0020_XP1_Camry2013 {
}
