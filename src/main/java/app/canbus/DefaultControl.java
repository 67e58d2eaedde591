package app.canbus;

/**
 * Adds nothing. All behavior comes from VehicleFeature.
 */
public class DefaultControl extends VehicleFeature {
}
