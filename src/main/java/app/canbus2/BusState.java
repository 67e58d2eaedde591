package app.canbus2;

/**
 * Another name the car handlers use for CanbusState.
 */
public class BusState extends CanbusState {
}
