/*
 * Declares a module type that adds nothing to BaseModule's behavior.
 */
package app.canbus;

public class StubScreen extends BaseModule {
}
