/*
 * Inherits all canbus settings behavior from CanbusSettingsController unchanged, adding nothing.
 */
package app.canbus;

public class DefaultCanbusSetting extends CanbusSettingsController {

}
