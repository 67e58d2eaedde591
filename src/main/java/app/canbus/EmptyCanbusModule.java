package app.canbus;

/**
 * Adds nothing to CanBusController and uses its behaviour unchanged.
 */
public class EmptyCanbusModule extends CanBusController {
}
