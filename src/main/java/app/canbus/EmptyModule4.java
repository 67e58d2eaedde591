/*
 * Declares a module that adds nothing to BaseModule's inherited behaviour.
 */
package app.canbus;

public class EmptyModule4 extends BaseModule {}
