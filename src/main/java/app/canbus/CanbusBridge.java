package app.canbus;

/**
 * Another name the car handlers call module.canbus.HandlerCanbus by: the members of CanbusFactory.
 */
public class CanbusBridge extends CanbusFactory {
}
