/*
 * A BaseModule subclass that adds no fields or methods of its own.
 */
package app.canbus;

public class EmptyCanbusPage extends BaseModule {
}
