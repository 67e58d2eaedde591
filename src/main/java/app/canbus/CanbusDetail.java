/*
 * Empty BaseModule subclass that inherits all behaviour without adding anything.
 */
package app.canbus;

public class CanbusDetail extends BaseModule {
}
