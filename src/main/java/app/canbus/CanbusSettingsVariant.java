/*
 * Declares a SettingsPanel subclass that adds no members of its own.
 */
package app.canbus;

public class CanbusSettingsVariant extends SettingsPanel {
}
