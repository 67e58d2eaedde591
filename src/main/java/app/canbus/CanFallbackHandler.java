package app.canbus;

public class CanFallbackHandler extends CanbusSettingsController {
    // All functionality is inherited from CanbusSettingsController
}
