package app.canbus;

/**
 * Adds nothing of its own. All behaviour comes from CanbusAirController.
 */
public class SettingsPageStub extends CanbusAirController {
}
