/*
 * Module that adds nothing to BaseModule and overrides none of it.
 */
package app.canbus;

public class CarModuleStub extends BaseModule {
}
