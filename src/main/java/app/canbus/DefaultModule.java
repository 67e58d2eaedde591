/*
 * A BaseModule subclass that adds nothing to the inherited behaviour.
 */
package app.canbus;

public class DefaultModule extends BaseModule {}
