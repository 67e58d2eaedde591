/*
 * An empty subclass that inherits all behaviour from CanbusProtocolHandler unchanged.
 */
package app.canbus;

public class LegacyKeyHandler extends CanbusProtocolHandler {
}
