package app.canbus;

/**
 * All behaviour comes from CanbusControl2.
 */
public class DefaultModule2 extends CanbusControl2 {
}
