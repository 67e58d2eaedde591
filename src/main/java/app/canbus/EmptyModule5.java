/*
 * Declares a module that adds nothing to BaseModule's inherited behavior.
 */
package app.canbus;

public class EmptyModule5 extends BaseModule{

}
