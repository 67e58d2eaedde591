/*
 * Declares a subclass of CanbusSettingsController that adds no members.
 */
package app.canbus;

public class ClimateStub extends CanbusSettingsController {
}
