/*
 * Declares a SettingsModule subclass that adds no members of its own.
 */
package app.canbus;

import app.canbus.SettingsModule;

public class CanbusSettingsModule3 extends SettingsModule {

}
