/*
 * Declares a module that adds nothing to BaseModule, so all of its behavior comes from the base
 * class.
 */
package app.canbus;

public class EmptyModule6 extends BaseModule {
}
