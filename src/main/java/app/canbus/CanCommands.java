/*
 * Groups empty nested subclasses of the CAN-bus helper classes under one outer class, which itself
 * inherits CanbusKeys.
 */
package app.canbus;

/**
 * The name under which some car handlers reach the CAN-bus helpers (CanCommands.BusSender.sendKey,
 * CanCommands.CanbusState.x, CanCommands.CanBusState.x, CanCommands.sendKey): the classes themselves.
 */
public class CanCommands extends app.canbus2.CanbusKeys {

    public static class BusSender extends app.canbus2.BusSender {
    }

    public static class CanbusState extends app.canbus2.CanbusState {
    }

    /**
     * The qualified name keeps the parent the top-level class, not this nested namesake.
     */
    public static class CanBusState extends app.canbus.CanBusState {
    }
}
